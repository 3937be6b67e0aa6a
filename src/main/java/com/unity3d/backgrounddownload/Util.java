package com.unity3d.backgrounddownload;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;

public class Util {
	/**
	 * After a restart: drops the tasks when the table must be dropped, else makes a handler for
	 * each task that was downloading.
	 */
	public static void RebuildHandlers(Context context, CustomSQLite3DataBase db, LinkedList<DownloadRequestHandler> list, boolean needDropTable) {
		// The tasks are dropped and no handlers are added.
		if (needDropTable) {
			LogWrapper.LogDebug("RebuildHandlers: drop all tasks");
			db.ClearAllTasks();
			return;
		}
		// Highest priority first, so the handlers are listed in that order.
		Cursor cursor = db.QueryByDownloadState(DownloadState.Downloading);
		while (cursor.moveToNext()) {
			list.add(new DownloadRequestHandler(db.GetCurrPositionItem(cursor), context));
		}
		cursor.close();
		LogWrapper.LogDebug("RebuildHandlers: " + list.size() + " downloading tasks");
	}

	/**
	 * Applies the results of downloads that ended while the app was not running, and drops their
	 * handlers.
	 */
	public static void NormalizeDownloadingTask(Context context, CustomSQLite3DataBase db, LinkedList<DownloadRequestHandler> list) {
		// With modify, the results are saved. Handlers whose tasks finished, failed or were taken
		// over are removed.
		list.removeIf(handler -> !handler.NormalizeStatus(true));
	}

	public static boolean CheckIsDownloadFinish(Context context, CustomSQLite3DataBase db) {
		// An empty task table counts as finished; any Idle, Downloading or Fail task does not.
		for (NativeDownloadItemStruct task : db.GrabAllDownloadTask().values()) {
			if (task.downloadState != DownloadState.Success) {
				return false;
			}
		}
		return true;
	}

	public static boolean FileIsExists(String path) {
		// A null path counts as absent.
		return path != null && new File(path).exists();
	}

	public static void RemoveTmpFile(String path) {
		File file = new File(path);
		// A file that is already missing is not an error; only a failed delete is logged.
		if (file.exists() && !file.delete()) {
			LogWrapper.LogError("RemoveTmpFile failed: " + path);
		}
	}

	/**
	 * Moves from to to, replacing what is there; with keepFrom the source is copied instead.
	 */
	public static boolean FileRename(String from, String to, boolean keepFrom) {
		// Any failure, including a missing source, is logged and returns false rather than
		// throwing.
		try {
			Path source = new File(from).toPath();
			Path target = new File(to).toPath();
			if (keepFrom) {
				Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
			} else {
				Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (Exception e) {
			LogWrapper.LogError("FileRename " + from + " -> " + to + " failed: " + e);
			return false;
		}
	}
}
