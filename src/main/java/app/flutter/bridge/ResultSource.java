package app.flutter.bridge;

/**
 * Something that reports boolean and int results through these callbacks.
 */
public interface ResultSource {
    interface BoolCallback {
        void onResult(boolean result);
    }

    interface IntCallback {
        void onResult(int result);
    }
}
