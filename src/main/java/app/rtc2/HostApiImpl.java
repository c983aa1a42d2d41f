/*
 * Bridges Flutter control calls to one static RTC engine and reports engine events back to Dart.
 * Dart invokes the HostControlApi methods, which act on the shared engine; initEngine creates it
 * once and installs one of two event listeners chosen by a mode string. Each listener logs an
 * engine callback, then posts to the main-thread handler a flutterApi call that always passes the
 * shared flutterResult, which only logs the outcome. AppGlobals.remoteUserId is written when a
 * remote video stream becomes available and read by the render and quality code, while
 * CanvasHolder supplies the views. initEngine must run before enterRoom and before any method that
 * posts to mainHandler.
 */
package app.rtc2;

import app.rtc.core.EngineConfig;
import app.rtc.core.RtcEventCallback;
import app.rtc.engine.RtcEngineBase;
import app.rtc.platformview.CanvasHolder;
import app.rtc.view.RtcVideoView;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ding.rtc.DingRtcEngine;
import com.jkf.basertc.RTCConstant;

import io.flutter.plugin.common.BinaryMessenger;
import pigeons.ControlApi;

/**
 * 核心控制类
 */
public class HostApiImpl implements ControlApi.HostControlApi
{
    private final String logTag = "HostApiImpl";
    /**
     * Static, so every HostApiImpl instance shares it; created in initEngine and set back to null
     * by destroyEngine.
     */
    public static RtcEngineBase engine;
    /**
     * Assigned only in initEngine, so it is null until that runs; setAngle and updateViewConfig
     * post to it.
     */
    private Handler mainHandler;

    // flutter api
    private ControlApi.FlutterControlApi flutterApi;
    /**
     * One reply object reused for every message sent to Dart; it only logs success or failure.
     */
    private ControlApi.Reply flutterResult;

    /**
     * Compared in setListeners; the mode string must equal one of these two values exactly.
     */
    private final String rcMode = "rc"; //反控模式
    private final String monMode = "mon"; // 监控模式

