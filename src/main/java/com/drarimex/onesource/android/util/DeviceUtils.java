/*
 * Decides whether the device counts as a tablet from its screen size class and its display
 * density.
 */
package com.drarimex.onesource.android.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DeviceUtils {
    public static boolean isTablet(Context context) {
        // Needs the extra-large screen size class; every other size class returns false right
        // away.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        if (xlarge) {
            DisplayMetrics metrics = new DisplayMetrics();
            // Context.getDisplay needs API level 30 and a context that is tied to a display.
            context.getDisplay().getRealMetrics(metrics);
            // Only four exact densities count: 160 (default), 213 (TV), 240 (high) and 320 (extra
            // high); an extra-large screen at 480 dpi returns false.
            return metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_TV
                    || metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT;
        }
        return false;
    }
}
