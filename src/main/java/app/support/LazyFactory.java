package app.support;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.functions.Function0;

/**
 * Lazy values computed once by kotlin's lazy: SYNCHRONIZED locks, PUBLICATION lets the first
 * value win, NONE does no locking. The default is SYNCHRONIZED.
 */
public abstract class LazyFactory {
    public static LazyValue lazyMode(LazyThreadSafetyMode mode, Function0 initializer) {
        return wrap(LazyKt.lazy(mode, initializer));
    }

    public static LazyValue lazyDefault(Function0 initializer) {
        return wrap(LazyKt.lazy(initializer));
    }

    private static LazyValue wrap(final Lazy lazy) {
        return new LazyValue() {
            @Override
            public Object getValue() {
                return lazy.getValue();
            }

            @Override
            public boolean isInitialized() {
                return lazy.isInitialized();
            }
        };
    }
}
