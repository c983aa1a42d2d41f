package app.rtc.core;

import com.ding.rtc.DingRtcEngine;

import java.util.List;

/**
 * Engine events, each a no-op until overridden. The engine reports joining, leaving and remote
 * video under its own names; those are handed on to the room names listeners override.
 */
public class RtcEventCallback {
    public void onEnterRoom() {}
    public void onExitRoom(int code) {}
    public void onRemoteVideoAvailable(String userId, boolean available, int streamType) {}

    public void onJoinChannelSuccess() { onEnterRoom(); }
    public void onUserVideoAvailable(String userId, boolean available, int streamType) {
        onRemoteVideoAvailable(userId, available, streamType);
    }

    public void onRemoteUserEnter(String userId) {}
    public void onRemoteUserLeave(String userId, int reason) {}
    public void onNetworkQuality(String userId, int upLinkQuality, int downLinkQuality) {}
    public void onRemoteVideoStats(DingRtcEngine.DingRtcRemoteVideoStats stats) {}
    public void onLocalVideoStats(DingRtcEngine.DingRtcLocalVideoStats stats) {}
    public void onRtcStats(DingRtcEngine.DingRtcStats stats) {}
    public void onUserAudioAvailable(String userId, boolean available) {}
    public void onUserScreenShareAvailable(String userId, boolean available) {}
    public void onLocalScreenShareChanged(boolean sharing) {}
    public void onUserVoiceVolume(List<AudioVolumeInfo> infos, int totalVolume) {}
    public void onAudioVolumeIndication(List<AudioVolumeInfo> infos) {}
    public void onFirstLocalVideoFrameDrawn(int width, int height) {}
    public void onFirstRemoteVideoFrameDrawn(String userId, int width, int height) {}
    public void onBye(int code) {}
    public void onError(int code) {}
    public void onWarning(int code) {}
}
