/*
 * Base for settings classes: wraps one private shared preferences file named settingInfo. It reads
 * with defaults of false, 0 or null for absent keys, and writes each value through its own editor.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

abstract class PreferenceStore {
    private SharedPreferences prefs;
    private String prefsName = "settingInfo";

    PreferenceStore(Context context) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    boolean readBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    int readInt(String key) {
        return prefs.getInt(key, 0);
    }

    String readString(String key) {
        return prefs.getString(key, null);
    }

    /**
     * apply() updates the in-memory values at once and saves to disk in the background.
     */
    void writeBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    void writeInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    void writeString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
