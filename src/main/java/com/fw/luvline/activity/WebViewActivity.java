package com.fw.luvline.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fw.luvline.R;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.utils.MixPanelHelper;

/**
 * In-app browser for the licence / privacy / library pages and for chat file links. The page is
 * shown under the toolbar, with a progress view while a page loads. Back steps back through the
 * visited pages before closing the screen.
 */
public class WebViewActivity extends BaseActionBarActivity {

    public static final String EXTRA_URL = "EXTRA_URL";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";

    private WebView mWebView;
    private String mUrl;
    private String mTitle;

    public static void startWebViewActivity(Activity ctx, String url) {
        start(ctx, null, url);
    }

    /**
     * urlStringRes is a string resource holding the page address.
     */
    public static void startWebViewActivity(Activity ctx, int urlStringRes) {
        start(ctx, null, ctx.getString(urlStringRes));
    }

    /**
     * title is shown in the toolbar, for example the settings row that opened the page.
     */
    public static void startWebViewActivity(Activity ctx, String title, int urlStringRes) {
        start(ctx, title, ctx.getString(urlStringRes));
    }

    private static void start(Activity ctx, String title, String url) {
        Intent intent = new Intent(ctx, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        ctx.startActivity(intent);
        ctx.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
    }

    @Override
    public int getContentView() {
        return R.layout.activity_webview;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        MixPanelHelper.get().page(MixPanelHelper.PAGE.WEB_VIEW);
        mUrl = getIntent().getStringExtra(EXTRA_URL);
        mTitle = getIntent().getStringExtra(EXTRA_TITLE);

        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                findViewById(R.id.webViewProgress).setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                findViewById(R.id.webViewProgress).setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links stay inside this screen instead of opening the system browser.
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public void init() {
        // Without a title the app name is shown.
        updateActionBarTitle(mTitle != null ? mTitle : getString(R.string.app_name), null);
        AppLog.i(mUrl);
        mWebView.loadUrl(mUrl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
    }
}
