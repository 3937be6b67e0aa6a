/*
 * Logs under one tag: debug messages print only while BackgroundDownload.DEBUG_DB is true, and
 * errors always print.
 */
package com.unity3d.backgrounddownload;

import android.util.Log;

public class LogWrapper {
	private static final String TAG = "BackgroundDownload";

	public static void LogDebug(String msg) {
		if (BackgroundDownload.DEBUG_DB) {
			Log.d(TAG, msg);
		}
	}

	public static void LogError(String msg) {
		Log.e(TAG, msg);
	}
}
