/*
 * Downloads the song catalogue JSON, stores the first category's introduction text in shared
 * preferences and turns each entry of its cat_contents array into a SongEntity in a task-local
 * list. On the UI thread onPostExecute empties the shared Contast.songList, then, only on success,
 * fills it from the list and saves the list locally under the first song's category id. A failed
 * run therefore leaves Contast.songList empty rather than holding the earlier songs.
 */
package com.drabedex.android.songsfifty.task;

import android.content.Context;
import android.util.Log;

import com.drabedex.android.songsfifty.dao.Dao;
import com.drabedex.android.songsfifty.dao.MysharePreferences;
import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.request.SongRequest;
import com.drabedex.android.songsfifty.util.Contast;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetSongTask extends AbsCommonTask {

	private List<SongEntity> list = new ArrayList<SongEntity>();

	private Dao dao;
	
	private Context context;
	private String jsonUrl="http://www.kidsongs.example/app/api/22/api.json";

	public GetSongTask(AsyncUpdate asyncUpdate, Context mContext,
			int asyncUpdateType) {
		super(asyncUpdate, mContext, asyncUpdateType);
		this.context = mContext;
		dao = new Dao(context);
	}

	@Override
	protected Integer doInBackground(Object... arg0) {
		new SongRequest();
		try {
			String jsonStringOne=requestServerData(jsonUrl);
			// Decoding turns percent-escapes into characters and plus signs into spaces before the
			// JSON parser sees the text.
			String jsonString = URLDecoder.decode(jsonStringOne);
			Log.d(">>>>>>", jsonString);
			JSONObject result = new JSONObject(jsonString);
			JSONArray contents = result.getJSONArray("contents");
			// Only the first element of contents is read; a reply with an empty array throws here
			// and the task returns 0.
			JSONObject cat_content=(JSONObject) contents.get(0);
			String introduction=cat_content.getString("introduction");
			MysharePreferences.getInstanc(mContext).saveStringConfig("presentGuangao", introduction);
			JSONArray erge=cat_content.getJSONArray("cat_contents");
			for(int i=0;i<erge.length();i++){
				JSONObject singleErge=(JSONObject) erge.get(i);
				String conid = singleErge.getString("conid");
				String catid = singleErge.getString("catid");
				String title = singleErge.getString("title");
				String pic_s = singleErge.getString("pic_s");
				String pic_b = singleErge.getString("pic_b");
				String playurl = singleErge.getString("playurl");
				String playurl_h = singleErge.getString("playurl_h");
				String star = singleErge.getString("star");
				SongEntity sonentity=new SongEntity();
				// Integer.valueOf throws NumberFormatException on a non-numeric id, which the
				// catch turns into a 0 result, so none of the songs parsed so far reach
				// Contast.songList.
				sonentity.setConid(Integer.valueOf(conid));
				sonentity.setCatid(Integer.valueOf(catid));
				sonentity.setTitle(title);
				sonentity.setPic_s(pic_s);
				sonentity.setPic_b(pic_b);
				sonentity.setPlayurl(playurl);
				sonentity.setPlayurl_h(playurl_h);
				sonentity.setStar(star);
				list.add(sonentity);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return 1;
	}

	@Override
	protected void onPostExecute(Integer result) {
		Contast.songList.clear();
		if(result == 1){
			Contast.songList.addAll(list);
			// The guard keeps list.get(0) from throwing when the category had no entries.
			if (!list.isEmpty()) {
				dao.saveLocalSong(list, String.valueOf(list.get(0).getCatid()));
			}
		}
		super.onPostExecute(result);
	}
	
	
	/**
	 * 用get的方式网服务端请求数据，并放回服务端反馈的字符串数据
	 * **/
	private String requestServerData(String url) throws IOException{
		HttpGet request=new HttpGet(url);
		DefaultHttpClient httpClient=new DefaultHttpClient();
		HttpResponse response=httpClient.execute(request);
		String resultStr=EntityUtils.toString(response.getEntity(), "UTF-8");
		return resultStr;
	}
}
