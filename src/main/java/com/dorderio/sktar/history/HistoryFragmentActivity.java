package com.dorderio.sktar.history;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import com.dorderio.sktar.R;
import com.dorderio.sktar.dao.AroDao;
import com.dorderio.sktar.dao.SnapshotDao;
import com.dorderio.sktar.entity.AroInfo;
import com.dorderio.sktar.entity.Snapshot;
import com.dorderio.sktar.history.entity.HistoryListState;

import java.util.ArrayList;

/**
 * The history screen: the contents list and the screenshot list, one shown at a time, with the
 * edit and delete buttons that act on the shown list.
 */
public class HistoryFragmentActivity extends FragmentActivity implements View.OnClickListener {

    /** The contents that the contents list shows */
    public ArrayList<AroInfo> contents = new ArrayList<AroInfo>();

    /** Every stored content, where the screenshot list looks up a screenshot's content */
    public ArrayList<AroInfo> aroList;

    private ArrayList<Snapshot> snapshotList;

    private HistoryListState historyListState = new HistoryListState();

    private ContentListFragment contentListFragment;

    private ImageListFragment imageListFragment;

    private Button contentsTabBtn;
    private Button snapshotTabBtn;
    private Button editBtn;
    private Button deleteBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        aroList = AroDao.getInstance(this).queryAll();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_activity);

        FragmentManager fragmentManager = getSupportFragmentManager();
        contentListFragment = (ContentListFragment) fragmentManager.findFragmentById(R.id.content_list_fragment);
        imageListFragment = (ImageListFragment) fragmentManager.findFragmentById(R.id.image_list_fragment);

        contentsTabBtn = (Button) findViewById(R.id.btn_contents);
        snapshotTabBtn = (Button) findViewById(R.id.btn_snapshot);
        editBtn = (Button) findViewById(R.id.btn_edit);
        deleteBtn = (Button) findViewById(R.id.btn_delete);
        contentsTabBtn.setOnClickListener(this);
        snapshotTabBtn.setOnClickListener(this);
        editBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);

        showList(true);
        setDeleteBtnDisable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The share screen has closed.
        historyListState.isShare = false;
    }

    @Override
    public void onClick(View v) {
        if (v == contentsTabBtn) {
            showList(false);
        } else if (v == snapshotTabBtn) {
            showList(true);
            imageListFragment.setImageListOnTop();
        } else if (v == editBtn) {
            historyListState.isEdit = !historyListState.isEdit;
            editBtn.setText(historyListState.isEdit ? R.string.done : R.string.edit);
            editBtn.setSelected(historyListState.isEdit);
            if (!historyListState.isEdit) {
                contentListFragment.clearDeleteFlag();
                imageListFragment.clearDeleteFlag();
                setDeleteBtnDisable();
            }
        } else if (v == deleteBtn) {
            if (snapshotTabBtn.isSelected()) {
                imageListFragment.showDeleteDialog();
            } else {
                contentListFragment.showDeleteDialog();
            }
        }
    }

    /**
     * Shows the screenshot list or the contents list, and hides the other.
     */
    private void showList(boolean isSnapshot) {
        getSupportFragmentManager().beginTransaction()
                .show(isSnapshot ? imageListFragment : contentListFragment)
                .hide(isSnapshot ? contentListFragment : imageListFragment)
                .commit();
        snapshotTabBtn.setSelected(isSnapshot);
        contentsTabBtn.setSelected(!isSnapshot);
    }

    /**
     * Result 101 from a detail screen closes the history too; result 102 with
     * "IS_IMAGE_FILE_EXISTS" false drops the named screenshot from its list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 101) {
            finish();
        } else if (resultCode == 102 && data != null && !data.getBooleanExtra("IS_IMAGE_FILE_EXISTS", true)) {
            imageListFragment.deleteItem(data.getStringExtra("SNAOSHOT_NAME"));
        }
    }

    /**
     * @return the screenshots of the "snapshot" table, read once and shared with the list
     */
    public ArrayList<Snapshot> getSnapshotList() {
        if (snapshotList == null) {
            snapshotList = SnapshotDao.getInstance(this).queryAll();
        }
        return snapshotList;
    }

    public HistoryListState getHistoryListState() {
        return historyListState;
    }

    public void setDeleteBtnEnable() {
        deleteBtn.setEnabled(true);
    }

    public void setDeleteBtnDisable() {
        deleteBtn.setEnabled(false);
    }
}
