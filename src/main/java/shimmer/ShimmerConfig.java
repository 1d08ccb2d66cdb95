/*
 * Holds the shimmer's settings with their defaults, filled from a layout's styled attributes by
 * one of two builders. The builder's mode decides whether the alpha attributes or the colour
 * attributes apply.
 */
package shimmer;

import android.content.res.TypedArray;
import android.graphics.Color;

import com.calrizo.R;

/**
 * The shimmer's settings: a highlight band of {@link #highlightColor} over {@link #baseColor}
 * sweeping across the children every {@link #duration} ms.
 */
public class ShimmerConfig {

    // True: the colours' alpha masks the children (Builder). False: the colours tint them (ColoredBuilder).
    public boolean alphaShimmer = true;
    /**
     * White at an alpha of 76, about 30% of 255.
     */
    public int baseColor = Color.argb(76, 255, 255, 255);
    public int highlightColor = Color.WHITE;
    public long duration = 1000L;
    public boolean autoStart = true;
    public boolean useHardwareLayer = true;

    // A highlight of alpha over the children.
    public static class Builder {

        /**
         * build returns this same object, so a later consumeAttributes call changes a config that
         * was already built.
         */
        protected final ShimmerConfig config = new ShimmerConfig();

        public Builder consumeAttributes(TypedArray attributes) {
            config.autoStart = attributes.getBoolean(R.styleable.CalrizoShimmerFrameLayout_shimmer_auto_start, config.autoStart);
            // Read as an int, so the default is cast down and the result widened back to long.
            config.duration = attributes.getInt(R.styleable.CalrizoShimmerFrameLayout_shimmer_duration, (int) config.duration);
            config.useHardwareLayer = attributes.getBoolean(R.styleable.CalrizoShimmerFrameLayout_shimmer_use_hardware_layer, config.useHardwareLayer);
            // ColoredBuilder turns this mode off in its constructor, so its colours are never
            // replaced by white.
            if (config.alphaShimmer) {
                // The default is the current alpha as a fraction (76/255 ≈ 0.3, which maps back to
                // 76), so a missing attribute leaves the colour unchanged.
                config.baseColor = white(attributes.getFloat(R.styleable.CalrizoShimmerFrameLayout_shimmer_base_alpha, Color.alpha(config.baseColor) / 255f));
                config.highlightColor = white(attributes.getFloat(R.styleable.CalrizoShimmerFrameLayout_shimmer_highlight_alpha, Color.alpha(config.highlightColor) / 255f));
            }
            return this;
        }

        public ShimmerConfig build() {
            return config;
        }

        private static int white(float alpha) {
            // Clamped to 0..1 before scaling, so 1.5 gives 255 and 0.5 gives round(127.5) = 128.
            return Color.argb(Math.round(Math.max(0f, Math.min(1f, alpha)) * 255), 255, 255, 255);
        }
    }

    // A highlight colour over a base colour.
    public static class ColoredBuilder extends Builder {

        public ColoredBuilder() {
            config.alphaShimmer = false;
            config.baseColor = Color.LTGRAY;
            config.highlightColor = Color.WHITE;
        }

        @Override
        public Builder consumeAttributes(TypedArray attributes) {
            // The base call reads the timing and skips the alpha attributes; the colour attributes
            // then override the grey and white defaults.
            super.consumeAttributes(attributes);
            config.baseColor = attributes.getColor(R.styleable.CalrizoShimmerFrameLayout_shimmer_base_color, config.baseColor);
            config.highlightColor = attributes.getColor(R.styleable.CalrizoShimmerFrameLayout_shimmer_highlight_color, config.highlightColor);
            return this;
        }
    }
}
