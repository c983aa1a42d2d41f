package session;

/**
 * Screenshots of the TV. No-op defaults.
 */
public interface ScreenshotProcessor {
    /** [0x5001] data is the box's JSON as a byte[]. */
    default void onScreenshotData(long clientId, Object data) {}

    /** [0x5002] */
    default void onScreenshotFailed() {}

    /** [2] */
    default void onSessionClosed() {}

    /** [13] */
    default void onSessionEnded() {}
}
