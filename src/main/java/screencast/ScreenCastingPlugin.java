/*
 * Connects a Flutter method channel to ScreenShareHelper. Calls from Dart arrive in onMethodCall
 * and become helper calls, and helper callbacks go back to Dart as channel events through
 * sendEvent. registerWith must run before onActivityResult, since the static plugin is null until
 * then, and each registration replaces the previous instance.
 */
package screencast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.screenshare.ScreenShareHelper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class ScreenCastingPlugin implements MethodChannel.MethodCallHandler {
    private static final String TAG = "ScreenCastingPlugin";
    private static ScreenCastingPlugin plugin;
    private static final String CHANNEL = "kshare.flutter/start";
    private ScreenShareHelper screenCaster;
    private MethodChannel channel;
    private Context context;
    Handler mainHandler = new Handler(Looper.getMainLooper());

    private ScreenCastingPlugin(Activity activity, BinaryMessenger messenger) {
        this.context = activity;
        channel = new MethodChannel(messenger, CHANNEL);
        channel.setMethodCallHandler(this);
        screenCaster = ScreenShareHelper.getInstance(activity);

    }

    /**
     * Forwards to the helper of the most recently registered plugin.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        plugin.screenCaster.onActivityResult(requestCode, resultCode, data);
    }

    public static void registerWith(FlutterActivity activity, BinaryMessenger messenger) {
        ScreenCastingPlugin.plugin = new ScreenCastingPlugin(activity, messenger);
    }

    /**
     * The listener reports start and stop as events, and only logs a cancel.
     */
    public void startScreenShare() {
        screenCaster.startScreen(new ScreenShareHelper.ScreenListener() {
            @Override
            public void onStart() {
                Log.v(TAG, "开始投屏");
                sendEvent("onScreenShareStart", null);
            }

            @Override
            public void onStop() {
                Log.v(TAG, "停止投屏");
                sendEvent("onScreenShareStop", null);
            }

            @Override
            public void onCancel() {
                Log.v(TAG, "取消投屏");
            }
        });

    }

    public void stopScreenShare() {
        // Stopping is skipped when nothing is being shared.
        if (screenCaster.isScreenSharing()) {
            screenCaster.stopScreen();
        }
    }

    private void sendEvent(final String eventMethod, final Object arguments) {
        // The call is posted to the main looper because Flutter channel methods must be invoked on
        // the platform's main thread, whichever thread the helper calls back on.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod(eventMethod, arguments);
            }
        });
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Log.v(TAG, "onMethodCall: " + call.method);
        // Any exception thrown while handling a case becomes an error reply carrying its message,
        // so the Dart side gets an error instead of no reply.
        try
        {
            switch (call.method) {

                //连接投屏设备
                case "connect":
                    // connect replies asynchronously, and the Dart call stays open until the
                    // helper reports an outcome.
                    String mac = call.argument("mac");
                    screenCaster.connect(mac, new ScreenShareHelper.ConnectListener() {
                        // A MethodChannel.Result may be answered only once. The first of success,
                        // failure, not found or error replies, and later callbacks only send
                        // events; onDisconnected never replies.
                        boolean resultPending = true;


                        @Override
                        public void onConnectSuccess() {
                            Log.v(TAG, "连接成功");
                            if (resultPending) {
                                result.success(null);
                                resultPending = false;
                            }
                            sendEvent("onConnectSuccess", null);

                        }

                        @Override
                        public void onConnectFailed() {
                            Log.v(TAG, "连接失败");
                            if (resultPending) {
                                result.success(null);
                                resultPending = false;
                            }
                            sendEvent("onConnectFail", null);
                        }

                        @Override
                        public void onDeviceNotFound() {
                            Log.v(TAG, "未找到设备");
                            if (resultPending) {
                                result.success(null);
                                resultPending = false;
                            }
                            sendEvent("onDeviceNotFound", null);
                        }

                        @Override
                        public void onError(String msg) {
                            Log.v(TAG, "发生错误");
                            if (resultPending) {
                                // An error is the only outcome answered with result.error, and it
                                // sends no event.
                                result.error("发生错误", msg, null);
                                resultPending = false;
                            }
                        }

                        @Override
                        public void onDisconnected() {
                            Log.v(TAG, "设备断开连接");
                            sendEvent("onDisConnect", null);
                        }
                    });
                    break;

                //断开连接
                case "disconnect":
                    screenCaster.disconnect();
                    // Replies with fixed text without waiting for the helper to confirm.
                    result.success("断开连接成功");
                    break;

                //是否建立连接
                case "isConnected":
                    result.success(screenCaster.isConnected());
                    break;

                //是否共享屏幕中
                case "isScreening":
                    result.success(screenCaster.isScreenSharing());
                    break;

                //设备投屏
                case "startScreen":
                    Log.v(TAG, "开始投屏1");
                    // Replies at once with null; whether sharing began arrives later as
                    // onScreenShareStart or onScreenShareStop.
                    startScreenShare();
                    result.success(null);
                    break;

                //停止投屏
                case "stopScreen":
                    stopScreenShare();
                    result.success(null);
                    break;

                //视频分享
                case "shareVideo":
                    // The four share calls reply null right after starting the helper action and
                    // report no status.
                    screenCaster.startVideo();
                    result.success(null);
                    break;
                // 音频分享
                case "shareAudio":
                    screenCaster.startAudio();
                    result.success(null);
                    break;

                //照片分享
                case "sharePhoto":
                    screenCaster.startPhoto();
                    result.success(null);
                    break;

                //文件分享
                case "shareFile":
                    screenCaster.startFile();
                    result.success(null);
                    break;

                default:
                    // Unknown method names get a not-implemented reply.
                    result.notImplemented();
                    break;

            }

        }catch (Exception e){
            Log.e(TAG, "发生错误 Exception：", e);
            result.error("发生错误", e.getMessage(), null);
        }
    }


}
