/*
 * A FrameLayout that paints a ShimmerDrawable over its children after they are drawn, keeping the
 * drawable's bounds at the full view size on each layout. The config comes from XML attributes or
 * a default builder, and it decides whether the view uses a hardware layer. The shimmer gets a
 * start through maybeStartShimmer on attach and is stopped on detach. drawShimmer lets callers
 * hide the overlay without calling stopShimmer.
 */
package com.calrizo.biz.widget.shimmer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calrizo.R;

import shimmer.ShimmerConfig;
import shimmer.ShimmerDrawable;

public class CalrizoShimmerFrameLayout extends FrameLayout {

    public final Paint paint = new Paint();
    public final ShimmerDrawable shimmer = new ShimmerDrawable();
    /**
     * When false, dispatchDraw still draws the children but skips the shimmer overlay.
     */
    public boolean drawShimmer = true;

    public CalrizoShimmerFrameLayout(Context context) {
        super(context);
        init(context, null);
    }

    public CalrizoShimmerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CalrizoShimmerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CalrizoShimmerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        // FrameLayout starts with willNotDraw set; clearing it lets the view take part in drawing
        // so the overlay can be painted.
        setWillNotDraw(false);
        // The drawable invalidates this view on each animation frame through the callback, which
        // only takes effect because verifyDrawable accepts it.
        shimmer.setCallback(this);

        if (attrs == null) {
            setShimmer(new ShimmerConfig.Builder().build());
            return;
        }

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CalrizoShimmerFrameLayout, 0, 0);
        try {
            // The colored builder is used only when shimmer_colored is present and true; an absent
            // attribute or a false value gives the default builder.
            setShimmer((attributes.hasValue(R.styleable.CalrizoShimmerFrameLayout_shimmer_colored)
                    && attributes.getBoolean(R.styleable.CalrizoShimmerFrameLayout_shimmer_colored, false)
                    ? new ShimmerConfig.ColoredBuilder()
                    : new ShimmerConfig.Builder()).consumeAttributes(attributes).build());
        } finally {
            // TypedArray instances are pooled, so this one is recycled even if building the config
            // throws.
            attributes.recycle();
        }
    }

    public CalrizoShimmerFrameLayout setShimmer(@Nullable ShimmerConfig shimmer) {
        this.shimmer.setShimmer(shimmer);

        // A null config falls into the else branch and removes any layer.
        if (shimmer != null && shimmer.useHardwareLayer) {
            setLayerType(LAYER_TYPE_HARDWARE, paint);
        } else {
            setLayerType(LAYER_TYPE_NONE, null);
        }

        return this;
    }

    public void startShimmer() {
        shimmer.startShimmer();
    }

    public void stopShimmer() {
        shimmer.stopShimmer();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (drawShimmer) {
            shimmer.draw(canvas);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        shimmer.maybeStartShimmer();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopShimmer();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Bounds cover the whole view in local coordinates, so a 300 by 120 view gets (0, 0, 300,
        // 120).
        shimmer.setBounds(0, 0, getWidth(), getHeight());
    }

    @Override
    public boolean verifyDrawable(@NonNull Drawable who) {
        return super.verifyDrawable(who) || (who == shimmer);
    }
}
