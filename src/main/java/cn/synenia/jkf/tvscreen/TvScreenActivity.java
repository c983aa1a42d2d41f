/*
 * Shows a remote device's screen stream full screen and sends this side's touches, key presses and
 * mode changes back over the shared SessionManager connection. screenListener is registered with
 * the session server in onCreate. Its callbacks size the SurfaceView to the video's aspect ratio,
 * create and feed a VideoDecoder on that surface, and write audio to audioTrack. Touch and key
 * events are packed into big-endian int payloads and sent as numbered messages on the
 * ThreadPoolManager executor, so callers never block on the send. Lifecycle order matters: onStart
 * sends message 8 (after a possible one-second wait), onStop sends message 9 and releases the
 * decoder, and decoding can only start once surfaceCreated has stored a valid holder.
 */
package cn.synenia.jkf.tvscreen;

import session.ScreenCallback;
import session.SessionManager;

import floatwindow.FloatingViewTouchListener;
import floatwindow.OverlayManager;
import floatwindow.VideoDecoder;

import app.device.DeviceInfo;

import app.attrs.LayoutIds;
import app.attrs.StringIds;
import app.attrs.ViewIds;
import app.utils.AppConfig;
import app.utils.ByteUtils;
import app.utils.NalUtils;
import app.utils.ThreadPoolManager;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;

