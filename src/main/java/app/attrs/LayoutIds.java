/*
 * Gathers IDs as public static ints, first as literal numbers written in the source, then as
 * layout IDs copied from R.layout when the class initializes. The literals fall into lettered
 * fields layoutIdA to layoutIdX and numbered fields layoutId1 to layoutId26. The numbered fields
 * are declared second but hold the smaller values, and no two literals repeat. None of the fields
 * is final, so none can be a switch case label, and an assignment to one is seen by every later
 * reader.
 */
package app.attrs;

import cn.synenia.jkf.screenshare.phone.R;

public abstract class LayoutIds {
    /**
     * layoutIdA follows layoutId26 in value (2131492935, then 2131492936), but the letters are not
     * one apart throughout: layoutIdD is 2131492940, two above layoutIdC at 2131492938.
     */
    public static int layoutIdA = 2131492936;
    public static int layoutIdB = 2131492937;
    public static int layoutIdC = 2131492938;
    public static int layoutIdD = 2131492940;
    public static int layoutIdE = 2131492941;
    public static int layoutIdF = 2131492942;
    public static int layoutIdG = 2131492943;
    public static int layoutIdH = 2131492944;
    /**
     * layoutIdI jumps to 2131492951, and layoutIdJ jumps again to 2131493034; from J to W the 14
     * fields rise by one each, up to 2131493047.
     */
    public static int layoutIdI = 2131492951;
    public static int layoutIdJ = 2131493034;
    public static int layoutIdK = 2131493035;
    public static int layoutIdL = 2131493036;
    public static int layoutIdM = 2131493037;
    public static int layoutIdN = 2131493038;
    public static int layoutIdO = 2131493039;
    public static int layoutIdP = 2131493040;
    public static int layoutIdQ = 2131493041;
    public static int layoutIdR = 2131493042;
    public static int layoutIdS = 2131493043;
    public static int layoutIdT = 2131493044;
    public static int layoutIdU = 2131493045;
    public static int layoutIdV = 2131493046;
    public static int layoutIdW = 2131493047;
    /**
     * layoutIdX breaks that run at 2131493059.
     */
    public static int layoutIdX = 2131493059;
    /**
     * layoutId1 to layoutId20 run one apart from 2131492892 to 2131492911.
     */
    public static int layoutId1 = 2131492892;
    public static int layoutId2 = 2131492893;
    public static int layoutId3 = 2131492894;
    public static int layoutId4 = 2131492895;
    public static int layoutId5 = 2131492896;
    public static int layoutId6 = 2131492897;
    public static int layoutId7 = 2131492898;
    public static int layoutId8 = 2131492899;
    public static int layoutId9 = 2131492900;
    public static int layoutId10 = 2131492901;
    public static int layoutId11 = 2131492902;
    public static int layoutId12 = 2131492903;
    public static int layoutId13 = 2131492904;
    public static int layoutId14 = 2131492905;
    public static int layoutId15 = 2131492906;
    public static int layoutId16 = 2131492907;
    public static int layoutId17 = 2131492908;
    public static int layoutId18 = 2131492909;
    public static int layoutId19 = 2131492910;
    public static int layoutId20 = 2131492911;
    /**
     * layoutId21 restarts at 2131492930, and layoutId21 to layoutId26 are one apart up to
     * 2131492935.
     */
    public static int layoutId21 = 2131492930;
    public static int layoutId22 = 2131492931;
    public static int layoutId23 = 2131492932;
    public static int layoutId24 = 2131492933;
    public static int layoutId25 = 2131492934;
    public static int layoutId26 = 2131492935;
    /**
     * From here each field reads R.layout. Several names differ in style from the resource they
     * read (dialogInvitation reads R.layout.dialog_invitation), so search by the R name when
     * tracing a layout.
     */
    public static int dialogInvitation = R.layout.dialog_invitation;
    public static int dialogProgress = R.layout.dialog_progress;
    public static int dialogSelectDevice = R.layout.dialog_select_device;
    public static int dialogTip = R.layout.dialog_tip;
    public static int itemDevice = R.layout.item_device;
    public static int edit_dialog = R.layout.edit_dialog;
    public static int dialogFileShareTip = R.layout.dialog_file_share_tip;
    /**
     * activityPlay and activityPlayLandscape are two separate layout IDs, as are the two
     * controller layouts below; nothing here picks one per orientation, so that choice falls to
     * the caller.
     */
    public static int activityPlay = R.layout.activity_play;
    public static int activityPlayLandscape = R.layout.activity_play_landscape;
    public static int activityVideo = R.layout.activity_video;
    public static int activityVideoWithAudio = R.layout.activity_video_with_audio;
    public static int activity_audio = R.layout.activity_audio;
    public static int activity_file = R.layout.activity_file;
    public static int activity_photo = R.layout.activity_photo;
    public static int dialogPhotoFolder = R.layout.dialog_photo_folder;
    public static int itemAudioList = R.layout.item_audio_list;
    public static int itemFileList = R.layout.item_file_list;
    public static int itemPhotoChart = R.layout.item_photo_chart;
    public static int itemPhotoFolder = R.layout.item_photo_folder;
    public static int itemPhotoList = R.layout.item_photo_list;
    public static int itemVideoChart = R.layout.item_video_chart;
    public static int itemVideoChartTime = R.layout.item_video_chart_time;
    public static int activityController = R.layout.activity_controller;
    public static int activityControllerLandscape = R.layout.activity_controller_landscape;
    public static int activityRemoteInput = R.layout.activity_remote_input;
    public static int dialogMouseSensitivity = R.layout.dialog_mouse_sensitivity;
    public static int fragmentAirMouse = R.layout.fragment_air_mouse;
    public static int fragmentMouse = R.layout.fragment_mouse;
    public static int fragmentPressKey = R.layout.fragment_press_key;
    public static int fragmentTouch = R.layout.fragment_touch;
    public static int fragmentApplication = R.layout.fragment_application;
    public static int itemApp = R.layout.item_app;
    public static int activitySetting = R.layout.activity_setting;
    public static int itemSettingInfo = R.layout.item_setting_info;
    public static int itemSettingSwitch = R.layout.item_setting_switch;
    public static int activityCopyright = R.layout.activity_copyright;
    public static int dialogUpdate = R.layout.dialog_update;
    public static int homeItemButton = R.layout.home_item_button;
    public static int itemVideoList = R.layout.item_video_list;
    /**
     * screenshare_activity_wireless_talk keeps the resource's own name as the field name, like
     * edit_dialog and the activity_ fields above, unlike the camel-case fields around it.
     */
    public static int screenshare_activity_wireless_talk = R.layout.screenshare_activity_wireless_talk;
    public static int activityScreenshot = R.layout.activity_screenshot;
    public static int itemScreenshot = R.layout.item_screenshot;
    public static int connected_user_recycler_layout_item = R.layout.connected_user_recycler_layout_item;
    public static int layout_float_panel = R.layout.layout_float_panel;
    public static int activityTvScreen = R.layout.activity_tv_screen;
}
