// Placeholder so that MainActivity compiles until issue 6 [mirror] brings the real file into the build;
// delete this file then (the build fails on the duplicate class as a reminder).
package cn.synenia.jkf.screenshare.phone.service;

import android.app.Service;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;

import capture.CaptureCallback;

public class ScreenService extends Service {
    public static class ScreenServiceBinder extends Binder {
        public ScreenService getService() {
            return null;
        }

        public void updateQuality(int width, int height, int quality, int mode) {
        }
    }

    public void startScreen(MediaProjectionManager manager, int resultCode, Intent data, CaptureCallback callback,
                            int width, int height, int quality, int mode) {
    }

    public void stopScreen() {
    }

    public void setRemoteMode(boolean remote) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
