/*
 * Runs the box script directly and connects MainActivity to it through the device picker, then
 * plays the box's side of sharing by typing commands to it. It reads each reply from a queue that
 * a background thread fills with the box's output lines. Overlay permission is first refused, to
 * check that MainActivity asks for it, and then allowed so that the badge and panel overlays can
 * appear. The flow is strictly ordered: connect, share, user list, then panel clicks that the box
 * echoes back, and finally box commands that move the panel's switches. tearDown resets the shared
 * session and kills the process.
 */
package cn.synenia.jkf.screenshare.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.attrs.ViewIds;
import floatwindow2.BadgeView;
import floatwindow2.FloatPanelTest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import session.SessionManager;

/**
 * Sharing from the main screen, connected to the TV box stand-in: the box's share request, its
 * user list on the badge and in the panel, the panel's controls reaching the box and the box's
 * switch messages moving the panel's switches.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingPanelTest {
    /**
     * Three users with client ids 11, 12 and 13, so the badge shows "3" and Ann's controls carry
     * client 11.
     */
    private static final String USERS = "[{\"name\":\"Ann\",\"client\":11,\"clientMode\":\"Android_Phone\"},"
            + "{\"name\":\"Bob\",\"client\":12,\"clientMode\":\"Windows\"},{\"name\":\"Cy\",\"client\":13,\"clientMode\":\"IOS\"}]";
    /**
     * Filled by the reader thread and drained by expect(). Lines that expect() skips are removed
     * from the queue for good.
     */
    private final BlockingQueue<String> boxOutput = new LinkedBlockingQueue<>();
    private Process box;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        SessionManager.getInstance().disconnect();
        SessionManager.getInstance().setCurrentDevice(null);
        box.destroy();
    }

    @Test
    public void boxSharesAndThePanelListsAndControlsItsUsers() throws Exception {
        // The argument 0 is passed to the box script. stderr is merged into stdout so every
        // printed line reaches the queue.
        box = new ProcessBuilder("bash", "stubs/tvbox/run.sh", "0")
                .redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(box.getInputStream()));
        new Thread(() -> reader.lines().forEach(boxOutput::add)).start();
        System.setProperty("jkf.scan.port", expect("listening 127.0.0.1:").replaceAll(".*:(\\d+) .*", "$1"));
        PrintStream typed = new PrintStream(box.getOutputStream(), true);
        // Resets the floating-window singletons before MainActivity is built.
        FloatPanelTest.resetSingletons();
        AppStart.onWifi();
        // With overlays refused, setup must start the overlay-permission settings screen. Access
        // is then granted for the rest of the test.
        ShadowSettings.setCanDrawOverlays(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);

        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView devices = picker.findViewById(R.id.rvDevices);
        waitFor(() -> devices.getChildCount() > 0);
        devices.getChildAt(0).performClick();
        picker.findViewById(R.id.btnConfirm).performClick();
        expect("connected /127.0.0.1:");
        TextView status = main.findViewById(R.id.connection_text);
        waitFor(() -> status.getText().toString().equals(main.getString(R.string.connected_to) + "TVBox"));

        // The box's share request leads the app to send a message the box prints as "recv 0xc 0"
        // and to set isSpeaker in the settingInfo preferences.
        typed.println("share");
        expect("recv 0xc 0");
        Context context = RuntimeEnvironment.getApplication();
        waitFor(() -> context.getSharedPreferences("settingInfo", 0).getBoolean("isSpeaker", false));
        // The user list arrives as JSON after the typed "users " prefix, and the badge is drawn
        // with the count.
        typed.println("users " + USERS);
        waitFor(() -> FloatPanelTest.overlay(BadgeView.class) != null);
        BadgeView badge = FloatPanelTest.overlay(BadgeView.class);
        assertEquals("3", FloatPanelTest.drawnText(badge));

        // Clicking the badge opens the panel. Its list binds rows asynchronously, so the test
        // waits for all three rows.
        badge.performClick();
        View panel = FloatPanelTest.overlay(View.class);
        RecyclerView users = panel.findViewById(ViewIds.connected_list);
        waitFor(() -> users.getChildCount() == 3);
        View ann = users.getChildAt(0);
        assertEquals("Ann", ((TextView) ann.findViewById(ViewIds.nameText)).getText().toString());
        // Each control on Ann's row reaches the box with her client id 11, and the panel's speaker
        // switch sends "switch photo 1".
        ann.findViewById(ViewIds.nameText).performClick();
        expect("kick client 11");
        ann.findViewById(ViewIds.lockIcon).performClick();
        expect("lock client 11 1");
        ann.findViewById(ViewIds.speakerIcon).performClick();
        expect("speaker client 11 1");
        panel.findViewById(ViewIds.switch_speaker).performClick();
        expect("switch photo 1");

        CompoundButton talk = panel.findViewById(ViewIds.switch_lock);
        CompoundButton split = panel.findViewById(ViewIds.checkbox_split);
        // Box commands for talk and split must check the switch_lock and checkbox_split views.
        typed.println("talk 1");
        typed.println("split 1");
        waitFor(() -> talk.isChecked() && split.isChecked());
    }

    /**
     * Skips lines that lack the prefix. The 10 s limit applies to each poll, so the wait only ends
     * once the box stays silent for 10 s.
     */
    private String expect(String start) throws InterruptedException {
        for (String line; (line = boxOutput.poll(10, java.util.concurrent.TimeUnit.SECONDS)) != null; ) {
            if (line.startsWith(start)) {
                return line;
            }
        }
        throw new AssertionError("box printed no " + start);
    }

    /**
     * Polls up to 200 times at 50 ms through AppStart.waitMain, then asserts once more so a
     * timeout fails the test.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            AppStart.waitMain(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
