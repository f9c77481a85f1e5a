/*
 * Lists the save locations from the "savelist" extra as single-choice rows and checks the row
 * whose index matches the stored save type. Tapping a row stores that row's position and closes
 * the screen. initViews has to run before initData and initListeners, since both use the list
 * view.
 */
package com.drabedex.android.songsfifty;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.DownListEntity;
import com.drabedex.android.songsfifty.domain.DownSave;
import com.drabedex.android.songsfifty.view.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks where downloads are saved among the places of the "savelist" extra. The chosen index is
 * stored as the save type (AppUtils.setSaveType), which the downloads and MoreActivity's label
 * follow.
 */
public class DownSaveActivity extends MostBaseActivity {

	Context context;
	TitleBar titleBar;
	ListView listView;
	List<DownSave> saveList;

	@Override
	public int getLayoutId() {
		return R.layout.ac_down_save;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		initViews();
		initData();
		initListeners();
	}

	@Override
	protected void initViews() {
		titleBar = (TitleBar) findViewById(R.id.titlebar);
		listView = (ListView) findViewById(R.id.listview);
	}

	@Override
	protected void initData() {
		titleBar.setTextViewTitle("下载位置");
		titleBar.setRightImageViewShowOrHide(false);
		// The extra must hold a DownListEntity. The list has to be in the same order as
		// AppUtils.getSaveList, because the stored save type is an index into that list.
		saveList = ((DownListEntity) getIntent().getSerializableExtra("savelist")).getSavelist();
		List<String> rows = new ArrayList<String>();
		for (DownSave save : saveList) {
			// Each row shows the location's title, then its path on a second line.
			rows.add(save.getTitle() + "\n" + save.getPath());
		}
		listView.setAdapter(new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_single_choice, rows));
		// The stored index reads as 0 until the user picks a row, so the first row, the phone's
		// storage, starts out checked.
		listView.setItemChecked(AppUtils.getSaveType(context), true);
	}

	@Override
	protected void initListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows were built in saveList order, so the tapped position is also the location's
				// index in saveList.
				AppUtils.setSaveType(context, position);
				finish();
			}
		});
	}
}
