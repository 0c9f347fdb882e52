package com.dorderio.sktar.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.dorderio.sktar.util.JSONLoader;

import java.util.List;
import java.util.UUID;

/**
 * The server settings and the device's identity towards the server.
 */
public class PushInfo {

    /** Preferences file of the server settings */
    public static final String PREFERENCES = "push";

    /** Key of the server's base URL, which ends with "/" */
    public static final String KEY_PUSH_HOME_URL = "push_home_url";

    /** Key of the history filter: "history_remain", "history_not_remain" or anything for all */
    public static final String KEY_HISTORY_FILTER = "history_filter";

    private static final String KEY_DEVICE_ID = "device_id";

    private final Context context;
    private final SharedPreferences preferences;

    public PushInfo(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getPushHomeUrl() {
        return preferences.getString(KEY_PUSH_HOME_URL, "");
    }

    public String getHistoryFilter() {
        return preferences.getString(KEY_HISTORY_FILTER, "");
    }

    /**
     * @return the device's ID: ANDROID_ID, or an ID made once and kept when there is none
     */
    public synchronized String getDeviceID() {
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
            }
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Tells the server which contents were deleted from this device.
     *
     * @return true when the server answered
     */
    public boolean deleteAroRequest(List<AroInfo> aroInfoList) {
        if (aroInfoList.isEmpty()) {
            return false;
        }
        StringBuilder aroIds = new StringBuilder();
        for (AroInfo aroInfo : aroInfoList) {
            aroIds.append(aroInfo.aroId).append(",");
        }
        aroIds.deleteCharAt(aroIds.length() - 1);
        StringBuilder sb = new StringBuilder();
        sb.append(getPushHomeUrl());
        sb.append("deleteARO?accessKey=" + "YOUR_ACCESS_KEY");
        sb.append("&delete_aro_id=" + aroIds);
        sb.append("&deviceId=" + getDeviceID());
        sb.append("&app=" + "ar2").append("&");
        sb.append("version=" + "810");
        return new JSONLoader().getJsonString(sb.toString()) != null;
    }
}
