/*
 * Adapts a ResultSource boolean callback to a Flutter MethodChannel result; each onResult call
 * sends the boolean back as a success reply.
 */
package app.flutter.bridge;

public final class BoolResultCallback implements ResultSource.BoolCallback {
    public final io.flutter.plugin.common.MethodChannel.Result delegate;

    public BoolResultCallback(io.flutter.plugin.common.MethodChannel.Result delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onResult(boolean result) {
        this.delegate.success(result);
    }
}
