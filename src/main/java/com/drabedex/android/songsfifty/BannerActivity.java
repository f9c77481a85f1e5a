/*
 * Reads the saved user's vip_time in seconds and compares it with the current time in seconds. The
 * screen then shows either the date on which membership ends or a not-a-member line.
 */
package com.drabedex.android.songsfifty;

import android.os.Bundle;
import android.widget.TextView;

import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.UserEntity;
import com.drabedex.android.songsfifty.view.TitleBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 去除广告: tells the logged-in user that members watch without ads, and until when the user is
 * one (vip_time, in seconds).
 */
public class BannerActivity extends MostBaseActivity {

	TitleBar titleBar;
	TextView vipTimeText;

	@Override
	public int getLayoutId() {
		return R.layout.ac_banner;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initData();
	}

	@Override
	protected void initViews() {
		titleBar = (TitleBar) findViewById(R.id.titlebar);
		vipTimeText = (TextView) findViewById(R.id.vip_time_tv);
	}

	@Override
	protected void initData() {
		titleBar.setTextViewTitle("去除广告");
		titleBar.setRightImageViewShowOrHide(false);
		// No saved user, or an empty or null vip_time, leaves 0 here, which is before now, so the
		// not-a-member text shows.
		long vipTime = 0;
		UserEntity user = AppUtils.getUser(this);
		if (user != null && user.getVip_time() != null && user.getVip_time().length() > 0) {
			vipTime = Long.parseLong(user.getVip_time());
		}
		// Both sides are in seconds, and >= keeps the user a member through the exact second
		// stored. The shown date multiplies vipTime by 1000 back to milliseconds for Date.
		if (vipTime >= new Date().getTime() / 1000) {
			String date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(vipTime * 1000));
			vipTimeText.setText("会员有效期至 " + date);
		} else {
			vipTimeText.setText("您还不是会员");
		}
	}
}
