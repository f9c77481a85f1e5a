/*
 * Drives the user's own page. onResume fills in the name, avatar and check-in button from saved
 * login data, and row clicks open other screens, some only after login. The check-in button either
 * replays a saved week of check-ins or queries the server (task 16). onTaskResult keeps that
 * week's check-in records, saves them with the weekday, and opens the seven-day dialog. If today
 * is not checked in, showSignDialog sends a check-in (task 15), and its result updates the stored
 * points, the dialog images and the saved week, reading the image lists and signDay that the
 * dialog left behind.
 */
package com.drabedex.android.songsfifty.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drabedex.android.songsEnglish.proguard.PointsQueryTask;
import com.drabedex.android.songsEnglish.proguard.TaskCallback;
import com.drabedex.android.songsEnglish.proguard.PointUpdateTask;
import com.drabedex.android.songsfifty.BannerActivity;
import com.drabedex.android.songsfifty.LoginActivity;
import com.drabedex.android.songsfifty.MoreActivity;
import com.drabedex.android.songsfifty.MyDownActivity;
import com.drabedex.android.songsfifty.MyFavActivity;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.RecentlyPlayActivity;
import com.drabedex.android.songsfifty.UserActivity;
import com.drabedex.android.songsfifty.common.ImageLoader;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.Points;
import com.drabedex.android.songsfifty.domain.UserEntity;
import com.drabedex.android.songsfifty.task.AsyncUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the callback for both tasks it starts; the code given to each task when it is created
 * tells onTaskResult which one finished.
 */
public class FragmentPageMe extends Fragment implements TaskCallback {

	/**
	 * Set to the host activity in onCreateView and used afterwards for every toast, intent and
	 * saved value.
	 */
	Context context;
	ImageView userHeaderImage, signImage,signNumImage;
	TextView userNameText,signTitleText;
	View rootView;
	/**
	 * Weekday treated as today, 1 to 7. It indexes the seven-entry lists as signDay-1 and picks
	 * the day that the task-15 result marks.
	 */
	int signDay = 1;
	/**
	 * True when a saved check-in falls at or after the start of today. onResume recomputes it, and
	 * a button click uses it to decide whether the saved week can be reused.
	 */
	boolean signedToday = false;
	/**
	 * Day views of the current dialog, index 0 for day 1. Each showSignDialog clears and refills
	 * them, so they only ever point at the latest dialog.
	 */
	List<ImageView> daySignImages = new ArrayList<>();
	List<ImageView> daySignTypeImages = new ArrayList<>();
	/**
	 * 一周签到信息
	 */
	List<Points> weekSignPoints;
	
	/**
	 * Holds the latest dialog built by showSignDialog; dismissSignDialog closes only this one.
	 */
	AlertDialog signDialog; 
	
	/**
	 * Kept after the query finishes because onTaskResult reads its date and list, and the task-15
	 * result reuses that date.
	 */
	PointsQueryTask pointsLoader;
	PointUpdateTask signTask;
	
	/**
	 * Hides the status images for days after day: indices day to 6 are hidden, and index 0 never
	 * is. For day 3 the loop hides indices 3 to 6, which are days 4 to 7. daySignTypeImages must
	 * already be filled.
	 */
	private void hideSignTypesAfter(final int day){
		//隐藏当天之后的签到类型图片
		for(int i= 6;i>0;i--){
			if(i>day-1){
				daySignTypeImages.get(i).setVisibility(View.GONE);
			}
		}
	}
	
	
	void dismissSignDialog(){
		if(signDialog!=null){
			signDialog.dismiss();
		}
	}

