/*
 * Keeps subscribers in a CopyOnWriteArrayList, so register and unregister from any thread do not
 * disturb a delivery in progress. Every post is delivered later on the main looper, even when
 * called from the main thread.
 */
package event;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's event bus: post hands an object to every registered subscriber, on the main thread.
 */
public class MessageBus {
    public interface Subscriber {
        void onEvent(Object event);
    }

    private static final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void register(Subscriber subscriber) {
        subscribers.add(subscriber);
    }

    public static void unregister(Subscriber subscriber) {
        subscribers.remove(subscriber);
    }

    public static void post(Object event) {
        mainHandler.post(() -> {
            // The list is read when the runnable runs, not at post time, so a subscriber
            // registered in between still gets the event. A subscriber added twice receives each
            // event twice.
            for (Subscriber subscriber : subscribers) subscriber.onEvent(event);
        });
    }
}
