/*
 * Sets a drawable resource as an ImageView's bitmap, sampled down towards the screen's size.
 */
package com.mivorio.dev137436.app239381;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Loads a screen's background image, scaled down to the screen once its size is known.
 */
final class ImageLoader {

    private ImageLoader() {
    }

    static void loadBackground(ImageView view, Resources resources, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without decoding the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        options.inSampleSize = 1;
        // Doubles the sample size while the next halving still covers the screen in both
        // dimensions: a 1920x1080 image on a 480x270 screen gives 4. A width of 0 or less leaves
        // it at 1.
        while (ScreenHelper.width > 0 && options.outWidth / (options.inSampleSize * 2) >= ScreenHelper.width
                && options.outHeight / (options.inSampleSize * 2) >= ScreenHelper.height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        view.setImageBitmap(BitmapFactory.decodeResource(resources, resId, options));
    }
}
