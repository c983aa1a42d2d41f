/*
 * Adapts the DingRtcEngine SDK to the app's RtcEngineBase interface, so that callers can join and
 * leave channels, publish and subscribe media, and bind remote video to RtcVideoView containers.
 * init must succeed first, because it creates the engine and registers one SDK listener; every
 * other engine-backed method dereferences that engine, and release tears it down again. The SDK
 * listener built in createEventListener forwards each event to a secondary eventListener when one
 * is set. For a subset of events it then translates the SDK's types into the simpler
 * RtcEventCallback calls, using user ids, booleans and plain ints.
 */
package app.rtc;

import app.rtc.core.AudioVolumeInfo;
import app.rtc.core.EngineConfig;
import app.rtc.core.RtcEventCallback;
import app.rtc.engine.RtcEngineBase;
import app.rtc.view.RtcVideoView;

import android.util.Log;
import android.view.View;

import com.ding.rtc.DingRtcAuthInfo;
import com.ding.rtc.DingRtcEngine;
import com.ding.rtc.DingRtcEngine.DingRtcAudioMixingStatusConfig;
import com.ding.rtc.DingRtcEngine.DingRtcAudioRouteType;
import com.ding.rtc.DingRtcEngine.DingRtcAudioTrack;
import com.ding.rtc.DingRtcEngine.DingRtcConnectionStatus;
import com.ding.rtc.DingRtcEngine.DingRtcConnectionStatusChangeReason;
import com.ding.rtc.DingRtcEngine.DingRtcLocalAudioStats;
import com.ding.rtc.DingRtcEngine.DingRtcLocalVideoStats;
import com.ding.rtc.DingRtcEngine.DingRtcNetworkQuality;
import com.ding.rtc.DingRtcEngine.DingRtcPublishState;
import com.ding.rtc.DingRtcEngine.DingRtcRemoteAudioStats;
import com.ding.rtc.DingRtcEngine.DingRtcRemoteVideoStats;
import com.ding.rtc.DingRtcEngine.DingRtcStats;
import com.ding.rtc.DingRtcEngine.DingRtcSubscribeState;
import com.ding.rtc.DingRtcEngine.DingRtcUserOfflineReason;
import com.ding.rtc.DingRtcEngine.DingRtcVideoStreamType;
import com.ding.rtc.DingRtcEngine.DingRtcVideoTrack;
import com.ding.rtc.DingRtcEngineEventListener;
import com.jkf.basertc.RTCConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the engine, the app callback and the default app id. The synchronized methods lock on this
 * wrapper, so publish, join, leave, view binding and release calls made from several threads run
 * one at a time.
 */
public class RtcEngineWrapper extends RtcEngineBase {
    /**
     * Null until init succeeds and null again after release, so any method that uses it must run
     * between those two calls.
     */
    private DingRtcEngine engine;
    /**
     * Read at the moment each SDK event arrives rather than captured at registration, so
     * setCallback can be called before or after init and takes effect for the next event. Every
     * translated event checks it for null first.
     */
    private RtcEventCallback callback;
    /**
     * Stays empty until init stores the configured id; joinChannel falls back to it when the enter
     * parameters carry no app id of their own.
     */
    private String appId = "";

