package adm;

import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.RequestManager;

/**
 * Sends an ad's tracker URLs by HTTP GET. The start, quartile, complete and play-end lists go out
 * once per ad; the others each time they are tracked. {@code __PLAY_MSEC__} in a URL becomes the
 * play position in ms where one is known, and {@code __DOWN_X__}, {@code __DOWN_Y__} in a click URL
 * the touch point.
 */
public class VideoTracker {

    private final Set<String> sentOnce = new HashSet<>();

    public void trackExposure(View view, AdmNativeRewardAd ad) {
        send(ad.getExposureTrackers(), -1);
    }

    public void trackClick(View view, AdmNativeRewardAd ad) {
        for (String url : ad.getClickTrackers()) {
            get(url.replace("__DOWN_X__", String.valueOf(ad.downX)).replace("__DOWN_Y__", String.valueOf(ad.downY)));
        }
    }

    public void trackStart(List<String> urls) {
        sendOnce("start", urls, -1);
    }

    public void trackFirstQuartile(List<String> urls, int position) {
        sendOnce("firstQuartile", urls, position);
    }

    public void trackMidpoint(List<String> urls, int position) {
        sendOnce("midpoint", urls, position);
    }

    public void trackThirdQuartile(List<String> urls, int position) {
        sendOnce("thirdQuartile", urls, position);
    }

    public void trackComplete(List<String> urls, int position) {
        sendOnce("complete", urls, position);
    }

    public void trackPlayEnd(List<String> urls) {
        sendOnce("playEnd", urls, -1);
    }

    public void trackPause(List<String> urls) {
        send(urls, -1);
    }

    public void trackResume(List<String> urls) {
        send(urls, -1);
    }

    public void trackReplay(List<String> urls) {
        send(urls, -1);
    }

    public void trackMute(List<String> urls, int position) {
        send(urls, position);
    }

    public void trackUnmute(List<String> urls, int position) {
        send(urls, position);
    }

    public void trackClose(List<String> urls, int position) {
        send(urls, position);
    }

    public void trackError(List<String> urls) {
        send(urls, -1);
    }

    private void sendOnce(String event, List<String> urls, int position) {
        if (sentOnce.add(event)) {
            send(urls, position);
        }
    }

    private void send(List<String> urls, int position) {
        for (String url : urls) {
            get(position < 0 ? url : url.replace("__PLAY_MSEC__", String.valueOf(position)));
        }
    }

    private void get(String url) {
        RequestManager.getInstance().createRequest().request(url, null, null);
    }
}
