/*
 * Shows the user's point records. initData creates the list and adapter, binds them to the
 * ListView and starts a PointsQueryTask, and the task's callback copies the returned records into
 * that same list and refreshes the adapter. The back view closes the screen, and the right-hand
 * header text opens the rules screen.
 */
package com.drabedex.android.songsfifty;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drabedex.android.songsEnglish.proguard.PointsAdapter;
import com.drabedex.android.songsEnglish.proguard.TaskCallback;
import com.drabedex.android.songsEnglish.proguard.PointsQueryTask;
import com.drabedex.android.songsfifty.domain.Points;
import com.drabedex.android.songsfifty.task.AsyncUpdate;

import java.util.ArrayList;
import java.util.List;

public class UserCoreListActivity extends BaseActivity implements OnClickListener, TaskCallback{
	ImageView backImage;
	TextView titleText,rightText;
	Context context;
	List<Points>points;
	PointsAdapter adapter;
	ListView listView;
	PointsQueryTask loader;
	@Override
	protected void initViews() {
		backImage = (ImageView)findViewById(R.id.back_img);
		titleText = (TextView)findViewById(R.id.tv_title);
		rightText = (TextView)findViewById(R.id.right_tv);
		listView = (ListView)findViewById(R.id.listview);
	}

	@Override
	public void onTaskResult(int action, int resultCode) {
		// The action id is not checked, because this screen starts only the one query task.
		if(resultCode == AsyncUpdate.SUCCESS){
			List<Points>tempPoints = loader.getPointsList();
			// The list is emptied even when the reply holds no records, and it is changed in place
			// because the adapter holds this same list object.
			points.clear();
			if(tempPoints!=null&&tempPoints.size()>0){
				points.addAll(tempPoints);
			}
			adapter.notifyDataSetChanged();
		}else{
			if(resultCode==AsyncUpdate.NO_NETWORK){
				Toast.makeText(context, R.string.no_net_tip, Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(context, "连接失败...", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void initData() {
		backImage.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("我的积分");
		points = new ArrayList<>();
		adapter = new PointsAdapter(context, points);
		listView.setAdapter(adapter);
		// The query starts here, after the adapter is bound, so the callback always finds points
		// and adapter ready.
		startPointsTask();
	}

	@Override
	protected void initListeners() {
		backImage.setOnClickListener(this);
		rightText.setOnClickListener(this);
		rightText.setText("规则");
	}
	void startPointsTask(){
		loader = new PointsQueryTask(this, context, 16);
		loader.setShowProgress(true);
		loader.execute();
	}
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.back_img){
			finish();
		}else if(v.getId()==R.id.right_tv){
			Intent ruleIntent = new Intent(context,RuleActivity.class);
			startActivity(ruleIntent);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_my_core_list);
		context = this;
		// context must be set before initViews, and initViews must run before initData uses the
		// found views.
		initViews();
		initData();
		initListeners();
	}

}
