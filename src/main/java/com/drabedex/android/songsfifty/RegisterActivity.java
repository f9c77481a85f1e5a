/*
 * Runs the sign-up screen: the user fills in a phone number, a texted code and a password, and the
 * activity chains three background tasks through one callback. The code button starts a code
 * request and a 30-second resend countdown, run by countdownHandler and countdownRunnable, which
 * the lifecycle methods pause and resume. The OK button validates the input and submits
 * registration. onTaskResult tells results apart by request code. A successful registration (7)
 * starts a points award (15), and that result, whether it succeeds or not, marks the user logged
 * in and moves on to UserUpdateActivity.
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

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drabedex.android.songsEnglish.proguard.PointUpdateTask;
import com.drabedex.android.songsEnglish.proguard.RegisterTask;
import com.drabedex.android.songsEnglish.proguard.RequestCodeTask;
import com.drabedex.android.songsEnglish.proguard.TaskCallback;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.UserEntity;
import com.drabedex.android.songsfifty.response.UpdateUserPointResponse;
import com.drabedex.android.songsfifty.task.AsyncUpdate;

import java.io.IOException;

public class RegisterActivity extends BaseActivity implements
		View.OnClickListener ,TaskCallback {
	Context context;
	ImageView backImg;
	TextView titleText;
	Button codeBtn, okBtn;
	EditText phoneEdit, codeEdit, passwordEdit;
	
	/**
	 * Refreshed from the edit boxes at the start of every click, so the tasks send what is on
	 * screen at that moment.
	 */
	String phoneNum = "", verifyCode = "",password="";
	
	RegisterTask registerTask;
	RequestCodeTask requestCodeTask;
	
	/**
	 * countdownSeconds is shared by onClick, countdownRunnable and onResume; a disabled code
	 * button means a countdown is running.
	 */
	int countdownInterval = 1000 /* ms */, countdownSeconds = 30;
	
	InputMethodManager inputMethodManager;
	/**
	 * Taken from the "type" extra (0 when absent) and passed on unchanged to UserUpdateActivity.
	 */
	int userType =0;
	/**
	 * Kept as a field so the request 15 branch of onTaskResult can read the award response after
	 * the task finishes.
	 */
	PointUpdateTask pointsTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_register);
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
		titleText.setText("用户注册");
		// Focus starts on the code box because the phone box is filled from the "phoneNums" extra
		// just below.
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
		// Both policy links open MeWebActivity with a title and the page to load as extras.
		findViewById(R.id.tv_user_xy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context,MeWebActivity.class);
				intent.putExtra("title", "用户协议");
				intent.putExtra("loadURL", "http://www.kidsongs.example/info/c/agreement.html");
				startActivity(intent);
			}
		});

		findViewById(R.id.tv_user_zc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context,MeWebActivity.class);
				intent.putExtra("title", "隐私政策");
				intent.putExtra("loadURL", "http://www.kidsongs.example/info/c/privacy.html");
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		
		// All three fields are read before branching, so even a back click overwrites the stored
		// values.
		phoneNum = phoneEdit.getText().toString().trim();
		verifyCode = codeEdit.getText().toString().trim();
		password=passwordEdit.getText().toString().trim();
		if (v.getId() == R.id.back_img) {
			// The keyboard is hidden first, and finish runs 200 ms later on a new main-thread
			// Handler.
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 200);
		} else if (v.getId() == R.id.code_btn) {
			// An invalid number stops here, before any request or countdown starts; any message is
			// left to AppUtils.
			if (AppUtils.isPhoneNumberValid(context, phoneNum)==false) {
				return;
			}
			requestCode();
			// Reset to 30 on each send, so the label reads 30 at once, 29 after the first
			// one-second tick, and reaches 0 after about 30 seconds. Disabling the button keeps a
			// second countdown from being posted while one runs.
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
			submitRegister();
		}
	}

	/**
	 * Each tick reschedules itself before counting down. When the count reaches 0, removeCallbacks
	 * cancels the tick just posted, and the button gets back its enabled look and label.
	 */
	Runnable countdownRunnable = new Runnable() {

		@Override
		public void run() {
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
	 * Created on the main thread during construction, so posted runnables run on the UI thread;
	 * handleMessage is empty because only runnables are posted.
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
		// Removing the pending tick stops it from touching views after the activity is gone.
		countdownHandler.removeCallbacks(countdownRunnable);
	}


	void requestCode() {
		// 6 is the request code that onTaskResult tests for this request; no progress display is
		// shown.
		requestCodeTask = new RequestCodeTask(this, context, 6);
		requestCodeTask.setShowProgress(false);
		requestCodeTask.execute(phoneNum);
	}

	void submitRegister() {
		// Registration uses request code 7 and shows progress while it runs.
		registerTask = new RegisterTask(this, context, 7);
		registerTask.setShowProgress(true);
		registerTask.execute(phoneNum, verifyCode, password);
	}

	/** 回调函数 */
	@Override
	public void onTaskResult(int requestCode, int resultCode) // 远程返回后的后续处理
	{
		if (requestCode == 6) {
			// On success the task reports its own result. No branch here stops the resend
			// countdown.
			if (resultCode == AsyncUpdate.SUCCESS) {
				requestCodeTask.showResult();
				return;
			} else if (resultCode == AsyncUpdate.NO_NETWORK) {
				Toast.makeText(context, R.string.no_net_tip,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, "验证码发送失败",
						Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 7) {
			// The keyboard is hidden for every registration result, success or failure.
			inputMethodManager.hideSoftInputFromWindow(backImg.getWindowToken(), 0);
			if (resultCode == AsyncUpdate.SUCCESS) {
				// A successful registration at once requests the sign-up award of "700" points
				// under request code 15; the move to the next screen waits for that result.
				submitPoints("第一次注册送积分", "700");
			} else if (resultCode == AsyncUpdate.NO_NETWORK) {
				Toast.makeText(context, R.string.no_net_tip,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, "注册失败",
						Toast.LENGTH_SHORT).show();
			}
		}else if (requestCode==15) {
			if (resultCode == AsyncUpdate.SUCCESS) {
				UpdateUserPointResponse pointResponse=pointsTask.getResponse();
				if (pointResponse!=null) {
					// A retcode of "0" means the award was applied. The returned point total then
					// replaces the point value of the stored user, which is saved back through
					// Gson. A missing stored user or an IOException on save only skips this
					// update.
					if (pointResponse.getRetcode().equals("0")) {
						String newPoint=pointResponse.getData().getPoint();
						Gson gson = new GsonBuilder().create();
						UserEntity user=AppUtils.getUser(context);
						
						if (user!=null) {
							user.setPoint(newPoint);
							try {
								AppUtils.saveUser(context, gson,
										user);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
			
				}
				// Both flags and the screen change happen 200 ms after the stored user update
				// above.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						AppUtils.saveInt(context, 1, "isLogin");
						AppUtils.saveInt(context, 1, "isReg");
						Intent intent = new Intent(context,
								UserUpdateActivity.class);
						intent.putExtra("type", userType);
						startActivity(intent);
						finish();
					}
				}, 200);
			}else {
				// If the award request fails, the user is still marked logged in and forwarded,
				// but "isReg" is not set.
				AppUtils.saveInt(context, 1, "isLogin");
				Intent intent = new Intent(context,
						UserUpdateActivity.class);
				intent.putExtra("type", userType);
				startActivity(intent);
				finish();
			}		
		} 
	}

	void submitPoints(String title,String point){
		// Request code 15, with no progress display; the arguments are the award title and the
		// point amount as strings.
		pointsTask = new PointUpdateTask(this, context, 15);
		pointsTask.setShowProgress(false);
		pointsTask.execute(title,point);
	}
}
