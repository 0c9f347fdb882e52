/*
 * Backs a ListView of saved snapshots: each row shows the creation time, file name, a cover
 * thumbnail, a selection mark and an optional related link. getView reuses rows through a
 * ViewHolder kept in the view tag and fills them from snapshotList and the activity's aroList. For
 * a cover not yet available it starts an ImageCoverTask, unless the list is flinging, and
 * registers the task in imageCoverTaskMap by file name so the same file is not loaded twice.
 * setActivity, setSnapshotList, setDeleteTreeMap and setHistoryListState must all be called before
 * the list is drawn, because getCount, getView and the click handlers dereference them. The list
 * and the selection map are the same objects the owning fragment holds, so removals and selections
 * made here are visible there.
 */
package com.dorderio.sktar.history;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.sktar.R;
import com.dorderio.sktar.application.AppApplication;
import com.dorderio.sktar.common.AppFileUtil;
import com.dorderio.sktar.entity.AroInfo;
import com.dorderio.sktar.entity.Snapshot;
import com.dorderio.sktar.history.entity.HistoryListState;
import com.dorderio.sktar.history.task.ImageCoverTask;
import com.dorderio.sktar.util.DialogUtil;
import com.dorderio.sktar.util.FileUtil;
import com.dorderio.sktar.util.ShareUtil;
import com.dorderio.sktar.util.StatiaUtil;
import com.dorderio.sktar.util.TextUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * (外部)アプリキャッシュ 内の 画像一覧を 表示する Adapter のクラス
 * </p>
 */
public class ImageListAdapter extends BaseListAdapter {

    /** 画像一覧表示状態のリスト */
    private HistoryListState historyListState;

    /** 画像カバー作成タスク一覧 */
    private ConcurrentHashMap<String, ImageCoverTask> imageCoverTaskMap = new ConcurrentHashMap<String, ImageCoverTask>();

    /** アプリケーションのアクティビティコンテキスト */
    private HistoryFragmentActivity activity;

    /** 削除ボタンが押下されたスクショのマップ  <filename, view> */
    private TreeMap<String, View> deleteTreeMap;

    /** 「キャッシュ画像履歴」に表示されるスクショのリスト */
    private ArrayList<Snapshot> snapshotList;

    /** リストアイテムのスクロールフラグ */
    private boolean isScrolling;

    /**
     * 画像一覧表示状態のリストをセットする
     *
     * @param historyListState 画像一覧表示状態のリスト
     */
    public void setHistoryListState(HistoryListState historyListState) {
        // Click handlers read isEdit from this object on every tap to choose between selection and
        // browse behaviour, and read and set its isShare flag to block a second share launch.
        this.historyListState = historyListState;
    }

