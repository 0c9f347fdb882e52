package com.dorderio.sktar.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Surface;

/**
 * Facts about the device.
 */
public class DeviceUtil {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * @return 1 for a phone, 2 for a tablet (smallest width of 600dp or more)
     */
    public static int getDeviceType(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 2 : 1;
    }

    /**
     * @return the orientation sensor's reading, in degrees, while the device is held upright:
     *         0 when its natural orientation is portrait, 90 when it is landscape
     */
    public static int getPortraitDegree(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        boolean isLandscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        boolean isRotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        return isLandscape != isRotated ? 90 : 0;
    }
}
