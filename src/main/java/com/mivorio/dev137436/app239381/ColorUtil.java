package com.mivorio.dev137436.app239381;

import android.graphics.Color;

/**
 * Colours given as text.
 */
final class ColorUtil {

    private ColorUtil() {
    }

    /**
     * "#RRGGBB" or "#AARRGGBB"; anything else throws IllegalArgumentException.
     */
    static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
