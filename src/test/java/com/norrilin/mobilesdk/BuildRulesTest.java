/*
 * Robolectric tests of two conversions. One sends colour blocks through NV21 bytes and back with
 * ImageProcessing.convertNV21BytesToBMP. The other parses driver's licence JSON, where null text
 * must become "" and embedded JPEG byte arrays must decode into bitmaps.
 */
package com.norrilin.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.norrilin.mobilesdk.detect.ImageProcessing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import zallenix.zcard.Converter;

@RunWith(RobolectricTestRunner.class)
public class BuildRulesTest {

    @Test
    public void colourBlocksSurviveTheTripThroughNv21() {
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.rgb(200, 120, 40)};
        // Six blocks, each 12 pixels wide, give a 72×8 image. Pixel i belongs to block (i % 72) /
        // 12; for example i = 85 is column 13, which is block 1, GREEN.
        int width = 12 * colours.length, height = 8;
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = colours[(i % width) / 12];
        }
        Bitmap back = ImageProcessing.convertNV21BytesToBMP(Converter.toNV21(argb, width, height), width, height);
        for (int block = 0; block < colours.length; block++) {
            // NV21 shares one chroma pair per 2×2 pixels. Because each block starts on an even
            // column, the sample at x = block·12+5, y = 3 lies in a block's interior and never
            // mixes chroma from two colours.
            int got = back.getPixel(block * 12 + 5, 3);
            int want = colours[block];
            // A difference of up to 3 per channel allows for rounding in the YUV round trip.
            assertTrue("block " + block, Math.abs(Color.red(got) - Color.red(want)) <= 3
                    && Math.abs(Color.green(got) - Color.green(want)) <= 3
                    && Math.abs(Color.blue(got) - Color.blue(want)) <= 3);
        }
    }

    @Test
    public void licenceJsonReadsNullTextAsEmptyAndDecodesItsImages() {
        Bitmap face = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        face.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Arrays.toString gives a JSON-compatible array of signed byte values, which is how the
        // image fields are written in the JSON.
        String bytes = Arrays.toString(jpeg.toByteArray());

        DriversLicenseCard card = DriversLicenseCard.licenseCardWithJson(
                "{\"NameFirst\":null,\"City\":\"SPRINGFIELD\",\"FaceImage\":" + bytes + ",\"ReformattedImage\":" + bytes + "}", 0);

        // The null NameFirst must come back as "" and not as null.
        assertEquals("", card.getNameFirst());
        assertEquals("SPRINGFIELD", card.getCity());
        assertNotNull(card.getFaceImage());
        // The reformatted image must decode back at the 20×30 size of the source picture.
        assertEquals(20, card.getReformatImage().getWidth());
        assertEquals(30, card.getReformatImage().getHeight());
    }
}
