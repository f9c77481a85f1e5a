/*
 * Wraps a list of MusicSongMenu so the page's categories travel as one Serializable value. The
 * setter keeps the list it is given, not a copy.
 */
package com.drabedex.android.songsfifty.domain;

import com.drabedex.android.songsfifty.response.MusicSongMenu;

import java.io.Serializable;
import java.util.List;

/**
 * The music categories of one page, handed to SongPageFragment.
 */
public class MusicSongListEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	List<MusicSongMenu> filelist;

	public List<MusicSongMenu> getFilelist() {
		return filelist;
	}

	public void setFilelist(List<MusicSongMenu> filelist) {
		this.filelist = filelist;
	}

}
