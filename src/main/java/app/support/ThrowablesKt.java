package app.support;

import kotlin.ExceptionsKt;

/**
 * Both methods pass their arguments unchanged to kotlin.ExceptionsKt.
 */
public abstract class ThrowablesKt {
  public static void addSuppressed(Throwable throwable, Throwable exception) {
    ExceptionsKt.addSuppressed(throwable, exception);
  }

  public static String stackTraceString(Throwable throwable) {
    return ExceptionsKt.stackTraceToString(throwable);
  }
}
