/*
 * A Tencent X5 WebView screen that loads the URL passed in the "url" extra and decides every
 * navigation itself. Setup runs once from onCreate: the layout is inflated, the back button
 * finishes the activity, settings and clients are installed, and then the page is loaded. Links to
 * APK files go to an external app chooser, other http(s) links stay in the same view, and custom
 * schemes go to whatever activity can open them. SSL errors are posted to the main looper and
 * answered through a single reusable confirmation dialog.
 */
package com.calrizo.tbs.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.calrizo.R;

import util.UrlUtils;

public class X5DetailWebActivity extends AppCompatActivity {

    public WebView webView;
    public Handler handler = new Handler(Looper.getMainLooper());
    public AlertDialog sslDialog;
    /**
     * Holds the handler from the most recent SSL error. The dialog's buttons read this field when
     * clicked because the dialog itself is built only once.
     */
    private SslErrorHandler pendingSslHandler;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calrizo_activity_x5_detail_web);
        initView(savedInstanceState);
    }

    public void initView(Bundle savedInstanceState) {
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initWebSettings();

        // A missing or empty extra leaves the WebView blank and does not load an empty address.
        String url = getIntent().getStringExtra("url");
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    private void initWebSettings() {
        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // These bridge names are removed before any page is loaded.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        webSettings.setSavePassword(false);
        webSettings.setAllowFileAccess(false);
        // JavaScript, DOM storage and databases are enabled, file access and saved passwords are
        // disabled, and every load bypasses the cache.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setSupportZoom(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        // 1024 * 1024 * 8 bytes gives an 8 MiB application cache, stored under the app's cache
        // directory.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        webSettings.setAppCachePath(getCacheDir().getAbsolutePath());
        webSettings.setAppCacheEnabled(true);

        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // Clients are installed after the settings and before initView calls loadUrl, so the first
        // load already goes through them.
        setWebClients();
    }

    private void setWebClients() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Confirming the result at once and returning true means no alert dialog appears
                // and the page script carries on.
                if (result != null) {
                    result.confirm();
                }
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url.startsWith("http") && url.contains(".apk")) {
                        Intent downloadIntent = new Intent();
                        downloadIntent.setAction(Intent.ACTION_VIEW);
                        downloadIntent.setData(Uri.parse(url));
                        startActivity(Intent.createChooser(downloadIntent, "请选择一款浏览器"));
                        finish();
                        return true;
                    }
                    if (url.startsWith("http")) {
                        view.loadUrl(url);
                        return true;
                    } else if (UrlUtils.isSchemeUrl(url)) {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // The intent is started only when some activity resolves it, so a scheme
                        // that nothing handles is dropped without any message.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                }
                // Every path returns true, including after a caught exception, so the WebView
                // never loads a URL on its own.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError sslError) {
                if (handler != null) {
                    // The dialog is posted to the main looper instead of being shown directly from
                    // the client callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showSslErrorDialog(sslErrorHandler);
                        }
                    });
                }
            }
        });
    }

    private void showSslErrorDialog(final SslErrorHandler sslErrorHandler) {
        if (sslErrorHandler == null) {
            return;
        }
        pendingSslHandler = sslErrorHandler;
        // The dialog is created once and reused; later errors only replace pendingSslHandler
        // before the dialog is shown again.
        if (sslDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(X5DetailWebActivity.this);
            builder.setTitle("SSL证书授权错误");
            builder.setMessage("确定继续访问该网址吗？");
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    pendingSslHandler.cancel();
                }
            });
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    pendingSslHandler.proceed();
                }
            });
            sslDialog = builder.create();
            // Neither the back key nor a touch outside can dismiss the dialog, so each error ends
            // in either cancel or proceed.
            sslDialog.setCancelable(false);
            sslDialog.setCanceledOnTouchOutside(false);
        }

        try {
            // show can fail if the activity's window is no longer valid, and the exception is only
            // printed.
            sslDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view is stopped and cleared before destroy, so no load or history outlives the
        // activity.
        if (webView != null) {
            webView.stopLoading();
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();
            webView.destroy();
        }
    }

    public static void launch(Context context, String url) {
        Intent intent = new Intent(context, X5DetailWebActivity.class);
        intent.putExtra("url", url);
        // NEW_TASK allows this to be started from a context that is not an activity, such as the
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
