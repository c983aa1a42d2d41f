/*
 * Answers for the system's MediaProjection in tests. grant() wraps this object in a Binder under
 * the projection extra, so the consent result carries it back to the app. The app's start and stop
 * calls then land here: start stores the callback, and stop sets the stopped flag that tests
 * assert on. draw() pushes a frame straight into an encoder's input buffers.
 */
package cn.synenia.jkf.screenshare.phone;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;

/**
 * The system's side of a screen capture, which Robolectric doesn't give: the consent screen's result
 * (a projection token this object answers for), and the frames the display draws into an encoder.
 */
public class SystemProjection extends IMediaProjection.Default {
    public IMediaProjectionCallback callback;
    /**
     * volatile so that a stop() call on any thread is seen by the test thread's later read.
     */
    public volatile boolean stopped;

    @Override
    public void start(IMediaProjectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public boolean isValid() {
        // Always reports valid, so a granted projection is never rejected as stale.
        return true;
    }

    /** The consent screen's result data. */
    public Intent grant() {
        Binder token = new Binder();
        // attachInterface makes queryLocalInterface on this descriptor return this object, so the
        // app's side works with it in-process.
        token.attachInterface(this, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** Robolectric's encoder takes nothing from its input surface: a frame is queued as the display would draw it. */
    public static void draw(MediaCodec encoder, int... frame) {
        // Waits up to 1,000,000 µs (1 s) for a free input buffer. Each int is written as one byte,
        // keeping only its low 8 bits, and the frame is queued with presentation time 0 and no
        // flags.
        int index = encoder.dequeueInputBuffer(1000000);
        for (int value : frame) {
            encoder.getInputBuffer(index).put((byte) value);
        }
        encoder.queueInputBuffer(index, 0, frame.length, 0, 0);
    }
}
