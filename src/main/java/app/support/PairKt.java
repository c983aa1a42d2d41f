/*
 * Returns a new kotlin.Pair holding left as first and right as second.
 */
package app.support;

import kotlin.Pair;

public abstract class PairKt {
  public static final Pair pairOf(Object left, Object right) {
    return new Pair(left, right);
  }
}
