package com.android.zcardcapture;

import android.graphics.Bitmap;

/**
 * Shared constants and the last cropped image.
 */
public class Constants {
    /**
     * Holds the most recent cropped image. It is a static field, so it is shared across the whole
     * process and keeps the bitmap alive until it is reassigned.
     */
    public static Bitmap imageCropBitmap = null;
    public final static String CROPPEDIMAGE = "CropImage";
}
