package app.usbaccessory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbAccessoryConnectionTest {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    private static void send(DataOutputStream box, int type, int... values) throws Exception {
        box.writeInt(type);
        box.writeInt(values.length * 4);
        for (int value : values) {
            box.writeInt(value);
        }
        box.flush();
    }

    @Test
    public void messagesFromTheAccessoryReachTheListener() throws Exception {
        // Robolectric opens every accessory as this file; a pipe makes it block like the USB stream.
        File stream = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory")
                .resolve("usb-accessory-file").toFile();
        assertEquals(0, new ProcessBuilder("mkfifo", stream.getPath()).start().waitFor());
        Context context = RuntimeEnvironment.getApplication();
        UsbAccessory accessory = new UsbAccessory("Box", "TV", "box", "1", "", "1");
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).setAttachedUsbAccessory(accessory);

        UsbAccessoryConnection connection = UsbAccessoryConnection.getInstance(context);
        connection.setListener(new AccessoryListener() {
            public void onAccessoryAttached(UsbAccessory attached) {
                events.add("attached " + attached.getModel());
            }
            public void onAccessoryDetached(UsbAccessory detached, boolean closed) {
                events.add("detached " + closed);
            }
            public void onRequestMirror(int width, int height, int quality, int mode) {
                events.add("mirror " + width + " " + height + " " + quality + " " + mode);
            }
            public void onRequestQuality(int width, int height, int quality, int mode) {
                events.add("quality " + width + " " + height + " " + quality + " " + mode);
            }
            public void onStopMirror() {
                events.add("stop");
            }
            public void onConnectionLost() {
                events.add("lost");
            }
            public void onVersionReceived(String version) {
                events.add("version " + version);
            }
            public void onError(int code) {
                events.add("error " + code);
            }
        });
        connection.open(accessory);
        assertEquals("attached TV", next());

        try (DataOutputStream box = new DataOutputStream(new FileOutputStream(stream))) {
            send(box, 0x2008, 0x10, 1280, 720, 3, 1);
            assertEquals("mirror 1280 720 3 1", next());
            send(box, 0x200E, 0x0F, 640, 360, 1, 1);
            assertEquals("quality 0 0 0 0", next());
            send(box, 0x9000, 3);
            assertEquals("version kshare_TB", next());
            send(box, 0x2009);
            assertEquals("stop", next());
        }
        connection.close(true);
        assertEquals("detached true", next());
    }
}
