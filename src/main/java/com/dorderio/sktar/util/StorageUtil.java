package com.dorderio.sktar.util;

import android.os.Environment;
import android.os.StatFs;

/**
 * Storage checks.
 */
public class StorageUtil {

    /**
     * @return true when the device's storage has more than the given bytes free
     */
    public static boolean isSDCardEnough(long bytes) {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return statFs.getAvailableBytes() > bytes;
    }
}
