package app.support;

/**
 * Base of LazyKt; the factories live in LazyFactory.
 */
public abstract class LazyBase {
}
