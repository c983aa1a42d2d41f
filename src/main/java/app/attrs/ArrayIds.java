/*
 * Holds one literal int and editTextStyle, an ID read from R.attr rather than from arrays.
 */
package app.attrs;

import cn.synenia.jkf.screenshare.phone.R;

public abstract class ArrayIds {
    public static int arrayId1 = 2130968978;
    public static int editTextStyle = R.attr.editTextStyle;
}
