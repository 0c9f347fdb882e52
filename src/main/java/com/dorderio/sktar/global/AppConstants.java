package com.dorderio.sktar.global;

import android.os.Environment;

/**
 * The app's constants.
 */
public class AppConstants {

    /** The app's folder on the device's storage */
    private static final String APP_DIR = Environment.getExternalStorageDirectory().getPath() + "/sktar";

    /** Folder of the saved screenshots */
    public static final String SNAPSHOT_DIR = APP_DIR + "/snapshot";

    /** Folder of the contents' files, one sub folder for each ARO ID */
    public static final String ARO_DIR = APP_DIR + "/aro";

    /** aroType of an image content: the server's type "0", stored as "100" */
    public static final String ARO_TYPE_IMAGE = "100";

    /** aroType of a GIF content */
    public static final String ARO_TYPE_GIF = "4";
}
