/*
 * A plain holder filled by Gson from the box's app list. It has no setters, so its fields come
 * only from deserialization, and each one is null when absent from the JSON.
 */
package cn.synenia.jkf.controller.apk;

/**
 * One app of the box's list (the 0x400E JSON is an array of these). url ends in ":port" of the
 * box's icon server.
 */
public class AppInfo {
    private String name;
    private String packageName;
    private String url;

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getUrl() {
        return url;
    }
}
