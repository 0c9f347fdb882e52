package com.dorderio.sktar.application;

import android.app.Application;
import android.util.Log;

import com.dorderio.sktar.util.DeviceUtil;

/**
 * The app's application.
 */
public class AppApplication extends Application {

    /** 1 for a phone, else a tablet */
    public int deviceType;

    @Override
    public void onCreate() {
        super.onCreate();
        deviceType = DeviceUtil.getDeviceType(this);
    }

    /**
     * Records that a screen was shown. Stand-in: there is no analytics service here, so the name
     * is only logged.
     */
    public void sendSceenName(String screenName) {
        Log.i("Analytics", "screen: " + screenName);
    }
}
