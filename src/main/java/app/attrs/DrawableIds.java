/*
 * Gathers drawable IDs as public static ints. drawableIdUpperA and drawableId1 to drawableId26 are
 * numbers written in the source, and the fields from colorChecked on copy R.drawable values when
 * the class initializes. A field only names a drawable, and the image is loaded by whoever passes
 * the ID to a resource lookup. None is final, so none can label a switch case, and an assignment
 * is seen process-wide.
 */
package app.attrs;

import cn.synenia.jkf.screenshare.phone.R;

public abstract class DrawableIds {

    /**
     * drawableIdUpperA is declared first yet holds the largest literal here, 2131231226 against
     * 2131231194 for drawableId26.
     */
    public static int drawableIdUpperA = 2131231226;
    /**
     * drawableId1 to drawableId26 rise strictly from 2131230845 to 2131231194 but with gaps
     * (2131230845, then 2131230908), so the next ID cannot be found by adding one.
     */
    public static int drawableId1 = 2131230845;
    public static int drawableId2 = 2131230908;
    public static int drawableId3 = 2131230943;
    public static int drawableId4 = 2131230944;
    public static int drawableId5 = 2131230945;
    public static int drawableId6 = 2131230946;
    public static int drawableId7 = 2131230947;
    public static int drawableId8 = 2131230975;
    public static int drawableId9 = 2131230976;
    public static int drawableId10 = 2131230986;
    public static int drawableId11 = 2131230990;
    public static int drawableId12 = 2131231011;
    public static int drawableId13 = 2131231012;
    public static int drawableId14 = 2131231013;
    public static int drawableId15 = 2131231015;
    public static int drawableId16 = 2131231016;
    public static int drawableId17 = 2131231038;
    public static int drawableId18 = 2131231039;
    public static int drawableId19 = 2131231129;
    public static int drawableId20 = 2131231147;
    public static int drawableId21 = 2131231148;
    public static int drawableId22 = 2131231176;
    public static int drawableId23 = 2131231177;
    public static int drawableId24 = 2131231178;
    public static int drawableId25 = 2131231179;
    public static int drawableId26 = 2131231194;
    /**
     * Field names may differ in style from the drawable name they read (colorChecked reads
     * R.drawable.color_checked), so search by the R name when tracing an image.
     */
    public static int colorChecked = R.drawable.color_checked;
    public static int thumbnailSelectedBorder = R.drawable.thumbnail_selected_border;
    public static int iconSaveWhite = R.drawable.icon_save_white;
    public static int iconDeleteWhite = R.drawable.icon_delete_white;
    public static int iconShareWhite = R.drawable.icon_share_white;
    public static int audioBackground = R.drawable.audio_background;
    public static int folderCoverPlaceholder = R.drawable.folder_cover_placeholder;
    public static int iconDoc = R.drawable.icon_doc;
    public static int iconPdf = R.drawable.icon_pdf;
    public static int iconPic = R.drawable.icon_pic;
    public static int iconTxt = R.drawable.icon_txt;
    public static int iconXls = R.drawable.icon_xls;
    public static int itemBgBottom = R.drawable.item_bg_bottom;
    public static int itemBgMiddle = R.drawable.item_bg_middle;
    public static int itemBgSingle = R.drawable.item_bg_single;
    public static int itemBgTop = R.drawable.item_bg_top;
    public static int loading = R.drawable.loading;
    public static int photoPlaceholder = R.drawable.photo_placeholder;
    public static int videoBackground = R.drawable.video_background;
    public static int my_radio_cb = R.drawable.my_radio_cb;
    public static int my_radio_cb_checked = R.drawable.my_radio_cb_checked;
    public static int pin = R.drawable.pin;
    public static int unpin = R.drawable.unpin;
}
