package app.camera.features;

import android.hardware.camera2.CaptureRequest;

import io.flutter.plugins.camera.CameraProperties;

/**
 * A camera setting that writes itself into each capture request.
 */
public abstract class CaptureFeature {
    protected final CameraProperties cameraProperties;

    protected CaptureFeature(CameraProperties cameraProperties) {
        this.cameraProperties = cameraProperties;
    }

    public abstract void apply(CaptureRequest.Builder requestBuilder);
}