    /**
     * Secondary SDK listener that receives every engine event in its raw form before any
     * translation. Each override checks it for null, so leaving it unset only skips the raw
     * forwarding.
     */
    private DingRtcEngineEventListener eventListener;
    /**
     * Builds the single listener that init registers with the engine. It reads the outer callback
     * and eventListener fields at event time. Raw forwarding always comes before translation, so
     * the secondary listener sees an event before the app callback does.
     */
    private DingRtcEngineEventListener createEventListener() {
        return new DingRtcEngineEventListener() {
            @Override
            public void onApiCalledExecuted(int i, String s, String s1) {
                // Most events, like this one, are only passed through to the secondary listener
                // and never reach RtcEventCallback; to surface one to the app, add a callback
                // branch after the forward, as the translated events below do.
                if(eventListener != null){
                    eventListener.onApiCalledExecuted(i,s,s1);
                }
            }

            @Override
            public void onAudioDeviceStateChanged(String s, int i, int i1) {
                if(eventListener != null){
                    eventListener.onAudioDeviceStateChanged(s,i,i1);
                }
            }

            @Override
            public void onAudioFocusChange(int i) {
                if(eventListener != null){
                    eventListener.onAudioFocusChange(i);
                }
            }

            @Override
            public void onAudioGroupDismissResult(int i, String s, String s1) {
                if(eventListener  != null){
                    eventListener.onAudioGroupDismissResult(i,s,s1);
                }
            }

            @Override
            public void onAudioGroupHallMembers(List list) {
                if(eventListener != null){
                    eventListener.onAudioGroupHallMembers(list);
                }
            }

            @Override
            public void onAudioGroupJoinResult(int i, String s, String s1, List list) {
                if(eventListener  != null){
                    eventListener.onAudioGroupJoinResult(i,s,s1,list);
                }
            }

            @Override
            public void onAudioGroupLeaveResult(int i, String s, String s1) {
                if(eventListener  != null){
                    eventListener.onAudioGroupLeaveResult(i,s,s1);
                }
            }

            @Override
            public void onAudioGroupListUpdate(int i, String s) {
                if(eventListener != null){
                    eventListener.onAudioGroupListUpdate(i,s);
                }
            }

            @Override
            public void onAudioGroupMemberUpdate(int i, String s, List list) {
                if(eventListener != null){
                    eventListener.onAudioGroupMemberUpdate(i,s,list);
                }
            }

            @Override
            public void onAudioGroupMixResult(String s, boolean b, int i, String s1) {
                if(eventListener != null){
                    eventListener.onAudioGroupMixResult(s,b,i,s1);
                }
            }

            @Override
            public void onAudioMixingStateChanged(DingRtcAudioMixingStatusConfig dingRtcAudioMixingStatusConfig) {
                if(eventListener != null){
                    eventListener.onAudioMixingStateChanged(dingRtcAudioMixingStatusConfig);
                }
            }

            @Override
            public void onAudioPublishStateChanged(DingRtcPublishState dingRtcPublishState, DingRtcPublishState dingRtcPublishState1, int i, String s) {
                if(eventListener != null){
                    eventListener.onAudioPublishStateChanged(dingRtcPublishState,dingRtcPublishState1, i,s);
                }
            }

            @Override
            public void onAudioRouteChanged(DingRtcAudioRouteType dingRtcAudioRouteType) {
                if(eventListener != null){
                    eventListener.onAudioRouteChanged(dingRtcAudioRouteType);
                }
            }

            @Override
            public void onAudioSubscribeStateChanged(String s, DingRtcSubscribeState dingRtcSubscribeState, DingRtcSubscribeState dingRtcSubscribeState1, int i, String s1) {
                if(eventListener != null){
                    eventListener.onAudioSubscribeStateChanged(s,dingRtcSubscribeState,dingRtcSubscribeState1,i,s1);
                }
            }

            // Untyped SDK list of volume entries; it is forwarded raw and also converted for the
            // app callback.
            @Override
            public void onAudioVolumeIndication(List list) {
                if(eventListener != null){
                    eventListener.onAudioVolumeIndication(list);
                }
                // The conversion runs even when callback is null, because it sits outside the null
                // check.
                List<AudioVolumeInfo> infos = new ArrayList<>();
                // Unchecked cast: the raw List is assumed to hold DingRtcAudioVolumeInfo elements,
                // and any other element type would fail with a ClassCastException here. For
                // example, two entries for users "a" and "b" become two AudioVolumeInfo objects in
                // the same order.
                for(DingRtcEngine.DingRtcAudioVolumeInfo info : (List<DingRtcEngine.DingRtcAudioVolumeInfo>)list){
                    infos.add(new AudioVolumeInfo(info.userId,info.volume));
                }
                // The same converted list goes to both callback methods, so neither of them should
                // mutate it expecting the other to see the original.
                if(callback != null){
                    callback.onUserVoiceVolume(infos,0);
                    callback.onAudioVolumeIndication(infos);
                }
            }

            @Override
            public void onBye(int i) {
                if(eventListener != null){
                    eventListener.onBye(i);
                }
                // The bye code is passed through unchanged as an int.
                if(callback != null){
                    callback.onBye(i);
                }
            }

            @Override
            public void onChannelRemainingTimeNotify(int i) {
                if(eventListener != null){
                    eventListener.onChannelRemainingTimeNotify(i);
                }
            }

            @Override
            public void onConnectionLost() {
                if(eventListener != null){
                    eventListener.onConnectionLost();
                }
            }

            @Override
            public void onConnectionRecovery() {
                if(eventListener != null){
                    eventListener.onConnectionRecovery();
                }
            }

            @Override
            public void onConnectionStatusChanged(DingRtcConnectionStatus dingRtcConnectionStatus, DingRtcConnectionStatusChangeReason dingRtcConnectionStatusChangeReason) {
                if(eventListener != null){
                    eventListener.onConnectionStatusChanged(dingRtcConnectionStatus,dingRtcConnectionStatusChangeReason);
                }
            }

            @Override
            public void onDingRtcStats(DingRtcStats dingRtcStats) {
                if(eventListener != null){
                    eventListener.onDingRtcStats(dingRtcStats);
                }
                // Channel-wide stats are handed to the app as the SDK object itself, with no
                // conversion.
                if(callback != null){
                    callback.onRtcStats(dingRtcStats);
                }
            }

            @Override
            public void onDualStreamPublishStateChanged(DingRtcPublishState dingRtcPublishState, DingRtcPublishState dingRtcPublishState1, int i, String s) {
                if(eventListener != null){
                    eventListener.onDualStreamPublishStateChanged(dingRtcPublishState,dingRtcPublishState1,i,s);
                }
            }

            @Override
            public void onFirstAudioPacketReceived(String uid, int i) {
                if(eventListener != null){
                    eventListener.onFirstAudioPacketReceived(uid,i);
                }
            }

            @Override
            public void onFirstAudioPacketSent(String s, int i) {
                if(eventListener != null){
                    eventListener.onFirstAudioPacketSent(s, i);
                }
            }

            @Override
            public void onFirstLocalVideoFrameDrawn(int i, int i1, int i2) {
                if(eventListener != null){
                    eventListener.onFirstLocalVideoFrameDrawn(i,i1,i2);
                }
                // Only the first two ints are forwarded; the third int the SDK supplies is dropped
                // for the app callback.
                if(callback != null){
                    callback.onFirstLocalVideoFrameDrawn(i,i1);
                }
            }

            @Override
            public void onFirstRemoteVideoFrameDrawn(String s, DingRtcVideoTrack dingRtcVideoTrack, int i, int i1, int i2) {
                if(eventListener != null){
                    eventListener.onFirstRemoteVideoFrameDrawn(s,dingRtcVideoTrack,i,i1,i2);
                }
                // The video track and the last int are dropped, so the app cannot tell a camera
                // first frame from a screen-share first frame by this callback alone.
                if(callback != null){
                    callback.onFirstRemoteVideoFrameDrawn(s,i,i1);
                }
            }

            @Override
            public void onFirstVideoFrameReceived(String s, DingRtcVideoTrack dingRtcVideoTrack, int i) {
                if(eventListener != null){
                    eventListener.onFirstVideoFrameReceived(s, dingRtcVideoTrack, i);
                }
            }

            @Override
            public void onFirstVideoPacketReceived(String s, DingRtcVideoTrack dingRtcVideoTrack, int i) {
                if(eventListener != null){
                    eventListener.onFirstVideoPacketReceived(s,dingRtcVideoTrack, i);
                }
            }

            @Override
            public void onFirstVideoPacketSend(DingRtcVideoTrack dingRtcVideoTrack, int i) {
                if(eventListener != null){
                    eventListener.onFirstVideoPacketSend(dingRtcVideoTrack, i);
                }
            }

            @Override
            public void onJoinChannelResult(int i, String s, String s1, int i1) {
                if(eventListener != null){
                    eventListener.onJoinChannelResult(i,s, s1, i1);
                }
                if(callback != null){
                    // A result code of 0 means the join succeeded; any other value is reported
                    // through onError with the same code. A failed join therefore never produces a
                    // separate join-failure callback.
                    if(i == 0){
                        callback.onJoinChannelSuccess();
                    }else{
                        callback.onError(i);
                    }
                }
            }

            @Override
            public void onLeaveChannelResult(int i, DingRtcStats dingRtcStats) {
                if(eventListener != null){
                    eventListener.onLeaveChannelResult(i, dingRtcStats);
                }
                // The leave result code is passed to onExitRoom whether or not it is 0; the stats
                // object is only seen by the secondary listener.
                if(callback != null){
                    callback.onExitRoom(i);
                }
            }

            @Override
            public void onListAllAudioGroups(List list) {
                if(eventListener != null){
                    eventListener.onListAllAudioGroups(list);
                }
            }

            @Override
            public void onMediaExtensionMsgReceived(String s, byte[] bytes) {
                if(eventListener != null){
                    eventListener.onMediaExtensionMsgReceived(s,bytes);
                }
            }

            @Override
            public void onMediaRecordEvent(int i, String s) {
                if(eventListener != null){
                    eventListener.onMediaRecordEvent(i,s);
                }
            }

            @Override
            public void onNetworkQualityChanged(String s, DingRtcNetworkQuality dingRtcNetworkQuality, DingRtcNetworkQuality dingRtcNetworkQuality1) {
                if(eventListener != null){
                    eventListener.onNetworkQualityChanged(s,dingRtcNetworkQuality,dingRtcNetworkQuality1);
                }
                if(callback != null){
                    // Both quality enums are reduced to their getValue ints, so the first int
                    // corresponds to the first quality argument and the second to the second. A
                    // null quality would throw here.
                    callback.onNetworkQuality(s, dingRtcNetworkQuality.getValue(),dingRtcNetworkQuality1.getValue());
                }
            }

            @Override
            public void onOccurError(int i, String s) {
                if(eventListener != null){
                    eventListener.onOccurError(i, s);
                }
                if(callback != null){
                    // Only the code reaches the app; the message string goes to the secondary
                    // listener alone.
                    callback.onError(i);
                }
            }

            @Override
            public void onOccurWarning(int i, String s) {
                if(eventListener != null){
                    eventListener.onOccurWarning(i,s);
                }
                if(callback != null){
                    // As with errors, the warning text is dropped and only the numeric code is
                    // forwarded.
                    callback.onWarning(i);
                }
            }

            @Override
            public void onPerformanceLow() {
                if(eventListener != null){
                    eventListener.onPerformanceLow();
                }
            }

            @Override
            public void onPermormanceRecovery() {
                if(eventListener != null){
                    eventListener.onPermormanceRecovery();
                }
            }

            @Override
            public void onPlayoutDeviceAudioLevel(int i) {
                if(eventListener != null){
                    eventListener.onPlayoutDeviceAudioLevel(i);
                }
            }

            @Override
            public void onRecordingDeviceAudioLevel(int i) {
                if(eventListener != null){
                    eventListener.onRecordingDeviceAudioLevel(i);
                }
            }

            @Override
            public void onRemoteTrackAvailableNotify(String s, DingRtcAudioTrack dingRtcAudioTrack, DingRtcVideoTrack dingRtcVideoTrack) {
                if(eventListener != null){
                    eventListener.onRemoteTrackAvailableNotify(s,dingRtcAudioTrack, dingRtcVideoTrack);
                }
                // Audio and video availability are reported as two separate callbacks for the same
                // user in a single event.
                if(callback != null){
                    // Only the No and Mic audio tracks produce an audio callback; any other audio
                    // track value leaves audio availability unreported for this event.
                    if(dingRtcAudioTrack == DingRtcEngine.DingRtcAudioTrack.DingRtcAudioTrackNo){
                        callback.onUserAudioAvailable(s,false);
                    }else if(dingRtcAudioTrack == DingRtcEngine.DingRtcAudioTrack.DingRtcAudioTrackMic){
                        callback.onUserAudioAvailable(s,true);
                    }

                    // 0 = none, 1 = camera, 2 = screen, 3 = camera and screen
                    if(dingRtcVideoTrack == DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackNo) {
                        // Each video branch passes the availability flag together with the track
                        // code described above; for example, a Both track yields
                        // onUserVideoAvailable(uid, true, 3).
                        callback.onUserVideoAvailable(s, false, 0);
                    }else if(dingRtcVideoTrack == DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera){
                        callback.onUserVideoAvailable(s, true, 1);
                    }else if(dingRtcVideoTrack== DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackScreen){
                        callback.onUserVideoAvailable(s, true, 2);
                    }else if(dingRtcVideoTrack== DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackBoth){
                        callback.onUserVideoAvailable(s, true, 3);
                    }
                }
            }

            @Override
            public void onRemoteUserOffLineNotify(String s, DingRtcUserOfflineReason dingRtcUserOfflineReason) {
                if(eventListener != null){
                    eventListener.onRemoteUserOffLineNotify(s,dingRtcUserOfflineReason);
                }
                if(callback != null){
                    // The offline reason enum is passed to the app as its getValue int.
                    callback.onRemoteUserLeave(s,dingRtcUserOfflineReason.getValue());
                }
            }

            @Override
            public void onRemoteUserOnLineNotify(String s, int i) {
                if(eventListener != null){
                    eventListener.onRemoteUserOnLineNotify(s, i);
                }
                if(callback != null){
                    // The int from the SDK is not forwarded; onRemoteUserEnter receives only the
                    // user id.
                    callback.onRemoteUserEnter(s);
                }
            }

            @Override
            public void onRemoteVideoResolutionChanged(String s, DingRtcVideoTrack dingRtcVideoTrack, int i, int i1, int i2, int i3) {
                if(eventListener != null){
                    eventListener.onRemoteVideoResolutionChanged(s,dingRtcVideoTrack,i,i1,i2,i3);
                }
            }

            @Override
            public void onRenderLocalVideoSizeChanged(DingRtcVideoTrack dingRtcVideoTrack, int i, int i1, int i2, int i3) {
                if(eventListener != null){
                    eventListener.onRenderLocalVideoSizeChanged(dingRtcVideoTrack, i, i1,i2,i3);
                }
            }

            @Override
            public void onRenderRemoteVideoSizeChanged(String s, DingRtcVideoTrack dingRtcVideoTrack, int i, int i1, int i2, int i3) {
                if(eventListener != null){
                    eventListener.onRenderRemoteVideoSizeChanged(s,dingRtcVideoTrack,i,i1,i2,i3);
                }
            }

            @Override
            public void onRtcLocalAudioStats(DingRtcLocalAudioStats dingRtcLocalAudioStats) {
                if(eventListener != null){
                    eventListener.onRtcLocalAudioStats(dingRtcLocalAudioStats);
                }
            }

            @Override
            public void onRtcLocalVideoStats(DingRtcLocalVideoStats dingRtcLocalVideoStats) {
                if(eventListener != null){
                    eventListener.onRtcLocalVideoStats(dingRtcLocalVideoStats);
                }
                if(callback != null){
                    // Local video stats reach the app as the raw SDK object.
                    callback.onLocalVideoStats(dingRtcLocalVideoStats);
                }
            }

            @Override
            public void onRtcRemoteAudioStats(DingRtcRemoteAudioStats dingRtcRemoteAudioStats) {
                if(eventListener != null){
                    eventListener.onRtcRemoteAudioStats(dingRtcRemoteAudioStats);
                }
            }

            @Override
            public void onRtcRemoteVideoStats(DingRtcRemoteVideoStats dingRtcRemoteVideoStats) {
                if(eventListener != null){
                    eventListener.onRtcRemoteVideoStats(dingRtcRemoteVideoStats);
                }
                if(callback != null){
                    // Remote video stats are likewise forwarded unconverted; remote audio stats
                    // above stay with the secondary listener only.
                    callback.onRemoteVideoStats(dingRtcRemoteVideoStats);
                }
            }

            @Override
            public void onScreenSharePublishStateChanged(DingRtcPublishState dingRtcPublishState, DingRtcPublishState dingRtcPublishState1, int i, String s) {
                if(eventListener != null){
                    eventListener.onScreenSharePublishStateChanged(dingRtcPublishState,dingRtcPublishState1,i,s);
                }
                // Logs the old and new publish states and the string argument on every
                // screen-share publish change, before the app callback runs.
                Log.i("zx","onScreenSharePublishStateChanged, oldState="
                        + dingRtcPublishState + ", newState=" + dingRtcPublishState1 + ", channel=" +s);

                if(callback != null){
                    // Only the new state is examined. Published reports the local user under the
                    // fixed id "self" as sharing, and NoPublish reports the opposite. Intermediate
                    // states fire neither callback, so the app sees just the two settled states.
                    if(dingRtcPublishState1 == DingRtcEngine.DingRtcPublishState.DingRtcStatsPublished){
                        callback.onUserScreenShareAvailable("self",true);
                        callback.onLocalScreenShareChanged(true);
                    }else if(dingRtcPublishState1 == DingRtcEngine.DingRtcPublishState.DingRtcStatsNoPublish){
                        callback.onUserScreenShareAvailable("self", false);
                        callback.onLocalScreenShareChanged(false);
                    }
                }
            }

            @Override
            public void onScreenShareSubscribeStateChanged(String s, DingRtcSubscribeState dingRtcSubscribeState, DingRtcSubscribeState dingRtcSubscribeState1, int i, String s1) {
                if(eventListener != null){
                    eventListener.onScreenShareSubscribeStateChanged(s, dingRtcSubscribeState, dingRtcSubscribeState1, i, s1);
                }
            }

            @Override
            public void onSnapshotComplete(String s, DingRtcVideoTrack dingRtcVideoTrack, String s1, boolean b) {
                if(eventListener != null){
                    eventListener.onSnapshotComplete(s, dingRtcVideoTrack, s1, b);
                }
            }

            @Override
            public void onSubscribeStreamTypeChanged(String s, DingRtcVideoStreamType dingRtcVideoStreamType, DingRtcVideoStreamType dingRtcVideoStreamType1, int i, String s1) {
                if(eventListener != null){
                    eventListener.onSubscribeStreamTypeChanged(s,dingRtcVideoStreamType,dingRtcVideoStreamType1,i,s1);
                }
            }

            @Override
            public void onTryToReconnect() {
                if(eventListener != null){
                    eventListener.onTryToReconnect();
                }
            }

            @Override
            public void onUserAudioMuted(String s, boolean b) {
                if(eventListener != null){
                    eventListener.onUserAudioMuted(s,b);
                }
            }

            @Override
            public void onUserVideoEnabled(String s, boolean b) {
                if(eventListener != null){
                    eventListener.onUserVideoEnabled(s,b);
                }
            }

            @Override
            public void onUserVideoMuted(String s, boolean b, DingRtcVideoTrack dingRtcVideoTrack) {
                if(eventListener != null){
                    eventListener.onUserVideoMuted(s, b, dingRtcVideoTrack);
                }
            }

            @Override
            public void onUserWillBecomeActive(String s) {
                if(eventListener != null){
                    eventListener.onUserWillBecomeActive(s);
                }
            }

            @Override
            public void onUserWillResignActive(String s) {
                if(eventListener != null){
                    eventListener.onUserWillResignActive(s);
                }
            }

            @Override
            public void onVideoDeviceStateChanged(String s, int i, int i1) {
                if(eventListener != null){
                    eventListener.onVideoDeviceStateChanged(s,i,i1);
                }
            }

            @Override
            public void onVideoPublishStateChanged(DingRtcPublishState dingRtcPublishState, DingRtcPublishState dingRtcPublishState1, int i, String s) {
                if(eventListener != null){
                    eventListener.onVideoPublishStateChanged(dingRtcPublishState,dingRtcPublishState1,i,s);
                }
            }

            @Override
            public void onVideoSubscribeStateChanged(String s, DingRtcSubscribeState dingRtcSubscribeState, DingRtcSubscribeState dingRtcSubscribeState1, int i, String s1) {
                if(eventListener != null){
                    eventListener.onVideoSubscribeStateChanged(s,dingRtcSubscribeState,dingRtcSubscribeState1,i,s1);
                }
            }
        };
    }

