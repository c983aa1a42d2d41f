// Placeholder so that MainActivity compiles until issue 13 [float] brings the real file into the build;
// delete this file then (the build fails on the duplicate class as a reminder).
package floatwindow2;

import android.content.Context;

public class FloatWindowController {
    private static final FloatWindowController instance = new FloatWindowController();

    public static FloatWindowController getInstance(Context context) {
        return instance;
    }

    public void postRefresh() {
    }

    public void removeAllCallbacks() {
    }
}
