// Stand-in for the barcode scanner SDK (com.microblink), which no registry serves: only the
// members that this SDK calls, so that the project builds and its barcode screen runs.
package com.microblink.image;

import android.graphics.Bitmap;

/**
 * A camera frame.
 */
public class Image {
    private final Bitmap bitmap;

    public Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap convertToBitmap() {
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
