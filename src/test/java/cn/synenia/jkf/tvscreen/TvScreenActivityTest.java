/*
 * Runs TvScreenActivity against a box process shared by the whole class, reached through the
 * SessionManager singleton. The box prints one line per event and accepts typed commands such as
 * send and close. startBox launches the box once and, before each test, registers a capturing
 * video/avc decoder. open connects, builds the activity and hands it a real Surface, which starts
 * the stream. Tests then act on views and wait, with expect for box lines or waitFor for UI state.
 * disconnect tears down in order and waits for the box to see the connection close, so each test
 * starts from a fresh session.
 */
package cn.synenia.jkf.tvscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.attrs.BaseApplication;
import app.attrs.ColorIds;
import app.attrs.StringIds;
import app.attrs.ViewIds;
import app.device.DeviceInfo;
import cn.synenia.jkf.screenshare.phone.MainActivity;
import cn.synenia.jkf.screenshare.phone.MediaFromMainTest;
import cn.synenia.jkf.screenshare.phone.R;
import cn.synenia.jkf.screenshare.phone.ScreenshotActivity;
import floatwindow.DrawingView;
import session.MessageProcessor;
import session.SessionManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * The TV's screen against the box stand-in over the session and the native stand-in: the box's
 * stream reaches the decoder, each touch mode, the buttons, the box's error and disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class TvScreenActivityTest {
    /**
     * Static so one process serves every test; stopBox destroys it after the class.
     */
    private static Process box;
    private static PrintStream typed;
    private static int port;
    /**
     * Filled by a reader thread with every line the box prints; expect consumes lines, so a line
     * taken by one wait is gone for later ones.
     */
    private static final BlockingQueue<String> boxOutput = new LinkedBlockingQueue<>();
    private final SessionManager session = SessionManager.getInstance();
    /**
     * Input frames handed to the fake decoder, in arrival order.
     */
    private final List<byte[]> decoded = new CopyOnWriteArrayList<>();
    private ActivityController<TvScreenActivity> controller;
    private ActivityController<MainActivity> mainScreen;
    private TvScreenActivity activity;
    private SurfaceView surface;
    private ImageReader display;

    @Before
    public void startBox() throws Exception {
        // Only the first test starts the box; later tests reuse its port and streams.
        if (box == null) {
            box = MediaFromMainTest.box("0").redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(box.getInputStream()));
            // The thread keeps the box's output pipe drained; lines wait in boxOutput until taken.
            new Thread(() -> reader.lines().forEach(boxOutput::add)).start();
            String line = boxOutput.take();
            // Output before the listening line is skipped.
            while (!line.startsWith("listening")) {
                line = boxOutput.take();
            }
            port = Integer.parseInt(line.replaceAll(".*:(\\d+) .*", "$1"));
            typed = new PrintStream(box.getOutputStream(), true);
        }
        // Registered again each test so the decoder writes into this instance's decoded list;
        // input and output buffers are 64 KiB.
        ShadowMediaCodec.addDecoder("video/avc",
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> {
                    byte[] frame = new byte[in.remaining()];
                    in.get(frame);
                    decoded.add(frame);
                }));
    }

    @After
    public void disconnect() throws Exception {
        // Only the first test opens the main screen, and it is paused here before the session is
        // closed.
        if (mainScreen != null) {
            mainScreen.pause();
        }
        // Skips teardown when a test already destroyed the activity.
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        session.setCurrentDevice(null);
        session.disconnect();
        // Waits until the box logs the closed connection so the next test's connect cannot be
        // mistaken for this one.
        expect("closed /127.0.0.1:");
        if (display != null) {
            display.close();
        }
    }

    @AfterClass
    public static void stopBox() {
        box.destroy();
    }

    /** Connects as MainActivity does once the box is picked. */
    private long connect() throws Exception {
        long clientId = session.connect("127.0.0.1", port);
        session.setCurrentDevice(new DeviceInfo("TVBox", "127.0.0.1", port));
        // The box confirms the connection before any message is exchanged.
        expect("connected /127.0.0.1:");
        return clientId;
    }

    /** Connected without the main screen, opens the screen as the main screen does on the box's answer. */
    private void open(boolean speaker) throws Exception {
        // An empty MessageProcessor is registered since no main screen runs in these tests.
        session.getServer().setMessageProcessor(new MessageProcessor() {});
        session.setClientId(connect());
        session.setConnected(true, true);
        // The two extras match the ones the main screen put on its intent in the first test.
        open(new Intent().putExtra("intent_uinput", true).putExtra("intent_speaker", speaker));
    }

    /** Opens the screen and gives it a surface as the system would. */
    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(TvScreenActivity.class, intent).setup();
        activity = controller.get();
        surface = activity.findViewById(ViewIds.tvScreenSurface);
        // An ImageReader supplies a real 160x90 Surface for the decoder to render into, holding up
        // to two images.
        display = ImageReader.newInstance(160, 90, PixelFormat.RGBA_8888, 2);
        Surface valid = display.getSurface();
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return valid;
            }
        };
        // Calling surfaceCreated on every callback the activity registered mimics the system
        // creating the surface; the box then logs the stream start.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        expect("screen: start");
    }

    private void touch(View view, int action, float... xy) {
        // xy holds x,y pairs, one per pointer, and each pointer's id is its index, so the second
        // pair is pointer 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0 and both precisions 1; dispatchTouchEvent delivers it through
        // the view's normal touch path.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Runs what other threads posted to the main thread, then waits a little. */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives background threads time to post more work for the next idle.
        Thread.sleep(20);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        // At most 200 rounds of idle, each at least 20 ms, so roughly 4 s before the assertion
        // fails.
        for (int i = 0; i < 200 && !met; i++) {
            idle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    /** Waits for box lines starting with each of these, in any order (the app sends from a pool). */
    private static void expect(String... starts) throws InterruptedException {
        List<String> missing = new ArrayList<>(Arrays.asList(starts));
        // Ten-second deadline; each line removes every missing prefix it matches and other lines
        // are dropped, so order does not matter but unrelated output is consumed.
        for (long end = System.currentTimeMillis() + 10000; !missing.isEmpty() && System.currentTimeMillis() < end; ) {
            String line = boxOutput.poll();
            if (line == null) {
                // With nothing queued it idles the main looper so the app can produce more
                // traffic.
                idle();
            } else {
                missing.removeIf(line::startsWith);
            }
        }
        assertTrue("box printed no " + missing, missing.isEmpty());
    }

    @Test
    public void theMainScreenOpensItOnTheBoxsAnswerAndTheBoxsStreamReachesTheDecoder() throws Exception {
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        connect();
        // Tells the box to send a message; the status text and videoHeader must then both update
        // before fullscreen is pressed.
        typed.println("send 5 1");
        TextView status = main.findViewById(R.id.connection_text);
        String connected = main.getString(R.string.connected_to) + "TVBox";
        waitFor(() -> connected.contentEquals(status.getText()) && BaseApplication.videoHeader != null);
        main.findViewById(R.id.fullscreen_btn).performClick();
        // Pressing fullscreen makes the app send what the box logs as recv 0xc 0.
        expect("recv 0xc 0");
        Intent[] next = new Intent[1];
        ComponentName screen = new ComponentName(main, TvScreenActivity.class);
        // Polls started intents until one targets TvScreenActivity; the array lets the lambda keep
        // the match.
        waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null
                && screen.equals(next[0].getComponent()));
        assertTrue(next[0].getBooleanExtra("intent_uinput", false) && next[0].getBooleanExtra("intent_speaker", false));

        open(next[0]);
        expect("screen: stream sent", "control: display area ");
        // The box's stream arrives as ten decoder inputs, and the fifth byte of the first is 0x67.
        assertEquals(10, decoded.size());
        assertEquals(0x67, decoded.get(0)[4]);
    }

    @Test
    public void touchesGoToTheBox() throws Exception {
        open(true);
        touch(surface, MotionEvent.ACTION_DOWN, 30, 40);
        touch(surface, MotionEvent.ACTION_MOVE, 50, 60);
        touch(surface, MotionEvent.ACTION_UP, 50, 60);
        // Down and move carry their coordinates to the box, while the up is sent with zero
        // coordinates.
        expect("control: touch down 30 40 0 0", "control: touch move 50 60 0 0", "control: touch up 0 0 0 0");
    }

    @Test
    public void drawModeSendsStrokesAndDrawsThemOnTheOverlay() throws Exception {
        open(true);
        activity.findViewById(ViewIds.thirdMode).performClick();
        // Picking the third mode makes the box log draw mode 1.
        expect("screen: draw mode 1");
        // Idling lets the activity add its DrawingView overlay to the window manager.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        DrawingView overlay = (DrawingView) windows.getViews().stream()
                .filter(v -> v instanceof DrawingView).findFirst().get();

        touch(surface, MotionEvent.ACTION_DOWN, 20, 20);
        touch(surface, MotionEvent.ACTION_MOVE, 60, 60);
        touch(surface, MotionEvent.ACTION_UP, 60, 60);
        expect("screen: draw down 20 20 0 0", "screen: draw move 60 60 0 0", "screen: draw up 0 0 0 0");
        Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(drawn));
        // The stroke runs from (20,20) to (60,60), so (50,50) lies on it and must have the stroke
        // colour.
        assertEquals(ContextCompat.getColor(activity, ColorIds.strokeColor), drawn.getPixel(50, 50));
    }

    @Test
    public void zoomModePinchesAndPansThePictureLocally() throws Exception {
        open(true);
        activity.findViewById(ViewIds.secondMode).performClick();
        View parent = activity.findViewById(ViewIds.touchOverlay);
        // Firing the pre-draw pass lets zoom mode read the laid-out sizes.
        parent.getViewTreeObserver().dispatchOnPreDraw();
        int width = surface.getWidth() + parent.getWidth();

        touch(surface, MotionEvent.ACTION_DOWN, 100, 100);
        // A pointer-down action with index 1 in the pointer-index bits adds the second finger.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(surface, secondDown, 100, 100, 200, 200);
        touch(surface, MotionEvent.ACTION_MOVE, 100, 100, 200, 200);
        // The fingers move apart from 100 px to 200 px on each axis, doubling their distance; the
        // surface must then have the width computed above.
        touch(surface, MotionEvent.ACTION_MOVE, 50, 50, 250, 250);
        assertEquals(width, surface.getWidth());
        int left = surface.getLeft();
        // A new one-finger drag 30 px to the right must move the surface's left edge by 30.
        touch(surface, MotionEvent.ACTION_DOWN, 100, 100);
        touch(surface, MotionEvent.ACTION_MOVE, 130, 100);
        assertEquals(left + 30, surface.getLeft());
    }

    @Test
    public void buttonsSendVolumeAndClearOpenScreenshotsAndExit() throws Exception {
        open(true);
        activity.findViewById(ViewIds.volumeUp).performClick();
        activity.findViewById(ViewIds.volumeDown).performClick();
        activity.findViewById(ViewIds.refresh).performClick();
        // Volume up and down reach the box as two key codes, and refresh clears its drawing.
        expect("control: key 0xf704", "control: key 0xf706", "screen: draw clear");
        activity.findViewById(ViewIds.screenshot).performClick();
        // The screenshot button opens ScreenshotActivity in the app.
        assertEquals(ScreenshotActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(ViewIds.exit).performClick();
        assertTrue(activity.isFinishing());
        // finish alone does not stop the stream; moving the controller through pause and stop
        // does, and the box logs it.
        controller.pause().stop();
        expect("screen: stop");
    }

    @Test
    public void aDisconnectClosesTheScreen() throws Exception {
        open(false);
        // The box closes its side, and the activity must finish on that disconnect.
        typed.println("close");
        waitFor(() -> activity.isFinishing());
    }

    @Test
    public void framesBeforeAKeyFrameAreDroppedAndOneKeyFrameIsAskedFor() throws Exception {
        open(false);
        expect("screen: stream sent");
        decoded.clear();
        // A 0x2001 message with 160 and 90, then two 0x2002 frames; the activity must drop the
        // frames, ask for a key frame, and receive the ten-input stream again.
        typed.println("send 0x2001 160 90");
        typed.println("send 0x2002 1 2");
        typed.println("send 0x2002 1 2");
        expect("screen: key frame wanted", "screen: stream sent");
        assertEquals(10, decoded.size());
        assertEquals(0x67, decoded.get(0)[4]);
    }

    @Test
    public void theBoxsErrorShowsATipThatClosesTheScreen() throws Exception {
        open(false);
        // The box sends message 10, which it logs in hex as sent 0xa; value 1 must show the
        // errorMessageCodeOne text.
        typed.println("send 10 1");
        expect("sent 0xa");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        android.app.Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(StringIds.errorMessageCodeOne),
                ((TextView) tip.findViewById(ViewIds.tvContent)).getText().toString());
        tip.findViewById(ViewIds.btnConfirm).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCancelledTwoFingerTouchLiftsEachPointer() throws Exception {
        open(true);
        // A cancel with two pointers must send a lift for pointer 0 and one for pointer 1.
        touch(surface, MotionEvent.ACTION_CANCEL, 10, 10, 90, 90);
        expect("control: touch up 0 0 0 0", "control: touch up 0 0 1 1");
    }

    @Test
    public void theMenuToggleShowsAnInvisibleMenu() throws Exception {
        open(true);
        View menu = activity.findViewById(ViewIds.menuGroup);
        // Hidden by the test first, so only the toggle can make it visible.
        menu.setVisibility(View.INVISIBLE);
        activity.findViewById(ViewIds.menuToggle).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
    }
}
