/*
 * Activity that hosts a recognizer view to scan a PDF417 barcode, configured from intent extras:
 * license, recognizer settings, status and action bar, watermark, flashlight, cropping and an
 * optional initial message. A 10-second countdown, driven by a static Handler and Runnable,
 * reports a timeout to the PDF417 listener unless a barcode is delivered first. Lifecycle
 * callbacks, back and finish stop or restart the countdown. Scans are counted while capture is
 * allowed. The fifth scan sends the first result's text to the card cropping listener. An image
 * frame arriving at count four can be JPEG-compressed and given to a cropping task. Flags,
 * counters, the timer and the latest instance are static, so they are shared by every instance.
 */
package com.norrilin.mobilesdk.detect.PDF417;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.detect.InitialDescriptor;
import com.norrilin.mobilesdk.task.CroppingTaskPDF417;
import com.norrilin.mobilesdk.util.Utils;
import com.microblink.detectors.DetectorResult;
import com.microblink.detectors.quad.QuadDetectorResult;
import com.microblink.hardware.SuccessCallback;
import com.microblink.hardware.camera.CameraType;
import com.microblink.metadata.DetectionMetadata;
import com.microblink.metadata.ImageMetadata;
import com.microblink.metadata.Metadata;
import com.microblink.metadata.MetadataListener;
import com.microblink.metadata.MetadataSettings;
import com.microblink.recognition.InvalidLicenceKeyException;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.RecognitionResults;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417ScanResult;
import com.microblink.recognizers.settings.RecognitionSettings;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.microblink.recognizers.settings.RecognizerSettingsUtils;
import com.microblink.util.RecognizerCompatibility;
import com.microblink.view.CameraAspectMode;
import com.microblink.view.CameraEventsListener;
import com.microblink.view.recognition.RecognizerView;
import com.microblink.view.recognition.ScanResultListener;
import com.microblink.view.viewfinder.quadview.QuadViewManager;
import com.microblink.view.viewfinder.quadview.QuadViewManagerFactory;
import com.microblink.view.viewfinder.quadview.QuadViewPreset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

public class CameraPDF417 extends Activity implements MetadataListener, CameraEventsListener, ScanResultListener {

    /**
     * Intent extra key for the Parcelable array of recognizer settings. onCreate casts each
     * element to RecognizerSettings.
     */
    public static final String EXTRAS_RECOGNIZER_SETTINGS_ARRAY = "EXTRAS_RECOGNIZER_SETTINGS_ARRAY";

    private RecognizerView mRecognizerView;
    private ImageButton flashlightImageButton;
    private QuadViewManager mQvManager = null;
    /**
     * Torch state as last confirmed by the camera. It flips only in the success callback, so a
     * failed toggle leaves both state and icon unchanged.
     */
    private boolean mTorchEnabled;
    /**
     * Counts onScanningDone calls made while capture is allowed, and onResume resets it to 0. At 4
     * an image frame may be cropped, and at 5 or more the barcode is delivered.
     */
    private int mScanCount = 0;
    /**
     * Seconds left in the timeout countdown. It is static, so every instance shares it.
     */
    static int counter = 0;
    static int max_counter = 10;

    private Drawable drwblFlashlightOff, drwblFlashlightOn;
    /**
     * Set once a frame has been handed to cropping, so at most one frame is cropped between
     * resumes. onResume clears it.
     */
    public static boolean wasCapturedBarcodeImage = false;
    /**
     * startTimer creates this runnable and the handler below. Both stay null until some screen has
     * started the countdown, which is why each caller checks handler for null first.
     */
    private static Runnable runnable = null;
    private static android.os.Handler handler = null;
    /**
     * True once the barcode text has gone to the listener. It stops finish from also reporting
     * "NA" and stops onResume from restarting the countdown.
     */
    private static boolean sendBarcodeResult = false;

    private static boolean showStatusBar = false;
    private static boolean showActionBar = false;
    /**
     * False only while the initial message has paused scanning. While false, scans are not counted
     * and the quad overlay is not moved.
     */
    private static boolean canCaptureBarcode = true;
    /**
     * Most recently created screen, passed to the timeout listener when the countdown reaches
     * zero.
     */
    private static CameraPDF417 instance = null;

