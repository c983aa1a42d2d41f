/*
 * Drives the USB accessory link end to end under Robolectric, with a named pipe carrying the
 * accessory's stream so that frames written with send reach the app as messages. The first test
 * binds an already created ScreenService, lets MainActivity open the accessory on resume, and
 * walks a mirror request through the screen-capture consent to screening and then a stop. The
 * second test drives UsbAccessoryConnection directly and checks each listener callback in order
 * through a queue. attach must run before anything opens the accessory, because it registers the
 * accessory and its permission with the shadow UsbManager.
 */
package app.usbaccessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.synenia.jkf.screenshare.phone.MainActivity;
import cn.synenia.jkf.screenshare.phone.R;
import cn.synenia.jkf.screenshare.phone.SystemProjection;
import cn.synenia.jkf.screenshare.phone.service.ScreenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UsbAccessoryConnectionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The model "TV" is what the listener reports back as "attached TV". This same instance is
     * registered with UsbManager and opened directly in the second test.
     */
    private final UsbAccessory accessory = new UsbAccessory("Box", "TV", "box", "1", "", "1");

    /**
     * Attaches the accessory through the host's UsbManager. Robolectric opens every accessory as one
     * file; a pipe there blocks like the USB stream, and what is written to it comes from the box.
     */
    private DataOutputStream attach() throws Exception {
        // The same path is reused on every call, so the next two steps clear whatever an earlier
        // test left there and make a fresh pipe.
        File stream = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory")
                .resolve("usb-accessory-file").toFile();
        // mkfifo fails if the path already exists, so the old file is removed first; the return
        // value is ignored because the file may not exist.
        stream.delete();
        // Needs a system with mkfifo on the path; a non-zero exit fails the test here instead of
        // later, when the app tries to read.
        assertEquals(0, new ProcessBuilder("mkfifo", stream.getPath()).start().waitFor());
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        shadowOf(usb).grantPermission(accessory);
        // Opened for reading too, so that opening doesn't wait for the app's end.
        return new DataOutputStream(new FileOutputStream(new RandomAccessFile(stream, "rw").getFD()));
    }

    /**
     * Writes one frame in big-endian order: the type, the payload length in bytes, then the
     * values. For example, send(box, 0x2008, 0x10, 1280, 720, 1, 1) writes 28 bytes with a length
     * field of 20, and send(box, 0x2009) writes only the type and a length of 0.
     */
    private static void send(DataOutputStream box, int type, int... values) throws Exception {
        box.writeInt(type);
        box.writeInt(values.length * 4);
        for (int value : values) {
            box.writeInt(value);
        }
        // The flush pushes the frame into the pipe at once, so the app's blocking read can return
        // it.
        box.flush();
    }

    /**
     * Sleeps in real time so the reader threads can work, and advances the main looper by the same
     * 50 ms so posted callbacks and delays run. The limit is about 10 seconds, and the final
     * assert turns a timeout into a test failure.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void attachedAccessoryConnectsTheMainScreenAndMirrorsInRemoteMode() throws Exception {
        // The service is created by hand so the test holds the instance whose state it checks
        // later.
        ScreenService service = Robolectric.buildService(ScreenService.class).create().get();
        // Makes MainActivity's bindService connect to this instance's binder instead of starting a
        // separate service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, ScreenService.class), service.onBind(null));
        DataOutputStream box = attach();
        // Opened on resume, as when the accessory's intent brings the app up.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TextView status = main.findViewById(R.id.connection_text);
        // Connection is only observable through the status text, so the test polls it until the
        // text matches the connected string.
        waitFor(() -> main.getString(R.string.usb_connected).equals(status.getText().toString()));

        // A mirror request for 1280×720 with the flag word 0x10; the app answers by asking for
        // screen-capture consent.
        send(box, 0x2008, 0x10, 1280, 720, 1, 1);
        ShadowActivity.IntentForResult consent = null;
        // Polls for up to about 5 seconds for a started activity with request code 5001; other
        // started activities are skipped.
        for (int i = 0; i < 100 && (consent == null || consent.requestCode != 5001); i++) {
            Thread.sleep(50);
            consent = shadowOf(main).getNextStartedActivityForResult();
        }
        // Answers the consent request as granted, with the data from SystemProjection, which lets
        // the service start screening.
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, new SystemProjection().grant());
        waitFor(service::isScreening);
        // remoteMode is read by reflection because the test has no other view of it.
        assertTrue(ReflectionHelpers.<Boolean>getField(service, "remoteMode"));

        // A frame with no payload; the service is expected to stop itself in response.
        send(box, 0x2009);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        box.close();
        // Pausing before the singleton is closed stops the activity from acting on the connection
        // while it is torn down.
        controller.pause();
        UsbAccessoryConnection.getInstance(main).close(true);
    }

    @Test
    public void sessionMessagesOverTheAccessoryReachTheListener() throws Exception {
        // Every callback appends one line, so each poll below checks both the order of events and
        // their values.
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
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
        // The pipe is opened before connection.open, which reads the accessory's file and would
        // otherwise find nothing there.
        try (DataOutputStream box = attach()) {
            connection.open(accessory);
            // poll returns null after 5 seconds, so a missing event fails the assertEquals instead
            // of hanging the test.
            assertEquals("attached TV", events.poll(5, TimeUnit.SECONDS));
            send(box, 0x200E, 0x10, 640, 360, 1, 1);
            assertEquals("quality 640 360 1 1", events.poll(5, TimeUnit.SECONDS));
            // With 0x0F in the first word, the listener receives zeros in place of the sent size,
            // quality and mode, unlike the 0x10 frame above.
            send(box, 0x2008, 0x0F, 1280, 720, 3, 1);
            assertEquals("mirror 0 0 0 0", events.poll(5, TimeUnit.SECONDS));
            // Version frames carry a single number; 3 and 5 each produce the version string
            // asserted below.
            send(box, 0x9000, 3);
            assertEquals("version kshare_TB", events.poll(5, TimeUnit.SECONDS));
            send(box, 0x9000, 5);
            assertEquals("version kshare_co_screeener", events.poll(5, TimeUnit.SECONDS));
        }
        // Closing after the pipe has closed still reports a detach, with the closed flag passed
        // through as true.
        connection.close(true);
        assertEquals("detached true", events.poll(5, TimeUnit.SECONDS));
    }
}
