/*
 * Wraps a MediaPlayer in a SurfaceView. start() builds a fresh player and prepares it
 * asynchronously, and the view itself receives the player's prepared, completion, error, info and
 * size callbacks and forwards each to one listener. The player and the surface arrive
 * independently, so whichever comes second connects them, and losing the surface only detaches the
 * display. Once the player is prepared, a main-thread ticker reports the position every half
 * second until release() clears the handler. The measured size follows the video's aspect ratio
 * once the player reports one.
 */
package video;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Plays a video URL with Android's MediaPlayer. It prepares at {@link #start()} without waiting for
 * a surface, and shows the picture on its surface once it has one.
 */
public class TianmuVideoView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener {

    public interface CalrizoVideoListener {
        /**
         * Gets MediaPlayer's duration in milliseconds, widened to long.
         */
        void onVideoPrepared(long duration);

        // Called on the main thread while the video plays.
        void onVideoPosition(int position, int duration);

        void onVideoCompletion(int position);

        void onVideoError();

        /**
         * Its result becomes onInfo's return value, telling MediaPlayer whether the info was
         * handled.
         */
        boolean onVideoInfoChanged(int what, int extra);

        void onVideoSizeChanged(int width, int height);

        void onVideoPause(int position);

        void onVideoResume(int position);

        void onVideoReplay();
    }

    /**
     * Milliseconds between position reports.
     */
    private static final long POSITION_INTERVAL = 500L;

    private final String url;
    private final boolean replay;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private SurfaceHolder surfaceHolder;
    private CalrizoVideoListener listener;
    /**
     * True only from onPrepared until release; isPlaying checks it so that nothing counts as
     * playing before preparation finishes.
     */
    private boolean prepared;
    /**
     * Set only by pause(), so resume() acts only after a pause made through this view.
     */
    private boolean paused;
    private boolean mute;
    private int videoWidth;
    private int videoHeight;

    /**
     * Reschedules itself as long as a player exists but reports only while playing, so a paused
     * video keeps the loop running but silent. It stops when player is null or when release()
     * removes it.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (player == null) {
                return;
            }
            if (isPlaying() && listener != null) {
                listener.onVideoPosition(player.getCurrentPosition(), player.getDuration());
            }
            handler.postDelayed(this, POSITION_INTERVAL);
        }
    };

    /**
     * @param replay       plays again from the start at each completion instead of completing
     * @param mute         starts with the volume off
     * @param keepScreenOn keeps the screen on while the view is shown
     */
    public TianmuVideoView(Context context, String url, boolean replay, boolean mute, boolean keepScreenOn) {
        super(context);
        this.url = url;
        this.replay = replay;
        this.mute = mute;
        setKeepScreenOn(keepScreenOn);
        // Surface changes reach this view's SurfaceHolder.Callback methods below.
        getHolder().addCallback(this);
    }

    public void setCalrizoVideoListener(CalrizoVideoListener listener) {
        this.listener = listener;
    }

    public void start() {
        // Drops any earlier player and pending posts first, so calling start() again begins from
        // scratch.
        release();
        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        try {
            mediaPlayer.setDataSource(url);
            // Without a surface yet, surfaceCreated attaches the display later.
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            // Returns at once; onPrepared starts playback when the player is ready.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure here reaches the listener through onError on a later turn of the main
            // loop, the same way as a player error.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
    }

    public void pause() {
        // Does nothing before preparation or when the video is already paused.
        if (isPlaying()) {
            player.pause();
            paused = true;
            if (listener != null) {
                listener.onVideoPause(player.getCurrentPosition());
            }
        }
    }

    public void resume() {
        if (player != null && paused) {
            paused = false;
            player.start();
            if (listener != null) {
                listener.onVideoResume(player.getCurrentPosition());
            }
        }
    }

    public void release() {
        // Removing every callback and message stops the position ticker and any pending error post
        // from start().
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        paused = false;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        if (player != null) {
            // MediaPlayer takes a volume from 0 to 1 per channel. With no player, only the flag is
            // kept and onPrepared applies it.
            float volume = mute ? 0f : 1f;
            player.setVolume(volume, volume);
        }
    }

    public boolean isMute() {
        return mute;
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Applies a mute flag that may have been set before this player existed.
        setMute(mute);
        mediaPlayer.start();
        if (listener != null) {
            listener.onVideoPrepared(mediaPlayer.getDuration());
        }
        // The first report comes right away, and later ones follow every 500 ms.
        handler.post(positionTicker);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With replay on, the listener gets onVideoReplay and never onVideoCompletion.
        if (replay) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            if (listener != null) {
                listener.onVideoReplay();
            }
        } else if (listener != null) {
            listener.onVideoCompletion(mediaPlayer.getCurrentPosition());
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (listener != null) {
            listener.onVideoError();
        }
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Without a listener, the info counts as not handled.
        return listener != null && listener.onVideoInfoChanged(what, extra);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        videoWidth = width;
        videoHeight = height;
        // New video dimensions change the result of onMeasure, so a layout pass is requested.
        requestLayout();
        if (listener != null) {
            listener.onVideoSizeChanged(width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (player != null) {
            // Only the display is detached; the player keeps running and is not released.
            player.setDisplay(null);
        }
    }

    // Keeps the video's aspect ratio within the space it is given.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize uses the video size only when the spec is unspecified. Before the size is
        // known, both video dimensions are 0 and no ratio is applied.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Compares the ratios by cross-multiplying. A 1920x1080 video in 1000x1000 gives
            // 1920000 > 1080000, so the height becomes 1000*1080/1920 = 562 and the width stays; a
            // taller video keeps the height and narrows the width instead.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
