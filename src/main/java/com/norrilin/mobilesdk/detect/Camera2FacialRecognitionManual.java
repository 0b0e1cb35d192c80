/*
 * Runs a full-screen front-camera preview that feeds each preview frame to a ZFaceLiveCapture
 * engine and draws the face region it reports on a FaceCaptureView. Once the engine signals a live
 * capture, a worker thread turns the engine's pixels into a Bitmap, hands it to the SDK
 * controller's facial listener and closes the screen. onResume opens the camera and starts a
 * countdown, while surfaceCreated reads the camera parameters. setUpSurface needs both the camera
 * and those parameters, and picks the display orientation, rotateMode and preview size. rotateMode
 * is shared by that setup, the face-rect mapping, the captured bitmap size and the timeout image.
 * When the countdown ends, a dialog either reports a timeout with the last raw frame or restarts
 * the countdown; the back key reports a cancel instead.
 */
package com.norrilin.mobilesdk.detect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.util.Utils;
import com.android.zcardcapture.FaceCaptureView;
import com.cssnmobilesdk.R;

import zallenix.zfacelive.ZFaceLiveCapture;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

public class Camera2FacialRecognitionManual extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
	public static final String LOGTAG = "FACIAL";

	/* Camera Service */
	private byte[] previewCallbackBuffer;
	
	private SurfaceHolder holder;
	private Camera camera;
	
	/**
	 * Tells setUpSurface whether the preview must be stopped before parameters change; onResume,
	 * surfaceCreated and setUpSurface set it, and releaseCamera clears it.
	 */
	boolean previewRunning = false;
	
	/**
	 * Target size for the preview-size search and the scale target in convertDisplayRegion;
	 * setUpSurface swaps the display's width and height for some rotations.
	 */
	private Point screenResolution;
	/**
	 * Preview size chosen by getCameraResolution; it scales face rects and sets the dimensions of
	 * the captured bitmap.
	 */
	private Point cameraResolution;
	private FaceCaptureView faceCaptureView;
	
	/**
	 * Splits the raw comma-separated preview-size string in findBestPreviewSizeValue.
	 */
	private static final Pattern COMMA_PATTERN = Pattern.compile(",");

	/**
	 * Stays null until surfaceCreated reads it, so onResume calls setUpSurface only once it is
	 * set.
	 */
	Camera.Parameters cameraParameters;

	private Context context;
	private SurfaceView cameraView;
	private ZFaceLiveCapture m_facecapture;
	private boolean isCaptured;

	private int displayMode;

	/**
	 * True from a live capture until its worker thread ends; while it is set, onPreviewFrame
	 * records the frame but skips the engine.
	 */
	private boolean fcropping = false;

	private boolean fprocessing = false;

	/**
	 * Value from 0 to 3, set only in setUpSurface. It is passed to the engine on each frame and
	 * picks the mapping in convertDisplayRegion. It also decides whether the captured bitmap is
	 * taller than wide, and the rotation of the timeout image (1 gives 270°, 2 gives 90°, 3 gives
	 * 180°, 0 gives none).
	 */
	private int rotateMode = 0;

	/**
	 * Bitmap from the last live capture, or built from the raw frame on timeout; it is what
	 * onFacialRecognitionTimedOut receives, and null if no frame ever arrived.
	 */
	private Bitmap lastCapturedImage;

	/**
	 * Raw NV21 bytes of the newest preview frame, kept with its width and height so the timeout
	 * path can build an image without a live capture.
	 */
	private byte[] lastCapturedImageBytes;

	private int lastCapturedFrameWidth;

	private int lastCapturedFrameHeight;

	/**
	 * Default countdown length, replaced in onResume by the controller's value before runTimer
	 * reads it.
	 */
	private int timeoutInSeconds = 20;
	private CountDownTimer timeoutTimer = null;

	private boolean isTimeoutAlertShowing = false;

	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the platform rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.norrilin__face_capture);

		cameraView = (SurfaceView) findViewById(R.id.CameraView);

		faceCaptureView = (FaceCaptureView) findViewById(R.id.faceCapture_view);
		faceCaptureView.setVisibility(View.VISIBLE);
		
		final Animation animFadein = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.norrilin__fade_in);
		faceCaptureView.startAnimation(animFadein);
		
		m_facecapture = new ZFaceLiveCapture();

		// The application context outlives this screen and is later passed to nv21toBitmap on the
		// timeout thread.
		context = getApplication();

		holder = cameraView.getHolder();
		// Registering this Activity makes surfaceCreated and surfaceChanged drive the camera
		// setup.
		holder.addCallback(this);
		// Push buffers are what camera preview surfaces need on older platform versions; newer
		// ones set the type themselves.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		addWatermark();
		
	}

	/**
	 * Each resume starts a fresh attempt: the timeout flag, the live-face flag and the capture
	 * state are reset, and a camera is opened.
	 */
	public void onResume() {
		super.onResume();
		
		this.isTimeoutAlertShowing = false;
		
		AppContext.getInstance().setLiveFaceDetected(false);
		
		isCaptured = false;
		

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// Opens the first front-facing camera found and stops searching there, even if that
			// open fails.
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					try {
						// Camera.open throws when the camera is busy or missing; the exception is
						// swallowed, so camera stays null and the default open below is tried.
						if (camera == null) {
							camera = Camera.open(i);
						}
					} catch (RuntimeException e) {
						// ignore
					}

					break;
				}
			}
		}

		if (camera == null) {
			try {
				// Camera.open with no index opens the first back-facing camera, so a device
				// without a usable front camera still gets a preview.
				camera = Camera.open();
			} catch (RuntimeException e) {
				// ignore
			}

		}

		// With no camera to open, e.g. one held by another app, the screen closes.
		if (camera == null) {
			finish();
			return;
		}

		// Initial orientation only: landscape gets 0° and portrait 90°, and setUpSurface overrides
		// it for the actual display rotation.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			camera.setDisplayOrientation(0);
		} else {
			camera.setDisplayOrientation(90);
		}
		
		// Frames reach onPreviewFrame from here on, before setUpSurface installs its buffer.
		camera.setPreviewCallback(this);
		camera.startPreview();
		previewRunning = true;
		// A camera reopened after a pause is set up here when the surface is already there.
		if (cameraParameters != null) {
			setUpSurface();
		}
		
		// Read on every resume, so a resumed screen counts down the full configured time again.
		timeoutInSeconds = NorrilinAndroidMobileSDKController.getInstance().getFacialRecognitionTimeoutInSeconds();
		
		runTimer();
	}
	
	@Override
	protected void onDestroy() {
		// The callback is cleared and the camera released, unless onPause already did, before the
		// timer and capture engine, so no frame reaches a released engine.
		releaseCamera();
		
		super.onDestroy();

		if (timeoutTimer!=null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}

		
		previewCallbackBuffer = null;
		// Runs after the camera callback is cleared, so no frame can call process on the released
		// engine.
		if (m_facecapture != null) {
			m_facecapture.release();
		}
		
	}

	/**
	 * Adds the controller's watermark text in white at the bottom-right of mainView, using its
	 * four margins in left, top, right, bottom order; with null text nothing is added.
	 */
	public void addWatermark() {
		String watermarkText = NorrilinAndroidMobileSDKController.getInstance().getWatermarkText();
		if ( watermarkText  != null) {
			RelativeLayout mainView = (RelativeLayout) findViewById(R.id.mainView);
			TextView textViewWatermark = new TextView(mainView.getContext());
			textViewWatermark.setTextColor(Color.WHITE);
			textViewWatermark.setText(watermarkText);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.setMargins(NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom());
			textViewWatermark.setLayoutParams(layoutParams);
			mainView.addView(textViewWatermark);
		}
	}

	private void runTimer() {
		// Cancelling the previous countdown keeps only one timer alive, which matters when Try
		// Again calls this again.
		if (timeoutTimer!=null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}


		// The duration is in milliseconds, e.g. 20 s gives 20000 ms; ticks come every second but
		// do nothing, and only onFinish acts.
		timeoutTimer = new CountDownTimer(timeoutInSeconds*1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				facialRecognitionTimedOut();
			}
		};

		timeoutTimer.start();
	}


	
	/**
	 * Builds the dialog on the UI thread, because the CountDownTimer may call it from the thread
	 * that created it. It is not cancelable, so the user must choose to give up or to retry.
	 */
	protected void facialRecognitionTimedOut() {
		this.isTimeoutAlertShowing = true;
		this.runOnUiThread(new Runnable() {
			public void run() {
			new AlertDialog.Builder(Camera2FacialRecognitionManual.this)
			.setMessage("Could not recognize live face.")
			.setCancelable(false)
			.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Camera2FacialRecognitionManual.this.isTimeoutAlertShowing = false;
					dialog.dismiss();

					// The bitmap conversion and the listener call run off the UI thread, and
					// finish() below runs without waiting for them.
					new Thread(new Runnable() {
						

						@Override
						public void run() {
							
							// The last raw frame is converted only if no bitmap exists yet. It is
							// then rotated by rotateMode, so the listener gets an upright image
							// even when no live face was captured.
							if (Camera2FacialRecognitionManual.this.lastCapturedImageBytes != null && Camera2FacialRecognitionManual.this.lastCapturedImageBytes.length > 0 && Camera2FacialRecognitionManual.this.lastCapturedImage == null) {
								
								// Converts the last raw frame with the dimensions recorded from
								// that frame, so width and height match the byte layout.
								Camera2FacialRecognitionManual.this.lastCapturedImage = ImageProcessing.nv21toBitmap(Camera2FacialRecognitionManual.this.lastCapturedImageBytes, Camera2FacialRecognitionManual.this.context, Camera2FacialRecognitionManual.this.lastCapturedFrameWidth, Camera2FacialRecognitionManual.this.lastCapturedFrameHeight);
	    						
	    						if (Camera2FacialRecognitionManual.this.rotateMode == 1) {
	    							Camera2FacialRecognitionManual.this.lastCapturedImage = ImageProcessing.rotateBitmap(Camera2FacialRecognitionManual.this.lastCapturedImage, 270.f);
	    						} else if (Camera2FacialRecognitionManual.this.rotateMode == 2){
	    							Camera2FacialRecognitionManual.this.lastCapturedImage = ImageProcessing.rotateBitmap(Camera2FacialRecognitionManual.this.lastCapturedImage, 90.f);
	    						} else if (Camera2FacialRecognitionManual.this.rotateMode == 3){
	    							Camera2FacialRecognitionManual.this.lastCapturedImage = ImageProcessing.rotateBitmap(Camera2FacialRecognitionManual.this.lastCapturedImage, 180.f);
	    						}
							}
							
							
							

							
							// With no listener set, the timeout is not reported, but the screen
							// still closes.
							if (NorrilinAndroidMobileSDKController.getInstance().getFacialListener() != null) {
								AppContext.getInstance().setLiveFaceDetected(false);
								NorrilinAndroidMobileSDKController.getInstance().getFacialListener().onFacialRecognitionTimedOut(Camera2FacialRecognitionManual.this.lastCapturedImage);
		    					
		    				}
						}
					}).start();

					finish();
					
				}
			})
			.setNegativeButton("Try Again",new DialogInterface.OnClickListener() {
				// Retrying keeps the camera and frame processing running and only restarts the
				// full countdown.
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					Camera2FacialRecognitionManual.this.isTimeoutAlertShowing = false;
					
					runTimer();
				}
			}).show();
			
		}
	});
	}
	
	@Override
	public void onBackPressed() {
		// Marks the result as canceled, clears the live-face flag and tells the listener before
		// closing.
		setResult(Activity.RESULT_CANCELED, null);
		if (NorrilinAndroidMobileSDKController.getInstance().getFacialListener() != null) {
			AppContext.getInstance().setLiveFaceDetected(false);
			NorrilinAndroidMobileSDKController.getInstance().getFacialListener().onFacialRecognitionCanceled();
		}
		finish();
	}

	/**
	 * Attaches the preview to the new surface and takes the camera parameters for the first time,
	 * which lets setUpSurface run. An IOException is printed and skips the setup.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			cameraParameters = camera.getParameters();
			camera.startPreview();
			previewRunning = true;
			
			setUpSurface();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}
	
	public static boolean isTabletDevice(Context activityContext) {
	    // A device counts as a tablet when its screen size class is at least LARGE
	    return (activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Computes the diagonal in inches from pixels over densityDpi. For example, 1200x1920 at 240
	 * dpi is 5 by 8 inches, diagonal 9.43, so a tablet; 1080x1920 at 480 dpi is 2.25 by 4,
	 * diagonal 4.59, so a phone.
	 */
	private boolean isTabletDevice() {
	    Display display = this.getWindowManager().getDefaultDisplay();
	    DisplayMetrics displaymetrics = new DisplayMetrics();
	    display.getMetrics(displaymetrics); 

	    int width_px = displaymetrics.widthPixels;  
	    int height_px = displaymetrics.heightPixels;  
	      
	    // Resolutions
	    double resolutionX = (double) width_px / displaymetrics.densityDpi;  
	    double resolutionY = (double) height_px / displaymetrics.densityDpi;  
	      
	    double screenDiagonal = Math.sqrt((resolutionX * resolutionX) + (resolutionY * resolutionY));  
	    return screenDiagonal >= 8.0;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Runs the whole setup again on every surface change, such as a new size after rotation.
		setUpSurface();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Preview is stopped before parameters change, and restarted at the end. rotateMode, set here,
	 * drives frame rotation, face-rect mapping and the captured bitmap size.
	 */
	private void setUpSurface(){
		if (previewRunning) {
			camera.stopPreview();
		}
		
		// getRotation returns 0 to 3 for 0°, 90°, 180° and 270°.
		Display display = this.getWindowManager().getDefaultDisplay();
		int cameraRotate = display.getRotation();	
		boolean isTablet = isTabletDevice();
		
		// Tablets and phones use different orientation tables. Rotation 2 leaves displayMode
		// unchanged on both and takes the screen resolution of rotation 0.
		if (isTablet) {
			if (cameraRotate == 0) {
				// portrait
				displayMode = 1;
				camera.setDisplayOrientation(0);
				screenResolution = new Point(display.getWidth(), display.getHeight());
				rotateMode = 3;
			} else if  (cameraRotate == 1) {
				// landscape(left edge at top)
				displayMode = 0;
				camera.setDisplayOrientation(270);
				screenResolution = new Point(display.getHeight(), display.getWidth());
				rotateMode = 1;
			} else if (cameraRotate == 3) {
				// landscape(right edge at top)
				displayMode = 0;	
				camera.setDisplayOrientation(90);
				screenResolution = new Point(display.getWidth(), display.getHeight());		
				rotateMode = 2;
			} else {
				// rotation 180 has no orientation of its own; it keeps the portrait resolution
				screenResolution = new Point(display.getWidth(), display.getHeight());
				rotateMode = 0;
			}		
		} else {
			if (cameraRotate == 0) { 
				displayMode = 0;
				// On phones, when Utils.supportFrontCamera2 returns true, each rotation turns the
				// display orientation 180° from the other case and changes rotateMode with it.
				if (Utils.supportFrontCamera2(this)) {
					camera.setDisplayOrientation(270);
					rotateMode = 2;
				} else {
					camera.setDisplayOrientation(90);
					rotateMode = 1;
				}
				screenResolution = new Point(display.getHeight(), display.getWidth());
			} else if (cameraRotate == 1) {
				displayMode = 1;
				if (Utils.supportFrontCamera2(this)) {
					camera.setDisplayOrientation(180);
					rotateMode = 0;
				} else {
					camera.setDisplayOrientation(0);
					rotateMode = 3;
				}
				screenResolution = new Point(display.getWidth(), display.getHeight());
			} else if (cameraRotate == 3) {

				displayMode = 2;

				if (Utils.supportFrontCamera2(this)) {
					camera.setDisplayOrientation(0);
					rotateMode = 3;
				} else {
					camera.setDisplayOrientation(180);
					rotateMode = 0;
				}

				screenResolution = new Point(display.getWidth(), display.getHeight());
			} else {
				screenResolution = new Point(display.getHeight(), display.getWidth());
				if (Utils.supportFrontCamera2(this)) {
					camera.setDisplayOrientation(180);
					rotateMode = 1;
				} else {
					camera.setDisplayOrientation(0);
					rotateMode = 2;
				}		
			}
		}	
		
		// The search uses the rotation-adjusted screenResolution, so the preview size is chosen to
		// fit that axis order.
		cameraResolution = getCameraResolution(cameraParameters, screenResolution);
		m_facecapture.a(cameraResolution.x, cameraResolution.y);
		try {
			cameraParameters.setPreviewSize(cameraResolution.x, cameraResolution.y);

			List<String> focusModes = cameraParameters.getSupportedFocusModes();
			// Continuous video focus is set only when listed, since setParameters rejects an
			// unsupported mode.
			if(focusModes.contains(
					Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){ 

				cameraParameters
						.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			camera.setParameters(cameraParameters);
			
			camera.setPreviewDisplay(holder);
			
			// The buffer holds 3 bytes per pixel, more than the 1.5 NV21 needs; e.g. 1280x720
			// gives 2,764,800 bytes.
			previewCallbackBuffer = new byte[cameraParameters.getPreviewSize().width * cameraParameters.getPreviewSize().height * 3];
			camera.addCallbackBuffer(previewCallbackBuffer);
			camera.setPreviewCallbackWithBuffer(this);
			previewRunning = true;
			
			camera.setPreviewCallback(this); 		
			camera.startPreview();	
		} catch (IOException e) {
			Log.e(LOGTAG, e.getMessage());
			e.printStackTrace();
		}
	}
	
    /**
     * Maps the engine's face rect from preview coordinates into screen coordinates for the
     * overlay. Integer math multiplies before it divides, so the result is truncated once per
     * edge.
     */
    public Rect convertDisplayRegion(zallenix.base.Rect _rect)
    {                  
        Rect faceRegion = new Rect();
        
        try
        {
	        // A rect whose four fields are all zero means no face, and an empty Rect is returned
	        // so the overlay draws nothing.
	        if (_rect.a == 0 && _rect.b == 0 && _rect.c == 0 && _rect.d ==0 )
	            return faceRegion;
	              
	        // Camera coordinates are scaled to screen coordinates and mirrored to match
	        // rotateMode. For example, with screen y 1920 and camera y 720, a=100, c=50 gives left
	        // = 1920 - 150*1920/720 = 1520.
	        if (rotateMode == 1)
	        {
	            faceRegion.left = screenResolution.y - (_rect.a + _rect.c) * screenResolution.y / cameraResolution.y;
	            faceRegion.right = screenResolution.y - _rect.a * screenResolution.y / cameraResolution.y;
	            faceRegion.top = _rect.b * screenResolution.y / cameraResolution.y;
	            faceRegion.bottom = (_rect.b + _rect.d) * screenResolution.y / cameraResolution.y;
	        }
	        else if (rotateMode == 0) {                  		
	            // Mode 0 scales x directly and flips the vertical axis against the screen height.
	            faceRegion.left = _rect.a * screenResolution.x / cameraResolution.x;
	            faceRegion.right = (_rect.a + _rect.c) * screenResolution.x / cameraResolution.x;  
	            faceRegion.bottom = screenResolution.y - _rect.b * screenResolution.y / cameraResolution.y;
	            faceRegion.top = screenResolution.y - (_rect.b + _rect.d) * screenResolution.y / cameraResolution.y;
	        } else if (rotateMode == 3) {
	        	// mode 3
	        	faceRegion.left = _rect.a * screenResolution.x / cameraResolution.x;
	            faceRegion.right = (_rect.a + _rect.c) * screenResolution.x / cameraResolution.x;  
	            faceRegion.bottom = (_rect.b + _rect.d) * screenResolution.y / cameraResolution.y;
	            faceRegion.top = _rect.b * screenResolution.y / cameraResolution.y;
	            
	        } else {
	              
	            // Any mode other than 0, 1 or 3 uses the same horizontal mirroring as mode 1,
	            // scaled by the y ratio on both axes.
	            faceRegion.left = screenResolution.y - (_rect.a + _rect.c) * screenResolution.y / cameraResolution.y;
	            faceRegion.right = screenResolution.y - _rect.a * screenResolution.y / cameraResolution.y;
	            faceRegion.top = _rect.b * screenResolution.y / cameraResolution.y;
	            faceRegion.bottom = (_rect.b + _rect.d) * screenResolution.y / cameraResolution.y;
	        }
        }
        catch (Exception exc)
        {
        	// A failure such as a zero camera dimension leaves the edges set so far and returns
        	// that partial rect.
        	exc.printStackTrace();
        }
        
        return faceRegion;
    }

	

	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);

		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int orient = display.getRotation();
		
		switch (orient) {
		case Surface.ROTATION_0:
			Toast.makeText(this, "Rotation 0", Toast.LENGTH_SHORT).show();
			break;
		case Surface.ROTATION_90:
			Toast.makeText(this, "Rotation 90", Toast.LENGTH_SHORT).show();
			break;
		case Surface.ROTATION_180:
			Toast.makeText(this, "Rotation 180", Toast.LENGTH_SHORT).show();
			break;
		case Surface.ROTATION_270:
			Toast.makeText(this, "Rotation 270", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	private static Point getCameraResolution(Camera.Parameters parameters,
			Point screenResolution) {
		// Reads the raw parameter string and falls back to the singular key; when neither exists,
		// no list search is done.
		String previewSizeValueString = parameters.get("preview-size-values");

		if (previewSizeValueString == null) {
			previewSizeValueString = parameters.get("preview-size-value");
		}

		Point cameraResolution = null;

		if (previewSizeValueString != null) {
			// The preview-size list is tried first; when nothing in it qualifies, the closest
			// entry of preview-size-values is taken.
			cameraResolution = getOptimalPreviewSize(parameters.getSupportedPreviewSizes(), screenResolution.x, screenResolution.y);
			if (cameraResolution == null) {
				cameraResolution = findBestPreviewSizeValue(previewSizeValueString, screenResolution);	
			}
		}

		if (cameraResolution == null) {
			// The fallback rounds each screen side down to a multiple of 8, e.g. 1366x768 becomes
			// 1360x768.
			cameraResolution = new Point((screenResolution.x >> 3) << 3,
					(screenResolution.y >> 3) << 3);
		}

		return cameraResolution;
	}


	/**
	 * Parses "WxH" entries and scores each by |W−X| + |H−Y|. An exact match stops the search, and
	 * ties keep the earlier entry. For screen 1280x720, 1280x960 scores 240 and 1280x720 scores 0,
	 * so 1280x720 wins. Malformed entries are logged and skipped.
	 */
	private static Point findBestPreviewSizeValue(
			CharSequence previewSizeValueString, Point screenResolution) {
		int bestX = 0;
		int bestY = 0;
		int diff = Integer.MAX_VALUE;
		for (String previewSize : COMMA_PATTERN.split(previewSizeValueString)) {

			previewSize = previewSize.trim();
			int dimPosition = previewSize.indexOf('x');
			if (dimPosition < 0) {
				Log.w(LOGTAG, "Bad preview-size: " + previewSize);
				continue;
			}

			int newX;
			int newY;
			try {
				newX = Integer.parseInt(previewSize.substring(0, dimPosition));
				newY = Integer.parseInt(previewSize.substring(dimPosition + 1));
			} catch (NumberFormatException nfe) {
				Log.w(LOGTAG, "Bad preview-size: " + previewSize);
				continue;
			}

			int newDiff = Math.abs(newX - screenResolution.x)
					+ Math.abs(newY - screenResolution.y);
			if (newDiff == 0) {
				bestX = newX;
				bestY = newY;
				break;
			} else if (newDiff < diff) {
				bestX = newX;
				bestY = newY;
				diff = newDiff;
			}

		}

		// Returns null when no entry parsed, which sends the caller to the rounded screen size.
		if (bestX > 0 && bestY > 0) {
			return new Point(bestX, bestY);
		}
		return null;
	}


	/**
	 * Only sizes strictly smaller than w x h, and at least 600x400, are taken. Among those, the
	 * ratio must be no worse than the best so far and the area smaller. When nothing qualifies,
	 * null is returned.
	 */
	private static Point getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
	    if (h == 0){
	        return null;
	    }

	    float minDelta = 100;
	    // Starting from w x h makes the first area check compare against the full screen size.
	    Point resultSize = new Point(w, h);
	    if(sizes == null){
	    	return null;
	    }
	    for (Camera.Size size : sizes) {

	        // Try to find an size match aspect ratio and size
	        if (size.width < w && size.height < h){
	            float delta = Math.abs((float) w / h - (float) size.width / size.height);
	            if (delta <= minDelta) {
	                // The area test makes the smallest size with the best ratio win. For w=1920,
	                // h=1080, the list 1280x720, 960x540, 800x600 gives 960x540: it has ratio
	                // delta 0 like 1280x720 but a smaller area, and 800x600 has delta 0.44.
	                if (size.width * size.height < resultSize.x * resultSize.y && size.width>=600 && size.height >= 400) {
	                    minDelta = delta;
	                    resultSize = new Point(size.width, size.height);
	                }
	            }
	        }
	    }
	    // No qualifying size can equal w x h, since sizes must be strictly smaller, so an
	    // unchanged result means nothing qualified.
	    return resultSize.x == w && resultSize.y == h ? null : resultSize;
	}
	
	/**
	 * Stops the preview, clears the frame callback and releases the camera, if one is open.
	 */
	private void releaseCamera() {
		if (camera != null) {
			// Stopping the preview and clearing the callback before release keeps frames from
			// arriving for a released camera.
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
		// Cleared even when no camera was open, so the next setup does not call stopPreview on a
		// stale state.
		previewRunning = false;
	}

	/**
	 * The camera is released for other apps and reopened in onResume. Clearing fcropping lets
	 * frame processing start again without skipping once the screen resumes.
	 */
	public void onPause() {
		releaseCamera();
		fcropping = false;
		fprocessing = false;
		super.onPause();
	}

	/**
	 * Each frame is recorded for the timeout path, then run through the engine unless a capture is
	 * in progress. A live result starts the capture thread; any other result moves the overlay to
	 * the converted face rect.
	 */
	public void onPreviewFrame(byte[] data, Camera camera) {
		try {
			previewCallbackBuffer = data;
			
			// Dimensions come from the current parameters on each frame, so they match the frame
			// even after setUpSurface changes the preview size.
			lastCapturedFrameHeight = camera.getParameters().getPreviewSize().height;
			lastCapturedFrameWidth = camera.getParameters().getPreviewSize().width;
			
			lastCapturedImageBytes = data;

			// After a live capture, fcropping is set, and frames are skipped while the capture
			// thread reads the engine. This keeps new frames away from the capture thread.
			if (fcropping) {
				return;
			}

			fprocessing  = true;
			
			m_facecapture.setRotateMode(rotateMode);	
			// process reads the frame as NV21, the layout the preview delivers, and returns true
			// once it has a live capture.
			boolean fcaptureLive = m_facecapture.process(data, ImageFormat.NV21);
			zallenix.base.Rect region = m_facecapture.a();
			Rect faceRegion = convertDisplayRegion(region);
					
			if(fcaptureLive){
				fcropping = true;
				
				fprocessing = true;
				m_facecapture.init();
				
				new Thread(new Runnable() {
					public void run()
					{
						try
						{
							// getImage returns pixels as ints, which setPixels reads as ARGB; a
							// null result skips the listener but still closes the screen.
							int[] capturedImage = m_facecapture.getImage();

							if(capturedImage !=null){
								    
								// Modes 1 and 2 swap the preview dimensions, so a 1280x720 preview
								// gives a 720x1280 bitmap; modes 0 and 3 keep 1280x720.
								int imageWidth = cameraResolution.y;
								int imageHeight = cameraResolution.x;
								if (rotateMode == 0 || rotateMode == 3) {
									imageWidth = cameraResolution.x;
									imageHeight =  cameraResolution.y;						
								}
								
								Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
								// setPixels needs at least imageWidth × imageHeight entries; a
								// shorter array throws, which the outer catch prints before finish
								// still runs.
								bitmap.setPixels(capturedImage, 0, imageWidth, 0,0, imageWidth, imageHeight);
								lastCapturedImage = bitmap;

								try {								
									
									
									
									if (NorrilinAndroidMobileSDKController.getInstance().getFacialListener() != null) {
										
										// The live-face flag is set before the listener runs, so
										// the listener sees it as true.
										AppContext.getInstance().setLiveFaceDetected(true);
			    						NorrilinAndroidMobileSDKController.getInstance().getFacialListener().onFacialRecognitionCompleted(bitmap);
			    					}
		
								} catch (Exception exc) {
									exc.printStackTrace();
								} 
								
							}
						} catch (Exception exc) {
							exc.printStackTrace();
						} finally {
							// The screen always closes after a capture attempt, whether the image
							// was built, the listener threw or an error occurred.
							finish();
						}
						
						
						fcropping = false;
						fprocessing = false;
					}
				}).start();
				
			}
			
			else {
						
				// Only frames that were not a live capture move the overlay, so it tracks the face
				// until capture.
				faceCaptureView.setFrame(faceRegion);
				faceCaptureView.redraw();
				
			}
			
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		
	}
}
