/*
 * A serializable record of one song file, used for download records, favourites and history alike.
 * SongRecordUtils.update fills it from a song row: both fileid and conid come from the song's
 * conid, url is the play URL, and states is the record kind passed in. It sets downloadPerSize to
 * "", and updateTime is System.currentTimeMillis() as a string.
 */
package com.drabedex.android.songsfifty.domain;

import java.io.Serializable;

/**
 * One song file as listed, downloaded and stored (download records, favourites, history).
 */
public class FileModel implements Serializable {

	/**
	 * Fixed so that serialized instances keep matching this class; changing it makes earlier
	 * serialized forms fail to read.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 文件id
	 */
	int fileid;
	/**
	 * 下载地址
	 */
	String url;
	/**
	 * 歌曲名
	 */
	String name;
	/**
	 * 图片
	 */
	String img;
	/**
	 * 栏目名称
	 */
	String catName;
	/**
	 * 歌曲id
	 */
	int conid;
	/**
	 * 栏目id
	 */
	int catid;
	/**
	 * 下载进度(0-100)
	 */
	int progress;
	/**
	 * 是否暂停
	 */
	int isPaused;
	/**
	 * 更新时间(毫秒)
	 */
	String updateTime;
	/**
	 * 下载状态
	 */
	int status;
	/**
	 * 已下载/总大小
	 */
	String downloadPerSize;
	/**
	 * 记录类型
	 */
	int states;

	public int getFileid() {
		return fileid;
	}

	public void setFileid(int fileid) {
		this.fileid = fileid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getCatName() {
		return catName;
	}

	public void setCatName(String catName) {
		this.catName = catName;
	}

	public int getConid() {
		return conid;
	}

	public void setConid(int conid) {
		this.conid = conid;
	}

	public int getCatid() {
		return catid;
	}

	public void setCatid(int catid) {
		this.catid = catid;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getIsPaused() {
		return isPaused;
	}

	public void setIsPaused(int isPaused) {
		this.isPaused = isPaused;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * status is a separate field from states: states holds the record kind, which SongRecordUtils
	 * uses together with url to find a record.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getDownloadPerSize() {
		return downloadPerSize;
	}

	public void setDownloadPerSize(String downloadPerSize) {
		this.downloadPerSize = downloadPerSize;
	}

	/**
	 * SongRecordUtils passes this kind into both the row lookup and the new record, so one URL can
	 * have one record of each kind.
	 */
	public int getStates() {
		return states;
	}

	public void setStates(int states) {
		this.states = states;
	}

}
