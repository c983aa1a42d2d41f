/*
 * Holds two literal int IDs, one apart in value, as public static fields.
 */
package app.attrs;

import cn.synenia.jkf.screenshare.phone.R;

public abstract class AnimIds {
    public static int animId1 = 2130903040;
    public static int animId2 = 2130903041;
}
