/*
 * Gives access to a value and reports whether it is already initialized.
 */
package app.support;

public interface LazyValue {
    Object getValue();

    boolean isInitialized();
}
