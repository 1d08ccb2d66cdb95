/*
 * Adds a delayed skip button to the reward video screen. Once the video is prepared, the button
 * appears at once for a non-positive skipTime, or after a one-shot delay otherwise; the video end
 * hides it and stops the timer. A click closes the ad in full-screen mode and skips the video
 * otherwise.
 */
package com.calrizo.ad.activity;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.calrizo.R;

import listener.SkipClickListener;

public class CalrizoFullScreenVodActivity extends CalrizoRewardVodActivity {

    public Handler delayHandler = new Handler(Looper.getMainLooper());
    public ImageView skipButton;
    /**
     * Ensures only one delayed show is posted, even if the video is prepared again.
     */
    public boolean skipScheduled = false;

    @Override
    public void onDestroy() {
        cancelSkipTimer();
        super.onDestroy();
    }

    private void cancelSkipTimer() {
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
            // Nulling the handler makes scheduleSkip post nothing after teardown or the video end.
            delayHandler = null;
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        skipButton = findViewById(R.id.calrizo_library_iv_skip);
        skipButton.setOnClickListener(new SkipClickListener() {
            @Override
            public void onViewClick(View view) {
                if (fullScreenVod) {
                    CalrizoFullScreenVodActivity.this.closeAd();
                } else {
                    CalrizoFullScreenVodActivity.this.skipVideo();
                }
            }
        });
    }

    @Override
    public void onVideoPrepared(long duration) {
        super.onVideoPrepared(duration);
        scheduleSkip();
    }

    private void scheduleSkip() {
        if (skipTime <= 0) {
            setSkipVisibility(View.VISIBLE);
            return;
        }
        if (!videoEnded && !skipScheduled && delayHandler != null) {
            skipScheduled = true;
            // The delay is skipTime times 1000 ms with a 1000 ms floor, so skipTime 3 waits 3000
            // ms.
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setSkipVisibility(View.VISIBLE);
                }
            }, Math.max(skipTime * 1000, 1000));
        }
    }

    @Override
    public synchronized void handleVideoEnd(boolean notify) {
        // Hiding the button and cancelling the timer before the parent handles the end keeps a
        // pending show from bringing the button back.
        setSkipVisibility(View.GONE);
        cancelSkipTimer();
        super.handleVideoEnd(notify);
    }

    private void setSkipVisibility(int visibility) {
        if (skipButton != null) {
            skipButton.setVisibility(visibility);
        }
    }
}
