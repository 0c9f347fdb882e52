/*
 * Fetches an AR GIF for a detail screen and loads it into a HistoryGifView. The caller sets the
 * activity, the AroInfo and the cover layout. It also sets the GIF view and mask, without which
 * nothing is shown on success. The cover is shown before the work starts and hidden when the
 * result arrives, unless the task was cancelled. The background step either reuses an existing
 * file or downloads into the content's folder. It returns whether a file is ready. On success the
 * activity recalculates its size before the view loads the file, then is told of success. On
 * failure it gets the fail callback.
 */
package com.dorderio.sktar.history.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.dorderio.sktar.common.AppFileUtil;
import com.dorderio.sktar.entity.AroInfo;
import com.dorderio.sktar.entity.SettingInfo;
import com.dorderio.sktar.history.detail.GifHistoryDetailActivity;
import com.dorderio.sktar.history.ui.HistoryGifView;
import com.dorderio.sktar.util.BitmapUtil;
import com.dorderio.sktar.util.DeviceUtil;
import com.dorderio.sktar.util.FileDownloader;
import com.dorderio.sktar.util.FileUtil;
import com.dorderio.sktar.util.UrlUtil;

import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * To download and show the gif.
 */
public class DownloadHistoryGifTask extends AsyncTask<Void, Void, Boolean> {
    private GifHistoryDetailActivity activity;
    private AroInfo aroInfo;
    private HistoryGifView gifView;
    private HttpURLConnection connection;
    private RelativeLayout coverLayout;
    private RelativeLayout gifMask;
    /**
     * Set in onCancelled, and checked in onPostExecute so a cancelled task leaves the views alone.
     */
    private boolean isCancel;
    /**
     * Written in doInBackground and read in onPostExecute, where the GIF is loaded from this path.
     */
    private String aroFilePath;


    public void setActivity(GifHistoryDetailActivity activity) {
        this.activity = activity;
    }

    public void setAroInfo(AroInfo aroInfo) {
        this.aroInfo = aroInfo;
    }

    public void setDisplayGifView(HistoryGifView gifView) {
        this.gifView = gifView;
    }

    public void setDisplayGifMask(RelativeLayout gifMask) {
        this.gifMask = gifMask;
    }

    public void setCoverLayout(RelativeLayout coverLayout) {
        this.coverLayout = coverLayout;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        coverLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // With the Chinese database and an existing file, waits a second instead of downloading.
        SettingInfo settingInfo = new SettingInfo(activity);
        boolean isChinese = TextUtils.equals(settingInfo.getDataBase(), Locale.SIMPLIFIED_CHINESE.getLanguage());
        aroFilePath = AppFileUtil.getAroPath(aroInfo.aroId, aroInfo.aroURL);
        // A one-second pause stands in for the download time, so the cover stays visible briefly,
        // and the cached file is reported as ready.
        if (isChinese && FileUtil.isExists(aroFilePath)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        } else {
            // To makes a folder if it doesn't exist.
            String aroFoldPath = AppFileUtil.getAroFoldPath(aroInfo.aroId);
            boolean isExist = FileUtil.isExists(aroFoldPath);
            // The content folder must exist before the downloader writes the file into it.
            if (!isExist) {
                FileUtil.createFold(aroFoldPath);
            }

            // Downloads the gif and saves it to file path.
            boolean isValidURL = UrlUtil.checkURL(aroInfo.aroURL);
            if (isValidURL) {
                FileDownloader downloader = new FileDownloader(activity);
                // The result is true only when the download call reports success. An invalid URL
                // skips the download and falls through to false.
                boolean isDownLoadSucceed = downloader.download(aroInfo.aroURL, aroFilePath);
                if (isDownLoadSucceed) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean isDownLoadSucceed) {
        if (!isCancel) {
            coverLayout.setVisibility(View.GONE);
            if (isDownLoadSucceed) {
                // If either view was never set, a successful download updates nothing beyond
                // hiding the cover, and no callback is made.
                if (gifView != null && gifMask != null) {
                    gifView.setVisibility(View.VISIBLE);
                    gifMask.setVisibility(View.VISIBLE);
                    // The size is calculated before load so the view has its dimensions when the
                    // GIF is drawn.
                    activity.caculateSize(true);
                    gifView.load(aroFilePath);
                    activity.downLoadImageSucceed();
                }
            } else {
                activity.downLoadImageFail();
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        isCancel = true;
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Scales only when either side exceeds the screen. A 2000x1000 bitmap on a 1080x1920 screen is
     * wider than the screen, so it is scaled and the original is freed. A smaller bitmap is
     * returned as is, not copied.
     */
    public Bitmap getScaleBitmap(Bitmap bitmap) {
        Bitmap scaleBitmap;
        int screenWidth = DeviceUtil.getScreenWidth(activity);
        int screenHeight = DeviceUtil.getScreenHeight(activity);
        if (bitmap.getWidth() > screenWidth || bitmap.getHeight() > screenHeight) {
            scaleBitmap = BitmapUtil.getScaledBitmapByScreen(bitmap, screenWidth, screenHeight);
            BitmapUtil.free(bitmap);
        } else {
            scaleBitmap = bitmap;
        }

        return scaleBitmap;
    }
}
