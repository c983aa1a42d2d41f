// Stand-in for Flutter's embedding (not served by any registry): the engine's messenger, here two ends in
// one process. new InProcessMessenger() is the platform end handed to plug-ins; peer() is the Dart end, so
// a host or example can call channels as Dart would and receive what the plug-ins send.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public final class InProcessMessenger implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final InProcessMessenger peer;

    public InProcessMessenger() {
        peer = new InProcessMessenger(this);
    }

    private InProcessMessenger(InProcessMessenger peer) {
        this.peer = peer;
    }

    public InProcessMessenger peer() {
        return peer;
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        BinaryMessageHandler handler = peer.handlers.get(channel);
        if (handler == null) {
            if (callback != null) callback.reply(null);
            return;
        }
        boolean[] replied = {false};
        // The handler runs at once on the sending thread, so a reply can arrive before send
        // returns, whereas Flutter passes messages asynchronously between the platform thread and
        // Dart.
        handler.onMessage(message, reply -> {
            // Like Flutter, a message takes one reply only.
            if (replied[0]) throw new IllegalStateException("Reply already submitted on " + channel);
            replied[0] = true;
            if (callback != null) callback.reply(reply);
        });
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }
}
