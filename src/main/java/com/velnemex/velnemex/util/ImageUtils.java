/*
 * Resizes a bitmap so its longer side becomes 2000 pixels while keeping the aspect ratio.
 */
package com.velnemex.velnemex.util;

import android.graphics.Bitmap;

public class ImageUtils {

    public static Bitmap scaleBitmap(Bitmap original) {
        int width = original.getWidth();
        int height = original.getHeight();
        int maxSize = 2000;
        int newHeight;
        int newWidth;

        // Scale the longest side to maxSize, keeping the aspect ratio
        if (width > height) {
            newWidth = maxSize;
            // Integer division: 4000x3000 gives 2000x1500; a square 500x500 takes the else branch
            // and grows to 2000x2000.
            newHeight = (height * maxSize) / width;
        } else {
            newHeight = maxSize;
            newWidth = (width * maxSize) / height;
        }

        return Bitmap.createScaledBitmap(original, newWidth, newHeight, false);
    }

}
