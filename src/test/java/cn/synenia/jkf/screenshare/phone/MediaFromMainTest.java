package cn.synenia.jkf.screenshare.phone;

import static cn.synenia.jkf.multimedia.MediaListsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.synenia.jkf.multimedia.AudioActivity;
import cn.synenia.jkf.multimedia.PhotoActivity;
import cn.synenia.jkf.multimedia.VideoWithAudioActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import session.SessionManager;

/**
 * The media buttons of the main screen, connected to the box stand-in through the device picker.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaFromMainTest {
    /**
     * One queue per instance, so each test reads only its own box's lines.
     */
    private final BlockingQueue<String> boxOutput = new LinkedBlockingQueue<>();
    private Process box;
    private ActivityController<MainActivity> controller;

    /** The box stand-in, compiled from stubs/tvbox, to be started with the given arguments. */
    public static ProcessBuilder box(String... args) {
        // bash and the script path come first, then the given arguments, so box("0") gives bash
        // stubs/tvbox/run.sh 0.
        String[] command = new String[args.length + 2];
        System.arraycopy(new String[]{"bash", "stubs/tvbox/run.sh"}, 0, command, 0, 2);
        System.arraycopy(args, 0, command, 2, args.length);
        return new ProcessBuilder(command);
    }

    @After
    public void tearDown() {
        controller.pause();
        SessionManager.getInstance().disconnect();
        SessionManager.getInstance().setCurrentDevice(null);
        box.destroy();
    }

    /**
     * Works like MediaOnBoxTest's expect but keeps no record: skipped lines are lost, and each
     * poll waits up to 10 s.
     */
    private String expect(String start) throws InterruptedException {
        for (String line; (line = boxOutput.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (line.startsWith(start)) return line;
        }
        throw new AssertionError("no " + start);
    }

    @Test
    public void eachMediaButtonOpensItsScreenAndAPickedDocumentOpensOnTheBox() throws Exception {
        File report = write("Download/report.docx", "word text".getBytes(), 0);
        box = box("0").redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(box.getInputStream()));
        new Thread(() -> reader.lines().forEach(boxOutput::add)).start();
        // The port is cut from the listening line as the digits between the last colon and the
        // following space, and is set before MainActivity is built so that its scan probes that
        // port.
        System.setProperty("jkf.scan.port", expect("listening 127.0.0.1:").replaceAll(".*:(\\d+) .*", "$1"));
        AppStart.onWifi();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView devices = picker.findViewById(R.id.rvDevices);
        // Up to 200 rounds of 50 ms for the scan to list the box.
        for (int i = 0; i < 200 && devices.getChildCount() == 0; i++) AppStart.waitMain(50);
        ((View) devices.getChildAt(0).findViewById(R.id.deviceName).getParent()).performClick();
        picker.findViewById(R.id.btnConfirm).performClick();
        // The box was started without a name argument and is expected to appear as TVBox.
        String connected = main.getString(R.string.connected_to) + "TVBox";
        TextView status = main.findViewById(R.id.connection_text);
        for (int i = 0; i < 200 && !connected.contentEquals(status.getText()); i++) AppStart.waitMain(50);
        assertEquals(connected, status.getText().toString());

        ShadowActivity shadow = shadowOf(main);
        // The two arrays pair by index; each click must start exactly the listed screen next.
        int[] buttons = {R.id.video_btn, R.id.music_btn, R.id.photo_btn};
        Class<?>[] screens = {VideoWithAudioActivity.class, AudioActivity.class, PhotoActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
        main.findViewById(R.id.file_btn).performClick();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // The picker's result is a file URI for the document written above.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(report)));
        // As on the file list, the document goes to the box only after the tip is confirmed.
        ShadowDialog.getLatestDialog().findViewById(R.id.shareTipConfirm).performClick();
        expect("recv 0x2101");
        assertTrue(expect("index version").endsWith("file 0 report.docx, fileType 3004"));
        // Only the byte count is checked here, not the digest.
        assertTrue(expect("fetched ").startsWith("fetched 0 " + report.length() + " bytes"));
    }
}
