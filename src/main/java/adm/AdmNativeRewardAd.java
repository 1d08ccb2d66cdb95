/*
 * Wraps the JSON object an ad arrives as: each getter reads its tracker URL lists, ad info or
 * app-download object afresh, and getLandingPageIntent copies its fields into the landing page's
 * intent. A listener that readyTouch sets stores the last ACTION_DOWN point in downX and downY.
 * The ad's own VideoTracker puts those values into click tracker URLs, so they stay -999 unless
 * readyTouch ran on the touched view first.
 */
package adm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.calrizo.ad.activity.CalrizoAdDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The ad's data as the host hands it in: a JSON object of tracker URL lists ("startTrackers", …),
 * "adInfo", the landing page's fields and, for an app ad, "appDownloadInfo".
 */
public class AdmNativeRewardAd {

    /**
     * Kept by reference and never copied; every getter reads from it on each call.
     */
    private final JSONObject data;
    /**
     * One tracker per ad object, so the events that go out once are counted separately for each
     * ad.
     */
    private final VideoTracker videoTracker = new VideoTracker();

    // Where the view handed to readyTouch was last touched, -999 until it is.
    public int downX = -999;
    public int downY = -999;

    public AdmNativeRewardAd(JSONObject data) {
        this.data = data;
    }

    public VideoTracker getVideoTracker() {
        return videoTracker;
    }

    public List<String> getExposureTrackers() {
        return urls("exposureTrackers");
    }

    public List<String> getClickTrackers() {
        return urls("clickTrackers");
    }

    public List<String> getStartTrackers() {
        return urls("startTrackers");
    }

    public List<String> getFirstQuartileTrackers() {
        return urls("firstQuartileTrackers");
    }

    public List<String> getMidpointTrackers() {
        return urls("midpointTrackers");
    }

    public List<String> getThirdQuartileTrackers() {
        return urls("thirdQuartileTrackers");
    }

    public List<String> getCompleteTrackers() {
        return urls("completeTrackers");
    }

    public List<String> getPlayEndTrackers() {
        return urls("playEndTrackers");
    }

    public List<String> getPauseTrackers() {
        return urls("pauseTrackers");
    }

    public List<String> getResumeTrackers() {
        return urls("resumeTrackers");
    }

    public List<String> getReplayTrackers() {
        return urls("replayTrackers");
    }

    public List<String> getMuteTrackers() {
        return urls("muteTrackers");
    }

    public List<String> getUnmuteTrackers() {
        return urls("unmuteTrackers");
    }

    public List<String> getCloseTrackers() {
        return urls("closeTrackers");
    }

    public List<String> getErrorTrackers() {
        return urls("errorTrackers");
    }

    public String getAdInfo() {
        // With a null fallback, a missing key returns null rather than an empty string.
        return data.optString("adInfo", null);
    }

    public JSONObject getAppDownloadInfo() {
        // Null when the key is missing or not an object; putExtras then adds nothing for it.
        return data.optJSONObject("appDownloadInfo");
    }

    @SuppressLint("ClickableViewAccessibility")
    public void readyTouch(View view) {
        if (view == null) {
            return;
        }
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the down point is kept; moves and ups leave the stored coordinates
                // unchanged.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                }
                // Returning false leaves the event unconsumed, so the view's own click handling
                // still runs.
                return false;
            }
        });
    }

    // The landing page's extras are the ad's and the app's string and boolean fields.
    public Intent getLandingPageIntent(Context context, String adKey) {
        Intent intent = new Intent(context, CalrizoAdDetailActivity.class);
        // Needed because RewardAd starts this intent from the application context, which has no
        // task of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        putExtras(intent, data);
        // App fields go in after the ad's, so a key present in both ends up with the app's value.
        putExtras(intent, getAppDownloadInfo());
        // Put last, so it replaces any "adKey" field copied from the JSON.
        intent.putExtra("adKey", adKey);
        return intent;
    }

    private static void putExtras(Intent intent, JSONObject json) {
        if (json == null) {
            return;
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            // Only strings and booleans become extras, e.g. {"title":"x","count":3} gives just
            // title.
            if (value instanceof String) {
                intent.putExtra(key, (String) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            }
        }
    }

    private List<String> urls(String name) {
        List<String> urls = new ArrayList<>();
        JSONArray array = data.optJSONArray(name);
        // A missing or non-array key gives an empty list, never null.
        for (int i = 0; array != null && i < array.length(); i++) {
            urls.add(array.optString(i));
        }
        return urls;
    }
}
