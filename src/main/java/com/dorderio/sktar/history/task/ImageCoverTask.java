/*
 * Builds a centred crop of one saved screenshot for the image list and caches it. doInBackground
 * decodes and crops the file, then either stores the result in the adapter's cache as a
 * SoftReference or deletes the snapshot's database row when no bitmap could be made. onPostExecute
 * shows the crop only if the ImageView still belongs to that file, or drops the snapshot from the
 * shared list, and in both cases removes this task from taskMap under the file name.
 */
package com.dorderio.sktar.history.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dorderio.sktar.application.AppApplication;
import com.dorderio.sktar.common.AppBitmapUtil;
import com.dorderio.sktar.dao.SnapshotDao;
import com.dorderio.sktar.entity.Snapshot;
import com.dorderio.sktar.global.AppConstants;
import com.dorderio.sktar.history.ImageListAdapter;
import com.dorderio.sktar.util.BitmapUtil;
import com.dorderio.sktar.util.DeviceUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Map;

/**
 * 用作生成相册里显示的图片缓存
 * 
 */
public class ImageCoverTask extends AsyncTask<Void, Void, Bitmap> {

	private Snapshot snapshot;
	private ImageView coverIV;
	/**
	 * Running tasks keyed by snapshot file name; each task removes its own entry when it finishes.
	 */
	private Map<String, ImageCoverTask> taskMap;
	private Context context;
	private ImageListAdapter imageListAdapter;

	
	
	private ArrayList<Snapshot> snapshotList;
	
	public ImageCoverTask() {
		super();
	}

	public void setSnapshot(Snapshot snapshot) {
		this.snapshot = snapshot;
	}

	public void setCoverIV(ImageView coverIV) {
		this.coverIV = coverIV;
	}

	public void setTaskMap(Map<String, ImageCoverTask> taskMap) {
		this.taskMap = taskMap;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setSnapshotList(ArrayList<Snapshot> snapshotList) {
		this.snapshotList = snapshotList;
	}

	public void setImageListAdapter(ImageListAdapter imageListAdapter) {
		this.imageListAdapter = imageListAdapter;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap thumnail = getThumnail();
		if(thumnail == null){
			ArrayList<Snapshot> snapshotList = new ArrayList<Snapshot>();
			snapshotList.add(snapshot);
			SnapshotDao.getInstance(context).delete(snapshotList);
		}else{
			imageListAdapter.putBitmap(snapshot.fileName, new SoftReference<Bitmap>(thumnail));
		}
		return thumnail;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		String fileName = snapshot.fileName;
		// The view's tag holds the file name it currently displays; a recycled view tagged with
		// another file does not get this bitmap.
		String cachedKey = (String) coverIV.getTag();
		if (result != null) {
			if (!TextUtils.isEmpty(fileName)) {
				if (TextUtils.equals(fileName, cachedKey)) {
					coverIV.setImageBitmap(result);
				}
			}
		}else{
			//从list里移除
			snapshotList.remove(snapshot);
			imageListAdapter.notifyDataSetChanged();
		}
		//从任务列表里移除
		taskMap.remove(fileName);
	}

	private Bitmap getThumnail() {
		AppApplication appApplication = (AppApplication) context.getApplicationContext();
		// Device type 1 counts as not HD, which selects the crop rate.
		boolean isHD = appApplication.deviceType != 1;
		float cropRate = AppBitmapUtil.getCropRate(isHD);
		float imageWidth = DeviceUtil.getScreenWidth(appApplication);
		// The target is screen width wide and width / cropRate tall, e.g. 1080 / 1.5 = 720.
		float imageHeight = imageWidth / cropRate;
		Bitmap bitmap;
		String imgPath = AppConstants.SNAPSHOT_DIR + "/" + snapshot.fileName;

		try {
			bitmap = BitmapFactory.decodeFile(imgPath);
			// A screenshot smaller than the crop gives the largest crop of the same rate that fits.
			if (bitmap.getWidth() < (int) imageWidth || bitmap.getHeight() < (int) imageHeight) {
				// For an 800x600 image against a 1080x720 target: width = min(800, 600 * 1.5 =
				// 900) = 800, height = 800 / 1.5 = 533.33.
				imageWidth = Math.min(bitmap.getWidth(), bitmap.getHeight() * cropRate);
				imageHeight = imageWidth / cropRate;
			}
			// The offsets centre the crop, with getWidth() / 2 done in integer arithmetic; for
			// 800x600 cropped to 800x533.33, x = 0 and y = 300 - 266.67, truncated to 33.
			float x = bitmap.getWidth() / 2 - imageWidth / 2;
			float y = bitmap.getHeight() / 2 - imageHeight / 2;
			Bitmap dstBitmap = Bitmap.createBitmap(bitmap, (int) x, (int) y, (int) imageWidth, (int) imageHeight);
			// A crop of the whole image is the image itself, which must stay.
			if (dstBitmap != bitmap) {
				BitmapUtil.free(bitmap);
			}
			return dstBitmap;
		}catch (NullPointerException e){
			return null;
		}
	}
}
