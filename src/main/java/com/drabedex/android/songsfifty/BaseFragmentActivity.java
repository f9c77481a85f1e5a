/*
 * Base fragment activity that places each subclass layout inside a shared frame with a title bar.
 * onCreate sets the base layout, inflates getLayoutId() into the frame and wires the bar's left
 * button to finish(). It stays registered in ActivityRegistry until onDestroy.
 */
package com.drabedex.android.songsfifty;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * 带TitleBar的FragmentActivity 基类：子类的布局(getLayoutId)放在基类布局的框架里
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_most);
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.baseactivity_framelayout);
		// Inflated with a null parent, so the child layout's root loses its own layout params and
		// the frame's default params apply.
		frameLayout.addView(View.inflate(this, getLayoutId(), null));
		// 标题栏左边的按钮关闭页面
		findViewById(R.id.image_navigation_bar_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ActivityRegistry.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityRegistry.removeActivity(this);
	}

	/**
	 * 返回子Activity布局文件的id
	 */
	public abstract int getLayoutId();

	protected void initViews() {
	}

	protected void initData() {
	}

	protected void initListeners() {
	}
}
