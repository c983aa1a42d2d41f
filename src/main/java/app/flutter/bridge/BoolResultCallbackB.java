package app.flutter.bridge;

/**
 * Same boolean forwarding as BoolResultCallback, but for BoolResultSource.BoolCallback.
 */
public final class BoolResultCallbackB implements BoolResultSource.BoolCallback {
    public final io.flutter.plugin.common.j_2.d delegate;

    public BoolResultCallbackB(io.flutter.plugin.common.j_2.d delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onResult(boolean result) {
        this.delegate.a(result);
    }
}
