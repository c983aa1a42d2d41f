package session;

/**
 * Sharing control from the box. The int states are 1 for on, anything else for off; the codes
 * are the ones FloatWindowController sends for the same settings. No-op defaults.
 */
public interface SpeakerControlProcessor {
    /** [0x1005] */
    default void onStartRequest() {}

    /** [13] */
    default void onRestartRequest() {}

    /** [0x1007] Wireless photograph. */
    default void onCameraStateChanged(int state) {}

    /** [0x1008] Wireless talk. */
    default void onMicStateChanged(int state) {}

    /** [0x1009] Mirror split. */
    default void onSpeakerStateChanged(int state) {}

    /** [0x1006] The connected users, as JSON. */
    default void onUserListReceived(String json) {}
}
