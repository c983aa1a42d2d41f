/*
 * Drives screen mirroring from the host Activity to a remote device as a process-wide singleton.
 * It finds a device by MAC through repeated UDP broadcast scans, connects through SessionManager,
 * and reacts to the session's MessageProcessor and SpeakerControlProcessor callbacks. A mirror
 * request passes through startScreen, the RECORD_AUDIO and projection permission chain, the system
 * capture consent (request code 5001) and onActivityResult into startProjection, which binds
 * ScreenService and hands it the grant. The binder field is the shared state that isScreenSharing
 * reads, so binding, unbinding and service disconnects decide whether the helper counts as
 * mirroring. The host Activity must forward its onActivityResult calls here.
 */
package app.screenshare;

import app.attrs.StringIds;
import capture.CaptureCallback;
import app.device.DeviceInfo;
import app.device.DeviceScanner;
import session.SpeakerControlProcessor;
import session.MessageProcessor;
import session.SessionManager;
import app.settings.AppSettings;
import app.share.FileShareService;
import network.UsageTracker;
import app.utils.AppConfig;
import app.utils.AppUtils;
import app.utils.ByteUtils;
import app.utils.JsonUtils;
import app.utils.ThreadPoolManager;
import app.utils.ToastUtils;
import app.utils.UriPathUtils;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import cn.synenia.jkf.connectedmanager.ConnectedUser;
import cn.synenia.jkf.controller.ControllerActivity;
import cn.synenia.jkf.multimedia.AudioActivity;
import cn.synenia.jkf.multimedia.FileActivity;
import cn.synenia.jkf.multimedia.PhotoActivity;
import cn.synenia.jkf.multimedia.VideoActivity;
import cn.synenia.jkf.multimedia.bean.FileBean;
import cn.synenia.jkf.multimedia.dialog.FileShareTipDialog;
import cn.synenia.jkf.screenshare.phone.ScreenshotActivity;
import cn.synenia.jkf.screenshare.phone.WirelessTalkActivity;
import cn.synenia.jkf.screenshare.phone.dialog.InvitationDialog;
import cn.synenia.jkf.screenshare.phone.dialog.ProgressDialog;
import cn.synenia.jkf.screenshare.phone.dialog.TipDialog;
import cn.synenia.jkf.screenshare.phone.service.ScreenService;
import cn.synenia.jkf.tvscreen.TvScreenActivity;

