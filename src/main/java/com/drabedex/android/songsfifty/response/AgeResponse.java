/*
 * Carries the list of age entries bound from an age reply, on top of the common FFCS response
 * fields.
 */
package com.drabedex.android.songsfifty.response;

import com.ffcs.android.api.FFCSResponse;
import com.drabedex.android.songsfifty.domain.AgeEntity;

import java.util.List;

public class AgeResponse extends FFCSResponse {
	private List<AgeEntity> ages;

	public List<AgeEntity> getAges() {
		return ages;
	}

	public void setAges(List<AgeEntity> ages) {
		this.ages = ages;
	}

	
}
