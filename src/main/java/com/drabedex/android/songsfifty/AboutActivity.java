/*
 * Shows the app's name and the version name that the package manager reports for this package,
 * under a title bar whose right image is hidden. onCreate runs initViews before initData, because
 * initData writes into the views that initViews looks up.
 */
package com.drabedex.android.songsfifty;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.drabedex.android.songsfifty.view.TitleBar;

/**
 * 关于: the app's name and version.
 */
public class AboutActivity extends MostBaseActivity {

	TitleBar titleBar;
	TextView nameText;
	TextView versionText;

	@Override
	public int getLayoutId() {
		return R.layout.ac_about;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initData();
	}

	@Override
	protected void initViews() {
		titleBar = (TitleBar) findViewById(R.id.titlebar);
		nameText = (TextView) findViewById(R.id.about_name_tv);
		versionText = (TextView) findViewById(R.id.about_version_tv);
	}

	@Override
	protected void initData() {
		titleBar.setTextViewTitle("关于");
		titleBar.setRightImageViewShowOrHide(false);
		nameText.setText(R.string.app_name);
		try {
			// Looks up the app's own package; if that lookup throws NameNotFoundException, the
			// version line is left blank and the screen still opens.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionText.setText("版本 " + version);
		} catch (PackageManager.NameNotFoundException e) {
			versionText.setText("");
		}
	}
}
