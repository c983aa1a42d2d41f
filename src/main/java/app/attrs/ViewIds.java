/*
 * Gathers view IDs as public static ints. The first part holds literal numbers written in the
 * source, in letter series (viewIdA to viewIdZ, with _0 and _1 copies) and numbered series
 * (viewId1 to viewId26, with _0, _1 and _2 copies). The second part copies R.id values when the
 * class initializes. No two literal fields share a value, and sorted by value the bands
 * interleave: viewIdN, viewIdA to Z, viewIdN_0, viewIdA_0 to Z_0, viewIdN_1, viewIdA_1 to Z_1,
 * then viewIdN_2. None is final, so none can be a switch case label, and a reassignment anywhere
 * changes the value for every later reader.
 */
package app.attrs;

import cn.synenia.jkf.screenshare.phone.R;

public abstract class ViewIds {
    /**
     * viewIdA to viewIdW are one apart, 2131296386 to 2131296408, and viewIdA follows straight on
     * from viewId26 (2131296385), which is declared further down.
     */
    public static int viewIdA = 2131296386;
    public static int viewIdB = 2131296387;
    public static int viewIdC = 2131296388;
    public static int viewIdD = 2131296389;
    public static int viewIdE = 2131296390;
    public static int viewIdF = 2131296391;
    public static int viewIdG = 2131296392;
    public static int viewIdH = 2131296393;
    public static int viewIdI = 2131296394;
    public static int viewIdJ = 2131296395;
    public static int viewIdK = 2131296396;
    public static int viewIdL = 2131296397;
    public static int viewIdM = 2131296398;
    public static int viewIdN = 2131296399;
    public static int viewIdO = 2131296400;
    public static int viewIdP = 2131296401;
    public static int viewIdQ = 2131296402;
    public static int viewIdR = 2131296403;
    public static int viewIdS = 2131296404;
    public static int viewIdT = 2131296405;
    public static int viewIdU = 2131296406;
    public static int viewIdV = 2131296407;
    public static int viewIdW = 2131296408;
    /**
     * viewIdX to viewIdZ jump to 2131296419 through 2131296421, so no field here holds 2131296409
     * to 2131296418; viewId1_0 carries on at 2131296422.
     */
    public static int viewIdX = 2131296419;
    public static int viewIdY = 2131296420;
    public static int viewIdZ = 2131296421;

    /**
     * viewIdA_0 to viewIdL_0 are one apart, 2131296578 to 2131296589, starting two above
     * viewId26_0 (2131296576).
     */
    public static int viewIdA_0 = 2131296578;
    public static int viewIdB_0 = 2131296579;
    public static int viewIdC_0 = 2131296580;
    public static int viewIdD_0 = 2131296581;
    public static int viewIdE_0 = 2131296582;
    public static int viewIdF_0 = 2131296583;
    public static int viewIdG_0 = 2131296584;
    public static int viewIdH_0 = 2131296585;
    public static int viewIdI_0 = 2131296586;
    public static int viewIdJ_0 = 2131296587;
    public static int viewIdK_0 = 2131296588;
    public static int viewIdL_0 = 2131296589;
    /**
     * viewIdM_0 jumps to 2131296609, and the remaining letters climb with uneven gaps up to
     * viewIdZ_0 at 2131296739.
     */
    public static int viewIdM_0 = 2131296609;
    public static int viewIdN_0 = 2131296622;
    public static int viewIdO_0 = 2131296624;
    public static int viewIdP_0 = 2131296625;
    public static int viewIdQ_0 = 2131296626;
    public static int viewIdR_0 = 2131296667;
    /**
     * viewIdS_0 to viewIdV_0 form a short run one apart, 2131296700 to 2131296703.
     */
    public static int viewIdS_0 = 2131296700;
    public static int viewIdT_0 = 2131296701;
    public static int viewIdU_0 = 2131296702;
    public static int viewIdV_0 = 2131296703;
    public static int viewIdW_0 = 2131296726;
    public static int viewIdX_0 = 2131296737;
    public static int viewIdY_0 = 2131296738;
    public static int viewIdZ_0 = 2131296739;

