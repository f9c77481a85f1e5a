/*
 * Base activity that places a subclass layout inside a shared frame below a TitleBar whose left
 * image finishes the activity. It registers each instance with ActivityRegistry from onCreate to
 * onDestroy. It also holds a full wake lock while resumed and reports pause and resume to the
 * analytics agent.
 */
package com.drabedex.android.songsfifty;

import android.app.Activity;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drabedex.android.songsfifty.view.TitleBar;
import com.umeng.analytics.MobclickAgent;

/**
 * 简单的支持TitleBar的activity 基类
 * 
 */
public abstract class MostBaseActivity extends Activity {

	private FrameLayout frameLayout;

	private TitleBar titleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, since window features cannot be requested once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_most);

		frameLayout = (FrameLayout) findViewById(R.id.baseactivity_framelayout);

		// getLayoutId supplies the subclass content, which is inflated and added to the frame
		// rather than set as the content view.
		View view = View.inflate(this, getLayoutId(), null);
		frameLayout.addView(view);

		initTitleBar();
		
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "My Lock");
		
		ActivityRegistry.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityRegistry.removeActivity(this);
	}

	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;

	@Override
	protected void onPause() {
		super.onPause();
		// onResume always runs before onPause, so each release matches an earlier acquire and the
		// screen may sleep while the activity is in the background.
		wakeLock.release();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();
		MobclickAgent.onResume(this);
	}

	/**
	 * 返回子Activity布局文件的id
	 * 
	 * @return 资源文件中的布局ID
	 */
	public abstract int getLayoutId();

	private ImageView navLeftImage;

	/**
	 * 初始化titlebar
	 */
	private void initTitleBar() {
		titleBar = (TitleBar) findViewById(R.id.titlebar);
		navLeftImage = (ImageView) titleBar
				.findViewById(R.id.image_navigation_bar_left);
		navLeftImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Empty hooks for subclasses to override; onCreate here does not call them.
	 */
	protected void initViews() {
	}

	protected void initListeners() {
	}

	protected void initData() {
	}
}