    public static boolean showWatermark;
    private static final String WATERMARK = "WATERMARK";
    /**
     * This starting true is replaced in onCreate by the FLASHLIGHT extra, which reads false when
     * the key is absent, as every boolean key in this file does.
     */
    private static boolean showFlashlight = true;
    private static final String FLASHLIGHT = "FLASHLIGHT";
    private static boolean canCropBarcode = false;
    private static final String CANCROPBARCODE = "canCropBarcode";
    /**
     * View returned by addInitialTextView. It stays null when no initial message is shown, and
     * onResume treats null as not visible.
     */
    private View initialMessageView;
    private static boolean showInitialMessage = false;
    private static final String SHOWINITIALMESSAGE = "SHOWINITIALMESSAGE";
    private static final String STOPSCANNING = "stopScanning";
    private static final String SHOWSTATUSBAR = "showStatusBar";
    private static final String SHOWACTIONBAR = "showActionBar";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new screen starts a new scan: no barcode sent yet, and capture on unless the initial
        // message stops it below.
        sendBarcodeResult = false;
        canCaptureBarcode = true;
        Bundle extras = this.getIntent().getExtras();

        // Both flags default to false when the caller omits the keys.
        showStatusBar = extras.getBoolean(SHOWSTATUSBAR, false);
        showActionBar = extras.getBoolean(SHOWACTIONBAR, false);

