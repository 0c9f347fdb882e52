/*
 * Removes screenshot entries whose image file no longer exists. doInBackground collects them in
 * deleteSnapshotList and deletes their database rows. Only when something was found does
 * onPostExecute remove the same objects from the list shared with the adapter and refresh it.
 */
package com.dorderio.sktar.history.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.dorderio.sktar.common.AppFileUtil;
import com.dorderio.sktar.dao.SnapshotDao;
import com.dorderio.sktar.entity.Snapshot;
import com.dorderio.sktar.history.ImageListAdapter;
import com.dorderio.sktar.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 用作删除图片文件已不存在的截图信息
 */
public class SynchronizeImageTask extends AsyncTask<Void, Void, Boolean> {
	private Activity activity;
	private ArrayList<Snapshot> snapshotList;
	private ImageListAdapter imageListAdapter;
	/**
	 * Filled in the background and read in onPostExecute; an AsyncTask runs once, so it starts
	 * empty for each run.
	 */
	private List<Snapshot> deleteSnapshotList = new ArrayList<Snapshot>();

	public SynchronizeImageTask() {
		super();
	}


	public void setSnapshotList(ArrayList<Snapshot> snapshotList) {
		this.snapshotList = snapshotList;
	}


	public void setActivity(Activity activity) {
		this.activity = activity;
	}


	public void setImageListAdapter(ImageListAdapter imageListAdapter) {
		this.imageListAdapter = imageListAdapter;
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		for(Snapshot snapshot : snapshotList){
			String snapshotFileName = snapshot.fileName;
			String imagePathName = AppFileUtil.getSnapshotPath(snapshotFileName);
		if(!FileUtil.isExists(imagePathName)){
				deleteSnapshotList.add(snapshot);
			}
		}
		// false tells onPostExecute there is nothing to remove from the shared list.
		if(deleteSnapshotList.isEmpty()){
			return false;
		}else {
			// Rows are deleted from the database here; the list shared with the adapter is changed
			// in onPostExecute, on the UI thread.
			SnapshotDao.getInstance(activity).delete(deleteSnapshotList);
			return true;
		}
	}


	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if(result){
			snapshotList.removeAll(deleteSnapshotList);
			imageListAdapter.notifyDataSetChanged();
		}
	}

	
}
