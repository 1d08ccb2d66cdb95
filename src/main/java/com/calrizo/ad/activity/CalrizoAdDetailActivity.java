/*
 * Shows an ad landing page in the base web screen and turns web download requests into an app
 * detail panel. initData copies the launch extras into fields before the base setup continues, and
 * both handler factories register this activity as their callback. On each resume the page is
 * either loaded directly or, when isJson is set, fetched once as a landing page response whose
 * decoded result becomes webUrl. A download start leads to showDownloadPanel. onDestroy sets
 * destroyed, releases the panel and channel helper, and cancels any pending request.
 */
package com.calrizo.ad.activity;

import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.calrizo.biz.web.BaseWebActivity;

import detail.AppDetailView;

import util.ResponseDecoder;
import util.ToastUtils;

import web.AppDownloadHandler;
import web.DownloadRequest;
import web.WebDownloadHandler;

import org.json.JSONObject;

import net.RequestManager;

import setting.DownloadSettings;

import task.TaskManager;
import callback.LandingPageCallback;

import channel.ChannelHelper;

import download.AdDownloadManager;

public class CalrizoAdDetailActivity extends BaseWebActivity implements AppDownloadHandler.Callback, WebDownloadHandler.Callback {

    /**
     * Set first in onDestroy; checkStartDownload returns early once it is true, so no panel is
     * built for a closing activity.
     */
    public boolean destroyed;

    /**
     * Built lazily by showDownloadPanel and kept for the activity's life; it also receives
     * permission results and is released in onDestroy.
     */
    public AppDetailView downloadPanel;
    /**
     * Holds the landing page request so onDestroy can cancel it; null until requestLandingPage
     * runs.
     */
    public DownloadRequest requestTask;

    /**
     * Starts as the launch extra; for a JSON landing page it is replaced by the decoded response,
     * and getWebUrl returns whichever value is current.
     */
    public String webUrl;
    public String channel;
    public String adKey;
    public String imageUrl;
    public String title;
    public String desc;
    public String appPackageName;
    public String appLogoUrl;
    public boolean isJson;
    /**
     * Tried at most once, because onResume clears it after the first attempt.
     */
    public String scheme;
    /**
     * Guards requestLandingPage so repeated onResume calls send only one request.
     */
    public boolean requestStarted;
    public ChannelHelper channelHelper;
    public String appName;
    public String appVersion;
    public String appDeveloper;
    public String appPermissionsInfo;
    public String appAgreementUrl;
    public String appPrivacyAuthUrl;

    @Override
    public void initData() {
        webUrl = getIntent().getStringExtra("webUrl");
        isJson = getIntent().getBooleanExtra("isJson", false);
        adKey = getIntent().getStringExtra("adKey");
        scheme = getIntent().getStringExtra("scheme");
        channel = getIntent().getStringExtra("channel");
        imageUrl = getIntent().getStringExtra("imageUrl");
        title = getIntent().getStringExtra("title");
        desc = getIntent().getStringExtra("desc");
        appPackageName = getIntent().getStringExtra("appPackageName");
        appLogoUrl = getIntent().getStringExtra("appLogoUrl");
        appName = getIntent().getStringExtra("appName");
        appVersion = getIntent().getStringExtra("appVersion");
        appDeveloper = getIntent().getStringExtra("appDeveloper");
        appPermissionsInfo = getIntent().getStringExtra("appPermissionsInfo");
        appAgreementUrl = getIntent().getStringExtra("appAgreementUrl");
        appPrivacyAuthUrl = getIntent().getStringExtra("appPrivacyAuthUrl");
        // Called last, so every field above is already set when the base setup continues.
        super.initData();
    }

    @Override
    public AppDownloadHandler createDownloadHandler() {
        AppDownloadHandler downloadHandler = new AppDownloadHandler(webView, this);
        downloadHandler.setCallback(this);
        return downloadHandler;
    }

    @Override
    public WebDownloadHandler createWebHandler() {
        // Kept in a field so onDestroy can release it.
        channelHelper = new ChannelHelper(channel);
        WebDownloadHandler webDownloadHandler = new WebDownloadHandler(this, channelHelper);
        webDownloadHandler.setAdKey(adKey);
        webDownloadHandler.setCallback(this);
        return webDownloadHandler;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Page downloads go through the same check as script requests, with isJS false.
        checkStartDownload(url, false);
    }

    @Override
    public void onReceivedTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void checkStartDownload(String url, boolean isJS) {
        // startNow is true only when settings do not require app info. With the setting on, the
        // panel is built with startNow false in either branch.
        if (destroyed) return;
        //下载面板
        showDownloadPanel(url, !DownloadSettings.isAppInfoRequired());
    }

    @Override
    public void onProgressChanged(int newProgress) {
        progressBar.setProgress(newProgress);
        // Any value below 100 keeps the bar visible; only exactly 100 hides it.
        progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
    }

