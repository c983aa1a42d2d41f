package cn.synenia.jkf.setting;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.attrs.StringIds;
import app.attrs.ViewIds;
import app.settings.AppSettings;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import retrofit2.Retrofit;
import session.SessionManager;
import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Rebuilt by switchPersists to check that the stored value survives a new activity.
     */
    private SettingActivity activity;
    /**
     * Set only when an update test starts a server; tearDown stops it so port 8080 is free for the
     * next test.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Retrofit picks its platform once, from java.vm.name: as on a phone, replies then come on the main looper.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        // Building once makes Retrofit settle its platform while the property reads Dalvik; the
        // real value is restored right after, before the activity is built.
        new Retrofit.Builder();
        System.setProperty("java.vm.name", vm);
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    private RecyclerView rows() {
        return activity.findViewById(ViewIds.settingList);
    }

    @Test
    public void showsEveryRowAndOpensBothPages() throws Exception {
        RecyclerView list = rows();
        // Rows in order are version, device name and the manual invitation switch; the other tests
        // address them by these indexes.
        assertEquals(3, list.getChildCount());
        assertEquals("检查更新", ((TextView) list.getChildAt(0).findViewById(ViewIds.infoTitle)).getText().toString());
        assertEquals("1.0", ((TextView) list.getChildAt(0).findViewById(ViewIds.infoValue)).getText().toString());
        assertEquals(AppSettings.getInstance(activity).getDeviceName(),
                ((TextView) list.getChildAt(1).findViewById(ViewIds.infoValue)).getText().toString());
        assertEquals("手动接收邀请", ((TextView) list.getChildAt(2).findViewById(ViewIds.switchTitle)).getText().toString());

        String[] pages = {"server_agreement.html", "privacy_policy.html"};
        int[] views = {ViewIds.serverAgreement, ViewIds.privacyPolicy};
        for (int i = 0; i < 2; i++) {
            activity.findViewById(views[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            CopyrightActivity page = Robolectric.buildActivity(CopyrightActivity.class, intent).setup().get();
            WebView web = page.findViewById(ViewIds.webView);
            assertEquals("file:///android_asset/" + pages[i], shadowOf(web).getLastLoadedUrl());
            try (InputStream in = page.getAssets().open(pages[i])) {
                // read returns -1 on an empty asset, so a positive first byte shows the file
                // exists and has content.
                assertTrue(in.read() > 0);
            }
        }
    }

    @Test
    public void renameTrimsAndCapsTheNameStoresItAndTellsTheBox() throws Exception {
        // A loopback socket with backlog 1 plays the box; the connection is accepted before the
        // rename so the name message has a reader.
        ServerSocket box = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        SessionManager session = SessionManager.getInstance();
        session.setClientId(session.connect("127.0.0.1", box.getLocalPort()));
        Socket peer = box.accept();
        // Five seconds bounds the read loop below if the name is never sent.
        peer.setSoTimeout(5000);

        TextView value = rows().getChildAt(1).findViewById(ViewIds.infoValue);
        rows().getChildAt(1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(ViewIds.input);
        // The dialog opens prefilled with the current name.
        assertEquals(value.getText().toString(), input.getText().toString());

        input.setText("  Living room TV set 2  ");
        dialog.findViewById(ViewIds.done).performClick();
        // The trimmed input "Living room TV set 2" has 20 characters, and the stored and shown
        // name is its first 14.
        assertEquals("Living room TV", AppSettings.getInstance(activity).getDeviceName());
        assertEquals("Living room TV", value.getText().toString());
        assertFalse(dialog.isShowing());

        DataInputStream in = new DataInputStream(peer.getInputStream());
        int type;
        byte[] payload;
        // Frames are an int type, an int length and that many bytes; earlier frames are skipped
        // until type 3, whose payload is the name in UTF-8.
        do {
            type = in.readInt();
            payload = new byte[in.readInt()];
            in.readFully(payload);
        } while (type != 3);
        assertEquals("Living room TV", new String(payload, StandardCharsets.UTF_8));
        session.disconnect();
        box.close();
    }

    @Test
    public void switchPersists() {
        boolean before = AppSettings.getInstance(activity).isAcceptInvitationManually();
        // Clicking the row itself, not the switch, flips the setting.
        rows().getChildAt(2).performClick();
        assertEquals(!before, AppSettings.getInstance(activity).isAcceptInvitationManually());

        // A fresh activity must read the flipped value back from AppSettings and show it on the
        // switch.
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(!before, ((Switch) rows().getChildAt(2).findViewById(ViewIds.switchToggle)).isChecked());
    }

    /** Opens the update dialog from the version row and waits for the check's answer. */
    private Dialog checkUpdate(String serverVersion, byte[] apk) throws Exception {
        // A null version starts no server, so the check has nothing to reach.
        if (serverVersion != null) {
            File file = new File(activity.getCacheDir(), "new.apk");
            Files.write(file.toPath(), apk);
            server = UpdateServer.start(8080, serverVersion, file);
        }
        rows().getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Polls up to 200 times 25 ms, about 5 s, idling the main looper each time since Retrofit
        // delivers replies there; the loop stops once confirm is enabled or the limit runs out.
        for (int i = 0; i < 200 && !dialog.findViewById(ViewIds.updateConfirm).isEnabled(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        return dialog;
    }

    private String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(ViewIds.updateMessage)).getText().toString();
    }

    /** Acts as the host's DownloadManager: fetches the request's URL into its destination, or writes other bytes. */
    private File completeDownload(byte[] otherBytes) throws Exception {
        // On a phone the public Downloads folder lies in the external storage directory; Robolectric keeps them apart.
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Points external storage at the Downloads folder's parent so the app's destination path
        // and this folder agree.
        ShadowEnvironment.setExternalStorageDirectory(downloadDir.getParentFile().toPath());
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        Cursor queued = manager.query(new DownloadManager.Query());
        // The first queued request is taken as the app's update download.
        assertTrue(queued.moveToFirst());
        DownloadManager.Request request = shadowOf(manager).getRequest(queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID)));
        File file = new File(downloadDir, "screenshare_2.apk");
        // The app must ask for screenshare_2.apk in the public Downloads folder.
        assertEquals(file.getPath(), shadowOf(request).getDestination().getPath());
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            // With null the served bytes are copied, so the hash check passes; other bytes make a
            // download that differs from the served file.
            Files.write(file.toPath(), otherBytes != null ? otherBytes : in.readAllBytes());
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The app learns of completion only from this broadcast; idling then runs its receiver.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(getMainLooper()).idle();
        return file;
    }

    @Test
    public void newerVersionDownloadsChecksSha1AndInstallsAfterThePermission() throws Exception {
        // Server version 2 is newer than the 1.0 the version row shows, so an update is offered.
        Dialog dialog = checkUpdate("2", new byte[]{'P', 'K', 3, 4});
        assertEquals(activity.getString(StringIds.updateAvailable), message(dialog));
        dialog.findViewById(ViewIds.updateConfirm).performClick();
        assertEquals(activity.getString(StringIds.updateStarted), message(dialog));

        completeDownload(null);
        // Without the install permission, the dialog closes and the app first opens the
        // unknown-sources settings page for its own package.
        assertFalse(dialog.isShowing());
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        assertEquals("package:" + activity.getPackageName(), ask.getDataString());

        // Granting the permission and returning RESULT_OK makes the app go on to the install.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed to the installer through the FileProvider authority as a content URI,
        // not as a file path.
        assertEquals("content://cn.synenia.jkf.screenshare.phone.fileProvider/download/screenshare_2.apk",
                install.getDataString());
    }

    @Test
    public void downloadWithAnotherSha1IsDeletedAndReported() throws Exception {
        Dialog dialog = checkUpdate("2", new byte[]{'P', 'K', 3, 4});
        dialog.findViewById(ViewIds.updateConfirm).performClick();
        // The permission is granted up front, so a missing install activity can only come from the
        // hash check.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);

        // Last byte 5 instead of 4 gives a different SHA-1 from the served file.
        File file = completeDownload(new byte[]{'P', 'K', 3, 5});
        assertEquals(activity.getString(StringIds.updateDownloadFailed), message(dialog));
        assertFalse(file.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sameVersionHasNoUpdateAndNoServerFailsTheCheck() throws Exception {
        // Server version 1 against the app's 1.0 counts as no update.
        Dialog dialog = checkUpdate("1", new byte[]{1});
        assertEquals(activity.getString(StringIds.updateNotAvailable), message(dialog));
        dialog.dismiss();
        // Stopped and cleared here so the next checkUpdate finds nothing on port 8080 and tearDown
        // does not stop it twice.
        server.stop(0);
        server = null;

        dialog = checkUpdate(null, null);
        assertEquals(activity.getString(StringIds.updateCheckFailed), message(dialog));
    }
}
