package session;

import java.nio.ByteBuffer;

/**
 * The TV's screen as the box streams it. No-op defaults.
 */
public interface ScreenCallback {
    /** [0x2001] */
    default void onVideoSizeChanged(long clientId, int width, int height) {}

    /** [0x2002] */
    default void onVideoData(long clientId, ByteBuffer data, int length) {}

    /** [0x2003] */
    default void onAudioData(long clientId, ByteBuffer data, int length) {}

    /** [0x1005] true, [13] with a non-zero state false. */
    default void onSpeakerChanged(boolean enabled) {}

    /** [9, 13, 2] */
    default void onDisconnected() {}

    /** [10] */
    default void onError(int reason) {}
}
