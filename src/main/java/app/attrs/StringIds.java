/*
 * Gathers string IDs as public static ints. The lettered and numbered fields hold literal numbers
 * written in the source, and the named fields after them copy R.string values when the class
 * initializes. Sorted by value the literals run stringId1, stringId2 to stringId26, stringIdA to
 * stringIdZ, then stringId1_0 to stringId18_0, and none repeats. A field holds only an ID, and the
 * text is fetched through resources by whoever reads it. None is final, so a reassignment changes
 * what every later reader gets.
 */
package app.attrs;

import cn.synenia.jkf.screenshare.phone.R;

public abstract class StringIds {
    /**
     * stringIdA to stringIdZ fill a band from 2131886348 to 2131886402, starting one above
     * stringId26 (2131886347), with small gaps such as stringIdC at 2131886351 after stringIdB at
     * 2131886349.
     */
    public static int stringIdA = 2131886348;
    public static int stringIdB = 2131886349;
    public static int stringIdC = 2131886351;
    public static int stringIdD = 2131886354;
    public static int stringIdE = 2131886355;
    public static int stringIdF = 2131886357;
    public static int stringIdG = 2131886362;
    public static int stringIdH = 2131886367;
    public static int stringIdI = 2131886369;
    public static int stringIdJ = 2131886373;
    public static int stringIdK = 2131886374;
    public static int stringIdL = 2131886375;
    public static int stringIdM = 2131886382;
    public static int stringIdN = 2131886383;
    public static int stringIdO = 2131886386;
    public static int stringIdP = 2131886389;
    public static int stringIdQ = 2131886393;
    public static int stringIdR = 2131886394;
    public static int stringIdS = 2131886395;
    public static int stringIdT = 2131886396;
    public static int stringIdU = 2131886397;
    public static int stringIdV = 2131886398;
    public static int stringIdW = 2131886399;
    public static int stringIdX = 2131886400;
    public static int stringIdY = 2131886401;
    public static int stringIdZ = 2131886402;
    /**
     * Each stringIdN is declared beside stringIdN_0, yet the pair are far apart in value:
     * stringId1 is 2131886108, while stringId1_0 is 2131886403, one above stringIdZ.
     */
    public static int stringId1 = 2131886108;
    public static int stringId1_0 = 2131886403;
    /**
     * stringId2 (2131886292) starts the increasing numbered band, well above stringId1, so
     * stringId1 is the lowest literal in the class.
     */
    public static int stringId2 = 2131886292;
    public static int stringId2_0 = 2131886404;
    public static int stringId3 = 2131886297;
    public static int stringId3_0 = 2131886407;
    public static int stringId4 = 2131886301;
    public static int stringId4_0 = 2131886408;
    public static int stringId5 = 2131886302;
    public static int stringId5_0 = 2131886409;
    public static int stringId6 = 2131886303;
    public static int stringId6_0 = 2131886410;
    public static int stringId7 = 2131886305;
    public static int stringId7_0 = 2131886413;
    public static int stringId8 = 2131886306;
    public static int stringId8_0 = 2131886414;
    public static int stringId9 = 2131886309;
    public static int stringId9_0 = 2131886415;
    public static int stringId10 = 2131886310;
    public static int stringId10_0 = 2131886416;
    public static int stringId11 = 2131886312;
    public static int stringId11_0 = 2131886417;
    public static int stringId12 = 2131886313;
    public static int stringId12_0 = 2131886418;
    public static int stringId13 = 2131886318;
    public static int stringId13_0 = 2131886420;
    public static int stringId14 = 2131886319;
    public static int stringId14_0 = 2131886421;
    public static int stringId15 = 2131886323;
    public static int stringId15_0 = 2131886425;
    public static int stringId16 = 2131886324;
    public static int stringId16_0 = 2131886427;
    public static int stringId17 = 2131886326;
    public static int stringId17_0 = 2131886430;
    public static int stringId18 = 2131886327;
    public static int stringId18_0 = 2131886431;
    /**
     * The _0 companions stop at stringId18_0 (2131886431); stringId19 to stringId26 have none.
     */
    public static int stringId19 = 2131886328;
    public static int stringId20 = 2131886329;
    public static int stringId21 = 2131886332;
    public static int stringId22 = 2131886339;
    public static int stringId23 = 2131886341;
    public static int stringId24 = 2131886345;
    public static int stringId25 = 2131886346;
    public static int stringId26 = 2131886347;
    /**
     * From here each field reads R.string, and it becomes text only when a caller passes it to a
     * resource lookup such as getString.
     */
    public static int invitationMessage = R.string.invitationMessage;
    public static int networkTip = R.string.networkTip;
    public static int input_new_device_name = R.string.input_new_device_name;
    public static int input_new_access_password = R.string.input_new_access_password;
    public static int allPhotos = R.string.allPhotos;
    public static int audioTitle = R.string.audioTitle;
    /**
     * datePattern holds an ID, not a pattern, and folderCountFormat likewise holds the ID of a
     * format string, so the text must be fetched before it can format anything.
     */
    public static int datePattern = R.string.datePattern;
    public static int file_share_failed = R.string.file_share_failed;
    public static int file_share_started = R.string.file_share_started;
    public static int folderCountFormat = R.string.folderCountFormat;
    public static int photoAction = R.string.photoAction;
    public static int photoActionAlternate = R.string.photoActionAlternate;
    public static int photo_folder_title = R.string.photo_folder_title;
    public static int playStatePaused = R.string.playStatePaused;
    public static int playStatePlaying = R.string.playStatePlaying;
    public static int videoTitle = R.string.videoTitle;
    public static int updateStarted = R.string.updateStarted;
    public static int dialogClose = R.string.dialogClose;
    public static int updateDownloadFailed = R.string.updateDownloadFailed;
    public static int updateCheckFailed = R.string.updateCheckFailed;
    public static int updateNotAvailable = R.string.updateNotAvailable;
    public static int updateAvailable = R.string.updateAvailable;
    public static int installPermissionDenied = R.string.installPermissionDenied;
    public static int downloadFailed = R.string.downloadFailed;
    public static int apkFileName = R.string.apkFileName;
    /**
     * In this stretch several fields read an R.string with a different name (start_error reads
     * function_request_fail, end_error reads device_disconnected, ok_tip reads
     * restricted_tip_button), while not_connected and exit_and_get_permission keep theirs; search
     * by both names when tracing a message.
     */
    public static int start_error = R.string.function_request_fail;
    public static int end_error = R.string.device_disconnected;
    public static int toast_cannot_screen = R.string.mirror_in_progress;
    public static int failed_to_connect = R.string.screen_service_disconnected;
    public static int not_connected = R.string.not_connected;
    public static int tips_recommend_5g = R.string.network_weak_tip;
    public static int exit_and_get_permission = R.string.exit_and_get_permission;
    /**
     * lock_scree_nll and ok_tip read restricted_tip_content and restricted_tip_button, two strings
     * from the same restricted_tip pair.
     */
    public static int lock_scree_nll = R.string.restricted_tip_content;
    public static int ok_tip = R.string.restricted_tip_button;
    public static int tips_permission_float = R.string.overlay_permission_denied;
    /**
     * The screenshare_ fields keep their R.string names unchanged, so a rename in the string
     * resources breaks compilation at these lines until they are updated.
     */
    public static int screenshare_access_photo_path = R.string.screenshare_access_photo_path;
    public static int screenshare_access_photo_name = R.string.screenshare_access_photo_name;
    public static int screenshare_connect_client_tips = R.string.screenshare_connect_client_tips;
    public static int screenshare_see = R.string.screenshare_see;
    public static int screenshare_reject_permissions = R.string.screenshare_reject_permissions;
    public static int screenshotFailed = R.string.screenshotFailed;
    public static int deleteSuccess = R.string.deleteSuccess;
    public static int errorMessage = R.string.errorMessage;
    public static int errorMessageCodeOne = R.string.errorMessageCodeOne;
    public static int confirmButton = R.string.confirmButton;
}