    /**
     * The _1 letters begin at 2131296885, one above viewId26_1 (2131296884), and run one apart
     * through viewIdG_1 at 2131296891.
     */
    public static int viewIdA_1 = 2131296885;
    public static int viewIdB_1 = 2131296886;
    public static int viewIdC_1 = 2131296887;
    public static int viewIdD_1 = 2131296888;
    public static int viewIdE_1 = 2131296889;
    public static int viewIdF_1 = 2131296890;
    public static int viewIdG_1 = 2131296891;
    /**
     * viewIdH_1 skips to 2131296895, so no field holds 2131296892 to 2131296894; viewIdH_1 to
     * viewIdM_1 are then one apart, up to 2131296900.
     */
    public static int viewIdH_1 = 2131296895;
    public static int viewIdI_1 = 2131296896;
    public static int viewIdJ_1 = 2131296897;
    public static int viewIdK_1 = 2131296898;
    public static int viewIdL_1 = 2131296899;
    public static int viewIdM_1 = 2131296900;
    /**
     * From viewIdN_1 the steps are small but uneven (2131296906 for R, 2131296908 for S,
     * 2131296911 for T, 2131296913 for U), then a final run one apart ends at viewIdZ_1
     * (2131296918).
     */
    public static int viewIdN_1 = 2131296902;
    public static int viewIdO_1 = 2131296903;
    public static int viewIdP_1 = 2131296904;
    public static int viewIdQ_1 = 2131296905;
    public static int viewIdR_1 = 2131296906;
    public static int viewIdS_1 = 2131296908;
    public static int viewIdT_1 = 2131296911;
    public static int viewIdU_1 = 2131296913;
    public static int viewIdV_1 = 2131296914;
    public static int viewIdW_1 = 2131296915;
    public static int viewIdX_1 = 2131296916;
    public static int viewIdY_1 = 2131296917;
    public static int viewIdZ_1 = 2131296918;

    /**
     * Numbered view IDs come in rows of up to four: viewIdN, viewIdN_0, viewIdN_1 and viewIdN_2. A
     * row shares only its number, and its values sit in different bands (row 1 holds 2131296359,
     * 2131296422, 2131296740 and 2131296919), so the suffix, not the number, groups values that
     * lie close together.
     */
    public static int viewId1 = 2131296359;
    public static int viewId1_0 = 2131296422;
    public static int viewId1_1 = 2131296740;
    public static int viewId1_2 = 2131296919;

    /**
     * The plain series runs one apart from viewId1 at 2131296359 up to viewId6 at 2131296364.
     */
    public static int viewId2 = 2131296360;
    public static int viewId2_0 = 2131296423;
    public static int viewId2_1 = 2131296741;
    public static int viewId2_2 = 2131296921;

    public static int viewId3 = 2131296361;
    public static int viewId3_0 = 2131296424;
    public static int viewId3_1 = 2131296742;
    public static int viewId3_2 = 2131296922;

    public static int viewId4 = 2131296362;
    public static int viewId4_0 = 2131296425;
    public static int viewId4_1 = 2131296743;
    public static int viewId4_2 = 2131296923;

    /**
     * viewId5_1 jumps from 2131296743 to 2131296759 and viewId6_1 to 2131296764, so consecutive
     * numbers in the _1 series do not mean consecutive values.
     */
    public static int viewId5 = 2131296363;
    public static int viewId5_0 = 2131296426;
    public static int viewId5_1 = 2131296759;
    public static int viewId5_2 = 2131296924;

    public static int viewId6 = 2131296364;
    public static int viewId6_0 = 2131296427;
    public static int viewId6_1 = 2131296764;
    public static int viewId6_2 = 2131296925;

    /**
     * viewId7 skips 2131296365, which no field here holds; from viewId7 to viewId26 the values
     * then stay one apart, up to 2131296385.
     */
    public static int viewId7 = 2131296366;
    public static int viewId7_0 = 2131296432;
    public static int viewId7_1 = 2131296765;
    public static int viewId7_2 = 2131296926;

