/*
 * Tests ScreenshotActivity, which lists image files in the screenshot directory, fetches a new
 * screenshot from the box and deletes the shown one. One test reaches the activity from
 * MainActivity's screenshot button over a real connection. Others connect the SessionManager
 * singleton directly with connect(), and the file-only tests need no box at all. The session, its
 * message processor and the box are shared state that disconnect() resets after every test. The
 * folder comes from AppUtils, and the assertions count its entries, which assumes each test starts
 * with the folder empty.
 */
package cn.synenia.jkf.screenshare.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.attrs.BaseApplication;
import app.attrs.ViewIds;
import app.device.DeviceInfo;
import app.utils.AppUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import session.MessageProcessor;
import session.SessionManager;

/**
 * The screenshot screen against the box stand-in over the real session (TcpModule, native stand-in)
 * and HTTP: opened from the main screen, or started directly on a session connected as MainActivity does.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotActivityTest {
    private TvBoxProcess box;
    private File folder;
    private ScreenshotActivity activity;

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // The folder is resolved once per test from the application context.
        folder = new File(AppUtils.getScreenshotDirectory(RuntimeEnvironment.getApplication()));
    }

    @After
    public void disconnect() {
        // main is set only by the test that goes through MainActivity, so the activity and dialog
        // cleanup and the port property are handled only then.
        if (main != null) {
            main.pause();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                dialog.dismiss();
            }
            System.clearProperty("jkf.scan.port");
        }
        SessionManager.getInstance().disconnect();
        SessionManager.getInstance().setCurrentDevice(null);
        // Clears the processor that connect() installs on the shared server, so it does not carry
        // over into other tests.
        SessionManager.getInstance().getServer().setMessageProcessor(null);
        if (box != null) {
            box.close();
        }
    }

    /** Connects as MainActivity does, for the tests that start the screen directly. */
    private void connect() throws Exception {
        box = new TvBoxProcess();
        SessionManager session = SessionManager.getInstance();
        session.getServer().setMessageProcessor(new MessageProcessor() {});
        session.setClientId(session.connect("127.0.0.1", box.port));
        session.setCurrentDevice(new DeviceInfo("TVBox", "127.0.0.1", box.port));
        box.expect("connected /127.0.0.1:");
    }

    @Test
    public void fromTheMainScreenSaveBringsTheBoxScreenshotIntoTheList() throws Exception {
        box = new TvBoxProcess();
        System.setProperty("jkf.scan.port", String.valueOf(box.port));
        AppStart.onWifi();
        // Location permission and an enabled GPS provider are set up before MainActivity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView devices = picker.findViewById(R.id.rvDevices);
        waitFor(() -> devices.getChildCount() > 0);
        ((View) devices.getChildAt(0).findViewById(R.id.deviceName).getParent()).performClick();
        picker.findViewById(R.id.btnConfirm).performClick();
        String connected = main.get().getString(R.string.connected_to) + "TVBox";
        waitFor(() -> connected.equals(((TextView) main.get().findViewById(R.id.connection_text)).getText().toString()));

        // The screenshot button is pressed only once BaseApplication.videoHeader is no longer
        // null.
        waitFor(() -> BaseApplication.videoHeader != null);
        main.get().findViewById(R.id.screenshot_btn).performClick();
        box.expect("recv 0xc 0");
        // A one-element array because the lambda cannot assign a local variable. Each poll takes
        // one started intent and keeps it only if it targets ScreenshotActivity.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(main.get()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && ScreenshotActivity.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        // Robolectric does not launch started activities, so the screen is built from the captured
        // intent.
        activity = Robolectric.buildActivity(ScreenshotActivity.class, started[0]).setup().get();
        assertEquals(View.VISIBLE, view(ViewIds.emptyText).getVisibility());
        view(ViewIds.saveButton).performClick();
        // Save sends the message to the box, and the box then serves the image over HTTP. The
        // thumbnail and preview appear only after that download.
        box.expect("recv 0x5000");
        box.expect("GET /screenshot/shot1.jpg");
        waitFor(() -> thumbnails() == 1);
        waitFor(() -> ((ImageView) view(ViewIds.previewImage)).getDrawable() != null);
        assertEquals(View.GONE, view(ViewIds.emptyText).getVisibility());
        assertEquals(View.GONE, view(ViewIds.loadingLayout).getVisibility());
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        // The saved file must begin with 0xFF 0xD8, the JPEG start-of-image marker, which shows
        // the bytes were written as downloaded.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void failingBoxShowsTheFailureToast() throws Exception {
        connect();
        // Switched by the "shotfail" command, the box fails screenshot requests, so save must end
        // in the failure toast.
        box.type("shotfail");
        box.expect("screenshots fail");
        start();
        view(ViewIds.saveButton).performClick();
        waitFor(() -> "截图失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void badJsonFetchesNothingAndTheScreenKeepsWorking() throws Exception {
        connect();
        start();
        box.type("text 0x5001 not json");
        box.expect("sent 0x5001");
        // A condition that is never true turns this into a fixed one-second wait that keeps the
        // main looper running. The two-argument waitFor does not assert.
        waitFor(() -> false, 1000);
        assertEquals(View.GONE, view(ViewIds.loadingLayout).getVisibility());
        assertEquals(0, folder.listFiles().length);
        view(ViewIds.saveButton).performClick();
        // After the bad message, a later save must still bring in exactly one thumbnail.
        waitFor(() -> thumbnails() == 1);
    }

    @Test
    public void downloadFailureShowsTheToast() throws Exception {
        connect();
        box.type("shotok");
        // Takes the port out of the box's URL line, for example ".../box:8080/..." gives "8080".
        // The box then sends a 0x5001 message whose url points at a file it answers with 404.
        String port = box.expect("screenshots served on").replaceAll(".*:(\\d+)/.*", "$1");
        start();
        box.type("text 0x5001 {\"url\":\"http://box:" + port + "/screenshot/missing.jpg\"}");
        box.expect("GET /screenshot/missing.jpg 404");
        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, view(ViewIds.loadingLayout).getVisibility());
        assertEquals(0, folder.listFiles().length);
    }

    @Test
    public void listsTheFolderDeleteRemovesTheShownFileAndBackCloses() throws Exception {
        // b.png is the only file left unchanged, and a.jpg is set 60 s earlier than it.
        File older = new File(folder, "a.jpg");
        File newer = new File(folder, "b.png");
        Files.write(older.toPath(), new byte[]{1});
        Files.write(newer.toPath(), new byte[]{2});
        older.setLastModified(newer.lastModified() - 60000);
        start();
        assertEquals(2, thumbnails());
        assertEquals(View.GONE, view(ViewIds.emptyText).getVisibility());

        // The first delete removes b.png and leaves a.jpg, so the file shown first is the newer
        // one. A second delete empties the list and shows emptyText.
        view(ViewIds.deleteButton).performClick();
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals(1, thumbnails());
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        view(ViewIds.deleteButton).performClick();
        assertEquals(0, thumbnails());
        assertEquals(View.VISIBLE, view(ViewIds.emptyText).getVisibility());

        view(ViewIds.backButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSwipeSnapsToTheCentredThumbnailAndDeleteRemovesThatOne() throws Exception {
        // s0 is the newest file and each following one is a minute older, so newest-first order
        // puts s2 at adapter position 2.
        File[] shots = new File[5];
        for (int i = 0; i < shots.length; i++) {
            shots[i] = new File(folder, "s" + i + ".png");
            Files.write(shots[i].toPath(), new byte[]{(byte) i});
            shots[i].setLastModified(1_700_000_000_000L - i * 60000L);
        }
        start();
        AppStart.waitMain(100);
        RecyclerView list = (RecyclerView) view(ViewIds.thumbnailList);
        // A 10-pixel scroll followed by a one-second settle must snap the list so that child 2 is
        // centred, and position 4 must also be laid out.
        list.smoothScrollBy(10, 0);
        AppStart.waitMain(1000);
        assertEquals(list.getWidth() / 2, (list.getChildAt(2).getLeft() + list.getChildAt(2).getRight()) / 2);
        assertTrue(list.findViewHolderForAdapterPosition(4) != null);

        // Delete acts on the centred thumbnail, so s2 is removed while s4 remains.
        view(ViewIds.deleteButton).performClick();
        assertFalse(shots[2].exists());
        assertTrue(shots[4].exists());
    }

    private void start() {
        activity = Robolectric.buildActivity(ScreenshotActivity.class).setup().get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private int thumbnails() {
        return ((RecyclerView) view(ViewIds.thumbnailList)).getAdapter().getItemCount();
    }

    /**
     * Waits up to 10 s, then asserts the condition, so a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier done) {
        waitFor(done, 10000);
        assertTrue(done.getAsBoolean());
    }

    /**
     * Polls in 50 ms steps through AppStart.waitMain until the condition holds or ms have passed.
     * It returns without asserting either way.
     */
    private static void waitFor(BooleanSupplier done, long ms) {
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            AppStart.waitMain(50);
        }
    }
}
