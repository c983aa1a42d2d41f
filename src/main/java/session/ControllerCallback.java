package session;

/**
 * Remote controller events. No-op defaults.
 */
public interface ControllerCallback {
    /** [2, 13] */
    default void onExit() {}

    /** [0x400C] */
    default void onProgress(int progress) {}

    /** [0x400E] The box's app list, as JSON. */
    default void onAppsChanged(String json) {}
}
