/*
 * Shows a saved screenshot scaled to the screen, with its name and an optional link that opens in
 * the ActiBook app, its store page or the browser. Sharing runs only while the file still exists,
 * and leaving reports a vanished file back to the caller.
 */
package com.dorderio.sktar.history.detail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.sktar.R;
import com.dorderio.sktar.activity.BaseActivity;
import com.dorderio.sktar.application.AppApplication;
import com.dorderio.sktar.common.AppFileUtil;
import com.dorderio.sktar.entity.AroInfo;
import com.dorderio.sktar.util.BitmapUtil;
import com.dorderio.sktar.util.DeviceUtil;
import com.dorderio.sktar.util.DialogUtil;
import com.dorderio.sktar.util.FileUtil;
import com.dorderio.sktar.util.ShareUtil;
import com.dorderio.sktar.util.StatiaUtil;
import com.dorderio.sktar.util.TextUtil;

/**
 * Shows one saved screenshot, named by the extra "SNAOSHOT_NAME", with its content's share
 * message "SNS_MESSAGE" and related link "ARO_LINK" (and "aro_info" when there is a content).
 */
public class SnapshotHistoryDetailActivity extends BaseActivity implements View.OnClickListener {

    private String snapshotName;
    private String snapshotPath;
    private String shareMessage;
    private String link;
    private AroInfo aroInfo;
    private TextView linkTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.snapshot_history_detail);

        Intent intent = getIntent();
        snapshotName = intent.getStringExtra("SNAOSHOT_NAME");
        shareMessage = intent.getStringExtra("SNS_MESSAGE");
        aroInfo = intent.getParcelableExtra("aro_info");
        link = intent.getStringExtra("ARO_LINK");
        // The file path is derived from the name alone; the other extras may be null and are used
        // as given.
        snapshotPath = AppFileUtil.getSnapshotPath(snapshotName);

        ((TextView) findViewById(R.id.tvName)).setText(snapshotName);
        // A missing or unreadable file decodes to null and leaves the image empty; otherwise a
        // 2000x1000 image on a 1080x1920 screen scales by min(0.54, 1.92) to 1080x540.
        Bitmap bitmap = BitmapFactory.decodeFile(snapshotPath);
        if (bitmap != null) {
            ((ImageView) findViewById(R.id.iv_snapshot)).setImageBitmap(BitmapUtil.getScaledBitmapByScreen(
                    bitmap, DeviceUtil.getScreenWidth(this), DeviceUtil.getScreenHeight(this)));
        }

        linkTV = (TextView) findViewById(R.id.tv_link_content);
        // A null or empty link hides both the title and the text, keeping their space, and the
        // link view gets no listener.
        if (TextUtils.isEmpty(link)) {
            findViewById(R.id.tv_link_title).setVisibility(View.INVISIBLE);
            linkTV.setVisibility(View.INVISIBLE);
        } else {
            linkTV.setText(TextUtil.encode(link));
            linkTV.setOnClickListener(this);
        }
        // Any clicked view that is not linkTV is treated as this share button.
        findViewById(R.id.image_share_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == linkTV) {
            // A non-ActiBook link opens the address built from aroInfo with today's date; an
            // ActiBook link opens in that app when installed, otherwise its store page.
            if (!StatiaUtil.isActiBook(link)) {
                StatiaUtil.openLinkAddress(this, aroInfo, StatiaUtil.getLinkAddress(aroInfo), linkTV);
            } else if (StatiaUtil.isActiBookInstalled(this)) {
                StatiaUtil.openActiBook(this, link);
            } else {
                StatiaUtil.openGooglePlay(this);
            }
        } else if (FileUtil.isExists(snapshotPath)) {
            ((AppApplication) getApplication()).sendSceenName(getString(R.string.screen_name_share));
            ShareUtil.shareTextAndImage(this, shareMessage, snapshotPath);
        } else {
            // The file can vanish while the screen is open, so its existence is checked again at
            // each tap.
            DialogUtil.createMessageDialog(this, getString(R.string.IMAGE_DETAIL_ERROR_FILE_NOT_EXISTS_TITLE),
                    getString(R.string.IMAGE_DETAIL_ERROR_FILE_NOT_EXISTS_DESC), getString(R.string.ok), null, -1)
                    .show();
        }
    }

    /**
     * Tells the list when the screenshot's file has gone, so that it drops the row.
     */
    @Override
    public void onBackPressed() {
        // With the file present no result is set, so the caller gets the default cancelled result.
        if (!FileUtil.isExists(snapshotPath)) {
            Intent data = new Intent();
            data.putExtra("IS_IMAGE_FILE_EXISTS", false);
            data.putExtra("SNAOSHOT_NAME", snapshotName);
            // Result code 102 carries the false flag and the name under the same key the screen
            // was opened with.
            setResult(102, data);
        }
        finish();
    }
}
