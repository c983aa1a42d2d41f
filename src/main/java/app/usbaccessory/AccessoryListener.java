package app.usbaccessory;

import android.hardware.usb.UsbAccessory;

/**
 * Events of the USB accessory session (UsbAccessoryConnection), raised on its reader thread or the
 * caller's.
 */
public interface AccessoryListener {
    void onAccessoryAttached(UsbAccessory accessory);

    /** closed: true when this app closed it, false when the accessory went away. */
    void onAccessoryDetached(UsbAccessory accessory, boolean closed);

    /** [0x2008] */
    void onRequestMirror(int width, int height, int quality, int mode);

    /** [0x200E] */
    void onRequestQuality(int width, int height, int quality, int mode);

    /** [0x2009] */
    void onStopMirror();

    void onConnectionLost();

    /** [0x9000] The version name, as the network session names it. */
    void onVersionReceived(String version);

    /** UsbAccessoryConnection.ERROR_OPEN or ERROR_WRITE. */
    void onError(int code);
}
