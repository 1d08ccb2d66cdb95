/*
 * Base screen for a web page. onCreate inflates the layout, binds the views, turns on JavaScript
 * and DOM storage, and then calls initData, where the subclass supplies a download handler and the
 * chrome client. The subclass gives the URL through getWebUrl, but onCreate does not load it:
 * loadWebUrl has to be called for that.
 */
package com.calrizo.biz.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrizo.R;

import web.AppDownloadHandler;
import web.WebDownloadHandler;

/**
 * A web page screen: a title bar with a back view, a progress bar, and the page in the content
 * layout.
 */
public abstract class BaseWebActivity extends Activity {

    public View titleBar;
    public TextView titleView;
    public ProgressBar progressBar;
    public ViewGroup contentLayout;
    public WebView webView;
    public View loadingView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calrizo_activity_base_web);
        titleBar = findViewById(R.id.titleBar);
        titleView = findViewById(R.id.titleView);
        progressBar = findViewById(R.id.progressBar);
        contentLayout = findViewById(R.id.contentLayout);
        webView = findViewById(R.id.webView);
        loadingView = findViewById(R.id.loadingView);
        findViewById(R.id.backView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // A plain client keeps link navigation inside this web view instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // Runs last, so a subclass sees every view and setting already in place.
        initData();
    }

    public void initData() {
        // Its return value is not kept here, so a subclass that needs the handler must hold its
        // own reference.
        createDownloadHandler();
        webView.setWebChromeClient(createWebHandler());
    }

    // Made once, in initData; it listens to the web view's downloads.
    public abstract AppDownloadHandler createDownloadHandler();

    public abstract WebDownloadHandler createWebHandler();

    public abstract String getWebUrl();

    public void loadWebUrl() {
        String url = getWebUrl();
        // A null or empty URL loads nothing.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history and leaves the screen only when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Destroyed before the superclass call; the view must not be used after this.
        webView.destroy();
        super.onDestroy();
    }
}
