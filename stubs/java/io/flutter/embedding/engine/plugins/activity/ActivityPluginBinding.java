// Stand-in for Flutter's embedding (not served by any registry): what the host gives an ActivityAware
// plug-in; the host implements it.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * This stub offers only getActivity, whereas Flutter's binding also gives a lifecycle and result
 * listeners.
 */
public interface ActivityPluginBinding {
    Activity getActivity();
}
