/*
 * Handles the system's download-complete broadcast. It finds the finished DownloadManager id,
 * updates the matching stored task through ModifyDownloadResult, then either starts one more idle
 * task or, while callback starts are blocked, counts the completion in taskStartAcc for
 * BackgroundDownload.Retry and reports to the static Callback. The same Callback, set by
 * setCallback, gets downloadCompleted through DownloadFinish once all tasks are done.
 */
package com.unity3d.backgrounddownload;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class CompletionReceiver extends BroadcastReceiver {

	public interface Callback {
		void downloadCompleted();
		void downloadFinishWithError();
		void downloadFinishWithFail();
	}

	private static final String TAG = "CompletionReceiver";

	private static Callback callback;

	public static void DownloadFinish(){
		LogWrapper.LogDebug("all native-download tasks completed ...");
		if (callback != null) {
			callback.downloadCompleted();
		}
	}

	public static void setCallback(Callback c){
		callback = c;
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
			return;
		}
		Context appContext = context.getApplicationContext();
		// -1 is the marker for a broadcast that carries no download id.
		long completeUniqueId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		CustomSQLite3DataBase db = new CustomSQLite3DataBase(appContext);
		// 未携带下载ID时，从下载中的任务里查找已成功完成的那个。
		if (completeUniqueId == -1) {
			LogWrapper.LogDebug("EXTRA_DOWNLOAD_ID not exists...");
			Cursor cursor = db.QueryByDownloadState(DownloadState.Downloading);
			if (cursor.getCount() < 1){
                cursor.close();
				return;
			}
			DownloadManager dmg = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Query query = new DownloadManager.Query();
			while (cursor.moveToNext()) {
				long uniqueId = cursor.getLong(cursor.getColumnIndex("uniqueId"));
				query.setFilterById(uniqueId);
				Cursor downloadcursor = dmg.query(query);
				if (downloadcursor.getCount() == 0) {
					downloadcursor.close();
				}
				else {
					downloadcursor.moveToFirst();
					int status = downloadcursor.getInt(downloadcursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
					downloadcursor.close();
					// The first Downloading row that DownloadManager reports as successful is
					// taken as the completed one.
					if (status == DownloadManager.STATUS_SUCCESSFUL) {
						completeUniqueId = uniqueId;
						break;
					}
				}
			}
			cursor.close();
		}
		
		if (completeUniqueId == -1) {
			LogWrapper.LogError("not found completeUniqueId ...");
			return ;
		}
		NativeDownloadConfig config = db.QueryDownloadConfig();
		int downloadStatus = ModifyDownloadResult(appContext, db, completeUniqueId, config);
		// 0 means no stored task has this id, so the broadcast is ignored.
		if (downloadStatus == 0) {
			LogWrapper.LogError("数据库中没有对应的cs任务。（清理数据后的取消下载）");
			return ;
		}
		// Unblocked: after the finish check, one idle task replaces the finished one.
		if(config.notAllowNewTaskFromCallback == 0) {
			if (Util.CheckIsDownloadFinish(appContext,db)){
				CompletionReceiver.DownloadFinish();
			}
			BackgroundDownload.ReallyStartRequests(appContext, db, 1);
		}
		else {
			
			// Blocked: the completion is counted so Retry can later start that many tasks.
			config.taskStartAcc ++;
			db.SaveDownloadConfig(config);
			if (callback != null) {
				// Status 1 (task saved as Fail) reports downloadFinishWithError; status 2 reports
				// downloadFinishWithFail.
				if (downloadStatus == 1) {
					callback.downloadFinishWithError();
				}
				else{
					callback.downloadFinishWithFail();
				}
			}
		}
	}

	/**
	 * Returns 0 when no stored task matches, 1 when the task ends as Fail and 2 otherwise. For a
	 * checkFinished result other than 1 or -1, the state is saved unchanged and 2 is returned.
	 */
	public int ModifyDownloadResult(Context context, CustomSQLite3DataBase db, long completeUniqueId, NativeDownloadConfig config){
		Cursor cursor = db.QueryByUniqueID(completeUniqueId);
		if (cursor.getCount() < 1){
			cursor.close();
			return 0;
		}
		
		cursor.moveToFirst();
		NativeDownloadItemStruct task = db.GetCurrPositionItem(cursor);
		DownloadRequestHandler handle = new DownloadRequestHandler(task, context);
		int finished = handle.checkFinished();
		LogWrapper.LogDebug("onReceive ModifyDownloadResult: " + "finished " + finished + " getError " + handle.getError());
		// Fail Success Idle
		if (finished == 1) {
			String tmpFileUrl = task.localFileUrl + BackgroundDownload.TMP_SUFFIX;
			// The download is written to the temporary path and moved to its final path only on
			// success.
			Util.FileRename(tmpFileUrl, task.localFileUrl, false);
			task.downloadState = DownloadState.Success;
		}
		else if (finished == -1) {
			task.ext = handle.getError();
			// Blocking on the shared config sends onReceive into its blocked branch, which saves
			// the flag, counts this completion and calls the callback.
			config.notAllowNewTaskFromCallback = 1;
			if (handle.NeedTipManualRetry()) {
				// 改为idle,需要手动重试下载。
				task.downloadState = DownloadState.Idle;
			}
			else {
				LogWrapper.LogError("NativeDownload Fatal Error: " + handle.getError());
				task.downloadState = DownloadState.Fail;
			}
		}
		task.SaveValues();
        cursor.close();
		return task.downloadState == DownloadState.Fail ? 1 : 2;
	}
}
