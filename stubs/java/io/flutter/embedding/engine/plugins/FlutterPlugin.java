// Stand-in for Flutter's embedding (not served by any registry): a plug-in the engine attaches to itself.
package io.flutter.embedding.engine.plugins;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /** What the engine gives a plug-in: its messenger to Dart and its platform-view registry. */
    class FlutterPluginBinding {
        private final BinaryMessenger binaryMessenger;
        private final PlatformViewRegistry platformViewRegistry;

        /**
         * Flutter's binding also gives the application context, engine and texture registry, but
         * this stub's binding gives only these two.
         */
        public FlutterPluginBinding(BinaryMessenger binaryMessenger, PlatformViewRegistry platformViewRegistry) {
            this.binaryMessenger = binaryMessenger;
            this.platformViewRegistry = platformViewRegistry;
        }

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }

        public PlatformViewRegistry getPlatformViewRegistry() {
            return platformViewRegistry;
        }
    }
}
