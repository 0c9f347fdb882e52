/*
 * Shows the snapshot history as a list through ImageListAdapter and owns deleteTreeMap, the
 * selection map the adapter also reads and writes. The snapshot list and list state come from
 * HistoryFragmentActivity; on activity creation and on each resume, entries whose image file is
 * missing are deleted from the database and removed from the list. Row taps toggle selection in
 * edit mode or open SnapshotHistoryDetailActivity otherwise, and deletion and resync run in
 * DeleteImageTask and SynchronizeImageTask, which receive the same list, map and adapter. One
 * dialog at a time is held in the dialog field, and each close path sets it back to null.
 * onCreateView creates the map and onActivityCreated the adapter, so the scroll listener and
 * refresh methods need both to have run.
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
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorderio.sktar.R;
import com.dorderio.sktar.application.AppApplication;
import com.dorderio.sktar.common.AppFileUtil;
import com.dorderio.sktar.dao.SnapshotDao;
import com.dorderio.sktar.entity.AroInfo;
import com.dorderio.sktar.entity.Snapshot;
import com.dorderio.sktar.history.detail.SnapshotHistoryDetailActivity;
import com.dorderio.sktar.history.entity.HistoryListState;
import com.dorderio.sktar.history.task.DeleteImageTask;
import com.dorderio.sktar.history.task.SynchronizeImageTask;
import com.dorderio.sktar.util.DialogUtil;
import com.dorderio.sktar.util.DisplayUtil;
import com.dorderio.sktar.util.FileUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class ImageListFragment extends ListFragment {

    /** アプリケーションのアクティビティコンテキスト */
    private HistoryFragmentActivity activity;

    /** 「キャッシュ画像履歴」に表示されるスクショのリスト */
    private ArrayList<Snapshot> snapshotList;

    /** 画像一覧表示状態のリスト */
    private HistoryListState historyListState;

    /** Adapter */
    private ImageListAdapter imageListAdapter;

    /** 削除ボタンが押下されたスクショのマップ  <filename, view> */
    private TreeMap<String, View> deleteTreeMap;

    /** Dialog */
    private Dialog dialog;

    /**
     * Used to send screen-name events when the view is created.
     */
    private AppApplication application;

    /** ListView */
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Taken here, before onActivityCreated, and reused by every later handler and dialog.
        activity = (HistoryFragmentActivity) this.getActivity();
        application = (AppApplication) activity.getApplication();

        // マップ初期化
        deleteTreeMap = new TreeMap<String, View>(new Comparator<String>() {

            // Orders keys in reverse string order: compare("b", "a") returns "a".compareTo("b"),
            // which is negative, so "b" comes first. A null or empty key compares equal to any
            // key, so the map treats it as the same key as whichever entry the tree search meets
            // first.
            @Override
            public int compare(String lhs, String rhs) {

                if (TextUtils.isEmpty(lhs)) {
                    return 0;
                }

                if (TextUtils.isEmpty(rhs)) {
                    return 0;
                }

                return rhs.compareTo(lhs);
            }
        });

        // 画面遷移のログ
        application.sendSceenName(getResources().getString(R.string.screen_name_screen_shot_list));

        View view = inflater.inflate(R.layout.image_fragment, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // アイドル状態
                        imageListAdapter.setScrolling(false);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        // スクロール状態
                        // 指でスクロール中
                        imageListAdapter.setScrolling(false);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        // スクロール状態
                        // 指を離してもスクロールしている状態
                        imageListAdapter.setScrolling(true);
                        break;
                }

                // Only a fling sets the flag, so touch scrolling still starts cover tasks;
                // rebinding on each state change makes the rows skipped during a fling start their
                // tasks once the fling ends.
                imageListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // 履歴リストの下部にスペースを設置
        View footer = new View(getActivity());
        // A blank 20dp footer adds space under the last row; it is added with no data object, so a
        // tap on it reaches onListItemClick with a null item.
        footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                            DisplayUtil.dip2px(activity, 20f)));
        listView.addFooterView(footer);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // スクリーンショットリスト
        snapshotList = activity.getSnapshotList();

        // 画像データベースと画像ファイルを同期する（ユーザーがデータ消したことへの対応）
        synchronizeSnapshotDB();

        // 画像一覧表示状態のリスト
        historyListState = activity.getHistoryListState();

        // AdapterにActivityと画像リストと画像削除MAPをセットする
        imageListAdapter = new ImageListAdapter();
        // The adapter gets the same list and map objects this fragment holds, so changes on either
        // side show up in both.
        imageListAdapter.setActivity(activity);
        imageListAdapter.setSnapshotList(snapshotList);
        imageListAdapter.setDeleteTreeMap(deleteTreeMap);
        imageListAdapter.setHistoryListState(historyListState);
        setListAdapter(imageListAdapter);
    }

    @Override
    public void onResume() {
        // Files may have been removed while the screen was away, so the list is pruned again,
        // redrawn, and the delete button is reset to match the surviving selection.
        super.onResume();

        // 画像データベースと画像ファイルを同期する（ユーザーがデータ消したことへの対応）
        synchronizeSnapshotDB();

        // 画像一覧を更新する
        refreshUI();

        // 画像削除ボタンの表示状態を更新する
        refreshDeleteBtn();
    }

    /**
     * 画像一覧アイテムクリックリスナー
     */
    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        super.onListItemClick(listView, v, position, id);

        // The item is read through the list's own adapter, which also covers the footer position;
        // the null check skips that case.
        final Snapshot snapshot = (Snapshot) listView.getAdapter().getItem(position);
        if (snapshot != null) {

            final String snapshotName = snapshot.fileName;
            String normalImagePath = AppFileUtil.getSnapshotPath(snapshotName);

            // スクリーンショットのシェアパスを取得出来なかった場合
            if (!FileUtil.isExists(normalImagePath)) {

                // A missing file is only dropped from the selection here; removal from the list
                // and the database waits for the dialog's SynchronizeImageTask.
                deleteTreeMap.remove(snapshotName);

                showImageFileNotExistsDialog();

            } else {

                // The mark views are taken from the tapped row, so they change at once without a
                // rebind, and the row view itself becomes the map value.
                final ImageView deleteFlagIV = (ImageView) v.findViewById(R.id.iv_delete_flag);
                final View coverMask = v.findViewById(R.id.image_cover_mask);

                if (historyListState.isEdit) {

                    if (deleteTreeMap.containsKey(snapshotName)) {
                        deleteFlagIV.setVisibility(View.GONE);
                        coverMask.setVisibility(View.GONE);
                        deleteTreeMap.remove(snapshotName);
                    } else {
                        deleteFlagIV.setVisibility(View.VISIBLE);
                        coverMask.setVisibility(View.VISIBLE);
                        deleteTreeMap.put(snapshotName, v);
                    }

                    // 選択した画像がある場合
                    if (!deleteTreeMap.isEmpty()) {
                        activity.setDeleteBtnEnable();// 削除を可能にする
                    } else {
                        activity.setDeleteBtnDisable();// 削除を出来ないようにする
                    }

                } else {

                    Intent intent = new Intent(activity, SnapshotHistoryDetailActivity.class);

                    intent.putExtra("SNAOSHOT_NAME", snapshot.fileName);

                    // Empty strings are sent when no ARO entry matches, and the aro_info extra is
                    // then omitted.
                    String aroLink = "";
                    String shareMessage = "";
                    String openMode = "";

                    final AroInfo aroInfo = getAroInfo(snapshot.aroId);
                    if (aroInfo != null) {
                        aroLink = aroInfo.linkAddress;
                        shareMessage = aroInfo.snsMessage;
                        openMode = aroInfo.openLinkMode;
                        intent.putExtra("aro_info", aroInfo);
                    }

                    intent.putExtra("ARO_LINK", aroLink);
                    intent.putExtra("SNS_MESSAGE", shareMessage);
                    intent.putExtra("OPEN_LINK_MODE", openMode);

                    // Request code 3 is what the activity's result handler receives when the
                    // detail screen returns.
                    getActivity().startActivityForResult(intent, 3);

                    // 画面のアニメーションを無しにする
                    getActivity().overridePendingTransition(0, 0);
                }
            }
        }
    }

    /**
     * 編集フラグを解除する
     */
    public void clearDeleteFlag() {

        // The null checks let the activity call this before onCreateView or onActivityCreated have
        // created the map or the adapter.
        if (deleteTreeMap != null) {
            deleteTreeMap.clear();
        }

        if (imageListAdapter != null) {
            imageListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 削除された画像をリストから削除する
     *
     * @param imageFileName
     *            画像ファイル名
     */
    public void deleteItem(String imageFileName) {
        // ArrayList.remove(Object) finds the entry through Snapshot.equals, so this probe carries
        // nothing but the file name for that comparison.
        Snapshot snapshot = new Snapshot();
        snapshot.fileName = imageFileName;
        snapshotList.remove(snapshot);
        imageListAdapter.notifyDataSetChanged();
    }

    public void showDeleteDialog() {

        // While a dialog is held, a second call does nothing; every close path sets the field back
        // to null so the next call can build a new one.
        if (dialog == null) {

            dialog = DialogUtil.createConfirmDialog(activity, null, getString(R.string.DELETE_LIST_ITEM_MESSAGE),
                    getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // バックグラウンドで削除の処理を行う
                            DeleteImageTask imageTask = new DeleteImageTask();
                            imageTask.setActivity(activity);
                            imageTask.setDeleteTreeMap(deleteTreeMap);
                            imageTask.setSnapshotList(snapshotList);
                            imageTask.setImageListAdapter(imageListAdapter);
                            imageTask.execute();

                            if (ImageListFragment.this.dialog != null) {
                                ImageListFragment.this.dialog.dismiss();
                                ImageListFragment.this.dialog = null;
                            }
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (ImageListFragment.this.dialog != null) {
                                ImageListFragment.this.dialog.dismiss();
                                ImageListFragment.this.dialog = null;
                            }
                        }
                    }, -1);

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                /**
                 * バックキーでダイアログを閉じる
                 */
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean ret = false;

                    // Back closes the dialog and clears the field, and returning true consumes the
                    // key so the dialog's default handling does not also run.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        if (ImageListFragment.this.dialog != null) {
                            ImageListFragment.this.dialog.dismiss();
                            ImageListFragment.this.dialog = null;
                        }

                        ret = true;

                    }

                    return ret;
                }
            });

            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        }
    }

    /**
     * 「画像が存在しない」ダイアログを表示する
     */
    private void showImageFileNotExistsDialog() {

        // Shares the dialog field with the delete confirmation, so nothing is shown while that
        // confirmation is open.
        if (dialog == null) {

            dialog = DialogUtil.createMessageDialog(activity, getString(R.string.IMAGE_DETAIL_ERROR_FILE_NOT_EXISTS_TITLE),
                                                    getString(R.string.IMAGE_DETAIL_ERROR_FILE_NOT_EXISTS_DESC),
                                                    getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // 画像データベースを同期する
                            SynchronizeImageTask imageTask = new SynchronizeImageTask();
                            imageTask.setSnapshotList(snapshotList);
                            imageTask.setActivity(activity);
                            imageTask.setImageListAdapter(imageListAdapter);
                            imageTask.execute();

                            if (ImageListFragment.this.dialog != null) {
                                ImageListFragment.this.dialog.dismiss();
                                ImageListFragment.this.dialog = null;
                            }
                        }
                    }, -1);

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                /**
                 * バックキーで画像データベースを同期し、ダイアログを閉じる
                 */
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean ret = false;

                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        // 画像データベースを同期する
                        SynchronizeImageTask imageTask = new SynchronizeImageTask();
                        imageTask.setSnapshotList(snapshotList);
                        imageTask.setActivity(activity);
                        imageTask.setImageListAdapter(imageListAdapter);
                        imageTask.execute();

                        if (ImageListFragment.this.dialog != null) {
                            ImageListFragment.this.dialog.dismiss();
                            ImageListFragment.this.dialog = null;
                        }

                        ret = true;

                    }

                    return ret;
                }
            });

            // Outside touches are disabled, leaving OK and Back, the two paths that resync, as the
            // ways to close it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * ARO IDに一致するARO情報を取得する
     *
     * @param aroId ARO ID
     * @return 一致するARO情報、無い場合はnull
     */
    private AroInfo getAroInfo(String aroId) {

        // Same lookup as the adapter's: the first entry whose aroId is equal, with two nulls
        // counted as equal; null when aroList is null or nothing matches.
        if (activity.aroList != null) {

            Iterator<AroInfo> iterator = activity.aroList.iterator();
            AroInfo aroInfo;

            while (iterator.hasNext()) {
                aroInfo = iterator.next();

                if (TextUtils.equals(aroInfo.aroId, aroId)) {
                    return aroInfo;
                }
            }

        }

        return null;
    }

    /**
     * 画像一覧を更新する
     */
    public void refreshUI() {
        // The guard lets the activity call this before onActivityCreated has built the adapter.
        if (imageListAdapter != null) {
            imageListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * <p>
     *  画像削除ボタンの表示状態を更新する
     * </p>
     */
    private void refreshDeleteBtn() {
        // 選択した画像がない場合
        if (deleteTreeMap.isEmpty()) {
            activity.setDeleteBtnDisable();// 削除を出来ないようにする
        } else {
            activity.setDeleteBtnEnable();// 削除を可能にする
        }
    }

    /**
     * 画像一覧のトップ位置までスクロールする
     */
    public void setImageListOnTop() {
        // listView is assigned in onCreateView, so this must not be called before the view exists.
        listView.setSelection(0);
    }

    /**
     * <p>画像データベースと画像ファイルを同期する（ユーザーがデータ消したことへの対応）</p>
     */
    private void synchronizeSnapshotDB() {

        // スクリーンショットが存在しない場合、スクリーンショットのリスト
        List<Snapshot> deleteSnapshotList = new ArrayList<Snapshot>();
        // Missing files are collected first and removed after the loop, since removing from
        // snapshotList inside the for-each would throw ConcurrentModificationException.
        String snapshotFullPath = null;

        for (Snapshot snapshot : snapshotList) {
            // スクリーンショットのファイル名
            String snapshotName = snapshot.fileName;
            snapshotFullPath = AppFileUtil.getSnapshotPath(snapshotName);

            // スクリーンショットのシェアパスを取得出来なかったの場合
            if (!FileUtil.isExists(snapshotFullPath)) {

                // 選択を解除する
                deleteSnapshotList.add(snapshot);
                // The selection entry goes too, so the delete button no longer counts a snapshot
                // that is about to vanish.
                deleteTreeMap.remove(snapshot.fileName);
            }
        }

        // The database is touched only when something is missing; the DAO delete and removeAll
        // receive the same collected list, and removeAll matches entries through Snapshot.equals.
        if (!deleteSnapshotList.isEmpty()) {
            // データベースから削除する
            SnapshotDao.getInstance(activity).delete(deleteSnapshotList);

            //画像リストから削除する
            snapshotList.removeAll(deleteSnapshotList);
        }
    }
}
