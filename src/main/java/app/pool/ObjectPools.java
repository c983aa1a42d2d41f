package app.pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/**
 * 对象池工具，回收对象时先重置再放回池中
 */
public abstract class ObjectPools {
    private static final Resetter NO_OP_RESETTER = new Resetter() {
        @Override
        public void reset(Object t) {
            //No op.
        }
    };

    /**
     * Returns a new {@link Pools.Pool} of the given maximum size whose
     * {@link Pools.Pool#acquire} method is synchronized.
     *
     * @param poolSize The maximum number of elements to keep in the pool.
     * @param factory  The {@link Factory} to be used to create new objects.
     */
    public static <T> Pools.Pool<T> createSynchronized(int poolSize, Factory<T> factory) {
        // Nothing is reset on release. Only Poolable guards are toggled.
        return wrapWithNoOpResetter(new Pools.SynchronizedPool<T>(poolSize), factory);
    }

    private static <T> Pools.Pool<T> wrapWithNoOpResetter(
            Pools.Pool<T> pool, Factory<T> factory) {
        return newResettingPool(pool, factory, ObjectPools.<T>getNoOpResetter());
    }

    private static <T> Pools.Pool<T> newResettingPool(
            Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
        return new ResettingPool<>(pool, factory, resetter);
    }

    /**
     * One shared resetter serves every T. The unchecked cast holds because reset ignores its
     * argument.
     */
    @SuppressWarnings("unchecked")
    private static <T> Resetter<T> getNoOpResetter() {
        return (Resetter<T>) NO_OP_RESETTER;
    }

    public interface Poolable {
        /**
         * Returns the {@link ReleaseGuard} for the object.
         */
        ReleaseGuard getGuard();
    }

    private static final class ResettingPool<T> implements Pools.Pool<T> {
        private final Pools.Pool<T> pool;
        private final Factory<T> factory;
        private final Resetter<T> resetter;

        ResettingPool(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            T result = pool.acquire();
            // acquire never returns null when the pool is empty, because the factory makes a fresh
            // object.
            if (result == null) {
                result = factory.create();
                // The class name is only built when verbose logging is enabled for this tag.
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }
            // New and reused objects alike get their guard cleared before they are handed out.
            if (result instanceof Poolable) {
                ((Poolable) result).getGuard().setReleased(false);
            }
            return result;
        }

        @Override
        public boolean release(T instance) {
            if (instance instanceof Poolable) {
                ((Poolable) instance).getGuard().setReleased(true);
            }
            // Runs after the guard is marked. It also runs when the pool is full and pool.release
            // returns false and drops the object.
            resetter.reset(instance);
            return pool.release(instance);
        }
    }

    /**
     * Resets poolable objects.
     */
    public interface Resetter<T> {
        /**
         * Resets the given object before it is placed back in the pool.
         *
         * @param object Object to reset.
         */
        void reset(T object);
    }

    /**
     * Instantiates new poolable objects.
     */
    public interface Factory<T> {
        /**
         * Returns a new instance of a poolable object.
         */
        T create();
    }


    /**
     * Provides a default pool sized list.
     */
    public static Pools.Pool<List<Object>> createDefault() {
        // Keeps at most 20 idle lists. Further releases are dropped.
        return createListPool(20);
    }

    public static Pools.Pool<List<Object>> createListPool(int size) {
        return newResettingPool(
                new Pools.SynchronizedPool<List<Object>>(size),
                new Factory<List<Object>>() {
                    @Override
                    public List<Object> create() {
                        return new ArrayList<>();
                    }
                },
                new Resetter<List<Object>>() {
                    @Override
                    public void reset(List<Object> object) {
                        // Lists come back from acquire empty because they are cleared on release.
                        clearList(object);
                    }

                    public void clearList(List<Object> toClear) {
                        toClear.clear();
                    }
                });
    }
}
