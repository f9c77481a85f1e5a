package com.drabedex.android.songsfifty.domain;

import java.util.List;

/**
 * One row of the home list: a page of songs, or a pair of age categories.
 */
public class HomeDataEntity {

	/**
	 * 本页歌曲
	 */
	List<FileModel> list;
	/**
	 * 左侧分类
	 */
	AgeEntity leftAge;
	/**
	 * 右侧分类
	 */
	AgeEntity rightAge;

	public List<FileModel> getList() {
		return list;
	}

	public void setList(List<FileModel> list) {
		this.list = list;
	}

	public AgeEntity getLeftAge() {
		return leftAge;
	}

	public void setLeftAge(AgeEntity leftAge) {
		this.leftAge = leftAge;
	}

	public AgeEntity getRightAge() {
		return rightAge;
	}

	public void setRightAge(AgeEntity rightAge) {
		this.rightAge = rightAge;
	}

}
