// Stand-in for the DingRTC SDK (com.ding.rtc, a cloud RTC service; not on Maven Central). No media and no
// cloud: engines that join the same channel in one process see each other (online/offline, published
// tracks, network quality, remote video stats), and a remote view is a plain render view. Events are
// delivered on the calling thread.
package com.ding.rtc;

import android.content.Context;
import android.view.SurfaceView;
import android.view.TextureView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class DingRtcEngine {
    private static final Map<String, List<DingRtcEngine>> channels = new HashMap<>();

    private DingRtcEngineEventListener listener;
    private String channelId;
    private String userId;
    private boolean audio = true, video = true, camera = true, screen;
    private final Map<String, DingRtcVideoCanvas> canvases = new HashMap<>();

    public static DingRtcEngine create(Context context, String extras) {
        return new DingRtcEngine();
    }

    public static int setLogDirPath(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs() ? 0 : -1;
    }

    public void destroy() {
        listener = null;
        leaveChannel();
    }

    public void setRtcEngineEventListener(DingRtcEngineEventListener listener) {
        this.listener = listener;
    }

    public int joinChannel(DingRtcAuthInfo auth, String userName) {
        if (channelId != null || auth.channelId == null || auth.channelId.isEmpty()
                || auth.userId == null || auth.userId.isEmpty()) {
            return -1;
        }
        List<DingRtcEngine> others;
        synchronized (channels) {
            List<DingRtcEngine> members = channels.computeIfAbsent(auth.channelId, k -> new ArrayList<>());
            others = new ArrayList<>(members);
            members.add(this);
        }
        channelId = auth.channelId;
        userId = auth.userId;
        emit(l -> l.onJoinChannelResult(0, channelId, userId, 0));
        emit(l -> l.onNetworkQualityChanged("", DingRtcNetworkQuality.DingRtcNetworkExcellent,
                DingRtcNetworkQuality.DingRtcNetworkExcellent));
        for (DingRtcEngine other : others) {
            other.see(this);
            see(other);
        }
        return 0;
    }

    public int leaveChannel() {
        if (channelId == null) {
            return 0;
        }
        for (DingRtcEngine other : others()) {
            other.emit(l -> l.onRemoteUserOffLineNotify(userId, DingRtcUserOfflineReason.DingRtcUserOfflineQuit));
        }
        synchronized (channels) {
            channels.get(channelId).remove(this);
        }
        channelId = null;
        canvases.clear();
        emit(l -> l.onLeaveChannelResult(0, new DingRtcStats()));
        return 0;
    }

    public String[] getOnlineRemoteUsers() {
        List<String> ids = new ArrayList<>();
        for (DingRtcEngine other : others()) {
            ids.add(other.userId);
        }
        return ids.toArray(new String[0]);
    }

    public int publishLocalAudioStream(boolean enable) {
        return publish(() -> audio = enable);
    }

    public int publishLocalVideoStream(boolean enable) {
        return publish(() -> video = enable);
    }

    public int enableLocalVideo(boolean enable) {
        return publish(() -> camera = enable);
    }

    public int startScreenShare() {
        return publish(() -> screen = true);
    }

    public int stopPreview() {
        // This stub returns 0 and does nothing, unlike the SDK, which stops the local camera
        // preview.
        return 0;
    }

    public int subscribeAllRemoteAudioStreams(boolean sub) {
        // This stub ignores the flag, whereas in the SDK false stops receiving remote users'
        // audio.
        return 0;
    }

    public int subscribeRemoteVideoStream(String uid, DingRtcVideoTrack track, boolean sub) {
        if (!sub) {
            canvases.remove(uid + track);
        }
        return 0;
    }

    public SurfaceView createRenderSurfaceView(Context context) {
        return new SurfaceView(context);
    }

    public TextureView createRenderTextureView(Context context) {
        return new TextureView(context);
    }

    /** Binds the canvas; once a published remote track is bound, its (empty) receive stats follow. */
    public int setRemoteViewConfig(DingRtcVideoCanvas canvas, String uid, DingRtcVideoTrack track) {
        if (canvas == null || canvas.view == null) {
            return -1;
        }
        canvases.put(uid + track, canvas);
        for (DingRtcEngine other : others()) {
            DingRtcVideoTrack sent = other.videoTrack();
            if (other.userId.equals(uid) && (sent == track || sent == DingRtcVideoTrack.DingRtcVideoTrackBoth)) {
                DingRtcRemoteVideoStats stats = new DingRtcRemoteVideoStats();
                stats.userId = uid;
                stats.track = track;
                emit(l -> l.onRtcRemoteVideoStats(stats));
            }
        }
        return 0;
    }

    public int updateViewConfig(DingRtcVideoCanvas canvas, String uid, DingRtcVideoTrack track) {
        if (!canvases.containsKey(uid + track)) {
            return -1;
        }
        canvases.put(uid + track, canvas);
        return 0;
    }

    private void emit(Consumer<DingRtcEngineEventListener> event) {
        DingRtcEngineEventListener l = listener;
        if (l != null) {
            event.accept(l);
        }
    }

    private List<DingRtcEngine> others() {
        synchronized (channels) {
            List<DingRtcEngine> list = new ArrayList<>(channelId == null ? new ArrayList<>() : channels.get(channelId));
            list.remove(this);
            return list;
        }
    }

    /** This engine learns of a user in its channel: online, its tracks, its network quality. */
    private void see(DingRtcEngine other) {
        emit(l -> l.onRemoteUserOnLineNotify(other.userId, 0));
        if (other.audioTrack() != DingRtcAudioTrack.DingRtcAudioTrackNo
                || other.videoTrack() != DingRtcVideoTrack.DingRtcVideoTrackNo) {
            emit(l -> l.onRemoteTrackAvailableNotify(other.userId, other.audioTrack(), other.videoTrack()));
        }
        emit(l -> l.onNetworkQualityChanged(other.userId, DingRtcNetworkQuality.DingRtcNetworkExcellent,
                DingRtcNetworkQuality.DingRtcNetworkExcellent));
    }

    private int publish(Runnable change) {
        DingRtcAudioTrack a = audioTrack();
        DingRtcVideoTrack v = videoTrack();
        change.run();
        if (a != audioTrack() || v != videoTrack()) {
            for (DingRtcEngine other : others()) {
                other.emit(l -> l.onRemoteTrackAvailableNotify(userId, audioTrack(), videoTrack()));
            }
        }
        return 0;
    }

    private DingRtcAudioTrack audioTrack() {
        return audio ? DingRtcAudioTrack.DingRtcAudioTrackMic : DingRtcAudioTrack.DingRtcAudioTrackNo;
    }

    private DingRtcVideoTrack videoTrack() {
        boolean cam = camera && video;
        if (cam && screen) return DingRtcVideoTrack.DingRtcVideoTrackBoth;
        if (cam) return DingRtcVideoTrack.DingRtcVideoTrackCamera;
        return screen ? DingRtcVideoTrack.DingRtcVideoTrackScreen : DingRtcVideoTrack.DingRtcVideoTrackNo;
    }

    public static class DingRtcVideoCanvas {
        public Object view;
        public DingRtcRenderMode renderMode = DingRtcRenderMode.DingRtcRenderModeAuto;
        public DingRtcRotationMode rotationMode = DingRtcRotationMode.DingRtcRotationMode_0;
    }

    public enum DingRtcRenderMode {
        DingRtcRenderModeAuto(0), DingRtcRenderModeStretch(1), DingRtcRenderModeFill(2),
        DingRtcRenderModeCrop(3), DingRtcRenderModeScroll(4);
        private final int value;
        DingRtcRenderMode(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum DingRtcRotationMode {
        DingRtcRotationMode_0(0), DingRtcRotationMode_90(90), DingRtcRotationMode_180(180), DingRtcRotationMode_270(270);
        private final int value;
        DingRtcRotationMode(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum DingRtcVideoTrack {
        DingRtcVideoTrackNo, DingRtcVideoTrackCamera, DingRtcVideoTrackScreen, DingRtcVideoTrackBoth
    }

    public enum DingRtcAudioTrack { DingRtcAudioTrackNo, DingRtcAudioTrackMic }

    public enum DingRtcPublishState { DingRtcStatsNoPublish, DingRtcStatsPublished }

    public enum DingRtcNetworkQuality {
        DingRtcNetworkExcellent(0), DingRtcNetworkGood(1), DingRtcNetworkPoor(2), DingRtcNetworkBad(3);
        private final int value;
        DingRtcNetworkQuality(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum DingRtcUserOfflineReason {
        DingRtcUserOfflineQuit(0), DingRtcUserOfflineDropped(1);
        private final int value;
        DingRtcUserOfflineReason(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public static class DingRtcAudioVolumeInfo {
        public String userId;
        public int volume;
    }

    public static class DingRtcRemoteVideoStats {
        public String userId;
        public DingRtcVideoTrack track;
        public int recvBitrate, decoderOutputFrameRate, rendererOutputFrameRate, packetLossRate, stuckTime;
    }

    public static class DingRtcStats {}
    public static class DingRtcLocalVideoStats {}
    public static class DingRtcLocalAudioStats {}
    public static class DingRtcRemoteAudioStats {}
    public static class DingRtcAudioMixingStatusConfig {}
    public static class DingRtcSubscribeState {}
    public static class DingRtcVideoStreamType {}
    public static class DingRtcConnectionStatus {}
    public static class DingRtcConnectionStatusChangeReason {}
    public static class DingRtcAudioRouteType {}
}
