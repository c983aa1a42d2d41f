package app.rtc2;

import android.content.Context;

/**
 * 应用全局设置
 */
public abstract class AppGlobals
{
    /**
     * 应用上下文
     */
    public static Context appContext;
    /**
     * 远端用户id
     */
    public static String remoteUserId;
}
