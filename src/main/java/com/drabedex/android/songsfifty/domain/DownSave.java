/*
 * A serializable pair of a display title and a file path for one download save location; both stay
 * null until set.
 */
package com.drabedex.android.songsfifty.domain;

import java.io.Serializable;

/**
 * One save location for downloads.
 */
public class DownSave implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 名称
	 */
	String title;
	/**
	 * 路径
	 */
	String path;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

}
