/*
 * Stand-in for the TV box, TV-screen part (TvBox.java hands it every message it receives). On 8
 * (show the TV's screen) it sends its screen size (0x2001) and a short H.264 stream (0x2002, one
 * access unit a message, 10 a second), kept below. On 18 (key frame wanted) it sends the stream
 * again from its first frame (SPS, IDR). Prints the touch, key and draw messages it receives, decoded.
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
    /** 10 frames of 160x90, a light square moving right, made with Debian's x264 (baseline, SEI left out). */
    static final String STREAM = "AAAAAWdCwAymEQo35MBEAAADAAQAAAMAUjxQqEYAAAABaMhCBEsgAAABZYiCBvkxQABJRvvuW+++++//+PwQAkwOEHEMv//8"
            + "EIzgIUyI61KDKuuuuuuuoosa66urrrrrr//j8EAL8UAH/D/hIoJq6666666xQADV9dddddddddddddddddeAAAAAAUGaHA3x"
            + "eETAk4HIBhmWCnwMOIP8CziTfD/hJghxOorxUAAAAAFBmioDfFn/Aw8R+Bhzn6EfgYc55Yr4r4qAAAAAAUGaOwP8Yf8DDxGG"
            + "mW4GHOfo/n5z9CMOmW4GHDUAAAABQZpJAP8aeEawMOIP0fiD9YGHEH8/CMAAAAABQZpZQP8dgYeI/Aw4g/FYGHFfFfPAAAAA"
            + "AUGaaYD/HH/Aw8R+Bhzn4o/F/FfNAAAAAUGaecD/Hn/Aw8R+Bhzn4o/F/FfLAAAAAUGaiIA7wgePrAw4g/R+IP1gYcLwAAAA"
            + "AUGamJA3wjgYeI/Aw4g/fz4GHFfFfJA=";

    static void onMessage(DataOutputStream out, int type, byte[] data) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(data);
        switch (type) {
            case 8:
                System.out.println("screen start");
                TvBox.run(() -> {
                    TvBox.send(out, 0x2001, TvBox.ints(WIDTH, HEIGHT));
                    stream(out);
                });
                break;
            case 9:
                System.out.println("screen stop");
                break;
            case 18:
                System.out.println("key frame wanted");
                TvBox.run(() -> stream(out));
                break;
            case 0x4001:
                System.out.println("key 0x" + Integer.toHexString(in.getInt()));
                break;
            case 0x4007:
                System.out.println("display area " + in.getInt() + " " + in.getInt());
                break;
            case 0x7000:
                System.out.println("draw mode " + in.getInt());
                break;
            case 0x7001:
                System.out.println("draw clear");
                break;
            case 0x4008:
            case 0x4009:
            case 0x400A:
                pointer("touch", type - 0x4008, in);
                break;
            case 0x7002:
            case 0x7003:
            case 0x7004:
                pointer("draw", type - 0x7002, in);
                break;
        }
    }

    /** Payload: x, y, pointer index, pointer id. */
    static void pointer(String what, int step, ByteBuffer in) {
        System.out.println(what + " " + new String[]{"down", "move", "up"}[step] + " " + in.getInt() + " "
                + in.getInt() + " " + in.getInt() + " " + in.getInt());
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
        System.out.println("stream sent");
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
