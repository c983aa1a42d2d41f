package app.attrs;

import cn.synenia.jkf.screenshare.phone.R;

/**
 * Values rise with the field number. If two fields were given the same value, both names would
 * refer to one entry.
 */
public abstract class DimenIds {
    public static int dimenId1 = 2131165961;
    public static int dimenId2 = 2131165996;
    public static int dimenId3 = 2131166090;
    public static int dimenId4 = 2131166152;
    public static int dimenId5 = 2131166264;
    public static int dimenId6 = 2131166276;
    public static int dimenId7 = 2131166430;
    public static int dimenId8 = 2131166628;
    public static int dimenId9 = 2131166708;
    public static int dimenId10 = 2131166763;
    public static int dimenId11 = 2131166848;
    public static int displayAreaStart = R.dimen.displayAreaStart;
    public static int displayAreaEndMargin = R.dimen.displayAreaEndMargin;
    public static int annotationStrokeWidth = R.dimen.annotationStrokeWidth;
    public static int actionIconSize = R.dimen.actionIconSize;
    public static int itemWidth = R.dimen.itemWidth;
    public static int folderDialogHeight = R.dimen.folderDialogHeight;
    public static int folderDialogOffsetY = R.dimen.folderDialogOffsetY;
    public static int _1_0 = R.dimen._1_0;
    public static int _5_0 = R.dimen._5_0;
    public static int _10_0 = R.dimen._10_0;
    public static int _45_0 = R.dimen._45_0;
    public static int _190_0 = R.dimen._190_0;
}
