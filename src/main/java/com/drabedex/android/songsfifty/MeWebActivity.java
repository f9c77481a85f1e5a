/*
 * Shows a titled web page in a WebView, taking the title and address from the "title" and
 * "loadURL" intent extras. onCreate runs initViews, initData and initListeners in that order,
 * because the later two use the views the first one finds. initData configures the WebView, starts
 * the load under a progress dialog, and swaps the page for a message panel when there is no
 * network. The page-finished callback and the reset button swap them back. Back presses walk the
 * page history before the activity closes.
 */
package com.drabedex.android.songsfifty;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabedex.android.songsfifty.net.NetUtil;

public class MeWebActivity extends BaseActivity {

	Context context;

	String title = "";
	String loadUrl = "";

	TextView titleView;
	ImageView backImage;
	Button resetButton;
	LinearLayout msgLayout;
	private WebView webView = null;
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me_web);

		// Either extra may be null if the launching intent lacks it; MoreActivity supplies both
		// keys.
		title = getIntent().getStringExtra("title");
		loadUrl = getIntent().getStringExtra("loadURL");

		context = this;

		initViews();
		initData();
		initListeners();
	}

	// Hands downloads started in the page over to an external viewer.
	private class ExternalDownloadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Only http and https downloads go to an external viewer. Any other scheme, including
			// a null one from a relative or unparsable URL, is dropped without action.
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
			if (!"http".equalsIgnoreCase(scheme)
					&& !"https".equalsIgnoreCase(scheme)) {
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	@Override
	public void initViews() {
		webView = (WebView) findViewById(R.id.webView);
		titleView = (TextView) findViewById(R.id.tv_title);
		backImage = (ImageView) findViewById(R.id.back_img);
		msgLayout = (LinearLayout) findViewById(R.id.lin_msg);
		resetButton = (Button) findViewById(R.id.btn_reset);
	}

	@Override
	public void initData() {
		if (webView != null) {
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setSupportZoom(true);
			settings.setAllowFileAccess(false);
			settings.setBuiltInZoomControls(true);
			webView.setDownloadListener(new ExternalDownloadListener());
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);

					// The dialog shown after the load starts stays up until a page finishes; this
					// check skips dismissing a dialog that is absent or already closed.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					// A finished page replaces the offline message only while connected, so a page
					// that finishes offline stays hidden behind the message.
					if (hasNetwork()) {
						Log.e("=======", "=====0=11====");
						webView.setVisibility(View.VISIBLE);
						msgLayout.setVisibility(View.GONE);
					}
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onReceivedError(WebView view,
						WebResourceRequest request, WebResourceError error) {
					super.onReceivedError(view, request, error);

				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					// Links with this payment prefix are handed to whatever app handles them
					// through ACTION_VIEW, and returning true stops the WebView from loading them
					// itself. Every other URL gets the default handling.
					if (url.startsWith("weixin://wap/pay?")) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
						return true;
					} else {
						return super.shouldOverrideUrlLoading(view, url);
					}

				}
			});
			webView.loadUrl(loadUrl);

			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("正在加载中...");
			progressDialog.show();
			webView.reload();
		}

		backImage.setVisibility(View.VISIBLE);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(title);

		// Checked once at start-up: when offline, the WebView is hidden and the message panel
		// holding the reset button is shown instead.
		if (!hasNetwork()) {
			Log.e("=======", "=====0=00====");
			webView.setVisibility(View.GONE);
			msgLayout.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasNetwork() {
		return NetUtil.isConnected(this);
	}

	@Override
	public void initListeners() {
		backImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				closeActivity();
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Reset reloads the page and shows the WebView at once, without checking the
				// network again.
				webView.reload();
				webView.setVisibility(View.VISIBLE);
				msgLayout.setVisibility(View.GONE);
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back first steps through pages visited inside the WebView. Only when there is no
			// history does it finish the activity, and the key event still falls through to the
			// superclass.
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			} else {
				closeActivity();
			}
		}
		return super.onKeyDown(keyCode, event);

	}

	void closeActivity() {
		finish();
	}

}
