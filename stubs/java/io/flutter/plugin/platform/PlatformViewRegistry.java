// Stand-in for Flutter's embedding (not served by any registry): the view types plug-ins register; the host
// looks a factory up when Dart embeds a view of that type.
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

/**
 * In Flutter this is an interface, but here it is a class that keeps the factories itself.
 */
public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    /** False when the view type is already registered. */
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    public PlatformViewFactory getFactory(String viewTypeId) {
        return factories.get(viewTypeId);
    }
}
