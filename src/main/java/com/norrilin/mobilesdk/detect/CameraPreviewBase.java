package com.norrilin.mobilesdk.detect;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.util.Utils;

import java.io.IOException;
import java.util.List;

/**
 * Abstract class that represents a camera preview.
 * Concrete classes must implement doSurfaceChanged
 *
 */
public abstract class CameraPreviewBase extends SurfaceView implements Camera.AutoFocusCallback, Camera.PreviewCallback, SurfaceHolder.Callback {


    /**
     * Callback that is invoked when the preview is ready
     */
    public interface PreviewReadyCallback {
        public void onPreviewReady();
    }

    /**
     * Values that affect the mLayoutMode of the surface
     */
    public enum LayoutMode {
        FitToParent, // Scale to the size that no side is larger than the parent
        NoBlank // Scale to the size that no side is lesser than the parent
    }


    /**
     * Tag for logging
     */
    private static final String TAG = CameraPreviewBase.class.getName();

    //Hotspot values
    protected int mPhotoWidth = 0;
    protected int mPhotoHeight = 0;
    /**
     * Exposure compensation read when the surface is created; written back in surfaceDestroyed so
     * the shared camera leaves this preview with the exposure it had on entry.
     */
    private int initialExposureValue = 0;
    /**
     * ISO value read under the detected ISO key on creation; restored on destroy only when it is
     * non-null and non-empty.
     */
    private String initialISOValue = null;
    private String supportedIsoValuesString = null;
    /**
     * Supported ISO values split on commas; stays null when the camera reports no list or an empty
     * one.
     */
    private String[] supportedISOValues = null;
    protected int currentExposureCompensation = 0;
    /**
     * Parameter name of the supported ISO list; set by initISOKeywords and null when no known key
     * is present.
     */
    String iso_values_keyword = null;
    String iso_keyword = null;

    /**
     * Overwritten in the constructor with the width reported by the SDK controller.
     */
    private int cropWidth = 2024;

    protected static final String CAMERA_PARAM_ORIENTATION = "orientation";
    protected static final String CAMERA_PARAM_LANDSCAPE = "landscape";
    protected static final String CAMERA_PARAM_PORTRAIT = "portrait";

    /**
     * Reference to the current Activity
     */
    protected Activity cssnActivity;
    /**
     * SurfaceHolder that lets us access Surface
     */
    protected SurfaceHolder mHolder;
    /**
     * Reference to the camera that we're using in this
     * CameraPreviewBase
     */
    protected Camera mCamera;

    /**
     * All possible preview sizes that this camera supports
     */
    protected List<Camera.Size> mPreviewSizeList;
    /**
     * All possible picture sizes that this camera supports
     */
    protected List<Camera.Size> mPictureSizeList;
    /**
     * The preview size that will be used for this Surface
     */
    protected Camera.Size mPreviewSize;
    /**
     * The picture size that will be used for this Surface
     */
    protected Camera.Size mPictureSize;

    /**
     * Nesting level of surfaceChanged; doSurfaceChanged uses it to tell a layout-triggered
     * re-entry from the first call.
     */
    protected int mSurfaceChangedCallDepth = 0;

    protected int mCameraId;

    /**
     * Layout mode of the surface
     */
    protected LayoutMode mLayoutMode;
    /**
     * X coordinate of the center position
     */
    protected int mCenterPosX = -1;
    /**
     * Y coordinate of the center position
     */
    protected int mCenterPosY;

    protected int resizeWidth;

    protected int resizeHeight;

    protected int cardType = -1;

    protected boolean isFocused;

    protected boolean useFullScreen;


    private int frameCounter = 0;
    private boolean isDetectingHotspot = false;

    private boolean isCropping = false;


    protected Camera.Parameters cameraParams;

    /**
     * Callback will be called once preview is ready (if not null)
     */
    protected PreviewReadyCallback mPreviewReadyCallback = null;

    protected boolean hasAutoFocus;

    private int currentExposureReduction = 0;

    /**
     * Upper bound on currentExposureReduction; since the check is "<=", up to six lowering steps
     * can be applied.
     */
    private int maxExposureReduction = 5;


    /**
     * True while the surface size is being configured
     */
    protected boolean mSurfaceConfiguring = false;

    protected int cameraId = -1;

    /**
     * Current mode is manual
     */
    protected boolean isManual;

    protected PictureTakenListener pictureTakenListener;