    /**
     * Worked case: setting on and appVersion empty fails the check, so the else branch builds the
     * panel with startNow = !true = false; with the setting off the else branch gets startNow
     * true.
     */
    private void showDownloadPanel(String url, boolean startNow) {
        titleView.setText("应用详情");
        // The full detail panel is used only when the settings require app info and all seven
        // fields are non-empty. appName is not checked. In this branch the panel is always built
        // with startNow false.
        if (DownloadSettings.isAppInfoRequired() && !TextUtils.isEmpty(appLogoUrl)
                && !TextUtils.isEmpty(title)
                && !TextUtils.isEmpty(appVersion)
                && !TextUtils.isEmpty(appDeveloper)
                && !TextUtils.isEmpty(appPermissionsInfo)
                && !TextUtils.isEmpty(appAgreementUrl)
                && !TextUtils.isEmpty(appPrivacyAuthUrl)) {
            // Created and added to contentLayout once. Later calls reuse it, so url and the
            // flag from the first call stay.
            if (downloadPanel == null) {
                downloadPanel = new AppDetailView(this, url, adKey, imageUrl, title, desc, appPackageName, appVersion, appDeveloper, appPermissionsInfo, appAgreementUrl, appPrivacyAuthUrl, false);
                contentLayout.addView(downloadPanel, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            showPanel();
        } else {
            if (downloadPanel == null) {
                // Same arguments as the full panel, except that the final flag comes from the
                // caller's startNow.
                downloadPanel = new AppDetailView(this, url, adKey, imageUrl, title, desc, appPackageName, appVersion, appDeveloper, appPermissionsInfo, appAgreementUrl, appPrivacyAuthUrl, startNow);
                contentLayout.addView(downloadPanel, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            downloadPanel.show(this);
        }
    }

    @Override
    public void toggledFullscreen(boolean fullscreen) {
        if (fullscreen) {
            titleBar.setVisibility(View.GONE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            titleBar.setVisibility(View.VISIBLE);
            // setFlags changes only the bits inside the mask, so this call clears FLAG_FULLSCREEN
            // while the title bar and portrait orientation come back.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume: in the JSON branch the request flag limits it to one fetch, while
        // the plain branch calls loadWebUrl each time.
        if (isJson) {
            requestLandingPage();
        } else {
            loadWebUrl();
        }
        if (!TextUtils.isEmpty(scheme)) {
            boolean opened = AdDownloadManager.getInstance().openScheme(this, scheme, adKey);
            // Cleared right after the attempt so returning to the activity does not open it again.
            scheme = null;
            // The activity closes when the scheme did not open and there is no page to show;
            // without a scheme, an empty webUrl closes it as well.
            if (!opened && TextUtils.isEmpty(webUrl)) {
                finish();
            }
        } else {
            if (TextUtils.isEmpty(webUrl)) {
                finish();
            }
        }
    }

    private void requestLandingPage() {
        if (!requestStarted) {
            requestStarted = true;
            setLoadingVisibility(View.VISIBLE);
            requestTask = RequestManager.getInstance().createRequest();
            requestTask.request(webUrl, null, new LandingPageCallback() {
                @Override
                public void onRequestSuccess(String result) {
                    try {
                        // webUrl takes the decoded response, while the click id is read from the
                        // raw text's data object. If data is absent, optJSONObject gives null and
                        // the next call throws, which ends in the catch.
                        webUrl = ResponseDecoder.decode(result);
                        JSONObject jsonObject = new JSONObject(result);
                        String clickid = jsonObject.optJSONObject("data").optString("clickid");
                        TaskManager.getInstance().setClickId(adKey, clickid);
                        setLoadingVisibility(View.GONE);
                        loadWebUrl();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.show("获取落地页信息失败!");
                        // Any decoding or parsing error closes the activity after the failure
                        // toast, the same as a failed request.
                        finish();
                    }
                }

                @Override
                public void onRequestFailed(int errorCode, String message) {
                    ToastUtils.show("获取落地页信息失败!");
                    finish();
                }
            });
        }
    }

    private void setLoadingVisibility(int visibility) {
        // loadingView may be null, in which case nothing happens.
        if (loadingView != null) {
            loadingView.setVisibility(visibility);
        }
    }

    private void showPanel() {
        downloadPanel.show(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reports the stop for this adKey to the shared download manager each time the activity
        // stops.
        AdDownloadManager.getInstance().onActivityStop(adKey);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        if (downloadPanel != null) {
            downloadPanel.release();
        }
        if (channelHelper != null) {
            channelHelper.release();
            channelHelper = null;
        }
        if (requestTask != null) {
            // Cancels the landing page request if one was made, then drops the reference.
            requestTask.cancel();
            requestTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (downloadPanel != null) {
            // Only the request code is passed on; the permissions and grant results stay here.
            downloadPanel.onPermissionResult(requestCode);
        }
    }

    @Override
    public String getWebUrl() {
        // For a JSON landing page this returns the source URL until the request succeeds, and the
        // decoded URL after that.
        return webUrl;
    }
}
