/*
 * Reads two layout facts through the context's resources: a boolean resource flag and the
 * display's shorter side in pixels.
 */
package com.cylemex.haztnialdhikraa;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts for layouts.
 */
public class ScreenUtils {

    // Whether layouts adapt their column count to the width, from the adaptive_layout setting.
    public static boolean isAdaptiveLayout(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_layout);
    }

    // The screen's width in pixels held in portrait: the smaller of its two sides.
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the minimum gives the same result in either orientation: 1080x2400 and 2400x1080
        // both return 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
