/*
 * Callback interface for wireless-talk session events; an implementation overrides only the events
 * it handles and inherits empty bodies for the rest.
 */
package session;

/**
 * Wireless talk events. No-op defaults.
 */
public interface TalkProcessor {
    /** [0x2008] */
    default void onStartRequested() {}

    /** [0x2009] */
    default void onPausePreview() {}

    /** [0x200E] */
    default void onTalkResume() {}

    /** [2] */
    default void onDisconnected() {}

    /** [13] */
    default void onCloseRequested() {}

    /** [0x6003] The box does not support talk. */
    default void onTalkStopped() {}

    default void onTimeout() {}
}