    /**
     * Passes the flag straight to the engine; the resulting publish-state changes arrive later
     * through onAudioPublishStateChanged on the secondary listener.
     */
    @Override
    public synchronized void publishAudio(boolean publish) {
        engine.publishLocalAudioStream(publish);
    }

    @Override
    public synchronized void publishVideo(boolean publish) {
        // Capture is toggled before publishing with the same flag, so publish=false also turns off
        // local video rather than only stopping the stream.
        engine.enableLocalVideo(publish);
        engine.publishLocalVideoStream(publish);
    }

    @Override
    public Boolean subscribeAllRemoteAudio(Boolean subscribe) {
        // Converts the SDK's int status to a Boolean: true only when the engine returns 0, false
        // for any other code.
        return engine.subscribeAllRemoteAudioStreams(subscribe) == 0;
    }

    /**
     * Builds auth info from the enter parameters and starts the join. The outcome arrives twice at
     * most: an immediate non-zero return is reported here through onError, and the asynchronous
     * result comes back through onJoinChannelResult.
     */
    @Override
    public synchronized void joinChannel(RTCConstant.EnterParam param) {
        DingRtcAuthInfo authInfo = new DingRtcAuthInfo();
        authInfo.userId = param.userId;
        authInfo.token = param.token;
        // Null and empty app ids both fall back to the id stored by init; if init was never
        // called, that fallback is itself the empty default.
        if(param.appId == null || param.appId.equals("")) {
            authInfo.appId = appId;
        }else{
            authInfo.appId = param.appId;
        }
        authInfo.channelId = param.roomId;
        authInfo.gslbServer = "";


        // The engine call returns a status code at once; 0 means the request was accepted, and the
        // final success or failure arrives through the listener.
        int result = engine.joinChannel(authInfo, "name");
        // A synchronous failure goes to the app through onError with the returned code, but only
        // when a callback is set.
        if(result != 0){
            if(callback != null)
                callback.onError(result);
        }
    }

