/*
 * Collects a phone number, checks its format, and asks the server about it through a verification
 * task with id 13 before moving on. The "types" extra selects the mode: 0 leads to ResetActivity
 * and any other value leads to RegisterActivity, while the "type" extra is passed on unchanged.
 * onTaskResult reads the task result together with the mode to decide whether to open the next
 * screen or show a toast.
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

import com.drabedex.android.songsEnglish.proguard.MobileVerifyTask;
import com.drabedex.android.songsEnglish.proguard.TaskCallback;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.task.AsyncUpdate;

public class MobileActivity extends BaseActivity implements
		View.OnClickListener, TaskCallback {

	Context context;

	public MobileActivity instance;
	
	MobileVerifyTask verifyTask;

	EditText phoneEdit;
	Button okButton;

	ImageView backImage;
	TextView titleView;

	String phoneNumber = "";
	int mode = 0;// 0为找回密码

	int type=0;

	InputMethodManager inputMethodManager;

	@Override
	protected void initViews() {
		titleView = (TextView) findViewById(R.id.tv_title);
		backImage = (ImageView) findViewById(R.id.back_img);
		okButton = (Button) findViewById(R.id.ok_btn);

		phoneEdit = (EditText) findViewById(R.id.phone_number_et);
	}

	@Override
	protected void initData() {
		type=getIntent().getIntExtra("type", 0);
		backImage.setVisibility(View.VISIBLE);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText("手机号验证");

		mode = getIntent().getIntExtra("types", 0);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	protected void initListeners() {
		backImage.setOnClickListener(this);
		okButton.setOnClickListener(this);
	}

	void requestVerifyCode() {
		// 13 is the task id that onTaskResult matches. The task is kept in a field so its response
		// message can be read after it finishes.
		verifyTask = new MobileVerifyTask(this, context, 13);
		verifyTask.setShowProgress(true);
		verifyTask.execute(phoneNumber);
	}

	void openNextActivity() {
		Intent intent;
		if (mode == 0) {
			intent = new Intent(context, ResetActivity.class);
		} else {
			intent = new Intent(context, RegisterActivity.class);
		}
		intent.putExtra("type", type);
		intent.putExtra("phoneNums", phoneNumber);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		// Read on every click, so the number that is checked, sent and forwarded is always the
		// current trimmed text.
		phoneNumber = phoneEdit.getText().toString().trim();
		
		if (v.getId() == R.id.back_img) {
			// The keyboard is hidden first and finish is delayed by 200 ms, which gives the
			// keyboard time to close before the activity goes.
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					finish();
				}
			}, 200);

		} else if (v.getId() == R.id.ok_btn) {
			// An invalid number leaves focus on the field and sends no request.
			if (!AppUtils.isPhoneNumberValid(context,phoneNumber)) {// 检查手机号是否合法
				phoneEdit.requestFocus();
				return;
			}
			requestVerifyCode();
		}
	}

	@Override
	public void onTaskResult(int taskID, int resultCode) {
		// Exceptions anywhere in this handling are swallowed, so a failure here shows nothing to
		// the user.
		try {
			if (taskID == 13) {
				Toast toast;
				// The two modes read the result in opposite ways. In mode 0, SUCCESS shows that
				// the number does not exist, and any other non-network result opens the reset
				// screen. In other modes, SUCCESS opens the registration screen and any other
				// result shows the server's message.
				if (resultCode == AsyncUpdate.SUCCESS) {
					if (mode != 0) {
						openNextActivity();
					} else {
						toast = Toast.makeText(context, "手机号不存在", Toast.LENGTH_SHORT);
						toast.show();
					}
				} else if (resultCode == AsyncUpdate.NO_NETWORK) {
					toast = Toast.makeText(context, R.string.no_net_tip,
							Toast.LENGTH_LONG);
					toast.show();
				} else {
					if (mode == 0) {
						openNextActivity();
					} else {
						String errorString = "";
						try {
							// Falls back to a default text when the response or its message is
							// missing or empty; an exception thrown while reading it is swallowed.
							errorString = verifyTask.getResponse()
									.getMsg();
						} catch (Exception e) {
						}
						if (errorString == null || errorString.length() == 0) {
							errorString = "手机号验证失败";
						}

						toast = Toast.makeText(context, errorString,
								Toast.LENGTH_SHORT);
						toast.show();

					}
				}

			}
		} catch (Exception err) {
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_mobile);

		context = this;
		instance = this;

		initViews();
		initData();
		initListeners();
	}

}
