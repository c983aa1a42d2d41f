/*
 * Carries calls in both directions between native code and Dart over message channels whose names
 * join PREFIX, the API name and the method. Incoming calls reach the handler that handle
 * registers. It casts the message to an argument list, runs the matching HostControlApi method and
 * replies with a one-element list holding the result, or with the three-element list from
 * wrapError if anything throws. Outgoing calls go through FlutterControlApi.send, which opens a
 * channel per call and sorts the reply into success or failure on a Reply. Both directions use the
 * same standard codec.
 */
package pigeons;

import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

/**
 * Pigeon bindings of the "krtc" Dart package: HostControlApi (Dart calls native) and
 * FlutterControlApi (native calls Dart), one message channel per method. A call carries its
 * arguments as a list; a reply is [result], or [code, message, details] on error.
 */
public class ControlApi {
    /**
     * Every channel name starts with this, for example
     * dev.flutter.pigeon.krtc.HostControlApi.setLogDir, and the other side must register exactly
     * the same name.
     */
    private static final String PREFIX = "dev.flutter.pigeon.krtc.";

    /** An error sent by the other side. */
    public static class FlutterError extends RuntimeException {
        /**
         * Sent back as the first element of the error reply.
         */
        public final String code;
        /**
         * Sent back as the third element of the error reply and may be any value the codec can
         * encode.
         */
        public final Object details;

