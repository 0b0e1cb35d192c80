/*
 * Grabs the current TextureView frame as a bitmap on a background thread and checks it for a
 * hotspot, scaled against the screen size. It then passes the true/false result to the activity's
 * processHotspotReduction.
 */
package com.norrilin.mobilesdk.detect;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.TextureView;

class DetectHotSpotTask extends AsyncTask<Void, Void, Void> {
    private Camera2CardDetectActivityBase activity;

    private TextureView textureView;
    private int screenWidth;
    private int screenHeight;

    protected Void detectHotspot(Void... params) {
        long start = System.currentTimeMillis();
        Bitmap bmp = textureView.getBitmap();
        // When the view has no frame to give, getBitmap returns null and nothing is checked or
        // reported.
        if (bmp != null) {
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            final boolean hasHotspot = ImageProcessing.hasHotspot(bmp, width, height, screenWidth, screenHeight);
            if (hasHotspot) {
                // Time is logged only for frames where a hotspot was found.
                Log.d("<Hotspot detected>", System.currentTimeMillis() - start + "  milis");
            }
            activity.processHotspotReduction(hasHotspot);
            // The bitmap is recycled only after processHotspotReduction has returned, because that
            // call runs right here on the background thread.
            bmp.recycle();
        }
        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return detectHotspot(params);
    }
}
