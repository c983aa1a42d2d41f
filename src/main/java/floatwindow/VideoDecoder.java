/*
 * Decodes an H.264 stream onto a Surface with MediaCodec. start waits for a valid surface,
 * configures the codec at the stored size, and launches a thread that renders each decoded frame
 * as it comes out. queueInput feeds encoded data from the caller's thread, and stop ends both. The
 * volatile decoding flag is shared by all three, so stop also cancels a start that is still
 * waiting.
 */
package floatwindow;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class VideoDecoder {


  public class DecodeOutputThread extends Thread {
    @Override
    public void run() {
      outputRunning = true;
      while (outputRunning && codec != null && decoding) {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        try {
          // The 100 ms timeout bounds how long the loop takes to notice stop.
          int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 100000L);
          // Only real indexes are released, and true renders them to the surface.
          if (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER && outputBufferIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && outputBufferIndex >= 0) {
            codec.releaseOutputBuffer(outputBufferIndex, true);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

    }
  }

  MediaCodec            codec;

  int                   width         = 1280;
  private DecodeOutputThread outputThread;
  int                   height        = 720;
  private volatile boolean    outputRunning = false;
  Surface               surface;
  private volatile boolean    decoding      = false;

  public VideoDecoder() {
  }

  public void stop() {
    outputRunning = false;
    decoding = false;
    if (codec != null) {
      try {
        if (outputThread != null) {
          // Joining before codec.stop and release keeps the output thread from touching a released
          // codec.
          outputThread.join();
        }

        if (codec != null) {
          codec.stop();
          codec.release();
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        outputThread = null;
        codec = null;
      }
    }

  }

  public int queueInput(ByteBuffer byteBuffer, long time, int length) {
    if (decoding && codec != null) {
      try {
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        int          inputIndex   = codec.dequeueInputBuffer(200000L);
        if (inputIndex >= 0) {
          ByteBuffer input = inputBuffers[inputIndex];
          ((Buffer) input).clear();
          ((Buffer) byteBuffer).clear();
          ((Buffer) byteBuffer).limit(length);
          // The source is cleared and then limited, so exactly its first length bytes are copied
          // whatever its position was. length must fit both buffers; otherwise the exception is
          // caught and the frame is dropped.
          input.put(byteBuffer);
          // The codec takes presentation time in microseconds, and time is scaled by 100/9, so
          // 90000 becomes 1000000, which is one second.
          codec.queueInputBuffer(inputIndex, 0, length, time * 100 / 9, 0);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      // Returns length whenever decoding is on, whether or not a buffer came free within 200 ms,
      // and 0 otherwise.
      return length;
    } else {
      return 0;
    }
  }

  public void setSurface(Surface surface) {
    this.surface = surface;
  }

  public boolean start() {
    decoding = true;
    if (codec != null) {
      return true;
    } else {
      while (true) {
        // 等待可用的 Surface
        if ((surface == null || !surface.isValid()) && decoding) {
          SystemClock.sleep(10L);
          continue;
        }

        try {
          if (!decoding) {
            return false;
          }
          codec = MediaCodec.createDecoderByType("video/avc");
          MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
          codec.configure(format, surface, null, 0);
          codec.start();
          if (!decoding) {
            return false;
          }
          (outputThread = new DecodeOutputThread()).start();
          return true;
        } catch (IOException e) {
          e.printStackTrace();
          return false;
        }
      }
    }
  }

  public void setSize(int width1, int height1) {
    width = width1;
    height = height1;
  }
}
