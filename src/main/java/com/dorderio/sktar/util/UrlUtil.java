package com.dorderio.sktar.util;

import android.webkit.URLUtil;

/**
 * URL checks.
 */
public class UrlUtil {

    /**
     * @return true when the URL is an http or https address
     */
    public static boolean checkURL(String url) {
        return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url);
    }
}
