/*
 * Runs the hotspot check on a stored raw frame of the given width and height off the UI thread. It
 * then hands the true/false result to the preview's processFrameForHotspot on the UI thread.
 */
package com.norrilin.mobilesdk.detect;

import android.app.Activity;
import android.os.AsyncTask;

class DetectHotSpotC1Task extends AsyncTask<Void, Void, Void> {
    Activity activity;
    CameraPreviewBase preview;

    private byte[] frameData;
    private int frameWidth;
    private int frameHeight;

    protected Void detectHotspot(Void... params) {
        final boolean hasHotspot = ImageProcessing.hasHotspot(frameData, frameWidth, frameHeight);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                preview.processFrameForHotspot(hasHotspot);
            }
        });
        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return detectHotspot(params);
    }
}
