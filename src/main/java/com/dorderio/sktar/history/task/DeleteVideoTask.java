/*
 * Deletes the selected AR contents and then animates their rows out of the list. The caller sets
 * the delete map, the activity and the adapter before execute. The content list is not passed in:
 * it is read from the activity's contents field in the background. For each selected id the task
 * collects the thumbnail file and the AR folder. It deletes those paths, removes the AroDao rows
 * and sends the deleted list through PushInfo. On the UI thread it disables the delete button,
 * collapses each row and then calls InitApp.deleteFiles. The adapter is refreshed when the last
 * collapse finishes.
 */
package com.dorderio.sktar.history.task;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.dorderio.sktar.common.AppFileUtil;
import com.dorderio.sktar.dao.AroDao;
import com.dorderio.sktar.entity.AroInfo;
import com.dorderio.sktar.entity.PushInfo;
import com.dorderio.sktar.history.ContentsAdapter;
import com.dorderio.sktar.history.HistoryFragmentActivity;
import com.dorderio.sktar.history.ViewHolder;
import com.dorderio.sktar.scan.InitApp;
import com.dorderio.sktar.util.FileUtil;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * To delete the selected video from the storage.
 */

public class DeleteVideoTask extends AsyncTask<Void, Void, Void> {

    private ContentsAdapter videoListAdapter;
    private HistoryFragmentActivity activity;
    /**
     * Keys are aroIds and values are their row views. Entries are removed as each collapse ends.
     * When the map becomes empty, the adapter refresh is triggered.
     */
    private TreeMap<String, View> deleteTreeMap;
    /**
     * Set only in doInBackground from the activity's list. It is the same list the collapse
     * callbacks later remove items from.
     */
    private ArrayList<AroInfo> contents;

    public void setDeleteTreeMap(TreeMap<String, View> deleteTreeMap) {
        this.deleteTreeMap = deleteTreeMap;
    }

    public void setActivity(HistoryFragmentActivity activity) {
        this.activity = activity;
    }

    public void setVideoListAdapter(ContentsAdapter videoListAdapter) {
        this.videoListAdapter = videoListAdapter;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ArrayList<String> deleteFilePathList = new ArrayList<>();
        ArrayList<AroInfo> deleteAroInfoList = new ArrayList<>();
        contents = activity.contents;

        for (String id : deleteTreeMap.keySet()) {

            // Every content is scanned for every id. An aroId that appears twice in contents would
            // be added, and its paths listed, twice.
            for (AroInfo contentInfo : contents) {
                if (TextUtils.equals(contentInfo.aroId, id)) {
                    deleteAroInfoList.add(contentInfo);

                    // Adds path of the thumbnail icon
                    String thumbnailPath = AppFileUtil.getThumnailPath(id, contentInfo.thumbnailURL);
                    deleteFilePathList.add(thumbnailPath);

                    // Adds path of the AR resources
                    String aroFoldPath = AppFileUtil.getAroFoldPath(id);
                    // The whole resource folder of the content is queued for deletion as well as
                    // the thumbnail file.
                    deleteFilePathList.add(aroFoldPath);
                }
            }
        }

        // Deletes the AR resources about the selected video from the device.
        FileUtil.deleteFiles(deleteFilePathList);

        // Deletes the information about the selected video from database 'aro'.
        AroDao.getInstance(activity).delete(deleteAroInfoList);

        //Calls API to inform that some AR resources have been deleted.
        PushInfo pushInfo = new PushInfo(activity);
        // Called after the local delete, with the same AroInfo list that was removed from the
        // database.
        pushInfo.deleteAroRequest(deleteAroInfoList);

        return null;
    }

    @Override
    protected void onPostExecute(Void o) {
        super.onPostExecute(o);
        activity.setDeleteBtnDisable();

        // The collapse animation
        for (String id : deleteTreeMap.keySet()) {
            final View view = deleteTreeMap.get(id);
            collapseItem(id, view);
        }

        // Started right after the collapse animations are scheduled, so it runs before their
        // delayed cleanup callbacks.
        InitApp initApp = new InitApp();
        initApp.setActivity(activity);
        initApp.deleteFiles();
    }

    private void collapseItem(final String id, final View view) {
        final int initialHeight = view.getMeasuredHeight();

        Animation deleteAnim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    // Linear shrink: a 240 px row at interpolatedTime 0.25 gets 240 - 60 = 180 px.
                    // At exactly 1 it is set to GONE instead.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        deleteAnim.setDuration(200);
        deleteAnim.setFillAfter(true);
        // Runs 200 ms later on the UI thread, after the collapse, and so never during the
        // iteration in onPostExecute.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.needInflate = true;
                deleteTreeMap.remove(id);
                AroInfo aroInfo = new AroInfo();
                aroInfo.aroId = id;
                // The removal uses AroInfo's equals on a new object that carries only the aroId.
                contents.remove(aroInfo);
                // Only the last finished row refreshes the adapter, so the list redraws once.
                if (deleteTreeMap.isEmpty()) {
                    videoListAdapter.notifyDataSetChanged();
                }
            }
        }, deleteAnim.getDuration());

        view.startAnimation(deleteAnim);
    }
}
