/*
 * Keeps the download state for the whole process in static fields and drives when downloads start.
 * Init reads and updates the saved config, creates the collections and records the URL prefixes,
 * so it must run before the other methods. FillInDownloadTask only queues tasks in memory;
 * StartRequests merges that queue into the database, sets the size totals and starts up to
 * MAX_PARALLEL_CNT idle tasks. Started handlers go to the concurrent newHandles queue, and Tick
 * moves them into handlerLinkedList and recomputes the downloaded byte count.
 */
package com.unity3d.backgrounddownload;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BackgroundDownload {
	public static final boolean DEBUG_DB = true;
	
	/**
	 * Filled by FillInDownloadTask and emptied by FillInTask during StartRequests.
	 */
	public static Queue<NativeDownloadItemStruct> csDownloadTaskQueue;
	public static LinkedList <DownloadRequestHandler> handlerLinkedList;
	/**
	 * ReallyStartRequests also runs from CompletionReceiver.onReceive, so new handlers pass
	 * through this concurrent queue, and only Tick moves them into handlerLinkedList.
	 */
	public static ConcurrentLinkedQueue<DownloadRequestHandler> newHandles;
	/**
	 * Joined with each task's longName in FillInTask to form its download url; localFileUrlPrefix
	 * forms its local path the same way.
	 */
	public static String urlPrefix;
	public static String localFileUrlPrefix;
	public static final String TMP_SUFFIX = ".native_tmp";
	/**
	 * Static, so RecreateRequests rebuilds handlers at most once per loaded class.
	 */
	private static boolean isRecreate = false;
	
	public static boolean needDropTable;
	
	public static final int MAX_PARALLEL_CNT = 8;

	public static void Init(Context context ,String url,String destinationUrl,String appVersion,boolean downloadType){
		handlerLinkedList = new LinkedList<DownloadRequestHandler>();
		newHandles = new ConcurrentLinkedQueue<DownloadRequestHandler>();
		csDownloadTaskQueue = new LinkedList<NativeDownloadItemStruct>();
		
		// 读取配置，设置全局状态。
		CustomSQLite3DataBase db = new CustomSQLite3DataBase(context);
		NativeDownloadConfig config = db.QueryDownloadConfig();
		// Starts out blocked: completion broadcasts cannot start new tasks until StartRequests or
		// Retry saves the flag as 0.
		config.notAllowNewTaskFromCallback = 1;
		// 版本变化或非下载模式时需要清表。
		boolean versionChanged = config.appVersion != null && config.appVersion.equals(appVersion) == false;
		// A stored null version counts as unchanged, so a first run with downloadType true keeps
		// the table; a version "1" then "2" drops it.
		needDropTable = versionChanged || downloadType == false;
		config.appVersion = appVersion;
		config.downloadType = (short)(downloadType ? 1:0);
		db.SaveDownloadConfig(config);
		LogWrapper.LogDebug("Init needDropTable, " + needDropTable);

		BackgroundDownload.urlPrefix =  url;
		BackgroundDownload.localFileUrlPrefix =  destinationUrl;
	}
	
	public static void UnInit(Context context){
		CustomSQLite3DataBase db = new CustomSQLite3DataBase(context);
		db.ClearAllTasks();
		db.ResetGlobalConfig();
	}
	
	// 已经下载的文件的大小。
	public static long cacheDownloadedSize = 0;
	// 所有的任务大小
	public static long totalSize = Long.MAX_VALUE;
	/**
	 * Recomputed by each Tick as the bytes of handlers not yet successful plus
	 * cacheDownloadedSize.
	 */
	public static long reallyDownloadedSize = 0;
	// 能否查询下载进度。
	public static boolean canQueryDownloadProcess = false;
	/**
	 * Rebuilds totals from the merged task table: tasks of 100 (Success) and 50 (Idle) give
	 * cacheDownloadedSize 100 and totalSize 150. It also enables Tick's progress pass.
	 */
	public static void InitDownloadSize(Hashtable<String, NativeDownloadItemStruct> ht) {
		cacheDownloadedSize = 0;
		totalSize = 0;
		for (NativeDownloadItemStruct task: ht.values()) {
			if (task.downloadState == DownloadState.Success) {
				cacheDownloadedSize += task.totalSize;
			}
			totalSize += task.totalSize;
		}
		canQueryDownloadProcess = true;
	}
	
	public static void Tick(Context context) {
		// Handlers are adopted on every Tick, even before progress queries are enabled.
		while (newHandles.isEmpty() == false) {
			handlerLinkedList.add(newHandles.poll());
		}
		
		if (canQueryDownloadProcess == false) {
			return ;
		}
		
		Iterator<DownloadRequestHandler> iterator = handlerLinkedList.iterator();
		reallyDownloadedSize = 0;
		while (iterator.hasNext()) {
			DownloadRequestHandler requestHandler = iterator.next();
			// A handler whose NormalizeStatus(false) returns false leaves the list, but the size
			// step below still runs for it in this pass.
			if (requestHandler.NormalizeStatus(false) == false) {
				iterator.remove();
			}
			if (requestHandler.nativeDownloadItemStruct.downloadState != DownloadState.Success) {
				reallyDownloadedSize += requestHandler.GetDownloadedSize();
			}
			else {
				cacheDownloadedSize += requestHandler.nativeDownloadItemStruct.totalSize;
			}
		}
		reallyDownloadedSize += cacheDownloadedSize;
	}
	
	public static long GetDownloadedSize() {
		return reallyDownloadedSize;
	}
	
	public static long GetTotalDownloadSize() {
		return totalSize;
	}
	
	public static void Retry(Context context) {
		CustomSQLite3DataBase db = new CustomSQLite3DataBase(context);
		NativeDownloadConfig config = db.QueryDownloadConfig();
		config.notAllowNewTaskFromCallback = 0;
		// Retry starts only as many tasks as completions that arrived while new starts were
		// blocked, then resets the counter; the cleared flag is saved either way.
		int taskStartAcc = config.taskStartAcc;
		LogWrapper.LogDebug("Retry: 需要发起请求个数：" + config.taskStartAcc);
		config.taskStartAcc = 0;
		db.SaveDownloadConfig(config);
		if (taskStartAcc > 0) {
			ReallyStartRequests(context, db, taskStartAcc);
		}
	}
	
	// 每次游戏重启，都不应该重复执行本函数。
	public static void RecreateRequests(Context context){
		if (isRecreate) {
			LogWrapper.LogDebug("RecreateRequests: 已重建过");
			return;
		}
		isRecreate = true;
		
		CustomSQLite3DataBase db = new CustomSQLite3DataBase(context);
		// needDropTable, set by Init, is passed on so the rebuild can discard stored tasks.
		Util.RebuildHandlers(context, db, handlerLinkedList, needDropTable);
		Util.NormalizeDownloadingTask(context,db,handlerLinkedList);
	}
	
	public static void FillInDownloadTask(Context context,String destinationName, String url, long totalSize, String md5, int priority, boolean isForce){
		LogWrapper.LogDebug("FillInDownloadTask name: " + destinationName + " longName: " + url);
		NativeDownloadItemStruct task = new NativeDownloadItemStruct();
		task.longName = url;
		task.md5 = md5;
		task.name = destinationName;
		task.totalSize = totalSize;
		task.priority = priority;
		task.downloadState = DownloadState.Idle;
		task.isForce = isForce;
		// Nothing is written to the database here; StartRequests does that.
		csDownloadTaskQueue.add(task);
	}
	
	public static void StartRequests(Context context){
		LogWrapper.LogDebug("StartRequests");
		CustomSQLite3DataBase db = new CustomSQLite3DataBase(context);
		NativeDownloadConfig config = db.QueryDownloadConfig();
		// Clears the counter and unblocks callback starts before merging, so completions arriving
		// later can start the next task.
		config.taskStartAcc = 0;
		config.notAllowNewTaskFromCallback = 0;
		db.SaveDownloadConfig(config);
		
		Hashtable<String,NativeDownloadItemStruct> ht = FillInTask(context, csDownloadTaskQueue,db,config);
		InitDownloadSize(ht);
		if (Util.CheckIsDownloadFinish(context,db)){
			CompletionReceiver.DownloadFinish();
		}
		else{
			// Fills the free slots: with 3 tracked handlers, 8 - 3 = 5 tasks are started.
			int startCnt = MAX_PARALLEL_CNT - handlerLinkedList.size();
			ReallyStartRequests(context, db, startCnt);
		}
	}
	
	public static void ReallyStartRequests(Context context, CustomSQLite3DataBase db, int startCnt) {
		LogWrapper.LogDebug("ReallyStartRequests： start requests cnt: " + startCnt);
		NativeDownloadConfig config = db.QueryDownloadConfig();
		// Init stores downloadType 0 when called with false, and then no task is started from
		// anywhere.
		if (config.downloadType == 0) {
			return;
		}
		
		Cursor cursor = db.QueryByDownloadState(DownloadState.Idle);

		int currCount = 0;
		// Stops at startCnt or at the end of the idle rows; a startCnt of 0 or less starts
		// nothing.
		while (currCount < startCnt && cursor.moveToNext()) {
			NativeDownloadItemStruct task = db.GetCurrPositionItem(cursor);
			DownloadRequestHandler newHandle = new DownloadRequestHandler(task, context);
			newHandle.start(context);
			// newHandles is created only by Init, so if the receiver runs before Init, the handler
			// still starts but is not tracked.
			if (BackgroundDownload.newHandles != null) {
				BackgroundDownload.newHandles.offer(newHandle);
			}
			currCount++;
		}
		cursor.close();
	}

	/**
	 * Returns DownloadManager's byte count for the stored task with this longName, or 0 when no
	 * stored row or no DownloadManager entry matches its uniqueId.
	 */
	public static long GrabProgressByLongName(Context context,String longName){
		CustomSQLite3DataBase db = new CustomSQLite3DataBase(context);
		Cursor cursor = db.QueryByLongName(longName);
		if (cursor.getCount() < 1){
            cursor.close();
			return 0;
		}
		cursor.moveToFirst();
		NativeDownloadItemStruct task = db.GetCurrPositionItem(cursor);
		
		DownloadManager dmg = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(task.uniqueId);
		Cursor downloadcursor = dmg.query(query);
		if (downloadcursor.getCount() == 0) {
			downloadcursor.close();
			cursor.close();
			return 0;
		}
		else {
			downloadcursor.moveToFirst();
			long currentBytes = downloadcursor.getLong(downloadcursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			downloadcursor.close();
            cursor.close();
			LogWrapper.LogDebug(longName + " GrabProgressByLongName " + currentBytes);
			return currentBytes;
		}
	}

	private static Hashtable<String,NativeDownloadItemStruct> FillInTask(
			Context context,
			Queue<NativeDownloadItemStruct> itemQueue,
			CustomSQLite3DataBase db,
			NativeDownloadConfig config){
		// Starts from every stored task keyed by name; queued tasks then replace or add entries.
		Hashtable<String,NativeDownloadItemStruct> result = db.GrabAllDownloadTask();

		while (!itemQueue.isEmpty()) {
			NativeDownloadItemStruct newTask = itemQueue.poll();
			newTask.appVersion = config.appVersion;
			newTask.url = urlPrefix + newTask.longName;
			newTask.localFileUrl = localFileUrlPrefix + newTask.longName;
			NativeDownloadItemStruct oldTask = null;
			if (result.containsKey(newTask.name)) {
				oldTask = result.get(newTask.name);
				// A stored task is replaced when forced or when its md5 changed; for example,
				// identical md5 and not forced keeps it.
				boolean needRemove = newTask.isForce || oldTask.md5.equals(newTask.md5) == false;
				// Also replaced when it was marked Success but its final file is gone.
				needRemove =  needRemove || (oldTask.downloadState == DownloadState.Success && !Util.FileIsExists(newTask.localFileUrl));
				if (needRemove) {
					LogWrapper.LogDebug("MD5发生变化 || 强制下载 || 下载成功，单文件被删除了");
					
					// Both the final file and its temporary file are removed so the download
					// starts from nothing.
					Util.RemoveTmpFile(newTask.localFileUrl);
					Util.RemoveTmpFile(newTask.localFileUrl + TMP_SUFFIX);
					db.UpdateDownloadTask(newTask);
					result.put(newTask.name, newTask);
				}
				else{
					// 啥都不干。
					continue;
				}
			}
			else {
				Util.RemoveTmpFile(newTask.localFileUrl);
				Util.RemoveTmpFile(newTask.localFileUrl + TMP_SUFFIX);
				db.InsertDownloadTask(newTask);

				result.put(newTask.name, newTask);
			}
		}

		Iterator<DownloadRequestHandler> iterator = handlerLinkedList.iterator();
		while (iterator.hasNext()) {
			DownloadRequestHandler requestHandler = iterator.next();
			// Handlers whose task now has a different md5 in the table are removed, because they
			// are downloading outdated content.
			if (result.containsKey(requestHandler.nativeDownloadItemStruct.name)
					&& !result.get(requestHandler.nativeDownloadItemStruct.name).md5.equals(requestHandler.nativeDownloadItemStruct.md5)) {
				LogWrapper.LogDebug("MD5发生变化，任务需要废弃");
				requestHandler.remove();
			}
		}
		return result;
	}
}
