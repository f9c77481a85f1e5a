/*
 * A title-less dialog for choosing the sleep interval and switching a mobile-data flag on or off.
 * The constructor inflates the set_activity layout, looks up every control and shows the stored
 * state through setViews. It then attaches this dialog as the click listener for all of them.
 * onClick writes each choice to MysharePreferences straight away under the DISTANCT_SLEEP and IS3G
 * keys, so the finish button only has to dismiss the dialog.
 */
package com.drabedex.android.songsfifty;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drabedex.android.songsfifty.dao.MysharePreferences;

public class SpinnerDialog extends Dialog implements View.OnClickListener {

	private View view;
	private Context mContext;
	private Button finish_btn;
	/**
	 * These four rows pick 1200, 1800, 2700 or 3600 seconds, which is 20, 30, 45 or 60 minutes.
	 * The hook with the matching name marks the one that is chosen.
	 */
	private LinearLayout two_btn, three_btn, four_five_btn, six_btn;
	private ImageView two_hook, three_hook, four_five_hook, six_hook;
	/**
	 * Only one of these two image buttons is visible at a time: woff_btn while IS3G is false,
	 * won_btn while it is true.
	 */
	private ImageButton woff_btn, won_btn;

	public SpinnerDialog(Context context) {
		super(context);
		this.mContext = context;
		// This has to come before setContentView, because a window feature can't be requested
		// after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		view = LayoutInflater.from(context).inflate(
				R.layout.set_activity, null);

		finish_btn = (Button) view.findViewById(R.id.finish_btn);
		two_btn = (LinearLayout) view.findViewById(R.id.two_btn);
		three_btn = (LinearLayout) view.findViewById(R.id.three_btn);
		four_five_btn = (LinearLayout) view.findViewById(R.id.fourtyfive_btn);
		six_btn = (LinearLayout) view.findViewById(R.id.sixty_btn);

		two_hook = (ImageView) view.findViewById(R.id.two_hook);
		three_hook = (ImageView) view.findViewById(R.id.three_hook);
		four_five_hook = (ImageView) view.findViewById(R.id.four_five_hook);
		six_hook = (ImageView) view.findViewById(R.id.six_hook);

		woff_btn = (ImageButton) view.findViewById(R.id.woff_btn);
		won_btn = (ImageButton) view.findViewById(R.id.won_btn);
		setViews();
		setListeners();
		setContentView(view);
	}

	private void setListeners() {
		finish_btn.setOnClickListener(this);
		two_btn.setOnClickListener(this);
		three_btn.setOnClickListener(this);
		four_five_btn.setOnClickListener(this);
		six_btn.setOnClickListener(this);
		woff_btn.setOnClickListener(this);
		won_btn.setOnClickListener(this);
	}

	// Shows the hook next to the stored sleep interval (in seconds), and the stored mobile-data toggle
	private void setViews() {
		boolean is3G = MysharePreferences.getInstanc(mContext).getBoolConfig("IS3G");
		woff_btn.setVisibility(is3G ? View.GONE : View.VISIBLE);
		won_btn.setVisibility(is3G ? View.VISIBLE : View.GONE);
		int sleepSeconds = MysharePreferences.getInstanc(mContext)
				.getIntConfig("DISTANCT_SLEEP");
		// Any stored value other than these four changes no hook's visibility.
		if (sleepSeconds == 1200) {
			two_hook.setVisibility(View.VISIBLE);
		} else if (sleepSeconds == 1800) {
			three_hook.setVisibility(View.VISIBLE);
		} else if (sleepSeconds == 2700) {
			four_five_hook.setVisibility(View.VISIBLE);
		} else if (sleepSeconds == 3600) {
			six_hook.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// Android views use identity for equals, so this matches the exact widget that was
		// clicked.
		if (v.equals(finish_btn)) {
			dismiss();
		} else if (v.equals(two_btn)) {
			// The interval is saved first, then exactly one hook is made visible. For example,
			// tapping three_btn stores 1800 and hides the other three hooks, so the marks always
			// agree with the stored value.
			MysharePreferences.getInstanc(mContext).saveIntConfig(
					"DISTANCT_SLEEP", 1200);
			two_hook.setVisibility(View.VISIBLE);
			three_hook.setVisibility(View.GONE);
			four_five_hook.setVisibility(View.GONE);
			six_hook.setVisibility(View.GONE);
		} else if (v.equals(three_btn)) {
			MysharePreferences.getInstanc(mContext).saveIntConfig(
					"DISTANCT_SLEEP", 1800);
			two_hook.setVisibility(View.GONE);
			three_hook.setVisibility(View.VISIBLE);
			four_five_hook.setVisibility(View.GONE);
			six_hook.setVisibility(View.GONE);
		} else if (v.equals(four_five_btn)) {
			MysharePreferences.getInstanc(mContext).saveIntConfig(
					"DISTANCT_SLEEP", 2700);
			two_hook.setVisibility(View.GONE);
			three_hook.setVisibility(View.GONE);
			four_five_hook.setVisibility(View.VISIBLE);
			six_hook.setVisibility(View.GONE);
		} else if (v.equals(six_btn)) {
			MysharePreferences.getInstanc(mContext).saveIntConfig(
					"DISTANCT_SLEEP", 3600);
			two_hook.setVisibility(View.GONE);
			three_hook.setVisibility(View.GONE);
			four_five_hook.setVisibility(View.GONE);
			six_hook.setVisibility(View.VISIBLE);
		} else if (v.equals(woff_btn)) {
			// Tapping the visible off button swaps it for the on button and stores true. Tapping
			// the on button below does the opposite, so the button shown always matches IS3G.
			woff_btn.setVisibility(View.GONE);
			won_btn.setVisibility(View.VISIBLE);
			MysharePreferences.getInstanc(mContext).saveBoolConfig("IS3G", true);
		} else if (v.equals(won_btn)) {
			woff_btn.setVisibility(View.VISIBLE);
			won_btn.setVisibility(View.GONE);
			MysharePreferences.getInstanc(mContext).saveBoolConfig("IS3G",
					false);
		}
	}
}
