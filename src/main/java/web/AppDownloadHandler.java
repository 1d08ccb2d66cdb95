/*
 * Registers itself as the given web view's download listener when constructed, and passes every
 * download the page starts on to one callback.
 */
package web;

import android.content.Context;
import android.webkit.DownloadListener;
import android.webkit.WebView;

/**
 * The web view's download listener: a download that the page starts reaches the callback.
 */
public class AppDownloadHandler implements DownloadListener {

    public interface Callback {
        void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
    }

    /**
     * Optional; while unset, downloads are dropped.
     */
    private Callback callback;

    public AppDownloadHandler(WebView webView, Context context) {
        webView.setDownloadListener(this);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Downloads that start before setCallback is called are not delivered later.
        if (callback != null) {
            callback.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
        }
    }
}
