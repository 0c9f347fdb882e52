/*
 * Converts dp to pixels for the screen's density.
 */
package com.dorderio.sktar.util;

import android.content.Context;

/**
 * Display unit conversions.
 */
public class DisplayUtil {

    public static int dip2px(Context context, float dipValue) {
        // Adding 0.5 rounds: 3dp at density 1.5 gives 5.
        return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
