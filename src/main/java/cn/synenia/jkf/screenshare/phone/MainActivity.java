/*
 * Runs the phone side of a screen-mirroring session: it finds receivers on the local network,
 * connects to one, and streams the screen to it when the receiver asks. Receivers are found by
 * DeviceScanner and NSD discovery, which both merge into the shared deviceList. A connection can
 * start from the device dialog, a typed screen code, a scanned QR code, an NFC text tag or an
 * attached USB accessory; each connect runs on the ThreadPoolManager pool under the static
 * connectLock. Requests from the receiver reach messageListener, speakerControlListener or
 * usbListener. A mirror request opens the MediaProjection prompt, and the granted result starts
 * and binds ScreenService, whose onServiceConnected then starts capture. The flags
 * deviceConnected, mirroring and accessoryConnected gate the menu buttons that open the media,
 * control, talk and screenshot screens.
 */
package cn.synenia.jkf.screenshare.phone;

import session.MessageProcessor;
import session.SessionManager;
import session.SpeakerControlProcessor;

import app.utils.AppConfig;
import app.utils.AppUtils;
import app.utils.ByteUtils;
import app.utils.ClickThrottle;
import app.utils.JsonUtils;
import app.utils.ThreadPoolManager;
import app.utils.ToastUtils;
import app.utils.UriPathUtils;

import app.settings.AppSettings;

import app.usbaccessory.AccessoryListener;
import app.usbaccessory.UsbAccessoryConnection;

import app.share.FileShareService;

import app.attrs.BaseApplication;

import capture.CaptureCallback;

import network.UsageTracker;

import nsd.NsdDiscovery;

import app.device.DeviceInfo;

import app.device.DeviceScanner;

import floatwindow2.ConnectedUserManager;
import floatwindow2.FloatWindowController;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.net.Network;
import android.net.Uri;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cn.synenia.jkf.connectedmanager.ConnectedUser;
import cn.synenia.jkf.controller.ControllerActivity;
import cn.synenia.jkf.multimedia.AudioActivity;
import cn.synenia.jkf.multimedia.FileActivity;
import cn.synenia.jkf.multimedia.PhotoActivity;
import cn.synenia.jkf.multimedia.VideoActivity;
import cn.synenia.jkf.multimedia.VideoWithAudioActivity;
import cn.synenia.jkf.multimedia.bean.FileBean;
import cn.synenia.jkf.multimedia.dialog.FileShareTipDialog;
import cn.synenia.jkf.screenshare.phone.dialog.InvitationDialog;
import cn.synenia.jkf.screenshare.phone.dialog.ProgressDialog;
import cn.synenia.jkf.screenshare.phone.dialog.SelectDeviceDialog;
import cn.synenia.jkf.screenshare.phone.dialog.TipDialog;
import cn.synenia.jkf.screenshare.phone.service.ScreenService;
import cn.synenia.jkf.setting.SettingActivity;
import cn.synenia.jkf.tvscreen.TvScreenActivity;
import cn.synenia.jkf.utils.WifiAutoConnectManager;
import cn.synenia.jkf.utils.dialog.EditDialog;

