/*
 * Holds the rendering settings for one video view: a canvas, render mode, rotation, view type and
 * track, kept as plain fields with no drawing logic here. Integer settings are range-checked when
 * written and mapped to the RTC engine's enums when read, so callers pass raw numbers while the
 * engine gets typed values.
 */
package app.rtc.view;

import static com.ding.rtc.DingRtcEngine.DingRtcRenderMode.DingRtcRenderModeAuto;
import static com.ding.rtc.DingRtcEngine.DingRtcRotationMode.DingRtcRotationMode_0;
import static com.ding.rtc.DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera;

import android.content.Context;
import android.widget.FrameLayout;

import com.ding.rtc.DingRtcEngine;
import com.ding.rtc.DingRtcEngine.DingRtcRenderMode;
import com.ding.rtc.DingRtcEngine.DingRtcRotationMode;
import com.ding.rtc.DingRtcEngine.DingRtcVideoCanvas;
import com.ding.rtc.DingRtcEngine.DingRtcVideoTrack;

public class RtcVideoView extends FrameLayout {
    /**
     * local/remote audio/video stream canvas info.
     */
    private DingRtcVideoCanvas canvas;
    /**
     * the render mode value, 0 to 4
     */
    private int renderType = 0;
    /**
     * The rotation of the video.
     */
    private int rotationAngle = 0;

    /**
     * the type of render view, 0 or 1
     */
    private int renderViewType = 0;
    /**
     * Defaults to the camera track until setTrack replaces it.
     */
    private DingRtcVideoTrack track = DingRtcVideoTrackCamera;

    public RtcVideoView(Context context) {
        super(context);
    }

    public DingRtcVideoCanvas getCanvas() {
        return canvas;
    }

    /**
     * Scans the engine's render modes for one whose value equals renderType, and falls back to the
     * auto mode when none matches.
     */
    public DingRtcRenderMode getDingRtcRenderMode() {
        for (DingRtcRenderMode dingRtcRenderMode : DingRtcEngine.DingRtcRenderMode.values()) {
            if (dingRtcRenderMode.getValue() == renderType) {
                return dingRtcRenderMode;
            }
        }
        return DingRtcRenderModeAuto;
    }

    /**
     * Same lookup for rotation: with rotationAngle 90 it returns the constant whose value is 90,
     * and the zero-degree mode if no constant carries the stored angle.
     */
    public DingRtcRotationMode getDingRtcRotationMode() {
        for (DingRtcRotationMode dingRtcRotationMode : DingRtcEngine.DingRtcRotationMode.values()) {
            if (dingRtcRotationMode.getValue() == rotationAngle) {
                return dingRtcRotationMode;
            }
        }
        return DingRtcRotationMode_0;
    }

    public int getRenderType() {
        return renderType;
    }

    public int getRenderViewType() {
        return renderViewType;
    }

    public int getRotationAngle() {
        return rotationAngle;
    }

    public DingRtcVideoTrack getTrack() {
        return track;
    }

    public void setCanvas(DingRtcVideoCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Values outside 0 to 4 are ignored silently and the previous setting stays; setRenderType(7)
     * leaves renderType unchanged.
     */
    public void setRenderType(int renderType) {
        if (renderType == 0
                || renderType == 1
                || renderType == 2
                || renderType == 3
                || renderType == 4) {
            this.renderType = renderType;
        }
    }

    public void setRenderViewType(int renderViewType) {
        if (renderViewType == 0 || renderViewType == 1) {
            this.renderViewType = renderViewType;
        }
    }

    /**
     * Only right-angle values are accepted; setRotationAngle(45) is dropped and the old angle
     * stays.
     */
    public void setRotationAngle(int rotationAngle) {
        if (rotationAngle == 0
                || rotationAngle == 90
                || rotationAngle == 180
                || rotationAngle == 270) {
            this.rotationAngle = rotationAngle;
        }
    }

    public void setTrack(DingRtcVideoTrack track) {
        this.track = track;
    }
}
