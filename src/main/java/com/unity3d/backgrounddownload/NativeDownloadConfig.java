package com.unity3d.backgrounddownload;

/**
 * The downloader's global settings, kept in one row of the config table.
 */
public class NativeDownloadConfig {
	/**
	 * These defaults apply while the config table has no row.
	 */
	public int notAllowNewTaskFromCallback = 0;
	public String appVersion;
	public short downloadType = 1;
	// Completions counted while new starts were blocked; Retry starts that many tasks.
	public int taskStartAcc = 0;
}
