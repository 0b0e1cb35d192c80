/*
 * Shows a live rear-camera preview in a TextureView through Camera2 and captures one YUV still
 * into an ImageReader, handing each image to imageCaptured for subclasses. onResume starts a
 * background thread and opens the camera, either at once or when the surface texture becomes
 * available. openCamera picks the sizes and creates the reader, the device callback builds the
 * preview request and session, and the session callback starts the repeating preview. A tap either
 * calls capture or, when the linear-acceleration and gyroscope listeners are registered, waits for
 * the device to stay still first. capture triggers autofocus, mCaptureCallback watches the focus
 * state, and captureImage sends the still request, whose exposure processHotspotReduction may
 * lower beforehand.
 */
package com.norrilin.mobilesdk.detect;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.TaskState;
import com.norrilin.mobilesdk.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class Camera2CardDetectActivityBase extends Activity implements SensorEventListener {
	/**
	 * Views supplied by subclasses; both may be null, and setHoldSteadyTextVisibility checks each
	 * before use.
	 */
	protected View initialMessageView;
	protected View finalMessageView;

	/**
	 * Holds -1 until onCreate reads the "cardType" extra.
	 */
	private int cardType = -1;
	/**
	 * onCreate replaces this default with the SDK controller's width.
	 */
	private int cropWidth = 2024;
	/**
	 * Set by onSurfaceTextureUpdated and cleared only by processHotspotReduction, so the per-frame
	 * block there runs once between two hotspot results.
	 */
	private boolean isDetectingHotspot = false;
	/**
	 * Number of exposure-compensation steps already taken; both exposure paths stop once it
	 * reaches maxExposureReduction.
	 */
	private int currentExposureReduction = 0;
	private int maxExposureReduction = 2; // max number of exposure reductions , this will cap the number of exposure reductions
	/**
	 * Written only through setMoving, which also keeps consecutiveNoMovement in step with it.
	 */
	private boolean isMoving = false;
	/**
	 * Each sensor keeps its own last result, so an event from one sensor is combined with the
	 * latest reading of the other.
	 */
	private boolean linearMotion = false;
	private boolean rotationMotion = false;

	private SensorManager mSensorManager;
	private Sensor mLinearAccelerometerSensor;
	private Sensor mGyroSensor;

	/**
	 * Set by a tap when motion detection is available, which arms the sensor path to take the
	 * photo.
	 */
	private boolean takePhoto = false;
	/**
	 * Keeps the sensor path from calling capture more than once per activity instance.
	 */
	private boolean startedTakingPhoto = false;
	/**
	 * Counts still readings in a row. A reading only increases it when the previous one was also
	 * still.
	 */
	private int consecutiveNoMovement = 0; // Used to debounce

	/**
	 * Synchronized with setMoving, because sensor events and the rest of the activity both touch
	 * the movement state.
	 */
	protected synchronized boolean isMoving(){
		return isMoving;
	}

	protected synchronized void setMoving(boolean moving){
		// Trace: starting still at 0, three still readings give 1, 2, 3. A moving reading resets
		// it to 0, and so does the first still reading after movement, because it differs from
		// isMoving.
		if( !moving && moving == isMoving){
			consecutiveNoMovement++;
		}
		else{
			consecutiveNoMovement = 0;
		}
		isMoving = moving;
	}

	public void setHoldSteadyTextVisibility(int visibility) {
		// The initial message is hidden only when the final message is being made visible. Other
		// visibility values change just the final view.
		if (initialMessageView != null && View.VISIBLE == visibility) {
			initialMessageView.setVisibility(View.GONE);
		}
		if (finalMessageView != null) {
			finalMessageView.setVisibility(visibility);
		}

	}

	/**
	 * Final and empty: accuracy changes play no part in the movement check.
	 */
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	};

	@Override
	public void onSensorChanged(SensorEvent event) {

		// Any axis above 1.0 counts as movement (linear acceleration is in m/s²). Example: (0.3,
		// -1.2, 0.1) moves, because 1.2 > 1.0.
		if( Sensor.TYPE_LINEAR_ACCELERATION == event.sensor.getType()){
			float linearMotionThreshold = 1.0f;
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];

			linearMotion = Math.abs(x) > linearMotionThreshold ||
					Math.abs(y) > linearMotionThreshold ||
					Math.abs(z) > linearMotionThreshold;
			if( linearMotion ){
			}
		}
		else if ( Sensor.TYPE_GYROSCOPE == event.sensor.getType() ){

			// Gyroscope values are in rad/s. Any axis turning faster than 0.5 counts as rotation.
			float rotationMotionThreshold = 0.5f;
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];

			rotationMotion = Math.abs(x) > rotationMotionThreshold ||
					Math.abs(y) > rotationMotionThreshold ||
					Math.abs(z) > rotationMotionThreshold;
			if( rotationMotion ){
			}

		}

		// Events from both sensors feed the same counter, so at SENSOR_DELAY_FASTEST the 500 still
		// readings are shared between the accelerometer and the gyroscope.
		setMoving( linearMotion || rotationMotion);
		// Fires only after a tap has set takePhoto and more than 500 still readings in a row have
		// arrived. startedTakingPhoto is set first, so later events cannot call capture again.
		if( !isMoving() && consecutiveNoMovement > 500 && takePhoto && !startedTakingPhoto){
			startedTakingPhoto = true;
			if(canDetectMotion) {
				capture();
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The launching intent must carry extras. Bundle.getInt returns 0 when the key is absent.
		cardType = getIntent().getExtras().getInt("cardType");
		cropWidth = NorrilinAndroidMobileSDKController.getInstance().getWidth();
		isDetectingHotspot = false;
		// Counts the sensor manager plus each of the two registered sensors. All three are needed
		// for the tap to wait for stillness.
		int sensorListensers = 0;
		if( null == mSensorManager ){
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			sensorListensers++;
		}

		if( null == mLinearAccelerometerSensor && null != mSensorManager) {
			mLinearAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

			if (null != mLinearAccelerometerSensor) {
				// SENSOR_DELAY_FASTEST asks for events as fast as the hardware delivers them,
				// which also makes the 500-reading wait short in time.
				mSensorManager.registerListener(this, mLinearAccelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
				sensorListensers++;
			}
		}


		if( null == mGyroSensor && null != mSensorManager){
			mGyroSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

			if(null != mGyroSensor){
				mSensorManager.registerListener(this, mGyroSensor, SensorManager.SENSOR_DELAY_FASTEST);
				sensorListensers++;
			}
		}

		// If either sensor is missing, motion detection is turned off and a tap captures at once.
		if(sensorListensers < 3){
			canDetectMotion = false;
		}

		// Reset on creation, so a new instance always starts disarmed.
		takePhoto = false;
		startedTakingPhoto = false;

		// Setup content view
		mContentView = new RelativeLayout(this);

		// Alpha is 0, so the layout background is fully transparent.
		mContentView.setBackgroundColor(0x00FFFFFF);
		setContentView(mContentView);
		
		// Create texture view
		RelativeLayout.LayoutParams cameraTextureLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mTextureView = new TextureView(this);
		// With motion detection, a tap only arms takePhoto, and onSensorChanged calls capture once
		// the device is still. Without it, the tap captures straight away. The hold-steady text is
		// shown in both cases.
		mTextureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				if (!canDetectMotion) {
					capture();

				} else {
					takePhoto = true;
				}
				setHoldSteadyTextVisibility(View.VISIBLE);
			}
		});

		// Set here as well as in onResume, so the first surface creation reaches openCamera.
		mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
		mContentView.addView(mTextureView, 0, cameraTextureLayout);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState){
		super.onPostCreate(savedInstanceState);
	
	}

	@Override
	public void onResume(){
		super.onResume();

		// Started before openCamera, which hands mBackgroundHandler to the image reader.
		startBackgroundThread();
		// When the screen is turned off and turned back on, the SurfaceTexture is already
		// available, and "onSurfaceTextureAvailable" will not be called. In that case, we can open
		// a camera and start preview from here (otherwise, we wait until the surface is ready in
		// the SurfaceTextureListener).
		if (mTextureView.isAvailable()){
			// Width and height are the view's current size and drive the preview aspect-ratio
			// choice in openCamera.
			openCamera(mTextureView.getWidth(), mTextureView.getHeight());
		} else {
			mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
		}
    }

	@Override
	public void onPause(){
		// The camera is closed before the thread stops, because the reader and the repeating
		// request post their callbacks to that thread's handler.
		closeCamera();
		stopBackgroundThread();
		super.onPause();
	}

	/**
	 * The sensors registered in onCreate are released with the screen.
	 */
	@Override
	protected void onDestroy(){
		if (null != mSensorManager) {
			// Removes this listener from every sensor it was registered on.
			mSensorManager.unregisterListener(this);
		}
		super.onDestroy();
	}

	/**
	 * The texture view used by the camera.
	 */
	public TextureView mTextureView = null;
	/**
	 * The relative layout that contains the {@link #mTextureView}.
	 */
	public RelativeLayout mContentView;
	/**
	 * An {@link ImageReader} that handles still image capture.
	 */
	public ImageReader mImageReader = null;
	private static final String TAG = "NorrilinCamera";
	/**
	 * Cleared by each capture() and set once a still is requested, so processResult asks for one
	 * still per capture() call.
	 */
	private boolean statePreview = false;
	/**
	 * Set to false by the first capture() that finds a session. Nothing in this class sets it
	 * back, so later taps and sensor triggers do nothing.
	 */
	private boolean canCapture = true;
	/**
	 * Turned off in onCreate when fewer than three sensor items were registered. It decides
	 * whether a tap captures directly or waits for stillness.
	 */
	private boolean canDetectMotion = true;
	public Size mPreviewSize = null;
	public CameraDevice mCameraDevice = null;
	private CameraCharacteristics characteristics = null;
	public CaptureRequest.Builder mPreviewBuilder = null;
	private CaptureRequest.Builder captureBuilder = null;
	public CameraCaptureSession mPreviewSession = null;
	public Handler mBackgroundHandler = null;
	public Surface mSurface = null;
	public HandlerThread mBackgroundThread = null;
	/**
	 * Counts capture results that did not lock focus. processResult acts on the values 60, 70 and
	 * 80.
	 */
	public int mNumberOfCaptures = 0;
	/**
	 * Once true, the next unlocked result in processResult takes the still without waiting for
	 * focus.
	 */
	public boolean mForceCapture = false;
	public boolean mFlashSupported = false;
	public boolean mMacroFocusSupported = false;
	public boolean mAutoFocusSupported = false;


	@Override
	public void onBackPressed() {
		// super finishes the activity, and then the cropping state is marked as canceled and the
		// listener is told.
		super.onBackPressed();
		AppContext.getInstance().setCroppingState(TaskState.CANCELED);
		NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCancelCapture();
	}
	//Exposure
	protected synchronized void processHotspotReduction(boolean hotspotFound) {
		isDetectingHotspot = false;
		if(hotspotFound){
			// The builder work and session call are posted to the UI thread, so they do not run on
			// the caller's thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Let the camera retry the image with a new exposure
					try {
						if (captureBuilder == null) {
							// Needs mCameraDevice to be open. The still builder is created once
							// and reused, so a lowered compensation carries over to every later
							// still.
							captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
						}
						int exp = captureBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION).intValue();

						Range<Integer> exposureRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
						Integer exposureRangeLower = exposureRange.getLower();


						// Each step needs the result to stay strictly above the lower range bound,
						// and there are at most maxExposureReduction steps. Example: with a lower
						// bound of -2 and starting at 0, the first step goes to -1. The next would
						// reach -2, which is not above the bound, so it stops.
						if ((currentExposureReduction < maxExposureReduction) && (exp - 1 > exposureRangeLower)) {
							captureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exp - 1);
							// The preview is lowered by its own step and bound check, so the
							// preview shows the darker exposure too. Restarting the repeating
							// request with mCaptureCallback sends every preview result through
							// processResult.
							if (null != mPreviewBuilder) {
								int expp = mPreviewBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION).intValue();
								if (expp - 1 > exposureRangeLower) {
									mPreviewBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, expp - 1);
									mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mCaptureCallback, mBackgroundHandler);

								}
							}
							Log.d("<Darkenning:>", currentExposureReduction + " time");
							currentExposureReduction++;

						} else {
							// Once the cap or the range bound is reached, a found hotspot no
							// longer changes exposure.
							return;
						}
					} catch (CameraAccessException e) {

						e.printStackTrace();
					}
				}
			});
		}
	}


	private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			// Runs on every preview frame. The flag limits the work to one pass until
			// processHotspotReduction clears it.
			if (!isDetectingHotspot) {
				isDetectingHotspot = true;
				try {
					// The still builder is prepared ahead only while exposure steps remain.
					if (currentExposureReduction < maxExposureReduction) {
						if (captureBuilder == null) {
							captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

						}
					}

				} catch (CameraAccessException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			Utils.appendLog(TAG, "onSurfaceTextureSizeChanged()");


		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			Utils.appendLog(TAG, "onSurfaceTextureDestroyed()");
			return false;
		}

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			Utils.appendLog(TAG, "onSurfaceTextureAvailable()");
			// First surface creation. After a resume with the surface already present, onResume
			// opens the camera instead.
			openCamera(width, height);
		}
	};
	/**
	 * Opening reports here on the thread whose looper ran openCamera, because openCamera passes no
	 * handler.
	 */
	private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

		@Override
		public void onOpened(CameraDevice camera) {
			Utils.appendLog(TAG, "onOpened");
			mCameraDevice = camera;

			SurfaceTexture texture = mTextureView.getSurfaceTexture();
			// Without a texture the camera stays open but no session is made.
			if (null == texture) {
				Utils.appendLog(TAG, "texture is null");
				return;
			}

			// We configure the size of default buffer to be the size of camera preview we want.
			texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
			// This is the output Surface we need to start preview.
			mSurface = new Surface(texture);
			// We set up a CaptureRequest.Builder with the output Surface.
			try {
				mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
				mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
				mPreviewBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
			} catch (CameraAccessException e) {
				e.printStackTrace();
				return;
			}
			// Only the preview Surface is a target of the preview request. The reader's Surface is
			// added just to the still request in captureImage.
			mPreviewBuilder.addTarget(mSurface);
			// Here, we create a CameraCaptureSession for camera preview.
			try {
				// Both the preview and reader surfaces must be declared when the session is
				// created, or captureImage could not target the reader later.
				mCameraDevice.createCaptureSession(Arrays.asList(
						mSurface, mImageReader.getSurface()),
						mPreviewStateCallback, null);
			} catch (CameraAccessException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(CameraDevice camera, int error) {
			Utils.appendLog(TAG, "onError");
			camera.close();
			// Cleared so that closeCamera does not close the device a second time.
			mCameraDevice = null;
		}

		@Override
		public void onDisconnected(CameraDevice camera) {
			Utils.appendLog(TAG, "onDisconnected");
			camera.close();
			mCameraDevice = null;
		}
	};
	private CameraCaptureSession.StateCallback mPreviewStateCallback = new CameraCaptureSession.StateCallback() {

		@Override
		public void onConfigured(CameraCaptureSession session) {
			Utils.appendLog(TAG, "onConfigured");
			// When the session is ready, we start displaying the preview.
			mPreviewSession = session;

			// Auto focus should be continuous for camera preview.
			mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			// Preview settings are set here, after the session exists, and the same request later
			// carries capture()'s focus trigger.
			mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
			mPreviewBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
			mPreviewBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
			mPreviewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
			mPreviewBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_HIGH_QUALITY);
			mPreviewBuilder.set(CaptureRequest.HOT_PIXEL_MODE, CaptureRequest.HOT_PIXEL_MODE_HIGH_QUALITY);
			mPreviewBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
			mPreviewBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);

			// Finally, we start displaying the camera preview, on the thread that onResume started
			// unless there is none.
			if (null == mBackgroundThread) {
				startBackgroundThread();
			}
			try {
				// No callback is attached here, so processResult does not run until capture() or a
				// hotspot step restarts the request with mCaptureCallback.
				mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
			} catch (CameraAccessException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onConfigureFailed(CameraCaptureSession session) {
			// Only logged. Nothing retries, and the preview stays blank.
			Utils.appendLog(TAG, "CameraCaptureSession Configure failed");
		}
	};
	private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {

		// After capture() starts autofocus, the first locked AF state (focused or not) takes the
		// still image. statePreview keeps it to one image per capture() call. While unlocked,
		// frames are counted; at 60 the camera switches to auto AF, at 70 it goes back to
		// continuous AF, and at 80 the next result forces the capture.
		private void processResult(CaptureResult result) {

			// Any branch that reaches a threshold also increments the counter, so each of 60, 70
			// and 80 acts once. The counter is not reset by capture().
			Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
			Utils.appendLog(TAG, "AFState" + afState);
			// afState may be null on partial results; such a result counts as not locked.
			if (afState != null && (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
					afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) && statePreview == false) {
				Utils.appendLog(TAG, "CONTROL_AF_STATE_FOCUSED_LOCKED/CONTROL_AF_STATE_NOT_FOCUSED_LOCKED: " + afState);
				statePreview = true;
				captureImage();
			} else {
				try {
					if (mForceCapture && statePreview == false) {
						Utils.appendLog(TAG, "CONTROL_AF_MODE_CONTINUOUS_PICTURE - mForceCapture == true");
						statePreview = true;
						captureImage();
					} else if (mAutoFocusSupported && mNumberOfCaptures == 60 && statePreview == false) {
						Utils.appendLog(TAG, "mAutoFocusSupported mNumberOfCaptures == 60");
						mNumberOfCaptures++;
						mPreviewSession.stopRepeating();
						mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
						mPreviewSession.capture(mPreviewBuilder.build(), mCaptureCallback, null);
						mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mCaptureCallback, mBackgroundHandler);
					} else if (mNumberOfCaptures == 70 && statePreview == false) {
						Utils.appendLog(TAG, "CONTROL_AF_MODE_CONTINUOUS_PICTURE mNumberOfCaptures == 70");
						mNumberOfCaptures++;
						mPreviewSession.stopRepeating();
						mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
						mPreviewSession.capture(mPreviewBuilder.build(), mCaptureCallback, null);
						mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mCaptureCallback, mBackgroundHandler);
					} else if (mNumberOfCaptures == 80 && statePreview == false) {
						Utils.appendLog(TAG, "CONTROL_AF_MODE_CONTINUOUS_PICTURE mNumberOfCaptures == 80");
						mNumberOfCaptures++;
						// Only sets the flag. The still is taken on the next result that is not
						// locked.
						mForceCapture = true;
					} else {
						mNumberOfCaptures++;
					}
				} catch (CameraAccessException e) {
					e.printStackTrace();
					Utils.appendLog(TAG, "CameraAccessException - mCaptureCallback: " + e.getMessage());
				}
			}
		}

		@Override
		public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
			// Partial results also count, so a single frame can advance mNumberOfCaptures more
			// than once.
			processResult(partialResult);
		}

		@Override
		public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
			processResult(result);
		}
	};

    /**
     * Receives each image from the reader on the background thread. The reader holds at most 2
     * images, and each acquired image counts against that limit until it is closed.
     */
    public void imageCaptured(final Image image){
        // Subclasses handle the captured image
    }


	private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {

		@Override
		public void onImageAvailable(ImageReader reader) {
			// Takes the next queued image, so images are handed over in the order they arrived.
			imageCaptured(reader.acquireNextImage());
		}

	};

	/**
	 * Copies the first image plane into a file under the public Pictures directory, asks the media
	 * scanner to index it, shows its path in a toast, and closes the image and stream whatever
	 * happens.
	 */
	private static class ImageSaver implements Runnable {
		private Image image;
		private Context context;

		@Override
		public void run() {
			ByteBuffer buffer = image.getPlanes()[0].getBuffer();
			// remaining() is the count of unread bytes, so the array is exactly the plane's size.
			byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			FileOutputStream output = null;

				Calendar c = Calendar.getInstance();
				SimpleDateFormat df = new SimpleDateFormat("dd-mm-yyyy-HHmmss");
				String formattedDate = df.format(c.getTime());
				File file = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES) + "/CSSNCardCropped/AcuantCamera2Image" + formattedDate + ".png");
				// Parent directories are created only when the file is absent. The path includes
				// the formatted time down to seconds.
				if(!file.exists())
				{
					file.getParentFile().mkdirs();
				}

				try {
					output = new FileOutputStream(file);
					output.write(bytes);
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri contentUri = Uri.fromFile(file);
					mediaScanIntent.setData(contentUri);
					context.sendBroadcast(mediaScanIntent);
					Toast.makeText(context, "Save File on: "+file.getAbsolutePath(),
							Toast.LENGTH_SHORT).show();
				} catch (FileNotFoundException e) {
					Utils.appendLog(TAG, "Save Failed " + e.getMessage());
				} catch (IOException e) {
					Utils.appendLog(TAG,"Save Failed "+e.getMessage());
				} finally {
					// The image is closed in finally, so a failed write still returns it to its
					// reader.
					image.close();
					if (null != output) {
						try {
							output.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

	}

	public void capture(){
		Utils.appendLog(TAG, "toggle Action");
		try {
			// Needs an open session. With none, the call does nothing and canCapture stays true,
			// so a later call can still succeed.
			if (canCapture && (null != mPreviewSession ) ) {
				canCapture = false;
				// Cleared so that the next locked focus state in processResult takes a still.
				statePreview = false;
				mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
				// Mode priority is macro, then auto, then continuous picture, based on the flags
				// openCamera sets.
				if (mMacroFocusSupported) {
					Utils.appendLog(TAG, "mMacroFocusSupported");
					mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_MACRO);

				} else if (mAutoFocusSupported) {
					Utils.appendLog(TAG, "mAutoFocusSupported");
					mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
				} else {
					Utils.appendLog(TAG, "CONTROL_AF_MODE_CONTINUOUS_PICTURE");
					mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
				}
				// The one-shot request carries the AF trigger. The repeating request, with the
				// trigger back to idle, keeps delivering results to mCaptureCallback so the lock
				// can be observed.
				mPreviewSession.capture(mPreviewBuilder.build(), mCaptureCallback, null);
				// Set back to idle so that the repeating request does not restart autofocus on
				// every frame.
				mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
				mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mCaptureCallback, mBackgroundHandler);
			}
		} catch (CameraAccessException e) {
			Utils.appendLog(TAG, "CameraAccessException: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Starts a background thread and its {@link Handler}.
	 */
	private void startBackgroundThread(){
		// Each call makes a new thread and handler and overwrites the fields.
		mBackgroundThread = new HandlerThread("CameraBackground");
		mBackgroundThread.start();
		mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
	}

	/**
	 * Stops the background thread and its {@link Handler}.
	 */
	private void stopBackgroundThread(){
		// quitSafely lets messages that are already due finish first, and join waits for the
		// thread to end. The fields are cleared only if join is not interrupted.
		mBackgroundThread.quitSafely();
		try {
			mBackgroundThread.join();
			mBackgroundThread = null;
			mBackgroundHandler = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void openCamera(int width, int height) {
		CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
		try {

			// Front cameras are skipped. The first other camera in the list is configured and
			// opened.
			for (String cameraId : manager.getCameraIdList()) {
				characteristics = manager.getCameraCharacteristics(cameraId);

				// We don't use a front facing camera
				Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
				if (null != facing && facing == CameraCharacteristics.LENS_FACING_FRONT) {
					continue;
				}
				StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

				// Starts from the first listed size, so a list where every ratio differs still
				// yields a size.
				mPreviewSize = map.getOutputSizes(SurfaceTexture.class)[0];
				float diffRatio = Float.MAX_VALUE;
				// The view's height/width is compared with each size's width/height, matching
				// portrait view sizes against camera sizes listed in landscape. Example: a
				// 1080x1920 view gives 1.778, and 1920x1080 matches it exactly.
				float ideal = (float) height / width;
				for (Size size : map.getOutputSizes(SurfaceTexture.class)) {
					float r = (float)size.getWidth() / size.getHeight();
					float cdiff = Math.abs(ideal - r);
					if (cdiff < diffRatio) {
						diffRatio = cdiff;
						mPreviewSize = size;
					}
				}

				// The largest YUV size with exactly the preview's aspect ratio is used. If none
				// matches, the first listed size is kept.
				Size imgSize = map.getOutputSizes(ImageFormat.YUV_420_888)[0];
				float previewAspectRatio = (float)mPreviewSize.getWidth() / mPreviewSize.getHeight();
				int maxImgWidth = 0;
				int maxImgHeight = 0;
				for (Size size : map.getOutputSizes(ImageFormat.YUV_420_888)) {
					float imgAspectRatio = (float)size.getWidth() / size.getHeight();
					// Float equality, so only exact ratios match. Example: with a 1920x1080
					// preview, 4000x3000 (1.333) is skipped, and 3840x2160 beats 1280x720 because
					// both sides are larger.
					if(previewAspectRatio == imgAspectRatio){
						if(size.getWidth() >= maxImgWidth && size.getHeight() >= maxImgHeight){
							maxImgWidth = size.getWidth();
							maxImgHeight = size.getHeight();
							imgSize = size;
						}
					}
				}

				// The reader uses YUV_420_888, sized from that format's own list, and it holds at
				// most 2 images.
				mImageReader = ImageReader.newInstance(imgSize.getWidth(), imgSize.getHeight(), ImageFormat.YUV_420_888, 2);
				// Image callbacks run on the background thread, so imageCaptured is not called on
				// the UI thread.
				mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
				manager.openCamera(cameraId, mStateCallback, null);
				Utils.appendLog("Img", "CONTROL_AF_AVAILABLE_MODES "+characteristics.get( CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES).toString());
				Utils.appendLog("Img", "CONTROL_AE_AVAILABLE_MODES "+characteristics.get( CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES).toString());
				Utils.appendLog("Img", "CONTROL_AWB_AVAILABLE_MODES "+characteristics.get( CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES).toString());
				// Finding macro ends the loop, so auto is recorded only if it is listed before
				// macro. capture() prefers macro either way. These flags are only ever set, never
				// cleared.
				for (int mode : characteristics.get( CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)) {
					if (mode == CameraCharacteristics.CONTROL_AF_MODE_MACRO) {
						mMacroFocusSupported = true;
						break;
					}
					else if (mode == CameraCharacteristics.CONTROL_AF_MODE_AUTO) {
						mAutoFocusSupported = true;
					}
				}

				Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
				mFlashSupported = available == null ? false : available;
				// Stops after the first camera that is not front-facing.
				break;
			}
		} catch (CameraAccessException e) {
			Utils.appendLog(TAG, "CameraAccessException: " + e.getMessage());
			e.printStackTrace();
		}
	}

	private void closeCamera() {
		// Closed in order: session, device, then reader. Each reference is cleared so a repeated
		// call skips it.
		if (null != mPreviewSession) {
			mPreviewSession.close();
			mPreviewSession = null;
		}

		if (null != mCameraDevice) {
			mCameraDevice.close();
			mCameraDevice = null;
		}

		if (null != mImageReader) {
			mImageReader.close();
			mImageReader = null;
		}
	}

	/**
	 * captureImage looks this up by display rotation. SparseIntArray.get gives 0 for any key not
	 * put in.
	 */
	public static final SparseIntArray ORIENTATIONS = new SparseIntArray();

	/**
	 * Called once per capture() when focus locks or a capture is forced. It sends a single still
	 * request to the reader, and the image arrives through mOnImageAvailableListener.
	 */
	private void captureImage() {

		try {
			if (captureBuilder == null) {
				captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			}
			// The builder is reused, so this adds the reader surface again on every call.
			captureBuilder.addTarget(mImageReader.getSurface());
			captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

			captureBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
			captureBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
			captureBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
			captureBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_HIGH_QUALITY);
			captureBuilder.set(CaptureRequest.HOT_PIXEL_MODE, CaptureRequest.HOT_PIXEL_MODE_HIGH_QUALITY);
			captureBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
			captureBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);

			int rotation = getWindowManager().getDefaultDisplay().getRotation();
			captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATIONS.get(rotation));

			// Stops the preview before the still request. Nothing in this class restarts the
			// preview afterwards.
			mPreviewSession.stopRepeating();
			// No capture callback is passed, so this still does not pass through processResult.
			mPreviewSession.capture(captureBuilder.build(), null, null);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}


}
