package com.dorderio.sktar.util;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * File and folder operations.
 */
public class FileUtil {

    public static boolean isExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean createFold(String path) {
        return new File(path).mkdirs();
    }

    /**
     * Creates an empty file, and its folder when missing.
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * Deletes a folder with all that it holds.
     */
    public static boolean deleteFold(String path) {
        File fold = new File(path);
        File[] files = fold.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFold(file.getPath());
                } else {
                    file.delete();
                }
            }
        }
        return fold.delete();
    }

    /**
     * Deletes each file or folder of the list.
     */
    public static void deleteFiles(List<String> paths) {
        for (String path : paths) {
            if (new File(path).isDirectory()) {
                deleteFold(path);
            } else {
                deleteFile(path);
            }
        }
    }

    /**
     * Tells the media scanner about images that were added to or deleted from the device; it
     * adds or drops their entries alike.
     *
     * @param isAdded true for added files, false for deleted ones
     */
    public static void notifyDCIM(Context context, List<String> paths, boolean isAdded) {
        MediaScannerConnection.scanFile(context, paths.toArray(new String[paths.size()]), null, null);
    }
}
