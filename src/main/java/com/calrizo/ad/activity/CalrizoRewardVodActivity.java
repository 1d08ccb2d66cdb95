/*
 * Plays a rewarded video ad full screen and reports its events to the ad's callbacks and, when
 * present, to its video trackers. start passes everything as intent extras; onCreate reads them,
 * builds the views and starts the player. Player callbacks then drive the spinner, a buffering
 * timeout, the countdown and a reward timer. Completion, the countdown reaching zero, the
 * buffering timeout and a skip all lead to handleVideoEnd, which releases the player and shows a
 * non-cancelable end dialog whose close button finishes the activity. The flags closed, rewarded,
 * adExposed and videoEnded each keep their matching callback or step to a single run.
 */
package com.calrizo.ad.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import dialog.RewardEndDialog;

import video.TianmuVideoView;

import com.calrizo.R;

import image.ImageLoader;

import reward.RewardAd;

import adm.AdmNativeRewardAd;

import listener.ViewClickListener;

import manager.RewardAdManager;

import sdk.TianmuSdk;

public class CalrizoRewardVodActivity extends FragmentActivity implements TianmuVideoView.CalrizoVideoListener {

    public AdmNativeRewardAd rewardAd;
    public RewardAd ad;

    public RewardEndDialog rewardDialog;

    public boolean closed;

    public boolean mute;
    /**
     * Set only by grantReward. It also decides whether showSkipConfirm asks for confirmation or
     * skips straight away.
     */
    public boolean rewarded;
    /**
     * Keeps onAdExposure to one call even if onVideoPrepared fires more than once, while the
     * tracker calls in that method are not guarded.
     */
    public boolean adExposed;

    public TianmuVideoView videoView;
    public View progressBar;
    public ImageView muteButton;
    public TextView countDownText;
    public RelativeLayout parentLayout;
    public RelativeLayout adContentLayout;
    public TextView adTargetText;
    public TextView adSourceText;

    /**
     * Both handlers post to the main looper, so timeout and reward runnables run on the UI thread
     * alongside the view code. onDestroy nulls both, after which the scheduling methods do
     * nothing.
     */
    public Handler timeoutHandler = new Handler(Looper.getMainLooper());
    public Handler rewardHandler = new Handler(Looper.getMainLooper());

    public String videoUrl;
    public String title;
    public String desc;
    public String imageUrl;
    public int skipTime;
    public boolean fullScreenVod;
    public boolean videoEnded;

    public AlertDialog skipDialog;

    public String adTarget;
    public String adSource;

    /**
     * Last position from onVideoPosition, in milliseconds, since updateProgress divides by 1000
     * for seconds. The close, mute and complete trackers report this value.
     */
    public int currentPosition;

    /**
     * Returns false in this class. updateVideoLayout uses it to pick which axis the video fills.
     */
    public boolean isLandscape() {
        return false;
    }

    /**
     * Only adKey travels in the intent; readIntentExtras turns it back into the ad through
     * RewardAdManager. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the screen. The
     * landscape choice is expressed by the target class, not by an extra.
     */
    public static void start(Context context, String adKey, String videoUrl, String title, String desc, String imageUrl, boolean isLandscape, boolean fullScreenVod, int skipTime, boolean mute, String adTarget, String adSource) {
        Intent videoIntent = new Intent(context, isLandscape ? CalrizoLandscapeFullScreenVodActivity.class : CalrizoFullScreenVodActivity.class);
        videoIntent.putExtra("AD_KEY", adKey);
        videoIntent.putExtra("VIDEO_URL", videoUrl);
        videoIntent.putExtra("TITLE", title);
        videoIntent.putExtra("DESC", desc);
        videoIntent.putExtra("IMAGE_URL", imageUrl);
        videoIntent.putExtra("SKIP_TIME", skipTime);
        videoIntent.putExtra("IS_FULL_SCREEN_VOD", fullScreenVod);
        videoIntent.putExtra("IS_MUTE", mute);
        videoIntent.putExtra("AD_TARGET", adTarget);
        videoIntent.putExtra("AD_SOURCE", adSource);
        videoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(videoIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView. Any exception here is only printed,
        // so the activity still opens with a title bar.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(R.layout.calrizo_activity_reward_vod);
        // Order matters: initViews reads the fields that readIntentExtras fills, and bindListeners
        // needs the views that initViews finds.
        readIntentExtras();
        initViews();
        bindListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.resume();
        }
    }

