package app.flutter.bridge;

/**
 * Same int forwarding as FocusResultCallbackA, but for ResultSource.IntCallback.
 */
public final class FocusResultCallbackB implements ResultSource.IntCallback {
    public final io.flutter.plugin.common.j_2.d delegate;

    public FocusResultCallbackB(io.flutter.plugin.common.j_2.d delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onResult(int result) {
        this.delegate.a(result);
    }
}
