/*
 * Collects a phone number and password, checks them locally, then runs an asynchronous login task
 * that reports back through onTaskResult with task id 9. onCreate sets the context and then calls
 * initViews, initData and initListeners in that order, because the later steps use the view fields
 * that initViews fills. On success a login flag is stored and the user screen opens with the same
 * "type" extra this screen received. On failure a toast is shown. The reset-password and register
 * links open the same mobile screen with different "types" values.
 */
package com.drabedex.android.songsfifty;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drabedex.android.songsEnglish.proguard.LoginTask;
import com.drabedex.android.songsEnglish.proguard.TaskCallback;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.task.AsyncUpdate;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
		TaskCallback {
	TextView titleText, registerText, resetPasswordText;
	ImageView backImage;
	Button okButton;
	InputMethodManager inputMethodManager; // 软键盘输入
	EditText phoneEdit, passwordEdit;
	/**
	 * Both start empty and are refreshed from the edit fields on every click, so login() always
	 * sends the latest input.
	 */
	String phoneNumber = "", password = "";
	LoginTask loginTask;
	/**
	 * Read from the incoming "type" extra (default 0) and passed unchanged to the user and mobile
	 * screens.
	 */
	int loginType = 0;
	Context context;

	// 绑定各个控件的Id
	@Override
	protected void initViews() {
		titleText = (TextView) findViewById(R.id.tv_title);
		backImage = (ImageView) findViewById(R.id.back_img);
		resetPasswordText = (TextView) findViewById(R.id.reset_tv);
		okButton = (Button) findViewById(R.id.ok_btn);
		registerText = (TextView) findViewById(R.id.register_tv);
		phoneEdit = (EditText) findViewById(R.id.phone_number_et);
		passwordEdit = (EditText) findViewById(R.id.password_et);
	}

	// 任务 9 为登录；结果 1 为成功，7 为无网络
	@Override
	public void onTaskResult(int taskId, int resultCode) {
		// Only id 9 is handled, which is the id login() gives its task.
		if (taskId == 9) {
			try {
				if (resultCode == AsyncUpdate.SUCCESS) {
					// Stores 1 under "isLogin"; MainBaseActivity treats 0 as logged out and any
					// other value as logged in.
					AppUtils.saveInt(context, 1, "isLogin");
					Intent intent = new Intent(context, UserActivity.class);
					intent.putExtra("type", loginType);
					startActivity(intent);
					// Finishing removes the login screen, so going back from the user screen skips
					// it.
					finish();
				} else {
					Toast falseToast = null;
					if (resultCode == AsyncUpdate.NO_NETWORK) {
						falseToast = Toast.makeText(context, R.string.no_net_tip, Toast.LENGTH_LONG);
					} else {
						String msg = "";
						try {
							// The response or its message may be absent; any exception leaves msg
							// empty, which falls through to the default error text below.
							msg = loginTask.getResponse().getMsg();
						} catch (Exception e) {

						}
						if (msg == null || msg.length() == 0) {
							msg = "手机号或者密码错误";
						}
						falseToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
					}
					falseToast.show();
				}
			} catch (Exception e) {

			}
		}
	}

	// 初始化各个视图的显示内容
	@Override
	protected void initData() {
		loginType = getIntent().getIntExtra("type", 0);
		backImage.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("用户登录");
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	// 添加监听器
	@Override
	protected void initListeners() {
		backImage.setOnClickListener(this);
		resetPasswordText.setOnClickListener(this);
		registerText.setOnClickListener(this);
		okButton.setOnClickListener(this);
		findViewById(R.id.tv_user_xy).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(context,
								MeWebActivity.class);
						intent.putExtra("title", "用户协议");
						intent.putExtra("loadURL",
								"http://www.kidsapp.example/info/c/agreement.html");
						startActivity(intent);
					}
				});

		findViewById(R.id.tv_user_zc).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(context,
								MeWebActivity.class);
						intent.putExtra("title", "隐私政策");
						intent.putExtra("loadURL",
								"http://m.kidsportal.example/about/c/privacy.html");
						startActivity(intent);
					}
				});

	}

	void login() {
		// A new task is created for each attempt, with this activity as the callback and id 9 to
		// match onTaskResult.
		loginTask = new LoginTask(this, context, 9);
		loginTask.setShowProgress(true);
		loginTask.execute(phoneNumber, password);
	}

	public void onClick(View v) {
		// Both fields are read and trimmed for every clicked view, including back and the links.
		phoneNumber = phoneEdit.getText().toString().trim();
		password = passwordEdit.getText().toString().trim();
		switch (v.getId()) {
		case R.id.back_img:
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			// The 300 ms delay gives the keyboard time to hide before the activity finishes.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					finish();
				}
			}, 300);
			break;
		case R.id.reset_tv:
			Intent intent = new Intent(context, MobileActivity.class);
			intent.putExtra("type", loginType);
			// "types" tells MobileActivity which flow to run: 0 here for reset password, 1 below
			// for register.
			intent.putExtra("types", 0);
			context.startActivity(intent);
			break;
		case R.id.register_tv:
			Intent intent2 = new Intent(context, MobileActivity.class);
			intent2.putExtra("type", loginType);
			intent2.putExtra("types", 1);
			context.startActivity(intent2);
			break;
		case R.id.ok_btn:

			if (!AppUtils.isPhoneNumberValid(context, phoneNumber)) {
				phoneEdit.requestFocus();
			} else {
				// The length is checked after trimming, so "12345 " counts as 5 characters and is
				// rejected; six or more characters start the login.
				if (password.length() >= 6) {
					login();
					return;
				} else {
					Toast.makeText(context, "密码输入有误!", Toast.LENGTH_SHORT).show();
					passwordEdit.requestFocus();
				}
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_login);
		// Set before the init steps because the listeners and onTaskResult build intents and
		// toasts from it.
		context = this;
		initViews();
		initData();
		initListeners();
	}
}
