/*
 * Picks the index letter for a name. It takes the trimmed first character, swaps in the first
 * letter of its first pinyin reading when pinyin4j gives one, then upper-cases it. Digits, symbols
 * and non-Latin letters fall to "#".
 */
package app.utils;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Groups names by initial: a Latin letter or a Chinese character's pinyin initial as "A".."Z",
 * anything else as "#".
 */
public class PinyinUtils {

    public static String toPinyinInitial(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "#";
        }
        char first = name.trim().charAt(0);
        // pinyin4j returns null for characters that are not Chinese, so Latin letters pass through
        // unchanged.
        String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(first);
        if (pinyin != null && pinyin.length > 0 && !pinyin[0].isEmpty()) {
            first = pinyin[0].charAt(0);
        }
        first = Character.toUpperCase(first);
        return first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
    }
}
