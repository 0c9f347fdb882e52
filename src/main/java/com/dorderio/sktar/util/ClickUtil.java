package com.dorderio.sktar.util;

import android.os.SystemClock;

/**
 * Drops repeated taps.
 */
public class ClickUtil {

    private static final long INTERVAL = 500;

    private static long lastClickTime = -INTERVAL;

    /**
     * @return true when the last tap was less than half a second ago
     */
    public static synchronized boolean isFastDoubleClick() {
        long time = SystemClock.elapsedRealtime();
        boolean isFast = time - lastClickTime < INTERVAL;
        lastClickTime = time;
        return isFast;
    }
}
