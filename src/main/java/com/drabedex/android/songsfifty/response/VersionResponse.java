/*
 * Holds the client version details bound from a version reply, alongside the common response
 * fields inherited from FFCSResponse.
 */
package com.drabedex.android.songsfifty.response;

import com.ffcs.android.api.FFCSResponse;
import com.drabedex.android.songsfifty.domain.ClientVersion;

public class VersionResponse extends FFCSResponse {
	private ClientVersion clientVersion;

	public ClientVersion getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(ClientVersion clientVersion) {
		this.clientVersion = clientVersion;

	}
}
