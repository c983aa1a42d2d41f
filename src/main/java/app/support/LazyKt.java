/*
 * Static helpers that pass an initializer, with an explicit LazyThreadSafetyMode or none, to
 * LazyFactory and return its LazyValue.
 */
package app.support;

import kotlin.jvm.functions.Function0;
import kotlin.LazyThreadSafetyMode;

public abstract class LazyKt extends LazyBase {
  public static LazyValue lazyMode(LazyThreadSafetyMode mode, Function0 initializer) {
    return LazyFactory.lazyMode(mode, initializer);
  }

  public static LazyValue lazyDefault(Function0 initializer) {
    return LazyFactory.lazyDefault(initializer);
  }
}
