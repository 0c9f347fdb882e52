/*
 * Downloads and shows one history entry's image by giving a DownloadHistoryImageTask the parcelled
 * AroInfo, the image view and the cover layout, then running it on open. The task is cancelled on
 * destroy, and two public callbacks handle success and failure.
 */
package com.dorderio.sktar.history.detail;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorderio.sktar.R;
import com.dorderio.sktar.activity.BaseActivity;
import com.dorderio.sktar.entity.AroInfo;
import com.dorderio.sktar.history.task.DownloadHistoryImageTask;
import com.dorderio.sktar.util.DialogUtil;
import com.dorderio.sktar.util.NetworkUtil;

/**
 * Detail screen for one history entry whose image is downloaded on open. Expects the extra
 * "aro_info".
 */
public class ImageHistoryDetailActivity extends BaseActivity {

    private DownloadHistoryImageTask downloadHistoryImageTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_history_detail);

        AroInfo aroInfo = getIntent().getExtras().getParcelable("aro_info");
        // All four setters are called before execute starts the task.
        downloadHistoryImageTask = new DownloadHistoryImageTask();
        downloadHistoryImageTask.setActivity(this);
        downloadHistoryImageTask.setAroInfo(aroInfo);
        downloadHistoryImageTask.setDisplayIV((ImageView) findViewById(R.id.iv_image));
        downloadHistoryImageTask.setCoverLayout((RelativeLayout) findViewById(R.id.cover_layout));
        downloadHistoryImageTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing true allows a download that is still running to be interrupted.
        downloadHistoryImageTask.cancel(true);
    }

    /**
     * Lets the sensor rotate the shown image.
     */
    public void downLoadImageSucceed() {
        // Until now the orientation request is left unchanged; FULL_SENSOR then allows all four
        // rotations.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    /**
     * Says whether the cause was no network or a server error.
     */
    public void downLoadImageFail() {
        String title = null;
        String message = getString(R.string.GET_ARO_DATA_ERROR);
        // With a network present the title stays null and the data error message is shown; with
        // none, both become the no-network texts.
        if (!NetworkUtil.isConnected(this)) {
            title = getString(R.string.NO_NETWORK_CONNECTION_TITLE);
            message = getString(R.string.NO_NETWORK_CONNECTION_DESC);
        }
        // -1 gives no icon, and the null listener makes OK just close the dialog.
        DialogUtil.createMessageDialog(this, title, message, getString(R.string.ok), null, -1).show();
    }
}
