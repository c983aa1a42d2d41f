// Stand-in for Flutter's embedding (not served by any registry): the byte-message link between the
// platform side and Dart. InProcessMessenger is the in-process implementation.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    /** Hands message to the handler the other side set for channel; callback (may be null) gets its reply. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** Sets (or, with null, removes) the handler for messages the other side sends on channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    /** A null reply means no handler answered (nothing registered, or not implemented). */
    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}