    /**
     * Initialize a new preview
     *
     * @param context           is the current context
     * @param mode              is the mLayoutMode of the preview window
     * @param cameraId          is the ID of the camera to use
     * @param resizeWidth       to resize the image to after scanning
     * @param resizeHeight      to resize the image to after scanning
     */
    public CameraPreviewBase(Activity context, LayoutMode mode, int cameraId, int cardType, int resizeWidth, int resizeHeight, PictureTakenListener pictureTakenListener) {
        super(context);

        cssnActivity = context;

        mLayoutMode = mode;
        this.cameraId = cameraId;
        this.cardType = cardType;
        setResizeWidth(resizeWidth);
        setResizeHeight(resizeHeight);
        this.pictureTakenListener = pictureTakenListener;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Replaces the default crop width, so this value comes from the controller singleton for
        // every instance.
        cropWidth = NorrilinAndroidMobileSDKController.getInstance().getWidth();

    }

    /**
     * Called to setup preview
     */
    public void surfaceCreated(SurfaceHolder holder) {

           Utils.appendLog("CameraPreviewBase", "surfaceCreated(SurfaceHolder"+ holder +")");

        try {
            // The camera is shared through AppContext; a null result leaves every camera field
            // unset and the later steps skip work.
            mCamera = AppContext.getInstance().getCamera();
            if (mCamera != null) {

                cameraParams = mCamera.getParameters();


                // Must come before the ISO reads below, which use the keys this call picks.
                initISOKeywords();
                //retrieve available resolutions
                mPreviewSizeList = cameraParams.getSupportedPreviewSizes();
                mPictureSizeList = cameraParams.getSupportedPictureSizes();
                initialExposureValue = cameraParams.getExposureCompensation();


                // If no ISO key was found iso_keyword is null here; the guard on the split below
                // copes with a null result.
                initialISOValue = cameraParams.get(iso_keyword);
                supportedIsoValuesString = cameraParams.get(iso_values_keyword);
                supportedISOValues = null;
                if (supportedIsoValuesString != null && supportedIsoValuesString.length() > 0) {
                    supportedISOValues = supportedIsoValuesString.split(",");
                }

                hasAutoFocus = cssnActivity.getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);

                // Callbacks are attached before the display so frames reach onPreviewFrame as soon
                // as preview starts.
                mCamera.setPreviewCallback(this);
                mCamera.setPreviewDisplay(mHolder);
            }

        } catch (IOException exception) {
            Utils.appendLog("CameraPreviewBase", exception.getMessage());
            // On a display failure the shared camera is released, and mCamera lets it go too.
            AppContext.getInstance().releaseCamera();
            mCamera = null;
        }

    }


    /**
     * Called to get preview width and height. Concrete
     * classes should we aware that this method can be
     * invoked multiple times with different sizes!
     *
     * @param holder
     * @param format is the format of the preview surface
     * @param w      is the requested width
     * @param h      is the requested height
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        Utils.appendLog("CameraPreviewBase", "surfaceChanged(SurfaceHolder"+ holder +
                "int format " + format +
                "int width " + w +
                "int height " +   h  + ")");

        // Depth counter brackets the call, including the recursive one made after a failed
        // startPreview, so nested calls see a value above 1.
        mSurfaceChangedCallDepth++;

        doSurfaceChanged(w, h);

        mSurfaceChangedCallDepth--;
    }

    /**
     * Part of the initialization that is concrete
     * classes must implement to get the surface ready
     *
     * @param w is the requested width
     * @param h is the requested height
     */
    protected abstract void doSurfaceChanged(int w, int h);

    /**
     * Called to release the surface
     */
    public void surfaceDestroyed(SurfaceHolder holder) {

        Utils.appendLog("CameraPreviewBase", "public void surfaceDestroyed(SurfaceHolder holder)");

        // Cleared so a surface created later does not resume a half-finished layout pass.
        mSurfaceConfiguring = false;

        if (cameraParams != null) {
          // Restores the values saved in surfaceCreated before the camera is released.
          cameraParams.setExposureCompensation(initialExposureValue);
          if (initialISOValue != null && initialISOValue.length() > 0) {
            cameraParams.set(iso_keyword, initialISOValue);
          }

          if (mCamera != null) {
            mCamera.setParameters(cameraParams);
          }
        }

        // Native image buffers are freed before the camera so nothing still holds frame data once
        // it goes.
        ImageProcessing.freeMemory();
        AppContext.getInstance().releaseCamera();
    }

    protected void initISOKeywords() {
        // Keys are found by substring search on the flattened parameter string, and the first
        // match in this order wins; "nv-picture-iso-values" is looked for first, as it holds
        // "iso-values".
        String flat = cameraParams.flatten();

        iso_values_keyword = null;
        iso_keyword = null;
        if (flat.contains("nv-picture-iso-values")) {
            iso_values_keyword = "nv-picture-iso-values";
            iso_keyword = "nv-picture-iso";
        } else if (flat.contains("iso-values")) {
            iso_values_keyword = "iso-values";
            iso_keyword = "iso";
        } else if (flat.contains("iso-mode-values")) {
            iso_values_keyword = "iso-mode-values";
            iso_keyword = "iso";
        } else if (flat.contains("iso-speed-values")) {
            iso_values_keyword = "iso-speed-values";
            iso_keyword = "iso-speed";
        }
    }


    /**
     * Determines the preview size to use: the largest
     * available preview size. If the preview callback is enabled,
     * the width and height of the camera preview will match
     * the chosen size.
     *
     * @param portrait true if we're in portrait mode
     * @param width    is the desired width
     * @param height   is the desired height
     * @return the largest available preview size
     */
    protected Camera.Size determinePreviewSize(boolean portrait, int width, int height) {

        Utils.appendLog("CameraPreviewBase", "surfaceChanged(boolean"+ portrait +
                "int width " + width +
                "int height " +   height  + ")");

        // Meaning of width and height is switched for preview when portrait,
        // while it is the same as user's view for surface and metrics.
        // That is, width must always be larger than height for setPreviewSize.
        int reqPreviewWidth; // requested width in terms of camera hardware
        int reqPreviewHeight; // requested height in terms of camera hardware
        if (portrait) {
            // The camera sensor is landscape, so in portrait the requested view width and height
            // are swapped into hardware terms.
            reqPreviewWidth = height;
            reqPreviewHeight = width;
        } else {
            reqPreviewWidth = width;
            reqPreviewHeight = height;
        }

        Camera.Size retSize = mPreviewSizeList.get(0);
        // Forces the full-screen branch in adjustSurfaceLayoutSize, which makes the aspect-ratio
        // scale there unused.
        useFullScreen = true;
        //Use the max camera preview size
        for (Camera.Size size : mPreviewSizeList) {
            if (size.width >= retSize.width &&
                    size.height >= retSize.height) {
                retSize = size;
            }
        }

        return retSize;
    }

    /**
     * Determines the picture size: the first supported size
     * if it is at least 1500 wide or high, otherwise the
     * largest supported size
     *
     * @param previewSize
     * @return the picture size to use
     */
    protected Camera.Size determinePictureSize(Camera.Size previewSize) {

        Utils.appendLog("CameraPreviewBase", "surfaceChanged(Camera.Size"+ previewSize + ")");

        Camera.Size retSize = null;
        retSize = mPictureSizeList.get(0);

        // If the first listed size is 1500 or more on either side it is used as is, with no search
        // for a larger one.
        if (retSize.width >= 1500 || retSize.height >= 1500) {
            return retSize;
        }

        for (Camera.Size size : mPictureSizeList) {

            // Never true, since retSize was set from the list head; a replacement needs both sides
            // at least as large.
            if (retSize == null) {
                retSize = size;
            } else if (size.width >= retSize.width && size.height >= retSize.height) {
                retSize = size;
            }
        }
        return retSize;
    }

    /**
     * Sets the surface layout size that is closest
     * to the given preview size.
     *
     * @param previewSize is the preview size
     * @param portrait    is true if we're in portrait mode
     * @return true if layout was changed
     */
    protected boolean adjustSurfaceLayoutSize(Camera.Size previewSize, boolean portrait,
                                              int availableWidth, int availableHeight) {

        Utils.appendLog("CameraPreviewBase", "adjustSurfaceLayoutSize(Camera.Size"+ previewSize +
        "boolean portrait " + portrait +
        ", int availableWidth " + availableWidth +
                ", int availableHeight " + availableHeight + ")");

        float tmpLayoutHeight, tmpLayoutWidth;
        if (portrait) {
            // In portrait the preview's long side becomes the layout height.
            tmpLayoutHeight = previewSize.width;
            tmpLayoutWidth = previewSize.height;
        } else {
            tmpLayoutHeight = previewSize.height;
            tmpLayoutWidth = previewSize.width;
        }

        // Calculate the scale to adjust the preview surface
        float factH, factW, fact;
        factH = availableHeight / tmpLayoutHeight;
        factW = availableWidth / tmpLayoutWidth;
        // Example: preview 1920x1080 in landscape on a 1280x800 area gives factW 0.667 and factH
        // 0.741; FitToParent takes 0.667 and NoBlank takes 0.741.
        if (mLayoutMode == LayoutMode.FitToParent) {
            // Scale to the smaller one to fit the parent
            if (factH < factW) {
                fact = factH;
            } else {
                fact = factW;
            }
        } else {
            // Scale to the larger one to avoid blank
            if (factH < factW) {
                fact = factW;
            } else {
                fact = factH;
            }
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this
                .getLayoutParams();

        int layoutHeight = (int) (tmpLayoutHeight * fact);
        int layoutWidth = (int) (tmpLayoutWidth * fact);

        if (useFullScreen) {
            // Full-screen mode ignores the scaled size and fills the whole available area.
            layoutHeight = availableHeight;
            layoutWidth = availableWidth;
        }

        boolean layoutChanged;
        // Layout params are only set when the size differs, because setLayoutParams causes another
        // surfaceChanged; setting them each time would repeat without end.
        if ((layoutWidth != this.getWidth()) || (layoutHeight != this.getHeight())) {

            layoutParams.height = layoutHeight;
            layoutParams.width = layoutWidth;
            if (mCenterPosX >= 0) {
                // Margins center the surface on mCenterPosX/mCenterPosY with integer halving; a
                // 1081-high layout takes 540 off the center.
                layoutParams.topMargin = mCenterPosY - (layoutHeight / 2);
                layoutParams.leftMargin = mCenterPosX - (layoutWidth / 2);
            }

            this.setLayoutParams(layoutParams); // this will trigger another
            // surfaceChanged invocation.
            layoutChanged = true;
        } else {
            layoutChanged = false;
        }

        return layoutChanged;
    }

    /**
     * Configures the hardware parameters for the surface
     *
     * @param parameters
     */
    protected void configureCameraParameters(Camera.Parameters parameters, boolean portrait) {

        Utils.appendLog("CameraPreviewBase", "adjustSurfaceLayoutSize(Camera.Parameters"+ parameters +
                "boolean portrait " + portrait + ")");

        // Before API level 8 orientation is set by the "orientation" parameter; later levels
        // rotate the display directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) // before 2.2
        {
            if (portrait) {
                parameters.set(CAMERA_PARAM_ORIENTATION, CAMERA_PARAM_PORTRAIT);
            } else {
                parameters.set(CAMERA_PARAM_ORIENTATION, CAMERA_PARAM_LANDSCAPE);
            }
        } else {


            Display display = cssnActivity.getWindowManager().getDefaultDisplay();

            int angle;
            // These models map display rotation to angles different from the default table below.
            if (Build.MODEL.equals("GT-P5100")) {
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        angle = 0;
                        break;
                    case Surface.ROTATION_90:
                        angle = 270;
                        break;
                    case Surface.ROTATION_180:
                        angle = 180;
                        break;
                    case Surface.ROTATION_270:
                        angle = 90;
                        break;
                    default:
                        angle = 90;
                        break;
                }
            } else if (Build.MODEL.equals("Nexus 10")) {
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        angle = 0;
                        break;
                    case Surface.ROTATION_90:
                        angle = 270;
                        break;
                    case Surface.ROTATION_180:
                        angle = 180;
                        break;
                    case Surface.ROTATION_270:
                        angle = 90;
                        break;
                    default:
                        angle = 90;
                        break;
                }
            } else if (Build.MODEL.equalsIgnoreCase("Nexus 5X")) {
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        angle = 270;
                        break;
                    case Surface.ROTATION_90:
                        angle = 180;
                        break;
                    case Surface.ROTATION_180:
                        angle = 90;
                        break;
                    case Surface.ROTATION_270:
                        angle = 0;
                        break;
                    default:
                        angle = 90;
                        break;
                }
            } else {
                //Other devices
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        angle = 90;
                        break;
                    case Surface.ROTATION_90:
                        angle = 0;
                        break;
                    case Surface.ROTATION_180:
                        angle = 270;
                        break;
                    case Surface.ROTATION_270:
                        angle = 180;
                        break;
                    default:
                        angle = 90;
                        break;
                }

            }
            // mCamera must be non-null here and below; callers reach this only after checking it.
            mCamera.setDisplayOrientation(angle);
        }

        // Select focus mode
        if (mCamera.getParameters().getSupportedFocusModes()
                .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (mCamera.getParameters().getSupportedFocusModes()
                .contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // Select scene mode; a camera without scene modes lists none (null)
        List<String> sceneModes = mCamera.getParameters().getSupportedSceneModes();
        if (sceneModes != null && sceneModes.contains(Camera.Parameters.SCENE_MODE_STEADYPHOTO)) {
            parameters.setSceneMode(Camera.Parameters.SCENE_MODE_STEADYPHOTO);
        } else if (sceneModes != null && sceneModes.contains(Camera.Parameters.SCENE_MODE_AUTO)) {
            parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        }
        parameters.setJpegQuality(100);

        // Set preview and picture sizes
        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        parameters.setPictureSize(mPictureSize.width, mPictureSize.height);

        // Set picture format
        if (parameters.getSupportedPictureFormats().contains(ImageFormat.NV21)) {
            parameters.setPictureFormat(ImageFormat.NV21);
        }

        // apply all parameters
        mCamera.setParameters(parameters);
    }

    /**
     * @return true if currently is in manual mode
     */
    protected boolean isManual() {
        return isManual;
    }

    /**
     * @return true if we're currently in portrat mode
     */
    protected boolean isPortrait() {

        Utils.appendLog("CameraPreviewBase", "isPortrait()");

        return (cssnActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Sets preview callback
     */
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {

        Utils.appendLog("CameraPreviewBase", "setOneShotPreviewCallback(PreviewCallback"+ callback +")");

        if (null == mCamera)
            return;

        mCamera.setOneShotPreviewCallback(callback);
    }

    /**
     * @return current preview size
     */
    public Camera.Size getPreviewSize() {
        return mPreviewSize;
    }

    /**
     * Sets the callback that will be callded when the preview
     * size is finalized and preview configuration is over
     *
     * @param cb is the callback
     */
    protected void setOnPreviewReady(PreviewReadyCallback cb) {
        mPreviewReadyCallback = cb;
    }


    /*
     Convert byte[] into int[] (big-endian)
     */
    public int[] convert(byte[] buf) {
        // Trailing bytes beyond a multiple of four are dropped; a 10-byte buffer gives two ints.
        int[] intArr = new int[buf.length / 4];
        int offset = 0;
        for (int i = 0; i < intArr.length; i++) {
            // Big-endian: bytes 0x01,0x02,0x03,0x04 become 0x01020304.
            intArr[i] = (buf[3 + offset] & 0xFF) | ((buf[2 + offset] & 0xFF) << 8) |
                    ((buf[1 + offset] & 0xFF) << 16) | ((buf[0 + offset] & 0xFF) << 24);
            offset += 4;
        }
        return intArr;
    }


    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

    }

    protected void processFrameForHotspot(boolean detected) {
        isDetectingHotspot = false;
        // Each detected hotspot lowers exposure compensation by 3 steps, up to the reduction
        // limit, and only while the result stays at or above the camera minimum.
        if (detected && currentExposureReduction <= maxExposureReduction) {

            //decrement exposure
            int minExposure = cameraParams.getMinExposureCompensation();
            int currentISO = 0;
            currentExposureCompensation = cameraParams.getExposureCompensation();
            // Reads the fixed key "iso" rather than iso_keyword, so on cameras using another key
            // this is null and no entry matches.
            String target = cameraParams.get("iso");

            if (supportedISOValues != null && supportedISOValues.length > 0) {
                currentISO = supportedISOValues.length - 1;
                if (currentISO > 0) {
                    boolean foundISO = false;

                    // Searches from the top of the list; currentISO stays at the last index when
                    // no match is found.
                    for (int x = supportedISOValues.length - 1; x >= 0 && !foundISO; x--) {

                        if (supportedISOValues[x].equalsIgnoreCase(target)) {
                            foundISO = true;
                            currentISO = x;
                        }
                    }
                }
            }
            // The decrement is kept in the field even when it falls below the minimum and is not
            // applied.
            currentExposureCompensation -= 3;
            if (currentExposureCompensation >= minExposure) {

                cameraParams.setExposureCompensation(currentExposureCompensation);

                // Preview and picture sizes are set again so setParameters keeps the chosen sizes
                // alongside the new exposure.
                cameraParams.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                cameraParams.setPictureSize(mPictureSize.width, mPictureSize.height);

                mCamera.setParameters(cameraParams);
                currentExposureReduction++;
            }
        }

    }


    protected void updateImages(byte[] croppedImage, byte[] croppedPreview, int cropWidth, int cropHeight) {
        isCropping = false;
        // Photo size is only updated when both crops are present and the size is positive; a
        // failed detection keeps the previous size.
        if (cropWidth > 0 && cropHeight > 0 && croppedPreview != null && croppedImage != null) {
            mPhotoWidth = cropWidth;
            mPhotoHeight = cropHeight;
        }
    }

    protected void setResizeWidth(int resizeWidth) {
        this.resizeWidth = resizeWidth;
    }

    protected void setResizeHeight(int resizeHeight) {
        this.resizeHeight = resizeHeight;
    }

    protected void setCenterPosition(int x, int y) {
        mCenterPosX = x;
        mCenterPosY = y;
    }
}
