/*
 * Stores the app's user settings as typed getters and setters over one shared preferences file,
 * reached through a single process-wide instance. Several getters supply a fallback when a key is
 * absent, and the last update info is kept as a JSON string converted with Gson.
 */
package app.settings;

import app.utils.AppUtils;

import android.content.Context;

import cn.synenia.jkf.utils.update.UpdateInfo;

import com.google.gson.Gson;

public class AppSettings extends PreferenceStore {
    private String deviceNameKey = "deviceName";
    private String mouseSensitivityKey = "mouseSensitivity";
    private String fileShareNotRemindKey = "isFileShareNotRemind";
    private String lastVersionInfoKey = "lastVersionInfo";

    private AppSettings(Context context) {
        super(context);
    }

    private static volatile AppSettings instance = null;

    /**
     * Double-checked locking on the volatile field creates the instance once. The application
     * context is kept, so no activity is held, and contexts passed on later calls are ignored.
     */
    public static AppSettings getInstance(Context context) {
        if (null == instance) {
            synchronized (AppSettings.class) {
                if (null == instance) {
                    instance = new AppSettings(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /** 扬声器模式 */
    public void setSpeaker(boolean isSpeaker) {
        writeBoolean("isSpeaker", isSpeaker);
    }

    /**
     * 是否手动接收邀请
     */
    public boolean isAcceptInvitationManually() {
        // Reads false when the key was never written.
        return readBoolean("acceptInvitationManually");
    }

    public void setAcceptInvitationManually(boolean manually) {
        this.writeBoolean("acceptInvitationManually", manually);
    }

    public boolean isWirelessTalk() {
        return readBoolean("wirelessTalk");
    }

    public void setWirelessTalk(boolean wirelessTalk) {
        this.writeBoolean("wirelessTalk", wirelessTalk);
    }

    public boolean isWirelessPhotograph() {
        return readBoolean("wirelessPhotograph");
    }

    public void setWirelessPhotograph(boolean wirelessPhotograph) {
        this.writeBoolean("wirelessPhotograph", wirelessPhotograph);
    }

    public boolean isMirrorSplitType() {
        return readBoolean("mirrorSplitType");
    }

    public void setMirrorSplitType(boolean mirrorSplitType) {
        this.writeBoolean("mirrorSplitType", mirrorSplitType);
    }

    /**
     * A never-set name falls back to the device name from AppUtils, and that fallback is not
     * written back.
     */
    public String getDeviceName() {
        String deviceName = readString(deviceNameKey);
        if (deviceName == null)
            return AppUtils.getDeviceName();
        else
            return deviceName;
    }

    public void setDeviceName(String deviceName) {
        writeString(deviceNameKey, deviceName);
    }

    /**
     * Defaults to the starter type when nothing is stored.
     */
    public String getVersionType() {
        String versionType = readString("kshare_version_type");
        if (versionType == null) {
            versionType = "kshare_Starter";
        }
        return versionType;
    }

    /**
     * A null argument stores the co-screener type instead, so isCoScreenerType returns true
     * afterwards.
     */
    public void setVersionType(String versionType) {
        if (versionType == null) {
            versionType = "kshare_co_screeener";
        }
        writeString("kshare_version_type", versionType);
    }

    /**
     * Returns 0 when no sensitivity has been saved.
     */
    public int getMouseSensitivity() {
        return readInt(mouseSensitivityKey);
    }

    public void setMouseSensitivity(int sensitivity) {
        writeInt(mouseSensitivityKey, sensitivity);
    }

    /**
     * Compares against the same value setVersionType stores for a null argument. getVersionType
     * never returns null, so equals cannot throw here.
     */
    public boolean isCoScreenerType() {
        return getVersionType().equals("kshare_co_screeener");
    }

    public boolean isFileShareNotRemind() {
        return readBoolean(fileShareNotRemindKey);
    }

    public void setFileShareNotRemind(boolean notRemind) {
        writeBoolean(fileShareNotRemindKey, notRemind);
    }

    /**
     * Returns null when nothing was saved. Passing null to setLastVersionInfo stores the JSON text
     * null, which Gson reads back as null too.
     */
    public UpdateInfo getLastVersionInfo() {
        String lastVersionInfoJson = readString(lastVersionInfoKey);
        if (lastVersionInfoJson != null) {
            Gson gson = new Gson();
            return gson.fromJson(lastVersionInfoJson, UpdateInfo.class);
        }
        return null;
    }

    public void setLastVersionInfo(UpdateInfo info) {
        Gson gson = new Gson();
        writeString(lastVersionInfoKey, gson.toJson(info));
    }
}