        // With the status bar shown, only the hide-navigation layout flag is set and the action
        // bar follows showActionBar. Otherwise the window gets no title and goes fullscreen.
        // requestWindowFeature must run before setContentView, which comes further down.
        if (showStatusBar) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);

            ActionBar actionBar = getActionBar();
            if (showActionBar) {
                actionBar.show();
            } else {
                actionBar.hide();
            }

        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mRecognizerView = new RecognizerView(this);

        if (extras != null) {

            // obtain License Key from Bundle
            try {
                // License key and licensee come from fixed extra keys. An invalid key prints the
                // stack trace and finishes the activity.
                mRecognizerView.setLicenseKey(extras.getString("EXTRAS_LICENSE_KEY"),
                        extras.getString("EXTRAS_LICENSEE"));
            } catch (InvalidLicenceKeyException e) {
                // license key is invalid, finish the activity
                e.printStackTrace();
                finish();
            }

            // The settings are copied element by element because getParcelableArray returns a
            // Parcelable[], and that array object cannot be cast to RecognizerSettings[] as a
            // whole.
            Parcelable[] parcelableArray = extras.getParcelableArray(EXTRAS_RECOGNIZER_SETTINGS_ARRAY);
            RecognizerSettings[] recognizerSettingsArray = new RecognizerSettings[parcelableArray.length];
            for(int i = 0; i < parcelableArray.length; i++) {
                recognizerSettingsArray[i] = (RecognizerSettings) parcelableArray[i];
            }

            // filter out recognizers that require autofocus if back-facing camera does not have autofocus
            if(!RecognizerCompatibility.cameraHasAutofocus(CameraType.CAMERA_BACKFACE, this)) {
                recognizerSettingsArray = RecognizerSettingsUtils.filterOutRecognizersThatRequireAutofocus(recognizerSettingsArray);
            }

            RecognitionSettings settings = new RecognitionSettings();
            settings.setRecognizerSettingsArray(recognizerSettingsArray);
            mRecognizerView.setRecognitionSettings(settings);
        }

        // register scan results listener
        mRecognizerView.setScanResultListener(this);
        // register camera events listener
        mRecognizerView.setCameraEventsListener(this);

        // Detection metadata drives the quad overlay. Successful-scan frames arrive as
        // ImageMetadata, which onMetadataAvailable uses for cropping.
        MetadataSettings quadSettings = new MetadataSettings();
        quadSettings.setDetectionMetadataAllowed(true);
        MetadataSettings.ImageMetadataSettings ims = new MetadataSettings.ImageMetadataSettings();
        ims.setSuccessfulScanFrameEnabled(true);
        quadSettings.setImageMetadataSettings(ims);

        mRecognizerView.setMetadataListener(this, quadSettings);
        // allow recognizer view to rotate if device is rotated
        mRecognizerView.setAnimateRotation(true);

        mRecognizerView.setAspectMode(CameraAspectMode.ASPECT_FILL);

        mRecognizerView.create();

        // set recognizer view to content view
        setContentView(mRecognizerView);

        // add QuadViewManager to the RecognizerView
        mQvManager = QuadViewManagerFactory.createQuadViewFromPreset(mRecognizerView, QuadViewPreset.DEFAULT_CORNERS_FROM_PDF417_SCAN_ACTIVITY);

        // Full-size overlay layout that gathers the guide image, watermark, flashlight button and
        // initial message. It is attached to the recognizer view as one child at the end of
        // onCreate.
        RelativeLayout relativeLayout = new RelativeLayout(getApplicationContext());
        RelativeLayout.LayoutParams relativeLayoutViewGroup = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(relativeLayoutViewGroup);

        // The guide image is centred horizontally and stretched between top and bottom with 100 dp
        // margins. It is left out when no PDF417 drawable is configured.
        Drawable drwbl = Utils.getDrawablePDF417();
        if (drwbl != null) {
            Bitmap bmp = ((BitmapDrawable)drwbl).getBitmap();
            ImageView image = new ImageView(this);
            image.setImageBitmap(bmp);

            RelativeLayout.LayoutParams relativeLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            relativeLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            relativeLayoutParam.topMargin = dpToPx(100);
            relativeLayoutParam.bottomMargin = dpToPx(100);

            image.setLayoutParams(relativeLayoutParam);
            relativeLayout.addView(image);
        }

        // watermark
        showWatermark = extras.getBoolean(WATERMARK);
        // Watermark text and its four margins come from the controller singleton. The text is
        // pinned to the bottom-right corner.
        if (showWatermark) {
			TextView textViewWatermark = new TextView(mRecognizerView.getContext());
			textViewWatermark.setTextColor(Color.WHITE);
			textViewWatermark.setText(NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());
			RelativeLayout.LayoutParams watermarkTextViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			watermarkTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			watermarkTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            watermarkTextViewLayoutParams.setMargins(NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(), NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(), NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(), NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom());
			textViewWatermark.setLayoutParams(watermarkTextViewLayoutParams);
            relativeLayout.addView(textViewWatermark);
        }

        // flashlight
        showFlashlight = extras.getBoolean(FLASHLIGHT);
        // The button exists only when the device reports a camera flash. Its click handler is
        // attached later, in onCameraPreviewStarted.
        if (showFlashlight) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                drwblFlashlightOff = Utils.getDrawableFlashlightOff();
                drwblFlashlightOn = Utils.getDrawableFlashlightOn();
                flashlightImageButton = new ImageButton(mRecognizerView.getContext());
                flashlightImageButton.setImageDrawable(drwblFlashlightOff);

                RelativeLayout.LayoutParams flashlightImageButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                flashlightImageButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                flashlightImageButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                flashlightImageButtonLayoutParams.setMargins(NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginLeft(), NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginTop(), NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginRight(), NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginBottom());
                flashlightImageButton.setLayoutParams(flashlightImageButtonLayoutParams);
                flashlightImageButton.bringToFront();
                // Clearing the background leaves only the on/off icon visible.
                flashlightImageButton.setBackground(null);
                relativeLayout.addView(flashlightImageButton);
            }
        }

        // whether the captured barcode image can be cropped
        canCropBarcode = extras.getBoolean(CANCROPBARCODE);

        // show initial text
        showInitialMessage = extras.getBoolean(SHOWINITIALMESSAGE);
        if (showInitialMessage) {

            // The listener returns true for every touch, so the overlay consumes touches even
            // after the message is gone.
            relativeLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The first tap dismisses the initial message, resumes scanning if the message
                    // stopped it and only then starts the timeout, so the countdown does not run
                    // while the message is shown.
                    if (initialMessageView.getVisibility() == View.VISIBLE) {
                        if (!canCaptureBarcode) {
                            canCaptureBarcode = true;
                            mRecognizerView.resumeScanning(true);
                        }
                        initialMessageView.setVisibility(View.GONE);
                        startTimer();
                    }
                    return true;
                }
            });

            // With stopScanning, scanning stays paused until the user taps, and canCaptureBarcode
            // blocks counting and quad drawing until then. Without it, scanning runs meanwhile.
            if (extras.getBoolean(STOPSCANNING)) {
                mRecognizerView.pauseScanning();
                canCaptureBarcode = false;
            }
            // initialMessageView is assigned here, before any touch can reach the listener above,
            // which reads its visibility.
            initialMessageView = addInitialTextView(this, relativeLayout);
        } else {
            // Without an initial message the countdown starts at once.
            startTimer();
        }


        mRecognizerView.addChildView(relativeLayout, false);

        // Assigned last, so the timeout listener always receives the screen created most recently.
        instance = this;
    }

    /**
     * Each lifecycle callback here forwards to the recognizer view's matching call: start, resume,
     * pause, stop, destroy and changeConfiguration.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(mRecognizerView != null) {
            mRecognizerView.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume restarts the five-scan count and allows one fresh crop, so scans made
        // before a pause do not count toward delivery.
        wasCapturedBarcodeImage = false;
        mScanCount = 0;

        if(mRecognizerView != null) {
            mRecognizerView.resume();
        }
        // The countdown that onPause stopped goes on, once this screen has started it.
        if (handler != null && counter > 0 && !sendBarcodeResult
                && (initialMessageView == null || initialMessageView.getVisibility() != View.VISIBLE)) {
            // Removing before posting keeps a single runnable queued. Two queued runnables would
            // make the counter drop twice per second.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the timeout countdown while paused; onResume restarts it.
        if (handler != null)
            handler.removeCallbacks(runnable);

        if(mRecognizerView != null) {
            mRecognizerView.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(mRecognizerView != null) {
            mRecognizerView.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mRecognizerView != null) {
            mRecognizerView.destroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(mRecognizerView != null) {
            mRecognizerView.changeConfiguration(newConfig);
        }
    }

    @Override
    public void onBackPressed() {
        // Back cancels the screen: the result is set to CANCELED, the countdown stops and
        // onCancelCapture is called. finish then also reports "NA" to onPDF417Finish when no
        // barcode was sent.
        setResult(Activity.RESULT_CANCELED, null);

        if (handler != null)
            handler.removeCallbacks(runnable);

        NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCancelCapture();
        finish();
    }

    /**
     * The autofocus, preview-stopped, error and permission callbacks are all no-ops on this
     * screen.
     */
    @Override
    public void onAutofocusFailed() {
    }

    @Override
    public void onAutofocusStarted(Rect[] areas) {
    }

    @Override
    public void onAutofocusStopped(Rect[] areas) {
    }

    @Override
    public void onCameraPreviewStarted() {
        // The click handler is wired only after the preview starts, and only when the recognizer
        // view reports torch support.
        if (showFlashlight && mRecognizerView.isCameraTorchSupported()) {
            flashlightImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Asks for the opposite of the confirmed state. The outcome is applied through
                    // runOnUiThread because it changes the button's image.
                    mRecognizerView.setTorchState(!mTorchEnabled, new SuccessCallback() {
                        @Override
                        public void onOperationDone(final boolean success) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (success) {
                                        mTorchEnabled = !mTorchEnabled;
                                        if (mTorchEnabled) {
                                            flashlightImageButton.setImageDrawable(drwblFlashlightOn);
                                        } else {
                                            flashlightImageButton.setImageDrawable(drwblFlashlightOff);
                                        }
                                    }
                                }
                            });
                        }

                    });
                }
            });
        }
    }

    @Override
    public void onCameraPreviewStopped() {
    }

    @Override
    public void onError(Throwable throwable) {
    }

    @Override
    public void onCameraPermissionDenied() {
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        // Uses the logical density. For example, at density 2 (320 dpi), 100 dp gives 200 px.
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Public so code holding the instance, such as the value passed to the timeout listener, can
     * pause scanning.
     */
    public final void pauseScanning() {
        mRecognizerView.pauseScanning();
    }

    /**
     * Restarts the full countdown: counter goes back to 10 and the first tick is scheduled one
     * second out, then scanning resumes.
     */
    public final void resumeScanning() {
        counter = max_counter;
        handler.postDelayed(runnable, 1000);
        mRecognizerView.resumeScanning(true);
    }

    @Override
    public void finish() {
        super.finish();
        setResult(RESULT_CANCELED);
        if (handler != null)
            handler.removeCallbacks(runnable);
        if(!sendBarcodeResult)
            NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onPDF417Finish("NA");
    }

    /**
     * Each tick is one second. Starting at 10, the first run at 1 s leaves 9. The tenth run at 10
     * s reaches 0 and calls onBarcodeTimeOut without rescheduling. The no-argument Handler binds
     * to the calling thread's Looper, which here is the main thread.
     */
    private void startTimer() {
        max_counter = 10;
        counter = max_counter;
        runnable = new Runnable() {
            @Override
            public void run() {
                counter -= 1;
                if (counter == 0) {
                    NorrilinAndroidMobileSDKController.getInstance().getPDF417Listener().onBarcodeTimeOut(instance);
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler = new Handler();
        handler.postDelayed(runnable, 1000);
    }

    @Override
    public void onMetadataAvailable(Metadata metadata) {
        // Detection metadata only moves the quad overlay; nothing is drawn while the initial
        // message stops capture.
        if(canCaptureBarcode && mQvManager != null && metadata instanceof DetectionMetadata) {
            DetectorResult detectorResult = ((DetectionMetadata) metadata).getDetectionResult();
            // A null detection sends the quad back to its default corners. Results that are not
            // QuadDetectorResult leave it where it is.
            if (detectorResult == null) {
                if (mQvManager != null) {
                    mQvManager.animateQuadToDefaultPosition();
                }
            } else if (detectorResult instanceof QuadDetectorResult) {
                mQvManager.animateQuadToDetectionPosition((QuadDetectorResult) detectorResult);
            }
        } else if (canCaptureBarcode && mQvManager != null && metadata instanceof ImageMetadata) {
            // Crops at most once per resume, and only when the count is exactly 4, which is one
            // scan before delivery at 5. Cropping must also be enabled.
            if (mScanCount == 4 && !wasCapturedBarcodeImage && canCropBarcode) {
                wasCapturedBarcodeImage = true;
                Bitmap barcodeImage = ((ImageMetadata) metadata).getImage().convertToBitmap();

                ByteArrayOutputStream baos = null;
                try {
                    baos = new ByteArrayOutputStream();
                    // Compressed as JPEG at quality 100. The bytes and the controller's width go
                    // to CroppingTaskPDF417.
                    barcodeImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                    // From API 11, execute() runs AsyncTasks one after another, so
                    // executeOnExecutor with the thread pool lets this task run alongside others.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        new CroppingTaskPDF417(this, baos.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new CroppingTaskPDF417(this, baos.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth()).execute(new String[0]);
                    }

                } catch (Exception e) {
                    // Any failure is only logged. wasCapturedBarcodeImage stays true, so no
                    // further crop is tried before the next resume.
                    Utils.appendLog("Saving ALPHA image: {}", e.toString());
                } finally {
                    if (baos != null) {
                        try {
                            baos.close();
                        } catch (IOException exception) {
                            Utils.appendLog("Saving ALPHA image: {}", exception.toString());
                        }
                    }
                }
            }
        } else if ((canCaptureBarcode) && (mQvManager != null)){
            // Any other metadata type, while capture is allowed, resets the quad to its default
            // position.
            mQvManager.animateQuadToDefaultPosition();
        }
    }

    @Override
    public void onScanningDone(RecognitionResults results) {

        // Only scans made while capture is allowed are counted, but the check below runs on every
        // call. Example: the fifth counted scan raises mScanCount to 5 and delivers.
        if (canCaptureBarcode) {
            mScanCount++;
        }
        if (mScanCount >= 5) {
            BaseRecognitionResult[] dataArray = results.getRecognitionResults();
            // Only the first recognition result is read, and it is cast to a PDF417 result.
            Pdf417ScanResult data = (Pdf417ScanResult) dataArray[0];
            if (handler != null)
                handler.removeCallbacks(runnable);

            if (initialMessageView != null) {
                initialMessageView.setVisibility(View.GONE);
            }

            // Delivery needs a registered cropping listener. Without one the count keeps growing,
            // and each later scan tries again.
            if (NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener() != null) {
                NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onPDF417Finish(data.getStringData());
                // Set before finish() runs below, so finish does not also report "NA".
                sendBarcodeResult = true;
                // With cropping enabled the screen stays open and scanning is only paused.
                if (!canCropBarcode) {
                    this.finish();
                }
                mRecognizerView.pauseScanning();
            }
        }
    }

    /**
     * Builds the initial message inside relativeLayout, centred, and returns it. With no
     * descriptor and a non-empty message map, the map's text and ARGB background are used. With no
     * descriptor and a null or empty map, a 90-degree rotated "TAP TO FOCUS" text is used. With a
     * descriptor, its layout is inflated, and a null layout id throws IllegalArgumentException.
     */
    public static View addInitialTextView(final Activity activity, final RelativeLayout relativeLayout) {

        View initialMessageView = null;
        InitialDescriptor initialDescriptor = NorrilinAndroidMobileSDKController.getInstance().getInitialDescriptor();
        Map<String, Object> imap = NorrilinAndroidMobileSDKController.getInstance().getInitialMessage();

        if (initialDescriptor == null) {

            initialMessageView = new TextView(activity);

            RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);

            if ((imap != null) && (!imap.isEmpty())) {
                ((TextView) initialMessageView).setText((String) imap.get("initialMessage"));
                ((TextView) initialMessageView).setTextSize(33.0f);
                ((TextView) initialMessageView).setTextColor(Color.WHITE);
                ((TextView) initialMessageView).setPadding(60, 15, 60, 15);
                ((TextView) initialMessageView).setGravity(Gravity.CENTER);

                initialMessageView.setLayoutParams(tvlp);
                relativeLayout.addView(initialMessageView, tvlp);

                // Each colour entry must be present and hold an Integer, because the cast unboxes
                // it. Example: a=128, r=g=b=0 gives half-transparent black.
                int r = (int) imap.get("backgroundColorRed");
                int g = (int) imap.get("backgroundColorGreen");
                int b = (int) imap.get("backgroundColorBlue");
                int a = (int) imap.get("backgroundColorAlpha");

                initialMessageView.setBackgroundColor(Color.argb(a, r, g, b));
            } else {
                ((TextView) initialMessageView).setText("TAP TO FOCUS");
                ((TextView) initialMessageView).setTextSize(33.0f);
                ((TextView) initialMessageView).setTextColor(Color.WHITE);
                ((TextView) initialMessageView).setPadding(60, 15, 60, 15);
                ((TextView) initialMessageView).setGravity(Gravity.CENTER);

                ((TextView) initialMessageView).setRotation(90);

                initialMessageView.setLayoutParams(tvlp);
                relativeLayout.addView(initialMessageView, tvlp);
            }

        } else {

            if (initialDescriptor.getIdLayout() == null) {
                throw new IllegalArgumentException("'alignAndTapDescriptor.idLayout' can not be null.");
            }

            RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            // Inflating with a null root drops the XML root's own layout params. The view is
            // centred by tvlp instead.
            initialMessageView = activity.getLayoutInflater().inflate(initialDescriptor.getIdLayout(), null);
            relativeLayout.addView(initialMessageView, tvlp);
        }
        return initialMessageView;
    }
}
