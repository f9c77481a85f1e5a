/*
 * Launch screen that picks the next screen from the stored "my_update1" value. It then finishes
 * itself, so going back does not return here.
 */
package com.drabedex.android.songsfifty;

import android.content.Intent;
import android.os.Bundle;

import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.homepage.view.MainActivity;

/**
 * 启动页：数据未升级到第5版时先进入MyUpdateActivity，否则直接进入首页
 */
public class WelcomeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A key that was never saved reads as 0, so a fresh install also goes to MyUpdateActivity.
		if (AppUtils.getInt(this, "my_update1") != 5) {
			startActivity(new Intent(this, MyUpdateActivity.class));
		} else {
			startActivity(new Intent(this, MainActivity.class));
		}
		finish();
	}
}
