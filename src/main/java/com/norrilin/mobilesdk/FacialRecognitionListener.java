package com.norrilin.mobilesdk;

import android.graphics.Bitmap;

/**
 * Callbacks for facial recognition
 */
public interface FacialRecognitionListener {
    /**
     * Facial recognition completed
     * @param faceImage the captured face image
     */
    void onFacialRecognitionCompleted(Bitmap faceImage);

    /**
     * Canceled event
     */
    void onFacialRecognitionCanceled();

    /**
     * Timed out event
     * @param faceImage the face image
     */
    void onFacialRecognitionTimedOut(Bitmap faceImage);
}
