/*
 * Counts seconds once started and shuts the whole app down when the count reaches the sleep limit
 * from Tools.distanctSleep, which is re-read on every tick. Each tick the runnable either exits
 * the app or broadcasts the remaining time on the filter action and reposts itself one second
 * later, so the chain keeps running on the service's Handler until the limit is hit or onDestroy
 * removes it.
 */
package com.drabedex.android.songsfifty.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.drabedex.android.songsfifty.MyApplication;
import com.drabedex.android.songsfifty.util.Tools;

/**
 * 定时关闭服务
 *
 */
public class SleepServer extends Service {

	private int elapsedSeconds = 0; // 定时关闭时间

	public static final String filter = "android.intent.action.sleep";

	private Handler handler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		System.out.println("========stop服务===========");
		stopSelf();
		System.gc();
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		System.out.println("========start服务===========");
		handler.postDelayed(runnable, 1000);
	}

	private Runnable runnable = new Runnable() {
		public void run() {
			elapsedSeconds++;
			if (elapsedSeconds >= Tools.distanctSleep(getApplicationContext())) {
				stopSelf();
				System.gc();
				MyApplication.getInstance().exitApp();
			} else {
				int remainingSeconds = (Tools.distanctSleep(getApplicationContext()) - elapsedSeconds);
				Intent intent = new Intent();
				Bundle b = new Bundle();
				// At 60 seconds or less the raw seconds go under one key; above that, whole
				// minutes go under the other, e.g. 150 remaining sends 2.
				if (remainingSeconds <= 60) {
					b.putInt("UPDATE_SS_KEY", remainingSeconds);
				} else {
					b.putInt("UPDATE_SLEEP_KEY", remainingSeconds / 60);
				}
				intent.putExtras(b);
				intent.setAction(filter);
				SleepServer.this.sendBroadcast(intent);
				handler.postDelayed(this, 1000); // 每隔一秒更新
			}
		}
	};
}
