package app.attrs;

import cn.synenia.jkf.screenshare.phone.R;

/**
 * Because these ints are non-final, they cannot be used as switch case labels or annotation
 * values. They are only read at runtime.
 */
public abstract class ColorIds {
    public static int colorId1 = 2131099700;
    public static int colorId2 = 2131099704;
    public static int colorId3 = 2131099708;
    public static int colorId4 = 2131099716;
    public static int colorId5 = 2131099717;
    public static int colorId6 = 2131099729;
    public static int colorId7 = 2131099743;
    public static int colorId8 = 2131099744;
    public static int colorId9 = 2131099745;
    public static int colorId10 = 2131099766;
    public static int colorId11 = 2131099791;
    public static int colorId12 = 2131099792;
    public static int colorId13 = 2131100510;
    public static int tipContentColor = R.color.tipContentColor;
    public static int textNormal = R.color.textNormal;
    public static int textSelected = R.color.textSelected;
    public static int shareTipTextColor = R.color.shareTipTextColor;
    public static int status_bar = R.color.status_bar;
    public static int statusBarBackground = R.color.statusBarBackground;
    public static int statusBar = R.color.statusBar;
    public static int colorRing = R.color.colorRing;
    public static int annotationPaint = R.color.annotationPaint;
    public static int statusBarColor = R.color.statusBarColor;
    public static int transparent = R.color.transparent;
    public static int app_Red1 = R.color.app_Red1;
    public static int app_Red2 = R.color.app_Red2;
    public static int app_white2 = R.color.app_white2;
    public static int myYellow = R.color.myYellow;
    public static int grayText = R.color.grayText;
}
