/*
 * Runs a phone-side talk session that streams microphone audio as AAC and drives the camera for
 * live preview and photo capture over the shared SessionManager connection. UI taps, touch events,
 * TalkProcessor callbacks from the session server and Camera2Controller picture callbacks all post
 * codes to eventHandler, which switches the screen between three states: idle with the start
 * button showing, talking with the camera open, and showing a captured photo. A loop started from
 * onResume reads the microphone on a pool thread but encodes only while mTalk is set, and
 * AacFrameListener forwards each encoded frame through SessionManager.sendAudio. Most session
 * sends are posted to ThreadPoolManager, and a start button that is not VISIBLE is read as meaning
 * the talk UI is active.
 */
package cn.synenia.jkf.screenshare.phone;

import session.SessionManager;
import session.TalkProcessor;

import app.utils.AppConfig;
import app.utils.AppUtils;
import app.utils.ByteUtils;
import app.utils.ClickThrottle;
import app.utils.ThreadPoolManager;
import app.utils.ToastUtils;

import flutter.camera.camera2.Camera2Controller;

import app.settings.AppSettings;

import floatwindow2.FloatWindowController;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.synenia.jkf.multimedia.bean.PhotoBean;
import cn.synenia.jkf.screenshare.phone.dialog.TipDialog;

import com.bumptech.glide.Glide;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.screenrecord.AacEncoder;

import app.share.FileShareService;

import app.attrs.LayoutIds;
import app.attrs.StringIds;
import app.attrs.ViewIds;

public class WirelessTalkActivity extends AppCompatActivity {
    /**
     * Request code passed to ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS = 5003;
    private Camera2Controller mCameraController;
    private TextureView mTextureView;
    private ImageButton mBackButton;
    private Button mStartTalkButton;
    private ImageButton mTakePhotoButton;
    private CheckBox mTalkCheckBox;
    private ImageButton mSwitchCameraButton;
    private ImageView mPreviewImage;
    private ImageButton mClosePreviewButton;
    private RelativeLayout mTalkLayout;
    private CheckBox mFlashCheckBox;
    private View mSwitchTouchView;
    private ImageView mMicContentImage;
    private ConstraintLayout mMicLayout;
    /**
     * Last rotation applied and reported; the orientation listener compares mTargetRotation
     * against it, so a report goes out only on a change. The start value 90 is what a near-upright
     * sensor reading maps to.
     */
    private int mDeviceRotation = 90;
    private int mTargetRotation = 90;
    /**
     * Preview size handed to openCamera and switchCamera; onSurfaceTextureAvailable resets it to
     * these same values rather than taking the texture's size.
     */
    private int mPreviewWidth = 720;
    private int mPreviewHeight = 1280;
    private boolean mTextureAvailable = false;
    /**
     * Volatile because the UI thread and touch handler write it while the audio loop thread reads
     * it on every pass.
     */
    private volatile boolean mTalk = false;
    private boolean mPausePreview = false;
    /**
     * True while a captured photo is on screen; the stop message uses it to choose between
     * returning to live talk and finishing.
     */
    private boolean mShowPreview = false;
    private TipDialog mTipDialog;
    private SessionManager mSessionManager;
    private ThreadPoolManager mThreadPoolManager;
    private FileShareService mFileShareService;
    /**
     * showCapturedPhoto clears this list before adding, so it holds only the latest saved photo,
     * and the show-photo message displays entry 0.
     */
    private List<PhotoBean> mPhotoInfos = new ArrayList<>();
    private OrientationEventListener mOrientationEventListener;
    private CheckBox mCancelTalkCheckBox;
    private AudioRecord audioRecord;
    private AacEncoder aacEncoder;
    private ByteBuffer audioByteBuffer;
    /**
     * Set in startRecording from AudioRecord.getMinBufferSize and used to size the recorder
     * buffer, the read array and the direct ByteBuffer.
     */
    private int minBufferSize = 0;
    /**
     * Kept so onDestroy can remove the same Runnable from the thread pool.
     */
    private Runnable recordTask;
    /**
     * Volatile loop flag: stopRecording clears it on the UI thread and readAudioLoop checks it on
     * a pool thread.
     */
    private volatile boolean recording = false;
    /**
     * Checked one by one in requestPermissions; WRITE_EXTERNAL_STORAGE is added there only when
     * AppConfig.isHarmonyOs() is true.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };

    /**
     * Callbacks from Camera2Controller for the capture cycle started by lockFocus; onError
     * switches to the UI thread with runOnUiThread before showing a toast.
     */
    private Camera2Controller.PictureCallback pictureCallback = new Camera2Controller.PictureCallback() {
        @Override
        public void onPictureTaken() {

        }

        @Override
        public void onPictureSaved(PhotoBean info) {
            if (info != null) {
                // The saved file path is substituted into the string resource's format
                // placeholder.
                ToastUtils.showLongToast(getApplicationContext(), String.format(getApplicationContext().getString(StringIds.screenshare_access_photo_path), info.getPath()));
                // Shares the photo and posts the show-photo message that swaps the preview for the
                // still image.
                showCapturedPhoto(info);
            }
        }

        @Override
        public void onCameraOpened(int degrees) {
            // First sends the camera's reported degrees with code 24578, then the device rotation
            // with code 8202 if the talk UI is active.
            onRemoteCaptureDone(degrees);
            sendRotationIfTalking();
        }

        @Override
        public void onError() {
            runOnUiThread(this::showErrorToast);
        }

        private void showErrorToast() {
            ToastUtils.showShortToast(WirelessTalkActivity.this, getString(StringIds.screenshare_access_photo_name));
        }
    };

