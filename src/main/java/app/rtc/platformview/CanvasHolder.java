package app.rtc.platformview;

import app.rtc.view.RtcVideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * The remote video views Dart has embedded: canvasView is the latest (the remote-control target),
 * canvasViews all that are shown (the monitoring targets).
 */
public class CanvasHolder {
    public static RtcVideoView canvasView;
    public static final List<RtcVideoView> canvasViews = new ArrayList<>();
}
