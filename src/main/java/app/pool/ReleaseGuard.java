package app.pool;

/**
 * A guard around a {@link app.pool.ObjectPools.Poolable} object used
 * to detect use of the object after it has been released to its pool.
 */
public abstract class  ReleaseGuard{

    /**
     * Private, so only nested classes can extend it.
     */
    private ReleaseGuard() {
    }

    /**
     * Creates a new guard object.
     *
     * @return The new guard.
     */
    public static ReleaseGuard create() {
        return new ActiveGuard();
    }

    /**
     * Package-private, so only the pool in this package changes the state.
     */
    abstract void setReleased(boolean released);

    /**
     * Asserts that the {@link app.pool.ObjectPools.Poolable} object is not currently released.
     */
    public abstract void ensureNotReleased();

    private static class ActiveGuard extends ReleaseGuard {
        /**
         * Volatile so that a release on one thread is seen by ensureNotReleased on another.
         */
        private volatile boolean released;

        ActiveGuard() {
        }

        @Override
        public void setReleased(boolean released) {
            this.released = released;
        }

        @Override
        public void ensureNotReleased() {
            if (released) {
                throw new IllegalStateException("Already released");
            }
        }
    }
}
