package app.rtc.engine;

import app.rtc.RtcEngineWrapper;
import app.rtc.core.EngineConfig;
import app.rtc.core.RtcEventCallback;
import app.rtc.view.RtcVideoView;

import com.ding.rtc.DingRtcEngine;
import com.jkf.basertc.RTCConstant;

/**
 * The RTC engine: a single instance made by create and released by destroy. The room calls are
 * served by the engine methods below.
 */
public abstract class RtcEngineBase {
    private static RtcEngineWrapper instance;

    /** Returns the single engine, or null when the config is refused. */
    public static RtcEngineBase create(EngineConfig config) {
        if (instance == null) {
            RtcEngineWrapper wrapper = new RtcEngineWrapper();
            if (!wrapper.init(config)) {
                return null;
            }
            instance = wrapper;
        }
        return instance;
    }

    public static void destroy() {
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }

    public abstract void publishAudio(boolean publish);
    public abstract void publishVideo(boolean publish);
    public abstract Boolean subscribeAllRemoteAudio(Boolean subscribe);
    public abstract void joinChannel(RTCConstant.EnterParam param);
    public abstract void leaveChannel();
    public abstract DingRtcEngine getEngine();
    public abstract Long getOnlineUserCount();
    public abstract void setCallback(RtcEventCallback callback);
    public abstract void setRemoteView(String uid, int stream, RtcVideoView view);
    public abstract void updateRemoteView(String uid, int stream, RtcVideoView view);

    public void enterRoom(RTCConstant.EnterParam param) { joinChannel(param); }
    public void leaveRoom() { leaveChannel(); }
    public void setEventCallback(RtcEventCallback callback) { setCallback(callback); }
    public void enableLocalVideo(boolean enable) { publishVideo(enable); }
    public void enableLocalAudio(boolean enable) { publishAudio(enable); }
    public Boolean enableRemoteAudio(Boolean enable) { return subscribeAllRemoteAudio(enable); }
    public void setupRemoteVideo(String uid, int stream, RtcVideoView view) { setRemoteView(uid, stream, view); }
    public Long getRoomUserCount() { return getOnlineUserCount(); }
}
