/*
 * Drives the reward video screens end to end under Robolectric, using a paused main looper, a fake
 * media player and a loopback HTTP server. Each test calls start, which registers an ad under the
 * key "key" with every tracker pointing at the server, maps the video URL to a simulated
 * MediaInfo, and launches the screen up to resumed. Time moves only through play, which advances
 * the main looper clock, so playback progress and timers fire in test time. The listener proxy
 * appends callback names to events and the image loader appends URLs to images. Tests assert on
 * those lists and on the tracker requests the server records.
 */
package com.calrizo;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calrizo.ad.activity.CalrizoAdDetailActivity;
import com.calrizo.ad.activity.CalrizoFullScreenVodActivity;
import com.calrizo.ad.activity.CalrizoLandscapeFullScreenVodActivity;
import com.calrizo.ad.activity.CalrizoRewardVodActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adm.AdmNativeRewardAd;
import manager.RewardAdManager;
import reward.RewardAd;
import sdk.TianmuSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo;

@RunWith(RobolectricTestRunner.class)
public class RewardVodTest {

    /**
     * Names of listener methods in call order. The list is never cleared, so a second start in one
     * test appends to the first run's entries.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * URLs the SDK hands to the image loader installed in setUp.
     */
    private final List<String> images = new ArrayList<>();
    private TestServer server;
    /**
     * Replaced on each start, so pause and resume act on the latest screen.
     */
    private ActivityController<? extends CalrizoRewardVodActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // The image loader only records the URL, so no image is fetched or drawn.
        TianmuSdk.getInstance().init(RuntimeEnvironment.getApplication(), (context, url, view) -> images.add(url));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * T comes from the class named in the launch intent, so the caller's declared type must be
     * that class or one of its supertypes.
     */
    private <T extends CalrizoRewardVodActivity> T start(boolean landscape, boolean fullScreenVod, MediaInfo media) throws Exception {
        JSONObject data = new JSONObject().put("webUrl", server.url("/landing"));
        for (String tracker : new String[]{"exposure", "click", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete",
                "playEnd", "pause", "resume", "mute", "unmute", "close", "error"}) {
            // Each tracker URL keeps the __PLAY_MSEC__ and __DOWN_X__ macros in its query, so a
            // recorded request shows which ones the SDK replaced. For example, a click at x 12
            // arrives as /click?t=__PLAY_MSEC__&x=12.
            data.put(tracker + "Trackers", new JSONArray().put(server.url("/" + tracker + "?t=__PLAY_MSEC__&x=__DOWN_X__")));
        }
        // Every listener call, whatever the method, adds that method's name to events.
        RewardAd.RewardAdListener listener = (RewardAd.RewardAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RewardAd.RewardAdListener.class}, (proxy, method, args) -> events.add(method.getName()));
        RewardAdManager.getInstance().addRewardAd(new RewardAd("key", new AdmNativeRewardAd(data), listener));
        // Robolectric's fake player answers this data source with the given duration and
        // preparation delay, both in milliseconds.
        addMediaInfo(DataSource.toDataSource(server.url("/video.mp4")), media);
        CalrizoRewardVodActivity.start(RuntimeEnvironment.getApplication(), "key", server.url("/video.mp4"), "标题", "描述",
                server.url("/image.png"), landscape, fullScreenVod, 5, false, "广告", "来源");
        // The SDK starts the screen through the application, so the intent is read back from the
        // shadow application and rebuilt with buildActivity; setup runs create, start, resume and
        // visible.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(screen, intent).setup();
        return screen.cast(controller.get());
    }

    private static void play(int seconds) {
        // Runs every main looper task that falls due in the span, including player progress and
        // the SDK's timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private int count(String event) {
        return Collections.frequency(events, event);
    }

    @Test
    public void rewardVideoPlaysToEndDialogAndCloses() throws Exception {
        CalrizoRewardVodActivity activity = start(false, false, new MediaInfo(10000, 0));
        play(1);
        // One second in, only exposure has fired and the cover image URL was requested exactly
        // once.
        assertEquals(List.of("onAdExposure"), events);
        assertEquals(List.of(server.url("/image.png")), images);
        activity.muteButton.performClick();
        assertTrue(activity.videoView.isMute());
        // The mute icon is identified by the drawable resource it was created from.
        assertEquals(R.drawable.calrizo_reward_mute, shadowOf(activity.muteButton.getDrawable()).getCreatedFromResId());
        // The /pause and /resume trackers awaited below are expected after this lifecycle round
        // trip.
        controller.pause().resume();
        // Eleven seconds covers the ten-second video, so completion and then reward follow
        // exposure.
        play(11);
        assertEquals(List.of("onAdExposure", "onVideoCompleted", "onAdReward"), events);
        // Trackers arrive on the server thread in any order, so each prefix is awaited on its own.
        // Some prefixes include ?t= so they match only a request that carries its query.
        for (String tracker : new String[]{"/exposure", "/start", "/firstQuartile", "/midpoint", "/thirdQuartile", "/complete?t=",
                "/playEnd", "/unmute", "/mute?t=", "/pause", "/resume"}) {
            server.awaitRequest(tracker);
        }
        // Closing through the dialog button and then through closeAd directly must still yield a
        // single onAdClose.
        activity.rewardDialog.findViewById(R.id.calrizo_library_tv_end_close).performClick();
        activity.closeAd();
        assertTrue(activity.isFinishing());
        assertEquals(1, count("onAdClose"));
        server.awaitRequest("/close?t=");
        // firstQuartile is reported once, even though playback paused and resumed.
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("/firstQuartile")).count());
    }

    @Test
    public void endDialogClickReportsAndOpensLandingPage() throws Exception {
        CalrizoRewardVodActivity activity = start(false, false, new MediaInfo(3000, 0));
        // Four seconds outlasts the three-second video, so the end dialog is showing.
        play(4);
        View content = activity.rewardDialog.getTouchView();
        // A down event at x 12, y 5 gives the click its coordinate, which the click tracker must
        // carry as x=12.
        content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 5, 0));
        content.performClick();
        assertEquals(1, count("onAdClick"));
        server.awaitRequest("/click?t=__PLAY_MSEC__&x=12");
        Intent landing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CalrizoAdDetailActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals(server.url("/landing"), landing.getStringExtra("webUrl"));
        assertEquals("key", landing.getStringExtra("adKey"));
    }

    @Test
    public void fullScreenSkipClosesTheAd() throws Exception {
        CalrizoFullScreenVodActivity activity = start(false, true, new MediaInfo(60000, 0));
        play(1);
        // The skip button is hidden at one second; by six seconds a click on it finishes the
        // screen.
        assertEquals(View.GONE, activity.skipButton.getVisibility());
        play(5);
        activity.skipButton.performClick();
        assertTrue(activity.isFinishing());
        // Skipping the full-screen form closes at once, with no reward or skip callback.
        assertEquals(List.of("onAdExposure", "onAdClose"), events);
        server.awaitRequest("/close");
    }

    @Test
    public void landscapeScreenWrapsTheVideoWidth() throws Exception {
        CalrizoRewardVodActivity activity = start(true, true, new MediaInfo(10000, 0));
        // With landscape set, the landscape subclass is launched and its video view is sized to
        // content width.
        assertEquals(CalrizoLandscapeFullScreenVodActivity.class, activity.getClass());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, activity.videoView.getLayoutParams().width);
        play(11);
        assertEquals(List.of("onAdExposure", "onVideoCompleted", "onAdReward"), events);
    }

    @Test
    public void skipEndsWithoutRewardAndRewardComesAfterThirtySeconds() throws Exception {
        CalrizoFullScreenVodActivity activity = start(false, false, new MediaInfo(60000, 0));
        // A skip at six seconds of a 60-second video shows the end dialog instead of closing, and
        // forty further seconds bring no reward.
        play(6);
        activity.skipButton.performClick();
        assertTrue(activity.rewardDialog.isShowing());
        play(40);
        assertEquals(List.of("onAdExposure", "onVideoSkip"), events);

        // Second run in the same test, so events still holds the first run and counts are used.
        // Reward fires between 29 and 31 seconds of play without the video ending, and no end
        // dialog exists at that point.
        activity = start(false, false, new MediaInfo(60000, 0));
        play(29);
        assertEquals(0, count("onAdReward"));
        play(2);
        assertEquals(1, count("onAdReward"));
        assertNull(activity.rewardDialog);
    }

    @Test
    public void bufferingTimeoutEndsWithoutReward() throws Exception {
        // A 60-second preparation delay keeps the 10-second video from starting in this window.
        // Between 19 and 21 seconds the screen gives up with the end dialog and no callbacks at
        // all, not even exposure.
        CalrizoRewardVodActivity activity = start(false, false, new MediaInfo(10000, 60000));
        play(19);
        assertFalse(activity.videoEnded);
        play(2);
        assertTrue(activity.rewardDialog.isShowing());
        assertTrue(events.isEmpty());

        activity = start(false, false, new MediaInfo(60000, 0));
        play(1);
        // 701 and 702 are MediaPlayer's buffering start and end codes. Ending the buffering keeps
        // the screen playing past the 21 seconds that ended the first run.
        activity.onVideoInfoChanged(701, 0);
        activity.onVideoInfoChanged(702, 0);
        play(21);
        assertFalse(activity.videoEnded);
    }

    @Test
    public void playerErrorReportsAndCloses() throws Exception {
        MediaInfo media = new MediaInfo(10000, 0);
        // The fake player raises error what 1, extra 0 two seconds into playback.
        media.scheduleErrorAtOffset(2000, 1, 0);
        CalrizoRewardVodActivity activity = start(false, false, media);
        play(3);
        // An error reports onVideoError and finishes the screen directly, without the end dialog.
        assertEquals(List.of("onAdExposure", "onVideoError"), events);
        assertTrue(activity.isFinishing());
        assertNull(activity.rewardDialog);
        server.awaitRequest("/error");
    }
}
