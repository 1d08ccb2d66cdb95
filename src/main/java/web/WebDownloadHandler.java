/*
 * Acts as the web view's chrome client and forwards the page title, load progress and full-screen
 * state to one callback. Full-screen video is shown by adding the page's custom view over the
 * activity's decor view, and removed again on hide. Downloads that the page's script asks for
 * reach the same callback through onScriptDownload. The constructor hands this handler and the
 * activity's web view to the channel helper's attach.
 */
package web;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.calrizo.biz.web.BaseWebActivity;

import channel.ChannelHelper;

/**
 * The web view's chrome client: the page's title, load progress and full-screen video reach the
 * callback, and so does a download that the page's script asks for through the channel.
 */
public class WebDownloadHandler extends WebChromeClient {

    public interface Callback {
        void onReceivedTitle(String title);

        void onProgressChanged(int newProgress);

        void toggledFullscreen(boolean fullscreen);

        void checkStartDownload(String url, boolean isJS);
    }

    private final BaseWebActivity activity;
    private Callback callback;
    private String adKey;
    private View customView;
    private CustomViewCallback customViewCallback;

    public WebDownloadHandler(BaseWebActivity activity, ChannelHelper channelHelper) {
        this.activity = activity;
        channelHelper.attach(activity.webView, this);
    }

    public void setAdKey(String adKey) {
        this.adKey = adKey;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void onScriptDownload(String url) {
        if (callback != null) {
            // true marks the request as coming from script, unlike downloads the page starts
            // itself.
            callback.checkStartDownload(url, true);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (callback != null) {
            callback.onReceivedTitle(title);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (callback != null) {
            callback.onProgressChanged(newProgress);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback viewCallback) {
        // Only one custom view is shown at a time: a second request is refused at once by telling
        // its callback that the view is hidden.
        if (customView != null) {
            viewCallback.onCustomViewHidden();
            return;
        }
        customView = view;
        // Kept so that onHideCustomView can tell the web view the view has gone.
        customViewCallback = viewCallback;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (callback != null) {
            callback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // A hide with no view shown is ignored, so customViewCallback is never used while it is
        // null.
        if (customView == null) {
            return;
        }
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(customView);
        customView = null;
        // The web view is told only after its view has left the decor view.
        customViewCallback.onCustomViewHidden();
        if (callback != null) {
            callback.toggledFullscreen(false);
        }
    }
}
