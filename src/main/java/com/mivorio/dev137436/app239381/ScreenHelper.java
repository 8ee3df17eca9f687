package com.mivorio.dev137436.app239381;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The screen's size in pixels, recorded when a screen is created; ImageLoader fits backgrounds to
 * it.
 */
final class ScreenHelper {

    static int width;
    static int height;

    private ScreenHelper() {
    }

    static void init(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
    }
}
