// Stand-in for the Flutter camera plug-in (not served by any registry): turns a point on the preview into a
// metering rectangle on the sensor.
package io.flutter.plugins.camera;

import android.hardware.camera2.params.MeteringRectangle;
import android.util.Size;

import io.flutter.embedding.engine.systemchannels.PlatformChannel.DeviceOrientation;

public final class CameraRegionUtils {
    private CameraRegionUtils() {
    }

    /**
     * x and y (0..1) are on the preview as the device is held; boundaries are the sensor's size, whose frame
     * stands upright with the device in LANDSCAPE_LEFT. The rectangle is a tenth of each side, centred on the
     * point and moved inside the boundaries.
     */
    public static MeteringRectangle convertPointToMeteringRectangle(
            Size boundaries, double x, double y, DeviceOrientation orientation) {
        double sensorX = x, sensorY = y;
        switch (orientation) {
            case PORTRAIT_UP: sensorX = y; sensorY = 1 - x; break;
            case PORTRAIT_DOWN: sensorX = 1 - y; sensorY = x; break;
            case LANDSCAPE_RIGHT: sensorX = 1 - x; sensorY = 1 - y; break;
            default: break;
        }
        int width = boundaries.getWidth(), height = boundaries.getHeight();
        int rectWidth = Math.max(1, width / 10), rectHeight = Math.max(1, height / 10);
        int left = clamp((int) Math.round(sensorX * (width - 1)) - rectWidth / 2, width - rectWidth);
        int top = clamp((int) Math.round(sensorY * (height - 1)) - rectHeight / 2, height - rectHeight);
        return new MeteringRectangle(left, top, rectWidth, rectHeight, MeteringRectangle.METERING_WEIGHT_MAX);
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }
}
