package app.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app's shared background pool. Tasks go in through execute unwrapped, so remove can take a
 * task still waiting in the queue back out (matched with the task's equals).
 */
public class ThreadPoolManager {
    private static ThreadPoolManager instance;
    private final ThreadPoolExecutor executor;

    private ThreadPoolManager() {
        int cores = Runtime.getRuntime().availableProcessors();
        executor = new ThreadPoolExecutor(cores + 1, cores * 2 + 1, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>());
    }

    public static synchronized ThreadPoolManager getInstance() {
        if (instance == null) {
            instance = new ThreadPoolManager();
        }
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public boolean remove(Runnable task) {
        return executor.remove(task);
    }

    /** Stops the pool; the next getInstance starts a new one. */
    public void shutdown() {
        synchronized (ThreadPoolManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
        executor.shutdown();
    }
}
