package com.dorderio.sktar.util;

import android.net.Uri;

/**
 * Text for display.
 */
public class TextUtil {

    /**
     * @return the link as it is shown: its escaped characters decoded
     */
    public static String encode(String link) {
        return Uri.decode(link);
    }
}
