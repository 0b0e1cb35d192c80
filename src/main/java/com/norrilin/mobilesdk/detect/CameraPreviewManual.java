package com.norrilin.mobilesdk.detect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.View;

import com.norrilin.mobilesdk.util.Utils;
import com.android.zcardcapture.ViewBracketsView;

@SuppressLint("ViewConstructor")
public class CameraPreviewManual extends CameraPreviewBase implements Camera.PictureCallback, SensorEventListener {


    private boolean isMoving = false;
    private boolean linearMotion = false;
    private boolean rotationMotion = false;

    private SensorManager mSensorManager;
    private Sensor mLinearAccelerometerSensor;
    private Sensor mGyroSensor;

    private Activity contextActivity;

    private boolean takePhoto = false;
    private boolean startedTakingPhoto = false;
    private int consecutiveNoMovement = 0;

    private boolean canDetectMotion = true;

    private static final String TAG = CameraPreviewManual.class.getName();

    /**
     * Create CameraPreview in manual mode
     *
     * @param context           is the context
     * @param cameraId          is the id of the camera that will be used
     * @param brac              is the brackets view (not used here)
     * @param layoutMode        is the preview mode
     * @param intent            is data associated with the request
     * @param resizeWidth       to resize the image to after scanning
     * @param resizeHeight      to resize the image to after scanning
     */
    public CameraPreviewManual(Activity context, int cameraId, ViewBracketsView brac,
                        LayoutMode layoutMode, Intent intent, int resizeWidth,
                        int resizeHeight,  PictureTakenListener pictureTakenListener) {
        // Reads "cardType" from the intent extras; throws if the intent has no extras bundle.
        super(context, layoutMode, cameraId, intent.getExtras().getInt("cardType"), resizeWidth, resizeHeight, pictureTakenListener);

        // Counts the sensor manager and each sensor found; all three are needed for
        // motion-triggered capture.
        int validSensors = 0;
        contextActivity = context;
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            validSensors++;
        }
        if (mLinearAccelerometerSensor == null && mSensorManager != null) {
            mLinearAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            if (mLinearAccelerometerSensor != null) {
                // Fastest delay so the stillness count below builds up quickly; listeners stay
                // registered until capturePhoto detaches them or the screen closes.
                mSensorManager.registerListener(this, mLinearAccelerometerSensor,
                        SensorManager.SENSOR_DELAY_FASTEST);
                validSensors++;
            }
        }

        if (mGyroSensor == null && mSensorManager != null) {
            mGyroSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if (mGyroSensor != null) {
                mSensorManager.registerListener(this, mGyroSensor,
                        SensorManager.SENSOR_DELAY_FASTEST);
                validSensors++;
            }
        }

        //sensor manager and both sensors are needed for motion detection
        if (validSensors < 3) {
            // Without full motion sensing, a tap captures at once instead of waiting for the
            // device to be still.
            canDetectMotion = false;
        }

        isManual = true;
        takePhoto = false;
        startedTakingPhoto = false;