import com.google.gson.reflect.TypeToken;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import floatwindow2.ConnectedUserManager;
import floatwindow2.FloatWindowController;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ScreenShareHelper {
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully initialised helper;
     * it keeps the Activity from the first getInstance call until destroyInstance clears it.
     */
    private static volatile ScreenShareHelper instance;
    /**
     * Static, so connectDevice calls that executor threads run from different scan results take
     * turns.
     */
    private static final Lock lock = new ReentrantLock();
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and unbindScreenService.
     * isScreenSharing can only return true while it is non-null, and startProjection starts
     * capture directly only when it is set.
     */
    private ScreenService.ScreenServiceBinder binder;
    private AppSettings settings;
    private ThreadPoolManager executor;
    private Activity activity;

    /**
     * The capture grant from the last RESULT_OK reply to request 5001. startScreenCapture reuses
     * it instead of asking again, but only below UPSIDE_DOWN_CAKE and only when resultCode is
     * RESULT_OK and this intent is non-null.
     */
    private Intent projectionData;
    private int resultCode;

    // 使用AtomicBoolean标记设备是否已找到，避免重复查找
    private AtomicBoolean deviceFound;
    /**
     * Compared with each scan result's getMac through Objects.equals, so a null target matches
     * only a device whose MAC is also null.
     */
    private String targetMac;
    /**
     * Number of 3-second scans for the current connect call, computed in connectWithTimeout from
     * the timeout.
     */
    private int discoveryAttempts = 0;
    /**
     * Written here only as 12, by the speaker-control start requests. onFunctionResult chooses the
     * screen to open from it, and the initial -1 matches no case.
     */
    private int mode = -1;
    /**
     * True while a system capture consent is pending, so a second startScreen does not open
     * another consent screen. It is cleared on the reuse path and on every 5001 result.
     */
    private boolean requesting = false;
    /**
     * Flipped by onFunctionController for modes 1 and 0 and passed to TvScreenActivity as the
     * intent_uinput extra.
     */
    private boolean controllerEnabled = false;

    /**
     * Zero means the peer's width and height are ignored and the previous values are kept
     * (initially 0), while quality and this mode are still updated.
     */
    private int resolutionMode = 0;
    private int quality = 5; // 图像的压缩质量
    private int width = 0;// 图像的宽度
    private int height = 0;// 图像的高度

    /**
     * Records whether the music stream was already muted before startScreenCapture muted it. It is
     * only unmuted afterwards when this is false, so a user's own mute survives a mirror session.
     */
    private boolean wasMuted;

    private MediaProjectionManager projectionManager;
    private DeviceInfo device;
    private ConnectListener connectListener;
    private ScreenListener screenListener;
    private InvitationDialog invitationDialog;
    private ProgressDialog progressDialog;
    private SessionManager client;
    private CompositeDisposable disposables;
    private ScreenServiceConnection serviceConnection;

    private ConnectedUserManager connectedUserManager;
    private FloatWindowController floatWindowController;

    /**
     * Registered with the session server in init. Work that touches dialogs or toasts is posted
     * with runOnUiThread, while session calls run directly on the calling thread.
     */
    private MessageProcessor messageHandler = new MessageProcessor() {

        private void clearInvitations() {
            connectedUserManager.getUsers().clear();
        }

        private void showStartError() {
            ToastUtils.showShortToast(activity, activity.getString(StringIds.start_error));
        }

        private void clearInvitationsOnStop() {
            connectedUserManager.getUsers().clear();
        }

        private void showEndError() {
            ToastUtils.showShortToast(activity, activity.getString(StringIds.end_error));
        }

        @Override
        public void onRequestMirror(int width, int height, int quality, int resolutionMode) {//请求投屏
            // Accepts a mirror request only when the current device is not yet marked active, and
            // marks it active at once. A second request during a session gets the cannot-screen
            // toast instead, and onScreenCodeChanged is what clears the flag again.
            if (!client.getCurrentDevice().isActive()){
                client.getCurrentDevice().setActive(true);
                Log.d("hjy", "onRequestMirror: " + width+", " + height);
                // Example: a request of (1280, 720, 5, 0) leaves width and height unchanged but
                // stores quality 5 and resolutionMode 0. The same call with mode 1 would also
                // store 1280 by 720.
                if(resolutionMode != 0) {
                    ScreenShareHelper.this.width = width;
                    ScreenShareHelper.this.height = height;
                }
                ScreenShareHelper.this.quality = quality;
                ScreenShareHelper.this.resolutionMode = resolutionMode;
                // 判断是否需要手动接收邀请
                if (settings.isAcceptInvitationManually()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showInvitation(client.getCurrentDevice().getScreenCode());
                        }
                    });
                } else {
                    startScreen(screenListener);// 不需要手动邀请则直接开始投屏
                }
            }else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showLongToast(activity, activity.getString(StringIds.toast_cannot_screen));
                    }
                });
            }
        }

        @Override
        public void onDeviceNameChanged() {//心跳包
        }

        @Override
        public void onClientConnected(long clientId, String name) {
            // Steps run in order: the session id and connected flag are set, the device name is
            // sent, then a 4-byte big-endian payload (0x42 becomes bytes 00 00 00 42) is sent as
            // message type 5. isConnected turns true only at setCurrentDevice, so capture requests
            // before that point are refused.
            Log.d("fangr", "onClientConnected");
            //设备连接
            client.setClientId(clientId);
            client.setConnected(true, true);

            // 通知对方设置设备名称
            client.sendDeviceName(AppSettings.getInstance(activity).getDeviceName());
            byte[] payload = new byte[4];
            ByteUtils.writeBigEndianInt(0x42, payload, 0);
            client.sendMessage(5, payload, 0, 4);
            // 保存已连接的设备信息, 要在通知对方设备名称后再保存
            client.setCurrentDevice(device);
            if (connectListener != null) {
                Log.d("luozj", "TRIGGER onConnectSuccess");
                connectListener.onConnectSuccess();
            }
            // Starts ScreenService as a started service. bindScreenService later binds to that
            // same service, and unbindScreenService stops it.
            activity.startService(new Intent(activity, ScreenService.class));//启动服务
        }

        @Override
        public void onScreenCodeChanged(String deviceName) {
            //设置设备名称
            final DeviceInfo dInfo = client.getCurrentDevice();
            // A changed screen code marks the device inactive, so the next onRequestMirror is
            // accepted again.
            if (dInfo != null && !Objects.equals(dInfo.getScreenCode(), deviceName)) {
                dInfo.setActive(false);
                dInfo.setScreenCode(deviceName);
            }
        }

        @Override
        public void onClientDisconnected(long clientId, boolean isServerClose) {
            //socket断开
            client.setClientId(0L);
            final DeviceInfo dInfo = client.getCurrentDevice();
            if (dInfo != null) {
                dInfo.setActive(false);
                device = null;
                client.setCurrentDevice(null);
            }
            stopScreen();//停止投屏
            unbindScreenService();
            if (connectListener != null) {
                Log.d("luozj", "TRIGGER onDisconnected");
                connectListener.onDisconnected();
            }
            AppSettings.getInstance(activity).setSpeaker(false);
            activity.runOnUiThread(this::clearInvitationsOnStop);
            FloatWindowController.getInstance(activity).removeAllCallbacks();
        }

        @Override
        public void onFunctionResult(int type) {
            // Any type other than 1 is a failed function start. The speaker flag and user list are
            // reset, and mode 7 still opens TvScreenActivity but with intent_speaker false instead
            // of showing the start-error toast.
            if (type != 1) {
                settings.setSpeaker(false);
                activity.runOnUiThread(this::clearInvitations);
                floatWindowController.removeAllCallbacks();
                if (mode == 7) {
                    Intent intent = new Intent(activity, TvScreenActivity.class);
                    intent.putExtra("intent_uinput", controllerEnabled);
                    intent.putExtra("intent_speaker", false);
                    activity.startActivity(intent);
                } else {
                    activity.runOnUiThread(this::showStartError);
                }

            } else { // 打开
                // Type 1 is success. Modes 7 to 10 open their screens, mode 12 turns the speaker
                // flag on and refreshes the float window, and any other mode, including the
                // initial -1, does nothing.
                switch (mode) {
                    case 7: {//电视投屏
                        Intent intent = new Intent(activity, TvScreenActivity.class);
                        intent.putExtra("intent_uinput", controllerEnabled);
                        intent.putExtra("intent_speaker", true);
                        activity.startActivity(intent);
                    }
                    break;
                    case 8: {//无线通话
                        Intent intent = new Intent(activity, WirelessTalkActivity.class);
                        activity.startActivity(intent);
                    }
                    break;
                    case 9: {//截图
                        Intent intent = new Intent(activity, ScreenshotActivity.class);
                        activity.startActivity(intent);
                    }
                    break;
                    case 10: {//遥控器
                        Intent intent = new Intent(activity, ControllerActivity.class);
                        activity.startActivity(intent);
                    }
                    break;
                    case 12:
                        settings.setSpeaker(true);
                        connectedUserManager.refreshFloatWindow();//显示文件列表
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onShowTip() {//提醒弹框
            // 在UI线程执行，否则显示不出来
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showTip();
                }
            });
        }

        @Override
        public void onRequestDeviceName() {//请求设备信息
            client.sendDeviceName(AppSettings.getInstance(activity).getDeviceName());
        }

        @Override
        public void onRequestQuality(int width, int height, int quality, int resolutionMode) {
            Log.d("hjy", "onRequesetQuality weight:" + width + ",height:" + height+",quality:"+quality+","+resolutionMode);
            // The width and height rule is the same as in onRequestMirror. After a one-second
            // pause on the calling thread, binder is checked again because a disconnect during the
            // sleep may have cleared it, and the stored size is pushed to the running capture.
            if(resolutionMode != 0){
                ScreenShareHelper.this.width = width;
                ScreenShareHelper.this.height = height;
            }
            ScreenShareHelper.this.quality = quality;
            ScreenShareHelper.this.resolutionMode = resolutionMode;
            client.setMirroring(true);
            if (binder != null) {
                try {//用于更改投屏分辨率
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (binder != null) {
                    binder.updateQuality(ScreenShareHelper.this.width, ScreenShareHelper.this.height, quality, ScreenShareHelper.this.resolutionMode);
                }
            }
        }

        @Override
        public void onVersionReceived(long version, String server) {

            // A version of -1 is treated as no version and leaves the stored version type
            // untouched.
            if (version != -1) {
                if (settings != null) {
                    settings.setVersionType(server);
                }
            }
        }

        @Override
        public void onModeChanged(int clientId) {
        }

        @Override
        public void onFunctionController(int mode) {//功能切换
            Log.d("xzc", "onFunctionController: " + mode);
            // Modes other than 1 and 0 leave controllerEnabled as it was.
            if (mode == 1) {
                controllerEnabled = true;
            } else if (mode == 0) {
                controllerEnabled = false;
            }
        }

        @Override
        public void onConnectionLost() {
            activity.runOnUiThread(this::showEndError);
        }

        @Override
        public void onStopMirror() {
            // When no capture is running, the request may still be waiting in the invitation
            // dialog, so that dialog is closed instead.
            if (isScreenSharing()){
                stopScreen();
            }else{
                dismissInvitationOnUi();
            }
        }

    };


    /**
     * In each state callback a status of 1 means on and any other value means off. The float
     * window is refreshed only when the stored setting actually changes.
     */
    private SpeakerControlProcessor commandListener = new SpeakerControlProcessor() {
        @Override
        public void onMicStateChanged(int status) {
            boolean value = status == 1;
            if (value != settings.isWirelessTalk()) {
                settings.setWirelessTalk(value);
                floatWindowController.postRefresh();
            }
        }

        @Override
        public void onCameraStateChanged(int status) {
            boolean value = status == 1;
            if (value != settings.isWirelessPhotograph()) {
                settings.setWirelessPhotograph(value);
                floatWindowController.postRefresh();
            }
        }


        @Override
        public void onUserListReceived(final String userJson) {
            // The JSON is parsed with a Gson TypeToken into a list of ConnectedUser. The whole
            // list is then swapped in on the UI thread.
            final List<ConnectedUser> userList = JsonUtils.fromJson(userJson, new TypeToken<List<ConnectedUser>>() {
            }.getType()); // 获取用户列表
            activity.runOnUiThread(() -> connectedUserManager.setUsers(userList)); // 设置新的用户列表
        }

        @Override
        public void onStartRequest() {//投影
            // mode is set before sending message type 12 so that the reply, handled in
            // onFunctionResult, takes the case-12 branch. onRestartRequest below does exactly the
            // same.
            mode = 12;
            client.sendMessage(12, null, 0, 0); // 发送申请投屏请求
        }

        @Override
        public void onRestartRequest() {//请求投影
            mode = 12;
            client.sendMessage(12, null, 0, 0); // 发送申请投屏请求
        }

        @Override
        public void onSpeakerStateChanged(int status) {
            boolean value = status == 1;
            if (value != settings.isMirrorSplitType()) {
                settings.setMirrorSplitType(value);
                floatWindowController.postRefresh();
            }
        }
    };

    /**
     * Passed to ScreenService.startScreen. onFinish ends mirroring through stopScreen, and
     * onCaptureStarted closes the progress dialog 2.5 seconds later.
     */
    CaptureCallback dialogCallback = new CaptureCallback() {
        @Override
        public void onFinish() {
            stopScreen();
        }

        @Override
        public void onCaptureStarted() {
            activity.runOnUiThread(this::postDismissProgress);
        }

        private void postDismissProgress() {
            // The Handler is created inside runOnUiThread, so it binds to the main looper and the
            // delayed dismiss runs on the UI thread.
            new Handler().postDelayed(this::dismissProgressNow, 2500);//延时2.5秒关闭进度条
        }

        private void dismissProgressNow() {
            dismissProgress();
        }
    };

    /**
     * Private, so instances come only from getInstance, which also runs init right after
     * construction.
     */
    private ScreenShareHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Releases sessions, scans and executors, then clears the singleton so the next getInstance
     * builds a fresh helper bound to the Activity passed then.
     */
    public static synchronized void destroyInstance() {
        Log.d("luozj", "CALLED destroy");
        if (instance != null) {
            synchronized (ScreenShareHelper.class) {
                if (instance != null) {
                    instance.release();
                    Log.d("luozj", "RELEASE ScreenShareHelper instance");
                    instance = null;
                }
            }
        }
    }


    /**
     * Receives the ScreenService binder. Together with bindScreenService it completes the
     * bind-then-start path that startProjection begins when no binder exists yet.
     */
    class ScreenServiceConnection implements ServiceConnection {


        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("luozj", "TRIGGER onServiceConnected");
            // With binder now set, startProjection passes its binder check and starts capture with
            // the stored grant. If a capture is already running, only the progress dialog is
            // closed.
            binder = (ScreenService.ScreenServiceBinder) service;
            if (!isScreenSharing()) {
                startProjection();
            } else {
                // 关闭进度条
                dismissProgress();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("luozj", "TRIGGER onServiceDisconnected");
            // With binder cleared, isScreenSharing reports false until the service is bound again.
            binder = null;
            // Posted to the UI thread because it closes a dialog and shows a toast.
            activity.runOnUiThread(ScreenServiceConnection.this::showConnectError);
        }

        private void showConnectError() {
            dismissProgress();
            ToastUtils.showShortToast(activity, activity.getString(StringIds.failed_to_connect));
        }
    }


    /**
     * Handed to the service through setStateListener in startProjection. onCancel is called from
     * this class when the user refuses the capture consent.
     */
    public interface ScreenListener {

        void onStart();

        void onStop();

        void onCancel();
    }

    /**
     * onError fires only for an empty MAC, onDeviceNotFound only after every scan attempt misses,
     * and onConnectFailed when the session connect returns 0.
     */
    public interface ConnectListener {

        void onConnectSuccess();

        void onDeviceNotFound();

        void onDisconnected();

        void onError(String msg);

        void onConnectFailed();
    }


    /************************************************************
     *                                                          *
     *                       Implements                         *
     *                                                          *
     ************************************************************/

    private void onPermissionResult(final ScreenListener listener, final Permission permission) {
        // A RECORD_AUDIO denial never reaches here because it becomes an error upstream. A refusal
        // here can only be the UPSIDE_DOWN_CAKE foreground-service projection permission, and on
        // older SDKs the value is always the granted audio result.
        if (permission.granted) {
            startScreenCapture(listener);
        } else {
            activity.runOnUiThread(this::showRecordPermissionTip);
        }
    }

    private void showErrorToast(Throwable throwable) {
        ToastUtils.showShortToast(activity, throwable.getMessage());
    }

    private void onPermissionError(Throwable throwable) {
        // Errors without a message produce no toast. The audio-denial error from
        // requestMediaProjectionPermission always carries one.
        if (!TextUtils.isEmpty(throwable.getMessage())) {
            activity.runOnUiThread(() -> showErrorToast(throwable));
        }
    }

    //录屏授权
    private void requestAudioPermission(final ScreenListener listener) {
        RxPermissions rxPermissions = new RxPermissions(activity);
        // Chains the RECORD_AUDIO request into the projection permission check and then into
        // startScreenCapture. The subscription goes into disposables so that release can dispose
        // it.
        Disposable disposable = rxPermissions
                .requestEach(Manifest.permission.RECORD_AUDIO)
                .flatMap(permission -> requestMediaProjectionPermission(rxPermissions, permission))
                .subscribe(permission -> onPermissionResult(listener, permission),
                        throwable -> onPermissionError(throwable));
        disposables.add(disposable);
    }

    private void showNotConnectedError() {
        ToastUtils.showShortToast(activity, activity.getString(StringIds.not_connected));
    }

    private void showOverlayHint() {
        ToastUtils.showLongToast(activity, activity.getString(StringIds.tips_recommend_5g));
    }

    /**
     * Reuse path for an earlier grant. It does the same as a fresh RESULT_OK on request 5001,
     * minus storing the grant.
     */
    private void onProjectionGranted() {
        startProjection();
        showProgress();
    }

    private void restoreVolume() {
        ((AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE))
                .adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
    }

    /**
     * Order matters: subscriptions are disposed first so no permission callback runs during
     * teardown, then scanning stops, the session disconnects and the server and executor shut
     * down. Afterwards deviceFound is null and the executor is shut down, so this helper is not
     * meant for reuse.
     */
    private void release() {
        if (disposables != null) {
            disposables.dispose();
            disposables = null;
        }
        stopSearch();
        // 监听停止
        UsageTracker.stop(this.getClass().getName());
        disconnect();
        client.getServer().destroy();
        executor.shutdown();
        deviceFound = null;
    }

    private void showInvitation(String code) {
        // Any earlier invitation is closed first, so at most one invitation dialog is tracked and
        // shown.
        dismissInvitationOnUi();
        invitationDialog = new InvitationDialog(activity, new InvitationDialog.InvitationListener() {
            @Override
            public void onConfirm() {
                startScreen(screenListener);
            }

            @Override
            public void onCancel() {
                client.sendMessage(8208, null, 0, 0);
            }
        });
        invitationDialog.setInviteCode(code);
        invitationDialog.show();
    }

    /**
     * 在ui线程关闭邀请弹框
     */
    private void dismissInvitationOnUi() {
        activity.runOnUiThread(ScreenShareHelper.this::dismissInvitation);
    }

    /**
     * 关闭邀请弹框
     */
    private void dismissInvitation() {
        if (invitationDialog != null && invitationDialog.isShowing()) {
            invitationDialog.dismiss();
        }
    }

    /**
     * 显示进度条
     */
    private void showProgress() {
        // When AppConfig disables progress, no dialog is created, and dismissProgress checks the
        // same flag.
        if (!AppConfig.isProgressDisabled()) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * 关闭进度条
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing() && !AppConfig.isProgressDisabled()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Confirming stops mirroring and then retries through openWithPermission, which shows this
     * dialog again if isScreenSharing still reports true.
     */
    private void showPermissionTip(final Class target, final String tip, final String... permissions) {
        TipDialog tipDialog = new TipDialog(activity);
        tipDialog.setTitleText(activity.getString(StringIds.exit_and_get_permission));
        tipDialog.setListener(new TipDialog.TipListener() {
            @Override
            public void onConfirm() {
                stopScreen();
                openWithPermission(target, tip, permissions);
            }
        });
        tipDialog.show();
    }

    private void showTip() {
        TipDialog tipDialog = new TipDialog(activity);
        tipDialog.setContent(activity.getString(StringIds.lock_scree_nll));
        tipDialog.setButtonText(activity.getString(StringIds.ok_tip));
        tipDialog.show();
    }

    /**
     * 绑定多屏服务
     */
    private void bindScreenService() {
        // Started as a foreground service and then bound with BIND_AUTO_CREATE. onServiceConnected
        // carries on from there, and a failed bind is only logged, leaving binder null.
        Intent intent = new Intent(activity, ScreenService.class);
        activity.startForegroundService(intent);
        serviceConnection = new ScreenServiceConnection();
        try {
            activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.d("luozj", Log.getStackTraceString(e));
        }
        startBackgroundService();
    }

    private void startScreenCapture(final ScreenListener listener) {
        Log.d("luozj", "CALLED startScreen1");
        // Not connected means no current device yet, and nothing else happens. The 5 GHz check
        // only shows a hint and does not stop capture.
        if (!isConnected()) {//连接状态需要为true
            activity.runOnUiThread(this::showNotConnectedError);
            return;
        }
        screenListener = listener;
        //提醒切换5g
        if (!AppUtils.is5GhzWifi(activity)) {
            activity.runOnUiThread(this::showOverlayHint);
        }
        if (!isScreenSharing() && !requesting) {//请求为false
            requesting = true;//标记为请求
            AudioManager vManager = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
            // The music stream is muted for the capture only if it was not already muted.
            // stopScreen and a refused consent use wasMuted to undo this.
            wasMuted = vManager.isStreamMute(AudioManager.STREAM_MUSIC);
            Log.d("fangr", "startScreenService --- isStreamMute == " + wasMuted);
            if (!wasMuted) {
                vManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            }
            projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

            // A fresh consent is needed when no usable grant is stored, and always from
            // UPSIDE_DOWN_CAKE on. The reply comes back through onActivityResult with request code
            // 5001.
            if (resultCode != Activity.RESULT_OK || projectionData == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {//RESULT_OK=-1
                Intent intent = projectionManager.createScreenCaptureIntent();//申请录屏权限
                activity.startActivityForResult(intent, 5001);
            } else {//沿用以前的权限
                // No activity result will arrive on this path, so the pending flag is cleared here
                // instead.
                requesting = false;
                activity.runOnUiThread(this::onProjectionGranted);//开始投屏
            }
        } else {
            if (requesting) {
                Log.d("luozj", "startScreen fail, because isRequesting == true");
            }
            if (isScreenSharing()) {
                Log.d("luozj", "startScreen fail, because isScreening == true");
            }
        }
    }

    /**
     * 开始投屏
     */
    private void startProjection() {
        // With a binder, the service is given the listener and the stored grant, size, quality and
        // resolution mode. Without one, the service is bound, and onServiceConnected calls back
        // into this method once binder is set.
        if (binder != null) {
            client.setMirroring(false);
            binder.getService().setStateListener(screenListener);
            binder.getService().startScreen(projectionManager, resultCode, projectionData, dialogCallback, width, height, quality, resolutionMode);
        } else {
            bindScreenService();
        }
    }

    /**
     * @param attempts 剩余的搜索次数
     */
    private void searchDevice(int attempts) {
        // 停止之前的udp广播搜索
        stopSearch();
        Log.d("luozj", "udpDiscoveryAttempts: " + attempts);
        // Each call uses up one attempt. Example: connect with 2 attempts scans once with
        // nextAttempts 1; a miss calls searchDevice(1), which scans with 0, and another miss calls
        // searchDevice(0). That call computes -1 and reports onDeviceNotFound, so 2 attempts give
        // exactly 2 scans.
        final int nextAttempts = attempts - 1;
        if (nextAttempts < 0) {
            if (connectListener != null && !deviceFound.get()) {
                Log.d("luozj", "TRIGGER onDeviceNotFound");
                connectListener.onDeviceNotFound();
            }
            return;
        }
        DeviceScanner.startScan(new DeviceScanner.ScanListener() {
            // Per-scan flag that stops onScanFinished from starting another round. deviceFound is
            // the cross-scan flag that the final miss check reads.
            private boolean found = false;

            @Override
            public void onDeviceFound(DeviceInfo device) {
                Log.d("luozj", "TRIGGER onSearchedNewOne" + device);
                // Results from other devices are ignored, and scanning continues until this scan
                // finishes.
                if (!Objects.equals(device.getMac(), ScreenShareHelper.this.targetMac)) {
                    return;
                }
                deviceFound.set(true);
                found = true;
                stopSearch();
                Log.d("luozj", "FOUND targetDevice, " + device);

                // Only name, IP and port are copied into a new DeviceInfo. The screen code is
                // added only when non-empty, so an empty one leaves the new object's default.
                final DeviceInfo foundDevice = new DeviceInfo(device.getName(), device.getIp(), device.getPort());
                String screenCode = device.getScreenCode();
                if (!TextUtils.isEmpty(screenCode)) {
                    foundDevice.setScreenCode(screenCode);
                }

                // With a saved device, a new IP means disconnecting and reconnecting on the
                // executor, while the same IP reports success without reconnecting. With none, a
                // first connection is made on the executor.
                final DeviceInfo savedDevice = client.getCurrentDevice();
                if (savedDevice != null) {
                    if (!Objects.equals(savedDevice.getIp(), foundDevice.getIp())) {
                        executor.execute(() -> reconnectDevice(foundDevice));
                    } else if (connectListener != null) {
                        // 设备已连接上，并且IP一致
                        Log.d("luozj", "TRIGGER onConnectSuccess");
                        connectListener.onConnectSuccess();
                    }
                } else {
                    executor.execute(() -> connectToDevice(foundDevice));
                }
            }

            @Override
            public void onScanStarted() {
                Log.d("luozj", "TRIGGER onSearchStart, find deviceMAC=" + targetMac);
            }

            @Override
            public void onScanFinished() {
                Log.d("luozj", "TRIGGER onSearchFinish");
                if (!found) {//如果没找到，就再搜索一次
                    Log.d("luozj", "udpDiscoveryAttempts: " + attempts + ", device not found");
                    searchDevice(nextAttempts);
                }
            }

            /**
             * 断开旧连接后建立新连接
             * @param deviceInfo
             */
            private void reconnectDevice(DeviceInfo deviceInfo) {
                client.disconnect();
                connectToDevice(deviceInfo);
            }

            private void connectToDevice(DeviceInfo deviceInfo) {
                connectDevice(deviceInfo);
            }
        });
    }

    private void unbindScreenService() {
        // Cleared first, so isScreenSharing is false even if unbindService throws. It throws when the
        // connection was never bound, and that case is only logged.
        binder = null;
        try {
            activity.unbindService(serviceConnection);
        } catch (Exception e) {
            Log.d("luozj", Log.getStackTraceString(e));
        }
        // Also ends the started state that onClientConnected and bindScreenService gave the
        // service.
        activity.stopService(new Intent(activity, ScreenService.class));
    }

    private void stopSearch() {
        DeviceScanner.stopScan();
    }

    private void startBackgroundService() {
        try {
            AppUtils.requestIgnoreBatteryOptimization(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Checks run in this order: no connection shows an error, an active capture asks to stop it
     * first, and no permissions or all-files access on R and later opens the target directly.
     * Example: startFile passes no permissions, so FileActivity opens as soon as the device is
     * connected and not mirroring.
     */
    private void openWithPermission(final Class target, final String tipPermission, final String... permissions) {
        if (!isConnected()) {
            activity.runOnUiThread(this::showPermissionError);
            return;
        }
        if (isScreenSharing()) {//如果在投影
            showPermissionTip(target, tipPermission, permissions);
            return;
        }
        if (permissions.length == 0 || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager())) {
            activity.startActivity(new Intent(activity, target));//跳转到其他界面
            return;
        }
        activity.runOnUiThread(() -> requestPermissionsThenOpen(permissions, target, tipPermission));
    }

    private void connectToTarget() {
        // An empty MAC is reported through onError and no scan is started.
        if (TextUtils.isEmpty(targetMac)) {
            if (connectListener != null) {
                Log.d("luozj", "TRIGGER onError");
                connectListener.onError("The deviceMac is empty");
            }
            return;
        }
        deviceFound.set(false);
        searchDevice(discoveryAttempts);
    }


    private void connectDevice(final DeviceInfo device) {
        // this.device is set before connecting because onClientConnected stores that field as the
        // current device. A connect result of 0 clears it and the session's current device, then
        // reports onConnectFailed.
        lock.lock();//线程安全
        this.device = device;
        try {
            Log.d("luozj", "TRY TO CONNECT " + device.getIp() + ":" + device.getPort());
            if (client.connect(device.getIp(), device.getPort()) == 0) {
                this.device = null;
                client.setCurrentDevice(null);
                if (connectListener != null) {
                    Log.d("luozj", "TRIGGER onConnectFailed");
                    connectListener.onConnectFailed();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /************************************************************
     *                                                          *
     *                      Public Methods                      *
     *                                                          *
     ************************************************************/

    public static ScreenShareHelper getInstance(Activity activity) {
        // The Activity argument is used only when the singleton is first created; later calls
        // return the existing helper unchanged.
        Log.d("luozj", "CALLED init");
        if (instance == null) {//检查实例是否已经被创建
            synchronized (ScreenShareHelper.class) { //线程安全处理
                if (instance == null) {//确保只在第一次实例化时加锁创建
                    instance = new ScreenShareHelper(activity);
                    Log.d("luozj", "INIT ScreenShareHelper instance, activity=" + activity);
                    instance.init();
                }
            }
        }
        return instance;
    }

    private void init() {
        // The message and speaker processors are registered on the server before any connection is
        // made, so session callbacks reach this helper.
        deviceFound = new AtomicBoolean(false);
        executor = ThreadPoolManager.getInstance();
        client = SessionManager.getInstance();
        client.getServer().init();
        client.getServer().setMessageProcessor(messageHandler);
        client.getServer().setSpeakerControlProcessor(commandListener);
        settings = AppSettings.getInstance(activity);
        connectedUserManager = ConnectedUserManager.getInstance(activity);
        floatWindowController = FloatWindowController.getInstance(activity);
        requesting = false;
        if (disposables == null) {
            disposables = new CompositeDisposable();
        }
    }

    /**
     * A RECORD_AUDIO denial becomes an error whose message onPermissionError shows as a toast. On
     * UPSIDE_DOWN_CAKE and later, a granted audio permission chains into
     * FOREGROUND_SERVICE_MEDIA_PROJECTION.
     */
    private static ObservableSource<Permission> requestMediaProjectionPermission(RxPermissions rxPermissions, Permission permission) {
        if (permission.granted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return rxPermissions.requestEach(Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION);
            }
            return Observable.just(permission);
        }
        return Observable.error(new Throwable("需要录音权限"));
    }

    private void showRecordPermissionTip() {
        ToastUtils.showShortToast(activity, "需要录屏权限");
    }

    private void showPermissionError() {
        ToastUtils.showShortToast(activity, activity.getString(StringIds.not_connected));
    }

    private void showRationaleTip(String tip) {
        ToastUtils.showShortToast(activity, tip);
    }

    private void showPermissionDeniedTip(String tip) {
        ToastUtils.showShortToast(activity, tip);
    }

    /**
     * Granted opens the target screen. Both a plain denial and a permanent one show the same tip
     * text, on the UI thread.
     */
    private void handlePermissionResult(Class target, String tip, Permission permission) {
        if (permission.granted) {
            activity.startActivity(new Intent(activity, target));
        } else if (permission.shouldShowRequestPermissionRationale) {
            activity.runOnUiThread(() -> showRationaleTip(tip));
        } else {
            activity.runOnUiThread(() -> showPermissionDeniedTip(tip));
        }
    }

    private static void logPermissionError(String[] permissions, Throwable throwable) {
        Log.d("luozj", "checkStatus----requestEach: " + Arrays.toString(permissions) + ", throw: " + throwable.getMessage());
    }

    private void requestPermissionsThenOpen(final String[] permissions, final Class target, final String tip) {
        Disposable disposable = new RxPermissions(activity)
                .requestEach(permissions)
                .subscribe(permission -> handlePermissionResult(target, tip, permission),
                        throwable -> logPermissionError(permissions, throwable));
        disposables.add(disposable);
    }

    /**
     * The check is case-insensitive on the extension. Example: "Report.PDF" becomes "report.pdf"
     * and returns 3, while "photo.png" returns -1, which onActivityResult drops.
     */
    private int getFileType(String path) {
        String lowerPath = path.toLowerCase();//小写
        if (lowerPath.endsWith(".doc") || lowerPath.endsWith(".docx")) return 0;
        if (lowerPath.endsWith(".xls") || lowerPath.endsWith(".xlsx")) return 1;
        if (lowerPath.endsWith(".ppt") || lowerPath.endsWith(".pptx")) return 2;
        if (lowerPath.endsWith(".pdf")) return 3;
        if (lowerPath.endsWith(".txt")) return 4;
        return -1;
    }

    private void shareFile(FileShareService fileShareService, String fileName) {
        fileShareService.shareFileAsync(activity, 0, fileName, 3004);
    }


    /**
     * Dispatches by request code: 5002 continues the connection with the stored MAC once overlay
     * drawing is allowed, 5001 is the capture consent, 5006 is a picked file and 5009 is the
     * return from the all-files settings screen.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("luozj", "CALLED onActivityResult, requestCode==" + requestCode + ", resultCode==" + resultCode);

        if (requestCode == 5002) {
            if (Settings.canDrawOverlays(activity)) {
                connectToTarget();
            } else {
                ToastUtils.showLongToast(activity, activity.getString(StringIds.tips_permission_float));
            }
        } else if (requestCode == 5001) {
            // Cleared whatever the outcome, so a later startScreen can ask again. A refusal
            // reaches the listener as onCancel, keeps the old grant and unmutes the music that
            // startScreenCapture muted.
            this.requesting = false;
            if (resultCode == Activity.RESULT_OK) {
                this.resultCode = resultCode;
                this.projectionData = data;
                startProjection();
                showProgress();
            } else {
                if (!wasMuted) {
                    restoreVolume();
                }
                if (screenListener != null) {
                    Log.d("luozj", "TRIGGER onCancel");
                    screenListener.onCancel();
                }
            }
        } else if (requestCode == 5006) {
            // Each failed step returns without feedback: no data, no resolvable path, an
            // unsupported extension or a missing file.
            if (data == null) {
                return;
            }
            Uri uri = data.getData();
            String path = UriPathUtils.getFilePath(activity, uri);
            if (path == null) {
                return;
            }
            int type = getFileType(path);
            if (type < 0) {
                return;
            }
            File file = new File(path);
            if (!file.exists()) {
                return;
            }
            String fileName = file.getName();
            String fileSize = Formatter.formatFileSize(activity, file.length());
            Log.d("zx", "uri: " + uri);
            Log.d("zx", "path: " + path);
            Log.d("zx", "type: " + type);
            Log.d("zx", "name: " + fileName);
            Log.d("zx", "size: " + fileSize);
            FileShareService fileShareService = FileShareService.getInstance();
            // The file is registered with the share service before sending. It is then shared at
            // once when the do-not-remind setting is on, or after the tip dialog is confirmed
            // otherwise.
            fileShareService.shareFile(new FileBean(fileName, path, fileSize, type));
            if (AppSettings.getInstance(activity).isFileShareNotRemind()) {
                fileShareService.shareFileAsync(activity, 0, fileName, 3004);
            } else {
                FileShareTipDialog dialog = new FileShareTipDialog(activity);
                dialog.setListener(() -> shareFile(fileShareService, fileName));
                dialog.show();
            }
        }else if (requestCode == 5009 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Checks the all-files access granted on the settings screen that startFile opened
            // with request code 5009.
            if (Environment.isExternalStorageManager()) {
                this.openWithPermission(FileActivity.class, "");
            } else {
                ToastUtils.showShortToast(activity, "该功能需要所有文件访问权限");
            }
        }
    }

    public void startAudio() {//启动音频文件
        Log.d("luozj", "CALLED startAudio");
        // From TIRAMISU on, the audio media permission is requested, and before it, external
        // storage read access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] permissions = {Manifest.permission.READ_MEDIA_AUDIO,};
            openWithPermission(AudioActivity.class, "该功能需要音频权限", permissions);
        } else {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE,};
            openWithPermission(AudioActivity.class, "该功能需要音频权限", permissions);
        }
    }

    /**
     * 打开文件界面
     */
    public void startFile() {
        Log.d("luozj", "CALLED startFile");
        // On R and later without all-files access, the user is sent to the settings screen. The
        // answer returns through onActivityResult with 5009.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                this.openWithPermission(FileActivity.class, "");
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + this.activity.getPackageName()));
                this.activity.startActivityForResult(intent, 5009);
            }
        } else {
            this.openWithPermission(FileActivity.class, "");
        }
    }


    /**
     * 打开图片界面
     */
    public void startPhoto() {
        Log.d("luozj", "CALLED startPhoto");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] permissions = {Manifest.permission.READ_MEDIA_IMAGES,};
            openWithPermission(PhotoActivity.class, "该功能需要图片权限", permissions);
        } else {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE,};
            openWithPermission(PhotoActivity.class, "该功能需要图片权限", permissions);
        }
    }


    /**
     * Both automatic acceptance and a confirmed invitation start here. The permission request is
     * made from the UI thread.
     */
    public void startScreen(final ScreenListener listener) {
        Log.d("luozj", "CALLED startScreen");
        //启动录屏
        activity.runOnUiThread(() -> requestAudioPermission(listener));
    }

    /**
     * 打开视频界面
     */
    public void startVideo() {
        Log.d("luozj", "CALLED startVideo");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] permissions = {Manifest.permission.READ_MEDIA_VIDEO,};
            openWithPermission(VideoActivity.class, "该功能需要视频权限", permissions);
        } else {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE,};
            openWithPermission(VideoActivity.class, "该功能需要视频权限", permissions);
        }
    }

    public void stopScreen() {
        Log.d("luozj", "CALLED stopScreen");
        // Does nothing when no capture is running. Volume is restored only when the music stream
        // was unmuted before capture, and exceptions from the service stop are printed, not
        // thrown.
        if (isScreenSharing()) {//投屏状态为true
            if (!wasMuted) {
                activity.runOnUiThread(this::restoreVolume);//恢复音量
            }
            try {
                if (binder != null) {
                    binder.getService().stopScreen();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 连接目标设备
     *
     * @param findMac
     */
    public void connect(String findMac, ConnectListener listener) {
        Log.d("luozj", "CALLED connect, findMac==" + findMac);
        // Six seconds gives 2 scan attempts, as computed in connectWithTimeout.
        connectWithTimeout(findMac, listener, 6, TimeUnit.SECONDS);
    }

    /**
     * 连接目标设备
     *
     * @param findMac
     * @param timeout
     * @param unit
     */
    public void connectWithTimeout(String findMac, ConnectListener listener, long timeout, TimeUnit unit) {
        Log.d("luozj", "CALLED connect, findMac==" + findMac + ", timeout==" + timeout + ", timeUnit==" + unit);
        targetMac = findMac;
        connectListener = listener;
        // Example: 6 seconds gives 6000 / 3000 = 2 attempts, 7 seconds gives ceil(2.33) = 3, and 0
        // gives 0 attempts, which reports onDeviceNotFound without scanning.
        double millis = unit.toMillis(timeout);
        discoveryAttempts = (int) Math.ceil(millis / 3000.0d);//每次搜索3秒，计算搜索次数
        connectToTarget();//开始进行设备扫描，用于设备连接
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        Log.d("luozj", "CALLED disconnect");
        // Only asks the session to disconnect. The helper's own state is cleared in
        // onClientDisconnected when that callback arrives.
        client.disconnect();
    }

    public boolean isConnected() {
        Log.d("luozj", "CALLED isConnected, result==" + (client.getCurrentDevice() != null));
        // True only once onClientConnected has stored the current device, and false again after
        // onClientDisconnected or a failed connectDevice clears it.
        return client.getCurrentDevice() != null;
    }

    public boolean isScreenSharing() {
        boolean screening;
        // Asks the bound service whether capture is running. Without a binder or service the
        // answer is false, which is why clearing binder anywhere ends mirroring as far as this
        // helper is concerned.
        if (binder != null && binder.getService() != null) {
            Log.d("luozj", "BRANCH mBinder.getService().isScreening()");
            screening = binder.getService().isScreening();
        } else {
            Log.d("luozj", "BRANCH mBinder == null || mBinder.getService() == null");
            String reason = binder == null ? "mBinder == null" : "mBinder.getService() == null";
            Log.d("luozj", "CONCRETE REASON " + reason);
            screening = false;
        }
        Log.d("luozj", "CALLED isScreening, result==" + screening);
        return screening;
    }
}
