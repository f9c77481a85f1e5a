/*
 * Shows the recently played files in a list and lets the user clear them. loadFileModels rebuilds
 * recentFiles from AppUtils.getRecentFiles and sets the progress of downloaded entries to 100;
 * refreshList then binds a new FileModelAdapter to the list. The delete icon asks for
 * confirmation, then deletes records of type 2 through AgeDao and empties the adapter's list.
 */
package com.drabedex.android.songsfifty;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsEnglish.proguard.FileModelAdapter;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.FileModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史播放
 *
 */
public class RecentlyPlayActivity extends BaseActivity {
	Context context;

	ImageView deleteImage,backImage;
	TextView titleText;
	ListView listView;
	FileModelAdapter adapter;

	List<FileModel> recentFiles = new ArrayList<FileModel>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_recently);
		context = this;
		initViews();
		initData();
		initListeners();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void initViews() {
		titleText = (TextView) findViewById(R.id.tv_title);
		backImage = (ImageView) findViewById(R.id.back_img);
		deleteImage = (ImageView) findViewById(R.id.del_img);
		listView = (ListView) findViewById(R.id.listview);
	}

	@Override
	protected void initData() {
		backImage.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("历史播放");
		refreshList();
	}
	@Override
	protected void initListeners() {
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				RecentlyPlayActivity.this.finish();
			}
		});
		deleteImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(RecentlyPlayActivity.this);
				builder.setTitle("提示");
				builder.setMessage("是否清空最近播放");
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						//删除全部最近播放
						AgeDao.deleteByType(context,2);
						// The adapter's list is cleared in memory and redrawn without reloading
						// from storage; declining the dialog changes nothing.
						adapter.fileModels.clear();
						adapter.notifyDataSetChanged();
					}
				});
				builder.create();
				builder.show();
			}
		});
	}


	public void refreshList(){
		loadFileModels();
		// A new adapter is built on every refresh, so the list always shows the freshly loaded
		// recentFiles.
		adapter = new FileModelAdapter(context, recentFiles);
		listView.setAdapter(adapter);
	}
	/*
         * 加载最近播放列表，已下载的文件进度设为100
         */
	void loadFileModels() {
		// Clearing first keeps repeated calls from appending duplicates.
		recentFiles.clear();
		List<FileModel> list = AppUtils.getRecentFiles(context);
		for (FileModel model : list) {
			if (AppUtils.isDownloaded(context,model)){
				// Downloaded files always show full progress; every other file keeps the progress
				// it was loaded with.
				model.setProgress(100);
			}
			recentFiles.add(model);
		}
	}
}