    @Override
    public void onDestroy() {
        dismissDialog();
        dismissSkipDialog();
        // Passing true nulls timeoutHandler, so any later scheduleTimeout or cancelTimeout call
        // does nothing after destruction.
        cancelTimeout(true);
        if (parentLayout != null) {
            // Removing all views detaches the player from the layout before it is released below.
            parentLayout.removeAllViews();
        }
        if (videoView != null) {
            videoView.release();
            videoView = null;
        }
        if (rewardHandler != null) {
            rewardHandler.removeCallbacksAndMessages(null);
            rewardHandler = null;
        }
        ad = null;
        super.onDestroy();
    }

    @Override
    public void onVideoPosition(int position, int duration) {
        currentPosition = position;
        updateProgress(position, duration);
        if (position > 0 && duration > 0 && rewardAd != null && rewardAd.getVideoTracker() != null) {
            float percent = position / (float) duration;
            if (percent >= 0.75f) {
                rewardAd.getVideoTracker().trackThirdQuartile(rewardAd.getThirdQuartileTrackers(), position);
            } else if (percent >= 0.5f) {
                rewardAd.getVideoTracker().trackMidpoint(rewardAd.getMidpointTrackers(), position);
            } else if (percent >= 0.25f) {
                rewardAd.getVideoTracker().trackFirstQuartile(rewardAd.getFirstQuartileTrackers(), position);
            }
        }
    }

