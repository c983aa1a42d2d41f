package app;

import cn.synenia.jkf.screenshare.phone.R;

/** String-array ids (the settings rows). */
public abstract class ArrayIds {
    public static int settingInfoTitles = R.array.settingInfoTitles;
    public static int settingSwitchTitles = R.array.settingSwitchTitles;
}
