/*
 * A serializable age category holding its id, name, introduction, picture, record type and the
 * list of its songs.
 */
package com.drabedex.android.songsfifty.domain;

import java.io.Serializable;
import java.util.List;

/**
 * One age category of the song data feed, with its songs.
 */
public class AgeEntity implements Serializable {

	/**
	 * Fixed so that serialized instances keep matching this class; changing it makes earlier
	 * serialized forms fail to read.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 分类id
	 */
	int catid;
	/**
	 * 分类名称
	 */
	String catname;
	/**
	 * 简介
	 */
	String introduction;
	/**
	 * 分类图片
	 */
	String catpic;
	/**
	 * 记录类型
	 */
	int states;
	/**
	 * 分类下的歌曲
	 */
	List<SongEntity> cat_contents;

	public int getCatid() {
		return catid;
	}

	public void setCatid(int catid) {
		this.catid = catid;
	}

	public String getCatname() {
		return catname;
	}

	public void setCatname(String catname) {
		this.catname = catname;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getCatpic() {
		return catpic;
	}

	public void setCatpic(String catpic) {
		this.catpic = catpic;
	}

	public int getStates() {
		return states;
	}

	public void setStates(int states) {
		this.states = states;
	}

	/**
	 * Returns the stored list itself, not a copy; it is null until set.
	 */
	public List<SongEntity> getCat_contents() {
		return cat_contents;
	}

	public void setCat_contents(List<SongEntity> cat_contents) {
		this.cat_contents = cat_contents;
	}

}
