/*
 * Adapts a BoolResultSource boolean callback to a Flutter MethodChannel result; each onResult call
 * sends the boolean back as a success reply.
 */
package app.flutter.bridge;

public final class BoolResultCallbackB implements BoolResultSource.BoolCallback {
    public final io.flutter.plugin.common.MethodChannel.Result delegate;

    public BoolResultCallbackB(io.flutter.plugin.common.MethodChannel.Result delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onResult(boolean result) {
        this.delegate.success(result);
    }
}