    public static int viewId8 = 2131296367;
    public static int viewId8_0 = 2131296433;
    public static int viewId8_1 = 2131296766;
    public static int viewId8_2 = 2131296930;

    public static int viewId9 = 2131296368;
    public static int viewId9_0 = 2131296435;
    public static int viewId9_1 = 2131296767;
    public static int viewId9_2 = 2131296931;

    public static int viewId10 = 2131296369;
    /**
     * The _0 series widens after row 6: rows 6 to 12 hold 2131296427, 2131296432, 2131296433,
     * 2131296435, 2131296440, 2131296453 and 2131296488.
     */
    public static int viewId10_0 = 2131296440;
    public static int viewId10_1 = 2131296768;
    public static int viewId10_2 = 2131296932;

    public static int viewId11 = 2131296370;
    public static int viewId11_0 = 2131296453;
    public static int viewId11_1 = 2131296769;
    public static int viewId11_2 = 2131296939;

    public static int viewId12 = 2131296371;
    public static int viewId12_0 = 2131296488;
    public static int viewId12_1 = 2131296770;
    public static int viewId12_2 = 2131296944;

    public static int viewId13 = 2131296372;
    public static int viewId13_0 = 2131296505;
    public static int viewId13_1 = 2131296771;
    /**
     * viewId13_2 (2131296960) is 16 above viewId12_2 (2131296944), and viewId13_2 to viewId16_2
     * are then one apart, up to 2131296963.
     */
    public static int viewId13_2 = 2131296960;

    public static int viewId14 = 2131296373;
    public static int viewId14_0 = 2131296515;
    public static int viewId14_1 = 2131296772;
    public static int viewId14_2 = 2131296961;

    public static int viewId15 = 2131296374;
    public static int viewId15_0 = 2131296530;
    public static int viewId15_1 = 2131296776;
    public static int viewId15_2 = 2131296962;

    public static int viewId16 = 2131296375;
    public static int viewId16_0 = 2131296544;
    /**
     * viewId16_1 leaps to 2131296809 from viewId15_1 at 2131296776, and viewId17_1 leaps again to
     * 2131296853.
     */
    public static int viewId16_1 = 2131296809;
    public static int viewId16_2 = 2131296963;

    public static int viewId17 = 2131296376;
    public static int viewId17_0 = 2131296564;
    public static int viewId17_1 = 2131296853;
    public static int viewId17_2 = 2131296980;

    public static int viewId18 = 2131296377;
    public static int viewId18_0 = 2131296566;
    public static int viewId18_1 = 2131296854;
    public static int viewId18_2 = 2131296981;

    public static int viewId19 = 2131296378;
    public static int viewId19_0 = 2131296567;
    public static int viewId19_1 = 2131296855;
    public static int viewId19_2 = 2131296982;

    public static int viewId20 = 2131296379;
    public static int viewId20_0 = 2131296569;
    public static int viewId20_1 = 2131296877;
    /**
     * viewId20_2 at 2131296994 is the last _2 value and the largest literal in the class.
     */
    public static int viewId20_2 = 2131296994;

    /**
     * Rows 21 to 26 stop at _1, with no viewId21_2 to viewId26_2 declared, so the _2 series has 20
     * members against 26 in each other series.
     */
    public static int viewId21 = 2131296380;
    public static int viewId21_0 = 2131296570;
    public static int viewId21_1 = 2131296878;

    public static int viewId22 = 2131296381;
    /**
     * viewId21_0 to viewId25_0 are one apart, 2131296570 to 2131296574, and viewId26_0 then skips
     * to 2131296576.
     */
    public static int viewId22_0 = 2131296571;
    public static int viewId22_1 = 2131296879;

    public static int viewId23 = 2131296382;
    public static int viewId23_0 = 2131296572;
    public static int viewId23_1 = 2131296880;

