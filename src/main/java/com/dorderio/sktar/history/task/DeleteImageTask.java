/*
 * Deletes the selected image snapshots and then animates their rows out of the list. The caller
 * must call all four setters before execute. In the background the task builds, from the keys of
 * the delete map, a list of snapshot file paths and a list of bare Snapshot records. It deletes
 * the files, passes the paths to FileUtil.notifyDCIM, then removes the database rows. Back on the
 * UI thread it disables the delete button and collapses each row. Once the last collapse ends, it
 * refreshes the adapter.
 */
package com.dorderio.sktar.history.task;

import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.dorderio.sktar.common.AppFileUtil;
import com.dorderio.sktar.dao.SnapshotDao;
import com.dorderio.sktar.entity.Snapshot;
import com.dorderio.sktar.history.HistoryFragmentActivity;
import com.dorderio.sktar.history.ImageListAdapter;
import com.dorderio.sktar.history.ViewHolder;
import com.dorderio.sktar.util.FileUtil;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * To delete the selected image from the storage.
 */
public class DeleteImageTask extends AsyncTask<Void, Void, Void> {
    private ImageListAdapter imageListAdapter;
    private HistoryFragmentActivity activity;
    /**
     * Keys are snapshot file names, sorted by the TreeMap. Values are their row views. Entries are
     * removed one by one as each collapse finishes.
     */
    private TreeMap<String, View> deleteTreeMap;
    /**
     * The adapter's backing list. Each deleted entry is dropped from it only after its row has
     * collapsed.
     */
    private ArrayList<Snapshot> snapshotList;

    public void setDeleteTreeMap(TreeMap<String, View> deleteTreeMap) {
        this.deleteTreeMap = deleteTreeMap;
    }

    public void setActivity(HistoryFragmentActivity activity) {
        this.activity = activity;
    }

    public void setImageListAdapter(ImageListAdapter imageListAdapter) {
        this.imageListAdapter = imageListAdapter;
    }

    public void setSnapshotList(ArrayList<Snapshot> snapshotList) {
        this.snapshotList = snapshotList;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ArrayList<String> deleteFilePathList = new ArrayList<>();
        ArrayList<Snapshot> deleteSnapshotList = new ArrayList<>();
        String path;
        // Each key becomes both a Snapshot holding only its fileName, used for the database
        // delete, and a snapshot file path, used for the file delete.
        for (String key : deleteTreeMap.keySet()) {
            Snapshot snapshot = new Snapshot();
            snapshot.fileName = key;
            deleteSnapshotList.add(snapshot);

            // Adds the path of the snapshot file of the selected image.
            path = AppFileUtil.getSnapshotPath(key);
            deleteFilePathList.add(path);
        }

        // Deletes the snapshots about the selected image from the device.
        FileUtil.deleteFiles(deleteFilePathList);
        FileUtil.notifyDCIM(activity, deleteFilePathList, false);

        // Deletes the information about the selected image from database "snapshot".
        SnapshotDao.getInstance(activity).delete(deleteSnapshotList);

        return null;
    }

    @Override
    protected void onPostExecute(Void o) {
        super.onPostExecute(o);
        activity.setDeleteBtnDisable();
        // The collapse animation
        for (String key : deleteTreeMap.keySet()) {
            final View view = deleteTreeMap.get(key);
            collapseItem(key, view);
        }
    }

    private void collapseItem(final String id, final View view) {
        final int initialHeight = view.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    // The height shrinks linearly with animation progress: a 300 px row at
                    // interpolatedTime 0.5 is set to 300 - 150 = 150 px. At exactly 1 the row is
                    // hidden instead.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(200);
        a.setFillAfter(true);
        // The cleanup is delayed by the animation's duration, 200 ms, so the list data changes
        // only after the row has visibly collapsed.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewHolder holder = (ViewHolder) view.getTag();
                // Marks the recycled row so the adapter inflates a fresh view instead of reusing
                // the collapsed one.
                holder.needInflate = true;
                deleteTreeMap.remove(id);
                Snapshot snapshot = new Snapshot();
                snapshot.fileName = id;
                // The match relies on Snapshot's equals, because this is a new object that carries
                // only the file name.
                snapshotList.remove(snapshot);
                // The adapter is refreshed once, when the last pending row has finished, not once
                // per row.
                if (deleteTreeMap.isEmpty()) {
                    imageListAdapter.notifyDataSetChanged();
                }
            }
        }, a.getDuration());

        view.startAnimation(a);
    }
}
