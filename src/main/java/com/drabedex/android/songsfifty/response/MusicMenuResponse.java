package com.drabedex.android.songsfifty.response;

import com.drabedex.android.songsfifty.client.ObjectResponse;

import java.util.List;

/**
 * Reply of the music catalogue: its version, the categories and the songs of all categories.
 */
public class MusicMenuResponse extends ObjectResponse {

	String list_ver;

	List<MusicSongMenu> menus;

	List<MusicSingCatContentsBean> contents;

	public String getList_ver() {
		return list_ver;
	}

	public List<MusicSongMenu> getMenus() {
		return menus;
	}

	public List<MusicSingCatContentsBean> getContents() {
		return contents;
	}
}
