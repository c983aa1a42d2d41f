/*
 * Stand-in for the TV box, wireless talk part (TvBox.java hands it every message it receives and
 * every typed command it doesn't know). Prints the phone's talk messages: start 0x6000, stop 0x6001,
 * camera angle 0x6002, rotation 0x200A, close 0x2007, and counts the audio frames (0x2003) as
 * "audio frame <n>: <bytes> bytes, ADTS|raw". The photo the phone shares (0x2101) is fetched by
 * TvBoxMedia. Command "intercom start|pause|resume|unsupported|reset" sends 0x2008, 0x2009, 0x200E,
 * 0x6003 or 13; TvBox's "close" ends the session (the talk stops).
 */

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class TvBoxTalk {
    static final AtomicInteger frames = new AtomicInteger();

    static void onMessage(DataOutputStream out, int type, byte[] data) {
        int value = data.length >= 4 ? ByteBuffer.wrap(data).getInt() : 0;
        if (type == 0x2003) {
            boolean adts = data.length > 7 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xF0) == 0xF0;
            System.out.println("audio frame " + frames.incrementAndGet() + ": " + data.length + " bytes, " + (adts ? "ADTS" : "raw"));
        } else if (type == 0x6000) {
            System.out.println("talk start");
        } else if (type == 0x6001) {
            System.out.println("talk stop");
        } else if (type == 0x6002) {
            System.out.println("camera angle " + value);
        } else if (type == 0x200A) {
            System.out.println("rotation " + value);
        } else if (type == 0x2007) {
            System.out.println("talk closed");
        }
    }

    static boolean command(String[] word) throws IOException {
        if (!word[0].equals("intercom") || word.length < 2) return false;
        String[] names = {"start", "pause", "resume", "unsupported", "reset"};
        int[] types = {0x2008, 0x2009, 0x200E, 0x6003, 13};
        for (int k = 0; k < names.length; k++) {
            if (names[k].equals(word[1])) {
                TvBox.broadcast(types[k], new byte[0]);
                return true;
            }
        }
        return false;
    }
}
