package cn.synenia.jkf.screenshare.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.client.android.Intents;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.attrs.BaseApplication;
import cn.synenia.jkf.controller.ControllerActivity;
import cn.synenia.jkf.utils.WifiAutoConnectManager;
import nsd.NsdDiscovery;
import session.SessionManager;

/**
 * The main screen's ways to a box, against the TV box stand-in (stubs/tvbox) on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Name and screen code handed to the box; the picker row and the status text are expected to
     * show this name.
     */
    private static final String BOX = "Box";
    private static final String CODE = "123456";

    private Process box;
    private int port;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // A new file per test, so a port line left by an earlier box is never read.
        File log = new File("target/tvbox-" + System.nanoTime() + ".log");
        box = new ProcessBuilder("bash", "stubs/tvbox/run.sh", "0", BOX, CODE)
                .redirectErrorStream(true).redirectOutput(log).start();
        // Polls the log every 100 ms for up to 200 rounds, about 20 s; if the line never appears,
        // port stays 0 and the scan property is set to 0.
        for (int i = 0; i < 200 && port == 0; i++) {
            Thread.sleep(100);
            for (String line : Files.readAllLines(log.toPath())) {
                if (line.startsWith("listening 127.0.0.1:")) {
                    port = Integer.parseInt(line.replaceAll(".*:(\\d+) .*", "$1"));
                }
            }
        }
        System.setProperty("jkf.scan.port", String.valueOf(port));
        AppStart.onWifi();
        // Location permission and an enabled GPS provider are set before the activity is built, so
        // its start sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause();
        // Closes every dialog still shown, including the picker when a test never closed it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        // The session manager is one shared instance, so its connection and device are cleared
        // here or the next test would start connected.
        SessionManager.getInstance().disconnect();
        SessionManager.getInstance().setCurrentDevice(null);
        box.destroy();
    }

    @Test
    public void pickerListsBoxAndPickingConnects() {
        pickBox();
    }

    /** Picks the box in the picker opened at start; the status then names it. */
    private void pickBox() {
        // The picker MainActivity opened at start is the latest dialog.
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView list = picker.findViewById(R.id.rvDevices);
        waitFor(() -> list.getChildCount() > 0);
        TextView row = list.getChildAt(0).findViewById(R.id.deviceName);
        // The row shows the name followed by the address in full-width parentheses.
        assertEquals(BOX + "（127.0.0.1）", row.getText().toString());

        ((View) row.getParent()).performClick();
        picker.findViewById(R.id.btnConfirm).performClick();
        waitForStatus(main.getString(R.string.connected_to) + BOX);
    }

    @Test
    public void boxGoingAwayShowsNotConnected() {
        pickBox();
        // With the process gone the connection drops and the status falls back.
        box.destroy();
        waitForStatus(main.getString(R.string.not_connected));
    }

    @Test
    public void backTwiceLeaves() {
        closePicker();
        main.onBackPressed();
        // The first back only shows the toast and keeps the activity; the second finishes it.
        assertEquals(main.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void boxAnswerToFunctionRequestOpensItsScreen() {
        pickBox();
        // Waits until the connection has set BaseApplication.videoHeader before the button is
        // tried.
        waitFor(() -> BaseApplication.videoHeader != null);
        // Empties the queue so that the next started activity is the one the button causes.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drops the overlay-permission page asked for at start
        }
        main.findViewById(R.id.screenshot_btn).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ScreenshotActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void controlOpensTheControllerOnTheBoxAnswer() {
        pickBox();
        // Typed into the box's input; the box's answer to the phone's control request is what lets
        // the controller open.
        new PrintStream(box.getOutputStream(), true).println("send 5 1");
        // Retried as a whole: each round clicks control, idles 300 ms and scans every started
        // activity, since the answer may arrive after the first click. waitFor runs the condition
        // once more for its final assert.
        waitFor(() -> {
            main.findViewById(R.id.control_btn).performClick();
            AppStart.waitMain(300);
            for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null
                        && ControllerActivity.class.getName().equals(next.getComponent().getClassName())) return true;
            }
            return false;
        });
    }

    @Test
    public void screenCodeConnects() {
        closePicker();
        // Waits 4000 ms before typing, as enterCode explains; the dialog must be the app's
        // EditDialog.
        Dialog dialog = enterCode(CODE, 4000);
        assertTrue(dialog instanceof cn.synenia.jkf.utils.dialog.EditDialog);
        waitForStatus(main.getString(R.string.connected_to) + BOX);
    }

    @Test
    public void nsdServiceJoinsPickerAndTheTappedRowStaysMarked() throws Exception {
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rvDevices);
        waitFor(() -> list.getChildCount() > 0);
        // Marks the first row, the box's, before the NSD service arrives.
        list.getChildAt(0).performClick();
        NsdManager nsd = RuntimeEnvironment.getApplication().getSystemService(NsdManager.class);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("Hall");
        found.setServiceType(NsdDiscovery.serviceType);
        shadowOf(nsd).getDiscoveryListeners(NsdDiscovery.serviceType).get(0).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("Hall");
        resolved.setHost(InetAddress.getByName("127.0.0.2"));
        resolved.setPort(port);
        shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(resolved);

        waitFor(() -> rows(list).contains("Hall（127.0.0.2）"));
        // After the list changes, only the box's row keeps its selection mark, and Hall's row
        // shows none.
        for (int i = 0; i < list.getChildCount(); i++) {
            boolean box = rows(list).get(i).startsWith(BOX);
            assertEquals(box ? View.VISIBLE : View.GONE, list.getChildAt(i).findViewById(R.id.deviceSelected).getVisibility());
        }
    }

    @Test
    public void wifiCodesOfOpenNetworksJoinWithoutAKey() {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        WifiAutoConnectManager codes = new WifiAutoConnectManager(main);
        codes.setCallback(() -> { });
        // One code has no type, and the other has an empty type and an empty key; each adds one
        // configured network, hence the waits for 1 and then 2.
        codes.connectFromText("WIFI:S:Cafe;;");
        waitFor(() -> wifi.getConfiguredNetworks().size() == 1);
        codes.connectFromText("WIFI:T:;S:ExampleNet;P:;;");
        waitFor(() -> wifi.getConfiguredNetworks().size() == 2);
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
            // Both networks must be open, with key management NONE.
            assertTrue(network.SSID, network.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        }
    }

    @Test
    public void qrTextConnects() {
        // TestNet is the network onWifi reports, so the app connects without joining another.
        scanQr("TestNet");
        waitForStatus(main.getString(R.string.connected_to) + BOX);
    }

    @Test
    public void qrTextOfAnotherNetworkJoinsItThenConnects() throws Exception {
        scanQr("OtherNet");
        // After the join was asked for, the host is reported on OtherNet and every registered
        // network callback is told the network is available.
        AppStart.waitMain(500);
        // The host joined the network the text named, and reports it available.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("OtherNet");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        waitForStatus(main.getString(R.string.connected_to) + BOX);
    }

    @Test
    public void failedWifiJoinIsReported() {
        // Makes adding a network fail, so the join the QR text asks for ends in the failure toast.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setAddNetworkFailure();
        scanQr("OtherNet");
        String failed = main.getString(R.string.wifi_connect_fail);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The QR button, the scanner started for a result, and its text for a box on the named network. */
    private void scanQr(String ssid) {
        closePicker();
        main.findViewById(R.id.code_connect_btn).performClick();
        // The scanner is started for a result, so the result is later delivered against this same
        // intent.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        ActivityController<ScanActivity> scanner = Robolectric.buildActivity(ScanActivity.class, scan.intent).setup();
        assertTrue(scanner.get().findViewById(R.id.barcodeView).isShown());
        // Paused once the barcode view is seen; the result is then handed to MainActivity
        // directly.
        scanner.pause();

        // Carries the box's name, address, port and screen code, plus the network name and its
        // key.
        String qr = "http://127.0.0.1/share?v=1&devicename=" + BOX + "&iplist=127.0.0.1&ssid=" + ssid + "&port="
                + port + "&pincode=" + CODE + "&pwd=secret";
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, qr));
    }

    /**
     * A RecyclerView holds only its attached rows, so this reads those rows in child order.
     */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.deviceName)).getText().toString());
        }
        return rows;
    }

    @Test
    public void nfcIntentConnects() {
        closePicker();
        // The text record holds the network name, key and address, one per line.
        NdefMessage tag = new NdefMessage(NdefRecord.createTextRecord("en", "TestNet\nsecret\n127.0.0.1"));
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{tag}));
        waitForStatus(main.getString(R.string.connected_to) + BOX);
    }

    @Test
    public void wrongAndEmptyCodesAreRefused() {
        String refused = main.getString(R.string.code_connect_fail);
        closePicker();
        // The empty code is submitted at once and the wrong one after the same 4000 ms as a good
        // code. The toast is reset each round so the first refusal cannot satisfy the second wait.
        for (String code : new String[]{"", "FFFFFE"}) {
            ShadowToast.reset();
            enterCode(code, code.isEmpty() ? 0 : 4000);
            waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(main.getString(R.string.not_connected), status());
        }
    }

    /** Closes the picker opened at start, as a user does before using the other buttons. */
    private void closePicker() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        // A short run of the looper lets the dismissal take effect.
        AppStart.waitMain(100);
    }

    /**
     * Types the code into the screen-code dialog after a while: the scan that the dialog starts
     * waits behind the picker's last scan, a few seconds.
     */
    private Dialog enterCode(String code, long typingMillis) {
        main.findViewById(R.id.multi_screen_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        AppStart.waitMain(typingMillis);
        ((EditText) dialog.findViewById(R.id.input)).setText(code);
        dialog.findViewById(R.id.done).performClick();
        return dialog;
    }

    private String status() {
        return ((TextView) main.findViewById(R.id.connection_text)).getText().toString();
    }

    private void waitForStatus(String expected) {
        waitFor(() -> expected.equals(status()));
    }

    /**
     * Checks up to 200 times with 50 ms of waitMain between checks, about 10 s, then evaluates the
     * condition once more for the assert, so it must still hold at that point.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            AppStart.waitMain(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
