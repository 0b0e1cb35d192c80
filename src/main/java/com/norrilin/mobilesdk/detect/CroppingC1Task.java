/*
 * Detects and crops a document in one NV21 camera frame off the UI thread, then reports the result
 * to a camera preview on the UI thread. A passport document type is detected with zpassport and
 * any other type with zcard. updateImages is always posted, even when nothing was detected, so the
 * preview's cropping flag is cleared either way.
 */
package com.norrilin.mobilesdk.detect;

import android.app.Activity;
import android.os.AsyncTask;

import com.norrilin.mobilesdk.CardType;

import zallenix.zcard.zcardany;
import zallenix.zcard.zpassportany;


class CroppingC1Task extends AsyncTask<Void, Void, Void> {

    private byte[] nv21Data;

    private byte[] originalImage;
    private byte[] croppedImage;
    private Activity activity;
    CameraPreviewBase cameraPreview;
    private int width;
    private int height;
    private zcardany zcard;
    private zpassportany zpassport;
    private int docType;
    private int cardType;

    private int cropWidth;
    private int cropHeight;


    @Override
    protected Void doInBackground(Void... voids) {
        return detectAndCrop(voids);
    }

    protected Void detectAndCrop(Void... voids) {
        int detectionResult = 0;
        if (docType == CardType.PASSPORT) {
            detectionResult = zpassport.detectBufferNV21(nv21Data, width, height, cardType);
        } else {
            detectionResult = zcard.detectBufferNV21(nv21Data, width, height);
        }

        // Only a result of 1 fills the crop fields. Otherwise croppedImage and originalImage stay
        // null, and updateImages, which needs both, leaves the photo size unchanged.
        if (detectionResult == 1) {

            if (docType == CardType.PASSPORT) {
                originalImage = nv21Data;
                croppedImage = zpassport.getCropNV21();
                cropWidth = zpassport.getCropWidth();
                cropHeight = zpassport.getCropHeight();
            } else {
                originalImage = nv21Data;
                croppedImage = zcard.getCropNV21(cardType);
                cropWidth = zcard.getCropWidth();
                cropHeight = zcard.getCropHeight();
            }

        }

        // updateImages changes preview state, so it runs on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cameraPreview.updateImages(croppedImage, originalImage, cropWidth, cropHeight);
            }
        });

        return null;
    }


}
