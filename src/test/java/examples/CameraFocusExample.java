/*
 * Registers two fake cameras with Robolectric, one reporting a single auto-focus region and one
 * reporting none. Each camera is opened to get a preview request, and a FocusPointFeature is
 * applied to that request for two points under three orientation set-ups, printing the AF regions
 * the request then holds. It then serves a MethodChannel in process and calls it from the peer end
 * once per result bridge. addCamera must run for an id before getCameraCharacteristics and
 * captureRequest use it. One OrientationProvider is given to both features, so rotation and lock
 * changes made in the loop reach whichever camera is being tested.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import app.camera.features.Point;
import app.camera.focus.FocusPointFeature;
import app.camera.orientation.OrientationProvider;
import app.flutter.bridge.BoolResultCallback;
import app.flutter.bridge.BoolResultCallbackB;
import app.flutter.bridge.FocusResultCallbackA;
import app.flutter.bridge.FocusResultCallbackB;
import io.flutter.embedding.engine.systemchannels.PlatformChannel.DeviceOrientation;
import io.flutter.plugin.common.InProcessMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.camera.CameraProperties;

/**
 * The camera plug-in's part: a camera with and one without AF regions, focus points at the centre and a
 * corner in two orientations, the AF regions each capture request gets. Then a plug-in's method handler
 * answering Dart through the four result bridges.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraFocusExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // Camera 0 reports one AF region and camera 1 reports zero, so the two rounds of the outer
        // loop show the feature with regions available and without.
        addCamera(cameraManager, "0", 1);
        addCamera(cameraManager, "1", 0);
        OrientationProvider orientation = new OrientationProvider(activity);

        for (String cameraId : new String[] {"0", "1"}) {
            // A fresh feature per camera, built from that camera's characteristics, but the same
            // OrientationProvider, so camera 1 starts with the rotation and lock left by camera
            // 0's last pass until pass 0 sets them again.
            FocusPointFeature focus = new FocusPointFeature(
                    new CameraProperties(cameraManager.getCameraCharacteristics(cameraId)), orientation);
            CaptureRequest.Builder request = captureRequest(cameraManager, cameraId);
            // Set before the first setFocusPoint or apply for this camera, and kept for all six
            // point applications that follow.
            focus.setCameraBoundaries(new Size(4000, 3000));
            System.out.println("camera " + cameraId + " has AF regions: " + focus.hasAfRegions());
            // Display portrait, then landscape; last, Dart locks the capture orientation to portrait.
            for (int pass = 0; pass < 3; pass++) {
                // Pass 0 uses ROTATION_0 and passes 1 and 2 use ROTATION_90; only pass 2 sets a
                // lock, and passing null on the other passes clears the lock that camera 0's third
                // pass left behind.
                shadowOf(activity.getWindowManager().getDefaultDisplay())
                        .setRotation(pass == 0 ? Surface.ROTATION_0 : Surface.ROTATION_90);
                orientation.setLockedOrientation(pass == 2 ? DeviceOrientation.PORTRAIT_UP : null);
                // The centre (0.5, 0.5) and the corner (0.0, 0.0) are applied to the same builder,
                // so each printout reads CONTROL_AF_REGIONS as the latest apply left it.
                for (Point point : new Point[] {new Point(0.5, 0.5), new Point(0.0, 0.0)}) {
                    focus.setFocusPoint(point);
                    focus.apply(request);
                    // Arrays.toString prints "null" for a null array, so a request whose AF
                    // regions key was never set still produces a line.
                    System.out.println("  display " + orientation.getOrientationTracker().getLastOrientation()
                            + ", locked " + orientation.getLockedOrientation() + ": point (" + point.x + ", "
                            + point.y + ") -> AF regions "
                            + Arrays.toString(request.get(CaptureRequest.CONTROL_AF_REGIONS)));
                }
            }
        }

        InProcessMessenger messenger = new InProcessMessenger();
        // Calls from the Dart end arrive here, and each case hands the raw Result to a different
        // bridge class, so the printed reply comes from that bridge.
        new MethodChannel(messenger, "example/results").setMethodCallHandler((call, result) -> {
            // Unboxing to boolean and int throws NullPointerException if a call leaves either
            // argument out; every call below sends both, even to the bridges that use only one.
            boolean flag = call.argument("flag");
            int value = call.argument("value");
            switch (call.method) {
                case "bool": new BoolResultCallback(result).onResult(flag); break;
                case "boolB": new BoolResultCallbackB(result).onResult(flag); break;
                case "intA": new FocusResultCallbackA(result).onResult(value); break;
                case "intB": new FocusResultCallbackB(result).onResult(value); break;
                // Any other method name gets notImplemented, which reaches the caller's
                // notImplemented callback below.
                default: result.notImplemented();
            }
        });
        // The Dart end is the messenger's peer on the same channel name; a different name would
        // leave the handler above unreached.
        MethodChannel dart = new MethodChannel(messenger.peer(), "example/results");
        Map<String, Object> args = new HashMap<>();
        args.put("flag", true);
        args.put("value", 42);
        // One call per case; method is the loop variable, captured by the anonymous Result so each
        // printed line names its call.
        for (String method : new String[] {"bool", "boolB", "intA", "intB"}) {
            dart.invokeMethod(method, args, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    System.out.println("Dart " + method + " -> " + result);
                }

                @Override
                public void error(String code, String message, Object details) {
                    System.out.println("Dart " + method + " -> error " + code);
                }

                @Override
                public void notImplemented() {
                    System.out.println("Dart " + method + " -> not implemented");
                }
            });
        }
    }

    /** Adds a camera that takes afRegions auto-focus regions, or doesn't say with null. */
    public static void addCamera(CameraManager cameraManager, String id, Integer afRegions) {
        // Characteristics start empty, and CONTROL_MAX_REGIONS_AF is set only when afRegions is
        // non-null, so null leaves the key absent rather than zero.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        if (afRegions != null) {
            ((ShadowCameraCharacteristics) Shadow.extract(characteristics))
                    .set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, afRegions);
        }
        // Registering under id is what lets getCameraCharacteristics and openCamera find this
        // camera later.
        shadowOf(cameraManager).addCamera(id, characteristics);
    }

    /** Opens the camera and makes a preview request, as the camera plug-in does before applying features. */
    public static CaptureRequest.Builder captureRequest(CameraManager cameraManager, String id) throws Exception {
        // A one-element array gives the callback somewhere to write, since an anonymous class can
        // capture only effectively final locals.
        CameraDevice[] opened = new CameraDevice[1];
        cameraManager.openCamera(id, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                opened[0] = camera;
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
            }

            // Errors and disconnects are ignored, which leaves opened[0] null and makes the return
            // line throw NullPointerException.
            @Override
            public void onError(CameraDevice camera, int error) {
            }
        }, new Handler(Looper.getMainLooper()));
        // The open callback is posted to the main looper's handler, so it has not run until the
        // looper is idled; without this, opened[0] is still null on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        return opened[0].createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
    }
}
