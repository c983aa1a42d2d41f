/*
 * Connects MainActivity to the TV box script through the device picker, then checks mirroring, the
 * capture consent and the box's mirror invitations against that box. connectToTheBox must run its
 * steps in order: it starts the box, publishes its port in the jkf.scan.port property, builds
 * MainActivity, picks the first listed device and waits for the "connected" text. Only then does
 * it register a ScreenService instance for bindService. SessionManager is a singleton that
 * outlives each test, and the property is global. leave() therefore disconnects the session,
 * clears the current device and clears the property, or the next test would start with them still
 * set.
 */
package cn.synenia.jkf.screenshare.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;

import app.screenrecord.ScreenRecorder;
import app.settings.AppSettings;
import cn.synenia.jkf.screenshare.phone.dialog.InvitationDialog;
import cn.synenia.jkf.screenshare.phone.service.ScreenService;
import session.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Mirroring from the main screen, connected to the TV box stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorTest {
    /**
     * One projection per test. Its grant() result answers the consent screen, and its stopped flag
     * shows whether the app ended the capture.
     */
    private final SystemProjection system = new SystemProjection();
    private TvBoxProcess box;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ScreenService service;

    @Before
    public void connectToTheBox() throws Exception {
        box = new TvBoxProcess();
        // Set before MainActivity is built, so the property is already in place when the activity
        // starts up. leave() clears it again.
        System.setProperty("jkf.scan.port", String.valueOf(box.port));
        AppStart.onWifi();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView list = picker.findViewById(R.id.rvDevices);
        // The picker fills its list asynchronously, so clicking child 0 before a row exists would
        // throw. The first row is the only device the box offers here.
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        picker.findViewById(R.id.btnConfirm).performClick();
        // The connection text is connected_to followed directly by the device name, for example
        // the string resource plus "TVBox", with no separator added here.
        waitFor(() -> main.getString(R.string.connected_to).concat("TVBox")
                .equals(((TextView) main.findViewById(R.id.connection_text)).getText().toString()));
        // The system's part of bindService: the service it creates for the app.
        service = Robolectric.buildService(ScreenService.class).create().get();
        // Robolectric does not create bound services itself. Registering this instance's binder
        // means a later bindService to ScreenService hands the app this same service, which the
        // test then inspects through isScreening and its recorder field.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(main, ScreenService.class), service.onBind(null));
    }

    @After
    public void leave() {
        // The activity is paused before the dialogs are dismissed and the session is torn down,
        // and the box process is closed last.
        controller.pause();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        SessionManager.getInstance().disconnect();
        SessionManager.getInstance().setCurrentDevice(null);
        System.clearProperty("jkf.scan.port");
        box.close();
    }

    /** The consent screen opened by the app, answered as the user allows it. */
    private void allowCapture() {
        // The click must already have started the consent screen with request code 5001. Otherwise
        // getNextStartedActivityForResult has nothing to return and the assertion fails.
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(5001, consent.requestCode);
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, system.grant());
        // Screening starts asynchronously after the result arrives, so the test polls rather than
        // asserting at once.
        waitFor(service::isScreening);
    }

    private ScreenRecorder recorder() {
        // Read through reflection on every call, not cached, so each waitFor check sees whatever
        // recorder the field holds at that moment.
        return ReflectionHelpers.getField(service, "recorder");
    }

    @Test
    public void mirrorReachesTheBoxFollowsItsQualityAndStopsFromBothSides() throws Exception {
        main.findViewById(R.id.start_mirroring_btn).performClick();
        allowCapture();
        // Five values are queued into the live encoder as one frame, and the box reports receiving
        // exactly 5 bytes.
        SystemProjection.draw(ReflectionHelpers.<MediaCodec>getField(recorder(), "encoder"), 0, 0, 1, 0x65, 0x88);
        assertEquals("frame 1: 5 bytes, NAL 5", box.expect("frame "));

        // After the box sends this quality command, the test expects the recorder's config to
        // report videoHeight 640.
        box.type("quality 640 360 1 1");
        waitFor(() -> recorder().getConfig().videoHeight == 640);

        box.type("stop");
        // A stop from the box must end the service through stopSelf, leave it not screening and
        // call stop on the projection.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(service.isScreening());
        assertTrue(system.stopped);

        // The second round starts mirroring again, and a further click on the same button then
        // stops it. The button's text returns to start_mirroring.
        AppStart.waitMain(1000);
        main.findViewById(R.id.start_mirroring_btn).performClick();
        allowCapture();
        AppStart.waitMain(1000);
        main.findViewById(R.id.start_mirroring_btn).performClick();
        assertFalse(service.isScreening());
        assertEquals(main.getString(R.string.start_mirroring),
                ((TextView) main.findViewById(R.id.main_text)).getText().toString());
    }

    @Test
    public void refusedCaptureUnmutesTheMusic() {
        // Pressing start mutes the music stream before consent is given. A cancelled result with
        // null data must undo that mute.
        AudioManager audio = main.getSystemService(AudioManager.class);
        main.findViewById(R.id.start_mirroring_btn).performClick();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void declinedInvitationSends8208() throws Exception {
        // Manual acceptance makes the box's "mirror" request open an InvitationDialog instead of
        // starting at once. Cancelling it makes the box print "mirror declined".
        AppSettings.getInstance(main).setAcceptInvitationManually(true);
        box.type("mirror");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof InvitationDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        box.expect("mirror declined");
    }

    @Test
    public void unansweredInvitationSends8208After15s() throws Exception {
        AppSettings.getInstance(main).setAcceptInvitationManually(true);
        box.type("mirror");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof InvitationDialog);
        // Advances the main looper by 15 seconds with no answer. The dialog's timeout must send
        // the decline and dismiss the dialog.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(15));
        box.expect("mirror declined");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Polls up to 200 times, 50 ms apart through AppStart.waitMain, which is about 10 s. The final
     * assertTrue evaluates the condition once more, so a timeout fails the test instead of passing
     * silently.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            AppStart.waitMain(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