    @Override
    public void onVideoError() {
        if (rewardAd != null && rewardAd.getVideoTracker() != null) {
            rewardAd.getVideoTracker().trackError(rewardAd.getErrorTrackers());
        }
        if (ad != null) {
            ad.onVideoError();
        }
        cancelTimeout(true);
        finish();
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {

    }

    @Override
    public boolean onVideoInfoChanged(int what, int extra) {
        switch (what) {
            // Buffering start shows the spinner and arms the 20-second timeout. Rendering start, a
            // lagging video track and buffering end hide the spinner and disarm it.
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                setProgressBarVisibility(View.VISIBLE);
                scheduleTimeout();
                return true;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                setProgressBarVisibility(View.GONE);
                cancelTimeout(false);
                return true;
        }
        // Other info codes are reported as not handled.
        return false;
    }

    @Override
    public void onVideoPrepared(long duration) {
        cancelTimeout(false);
        scheduleRewardTimer(duration);
        setProgressBarVisibility(View.GONE);
        // The long duration is narrowed to int. The countdown shows only if the player already
        // reports playing.
        updateProgress(0, (int) duration);
        if (videoView != null) {
            videoView.setMute(mute);
        }
        if (adContentLayout != null && rewardAd != null && rewardAd.getVideoTracker() != null) {
            rewardAd.getVideoTracker().trackExposure(adContentLayout, rewardAd);
        }
        if (ad != null && !adExposed) {
            adExposed = true;
            ad.onAdExposure();
        }
        if (rewardAd != null && rewardAd.getVideoTracker() != null) {
            rewardAd.getVideoTracker().trackStart(rewardAd.getStartTrackers());
        }
    }

    @Override
    public void onVideoCompletion(int position) {
        handleVideoEnd(true);
    }

    @Override
    public void onBackPressed() {
        return;
    }

    public void initViews() {
        parentLayout = findViewById(R.id.calrizo_library_rl_parent);
        countDownText = findViewById(R.id.calrizo_library_tv_count_down);
        muteButton = findViewById(R.id.calrizo_library_iv_mute);
        ImageView actionImage = findViewById(R.id.calrizo_library_iv_image);
        TextView actionTitle = findViewById(R.id.calrizo_library_tv_title);
        TextView actionDesc = findViewById(R.id.calrizo_library_tv_desc);
        TextView actionButton = findViewById(R.id.calrizo_library_tv_action);
        progressBar = findViewById(R.id.calrizo_library_progress_bar);
        adContentLayout = findViewById(R.id.calrizo_library_rl_ad_content);
        adTargetText = findViewById(R.id.calrizo_library_tv_ad_target);
        adSourceText = findViewById(R.id.calrizo_library_tv_ad_source);
        actionTitle.setText(title);
        actionDesc.setText(desc);
        // The button label depends on rewardAd, which readIntentExtras has already set.
        actionButton.setText(getActionText());
        adTargetText.setText(adTarget);
        // When adSource is empty, adSourceText keeps whatever visibility the layout gives it.
        if (!TextUtils.isEmpty(adSource)) {
            adSourceText.setText(adSource);
            adSourceText.setVisibility(View.VISIBLE);
        }
        videoView = new TianmuVideoView(this, videoUrl, false, false, true);
        updateVideoLayout();
        // Index 0 puts the video first among parentLayout's children, so it draws beneath the
        // overlays from the layout.
        parentLayout.addView(videoView, 0);
        ImageLoader imageLoader = TianmuSdk.getInstance().getImageLoader();
        if (imageUrl != null && imageLoader != null) {
            imageLoader.loadImage(this, imageUrl, actionImage);
        }
        videoView.start();
        // The spinner and the 20-second timeout stay until onVideoPrepared or a buffering-end info
        // code cancels them.
        setProgressBarVisibility(View.VISIBLE);
        // Besides setting the icon, this sends a mute or unmute tracker event for the player's
        // current state at position 0.
        updateMuteButton();
        scheduleTimeout();
    }

    /**
     * Clears any open end or skip dialog first so only one is shown. The dialog cannot be
     * cancelled by touch or back, so its close listener (closeAd) is the only way out; the other
     * listener reports a click.
     */
    private void showEndDialog() {
        dismissDialog();
        dismissSkipDialog();
        rewardDialog = new RewardEndDialog(CalrizoRewardVodActivity.this, imageUrl, title, desc, getActionText(), rewardAd == null ? null : rewardAd.getAdInfo(), adSource, new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                closeAd();
            }
        }, new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                handleAdClick(view);
            }
        });
        rewardDialog.setCanceledOnTouchOutside(false);
        rewardDialog.setCancelable(false);
        rewardDialog.show();
        if (rewardAd != null) {
            // The touch view comes from the dialog that was just shown, so readyTouch must follow
            // show.
            rewardAd.readyTouch(rewardDialog.getTouchView());
        }
    }

    /**
     * Reached from the end dialog's close listener. The close tracker fires on every call, unlike
     * onAdClose.
     */
    public void closeAd() {
        if (rewardAd != null && rewardAd.getVideoTracker() != null) {
            rewardAd.getVideoTracker().trackClose(rewardAd.getCloseTrackers(), currentPosition);
        }
        // The closed flag limits onAdClose to one call, however many times the ad is closed.
        if (ad != null && !closed) {
            closed = true;
            ad.onAdClose();
        }
        // The dialog is dismissed before finish so its window is not left attached to a finishing
        // activity.
        dismissDialog();
        finish();
    }

    private void dismissDialog() {
        if (rewardDialog != null) {
            rewardDialog.dismiss();
            rewardDialog = null;
        }
    }

    @Override
    public void onVideoResume(int position) {
        if (rewardAd != null && rewardAd.getVideoTracker() != null) {
            rewardAd.getVideoTracker().trackResume(rewardAd.getResumeTrackers());
        }
    }

    @Override
    public void onVideoReplay() {
        if (rewardAd != null && rewardAd.getVideoTracker() != null) {
            rewardAd.getVideoTracker().trackReplay(rewardAd.getReplayTrackers());
        }
    }

    @Override
    public void onVideoPause(int position) {
        if (rewardAd != null && rewardAd.getVideoTracker() != null) {
            rewardAd.getVideoTracker().trackPause(rewardAd.getPauseTrackers());
        }
    }

    /**
     * Before the reward is granted, a Yes/No dialog appears and only Yes skips. Once rewarded, it
     * skips at once. Any exception while building the dialog is only printed.
     */
    public void showSkipConfirm() {
        try {
            if (!rewarded) {
                dismissSkipDialog();
                skipDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog)
                        .setMessage("跳过将无法获得奖励，是否继续?")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                skipVideo();
                            }
                        }).setNegativeButton("否", null)
                        .create();
                skipDialog.show();
            } else {
                skipVideo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setProgressBarVisibility(int visibility) {
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }

    /**
     * The icon follows the player's own mute state, not the mute field, which holds only the value
     * from the intent.
     */
    private void updateMuteButton() {
        if (videoView == null || muteButton == null) {
            return;
        }
        boolean shouldMute = videoView.isMute();
        muteButton.setImageResource(shouldMute ? R.drawable.calrizo_reward_mute : R.drawable.calrizo_reward_voice);
        if (rewardAd != null && rewardAd.getVideoTracker() != null) {
            if (shouldMute) {
                rewardAd.getVideoTracker().trackMute(rewardAd.getMuteTrackers(), currentPosition);
            } else {
                rewardAd.getVideoTracker().trackUnmute(rewardAd.getUnmuteTrackers(), currentPosition);
            }
        }
    }

    private void dismissSkipDialog() {
        if (skipDialog != null) {
            skipDialog.dismiss();
            skipDialog = null;
        }
    }

    /**
     * Missing extras fall back to null strings, skipTime 0 and false flags.
     */
    private void readIntentExtras() {
        Intent videoIntent = getIntent();
        String adKey = videoIntent.getStringExtra("AD_KEY");
        videoUrl = videoIntent.getStringExtra("VIDEO_URL");
        title = videoIntent.getStringExtra("TITLE");
        desc = videoIntent.getStringExtra("DESC");
        imageUrl = videoIntent.getStringExtra("IMAGE_URL");
        skipTime = videoIntent.getIntExtra("SKIP_TIME", 0);
        fullScreenVod = videoIntent.getBooleanExtra("IS_FULL_SCREEN_VOD", false);
        mute = videoIntent.getBooleanExtra("IS_MUTE", false);
        adTarget = videoIntent.getStringExtra("AD_TARGET");
        adSource = videoIntent.getStringExtra("AD_SOURCE");
        // An unknown key gives a null ad. Then no ad callback fires, and rewardAd stays null too.
        ad = RewardAdManager.getInstance().getRewardAd(adKey);
        // rewardAd is set only when the ad holds an AdmNativeRewardAd. Otherwise every
        // tracker call in this class is skipped, while callbacks on ad still fire.
        if (ad != null && ad.getAdmNativeRewardAd() != null) {
            rewardAd = ad.getAdmNativeRewardAd();
        }
    }

    private void bindListeners() {
        videoView.setCalrizoVideoListener(this);
        muteButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                if (videoView != null) {
                    // Flips the player's state directly, leaving the mute field unchanged, then
                    // refreshes the icon and sends the matching tracker.
                    videoView.setMute(!videoView.isMute());
                    updateMuteButton();
                }
            }
        });
        // A tap anywhere on the ad content area counts as an ad click.
        adContentLayout.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                handleAdClick(view);
            }
        });
    }

    // Ends playback without reward if buffering lasts 20 seconds
    private void scheduleTimeout() {
        if (timeoutHandler != null) {
            // Clearing first leaves at most one pending timeout. removeCallbacksAndMessages(null)
            // empties the whole handler, which only ever holds timeout runnables.
            cancelTimeout(false);
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // false means no completion trackers, no onVideoCompleted and no reward from
                    // this path.
                    handleVideoEnd(false);
                }
            }, 20000L);
        }
    }

    //延迟时间为追踪30s、视频时长两者中的较小值
    private void scheduleRewardTimer(long duration) {
        if (rewardHandler != null) {
            rewardHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    grantReward();
                }
            }, Math.min(30000, duration));
        }
    }

    /**
     * Both the reward timer and a notified video end route here. The rewarded flag keeps
     * onAdReward to one call.
     */
    private void grantReward() {
        if (ad != null && !rewarded) {
            rewarded = true;
            ad.onAdReward();
        }
    }

    /**
     * In portrait the video fills the width and wraps its height. In landscape it fills the height
     * and wraps its width.
     */
    private void updateVideoLayout() {
        if (videoView != null) {
            RelativeLayout.LayoutParams layoutParams;
            if (isLandscape()) {
                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Combined with the match/wrap sizes, this centres the video along the wrapped axis.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoView.setLayoutParams(layoutParams);
        }
    }

    /**
     * true is passed only by onDestroy and onVideoError, where no further scheduling should
     * happen. false keeps the handler for later use.
     */
    private void cancelTimeout(boolean release) {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            if (release) {
                timeoutHandler = null;
            }
        }
    }

    public void skipVideo() {
        if (this.ad != null) {
            // onVideoSkip fires before the end handling. The reward is kept only if the reward
            // timer has already run, because handleVideoEnd(false) cancels it.
            this.ad.onVideoSkip();
        }
        handleVideoEnd(false);
    }

    private void updateCountDown(int seconds) {
        if (countDownText != null) {
            // Shows whole seconds followed by the letter s, for example 7s.
            countDownText.setText(seconds + "s");
        }
    }

    private void updateProgress(int currentPosition, int duration) {
        if (videoView != null && videoView.isPlaying()) {
            // Integer division truncates. With duration 15000 and position 14200 the result is 0,
            // so the video is treated as ended, with notify true, up to 999 ms before it actually
            // finishes.
            int countDown = (duration - currentPosition) / 1000;
            updateCountDown(countDown);
            // Counts only while the player reports playing, so paused or buffering positions never
            // end the video.
            if (countDown <= 0) {
                handleVideoEnd(true);
            }
        }
    }

    /**
     * 播放结束
     */
    public synchronized void handleVideoEnd(boolean notify) {
        // Runs its body at most once, guarded by videoEnded. It can be reached from natural
        // completion, the countdown hitting zero, the 20-second buffering timer and a skip.
        // cancelTimeout(false) runs before the guard so a pending buffering timeout cannot fire
        // after the end, while the handler stays usable.
        cancelTimeout(false);
        if (!videoEnded) {
            Log.i("TianmuVideoView", "onVideoEnd----->");
            videoEnded = true;
            // The reward timer stops with the video, so a skip or a timeout grants no reward later.
            if (rewardHandler != null) {
                rewardHandler.removeCallbacksAndMessages(null);
            }
            // notify is true only for natural completion and the countdown reaching zero.
            if (rewardAd != null && rewardAd.getVideoTracker() != null && notify) {
                rewardAd.getVideoTracker().trackComplete(rewardAd.getCompleteTrackers(), currentPosition);
                rewardAd.getVideoTracker().trackPlayEnd(rewardAd.getPlayEndTrackers());
            }
            if (ad != null && notify) {
                ad.onVideoCompleted();
                // A completed view grants the reward at once, even if the 30-second timer has not
                // fired yet.
                grantReward();
            }
            // The player is released before the views are hidden and the end dialog is shown.
            // videoView stays set until onDestroy releases and nulls it.
            releasePlayer();
            hideViews();
            showEndDialog();
        }
    }

    private void releasePlayer() {
        if (videoView != null) {
            videoView.release();
        }
    }

    private void hideViews() {
        // Hides the in-play controls so only the video layer and end dialog remain. If one view
        // throws, the later ones in this block are skipped and the exception is printed.
        try {
            progressBar.setVisibility(View.GONE);
            adContentLayout.setVisibility(View.GONE);
            countDownText.setVisibility(View.GONE);
            muteButton.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleAdClick(View view) {
        // The tracker needs a view and rewardAd, but onAdClick fires whenever ad exists.
        if (view != null && rewardAd != null && rewardAd.getVideoTracker() != null) {
            rewardAd.getVideoTracker().trackClick(view, rewardAd);
        }
        if (ad != null) {
            ad.onAdClick();
        }
    }

    private String getActionText() {
        // Shows the download label when rewardAd carries app download info, and the view-details
        // label otherwise, including when rewardAd is null.
        return rewardAd == null || rewardAd.getAppDownloadInfo() == null ? "查看详情" : "立即下载";
    }
}
