package session;

/**
 * Media playback events from the box; the codes match the ones the players send. No-op defaults.
 */
public interface MultimediaProcessor {
    /** [0x2102, 0x2009, 2] */
    default void onClose() {}

    /** [0x2103] */
    default void onPageChange(int page) {}

    /** [0x2104] */
    default void onProgressChanged(int progress) {}

    /** [0x2105] */
    default void onPlayStateChanged(int state) {}

    /** [0x2107] */
    default void onFinish() {}
}
