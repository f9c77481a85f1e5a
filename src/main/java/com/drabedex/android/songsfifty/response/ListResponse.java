/*
 * Response on ObjectResponse whose data holds a list of AgeEntity items; serialVersionUID fixes
 * the serialized class version at 1.
 */
package com.drabedex.android.songsfifty.response;

import com.drabedex.android.songsfifty.client.ObjectResponse;
import com.drabedex.android.songsfifty.domain.AgeEntity;

import java.util.List;

public class ListResponse extends ObjectResponse {
	private static final long serialVersionUID = 1L;
	
	List<AgeEntity> data;

	public List<AgeEntity> getData() {
		return data;
	}

	public void setData(List<AgeEntity> data) {
		this.data = data;
	}
	
	
}
