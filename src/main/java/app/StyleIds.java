package app;

import cn.synenia.jkf.screenshare.phone.R;

/** Style ids (the update dialog's theme, the dialog theme the other dialogs use). */
public abstract class StyleIds {
    public static int dialog = R.style.dialogTheme;
}
