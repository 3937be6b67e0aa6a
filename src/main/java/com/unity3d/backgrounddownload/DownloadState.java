package com.unity3d.backgrounddownload;

/**
 * State of a download task, stored as its ordinal in the task table.
 */
public enum DownloadState {
	Idle,
	Downloading,
	Success,
	Fail;

	public static DownloadState fromInt(int value) {
		// A value outside the range throws ArrayIndexOutOfBoundsException. New states must go at
		// the end to keep stored ordinals valid.
		return values()[value];
	}
}
