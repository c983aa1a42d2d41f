package session;

/**
 * Media screens' session events. No-op defaults.
 */
public interface BaseMultimediaProcessor {
    /** [2] The connection ended. */
    default void onCloseRequested() {}

    /** [0x2008] The box requests a mirror. */
    default void onExitRequested() {}
}
