package cn.synenia.jkf.screenshare.phone.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.nio.ByteBuffer;

import app.screenrecord.ScreenRecorder;
import app.usbaccessory.UsbAccessoryConnection;
import capture.CaptureCallback;
import cn.synenia.jkf.screenshare.phone.R;
import session.SessionManager;

/**
 * The mirror: a foreground service (type mediaProjection) that encodes the projected screen and sends
 * each encoded buffer to the box as 0x2002, over the session, or over the USB accessory in remote mode.
 */
public class ScreenService extends Service {
    private static final String TAG = "ScreenService";
    private static final String CHANNEL = "screen";

    private final ScreenServiceBinder binder = new ScreenServiceBinder(this);
    private ScreenRecorder recorder;
    private CaptureCallback captureCallback;
    private volatile boolean remoteMode;

    public static class ScreenServiceBinder extends Binder {
        private final ScreenService service;

        ScreenServiceBinder(ScreenService service) {
            this.service = service;
        }

        public ScreenService getService() {
            return service;
        }

        public void updateQuality(int width, int height, int quality, int mode) {
            service.updateQuality(width, height, quality, mode);
        }
    }

    private final ScreenRecorder.RecorderCallback recorderCallback = new ScreenRecorder.RecorderCallback() {
        @Override
        public void onEncodedData(ByteBuffer data, int size) {
            if (remoteMode) {
                UsbAccessoryConnection.getInstance(ScreenService.this).sendVideo(data);
            } else {
                SessionManager.getInstance().sendVideo(data);
            }
        }

        @Override
        public void onError() {
            CaptureCallback callback = captureCallback;
            stopScreen();
            if (callback != null) {
                callback.onFinish();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_share)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.mirror_in_progress))
                .build();
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        return START_NOT_STICKY;
    }

    /**
     * Width and height cap the video size, quality is VideoConfig's level and mode its orientation
     * (2: landscape).
     */
    public synchronized void startScreen(MediaProjectionManager manager, int resultCode, Intent data,
                                         CaptureCallback callback, int width, int height, int quality, int mode) {
        if (recorder != null) {
            return;
        }
        captureCallback = callback;
        MediaProjection projection = manager.getMediaProjection(resultCode, data);
        recorder = new ScreenRecorder(this, projection, recorderCallback);
        recorder.getConfig().configure(width, height, quality, 0, mode);
        Log.d(TAG, "startScreen " + recorder.getConfig().videoWidth + "x" + recorder.getConfig().videoHeight);
        recorder.startEncoderNoVirtualDisplay();
        // A failed start has already ended capture through onError.
        if (recorder != null) {
            callback.onCaptureStarted();
        }
    }

    /**
     * Ends capture and the service itself.
     */
    public synchronized void stopScreen() {
        if (recorder != null) {
            recorder.stopEncoder(true);
            recorder = null;
        }
        captureCallback = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    synchronized void updateQuality(int width, int height, int quality, int mode) {
        if (recorder != null) {
            recorder.stopEncoder(false);
            recorder.getConfig().configure(width, height, quality, 0, mode);
            recorder.startEncoderNoVirtualDisplay();
        }
    }

    public void setRemoteMode(boolean remoteMode) {
        this.remoteMode = remoteMode;
    }

    public boolean isScreening() {
        return recorder != null;
    }
}