    /**
     * 反控事件监听
     */
    RtcEventCallback rcListener = new RtcEventCallback()
    {
        @Override
        public void onEnterRoom()
        {
            super.onEnterRoom();
            Log.d(logTag, "用户进入反控房间");
            // Callbacks are forwarded through the main-looper handler so the Flutter channel is
            // used from the main thread.
            mainHandler.post(this::enterRoomSuccess);
        }

        @Override
        public void onExitRoom(final int code)
        {
            super.onExitRoom(code);
            Log.d(logTag, "用户退出反控房间");
            mainHandler.post(() -> this.exitRoomUser(code));
        }

        @Override
        public void onNetworkQuality(String uid, final int upLinkQuality, final int downLinkQuality)
        {
            super.onNetworkQuality(uid, upLinkQuality, downLinkQuality);
            // An empty uid is treated as the local user and its downlink value is sent; for the
            // stored remote user its uplink value is sent; any other uid is dropped.
            if (uid.isEmpty())
            {
                Log.d(logTag, "回调本地网络质量：" + downLinkQuality);
                mainHandler.post(() -> this.localNetworkQuality(downLinkQuality));
            }
            else if (uid.equals(AppGlobals.remoteUserId))
            {
                Log.d(logTag, "回调远端网络质量：" + upLinkQuality);
                mainHandler.post(() -> this.remoteNetworkQuality(upLinkQuality));
            }
        }

        @Override
        public void onRemoteVideoStats(final DingRtcEngine.DingRtcRemoteVideoStats videoStats)
        {
            super.onRemoteVideoStats(videoStats);
            mainHandler.post(() -> this.remoteVideoStats(videoStats));
        }

        @Override
        public void onRemoteVideoAvailable(String userId, boolean available, int streamType)
        {
            // Streams of type 0 are ignored, and an unavailable stream does nothing; only an
            // available stream records its sender as AppGlobals.remoteUserId and starts rendering.
            if(streamType == 0){
                return;
            }
            if(available){
                super.onRemoteVideoAvailable(userId, available, streamType);
                AppGlobals.remoteUserId = userId;
                Log.d(logTag, "控制 收到视频流,设置渲染：" + streamType);
                mainHandler.post(() -> this.setupRender(userId));
            }
        }

        private void exitRoomUser(int code)
        {
            flutterApi.sendExitRoom((long) code, flutterResult);
        }

        private void localNetworkQuality(int quality)
        {
            flutterApi.sendNetworkQuality((long) quality, flutterResult);
        }

        private void remoteNetworkQuality(int quality)
        {
            flutterApi.sendRemoteNetworkQuality((long) quality, flutterResult);
        }

        private void remoteVideoStats(final DingRtcEngine.DingRtcRemoteVideoStats videoStats)
        {
            // The stats are flattened into one multi-line log string rather than sent as separate
            // values.
            flutterApi.sendLog(logTag, "远端视频数据：" + videoStats.track + "\n接收码率：" + videoStats.recvBitrate + "\n解码帧率：" + videoStats.decoderOutputFrameRate + "\n渲染帧率：" + videoStats.rendererOutputFrameRate + "\n丢包率：" + videoStats.packetLossRate + "\n卡顿时长：" + videoStats.stuckTime, flutterResult);
        }

        private void videoAvailable()
        {
            flutterApi.sendVideoAvailable(flutterResult);
        }

        private void setupRender(String userId)
        {
            // This mode renders into the single view CanvasHolder.canvasView; if no view exists
            // yet, nothing is bound and Dart gets no video-available message.
            RtcVideoView videoCanvasView = CanvasHolder.canvasView;
            if (videoCanvasView == null)
            {
                Log.d(logTag, "设置屏幕流：videoCanvsView is null");
                return;
            }
            videoCanvasView.setRenderViewType(1);
            videoCanvasView.setRenderType(0);
            engine.setupRemoteVideo(userId, 2, videoCanvasView);

            // Dart hears that video is available only after the view is bound, as a separate
            // main-thread task.
            mainHandler.post(this::videoAvailable);
        }

        private void enterRoomSuccess()
        {
            flutterApi.sendEnterRoomSuccess(flutterResult);
        }
    };

