/*
 * Runs a payment page in a WebView and reports the outcome to the activity that started it. The
 * starting URL, the return URL and the trade number all arrive as extras. Every navigation goes
 * through shouldOverrideUrlLoading. Reaching the return URL triggers server verification through
 * AlipayHelper, whose result goes back to the caller as extras. Reaching a known cancel page
 * returns RESULT_CANCELED. Cookies are accepted while the page runs and removed when the screen
 * finishes or is destroyed.
 */
package com.fw.luvline.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.fw.luvline.R;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.utils.AlipayHelper;
import com.google.gson.Gson;

public class AlipayActivity extends BaseActionBarActivity {
	public String urlString;
	public String returnurlString;
	public String out_trade_number;
	public static final String EXTRA_NORMAL_URL = "NormalUrl";
	public static final String EXTRA_RETURN_URL = "EXTRA_RETURN_URL";
	public static final String EXTRA_OUT_TRADE_NUMBER = "EXTRA_OUT_TRADE_NUMBER";
	private WebView mWebView;

	/**
	 * The caller receives the result in onActivityResult under the given request code.
	 */
	public static void startWebViewActivity(Activity ctx, String out_trade_no,
			String urlString, String returnUrl, int code) {
		Intent intent = new Intent(ctx, AlipayActivity.class);
		intent.putExtra(AlipayActivity.EXTRA_NORMAL_URL, urlString);
		intent.putExtra(AlipayActivity.EXTRA_RETURN_URL, returnUrl);
		intent.putExtra(AlipayActivity.EXTRA_OUT_TRADE_NUMBER, out_trade_no);
		ctx.startActivityForResult(intent, code);
		ctx.overridePendingTransition(R.anim.slide_in_bottom,
				R.anim.slide_out_bottom);
	}

	@Override
	public int getContentView() {
		return R.layout.activity_webview;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void initView(Bundle savedInstanceState) {
		// Cookie support is set up before the page loads so that the payment site's session
		// cookies persist.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		CookieSyncManager.getInstance().startSync();
		urlString = getIntent().getExtras().getString(EXTRA_NORMAL_URL);
		returnurlString = getIntent().getExtras().getString(EXTRA_RETURN_URL);
		out_trade_number = getIntent().getExtras().getString(
				EXTRA_OUT_TRADE_NUMBER);
		// Builds and configures the WebView; this must run before init, which loads the URL into
		// it.
		initView();
	}

	@Override
	public void init() {
		updateActionBarTitle(getString(R.string.alipay_name), null);
		AppLog.i(urlString);
		mWebView.loadUrl(urlString);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cookies are removed only when a WebView existed; the sync manager instance is created
		// first, before the cookie manager is used.
		if(mWebView != null) {
			mWebView.destroy(); mWebView = null;
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Periodic sync is paused while in the foreground; onPause flushes cookies instead.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().sync();
	}

	public void initView() {
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.clearCache(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setDisplayZoomControls(false);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				CookieSyncManager.getInstance().sync();
				findViewById(R.id.webViewProgress).setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				AppLog.e("# : " + url);
				// Hitting the return URL starts verification and does not load that page. The
				// fixed home address or any offlineIndex page is treated as a cancel. All other
				// URLs load in this same view, so the user never leaves the app.
				if (url.equalsIgnoreCase(returnurlString)) {
					verifyPayment(out_trade_number);
				} else if (url
						.equalsIgnoreCase("http://mobile.alipay.com/index.htm")
						|| url.contains("offlineIndex.htm")) {
					setResult(RESULT_CANCELED);
					onBackPressed();
				} else {
					view.loadUrl(url);
				}
				// Returning true in every case means the WebView never handles navigation on its
				// own.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				findViewById(R.id.webViewProgress).setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.alipay_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean mReturn = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_refresh:
			AppLog.e("Reload :" + mWebView.getUrl());
			AppLog.e("Reload :" + mWebView.getOriginalUrl());
			if (mWebView.getUrl() != null
					&& mWebView.getUrl().contains("loginIdPwdLogin.htm")) {
				mWebView.goBack();
			} else {
				// Reloads through JavaScript in the page.
				mWebView.loadUrl("javascript:window.location.reload()");
			}
			break;
		case R.id.action_close:
			onBackPressed();
			break;
		default:
			mReturn = super.onOptionsItemSelected(item);
			break;
		}
		return mReturn;
	}

	@Override
	public void finish() {
		super.finish();
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
	}

	/**
	 * Stops a second verification from starting if the return URL is reached again. It is reset
	 * only on failure, so a retry is possible only after a failed check.
	 */
	boolean isVerifying = false;

	private void verifyPayment(String out_trade_number) {
		if (!isVerifying) {
			showLoadingDialog(true);
			isVerifying = true;
			AlipayHelper.verify(out_trade_number,
					new AlipayHelper.AlipayCallback<AlipayHelper.AlipayObject>() {
						public void onSuccess(AlipayHelper.AlipayObject obj) {
							showLoadingDialog(false);
							Intent back = new Intent();
							back.putExtra("out_trade_no", obj.out_trade_no);
							back.putExtra("trade_no", obj.trade_no);
							back.putExtra("trade_status", obj.trade_status);
							// The whole verification object is also passed along as JSON.
							back.putExtra("raw",
									new Gson().toJson(obj).toString());
							setResult(RESULT_OK, back);
							onBackPressed();
						}

						public void onFail(String errorlog) {
							showLoadingDialog(false);
							isVerifying = false;
							Toast.makeText(AlipayActivity.this, errorlog,
									Toast.LENGTH_SHORT).show();
							setResult(RESULT_CANCELED);
							onBackPressed();
						}
					});
		}
	}
}
