/*
 * Integer codes naming each background task; UpdateSysTask passes DOWN_UPDATE_FILE_TASK as the
 * taskType of updateViews.
 */
package com.drabedex.android.songsfifty.task;

public final class AsyncUpdateType {
	public static final int NONE = 0;
	public static final int DOWN_VIDEO_TASK = 1;
	public static final int GET_SONG_LIST_TASK = 2;
	public static final int PLAY_RECORD_TASK = 3;
	public static final int CHECK_VERSION_TASK = 4;
	public static final int DOWN_UPDATE_FILE_TASK = 5;
}