    /**
     * Stops the local preview before leaving so that capture ends along with the session.
     * Completion is reported asynchronously through onLeaveChannelResult, which becomes
     * onExitRoom.
     */
    @Override
    public synchronized void leaveChannel() {
        engine.stopPreview();
        engine.leaveChannel();
    }

    /**
     * Exposes the raw engine for calls this wrapper does not cover; it is null before init and
     * after release.
     */
    @Override
    public DingRtcEngine getEngine() {
        return engine;
    }

    /**
     * Returns the length of the array that getOnlineRemoteUsers yields, boxed as a Long.
     */
    @Override
    public Long getOnlineUserCount() {
        return Long.valueOf(engine.getOnlineRemoteUsers().length);
    }

    /**
     * Replaces the app callback for all later events; passing null silences the translated events
     * while raw forwarding continues.
     */
    @Override
    public void setCallback(RtcEventCallback callback) {
        this.callback = callback;
    }

    /**
     * Binds or unbinds a remote user's video. Stream 2 selects the screen track and every other
     * value selects the camera. A null view only unsubscribes that track; a non-null view
     * subscribes, builds a fresh canvas, registers it with the engine and attaches its render view
     * to the container.
     */
    @Override
    public synchronized void setRemoteView(String uid, int stream, RtcVideoView view) {
        DingRtcEngine.DingRtcVideoTrack videoTrack = DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera;

        // stream type 2 is the screen share track
        if(stream == 2){
            videoTrack = DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackScreen;
        }

        // A null view turns the subscription off but leaves whatever render view an earlier call
        // put in a container untouched.
        if(view == null){
            engine.subscribeRemoteVideoStream(uid,videoTrack,false);
        }else{
            //设置远端渲染视图

            //订阅远端用户流则需要设置远端用户渲染视图，如果只订阅音频，则不需要设置渲染视图。
            engine.subscribeRemoteVideoStream(uid,videoTrack,true);

            // A new canvas and a new render view are created on every call with a view, so
            // repeated calls replace rather than reuse the earlier render surface.
            DingRtcEngine.DingRtcVideoCanvas canvas = new DingRtcEngine.DingRtcVideoCanvas();
            //设置渲染view
            if(view.getRenderViewType() == 0){
                canvas.view = engine.createRenderSurfaceView(view.getContext());
            }else if(view.getRenderViewType() == 1){
                canvas.view = engine.createRenderTextureView(view.getContext());
            }

            //RenderMode 渲染方式
            canvas.renderMode = view.getDingRtcRenderMode();
            //RotationMode 旋转角度
            canvas.rotationMode = view.getDingRtcRotationMode();
            // The canvas is registered with the engine before it is placed in the layout, pairing
            // this user and track with the new render view.
            engine.setRemoteViewConfig(canvas,uid,videoTrack);

            //加到容器控件中，view 是 Android 原生 view
            view.removeAllViews();
            // removeAllViews just above ensures the container holds only this render view, so a
            // second bind does not stack surfaces on top of each other.
            view.addView((View)canvas.view);

            // The canvas and track are stored on the view so that updateRemoteView can later reuse
            // this canvas instead of creating another.
            view.setCanvas(canvas);
            view.setTrack(videoTrack);
        }

    }

