package app.container;

import app.disposable.Disposable;

/**
 * A place that keeps disposables and gives them back out.
 */
public interface DisposableContainer {
    boolean remove(Disposable disposable);
}
