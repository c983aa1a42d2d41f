package app.flutter.bridge;

/**
 * Something that reports an int result through this callback.
 */
public interface IntResultSource {
    interface IntCallback {
        void onResult(int result);
    }
}
