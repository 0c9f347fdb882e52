package com.dorderio.sktar.history.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dorderio.sktar.common.AppFileUtil;
import com.dorderio.sktar.entity.AroInfo;
import com.dorderio.sktar.history.ContentsAdapter;
import com.dorderio.sktar.util.BitmapUtil;
import com.dorderio.sktar.util.FileDownloader;
import com.dorderio.sktar.util.FileUtil;
import com.dorderio.sktar.util.UrlUtil;

import java.lang.ref.SoftReference;
import java.util.Map;

/**
 * To download and set the thumbnail of a content item.
 */
public class ContentCoverTask extends AsyncTask<Void, Void, Bitmap> {
    /**
     * Public fields that the caller must set before execute; none is checked for null.
     */
    public ImageView coverIV;
    public AroInfo aroInfo;
    public Activity activity;
    public ContentsAdapter contentsAdapter;
    public Map<String, ContentCoverTask> taskMap;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected Bitmap doInBackground(Void... params) {
        // Runs off the UI thread. It may create the item folder and download the file before
        // decoding.
        Bitmap bitmap = getThumnail();
        if (bitmap != null) {
            // The adapter cache keeps only a soft reference, so the bitmap can be reclaimed. The
            // returned strong reference keeps it alive until onPostExecute.
            contentsAdapter.putBitmap(aroInfo.aroId, new SoftReference<Bitmap>(bitmap));
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);

        // The object in list view may be changed, when the thread is finished,
        // we must check whether the aroId is same with the tag of the image view.
        String aroId = (String) coverIV.getTag();

        if (bitmap != null) {
            // An empty aroId never matches a tag, so such an item never gets a downloaded cover.
            if (!TextUtils.isEmpty(aroInfo.aroId) && TextUtils.equals(aroInfo.aroId, aroId)) {
                coverIV.setImageBitmap(bitmap);
            }
        } else if (TextUtils.equals(aroInfo.aroId, aroId)) {
            // Type "5" items get a black background with the sound drawable. Every other type gets
            // the no-image drawable. A view recycled for another item is left alone.
            contentsAdapter.loadDefaultCover(coverIV, aroInfo);
            contentsAdapter.notifyDataSetChanged();
        }
        // Removed on both outcomes, so a later request for the same id can start a new task.
        taskMap.remove(aroInfo.aroId);
    }

    private Bitmap getThumnail() {
        Bitmap bitmap = null;
        // Without a thumbnail URL, this returns null and a placeholder is shown.
        if (!TextUtils.isEmpty(aroInfo.thumbnailURL)) {
            // Makes a folder if it doesn't exist
            String aroFoldPath = AppFileUtil.getAroFoldPath(aroInfo.aroId);
            boolean isExist = FileUtil.isExists(aroFoldPath);
            if (!isExist) {
                FileUtil.createFold(aroFoldPath);
            }

            String path = AppFileUtil.getThumnailPath(aroInfo.aroId, aroInfo.thumbnailURL);

            // A cached file is reused only if BitmapUtil.isBitmap accepts it. Otherwise the file
            // is downloaded again to the same path.
            if (FileUtil.isExists(path) && BitmapUtil.isBitmap(path)) {
                bitmap = BitmapFactory.decodeFile(path);
            } else {
                if (UrlUtil.checkURL(aroInfo.thumbnailURL)) {
                    FileDownloader downloader = new FileDownloader(activity);
                    downloader.download(aroInfo.thumbnailURL, path);
                    // The download result is ignored. Only the file's existence decides whether to
                    // decode.
                    if (FileUtil.isExists(path)) {
                        bitmap = BitmapFactory.decodeFile(path);
                    }
                }
            }
        }
        return bitmap;
    }

}
