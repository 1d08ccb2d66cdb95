/*
 * A script bridge that a web view's JavaScript reaches under the channel name. attach registers
 * it, release removes it and drops the handler, and each download call from the page goes to the
 * handler on the main thread.
 */
package channel;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import web.WebDownloadHandler;

/**
 * The page's script bridge, under the name of the ad's channel: the page calls
 * {@code <channel>.download(url)} to ask for a download.
 */
public class ChannelHelper {

    private final String channel;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebView webView;
    private WebDownloadHandler handler;

    public ChannelHelper(String channel) {
        this.channel = channel;
    }

    public void attach(WebView webView, WebDownloadHandler handler) {
        // Without a name there is nothing to register under, so the fields stay null.
        if (TextUtils.isEmpty(channel)) {
            return;
        }
        this.webView = webView;
        this.handler = handler;
        webView.addJavascriptInterface(this, channel);
    }

    @JavascriptInterface
    public void download(final String url) {
        // Script calls arrive on a web view background thread, so they are moved to the main
        // looper.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked inside the posted task, since release may clear the handler before it
                // runs.
                if (handler != null) {
                    handler.onScriptDownload(url);
                }
            }
        });
    }

    public void release() {
        if (webView != null) {
            webView.removeJavascriptInterface(channel);
            webView = null;
        }
        handler = null;
    }
}
