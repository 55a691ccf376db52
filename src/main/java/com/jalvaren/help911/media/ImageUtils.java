/*
 * Writes a Bitmap as JPEG to a stream.
 */
package com.jalvaren.help911.media;

import android.graphics.Bitmap;

import java.io.OutputStream;

public class ImageUtils {

    public static void writeBitmap(final OutputStream os, Bitmap image, boolean recycle, int quality) {
        try {
            image.compress(Bitmap.CompressFormat.JPEG, quality, os);
        } finally {
            if (recycle) {
                image.recycle();
            }
        }
    }

}
