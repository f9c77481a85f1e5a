/*
 * Lists recommended apps fetched by a task with id 2 and cached through AgeDao as rows with states
 * 1. A successful fetch replaces the cached rows and redraws the list, and a failed one shows
 * whatever the cache already holds. onResume also redraws from the cache. Before display, each
 * entry is marked as installed or not, and a tap either launches the installed app or opens its
 * store page.
 */
package com.drabedex.android.songsfifty;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsEnglish.proguard.TaskCallback;
import com.drabedex.android.songsEnglish.proguard.AppListTask;
import com.drabedex.android.songsEnglish.proguard.AppListAdapter;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.task.AsyncUpdate;

import java.util.ArrayList;
import java.util.List;

public class MyAppActivity extends BaseActivity implements TaskCallback {

	Context context;

	ImageView backImage;
	TextView titleView;
	ListView appList;

	AppListTask loadTask;

	List<SongEntity> apps;

	String packageName = "com.drabedex.android.songsfifty";

	AppListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_my_app);

		context = this;

		initViews();
		initData();
		initListeners();
	}
	

	private void startLoadTask() {
		loadTask = new AppListTask(this,
				this, 2);
		loadTask.setShowProgress(true);
		loadTask.execute();
	}

	@Override
	protected void initViews() {
		backImage = (ImageView) findViewById(R.id.back_img);
		titleView = (TextView) findViewById(R.id.tv_title);
		appList = (ListView) findViewById(R.id.listview);
	}

	@Override
	protected void initData() {

		backImage.setVisibility(View.VISIBLE);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText("应用推荐");

		// The real package name replaces the default, so the filter in onTaskResult leaves this
		// app out of the list.
		packageName = this.getPackageName();

		apps = new ArrayList<SongEntity>();

		// The adapter shares the apps list, so showApps changes the list in place and then
		// notifies the adapter.
		adapter = new AppListAdapter(context, apps);
		appList.setAdapter(adapter);

		appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				SongEntity app = apps.get(position);
				// showApps overwrites catid as an installed flag. A value of 1 launches the app by
				// the package name from getPic_b; any other value records the conid and opens the
				// store page.
				if (app.getCatid() == 1) {
					String pack = app.getPic_b();
					Intent launchIntent = context.getPackageManager()
							.getLaunchIntentForPackage(pack);
					context.startActivity(launchIntent);
				} else {
					FileModel model = new FileModel();
					model.setConid(app.getConid());

					AppUtils.saveFileModel(context, model);

					Uri uri = Uri
							.parse("market://details?id=" + app.getPic_b()
									+ "&referrer=utm_source=songsapp&utm_medium=mobile");
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(marketIntent);
				}
			}
		});

		startLoadTask();
	}

	@Override
	public void onTaskResult(int taskID, int resultCode) {
		if (taskID == 2) {
			if (resultCode == AsyncUpdate.SUCCESS) {
				// Only the first content group is read, and its cat_contents are taken as the app
				// entries.
				List<SongEntity> songList = loadTask.getResponse()
						.getContents().get(0).getCat_contents();
				if (songList != null && songList.size() > 0) {

					// Old rows with state 1 are deleted before the new set is inserted, so the
					// cache holds only the latest fetch. An empty fetch keeps the old rows.
					AgeDao.deleteByState(context, 1);

					List<SongEntity> list = new ArrayList<SongEntity>();

					for (SongEntity app : songList) {
						// Entries whose package equals this app's are skipped, and the rest get
						// state 1 so the querySongs call in showApps finds them.
						if (app != null
								&& !app.getPic_b().equals(packageName)) {
							app.setStates(1);
							list.add(app);
						}
					}

					AgeDao.insertAll(context, list);

					showApps(0);
				} else {
					Toast.makeText(context, "没有相关信息", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				// Type 1 makes showApps show a toast when the cache is also empty, for example
				// after a failed fetch with no earlier data.
				showApps(1);
			}
		}
	}

	void showApps(int type) {
		// The adapter is told about the clear before the reload, so it never draws entries that
		// are no longer in the list.
		apps.clear();
		adapter.notifyDataSetChanged();

		List<SongEntity> songlist = AgeDao.querySongs(context,
				"states = 1");

		if (songlist != null && songlist.size() > 0) {
			for (SongEntity app : songlist) {
				if (app != null) {
					// Installed state is checked again on every call, which keeps it correct when
					// the user installs an app and returns to this screen.
					if (AppUtils.isAppInstalled(context, app.getPic_b())) {
						app.setCatid(1);
					} else {
						app.setCatid(0);
					}
				}
			}
			apps.addAll(songlist);
			// sortApps orders the list before the adapter is notified, so the list is drawn
			// already sorted.
			AppUtils.sortApps(apps);
			adapter.notifyDataSetChanged();

		} else if (type == 1) {
			Toast.makeText(context, "没有相关信息", Toast.LENGTH_SHORT).show();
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
	}

	@Override
	protected void onResume() {
		super.onResume();
		showApps(0);
	}

}