	@Override
	public void onTaskResult(int taskType, int resultCode) {
		// Any exception while handling either result is printed and dropped, for example a
		// non-numeric time in Integer.valueOf or a day outside 1 to 7 used as an index. That can
		// leave the dialog only partly updated.
		try {
			if(taskType==16){
				if(resultCode==AsyncUpdate.SUCCESS){
					String week = pointsLoader.getDate();
					List<Points> flowerWeekList = pointsLoader.getPointsList();
					// Taken from the date returned with the query, not the device clock; later
					// list indexing needs it to be 1 to 7.
					signDay = AppUtils.getDayOfWeek(week);
					//一星期签到点数信息
					// An empty reply leaves an empty week, not the last one.
					weekSignPoints.clear();
					if(flowerWeekList!=null&&flowerWeekList.size()>0){
						String weekStart = AppUtils.getWeekStart(signDay, week);
						for (Points points : flowerWeekList) {
							if(points.getOper().contains("签到")){
								// Keeps only check-in records from the start of this week onward.
								// Both times are compared as integers, so they must be digit
								// strings within int range.
								if(Integer.valueOf(points.getUpdate_time())>=Integer.valueOf(weekStart)){
									weekSignPoints.add(points);
								}
							}
						}
					}
					//当前星期
					AppUtils.saveInt(context, signDay, "week");
					//一星期签到点数信息
					AppUtils.saveWeekPoints(context, weekSignPoints);
					//显示签到详情
					showSignDialog(signDay,weekSignPoints);
				}else{
					// A failed query only shows a toast; the saved week is left as it was and no
					// dialog opens.
					if (resultCode == AsyncUpdate.NO_NETWORK) {
						Toast.makeText(context, R.string.no_net_tip, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, "连接失败...", Toast.LENGTH_SHORT).show();
					}
				}
			}else if(taskType==15){
				if(resultCode==AsyncUpdate.SUCCESS){
					//签到接口返回的积分
					String point = signTask.getResponse().getData().getPoint();
					// Writes the returned point total into the saved user record.
					UserEntity userEntity = AppUtils.getUser(context);
					userEntity.setPoint(point);
					//登录用户信息
					Gson gson = new GsonBuilder().create();
					AppUtils.saveUser(context, gson,userEntity);
					//判断是否是签到的第七天
					if(signDay==7){
						// Uses the lists filled by the showSignDialog that sent this check-in. Day
						// 7 gets the gift image and the 1000 badge instead of the normal mark.
						daySignImages.get(signDay-1).setImageResource(R.drawable.sign_gift);
						signNumImage.setImageResource(R.drawable.num_1000);
					}else{
						daySignImages.get(signDay-1).setImageResource(R.drawable.sign_pressed);
					}
					//显示签到成功类型图片
					daySignTypeImages.get(signDay-1).setImageResource(R.drawable.sign_sucess);
					// Also switches the page button and signedToday, so a later click takes the
					// saved-week path.
					signImage.setImageResource(R.drawable.signed_btn);
					signedToday = true;
					// Today's sign, at the server's time of the query, joins the saved week, so the
					// button still shows it on resume.
					Points signed = new Points();
					signed.setUpdate_time(pointsLoader.getDate());
					weekSignPoints.add(signed);
					AppUtils.saveWeekPoints(context, weekSignPoints);
				}else{
					if (resultCode == AsyncUpdate.NO_NETWORK) {
						Toast.makeText(context, R.string.no_net_tip, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, "连接失败...", Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
	}
	
/**
 * Builds a fresh dialog and marks each entry of signPointList on its weekday. It then either
 * reports today as done or sends today's check-in, with the amount chosen by how many entries
 * already exist.
 */
void showSignDialog(int signDay,List<Points> signPointList){
		
		daySignImages.clear();
		daySignTypeImages.clear();
		
		// The window content is set after show(), since AlertDialog installs its own layout when
		// first shown.
		signDialog = new AlertDialog.Builder(getActivity()).create();
        signDialog.show();
        // Taps outside the dialog do not close it.
        signDialog.setCanceledOnTouchOutside(false);
        Window window = signDialog.getWindow();
        window.setContentView(R.layout.dialog_sign);
        signTitleText = ((TextView) window.findViewById(R.id.title_sign_tv));
        signNumImage = ((ImageView) window.findViewById(R.id.sign_num_1));

        ImageView sign_1 = (ImageView) window.findViewById(R.id.sign_1);
        ImageView sign_2 = (ImageView) window.findViewById(R.id.sign_2);
        ImageView sign_3 = (ImageView) window.findViewById(R.id.sign_3);
        ImageView sign_4 = (ImageView) window.findViewById(R.id.sign_4);
        ImageView sign_5 = (ImageView) window.findViewById(R.id.sign_5);
        ImageView sign_6 = (ImageView) window.findViewById(R.id.sign_6);
        ImageView sign_7 = (ImageView) window.findViewById(R.id.sign_7);
        
        ImageView sign_type_1 = (ImageView) window.findViewById(R.id.sign_type_1);
        ImageView sign_type_2 = (ImageView) window.findViewById(R.id.sign_type_2);
        ImageView sign_type_3 = (ImageView) window.findViewById(R.id.sign_type_3);
        ImageView sign_type_4 = (ImageView) window.findViewById(R.id.sign_type_4);
        ImageView sign_type_5 = (ImageView) window.findViewById(R.id.sign_type_5);
        ImageView sign_type_6 = (ImageView) window.findViewById(R.id.sign_type_6);
        ImageView sign_type_7 = (ImageView) window.findViewById(R.id.sign_type_7);
        
        //显示签到图片
        daySignImages.add(sign_1);
        daySignImages.add(sign_2);
        daySignImages.add(sign_3);
        daySignImages.add(sign_4);
        daySignImages.add(sign_5);
        daySignImages.add(sign_6);
        daySignImages.add(sign_7);
        //显示签到成功文字
        daySignTypeImages.add(sign_type_1);
        daySignTypeImages.add(sign_type_2);
        daySignTypeImages.add(sign_type_3);
        daySignTypeImages.add(sign_type_4);
        daySignTypeImages.add(sign_type_5);
        daySignTypeImages.add(sign_type_6);
        daySignTypeImages.add(sign_type_7);
        //隐藏未签到类型图片
        hideSignTypesAfter(signDay);
        Button okbtn = (Button) window.findViewById(R.id.ok_btn);
        okbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissSignDialog();
            }
        });

        String signString;
        String signPoint;
        // Each entry marks the day given by its update time, and day 7 shows the gift image. An
        // entry whose weekday equals signDay means today is already signed.
        if(signPointList.size()>0){
        	boolean todaySigned = false;
        	//点数大于0,则为正常签到
        	for (Points point : signPointList) {
        		//签到的日期
				int pointDay = AppUtils.getDayOfWeek(point.getUpdate_time());
				//设置签到天数图片
				daySignImages.get(pointDay-1).setImageResource(R.drawable.sign_pressed);
				//判断是否是签到的第七天
				if (pointDay==7) {
					//签到第七天显示礼物图片
					daySignImages.get(pointDay-1).setImageResource(R.drawable.sign_gift);
				}else{
					daySignImages.get(pointDay-1).setImageResource(R.drawable.sign_pressed);
				}
				//显示签到成功类型图片
				daySignTypeImages.get(pointDay-1).setVisibility(View.VISIBLE);
				// The status view was made visible just before this, which undoes
				// hideSignTypesAfter for any recorded day after signDay.
				daySignTypeImages.get(pointDay-1).setImageResource(R.drawable.sign_sucess);
				//判断是否今天已经签到
				if(signDay==pointDay){
					todaySigned = true;
				}
			}
        	//设置信息
    		if(todaySigned){
    			//已经签到
    			signedToday = true;
    			// Already signed: the dialog stays as a summary and no request is sent. A list of
    			// exactly seven entries also shows the 1000 badge.
    			signTitleText.setText("已经签到");
    			Toast.makeText(context, "亲,今天已经签到", Toast.LENGTH_SHORT).show();
    			if(signPointList.size()==7){
    				signNumImage.setImageResource(R.drawable.num_1000);
    			}
    			signImage.setImageResource(R.drawable.signed_btn);
    			return;
    		}else{
    			//没有签到
    			if(signPointList.size()==6){
    				//连续签到第7天,送1000积分
    	            signString = "连续7天签到送积分1000";
    	            // Six earlier entries this week make today the seventh, so the larger amount
    	            // goes with the request.
    	            signPoint = "1000";
    			}else if(signPointList.size()<=6){
    				signString = "每天签到送积分40";
    	            signPoint = "40";
    			}else{
    				// Seven or more entries without today's weekday: the dialog shows but nothing
    				// is sent.
    				return;
    			}
    		}
        }else{
        	//隐藏没有签到
    		hideSignTypesAfter(signDay);
    		//点数为0,则为未签到
        	signString = "每天签到送积分40";
            // An empty week sends the daily amount.
            signPoint = "40";
            
        }
        //发起签到请求
        startSignTask(signString, signPoint);
	}
	
	/**
	 * Passes message and point as the task's two execute arguments, with a progress indicator; the
	 * result arrives in onTaskResult.
	 */
	void startSignTask(String message,String point){
		// Code 15 routes the response to the check-in branch of onTaskResult.
		signTask = new PointUpdateTask(this, context, 15);
		signTask.setShowProgress(true);
		signTask.execute(message, point);
	}
	
	/**
	 * Code 16 routes the reply to the query branch of onTaskResult, which then opens the dialog.
	 */
	void loadWeekPoints(){
		//获取一周签到点数
		pointsLoader = new PointsQueryTask(this, context, 16);
		pointsLoader.setShowProgress(true);
		pointsLoader.execute();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		RelativeLayout favRel = (RelativeLayout) rootView.findViewById(R.id.fav_rel);
		RelativeLayout downRel = (RelativeLayout) rootView.findViewById(R.id.download_rel);
		RelativeLayout historyRel = (RelativeLayout) rootView.findViewById(R.id.history_rel);
		RelativeLayout moreRel = (RelativeLayout) rootView.findViewById(R.id.more_rel);
		RelativeLayout userRel = (RelativeLayout) rootView.findViewById(R.id.user_rel);
		RelativeLayout banner_rel = (RelativeLayout) rootView.findViewById(R.id.banner_rel);
		// Created here because onTaskResult clears and fills this list; it must exist before any load
		// finishes.
		weekSignPoints = new ArrayList<>();
		userHeaderImage = (ImageView) rootView.findViewById(R.id.user_header_img);
		userNameText = (TextView) rootView.findViewById(R.id.user_name_text);
		signImage = (ImageView) rootView.findViewById(R.id.sign_iv);
		
		signImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reuses the saved week only when it holds a check-in at or after today's start;
				// otherwise, or when signedToday is false, the week is queried again. It reads the
				// saved copy, not the field of the same name.
				if(signedToday){
					List<Points> weekSignPoints = AppUtils.getWeekPoints(context);
					if(weekSignPoints!=null&&weekSignPoints.size()>0){
						//今天的时间
						int date = Integer.valueOf(AppUtils.getTodayStart());
						boolean sign = false;
						for (Points points : weekSignPoints) {
							int signDate = Integer.valueOf(points.getUpdate_time());
							if(signDate>=date){
								sign =  true;
							}
						}
						if(sign){
							//当前星期
							int week = AppUtils.getInt(context,"week");
							//显示签到详情
							showSignDialog(week,weekSignPoints);
						}else{
							loadWeekPoints();
						}
					}else{
						loadWeekPoints();
					}
					}else{
						loadWeekPoints();
					}
			}
		});
		
