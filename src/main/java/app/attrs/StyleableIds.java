/*
 * Holds style and styleable IDs. dialogTheme, DefaultDialogStyle and tipDialogTheme all read
 * R.style.dialogTheme. homeItemButtonSrc and homeItemButtonTitle are indexes into the
 * homeItemButton attribute array.
 */
package app.attrs;

import cn.synenia.jkf.screenshare.phone.R;

public abstract class StyleableIds {
    public static int styleableId1 = 2131951905;
    public static int styleableId2 = 2131951906;
    public static int dialogTheme = R.style.dialogTheme;
    public static int DefaultDialogStyle = R.style.dialogTheme;
    public static int tipDialogTheme = R.style.dialogTheme;
    public static int folderDialogAnimation = R.style.folderDialogAnimation;
    /**
     * Attributes of HomeItemButton: the icon (src) and the title.
     */
    public static int[] homeItemButton = R.styleable.HomeItemButton;
    /**
     * Pass to TypedArray getters after obtainStyledAttributes with homeItemButton.
     */
    public static int homeItemButtonSrc = R.styleable.HomeItemButton_src;
    public static int homeItemButtonTitle = R.styleable.HomeItemButton_title;
}