import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Lifecycle callbacks tie background work to visibility: NSD discovery and NFC foreground dispatch
 * run only between onResume and onPause, and onDestroy tears down the session server and pool and
 * then ends the process.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static, so every connect path (screen code, QR, NFC payload, device dialog) shares it across
     * instances. It makes a second connect wait until the first has set or failed its current
     * device, and updateConnectionStatusLocked takes it so a status refresh is not posted while a
     * connect is half done.
     */
    private static final Lock connectLock = new ReentrantLock();
    /**
     * Set in onStart and cleared in onStop; showInvitation reads it to bring this activity back to
     * the front before it shows the invitation dialog.
     */
    private static boolean stopped;

    /**
     * Last action code passed to onPasswordCorrect, or 12 from the speaker requests.
     * onFunctionResult switches on it when the receiver answers message 12, and showStopTip
     * replays it after stopping the mirror. It stays -1 until the first action.
     */
    private int menuAction = -1;
    private TextView connectionText;
    private SelectDeviceDialog deviceDialog;
    /**
     * Written from scanner and NSD callback threads, read by connect loops on pool threads, and
     * handed to SelectDeviceDialog, so a copy-on-write list lets each iteration walk a stable
     * snapshot while entries are added or removed. Both discovery sources key entries by IP, so
     * one address has one entry.
     */
    private CopyOnWriteArrayList<DeviceInfo> deviceList = new CopyOnWriteArrayList<>();
    private NsdDiscovery nsdDiscovery;
    /**
     * True from the moment the capture prompt opens until its result arrives; requestScreenCapture
     * checks it so a second request cannot open a second prompt.
     */
    private boolean projectionRequested = false;
    private ProgressDialog loadingDialog;
    private ProgressDialog connectingDialog;
    private InvitationDialog invitationDialog;
    /**
     * SessionManager singleton; a non-null current device on it means a TCP session is up, and
     * updateConnectionStatus derives deviceConnected from that.
     */
    private SessionManager connection;
    private ThreadPoolManager executor;

    private boolean deviceConnected = false;
    private boolean mirroring = false;
    private boolean controlEnabled = false;
    /**
     * True while WifiAutoConnectManager is joining the network named by a QR or NFC code.
     * onAvailable uses it to re-run the pending connect once the new network is up, and the
     * connect paths wait 1.5 s when it is set.
     */
    private boolean connecting;
    /**
     * Music-stream mute state read before the capture prompt; the volume is unmuted later only
     * when this is false, so a stream the user had muted stays muted.
     */
    private boolean wasMuted;
    /**
     * True between the USB accessory listener's attach and detach callbacks; while set,
     * handleMenuAction refuses every menu action and the mirror button skips the password check.
     */
    private boolean accessoryConnected;

    /**
     * Time of the last back press, for the two-press exit window in onBackPressed.
     */
    private long lastBackPressTime = 0;

    /**
     * resultCode and projectionData hold the capture prompt's result until the bound ScreenService
     * can use them in sendStartToService.
     */
    private int resultCode;
    private int qualityMode = 0;
    /**
     * quality, width, height and qualityMode come from the receiver's mirror and quality requests.
     * width and height change only for a non-zero mode, so mode 0 keeps the previous size, which
     * starts at 0 by 0.
     */
    private int quality = 5;
    private int width = 0;
    private int height = 0;
    private Intent projectionData;

    private NfcAdapter nfcAdapter;
    /**
     * Points back at this activity, so a tag seen while it is in front arrives through
     * onNewIntent.
     */
    private PendingIntent nfcPendingIntent;

    private AppSettings appSettings;
    private UsbManager usbManager;
    private UsbAccessoryReceiver usbReceiver;
    private UsbAccessoryConnection accessoryHelper;
    private UsbAccessory usbAccessory;
    private MediaProjectionManager projectionManager;
    private ScreenService.ScreenServiceBinder screenServiceBinder;

    private ConnectedUserManager connectedUserManager;
    private FloatWindowController floatWindowController;

    /**
     * Reports a failed network join for a QR or NFC code. It clears both pending codes and the
     * connecting flag so a later onAvailable does not re-run the abandoned connect.
     */
    private WifiAutoConnectManager.ConnectCallback wifiConnectListener = new WifiAutoConnectManager.ConnectCallback() {

        @Override
        public void onConnectFail() {
            connecting = false;
            scannedCode = null;
            nfcCode = null;
            Log.d("conn", "connectFail");
            // The callback may arrive off the UI thread, so the toast is posted.
            runOnUiThread(() -> showFailureToast());
            hideConnectingDialogLater();
        }

        private void showFailureToast() {
            ToastUtils.showShortToast(MainActivity.this, getString(R.string.wifi_connect_fail));
        }
    };

    private void showCodeConnectFail() {
        ToastUtils.showShortToast(MainActivity.this, this.getString(R.string.code_connect_fail));
    }

    private void showConnectSuccess() {
        ToastUtils.showShortToast(MainActivity.this, this.getString(R.string.connect_success));
    }

    private void showConnectFail() {
        ToastUtils.showShortToast(MainActivity.this, this.getString(R.string.connect_fail));
    }

    private void showSearchTimeout() {
        ToastUtils.showShortToast(MainActivity.this, this.getString(R.string.device_search_timeout));
    }

    /**
     * performClick runs the same onViewClick branch as a tap on the mirror button, so a successful
     * NFC connect goes straight into the capture flow.
     */
    private void showConnectedAndMirror() {
        ToastUtils.showShortToast(MainActivity.this, this.getString(R.string.connect_success));
        mainButton.performClick();
    }

    private void dismissConnectingDialog() {
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }
    }

    private void dismissInvitationDialog() {
        if (invitationDialog != null && invitationDialog.isShowing()) {
            invitationDialog.dismiss();
        }
    }

    private TextView statusText;
    private View mainButton, backButton, settingButton, selectDeviceButton, codeConnectButton, multiScreenButton,
            videoButton, musicButton, photoButton, fileButton, fullscreenButton, controlButton,
            talkButton, screenshotButton;

    /**
     * Every button routes to onViewClick, which picks its branch by view id.
     */
    private void bindViews(View root) {

        connectionText = root.findViewById(R.id.connection_text);
        mainButton = root.findViewById(R.id.start_mirroring_btn);
        statusText = root.findViewById(R.id.main_text);
        backButton = root.findViewById(R.id.back_btn);
        settingButton = root.findViewById(R.id.setting_btn);
        selectDeviceButton = root.findViewById(R.id.select_device_btn);
        codeConnectButton = root.findViewById(R.id.code_connect_btn);
        multiScreenButton = root.findViewById(R.id.multi_screen_btn);
        videoButton = root.findViewById(R.id.video_btn);
        musicButton = root.findViewById(R.id.music_btn);
        photoButton = root.findViewById(R.id.photo_btn);
        fileButton = root.findViewById(R.id.file_btn);
        fullscreenButton = root.findViewById(R.id.fullscreen_btn);
        controlButton = root.findViewById(R.id.control_btn);
        talkButton = root.findViewById(R.id.smart_talk_btn);
        screenshotButton = root.findViewById(R.id.screenshot_btn);

        backButton.setOnClickListener(v -> onViewClick(v));
        settingButton.setOnClickListener(v -> onViewClick(v));
        selectDeviceButton.setOnClickListener(v -> onViewClick(v));
        codeConnectButton.setOnClickListener(v -> onViewClick(v));
        multiScreenButton.setOnClickListener(v -> onViewClick(v));
        mainButton.setOnClickListener(v -> onViewClick(v));
        videoButton.setOnClickListener(v -> onViewClick(v));
        musicButton.setOnClickListener(v -> onViewClick(v));
        photoButton.setOnClickListener(v -> onViewClick(v));
        fileButton.setOnClickListener(v -> onViewClick(v));
        fullscreenButton.setOnClickListener(v -> onViewClick(v));
        controlButton.setOnClickListener(v -> onViewClick(v));
        talkButton.setOnClickListener(v -> onViewClick(v));
        screenshotButton.setOnClickListener(v -> onViewClick(v));
    }

    /**
     * Returns true if Wi-Fi is already on; otherwise returns whatever setWifiEnabled reports, and
     * false when the Wi-Fi service is unavailable. A false result makes the callers send the user
     * to the Wi-Fi settings.
     */
    private boolean ensureWifiEnabled() {

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return false;
        }
        if (!wifiManager.isWifiEnabled()) {
            return wifiManager.setWifiEnabled(true);
        }
        return true;
    }

    /**
     * Called from the network callback. With resume true it restarts both discovery sources and
     * fully refreshes an open device dialog; with false it only updates the dialog's status. The
     * dialog work is posted because the callback runs off the UI thread.
     */
    private void refreshDevices(boolean resume) {
        if (resume) {
            startDeviceScan();
            startNsdDiscovery();
        }

        runOnUiThread(() -> updateDialogState(resume));
    }

    /**
     * Does nothing unless the device dialog exists and is showing.
     */
    private void updateDialogState(boolean resume) {
        if (deviceDialog != null && deviceDialog.isShowing()) {
            if (resume) {
                deviceDialog.refreshAll();
            } else {
                deviceDialog.updateStatus();
            }
        }
    }

    /**
     * Touches the dialog, so callers run it on the UI thread; it is a no-op when no dialog is
     * showing.
     */
    private void notifyDeviceDialog() {
        if (deviceDialog != null && deviceDialog.isShowing()) {
            deviceDialog.refreshDevices();
        }
    }

    /**
     * Same update once a connect in progress has ended: the lock is waited for on the pool, not on
     * the UI thread, which a code connect would otherwise block for seconds.
     */
    private void updateConnectionStatusLocked() {
        executor.execute(() -> {
            connectLock.lock();
            try {
                // runOnUiThread only posts the update, so holding the lock here means no connect
                // is mid-flight when it is queued; the update itself may run after the lock is
                // released.
                runOnUiThread(() -> updateConnectionStatus());
            } finally {
                connectLock.unlock();
            }
        });
    }

    /**
     * Empties the list in place rather than replacing it, so an open SelectDeviceDialog still
     * holds the same list. Scanning then restarts from nothing, which lets connectByPin watch it
     * fill up.
     */
    private void resetDeviceList() {
        if (deviceList != null) {
            deviceList.clear();
        } else {
            deviceList = new CopyOnWriteArrayList<>();
        }

        startDeviceScan();
        startNsdDiscovery();
    }

    /**
     * Stops and releases any previous instance first, so only one discovery with this listener
     * runs at a time.
     */
    private void startNsdDiscovery() {
        stopNsdDiscovery();
        nsdDiscovery = NsdDiscovery.getInstance(this);
        nsdDiscovery.setListener(this.nsdListener);
        nsdDiscovery.start();
    }

    private void stopDeviceScan() {
        DeviceScanner.stopScan();
    }

    private void restoreVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Undoes the ADJUST_MUTE applied in requestScreenCapture.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
    }

    /**
     * setType gives one type, but EXTRA_MIME_TYPES widens the picker to Word, Excel, PowerPoint,
     * PDF and plain text. The pick returns to onActivityResult with request code 5006.
     */
    private void pickDocument() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[]{
                        "application/msword",
                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                        "application/vnd.ms-excel",
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                        "application/vnd.ms-powerpoint",
                        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                        "application/pdf",
                        "text/plain"
                });
        startActivityForResult(intent, 5006);
    }

    /**
     * Stops any running scan before starting a new one, so only one scan listener is active.
     */
    private void startDeviceScan() {
        stopDeviceScan();
        DeviceScanner.startScan(new DeviceScanner.ScanListener() {
            // Runs on the UI thread after a new address is added. If the connected device has that
            // IP under another name, it takes the new name and the status label is redrawn.
            private void updateNameStatus(String ip, String name) {
                notifyDeviceDialog();
                DeviceInfo current = connection.getCurrentDevice();
                if (current != null && current.getIp().equals(ip) && !current.getName().equals(name)) {
                    current.setName(name);
                    updateConnectionStatus();
                }
            }

            // Redraws the status label only when the renamed entry is the connected device.
            private void updateStatus(DeviceInfo info) {
                notifyDeviceDialog();
                DeviceInfo current = connection.getCurrentDevice();
                if (current != null && Objects.equals(info.getIp(), current.getIp())) {
                    updateConnectionStatus();
                }
            }

            @Override
            public void onDeviceFound(DeviceInfo info) {
                String name = info.getName();
                if (name != null) {
                    int port = info.getPort();
                    String ip = info.getIp();
                    String screenCode = info.getScreenCode();

                    for (DeviceInfo device : deviceList) {
                        if (Objects.equals(device.getIp(), ip)) {
                            if (!Objects.equals(device.getScreenCode(), screenCode)) {
                                device.setScreenCode(screenCode);
                            }

                            if (!Objects.equals(device.getName(), name)) {
                                device.setName(name);
                                runOnUiThread(() -> updateStatus(device));
                            }

                            return;
                        }
                    }

                    // A new entry keeps the screen code only when one was reported, since
                    // connectByScreenCode matches discovered devices by this code.
                    DeviceInfo device = new DeviceInfo(name, ip, port);
                    if (!TextUtils.isEmpty(screenCode)) {
                        device.setScreenCode(screenCode);
                    }
                    deviceList.addIfAbsent(device);
                    runOnUiThread(() -> updateNameStatus(ip, name));
                }
            }

            // While the device dialog is showing, each finished scan starts another, so scanning
            // repeats until the dialog's dismiss listener stops it.
            @Override
            public void onScanFinished() {
                if (deviceDialog != null && deviceDialog.isShowing()) {
                    startDeviceScan();
                }
            }

            @Override
            public void onScanStarted() {
            }
        });
    }

    /**
     * NSD results merge into the same list with the same rule: match by IP, rename in place,
     * otherwise add. The service name becomes the device name, and no screen code is set here.
     */
    private NsdDiscovery.Listener nsdListener = new NsdDiscovery.Listener() {
        private void updateStatus(DeviceInfo info) {
            notifyDeviceDialog();
            DeviceInfo current = connection.getCurrentDevice();
            if (current != null && Objects.equals(info.getIp(), current.getIp())) {
                updateConnectionStatus();
            }
        }

        private void updateNameStatus(String ip, String name) {
            notifyDeviceDialog();
            DeviceInfo current = connection.getCurrentDevice();
            if (current != null && current.getIp().equals(ip) && !current.getName().equals(name)) {
                current.setName(name);
                updateConnectionStatus();
            }
        }

        @Override
        public void onServiceFound(NsdServiceInfo info) {
            // Services that have not been resolved to a host are skipped, since the IP is the key.
            if (info.getHost() != null && info.getServiceName() != null) {
                int port = info.getPort();
                String name = info.getServiceName();
                String ip = info.getHost().getHostAddress();
                Log.d("conn", "add");

                for (DeviceInfo device : deviceList) {
                    if (Objects.equals(device.getIp(), ip)) {
                        if (!Objects.equals(device.getName(), name)) {
                            device.setName(name);
                            runOnUiThread(() -> updateStatus(device));
                        }

                        return;
                    }
                }

                deviceList.addIfAbsent(new DeviceInfo(name, ip, port));
                runOnUiThread(() -> updateNameStatus(ip, name));
            }
        }

        // Removes one entry for the lost host's IP, walking from the end and stopping at the first
        // match, then refreshes the dialog on the UI thread.
        @Override
        public void onServiceLost(NsdServiceInfo info) {
            String ip = info.getHost().getHostAddress();

            for (int i = deviceList.size() - 1; i >= 0; --i) {
                if (Objects.equals(deviceList.get(i).getIp(), ip)) {
                    deviceList.remove(i);
                    break;
                }
            }

            runOnUiThread(() -> notifyDeviceDialog());
        }
    };

    /**
     * Handles requests from the network session. Callbacks may arrive off the UI thread, so
     * dialog, toast and view work is posted with runOnUiThread.
     */
    private MessageProcessor messageListener = new MessageProcessor() {
        @Override
        public void onRequestMirror(int width, int height, int quality, int mode) {
            if (!connection.getCurrentDevice().isActive()) {
                connection.getCurrentDevice().setActive(true);
                Log.d("conn", "onRequestMirror: " + width + ", " + height);
                if (mode != 0) {
                    MainActivity.this.width = width;
                    MainActivity.this.height = height;
                }
                MainActivity.this.quality = quality;
                qualityMode = mode;
                if (appSettings.isAcceptInvitationManually()) {
                    runOnUiThread(() -> showInvitation(connection.getCurrentDevice().getName()));
                } else {
                    requestScreenCapture();
                }
            } else {
                runOnUiThread(() -> ToastUtils.showLongToast(MainActivity.this, getString(R.string.mirror_in_progress)));
            }
        }

        @Override
        public void onConnectionLost() {
            runOnUiThread(() -> ToastUtils.showShortToast(MainActivity.this, getString(R.string.device_disconnected)));
        }

        @Override
        public void onStopMirror() {
            if (mirroring) {
                stopMirroring();
            } else {
                hideInvitationLater();
            }
        }

        // Answers message 12. A result of 1 opens the screen chosen by menuAction: 7 full screen,
        // 8 wireless talk, 9 screenshot, 10 controller, while 12 turns the speaker on. Any other
        // result turns the speaker off and clears the connected users; for action 7 it still opens
        // full screen with the speaker extra false, and for any other action it shows a failure
        // toast.
        @Override
        public void onFunctionResult(int result) {
            if (result == 1) {
                switch (menuAction) {
                    case 7: {
                        Intent intent = new Intent(MainActivity.this, TvScreenActivity.class);
                        intent.putExtra("intent_uinput", controlEnabled);
                        intent.putExtra("intent_speaker", true);
                        startActivity(intent);
                        break;
                    }
                    case 8: {
                        Intent intent = new Intent(MainActivity.this, WirelessTalkActivity.class);
                        // Only this case goes through startIntentLater, and it is posted because
                        // the callback may run off the UI thread.
                        runOnUiThread(() -> startIntentLater(intent));
                        break;
                    }
                    case 9: {
                        Intent intent = new Intent(MainActivity.this, ScreenshotActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case 10: {
                        Intent intent = new Intent(MainActivity.this, ControllerActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case 12:
                        appSettings.setSpeaker(true);
                        connectedUserManager.refreshFloatWindow();
                        break;
                    default:
                        break;
                }
            } else {
                appSettings.setSpeaker(false);
                runOnUiThread(() -> connectedUserManager.getUsers().clear());
                floatWindowController.removeAllCallbacks();
                if (menuAction == 7) {
                    Intent intent = new Intent(MainActivity.this, TvScreenActivity.class);
                    intent.putExtra("intent_uinput", controlEnabled);
                    intent.putExtra("intent_speaker", false);
                    startActivity(intent);
                } else {
                    runOnUiThread(() -> ToastUtils.showShortToast(MainActivity.this, getString(R.string.function_request_fail)));
                }
            }
        }

        // Drops the session: client id 0, the device inactive and no current device. The locked
        // status update then finds no device and calls stopMirroring, so a remote disconnect also
        // ends capture. Speaker state and the user list are reset too.
        @Override
        public void onClientDisconnected(long clientId, boolean remote) {
            connection.setClientId(0L);
            DeviceInfo device = connection.getCurrentDevice();
            if (device != null) {
                device.setActive(false);
                connection.setCurrentDevice(null);
            }
            runOnUiThread(() -> updateConnectionStatusLocked());
            AppSettings.getInstance(getApplicationContext()).setSpeaker(false);
            runOnUiThread(() -> connectedUserManager.getUsers().clear());
            FloatWindowController.getInstance(getApplicationContext()).removeAllCallbacks();
        }

        @Override
        public void onRequestDeviceName() {
            connection.sendDeviceName(AppSettings.getInstance(MainActivity.this).getDeviceName());
        }

        @Override
        public void onShowTip() {
            runOnUiThread(() -> showRestrictedTip());
        }

        // Stores the new parameters and marks the session as mirroring. If a capture service is
        // bound, it waits one second on the calling thread and then checks the binder again, since
        // stopMirroring may have cleared it meanwhile, before passing the values to the running
        // capture.
        @Override
        public void onRequestQuality(int width, int height, int quality, int mode) {
            Log.d("conn", "onRequesetQuality weight:" + width + ",height:" + height + ",quality:" + quality + "," + mode);
            if (mode != 0) {
                MainActivity.this.width = width;
                MainActivity.this.height = height;
            }
            MainActivity.this.quality = quality;
            qualityMode = mode;
            connection.setMirroring(true);
            if (screenServiceBinder != null) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (screenServiceBinder != null) {
                    screenServiceBinder.updateQuality(MainActivity.this.width, MainActivity.this.height, quality, qualityMode);
                }
            }
        }

        @Override
        public void onModeChanged(int mode) {
        }

        // The current device is read inside the posted task, so it must still be set when the task
        // runs.
        @Override
        public void onDeviceNameChanged() {
            runOnUiThread(() -> {
                String text = getString(R.string.connected_to) + connection.getCurrentDevice().getName();
                connectionText.setText(text);
            });
        }

        @Override
        public void onVersionReceived(long clientId, String version) {
            // A client id of -1 does not record a version.
            if (clientId != -1L && appSettings != null) {
                appSettings.setVersionType(version);
            }
        }

        // State 1 turns remote control on and 0 turns it off; any other value leaves
        // controlEnabled unchanged. The flag gates menu action 10 and is passed to the full-screen
        // activity.
        @Override
        public void onFunctionController(int state) {
            Log.d("ctrl", "onFunctionController: " + state);
            if (state == 1) {
                controlEnabled = true;
            } else if (state == 0) {
                controlEnabled = false;
            }
        }

        // Records the client id, marks the session connected, and sends the device name. It then
        // writes 66 into a four-byte buffer with ByteUtils.writeBigEndianInt and sends it as
        // message type 5. The status update goes through the lock so it waits out any connect
        // still in progress.
        @Override
        public void onClientConnected(long clientId, String address) {
            Log.d("mirror", "onClientConnected");
            connection.setClientId(clientId);
            connection.setConnected(true, true);
            connection.sendDeviceName(AppSettings.getInstance(MainActivity.this).getDeviceName());
            byte[] data = new byte[4];
            ByteUtils.writeBigEndianInt(66, data, 0);
            connection.sendMessage(5, data, 0, 4);
            runOnUiThread(() -> updateConnectionStatusLocked());
        }

        // A new screen code marks the current device inactive, so the next onRequestMirror is
        // accepted instead of being refused as already mirroring.
        @Override
        public void onScreenCodeChanged(String screenCode) {
            DeviceInfo device = connection.getCurrentDevice();
            if (device != null && !Objects.equals(device.getScreenCode(), screenCode)) {
                device.setActive(false);
                device.setScreenCode(screenCode);
            }
        }
    };

    /**
     * Speaker, microphone and camera control from the receiver. Start and restart set menuAction
     * to 12 and send message 12; a result of 1 in onFunctionResult then turns the speaker on.
     */
    private SpeakerControlProcessor speakerControlListener = new SpeakerControlProcessor() {
        @Override
        public void onStartRequest() {
            menuAction = 12;
            connection.sendMessage(12, null, 0, 0);
        }

        @Override
        public void onMicStateChanged(int state) {
            // State 1 means on and any other value means off. The setting is written and the
            // floating window refreshed only on a change, so repeated states do no work.
            boolean enabled = true;
            if (state != 1) {
                enabled = false;
            }
            if (enabled != appSettings.isWirelessTalk()) {
                appSettings.setWirelessTalk(enabled);
                floatWindowController.postRefresh();
            }
        }

        @Override
        public void onCameraStateChanged(int state) {
            boolean enabled = true;
            if (state != 1) {
                enabled = false;
            }
            if (enabled != appSettings.isWirelessPhotograph()) {
                appSettings.setWirelessPhotograph(enabled);
                floatWindowController.postRefresh();
            }
        }

        @Override
        public void onRestartRequest() {
            menuAction = 12;
            connection.sendMessage(12, null, 0, 0);
        }

        @Override
        public void onUserListReceived(String json) {
            // The list from JsonUtils is applied on the UI thread.
            List<ConnectedUser> list = JsonUtils.fromJson(json, new TypeToken<List<ConnectedUser>>() {}.getType());
            runOnUiThread(() -> connectedUserManager.setUsers(list));
        }

        @Override
        public void onSpeakerStateChanged(int state) {
            boolean enabled = true;
            if (state != 1) {
                enabled = false;
            }
            if (enabled != appSettings.isMirrorSplitType()) {
                appSettings.setMirrorSplitType(enabled);
                floatWindowController.postRefresh();
            }
        }
    };

    /**
     * Handles the USB accessory session. Attaching disconnects any TCP session on the pool, so USB
     * and network sessions do not overlap, and both attach and detach refresh the status through
     * the lock.
     */
    private AccessoryListener usbListener = new AccessoryListener() {
        @Override
        public void onAccessoryDetached(UsbAccessory accessory, boolean closed) {
            accessoryConnected = false;
            usbAccessory = null;
            runOnUiThread(() -> updateConnectionStatusLocked());
        }

        @Override
        public void onAccessoryAttached(UsbAccessory accessory) {
            if (connection.getCurrentDevice() != null) {
                executor.execute(() -> connection.disconnect());
            }
            accessoryConnected = true;
            usbAccessory = accessory;
            runOnUiThread(() -> updateConnectionStatusLocked());
        }

        // Unlike the network path, there is no active-device check and width and height are not
        // updated; only quality and mode are stored before the invitation or the capture prompt.
        @Override
        public void onRequestMirror(int width, int height, int quality, int mode) {
            MainActivity.this.quality = quality;
            qualityMode = mode;
            if (appSettings.isAcceptInvitationManually()) {
                runOnUiThread(() -> showInvitation(getString(R.string.usb_device_name)));
            } else {
                requestScreenCapture();
            }
        }

        @Override
        public void onConnectionLost() {
            runOnUiThread(() -> ToastUtils.showShortToast(MainActivity.this, getString(R.string.device_disconnected)));
        }

        @Override
        public void onVersionReceived(String version) {
            if (appSettings != null) {
                appSettings.setVersionType(version);
            }
        }

        @Override
        public void onStopMirror() {
            if (mirroring) {
                stopMirroring();
            }
        }

        // Applies a new quality at once when a capture service is bound, without the one-second
        // wait used by the network path.
        @Override
        public void onRequestQuality(int width, int height, int quality, int mode) {
            Log.d("conn", "onRequestQuality weight:" + width + ",height:" + height + ",quality:" + quality + "," + mode);
            if (mode != 0) {
                MainActivity.this.width = width;
                MainActivity.this.height = height;
            }
            MainActivity.this.quality = quality;
            qualityMode = mode;
            if (screenServiceBinder != null) {
                screenServiceBinder.updateQuality(MainActivity.this.width, MainActivity.this.height, quality, qualityMode);
            }
        }

        @Override
        public void onError(int code) {
        }
    };

    /**
     * Stop, release and drop the reference, so startNsdDiscovery always builds a fresh listener.
     */
    private void stopNsdDiscovery() {
        if (nsdDiscovery != null) {
            nsdDiscovery.stop();
            nsdDiscovery.release();
            nsdDiscovery = null;
        }
    }

    /**
     * Runs on the pool and blocks. For an all-digit code it samples the list size every 400 ms
     * until two samples match, giving discovery time to settle. Example: sizes 0 then 2, 3, 3 stop
     * after three sleeps, about 1.2 s; an empty list that stays empty stops after one. Other codes
     * skip the wait, and scanning stops once the connect attempt returns.
     */
    private void connectByPin(String code) {
        if (code != null && code.matches("\\d+")) {
            int last = deviceList.size();

            do {
                SystemClock.sleep(400L);
                if (last == deviceList.size()) {
                    break;
                }
                last = deviceList.size();
            } while (true);
        }

        this.connectByScreenCode(code);
        this.stopDeviceScan();
    }

    private void connectByScreenCode(String code) {

        if (TextUtils.isEmpty(code) || code.length() != 6) {
            runOnUiThread(() -> showCodeConnectFail());
            return;
        }
        code = code.toUpperCase();

        String ipSuffix = AppUtils.encodeToBinaryIp(code);
        String localIp = AppUtils.getLocalIpAddress(this);
        String deviceIp = localIp.substring(0, localIp.indexOf('.') + 1) + ipSuffix;
        Log.d("conn", "ip: " + deviceIp);
        if (deviceList != null && deviceList.size() > 0) {
            DeviceInfo target = null;
            if (!TextUtils.isEmpty(code)) {
                for (Iterator<DeviceInfo> it = deviceList.iterator(); it.hasNext(); ) {
                    DeviceInfo info = it.next();
                    Log.d("conn", "device: " + info.getName() + ", screenCode: " + info.getScreenCode());
                    if (code.equals(info.getScreenCode())) {
                        target = info;
                        break;
                    }
                }
            }

            // Already connected to the matching device: it is only marked active again, with no
            // reconnect. Connected elsewhere: that session is closed before the lock is taken.
            if (target != null) {
                DeviceInfo current = connection.getCurrentDevice();
                if (current != null) {
                    if (Objects.equals(current.getIp(), target.getIp())) {
                        connection.getCurrentDevice().setActive(true);
                        return;
                    }

                    connection.disconnect();
                }

                connectLock.lock();

                try {
                    Log.d("conn", "1111: ");
                    long client = connection.connect(target.getIp(), target.getPort());
                    Log.d("conn", "client: " + client);
                    // A client id of 0 means the connect failed; the current device is left unset.
                    if (client == 0L) {
                        runOnUiThread(() -> showCodeConnectFail());
                        return;
                    }

                    connection.setCurrentDevice(target);
                    target.setActive(true);
                    deviceConnected = true;
                    runOnUiThread(() -> showConnectSuccess());
                } finally {
                    connectLock.unlock();
                }

                return;
            }
        }

        // Same rule for the derived address: the same IP only reactivates the device, and a
        // different IP disconnects first.
        DeviceInfo current = connection.getCurrentDevice();
        if (current != null) {
            if (Objects.equals(current.getIp(), deviceIp)) {
                connection.getCurrentDevice().setActive(true);
                return;
            }

            connection.disconnect();
        }

        connectLock.lock();

        try {
            Log.d("conn", "1111: ");
            long client = connection.connect(deviceIp, 6666);
            Log.d("conn", "client: " + client);
            if (client == 0L) {
                runOnUiThread(() -> showCodeConnectFail());
                return;
            }

            // After the socket connects, this waits for BaseApplication.videoHeader to become
            // non-null, checking every 500 ms. It gives up after the sixth sleep, about 3 s in,
            // and disconnects. The lock stays held for the whole wait, so other connects block
            // until it ends.
            int counter = 0;
            while (true) {
                if (BaseApplication.videoHeader != null) {
                    // No discovery name exists for a derived address, so the IP serves as both
                    // name and address, and the typed code is kept as its screen code.
                    DeviceInfo target = new DeviceInfo(deviceIp, deviceIp, 6666);
                    target.setScreenCode(code);
                    connection.setCurrentDevice(target);
                    connection.getCurrentDevice().setActive(true);
                    deviceConnected = true;
                    runOnUiThread(() -> showConnectSuccess());
                    return;
                }

                SystemClock.sleep(500L);

                if (counter++ >= 5) {
                    try {
                        runOnUiThread(() -> showCodeConnectFail());
                        connection.disconnect();
                        return;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        } finally {
            connectLock.unlock();
        }
    }

    /**
     * Non-cancelable and closes itself after 20 s. On timeout it removes any queued QR or NFC
     * runnable from the pool and clears both codes, so a later network callback does not resume an
     * abandoned connect.
     */
    private void showConnectingDialog() {

        connectingDialog = new ProgressDialog(this);
        connectingDialog.setMessage(getString(R.string.connecting));
        connectingDialog.setCancelable(false);
        connectingDialog.setTimeout(20000);
        connectingDialog.setListener(new ProgressDialog.TimeoutListener() {
            @Override
            public void onTimeout() {
                executor.remove(qrResultRunnable);
                executor.remove(nfcConnectRunnable);
                scannedCode = null;
                nfcCode = null;
                Log.d("conn", "onTimeout");
                ToastUtils.showShortToast(MainActivity.this, getString(R.string.wifi_connect_fail));
            }
        });

        connectingDialog.show();
    }

    /**
     * Callable from any thread, since the dismissal is posted to the UI thread.
     */
    private void hideConnectingDialogLater() {
        runOnUiThread(() -> dismissConnectingDialog());
    }

    /**
     * Order matters here: the pool and session listeners are set before registerNetworkCallback,
     * whose onAvailable uses the pool. The overlay permission prompt returns with code 5002, and
     * the device dialog opens at once on Wi-Fi or Ethernet. Then the USB receiver is registered,
     * NFC is prepared, and the launching intent is checked for a tag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bindViews(getWindow().getDecorView());

        AppUtils.setTransparentStatusBar(this, R.color.bg_color_dark);
        this.requestAllPermissions();
        this.executor = ThreadPoolManager.getInstance();
        connection = SessionManager.getInstance();
        connection.getServer().setMessageProcessor(this.messageListener);
        connection.getServer().setSpeakerControlProcessor(this.speakerControlListener);
        appSettings = AppSettings.getInstance(getApplicationContext());

        connectedUserManager = ConnectedUserManager.getInstance(getApplicationContext());
        floatWindowController = FloatWindowController.getInstance(getApplicationContext());

        // 检查悬浮窗权限
        if (!Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 5002);
        }

        this.registerNetworkCallback();

        if (AppUtils.isWifiOrEthernet(this)) {
            this.handleMenuAction(0);
        } else {
            Toast.makeText(this, this.getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
        }

        this.projectionRequested = false;
        // "usb" is the value of Context.USB_SERVICE.
        this.usbManager = (UsbManager) getSystemService("usb");
        this.accessoryHelper = UsbAccessoryConnection.getInstance(this);
        this.accessoryHelper.setListener(this.usbListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.hardware.usb.action.USB_ACCESSORY_ATTACHED");
        filter.addAction("android.hardware.usb.action.USB_ACCESSORY_DETACHED");
        filter.addAction("com.android.accessorydisplay.source.ACTION_USB_ACCESSORY_PERMISSION");
        this.usbReceiver = new UsbAccessoryReceiver();
        // The receiver is not exported, so only broadcasts the system or this app may send to a
        // non-exported receiver reach it.
        registerReceiver(this.usbReceiver, filter, RECEIVER_NOT_EXPORTED);

        if (nfcAdapter == null) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        }

        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_MUTABLE lets the NFC system fill the tag extras into this intent when it dispatches
        // a tag.
        nfcPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
        Log.d("main", "onCreate - intent: " + getIntent());
        handleNfcIntent(getIntent());
    }

    /**
     * Teardown order: tracker, accessory, session server, scan, pool, then the screen-service
     * binding. The process exit comes after super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        UsageTracker.stop(this.getClass().getName());

        accessoryHelper.close(true);
        connection.getServer().destroy();
        stopDeviceScan();
        executor.shutdown();
        if (serviceConnection != null) {
            stopScreenServiceBinding();
        }
        screenServiceBinder = null;

        super.onDestroy();
        // 杀进程
        System.exit(0);
    }

    /**
     * NFC foreground dispatch delivers tags here while the activity is in front.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("main", "onNewIntent - intent: " + intent);
        handleNfcIntent(intent);
    }

    /**
     * Discovery and NFC dispatch stop while paused; NfcAdapter requires foreground dispatch to be
     * disabled before the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopDeviceScan();
        stopNsdDiscovery();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * Restarts NSD and foreground dispatch. It also opens any attached accessory the app already
     * has permission for, which covers an accessory plugged in while the activity was paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.startNsdDiscovery();
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
        }

        UsbAccessory[] accessories = usbManager.getAccessoryList();
        if (accessories != null) {
            for (UsbAccessory accessory : accessories) {
                if (usbManager.hasPermission(accessory)) {
                    onAccessoryAttached(accessory);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    /**
     * Maps the caller's type to a settings screen and request code: 0 opens location settings with
     * 5004 (QR path), 1 opens location settings with 5005 (NFC path), and 5007 or 5008 open Wi-Fi
     * settings. onActivityResult checks again on return and continues the flow.
     */
    private void showLocationTip(int type) {
        Log.d("main", "showLocationTipDialog, type = " + type);
        TipDialog dialog = new TipDialog(this);
        dialog.setContent(this.getString(R.string.location_tip_content));
        dialog.setButtonText(this.getString(R.string.location_tip_button));
        dialog.setListener(new TipDialog.TipListener() {
            @Override
            public void onConfirm() {
                String action = null;
                int req;
                switch (type) {
                    case 0:
                        req = 5004;
                        action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
                        break;
                    case 1:
                        req = 5005;
                        action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
                        break;
                    case 5007:
                        req = 5007;
                        action = Settings.ACTION_WIFI_SETTINGS;
                        break;
                    case 5008:
                        req = 5008;
                        action = Settings.ACTION_WIFI_SETTINGS;
                        break;
                    default:
                        req = 0;
                        break;
                }

                Intent intent = new Intent(action);
                startActivityForResult(intent, req);
            }
        });
        dialog.show();
    }

    /**
     * Checks run in a fixed order. 5002 only warns and falls through. The 5004/5005/5007/5008
     * chains and the 5006 document pick act whatever the result code is. RESULT_OK is required
     * only for the capture prompt and the QR scan at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 5002) {
            if (!Settings.canDrawOverlays(this)) {
                ToastUtils.showLongToast(this, getString(R.string.overlay_permission_denied));
            }
        }

        // A cancelled capture prompt clears the flag so the next request can open the prompt
        // again, and unmutes the music that requestScreenCapture muted.
        if (resultCode == RESULT_CANCELED) {
            if (requestCode == 5001) {
                projectionRequested = false;
                if (!wasMuted) {
                    restoreVolume();
                }
                return;
            }
        }

        // QR chain: with location on and Wi-Fi on, the scanner starts; with Wi-Fi off, the Wi-Fi
        // settings open with 5007, whose result sends the user back here until both are on.
        if (requestCode == 5004) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            boolean enabledGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (enabledGps) {
                if (ensureWifiEnabled()) {
                    IntentIntegrator integrator = new IntentIntegrator(this);
                    integrator.setCaptureActivity(ScanActivity.class);
                    integrator.setBeepEnabled(false);
                    integrator.setOrientationLocked(false);
                    integrator.initiateScan();
                } else {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivityForResult(intent, 5007);
                }
            } else {
                ToastUtils.showShortToast(this, getString(R.string.location_disabled));
            }

            return;
        }

        // NFC chain, mirrored from the QR one: when both services are on, the device dialog closes
        // and the pending NFC payload is connected on the pool; otherwise Wi-Fi settings open with
        // 5008.
        if (requestCode == 5005) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            boolean enabledGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (enabledGps) {
                if (ensureWifiEnabled()) {
                    if (deviceDialog != null && deviceDialog.isShowing()) {
                        deviceDialog.dismiss();
                    }
                    showConnectingDialog();
                    executor.execute(nfcConnectRunnable);
                } else {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivityForResult(intent, 5008);
                }
            } else {
                ToastUtils.showShortToast(this, getString(R.string.location_disabled));
            }

            return;
        }

        // Return from Wi-Fi settings: Wi-Fi still off ends with a toast, and location off reopens
        // the location settings with the matching request code.
        if (requestCode == 5007) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (!ensureWifiEnabled()) {
                ToastUtils.showShortToast(this, getString(R.string.permission_denied));
            } else {
                boolean enabledGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (enabledGps) {
                    IntentIntegrator integrator = new IntentIntegrator(this);
                    integrator.setCaptureActivity(ScanActivity.class);
                    integrator.setBeepEnabled(false);
                    integrator.setOrientationLocked(false);
                    integrator.initiateScan();
                } else {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 5004);
                }
            }
        } else if (requestCode == 5008) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (!ensureWifiEnabled()) {
                ToastUtils.showShortToast(this, getString(R.string.permission_denied));
            } else {
                boolean enabledGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (enabledGps) {
                    if (deviceDialog != null && deviceDialog.isShowing()) {
                        deviceDialog.dismiss();
                    }
                    showConnectingDialog();
                    executor.execute(nfcConnectRunnable);
                } else {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 5005);
                }
            }
        }

        // Document picked: the Uri is resolved to a path, mapped to a type, and checked on disk;
        // any failure returns silently. The file is registered with FileShareService and sent at
        // once when "don't remind" is set, otherwise after the tip dialog is confirmed.
        if (requestCode == 5006) {
            if (data == null) {
                return;
            }

            Uri uri = data.getData();
            String path = UriPathUtils.getFilePath(this, uri);
            if (path == null) {
                return;
            }

            int type = fileTypeOf(path);
            if (type < 0) {
                return;
            }

            File file = new File(path);
            if (!file.exists()) {
                return;
            }

            String name = file.getName();
            String size = Formatter.formatFileSize(this, file.length());
            Log.d("main", "uri: " + uri);
            Log.d("main", "path: " + path);
            Log.d("main", "type: " + type);
            Log.d("main", "name: " + name);
            Log.d("main", "size: " + size);
            FileShareService shareService = FileShareService.getInstance();
            FileBean bean = new FileBean(name, path, size, type);
            shareService.shareFile(bean);
            if (AppSettings.getInstance(this).isFileShareNotRemind()) {
                shareService.shareFileAsync(this, 0, name, 3004);
            } else {
                FileShareTipDialog dialog = new FileShareTipDialog(this);
                dialog.setListener(() -> sendFileShare(shareService, name));
                dialog.show();
            }

            return;
        }

        if (resultCode != RESULT_OK) {
            return;
        }

        // Capture granted: mirroring is set before the service starts, because onServiceConnected
        // starts capture only when the flag is already true.
        if (requestCode == 5001) {
            projectionRequested = false;
            mirroring = true;
            mainButton.setBackground(this.getDrawable(R.drawable.stop_mirroring_btn_selector));
            this.statusText.setText(getString(R.string.stop_mirroring));
            this.resultCode = resultCode;
            projectionData = data;
            this.startScreenService();
            this.showLoadingDialog();
            return;
        }

        // Any other result is offered to the zxing parser. A null result means this was not a scan
        // and goes to the superclass; a scan with no contents shows a toast.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            scannedCode = result.getContents();
            Log.d("conn", "contents: " + scannedCode);
            if (this.scannedCode == null) {
                ToastUtils.showShortToast(this, getString(R.string.scan_no_result));
            } else {
                this.showConnectingDialog();
                this.executor.execute(this.qrResultRunnable);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Maps the extension, ignoring case, to the share type: Word 0, Excel 1, PowerPoint 2, PDF 3,
     * text 4. Example: "Report.PDF" becomes "report.pdf" and returns 3; any other extension
     * returns -1 and the share is dropped.
     */
    private int fileTypeOf(String path) {
        String lower = path.toLowerCase();
        if (lower.endsWith(".doc") || lower.endsWith(".docx")) {
            return 0;
        }
        if (lower.endsWith(".xls") || lower.endsWith(".xlsx")) {
            return 1;
        }
        if (lower.endsWith(".ppt") || lower.endsWith(".pptx")) {
            return 2;
        }
        if (lower.endsWith(".pdf")) {
            return 3;
        }
        if (lower.endsWith(".txt")) {
            return 4;
        }
        return -1;
    }

    /**
     * Not shown in the simple edition; dismissed 2.5 s after capture starts, or when the service
     * connects while not mirroring.
     */
    private void showLoadingDialog() {
        if (!AppConfig.isSimpleEdition()) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing() && !AppConfig.isSimpleEdition()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * While a screen service is bound, back only moves the task behind others so mirroring goes
     * on. Otherwise two presses within 2 s exit. Example: presses at 0 s and 1.5 s exit; at 0 s
     * and 2.5 s the second shows the toast again.
     */
    @Override
    public void onBackPressed() {
        if (screenServiceBinder != null) {
            moveTaskToBack(true);
        } else {
            long now = System.currentTimeMillis();
            if (now - lastBackPressTime > 2000L) {
                lastBackPressTime = now;
                ToastUtils.showShortToast(this, getString(R.string.press_back_again));
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * onAvailable restarts discovery and, when a network join was pending, re-runs the queued QR
     * or NFC connect, which now finds the joined network. onLost empties the device list, since
     * its addresses no longer apply.
     */
    private void registerNetworkCallback() {
        UsageTracker.start(this.getClass().getName(), new UsageTracker.NetworkListener() {
            @Override
            public void onAvailable(Network network) {
                refreshDevices(true);
                if (scannedCode != null && connecting) {
                    executor.execute(qrResultRunnable);
                }

                if (nfcCode != null && connecting) {
                    executor.execute(nfcConnectRunnable);
                }
            }

            @Override
            public void onLost(Network network) {
                deviceList.clear();
                refreshDevices(false);
            }
        });
    }

    private void handleQrCode(String contents) {
        Log.d("qr", "qrCode: " + contents);
        if (!contents.startsWith("http") || !contents.matches("^http[\\s\\S]*devicename=[\\s\\S]*&iplist=[\\s\\S]*")) {
            runOnUiThread(() -> showConnectFail());
            hideConnectingDialogLater();
            return;
        }
        String[] transferdata = contents.split("&");
        Log.d("qr", Arrays.toString(transferdata));
        String ssid = null, pwd = null, port = null, name = null, screenCode = null;
        String[] ipArray = null;

        for (int i = 1; i < transferdata.length; i++) {
            String[] transfer = transferdata[i].split("=");
            if (transfer.length > 1) {
                switch (transfer[0]) {
                    case "devicename":
                        name = transfer[1];
                        break;
                    case "ssid":
                        ssid = transfer[1];
                        break;
                    case "pwd":
                        pwd = transfer[1];
                        break;
                    case "iplist":
                        ipArray = transfer[1].split(":");
                        break;
                    case "port":
                        port = transfer[1];
                        break;
                    case "pincode":
                        screenCode = transfer[1];
                        break;
                }
            }
        }

        // When this run follows a network join, it waits 1.5 s before comparing the SSID.
        if (connecting) {
            try {
                Thread.sleep(1500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A key missing from the code leaves null here; the decode exception is caught and the
        // value stays null.
        try {
            name = URLDecoder.decode(name, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ssid = URLDecoder.decode(ssid, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("qr", "ssid: " + ssid + ", connect: " + AppUtils.getWifiSsid(this));
        // On the network the code names: each listed IP is tried in order on the given port, and
        // the first connect that succeeds wins. Already connected to a candidate ends the flow
        // without reconnecting; a different session is closed first.
        if (!TextUtils.isEmpty(ssid) && ssid.equals(AppUtils.getWifiSsid(this))) {

            // 已连接 wifi 先看 二维码有没有ip 进行全部连接
            if (ipArray != null && ipArray.length > 0) {
                for (int i = 0; i < ipArray.length; i++) {
                    String addressIp = ipArray[i];
                    try {
                        DeviceInfo target = new DeviceInfo(name, addressIp, Integer.parseInt(port));
                        if (!TextUtils.isEmpty(screenCode)) {
                            target.setScreenCode(screenCode);
                        }
                        DeviceInfo current = connection.getCurrentDevice();
                        if (current != null) {
                            if (!Objects.equals(current.getIp(), target.getIp())) {
                                connection.disconnect();
                            } else {
                                hideConnectingDialogLater();
                                scannedCode = null;
                                connecting = false;
                                return;
                            }
                        }

                        connectLock.lock();

                        try {
                            long client = connection.connect(target.getIp(), target.getPort());
                            if (client == 0L) {
                                // continue still runs the finally block, so the lock is released
                                // before the next address is tried.
                                continue;
                            }

                            connection.setCurrentDevice(target);
                            hideConnectingDialogLater();
                            scannedCode = null;
                            connecting = false;
                            runOnUiThread(() -> showConnectSuccess());
                        } finally {
                            connectLock.unlock();
                        }

                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(() -> showConnectFail());
                        hideConnectingDialogLater();
                        scannedCode = null;
                        connecting = false;
                    }
                }
                // After every listed IP fails, the failure is shown and the flow goes on to the
                // discovery search below.
                runOnUiThread(() -> showConnectFail());
                hideConnectingDialogLater();
                scannedCode = null;
                connecting = false;
            }
            // Discovery fallback: with an empty list, discovery starts on the pool and the list is
            // polled every 500 ms up to 15 times, about 7.5 s, before a timeout toast. A found
            // device whose IP is in the list is then used; only the inner loop breaks, so the last
            // such device in list order wins.
            try {
                // 已经连接 搜索设备
                if (deviceList == null || deviceList.size() == 0) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            startDeviceScan();
                            startNsdDiscovery();
                        }
                    });
                    int counter = 0;
                    while (deviceList != null && deviceList.size() == 0 && counter < 15) {
                        Thread.sleep(500);
                        counter++;
                        Log.d("qr", "222222: ");
                    }
                    if (counter >= 15) {
                        runOnUiThread(() -> showSearchTimeout());
                        hideConnectingDialogLater();
                        scannedCode = null;
                        connecting = false;
                        return;
                    }
                }
                if (deviceList != null && deviceList.size() > 0) {
                    DeviceInfo target = null;
                    if (ipArray != null && ipArray.length > 0) {
                        for (DeviceInfo info : deviceList) {
                            for (int i = 0; i < ipArray.length; i++) {
                                if (ipArray[i].equals(info.getIp())) {
                                    target = info;
                                    break;
                                }
                            }
                        }
                    }

                    if (target == null) {
                        runOnUiThread(() -> showConnectFail());
                        hideConnectingDialogLater();
                        scannedCode = null;
                        connecting = false;
                        return;
                    }

                    DeviceInfo current = connection.getCurrentDevice();
                    if (current != null) {
                        if (!Objects.equals(current.getIp(), target.getIp())) {
                            connection.disconnect();
                            connectLock.lock();

                            try {
                                long client = connection.connect(target.getIp(), target.getPort());
                                if (client == 0L) {
                                    runOnUiThread(() -> showConnectFail());
                                    hideConnectingDialogLater();
                                    scannedCode = null;
                                    connecting = false;
                                } else {
                                    connection.setCurrentDevice(target);
                                    hideConnectingDialogLater();
                                    scannedCode = null;
                                    connecting = false;
                                    runOnUiThread(() -> showConnectSuccess());
                                }
                            } finally {
                                connectLock.unlock();
                            }

                            return;
                        }

                        hideConnectingDialogLater();
                        scannedCode = null;
                        connecting = false;
                        runOnUiThread(() -> showConnectSuccess());
                        return;
                    }

                    connectLock.lock();

                    try {
                        Log.d("qr", "1111: ");
                        long client = connection.connect(target.getIp(), target.getPort());
                        Log.d("qr", "client: " + client);
                        if (client == 0L) {
                            runOnUiThread(() -> showConnectFail());
                            hideConnectingDialogLater();
                            scannedCode = null;
                            connecting = false;
                        } else {
                            connection.setCurrentDevice(target);
                            hideConnectingDialogLater();
                            scannedCode = null;
                            connecting = false;
                            runOnUiThread(() -> showConnectSuccess());
                        }
                    } finally {
                        connectLock.unlock();
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> showConnectFail());
                hideConnectingDialogLater();
                scannedCode = null;
                connecting = false;
                return;
            }
        }
        // A second pass that still does not find the named network gives up. On a first pass,
        // WifiAutoConnectManager joins the SSID from the full code text, and onAvailable re-runs
        // this method. With no ssid in the code neither branch runs, and the connecting dialog
        // stays until its 20 s timeout.
        if (connecting) {
            scannedCode = null;
            connecting = false;
            return;
        }
        // 连接wifi
        if (!TextUtils.isEmpty(ssid) && !ssid.equals(AppUtils.getWifiSsid(this))) {
            connecting = true;
            WifiAutoConnectManager wifiAutoConnectManager = new WifiAutoConnectManager(this);
            wifiAutoConnectManager.setCallback(wifiConnectListener);
            wifiAutoConnectManager.connectFromText(contents);
        }
    }

    /**
     * Derives deviceConnected from the session's current device and redraws the label; the 1013
     * product variant shows the name in a separate view. With no device it calls stopMirroring, so
     * losing the session also ends capture, and the label shows USB when an accessory is attached.
     */
    private void updateConnectionStatus() {
        if (AppConfig.isProduct1013()) {
            if (connectionText != null) {
                DeviceInfo device = connection.getCurrentDevice();
                TextView deviceName = findViewById(R.id.device_name_text);
                if (device != null) {
                    deviceConnected = true;
                    connectionText.setText(getString(R.string.connected_to));
                    deviceName.setText(String.valueOf(device.getName()));
                } else {
                    stopMirroring();
                    deviceConnected = false;
                    connectionText.setText(getString(accessoryConnected ? R.string.usb_connected : R.string.not_connected));
                    deviceName.setText("");
                }
            }
        } else {
            if (connectionText != null) {
                DeviceInfo device = connection.getCurrentDevice();
                if (device != null) {
                    deviceConnected = true;
                    connectionText.setText(getString(R.string.connected_to) + device.getName());
                    connectionText.setTextColor(ContextCompat.getColor(this, R.color.bg_color));
                } else {
                    stopMirroring();
                    deviceConnected = false;
                    connectionText.setText(getString(accessoryConnected ? R.string.usb_connected : R.string.not_connected));
                    connectionText.setTextColor(ContextCompat.getColor(this, R.color.bg_color_gray));
                }
            }
        }
    }

    /**
     * readNfcPayload returns an empty string when the intent has no text record; a non-empty
     * payload is kept in nfcCode and starts the location-permission flow with action 1.
     */
    private void handleNfcIntent(Intent intent) {
        nfcCode = readNfcPayload(intent);
        Log.d("conn", "nfc: " + nfcCode);
        if (!TextUtils.isEmpty(nfcCode)) {
            Log.d("main", "check, nfc = " + nfcCode);
            this.requestLocationPermission(1);
        }
    }

    /**
     * Starts the service as a foreground service before binding, and clears the binder so
     * sendStartToService acts only on the binder delivered by this binding.
     */
    private void startScreenService() {
        Intent intent = new Intent(this, ScreenService.class);
        startForegroundService(intent);
        screenServiceBinder = null;
        serviceConnection = new ScreenServiceConnection();
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        initServices();
    }

    private void initServices() {
        try {
            AppUtils.requestIgnoreBatteryOptimization(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A weak network only adds a warning toast. If neither mirroring nor a prompt is open, it
     * records whether music was muted, mutes it if not, and opens the capture prompt, whose result
     * comes back with 5001.
     */
    private void requestScreenCapture() {
        if (!AppUtils.isNetworkConnected(this)) {
            ToastUtils.showLongToast(this, getString(R.string.network_weak_tip));
        }

        if (!mirroring && !projectionRequested) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            wasMuted = audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
            Log.d("mirror", "startScreenService --- isStreamMute == " + wasMuted);
            if (!wasMuted) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_MUTE, 0);
            }

            projectionRequested = true;
            projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            Intent intent = projectionManager.createScreenCaptureIntent();
            startActivityForResult(intent, 5001);
        }
    }

    /**
     * Safe to call when idle: only an active mirror restores volume, stops capture and unbinds.
     * The button reset, flag and binder are cleared in every case. The UI work is posted because
     * receiver callbacks call this off the UI thread.
     */
    private void stopMirroring() {
        if (mirroring) {
            if (!wasMuted) {
                runOnUiThread(() -> restoreVolume());
            }

            try {
                if (screenServiceBinder != null) {
                    screenServiceBinder.getService().stopScreen();
                }

                stopScreenServiceBinding();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        runOnUiThread(() -> showStoppedState());
        mirroring = false;
        screenServiceBinder = null;
    }

    /**
     * Marks the session as not mirroring before capture starts, and runs the service in remote
     * mode when a USB accessory is the sink. It passes the saved prompt result and the receiver's
     * size and quality.
     */
    private void sendStartToService() {
        if (screenServiceBinder != null) {
            connection.setMirroring(false);
            screenServiceBinder.getService().setRemoteMode(accessoryConnected);
            screenServiceBinder.getService().startScreen(projectionManager, resultCode, projectionData,
                    captureCallback, width, height, quality, qualityMode);
        }
    }

    private void showStoppedState() {
        mainButton.setBackground(getDrawable(R.drawable.start_mirroring_btn_selector));
        statusText.setText(getString(R.string.start_mirroring));
    }

    /**
     * The reference is cleared even if unbinding throws, so a later call does not unbind twice.
     */
    private void stopScreenServiceBinding() {
        try {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            serviceConnection = null;
        }
    }

    /**
     * Capture events from ScreenService. The start posts a 2.5 s delayed dismissal of the loading
     * dialog; the Handler is made inside the posted task, so it uses the UI thread's looper.
     * Finish ends the mirror.
     */
    CaptureCallback captureCallback = new CaptureCallback() {
        private void dismissLoading() {
            dismissLoadingDialog();
        }

        private void dismissLoadingDelayed() {
            new Handler().postDelayed(() -> dismissLoading(), 2500L);
        }

        @Override
        public void onCaptureStarted() {
            runOnUiThread(() -> dismissLoadingDelayed());
        }

        @Override
        public void onFinish() {
            stopMirroring();
        }
    };

    /**
     * requestEach reports each permission separately; each grant fully refreshes an open device
     * dialog.
     */
    private void requestAllPermissions() {
        RxPermissions permissions = new RxPermissions(this);
        permissions
                .requestEach(
                        "android.permission.CHANGE_WIFI_STATE",
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.CAMERA",
                        "android.permission.RECORD_AUDIO",
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.SYSTEM_ALERT_WINDOW",
                        "android.permission.READ_MEDIA_IMAGES",
                        "android.permission.READ_MEDIA_AUDIO",
                        "android.permission.READ_MEDIA_VIDEO",
                        "android.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION",
                        "android.permission.FOREGROUND_SERVICE")
                .subscribe(permission -> onPermissionResult(permission));
    }

    /**
     * take(1) keeps only the single location result; actionType 0 continues to the QR scan and 1
     * to the NFC connect.
     */
    private void requestLocationPermission(int actionType) {
        RxPermissions permissions = new RxPermissions(this);
        Log.d("main", "permission");
        permissions.requestEach("android.permission.ACCESS_FINE_LOCATION").take(1L).subscribe(permission -> onLocationPermissionResult(actionType, permission));
    }

    private void showInvitation(String deviceName) {
        // restartActivity brings the existing activity forward.
        if (stopped) {
            this.restartActivity();
        }

        // Any previous invitation is closed first. Confirming opens the capture prompt; declining
        // sends message 8208 to the receiver.
        this.hideInvitationLater();
        invitationDialog = new InvitationDialog(this, new InvitationDialog.InvitationListener() {
            @Override
            public void onConfirm() {
                requestScreenCapture();
            }

            @Override
            public void onCancel() {
                connection.sendMessage(8208, null, 0, 0);
            }
        });
        invitationDialog.setInviteCode(deviceName);
        invitationDialog.show();
    }

    private void hideInvitationLater() {
        runOnUiThread(() -> dismissInvitationDialog());
    }

    private void restartActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * In the co-screener variant the media, control, full-screen, talk and screenshot buttons only
     * show a toast. The other buttons map to action codes: select device 0, code 1, multi-screen
     * 2, video 11 (3 in the video-only edition), music 4, photo 5, file 6, full screen 7, talk 8,
     * screenshot 9, control 10.
     */
    private void onViewClick(View view) {
        int id = view.getId();
        if (AppSettings.getInstance(this).isCoScreenerType()) {
            if (id == R.id.photo_btn || id == R.id.music_btn || id == R.id.video_btn || id == R.id.file_btn
                    || id == R.id.control_btn || id == R.id.fullscreen_btn || id == R.id.smart_talk_btn
                    || id == R.id.screenshot_btn) {
                ToastUtils.showShortToast(this, this.getString(R.string.feature_unavailable));
                return;
            }
        }

        // Back stops any mirror and closes the accessory before finishing, and onDestroy then ends
        // the process.
        if (id == R.id.back_btn) {
            if (mirroring) {
                stopMirroring();
            }

            if (accessoryConnected) {
                accessoryHelper.close(true);
            }

            finish();
        } else if (id == R.id.setting_btn) {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        } else if (id == R.id.select_device_btn) {
            if (AppUtils.isWifiOrEthernet(this)) {
                this.handleMenuAction(0);
            } else {
                Toast.makeText(this, this.getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.code_connect_btn) {
            this.handleMenuAction(1);
        } else if (id == R.id.multi_screen_btn) {
            this.handleMenuAction(2);
        } else if (id == R.id.start_mirroring_btn) {
            // The throttle drops quick repeat taps, so a double tap cannot start and stop capture.
            // USB sessions open the prompt directly; network sessions go through
            // AppUtils.runWithPasswordCheck first.
            if (ClickThrottle.isFastClick(view)) {
                return;
            }
            if (mirroring) {
                stopMirroring();
            } else {
                Log.d("main", "版本: " + AppSettings.getInstance(this).getVersionType());
                if (AppSettings.getInstance(this).isCoScreenerType()) {
                    ToastUtils.showShortToast(this, this.getString(R.string.feature_unavailable));
                    return;
                }
                if (accessoryConnected) {
                    requestScreenCapture();
                } else {
                    AppUtils.runWithPasswordCheck(this, this::requestScreenCapture);
                }
            }

            // Checked after the action, so with no connection the tap still runs and then also
            // shows the "no device" toast.
            if (!(deviceConnected || accessoryConnected)) {
                ToastUtils.showShortToast(this, this.getString(R.string.no_device_connected));
            }
        } else if (id == R.id.video_btn) {
            if (!AppConfig.isVideoOnlyEdition()) {
                this.handleMenuAction(11);
            } else {
                this.handleMenuAction(3);
            }
        } else if (id == R.id.music_btn) {
            this.handleMenuAction(4);
        } else if (id == R.id.photo_btn) {
            this.handleMenuAction(5);
        } else if (id == R.id.file_btn) {
            this.handleMenuAction(6);
        } else if (id == R.id.fullscreen_btn) {
            // The button is disabled for one second so a second tap cannot send another message 12
            // before the first is answered.
            view.setEnabled(false);
            view.setClickable(false);
            new Handler(Looper.getMainLooper()).postDelayed(() -> enableView(view), 1000L);

            handleMenuAction(7);

        } else if (id == R.id.control_btn) {
            this.handleMenuAction(10);
        } else if (id == R.id.smart_talk_btn) {
            this.handleMenuAction(8);
        } else if (id == R.id.screenshot_btn) {
            this.handleMenuAction(9);
        }
    }


    private void onPermissionResult(Permission permission) {
        Log.d("main", permission.name + " = " + permission.granted);
        // 权限申请之后处理
        if (permission.granted) {
            if (deviceDialog != null) {
                deviceDialog.refreshAll();
            }
        }
    }

    /**
     * On a grant, Wi-Fi is checked before location: Wi-Fi off shows the Wi-Fi tip (5007 for QR,
     * 5008 for NFC), and location off shows the location tip for the action type. With both on, QR
     * starts the scanner and NFC connects on the pool. Both denial cases show the same toast.
     */
    private void onLocationPermissionResult(int actionType, Permission permission) {
        if (permission.granted) {
            Log.d("main", "granted");
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            boolean enabledGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (ensureWifiEnabled()) {
                if (enabledGps) {
                    if (actionType == 0) {
                        IntentIntegrator integrator = new IntentIntegrator(this);
                        integrator.setCaptureActivity(ScanActivity.class);
                        integrator.setBeepEnabled(false);
                        integrator.setOrientationLocked(false);
                        integrator.initiateScan();
                    } else if (actionType == 1) {
                        if (deviceDialog != null && deviceDialog.isShowing()) {
                            deviceDialog.dismiss();
                        }
                        showConnectingDialog();
                        executor.execute(nfcConnectRunnable);
                    }
                } else {
                    this.showLocationTip(actionType);
                }
            } else {
                Log.d("main", "showLocationTipDialog");
                if (actionType == 0) {
                    this.showLocationTip(5007);
                } else {
                    this.showLocationTip(5008);
                }
            }
        } else {
            if (permission.shouldShowRequestPermissionRationale) {
                runOnUiThread(() -> showPermissionRationale());
            } else {
                runOnUiThread(() -> showPermissionDenied());
            }
        }
    }

    private void showPermissionRationale() {
        ToastUtils.showShortToast(this, this.getString(R.string.permission_denied));
    }

    private void showPermissionDenied() {
        ToastUtils.showShortToast(this, this.getString(R.string.permission_denied));
    }

    /**
     * Set from each NFC intent and read when nfcConnectRunnable runs, so it must be set before
     * that runnable is queued; every connect outcome clears it.
     */
    private String nfcCode;
    private Runnable nfcConnectRunnable = new Runnable() {
        @Override
        public void run() {
            connectByPayload(nfcCode);
        }
    };

    private void connectByPayload(String payload) {
        // Lines of the payload: ssid, password, device ip
        String ssid = null, pwd = null, iplist = null;
        String[] transferdata = payload.split("\n");
        Log.d("conn", Arrays.toString(transferdata));

        if (transferdata.length == 2) {
            ssid = transferdata[0];
            pwd = transferdata[1];
        } else if (transferdata.length == 1) {
            ssid = transferdata[0];
            pwd = "";
        } else if (transferdata.length == 3) {
            ssid = transferdata[0];
            pwd = transferdata[1];
            iplist = transferdata[2];
        }
        if (connecting) {
            try {
                Thread.sleep(1500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Proceeds when already on the named network, or when only an IP is given. It uses the
        // same 500 ms by 15 search as the QR path when the list is empty.
        if ((!TextUtils.isEmpty(ssid) && ssid.equals(AppUtils.getWifiSsid(this))) || (TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(iplist))) {

            // 已经连接 搜索设备
            try {
                if (deviceList == null || deviceList.size() == 0) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            startDeviceScan();
                            startNsdDiscovery();
                        }
                    });
                    int counter = 0;
                    while (deviceList != null && deviceList.size() == 0 && counter < 15) {
                        Thread.sleep(500);
                        counter++;
                        Log.d("conn", "222222: ");
                    }
                    if (counter >= 15) {
                        runOnUiThread(() -> showSearchTimeout());
                        hideConnectingDialogLater();
                        nfcCode = null;
                        connecting = false;
                        return;
                    }
                }
                if (deviceList != null && deviceList.size() > 0) {
                    // Defaults to the first discovered device and switches to the entry whose IP
                    // equals the payload's IP, if one exists.
                    DeviceInfo target = deviceList.get(0);

                    if (!TextUtils.isEmpty(iplist)) {
                        for (DeviceInfo info : deviceList) {
                            if (iplist.equals(info.getIp())) {
                                target = info;
                                break;
                            }
                        }
                    }

                    DeviceInfo current = connection.getCurrentDevice();
                    if (current != null) {
                        if (!Objects.equals(current.getIp(), target.getIp())) {
                            connection.disconnect();
                            connectLock.lock();

                            try {
                                long client = connection.connect(target.getIp(), target.getPort());
                                if (client == 0L) {
                                    runOnUiThread(() -> showConnectFail());
                                    hideConnectingDialogLater();
                                    nfcCode = null;
                                    connecting = false;
                                } else {
                                    connection.setCurrentDevice(target);
                                    deviceConnected = true;
                                    hideConnectingDialogLater();
                                    nfcCode = null;
                                    connecting = false;
                                    // A successful NFC connect goes straight into mirroring
                                    // through the main button.
                                    runOnUiThread(() -> showConnectedAndMirror());
                                }
                            } finally {
                                connectLock.unlock();
                            }

                            return;
                        }

                        // Already connected to the target: no reconnect, only a mirror start when
                        // one is not already running.
                        hideConnectingDialogLater();
                        nfcCode = null;
                        connecting = false;
                        runOnUiThread(() -> clickMainIfIdle());
                        return;
                    }

                    connectLock.lock();

                    try {
                        Log.d("conn", "1111: ");
                        long client = connection.connect(target.getIp(), target.getPort());
                        Log.d("conn", "client: " + client);
                        if (client == 0L) {
                            runOnUiThread(() -> showConnectFail());
                            hideConnectingDialogLater();
                            nfcCode = null;
                            connecting = false;
                        } else {
                            connection.setCurrentDevice(target);
                            deviceConnected = true;
                            hideConnectingDialogLater();
                            nfcCode = null;
                            connecting = false;
                            runOnUiThread(() -> showConnectedAndMirror());
                        }
                    } finally {
                        connectLock.unlock();
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> showConnectFail());
                hideConnectingDialogLater();
                nfcCode = null;
                connecting = false;
                return;
            }
        }
        Log.d("conn", "tryConnected: " + connecting);
        // Joins the network through the same text form the QR path uses, with the ssid and
        // password filled in; onAvailable re-runs this method once the join succeeds.
        if (!TextUtils.isEmpty(ssid) && !ssid.equals(AppUtils.getWifiSsid(this))) {
            connecting = true;
            WifiAutoConnectManager wifiAutoConnectManager = new WifiAutoConnectManager(this);
            wifiAutoConnectManager.setCallback(wifiConnectListener);
            wifiAutoConnectManager.connectFromText("http:\\ssid=" + ssid + "&pwd=" + pwd);
        }
    }

    /**
     * Holds the last scan result; qrResultRunnable reads it when it runs on the pool, and each
     * connect outcome clears it.
     */
    private String scannedCode;
    private Runnable qrResultRunnable = new Runnable() {
        @Override
        public void run() {
            handleQrCode(scannedCode);
        }
    };

    /**
     * connectByPin sleeps while discovery settles, so it runs on the pool rather than the UI
     * thread.
     */
    private void connectWithCode(String code) {
        executor.execute(() -> connectByPin(code));
    }

    /**
     * Returns the first usable NFC text record. Its status byte sets UTF-16 when bit 7 is set and
     * UTF-8 otherwise, and its low six bits give the language-code length the text skips. Example:
     * bytes 0x02 'e' 'n' 'H' 'i' give length 2, so the text starts at offset 3 and is "Hi". Texts
     * "" and "null" are skipped, and any error yields an empty string.
     */
    private String readNfcPayload(Intent intent) {
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages != null) {
            try {
                for (int i = 0; i < messages.length; i++) {
                    NdefMessage msg = (NdefMessage) messages[i];
                    NdefRecord[] records = msg.getRecords();
                    for (int j = 0; j < records.length; j++) {
                        if (records[j].getTnf() == NdefRecord.TNF_WELL_KNOWN
                                && Arrays.equals(records[j].getType(), NdefRecord.RTD_TEXT)) {
                            byte[] payload = records[j].getPayload();
                            String charset = "UTF-8";
                            if ((payload[0] & 128) != 0) {
                                charset = "UTF-16";
                            }
                            int code = payload[0] & 63;
                            String text = new String(payload, code + 1, payload.length
                                    - code - 1, charset);
                            if (!"".equals(text) && !"null".equals(text)) {
                                return text;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("TagDispatch", e.toString());
            }
        }

        return "";
    }

    /**
     * Closes the present session before connecting to another device.
     */
    private void connectDeviceAndReset(DeviceInfo device) {
        connection.disconnect();
        connectTcp(device);
    }

    private void connectDevice(DeviceInfo device) {
        connectTcp(device);
    }

    /**
     * Holds the lock around the connect so it never overlaps another path. Success only sets the
     * current device; deviceConnected follows when updateConnectionStatus next runs.
     */
    private void connectTcp(DeviceInfo target) {
        connectLock.lock();
        try {
            long client = connection.connect(target.getIp(), target.getPort());
            if (client == 0L) {
                Log.d("tcp", "connectTcp: client:1" + client);
                runOnUiThread(() -> showConnectFail());
            } else {
                Log.d("tcp", "connectTcp: client:2" + client);
                connection.setCurrentDevice(target);
            }
        } finally {
            connectLock.unlock();
        }
    }

    /**
     * Choosing the device already connected does nothing; choosing another reconnects, and with no
     * session it connects. Either way the connect runs on the pool.
     */
    private void onDeviceSelected(DeviceInfo info) {
        DeviceInfo current = connection.getCurrentDevice();
        if (current != null) {
            if (!Objects.equals(current.getIp(), info.getIp())) {
                executor.execute(() -> connectDeviceAndReset(info));
            }
            return;
        }

        executor.execute(() -> connectDevice(info));
    }

    private SelectDeviceDialog.DeviceSelectListener deviceSelectedListener = device -> onDeviceSelected(device);

    /**
     * Static and given the view, so the delayed task for the full-screen button re-enables that
     * same view.
     */
    private static void enableView(View view) {
        view.setEnabled(true);
        view.setClickable(true);
    }

    private void clickMainIfIdle() {
        if (!this.mirroring) {
            mainButton.performClick();
        }
    }

    /**
     * Closes the device dialog and opens the accessory unless one is already connected;
     * usbListener then sets the flags once the helper reports the attach.
     */
    private void onAccessoryAttached(UsbAccessory accessory) {
        if (deviceDialog != null && deviceDialog.isShowing()) {
            deviceDialog.dismiss();
        }

        if (!this.accessoryConnected) {
            accessoryHelper.open(accessory);
        }
    }

    /**
     * Closes only when the detached accessory is the one in use, so removing another accessory
     * leaves the session alone.
     */
    private void onAccessoryDetached(UsbAccessory accessory) {
        if (accessoryConnected && accessory.equals(usbAccessory)) {
            accessoryHelper.close(true);
        }
    }

    /**
     * The binding that delivers the ScreenService binder. A connect while mirroring is set starts
     * capture with the saved prompt result; otherwise it only dismisses the loading dialog. A lost
     * service clears the binder and tells the user.
     */
    class ScreenServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MainActivity.this.screenServiceBinder = (ScreenService.ScreenServiceBinder) service;
            if (MainActivity.this.mirroring) {
                MainActivity.this.sendStartToService();
            } else {
                MainActivity.this.dismissLoadingDialog();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MainActivity.this.screenServiceBinder = null;
            runOnUiThread(() -> onServiceLostCleanup());
        }

        private void onServiceLostCleanup() {
            dismissLoadingDialog();
            ToastUtils.showShortToast(MainActivity.this, getString(R.string.screen_service_disconnected));
        }
    }

    /**
     * Dispatches an action code and first stores it in menuAction, which showStopTip replays and
     * onFunctionResult reads. Most actions refuse to run while mirroring and show the stop tip
     * instead.
     */
    private void onPasswordCorrect(int actionType) {
        menuAction = actionType;
        switch (actionType) {
            case 0:
                if (mirroring) {
                    showStopTip();
                    return;
                }

                // The list is reused, not replaced, before discovery restarts, and the dialog
                // shows that same list; dismissing the dialog stops the repeating scan.
                if (deviceList != null) {
                    deviceList.clear();
                } else {
                    deviceList = new CopyOnWriteArrayList<>();
                }

                startDeviceScan();
                startNsdDiscovery();
                deviceDialog = new SelectDeviceDialog(this, deviceList);
                deviceDialog.setListener(deviceSelectedListener);
                deviceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        stopDeviceScan();
                    }
                });
                deviceDialog.show();
                return;
            case 1:
                if (mirroring) {
                    showStopTip();
                    return;
                }

                requestLocationPermission(0);
                return;
            case 2:
                if (mirroring) {
                    showStopTip();
                    return;
                }

                // Full editions reset discovery on the pool and open the code-entry dialog, whose
                // confirmed code goes to connectWithCode; the other editions open the Wi-Fi
                // settings.
                if (!AppConfig.isSimpleEdition() && !AppConfig.isProduct1052()) {
                    if (AppUtils.isWifiOrEthernet(this)) {
                        executor.execute(() -> resetDeviceList());
                        EditDialog dialog = new EditDialog(this, 4001);
                        dialog.setOnConfirmListener(this::connectWithCode);
                        dialog.show();
                    } else {
                        Toast.makeText(this, this.getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
                return;
            case 3:
                Intent videoIntent = buildIntentFor(VideoActivity.class);
                if (videoIntent != null) {
                    startIntentLater(videoIntent);
                }
                return;
            case 4:
                Intent audioIntent = buildIntentFor(AudioActivity.class);
                if (audioIntent != null) {
                    startIntentLater(audioIntent);
                }
                return;
            case 5:
                Intent picIntent = buildIntentFor(PhotoActivity.class);
                if (picIntent != null) {
                    startIntentLater(picIntent);
                }
                return;
            case 6:
                // Above Android 10, documents are chosen through the system picker when a device
                // is connected; older versions open FileActivity.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    if (!deviceConnected) {
                        ToastUtils.showShortToast(this, this.getString(R.string.no_device_connected));
                    } else if (mirroring) {
                        showStopTip();
                    } else {
                        AppUtils.runWithPasswordCheck(this, () -> pickDocument());
                    }
                    return;
                }

                Intent fileIntent = buildIntentFor(FileActivity.class);
                if (fileIntent != null) {
                    startIntentLater(fileIntent);
                }
                return;
            case 7:
            case 8:
            case 9:
                // Full screen, talk and screenshot need a session and a receiver that does not
                // report version 13. They then send message 12, and onFunctionResult opens the
                // screen once the receiver answers.
                if (!deviceConnected && !accessoryConnected) {
                    ToastUtils.showShortToast(this, this.getString(R.string.no_device_connected));
                    return;
                }

                if (BaseApplication.videoHeader.getVersion() == 13) {
                    ToastUtils.showShortToast(this, this.getString(R.string.function_unsupported));
                    return;
                }

                if (mirroring) {
                    showStopTip();
                } else {
                    connection.sendMessage(12, null, 0, 0);
                }
                return;
            case 10:
                if (!deviceConnected) {
                    ToastUtils.showShortToast(this, this.getString(R.string.no_device_connected));
                    return;
                }

                if (mirroring) {
                    showStopTip();
                    return;
                }

                // Control also needs controlEnabled, which the receiver sets through
                // onFunctionController.
                if (!controlEnabled) {
                    ToastUtils.showShortToast(this, this.getString(R.string.control_not_enabled));
                } else {
                    connection.sendMessage(12, null, 0, 0);
                }
                return;
            case 11:
                Intent videoAudioIntent = buildIntentFor(VideoWithAudioActivity.class);
                if (videoAudioIntent != null) {
                    startIntentLater(videoAudioIntent);
                }
            default:
        }
    }

    /**
     * Returns null after telling the user why, either no device or an active mirror, so each
     * caller only checks for null.
     */
    private Intent buildIntentFor(Class<?> clazz) {
        if (!deviceConnected) {
            ToastUtils.showShortToast(this, this.getString(R.string.no_device_connected));
            return null;
        }

        if (mirroring) {
            showStopTip();
            return null;
        }

        return new Intent(this, clazz);
    }

    /**
     * While a USB accessory is connected every menu action is refused with a long toast; otherwise
     * the action goes to onPasswordCorrect.
     */
    private void handleMenuAction(int actionType) {
        if (accessoryConnected) {
            Toast.makeText(this, R.string.usb_mode_unavailable, Toast.LENGTH_LONG).show();
        } else {
            onPasswordCorrect(actionType);
        }
    }

    /**
     * Each media screen opens only through AppUtils.runWithPasswordCheck.
     */
    private void startIntentLater(Intent intent) {
        AppUtils.runWithPasswordCheck(this, () -> startActivityDirect(intent));
    }

    private void startActivityDirect(Intent intent) {
        startActivity(intent);
    }

    /**
     * Confirming stops the mirror and then replays menuAction, which now passes the mirroring
     * check.
     */
    private void showStopTip() {
        TipDialog dialog = new TipDialog(this);
        dialog.setListener(new TipDialog.TipListener() {
            @Override
            public void onConfirm() {
                stopMirroring();
                handleMenuAction(menuAction);
            }
        });
        dialog.show();
    }

    private void showRestrictedTip() {
        TipDialog dialog = new TipDialog(this);
        dialog.setContent(this.getString(R.string.restricted_tip_content));
        dialog.setButtonText(getString(R.string.restricted_tip_button));
        dialog.show();
    }

    /**
     * Non-null while this activity holds a binding to ScreenService.
     */
    private ScreenServiceConnection serviceConnection;

    /**
     * "accessory" and "permission" are the values of UsbManager.EXTRA_ACCESSORY and
     * UsbManager.EXTRA_PERMISSION_GRANTED. Attach, or a granted permission broadcast, opens the
     * accessory; detach closes it only when it is the one in use.
     */
    class UsbAccessoryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbAccessory accessory = intent.getParcelableExtra("accessory");
            Log.d("conn", "accessory: " + accessory);
            if (accessory != null) {
                String action = intent.getAction();
                Log.d("conn", "action: " + action);

                if (action.equals("android.hardware.usb.action.USB_ACCESSORY_ATTACHED")) {
                    onAccessoryAttached(accessory);
                } else if (action.equals("android.hardware.usb.action.USB_ACCESSORY_DETACHED")) {
                    onAccessoryDetached(accessory);
                } else {
                    if (action.equals("com.android.accessorydisplay.source.ACTION_USB_ACCESSORY_PERMISSION")) {
                        boolean granted = intent.getBooleanExtra("permission", false);
                        Log.d("conn", "granted: " + granted);
                        if (granted) {
                            onAccessoryAttached(accessory);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the registered file once the tip dialog is confirmed, with the same arguments as the
     * no-reminder path.
     */
    private void sendFileShare(FileShareService shareService, String fileName) {
        shareService.shareFileAsync(this, 0, fileName, 3004);
    }
}