    /**
     * The activity is used to inflate rows, configure cover tasks, look up aroList, show dialogs
     * and enable or disable the delete button, so it has to be set before the first getView.
     */
    public void setActivity(HistoryFragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * 「キャッシュ画像履歴」に表示するスクショのリストをセットする
     *
     * @param snapshotList 「キャッシュ画像履歴」に表示するスクショのリスト
     */
    public void setSnapshotList(ArrayList<Snapshot> snapshotList) {
        // The list is kept by reference: a snapshot removed here because its file is missing
        // disappears from the caller's list too, and each ImageCoverTask receives this same list.
        this.snapshotList = snapshotList;
    }

    /**
     * 画像キャッシュ削除マップをセットする
     *
     * @param deleteTreeMap 画像キャッシュ削除マップ
     */
    public void setDeleteTreeMap(TreeMap<String, View> deleteTreeMap) {
        // Keys are file names of selected rows and values are row views; getView checks it on
        // every bind, so recycled rows show the mark only for snapshots that are actually
        // selected.
        this.deleteTreeMap = deleteTreeMap;
    }

    /**
     * リストアイテムのスクロールフラグをセットする
     *
     * @param isScrolling リストアイテムのスクロールフラグ
     */
    public void setScrolling(boolean isScrolling) {
        // While true, getView shows the default cover instead of starting new cover tasks, so a
        // fling does not queue a task for every row that passes by.
        this.isScrolling = isScrolling;
    }

    @Override
    public int getCount() {
        // The count is read straight from the shared list, so a removal made elsewhere shows up at
        // the next notifyDataSetChanged.
        return this.snapshotList.size();
    }

    @Override
    public Snapshot getItem(int position) {
        return this.snapshotList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id moves to a different snapshot after a removal.
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        // Final so that the click listeners created below capture the row they were bound with.
        final View cView;

        // A recycled view is reused as is unless its holder carries needInflate, in which case a
        // fresh row is inflated; setViewHolder stores false, so rows built here are reusable.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.image_item, parent, false);
            setViewHolder(convertView);
            cView = convertView;
        } else {
            ViewHolder tempViewHolder = (ViewHolder) convertView.getTag();
            if (tempViewHolder.needInflate) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.image_item, parent, false);
                setViewHolder(convertView);
                cView = convertView;
            } else {
                cView = convertView;
            }
        }

        ViewHolder holder = (ViewHolder) cView.getTag();

        final Snapshot snapshot = getItem(pos);

        // スクリーンショットが取れなかった場合は何もしない
        if (snapshot == null) {
            return null;
        }

        // ARO情報
        final AroInfo aroInfo = getAroInfo(snapshot.aroId);

        // スクリーンショットファイル名
        final String fileName = snapshot.fileName;

        // スクリーンショット作成時間
        holder.imageDateTV.setText(snapshot.generateTime);

        // スクリーンショットファイル名
        holder.imageNameTV.setText(fileName);

        // Tagging the cover with the file name records which snapshot this possibly recycled
        // ImageView currently stands for.
        holder.coverIV.setTag(fileName);

        // Bitmapキャシュから画像データを取得する
        Bitmap bitmap = getBitmap(fileName);

        // キャシュにデータがある場合
        if (bitmap != null) {
            holder.coverIV.setImageBitmap(bitmap);
        } else {
            // Bitmapキャシュにデータがなく、且つ画像作成タスクからのデータが無い場場合
            if (!imageCoverTaskMap.containsKey(fileName)) {

                // 画像カバーにデフォルト画像をセットする
                loadDefaultCover(holder.coverIV);

                // While flinging the row keeps the default cover; the fragment calls
                // notifyDataSetChanged on every scroll state change, so when the fling ends a new
                // getView starts the task.
                if (!isScrolling) {
                    // The task is given the same map it is registered in, plus the cover view, the
                    // shared list, the activity and this adapter.
                    ImageCoverTask imageCoverTask = new ImageCoverTask();
                    imageCoverTask.setSnapshot(snapshot);
                    imageCoverTask.setCoverIV(holder.coverIV);
                    imageCoverTask.setTaskMap(imageCoverTaskMap);
                    imageCoverTask.setContext(activity);
                    imageCoverTask.setSnapshotList(snapshotList);
                    imageCoverTask.setImageListAdapter(this);

                    // タスクリストを追加
                    imageCoverTaskMap.put(fileName, imageCoverTask);
                    // The map entry is made before execute, so another getView for the same file
                    // in the meantime sees the key and starts no second task.
                    imageCoverTask.execute();
                }
            }
        }

        // スクリーンショットの削除フラグ
        final ImageView deleteFlagIV = holder.deleteFlagIV;
        final View coverMask = holder.coverMask;

        // Visibility is set in both branches because the row may be recycled from a snapshot whose
        // selection state differs.
        if (deleteTreeMap.containsKey(fileName)) {
            deleteFlagIV.setVisibility(View.VISIBLE);
            coverMask.setVisibility(View.VISIBLE);
        } else {
            deleteFlagIV.setVisibility(View.GONE);
            coverMask.setVisibility(View.GONE);
        }

        // クリックイベントの設定
        holder.shareBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Edit mode is read when the tap happens, not when the row is bound, so switching
                // modes takes effect without rebinding.
                if (historyListState.isEdit) {
                    onShareBtnClickedInEditMode(fileName, cView, deleteFlagIV, coverMask);
                } else {
                    String shareMessage = "";
                    if (aroInfo != null) {
                        shareMessage = aroInfo.snsMessage;
                    }
                    onShareBtnClickedInBrowseMode(fileName, shareMessage);
                }
            }
        });

        // 関連リンクタイトル
        TextView linkContentTV = holder.linkContentTV;
        TextView linkTitleTV = holder.linkTitleTV;
        String linkAddress = "";
        if (aroInfo != null) {
            linkAddress = aroInfo.linkAddress;
        }

        if (!TextUtils.isEmpty(linkAddress)) {// リンクアドレスが空でない場合

            if (linkTitleTV != null) {
                linkTitleTV.setText(R.string.related_link);
                linkTitleTV.setVisibility(View.VISIBLE);
            }
            if (linkContentTV != null) {
                linkContentTV.setVisibility(View.VISIBLE);
                // The encoded form is only displayed; the link listener reads aroInfo.linkAddress
                // again when tapped.
                linkAddress = TextUtil.encode(linkAddress);
                linkContentTV.setText(linkAddress);
                setLinkOnClickListener(linkContentTV, aroInfo, snapshot, cView, deleteFlagIV, coverMask);// 関連URLイベントの設定
            }

        } else {// リンクアドレスが空の場合

            if (linkTitleTV != null) {
                linkTitleTV.setText("");
                // INVISIBLE rather than GONE keeps the row height the same whether or not a link
                // exists.
                linkTitleTV.setVisibility(View.INVISIBLE);
            }
            if (linkContentTV != null) {
                linkContentTV.setText("");
                linkContentTV.setVisibility(View.INVISIBLE);
                // A listener is still attached for an empty link so that a tap in this area
                // toggles selection in edit mode.
                setLinkOnClickListener(linkContentTV, aroInfo, snapshot, cView, deleteFlagIV, coverMask);// 関連URLイベントの設定
            }

        }

        return cView;
    }

    @SuppressWarnings("unchecked")
    private void setViewHolder(View view) {

        // Each child is looked up once and stored in the tag, so binding a recycled row needs no
        // further findViewById calls.
        ViewHolder holder = new ViewHolder();

        holder.imageDateTV = (TextView) view.findViewById(R.id.tvDate);
        holder.imageNameTV = (TextView) view.findViewById(R.id.tvName);
        holder.shareBtn = (Button) view.findViewById(R.id.image_share_button);
        holder.coverIV = (ImageView) view.findViewById(R.id.iv_cover);
        holder.deleteFlagIV = (ImageView) view.findViewById(R.id.iv_delete_flag);
        holder.linkTitleTV = (TextView) view.findViewById(R.id.tv_link_title);
        holder.linkContentTV = (TextView) view.findViewById(R.id.tv_link_content);
        holder.coverMask = view.findViewById(R.id.image_cover_mask);
        holder.needInflate = false;
        view.setTag(holder);
    }

    /**
     * <p>
     * 画像カバー画像にデフォルト画像をセットする
     * </p>
     *
     * @param coverIV
     *
     *            画像カバー
     */
    private void loadDefaultCover(ImageView coverIV) {

        // アプリケーション
        AppApplication appApp = (AppApplication) activity.getApplication();

        if (appApp.deviceType != 1) {

            coverIV.setImageResource(R.drawable.thumb_noimage);

        } else {

            coverIV.setImageResource(R.drawable.thumb_noimage);

        }
    }

    /**
     * 編集モード時、シェアボタンがクリックされた場合
     *
     * @param fileName
     *            スクリーンショットのファイル名
     * @param listItemView
     *            表示Viewのアイテム
     * @param deleteFlagIV
     *            スクリーンショット選択するとき表示するフラグ
     * @param coverMask
     *            選択された画像のマスク
     */
    private void onShareBtnClickedInEditMode(String fileName, View listItemView, ImageView deleteFlagIV, View coverMask) {

        // When the image file is gone, the matching snapshot is dropped from the list and a dialog
        // is shown; the list is redrawn only after the dialog's OK button calls refreshList.
        String normalImagePath = AppFileUtil.getSnapshotPath(fileName);

        // スクリーンショットのシェアパスを取得出来なかった場合
        if (!FileUtil.isExists(normalImagePath)) {

            Snapshot deleteSnapshot;
            String fileNameTemp;
            Iterator<Snapshot> iterator = snapshotList.iterator();

            while (iterator.hasNext()) {

                deleteSnapshot = iterator.next();
                fileNameTemp = deleteSnapshot.fileName;

                // Matching is by substring: with fileName "a.jpg", an entry named "xa.jpg" also
                // matches, and the first hit in list order is the one removed.
                if (fileNameTemp.contains(fileName)) {
                    // The break right after the removal matters: advancing this iterator after a
                    // list removal would throw ConcurrentModificationException.
                    snapshotList.remove(deleteSnapshot);
                    showImageFileNotExistsDialog();
                    break;
                }
            }

        } else {

            // Each tap flips the selection, storing the row view under the file name when it is
            // selected.
            if (deleteTreeMap.containsKey(fileName)) {// 選択を解除する場合
                deleteTreeMap.remove(fileName);
                deleteFlagIV.setVisibility(View.GONE);
                coverMask.setVisibility(View.GONE);
            } else {// 選択する場合
                deleteTreeMap.put(fileName, listItemView);
                deleteFlagIV.setVisibility(View.VISIBLE);
                coverMask.setVisibility(View.VISIBLE);
            }
        }

        // 選択した画像がある場合
        if (!deleteTreeMap.isEmpty()) {
            // The delete button is updated after every tap, including the missing-file path, where
            // the map itself is left unchanged.
            activity.setDeleteBtnEnable();// 削除を可能にする
        } else {
            activity.setDeleteBtnDisable();// 削除を出来ないようにする
        }
    }

    /**
     * 通常モード時、シェアボタンがクリックされた場合
     *
     * @param fileName
     *            スクリーンショットのファイル名
     * @param shareMessage
     *            シェアメッセージ
     */
    private void onShareBtnClickedInBrowseMode(String fileName, String shareMessage) {

        // シェアアクティビティが開いている場合
        if (historyListState.isShare) {
            // Blocks repeated taps from opening several share screens; this class sets the flag
            // but does not clear it.
            return;
        }

        // Set before the file check, so it is already true when the missing-file path runs.
        historyListState.isShare = true;
        String normalImagePath = AppFileUtil.getSnapshotPath(fileName);
        if (TextUtils.isEmpty(shareMessage)) {
            shareMessage = "";
        }

        if (!FileUtil.isExists(normalImagePath)) {

            // スクリーンショットのシェアパスを取得出来なかった場合

            Snapshot deleteSnapshot;
            String fileNameTemp;
            Iterator<Snapshot> iterator = snapshotList.iterator();

            while (iterator.hasNext()) {

                deleteSnapshot = iterator.next();
                fileNameTemp = deleteSnapshot.fileName;

                if (fileNameTemp.contains(fileName)) {
                    snapshotList.remove(deleteSnapshot);
                    showImageFileNotExistsDialog();
                    break;
                }
            }

        } else {
            AppApplication app = (AppApplication) activity.getApplication();
            // A screen-name event is sent through the application before the share chooser opens.
            app.sendSceenName(activity.getResources().getString(R.string.screen_name_share));

            ShareUtil.shareTextAndImage(activity, shareMessage, normalImagePath);// 画像をシェアする
        }
    }

    /**
     * リストを更新する
     */
    protected void refreshList() {
        // Called from the missing-file dialog so that the removal from snapshotList is shown only
        // after OK is pressed.
        notifyDataSetChanged();
    }

    /**
     * 関連リンクイベントの設定
     *
     * @param linkContentTV
     *            関連リンクTextView
     * @param aroInfo
     *            ARO情報
     * @param snapshot
     *            スクリーンショット
     * @param listItem
     *            表示View
     * @param deleteFlagIV
     *            画像削除フラグ
     * @param coverMask
     *            選択された画像のマスク
     */
    private void setLinkOnClickListener(TextView linkContentTV, final AroInfo aroInfo, final Snapshot snapshot,
                                          final View listItem, final ImageView deleteFlagIV, final View coverMask) {
        linkContentTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The file name comes from the captured snapshot at tap time, so a tap in edit
                // mode toggles the same entry as the share button does.
                final String fileName = snapshot.fileName;

                if (historyListState.isEdit) {
                    onShareBtnClickedInEditMode(fileName, listItem, deleteFlagIV, coverMask);
                } else {

                    // URLがある場合
                    String linkAddress = aroInfo.linkAddress;
                    if (!TextUtils.isEmpty(linkAddress)) {

                        // actibookのURLが入っている場合
                        boolean isActiBook = StatiaUtil.isActiBook(linkAddress);

                        // ActiBook links open in the ActiBook app when it is installed and
                        // otherwise send the user to Google Play; any other link is opened with a
                        // date-bearing address built by StatiaUtil from the ARO info.
                        if (isActiBook) {
                            boolean isActiBookInstalled = StatiaUtil.isActiBookInstalled(activity);
                            if (isActiBookInstalled) {

                                // actibookを起動
                                StatiaUtil.openActiBook(activity, linkAddress);
                            } else {
                                StatiaUtil.openGooglePlay(activity);
                            }
                        } else {

                            // 日付付きのリンクアドレス取得
                            String linkAddressWithDate = StatiaUtil.getLinkAddress(aroInfo);

                            // リンクを表示する
                            StatiaUtil.openLinkAddress(activity, aroInfo, linkAddressWithDate, (TextView) v);

                        }
                    }
                }
            }
        });
    }

    /**
     * 「画像が存在しない」ダイアログを表示する
     */
    private void showImageFileNotExistsDialog() {

        Dialog dialog = DialogUtil.createMessageDialog(activity, activity.getString(R.string.IMAGE_DETAIL_ERROR_FILE_NOT_EXISTS_TITLE),
                                                       activity.getString(R.string.IMAGE_DETAIL_ERROR_FILE_NOT_EXISTS_DESC),
                                                       activity.getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // 画像一覧の更新
                        refreshList();
                    }
                }, -1);

        // Outside touches cannot close the dialog, so a stray tap does not dismiss it without the
        // refresh that OK triggers.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * ARO IDに一致するARO情報を取得する
     *
     * @param aroId ARO ID
     * @return 一致するARO情報、無い場合はnull
     */
    private AroInfo getAroInfo(String aroId) {

        // Linear scan returning the first entry with an equal aroId; TextUtils.equals counts two
        // nulls as equal, and null comes back when aroList is null or nothing matches.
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

}
