/*
 * Keeps each view's last accepted click time in a WeakHashMap, so views that go away drop out. A
 * rejected click does not refresh the stored time, so steady tapping still gets through once per
 * interval.
 */
package app.utils;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Drops repeated clicks on a view: a click within the interval of the view's last accepted click
 * is "fast".
 */
public class ClickThrottle {
    private static final long DEFAULT_INTERVAL = 1000L;
    private static final Map<View, Long> lastClicks = new WeakHashMap<>();

    public static boolean isFastClick(View view) {
        return isFastClickWithin(view, DEFAULT_INTERVAL);
    }

    public static synchronized boolean isFastClickWithin(View view, long intervalMs) {
        long now = System.currentTimeMillis();
        Long last = lastClicks.get(view);
        // With 1000 ms, clicks at 0, 600 and 1100 ms go this way: 600 is fast, and 1100 is
        // accepted because 0 is still the stored time.
        if (last != null && now - last < intervalMs) {
            return true;
        }
        lastClicks.put(view, now);
        return false;
    }
}
