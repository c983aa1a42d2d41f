// Stand-in for Flutter's embedding (not served by any registry): the Activity that hosts a Flutter app.
package io.flutter.embedding.android;

import android.app.Activity;

/**
 * This stub is empty, whereas Flutter's FlutterActivity starts an engine and shows its view.
 */
public class FlutterActivity extends Activity {
}
