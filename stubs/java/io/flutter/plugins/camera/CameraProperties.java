// Stand-in for the Flutter camera plug-in (not served by any registry): the characteristics of the camera in
// use, with only what the project's features read.
package io.flutter.plugins.camera;

import android.hardware.camera2.CameraCharacteristics;

public class CameraProperties {
    private final CameraCharacteristics characteristics;

    public CameraProperties(CameraCharacteristics characteristics) {
        this.characteristics = characteristics;
    }

    /** How many auto-focus metering regions the camera takes; null when it doesn't say. */
    public Integer getControlMaxRegionsAutoFocus() {
        return characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
    }
}
