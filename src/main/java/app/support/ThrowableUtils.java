package app.support;

import kotlin.ExceptionsKt;

/**
 * Base of ThrowablesKt, handing on to kotlin's exception helpers.
 */
public abstract class ThrowableUtils {
    public static void addSuppressed(Throwable throwable, Throwable exception) {
        ExceptionsKt.addSuppressed(throwable, exception);
    }

    public static String stackTraceString(Throwable throwable) {
        return ExceptionsKt.stackTraceToString(throwable);
    }
}
