package com.drabedex.android.songsfifty.domain;

import java.io.Serializable;
import java.util.List;

/**
 * The music list handed to MusicActivity as the "playlist" extra.
 */
public class MusicPlayListEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	List<MusicFileModel> filelist;

	public List<MusicFileModel> getFilelist() {
		return filelist;
	}

	public void setFilelist(List<MusicFileModel> filelist) {
		this.filelist = filelist;
	}

}
