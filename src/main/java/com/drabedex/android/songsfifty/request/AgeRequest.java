/*
 * Describes the age-list call for the FFCS request framework: it names the endpoint path, sends no
 * text parameters, does no validation, ignores timestamps and expects the reply bound into
 * AgeResponse.
 */
package com.drabedex.android.songsfifty.request;

import com.ffcs.android.api.ApiRuleException;
import com.ffcs.android.api.FFCSRequest;
import com.drabedex.android.songsfifty.response.AgeResponse;

import java.util.Map;

public class AgeRequest implements FFCSRequest<AgeResponse> {

	@Override
	public void check() throws ApiRuleException {
	}

	@Override
	public String getApiMethodName() {
		return "app/2/age.php";
	}

	@Override
	public Map<String, String> getTextParams() {
		return null;
	}

	@Override
	public Class<AgeResponse> getResponseClass() {
		return AgeResponse.class;
	}

	@Override
	public Long getTimestamp() {
		return null;
	}

	@Override
	public void setTimestamp(Long timestamp) {
	}
}
