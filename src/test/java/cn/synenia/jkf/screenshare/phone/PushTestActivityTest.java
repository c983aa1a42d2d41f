/*
 * Drives PushTestActivity, which streams the screen to a host:port typed into its address field,
 * against a TV box process opened in try-with-resources so it is always closed. Each test clicks a
 * button, answers the consent request with a SystemProjection grant and then follows the box's
 * printed lines in the order the stream produces them: the connection, the first message, the
 * video size and then the frames. The first test also records to an .h264 file, and the second
 * checks that destroying the activity ends both the stream and the capture.
 */
package cn.synenia.jkf.screenshare.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodec;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTestActivityTest {
    @Test
    public void pushesAndRecordsTheScreenToTheTypedAddressUntilStopped() throws Exception {
        try (TvBoxProcess box = new TvBoxProcess()) {
            PushTestActivity bench = Robolectric.setupActivity(PushTestActivity.class);
            ((EditText) bench.findViewById(R.id.ipEditText)).setText("127.0.0.1:" + box.port);
            bench.findViewById(R.id.recordButton).performClick();
            Intent consent = shadowOf(bench).getNextStartedActivityForResult().intent;
            shadowOf(bench).receiveResult(consent, Activity.RESULT_OK, new SystemProjection().grant());

            box.expect("connected /127.0.0.1:");
            // Besides its prefix, the box's line for this message must end with the exact text
            // shown.
            assertTrue(box.expect("recv 0x200f ").endsWith("|...B&TestPush推流测试|"));
            // The size the box received must equal the width and height in the bench encoder's
            // config.
            assertEquals("video size " + bench.screenEncoder.getConfig().videoWidth + "x"
                    + bench.screenEncoder.getConfig().videoHeight, box.expect("video size "));
            // The encoder field is filled only after streaming has started, so it is polled up to
            // 100 times at 50 ms. If it never appears it stays null and the draw below fails.
            MediaCodec encoder = null;
            for (int i = 0; i < 100 && encoder == null; i++) {
                Thread.sleep(50);
                encoder = ReflectionHelpers.getField(bench.screenEncoder, "encoder");
            }
            // Six values queued as one frame. The box reports 6 bytes, and the same bytes must end
            // up in the recorded file.
            SystemProjection.draw(encoder, 0, 0, 0, 1, 0x65, 0x88);
            assertEquals("frame 1: 6 bytes, NAL 5", box.expect("frame "));

            // The file listing is taken while recording is still running. Its first entry is read
            // after the stop click, once the stream is closed.
            File[] recorded = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".h264"));
            bench.findViewById(R.id.recordButton).performClick();
            box.expect("closed /127.0.0.1:");
            assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88}, Files.readAllBytes(recorded[0].toPath()));
            // Runs the posted main-thread work so the start button's enabled state is updated
            // before it is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(bench.findViewById(R.id.startButton).isEnabled());
        }
    }

    @Test
    public void leavingTheBenchEndsTheStreamAndTheCapture() throws Exception {
        try (TvBoxProcess box = new TvBoxProcess()) {
            ActivityController<PushTestActivity> controller = Robolectric.buildActivity(PushTestActivity.class).setup();
            PushTestActivity bench = controller.get();
            ((EditText) bench.findViewById(R.id.ipEditText)).setText("127.0.0.1:" + box.port);
            // Only the start button is used here, without recording. Tearing the activity down
            // must close the socket at the box and call stop on the projection.
            bench.findViewById(R.id.startButton).performClick();
            SystemProjection system = new SystemProjection();
            Intent consent = shadowOf(bench).getNextStartedActivityForResult().intent;
            shadowOf(bench).receiveResult(consent, Activity.RESULT_OK, system.grant());
            box.expect("video size ");

            controller.pause().stop().destroy();
            box.expect("closed /127.0.0.1:");
            assertTrue(system.stopped);
        }
    }
}
