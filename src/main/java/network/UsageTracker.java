/*
 * Keeps at most one default-network callback for each string key. The map and both methods share
 * the class lock, so start and stop for the same key cannot interleave. The ConnectivityManager
 * comes from the application that ActivityThread.currentApplication returns.
 */
package network;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.HashMap;
import java.util.Map;

/**
 * Keyed registry of default-network callbacks: start(key, listener) registers one (replacing the
 * key's earlier one), stop(key) unregisters it. Callers pass no Context, so the application's own
 * is taken from the running process.
 */
public class UsageTracker {
    private static final Map<String, ConnectivityManager.NetworkCallback> callbacks = new HashMap<>();

    public interface NetworkListener {
        void onAvailable(Network network);

        void onLost(Network network);
    }

    public static synchronized void start(String key, NetworkListener listener) {
        // Unregistering the old callback first means one key never has two callbacks registered.
        stop(key);
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                listener.onAvailable(network);
            }

            @Override
            public void onLost(Network network) {
                listener.onLost(network);
            }
        };
        connectivity().registerDefaultNetworkCallback(callback);
        callbacks.put(key, callback);
    }

    public static synchronized void stop(String key) {
        ConnectivityManager.NetworkCallback callback = callbacks.remove(key);
        if (callback != null) {
            connectivity().unregisterNetworkCallback(callback);
        }
    }

    private static ConnectivityManager connectivity() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure becomes an unchecked IllegalStateException thrown from start
            // or stop.
            throw new IllegalStateException(e);
        }
    }
}
