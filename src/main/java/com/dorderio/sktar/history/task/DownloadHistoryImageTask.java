/*
 * Loads an AR image for a detail screen, shows it in an ImageView and then stores it as a JPEG.
 * The caller sets the activity, the AroInfo, the target view and the cover layout before execute.
 * In the background a saved file is decoded first when the Chinese database is set; otherwise the
 * image is streamed over HTTP. Either way it is scaled down to the screen. On the UI thread the
 * cover is hidden and the bitmap is shown, or the activity is told of failure. The image is then
 * written to the content's folder unless a Chinese-database file already exists.
 */
package com.dorderio.sktar.history.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorderio.sktar.common.AppFileUtil;
import com.dorderio.sktar.entity.AroInfo;
import com.dorderio.sktar.entity.SettingInfo;
import com.dorderio.sktar.history.detail.ImageHistoryDetailActivity;
import com.dorderio.sktar.util.BitmapUtil;
import com.dorderio.sktar.util.DeviceUtil;
import com.dorderio.sktar.util.FileUtil;
import com.dorderio.sktar.util.StorageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * To download the image of AR in order to show it.
 */

public class DownloadHistoryImageTask extends AsyncTask<Void, Integer, Bitmap> {
    private ImageHistoryDetailActivity activity;
    private ImageView imagView;
    private AroInfo aroInfo;
    /**
     * Kept as a field so onCancelled can disconnect a request still in progress. It is cleared
     * after each disconnect.
     */
    private HttpURLConnection connection;
    private RelativeLayout coverLayout;
    private boolean isCancel;

    public void setActivity(ImageHistoryDetailActivity activity) {
        this.activity = activity;
    }

    public void setAroInfo(AroInfo aroInfo) {
        this.aroInfo = aroInfo;
    }

    public void setDisplayIV(ImageView imagView) {
        this.imagView = imagView;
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
    protected Bitmap doInBackground(Void... params) {

        // With the Chinese database, an already saved image is decoded from the file.
        SettingInfo settingInfo = new SettingInfo(activity);
        boolean isChinese = TextUtils.equals(settingInfo.getDataBase(), Locale.SIMPLIFIED_CHINESE.getLanguage());
        String aroFilePath = AppFileUtil.getAroPath(aroInfo.aroId, aroInfo.aroURL);
        // With the Chinese database, a saved file that decodes is scaled from disk, and the network
        // is skipped.
        if (isChinese && FileUtil.isExists(aroFilePath)) {
            // If the saved file does not decode, the code falls through to the network download
            // instead of failing.
            Bitmap bitmap = BitmapFactory.decodeFile(aroFilePath);
            if (bitmap != null) {
                return getScaleBitmap(bitmap);
            }
        }

        InputStream inputStream = null;
        // 1024 * 1024 * 50 = 52,428,800 bytes of free space are required beyond the image's own
        // size.
        final int fiftyMegabytes = 1024 * 1024 * 50;

        try {
            URL url = new URL(aroInfo.aroURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);

            // Checks whether there is extra 50M storage for the image.
            boolean isSDCardEnough = StorageUtil.isSDCardEnough(connection.getContentLength() + fiftyMegabytes);
            if (!isSDCardEnough) {
                return null;
            }

            // Stops if this task has been cancelled.
            if (isCancelled()) {
                return null;
            }

            inputStream = connection.getInputStream();
            // A stream that is not a decodable image yields null, which reaches onPostExecute as a
            // failure.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap == null) {
                return null;
            } else {
                return getScaleBitmap(bitmap);
            }

        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            // The finally block runs after every return inside the try, including the early null
            // returns. The connection is therefore always disconnected.
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Intentionally, do nothing
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(final Bitmap bitmap) {

        // A cancelled task neither touches the views nor saves the image.
        if (isCancel) {
            return;
        }

        coverLayout.setVisibility(View.GONE);
        if (bitmap != null) {
            // With no ImageView set, the bitmap is not shown and no success callback fires, but it
            // is still saved below.
            if (imagView != null) {
                imagView.setImageBitmap(bitmap);
                imagView.setVisibility(View.VISIBLE);
                activity.downLoadImageSucceed();
            }
        } else {
            activity.downLoadImageFail();
            return;
        }

        // Saves the image to the storage of the device
        SettingInfo settingInfo = new SettingInfo(activity);
        boolean isChinese = TextUtils.equals(settingInfo.getDataBase(), Locale.SIMPLIFIED_CHINESE.getLanguage());
        // Only with the Chinese database does an existing file stop the save. Otherwise the image
        // is written again after each load.
        if (isChinese) {
            String aroFilePath = AppFileUtil.getAroPath(aroInfo.aroId, aroInfo.aroURL);
            boolean isExist = FileUtil.isExists(aroFilePath);
            if (isExist) {
                // The image has been saved already.
                return;
            }
        }

        String aroFoldPath = AppFileUtil.getAroFoldPath(aroInfo.aroId);
        boolean isExist = FileUtil.isExists(aroFoldPath);
        if (!isExist) {
            FileUtil.createFold(aroFoldPath);
        }

        String imagePath = AppFileUtil.getAroPath(aroInfo.aroId, aroInfo.aroURL);
        // The folder is ensured first so that the file can be created in it. Only then is the JPEG
        // written to that path.
        FileUtil.createFile(imagePath);
        BitmapUtil.saveJpegImage(imagePath, bitmap);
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
     * Fits large images to the screen: if width or height exceeds the screen, a scaled copy is
     * made and the original is freed. For example, a 3000x2000 image on a 1080x1920 screen is
     * scaled. An image already within both bounds is returned unchanged.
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