        setClickable(true);
    }

    /**
     * @return true if currently phone is moving
     */
    protected synchronized boolean isMoving() {
        return isMoving;
    }

    /**
     * @param val true if machine is currently moving
     */
    protected synchronized void setMoving(boolean val) {
        // Counts successive still readings; any movement, or the first still reading after
        // movement, resets the count to 0.
        if (!val && val == isMoving) {
            consecutiveNoMovement++;
        } else {
            consecutiveNoMovement = 0;
        }
        isMoving = val;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

            if (Sensor.TYPE_LINEAR_ACCELERATION == event.sensor.getType()) {
            final float thresh = 1.0f;
            // values[] =  {x,y,z} acceleration minus Gx,Gy,Gz.
            final float x = event.values[0];
            final float y = event.values[1];
            final float z = event.values[2];
            // Linear acceleration excludes gravity, so above 1.0 m/s^2 on any axis counts as
            // moving.
            linearMotion = Math.abs(x) > thresh || Math.abs(y) > thresh || Math.abs(z) > thresh;
            if (linearMotion) {

            }
        } else if (Sensor.TYPE_GYROSCOPE == event.sensor.getType()) {
            final float thresh = 0.50f;
            // values[] =  {x,y,z} angular speeds rad/sec
            final float x = event.values[0];
            final float y = event.values[1];
            final float z = event.values[2];

            // Angular speed above 0.5 rad/s on any axis counts as moving.
            rotationMotion = Math.abs(x) > thresh || Math.abs(y) > thresh || Math.abs(z) > thresh;
            if (rotationMotion) {

            }
        }
        // Both flags hold the last reading of their own sensor, so a still reading from one sensor
        // does not clear motion seen by the other.
        setMoving(linearMotion || rotationMotion);

        // Capture starts once after more than 500 still readings in a row following a tap;
        // startedTakingPhoto keeps it from starting twice.
        if (!isMoving() && consecutiveNoMovement > 500 && takePhoto && !startedTakingPhoto) {
            startedTakingPhoto = true;
            if (canDetectMotion) {
                processPhotoOnClick();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        super.surfaceCreated(holder);

        // The tap handler removes itself so only the first tap starts a capture.
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CameraCardDetectActivityBase) cssnActivity).setHoldSteadyTextVisibility(View.VISIBLE);

                setClickable(false);
                setOnClickListener(null);

                if (mCamera != null) {
                    // Without motion sensing the photo is taken right away; otherwise takePhoto
                    // arms the stillness wait in onSensorChanged.
                    if (!canDetectMotion) {
                        processPhotoOnClick();
                    } else {
                        takePhoto = true;
                    }
                }
            }
        });
    }

    @Override
    protected void doSurfaceChanged(int w, int h) {

        if (mCamera == null)
            return;

        // Stop preview for size changes
        mCamera.stopPreview();

        // Set preview size and make any resize, rotate or
        // reformatting changes
        Camera.Parameters parameters = mCamera.getParameters();
        boolean portrait = isPortrait();

        // When a layout change is pending, the re-entered call skips size selection and goes
        // straight to configuring the camera.
        if (!mSurfaceConfiguring) {

            Camera.Size previewSize = determinePreviewSize(portrait, w, h);
            Camera.Size pictureSize = determinePictureSize(previewSize);
            mPreviewSize = previewSize;
            mPictureSize = pictureSize;
            mSurfaceConfiguring = adjustSurfaceLayoutSize(previewSize, portrait, w, h);
            // Continue executing this method if this method is called recursively.
            // Recursive call of this method can happen when the mLayoutMode of surface is reconfigured in above adjustSurfaceLayoutSize() method.
            if (mSurfaceConfiguring && (mSurfaceChangedCallDepth <= 1)) {
                return;
            }
        }

        configureCameraParameters(parameters, portrait);
        mSurfaceConfiguring = false;

        try {
            mCamera.startPreview();
        } catch (Exception e) {
            Utils.appendLog(TAG, "Failed to start preview: " + e.getMessage());

            // Remove failed size
            mPreviewSizeList.remove(mPreviewSize);
            mPreviewSize = null;

            // Reconfigure
            if (mPreviewSizeList.size() > 0) // prevent infinite loop
            {
                surfaceChanged(null, 0, w, h);
            } else {
                Utils.appendLog(TAG, "Gave up starting preview");
            }
            return;
        }

        // Runs only after the preview started; a retry that starts it reports it itself.
        if (null != mPreviewReadyCallback) {
            mPreviewReadyCallback.onPreviewReady();
        }
    }


    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Preview stops before the data is handed on, so no more frames arrive during processing.
        camera.stopPreview();
        int photoWidth = camera.getParameters().getPictureSize().width;
        int photoHeight = camera.getParameters().getPictureSize().height;
        pictureTakenListener.processPictureTaken(data, photoWidth,
                photoHeight, camera.getParameters().getPictureFormat());

    }

    /**
     * Called on click event
     */
    private void processPhotoOnClick() {
        try {

            mCamera.autoFocus(this);

        } catch (RuntimeException exception) {
            // Retried once on failure; if that fails too, the photo is taken without focus.
            try {
                mCamera.autoFocus(this);
            } catch (RuntimeException again) {
                capturePhoto();
            }
        }

    }

    /**
     * Used to capture a photo in manual mode (after
     * the user touched the camera)
     */
    public void capturePhoto() {
        try {
            // Only updates the cached parameters; they are not applied to the camera before
            // takePicture.
            cameraParams.setExposureCompensation(currentExposureCompensation);
            // Only the JPEG callback is given; onPictureTaken gets the data in the configured
            // picture format.
            mCamera.takePicture(null, null, null, this);


            // detach listening to sensors
            if (mSensorManager != null) {
                // Sensors are detached after the first capture so motion events cannot start
                // another one.
                mSensorManager.unregisterListener(this);
                mLinearAccelerometerSensor = null;
                mGyroSensor = null;
                mSensorManager = null;
            }
        } catch (Exception e) {
            // No photo can come; the capture is cancelled as with back.
            Utils.appendLog(TAG, "Failed to take the photo: " + e.getMessage());
            cssnActivity.onBackPressed();
        }


    }

    /**
     * The sensors are released with the screen when no capture detached them.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        super.onDetachedFromWindow();
    }


    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Captures whether or not focus succeeded.
        capturePhoto();
    }
}
