/*
 * Sets up a minimal Flutter host around RtcPlugin and plays Dart's side of its pigeon channels.
 * HostControlApi calls go out through the messenger's peer, and every FlutterControlApi event
 * coming back is decoded, logged in events and acknowledged. Host owns the messenger, view
 * registry and plug-in for one test and must be closed at the end. call idles the main looper
 * after each call, so the plug-in's posted work and events land before the next step. join adds a
 * second engine in the same room so remote-user callbacks fire, and the tests then assert on
 * events and on the embedded views.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.TextureView;

import app.rtc.view.RtcVideoView;
import app.rtc2.RtcPlugin;

import com.ding.rtc.DingRtcAuthInfo;
import com.ding.rtc.DingRtcEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.InProcessMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

/**
 * RtcPlugin added the way Flutter adds a plug-in, driven as Dart drives it, with a second DingRTC engine
 * (the TV box) in the same room. Run: mvn -B -o test -Dtest=examples.RtcPluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class RtcPluginExample {
    private static final StandardMessageCodec CODEC = StandardMessageCodec.INSTANCE;
    /**
     * Event names the host listens for; each becomes a channel name below, and only these are
     * recorded.
     */
    private static final String[] EVENTS = {"sendEnterRoomSuccess", "sendExitRoom", "sendNetworkQuality",
            "sendRemoteNetworkQuality", "sendVideoAvailable", "sendUserChange", "sendLog"};

    /** The Flutter host's part: activity, messenger with its Dart end, view registry, the plug-in attached. */
    public static class Host {
        public final Activity activity = Robolectric.buildActivity(FlutterActivity.class).setup().get();
        public final List<String> events = new ArrayList<>();
        private final InProcessMessenger messenger = new InProcessMessenger();
        private final PlatformViewRegistry registry = new PlatformViewRegistry();
        private final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(messenger, registry);
        private final RtcPlugin plugin = new RtcPlugin();
        private final List<PlatformView> views = new ArrayList<>();

        public Host() {
            for (String event : EVENTS) {
                // Handlers are in place before the plug-in is attached, so they exist by the time
                // it can first send.
                messenger.peer().setMessageHandler("dev.flutter.pigeon.krtc.FlutterControlApi." + event + ".krtc",
                        (message, reply) -> {
                            Object args = CODEC.decodeMessage(message);
                            // An event without arguments is logged as its bare name; one with
                            // arguments appends the decoded list, e.g. "sendExitRoom [0]".
                            events.add(event + (args == null ? "" : " " + args));
                            System.out.println("Dart <- " + events.get(events.size() - 1));
                            // Answers the way a void pigeon call succeeds: a one-element list
                            // holding null.
                            reply.reply(CODEC.encodeMessage(Collections.singletonList(null)));
                        });
            }
            plugin.onAttachedToEngine(binding);
            plugin.onAttachedToActivity(() -> activity);
        }

        /** Dart embeds AndroidView(viewType: "krtc_view"). */
        public RtcVideoView embedView() {
            // The view id is the count of views made so far, 0 for the first and 1 for the second,
            // and stays unique as long as views only grows.
            PlatformView view = registry.getFactory("krtc_view").create(activity, views.size(), null);
            views.add(view);
            return (RtcVideoView) view.getView();
        }

        /** A HostControlApi call as Dart makes it; the reply is [result] or [code, message, details]. */
        public List<?> call(String method, Object... args) {
            Object[] answer = new Object[1];
            // A call without arguments is sent as a null message, otherwise as a list; the reply
            // is stored through the one-element array, so if it arrives after send returns, the
            // print shows null.
            messenger.peer().send("dev.flutter.pigeon.krtc.HostControlApi." + method,
                    CODEC.encodeMessage(args.length == 0 ? null : Arrays.asList(args)),
                    reply -> answer[0] = CODEC.decodeMessage(reply));
            System.out.println("Dart -> " + method + Arrays.toString(args) + " = " + answer[0]);
            // Draining the main looper here lets work the call posted, and the events it triggers,
            // finish before the caller goes on.
            idle();
            return (List<?>) answer[0];
        }

        public void idle() {
            shadowOf(Looper.getMainLooper()).idle();
        }

        public void close() {
            // Views are disposed before the plug-in is detached.
            for (PlatformView view : views) view.dispose();
            plugin.onDetachedFromEngine(binding);
        }
    }

    /** Another client of the room, e.g. the TV box, on its own engine. */
    public static DingRtcEngine join(Activity activity, String userId, String roomId, boolean screen) {
        DingRtcEngine engine = DingRtcEngine.create(activity, "");
        // For a screen-sharing client, local camera video is turned off and sharing is started
        // before it joins.
        if (screen) {
            engine.enableLocalVideo(false);
            engine.startScreenShare();
        }
        DingRtcAuthInfo auth = new DingRtcAuthInfo();
        auth.appId = "YOUR_APP_ID";
        auth.userId = userId;
        auth.channelId = roomId;
        engine.joinChannel(auth, userId);
        return engine;
    }

    @Test
    public void remoteControl() {
        Host host = new Host();
        RtcVideoView view = host.embedView();
        host.call("initEngine", "rc");
        host.call("setLogDir", host.activity.getCacheDir() + "/rtc-log");
        host.call("enterRoom", "phone", "room-rc", "token");
        DingRtcEngine box = join(host.activity, "box", "room-rc", true);
        host.idle();
        host.call("setAngle", 90);
        host.call("updateViewConfig", "remote", 2, 0);
        // The canvas is taken while still in the room, and the assertions after close check this
        // same object.
        DingRtcEngine.DingRtcVideoCanvas canvas = view.getCanvas();
        System.out.println("remote view: " + view.getChildAt(0) + ", " + canvas.renderMode + ", " + canvas.rotationMode);
        // The element must be a Long, because Long 1 and Integer 1 are not equal, so the plug-in
        // has to answer with a long.
        assertEquals(Collections.singletonList(1L), host.call("getRoomUserCount"));
        host.call("exitRoom");
        host.call("destroyEngine");
        box.destroy();
        host.close();

        // Entries are compared as whole strings, argument text included.
        assertTrue(host.events.containsAll(Arrays.asList("sendEnterRoomSuccess", "sendNetworkQuality [0]",
                "sendRemoteNetworkQuality [0]", "sendVideoAvailable", "sendExitRoom [0]")));
        assertTrue(view.getChildAt(0) instanceof TextureView);
        assertEquals(DingRtcEngine.DingRtcRotationMode.DingRtcRotationMode_90, canvas.rotationMode);
        assertEquals(DingRtcEngine.DingRtcRenderMode.DingRtcRenderModeFill, canvas.renderMode);
    }

    @Test
    public void monitoring() {
        Host host = new Host();
        RtcVideoView first = host.embedView();
        RtcVideoView second = host.embedView();
        host.call("initEngine", "mon");
        host.call("enterRoom", "phone", "room-mon", "token");
        DingRtcEngine camera = join(host.activity, "camera", "room-mon", false);
        // Idling after the join and again after the leave lets the host's callbacks for each run
        // before the next step.
        host.idle();
        camera.leaveChannel();
        host.idle();
        host.call("exitRoom");
        host.call("destroyEngine");
        camera.destroy();
        host.close();

        // frequency counts exact matches, so only sendUserChange events sent without arguments are
        // counted.
        assertEquals(2, Collections.frequency(host.events, "sendUserChange"));
        assertTrue(host.events.contains("sendVideoAvailable"));
        assertEquals(DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera, first.getTrack());
        assertTrue(first.getChildCount() == 1 && second.getChildCount() == 1);
    }
}