    /**
     * 监控事件监听
     */
    RtcEventCallback monListener = new RtcEventCallback()
    {
        @Override
        public void onEnterRoom()
        {
            super.onEnterRoom();
            Log.d(logTag, "用户进入监控房间");
            mainHandler.post(this::enterMonitorSuccess);
            // Local video and audio are switched off on each monitor room entry; initEngine does
            // this only when it creates the engine, not when it reuses one.
            engine.enableLocalVideo(false);
            engine.enableLocalAudio(false);
        }

        @Override
        public void onExitRoom(int code)
        {
            super.onExitRoom(code);
            Log.d(logTag, "用户退出监控房间");
            mainHandler.post(() -> this.exitMonitorUser(code));
        }

        @Override
        public void onNetworkQuality(String uid, final int upLinkQuality, final int downLinkQuality)
        {
            super.onNetworkQuality(uid, upLinkQuality, downLinkQuality);
            if (uid.isEmpty())
            {
                Log.d(logTag, "回调本地网络质量：" + downLinkQuality);
                mainHandler.post(() -> this.localNetworkQuality(downLinkQuality));
            }
            else if (uid.equals(AppGlobals.remoteUserId))
            {
                Log.d(logTag, "回调远端网络质量：" + upLinkQuality);
                mainHandler.post(() -> this.remoteNetworkQuality(upLinkQuality));
            }
        }

        private void exitMonitorUser(int code)
        {
            flutterApi.sendExitRoom((long) code, flutterResult);
        }

        private void localNetworkQuality(int quality)
        {
            flutterApi.sendNetworkQuality((long) quality, flutterResult);
        }

        private void remoteNetworkQuality(int quality)
        {
            flutterApi.sendRemoteNetworkQuality((long) quality, flutterResult);
        }

        @Override
        public void onRemoteUserEnter(String userId)
        {
            super.onRemoteUserEnter(userId);
            Log.d(logTag, "手机监听到远端进房" + userId);
            // Join and leave both send the same sendUserChange message with no user id, so Dart
            // learns only that membership changed.
            mainHandler.post(this::remoteJoinedAudit);
        }

        @Override
        public void onRemoteUserLeave(String userId, int reason)
        {
            super.onRemoteUserLeave(userId, reason);
            Log.d(logTag, "手机监听到远端离开" + userId);
            mainHandler.post(this::remoteLeftAudit);
        }

        private void remoteJoinedAudit()
        {
            flutterApi.sendUserChange(flutterResult);
        }

        private void remoteLeftAudit()
        {
            flutterApi.sendUserChange(flutterResult);
        }

        @Override
        public void onRemoteVideoAvailable(String userId, boolean available, int streamType)
        {
            // Unlike the remote-control listener, filtered events are logged here; type 0 streams
            // and unavailable streams are skipped.
            if(streamType == 0||!available){
                Log.d(logTag, "过滤：userId：" + userId + "  streamType:" + streamType + "  available:" + available);
                return;
            }
            super.onRemoteVideoAvailable(userId, available, streamType);
            AppGlobals.remoteUserId = userId;
            Log.d(logTag, "监控 收到视频流,设置渲染：" + streamType + "  userId:" + userId);
            // 渲染到所有画布
            mainHandler.post(()->this.setupStream(userId));
        }

        private void setupStream(String userId){
            // The same user is bound to every registered canvas with track 1; an empty list is
            // only logged, and Dart still receives the video-available message afterwards.
            if (CanvasHolder.canvasViews.isEmpty())
            {
                Log.d(logTag, "设置视频流：videoCanvsView is null");
            }
            for (int i = 0; i < CanvasHolder.canvasViews.size(); i++)
            {
                engine.setupRemoteVideo(userId, 1, CanvasHolder.canvasViews.get(i));
            }
            mainHandler.post(this::remoteVideoAvailable);
        }

        private void remoteVideoAvailable()
        {
            flutterApi.sendVideoAvailable(flutterResult);
        }

        private void enterMonitorSuccess()
        {
            flutterApi.sendEnterRoomSuccess(flutterResult);
        }
    };

    /**
     * 设置监听模式
     *
     * @param mode 模式
     */
    private void setListeners(String mode)
    {
        // A mode other than mon or rc leaves whatever callback the engine already had.
        if (monMode.equals(mode))
        {
            engine.setEventCallback(monListener);
            Log.d(logTag, "设置监控监听");
        }
        else if (rcMode.equals(mode)){
            engine.setEventCallback(rcListener);
            Log.d(logTag, "设置反控监听");
        }
    }

    //初始化核心模块ERTC引擎，以及注册事件回调
    @Override
    public void initEngine(String mode)
    {
        // The engine is static and shared. A repeated init only swaps the listener and does not
        // reapply the config. Each instance needs its own handler for the listener it sets.
        mainHandler = new Handler(Looper.getMainLooper());
        if (engine != null)
        {
            Log.d(logTag, "engine is not null!重新设置回调");
            setListeners(mode);
            return;
        }
        // Built only on first init; the context comes from AppGlobals.appContext, which RtcPlugin
        // sets on activity attach and which is null before that.
        EngineConfig engineConfig = new EngineConfig();
        engineConfig.context = AppGlobals.appContext;
        engineConfig.appId = "YOUR_APP_ID";
        engineConfig.audioCodecType = RTCConstant.ErtcAudioCodeType.OPUS;
        engine = RtcEngineBase.create(engineConfig);
        setListeners(mode);
        // A new engine starts with local video, local audio and remote audio all off; enableAudio
        // and enableRemoteAudio turn audio on later.
        engine.enableLocalVideo(false);
        engine.enableLocalAudio(false);
        engine.enableRemoteAudio(false);
        Log.d(logTag, "初始化完成！" + engine);
    }

    @Override
    public void setRemoteView()
    {
        // Rebinds the screen track for the stored remote user; with no view the call does nothing
        // and logs nothing.
        if (CanvasHolder.canvasView != null)
        {
            Log.d(logTag, "设置流：videoCanvsView is not null");
            engine.setupRemoteVideo(AppGlobals.remoteUserId, 2, CanvasHolder.canvasView);
        }
    }

