/*
 * Draws each row of the history's contents list from the activity's contents: name, last play
 * time, cover and selection marks. A cover comes from BaseListAdapter's bitmap cache; until it is
 * there, the row shows a placeholder for its type, and at most one ContentCoverTask is started for
 * each ARO ID. setActivity and setDeleteTreeMap must be called before the adapter is attached,
 * since getCount and getView read both.
 */
package com.dorderio.sktar.history;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.sktar.R;
import com.dorderio.sktar.entity.AroInfo;
import com.dorderio.sktar.history.task.ContentCoverTask;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows the activity's contents list: a row for each viewed AR content.
 */
public class ContentsAdapter extends BaseListAdapter {

    private HistoryFragmentActivity activity;

    /** Selected rows <aroId, view> */
    private TreeMap<String, View> deleteTreeMap;

    /** Running cover tasks by ARO ID */
    private ConcurrentHashMap<String, ContentCoverTask> contentCoverTaskMap = new ConcurrentHashMap<String, ContentCoverTask>();

    /** ARO IDs whose cover task has been started, so that a cover that failed is not retried */
    private Set<String> coverStartedSet = new HashSet<String>();

    public void setActivity(HistoryFragmentActivity activity) {
        this.activity = activity;
    }

    public void setDeleteTreeMap(TreeMap<String, View> deleteTreeMap) {
        this.deleteTreeMap = deleteTreeMap;
    }

    @Override
    public int getCount() {
        return activity.contents.size();
    }

    @Override
    public AroInfo getItem(int position) {
        return activity.contents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as IDs, so an ID changes when the list shifts.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused unless its holder asks for a fresh inflate through
        // needInflate.
        if (convertView == null || ((ViewHolder) convertView.getTag()).needInflate) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.content_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.imageDateTV = (TextView) convertView.findViewById(R.id.tvDate);
            holder.imageNameTV = (TextView) convertView.findViewById(R.id.tvName);
            holder.coverIV = (ImageView) convertView.findViewById(R.id.iv_cover);
            holder.deleteFlagIV = (ImageView) convertView.findViewById(R.id.iv_delete_flag);
            holder.coverMask = convertView.findViewById(R.id.image_cover_mask);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        AroInfo aroInfo = getItem(position);
        String aroId = aroInfo.aroId;

        holder.imageNameTV.setText(aroInfo.aroName);
        holder.imageDateTV.setText(aroInfo.lastPlayTime);

        // The tag tells a finishing cover task whether the view still shows this content.
        holder.coverIV.setTag(aroId);
        Bitmap bitmap = getBitmap(aroId);
        if (bitmap != null) {
            // Clears the black background that a recycled view may keep from a sound placeholder.
            holder.coverIV.setBackgroundColor(Color.TRANSPARENT);
            holder.coverIV.setImageBitmap(bitmap);
        } else {
            loadDefaultCover(holder.coverIV, aroInfo);
            // containsKey skips an ID with a running task, and add returns false for any ID seen
            // before, so no second task is ever started for it here.
            if (!contentCoverTaskMap.containsKey(aroId) && coverStartedSet.add(aroId)) {
                ContentCoverTask contentCoverTask = new ContentCoverTask();
                // Because rows are recycled, this ImageView may show another content by the time
                // the task ends.
                contentCoverTask.coverIV = holder.coverIV;
                contentCoverTask.aroInfo = aroInfo;
                contentCoverTask.activity = activity;
                contentCoverTask.contentsAdapter = this;
                contentCoverTask.taskMap = contentCoverTaskMap;
                // Registered before execute so that a redraw in between sees the running task.
                contentCoverTaskMap.put(aroId, contentCoverTask);
                contentCoverTask.execute();
            }
        }

        // Marks are set on every bind, since a recycled view may still carry another row's marks.
        int selected = deleteTreeMap.containsKey(aroId) ? View.VISIBLE : View.GONE;
        holder.deleteFlagIV.setVisibility(selected);
        holder.coverMask.setVisibility(selected);
        return convertView;
    }

    /**
     * Shows the placeholder of the content's type: sound on black for type "5", else no image.
     */
    public void loadDefaultCover(ImageView coverIV, AroInfo aroInfo) {
        // TextUtils.equals treats a null aroType as no match, so that content gets the no-image
        // placeholder.
        if (TextUtils.equals(aroInfo.aroType, "5")) {
            coverIV.setBackgroundColor(Color.BLACK);
            coverIV.setImageResource(R.drawable.thumbnail_sound_transeparent2x);
        } else {
            coverIV.setBackgroundColor(Color.TRANSPARENT);
            coverIV.setImageResource(R.drawable.thumb_noimage);
        }
    }
}
