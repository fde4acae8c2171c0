/*
 * Picks one of four fixed portrait and landscape interstitial sizes by the smallest squared
 * distance to the given size.
 */
package com.bravotra.android.core.utils;

import android.graphics.Point;

public class SizeUtils {

    private static final Point[] SUPPORTED = {
            new Point(320, 480), new Point(480, 320), new Point(768, 1024), new Point(1024, 768)
    };

    /**
     * The supported interstitial size nearest to the given one. With fitInside, sizes larger than
     * the given one are passed over while any other fits.
     */
    public static Point getNearestSupported(Point size, boolean fitInside) {
        Point best = null;
        // With fitInside, 360×640 has only 320×480 fitting in the first pass, so that is picked.
        // For 300×300 nothing fits, and the second pass sees 320×480 and 480×320 tied at 32800;
        // the strict < keeps the earlier one.
        for (int pass = 0; pass < 2 && best == null; pass++) {
            long bestDist = Long.MAX_VALUE;
            for (Point p : SUPPORTED) {
                if (pass == 0 && fitInside && (p.x > size.x || p.y > size.y)) {
                    continue;
                }
                long dx = p.x - size.x;
                long dy = p.y - size.y;
                long dist = dx * dx + dy * dy;
                if (dist < bestDist) {
                    bestDist = dist;
                    best = p;
                }
            }
        }
        // A copy is returned so that callers cannot change the shared table entries.
        return new Point(best);
    }
}
