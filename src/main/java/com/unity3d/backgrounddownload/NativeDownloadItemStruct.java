package com.unity3d.backgrounddownload;

/**
 * One download task, a row of the task table keyed by name.
 */
public class NativeDownloadItemStruct {
	public String name;
	public String longName;
	public String url;
	public String localFileUrl;
	public String md5;
	public String appVersion;
	public String ext;
	public long totalSize;
	public int priority;
	public boolean isForce;
	/**
	 * Stays -1 until DownloadRequestHandler.start enqueues the download.
	 */
	public long uniqueId = -1;
	public DownloadState downloadState = DownloadState.Idle;

	// The database the row was read from or written to.
	CustomSQLite3DataBase db;

	/**
	 * db must have been set by reading or writing through CustomSQLite3DataBase, or this throws
	 * NullPointerException.
	 */
	public void SaveValues() {
		db.UpdateDownloadTask(this);
	}
}
