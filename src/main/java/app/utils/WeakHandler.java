/*
 * Dispatches on the main looper to a listener held only through a WeakReference. Once the listener
 * is collected, arriving messages are dropped silently, so the caller must keep its own strong
 * reference to the listener.
 */
package app.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that passes messages to a weakly held listener, so a pending message
 * does not keep an Activity alive.
 */
public class WeakHandler extends Handler {
    private final WeakReference<MessageListener> listener;

    public interface MessageListener {
        void onMessage(Message message);
    }

    public WeakHandler(MessageListener listener) {
        super(Looper.getMainLooper());
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message message) {
        MessageListener target = listener.get();
        if (target != null) {
            target.onMessage(message);
        }
    }

    public void cancelAll() {
        // A null token removes every pending callback and message of this handler.
        removeCallbacksAndMessages(null);
    }
}
