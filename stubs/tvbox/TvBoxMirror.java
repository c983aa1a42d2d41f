/*
 * Stand-in for the TV box, mirror part (TvBox.java hands it every message it receives and every typed
 * command it doesn't know). Counts the video frames (0x2002) of the phone's mirror and reports each as
 * "frame <n>: <bytes> bytes, NAL <types>"; reports the size (0x2001) and a declined invitation (0x2010).
 * Commands: "quality [w h quality mode]" sends 0x200E, "frames" prints the count. TvBox's own "mirror"
 * (0x2008) and "stop" (0x2009) ask the phone to start and stop mirroring.
 */

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class TvBoxMirror {
    static final AtomicInteger frames = new AtomicInteger();

    static void onMessage(DataOutputStream out, int type, byte[] data) {
        if (type == 0x2002) {
            StringBuilder nal = new StringBuilder();
            for (int k = 0; k + 3 < data.length; k++) {
                if (data[k] == 0 && data[k + 1] == 0 && data[k + 2] == 1) nal.append(' ').append(data[k + 3] & 0x1f);
            }
            System.out.println("frame " + frames.incrementAndGet() + ": " + data.length + " bytes, NAL" + nal);
        } else if (type == 0x2001 && data.length >= 8) {
            ByteBuffer size = ByteBuffer.wrap(data);
            System.out.println("video size " + size.getInt() + "x" + size.getInt());
        } else if (type == 0x2010) {
            System.out.println("mirror declined");
        }
    }

    static boolean command(String[] word) throws IOException {
        switch (word[0]) {
            case "quality":
                TvBox.broadcast(0x200E, word.length > 4 ? TvBox.ints(0x10, TvBox.i(word[1]), TvBox.i(word[2]),
                        TvBox.i(word[3]), TvBox.i(word[4])) : TvBox.ints(0x10, 1280, 720, 3, 1));
                return true;
            case "frames":
                System.out.println("frames " + frames.get());
                return true;
            default:
                return false;
        }
    }
}
