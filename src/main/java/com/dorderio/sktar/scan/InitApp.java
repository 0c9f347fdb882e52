package com.dorderio.sktar.scan;

import android.app.Activity;

import com.dorderio.sktar.dao.AroDao;
import com.dorderio.sktar.entity.AroInfo;
import com.dorderio.sktar.global.AppConstants;
import com.dorderio.sktar.util.FileUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the app's files in step with its database.
 */
public class InitApp {

    private Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Deletes the content folders that no row of the "aro" table names.
     */
    public void deleteFiles() {
        File[] folds = new File(AppConstants.ARO_DIR).listFiles();
        if (folds == null) {
            return;
        }
        Set<String> aroIds = new HashSet<String>();
        for (AroInfo aroInfo : AroDao.getInstance(activity).queryAll()) {
            aroIds.add(aroInfo.aroId);
        }
        for (File fold : folds) {
            if (fold.isDirectory() && !aroIds.contains(fold.getName())) {
                FileUtil.deleteFold(fold.getPath());
            }
        }
    }
}
