package cn.synenia.jkf.multimedia;

import static cn.synenia.jkf.multimedia.MediaListsTest.mp3;
import static cn.synenia.jkf.multimedia.MediaListsTest.row;
import static cn.synenia.jkf.multimedia.MediaListsTest.waitFor;
import static cn.synenia.jkf.multimedia.MediaListsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.attrs.ViewIds;
import app.device.DeviceInfo;
import cn.synenia.jkf.multimedia.play.AudioVideoPlayActivity;
import cn.synenia.jkf.multimedia.play.PhotoPlayActivity;
import cn.synenia.jkf.screenshare.phone.MediaFromMainTest;
import cn.synenia.jkf.screenshare.phone.R;
import session.MessageProcessor;
import session.SessionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * A tapped item played on the box stand-in: the box fetches it from the phone's server, the controls
 * send their messages and follow the box's.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaOnBoxTest {
    /**
     * Static so the process outlives each test instance; null means not yet started, and stopBox
     * resets it so a later run of the class starts a new one.
     */
    private static Process box;
    /**
     * Autoflushing writer on the box's standard input; each println is one "send" command the box
     * acts on.
     */
    private static PrintStream typed;
    private static int port;
    /**
     * Filled by the reader thread and drained by expect, so lines passed over while skipping ahead
     * are gone from it.
     */
    private static final BlockingQueue<String> boxOutput = new LinkedBlockingQueue<>();
    /**
     * Every line expect has taken, kept across tests, so a test can check afterwards that a given
     * line never came.
     */
    private static final List<String> seen = new ArrayList<>();

    @Before
    public void connect() throws Exception {
        if (box == null) {
            box = MediaFromMainTest.box("0").redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(box.getInputStream()));
            new Thread(() -> reader.lines().forEach(boxOutput::add)).start();
            port = Integer.parseInt(expect("listening 127.0.0.1:").replaceAll(".*:(\\d+) .*", "$1"));
            typed = new PrintStream(box.getOutputStream(), true);
        }
        SessionManager session = SessionManager.getInstance();
        // Set before each connect; the session manager is one shared instance, so what it holds
        // carries over between tests unless replaced.
        session.getServer().setMessageProcessor(new MessageProcessor() {});
        session.setClientId(session.connect("127.0.0.1", port));
        session.setCurrentDevice(new DeviceInfo("TVBox", "127.0.0.1", port));
        // Waits until the box has logged the new connection before the test goes on.
        expect("connected /127.0.0.1:");
        // The phone's Wi-Fi address, which goes into the share URL, is this machine's loopback.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    @After
    public void disconnect() {
        SessionManager.getInstance().disconnect();
        SessionManager.getInstance().setCurrentDevice(null);
    }

    @AfterClass
    public static void stopBox() {
        box.destroy();
        box = null;
    }

    /**
     * Skips lines until one starts with the prefix and returns it. The 10-second limit applies to
     * each poll, so a box that keeps logging unrelated lines delays the failure rather than ending
     * the wait.
     */
    private static String expect(String start) throws InterruptedException {
        for (String line; (line = boxOutput.poll(10, TimeUnit.SECONDS)) != null; ) {
            seen.add(line);
            if (line.startsWith(start)) return line;
        }
        throw new AssertionError("no " + start);
    }

    /**
     * The index line must come before the fetched line. The digest is written as two lowercase hex
     * digits per byte (a byte 0x0a becomes "0a"), so the fetched line has to end with the file's
     * exact length and SHA-256.
     */
    private static void expectFetched(String fileAndType, File file) throws Exception {
        String index = expect("index version");
        assertTrue(index, index.endsWith(fileAndType));
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        assertTrue(expect("fetched ").endsWith(file.length() + " bytes sha256 " + hex));
    }

    @Test
    public void aTappedSongPlaysOnTheBoxAndTheControlsFollowIt() throws Exception {
        // b.mp3 is written first, yet row 0 turns out to be a.mp3, as the index line checked below
        // shows.
        write("Music/b.mp3", mp3(1000), 0);
        File song = write("Music/a.mp3", mp3(2000), 0);
        AudioActivity list = Robolectric.buildActivity(AudioActivity.class).setup().get();
        // A fixed pause for the list to load, since row needs the row to exist already.
        Thread.sleep(600);
        row(list, ViewIds.rv_audio, 0).findViewById(ViewIds.itemAction).performClick();
        Intent tapped = shadowOf(list).getNextStartedActivity();
        ActivityController<AudioVideoPlayActivity> controller =
                Robolectric.buildActivity(AudioVideoPlayActivity.class, tapped).setup();
        AudioVideoPlayActivity player = controller.get();
        // The tap gets the box to log 0x2101; the box then fetches the file from the phone's
        // server, whose URL uses the loopback address set in connect.
        expect("recv 0x2101");
        expectFetched("file 0 a.mp3, fileType 3001", song);
        Configuration turned = new Configuration(player.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After the change the layout root lies horizontally; the later steps keep using the same
        // player object.
        controller.configurationChange(turned);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) player.findViewById(ViewIds.playRoot)).getOrientation());

        CheckBox play = player.findViewById(ViewIds.playPauseCheck);
        play.performClick();
        // Each control sends a four-byte big-endian value: play sends 1, forward 1 and rewind 0.
        expect("recv 0x2105 4: 00 00 00 01");
        player.findViewById(ViewIds.forwardButton).performClick();
        expect("recv 0x2106 4: 00 00 00 01");
        player.findViewById(ViewIds.rewindButton).performClick();
        expect("recv 0x2106 4: 00 00 00 00");
        SeekBar seek = player.findViewById(ViewIds.playSeekBar);
        // The seek bar's maximum matches the 2000 passed to mp3 for the tapped song.
        assertEquals(2000, seek.getMax());
        seek.setProgress(500);
        // The listener's stop-tracking hook is called as a finished drag would call it; 500 is
        // 0x1f4, hence "00 00 01 f4".
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        expect("recv 0x2104 4: 00 00 01 f4");

        // From here the direction reverses: commands typed into the box reach the player, and
        // waitFor lets the main looper handle them.
        typed.println("send 0x2105 0");
        waitFor(() -> !play.isChecked());
        assertEquals("已暂停", ((TextView) player.findViewById(ViewIds.audioStatus)).getText().toString());
        typed.println("send 0x2104 1500");
        // The box's 1500 shows below as 00:00:01, with the part below a whole second dropped.
        waitFor(() -> seek.getProgress() == 1500);
        assertEquals("00:00:01", ((TextView) player.findViewById(ViewIds.playPosition)).getText().toString());
        typed.println("send 0x2107");
        // The box's 0x2107 makes the player finish itself; destroying it then sends 0x2102 0.
        waitFor(player::isFinishing);
        controller.destroy();
        expect("recv 0x2102 0");
    }

    @Test
    public void aPhotoShowsOnTheBoxAndPagesAndTurnsWithIt() throws Exception {
        // Row 0 turns out to be a.png, as the index line checked below shows.
        File first = write("DCIM/a.png", new byte[100], 3000_000);
        write("DCIM/b.png", new byte[200], 2000_000);
        write("DCIM/c.png", new byte[300], 1000_000);
        PhotoActivity list = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        // The folder label fills once the scan is done; the extra pause lets the rows follow.
        waitFor(() -> ((TextView) list.findViewById(ViewIds.tv_photo_folder)).getText().length() > 0);
        Thread.sleep(1600);
        row(list, ViewIds.rv_photo, 0).performClick();
        ActivityController<PhotoPlayActivity> controller =
                Robolectric.buildActivity(PhotoPlayActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        PhotoPlayActivity show = controller.get();
        expect("recv 0x2101");
        expectFetched("file 0 a.png, fileType 3002", first);

        show.findViewById(R.id.nextButton).performClick();
        // Next sends page 1, and rotating right sends 90 (0x5a).
        expect("recv 0x2103 4: 00 00 00 01");
        show.findViewById(R.id.rotateRightButton).performClick();
        expect("recv 0x2108 4: 00 00 00 5a");
        ViewPager pager = show.findViewById(R.id.viewPager);
        typed.println("send 0x2103 0");
        // A page set by the box moves the pager without a message back, which the check on seen
        // confirms once page 2 has been sent.
        waitFor(() -> pager.getCurrentItem() == 0);
        show.findViewById(R.id.previousButton).performClick();
        // At page 0, previous only shows this toast.
        assertEquals("已经是第一张了", ShadowToast.getTextOfLatestToast());
        pager.setCurrentItem(2);
        expect("recv 0x2103 4: 00 00 00 02");
        // Any echo of page 0 would have been logged before the page-2 line, so expect would
        // already have moved it into seen.
        assertFalse("the box's page is not sent back", seen.contains("recv 0x2103 4: 00 00 00 00"));
        show.findViewById(R.id.previousButton).performClick();
        expect("recv 0x2103 4: 00 00 00 01");
        controller.destroy();
        expect("recv 0x2102 0");
    }

    @Test
    public void aDocumentOpensOnTheBoxAfterTheTip() throws Exception {
        // Row 0 is report.pdf; it is sent with type 3004, the same as the .docx in
        // MediaFromMainTest.
        File report = write("Documents/report.pdf", "%PDF-1.4 report".getBytes(), 0);
        write("Documents/notes.bin", new byte[1], 0);
        FileActivity list = Robolectric.buildActivity(FileActivity.class).setup().get();
        row(list, ViewIds.rv_file, 0).findViewById(ViewIds.itemAction).performClick();
        // The document goes to the box only after the tip dialog is confirmed.
        ShadowDialog.getLatestDialog().findViewById(ViewIds.shareTipConfirm).performClick();
        expect("recv 0x2101");
        expectFetched("file 0 report.pdf, fileType 3004", report);
        // The toast appears after the box's fetch, so it is polled for rather than checked at
        // once.
        waitFor(() -> "文档已在大屏上打开".equals(ShadowToast.getTextOfLatestToast()));
    }
}
