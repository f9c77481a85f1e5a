/*
 * Runs the user centre screen: a header that depends on login state, rows that open other screens,
 * and a weekly sign-in button with its dialog. A tap on the sign button either reopens the dialog
 * from the week of points saved through AppUtils, or starts a PointsQueryTask (action 16). That
 * task's result keeps this week's sign entries, saves them with the weekday and builds the dialog,
 * which may start a PointUpdateTask (action 15) to claim today's points. Both tasks report through
 * onTaskResult. The fields signDay, pointsList, signedToday and the dialog's image lists carry
 * state between these steps, and onResume works out signedToday again from the saved week.
 */
package com.drabedex.android.songsfifty;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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

import java.util.ArrayList;
import java.util.List;

public class UserCenterActivity extends BaseActivity implements TaskCallback{
	private ImageButton backButton;
	private RelativeLayout userLayout,bannerLayout,favLayout,downloadLayout,historyLayout,moreLayout;
	private ImageView headImage;
	private TextView nameText;
	ImageView signImage;
	PointUpdateTask signTask;
	PointsQueryTask pointsTask;
	/**
	 * This week's sign entries: created in initData, cleared and refilled by each query result,
	 * and given one more entry after a successful sign.
	 */
	List<Points>pointsList;
	/**
	 * Set to this in onCreate before any view or listener code runs.
	 */
	private Context context;
	@Override
	protected void initViews() {
		backButton = (ImageButton)findViewById(R.id.back_ib);
		favLayout = (RelativeLayout)findViewById(R.id.fav_rel);
		downloadLayout = (RelativeLayout)findViewById(R.id.download_rel);
		historyLayout = (RelativeLayout)findViewById(R.id.history_rel);
		moreLayout = (RelativeLayout)findViewById(R.id.more_rel);
		userLayout = (RelativeLayout)findViewById(R.id.user_rel);
		bannerLayout = (RelativeLayout)findViewById(R.id.banner_rel);
		headImage = (ImageView)findViewById(R.id.user_header_img);
		nameText = (TextView)findViewById(R.id.user_name_text);
		signImage = (ImageView)findViewById(R.id.sign_iv);
	}

