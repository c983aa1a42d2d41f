// Stand-in for the DingRTC SDK listener (com.ding.rtc, not on Maven Central): the callbacks the project overrides, empty.
package com.ding.rtc;

import com.ding.rtc.DingRtcEngine.*;
import java.util.List;

public abstract class DingRtcEngineEventListener {
    public void onApiCalledExecuted(int i, String s, String s1) {}
    public void onAudioDeviceStateChanged(String s, int i, int i1) {}
    public void onAudioFocusChange(int i) {}
    public void onAudioGroupDismissResult(int i, String s, String s1) {}
    public void onAudioGroupHallMembers(List list) {}
    public void onAudioGroupJoinResult(int i, String s, String s1, List list) {}
    public void onAudioGroupLeaveResult(int i, String s, String s1) {}
    public void onAudioGroupListUpdate(int i, String s) {}
    public void onAudioGroupMemberUpdate(int i, String s, List list) {}
    public void onAudioGroupMixResult(String s, boolean b, int i, String s1) {}
    public void onAudioMixingStateChanged(DingRtcAudioMixingStatusConfig dingRtcAudioMixingStatusConfig) {}
    public void onAudioPublishStateChanged(DingRtcPublishState dingRtcPublishState, DingRtcPublishState dingRtcPublishState1, int i, String s) {}
    public void onAudioRouteChanged(DingRtcAudioRouteType dingRtcAudioRouteType) {}
    public void onAudioSubscribeStateChanged(String s, DingRtcSubscribeState dingRtcSubscribeState, DingRtcSubscribeState dingRtcSubscribeState1, int i, String s1) {}
    public void onAudioVolumeIndication(List list) {}
    public void onBye(int i) {}
    public void onChannelRemainingTimeNotify(int i) {}
    public void onConnectionLost() {}
    public void onConnectionRecovery() {}
    public void onConnectionStatusChanged(DingRtcConnectionStatus dingRtcConnectionStatus, DingRtcConnectionStatusChangeReason dingRtcConnectionStatusChangeReason) {}
    public void onDingRtcStats(DingRtcStats dingRtcStats) {}
    public void onDualStreamPublishStateChanged(DingRtcPublishState dingRtcPublishState, DingRtcPublishState dingRtcPublishState1, int i, String s) {}
    public void onFirstAudioPacketReceived(String uid, int i) {}
    public void onFirstAudioPacketSent(String s, int i) {}
    public void onFirstLocalVideoFrameDrawn(int i, int i1, int i2) {}
    public void onFirstRemoteVideoFrameDrawn(String s, DingRtcVideoTrack dingRtcVideoTrack, int i, int i1, int i2) {}
    public void onFirstVideoFrameReceived(String s, DingRtcVideoTrack dingRtcVideoTrack, int i) {}
    public void onFirstVideoPacketReceived(String s, DingRtcVideoTrack dingRtcVideoTrack, int i) {}
    public void onFirstVideoPacketSend(DingRtcVideoTrack dingRtcVideoTrack, int i) {}
    public void onJoinChannelResult(int i, String s, String s1, int i1) {}
    public void onLeaveChannelResult(int i, DingRtcStats dingRtcStats) {}
    public void onListAllAudioGroups(List list) {}
    public void onMediaExtensionMsgReceived(String s, byte[] bytes) {}
    public void onMediaRecordEvent(int i, String s) {}
    public void onNetworkQualityChanged(String s, DingRtcNetworkQuality dingRtcNetworkQuality, DingRtcNetworkQuality dingRtcNetworkQuality1) {}
    public void onOccurError(int i, String s) {}
    public void onOccurWarning(int i, String s) {}
    public void onPerformanceLow() {}
    public void onPermormanceRecovery() {}
    public void onPlayoutDeviceAudioLevel(int i) {}
    public void onRecordingDeviceAudioLevel(int i) {}
    public void onRemoteTrackAvailableNotify(String s, DingRtcAudioTrack dingRtcAudioTrack, DingRtcVideoTrack dingRtcVideoTrack) {}
    public void onRemoteUserOffLineNotify(String s, DingRtcUserOfflineReason dingRtcUserOfflineReason) {}
    public void onRemoteUserOnLineNotify(String s, int i) {}
    public void onRemoteVideoResolutionChanged(String s, DingRtcVideoTrack dingRtcVideoTrack, int i, int i1, int i2, int i3) {}
    public void onRenderLocalVideoSizeChanged(DingRtcVideoTrack dingRtcVideoTrack, int i, int i1, int i2, int i3) {}
    public void onRenderRemoteVideoSizeChanged(String s, DingRtcVideoTrack dingRtcVideoTrack, int i, int i1, int i2, int i3) {}
    public void onRtcLocalAudioStats(DingRtcLocalAudioStats dingRtcLocalAudioStats) {}
    public void onRtcLocalVideoStats(DingRtcLocalVideoStats dingRtcLocalVideoStats) {}
    public void onRtcRemoteAudioStats(DingRtcRemoteAudioStats dingRtcRemoteAudioStats) {}
    public void onRtcRemoteVideoStats(DingRtcRemoteVideoStats dingRtcRemoteVideoStats) {}
    public void onScreenSharePublishStateChanged(DingRtcPublishState dingRtcPublishState, DingRtcPublishState dingRtcPublishState1, int i, String s) {}
    public void onScreenShareSubscribeStateChanged(String s, DingRtcSubscribeState dingRtcSubscribeState, DingRtcSubscribeState dingRtcSubscribeState1, int i, String s1) {}
    public void onSnapshotComplete(String s, DingRtcVideoTrack dingRtcVideoTrack, String s1, boolean b) {}
    public void onSubscribeStreamTypeChanged(String s, DingRtcVideoStreamType dingRtcVideoStreamType, DingRtcVideoStreamType dingRtcVideoStreamType1, int i, String s1) {}
    public void onTryToReconnect() {}
    public void onUserAudioMuted(String s, boolean b) {}
    public void onUserVideoEnabled(String s, boolean b) {}
    public void onUserVideoMuted(String s, boolean b, DingRtcVideoTrack dingRtcVideoTrack) {}
    public void onUserWillBecomeActive(String s) {}
    public void onUserWillResignActive(String s) {}
    public void onVideoDeviceStateChanged(String s, int i, int i1) {}
    public void onVideoPublishStateChanged(DingRtcPublishState dingRtcPublishState, DingRtcPublishState dingRtcPublishState1, int i, String s) {}
    public void onVideoSubscribeStateChanged(String s, DingRtcSubscribeState dingRtcSubscribeState, DingRtcSubscribeState dingRtcSubscribeState1, int i, String s1) {}
}
