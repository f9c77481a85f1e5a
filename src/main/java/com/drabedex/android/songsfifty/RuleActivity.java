/*
 * Shows the points rules screen: the title bar and its back arrow are made visible, and a tap on
 * the arrow finishes the activity.
 */
package com.drabedex.android.songsfifty;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class RuleActivity extends BaseActivity implements
		View.OnClickListener {
	Context context;
	ImageView backImg;
	TextView titleText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_rule);
		context = this;
		initViews();
		initData();
		initListeners();
	}

	@Override
	protected void initViews() {
		titleText = (TextView) findViewById(R.id.tv_title);
		backImg = (ImageView) findViewById(R.id.back_img);
	}

	@Override
	protected void initData() {
		backImg.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("积分规则");
	
	}

	@Override
	protected void initListeners() {
		backImg.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		
		
		// Compares the clicked view with backImg, the only view given this listener.
		if (v.equals(backImg)) {
			finish();
		} 
	}

}
