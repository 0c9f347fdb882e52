package com.dorderio.sktar.entity;

import android.text.TextUtils;

/**
 * A saved screenshot: one row of the "snapshot" table.
 */
public class Snapshot {

    /** File name inside AppConstants.SNAPSHOT_DIR */
    public String fileName;

    /** ARO ID of the content the screenshot was taken on */
    public String aroId;

    /** Time the screenshot was taken */
    public String generateTime;

    /**
     * Two snapshots are the same when they name the same file, so a bare instance that carries
     * only fileName removes its entry from a list.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Snapshot && TextUtils.equals(fileName, ((Snapshot) o).fileName);
    }

    @Override
    public int hashCode() {
        return fileName == null ? 0 : fileName.hashCode();
    }
}
