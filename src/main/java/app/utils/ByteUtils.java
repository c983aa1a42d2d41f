/*
 * Packs and unpacks big-endian integers in byte arrays for message headers and bodies. Every read
 * masks each byte with 0xFF, so a signed byte does not spread ones into the high bits. Callers
 * must leave room for 4 or 8 bytes past offset, or an ArrayIndexOutOfBoundsException follows.
 */
package app.utils;

/**
 * Big-endian packing of the ints and longs carried in the TV box's messages.
 */
public class ByteUtils {

    /** Writes value at offset, high byte first: 1920 gives 00 00 07 80. */
    public static void writeBigEndianInt(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }

    /**
     * Shifts by 56, 48 and so on down to 0, so i = 0 takes the top byte. For example, 1L << 32
     * lands as 00 00 00 01 00 00 00 00.
     */
    public static void writeLongBigEndian(long value, byte[] buffer, int offset) {
        for (int i = 0; i < 8; i++) {
            buffer[offset + i] = (byte) (value >> (56 - 8 * i));
        }
    }

    public static int readBigEndianIntAt(byte[] data, int offset) {
        // The masks matter: byte 0x80 read raw is -128, and after sign extension it would set bits
        // 8 to 31 of the result.
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }

    public static int readBigEndianInt(byte[] data) {
        return readBigEndianIntAt(data, 0);
    }

    /**
     * Reads count big-endian ints from the start of a byte[] attachment. Returns null when the
     * attachment is not a byte array or its first length bytes hold fewer than count ints.
     */
    public static int[] toIntArray(Object attachment, int length, int count) {
        if (!(attachment instanceof byte[])) {
            return null;
        }
        byte[] data = (byte[]) attachment;
        // Checks against the smaller of length and the array size. So 8 bytes with count 3, which
        // needs 12, gives null, and count 0 gives an empty array.
        if (Math.min(length, data.length) < count * 4) {
            return null;
        }
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = readBigEndianIntAt(data, i * 4);
        }
        return values;
    }

    /** True for a non-empty string of decimal digits only. */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("\\d+");
    }
}