    //日志路径设置
    @Override
    public Long setLogDir(String logPath)
    {
        // Static engine call, so it works before initEngine; the int result is widened to Long for
        // the channel.
        return (long) DingRtcEngine.setLogDirPath(logPath);
    }

    @Override
    public void exitRoom()
    {
        // Does nothing when no engine exists; completion reaches Dart later through the listener's
        // onExitRoom.
        if (engine != null)
        {
            Log.d(logTag, "开始退出房间");
            engine.leaveRoom();
            Log.d(logTag, "完成退出房间");
        }
    }

    @Override
    public void setAngle(Long angle)
    {
        // The null check runs on the calling thread; the rotation itself runs later on the main
        // thread, where the view is read again.
        if (CanvasHolder.canvasView != null)
        {
            Log.i(logTag, "设置角度" + angle);
            mainHandler.post(() -> applyRotation(angle));
        }
        else
        {
            Log.i(logTag, "videoCanvasView 为空");
        }
    }

    private static void applyRotation(Long angle)
    {
        // 设置画面旋转角度
        CanvasHolder.canvasView.setRotationAngle(angle.intValue());
    }

    @Override
    public Long getRoomUserCount()
    {
        if (engine == null)
        {
            // -1 marks that no engine exists, which keeps it apart from a real count of 0.
            return -1L;
        }
        return engine.getRoomUserCount();
    }

    @Override
    public void enterRoom(String userId, String roomId, String token)
    {
        // Without an engine the call is only logged; a successful entry is confirmed later through
        // the listener's onEnterRoom.
        if (engine == null)
        {
            Log.w(logTag, "engine is null!");
            return;
        }
        Log.d(logTag, "开始进入房间");
        RTCConstant.EnterParam enterParam = new RTCConstant.EnterParam();
        enterParam.userId = userId;
        enterParam.roomId = roomId;
        enterParam.token = token;
        engine.enterRoom(enterParam);
    }

    @Override
    public Boolean enableRemoteAudio(Boolean enable)
    {
        return engine.enableRemoteAudio(enable);
    }

    //构造函数
    HostApiImpl(BinaryMessenger messenger)
    {

        // Built once per instance; every listener send uses this flutterApi together with the
        // reply object below.
        flutterApi = new ControlApi.FlutterControlApi(messenger, "krtc");
        flutterResult = new ControlApi.Reply()
        {
            @Override
            public void onSuccess()
            {
                Log.d(logTag, "flutter result success");
            }

            @Override
            public void onFailure(Throwable error)
            {
                Log.d(logTag, "flutter result error: " + error);
            }
        };
    }

    @Override
    public void destroyEngine()
    {
        if (engine != null)
        {
            // The callback is cleared before destroy so no listener runs during teardown; nulling
            // engine lets a later initEngine build a fresh one.
            engine.setEventCallback(null);
            Log.d(logTag, "销毁引擎");
            RtcEngineBase.destroy();
            engine = null;
        }
    }

    @Override
    public void updateViewConfig(String tag, Long scaleMode, Long flipMode)
    {
        // The scale mode is applied on the main thread, while tag is only logged.
        mainHandler.post(() -> applyRenderMode(scaleMode));
        Log.d(logTag, "更新视图属性: " + tag);
    }

    @Override
    public void enableAudio(Boolean enable)
    {
        // Switches the microphone only; it relies on an existing engine, which starts with local
        // audio off.
        engine.enableLocalAudio(enable);
        Log.d(logTag, "设置麦克风：" + enable);
    }

    private static void applyRenderMode(Long scaleMode)
    {
        // The scale mode is the view's render type; the view shows the screen track (2), as in setRemoteView.
        CanvasHolder.canvasView.setRenderType(scaleMode.intValue());
        // After the render type changes, the remote view is pushed to the engine again so the new
        // type takes effect.
        engine.updateRemoteView(AppGlobals.remoteUserId, 2, CanvasHolder.canvasView);
    }

}
