package com.drabedex.android.songsfifty.response;

import com.drabedex.android.songsfifty.client.ObjectResponse;
import com.drabedex.android.songsfifty.domain.Points;

import java.util.List;

/**
 * Reply of the points history: the user's entries, newest first, and the server's time in seconds.
 */
public class PointsResponse extends ObjectResponse {

	String date;

	List<Points> data;

	public String getDate() {
		return date;
	}

	public List<Points> getData() {
		return data;
	}
}
