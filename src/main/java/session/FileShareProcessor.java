package session;

/**
 * The box's answer to a shared file. No-op defaults.
 */
public interface FileShareProcessor {
    /** [0x2109] */
    default void onShareStarted() {}

    /** [0x210A] */
    default void onShareFailed() {}
}
