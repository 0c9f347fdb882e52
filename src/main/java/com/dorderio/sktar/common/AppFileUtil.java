package com.dorderio.sktar.common;

import android.net.Uri;

import com.dorderio.sktar.global.AppConstants;

/**
 * Paths of the app's files.
 */
public class AppFileUtil {

    public static String getSnapshotPath(String fileName) {
        return AppConstants.SNAPSHOT_DIR + "/" + fileName;
    }

    public static String getAroFoldPath(String aroId) {
        return AppConstants.ARO_DIR + "/" + aroId;
    }

    /**
     * @return the thumbnail's path in the content's folder, named from the URL's file name
     */
    public static String getThumnailPath(String aroId, String url) {
        return getAroFoldPath(aroId) + "/thumb_" + getFileName(url);
    }

    /**
     * @return the content file's path in the content's folder, named from the URL's file name
     */
    public static String getAroPath(String aroId, String url) {
        return getAroFoldPath(aroId) + "/aro_" + getFileName(url);
    }

    private static String getFileName(String url) {
        String name = url == null ? null : Uri.parse(url).getLastPathSegment();
        return name == null ? "" : name;
    }
}
