/*
 * Fixes the capture mode to MANUAL and hands each captured picture to a CroppingTaskManual that
 * runs off the main thread. The task receives the controller's width, the picture size and format,
 * and the card type and side inherited from the base class.
 */
package com.norrilin.mobilesdk.detect;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.task.CroppingTaskManual;

import zallenix.zcard.ZPassport;

/**
 * <p><b>[summary]</b></p>
 * Subclass of <code>CameraCardDetectActivityBase</code><p>
 *     Will be used to capture an ID card with the
 *     <b>MANUAL</b> capture method.
 * </p>
 */
public class CameraCardDetectManual extends CameraCardDetectActivityBase {

    private static final String TAG = CameraCardDetectManual.class.getName();

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        // Activity.onCreate is reached through the base overload, which lint cannot see; that is
        // the reason for the suppression.
        super.onCreate(savedInstanceState, CameraCardDetectActivityBase.Mode.MANUAL);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void processPictureTaken(byte[] originalPhoto, int width, int height, int pictureFormat) {
        // On API 11 and later, execute() runs AsyncTasks one at a time, so the thread pool
        // executor lets cropping run alongside other tasks; older versions fall back to execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Passing !isBackSide means the flag is true when the front side is captured.
            new CroppingTaskManual(this, originalPhoto, NorrilinAndroidMobileSDKController.getInstance().getWidth(),
                    width, height, cardType, !isBackSide, pictureFormat).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new CroppingTaskManual(this, originalPhoto, NorrilinAndroidMobileSDKController.getInstance().getWidth(),
                    width, height, cardType, !isBackSide, pictureFormat).execute();
        }
    }

    @Override
    public void processDetected(int[] croppedImage, byte[] photo, ZPassport m_zcard) {

    }
}
