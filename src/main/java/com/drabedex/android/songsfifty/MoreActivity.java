/*
 * Settings screen with two switches for playing and downloading, stored through AppUtils, plus a
 * saved-list entry and links to the app list, the about page, a support contact copied to the
 * clipboard, and two web pages shown in MeWebActivity. Each switch reads its stored flag to pick
 * its icon in initData, and a click flips the flag and the icon together. The saved list is
 * created in initData and refilled from AppUtils in onResume. This keeps it current whenever the
 * screen returns and when it is passed to DownSaveActivity.
 */
package com.drabedex.android.songsfifty;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.DownListEntity;
import com.drabedex.android.songsfifty.domain.DownSave;

import java.util.ArrayList;
import java.util.List;

public class MoreActivity extends BaseActivity {

	Context context;

	ImageView backImage;
	TextView titleView;

	RelativeLayout playLayout;
	RelativeLayout downLayout;
	RelativeLayout saveLayout;
	RelativeLayout aboutLayout;
	RelativeLayout feedbackLayout;
	RelativeLayout appLayout;

	ImageView playImage;
	ImageView downImage;

	TextView saveCollectView;
	
	List<DownSave> saveList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_more);

		context = this;

		initViews();
		initData();
		initListeners();
	}

	@Override
	protected void initViews() {
		titleView = (TextView) findViewById(R.id.tv_title);
		backImage = (ImageView) findViewById(R.id.back_img);

		playLayout = (RelativeLayout) findViewById(R.id.play_rel);
		downLayout = (RelativeLayout) findViewById(R.id.down_rel);
		saveLayout = (RelativeLayout) findViewById(R.id.save_rel);
		aboutLayout = (RelativeLayout) findViewById(R.id.about_rel);
		appLayout = (RelativeLayout) findViewById(R.id.app_rel);
		feedbackLayout = (RelativeLayout) findViewById(R.id.feedback_rel);

		playImage = (ImageView) findViewById(R.id.play_img);
		downImage = (ImageView) findViewById(R.id.down_img);

		saveCollectView = (TextView) findViewById(R.id.save_collect_tv);
	}

	@Override
	protected void initData() {
		
		// Created here because onCreate runs before the first onResume, which clears and refills
		// this list.
		saveList=new ArrayList<DownSave>();
		
		backImage.setVisibility(View.VISIBLE);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText("设置");

		if (AppUtils.isPlayOff(context)) {
			playImage.setImageResource(R.drawable.g3_off);
		} else {
			playImage.setImageResource(R.drawable.g3_on);
		}

		if (AppUtils.isDownOff(context)) {
			downImage.setImageResource(R.drawable.g3_off);
		} else {
			downImage.setImageResource(R.drawable.g3_on);
		}
	}

	@Override
	protected void initListeners() {

		backImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		playLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The stored flag decides which way to flip, and the icon is then set to match the
				// new value, so the icon follows the saved setting rather than its own previous
				// state.
				if (AppUtils.isPlayOff(context)) {
					playImage.setImageResource(R.drawable.g3_on);
					AppUtils.setPlayOn(context);
				} else {
					playImage.setImageResource(R.drawable.g3_off);
					AppUtils.setPlayOff(context);
				}
			}
		});

		downLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (AppUtils.isDownOff(context)) {
					downImage.setImageResource(R.drawable.g3_on);
					AppUtils.setDownOn(context);
				} else {
					downImage.setImageResource(R.drawable.g3_off);
					AppUtils.setDownOff(context);
				}
			}
		});

		saveLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The list is wrapped in a DownListEntity so it can travel as the "savelist"
				// extra. It holds whatever the last onResume loaded.
				DownListEntity entity = new DownListEntity();
				entity.setSavelist(saveList);
				Intent intent = new Intent(context, DownSaveActivity.class);
				intent.putExtra("savelist", entity);
				startActivity(intent);
			}
		});

		feedbackLayout.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// 将文本内容放到系统剪贴板里。
				ClipboardManager cm = (ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				// Uses the older text-only clipboard call, which is why the method suppresses
				// deprecation warnings.
				cm.setText("1234567890");
				Toast.makeText(context, "客服QQ复制成功", Toast.LENGTH_SHORT).show();
			}
		});

		appLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MyAppActivity.class);
				startActivity(intent);
			}
		});

		aboutLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AboutActivity.class);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.user_xy_rel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The "title" and "loadURL" keys must match the keys MeWebActivity reads in
				// onCreate, otherwise that screen gets null values.
				Intent intent = new Intent(context, MeWebActivity.class);
				intent.putExtra("title", "用户协议");
				intent.putExtra("loadURL", "http://www.songs-app.example/info/c/agreement.html");
				startActivity(intent);
			}
		});
		
		findViewById(R.id.user_zc_rel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, MeWebActivity.class);
				intent.putExtra("title", "隐私政策");
				intent.putExtra("loadURL", "http://m.songs-about.example/about/c/privacy.html");
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before adding, so entries loaded by an earlier resume are not repeated.
		saveList.clear();
		saveList.addAll(AppUtils.getSaveList(context));
		if(saveList.size()>0){
			// A nonzero save type with at least two entries shows the second entry's title.
			// Otherwise the first entry's title is shown; for example, type 0 or a single entry
			// picks index 0. An empty list leaves the text unchanged.
			if(AppUtils.getSaveType(context)!=0&&saveList.size()>1){
				if(AppUtils.getSaveType(context)!=0){
					System.out.println("=====1=====");
					saveCollectView.setText(saveList.get(1).getTitle());
				}else{
					System.out.println("=====0=====");
					saveCollectView.setText(saveList.get(0).getTitle());
				}
			}else{
				saveCollectView.setText(saveList.get(0).getTitle());
			}
		}
	}
}
