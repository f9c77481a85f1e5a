/*
 * Describes the client version check call: it names the version endpoint, sends one fixed key
 * parameter, does no validation, ignores timestamps and expects a VersionResponse.
 */
package com.drabedex.android.songsfifty.request;

import com.ffcs.android.api.ApiRuleException;
import com.ffcs.android.api.FFCSRequest;
import com.ffcs.android.api.internal.util.FFCSHashMap;
import com.drabedex.android.songsfifty.response.VersionResponse;

import java.util.Map;

public class VersionRequest implements FFCSRequest<VersionResponse> {

	@Override
	public void check() throws ApiRuleException {
	}

	@Override
	public String getApiMethodName() {
		return "app/2/version.php";
	}

	@Override
	public Map<String, String> getTextParams() {
		FFCSHashMap versionMap = new FFCSHashMap();
		// The only text parameter; its value is a fixed literal, not read from configuration.
		versionMap.put("keyName", "ANDROID_KEY");
		return versionMap;
	}

	@Override
	public Class<VersionResponse> getResponseClass() {
		return VersionResponse.class;
	}

	@Override
	public Long getTimestamp() {
		return null;
	}

	@Override
	public void setTimestamp(Long timestamp) {
	}
}
