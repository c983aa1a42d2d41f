/*
 * Adapts a ResultSource integer callback to a Flutter MethodChannel result; each onResult call
 * sends the integer back as a success reply.
 */
package app.flutter.bridge;

public final class FocusResultCallbackB implements ResultSource.IntCallback {
    public final io.flutter.plugin.common.MethodChannel.Result delegate;

    public FocusResultCallbackB(io.flutter.plugin.common.MethodChannel.Result delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onResult(int result) {
        this.delegate.success(result);
    }
}
