package app.camera.orientation;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import io.flutter.embedding.engine.systemchannels.PlatformChannel.DeviceOrientation;

/**
 * The orientation the camera follows: the locked one, if set, else the device's.
 */
public class OrientationProvider {
    private final OrientationTracker orientationTracker;
    private DeviceOrientation lockedOrientation;

    public OrientationProvider(Context context) {
        orientationTracker = new OrientationTracker(context);
    }

    public DeviceOrientation getLockedOrientation() {
        return lockedOrientation;
    }

    /** Null unlocks. */
    public void setLockedOrientation(DeviceOrientation orientation) {
        lockedOrientation = orientation;
    }

    public OrientationTracker getOrientationTracker() {
        return orientationTracker;
    }

    /**
     * Reads the device's orientation from the display's rotation (a phone, portrait when not rotated).
     */
    public static class OrientationTracker {
        private final Context context;

        OrientationTracker(Context context) {
            this.context = context;
        }

        public DeviceOrientation getLastOrientation() {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            switch (windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: return DeviceOrientation.LANDSCAPE_LEFT;
                case Surface.ROTATION_180: return DeviceOrientation.PORTRAIT_DOWN;
                case Surface.ROTATION_270: return DeviceOrientation.LANDSCAPE_RIGHT;
                default: return DeviceOrientation.PORTRAIT_UP;
            }
        }
    }
}
