/*
 * Helpers for starting the image loader, turning "rgb(r, g, b)" text into Android color ints,
 * optionally darkened, and checking the shape of an e-mail address.
 */
package com.drarimex.onesource.android.util;

import android.content.Context;
import android.graphics.Color;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class AppUtils {
    /**
     * Makes memory and disk caching the default for every image the shared ImageLoader displays;
     * ImageLoader must be initialised once like this before it loads anything.
     */
    public static void initImageLoader(Context context) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);

        DisplayImageOptions defaultOptions = builder.build();

        ImageLoaderConfiguration.Builder configuration = new ImageLoaderConfiguration.Builder(context);
        configuration.defaultDisplayImageOptions(defaultOptions);

        ImageLoaderConfiguration config = configuration.build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * Returns Color.BLUE when the text does not match; parse errors are not caught here.
     */
    public static int parseDarkenedColor(String s) {
        int color = Color.BLUE;

        // Accepts spaces inside the brackets and after each comma, but not before a comma, and
        // needs the exact lowercase "rgb" prefix.
        Pattern pattern = Pattern.compile("rgb *\\( *([0-9]+), *([0-9]+), *([0-9]+) *\\)");
        Matcher matcher = pattern.matcher(s);
        if (matcher.matches()) {
            // Each channel is darkened by 40 before packing, so "rgb(100, 20, 255)" becomes opaque
            // (60, 0, 215).
            int r = darkenChannel(Integer.valueOf(matcher.group(1)));
            int g = darkenChannel(Integer.valueOf(matcher.group(2)));
            int b = darkenChannel(Integer.valueOf(matcher.group(3)));
            color = Color.argb(255, r, g, b);
        }

        return color;
    }

    public static boolean isValidEmail(String email) {
        return email.trim().matches("[a-zA-Z0-9._-]+@[a-z0-9.-]+\\.+[a-z0-9]+");
    }

    /**
     * Same pattern without darkening; text that does not match, and any exception, which is only
     * logged, both give Color.BLUE.
     */
    public static int parseColor(String rgb) {
        int color = Color.BLUE;
        try {
            Pattern pattern = Pattern.compile("rgb *\\( *([0-9]+), *([0-9]+), *([0-9]+) *\\)");
            Matcher matcher = pattern.matcher(rgb);
            if (matcher.matches()) {
                int r = Integer.valueOf(matcher.group(1));
                int g = Integer.valueOf(matcher.group(2));
                int b = Integer.valueOf(matcher.group(3));
                color = Color.argb(255, r, g, b);
            }
        } catch (Exception e) {
            Timber.d(e.getMessage());
        }

        return color;
    }

    /**
     * Subtracts 40 and clamps at 0, so 30 becomes 0 and 200 becomes 160.
     */
    public static int darkenChannel(int channel) {
        channel -= 40;
        if (channel < 0)
            channel = 0;
        return channel;
    }
}
