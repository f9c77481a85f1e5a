/*
 * Wraps a Core in data whose only content is a point value kept as a String. Core is a non-static
 * inner class, so creating one needs an enclosing UpdateUserPointResponse instance.
 */
package com.drabedex.android.songsfifty.response;

import com.drabedex.android.songsfifty.client.ObjectResponse;

import java.io.Serializable;

public class UpdateUserPointResponse extends ObjectResponse {
	
	Core data;

	public Core getData() {
		return data;
	}

	public void setData(Core data) {
		this.data = data;
	}

	public class Core implements Serializable{
		
		String point;

		public String getPoint() {
			return point;
		}

		public void setPoint(String point) {
			this.point = point;
		}
	}
}
