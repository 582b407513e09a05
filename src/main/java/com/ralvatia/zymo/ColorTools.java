/*
 * Static colour arithmetic on packed ARGB ints, working on each channel separately.
 */
package com.ralvatia.zymo;

import android.graphics.Color;

public class ColorTools {

    /**
     * Each RGB channel is reduced and clamped at 0, and alpha is kept. For example, 0xFF803020
     * darkened by 64 gives channels 64, 0, 0.
     */
    public static int darkenColor(int color, int darkenAmount) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int alpha = Color.alpha(color);

        r = Math.max(r - darkenAmount, 0);
        g = Math.max(g - darkenAmount, 0);
        b = Math.max(b - darkenAmount, 0);

        return Color.argb(alpha, r, g, b);
    }

    public static int lightenColor(int color, int lightenAmount){
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int alpha = Color.alpha(color);

        // Each channel is capped at 255, so a lightened colour never overflows into the next
        // channel.
        r = Math.min(r + lightenAmount, 255);
        g = Math.min(g + lightenAmount, 255);
        b = Math.min(b + lightenAmount, 255);

        return Color.argb(alpha, r, g, b);
    }

    public static int desaturate(int color, float factor) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int alpha = Color.alpha(color);

        // Moves each channel toward the integer mean by factor, truncating the result. For r=200,
        // g=100, b=0 the mean is 100, so factor 0.5 gives r=150, g=100, b=50.
        int mean = (r + g + b) / 3;
        r += (mean - r) * factor;
        g += (mean - g) * factor;
        b += (mean - b) * factor;

        return Color.argb(alpha, r, g, b);
    }

    /**
     * Linear blend: pct 0 returns fromColor and pct 1 returns toColor. Alpha is always forced to
     * 255.
     */
    public static int fadeColor(int fromColor, int toColor, float pct){
        int r = Color.red(fromColor);
        int g = Color.green(fromColor);
        int b = Color.blue(fromColor);

        r += (Color.red(toColor) - r) * pct;
        g += (Color.green(toColor) - g) * pct;
        b += (Color.blue(toColor) - b) * pct;

        return Color.argb(255, r, g, b);
    }
}
