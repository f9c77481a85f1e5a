/*
 * Base activity that hides the window title and keeps ActivityRegistry in step with its life. It
 * also offers a runtime-permission helper: requestPermission either calls back at once or asks the
 * system and stores the callback. onRequestPermissionsResult then runs the stored callback for
 * this class's request code once every answer is a grant.
 */
package com.drabedex.android.songsfifty;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Activity 基类：登记到ActivityRegistry；子类在onCreate里自己setContentView并调用下面的方法
 */
public class BaseActivity extends Activity {

	private static final int PERMISSION_REQUEST = 100;

	private PermissionCallback permissionCallback;

	/**
	 * 权限都已授予后回调
	 */
	public interface PermissionCallback {
		void onGranted();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 页面自带标题栏；窗口标题（清单里的label，用来识别页面）不显示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		ActivityRegistry.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityRegistry.removeActivity(this);
	}

	protected void initViews() {
	}

	protected void initData() {
	}

	protected void initListeners() {
	}

	/**
	 * 申请权限：都已授予时直接回调，否则向用户申请，全部同意后回调
	 */
	protected void requestPermission(PermissionCallback callback, String... permissions) {
		for (String permission : permissions) {
			// One permission not yet granted is enough to ask for the whole array again, including
			// the ones already granted.
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				// Only one pending callback is kept, so a second request made before the answer
				// replaces the first.
				permissionCallback = callback;
				ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST);
				return;
			}
		}
		callback.onGranted();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != PERMISSION_REQUEST || permissionCallback == null) {
			return;
		}
		// If any answer is a denial, the stored callback is not run and stays stored until a later
		// request replaces it.
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}
		// The field is cleared before the call, so a repeated result for the same code cannot run
		// the callback twice.
		PermissionCallback callback = permissionCallback;
		permissionCallback = null;
		callback.onGranted();
	}
}
