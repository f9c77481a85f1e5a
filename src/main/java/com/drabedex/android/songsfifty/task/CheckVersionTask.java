/*
 * Fetches a JSON document over HTTP on the background thread, URL-decodes it and copies four
 * fields of its app object into a ClientVersion kept on the task. doInBackground returns 1 when
 * every step succeeds and 0 on any exception; callers read the result through getClientVersion
 * once the task has ended.
 */
package com.drabedex.android.songsfifty.task;

import android.content.Context;

import com.drabedex.android.songsfifty.domain.ClientVersion;
import com.drabedex.android.songsfifty.request.VersionRequest;

import java.io.IOException;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CheckVersionTask extends AbsCommonTask {
	private ClientVersion clientVersion;
	private String jsonUrl="https://www.kidsongs.example/app/api/22/api.json";

	public CheckVersionTask(AsyncUpdate asyncUpdate, Context mContext,
			int asyncUpdateType) {
		super(asyncUpdate, mContext, asyncUpdateType);
	}

	@Override
	protected Integer doInBackground(Object... arg0) {
		new VersionRequest();
		try {
			String jsonStringOne=requestServerData(jsonUrl);
			// The whole body is URL-decoded before parsing, so percent-escapes become plain
			// characters and plus signs become spaces.
			String jsonString = URLDecoder.decode(jsonStringOne);
			JSONObject result = new JSONObject(jsonString);
			JSONObject app=result.getJSONObject("app");
			String newVersionCode = app.getString("android_version");
			String newVersionDownUrl = app.getString("android_downurl");
			String appUrl = app.getString("app_url");
			String softname=app.getString("softname");
			// The entity is built only after all four getString calls succeed, so a missing key
			// leaves clientVersion unchanged.
			clientVersion = new ClientVersion();
			clientVersion.setAndroid_downurl(newVersionDownUrl);
			clientVersion.setAndroid_version(newVersionCode);
			clientVersion.setApp_url(appUrl);
			clientVersion.setSoftname(softname);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

		return 1;
	}

	public ClientVersion getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(ClientVersion clientVersion) {
		this.clientVersion = clientVersion;
	}
	
	/**
	 * 用get的方式网服务端请求数据，并放回服务端反馈的字符串数据
	 * **/
	private String requestServerData(String url) throws IOException{
		HttpGet request=new HttpGet(url);
		DefaultHttpClient httpClient=new DefaultHttpClient();
		try {
			HttpResponse response=httpClient.execute(request);
			String resultStr=EntityUtils.toString(response.getEntity(), "UTF-8");
			return resultStr;
		} finally {
			// Shutting down the connection manager in finally releases the client's connections
			// whether the read succeeds or throws.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
