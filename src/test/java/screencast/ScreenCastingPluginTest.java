/*
 * Reuses ScreenCastingExample.Host to check how the plug-in refuses and how it reacts to the box:
 * no sharing without a connection or with consent denied, a repeated connect to the same box, the
 * box closing the session, invitations shown for manual acceptance, and a setting changed from the
 * box. Each test gets a fresh Host with the recording permissions granted. The teardown sets
 * manual acceptance back to false before closing the host, since the tests here change that
 * setting.
 */
package screencast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.media.AudioManager;
import android.widget.TextView;

import app.settings.AppSettings;
import cn.synenia.jkf.screenshare.phone.R;
import cn.synenia.jkf.screenshare.phone.dialog.InvitationDialog;
import examples.ScreenCastingExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/**
 * The plug-in's answers and the box-driven flows, against the box stand-in (see ScreenCastingExample for the job).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenCastingPluginTest {
    private ScreenCastingExample.Host host;

    @Before
    public void connect() throws Exception {
        host = new ScreenCastingExample.Host();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION);
    }

    @After
    public void leave() {
        AppSettings.getInstance(host.activity).setAcceptInvitationManually(false);
        host.close();
    }

    private void connectToBox() {
        host.connect(ScreenCastingExample.BOX_MAC);
        host.waitFor(() -> host.events.contains("onConnectSuccess"));
    }

    @Test
    public void noSharingWithoutConnectionOrConsent() {
        // Not yet connected: no consent screen is started, and the plug-in shows the not_connected
        // toast instead.
        host.call("startScreen", null);
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
        assertEquals(host.activity.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());

        connectToBox();
        host.call("startScreen", null);
        AudioManager audio = host.activity.getSystemService(AudioManager.class);
        // The music stream is muted while the consent screen is pending; denying consent unmutes
        // it and fires no start event.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        host.answerCapture(Activity.RESULT_CANCELED, null);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        host.call("stopScreen", null);
        assertEquals(false, host.call("isScreening", null));
        // Neither refused attempt sent an event, so only the connect shows.
        assertEquals(Collections.singletonList("onConnectSuccess"), host.events);
    }

    @Test
    public void sameBoxAgainKeepsTheSessionAndTheBoxClosingItEndsTheSharing() throws Exception {
        connectToBox();
        // Waits until the box has logged its "connected " line before connecting again.
        host.box.expect("connected ");
        host.connect(ScreenCastingExample.BOX_MAC);
        // Connecting again to the same box sends a second onConnectSuccess instead of a
        // disconnect.
        host.waitFor(() -> host.events.size() == 2);
        host.call("startScreen", null);
        host.allowCapture();
        // The box closing the session ends the sharing first, then the connection, as the event
        // order below shows.
        host.box.type("close");
        host.waitFor(() -> host.events.contains("onDisConnect"));
        assertEquals(false, host.call("isConnected", null));
        assertEquals(false, host.call("isScreening", null));
        assertEquals(Arrays.asList("onConnectSuccess", "onConnectSuccess", "onScreenShareStart", "onScreenShareStop",
                "onDisConnect"), host.events);
    }

    @Test
    public void acceptedInvitationAsksForCaptureAndASecondRequestIsRefused() throws Exception {
        // With manual acceptance on, the box's mirror request shows an InvitationDialog instead of
        // going straight to consent.
        AppSettings.getInstance(host.activity).setAcceptInvitationManually(true);
        connectToBox();
        host.box.type("mirror");
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof InvitationDialog);
        Dialog invitation = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) invitation.findViewById(R.id.tvTitle)).getText().toString().contains("A1B2C3"));
        // Confirming the invitation is what leads to the consent screen that allowCapture answers.
        invitation.findViewById(R.id.btnConfirm).performClick();
        host.allowCapture();
        assertEquals(true, host.call("isScreening", null));

        // A second mirror request while sharing is refused with the mirror_in_progress toast
        // instead of a new consent screen.
        host.box.type("mirror");
        host.waitFor(() -> host.activity.getString(R.string.mirror_in_progress).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(host.activity.getString(R.string.mirror_in_progress), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boxSharingControlReachesThePlugin() throws Exception {
        // Starts from false, so the check below can only pass if the box's message turns the
        // setting on.
        AppSettings.getInstance(host.activity).setWirelessTalk(false);
        connectToBox();
        host.box.type("send 0x1008 1");
        host.waitFor(() -> AppSettings.getInstance(host.activity).isWirelessTalk());
        assertTrue(AppSettings.getInstance(host.activity).isWirelessTalk());
        host.box.type("send 0x1005");
        // Waits for the box to receive this reply once it has sent the second message.
        host.box.expect("recv 0xc 0");
    }
}
