/*
 * Base for fixed-layout binary headers. parse stores the buffer and length, rewinds the cursor to
 * zero, and then lets the subclass's parseFields read fields in order. readInt and readString each
 * advance the shared position.
 */
package mediaparser;

import java.io.UnsupportedEncodingException;

public abstract class BinaryReader {
    protected byte[] data;
    protected final int headerSize;
    protected int magic;
    protected int length;
    private int position;


    protected BinaryReader(int headerSize) {
        this.headerSize = headerSize;
    }

    protected abstract void parseFields();

    // Reads a little-endian 32-bit value
    protected int readInt() {
        // The low byte comes first, so bytes 01 00 00 00 give 1.
        int value = data[position] & 255;
        value |= (data[position + 1] & 255) << 8;
        value |= (data[position + 2] & 255) << 16 | (data[position + 3] & 255) << 24;
        position += 4;
        return value;
    }


    // Reads a zero-terminated string from a fixed-size field
    protected String readString(int fieldLength) {
        int count;
        for(count = 0; count < fieldLength; ++count) {
            if (data[position + count] == 0) {
                break;
            }
        }

        String result;
        try {
            result = new String(data, position, count, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            result = "";
        }

        // Skips the whole field even when the terminator comes early; without a terminator, all
        // fieldLength bytes form the string.
        position += fieldLength;
        return result;
    }

    public final void parse(byte[] data, int length) {
        this.data = data;
        this.length = length;
        position = 0;
        parseFields();
    }
}
