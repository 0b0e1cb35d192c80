/*
 * Static helpers for the SDK: debug logging, a connectivity check, a test for a front camera at
 * the FULL hardware level, and three drawables held in static fields. The controller stores these
 * drawables through the setters, and the camera screens read them back through the getters.
 */
package com.norrilin.mobilesdk.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Logging, network and camera checks, and the drawables that the controller hands to the camera
 * screens.
 */
public class Utils {

    /**
     * The three drawables are null until their setters are called. Being static, one value is
     * shared across all callers for the life of the process.
     */
    private static Drawable drawableFlashlightOn;
    private static Drawable drawableFlashlightOff;
    private static Drawable drawablePDF417;

    public static void appendLog(String tag, String text) {
        // String.valueOf turns a null text into "null", because Log.d does not accept a null
        // message.
        Log.d(tag, String.valueOf(text));
    }

    public static boolean isNetworkAvailable(Context context) {
        // A null context answers false without looking up any system service.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both lead to false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when a front camera reports the FULL hardware level.
     */
    public static boolean supportFrontCamera2(Activity activity) {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Each camera is checked in turn, and the first front-facing one that reports exactly
            // FULL returns true at once.
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // A camera that reports no facing value is skipped, as is any camera that does not
                // face the front.
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }
                Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (level != null && level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception, for example a CameraAccessException, is logged and the method falls
            // through to false.
            appendLog("Utils", e.getMessage());
        }
        return false;
    }

    public static Drawable getDrawableFlashlightOn() {
        return drawableFlashlightOn;
    }

    public static void setDrawableFlashlightOn(Drawable drawable) {
        drawableFlashlightOn = drawable;
    }

    public static Drawable getDrawableFlashlightOff() {
        return drawableFlashlightOff;
    }

    public static void setDrawableFlashlightOff(Drawable drawable) {
        drawableFlashlightOff = drawable;
    }

    public static Drawable getDrawablePDF417() {
        return drawablePDF417;
    }

    public static void setDrawablePDF417(Drawable drawable) {
        drawablePDF417 = drawable;
    }
}
