/*
 * Base for fragment-capable screens that keeps ActivityRegistry in step with the activity's life,
 * adding itself after super.onCreate and removing itself after super.onDestroy. The three init
 * hooks do nothing here, and nothing in this class calls them.
 */
package com.drabedex.android.songsfifty;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * 支持Fragment的Activity 基类：登记到ActivityRegistry；子类自己setContentView并调用下面的方法
 */
public class AbsCommonActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityRegistry.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityRegistry.removeActivity(this);
	}

	protected void initViews() {
	}

	protected void initData() {
	}

	protected void initListeners() {
	}
}