	@Override
	public void onTaskResult(int action, int resultCode) {
		// Any exception in either branch, such as a non-numeric update_time, is printed and
		// dropped, and whatever steps already ran stay in place.
		try {
			// 16 is the action id that startPointsTask gives the PointsQueryTask.
			if(action == 16){
				if(resultCode== AsyncUpdate.SUCCESS){
					String dateString = pointsTask.getDate();
					List<Points>pointList = pointsTask.getPointsList();
					// signDay runs from 1 to 7 and indexes the seven day images as signDay-1.
					signDay = AppUtils.getDayOfWeek(dateString);
					pointsList.clear();
					if(pointList !=null&&pointList.size()>0){
						String weekDateString = AppUtils.getWeekStart(signDay, dateString);
						for (Points points : pointList) {
							// An entry is kept when its oper contains the sign-in keyword and its
							// update_time, parsed as an integer, is not before the week start;
							// both strings must be numeric or valueOf throws.
							if(points.getOper().contains("签到")&&Integer.valueOf(points.getUpdate_time())>=Integer.valueOf(weekDateString)){
								pointsList.add(points);
							}
						}
					}
					// The weekday is saved under "week" along with the filtered list, so the click
					// handler and onResume can judge today's state without the network.
					AppUtils.saveInt(context, signDay, "week");
					AppUtils.saveWeekPoints(context, pointsList);
					showSignDialog(signDay,pointsList);
				}else{
					if(resultCode==AsyncUpdate.NO_NETWORK){
						Toast.makeText(context, R.string.no_net_tip, Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(context, "连接失败...", Toast.LENGTH_SHORT).show();
					}
				}
			}else if(action == 15){
				if(resultCode == AsyncUpdate.SUCCESS){
					// The server's new point total replaces the stored user's value, and the user
					// is saved again through Gson.
					String point = signTask.getResponse().getData().getPoint();
					UserEntity userEntity = AppUtils.getUser(context);
					userEntity.setPoint(point);
					Gson gson = new GsonBuilder().create();
					AppUtils.saveUser(context, gson, userEntity);
					// Day seven gets the gift image and the 1000 badge, matching the bonus asked
					// for when six earlier signs exist.
					if(signDay==7){
						daySignImages.get(signDay-1).setImageResource(R.drawable.sign_gift);
						signNumImage.setImageResource(R.drawable.num_1000);
					}else{
						daySignImages.get(signDay-1).setImageResource(R.drawable.sign_pressed);
					}
					typeSignImages.get(signDay-1).setImageResource(R.drawable.sign_sucess);
					signImage.setImageResource(R.drawable.signed_btn);
					// With this set, the next tap on the sign button can reopen the dialog from
					// the saved week instead of querying.
					signedToday = true;
					// Today's sign, at the server's time of the query, joins the saved week, so the
					// button still shows it on resume.
					Points signed = new Points();
					signed.setUpdate_time(pointsTask.getDate());
					pointsList.add(signed);
					AppUtils.saveWeekPoints(context, pointsList);
				}else{
					if(resultCode==AsyncUpdate.NO_NETWORK){
						Toast.makeText(context, R.string.no_net_tip, Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(context, "连接失败...", Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	/**
	 * Defaults to 1 so that signDay-1 stays a valid index before any query has set it.
	 */
	int signDay = 1;
	boolean signedToday = false;
	AlertDialog signDialog;
	TextView signTitleText;
	ImageView signNumImage;
	/**
	 * Both lists are rebuilt for every dialog, with index = weekday - 1 in each.
	 */
	List<ImageView>daySignImages = new ArrayList<>();
	List<ImageView>typeSignImages = new ArrayList<>();
	void showSignDialog(int signDay,List<Points>pointList){
		daySignImages.clear();
		typeSignImages.clear();
		signDialog = new AlertDialog.Builder(this,R.style.dialogTheme).create();
		// The window content is replaced after show(), so the dialog layout is already in place
		// when the views are looked up below.
		signDialog.show();
		signDialog.setCanceledOnTouchOutside(false);
		Window dialogWindow = signDialog.getWindow();
		dialogWindow.setContentView(R.layout.dialog_sign);
		signTitleText = (TextView)dialogWindow. findViewById(R.id.title_sign_tv);
		signNumImage = (ImageView)dialogWindow.findViewById(R.id.sign_num_1);
		ImageView sign1Image = (ImageView)dialogWindow.findViewById(R.id.sign_1);
		ImageView sign2Image = (ImageView)dialogWindow.findViewById(R.id.sign_2);
		ImageView sign3Image = (ImageView)dialogWindow.findViewById(R.id.sign_3);
		ImageView sign4Image = (ImageView)dialogWindow.findViewById(R.id.sign_4);
		ImageView sign5Image = (ImageView)dialogWindow.findViewById(R.id.sign_5);
		ImageView sign6Image = (ImageView)dialogWindow.findViewById(R.id.sign_6);
		ImageView sign7Image = (ImageView)dialogWindow.findViewById(R.id.sign_7);
		ImageView signType1Image = (ImageView)dialogWindow.findViewById(R.id.sign_type_1);
		ImageView signType2Image = (ImageView)dialogWindow.findViewById(R.id.sign_type_2);
		ImageView signType3Image = (ImageView)dialogWindow.findViewById(R.id.sign_type_3);
		ImageView signType4Image = (ImageView)dialogWindow.findViewById(R.id.sign_type_4);
		ImageView signType5Image = (ImageView)dialogWindow.findViewById(R.id.sign_type_5);
		ImageView signType6Image = (ImageView)dialogWindow.findViewById(R.id.sign_type_6);
		ImageView signType7Image = (ImageView)dialogWindow.findViewById(R.id.sign_type_7);
		daySignImages.add(sign1Image);
		daySignImages.add(sign2Image);
		daySignImages.add(sign3Image);
		daySignImages.add(sign4Image);
		daySignImages.add(sign5Image);
		daySignImages.add(sign6Image);
		daySignImages.add(sign7Image);
		typeSignImages.add(signType1Image);
		typeSignImages.add(signType2Image);
		typeSignImages.add(signType3Image);
		typeSignImages.add(signType4Image);
		typeSignImages.add(signType5Image);
		typeSignImages.add(signType6Image);
		typeSignImages.add(signType7Image);
		// Hides the result markers for the days after signDay.
		hideExtraSignTypes(signDay);
		Button okBtn = (Button)dialogWindow.findViewById(R.id.ok_btn);
		okBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissSignDialog();
			}
		});
		// Each entry marks its weekday as signed; isSign turns true if any entry falls on signDay.
		if(pointList.size()>0){
			boolean isSign = false;
			for (Points points : pointList) {
				int weekDay = AppUtils.getDayOfWeek(points.getUpdate_time());
				daySignImages.get(weekDay-1).setImageResource(R.drawable.sign_pressed);
				if(weekDay==7){
					daySignImages.get(weekDay-1).setImageResource(R.drawable.sign_gift);
				}else{
					daySignImages.get(weekDay-1).setImageResource(R.drawable.sign_pressed);
				}
				typeSignImages.get(weekDay-1).setVisibility(View.VISIBLE);
				typeSignImages.get(weekDay-1).setImageResource(R.drawable.sign_sucess);
				if(signDay==weekDay){
					isSign = true;
				}
			}
			if(isSign){
				signedToday = true;
				signTitleText.setText("已经签到");
				Toast.makeText(context, "亲,今天已经签到", Toast.LENGTH_SHORT).show();
				// Seven entries means the whole week is signed, so the 1000 badge is shown.
				if(pointList.size()==7){
					signNumImage.setImageResource(R.drawable.num_1000);
				}
				signImage.setImageResource(R.drawable.signed_btn);
			}else{
				// Six earlier entries make today the seventh sign, worth 1000; fewer ask for 40.
				// For example, 3 entries, none today, claims 40.
				if(pointList.size()==6){
					startSignTask("连续7天签到送积分1000","1000");
				}else if(pointList.size()>6){
					// the whole week is already signed, nothing to send
				}else{
					startSignTask("每天签到送积分40", "40");
				}
			}
		}else{
			hideExtraSignTypes(signDay);
			startSignTask("每天签到送积分40", "40");
		}
		
	}
	/**
	 * Walks indices 6 down to 1 and hides those at or after signDay. For signDay=3 it hides
	 * indices 3 to 6 (days 4 to 7); index 0 is never hidden.
	 */
	private void hideExtraSignTypes(int signDay) {
		for(int i=6;i>0;i--){
			if(i>signDay-1){
				typeSignImages.get(i).setVisibility(View.GONE);
			}
		}
	}
	void startSignTask(String reason,String point){
		// The reason text and point amount go to the task as execute arguments; action 15 routes
		// its result back to onTaskResult.
		signTask = new PointUpdateTask(this, context, 15);
		signTask.setShowProgress(true);
		signTask.execute(reason,point);
	}
	@Override
	protected void initData() {
		pointsList = new ArrayList<>();
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		userLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent userIntent = null;
				// An isLogin of 0 means logged out, so the login screen opens instead of the user
				// screen.
				if(AppUtils.getInt(context, "isLogin")==0){
					userIntent = new Intent(context,LoginActivity.class);
				}else{
					userIntent = new Intent(context,UserActivity.class);
				}
				context.startActivity(userIntent);
			}
		});
		favLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent favIntent = new Intent(context,MyFavActivity.class);
				context.startActivity(favIntent);
			}
		});
		downloadLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent downloadIntent = new Intent(context,MyDownActivity.class);
				context.startActivity(downloadIntent);
			}
		});
		historyLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent historyIntent = new Intent(context,RecentlyPlayActivity.class);
				context.startActivity(historyIntent);
			}
		});
		bannerLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent bannerIntent = null;
				if(AppUtils.getInt(context, "isLogin")==0){
					Toast.makeText(context, "请先登录或注册", Toast.LENGTH_SHORT).show();
					bannerIntent = new Intent(context,LoginActivity.class);
				}else{
					bannerIntent = new Intent(context,BannerActivity.class);
				}
				context.startActivity(bannerIntent);
			}
		});
		moreLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent moreIntent = new Intent(context,MoreActivity.class);
				context.startActivity(moreIntent);
			}
		});
		signImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Even when flagged as signed, the saved week is checked again, since the flag may
				// be stale after midnight.
				if(signedToday){
					List<Points>weekPointList =  AppUtils.getWeekPoints(context);
					boolean hasToday =false;
					if(weekPointList!=null&&weekPointList.size()>0){
						for (Points points : weekPointList) {
							// An entry at or after getTodayStart counts as today's sign; both
							// values are compared as integers.
							if(Integer.valueOf(points.getUpdate_time())>=Integer.valueOf(AppUtils.getTodayStart())){
								hasToday =true;
							}
						}
					}
					if(hasToday){
						int savedWeekDay = AppUtils.getInt(context, "week");
						// Reuses the weekday saved by the last query, so no network call is made.
						showSignDialog(savedWeekDay, weekPointList);
					}else{
						startPointsTask();
					}
				}else{
					startPointsTask();
				}
			}
		});
	}
	void startPointsTask(){
		// Action 16 routes the result to the query branch of onTaskResult.
		pointsTask = new PointsQueryTask(this, context, 16);
		pointsTask.setShowProgress(true);
		pointsTask.execute();
	}
	void dismissSignDialog() {
		if(signDialog!=null){
			signDialog.dismiss();
		}
			
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_user_center);
		context = this;
		// context must be set before these calls, and views must be found before initListeners
		// attaches handlers to them.
		initViews();
		initData();
		initListeners();
	}

	
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Logged-out users get the placeholder name and avatar, and the sign button is hidden.
		if(AppUtils.getInt(context, "isLogin")==0){
			nameText.setText("登录/注册");
			headImage.setImageResource(R.drawable.ic_default_head);
			signImage.setVisibility(View.GONE);
		}else{
			UserEntity userEntity = AppUtils.getUser(context);
			// A login flag with no stored user is reset to 0, so later screens treat the user as
			// logged out.
			if(userEntity==null){
				AppUtils.saveInt(context, 0, "isLogin");
				nameText.setText("登录/注册");
				headImage.setImageResource(R.drawable.ic_default_head);
				signImage.setVisibility(View.GONE);
				return;
			}
			if(userEntity.getBaby_nikename()!=null&&userEntity.getBaby_nikename().length()>0){
				nameText.setText(userEntity.getBaby_nikename());
			}else{
				nameText.setText(context.getResources().getString(R.string.nice_name_text));
			}
			if(userEntity.getAvater()!=null && userEntity.getAvater().length()>0){
				// head_time is appended as a query parameter, so the avatar URL changes whenever
				// that saved value changes.
				ImageLoader.loadImage(context, headImage, userEntity.getAvater()+"?t="+AppUtils.getString(context, "head_time"), R.drawable.ic_default_head,R.drawable.ic_default_head);
			}
			signImage.setVisibility(View.VISIBLE);
			// Reset first, then set only if a saved week entry falls on today.
			signedToday = false;
			if(AppUtils.getInt(context, "week")>0){
				//检查是否为当天
				List<Points>weekPointList =  AppUtils.getWeekPoints(context);
				if(weekPointList!=null&&weekPointList.size()>0){
					for (Points points : weekPointList) {
						if(Integer.valueOf(points.getUpdate_time())>=Integer.valueOf(AppUtils.getTodayStart())){
							signedToday = true;
						}
					}
				}
			}
			if(signedToday){
				signImage.setImageResource(R.drawable.signed_btn);
			}else{
				signImage.setImageResource(R.drawable.sign_btn);
			}
		}
	}
	
}
