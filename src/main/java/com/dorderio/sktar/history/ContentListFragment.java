/*
 * Lists the history's viewed contents and lets the user open or select them. Once the activity
 * exists, it builds a ContentsAdapter over the activity's contents and starts a GetAroInfoTask,
 * which onDestroy cancels. The TreeMap of selected rows is one object shared with the adapter,
 * which draws the marks from it, and with the DeleteVideoTask that the confirm dialog starts. Rows
 * are selected only while the shared HistoryListState is in edit mode; otherwise a click opens the
 * detail screen for the content's type.
 */
package com.dorderio.sktar.history;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dorderio.sktar.R;
import com.dorderio.sktar.entity.AroInfo;
import com.dorderio.sktar.global.AppConstants;
import com.dorderio.sktar.history.detail.GifHistoryDetailActivity;
import com.dorderio.sktar.history.detail.ImageHistoryDetailActivity;
import com.dorderio.sktar.history.entity.HistoryListState;
import com.dorderio.sktar.history.task.DeleteVideoTask;
import com.dorderio.sktar.history.task.GetAroInfoTask;
import com.dorderio.sktar.util.DialogUtil;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Shows the activity's contents list, synced with the server when it is created.
 */
public class ContentListFragment extends ListFragment {

    /** Request code of the detail screens */
    private static final int REQUEST_DETAIL = 4;

    /**
     * Set in onActivityCreated; the cast there throws unless the host is a
     * HistoryFragmentActivity.
     */
    private HistoryFragmentActivity activity;

    private HistoryListState historyListState;

    private ContentsAdapter contentsAdapter;

    /** Selected rows <aroId, view> */
    private TreeMap<String, View> deleteTreeMap = new TreeMap<String, View>();

    /**
     * Non-null while the confirm dialog is open; every way out of the dialog resets it, so a later
     * one can be shown.
     */
    private Dialog dialog;

    private ProgressBar progressBar;

    private View listMask;

    /**
     * Kept only so onDestroy can cancel it.
     */
    private GetAroInfoTask getAroInfoTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_fragment, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.content_progress);
        listMask = view.findViewById(R.id.content_list_mask);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (HistoryFragmentActivity) getActivity();
        historyListState = activity.getHistoryListState();

        contentsAdapter = new ContentsAdapter();
        contentsAdapter.setActivity(activity);
        // The same map object, not a copy, so selection changes made here show when the adapter
        // redraws.
        contentsAdapter.setDeleteTreeMap(deleteTreeMap);
        setListAdapter(contentsAdapter);

        // Syncs the stored contents with the server, then shows them through UpdateAroInfo.
        getAroInfoTask = new GetAroInfoTask();
        getAroInfoTask.setActivity(activity);
        getAroInfoTask.setVideoListFragment(this);
        getAroInfoTask.setProgressBar(progressBar);
        getAroInfoTask.setVideoListMask(listMask);
        getAroInfoTask.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getAroInfoTask != null) {
            getAroInfoTask.cancel(true);
        }
    }

    /**
     * Shows the contents.
     */
    public void UpdateAroInfo(ArrayList<AroInfo> aroList) {
        // Refilled in place; the adapter reads activity.contents on every getCount and getItem.
        activity.contents.clear();
        activity.contents.addAll(aroList);
        contentsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        super.onListItemClick(listView, v, position, id);
        AroInfo aroInfo = contentsAdapter.getItem(position);

        if (historyListState.isEdit) {
            int selected = View.VISIBLE;
            // remove returns the stored view when the row was selected, so one lookup both
            // deselects it and decides the marks' new visibility.
            if (deleteTreeMap.remove(aroInfo.aroId) != null) {
                selected = View.GONE;
            } else {
                deleteTreeMap.put(aroInfo.aroId, v);
            }
            // The clicked view's marks are set directly; rows redrawn later get the same state
            // from the adapter.
            v.findViewById(R.id.iv_delete_flag).setVisibility(selected);
            v.findViewById(R.id.image_cover_mask).setVisibility(selected);
            // The delete button is enabled exactly while something is selected.
            if (deleteTreeMap.isEmpty()) {
                activity.setDeleteBtnDisable();
            } else {
                activity.setDeleteBtnEnable();
            }
            return;
        }

        Intent intent;
        // Only GIF ("4") and image ("100") contents open a detail screen; any other type, null
        // included, is ignored.
        if (TextUtils.equals(aroInfo.aroType, AppConstants.ARO_TYPE_GIF)) {
            intent = new Intent(activity, GifHistoryDetailActivity.class);
        } else if (TextUtils.equals(aroInfo.aroType, AppConstants.ARO_TYPE_IMAGE)) {
            intent = new Intent(activity, ImageHistoryDetailActivity.class);
        } else {
            return;
        }
        intent.putExtra("aro_info", aroInfo);
        // Started from the activity, so the result reaches
        // HistoryFragmentActivity.onActivityResult, which handles codes 101 and 102.
        activity.startActivityForResult(intent, REQUEST_DETAIL);
        // Zero for both resources turns off the transition animation.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Clears the selection.
     */
    public void clearDeleteFlag() {
        deleteTreeMap.clear();
        // contentsAdapter is null before onActivityCreated; the redraw lets getView hide every
        // row's marks now that the map is empty.
        if (contentsAdapter != null) {
            contentsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks whether to delete the selected contents, and deletes them on yes.
     */
    public void showDeleteDialog() {
        // Ignores repeated delete taps while a dialog is already open.
        if (dialog != null) {
            return;
        }
        dialog = DialogUtil.createConfirmDialog(activity, null, getString(R.string.DELETE_LIST_ITEM_MESSAGE),
                getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        DeleteVideoTask videoTask = new DeleteVideoTask();
                        videoTask.setActivity(activity);
                        videoTask.setDeleteTreeMap(deleteTreeMap);
                        videoTask.setVideoListAdapter(contentsAdapter);
                        videoTask.execute();
                        dialog = null;
                    }
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog = null;
                    }
                }, -1);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back is handled here so that the field is reset along with the dismissal.
                    dialog.dismiss();
                    dialog = null;
                    return true;
                }
                return false;
            }
        });
        // A touch outside would close the dialog without clearing the field, which would block
        // every later dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
