/*
 * Converts the display's pixel size to dp by dividing by the density.
 */
package com.bravotra.android.core.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class LayoutUtils {

    /**
     * The screen size in dp, the unit ad sizes are given in.
     */
    public static Point getScreenSize(Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // For example, 1080×1920 px at density 3.0 gives 360×640 dp; rounding keeps fractional
        // densities close.
        return new Point(Math.round(metrics.widthPixels / metrics.density), Math.round(metrics.heightPixels / metrics.density));
    }
}
