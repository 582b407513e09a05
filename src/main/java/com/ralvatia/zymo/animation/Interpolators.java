package com.ralvatia.zymo.animation;

public class Interpolators {
    /**
     * Cubic smoothstep f(x) = 3x^2 - 2x^3, capped at 1.
     */
    public static float smoothstep(float x) {
        // Example: x = 0.5 gives 0.25 * 2 = 0.5. The cap only takes effect for x below -0.5.
        return Math.min(x * x * (3 - 2 * x), 1);
    }
}
