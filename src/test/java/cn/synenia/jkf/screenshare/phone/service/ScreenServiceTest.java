/*
 * Drives ScreenService through a whole capture under Robolectric. startScreen gets a projection
 * grant from SystemProjection. Frames pushed into the recorder's encoder must then reach a
 * TvBoxProcess over the shared SessionManager session, and a quality change must swap the encoder
 * while keeping the virtual display. Ending capture from either side must stop the service. The
 * private recorder, encoder and display fields are read by reflection, so renaming them breaks
 * these tests.
 */
package cn.synenia.jkf.screenshare.phone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.synenia.jkf.screenshare.phone.SystemProjection.draw;

import android.app.Activity;
import android.content.Context;
import android.media.MediaCodec;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.screenrecord.ScreenRecorder;
import capture.CaptureCallback;
import cn.synenia.jkf.screenshare.phone.SystemProjection;
import cn.synenia.jkf.screenshare.phone.TvBoxProcess;
import session.MessageProcessor;
import session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenServiceTest {
    /**
     * Copy-on-write list so capture callbacks on other threads can add while the test compares it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final CaptureCallback callback = new CaptureCallback() {
        public void onCaptureStarted() {
            events.add("started");
        }

        public void onFinish() {
            events.add("finish");
        }
    };
    private final SystemProjection system = new SystemProjection();
    /**
     * One service is created and started per test instance, so isStoppedBySelf later reflects only
     * this test's stop.
     */
    private final ScreenService service = Robolectric.buildService(ScreenService.class).create().startCommand(0, 1).get();

    private void startScreen() {
        MediaProjectionManager manager = (MediaProjectionManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Requests 1920x1080 with the same two trailing 1s the quality update passes; at this
        // point only the started event may have arrived.
        service.startScreen(manager, Activity.RESULT_OK, system.grant(), callback, 1920, 1080, 1, 1);
        assertTrue(service.isScreening());
        assertEquals(List.of("started"), events);
    }

    private ScreenRecorder recorder() {
        // Reads the service's private field by name; a rename there makes this return null.
        return ReflectionHelpers.getField(service, "recorder");
    }

    private MediaCodec encoder() {
        return ReflectionHelpers.getField(recorder(), "encoder");
    }

    @Test
    public void encodedFramesReachTheBoxAtEachQualityUntilStopped() throws Exception {
        SessionManager session = SessionManager.getInstance();
        try (TvBoxProcess box = new TvBoxProcess()) {
            session.getServer().setMessageProcessor(new MessageProcessor() {});
            session.setClientId(session.connect("127.0.0.1", box.port));
            session.setConnected(true, false);
            box.expect("connected ");
            startScreen();
            MediaCodec first = encoder();
            // Ten bytes: start code 0 0 1, header 0x67, one byte, start code, header 0x65, one
            // byte; the expected NAL types 7 and 5 are the low five bits of 0x67 and 0x65.
            draw(first, 0, 0, 1, 0x67, 0x42, 0, 0, 1, 0x65, 0x88);
            assertEquals("frame 1: 10 bytes, NAL 7 5", box.expect("frame "));

            // 0x200E's path: the encoder restarts at the new size, the virtual display stays.
            Object display = ReflectionHelpers.getField(recorder(), "display");
            assertNotNull(display);
            ((ScreenService.ScreenServiceBinder) service.onBind(null)).updateQuality(640, 360, 1, 1);
            assertNotSame(first, encoder());
            assertEquals(640, recorder().getConfig().videoHeight);
            assertSame(display, ReflectionHelpers.getField(recorder(), "display"));
            // Five bytes with one header, 0x41 & 0x1F = 1, and the counter moving to frame 2 shows
            // the new encoder feeds the same connection.
            draw(encoder(), 0, 0, 1, 0x41, 0x9a);
            assertEquals("frame 2: 5 bytes, NAL 1", box.expect("frame "));

            service.stopScreen();
            assertFalse(service.isScreening());
            assertTrue(system.stopped);
            assertTrue(shadowOf(service).isStoppedBySelf());
        } finally {
            // Undoes the singleton changes so later tests start disconnected, with no client id
            // and no message processor.
            session.disconnect();
            session.setClientId(0);
            session.getServer().setMessageProcessor(null);
        }
    }

    @Test
    public void projectionEndedBySystemFinishesCapture() throws Exception {
        startScreen();
        // Simulates the system revoking the projection through the callback SystemProjection
        // captured.
        system.callback.onStop();
        // Runs whatever was posted to the main looper before checking the finish event and the
        // stop.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("started", "finish"), events);
        assertTrue(system.stopped);
        assertFalse(service.isScreening());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