    /**
     * Reapplies the view's current render and rotation modes to the engine for a user and track
     * without touching the subscription. It uses the same stream rule as setRemoteView, where 2
     * means screen and anything else means camera.
     */
    @Override
    public synchronized void updateRemoteView(String uid, int stream, RtcVideoView view) {
        //设置远端渲染视图
        DingRtcEngine.DingRtcVideoTrack videoTrack = DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera;

        // stream type 2 is the screen share track
        if(stream == 2){
            videoTrack = DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackScreen;
        }
        // Reuses the canvas saved by setRemoteView when present; otherwise a new canvas with a
        // freshly created render view is built here. The view must be non-null, since its methods
        // are called unconditionally.
        DingRtcEngine.DingRtcVideoCanvas canvas = view.getCanvas();
        if(canvas == null){
            canvas = new DingRtcEngine.DingRtcVideoCanvas();
            //设置渲染view
            if(view.getRenderViewType() == 0){
                canvas.view = engine.createRenderSurfaceView(view.getContext());
            }else if(view.getRenderViewType() == 1){
                canvas.view = engine.createRenderTextureView(view.getContext());
            }
        }

        //RenderMode 渲染方式
        canvas.renderMode = view.getDingRtcRenderMode();
        //RotationMode 旋转角度
        canvas.rotationMode = view.getDingRtcRotationMode();
        // updateViewConfig is used here, where setRemoteViewConfig is used for the first bind,
        // because this path changes an existing binding's settings.
        engine.updateViewConfig(canvas,uid,videoTrack);
    }

    /**
     * Tears down the engine and clears the reference. Afterwards every engine-backed method needs
     * a fresh successful init, and calling release twice would dereference null.
     */
    public synchronized void release() {
        engine.destroy();
        engine.setRtcEngineEventListener(null);
        engine = null;
    }

    /**
     * Returns false and creates nothing when the app id is null or empty, leaving engine null. On
     * success it stores the id, creates the engine with the given context and registers the
     * translating listener, so events flow as soon as the engine emits them.
     */
    public boolean init(EngineConfig conf) {
        if (conf.appId == null || conf.appId.equals("")) {
            return false;
        }
        appId = conf.appId;
        // A second init replaces the engine reference without destroying the previous one, so
        // release should run first if the wrapper is re-initialised.
        engine = DingRtcEngine.create(conf.context, "");

        // A new listener instance is built per engine, and it still reads the wrapper's current
        // callback and eventListener fields.
        engine.setRtcEngineEventListener(createEventListener());
        return true;
    }
}