    /**
     * Sends code 24576 with no payload; it is called on a pool thread when the push-to-talk view
     * is pressed.
     */
    private void startTalk() {
        mSessionManager.sendMessage(24576, null, 0, 0);
    }

    /**
     * Payload is the degrees as a 4-byte big-endian int, so 270 becomes the bytes 00 00 01 0E.
     */
    private void sendRemoteRotation(int degrees) {
        byte[] rotation = new byte[4];
        ByteUtils.writeBigEndianInt(degrees, rotation, 0);
        mSessionManager.sendMessage(24578, rotation, 0, rotation.length);
    }

    /**
     * Reads mDeviceRotation when the pool thread runs, so it sends the latest rotation rather than
     * the one current when the send was queued.
     */
    private void sendRotation() {
        byte[] degreesBytes = new byte[4];
        ByteUtils.writeBigEndianInt(mDeviceRotation, degreesBytes, 0);
        mSessionManager.sendMessage(8202, degreesBytes, 0, degreesBytes.length);
    }

    /**
     * Shared listener for the menu, flash and cancel check boxes; it dispatches on the view id and
     * runs for programmatic setChecked calls as well as for taps.
     */
    public void onControlCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int viewId = compoundButton.getId();
        if (viewId == ViewIds.screenshare_cb_wireless_talk_menu) {
            // Checking shows the mic layout and arms a 10-second timeout. When it fires it
            // unchecks this box, which comes back here and hides the layout.
            if (isChecked) {
                mMicLayout.setVisibility(View.VISIBLE);
                scheduleMessage(HANDLER_WIRELESS_TALK_TIMEOUT, 10000);
            } else {
                mMicLayout.setVisibility(View.GONE);
            }
        } else if (viewId == ViewIds.screenshare_cb_wireless_talk_mic) {
            // isPressed() is true only for a user touch. Programmatic setChecked(false) calls from
            // the handler and the switch-camera button change the box without touching the flash.
            if (mFlashCheckBox.isPressed()) {
                // Each user toggle of the flash restarts the 10-second menu timeout before the
                // flash mode changes.
                scheduleMessage(HANDLER_WIRELESS_TALK_TIMEOUT, 10000);
                mCameraController.setFlashMode(isChecked);
            }
        } else if (viewId == ViewIds.screenshare_cb_wireless_talk_cancel) {
            // Any change to the cancel box, checked or not, tears the session down through the
            // release message.
            sendMessageNow(MSG_MIC_RELEASE_MESSAGE);
        }
    }

    /**
     * Turns raw sensor angles into one of four rotations and reports each change to the session
     * and to the camera's JPEG orientation.
     */
    private void setupOrientationListener() {
        mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int degrees) {
                // ORIENTATION_UNKNOWN arrives when the device lies flat; it is skipped so the last
                // rotation stays in force.
                if (degrees == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Map the sensor angle to the nearest of the four display rotations
                if (degrees <= 350 && degrees >= 10) {
                    // Only readings inside a window change the target: 81–99 gives 180, 171–189
                    // gives 270, and 261–279 gives 0. A reading such as 45 matches none, so the
                    // previous rotation holds. Readings under 10 or over 350 give 90.
                    if (degrees > 80 && degrees < 100) {
                        mTargetRotation = 180;
                    } else if (degrees > 170 && degrees < 190) {
                        mTargetRotation = 270;
                    } else if (degrees > 260 && degrees < 280) {
                        mTargetRotation = 0;
                    }
                } else {
                    mTargetRotation = 90;
                }
                // Reacting only to changes stops every sensor event, which arrive continually,
                // from queuing a send.
                if (mDeviceRotation != mTargetRotation) {
                    mDeviceRotation = mTargetRotation;
                    sendRotationIfTalking();
                    if (mCameraController != null) {
                        mCameraController.setJpegOrientation(mDeviceRotation);
                    }
                }
            }
        };
        // When the device has no usable sensor the listener stays disabled, and mDeviceRotation
        // keeps its start value of 90.
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        } else {
            mOrientationEventListener.disable();
        }
    }

    /**
     * Does not call super, so the system back action never finishes the activity directly. Pending
     * timeouts and delayed stops are dropped, then the stop message either returns from photo view
     * to live talk or finishes.
     */
    @Override
    public void onBackPressed() {
        eventHandler.removeCallbacksAndMessages(null);
        sendMessageNow(HANDLER_WIRELESS_TALK_STOP_MESSAGE);
    }

    /**
     * Views are bound before setupPreviewSurface reads them, and mProcessor is registered with the
     * server before any session callback can arrive. The permission request is asynchronous, so
     * the rest of setup runs before the user answers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.screenshare_activity_wireless_talk);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View rootView = this.getWindow().getDecorView();
        bindViews(rootView);
        requestPermissions();
        this.mShowPreview = false;
        this.mSessionManager = SessionManager.getInstance();
        this.mThreadPoolManager = ThreadPoolManager.getInstance();
        mSessionManager.getServer().setWirelessTalkProcessor(mProcessor);
        // The controller is given the display's current rotation at creation; later changes come
        // from the orientation listener through setJpegOrientation.
        this.mCameraController = new Camera2Controller(this, getWindowManager().getDefaultDisplay().getRotation());
        this.mCameraController.setPictureCallback(pictureCallback);
        this.setupOrientationListener();
        setupPreviewSurface();
    }

    private void setupPreviewSurface() {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mBackButton.getLayoutParams();
        // The back button's top margin is set to the status bar height so it sits below the bar in
        // the full-screen layout.
        params.setMargins(0, AppUtils.getStatusBarHeight(this), 0, 0);
        mBackButton.setLayoutParams(params);
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                mPreviewWidth = 720;
                mPreviewHeight = 1280;
                mTextureAvailable = true;
                // The controller only receives the TextureView here; the camera itself is opened
                // later by the open-photo message.
                mCameraController.setTextureView(mTextureView);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                // Lets the controller recompute its preview transform for the new view size.
                mCameraController.configureTransform(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning true tells TextureView it may release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
        // Push-to-talk: pressing starts talking, releasing stops it after a short delay
        mSwitchTouchView.setOnTouchListener((View v, MotionEvent event) -> {
            // Pressing cancels any pending delayed stop, so a quick re-press keeps the stream
            // going. It queues the start send and sets mTalk only when the wireless-talk setting
            // is on.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    eventHandler.removeMessages(HANDLER_WIRELESS_TALK_AUDIO);
                    mThreadPoolManager.execute(this::startTalk);
                    if (AppSettings.getInstance(getApplicationContext()).isWirelessTalk()) {
                        mTalk = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Releasing delays the stop by 700 ms, so the loop keeps encoding for that
                    // long. A press within the window removes the message before it fires.
                    scheduleMessage(HANDLER_WIRELESS_TALK_AUDIO, 700);
                    break;
            }
            return false;
        });
    }

    /**
     * Starts the microphone loop; startRecording returns at once if the loop already runs or
     * RECORD_AUDIO is not granted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startRecording();
    }

    @Override
    protected void onPause() {
        // Pending timeouts and delayed stops are dropped first, so talking stops here rather than
        // in a dropped delayed stop. The release message is posted after that, so it is the only
        // message left, and it runs after onPause returns: it closes the camera, resets the talk
        // UI and sends the stop and close commands.
        eventHandler.removeCallbacksAndMessages(null);
        mTalk = false;
        sendMessageNow(MSG_MIC_RELEASE_MESSAGE);
        super.onPause();
    }

    /**
     * Re-applies the full-screen immersive flags each time the window regains focus, because they
     * can be lost while another window has focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            View rootView = this.getWindow().getDecorView();
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * The processor is unregistered first so later server callbacks no longer reach this instance.
     * Then the camera thread is stopped, the loop flag is cleared, the task is removed from the
     * pool and shared files are cleared.
     */
    @Override
    protected void onDestroy() {
        mSessionManager.getServer().setWirelessTalkProcessor(null);
        mCameraController.stopBackgroundThread();
        stopRecording();
        mOrientationEventListener.disable();
        mThreadPoolManager.remove(recordTask);
        if (mFileShareService != null) {
            mFileShareService.clearShares();
        }
        eventHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Queues the capture-rotation send on the pool so the camera callback thread does not do the
     * session send.
     */
    private void onRemoteCaptureDone(int degrees) {
        mThreadPoolManager.execute(() -> sendRemoteRotation(degrees));
    }

    /**
     * A start button that is not VISIBLE means the talk UI is up, which is the only time rotation
     * is reported.
     */
    private void sendRotationIfTalking() {
        if (mStartTalkButton.getVisibility() != View.VISIBLE) {
            mThreadPoolManager.execute(this::sendRotation);
        }
    }

    /**
     * Collects only permissions not yet granted; if none are missing, no system dialog is shown.
     */
    private void requestPermissions() {
        List<String> missing = new ArrayList<>();
        for (String perm : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
            }
        }
        if (AppConfig.isHarmonyOs()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    /**
     * Every result is logged. For this request code, any denied entry shows a toast, dismisses an
     * open tip dialog and finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        for (int index = 0; index < permissions.length; index++) {
            Log.d("zx", permissions[index] + " = " + grantResults[index]);
        }
        if (requestCode == REQUEST_PERMISSIONS) {
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    ToastUtils.showShortToast(this, getString(StringIds.screenshare_reject_permissions));
                    if (mTipDialog != null && mTipDialog.isShowing()) {
                        mTipDialog.dismiss();
                    }
                    this.finish();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Receives session events from the server registered in onCreate; onTalkStopped moves to the
     * UI thread before building its dialog.
     */
    private TalkProcessor mProcessor = new TalkProcessor() {

        @Override
        public void onStartRequested() {
            // Acts only while the talk UI is active: it sends code 8199 and then tears down the
            // session UI through the release message.
            if (mStartTalkButton.getVisibility() == View.GONE) {
                mSessionManager.sendMessage(8199, null, 0, 0);
                sendMessageNow(MSG_MIC_RELEASE_MESSAGE);
            }
        }

        @Override
        public void onTalkStopped() {
            runOnUiThread(this::showDisconnectDialog);
            // Turns off the wireless-talk setting and asks the float window to refresh so it shows
            // the new state.
            if (AppSettings.getInstance(getApplicationContext()).isWirelessTalk()) {
                AppSettings.getInstance(getApplicationContext()).setWirelessTalk(false);
                FloatWindowController.getInstance(getApplicationContext()).postRefresh();
            }
        }

        @Override
        public void onCloseRequested() {
            // Skipped when the activity is already finishing or destroyed, so finish is not
            // repeated.
            if (isDestroyed() || isFinishing()) {
                return;
            }
            WirelessTalkActivity.this.finish();
        }

        @Override
        public void onTimeout() {
            if (isDestroyed() || isFinishing()) {
                return;
            }
            WirelessTalkActivity.this.finish();
        }

        @Override
        public void onDisconnected() {
            WirelessTalkActivity.this.finish();
        }

        @Override
        public void onPausePreview() {
            if (mCameraController != null) {
                mCameraController.pausePreview();
            }
        }

        // A non-cancelable dialog whose confirm and cancel both finish the activity, so leaving
        // the screen is the only way out.
        private void showDisconnectDialog() {
            mTipDialog = new TipDialog(WirelessTalkActivity.this);
            mTipDialog.setContent(getString(StringIds.screenshare_connect_client_tips));
            mTipDialog.setButtonText(getString(StringIds.screenshare_see));
            mTipDialog.setCancelable(false);
            mTipDialog.setCanceledOnTouchOutside(false);
            mTipDialog.setListener(new TipDialog.TipListener() {
                @Override
                public void onConfirm() {
                    WirelessTalkActivity.this.finish();
                }

                @Override
                public void cancel() {
                    WirelessTalkActivity.this.finish();
                }
            });
            mTipDialog.show();
        }
    };

    /**
     * Message codes for eventHandler. scheduleMessage removes a code before posting it, so at most
     * one of each is pending.
     */
    private static final int MSG_MIC_RELEASE_MESSAGE = 1;
    private static final int HANDLER_OPEN_PHOTO_MESSAGE = 2;
    private static final int HANDLER_WIRELESS_TALK_TIMEOUT = 3;
    private static final int HANDLER_TAKE_PHOTO_MESSAGE = 4;
    private static final int HANDLER_WIRELESS_TALK_STOP_MESSAGE = 5;
    private static final int HANDLER_SHOW_PHOTO_MESSAGE = 6;
    private static final int HANDLER_WIRELESS_TALK_AUDIO = 7;
    /**
     * Created during activity construction on the main thread, so every handleMessage branch runs
     * on the UI thread and may touch views.
     */
    private Handler eventHandler = new Handler() {
        private void sendStartRecord() {
            // Uses the same code 24576 as startTalk.
            mSessionManager.sendMessage(24576, null, 0, 0);
        }

        private void sendStopRecord() {
            mSessionManager.sendMessage(24577, null, 0, 0);
        }

        // Sends 24577 and then 8199, in that order, from a single pool task.
        private void sendStopAndCloseCommands() {
            mSessionManager.sendMessage(24577, null, 0, 0);
            mSessionManager.sendMessage(8199, null, 0, 0);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Returns to the idle state. Unchecking the menu box re-enters
                // onControlCheckedChanged and hides the mic layout. The flash box is not pressed
                // there, so the flash mode is left as it is.
                case MSG_MIC_RELEASE_MESSAGE:
                    mShowPreview = false;
                    mCameraController.closeCamera();
                    mTextureView.setVisibility(View.GONE);
                    mPreviewImage.setVisibility(View.GONE);
                    mClosePreviewButton.setVisibility(View.GONE);
                    mStartTalkButton.setVisibility(View.VISIBLE);
                    mMicLayout.setVisibility(View.GONE);
                    mTalkLayout.setVisibility(View.GONE);
                    mTalkCheckBox.setChecked(false);
                    mFlashCheckBox.setChecked(false);
                    mThreadPoolManager.execute(this::sendStopAndCloseCommands);
                    break;
                case HANDLER_WIRELESS_TALK_TIMEOUT:
                    mTalkCheckBox.setChecked(false);
                    break;
                // Enters live talk. The photo list is cleared, the camera is closed and reopened
                // on id "0" at the stored preview size, and the start signal is queued.
                case HANDLER_OPEN_PHOTO_MESSAGE:
                    mPhotoInfos.clear();
                    mShowPreview = false;
                    if (mTextureView.getVisibility() == View.GONE) {
                        mTextureView.setVisibility(View.VISIBLE);
                    }
                    mPreviewImage.setVisibility(View.GONE);
                    mClosePreviewButton.setVisibility(View.GONE);
                    mStartTalkButton.setVisibility(View.GONE);
                    mTalkLayout.setVisibility(View.VISIBLE);
                    // Checking the menu box fires the listener, which shows the mic layout and
                    // schedules a timeout. The schedule at the end of this branch replaces it with
                    // a fresh 10 seconds.
                    mTalkCheckBox.setChecked(true);
                    mFlashCheckBox.setChecked(false);
                    mCameraController.closeCamera();
                    mThreadPoolManager.execute(this::sendStartRecord);
                    mCameraController.setCameraId("0");
                    mCameraController.openCamera(mPreviewWidth, mPreviewHeight);
                    scheduleMessage(HANDLER_WIRELESS_TALK_TIMEOUT, 10000);
                    break;
                // Runs 700 ms after the push-to-talk view is released: it stops encoding and
                // queues code 24577.
                case HANDLER_WIRELESS_TALK_AUDIO:
                    mTalk = false;
                    mThreadPoolManager.execute(this::sendStopRecord);
                    break;
                // From the photo view it goes back to live talk through the open-photo message;
                // from anywhere else it finishes.
                case HANDLER_WIRELESS_TALK_STOP_MESSAGE:
                    if (mShowPreview) {
                        sendMessageNow(HANDLER_OPEN_PHOTO_MESSAGE);
                    } else {
                        WirelessTalkActivity.this.finish();
                    }
                    break;
                case HANDLER_TAKE_PHOTO_MESSAGE:
                    // Starts the camera's capture sequence; the saved result arrives in
                    // pictureCallback.onPictureSaved.
                    mCameraController.lockFocus();
                    scheduleMessage(HANDLER_WIRELESS_TALK_TIMEOUT, 10000);
                    break;
                case HANDLER_SHOW_PHOTO_MESSAGE:
                    // Does nothing when no photo was saved. Otherwise it closes the camera, hides
                    // the talk controls and loads the first path into mPreviewImage with Glide.
                    if (mPhotoInfos.size() > 0) {
                        mShowPreview = true;
                        mCameraController.closeCamera();
                        mTextureView.setVisibility(View.GONE);
                        mMicLayout.setVisibility(View.GONE);
                        mTalkLayout.setVisibility(View.GONE);
                        mTalkCheckBox.setChecked(false);
                        mFlashCheckBox.setChecked(false);
                        mPreviewImage.setVisibility(View.VISIBLE);
                        mClosePreviewButton.setVisibility(View.VISIBLE);
                        Glide.with(WirelessTalkActivity.this.getApplicationContext())
                                .load(mPhotoInfos.get(0).getPath())
                                .into(mPreviewImage);
                    }
                    break;
            }
        }
    };

    private void sendMessageNow(int what) {
        scheduleMessage(what, 0);
    }

    /**
     * Removing before posting makes a repeat call restart the delay. For example, each flash
     * toggle pushes the 10-second timeout back to a full 10 seconds.
     */
    private void scheduleMessage(int what, int delayMillis) {
        eventHandler.removeMessages(what);
        eventHandler.sendEmptyMessageDelayed(what, delayMillis);
    }

    /**
     * Replaces any earlier share with this single photo, then posts the show-photo message. With a
     * null info the list stays empty and that message does nothing.
     */
    private void showCapturedPhoto(PhotoBean info) {
        mFileShareService = FileShareService.getInstance();
        mFileShareService.clearShares();
        mPhotoInfos.clear();
        if (info != null) {
            mPhotoInfos.add(info);
            mFileShareService.resetAndShare(mPhotoInfos);
            // Shares entry 0 by its file name; the 3005 argument is passed through as given.
            mFileShareService.shareFileAsync(WirelessTalkActivity.this, 0, info.getName(), 3005);
        }
        sendMessageNow(HANDLER_SHOW_PHOTO_MESSAGE);
    }

    /**
     * Looks up every control from the decor view and routes clicks to onControlClicked and check
     * changes to onControlCheckedChanged.
     */
    private void bindViews(View rootView) {
        mTextureView = rootView.findViewById(ViewIds.texture_view);
        mBackButton = rootView.findViewById(ViewIds.screenshare_ib_wireless_talk_back);
        mStartTalkButton = rootView.findViewById(ViewIds.screenshare_btn_wireless_talk);
        mFlashCheckBox = rootView.findViewById(ViewIds.screenshare_cb_wireless_talk_mic);
        mSwitchTouchView = rootView.findViewById(ViewIds.screenshare_view__wireless_talk);
        mMicContentImage = rootView.findViewById(ViewIds.screenshare_iv_mic_wireless_talk);
        mMicLayout = rootView.findViewById(ViewIds.screenshare_cl_mic_wireless_talk);
        mTakePhotoButton = rootView.findViewById(ViewIds.screenshare_ib_settings_wireless_talk);
        mTalkCheckBox = rootView.findViewById(ViewIds.screenshare_cb_wireless_talk_menu);
        mSwitchCameraButton = rootView.findViewById(ViewIds.screenshare_ib_capture_wireless_talk);
        mPreviewImage = rootView.findViewById(ViewIds.screenshare_iv_photo_wireless_talk);
        mClosePreviewButton = rootView.findViewById(ViewIds.screenshare_ib_close_preview_wireless_talk);
        mTalkLayout = rootView.findViewById(ViewIds.screenshare_rl_talk_wireless_talk);
        mStartTalkButton.setOnClickListener(v -> onControlClicked(v));
        mBackButton.setOnClickListener(v -> onControlClicked(v));
        mTakePhotoButton.setOnClickListener(v -> onControlClicked(v));
        mSwitchCameraButton.setOnClickListener(v -> onControlClicked(v));
        mClosePreviewButton.setOnClickListener(v -> onControlClicked(v));
        mTalkLayout.setOnClickListener(v -> onControlClicked(v));
        mTalkCheckBox.setOnCheckedChangeListener(this::onControlCheckedChanged);
        mFlashCheckBox.setOnCheckedChangeListener(this::onControlCheckedChanged);
        mCancelTalkCheckBox = rootView.findViewById(ViewIds.screenshare_cb_wireless_talk_cancel);
        mCancelTalkCheckBox.setOnCheckedChangeListener(this::onControlCheckedChanged);
    }

    private void onControlClicked(View view) {
        int id = view.getId();
        if (id == ViewIds.screenshare_btn_wireless_talk) {
            // With the wireless-talk setting on it opens live talk; otherwise it shows a dialog
            // whose buttons only finish the activity.
            if (AppSettings.getInstance(getApplicationContext()).isWirelessTalk()) {
                sendMessageNow(HANDLER_OPEN_PHOTO_MESSAGE);
                return;
            }
            mTipDialog = new TipDialog(WirelessTalkActivity.this);
            mTipDialog.setContent(getString(StringIds.screenshare_connect_client_tips));
            mTipDialog.setButtonText(getString(StringIds.screenshare_see));
            mTipDialog.setCancelable(false);
            mTipDialog.setCanceledOnTouchOutside(false);
            mTipDialog.setListener(new TipDialog.TipListener() {
                @Override
                public void onConfirm() {
                    WirelessTalkActivity.this.finish();
                }

                @Override
                public void cancel() {
                    WirelessTalkActivity.this.finish();
                }
            });
            mTipDialog.show();
        } else if (id == ViewIds.screenshare_ib_wireless_talk_back) {
            // Unlike the system back action, this button finishes at once even from the photo
            // view.
            eventHandler.removeCallbacksAndMessages(null);
            WirelessTalkActivity.this.finish();
        } else if (id == ViewIds.screenshare_ib_settings_wireless_talk) {
            sendMessageNow(HANDLER_TAKE_PHOTO_MESSAGE);
        } else if (id == ViewIds.screenshare_ib_capture_wireless_talk) {
            // Taps within 2 seconds of the last accepted one are ignored, so the camera is not
            // switched again mid-switch.
            if (ClickThrottle.isFastClickWithin(view, 2000L)) {
                return;
            }
            scheduleMessage(HANDLER_WIRELESS_TALK_TIMEOUT, 10000);
            // Because this is a programmatic uncheck, isPressed is false and the listener leaves
            // the flash mode untouched; only the box is reset.
            mFlashCheckBox.setChecked(false);
            mCameraController.switchCamera(mPreviewWidth, mPreviewHeight);
        } else if (id == ViewIds.screenshare_ib_close_preview_wireless_talk) {
            // Same path as the system back action: from the photo view it returns to live talk,
            // otherwise it finishes.
            eventHandler.removeCallbacksAndMessages(null);
            sendMessageNow(HANDLER_WIRELESS_TALK_STOP_MESSAGE);
        } else if (id == ViewIds.screenshare_rl_talk_wireless_talk) {
            // performClick toggles the menu box and so fires its checked listener, making the
            // whole talk layout act as that box.
            mTalkCheckBox.performClick();
        }
    }

    /**
     * Copies each AAC frame into the shared direct buffer, flips it for reading, sends it and
     * clears it for the next frame. A frame must fit in minBufferSize bytes, or put throws
     * BufferOverflowException.
     */
    private AacEncoder.AacFrameListener aacFrameListener = new AacEncoder.AacFrameListener() {
        @Override
        public void onAacFrame(byte[] aacData) {
            audioByteBuffer.put(aacData);
            audioByteBuffer.flip();
            SessionManager.getInstance().sendAudio(audioByteBuffer);
            audioByteBuffer.clear();
        }
    };

    private Runnable createRecordTask() {
        return this::readAudioLoop;
    }

    // Reads microphone data while recording is active; only encodes while talking
    private void readAudioLoop() {
        // Allocated on the loop thread before the first encode, so the frame listener always finds
        // it set.
        audioByteBuffer = ByteBuffer.allocateDirect(minBufferSize);
        byte[] audioBuffer = new byte[minBufferSize];
        // The loop keeps its own reference: stopRecording clears the field from the UI thread.
        AudioRecord recorder = audioRecord;
        int readSize;
        while (recording) {
            if (this.mTalk) {
                // A blocking read fills up to minBufferSize bytes; when not talking, the
                // microphone is not read and the thread checks again every 100 ms.
                readSize = recorder.read(audioBuffer, 0, minBufferSize);
                // The two error codes skip encoding; the whole array is handed to the encoder
                // otherwise.
                if (readSize != AudioRecord.ERROR_INVALID_OPERATION && readSize != AudioRecord.ERROR_BAD_VALUE) {
                    aacEncoder.encode(audioBuffer);
                }
            } else {
                SystemClock.sleep(100);
            }
        }
    }

    private void startRecording() {
        // Guarded by recording so repeated onResume calls never start a second loop, because onPause
        // does not stop recording. Without RECORD_AUDIO it returns silently, and a later onResume
        // tries again.
        if (recording || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // Sizes the buffer for 44.1 kHz stereo 16-bit PCM, where one frame is 4 bytes; a
            // 7104-byte minimum, for instance, holds 1776 frames, about 40 ms.
            minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(44100)
                    .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                    .build();
            audioRecord = new AudioRecord.Builder()
                    .setAudioFormat(audioFormat)
                    .setBufferSizeInBytes(minBufferSize)
                    .build();
            aacEncoder = new AacEncoder(44100, aacFrameListener);
            audioRecord.startRecording();
            // The flag is set before the task is submitted so the loop's first check of recording
            // does not end it at once.
            recording = true;
            recordTask = createRecordTask();
            mThreadPoolManager.execute(recordTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the flag first ends the loop on its next check; the field is then nulled, while the
     * loop still holds its own reference.
     */
    private void stopRecording() {
        recording = false;
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord = null;
        }
    }
}
