package app.utils;

import android.content.Context;
import android.os.Build;

import cn.synenia.jkf.connectedmanager.enums.ClientMode;
import cn.synenia.jkf.screenshare.phone.R;

/**
 * Edition and device switches. This build is the plain edition: every product and edition
 * switch is off. Device checks read the device's Build fields.
 */
public class AppConfig {
    /** Setting rows: info rows 2000 (version / update check) and 2002 (device name). */
    public static int[] horionIds = {2000, 2002};
    /** Switch rows: 3001 (accept invitations manually). */
    public static int[] legacyIds = {3001};
    public static String appType = "android";

    public static boolean isProduct1013() {
        return false;
    }

    public static boolean isProduct1026() {
        return false;
    }

    public static boolean isProduct1041() {
        return false;
    }

    public static boolean isProduct1052() {
        return false;
    }

    public static boolean isSimpleEdition() {
        return false;
    }

    public static boolean isVideoOnlyEdition() {
        return false;
    }

    public static boolean isOemBuild() {
        return false;
    }

    public static boolean isAlternateStyle() {
        return false;
    }

    public static boolean isDefaultStyle() {
        return !isAlternateStyle();
    }

    public static boolean isAlternateModel() {
        return false;
    }

    public static boolean isRoundCornerDisabled() {
        return false;
    }

    public static boolean isProgressDisabled() {
        return false;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    /** HarmonyOS reports its OS brand through com.huawei.system.BuildEx. */
    public static boolean isHarmonyOs() {
        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            return "harmony".equalsIgnoreCase(String.valueOf(buildEx.getMethod("getOsBrand").invoke(null)));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isRk3399() {
        return hardwareContains("rk3399");
    }

    public static boolean isMt8788Cpu() {
        return hardwareContains("mt8788");
    }

    private static boolean hardwareContains(String chip) {
        return (Build.HARDWARE + " " + Build.BOARD + " " + Build.PRODUCT).toLowerCase().contains(chip);
    }

    /** Phone clients (Android or iOS) can take the speaker role. */
    public static boolean isPhoneMode(ClientMode mode) {
        return mode == ClientMode.Android_Phone || mode == ClientMode.IOS;
    }

    public static String getAppId() {
        return R.class.getPackage().getName();
    }

    /** Base URL of the update server, from the update_server_url string (ends in "/"). */
    public static String getServerUrl(Context context) {
        return context.getString(R.string.update_server_url);
    }
}
