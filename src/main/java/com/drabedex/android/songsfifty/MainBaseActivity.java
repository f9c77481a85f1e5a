/*
 * Base activity that places a subclass layout inside a drawer screen with a side user panel and a
 * weekly sign-in dialog. onCreate inflates getLayoutId() into the content frame, then builds the
 * title bar, drawer and panel; the panel's click listeners are attached each time the drawer
 * opens. The sign button either shows the dialog from the saved week when today is already signed,
 * or runs a points query (task 16). That result keeps this week's sign entries, saves them with
 * the weekday, and opens the dialog, which runs the sign task (task 15) if today is not yet
 * signed. onResume refreshes the panel from the saved login flag and user, and holds a wake lock
 * until onPause.
 */
package com.drabedex.android.songsfifty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drabedex.android.songsEnglish.proguard.TaskCallback;
import com.drabedex.android.songsEnglish.proguard.PointsQueryTask;
import com.drabedex.android.songsEnglish.proguard.PointUpdateTask;
import com.drabedex.android.songsfifty.common.ImageLoader;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.Points;
import com.drabedex.android.songsfifty.domain.UserEntity;
import com.drabedex.android.songsfifty.task.AsyncUpdate;
import com.drabedex.android.songsfifty.view.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 带有侧滑的主Acitvity基类
 */
