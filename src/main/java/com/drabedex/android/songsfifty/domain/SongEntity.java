/*
 * A Serializable value for one feed entry: ids, category name, title, normal and high-definition
 * play URLs, large and small covers, a star rating kept as text, and the record type.
 * ServiceSongData gets these from each group's cat_contents after Gson parsing and hands them to
 * AgeDao.insertAll in one call.
 */
package com.drabedex.android.songsfifty.domain;

import java.io.Serializable;

/**
 * One song (or banner / recommended-app entry) of the song data feed, as stored in the song table.
 */
public class SongEntity implements Serializable {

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
	 * 栏目名称
	 */
	String catName;
	/**
	 * 标题
	 */
	String title;
	/**
	 * 播放地址
	 */
	String playurl;
	/**
	 * 播放地址（高清）
	 */
	String playurl_h;
	/**
	 * 封面图(大)
	 */
	String pic_b;
	/**
	 * 封面图(小)
	 */
	String pic_s;
	/**
	 * 星级
	 */
	String star;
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

	/**
	 * Among the banner rows (states 2), catid 250 marks slides and 251 marks pictures, as
	 * ServiceSongData's feed description states.
	 */
	public int getCatid() {
		return catid;
	}

	public void setCatid(int catid) {
		this.catid = catid;
	}

	public String getCatName() {
		return catName;
	}

	public void setCatName(String catName) {
		this.catName = catName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPlayurl() {
		return playurl;
	}

	public void setPlayurl(String playurl) {
		this.playurl = playurl;
	}

	public String getPlayurl_h() {
		return playurl_h;
	}

	public void setPlayurl_h(String playurl_h) {
		this.playurl_h = playurl_h;
	}

	public String getPic_b() {
		return pic_b;
	}

	public void setPic_b(String pic_b) {
		this.pic_b = pic_b;
	}

	public String getPic_s() {
		return pic_s;
	}

	public void setPic_s(String pic_s) {
		this.pic_s = pic_s;
	}

	/**
	 * The star rating is text, so sorting or comparing it needs a parse first; as strings, "10"
	 * sorts before "9".
	 */
	public String getStar() {
		return star;
	}

	public void setStar(String star) {
		this.star = star;
	}

	/**
	 * On a new feed version, ServiceSongData calls AgeDao.deleteByState for 0, 2, 3 and 4 but not
	 * for 1. This value therefore decides whether a row is replaced on a reload.
	 */
	public int getStates() {
		return states;
	}

	public void setStates(int states) {
		this.states = states;
	}

}
