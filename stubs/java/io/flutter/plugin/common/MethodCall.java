// Stand-in for Flutter's embedding (not served by any registry): a method call received on a MethodChannel.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }

    /** The value under key when the arguments are a map; null without arguments. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) return null;
        // Flutter's MethodCall also reads keys from JSONObject arguments, but this stub throws
        // ClassCastException on them.
        if (!(arguments instanceof Map)) throw new ClassCastException("Arguments are not a map: " + arguments);
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