    public static int viewId24 = 2131296383;
    public static int viewId24_0 = 2131296573;
    public static int viewId24_1 = 2131296882;

    public static int viewId25 = 2131296384;
    public static int viewId25_0 = 2131296574;
    public static int viewId25_1 = 2131296883;

    public static int viewId26 = 2131296385;
    public static int viewId26_0 = 2131296576;
    /**
     * viewId26_1 (2131296884) sits one below viewIdA_1, just as viewId26_0 sits two below
     * viewIdA_0, so each numbered series ends right where the next letter series begins.
     */
    public static int viewId26_1 = 2131296884;

    /**
     * From here each field reads R.id when the class initializes, and each name matches its R.id
     * name exactly. Renaming an id in a layout breaks compilation at its line until the field is
     * updated.
     */
    public static int tvTitle = R.id.tvTitle;
    public static int btnCancel = R.id.btnCancel;
    public static int btnConfirm = R.id.btnConfirm;
    public static int tvMessage = R.id.tvMessage;
    public static int rvDevices = R.id.rvDevices;
    public static int tvTip = R.id.tvTip;
    public static int tvContent = R.id.tvContent;
    public static int deviceName = R.id.deviceName;
    public static int deviceSelected = R.id.deviceSelected;
    public static int edit_title = R.id.edit_title;
    public static int input = R.id.input;
    public static int cancel = R.id.cancel;
    public static int done = R.id.done;
    /**
     * shareTipCheck, shareTipText, shareTipCancel and shareTipConfirm are four separate IDs
     * sharing a prefix; a lookup by any of them finds nothing in a layout that lacks that id.
     */
    public static int shareTipCheck = R.id.shareTipCheck;
    public static int shareTipText = R.id.shareTipText;
    public static int shareTipCancel = R.id.shareTipCancel;
    public static int shareTipConfirm = R.id.shareTipConfirm;
    public static int audioItemLayout = R.id.audioItemLayout;
    public static int audioLayout = R.id.audioLayout;
    public static int audioName = R.id.audioName;
    /**
     * audioPauseIcon and audioPlayIcon are two distinct IDs, so showing one and hiding the other
     * is up to the caller.
     */
    public static int audioPauseIcon = R.id.audioPauseIcon;
    public static int audioPlayIcon = R.id.audioPlayIcon;
    public static int audioStatus = R.id.audioStatus;
    public static int backButton = R.id.backButton;
    public static int cb_view_mode = R.id.cb_view_mode;
    public static int dateText = R.id.dateText;
    public static int divider = R.id.divider;
    public static int durationText = R.id.durationText;
    public static int emptyImage = R.id.emptyImage;
    public static int emptyText = R.id.emptyText;
    public static int fileIcon = R.id.fileIcon;
    public static int fileItemLayout = R.id.fileItemLayout;
    public static int folderCount = R.id.folderCount;
    public static int folderCover = R.id.folderCover;
    public static int folderList = R.id.folderList;
    public static int folderName = R.id.folderName;
    public static int folder_select = R.id.folder_select;
    public static int folder_switch = R.id.folder_switch;
    public static int forwardButton = R.id.forwardButton;
    public static int itemAction = R.id.itemAction;
    public static int iv_audio_empty = R.id.iv_audio_empty;
    public static int iv_back = R.id.iv_back;
    public static int iv_file_empty = R.id.iv_file_empty;
    public static int iv_loading = R.id.iv_loading;
    public static int iv_photo_empty = R.id.iv_photo_empty;
    public static int letterText = R.id.letterText;
    public static int nameText = R.id.nameText;
    public static int playClose = R.id.playClose;
    public static int playDuration = R.id.playDuration;
    public static int playExit = R.id.playExit;
    public static int playPauseCheck = R.id.playPauseCheck;
    public static int playPosition = R.id.playPosition;
    public static int playRoot = R.id.playRoot;
    public static int playSeekBar = R.id.playSeekBar;
    public static int playTitle = R.id.playTitle;
    public static int recyclerView = R.id.recyclerView;
    public static int rewindButton = R.id.rewindButton;
    public static int rv_audio = R.id.rv_audio;
    public static int rv_file = R.id.rv_file;
    public static int rv_photo = R.id.rv_photo;
    public static int sizeText = R.id.sizeText;
    public static int thumbImage = R.id.thumbImage;
    public static int tv_audio_empty = R.id.tv_audio_empty;
    public static int tv_file_empty = R.id.tv_file_empty;
    public static int tv_file_title = R.id.tv_file_title;
    public static int tv_photo_empty = R.id.tv_photo_empty;
    public static int tv_photo_folder = R.id.tv_photo_folder;
    public static int tv_switch_hint = R.id.tv_switch_hint;
    public static int videoLayout = R.id.videoLayout;
    public static int videoName = R.id.videoName;
    public static int videoStatus = R.id.videoStatus;
    public static int videoTab = R.id.videoTab;
    public static int audioTab = R.id.audioTab;
    public static int emptyLayout = R.id.emptyLayout;
    public static int recordIcon = R.id.recordIcon;
    public static int videoRecycler = R.id.videoRecycler;
    public static int audioRecycler = R.id.audioRecycler;
    /**
     * firstPageTab to fifthPageTab are five separate fields, not an array, so code that maps a
     * page index to its tab must list them one by one.
     */
    public static int controllerPager = R.id.controllerPager;
    public static int pageTabGroup = R.id.pageTabGroup;
    public static int firstPageTab = R.id.firstPageTab;
    public static int secondPageTab = R.id.secondPageTab;
    public static int thirdPageTab = R.id.thirdPageTab;
    public static int fourthPageTab = R.id.fourthPageTab;
    public static int fifthPageTab = R.id.fifthPageTab;
    public static int sensitivitySeekBar = R.id.sensitivitySeekBar;
    public static int sensitivityDownButton = R.id.sensitivityDownButton;
    public static int sensitivityUpButton = R.id.sensitivityUpButton;
    public static int primaryKeyButton = R.id.primaryKeyButton;
    public static int secondaryKeyButton = R.id.secondaryKeyButton;
    public static int remoteInputButton = R.id.remoteInputButton;
    public static int mouseSensitivityButton = R.id.mouseSensitivityButton;
    public static int remoteEditText = R.id.remoteEditText;
    public static int sensitivityValue = R.id.sensitivityValue;
    public static int touchpad = R.id.touchpad;
    public static int touchPoint = R.id.touchPoint;
    public static int centerButton = R.id.centerButton;
    /**
     * keyButton1 to keyButton7 are likewise seven separate fields whose values need not be
     * consecutive, so a loop cannot reach keyButton2 by adding one to keyButton1.
     */
    public static int keyButton1 = R.id.keyButton1;
    public static int keyButton2 = R.id.keyButton2;
    public static int keyButton3 = R.id.keyButton3;
    public static int keyButton4 = R.id.keyButton4;
    public static int keyButton5 = R.id.keyButton5;
    public static int keyButton6 = R.id.keyButton6;
    public static int keyButton7 = R.id.keyButton7;
    public static int appList = R.id.appList;
    public static int appIcon = R.id.appIcon;
    public static int appName = R.id.appName;
    public static int settingList = R.id.settingList;
    /**
     * back here and backButton, iv_back and screenshare_ib_wireless_talk_back above are four
     * different IDs, and a listener set on the view for one does not cover the others.
     */
    public static int back = R.id.back;
    public static int serverAgreement = R.id.serverAgreement;
    public static int privacyPolicy = R.id.privacyPolicy;
    public static int infoTitle = R.id.infoTitle;
    public static int infoValue = R.id.infoValue;
    public static int switchTitle = R.id.switchTitle;
    public static int switchToggle = R.id.switchToggle;
    public static int webView = R.id.webView;
    public static int updateMessage = R.id.updateMessage;
    public static int updateCancel = R.id.updateCancel;
    public static int updateConfirm = R.id.updateConfirm;
    public static int homeItemIcon = R.id.homeItemIcon;
    public static int homeItemTitle = R.id.homeItemTitle;
    /**
     * time, action, thumbnail, name and duration use short generic names; since thumbnailImage,
     * nameText and durationText are also declared, check which R.id a layout uses before changing
     * either.
     */
    public static int time = R.id.time;
    public static int action = R.id.action;
    public static int thumbnail = R.id.thumbnail;
    public static int name = R.id.name;
    public static int duration = R.id.duration;
    public static int texture_view = R.id.texture_view;
    /**
     * The wireless_talk group keeps the resource names unchanged, including the double underscore
     * in screenshare_view__wireless_talk, which must match R.id exactly.
     */
    public static int screenshare_ib_wireless_talk_back = R.id.screenshare_ib_wireless_talk_back;
    public static int screenshare_btn_wireless_talk = R.id.screenshare_btn_wireless_talk;
    public static int screenshare_cb_wireless_talk_mic = R.id.screenshare_cb_wireless_talk_mic;
    public static int screenshare_view__wireless_talk = R.id.screenshare_view__wireless_talk;
    public static int screenshare_iv_mic_wireless_talk = R.id.screenshare_iv_mic_wireless_talk;
    public static int screenshare_cl_mic_wireless_talk = R.id.screenshare_cl_mic_wireless_talk;
    public static int screenshare_ib_settings_wireless_talk = R.id.screenshare_ib_settings_wireless_talk;
    public static int screenshare_cb_wireless_talk_menu = R.id.screenshare_cb_wireless_talk_menu;
    public static int screenshare_ib_capture_wireless_talk = R.id.screenshare_ib_capture_wireless_talk;
    public static int screenshare_iv_photo_wireless_talk = R.id.screenshare_iv_photo_wireless_talk;
    public static int screenshare_ib_close_preview_wireless_talk = R.id.screenshare_ib_close_preview_wireless_talk;
    public static int screenshare_rl_talk_wireless_talk = R.id.screenshare_rl_talk_wireless_talk;
    public static int screenshare_cb_wireless_talk_cancel = R.id.screenshare_cb_wireless_talk_cancel;
    public static int previewImage = R.id.previewImage;
    public static int thumbnailList = R.id.thumbnailList;
    public static int loadingLayout = R.id.loadingLayout;
    public static int saveButton = R.id.saveButton;
    public static int deleteButton = R.id.deleteButton;
    public static int moreButton = R.id.moreButton;
    public static int thumbnailImage = R.id.thumbnailImage;
    public static int indexText = R.id.indexText;
    public static int lockIcon = R.id.lockIcon;
    public static int speakerIcon = R.id.speakerIcon;
    public static int connected_list = R.id.connected_list;
    public static int img_minimize = R.id.img_minimize;
    public static int img_pin = R.id.img_pin;
    public static int switch_speaker = R.id.switch_speaker;
    public static int switch_lock = R.id.switch_lock;
    public static int checkbox_split = R.id.checkbox_split;
    public static int text_split = R.id.text_split;
    public static int btn_collapse_1 = R.id.btn_collapse_1;
    public static int btn_collapse_2 = R.id.btn_collapse_2;
    public static int tvScreenSurface = R.id.tvScreenSurface;
    public static int menuToggle = R.id.menuToggle;
    public static int menuGroup = R.id.menuGroup;
    /**
     * defaultMode, secondMode and thirdMode are three independent IDs; nothing here ties them to
     * an order or to a mode value.
     */
    public static int defaultMode = R.id.defaultMode;
    public static int secondMode = R.id.secondMode;
    public static int thirdMode = R.id.thirdMode;
    public static int touchOverlay = R.id.touchOverlay;
    public static int exit = R.id.exit;
    public static int volumeUp = R.id.volumeUp;
    public static int volumeDown = R.id.volumeDown;
    public static int refresh = R.id.refresh;
    /**
     * screenshot is the last field, and a new view id added to a layout needs its own line here
     * before code can refer to it through this class.
     */
    public static int screenshot = R.id.screenshot;
}
