/*
 * Reports one play to the server through the inherited client, taking the song id, IMSI and IMEI
 * as three String arguments in that order. It returns 1 only when a reply arrives with return code
 * "1"; a null reply, any other code or any exception gives 0.
 */
package com.drabedex.android.songsfifty.task;

import android.content.Context;

import com.drabedex.android.songsfifty.request.PlayRequest;
import com.drabedex.android.songsfifty.response.PlayResponse;

public class PlayRecordTask extends AbsCommonTask {

	public PlayRecordTask(AsyncUpdate asyncUpdate, Context mContext,
			int asyncUpdateType) {
		super(asyncUpdate, mContext, asyncUpdateType);
	}

	@Override
	protected Integer doInBackground(Object... arg0) {
		String songId = (String) arg0[0];
		String imsi = (String) arg0[1];
		String imei = (String) arg0[2];
		PlayRequest prq = new PlayRequest();
		try {
			prq.setSongId(songId);
			prq.setImsi(imsi);
			prq.setImei(imei);
			PlayResponse response = client.execute(prq);
			if (response != null
					&& response.getReturnCode().equals("1")) {
				return 1;
			}
		} catch (Exception e) {
			return 0;
		}
		return 0;
	}

}