        public FlutterError(String code, String message, Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    /**
     * A FlutterError keeps its own code, message and details. Any other throwable uses its
     * toString as the code, its simple class name as the message, and its cause plus stack trace
     * as the details. A NullPointerException therefore arrives with "NullPointerException" in slot
     * 1.
     */
    static List<Object> wrapError(Throwable exception) {
        if (exception instanceof FlutterError) {
            FlutterError error = (FlutterError) exception;
            return Arrays.asList(error.code, error.getMessage(), error.details);
        }
        return Arrays.asList(exception.toString(), exception.getClass().getSimpleName(),
                "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
    }

    /**
     * Both directions share the standard codec, so arguments and results must be types it can
     * encode, such as strings, numbers, booleans and lists.
     */
    public static MessageCodec<Object> getCodec() {
        return StandardMessageCodec.INSTANCE;
    }

    /** Outcome of a message sent to Dart. */
    public interface Reply {
        /**
         * Called when Dart's reply is a list of zero or one element; any returned value is
         * dropped.
         */
        void onSuccess();

        void onFailure(Throwable error);
    }

    /**
     * Adapts the decoded argument list to one HostControlApi method; the return value becomes the
     * sole element of the reply, and void methods return null.
     */
    private interface Call {
        Object run(List<Object> args);
    }

    private static Long toLong(Object number) {
        // The standard codec decodes numbers that fit in 32 bits as Integer, so values are widened
        // through Number instead of cast to Long; null passes through, and a non-number throws,
        // which becomes an error reply.
        return number == null ? null : ((Number) number).longValue();
    }

    /** Native side of the calls Dart makes. */
    public interface HostControlApi {
        void initEngine(String mode);

        void setRemoteView();

        Long setLogDir(String logPath);

        void exitRoom();

        void setAngle(Long angle);

        Long getRoomUserCount();

        void enterRoom(String userId, String roomId, String token);

        Boolean enableRemoteAudio(Boolean enable);

        void destroyEngine();

        void updateViewConfig(String tag, Long scaleMode, Long flipMode);

        void enableAudio(Boolean enable);

        /** Routes Dart's calls on messenger to api; a null api removes the handlers. */
        static void setUp(BinaryMessenger messenger, HostControlApi api) {
            // Each registration opens its own channel, and arguments are read by position, so
            // their order must match the order the caller sends them in.
            handle(messenger, "initEngine", api, args -> { api.initEngine((String) args.get(0)); return null; });
            handle(messenger, "setRemoteView", api, args -> { api.setRemoteView(); return null; });
            // A method with a result returns it directly so it fills the reply's single slot.
            handle(messenger, "setLogDir", api, args -> api.setLogDir((String) args.get(0)));
            handle(messenger, "exitRoom", api, args -> { api.exitRoom(); return null; });
            // Numeric arguments go through toLong so a small value decoded as Integer does not
            // fail a cast to Long.
            handle(messenger, "setAngle", api, args -> { api.setAngle(toLong(args.get(0))); return null; });
            handle(messenger, "getRoomUserCount", api, args -> api.getRoomUserCount());
            handle(messenger, "enterRoom", api, args -> {
                api.enterRoom((String) args.get(0), (String) args.get(1), (String) args.get(2));
                return null;
            });
            handle(messenger, "enableRemoteAudio", api, args -> api.enableRemoteAudio((Boolean) args.get(0)));
            handle(messenger, "destroyEngine", api, args -> { api.destroyEngine(); return null; });
            handle(messenger, "updateViewConfig", api, args -> {
                api.updateViewConfig((String) args.get(0), toLong(args.get(1)), toLong(args.get(2)));
                return null;
            });
            handle(messenger, "enableAudio", api, args -> { api.enableAudio((Boolean) args.get(0)); return null; });
        }
    }

    /**
     * A null api removes the handler, so the channel stops answering. Otherwise every message gets
     * exactly one reply, because any throwable from a cast, a missing argument or the api is
     * caught and turned into an error reply.
     */
    @SuppressWarnings("unchecked")
    private static void handle(BinaryMessenger messenger, String method, HostControlApi api, Call call) {
        BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(messenger, PREFIX + "HostControlApi." + method, getCodec());
        if (api == null) {
            channel.setMessageHandler(null);
            return;
        }
        channel.setMessageHandler((message, reply) -> {
            List<Object> wrapped;
            try {
                // singletonList accepts a null element, so a void method replies [null]; a message
                // that is not a list makes the cast throw and is answered as an error.
                wrapped = Collections.singletonList(call.run((List<Object>) message));
            } catch (Throwable exception) {
                wrapped = wrapError(exception);
            }
            reply.reply(wrapped);
        });
    }

    /** Native side of the calls to Dart; the suffix tells this plug-in's channels apart. */
    public static class FlutterControlApi {
        private final BinaryMessenger binaryMessenger;
        private final String messageChannelSuffix;

        public FlutterControlApi(BinaryMessenger binaryMessenger, String messageChannelSuffix) {
            this.binaryMessenger = binaryMessenger;
            // The suffix must not be null because isEmpty is called on it; an empty suffix adds
            // nothing, and "a" makes names end in ".sendLog.a".
            this.messageChannelSuffix = messageChannelSuffix.isEmpty() ? "" : "." + messageChannelSuffix;
        }

        public void sendEnterRoomSuccess(Reply result) {
            // Methods without arguments send a null message rather than an empty list.
            send("sendEnterRoomSuccess", null, result);
        }

        public void sendExitRoom(Long code, Reply result) {
            send("sendExitRoom", Collections.singletonList(code), result);
        }

        public void sendNetworkQuality(Long quality, Reply result) {
            send("sendNetworkQuality", Collections.singletonList(quality), result);
        }

        public void sendRemoteNetworkQuality(Long quality, Reply result) {
            send("sendRemoteNetworkQuality", Collections.singletonList(quality), result);
        }

        public void sendVideoAvailable(Reply result) {
            send("sendVideoAvailable", null, result);
        }

        public void sendUserChange(Reply result) {
            send("sendUserChange", null, result);
        }

        public void sendLog(String tag, String msg, Reply result) {
            // Both strings go in one list, tag first, in the order the receiver reads them.
            send("sendLog", Arrays.asList(tag, msg), result);
        }

        @SuppressWarnings("unchecked")
        private void send(String method, Object args, Reply result) {
            String channelName = PREFIX + "FlutterControlApi." + method + messageChannelSuffix;
            new BasicMessageChannel<>(binaryMessenger, channelName, getCodec()).send(args, reply -> {
                if (!(reply instanceof List)) {
                    result.onFailure(new FlutterError("channel-error",
                            "Unable to establish connection on channel: '" + channelName + "'.", ""));
                } else if (((List<Object>) reply).size() > 1) {
                    List<Object> error = (List<Object>) reply;
                    result.onFailure(new FlutterError((String) error.get(0), (String) error.get(1), error.get(2)));
                } else {
                    result.onSuccess();
                }
            });
        }
    }
}
