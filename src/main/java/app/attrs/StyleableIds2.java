package app.attrs;

import cn.synenia.jkf.screenshare.phone.R;

/**
 * Attributes of HomeItemButton: the icon (src) and the title.
 */
public abstract class StyleableIds2 {
    public static int[] homeItemButton = R.styleable.HomeItemButton;
    public static int homeItemButtonSrc = R.styleable.HomeItemButton_src;
    public static int homeItemButtonTitle = R.styleable.HomeItemButton_title;
}
