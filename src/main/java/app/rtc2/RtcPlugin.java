package app.rtc2;

import androidx.annotation.NonNull;

import app.log.PluginLog;
import app.rtc.platformview.RtcViewFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

import pigeons.ControlApi;

/**
 * RtcPlugin 是实现 Flutter 插件接口的一个自定义类。<br/>
 * 包含：<br/>
 * <blockquote>
 * 1.Flutter Activity和引擎的生命周期管理。<br/>
 * 2.Flutter 引擎和原生通道的初始化和绑定。<br/>
 * 3.消息传递 实现 Flutter 平台通道的绑定和通信。
 * </blockquote>
 */
public class RtcPlugin implements FlutterPlugin, ActivityAware
{

    /**
     * Flutter 引擎的绑定对象，包含 Flutter 引擎和消息通道等信息。
     */
    FlutterPlugin.FlutterPluginBinding pluginBinding;
    /**
     * Activity 的绑定对象，包含 Flutter Activity 的生命周期和上下文信息等。
     */
    ActivityPluginBinding activityBinding;
    /**
     * Rtc 核心对象。
     */
    private HostApiImpl hostApi;

    /**
     * 在插件与活动（Activity）连接时调用的方法。
     *
     * @param binding 活动绑定对象，包含活动和上下文信息等。
     */
    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding)
    {
        PluginLog.log("HostApi", "Attach to activity");
        // The view factory uses pluginBinding, which is set in onAttachedToEngine. Flutter always
        // calls that before onAttachedToActivity.
        activityBinding = binding;
        // The Activity becomes the context that initEngine passes to the engine, so it must be
        // attached before the engine is created.
        AppGlobals.appContext = activityBinding.getActivity();
        // 注册Rtc原生视图
        pluginBinding.getPlatformViewRegistry().registerViewFactory("krtc_view", new RtcViewFactory(activityBinding, pluginBinding));
    }

    /**
     * 在插件与引擎（FlutterEngine）连接时调用的方法。
     *
     * @param binding 插件绑定对象，包含引擎和消息通道等信息。
     */
    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding)
    {
        PluginLog.log("HostApi", "Attach to engine");
        BinaryMessenger messenger = binding.getBinaryMessenger();
        // Each engine attach has its own hostApi. setUp routes Dart calls on this messenger to it.
        hostApi = new HostApiImpl(messenger);

        ControlApi.HostControlApi.setUp(messenger, hostApi);
        pluginBinding = binding;
    }

    /**
     * 在 Activity 因配置变化与 Plugin 脱离关联时被调用。此处不做任何处理。
     */
    @Override
    public void onDetachedFromActivityForConfigChanges()
    {
    }

    /**
     * 在 Activity 因配置变化重新创建并与 Plugin 重新关联时被调用。此处不做任何处理。
     */
    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding)
    {
    }

    /**
     * 在 Activity 与 Plugin 分离时被调用。此处不做任何处理。
     */
    @Override
    public void onDetachedFromActivity()
    {

    }

    /**
     * 在 Plugin 与引擎分离时被调用。此处销毁引擎，并将 hostApi 变量置为 null。
     */
    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding)
    {
        // The static engine is released first (a second detach finds it gone). Nulling hostApi then
        // drops the last reference this plugin holds.
        hostApi.destroyEngine();
        hostApi = null;
    }
}
