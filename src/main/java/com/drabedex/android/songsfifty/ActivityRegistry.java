/*
 * A static, public, mutable list shared by the base activities, which add themselves on creation
 * and remove themselves on destruction. remove drops only the first matching entry.
 */
package com.drabedex.android.songsfifty;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存打开中的Activity，登录、注册成功后据此关闭前面的页面
 */
public class ActivityRegistry {

	public static List<Activity> activities = new ArrayList<Activity>();

	public static void addActivity(Activity activity) {
		activities.add(activity);
	}

	public static void removeActivity(Activity activity) {
		activities.remove(activity);
	}
}
