package com.dorderio.sktar.entity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings.
 */
public class SettingInfo {

    /** Preferences file of the settings */
    public static final String PREFERENCES = "setting";

    /** Key of the content database's language */
    public static final String KEY_DATA_BASE = "data_base";

    private final SharedPreferences preferences;

    public SettingInfo(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * @return the language of the content database, such as "ja" or "zh"
     */
    public String getDataBase() {
        return preferences.getString(KEY_DATA_BASE, "ja");
    }
}
