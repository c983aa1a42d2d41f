/*
 * Robolectric tests of FocusPointFeature. Each test builds a fake camera through addCamera with a
 * chosen AF-region count and sets 4000x3000 boundaries. It then applies a focus point to a capture
 * request and reads back CONTROL_AF_REGIONS. One test follows the region for point (0, 0) as the
 * display rotates and once an orientation is locked. The other checks that cameras without AF
 * regions leave an earlier region untouched, and that a point with a null coordinate removes the
 * region.
 */
package app.camera.focus;

import static examples.CameraFocusExample.addCamera;
import static examples.CameraFocusExample.captureRequest;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Size;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.camera.features.Point;
import app.camera.orientation.OrientationProvider;
import io.flutter.embedding.engine.systemchannels.PlatformChannel.DeviceOrientation;
import io.flutter.plugins.camera.CameraProperties;

@RunWith(RobolectricTestRunner.class)
public class FocusPointFeatureTest {
    private Activity activity;
    private CameraManager cameraManager;
    private OrientationProvider orientation;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        orientation = new OrientationProvider(activity);
    }

    private FocusPointFeature feature(String cameraId, Integer afRegions) throws Exception {
        addCamera(cameraManager, cameraId, afRegions);
        FocusPointFeature focus = new FocusPointFeature(
                new CameraProperties(cameraManager.getCameraCharacteristics(cameraId)), orientation);
        // With these boundaries, the far corners expected below, 3600 and 2700, are the width and
        // height less 400 and 300.
        focus.setCameraBoundaries(new Size(4000, 3000));
        return focus;
    }

    /** Top-left corner of the AF region for the point (0, 0) with the display at rotation. */
    private int[] cornerRegion(FocusPointFeature focus, CaptureRequest.Builder request, int rotation) {
        // Rotation is changed on the Robolectric shadow of the default display. Each call reuses
        // the same request, so the region read back is the one this call just applied.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
        focus.setFocusPoint(new Point(0.0, 0.0));
        focus.apply(request);
        MeteringRectangle region = request.get(CaptureRequest.CONTROL_AF_REGIONS)[0];
        return new int[] {region.getX(), region.getY()};
    }

    @Test
    public void regionFollowsLockedElseDisplayOrientation() throws Exception {
        FocusPointFeature focus = feature("0", 1);
        CaptureRequest.Builder request = captureRequest(cameraManager, "0");
        // Point (0, 0) lands on a different corner for each rotation, moving through all four
        // corners of the 4000x3000 area as the display turns by 90 degrees.
        assertArrayEquals(new int[] {0, 2700}, cornerRegion(focus, request, Surface.ROTATION_0));
        assertArrayEquals(new int[] {0, 0}, cornerRegion(focus, request, Surface.ROTATION_90));
        assertArrayEquals(new int[] {3600, 0}, cornerRegion(focus, request, Surface.ROTATION_180));
        assertArrayEquals(new int[] {3600, 2700}, cornerRegion(focus, request, Surface.ROTATION_270));
        // A locked orientation takes precedence over the display: at rotation 0, LANDSCAPE_LEFT
        // gives (0, 0), the same corner that display rotation 90 gave.
        orientation.setLockedOrientation(DeviceOrientation.LANDSCAPE_LEFT);
        assertArrayEquals(new int[] {0, 0}, cornerRegion(focus, request, Surface.ROTATION_0));
    }

    @Test
    public void cameraWithoutAfRegionsGetsNone() throws Exception {
        // A region set before apply, which the feature must leave in place when the camera reports
        // no AF regions.
        MeteringRectangle[] earlier = {new MeteringRectangle(1, 2, 3, 4, 5)};
        // Both a count of 0 and a missing count are tried. The count also names the camera, giving
        // the ids "0" and "null" through String.valueOf.
        for (Integer afRegions : new Integer[] {0, null}) {
            String cameraId = String.valueOf(afRegions);
            FocusPointFeature focus = feature(cameraId, afRegions);
            CaptureRequest.Builder request = captureRequest(cameraManager, cameraId);
            request.set(CaptureRequest.CONTROL_AF_REGIONS, earlier);
            focus.setFocusPoint(new Point(0.5, 0.5));
            focus.apply(request);
            assertArrayEquals(earlier, request.get(CaptureRequest.CONTROL_AF_REGIONS));
        }
        // With AF regions, clearing the point clears the region.
        FocusPointFeature focus = feature("2", 2);
        CaptureRequest.Builder request = captureRequest(cameraManager, "2");
        focus.setFocusPoint(new Point(0.5, 0.5));
        focus.apply(request);
        // A null y alone is enough for the point to count as cleared, so apply sets the key to
        // null instead of keeping the region from the previous apply.
        focus.setFocusPoint(new Point(0.5, null));
        focus.apply(request);
        assertEquals(null, request.get(CaptureRequest.CONTROL_AF_REGIONS));
    }
}
