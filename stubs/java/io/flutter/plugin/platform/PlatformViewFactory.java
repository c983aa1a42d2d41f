// Stand-in for Flutter's embedding (not served by any registry): makes the native views of one view type;
// the codec is the one Dart's creation arguments come in (the host decodes them; none does here).
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    /**
     * The codec is dropped here, whereas Flutter's factory keeps it for getCreateArgsCodec.
     */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
