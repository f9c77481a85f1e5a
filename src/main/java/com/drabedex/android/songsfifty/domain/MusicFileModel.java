/*
 * A plain Serializable holder for one music file: its download URL, local file name, title, id,
 * download progress and status, size text, type and duration. Each getter or setter reads or
 * writes one field and performs no checks or conversions.
 */
package com.drabedex.android.songsfifty.domain;

import java.io.Serializable;

/**
 * One music file as listed, downloaded and stored in musicFilemodel.
 */
public class MusicFileModel implements Serializable {

	/**
	 * Kept fixed so that Java serialization still accepts objects written before a compatible
	 * change to the fields.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 下载地址
	 */
	String url;
	/**
	 * 本地文件名
	 */
	String localname;
	/**
	 * 歌曲名
	 */
	String name;
	/**
	 * 歌曲id
	 */
	int conid;
	/**
	 * 下载进度(0-100)
	 */
	int progress;
	/**
	 * 下载状态
	 */
	int status;
	/**
	 * 已下载/总大小
	 */
	String downloadPerSize;
	/**
	 * 类型
	 */
	String sid;
	/**
	 * 时长
	 */
	String count_time;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLocalname() {
		return localname;
	}

	public void setLocalname(String localname) {
		this.localname = localname;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getConid() {
		return conid;
	}

	public void setConid(int conid) {
		this.conid = conid;
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * There is no range check here, so a value outside 0-100 is stored as given; callers must keep
	 * to the documented range.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * The status is a bare int with no meaning assigned in this class; its readers and writers
	 * must agree on the codes.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public String getDownloadPerSize() {
		return downloadPerSize;
	}

	public void setDownloadPerSize(String downloadPerSize) {
		this.downloadPerSize = downloadPerSize;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getCount_time() {
		return count_time;
	}

	public void setCount_time(String count_time) {
		this.count_time = count_time;
	}

}