public abstract class MainBaseActivity extends Activity implements
		TaskCallback {

	/**
	 * 标题栏
	 */
	private TitleBar titleBar;
	/**
	 * 子类Acitvity的布局frameLayout
	 */
	private FrameLayout contentFrame;
	/**
	 * DrawLayout布局
	 */
	private DrawerLayout drawerLayout;
	/**
	 * DrawLayout布局中的主页面
	 */
	private RelativeLayout homepageLayout;
	/**
	 * DrawLayout布局中的侧滑页面
	 */
	private RelativeLayout sideslipLayout;
	/**
	 * 标题栏左侧的导航按钮
	 */
	protected ImageView leftNavImage;
	/**
	 * DrawLayout布局的开关
	 */
	private boolean drawerOpened;
	/**
	 * Set to this in onCreate before initViews; every listener and task uses it.
	 */
	private Context context;
	private ImageView userHeaderImage, userSexImage;
	private TextView userNameText, userAgeText;
	private RelativeLayout userLayout, bannerLayout, downloadLayout,
			historyLayout, favLayout, moreLayout;
	private LinearLayout infoLayout;
	ImageView signImage;
	List<Points> pointsList;
	PointsQueryTask pointsTask;
	PointUpdateTask signTask;
	AlertDialog signDialog;
	TextView signTitleText;
	ImageView signNumImage;
	/**
	 * Static, so every instance overwrites the same values in its onCreate.
	 */
	public static int screenWidth, screenHeight;
	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;
	/**
	 * Weekday 1..7 taken from the server date; used as signDay - 1 to index the seven-entry image
	 * lists.
	 */
	int signDay = 1;
	/**
	 * Recomputed in onResume from the saved week points and set true after a successful sign. It
	 * decides whether the sign button can skip the server query.
	 */
	boolean signedToday = false;
	/**
	 * Rebuilt in each showSignDialog call with seven entries; index 0 is day 1 and index 6 is day
	 * 7.
	 */
	List<ImageView> signDayImages = new ArrayList<ImageView>();
	List<ImageView> signTypeImages = new ArrayList<ImageView>();

	/**
	 * 子类布局
	 */
	public abstract int getLayoutId();

	/**
	 * The title bar and drawer come first, then the panel views that the drawer listener later
	 * wires up.
	 */
	private void initViews() {
		initTitleAndDrawer();
		initUserCenter();
	}

	private void initTitleAndDrawer() {
		titleBar = (TitleBar) findViewById(R.id.titlebar_main);
		titleBar.setTextViewShowOrHide(false);
		leftNavImage = (ImageView) titleBar
				.findViewById(R.id.image_navigation_bar_left);
		homepageLayout = (RelativeLayout) findViewById(R.id.relativelayout_homepage);
		sideslipLayout = (RelativeLayout) findViewById(R.id.relativelayout_sideslip);
		int width = getWindowManager().getDefaultDisplay().getWidth();
		DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) sideslipLayout
				.getLayoutParams();
		// The panel takes three quarters of the display width, for example 810 px on a 1080 px
		// screen.
		params.width = width * 3 / 4;
		sideslipLayout.setLayoutParams(params);

		drawerLayout = (DrawerLayout) findViewById(R.id.draw);

		leftNavImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The decision comes from the drawer's real state: it opens if closed and closes
				// if open. The field is overwritten on every click.
				drawerOpened = !drawerLayout.isDrawerOpen(Gravity.LEFT);
				if (drawerOpened) {
					drawerLayout.openDrawer(Gravity.LEFT);
					drawerOpened = false;
				} else {
					drawerLayout.closeDrawer(Gravity.LEFT);
					drawerOpened = true;
				}
			}
		});

		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(final int newState) {

			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				WindowManager windowManager = (WindowManager) MainBaseActivity.this
						.getSystemService(Context.WINDOW_SERVICE);
				Display display = windowManager.getDefaultDisplay();
				// Moves the home layout so it starts at the panel's right edge, so the content
				// slides along with the panel instead of being covered.
				homepageLayout.layout(sideslipLayout.getRight(), 0,
						sideslipLayout.getRight() + display.getWidth(),
						display.getHeight());
			}

			@Override
			public void onDrawerOpened(final View drawerView) {
				// Listeners are reattached on every open, so the panel's rows respond only after
				// the drawer has been opened once.
				setUserCenterListeners();
				onSideslipOpened();
			}

			@Override
			public void onDrawerClosed(final View drawerView) {
				onSideslipClosed();
			}
		});

	}

	private void initUserCenter() {
		View view = findViewById(R.id.include_user_center_main);
		infoLayout = (LinearLayout) view
				.findViewById(R.id.linearlayout_information);
		userSexImage = (ImageView) view.findViewById(R.id.slide_user_sex);
		userAgeText = (TextView) view.findViewById(R.id.slide_user_age);
		downloadLayout = (RelativeLayout) view.findViewById(R.id.download_rel);
		historyLayout = (RelativeLayout) view.findViewById(R.id.history_rel);
		moreLayout = (RelativeLayout) view.findViewById(R.id.more_rel);
		userLayout = (RelativeLayout) view.findViewById(R.id.user_rel);
		bannerLayout = (RelativeLayout) view.findViewById(R.id.banner_rel);
		// Looked up in the activity layout, not in the included panel view like the other rows.
		favLayout = (RelativeLayout) findViewById(R.id.fav_rel);
		userHeaderImage = (ImageView) view.findViewById(R.id.user_header_img);
		userNameText = (TextView) view.findViewById(R.id.user_name_text);
		signImage = (ImageView) view.findViewById(R.id.sign_iv);
		pointsList = new ArrayList<Points>();
	}

	private void setUserCenterListeners() {
		favLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MyFavActivity.class);
				context.startActivity(intent);
			}
		});
		userLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A stored 0 leads to the login screen; any other value leads to the user screen.
				int isLogin = AppUtils.getInt(context, "isLogin");
				Intent intent;
				if (isLogin == 0) {
					intent = new Intent(context, LoginActivity.class);
				} else {
					intent = new Intent(context, UserActivity.class);
				}
				context.startActivity(intent);
			}
		});
		downloadLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MyDownActivity.class);
				context.startActivity(intent);
			}
		});
		historyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, RecentlyPlayActivity.class);
				context.startActivity(intent);
			}
		});
		bannerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int isLogin = AppUtils.getInt(context, "isLogin");
				Intent intent = null;
				if (isLogin == 0) {
					Toast.makeText(context, "请先登录或注册", Toast.LENGTH_SHORT).show();
					intent = new Intent(context, LoginActivity.class);
				} else {
					intent = new Intent(context, BannerActivity.class);
				}
				context.startActivity(intent);
			}
		});
		moreLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MoreActivity.class);
				context.startActivity(intent);
			}
		});
		signImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fast path is taken only when today is already known as signed. Saved update
				// times are parsed as integers and compared with the start of today; a match shows
				// the dialog from saved data without a network call.
				if (signedToday) {
					boolean isSigned = false;
					List<Points> list = AppUtils.getWeekPoints(context);
					if (list != null && list.size() > 0) {
						for (Points point : list) {
							if (Integer.valueOf(point.getUpdate_time())
									>= Integer.valueOf(AppUtils.getTodayStart())) {
								isSigned = true;
							}
						}
						if (isSigned) {
							// The weekday saved by the last points query.
							int week = AppUtils.getInt(context, "week");
							showSignDialog(week, list);
							return;
						}
					}
				}
				// Otherwise the server is asked, and the dialog opens from the task-16 result.
				queryPoints();
			}
		});

	}

	/**
	 * 侧滑关闭时的回调方法
	 */
	protected abstract void onSideslipClosed();

	/**
	 * 侧滑打开时的回调方法
	 */
	protected abstract void onSideslipOpened();

	protected void initData() {
	}

	protected void initListeners() {
	}

	protected void findViews() {
	}

	void queryPoints() {
		// Id 16 matches the query branch in onTaskResult.
		pointsTask = new PointsQueryTask(this, context,
				16);
		pointsTask.setShowProgress(true);
		pointsTask.execute();
	}

	/**
	 * Marks each signed day in pointList, then decides whether to sign. For example, with signDay
	 * 3 and points on days 1 and 2, today is not found and the list size is 2, so the 40-point
	 * sign runs. With 6 points and today missing, the 1000-point sign runs. With more than 6
	 * points and today missing, the method returns without signing.
	 */
	void showSignDialog(int signDay, List<Points> pointList) {
		signDayImages.clear();
		signTypeImages.clear();
		int signType = 0;
		signDialog = new AlertDialog.Builder(this, R.style.dialogTheme)
				.create();
		// The custom layout is set on the dialog's window after show(), and every view below is
		// found through that window.
		signDialog.show();
		signDialog.setCanceledOnTouchOutside(false);

		Window window = signDialog.getWindow();
		window.setContentView(R.layout.dialog_sign);
		signTitleText = (TextView) window.findViewById(R.id.title_sign_tv);
		signNumImage = (ImageView) window.findViewById(R.id.sign_num_1);
		ImageView signDay1, signDay2, signDay3, signDay4, signDay5, signDay6, signDay7;
		signDay1 = (ImageView) window.findViewById(R.id.sign_1);
		signDay2 = (ImageView) window.findViewById(R.id.sign_2);
		signDay3 = (ImageView) window.findViewById(R.id.sign_3);
		signDay4 = (ImageView) window.findViewById(R.id.sign_4);
		signDay5 = (ImageView) window.findViewById(R.id.sign_5);
		signDay6 = (ImageView) window.findViewById(R.id.sign_6);
		signDay7 = (ImageView) window.findViewById(R.id.sign_7);
		ImageView signTypeImage1, signTypeImage2, signTypeImage3, signTypeImage4, signTypeImage5, signTypeImage6, signTypeImage7;
		signTypeImage1 = (ImageView) window.findViewById(R.id.sign_type_1);
		signTypeImage2 = (ImageView) window.findViewById(R.id.sign_type_2);
		signTypeImage3 = (ImageView) window.findViewById(R.id.sign_type_3);
		signTypeImage4 = (ImageView) window.findViewById(R.id.sign_type_4);
		signTypeImage5 = (ImageView) window.findViewById(R.id.sign_type_5);
		signTypeImage6 = (ImageView) window.findViewById(R.id.sign_type_6);
		signTypeImage7 = (ImageView) window.findViewById(R.id.sign_type_7);
		signDayImages.add(signDay1);
		signDayImages.add(signDay2);
		signDayImages.add(signDay3);
		signDayImages.add(signDay4);
		signDayImages.add(signDay5);
		signDayImages.add(signDay6);
		signDayImages.add(signDay7);
		signTypeImages.add(signTypeImage1);
		signTypeImages.add(signTypeImage2);
		signTypeImages.add(signTypeImage3);
		signTypeImages.add(signTypeImage4);
		signTypeImages.add(signTypeImage5);
		signTypeImages.add(signTypeImage6);
		signTypeImages.add(signTypeImage7);
		hideExtraSignTypes(signDay);
		Button okButton = (Button) window.findViewById(R.id.ok_btn);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismissSignDialog();
			}
		});
		boolean isSigned = false;
		if (pointList.size() > 0) {
			for (Points points : pointList) {
				// The day index comes from each entry's update time. Day 7 ends with the gift icon
				// and any other day with the pressed icon.
				int d = AppUtils.getDayOfWeek(points.getUpdate_time());
				signDayImages.get(d - 1).setImageResource(
						R.drawable.sign_pressed);
				if (d == 7) {
					signDayImages.get(d - 1).setImageResource(
							R.drawable.sign_gift);
				} else {
					signDayImages.get(d - 1).setImageResource(
							R.drawable.sign_pressed);
				}
				signTypeImages.get(d - 1).setVisibility(View.VISIBLE);
				signTypeImages.get(d - 1).setImageResource(R.drawable.sign_sucess);
				// Today counts as signed if any entry falls on signDay.
				if (signDay == d) {
					isSigned = true;
				}
			}
			if (isSigned) {
				signedToday = true;
				signTitleText.setText("已经签到");
				Toast.makeText(context, "亲,今天已经签到", Toast.LENGTH_SHORT).show();
				// A full week of seven entries shows the 1000 image.
				if (pointList.size() == 7) {
					signNumImage.setImageResource(R.drawable.num_1000);
				}
				signImage.setImageResource(R.drawable.signed_btn);
			} else if (pointList.size() == 6) {
				signType = 1;
			} else if (pointList.size() > 6) {
				return;
			}

		} else {
			hideExtraSignTypes(signDay);
		}
		// Runs only when no entry matched today; signType 1 was set only for the sixth-entry case
		// above.
		if (!isSigned) {
			if (signType == 1) {
				executeSignTask("连续7天签到送积分1000", "1000");
			} else {
				executeSignTask("每天签到送积分40", "40");
			}
		}
	}

	/**
	 * Hides the result icons for days after today. The loop runs from index 6 down to 1, so index
	 * 0 (day 1) is never hidden. For signDay 3, indexes 3 to 6 (days 4 to 7) are hidden.
	 */
	private void hideExtraSignTypes(int signDay) {
		for (int i = 6; i > 0; i--) {
			if (i > signDay - 1) {
				signTypeImages.get(i).setVisibility(View.GONE);
			}
		}
	}

	void executeSignTask(String mark, String point) {
		// Id 15 matches the sign branch in onTaskResult; mark and point are passed to the task in
		// that order.
		signTask = new PointUpdateTask(this, context,
				15);
		signTask.setShowProgress(true);
		signTask.execute(mark, point);
	}

	void dismissSignDialog() {
		if (signDialog != null) {
			signDialog.dismiss();
		}
	}

	// 任务 16 查询积分，15 签到；结果 1 为成功，7 为无网络
	@Override
	public void onTaskResult(int taskId, int resultCode) {
		try {
			Toast falseToast = null;
			String msg = "";
			if (taskId == 16) {
				if (resultCode == AsyncUpdate.SUCCESS) {
					// The server date sets today's weekday, and getWeekStart turns it into this
					// week's start time. Only entries whose oper contains "签到" and whose update
					// time is at or after that start are kept.
					String date = pointsTask.getDate();
					List<Points> allList = pointsTask.getPointsList();
					signDay = AppUtils.getDayOfWeek(date);
					pointsList.clear();
					if (allList != null && allList.size() > 0) {
						String timeStamp = AppUtils.getWeekStart(signDay, date);
						for (Points points : allList) {
							if (points.getOper().contains("签到")) {
								if (Integer.valueOf(points.getUpdate_time())
										>= Integer.valueOf(timeStamp)) {
									pointsList.add(points);
								}
							}
						}
					}
					// The weekday and the filtered list are saved before the dialog opens, so
					// onResume and the sign button's fast path can use them later.
					AppUtils.saveInt(context, signDay, "week");
					AppUtils.saveWeekPoints(context, pointsList);
					showSignDialog(signDay, pointsList);
				} else {
					if (resultCode == AsyncUpdate.NO_NETWORK) {
						falseToast = Toast.makeText(context,
								R.string.no_net_tip, Toast.LENGTH_LONG);

					} else {
						msg = "连接失败...";
						falseToast = Toast.makeText(context, msg,
								Toast.LENGTH_SHORT);

					}
					falseToast.show();
				}
			} else if (taskId == 15) {
				if (resultCode == AsyncUpdate.SUCCESS) {
					// The returned point total is written into the saved user, which is stored
					// again through Gson.
					String point = signTask.getResponse().getData().getPoint();

					UserEntity user = AppUtils.getUser(context);
					user.setPoint(point);
					Gson gson = new GsonBuilder().create();
					AppUtils.saveUser(context, gson, user);

					// Marks today in the open dialog the same way showSignDialog marks earlier
					// days, with the gift and 1000 images on day 7.
					if (signDay == 7) {
						signDayImages.get(signDay - 1).setImageResource(
								R.drawable.sign_gift);
						signNumImage.setImageResource(R.drawable.num_1000);
					} else {
						signDayImages.get(signDay - 1).setImageResource(
								R.drawable.sign_pressed);
					}
					signTypeImages.get(signDay - 1).setImageResource(
							R.drawable.sign_sucess);
					signImage.setImageResource(R.drawable.signed_btn);
					signedToday = true;
					// Today's sign, at the server's time of the query, joins the saved week, so the
					// button still shows it on resume.
					Points signed = new Points();
					signed.setUpdate_time(pointsTask.getDate());
					pointsList.add(signed);
					AppUtils.saveWeekPoints(context, pointsList);
				} else {
					if (resultCode == AsyncUpdate.NO_NETWORK) {
						falseToast = Toast.makeText(context,
								R.string.no_net_tip, Toast.LENGTH_LONG);

					} else {
						msg = "连接失败...";
						falseToast = Toast.makeText(context, msg,
								Toast.LENGTH_SHORT);

					}
					falseToast.show();
				}
			}
		} catch (Exception e) {
			// Any exception in either branch is only printed; no toast is shown for it.
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_base_main);

		contentFrame = (FrameLayout) findViewById(R.id.mainbaseactivity_framelayout);
		// The subclass layout is inflated with no parent and then added to the frame inside the
		// base layout.
		View child = View.inflate(this, getLayoutId(), null);
		contentFrame.addView(child);

		context = this;
		initViews();

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A full wake lock, acquired in onResume and released in onPause, so the screen stays on
		// while this activity is in front.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");

		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;// 屏幕宽（像素，如：480px）
		screenHeight = dm.heightPixels;// 屏幕高（像素，如：800p）
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the acquire in onResume.
		wakeLock.release();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();
		MobclickAgent.onResume(this);
		// A stored 0 shows the logged-out panel: no sign button, no info row and the default
		// avatar.
		int isLogin = AppUtils.getInt(context, "isLogin");
		if (isLogin == 0) {
			userNameText.setText("登录/注册");
			signImage.setVisibility(View.GONE);
			infoLayout.setVisibility(View.GONE);
			userHeaderImage.setImageResource(R.drawable.image_default_ahead);
		} else {
			UserEntity userInfo = AppUtils.getUser(context);
			if (userInfo == null) {
				// The flag says logged in but no user is saved, so the flag is reset to 0 and the
				// logged-out panel is shown.
				AppUtils.saveInt(context, 0, "isLogin");
				userNameText.setText("登录/注册");
				userHeaderImage.setImageResource(R.drawable.image_default_ahead);
				signImage.setVisibility(View.GONE);
				infoLayout.setVisibility(View.GONE);
				return;
			}
			if (userInfo.getBaby_nikename() != null
					&& userInfo.getBaby_nikename().length() > 0) {
				userNameText.setText(userInfo.getBaby_nikename());
			} else {
				userNameText.setText(context.getResources().getString(
						R.string.nice_name_text));
			}

			String sex = userInfo.getBaby_sex();
			if (sex != null) {
				// "0" selects the male icon and any other value the female icon; null leaves the
				// icon as it was.
				if (sex.equals("0")) {
					userSexImage.setImageResource(R.drawable.ic_alive_male);
				} else {
					userSexImage.setImageResource(R.drawable.ic_alive_female);
				}
			}
			String birth = userInfo.getBaby_birth();
			userAgeText.setText(AppUtils.getAgeText(birth));
			if (userInfo.getAvater() != null && userInfo.getAvater().length() > 0) {
				// The stored "head_time" is appended as a query value, so the image URL changes
				// whenever that value changes.
				ImageLoader.loadImage(context, userHeaderImage,
						userInfo.getAvater() + "?t="
								+ AppUtils.getString(context, "head_time"),
						R.drawable.image_default_ahead,
						R.drawable.image_default_ahead);
			}
			infoLayout.setVisibility(View.VISIBLE);
			signImage.setVisibility(View.VISIBLE);
			// Reset first, then set again only when a week has been saved ("week" > 0) and a saved
			// entry is at or after the start of today.
			signedToday = false;
			if (AppUtils.getInt(context, "week") > 0) {
				List<Points> list = AppUtils.getWeekPoints(context);
				if (list != null && list.size() > 0) {
					for (Points points : list) {
						if (Integer.valueOf(points.getUpdate_time()) >= Integer
								.valueOf(AppUtils.getTodayStart())) {
							signedToday = true;
						}
					}
				}

			}

			// The sign button shows the signed image only when today's sign was found.
			if (signedToday) {
				signImage.setImageResource(R.drawable.signed_btn);
			} else {
				signImage.setImageResource(R.drawable.sign_btn);
			}
		}
	}

}
