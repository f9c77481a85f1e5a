/*
 * Searches the local song list as the user types: every text change calls search, which asks
 * AgeDao for songs whose title contains the keyword. songs is the single list shared with
 * SongAdapter, so search changes it in place and then notifies the adapter. A no-result panel
 * takes the list's place when a query finds nothing. The top-right area copies a contact number to
 * the clipboard.
 */
package com.drabedex.android.songsfifty;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsEnglish.proguard.SongAdapter;
import com.drabedex.android.songsfifty.domain.SongEntity;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {

	/**
	 * Owned by the activity and handed to SongAdapter in initData; any change to its contents must
	 * be followed by notifyDataSetChanged.
	 */
	List<SongEntity> songs;
	SongAdapter songAdapter;
	ListView listView;
	EditText searchEdit;
	ImageButton backBtn;
	String keyword;
	InputMethodManager inputMethodManager;
	RelativeLayout noResultLayout,topRightLayout;
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_search);
		context = this;

		initViews();
		initData();
		initListeners();
	}

	@Override
	protected void initViews() {
		backBtn = (ImageButton) findViewById(R.id.back_ib);
		searchEdit = (EditText) findViewById(R.id.search_edit);
		listView = (ListView) findViewById(R.id.listview);
		noResultLayout = (RelativeLayout) findViewById(R.id.no_txt_rl);
		topRightLayout=(RelativeLayout)findViewById(R.id.rl_right_top);
	}

	@Override
	protected void initData() {
			
		backBtn.setVisibility(View.VISIBLE);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		songs = new ArrayList<SongEntity>();
		songAdapter = new SongAdapter(context, songs);
		listView.setAdapter(songAdapter);
		// Starts empty, with the no-result panel hidden until the first search runs.
		noResultLayout.setVisibility(View.GONE);
	}

	@Override
	protected void initListeners() {
		topRightLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (inputMethodManager!=null) {
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				//得到剪贴板管理器    复制QQ
				ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				// Copies a fixed number to the clipboard and confirms it with a toast, after the
				// keyboard has been hidden.
				cmb.setText("1234567890");
				Toast.makeText(context, "客服QQ:1234567890,复制成功", Toast.LENGTH_SHORT).show();
			}
		});
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (inputMethodManager!=null) {
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			
				finish();
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {

				// The list is shown and the panel hidden before each search; search reverses this
				// when nothing matches.
				listView.setVisibility(View.VISIBLE);
				noResultLayout.setVisibility(View.GONE);
				search();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
	}

	void search() {
		List<SongEntity> songRs = new ArrayList<SongEntity>();
		keyword = searchEdit.getText().toString();
		// An empty box only shows a toast. songs is not cleared, so the previous results stay on
		// screen after the text is deleted.
		if (keyword.length() == 0) {
			Toast.makeText(context, "关键字不能为空", Toast.LENGTH_SHORT)
					.show();
		} else {
			// escape single quotes so the keyword stays inside the SQL string literal
			String whereClause = "states = 0 and title like '%" + keyword.replace("'", "''") + "%'";
			// The keyword is placed in the query with quotes doubled, so typing it's gives title
			// like '%it''s%'. Only rows with states = 0 match, and a null result is treated like
			// an empty one.
			songRs = AgeDao.querySongs(
					context, whereClause);
			songs.clear();
			if (songRs != null && songRs.size() > 0) {
				songs.addAll(songRs);
				listView.setVisibility(View.VISIBLE);
				noResultLayout.setVisibility(View.GONE);
			} else {
				noResultLayout.setVisibility(View.VISIBLE);
				Toast.makeText(context, "没有相关数据！", Toast.LENGTH_SHORT)
						.show();
				listView.setVisibility(View.GONE);
			}
		}
		// Runs on both branches, so the adapter redraws from the updated songs list.
		songAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Enter toggles the soft keyboard and is consumed; all other keys go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			inputMethodManager.toggleSoftInput(0,
					InputMethodManager.HIDE_NOT_ALWAYS);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}
}
