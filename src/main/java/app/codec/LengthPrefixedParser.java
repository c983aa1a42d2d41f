/*
 * Decodes a byte array of length-prefixed records into a map of UTF-8 string keys and byte-array
 * values. Each record is one unsigned length byte followed by that many bytes, split at the first
 * '=' into key and value. A zero length or a record running past the array end clears the map and
 * stops. A null array leaves the map untouched.
 */
package app.codec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.charset.Charset;
import java.util.Map;

public abstract class LengthPrefixedParser {
    private static Logger logger = LoggerFactory.getLogger(LengthPrefixedParser.class.getName());
    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final byte[] ZERO_BYTES = new byte[]{0};
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static void parseInto(Map data, byte[] bytes) {
        if (bytes != null) {
            int i = 0;
            int index = 0;
            while (i < bytes.length) {
                index = i + 1;
                // Masking makes the length unsigned, so a byte of -1 means 255.
                int len = bytes[i] & 255;
                if (len != 0 && index + len <= bytes.length) {
                    int keyLength = len;
                    for (int k = 0; k < len; ++k) {
                        if (bytes[index + k] == '=') {
                            keyLength = k;
                            break;
                        }
                    }

                    String key = toUtf8Range(bytes, index, keyLength);
                    if (key == null) {
                        data.clear();
                        break;
                    }

                    if (keyLength == len) {
                        data.put(key, EMPTY_BYTES);
                    } else {
                        // The value skips the '='. For {4,'a','=','x','y'}, keyLength is 1, so the
                        // value is the 2 bytes "xy" and i then moves to 5.
                        byte[] value = new byte[len - keyLength - 1];
                        System.arraycopy(bytes, index + keyLength + 1, value, 0, value.length);
                        data.put(key, value);
                    }

                    i = index + len;
                    continue;
                }

                // This also removes entries the map held before the call.
                data.clear();
                break;
            }

        }
    }

    public static String toUtf8(byte[] content) {
        return toUtf8Range(content, 0, content.length);
    }

    public static String toUtf8Range(byte[] content, int start, int length) {
        return new String(content, start, length, UTF_8);
    }
}
