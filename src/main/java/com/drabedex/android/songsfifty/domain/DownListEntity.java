package com.drabedex.android.songsfifty.domain;

import java.io.Serializable;
import java.util.List;

/**
 * The save locations handed to DownSaveActivity as the "savelist" extra.
 */
public class DownListEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	List<DownSave> savelist;

	public List<DownSave> getSavelist() {
		return savelist;
	}

	public void setSavelist(List<DownSave> savelist) {
		this.savelist = savelist;
	}

}
