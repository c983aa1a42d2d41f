package capture;

/**
 * Events of a screen capture run by ScreenService.
 */
public interface CaptureCallback {
    /** The projection is encoding and sending. */
    void onCaptureStarted();

    /** Capture ended without stopScreen: the projection was stopped by the system, or the encoder failed. */
    void onFinish();
}
