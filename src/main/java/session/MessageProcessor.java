package session;

import java.nio.ByteBuffer;

/**
 * Session events from the box, as TcpModule dispatches them (message type in brackets). Every
 * method does nothing by default, so a screen overrides only the ones it handles.
 */
public interface MessageProcessor {
    /** [1] A connection is up; address is the peer's. */
    default void onClientConnected(long clientId, String address) {}

    /** [2] The connection ended; remote is true when the peer closed it. */
    default void onClientDisconnected(long clientId, boolean remote) {}

    /** [1, 0x9000] The box's version name. */
    default void onVersionReceived(long clientId, String version) {}

    /** [3] A string message from the box. */
    default void onStringMessage(long clientId, String text) {}

    /** [4] The box's screen code. */
    default void onScreenCodeChanged(String screenCode) {}

    /** [5] The control flag: 1 enables the remote controller, 0 disables it. */
    default void onFunctionController(int state) {}

    /** [6] */
    default void onModeChanged(int mode) {}

    /** [12] The box's answer to message 12; 1 grants the requested function. */
    default void onFunctionResult(int result) {}

    /** [0x11] The box's header reports a level above the one this app sends (66). */
    default void onShowTip() {}

    /** [14] */
    default void onRequestDeviceName() {}

    /** [15] */
    default void onConnectionLost() {}

    /** [0x2008] */
    default void onRequestMirror(int width, int height, int quality, int mode) {}

    /** [0x200E] */
    default void onRequestQuality(int width, int height, int quality, int mode) {}

    /** [0x2009] */
    default void onStopMirror() {}

    /** [0x7028] The current device has been given the box's name. */
    default void onDeviceNameChanged() {}

    /** [0x2001] */
    default void onPointerEvent(long clientId, int x, int y) {}

    /** [0x2002] */
    default void onVideoData(long clientId, ByteBuffer data, int length) {}

    /** [0x2003] */
    default void onAudioData(long clientId, ByteBuffer data, int length) {}
}
