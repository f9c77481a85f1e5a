/*
 * Application object that stores itself as a static instance and starts the image loader. It
 * tracks every open activity through lifecycle callbacks so that exitApp can finish them all. It
 * also builds one HttpProxyCacheServer on first request and hands that same instance out through
 * getProxy.
 */
package com.drabedex.android.songsfifty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.drabedex.android.songsfifty.common.ImageLoader;
import com.drabedex.android.videocache.HttpProxyCacheServer;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

	private static MyApplication instance;

	private HttpProxyCacheServer proxy;

	/** 所有打开中的Activity，退出时全部关闭 */
	private final List<Activity> openActivities = new ArrayList<Activity>();

	public static MyApplication getInstance() {
		return instance;
	}

	/**
	 * 视频、歌曲的缓存代理，整个应用共用一个
	 */
	public static HttpProxyCacheServer getProxy(Context context) {
		// Going through getApplicationContext lets any activity or service context reach the same
		// stored proxy.
		MyApplication app = (MyApplication) context.getApplicationContext();
		if (app.proxy == null) {
			app.proxy = new HttpProxyCacheServer(app);
		}
		return app.proxy;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this assignment has run.
		instance = this;
		ImageLoader.init(this);
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				// This covers every activity in the app, including those that do not extend the
				// base classes that fill ActivityRegistry.
				openActivities.add(activity);
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				openActivities.remove(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}

	/**
	 * 退出程序：关闭所有页面
	 */
	public void exitApp() {
		// The loop runs over a copy, because finishing an activity leads to onActivityDestroyed
		// removing it from openActivities.
		for (Activity activity : new ArrayList<Activity>(openActivities)) {
			activity.finish();
		}
	}
}
