/*
 * Holds the version record returned by the update server. Gson fills the private fields by
 * reflection from the JSON keys code, sha1, url and version, and nothing here changes them
 * afterwards.
 */
package cn.synenia.jkf.utils.update;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpdateInfo {
    @Expose @SerializedName("code") private  int code;
    @Expose @SerializedName("sha1") private  String sha1;
    @Expose @SerializedName("url") private  String url;
    @Expose @SerializedName("version") private  String version;

    public int getCode() {
        return code;
    }

    /**
     * Hex SHA-1 that ApkUpdater compares with the downloaded file; null or blank disables that
     * check.
     */
    public String getSha1() {
        return sha1;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "UpdateInfo{" +
                "code=" + code +
                ", sha1='" + sha1 + '\'' +
                ", version=" + version +
                ", url='" + url + '\'' +
                '}';
    }
}
