/*
 * Lazily creates one manager that owns a ThreadPoolExecutor and replaces that executor after
 * shutdown. Every instance method synchronizes on the manager, so swapping the executor cannot
 * interleave with a submit or a remove.
 */
package app.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app's shared background pool. Some tasks block for long (audio loops, connect waits), so
 * up to POOL_SIZE run at once; idle threads end after a minute. Further tasks wait in the queue,
 * and go in through execute unwrapped, so remove can take a waiting task back out (matched with
 * the task's equals).
 */
public class ThreadPoolManager {
    static final int POOL_SIZE = 16;
    private static ThreadPoolManager instance;
    private ThreadPoolExecutor executor = newExecutor();

    private ThreadPoolManager() {
    }

    private static ThreadPoolExecutor newExecutor() {
        // Core and max are both POOL_SIZE, and the queue is unbounded, so the pool never grows
        // past 16 threads and execute never rejects for lack of capacity. The 60 s keep-alive
        // applies to core threads only because core timeout is enabled below.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>());
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    public static synchronized ThreadPoolManager getInstance() {
        if (instance == null) {
            instance = new ThreadPoolManager();
        }
        return instance;
    }

    /** After shutdown the next task starts a new pool, so holders of this manager keep working. */
    public synchronized void execute(Runnable task) {
        if (executor.isShutdown()) {
            executor = newExecutor();
        }
        executor.execute(task);
    }

    /**
     * Only a task still waiting in the current executor's queue can be taken out. A running task,
     * or one queued on a pool that has since been replaced, gives false.
     */
    public synchronized boolean remove(Runnable task) {
        return executor.remove(task);
    }

    /** Lets running and queued tasks finish and takes no new ones into this pool. */
    public synchronized void shutdown() {
        executor.shutdown();
    }
}
