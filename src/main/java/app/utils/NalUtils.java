/*
 * Classifies an encoded H.264 buffer by its first NAL unit, so callers can spot frames that start
 * a decodable run (SPS or IDR) or carry SEI. Only the leading start code is examined, and any NAL
 * units later in the buffer are ignored.
 */
package app.utils;

/**
 * H.264 Annex-B checks on the first NAL unit of a frame: the type is the low five bits of the
 * byte after the 00 00 01 or 00 00 00 01 start code.
 */
public class NalUtils {
    private static final int IDR = 5;
    private static final int SEI = 6;
    private static final int SPS = 7;

    /** Type of the NAL unit after the leading start code, or -1 when there is none. */
    private static int nalType(byte[] data, int length) {
        int n = Math.min(length, data.length);
        int offset;
        // The four-byte code is tested first, because 00 00 00 01 would fail the three-byte test
        // at byte 2. The n > 4 and n > 3 checks ensure a header byte follows the code.
        if (n > 4 && data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1) {
            offset = 4;
        } else if (n > 3 && data[0] == 0 && data[1] == 0 && data[2] == 1) {
            offset = 3;
        } else {
            return -1;
        }
        // For example, 00 00 00 01 67 gives 0x67 & 0x1F = 7, which is SPS, and a header byte of
        // 0x65 gives 5, which is IDR.
        return data[offset] & 0x1F;
    }

    public static boolean isSpsOrIdr(byte[] data, int length) {
        int type = nalType(data, length);
        return type == SPS || type == IDR;
    }

    public static boolean isSeiFrame(byte[] data, int length) {
        return nalType(data, length) == SEI;
    }

    public static boolean isIdrFrame(byte[] data, int length) {
        return nalType(data, length) == IDR;
    }
}
