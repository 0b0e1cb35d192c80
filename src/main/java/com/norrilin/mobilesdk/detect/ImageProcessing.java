package com.norrilin.mobilesdk.detect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.Image;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.CardType;

import java.nio.ByteBuffer;

/**
 * Picture conversions shared by the capture screens and the cropping tasks.
 */
public class ImageProcessing {

    /**
     * Luma from which a pixel counts as saturated glare.
     */
    private static final int HOTSPOT_LUMA = 250;
    /**
     * Share of saturated pixels, in thousandths of the frame, from which the frame has a hotspot.
     */
    private static final int HOTSPOT_PER_MILLE = 5;

    /**
     * NV21 bytes of the given size to an ARGB bitmap. With width and height 0 the bytes are a
     * compressed picture (JPEG) and are decoded as such.
     */
    public static Bitmap convertNV21BytesToBMP(byte[] data, int width, int height) {
        if (width == 0 && height == 0) {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        // data must hold width*height luma bytes followed by half-height rows of interleaved V and
        // U. That is 1.5 bytes per pixel for even sizes.
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            // Each chroma row serves two luma rows, so rows 4 and 5 both read chroma row 2.
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = data[y * width + x] & 0xff;
                // Rounding x down to even lets each 2x2 block share one pair: x = 5 reads the pair
                // at 4. NV21 stores V before U.
                int uvIndex = uvRow + (x & ~1);
                int v = (data[uvIndex] & 0xff) - 128;
                int u = (data[uvIndex + 1] & 0xff) - 128;
                // Full-range YUV to RGB with BT.601 weights. Clamping is needed because luma 250
                // with v = +20 gives r = 278, which becomes 255.
                int r = clamp(Math.round(luma + 1.402f * v));
                int g = clamp(Math.round(luma - 0.344136f * u - 0.714136f * v));
                int b = clamp(Math.round(luma + 1.772f * u));
                argb[y * width + x] = Color.argb(255, r, g, b);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap nv21toBitmap(byte[] data, Context context, int width, int height) {
        return convertNV21BytesToBMP(data, width, height);
    }

    /**
     * Copies a YUV_420_888 image into one NV21 buffer: the Y plane, then V and U interleaved.
     */
    public static byte[] convertYUV420ToNV21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Full-size Y plus quarter-size V and U: 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        // In YUV_420_888, plane 0 is Y, 1 is U and 2 is V. V goes first at width*height and U one
        // byte after, with step 2 interleaving them as NV21 wants.
        copyPlane(planes[0], width, height, nv21, 0, 1);
        copyPlane(planes[2], width / 2, height / 2, nv21, width * height, 2);
        copyPlane(planes[1], width / 2, height / 2, nv21, width * height + 1, 2);
        return nv21;
    }

    private static void copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int step) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        int position = offset;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Absolute reads through rowStride and pixelStride skip row padding and the
                // stride-2 layout of interleaved chroma planes, and leave the buffer position
                // unchanged.
                out[position] = buffer.get(row * rowStride + col * pixelStride);
                position += step;
            }
        }
    }

    public static Bitmap rotateBitmap(Bitmap source, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Sets the bitmap's density to the DPI that the web service expects for the card type and the
     * controller's capture width, the same values the upload writes into the JPEG header.
     */
    public static Bitmap setDpi(Bitmap bitmap, int cardType) {
        // The DPI depends on the controller singleton's current capture width.
        int width = NorrilinAndroidMobileSDKController.getInstance().getWidth();
        int dpi = 300;
        // Only these three pairs change the 300 default; a medical card at width 1250 stays at
        // 300.
        if (cardType == CardType.DRIVERS_LICENSE && width == 1250) {
            dpi = 370;
        } else if (cardType == CardType.DRIVERS_LICENSE && width == 2024) {
            dpi = 600;
        } else if (cardType == CardType.MEDICAL_INSURANCE && width == 1500) {
            dpi = 444;
        }
        // Only the density metadata changes; the same bitmap, with the same pixels, is returned.
        bitmap.setDensity(dpi);
        return bitmap;
    }

    public static void freeMemory() {
        // System.gc only requests a collection.
        System.gc();
    }

    /**
     * Glare check on the part of a view's bitmap that the screen shows.
     */
    public static boolean hasHotspot(Bitmap bitmap, int width, int height, int screenWidth, int screenHeight) {
        // A screen size of 0 or less means the bitmap's own size. Pixels are taken from the
        // top-left corner.
        int w = Math.min(width, screenWidth > 0 ? screenWidth : width);
        int h = Math.min(height, screenHeight > 0 ? screenHeight : height);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int saturated = 0;
        for (int pixel : pixels) {
            // Integer BT.601 weights summing to 1000, so pure white gives 255.
            int luma = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
            if (luma >= HOTSPOT_LUMA) {
                saturated++;
            }
        }
        // The long product keeps large frames from overflowing int. A 1000x1000 frame has a
        // hotspot from 5000 saturated pixels. An empty area gives 0 >= 0, so true.
        return saturated * 1000L >= (long) HOTSPOT_PER_MILLE * pixels.length;
    }

    /**
     * Glare check on the luma plane of an NV21 frame.
     */
    public static boolean hasHotspot(byte[] nv21, int width, int height) {
        int saturated = 0;
        for (int i = 0; i < width * height; i++) {
            // Only the first width*height bytes, the luma plane, are read; chroma is ignored.
            if ((nv21[i] & 0xff) >= HOTSPOT_LUMA) {
                saturated++;
            }
        }
        // Same per-mille rule as above; a zero-size frame also reports a hotspot.
        return saturated * 1000L >= (long) HOTSPOT_PER_MILLE * width * height;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
