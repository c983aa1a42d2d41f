package app.support;

/**
 * Both methods pass their arguments unchanged to ThrowableUtils.
 */
public abstract class ThrowablesKt extends ThrowableUtils {
  public static void addSuppressed(Throwable throwable, Throwable exception) {
    ThrowableUtils.addSuppressed(throwable, exception);
  }

  public static String stackTraceString(Throwable throwable) {
    return ThrowableUtils.stackTraceString(throwable);
  }
}
