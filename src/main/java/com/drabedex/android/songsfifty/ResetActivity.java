/*
 * Runs the password reset screen, with the same phone, code and new-password form as sign-up. The
 * code button sends a code request (6) and starts a 30-second resend countdown, which onPause
 * stops and onResume resumes. The OK button checks the three fields and submits the reset (14).
 * onTaskResult handles both results. A successful reset marks the user logged in and opens
 * UserActivity after 300 ms, while a failure only shows a toast.
 */
package com.drabedex.android.songsfifty;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drabedex.android.songsEnglish.proguard.RequestCodeTask;
import com.drabedex.android.songsEnglish.proguard.ResetTask;
import com.drabedex.android.songsEnglish.proguard.TaskCallback;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.task.AsyncUpdate;

public class ResetActivity extends BaseActivity implements
		View.OnClickListener, TaskCallback {
	Context context;
	ImageView backImg;
	TextView titleText;
	Button codeBtn, okBtn;
	EditText phoneEdit, codeEdit, passwordEdit;
	
	/**
	 * Reloaded from the edit boxes on each click, so requests send the current screen contents.
	 */
	String phoneNum = "", verifyCode = "",password="";
	
	ResetTask resetTask;
	RequestCodeTask requestCodeTask;
	
	/**
	 * One tick per 1000 ms. countdownSeconds is shared by onClick, the runnable and onResume, and
	 * a disabled code button marks a running countdown.
	 */
	int countdownInterval = 1000 /* ms */, countdownSeconds = 30;
	
	InputMethodManager inputMethodManager;
	/**
	 * Read from the "type" extra, default 0, and forwarded to UserActivity.
	 */
	int userType =0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_reset);
		context = this;
		initViews();
		initData();
		initListeners();
	}

	@Override
	protected void initViews() {
		titleText = (TextView) findViewById(R.id.tv_title);
		backImg = (ImageView) findViewById(R.id.back_img);
		codeBtn = (Button) findViewById(R.id.code_btn);
		okBtn = (Button) findViewById(R.id.ok_btn);
		phoneEdit = (EditText) findViewById(R.id.phone_number_et);
		codeEdit = (EditText) findViewById(R.id.code_et);
		passwordEdit = (EditText) findViewById(R.id.password_et);
	}

	@Override
	protected void initData() {
		userType = getIntent().getIntExtra("type", 0);
		backImg.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("重置密码");
		// Focus starts on the code box because the phone box is filled from "phoneNums" just
		// below.
		codeEdit.requestFocus();
		phoneNum = getIntent().getStringExtra("phoneNums");
		phoneEdit.setText(phoneNum);
		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
	}

	@Override
	protected void initListeners() {
		backImg.setOnClickListener(this);
		codeBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		
		phoneNum = phoneEdit.getText().toString().trim();
		verifyCode = codeEdit.getText().toString().trim();
		password=passwordEdit.getText().toString().trim();
		if (v.getId() == R.id.back_img) {
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			// The keyboard is hidden first, and the activity finishes 300 ms later.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 300);
			
		} else if (v.getId() == R.id.code_btn) {
			
			// An invalid number returns before any request or countdown starts.
			if (AppUtils.isPhoneNumberValid(context, phoneNum)==false) {
				return;
			}
			requestCode();
			// Restarting at 30 shows 30 at once, then 29 after one second, and reaches 0 after
			// about 30 seconds.
			countdownSeconds=30;
			codeBtn.setEnabled(false);
			codeBtn.setBackgroundResource(R.drawable.button_gray_selector);
			codeBtn.setText("重新发送(" + countdownSeconds + ")");
			countdownHandler.postDelayed(countdownRunnable, countdownInterval);
		} else if (v.getId() == R.id.ok_btn) {
			EditText errorText=null;
			if (AppUtils.isPhoneNumberValid(context, phoneNum)==false) {
				errorText=phoneEdit;
				errorText.requestFocus();
				return;
			}else if (verifyCode.length()<4) {
				errorText=codeEdit;
				Toast.makeText(context, "验证号输入有误!",
						Toast.LENGTH_SHORT).show();
				errorText.requestFocus();
				return;
			}else if(password.length()<6){
				errorText=passwordEdit;
				Toast.makeText(context, "密码输入有误!",
						Toast.LENGTH_SHORT).show();
				errorText.requestFocus();
				return;
			}
			submitReset();
		}
	}

	Runnable countdownRunnable = new Runnable() {

		@Override
		public void run() {
			// Rescheduling comes first, so at 0 removeCallbacks cancels the tick just posted; the
			// loop then stops and the button is restored.
			countdownHandler.postDelayed(this, countdownInterval);
			countdownSeconds--;
			codeBtn.setText("重新发送(" + countdownSeconds + ")");
			if (countdownSeconds == 0) {
				countdownHandler.removeCallbacks(countdownRunnable);
				codeBtn.setEnabled(true);
				codeBtn.setBackgroundResource(R.drawable.button_item_selector);
				codeBtn.setText("获取验证码");
			}
		}
	};

	/**
	 * Built on the main thread, so its runnables run on the UI thread; no messages are sent to it.
	 */
	Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// A countdown stopped by onPause goes on from where it was.
		if (!codeBtn.isEnabled()) {
			countdownHandler.postDelayed(countdownRunnable, countdownInterval);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops pending ticks until onResume; the button keeps its current text and state.
		countdownHandler.removeCallbacks(countdownRunnable);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a pending tick from updating views after the activity is destroyed.
		countdownHandler.removeCallbacks(countdownRunnable);
	}


	void requestCode() {
		requestCodeTask = new RequestCodeTask(this, context, 6);
		requestCodeTask.setShowProgress(false);
		requestCodeTask.execute(phoneNum);
	}

	void submitReset() {
		// Request code 14 is the value onTaskResult matches; progress is shown while the reset
		// runs.
		resetTask = new ResetTask(this, context, 14);
		resetTask.setShowProgress(true);
		resetTask.execute(phoneNum, verifyCode, password);
	}

	/** 回调函数 */
	@Override
	public void onTaskResult(int requestCode, int resultCode) // 远程返回后的后续处理
	{
		if (requestCode == 6) {
			// A successful code request needs no further action here.
			if (resultCode == AsyncUpdate.SUCCESS) {
				return;
			} else if (resultCode == AsyncUpdate.NO_NETWORK) {
				Toast.makeText(context, R.string.no_net_tip,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, "验证码发送失败",
						Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 14) {
			
			// The keyboard is hidden for every reset result.
			inputMethodManager.hideSoftInputFromWindow(backImg.getWindowToken(), 0);
			
			if (resultCode == AsyncUpdate.SUCCESS) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Only "isLogin" is set on this path, not "isReg".
						AppUtils.saveInt(context, 1, "isLogin");
						Intent intent = new Intent(context,
								UserActivity.class);
						intent.putExtra("type", userType);
						startActivity(intent);
						finish();
					}
				}, 300);
			}else if(resultCode == AsyncUpdate.NO_NETWORK){
				Toast.makeText(context, R.string.no_net_tip,
						Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(context, "注册失败",
						Toast.LENGTH_SHORT).show();
			}
		} 
	}
	
}
