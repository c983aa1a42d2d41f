// Placeholder so that MainActivity compiles until issue 6 [mirror] brings the real file into the build;
// delete this file then (the build fails on the duplicate class as a reminder).
package app.usbaccessory;

import android.content.Context;
import android.hardware.usb.UsbAccessory;

public class UsbAccessoryConnection {
    private static final UsbAccessoryConnection instance = new UsbAccessoryConnection();

    public static UsbAccessoryConnection getInstance(Context context) {
        return instance;
    }

    public void setListener(AccessoryListener listener) {
    }

    public void open(UsbAccessory accessory) {
    }

    public void close(boolean notify) {
    }
}
