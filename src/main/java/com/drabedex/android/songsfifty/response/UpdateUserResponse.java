/*
 * Carries a single UserResponse in data on top of ObjectResponse's own fields, with only an
 * accessor pair.
 */
package com.drabedex.android.songsfifty.response;

import com.drabedex.android.songsfifty.client.ObjectResponse;

public class UpdateUserResponse extends ObjectResponse {
	
	UserResponse data;

	public UserResponse getData() {
		return data;
	}

	public void setData(UserResponse data) {
		this.data = data;
	}

}
