package app.log;

import android.util.Log;

/**
 * Log output of the Flutter plug-ins.
 */
public class PluginLog {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
