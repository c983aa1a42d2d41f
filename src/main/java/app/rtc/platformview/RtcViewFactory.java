package app.rtc.platformview;

import android.content.Context;
import android.view.View;

import app.rtc.view.RtcVideoView;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Makes the "krtc_view" platform views: an RtcVideoView on the activity, kept in CanvasHolder
 * while it is shown.
 */
public class RtcViewFactory extends PlatformViewFactory {
    private final ActivityPluginBinding activityBinding;

    public RtcViewFactory(ActivityPluginBinding activityBinding, FlutterPlugin.FlutterPluginBinding pluginBinding) {
        super(StandardMessageCodec.INSTANCE);
        this.activityBinding = activityBinding;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        RtcVideoView view = new RtcVideoView(activityBinding.getActivity());
        CanvasHolder.canvasView = view;
        CanvasHolder.canvasViews.add(view);
        return new PlatformView() {
            @Override
            public View getView() {
                return view;
            }

            @Override
            public void dispose() {
                CanvasHolder.canvasViews.remove(view);
                if (CanvasHolder.canvasView == view) {
                    CanvasHolder.canvasView = null;
                }
            }
        };
    }
}