		userRel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An isLogin of 0 means logged out; any other value counts as logged in.
				int login = AppUtils.getInt(context,"isLogin");
				Intent intent = null;
				if (login == 0) {
					intent = new Intent(context, LoginActivity.class);
				} else {
					intent = new Intent(context, UserActivity.class);
				}
				context.startActivity(intent);
			}
		});
		
		favRel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MyFavActivity.class);
				context.startActivity(intent);
			}
		});

		downRel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MyDownActivity.class);
				context.startActivity(intent);
			}
		});

		historyRel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, RecentlyPlayActivity.class);
				context.startActivity(intent);
			}
		});

		banner_rel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int login = AppUtils.getInt(context,"isLogin");
				Intent intent = null;
				// Logged-out users get a prompt and the login screen instead of the banner screen.
				if(login==0){
					Toast.makeText(context, "请先登录或注册", Toast.LENGTH_SHORT).show();
					intent = new Intent(context, LoginActivity.class);
				}else{
					intent = new Intent(context, BannerActivity.class);
				}
				context.startActivity(intent);
			}
		});
		
		moreRel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MoreActivity.class);
				context.startActivity(intent);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflated without a parent. rootView and context set here are used by onActivityCreated
		// and onResume, which run after this.
		rootView = inflater.inflate(R.layout.ac_me, null);
		context = getActivity();
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the header and check-in button every time the page resumes, so changes made on
		// other screens show up.
		int login = AppUtils.getInt(context,"isLogin");
		if(login!=0){
		UserEntity userinfo = AppUtils.getUser(context);
			if(userinfo!=null){
				if(userinfo.getBaby_nikename()!=null&&userinfo.getBaby_nikename().length()>0){
					userNameText.setText(userinfo.getBaby_nikename());
				}else{
					userNameText.setText(context.getResources().getString(R.string.nice_name_text));
				}
				if(userinfo.getAvater()!=null&&userinfo.getAvater().length()>0){
					//获取保存的头像修改时间,加在url地址后面,防止缓存
					String head_time = AppUtils.getString(context, "head_time");
					String imgurl = userinfo.getAvater()+"?t="+head_time;
					ImageLoader.loadImage(context, userHeaderImage, imgurl, R.drawable.ic_default_head, R.drawable.ic_default_head);
				}
				signImage.setVisibility(View.VISIBLE);
				//判断今天是否签到
				signedToday = false;
				// A saved weekday above 0 means a query has saved a week. In that case, any saved
				// check-in at or after today's start marks today as signed.
				if(AppUtils.getInt(context, "week")>0){
					List<Points> weekpoints = AppUtils.getWeekPoints(context);
					if(weekpoints!=null&&weekpoints.size()>0){
						//今天的时间
						int date = Integer.valueOf(AppUtils.getTodayStart());
						for (Points points : weekpoints) {
							int signDate = Integer.valueOf(points.getUpdate_time());
							if(signDate>=date){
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
				return;
			}
			// The login flag is set but no user is stored: the flag is reset and the logged-out
			// view below is shown.
			AppUtils.saveInt(context, 0, "isLogin");
		}
	    // Logged-out view: the check-in button is hidden, so no check-in flow can start.
	    userNameText.setText("登录/注册");
		userHeaderImage.setImageResource(R.drawable.ic_default_head);
		signImage.setVisibility(View.GONE);

	}
}
