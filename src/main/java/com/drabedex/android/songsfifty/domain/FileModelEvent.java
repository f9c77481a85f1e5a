package com.drabedex.android.songsfifty.domain;

/**
 * EventBus event of a video file: tag "2", msg ACTION_DOWNLOAD_BROAD_CAST, ACTION_ALERT_SHOW or DELETE_SONG, and the file.
 */
public class FileModelEvent {

	String tag;
	String msg;
	FileModel fileModel;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public FileModel getFileModel() {
		return fileModel;
	}

	public void setFileModel(FileModel fileModel) {
		this.fileModel = fileModel;
	}

}
