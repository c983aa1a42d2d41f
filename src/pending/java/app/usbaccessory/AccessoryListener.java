// Placeholder so that MainActivity compiles until issue 6 [mirror] brings the real file into the build;
// delete this file then (the build fails on the duplicate class as a reminder).
package app.usbaccessory;

import android.hardware.usb.UsbAccessory;

public interface AccessoryListener {
    void onAccessoryAttached(UsbAccessory accessory);

    void onAccessoryDetached(UsbAccessory accessory, boolean closed);

    void onRequestMirror(int width, int height, int quality, int mode);

    void onRequestQuality(int width, int height, int quality, int mode);

    void onStopMirror();

    void onConnectionLost();

    void onVersionReceived(String version);

    void onError(int code);
}
