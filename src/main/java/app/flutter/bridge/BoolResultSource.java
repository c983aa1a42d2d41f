package app.flutter.bridge;

/**
 * Something that reports a boolean result through this callback.
 */
public interface BoolResultSource {
    interface BoolCallback {
        void onResult(boolean result);
    }
}
