package session;

/**
 * Remote text input events. No-op default.
 */
public interface RemoteInputCallback {
    /** [2, 13] */
    default void onExit() {}
}
