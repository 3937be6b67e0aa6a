package com.unity3d.backgrounddownload;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

/**
 * Runs one task through the system DownloadManager, which saves the file at its temp path
 * (localFileUrl + TMP_SUFFIX) and broadcasts DOWNLOAD_COMPLETE to CompletionReceiver.
 */
public class DownloadRequestHandler {
	public NativeDownloadItemStruct nativeDownloadItemStruct;
	private final DownloadManager downloadManager;
	private String error;
	private int failReason;

	public DownloadRequestHandler(NativeDownloadItemStruct nativeDownloadItemStruct, Context context) {
		this.nativeDownloadItemStruct = nativeDownloadItemStruct;
		this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	public void start(Context context) {
		NativeDownloadItemStruct task = nativeDownloadItemStruct;
		// For example, localFileUrl /d/a.bin downloads to /d/a.bin plus TMP_SUFFIX. The final name
		// appears only after the rename in NormalizeStatus.
		File tmpFile = new File(task.localFileUrl + BackgroundDownload.TMP_SUFFIX);
		File folder = tmpFile.getParentFile();
		// The destination folder must exist before the file is enqueued.
		if (folder != null && !folder.exists()) {
			folder.mkdirs();
		}
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(task.url));
		request.setDestinationUri(Uri.fromFile(tmpFile));
		// The system's id is kept so the row can be matched and the download queried later.
		task.uniqueId = downloadManager.enqueue(request);
		task.downloadState = DownloadState.Downloading;
		// SaveValues updates by name, so the task's row must already exist.
		task.SaveValues();
		LogWrapper.LogDebug("start " + task.name + " id " + task.uniqueId);
	}

	/**
	 * Reads the task's state again from its row. With modify, a download that ended without the
	 * completion broadcast being handled (the app was not running) gets its result applied as
	 * CompletionReceiver would. Returns whether the task is still downloading for this handler: a
	 * row that a newer download of the file took over is no longer its own.
	 */
	public boolean NormalizeStatus(boolean modify) {
		NativeDownloadItemStruct task = nativeDownloadItemStruct;
		// The row is looked up by longName, not by name.
		try (Cursor cursor = task.db.QueryByLongName(task.longName)) {
			if (!cursor.moveToFirst()) {
				return false;
			}
			NativeDownloadItemStruct row = task.db.GetCurrPositionItem(cursor);
			// A different uniqueId means a newer download of the file has replaced this row.
			if (row.uniqueId != task.uniqueId) {
				return false;
			}
			// The row's fresh values are used from here on.
			nativeDownloadItemStruct = task = row;
		}
		if (task.downloadState != DownloadState.Downloading) {
			return false;
		}
		if (modify) {
			int finished = checkFinished();
			if (finished == 1) {
				// Moves the temp file to the final path, replacing any older file.
				Util.FileRename(task.localFileUrl + BackgroundDownload.TMP_SUFFIX, task.localFileUrl, false);
				task.downloadState = DownloadState.Success;
			} else if (finished == -1) {
				task.ext = getError();
				// Retryable reasons go back to Idle to be started again; the rest end as Fail.
				// Either way, the message is kept in ext.
				task.downloadState = NeedTipManualRetry() ? DownloadState.Idle : DownloadState.Fail;
			}
			// This also saves while the download is still running (0), writing back the row as it
			// was read.
			task.SaveValues();
		}
		return task.downloadState == DownloadState.Downloading;
	}

	public long GetDownloadedSize() {
		try (Cursor cursor = query()) {
			if (!cursor.moveToFirst()) {
				// Returns 0 when the system has no record of the download.
				return 0;
			}
			return cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
		}
	}

	public void remove() {
		downloadManager.remove(nativeDownloadItemStruct.uniqueId);
	}

	/**
	 * 1 when the download succeeded, -1 when it failed or the system no longer knows it, 0 while
	 * it goes on.
	 */
	public int checkFinished() {
		try (Cursor cursor = query()) {
			if (!cursor.moveToFirst()) {
				// A download the system no longer lists counts as a failure that can be retried.
				error = "download " + nativeDownloadItemStruct.uniqueId + " not found";
				failReason = DownloadManager.ERROR_CANNOT_RESUME;
				return -1;
			}
			int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
			if (status == DownloadManager.STATUS_SUCCESSFUL) {
				return 1;
			}
			if (status == DownloadManager.STATUS_FAILED) {
				failReason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
				error = "download failed, reason " + failReason;
				return -1;
			}
			// Pending, running or paused.
			return 0;
		}
	}

	public String getError() {
		return error;
	}

	/**
	 * A failure of the connection or the storage may pass on a later try; an HTTP error answer or
	 * a file error will not.
	 */
	public boolean NeedTipManualRetry() {
		// Only checkFinished sets failReason. Before it runs, failReason is 0 and this returns
		// false.
		switch (failReason) {
			case DownloadManager.ERROR_HTTP_DATA_ERROR:
			case DownloadManager.ERROR_CANNOT_RESUME:
			case DownloadManager.ERROR_INSUFFICIENT_SPACE:
			case DownloadManager.ERROR_DEVICE_NOT_FOUND:
				return true;
			default:
				return false;
		}
	}

	private Cursor query() {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(nativeDownloadItemStruct.uniqueId);
		return downloadManager.query(query);
	}
}
