/*
 * A plain Serializable record of one play: song id, column id, play type and record type. Each is
 * an int that stays 0 until it is set, and no accessor validates or derives anything.
 */
package com.drabedex.android.songsfifty.domain;

import java.io.Serializable;

/**
 * One play record of the old play table.
 */
public class PlayEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 歌曲id
	 */
	int conid;
	/**
	 * 栏目id
	 */
	int catid;
	/**
	 * 播放类型
	 */
	int playtype;
	/**
	 * 记录类型
	 */
	int states;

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

	public int getPlaytype() {
		return playtype;
	}

	public void setPlaytype(int playtype) {
		this.playtype = playtype;
	}

	public int getStates() {
		return states;
	}

	public void setStates(int states) {
		this.states = states;
	}

}
