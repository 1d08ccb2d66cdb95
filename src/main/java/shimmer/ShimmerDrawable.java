/*
 * Paints a three-stop gradient band with a Porter-Duff mode and moves it across the bounds on an
 * endlessly repeating 0-to-1 animator. setShimmer builds the paint mode and animator, and
 * updateShader rebuilds the gradient when the config or bounds change. Each animator update
 * invalidates the drawable, and draw then shifts the band by the current fraction. Nothing is
 * drawn without both a config and a positive width.
 */
package shimmer;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;

/**
 * Draws the shimmer's highlight as a gradient band that moves across its bounds on a repeating
 * animation.
 */
public class ShimmerDrawable extends android.graphics.drawable.Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            invalidateSelf();
        }
    };
    private ShimmerConfig config;
    private ValueAnimator animator;

    public void setShimmer(ShimmerConfig config) {
        // Read before the old animator is dropped, so a running shimmer keeps running with the new
        // settings.
        boolean started = isShimmerStarted();
        if (animator != null) {
            animator.cancel();
            // Removing the listener means the dropped animator can no longer invalidate this
            // drawable.
            animator.removeAllUpdateListeners();
            animator = null;
        }
        this.config = config;
        if (config != null) {
            // DST_IN keeps what is already drawn only where the band has alpha; SRC_IN paints the
            // band's colours only where something is already drawn.
            paint.setXfermode(new PorterDuffXfermode(config.alphaShimmer ? PorterDuff.Mode.DST_IN : PorterDuff.Mode.SRC_IN));
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(config.duration);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(updateListener);
            if (started) {
                animator.start();
            }
        }
        updateShader();
        invalidateSelf();
    }

    public void startShimmer() {
        // The isStarted check stops a second call from restarting the animation and jumping the
        // band back.
        if (animator != null && !animator.isStarted()) {
            animator.start();
        }
    }

    public void stopShimmer() {
        if (animator != null && animator.isStarted()) {
            animator.cancel();
        }
    }

    public void maybeStartShimmer() {
        if (config != null && config.autoStart) {
            startShimmer();
        }
    }

    public boolean isShimmerStarted() {
        return animator != null && animator.isStarted();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateShader();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // A null shader means no config or a zero width; whenever a config is set, the animator
        // exists too.
        if (config == null || paint.getShader() == null) {
            return;
        }
        // The band travels from fully left of the bounds to fully right of them.
        float fraction = animator.getAnimatedFraction();
        // With left 0 and width 200, fraction 0 shifts by -200, 0.25 by -100, 0.5 by 0 and 1 by
        // +200.
        matrix.setTranslate(bounds.left + (2 * fraction - 1) * bounds.width(), 0);
        paint.getShader().setLocalMatrix(matrix);
        canvas.drawRect(bounds, paint);
    }

    private void updateShader() {
        int width = getBounds().width();
        if (config == null || width <= 0) {
            paint.setShader(null);
            return;
        }
        // Stops at 30%, 50% and 70% make the band the middle 40% of the width; CLAMP fills the
        // rest with the base colour.
        paint.setShader(new LinearGradient(0, 0, width, 0,
                new int[]{config.baseColor, config.highlightColor, config.baseColor},
                new float[]{0.3f, 0.5f, 0.7f}, Shader.TileMode.CLAMP));
    }

    /**
     * Alpha requests are ignored; the colours come only from the config.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
