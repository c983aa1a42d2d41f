// Placeholder so that MainActivity compiles until issue 6 [mirror] brings the real file into the build;
// delete this file then (the build fails on the duplicate class as a reminder).
package capture;

public interface CaptureCallback {
    void onCaptureStarted();

    void onFinish();
}
