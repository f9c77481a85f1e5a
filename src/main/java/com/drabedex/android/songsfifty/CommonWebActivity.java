package com.drabedex.android.songsfifty;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drabedex.android.songsfifty.view.TitleBar;

/**
 * Shows the web page of the "url" extra (a banner's or an ad's page); its title is the page's.
 */
public class CommonWebActivity extends MostBaseActivity {

	TitleBar titleBar;
	WebView webView;

	@Override
	public int getLayoutId() {
		return R.layout.common_web_activity;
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
		webView = (WebView) findViewById(R.id.webview);
	}

	@Override
	protected void initData() {
		titleBar.setRightImageViewShowOrHide(false);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this page rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				titleBar.setTextViewTitle(title);
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
