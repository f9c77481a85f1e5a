package com.drabedex.android.songsfifty.response;

import com.drabedex.android.songsfifty.client.ObjectResponse;
import com.drabedex.android.songsfifty.domain.AgeEntity;

import java.util.List;

/**
 * Reply of the song data feed and of the recommended apps: groups of songs (cat_contents), each
 * song carrying the states it is stored with, and the version of the data.
 */
public class ContentsResponse extends ObjectResponse {

	String ver;

	List<AgeEntity> contents;

	public String getVer() {
		return ver;
	}

	public List<AgeEntity> getContents() {
		return contents;
	}
}
