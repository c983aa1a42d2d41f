/*
 * Abstract Application whose static fields share a flag, false until set, and a VideoHeader.
 */
package app.attrs;

import mediaparser.VideoHeader;

import android.app.Application;

public abstract class BaseApplication extends Application {
    public static boolean initialized = false;
    public static VideoHeader videoHeader;
}
