package app.camera.focus;

import app.camera.features.CaptureFeature;

import app.camera.features.Point;

import app.camera.orientation.OrientationProvider;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Size;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugins.camera.CameraProperties;
import io.flutter.plugins.camera.CameraRegionUtils;

/**
 * Controls the auto-focus metering region derived from a focus point on the camera's frame.
 */
public class FocusPointFeature extends CaptureFeature {
    private Size cameraBoundaries;
    private MeteringRectangle meteringRectangle;
    private final OrientationProvider sensorOrientationFeature;
    private Point focusPoint;

    /**
     * Creates a new instance of the {@link FocusPointFeature}.
     *
     * @param cameraProperties Collection of characteristics for the current camera device.
     * @param sensorOrientationFeature Source of the orientation used to map the focus point.
     */
    public FocusPointFeature(CameraProperties cameraProperties, OrientationProvider sensorOrientationFeature) {
        super(cameraProperties);
        this.sensorOrientationFeature = sensorOrientationFeature;
    }

    /**
     * Requires cameraBoundaries, so calling setFocusPoint before setCameraBoundaries throws
     * AssertionError.
     */
    private void updateMeteringRegion() {
        if (cameraBoundaries == null) {
            throw new AssertionError(
                    "The cameraBoundaries should be set (using `FocusPointFeature.setCameraBoundaries(Size)`) before updating the focus point.");
        }
        // A cleared focus point clears the region. When regions are supported, apply() then sets
        // CONTROL_AF_REGIONS to null.
        if (focusPoint == null) {
            meteringRectangle = null;
            return;
        }

        // A locked orientation takes precedence; the last tracked orientation is used only when
        // none is locked.
        PlatformChannel.DeviceOrientation lastOrientation = sensorOrientationFeature.getLockedOrientation();
        if (lastOrientation == null) {
            lastOrientation = sensorOrientationFeature.getOrientationTracker().getLastOrientation();
        }

        meteringRectangle = CameraRegionUtils.convertPointToMeteringRectangle(cameraBoundaries, focusPoint.x, focusPoint.y, lastOrientation);
    }

    @Override
    public void apply(CaptureRequest.Builder requestBuilder) {
        // Leaves CONTROL_AF_REGIONS untouched on cameras without AF regions.
        if (!hasAfRegions()) {
            return;
        }

        requestBuilder.set(
                CaptureRequest.CONTROL_AF_REGIONS,
                meteringRectangle == null ? null : new MeteringRectangle[] {meteringRectangle});
    }

    /**
     * @return Whether the camera supports at least one auto-focus metering region.
     */
    public boolean hasAfRegions() {
        Integer maxAfRegions = cameraProperties.getControlMaxRegionsAutoFocus();
        // A null or zero count both mean unsupported.
        return maxAfRegions != null && maxAfRegions > 0;
    }

    /**
     * Sets the size of camera's viewport.
     *
     * @param cameraBoundaries Maximum dimensions used by the camera.
     */
    public void setCameraBoundaries(Size cameraBoundaries) {
        this.cameraBoundaries = cameraBoundaries;
        // Recomputes right away, so an existing focus point is remapped to the new size.
        updateMeteringRegion();
    }

    /**
     * Sets the focus point; a point missing either coordinate clears it.
     *
     * @param newFocusPoint The new focus point.
     */
    public void setFocusPoint(Point newFocusPoint) {
        focusPoint =
                newFocusPoint == null || newFocusPoint.x == null || newFocusPoint.y == null
                        ? null
                        : newFocusPoint;

        updateMeteringRegion();
    }
}
