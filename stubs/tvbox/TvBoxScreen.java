/*
 * Stand-in for the TV box, TV-screen part (TvBox.java hands it every message it receives). On 8
 * (show the TV's screen) it sends its screen size (0x2001) and a short H.264 stream (0x2002, one
 * access unit a message, 10 a second), kept below. On 18 (key frame wanted) it sends the stream
 * again from its first frame (SPS, IDR). Prints the draw messages it receives, decoded (TvBoxControl
 * prints the touch and key ones).
 */

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class TvBoxScreen {
    static final int WIDTH = 160, HEIGHT = 90;
    /** 10 frames of 160x90, a light square moving right; Debian's x264, baseline, SEI left out. */
    static final String STREAM =
            "AAAAAWdCwAymEQo35MBEAAADAAQAAAMAUjxQqEYAAAABaMhCBEsgAAABZYiCBvkxQABJRvvuW+++++//+PwQAkwOEHEMv//8"
            + "EIzgIUyI61KDKuuuuuuuoosa66urrrrrr//j8EAL8UAH/D/hIoJq6666666xQADV9dddddddddddddddddeAAAAAAUGaHA3x"
            + "eETAk4HIBhmWCnwMOIP8CziTfD/hJghxOorxUAAAAAFBmioDfFn/Aw8R+Bhzn6EfgYc55Yr4r4qAAAAAAUGaOwP8Yf8DDxGG"
            + "mW4GHOfo/n5z9CMOmW4GHDUAAAABQZpJAP8aeEawMOIP0fiD9YGHEH8/CMAAAAABQZpZQP8dgYeI/Aw4g/FYGHFfFfPAAAAA"
            + "AUGaaYD/HH/Aw8R+Bhzn4o/F/FfNAAAAAUGaecD/Hn/Aw8R+Bhzn4o/F/FfLAAAAAUGaiIA7wgePrAw4g/R+IP1gYcLwAAAA"
            + "AUGamJA3wjgYeI/Aw4g/fz4GHFfFfJA=";

    static void onMessage(DataOutputStream out, int type, byte[] data) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(data);
        switch (type) {
            case 8:
                print("start");
                TvBox.run(() -> {
                    TvBox.send(out, 0x2001, TvBox.ints(WIDTH, HEIGHT));
                    stream(out);
                });
                break;
            case 9:
                print("stop");
                break;
            case 18:
                print("key frame wanted");
                TvBox.run(() -> stream(out));
                break;
            case 0x7000:
                print("draw mode " + in.getInt());
                break;
            case 0x7001:
                print("draw clear");
                break;
            case 0x7002:
            case 0x7003:
            case 0x7004:
                print("draw " + new String[]{"down", "move", "up"}[type - 0x7002] + " " + in.getInt() + " "
                        + in.getInt() + " " + in.getInt() + " " + in.getInt());
                break;
        }
    }

    static void print(String line) {
        System.out.println("screen: " + line);
    }

    static void stream(DataOutputStream out) throws IOException {
        for (byte[] frame : frames()) {
            TvBox.send(out, 0x2002, frame);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
        print("stream sent");
    }

    /** The Annex-B stream cut into access units: a new one starts at an SPS or slice after a slice. */
    static List<byte[]> frames() {
        byte[] s = Base64.getDecoder().decode(STREAM);
        List<byte[]> frames = new ArrayList<>();
        int start = 0;
        boolean slice = false;
        for (int k = 1; k + 3 < s.length; k++) {
            if (s[k] != 0 || s[k + 1] != 0 || s[k + 2] != 1) continue;
            int nal = s[k + 3] & 0x1F;
            int begin = s[k - 1] == 0 ? k - 1 : k;
            if (slice && (nal == 1 || nal == 5 || nal == 7)) {
                frames.add(Arrays.copyOfRange(s, start, begin));
                start = begin;
                slice = false;
            }
            slice |= nal == 1 || nal == 5;
        }
        frames.add(Arrays.copyOfRange(s, start, s.length));
        return frames;
    }
}