import cn.synenia.jkf.screenshare.phone.ScreenshotActivity;
import cn.synenia.jkf.screenshare.phone.dialog.TipDialog;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TvScreenActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    /**
     * Static, so every instance of this activity shares it; it serializes updateScreenSize on the
     * UI thread with decoder creation and sizing in onVideoSizeChanged.
     */
    private static final Lock decodeLock = new ReentrantLock();
    /**
     * Static, so it survives across instances; onCreate and sendSessionStop set it, and
     * onStartDelay measures from it. A start 20 to 1000 ms after the last stop or create waits one
     * extra second.
     */
    private static long startTimeMillis = 0;
    private View exitView, volumeUpView, volumeDownView, refreshView, screenshotView;
    private VideoDecoder videoDecoder;
    private OverlayManager overlayManager;
    private int targetWidth, targetHeight;
    /**
     * Stays false until a frame passes NalUtils.isSpsOrIdr, and each video size change resets it
     * to false. While false, onVideoData drops frames.
     */
    private boolean hasKeyFrame;
    /**
     * Used only when AppConfig.isHarmonyOs() is true: after the keyframe, frames are filtered
     * until this reaches 1.
     */
    private int frameCount;
    /**
     * Timestamp of the last resend request (message 18), which limits those requests to one per
     * 5000 ms.
     */
    private long lastResendTime;
    private SurfaceView tvScreenSurface;
    private ImageButton menuToggleButton;
    private Group menuGroup;
    private ImageButton defaultModeButton, secondModeButton, thirdModeButton;
    private FrameLayout touchOverlay;
    private SurfaceHolder surfaceHolder;
    /**
     * Defaults give a 16:9 ratio for layout until onVideoSizeChanged reports the real size.
     */
    private int videoWidth = 1280, videoHeight = 720;
    private SessionManager connection;
    /**
     * Read from the intent in onCreate; it controls menu visibility and whether updateScreenSize
     * sends the resolution.
     */
    private boolean uinputEnabled = false;
    private ThreadPoolManager taskExecutor;
    private AudioTrack audioTrack;
    /**
     * Chooses which set of message codes touches use, and whether strokes are drawn on
     * overlayManager.
     */
    private boolean touchModeActive = false;
    /**
     * When true, onDisconnected does not call finish(). Launching the screenshot screen and
     * onDestroy set it; onStartDelay clears it.
     */
    private boolean finishing = false;
    /**
     * Set in onStop and cleared in onStart. It stops a late onStartDelay from sending message 8
     * after the activity has stopped.
     */
    private boolean stopped = false;
    /**
     * Starts from the intent and is then updated by onSpeakerChanged; while false, touchListener
     * consumes every touch without sending it.
     */
    private boolean speakerEnabled = false;
    private Handler handler = new Handler();
    /**
     * Receives stream events from the session server between onCreate and exit or onDestroy, where
     * it is unregistered by setting null.
     */
    private ScreenCallback screenListener =
            new ScreenCallback() {
                /**
                 * Updates the screen size parameters while holding the decode lock.
                 */
                private void updateSizeLocked() {
                    // Holding the lock keeps targetWidth and targetHeight from changing while
                    // onVideoSizeChanged is configuring the decoder.
                    decodeLock.lock();
                    try {
                        updateScreenSize();
                        if (!connection.isConnected()) {
                            return;
                        }
                    } finally {
                        decodeLock.unlock();
                    }
                }

                /**
                 * Sends the target width and height bytes to the connection.
                 */
                private void sendSizeBytes() {
                    // Same 8-byte layout as sendResolution: target width at byte offset 0 and
                    // target height at offset 4.
                    byte[] data = new byte[8];
                    ByteUtils.writeBigEndianInt(targetWidth, data, 0);
                    ByteUtils.writeBigEndianInt(targetHeight, data, 4);
                    connection.sendMessage(16391,
                            data,
                            0,
                            data.length);
                }

                /**
                 * Shows an error dialog based on the provided reason code.
                 *
                 * @param reason The reason code for the error.
                 */
                private void showErrorDialog(int reason) {
                    TipDialog dialog = new TipDialog(TvScreenActivity.this);
                    // Reason 1 gets its own message; any other reason gets the generic error text.
                    if (reason != 1) {
                        dialog.setContent(getString(StringIds.errorMessage));
                    } else {
                        dialog.setContent(getString(StringIds.errorMessageCodeOne));
                    }
                    dialog.setButtonText(getString(StringIds.confirmButton));
                    // The dialog cannot be closed with back or an outside touch, and both listener
                    // callbacks finish the activity, so any exit from it closes the screen.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setListener(new TipDialog.TipListener() {
                        @Override
                        public void onConfirm() {
                            finish();
                        }

                        @Override
                        public void cancel() {
                            finish();
                        }
                    });
                    dialog.show();
                }

                @Override
                public void onAudioData(long clientId, ByteBuffer data, int length) {
                    // Audio that arrives while the track is missing or not playing is dropped.
                    // data.array() needs a heap buffer with an accessible backing array, and the
                    // write starts at index 0 of that array.
                    if (audioTrack != null
                            && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        audioTrack.write(data.array(), 0, length);
                    }
                }

                @Override
                public void onVideoSizeChanged(long clientId, int width, int height) {
                    // Stored before anything else so updateScreenSize and the decoder both use the
                    // new dimensions.
                    videoWidth = width;
                    videoHeight = height;
                    // Blocks the calling thread, checking every 10 ms, until surfaceCreated has
                    // stored a valid holder. It gives up if the connection drops meanwhile.
                    while (surfaceHolder == null || !surfaceHolder.getSurface().isValid()) {
                        SystemClock.sleep(10);
                        if (!connection.isConnected()) {
                            return;
                        }
                    }
                    // Checks again because surfaceDestroyed can clear the holder between the
                    // loop's last check and here.
                    if (surfaceHolder == null || !surfaceHolder.getSurface().isValid()) {
                        return;
                    }
                    // The size is computed on the UI thread. The fixed 200 ms sleep is the only
                    // ordering between that update and starting the decoder below.
                    runOnUiThread(() -> updateSizeLocked());
                    SystemClock.sleep(200);
                    if (!connection.isConnected()) {
                        return;
                    }
                    decodeLock.lock();
                    try {
                        // The decoder is created once and bound to the current surface.
                        // releaseDecoder sets it to null, so the next size change after a stop
                        // builds a fresh one.
                        if (videoDecoder == null) {
                            videoDecoder = new VideoDecoder();
                            videoDecoder.setSurface(surfaceHolder.getSurface());
                        }
                        videoDecoder.setSize(videoWidth, videoHeight);
                        // Resetting these makes the stream wait for a keyframe again at the new
                        // size. Only then is the connection told that video is ready.
                        hasKeyFrame = false;
                        frameCount = 0;
                        videoDecoder.start();
                        connection.setVideoReady(true);
                    } finally {
                        decodeLock.unlock();
                    }
                }

                @Override
                public void onDisconnected() {
                    if (!finishing) {
                        finish();
                    }
                }

                @Override
                public void onSpeakerChanged(boolean enabled) {
                    speakerEnabled = enabled;
                    if (enabled && uinputEnabled) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                defaultModeButton.setSelected(true);
                                secondModeButton.setSelected(false);
                                thirdModeButton.setSelected(false);
                                menuGroup.setVisibility(View.VISIBLE);
                                menuToggleButton.setVisibility(View.VISIBLE);
                            }
                        });
                        taskExecutor.execute(() -> sendSizeBytes());
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                menuGroup.setVisibility(View.GONE);
                                menuToggleButton.setVisibility(View.GONE);
                                setTouchMode(false);
                            }
                        });
                    }
                }

                @Override
                public void onVideoData(long clientId, ByteBuffer data, int length) {
                    // The frame is copied out only to inspect its NAL type. Resetting the position
                    // to 0 lets queueInput read the whole buffer. Non-key frames are dropped, and
                    // a resend is requested at most once per 5000 ms: bad frames at 0, 1000 and
                    // 6000 ms send message 18 at 0 and 6000 only, since lastResendTime starts at
                    // 0.
                    if (!hasKeyFrame) {
                        data.position(0);
                        byte[] frameData = new byte[length];
                        data.get(frameData);
                        data.position(0);
                        if (!NalUtils.isSpsOrIdr(frameData, length)) {
                            Log.d("TvScreen", "bad data, need resend! length: " + length);
                            if (System.currentTimeMillis() - lastResendTime < 5000) {
                                Log.d("TvScreen", "resend wait!");
                                return;
                            }
                            lastResendTime = System.currentTimeMillis();
                            connection.sendMessage(18,
                                    null,
                                    0,
                                    0);
                            return;
                        }
                        // On HarmonyOS the keyframe is queued here and the method returns, so the
                        // frameCount filter below cannot drop it.
                        if (AppConfig.isHarmonyOs()) {
                            videoDecoder.queueInput(data, 0, length);
                            hasKeyFrame = true;
                            return;
                        }
                        hasKeyFrame = true;
                    }

                    // On HarmonyOS, after the keyframe, frames are dropped until one SEI or IDR
                    // frame is queued. frameCount then becomes 1 and later frames take the normal
                    // path.
                    if (AppConfig.isHarmonyOs() && frameCount < 1) {
                        data.position(0);
                        byte[] frameData = new byte[length];
                        data.get(frameData);
                        data.position(0);
                        if (NalUtils.isSeiFrame(frameData, length) || NalUtils.isIdrFrame(frameData, length)) {
                            frameCount++;
                            videoDecoder.queueInput(data,
                                    0,
                                    length);
                        }
                        return;
                    }

                    // Null check because onStop's releaseDecoder can clear the decoder while
                    // frames are still arriving.
                    if (videoDecoder != null) {
                        videoDecoder.queueInput(data,
                                0,
                                length);
                    }
                }

                @Override
                public void onError(int reason) {
                    // Callbacks may arrive off the UI thread, so the dialog is built and shown on
                    // it.
                    runOnUiThread(() -> showErrorDialog(reason));
                }
            };
    private View.OnTouchListener touchListener =
            new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Returning true still consumes the gesture, so the surface gets no default
                    // touch handling while forwarding is off.
                    if (!speakerEnabled) {
                        return true;
                    }
                    int pointerIndex = event.getActionIndex();
                    int maskedAction = event.getActionMasked();
                    // Uinput touch mode uses its own range of command codes
                    switch (maskedAction) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // Called on every down so the current touch mode is applied again
                            // before the event is sent.
                            refreshTouchMode();
                            final int downType =
                                    touchModeActive
                                            ? 28674
                                            : 16392;
                            if (touchModeActive) {
                                // Coordinates are raw view pixels cast to int, with no scaling to
                                // the video size.
                                overlayManager.startStroke(
                                        (int) event.getX(pointerIndex),
                                        (int) event.getY(pointerIndex),
                                        event.getPointerId(pointerIndex));
                            }
                            sendTouch(
                                    downType,
                                    (int) event.getX(pointerIndex),
                                    (int) event.getY(pointerIndex),
                                    pointerIndex,
                                    event.getPointerId(pointerIndex));
                            break;
                        case MotionEvent.ACTION_MOVE:
                            int moveType =
                                    touchModeActive
                                            ? 28675
                                            : 16393;
                            // A move event carries every active pointer, so each pointer is sent
                            // with its own index i and id.
                            for (int i = 0; i < event.getPointerCount(); ++i) {
                                if (touchModeActive) {
                                    overlayManager.continueStroke(
                                            (int) event.getX(i), (int) event.getY(i), event.getPointerId(i));
                                }
                                sendTouch(
                                        moveType,
                                        (int) event.getX(i),
                                        (int) event.getY(i),
                                        i,
                                        event.getPointerId(i));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            int upType =
                                    touchModeActive
                                            ? 28676
                                            : 16394;
                            if (touchModeActive) {
                                overlayManager.endStroke(event.getPointerId(pointerIndex));
                            }
                            // Up events send 0,0 because only the pointer index and id identify
                            // what was lifted.
                            sendTouch(upType, 0, 0, pointerIndex, event.getPointerId(pointerIndex));
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            // Cancel reuses the up codes and sends one for every pointer still in
                            // the event.
                            int cancelType =
                                    touchModeActive
                                            ? 28676
                                            : 16394;
                            for (int i = 0; i < event.getPointerCount(); ++i) {
                                if (touchModeActive) {
                                    overlayManager.endStroke(event.getPointerId(i));
                                }
                                sendTouch(cancelType, 0, 0, i, event.getPointerId(i));
                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            };

    /**
     * Stops, flushes and releases the track, then sets it to null so onAudioData skips writes
     * afterwards.
     */
    private void releaseAudioTrack() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * Every control routes to onControlClick, which tells them apart by view id.
     */
    private void bindViews(View view) {
        tvScreenSurface = view.findViewById(ViewIds.tvScreenSurface);
        menuToggleButton = view.findViewById(ViewIds.menuToggle);
        menuGroup = view.findViewById(ViewIds.menuGroup);
        defaultModeButton = view.findViewById(ViewIds.defaultMode);
        secondModeButton = view.findViewById(ViewIds.secondMode);
        thirdModeButton = view.findViewById(ViewIds.thirdMode);
        touchOverlay = view.findViewById(ViewIds.touchOverlay);
        exitView = view.findViewById(ViewIds.exit);
        volumeUpView = view.findViewById(ViewIds.volumeUp);
        volumeDownView = view.findViewById(ViewIds.volumeDown);
        refreshView = view.findViewById(ViewIds.refresh);
        screenshotView = view.findViewById(ViewIds.screenshot);
        exitView.setOnClickListener(view1 -> onControlClick(view1));
        menuToggleButton.setOnClickListener(view1 -> onControlClick(view1));
        volumeUpView.setOnClickListener(view1 -> onControlClick(view1));
        volumeDownView.setOnClickListener(view1 -> onControlClick(view1));
        defaultModeButton.setOnClickListener(view1 -> onControlClick(view1));
        secondModeButton.setOnClickListener(view1 -> onControlClick(view1));
        thirdModeButton.setOnClickListener(view1 -> onControlClick(view1));
        refreshView.setOnClickListener(view1 -> onControlClick(view1));
        screenshotView.setOnClickListener(view1 -> onControlClick(view1));
    }

    /**
     * Called from mode buttons, lifecycle methods and callbacks. Each call reinstalls the
     * surface's touch listener, sends a 4-byte flag (1 or 0) as message 28672 on the executor, and
     * shows or removes the overlay.
     */
    private void setTouchMode(boolean enabled) {
        // With the second mode selected, touches go to a FloatingViewTouchListener on touchOverlay
        // instead of being sent to the remote side.
        if (secondModeButton.isSelected()) {
            tvScreenSurface.setOnTouchListener(new FloatingViewTouchListener(touchOverlay));
        } else {
            tvScreenSurface.setOnTouchListener(touchListener);
        }
        touchModeActive = enabled;
        final byte[] data = new byte[4];
        ByteUtils.writeBigEndianInt(enabled ? 1 : 0, data, 0);
        taskExecutor.execute(() -> sendBytes(data));
        if (enabled) {
            overlayManager.show();
        } else {
            overlayManager.remove();
        }
    }

    /**
     * Calls setTouchMode again when the selected button does not match the current flag. For
     * example, with the second mode selected and touchModeActive false, every down resends flag 0
     * and reinstalls the listener.
     */
    private void refreshTouchMode() {
        if (touchModeActive) {
            if (!thirdModeButton.isSelected()) {
                setTouchMode(true);
            }
        } else {
            if (!defaultModeButton.isSelected()) {
                setTouchMode(false);
            }
        }
    }

    /**
     * Releases audio as well, so one call tears down all playback.
     */
    private void releaseDecoder() {
        if (videoDecoder != null) {
            videoDecoder.stop();
            videoDecoder = null;
        }
        releaseAudioTrack();
    }

    /**
     * The mode menu is shown only when both uinputEnabled and speakerEnabled are true. Adding the
     * callback is what makes surfaceCreated store the holder.
     */
    private void initViews() {
        if (!uinputEnabled || !speakerEnabled) {
            menuGroup.setVisibility(View.GONE);
            menuToggleButton.setVisibility(View.GONE);
        }
        defaultModeButton.setSelected(true);
        secondModeButton.setSelected(false);
        thirdModeButton.setSelected(false);
        tvScreenSurface.getHolder().addCallback(this);
        tvScreenSurface.setOnTouchListener(touchListener);
    }

    /**
     * Always uses message 28672; only setTouchMode's flag payload goes through here.
     */
    private void sendBytes(byte[] data) {
        connection.sendMessage(28672, data, 0, data.length);
    }

    private void sendResolution() {
        byte[] data = new byte[8];
        ByteUtils.writeBigEndianInt(targetWidth, data, 0);
        ByteUtils.writeBigEndianInt(targetHeight, data, 4);
        connection.sendMessage(16391, data, 0, data.length);
    }

    /**
     * Runs on the executor. It sleeps a full 1000 ms, not the remaining time, only when 20 < delay
     * < 1000. Example: delay 5 or 1500 means no wait; delay 300 means a 1000 ms wait before
     * message 8.
     */
    private void onStartDelay() {
        try {
            long delay = System.currentTimeMillis() - startTimeMillis;
            Log.d("TvScreen", "t: " + delay);
            if (delay > 20 && delay < 1000) {
                Thread.sleep(1000);
            }
            finishing = false;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // If onStop ran during the wait, the start message is skipped.
        if (!stopped) {
            connection.sendMessage(8, null, 0, 0);
        }
    }

    private void sendSessionStop() {
        // The time is recorded before message 9 so the next onStartDelay measures from this stop.
        startTimeMillis = System.currentTimeMillis();
        connection.sendMessage(9, null, 0, 0);
    }

    private void sendCommandEnd() {
        connection.sendMessage(28673, null, 0, 0);
    }

    private void sendKeyCode(int keyCode) {
        final byte[] data = new byte[4];
        ByteUtils.writeBigEndianInt(keyCode, data, 0);
        connection.sendMessage(16385, data, 0, 4);
    }

    /**
     * 16-byte payload: x, y, pointer index and pointer id at offsets 0, 4, 8 and 12. The type is
     * used as the message code.
     */
    private void sendTouchEvent(int x, int y, int pointerIndex, int pointerId, int type) {
        final byte[] data = new byte[16];
        ByteUtils.writeBigEndianInt(x, data, 0);
        ByteUtils.writeBigEndianInt(y, data, 4);
        ByteUtils.writeBigEndianInt(pointerIndex, data, 8);
        ByteUtils.writeBigEndianInt(pointerId, data, 12);
        connection.sendMessage(type, data, 0, data.length);
    }

    private void onControlClick(View view) {
        handler.removeCallbacksAndMessages(null);
        int viewId = view.getId();
        // Unregisters the listener and marks the device inactive before finishing; onDestroy does
        // the same again.
        if (viewId == ViewIds.exit) {
            connection.getServer().setTvScreenProcessor(null);
            DeviceInfo deviceClient = connection.getCurrentDevice();
            if (deviceClient != null) {
                deviceClient.setScreenActive(false);
            }
            finish();
            return;
        } else if (viewId == ViewIds.menuToggle) {
            ValueAnimator valueAnimator = null;
            // Hiding rotates the toggle from 0 to 180 degrees, and showing (from GONE or INVISIBLE)
            // rotates it back.
            if (menuGroup.getVisibility() == View.VISIBLE) {
                menuGroup.setVisibility(View.GONE);
                valueAnimator = ValueAnimator.ofFloat(0f, 180f);
            } else {
                menuGroup.setVisibility(View.VISIBLE);
                valueAnimator = ValueAnimator.ofFloat(180f, 0f);
            }
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    menuToggleButton.setRotation((Float) animation.getAnimatedValue());
                }
            });
            // The rotation runs on its own timing, while the menu's visibility has already
            // changed.
            valueAnimator.start();
            return;
        } else if (viewId == ViewIds.volumeUp) {
            sendKeyEvent(63236);
            return;
        } else if (viewId == ViewIds.volumeDown) {
            sendKeyEvent(63238);
            return;
        } else if (viewId == ViewIds.defaultMode) {
            // Default and third modes re-fit the surface before switching; the second mode keeps
            // the current layout.
            updateSurfaceLayout();
            defaultModeButton.setSelected(true);
            secondModeButton.setSelected(false);
            thirdModeButton.setSelected(false);
            setTouchMode(false);
            return;
        } else if (viewId == ViewIds.secondMode) {
            defaultModeButton.setSelected(false);
            secondModeButton.setSelected(true);
            thirdModeButton.setSelected(false);
            setTouchMode(false);
            return;
        } else if (viewId == ViewIds.thirdMode) {
            updateSurfaceLayout();
            defaultModeButton.setSelected(false);
            secondModeButton.setSelected(false);
            thirdModeButton.setSelected(true);
            setTouchMode(true);
            return;
        } else if (viewId == ViewIds.refresh) {
            // Clears the locally drawn strokes and sends message 28673 off the UI thread.
            overlayManager.clear();
            taskExecutor.execute(() -> sendCommandEnd());
            return;
        } else if (viewId == ViewIds.screenshot) {
            // Prevents a disconnect while the screenshot screen is open from finishing this
            // activity. onStartDelay clears it after returning.
            finishing = true;
            startActivity(new Intent(this, ScreenshotActivity.class));
            return;
        } else {
            return;
        }
    }

    /**
     * Fits the video's aspect ratio inside the display without changing targetWidth or
     * targetHeight. Screen 2400x1080 (ratio 2.22) with video 1280x720 (1.78) gives 1920x1080.
     * Screen 1080x2400 gives height 1080/1.78, truncated to 607.
     */
    private void updateSurfaceLayout() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;
        int targetW = widthPixels;
        int targetH = heightPixels;
        float videoRatio = (float) videoWidth / videoHeight;
        float screenRatio = (float) widthPixels / heightPixels;
        if (videoRatio > screenRatio) {
            targetH = (int) (widthPixels / videoRatio);
        } else {
            targetW = (int) (heightPixels * videoRatio);
        }
        Log.d(
                "TvScreen",
                "targetW: " + targetW + ", targetH: " + targetH + ", mSurfaceHolder: " + surfaceHolder +
                        ", tvScreenSurface: " + tvScreenSurface);
        // Before surfaceCreated nothing is resized, so the computed size is used only for the log
        // line.
        if (surfaceHolder != null) {
            tvScreenSurface.layout(0, 0, targetW, targetH);
            surfaceHolder.setFixedSize(targetW, targetH);
            overlayManager.setSize(targetW, targetH);
        }
    }

    private void sendKeyEvent(int keyCode) {
        taskExecutor.execute(() -> sendKeyCode(keyCode));
    }

    /**
     * Queued on the executor so the send happens off the thread that delivered the touch.
     */
    private void sendTouch(int type, int x, int y, int idx, int pointerId) {
        taskExecutor.execute(()-> sendTouchEvent(x, y, idx, pointerId,type));
    }

    /**
     * Updates the screen size based on the video dimensions and screen size. The target width and height are calculated
     * depending on the aspect ratio of the video and the screen.
     *
     * @see WindowManager#getDefaultDisplay()
     */
    public void updateScreenSize() {
        // Uses the same fit as updateSurfaceLayout but stores the result in targetWidth and
        // targetHeight, which sendResolution and sendSizeBytes read. It runs on the UI thread
        // under decodeLock through updateSizeLocked.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;
        targetWidth = widthPixels;
        targetHeight = heightPixels;
        float videoRatio = (float) videoWidth / videoHeight;
        float screenRatio = (float) widthPixels / heightPixels;
        if (videoRatio > screenRatio) {
            targetHeight = (int) (widthPixels / videoRatio);
        } else {
            targetWidth = (int) (heightPixels * videoRatio);
        }
        if (surfaceHolder != null) {
            surfaceHolder.setFixedSize(targetWidth, targetHeight);
            overlayManager.setSize(targetWidth, targetHeight);
            // The overlay is removed and shown again so it appears at the new size.
            if (touchModeActive) {
                overlayManager.remove();
                overlayManager.show();
            }
        }
        // The resolution is only sent when uinput input was enabled in the launch intent.
        if (uinputEnabled) {
            taskExecutor.execute(() -> sendResolution());
        }
    }

    /**
     * Initializes the activity, sets up the UI, and initializes necessary components.
     *
     * @param savedInstanceState Bundle that contains the data it most recently supplied in onSaveInstanceState.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityTvScreen);
        // Views are bound first because initViews and every mode change below use them.
        bindViews(getWindow().getDecorView());

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setAttributes(layoutParams);

        Intent intent = getIntent();
        // Both extras default to false when missing, which hides the mode menu and blocks touch
        // forwarding.
        uinputEnabled = intent.getBooleanExtra("intent_uinput", false);
        speakerEnabled = intent.getBooleanExtra("intent_speaker", false);

        taskExecutor = ThreadPoolManager.getInstance();

        connection = SessionManager.getInstance();
        // Requires a current device here, while exit and onDestroy check it for null.
        connection.getCurrentDevice().setScreenActive(true);
        connection.getServer().setTvScreenProcessor(screenListener);

        overlayManager = OverlayManager.getInstance(this);
        overlayManager.attach(this);
        initViews();
        // Set here so the onStart that follows a fresh create measures a tiny delay and does not
        // wait.
        startTimeMillis = System.currentTimeMillis();
    }

    /**
     * Detaches the screen processor and marks the device inactive before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Unregisters the listener so no stream callbacks reach the destroyed activity.
        connection.getServer().setTvScreenProcessor(null);
        DeviceInfo deviceClient = connection.getCurrentDevice();
        if (deviceClient != null) {
            deviceClient.setScreenActive(false);
        }
        // Set so a disconnect callback arriving during teardown does not call finish() again.
        finishing = true;
        super.onDestroy();
    }

    /**
     * Resets the mode selection and surface layout upon restarting the activity.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back, for example from the screenshot screen, always returns to the default mode
        // with the overlay removed.
        defaultModeButton.setSelected(true);
        secondModeButton.setSelected(false);
        thirdModeButton.setSelected(false);
        updateSurfaceLayout();
        setTouchMode(false);
    }

    /**
     * Resumes the activity, sets the touch listener for the appropriate UI element, and lets the window extend
     * beyond the screen limits.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Reinstalls the listener that matches the selected mode, since another screen may have
        // been active in between.
        if (secondModeButton.isSelected()) {
            tvScreenSurface.setOnTouchListener(new FloatingViewTouchListener(touchOverlay));
        } else {
            tvScreenSurface.setOnTouchListener(touchListener);
        }
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Starts the activity and schedules the start request to the connection.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Cleared before the task is queued so onStartDelay can send the start message.
        stopped = false;
        taskExecutor.execute(() -> {
            onStartDelay();
        });
    }

    /**
     * Stops the activity, releases resources, and performs cleanup tasks.
     */
    @Override
    protected void onStop() {
        // Set first so a pending onStartDelay does not send message 8. The decoder is released on
        // this thread while message 9 goes out on the executor.
        stopped = true;
        overlayManager.setSize(0, 0);
        overlayManager.remove();
        taskExecutor.execute(() -> sendSessionStop());
        releaseDecoder();
        super.onStop();
    }

    /**
     * Handles window focus changes, sets the touch mode accordingly, and modifies system UI visibility.
     *
     * @param hasFocus A boolean value indicating whether the activity has focus or not.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // On regaining focus the third mode shows its overlay again. Losing focus only removes
            // the overlay and leaves touchModeActive unchanged.
            if (thirdModeButton.isSelected()) {
                setTouchMode(true);
            }
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        } else {
            overlayManager.remove();
        }
    }

    /**
     * Called when a surface has been created and is about to be used for rendering.
     *
     * @param holder The SurfaceHolder object that holds the created surface.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Storing the holder lets a waiting onVideoSizeChanged continue and start the decoder.
        surfaceHolder = holder;
        updateSurfaceLayout();
    }

    /**
     * Called when a surface has been changed (for example, width, height, or format) and is still usable for rendering.
     *
     * @param holder The SurfaceHolder object that holds the surface that has changed.
     * @param format The new pixel format of the surface.
     * @param width  The new width of the surface.
     * @param height The new height of the surface.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Called when a surface is being destroyed and is no longer usable for rendering.
     *
     * @param holder The SurfaceHolder object that holds the surface that is about to be destroyed.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing it makes the next onVideoSizeChanged wait for a new surface, and
        // updateSurfaceLayout skips resizing.
        surfaceHolder = null;
    }
}
