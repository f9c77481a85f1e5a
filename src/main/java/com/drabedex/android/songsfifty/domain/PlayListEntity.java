package com.drabedex.android.songsfifty.domain;

import java.io.Serializable;
import java.util.List;

/**
 * The list handed to the video player as the "playlist" extra.
 */
public class PlayListEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	List<FileModel> filelist;

	public List<FileModel> getFilelist() {
		return filelist;
	}

	public void setFilelist(List<FileModel> filelist) {
		this.filelist = filelist;
	}

}
