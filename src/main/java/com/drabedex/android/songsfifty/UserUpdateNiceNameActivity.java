/*
 * Lets the user edit a nickname, submit it through an UpdateUserTask and, the first time a
 * non-empty nickname is saved, request a point bonus through a PointUpdateTask. onCreate finds the
 * views, fills the field from the locally stored UserEntity and then attaches click handlers, in
 * that order, because refreshUserInfo needs nameEt to be found already. Both tasks report back to
 * onTaskResult, which tells them apart by the type codes 11 and 15 given when each task is built.
 * The stored flag "baby_nikename_data" and the pointUpdateTask field are shared by refreshUserInfo
 * and the callback: the flag decides whether the bonus is due, and the field supplies the returned
 * point to save.
 */
package com.drabedex.android.songsfifty;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drabedex.android.songsEnglish.proguard.TaskCallback;
import com.drabedex.android.songsEnglish.proguard.UpdateUserTask;
import com.drabedex.android.songsEnglish.proguard.PointUpdateTask;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.UserEntity;
import com.drabedex.android.songsfifty.response.UpdateUserPointResponse;
import com.drabedex.android.songsfifty.task.AsyncUpdate;

import java.io.IOException;

public class UserUpdateNiceNameActivity extends BaseActivity implements View.OnClickListener, TaskCallback {
	Context context;
	TextView titleTv, rightTv;
	ImageView backImg;
	EditText nameEt;
	UpdateUserTask updateUserTask;
	String nickName = "";
	InputMethodManager inputMethodManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_user_update_nicename);
		context = this;
		initViews();
		initData();
		initListeners();
	}

	@Override
	protected void initViews() {
		titleTv = (TextView) findViewById(R.id.tv_title);
		backImg = (ImageView) findViewById(R.id.back_img);
		rightTv = (TextView) findViewById(R.id.right_tv);
		nameEt = (EditText) findViewById(R.id.user_name_et);
	}

	@Override
	protected void initData() {
		backImg.setVisibility(View.VISIBLE);
		titleTv.setVisibility(View.VISIBLE);
		titleTv.setText("更改昵称");
		rightTv.setText("保存");
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		refreshUserInfo();

	}

	@Override
	protected void initListeners() {
		backImg.setOnClickListener(this);
		rightTv.setOnClickListener(this);
	}

	// 显示本地保存的昵称，记录是否已设置昵称，并保存积分更新结果
	void refreshUserInfo() {
		UserEntity entity = AppUtils.getUser(context);
		if (entity != null) {
			if (entity.getBaby_nikename() != null && entity.getBaby_nikename().length() > 0) {
				nameEt.setText(entity.getBaby_nikename());
				nameEt.setSelection(nameEt.getText().length());
				AppUtils.saveInt(context, 1, "baby_nikename_data");
			} else {
				AppUtils.saveInt(context, 0, "baby_nikename_data");
			}

			// pointUpdateTask stays null until updatePoint runs, so the call from initData only
			// fills the name and sets the flag; after a type 15 success it also copies the
			// returned point into the stored user.
			if (pointUpdateTask != null) {
				UpdateUserPointResponse response = pointUpdateTask.getResponse();
				if (response != null && response.getRetcode().equals("0")) {
					String newPoint = response.getData().getPoint();
					Gson gson = new GsonBuilder().create();
					entity.setPoint(newPoint);
					try {
						AppUtils.saveUser(context, gson, entity);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_img) {
			// The keyboard is hidden first and the screen finishes 200 ms later, so the keyboard
			// can close before the screen goes away.
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 200);
		} else if (v.getId() == R.id.right_tv) {
			nickName = nameEt.getText().toString();
			submitNickName();
		}

	}

	void submitNickName() {
		updateUserTask = new UpdateUserTask(this, context, 11);
		updateUserTask.setShowProgress(true);
		// The nickname is passed as the first of four arguments and the other three are empty; the
		// result arrives in onTaskResult with type 11.
		updateUserTask.execute(nickName, "", "", "");
	}

	/**
	 * task callback
	 */
	@Override
	public void onTaskResult(int type, int retCode) {
		try {
			if (type == 15) {
				if (retCode == AsyncUpdate.SUCCESS) {
					refreshUserInfo();
				}
			} else if (type == 11) {// 更改昵称
				if (retCode == AsyncUpdate.SUCCESS) {
					Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
					UserEntity entity = updateUserTask.getResponse().getData().getUser();
					if (entity != null) {
						// The bonus is requested only when a non-empty name was submitted and the
						// flag from the last refresh is 0, meaning no nickname was stored then;
						// the request is sent 300 ms later for 100 points.
						if (nickName.length()>0 && AppUtils.getInt(context, "baby_nikename_data")==0) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									updatePoint("第一次更新用户昵称", "100");
								}
							}, 300);
						}

						Gson gson = new GsonBuilder().create();
						// This runs before the delayed point request fires. When type 15 comes
						// back, refreshUserInfo sees the new nickname and sets the flag to 1,
						// so the bonus is not requested again.
						AppUtils.saveUser(context, gson, entity);
					}

				} else {
					Toast toast = null;
					if (retCode == AsyncUpdate.NO_NETWORK) {
						toast = Toast.makeText(context, R.string.no_net_tip, Toast.LENGTH_LONG);
					} else {
						String msg = "";
						// getMsg is wrapped because the response may be missing; in that case msg
						// stays empty and the default failure text is shown.
						try {
							msg = updateUserTask.getResponse().getMsg();
						} catch (Exception e) {
						}
						if (msg == null || msg.length() == 0) {
							msg = "修改失败";
						}
						toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
					}
					toast.show();
				}
			}
		} catch (Exception e) {
		}

	}

	PointUpdateTask pointUpdateTask;

	/**
	 * Runs without a progress dialog and reports back with type 15, whose success path calls
	 * refreshUserInfo to store the new point.
	 */
	void updatePoint(String remark, String pointNum) {
		pointUpdateTask = new PointUpdateTask(this, context, 15);
		pointUpdateTask.setShowProgress(false);
		pointUpdateTask.execute(remark, pointNum);
	}
}
