/*
 * Shows toasts with the application context, so a pending toast holds no Activity, and posts to
 * the main looper when called from another thread.
 */
package app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

    public static void showShortToast(Context context, String message) {
        show(context, message, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, String message) {
        show(context, message, Toast.LENGTH_LONG);
    }

    /** A toast needs a looper: calls from other threads are moved to the main thread. */
    private static void show(Context context, String message, int duration) {
        // This is taken before any thread hop, so the lambda captures only the application
        // context. A null context throws here, on the calling thread.
        Context appContext = context.getApplicationContext();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, message, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, message, duration).show());
        }
    }
}
