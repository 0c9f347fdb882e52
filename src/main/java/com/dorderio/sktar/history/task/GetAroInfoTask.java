/*
 * Synchronizes the locally stored AroInfo records with the server and then refreshes the history
 * list. onPreExecute shows the progress bar and mask. doInBackground reads every stored record,
 * sends their ids, update times and share flags in one request, parses the reply and writes
 * changed fields back through AroDao. onPostExecute hides the indicators, applies the history
 * filter and hands the list to the fragment. All setters must be called before execute, because
 * the callbacks use activity, progressBar, videoListMask and videoListFragment without null
 * checks.
 */
package com.dorderio.sktar.history.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.dorderio.sktar.common.AppFileUtil;
import com.dorderio.sktar.dao.AroDao;
import com.dorderio.sktar.entity.AroInfo;
import com.dorderio.sktar.entity.PushInfo;
import com.dorderio.sktar.entity.SettingInfo;
import com.dorderio.sktar.history.ContentListFragment;
import com.dorderio.sktar.scan.InitApp;
import com.dorderio.sktar.util.FileUtil;
import com.dorderio.sktar.util.JSONLoader;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从服务器获取AroInfo的更新数据并同步到本地数据库
 */
public class GetAroInfoTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Context for the AroDao, SettingInfo and PushInfo lookups and for the InitApp cleanup.
	 */
	private Activity activity;
	private ContentListFragment videoListFragment;
	private ProgressBar progressBar;
	/**
	 * Stored records loaded in doInBackground, where entries may be replaced by server versions;
	 * onPostExecute shows this list unless a history filter requeries the database.
	 */
	private ArrayList<AroInfo> aroList;
	/**
	 * Kept as a field so onCancelled can cancel the request in flight.
	 */
	private JSONLoader jsonLoader;
	private View videoListMask;

	public GetAroInfoTask() {
		super();
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setVideoListFragment(ContentListFragment videoListFragment) {
		this.videoListFragment = videoListFragment;
	}


	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public void setVideoListMask(View videoListMask) {
		this.videoListMask = videoListMask;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressBar.setVisibility(View.VISIBLE);
		videoListMask.setVisibility(View.VISIBLE);
	}

	@Override
	protected Void doInBackground(Void... params) {
		aroList = AroDao.getInstance(activity).queryAll();
		ArrayList<AroInfo> updateAroInfos = null;
		// A null or empty result skips the request, which leaves updateAroInfos null so nothing is
		// updated.
		if (aroList != null && !aroList.isEmpty()) {
			// The three buffers are filled in the same order, so the i-th id lines up with the
			// i-th update time and share flag.
			StringBuffer aroIdSB = new StringBuffer();
			StringBuffer updateTimeSB = new StringBuffer();
			StringBuffer shareFlagSB = new StringBuffer();
			for (AroInfo aroInfo : aroList) {
				aroIdSB.append(aroInfo.aroId).append(",");
				updateTimeSB.append(
						aroInfo.updateTime.replace(" ", "_")).append(",");
				shareFlagSB.append(aroInfo.isShare).append(",");
			}
			// The list is non-empty here, so each buffer ends in exactly one trailing comma to
			// drop: ids 7 and 9 build "7,9," and then "7,9".
			aroIdSB.deleteCharAt(aroIdSB.length() - 1);
			updateTimeSB.deleteCharAt(updateTimeSB.length() - 1);
			shareFlagSB.deleteCharAt(shareFlagSB.length() - 1);
			String aroIds =aroIdSB.toString();
			String updateTimes =updateTimeSB.toString();
			String shareFlags =shareFlagSB.toString();
			String shareJson = getUpdateAroJson(aroIds,updateTimes,shareFlags);

			// An empty reply skips parsing, and a JSONException is only printed; either way
			// updateAroInfos stays null and no record changes.
			if (!TextUtils.isEmpty(shareJson))
				try {
					updateAroInfos = getUpdateAroInfoList(shareJson);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
		}
		if (updateAroInfos != null && !updateAroInfos.isEmpty()) {
			// Each stored record is compared with every server entry of the same aroId. Each field
			// below is copied only when the server value is non-empty and differs, and each copy
			// writes the record at once.
			for (int i = 0; i < aroList.size(); i++) {
				AroInfo oldAroInfo = aroList.get(i);
				for (int j = 0; j < updateAroInfos.size(); j++) {
					AroInfo newAroInfo = updateAroInfos.get(j);
					if (TextUtils.equals(oldAroInfo.aroId, newAroInfo.aroId)) {
						if (!TextUtils.isEmpty(newAroInfo.sendFlag)
							&& !TextUtils.equals(oldAroInfo.sendFlag,
											newAroInfo.sendFlag)) {
							oldAroInfo.sendFlag = newAroInfo.sendFlag;
							AroDao.getInstance(activity)
									.update(oldAroInfo);
						}
						if (!TextUtils.isEmpty(newAroInfo.isPublic)
								&& !TextUtils
								.equals(oldAroInfo.isPublic,
										newAroInfo.isPublic)) {
							oldAroInfo.isPublic = newAroInfo.isPublic;
							AroDao.getInstance(activity)
									.update(oldAroInfo);
						}
						if (!TextUtils.isEmpty(newAroInfo.isShare)
								&& !TextUtils.equals(oldAroInfo.isShare,
										newAroInfo.isShare)) {
							oldAroInfo.isShare = newAroInfo.isShare;
							AroDao.getInstance(activity)
									.update(oldAroInfo);
						}
						if (!TextUtils.isEmpty(newAroInfo.pushCount)
								&& !TextUtils.equals(oldAroInfo.pushCount,
										newAroInfo.pushCount)) {
							oldAroInfo.pushCount = newAroInfo.pushCount;
							AroDao.getInstance(activity)
									.update(oldAroInfo);
						}
						if (!TextUtils.isEmpty(newAroInfo.unreadPushCount)
								&& !TextUtils.equals(oldAroInfo.unreadPushCount,
										newAroInfo.unreadPushCount)) {
							oldAroInfo.unreadPushCount = newAroInfo.unreadPushCount;
							AroDao.getInstance(activity)
									.update(oldAroInfo);
						}
						if (!TextUtils.isEmpty(newAroInfo.bownow)
								&& !TextUtils.equals(oldAroInfo.bownow,
										newAroInfo.bownow)) {
							oldAroInfo.bownow = newAroInfo.bownow;
							AroDao.getInstance(activity)
									.update(oldAroInfo);
						}
						if (!TextUtils.isEmpty(newAroInfo.gps)
								&& !TextUtils.equals(oldAroInfo.gps,
										newAroInfo.gps)) {
							oldAroInfo.gps = newAroInfo.gps;
							AroDao.getInstance(activity)
									.update(oldAroInfo);
						}
						if (!TextUtils.isEmpty(newAroInfo.stanlly)
								&& !TextUtils.equals(oldAroInfo.stanlly,
										newAroInfo.stanlly)) {
							oldAroInfo.stanlly = newAroInfo.stanlly;
							AroDao.getInstance(activity)
									.update(oldAroInfo);
						}

						// Delete flag "1" clears the share, public and stanlly flags and stores
						// the flag; when the database setting equals the simplified Chinese
						// language code, the content URL and image names are cleared as well.
						if (TextUtils.equals(newAroInfo.isDelete,"1")) {
							oldAroInfo.isShare = "0";
							oldAroInfo.isPublic = "0";
							oldAroInfo.stanlly = "0";
							oldAroInfo.isDelete = newAroInfo.isDelete;

							SettingInfo settingInfo = new SettingInfo(activity);
							if (TextUtils.equals(settingInfo.getDataBase(), Locale.SIMPLIFIED_CHINESE.getLanguage())) {
								oldAroInfo.aroURL = "";
								oldAroInfo.imageNames = "";
							}

							AroDao.getInstance(activity).update(oldAroInfo);
						} else if(TextUtils.equals(newAroInfo.isDelete,"3")){
							oldAroInfo.isShare = "0";
							oldAroInfo.isPublic = "0";
							oldAroInfo.stanlly = "0";
							AroDao.getInstance(activity).update(oldAroInfo);
						} else if (!TextUtils.isEmpty(newAroInfo.aroType)
								&& !TextUtils.equals(oldAroInfo.aroType,newAroInfo.aroType)) {
							// A server aroType that differs from the stored one resets the three
							// flags and keeps the rest of the stored record; the parser maps "0"
							// to "100", so stored "100" and server "0" count as equal.
							oldAroInfo.isShare = "0";
							oldAroInfo.isPublic = "0";
							oldAroInfo.stanlly = "0";
							AroDao.getInstance(activity).update(oldAroInfo);
						} else if (TextUtils.isEmpty(newAroInfo.aroType)) {
								// An entry without the share field keeps the stored flag.
								if (!TextUtils.isEmpty(newAroInfo.isShare))
									oldAroInfo.isShare = newAroInfo.isShare;
								// Entries without an aroName always land in this branch, since the
								// parser fills aroType only when aroName is present.
								AroDao.getInstance(activity).update(oldAroInfo);

						} else {
								// A full entry of the same type replaces the whole stored record:
								// the history flag is compared first, then the new record takes
								// over the local markerId and lastPlayTime and the old record's
								// slot in aroList.
								if (!TextUtils.equals(newAroInfo.isSaveHistory,oldAroInfo.isSaveHistory)) {
									oldAroInfo.isSaveHistory = newAroInfo.isSaveHistory;
									AroDao.getInstance(activity).update(oldAroInfo);
								}
								// 保留原有的本地marker索引
								newAroInfo.markerId = oldAroInfo.markerId;
								// Must run while the old record is still at hand, because the old
								// thumbnail path is built from its thumbnailURL.
								deleteThumbnailIfChanged(oldAroInfo, newAroInfo);
								// 保留最后播放时间
								newAroInfo.lastPlayTime = oldAroInfo.lastPlayTime;
								AroDao.getInstance(activity).update(newAroInfo);
								// Replacing the element lets onPostExecute show the new data
								// without a requery; oldAroInfo still points to the previous
								// object for any later match in the inner loop.
								aroList.set(i, newAroInfo);
								// A history flag of "0" removes the record's local folder after
								// the row is updated.
								if(TextUtils.equals(newAroInfo.isSaveHistory,"0")) {
									FileUtil.deleteFold(AppFileUtil.getAroFoldPath(newAroInfo.aroId));
								}
							}
						}
					}
				}
			// The result is unused; onPostExecute reads aroList instead.
			return null;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		progressBar.setVisibility(View.GONE);
		videoListMask.setVisibility(View.GONE);

		// 按设置过滤历史纪录
		PushInfo pushInfo = new PushInfo(activity);
		// With filter "history_remain" or "history_not_remain" the list is requeried from the
		// database; any other value shows aroList as synchronized above.
		if(TextUtils.equals(pushInfo.getHistoryFilter(), "history_remain"))
			aroList = AroDao.getInstance(activity).queryHistoryIsSave();//仅显示保留的历史纪录
		else if(TextUtils.equals(pushInfo.getHistoryFilter(), "history_not_remain"))
			aroList = AroDao.getInstance(activity).queryHistoryNotSave();//仅显示没保留的历史纪录

		videoListFragment.UpdateAroInfo(aroList);
		// 清理文件
		InitApp initApp = new InitApp();
		initApp.setActivity(activity);
		initApp.deleteFiles();

	}

	private ArrayList<AroInfo> getUpdateAroInfoList(String shareJson)
			throws JSONException {
		// The "aroInfo" value is read as text and parsed again, so it may be an embedded array or
		// a string holding one. Keys missing from an entry read as "" through optString.
		String strAroInfos =new JSONObject(shareJson).getString("aroInfo");
		JSONArray aryAroInfo = new JSONArray(strAroInfos);
		ArrayList<AroInfo> aroShareInfoList = new ArrayList<AroInfo>();
		int aroInfo_length = aryAroInfo.length();
		for (int i = 0; i < aroInfo_length; i++) {
			JSONObject jsonObj = aryAroInfo.getJSONObject(i);
			AroInfo aroInfo = new AroInfo();
			aroInfo.aroId = jsonObj.optString("aroId");
			aroInfo.pushCount = jsonObj.optString("pushCount");
			aroInfo.unreadPushCount = jsonObj.optString("unReadPushCount");
			aroInfo.sendFlag = jsonObj.optString("sendFlag");
			aroInfo.isDelete = jsonObj.optString("deleteFlag");
			aroInfo.isShare = jsonObj.optString("share");
			aroInfo.isPublic = jsonObj.optString("isPublic");
			aroInfo.bownow = jsonObj.optString("bownow");
			aroInfo.gps = jsonObj.optString("gps");
			aroInfo.stanlly = jsonObj.optString("stanlly");
			// An entry with an empty or missing aroName carries only flags and counts and leaves
			// aroType unset, which sends it to the short-entry branch in doInBackground.
			if (TextUtils.equals(jsonObj.optString("aroName"), "")) {
				aroShareInfoList.add(aroInfo);
			} else {
				aroInfo.aroName = jsonObj.optString("aroName");
				String aroType = jsonObj.optString("aroType");
				// Server type "0" is stored as "100".
				if (TextUtils.equals(aroType,"0"))
					aroType = "100";
				aroInfo.aroType = aroType;
				aroInfo.aroURL = jsonObj.optString("aroUrl");
				aroInfo.thumbnailURL = jsonObj.optString("thumbnailURL");
				aroInfo.duration = jsonObj.optString("duration");
				aroInfo.linkAddress = jsonObj.optString("linkAddress");
				aroInfo.linkMessage = jsonObj.optString("linkMessage");
				aroInfo.snsMessage = jsonObj.optString("snsMessage");
				aroInfo.comment = jsonObj.optString("comment");
				aroInfo.updateTime = jsonObj.optString("updateTime");
				aroInfo.isSaveHistory = jsonObj.optString("history");

				aroInfo.displayText = jsonObj.optString("displayText");
				aroInfo.openLinkMode = jsonObj.optString("link_open");

				//音乐播放相关
				aroInfo.album = jsonObj.optString("album");
				aroInfo.sendTime = jsonObj.optString("sendTime");
				aroInfo.songName = jsonObj.optString("songName");
				aroInfo.artist = jsonObj.optString("artist");

				//图片集
				aroInfo.imageNames = jsonObj.optString("aro_names");
				aroShareInfoList.add(aroInfo);
			}
		}
		return aroShareInfoList;
	}


	/**
	 * Builds the checkARO request URL on top of the push home URL from the three comma lists, the
	 * device id and fixed app and version values, and returns the body fetched by JSONLoader; an
	 * empty result makes doInBackground skip parsing.
	 */
	private String getUpdateAroJson(String aroIds,String updateTimes,String shareFlags) {
		PushInfo pushInfo= new PushInfo(activity);
		String deviceId = pushInfo.getDeviceID();
		StringBuilder sb = new StringBuilder();
		sb.append(pushInfo.getPushHomeUrl());
		sb.append("checkARO?accessKey="
				+ "YOUR_ACCESS_KEY");
		sb.append("&check_aro_id="+aroIds);
		sb.append("&update_time="+updateTimes);
		sb.append("&share="+shareFlags);
		sb.append("&deviceId="+deviceId);
		sb.append("&app="+ "ar2").append("&");
		sb.append("version="+ "810");
		String strUrl = sb.toString();
		// Stored in the field so onCancelled can stop this request.
		jsonLoader = new JSONLoader();
		return jsonLoader.getJsonString(strUrl);
	}

	/** 任务取消 */
	@Override
	public void onCancelled() {
		super.onCancelled();
		// jsonLoader is still null when the task is cancelled before any request, including the
		// case with no stored records.
		if (jsonLoader != null) {
			jsonLoader.cancel();
		}
	}

	/**
	 * Deletes the old thumbnail file only when the new thumbnailURL maps to a different path; both
	 * paths use the stored aroId, so only the URL can make them differ, and an unchanged URL keeps
	 * the file.
	 */
	private void deleteThumbnailIfChanged(AroInfo videoInfo,
			AroInfo updateAroInfo) {
		String oldThumbnailPath = AppFileUtil.getThumnailPath(videoInfo.aroId,
				videoInfo.thumbnailURL);
		String newThumbnailPath = AppFileUtil.getThumnailPath(videoInfo.aroId,
				updateAroInfo.thumbnailURL);
		if (!TextUtils.equals(oldThumbnailPath, newThumbnailPath)) {
			if (FileUtil.isExists(oldThumbnailPath)) {
				FileUtil.deleteFile(oldThumbnailPath);
			}
		}
	}
}
