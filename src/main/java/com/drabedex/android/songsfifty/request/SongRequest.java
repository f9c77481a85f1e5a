/*
 * Describes the song-list call: it names the list endpoint, skips validation, ignores timestamps
 * and asks for the reply to be bound into SongResponse.
 */
package com.drabedex.android.songsfifty.request;

import com.ffcs.android.api.ApiRuleException;
import com.ffcs.android.api.FFCSRequest;
import com.ffcs.android.api.internal.util.FFCSHashMap;
import com.drabedex.android.songsfifty.response.SongResponse;

import java.util.Map;

public class SongRequest implements FFCSRequest<SongResponse> {

	@Override
	public void check() throws ApiRuleException {
	}

	@Override
	public String getApiMethodName() {
		return "app/2/list.php";
	}

	@Override
	public Map<String, String> getTextParams() {
		// An empty map is returned rather than null, so the caller gets a parameter map with no
		// entries.
		FFCSHashMap myMap=new FFCSHashMap();
		return myMap;
	}

	@Override
	public Class<SongResponse> getResponseClass() {
		return SongResponse.class;
	}

	@Override
	public Long getTimestamp() {
		return null;
	}

	@Override
	public void setTimestamp(Long timestamp) {
	}
}
