/*
 * Stand-in for the TV box, sharing-control part (TvBox.java hands it every message it receives and every
 * typed command it doesn't know). Reports the phone's kick (0x1010, client id), lock (0x1011) and speaker
 * (0x1012, client id and 0/1) of a connected user, and its photograph/talk/split switches (0x1007/0x1008/
 * 0x1009, 0/1). Commands: "share" asks the phone to share (0x1005); "photo|talk|split 0|1" sends the box's
 * own switch state. TvBox's "users [json]" sends the user list (0x1006).
 */

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class TvBoxFloat {
    static final String[] SWITCHES = {"photo", "talk", "split"};

    static void onMessage(DataOutputStream out, int type, byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data);
        if (type == 0x1010 && data.length >= 8) {
            System.out.println("kick client " + in.getLong());
        } else if ((type == 0x1011 || type == 0x1012) && data.length >= 12) {
            System.out.println((type == 0x1011 ? "lock" : "speaker") + " client " + in.getLong() + " " + in.getInt());
        } else if (type >= 0x1007 && type <= 0x1009 && data.length >= 4) {
            System.out.println("switch " + SWITCHES[type - 0x1007] + " " + in.getInt());
        }
    }

    static boolean command(String[] word) throws IOException {
        if (word[0].equals("share")) {
            TvBox.broadcast(0x1005, new byte[0]);
            return true;
        }
        int k = java.util.Arrays.asList(SWITCHES).indexOf(word[0]);
        if (k < 0 || word.length < 2) return false;
        TvBox.broadcast(0x1007 + k, TvBox.ints(TvBox.i(word[1])));
        return true;
    }
}
