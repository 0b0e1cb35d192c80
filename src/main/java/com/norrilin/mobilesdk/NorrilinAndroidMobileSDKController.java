/*
 * Coordinates an identity-document scanning SDK from one shared controller object: it holds
 * display and camera options, checks a license key with a web service, starts the card, barcode or
 * face camera activities, and sends captured images to a card-processing service whose JSON reply
 * becomes a card object. The static instance is created by a getInstance overload that takes an
 * Activity, and every other entry point relies on the context and license fields that overload
 * sets. License validation runs asynchronously, and its result handler fills
 * norrilinLicenseDetails, which gates camera launches, device-location tests and NFC chip reading.
 * Task progress is published through four TaskState values kept in AppContext. Optional location
 * tracking geocodes the device position so parsed cards can be compared with where the device is.
 */
package com.norrilin.mobilesdk;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.norrilin.mobilesdk.detect.Camera2CardDetectManual;
import com.norrilin.mobilesdk.detect.Camera2FacialRecognitionManual;
import com.norrilin.mobilesdk.detect.CameraCardDetectManual;
import com.norrilin.mobilesdk.detect.FinalDescriptor;
import com.norrilin.mobilesdk.detect.InitialDescriptor;
import com.norrilin.mobilesdk.detect.PDF417.CameraPDF417;
import com.norrilin.mobilesdk.task.NdefReaderTask;
import com.norrilin.mobilesdk.util.HttpActivateLicenseRequestTask;
import com.norrilin.mobilesdk.util.HttpProcessImageRequestTask;
import com.norrilin.mobilesdk.util.HttpValidateLicenseRequestTask;
import com.norrilin.mobilesdk.util.NetworkListener;
import com.norrilin.mobilesdk.util.Utils;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417RecognizerSettings;
import com.microblink.recognizers.settings.RecognizerSettings;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationListener so that updateLocation can register this same object with
 * LocationManager and receive onLocationChanged. Callers reach it through the static instance, but
 * the implicit public constructor also lets code create other objects, and some members write
 * through the static instance rather than through the receiver.
 */
public class NorrilinAndroidMobileSDKController implements LocationListener  {
    private final static String TAG = NorrilinAndroidMobileSDKController.class.getName();

    /**
     * Default host name, used when cloudUrl is missing and whenever a license validation starts.
     */
    private final static String NORRILIN_WEB_SERVER = "cssnwebservices.com";
    /**
     * Receives the "Not Authorized to read eChips" failure from readNFCTag when the license lacks
     * AssureID permission.
     */
    private NorrilinTagReadingListener tagListener = null;

    /**
     * Writes to the shared static instance, not to the receiver, so it throws NullPointerException
     * if no getInstance overload has created that instance yet.
     */
    public void setFacialListener(FacialRecognitionListener facialListener) {
        NorrilinAndroidMobileSDKController.instance.facialListener = facialListener;
    }

    public FacialRecognitionListener getFacialListener() {
        return NorrilinAndroidMobileSDKController.instance.facialListener;
    }



    /**
     * Mutable code/message pair used to carry an error to NorrilinErrorListener.didFailWithError.
     * checkResponseErrorCodes returns null instead of an object when a response has no error.
     */
    private static class CodeMessageValue {
        public String message;
        public int code;
        public CodeMessageValue() {
            this.message = "";
            this.code = 0;
        }
        public CodeMessageValue(String message, int code) {
            super();
            this.message = message;
            this.code = code;
        }
    }

    /**
     * Both are stored by listenNFC even when the adapter is null or disabled. readNFCTag passes
     * nfcContextActivty to NdefReaderTask, so listenNFC has to run before a tag is read.
     */
    private NfcAdapter nfcAdapter = null;
    private Activity nfcContextActivty = null;

    /**
     * readNFCTag compares this with the MIME type of an NDEF_DISCOVERED intent and starts a chip
     * read only on a match.
     */
    public static final String MIME_TEXT_PLAIN = "text/plain";


    /**
     * Starts empty, so the first non-blank key given to a getInstance overload or to setLicensekey
     * always triggers validation. Later keys trigger it only when they differ after trimming and
     * ignoring case.
     */
    private String licensekey = "";
    private String cloudUrl = NORRILIN_WEB_SERVER;
    /**
     * cardType and cardRegion are shared between a request and its reply.
     * processImageRequestCompleted and checkResponseErrorCodes read the values current when the
     * reply arrives, so a second processing call made before the first reply lands changes how
     * that first reply is checked and parsed.
     */
    private int cardType = 0;
    private int cardRegion;
    /**
     * Kept so validateLicenseKeyCompleted can replay a deferred showCameraInterface call with the
     * same side.
     */
    private boolean isBackSide = false;
    /**
     * Sent as the "canShowBrackets" extra to both card camera activities.
     */
    private boolean canShowBrackets = false;


    /**
     * Receives parsed cards, facial data, activation details and validation details.
     * callProcessImageServices (facial shortcut) and activateLicenseKeyRequestCompleted call it
     * without a null check, so it has to be set before those paths run.
     */
    private WebServiceListener webServiceListener = null;

    /**
     * Integrator listener behind internalCardCroppingListener; every forwarded event is dropped
     * while this is null.
     */
    private CardCroppingListener norrilinCardCroppingListener = null;
    private NorrilinErrorListener norrilinErrorListener = null;
    /**
     * Holds "NA" until a barcode is delivered through onPDF417Finish. checkResponseErrorCodes uses
     * it to decide whether state-detection codes are checked.
     */
    private String barcodeString = "NA";

    /**
     * Set only when the barcode camera reports a timeout through pdf417Listener, and cleared by
     * finishScanningBarcodeCamera. The pause, resume and finish methods use it without a null
     * check.
     */
    private CameraPDF417 cameraPdf417Activity = null;
    private FacialRecognitionListener facialListener = null;

    private LocationManager locationManager;
    private Geocoder geocoder;
    /**
     * First geocoder result for the latest known location. Every getDevice* getter reads it, and
     * it is cleared when a successful validation comes back without AssureID permission.
     */
    private Address address;

    /**
     * flag for GPS Status
     */
    private boolean isGPSEnabled = false;
    /**
     * Set to true only by enableLocationAuthentication and never set back to false.
     * locationTrackingStarted becomes true once updateLocation registers for updates, and it
     * prevents a second registration until a validation without AssureID resets it.
     */
    private boolean locationTrackingEnabled = false;
    private boolean locationTrackingStarted = false;

    /**
     * flag for network status
     */
    private boolean isNetworkEnabled = false;

    /**
     * flag for GPS Tracking is enabled
     */
    private boolean canGetLocation = false;

    /**
     * Last fix from getLastKnownLocation or onLocationChanged; updateAddress geocodes it.
     */
    private Location location;
    /**
     * Location latitude
     */
    private double latitude;

    /**
     * Location longitude
     */
    private double longitude;

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1000;

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 5 * 60 * 1000; // 5 minute

    /**
     * Seconds; the setter keeps values of 5 or more and ignores anything smaller.
     */
    private int facialRecognitionTimeoutInSeconds = 20;


    /**
     * Handed to the barcode camera through getPDF417Listener. On a timeout it keeps a reference to
     * that camera activity so the integrator can pause, resume or finish it, then passes the
     * timeout on.
     */
    private PDF417Listener pdf417Listener = new PDF417Listener() {

        @Override
        public void onBarcodeTimeOut(CameraPDF417 cameraPdf417Activity) {

            // Stored before forwarding, so a listener that calls getBarcodeCameraContext or
            // finishScanningBarcodeCamera inside onBarcodeTimeOut already sees the activity.
            NorrilinAndroidMobileSDKController.this.cameraPdf417Activity = cameraPdf417Activity;

            // internalCardCroppingListener is declared after this field, but it is read only when
            // the callback runs, and construction is complete by then.
            if (internalCardCroppingListener != null) {
                internalCardCroppingListener.onBarcodeTimeOut();
            }
        }

    };

    /**
     * Forwards the cropping events to the listener set by the integrator.
     * onPDF417Finish also stores the scanned barcode.
     */
    private CardCroppingListener internalCardCroppingListener = new CardCroppingListener() {

        @Override
        public void onCardCroppingStart(Activity croppingActivity) {

            // Each forwarding method checks for null, so the camera activities can report events
            // whether or not an integrator listener is set.
            if (norrilinCardCroppingListener != null) {
                norrilinCardCroppingListener.onCardCroppingStart(croppingActivity);
            }

        }

        @Override
        public void onOriginalCapture(Bitmap originalImage) {

            if (norrilinCardCroppingListener != null) {
                norrilinCardCroppingListener.onOriginalCapture(originalImage);
            }
        }

        @Override
        public void onCancelCapture() {

            if (norrilinCardCroppingListener != null) {
                norrilinCardCroppingListener.onCancelCapture();
            }
        }

        @Override
        public void onBarcodeTimeOut() {
            if (norrilinCardCroppingListener != null) {
                norrilinCardCroppingListener.onBarcodeTimeOut();
            }

        }

        @Override
        public void onCardCroppingFinish(Bitmap croppedImage) {
            if (norrilinCardCroppingListener != null) {
                norrilinCardCroppingListener.onCardCroppingFinish(croppedImage);
            }
        }

        @Override
        public void onCardCroppingFinish(Bitmap croppedImage, boolean scanBackSide) {
            if (norrilinCardCroppingListener != null) {
                norrilinCardCroppingListener.onCardCroppingFinish(croppedImage, scanBackSide);
            }
        }

        @Override
        public void onPDF417Finish(String barcode) {
            if (norrilinCardCroppingListener != null) {
                // The barcode is stored only inside this null check; with no integrator listener
                // set, barcodeString keeps its previous value.
                barcodeString = barcode;
                norrilinCardCroppingListener.onPDF417Finish(barcode);
            }
        }

    };

    /**
     * context is the Activity from the latest getInstance call. It is used for the network check,
     * for runOnUiThread in activation, for the validation task and for the geocoder.
     * activityparent is the Activity a deferred camera launch starts from.
     */
    private Activity context;
    private Activity activityparent;

    /**
     * Null until a validation reply parses successfully, and set back to null at the start of
     * every validation reply. validateUserAction, the facial paths, the location getters and
     * readNFCTag all depend on it.
     */
    private LicenseDetails norrilinLicenseDetails;


    /**
     * Sent as the "width" and "height" extras to the camera activities; 0 unless set.
     */
    private int width = 0;
    private int height = 0;
    private int screenWidth = -1;
    private int screenHeight = -1;

    /**
     * Two parallel ways to describe the initial and final screens: a descriptor holding a layout
     * id, or a map holding text and RGBA components. The setters do not clear the other form, so
     * both can be set at once.
     */
    private InitialDescriptor initialDescriptor = null;
    private FinalDescriptor finalDescriptor = null;
    private Map<String, Object> initialMessage = new HashMap<String, Object>();
    private Map<String, Object> finalMessage = new HashMap<String, Object>();

    /**
     * Created lazily by the getInstance overloads without locking. Each overload that takes an
     * Activity replaces the stored context.
     */
    private static NorrilinAndroidMobileSDKController instance = null;

    /**
     * These flags are copied into intent extras when a camera activity starts; changing them later
     * does not affect an activity that is already running.
     */
    private boolean canCropBarcode = false;
    private boolean showStatusBar = false;
    private boolean showActionBar = false;
    private boolean showWatermark = true;
    private boolean showInitialMessage = false;
    /**
     * Overwritten by both initial-message setters, so whichever of the two is called last decides
     * this value.
     */
    private boolean stopScanning = false;

    private String watermark = "Powered By Norrilin";
    private String instructionText = "Blink";
    private String subInstructionText = "Analyzing";
    /**
     * Stay null until setInstructionText or setSubInstructionText runs, even though the text
     * fields have defaults.
     */
    private Paint instructionPaint = null;
    private Paint subInstructionPaint = null;

    private int watermarkMarginLeft = 0;
    private int watermarkMarginRight = 30;
    private int watermarkMarginTop = 0;
    private int watermarkMarginBottom = 0;

    private int instructionMarginLeft = 100;
    private int instructionMarginTop = 0;

    private int subInstructionMarginLeft = 100;
    private int subInstructionMarginTop = 50;

    private boolean showFlashlight = false;
    private int flashlightMarginLeft = 0;
    private int flashlightMarginRight = 30;
    private int flashlightMarginTop = 0;
    private int flashlightMarginBottom = 0;

    private Drawable mFlashlightOnImageDrawable;
    private Drawable mFlashlightOffImageDrawable;
    private Drawable mPdf417BarcodeImageDrawable;

    /**
     * Passed as the EXTRAS_LICENSEE and EXTRAS_LICENSE_KEY extras to the barcode camera activity.
     */
    private final static String OWNER = "card-reader";
    private final static String LICENSE = "YOUR_BARCODE_SDK_LICENSE_KEY";

    /**
     * Set by getInstanceAndShowCameraInterface and consumed by validateLicenseKeyCompleted, which
     * clears it before calling showCameraInterface, so one successful validation opens the camera
     * at most once.
     */
    private boolean canShowCamera = false;

    /**
     * Drawables are not Parcelable, so this and the flashlight images are passed to the camera
     * activities through Utils static setters just before each launch, not through intent extras.
     */
    public void setPdf417BarcodeImageDrawable(Drawable pdf417BarcodeImageDrawable) {
        mPdf417BarcodeImageDrawable = pdf417BarcodeImageDrawable;
    }

    public void setFlashlightImageDrawable(Drawable flashlightOnImageDrawable, Drawable flashlightOffImageDrawable) {
        mFlashlightOnImageDrawable = flashlightOnImageDrawable;
        mFlashlightOffImageDrawable = flashlightOffImageDrawable;
    }

    /**
     * Get the current instance of NorrilinAndroidMobileSDKController
     *
     * @param contextActivity
     * @param cloudUrl
     * @param license
     * @return NorrilinAndroidMobileSDKController
     */
    public static NorrilinAndroidMobileSDKController getInstance(Activity contextActivity, String cloudUrl, String license) {
        if (NorrilinAndroidMobileSDKController.instance == null) {
            NorrilinAndroidMobileSDKController.instance = new NorrilinAndroidMobileSDKController();
        }
        NorrilinAndroidMobileSDKController.instance.setContext(contextActivity);
        NorrilinAndroidMobileSDKController.instance.cloudUrl = cloudUrl;
        // The stored key is the untrimmed argument. Example: with licensekey "ABC", passing " abc
        // " trims to "abc", matches ignoring case and starts nothing; passing "XYZ" stores "XYZ"
        // and starts validation.
        if (license != null && !license.trim().equalsIgnoreCase("") && !license.trim().equalsIgnoreCase(instance.licensekey)) {
            NorrilinAndroidMobileSDKController.instance.licensekey = license;
            NorrilinAndroidMobileSDKController.instance.callValidateLicenseKeyService(license);
        }
        return NorrilinAndroidMobileSDKController.instance;
    }


    /**
     * Get the current instance of NorrilinAndroidMobileSDKController
     *
     * @param contextActivity
     * @param license
     * @return NorrilinAndroidMobileSDKController
     */
    public static NorrilinAndroidMobileSDKController getInstance(Activity contextActivity, String license) {
        if (NorrilinAndroidMobileSDKController.instance == null) {
            NorrilinAndroidMobileSDKController.instance = new NorrilinAndroidMobileSDKController();
        }
        NorrilinAndroidMobileSDKController.instance.setContext(contextActivity);
        if (license != null && !license.trim().equalsIgnoreCase("") && !license.trim().equalsIgnoreCase(instance.licensekey)) {
            NorrilinAndroidMobileSDKController.instance.licensekey = license;
            NorrilinAndroidMobileSDKController.instance.callValidateLicenseKeyService(license);
        }
        return NorrilinAndroidMobileSDKController.instance;
    }

    /**
     * Get the current instance of NorrilinAndroidMobileSDKController
     *
     * @param contextActivity
     * @return NorrilinAndroidMobileSDKController
     */
    public static NorrilinAndroidMobileSDKController getInstance(Activity contextActivity) {
        if (NorrilinAndroidMobileSDKController.instance == null) {
            NorrilinAndroidMobileSDKController.instance = new NorrilinAndroidMobileSDKController();
        }
        NorrilinAndroidMobileSDKController.instance.setContext(contextActivity);
        return NorrilinAndroidMobileSDKController.instance;
    }

    /**
     * Get the current instance of NorrilinAndroidMobileSDKController. You must call
     * getInstance(Activity) first otherwise this method will throw an
     * IllegalStateException
     *
     * @return NorrilinAndroidMobileSDKController
     */
    public static NorrilinAndroidMobileSDKController getInstance() {
        // Returns the existing instance without touching its context.
        if (NorrilinAndroidMobileSDKController.instance == null) {
            throw new IllegalStateException("You must call 'public static NorrilinMobileSdkController getInstance(Activity contextActivity)' first.");
        }
        return NorrilinAndroidMobileSDKController.instance;
    }

    /**
     * Get the current instance of NorrilinAndroidMobileSDKController. The camera
     * interface is shown once the license key has been validated.
     *
     * @param contextActivity
     * @param license
     * @param activity
     * @param cardType
     * @param region
     * @param isBackSide
     * @return NorrilinAndroidMobileSDKController
     */
    public static NorrilinAndroidMobileSDKController getInstanceAndShowCameraInterface(Activity contextActivity,
                                                                                    String license,
                                                                                    Activity activity,
                                                                                    int cardType,
                                                                                    int region,
                                                                                    boolean isBackSide) {
        if (NorrilinAndroidMobileSDKController.instance == null) {
            NorrilinAndroidMobileSDKController.instance = new NorrilinAndroidMobileSDKController();
        }
        NorrilinAndroidMobileSDKController.instance.setContext(contextActivity);

        if (license != null && !license.trim().equalsIgnoreCase("") && !license.trim().equalsIgnoreCase(instance.licensekey)) {
            NorrilinAndroidMobileSDKController.instance.licensekey = license;
            NorrilinAndroidMobileSDKController.instance.callValidateLicenseKeyService(license);
        }

        // validateLicenseKeyCompleted reads these values, together with canShowCamera, when the
        // validation reply arrives and passes them to showCameraInterface.
        NorrilinAndroidMobileSDKController.instance.cardRegion = region;
        NorrilinAndroidMobileSDKController.instance.cardType = cardType;
        NorrilinAndroidMobileSDKController.instance.activityparent = activity;
        NorrilinAndroidMobileSDKController.instance.isBackSide = isBackSide;
        NorrilinAndroidMobileSDKController.instance.canShowCamera = true;

        return NorrilinAndroidMobileSDKController.instance;
    }

    /**
     * Get the current Context associated with this controller.
     *
     * @return the context, or null if there is none
     */
    public static Context getSdkContext() {

        // Returns null rather than throwing when no instance or context exists.
        if (NorrilinAndroidMobileSDKController.instance != null && NorrilinAndroidMobileSDKController.instance.getContext() != null) {
            return NorrilinAndroidMobileSDKController.instance.getContext();
        }
        return null;
    }

    /**
     * Defines the cloud url for calling web services
     *
     * @param cloudUrl
     */
    public void setCloudUrl(String cloudUrl) {
        this.cloudUrl = cloudUrl;
    }

    /**
     * Show/hide the status bar
     *
     * @param showStatusBar
     */
    public void setShowStatusBar(boolean showStatusBar) {
        this.showStatusBar = showStatusBar;
    }

    /**
     * Show/hide top menu bar
     *
     * @param showActionBar
     */
    public void setShowActionBar(boolean showActionBar) {
        this.showActionBar = showActionBar;
    }

    /**
     * Show/hide Watermark at busy screen
     *
     * @param showWatermark
     */
    public void setShowWatermark(boolean showWatermark) {
        this.showWatermark = showWatermark;
    }

    /**
     * Show/hide Initial message at the begin of the scan
     *
     * @param showInitialMessage
     */
    public void setShowInitialMessage(boolean showInitialMessage) {
        this.showInitialMessage = showInitialMessage;
        // Both initial-message setters write stopScanning, and it reaches CameraPDF417 as the
        // "stopScanning" extra.
        this.stopScanning = false;
    }

    /**
     * Show/hide Initial message at the begin of the scan and stop scanning
     * while it is shown
     *
     * @param showInitialMessageAndStopCapture
     */
    public void setShowInitialMessageAndStopCapture(boolean showInitialMessageAndStopCapture) {
        this.showInitialMessage = showInitialMessageAndStopCapture;
        this.stopScanning = true;
    }

    /**
     * Set text and margins for watermark
     *
     * @param watermarkText
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public void setWatermarkText(String watermarkText, int left, int top, int right, int bottom) {
        this.watermark = watermarkText;
        this.watermarkMarginLeft = left;
        this.watermarkMarginTop = top;
        this.watermarkMarginRight = right;
        this.watermarkMarginBottom = bottom;
        // Turns the watermark back on, so a setShowWatermark(false) made earlier is undone; call
        // setShowWatermark afterwards to hide it again.
        this.showWatermark = true;
    }

    /**
     * Set text and style for instruction
     *
     * @param instructionStr
     * @param left
     * @param top
     * @param paint
     */
    public void setInstructionText(String instructionStr, int left, int top, Paint paint) {
        this.instructionText = instructionStr;
        this.instructionMarginLeft = left;
        this.instructionMarginTop = top;
        // A null paint gets a default: white, bold, anti-aliased and dithered, left-aligned, text
        // size 50; the sub-instruction default differs only in size 30.
        if (paint == null) {
            Typeface bold;
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG
                    | Paint.DITHER_FLAG);
            Typeface currentTypeFace = textPaint.getTypeface();
            bold = Typeface.create(currentTypeFace, Typeface.BOLD);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(50);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTypeface(bold);
            this.instructionPaint = textPaint;
        } else {
            this.instructionPaint = paint;
        }
    }

    /**
     * Set text and style for sub instruction
     *
     * @param subInstructionStr
     * @param left
     * @param top
     * @param paint
     */
    public void setSubInstructionText(String subInstructionStr, int left, int top, Paint paint) {
        this.subInstructionText = subInstructionStr;
        this.subInstructionMarginLeft = left;
        this.subInstructionMarginTop = top;
        if (paint == null) {
            Typeface bold;
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG
                    | Paint.DITHER_FLAG);
            Typeface currentTypeFace = textPaint.getTypeface();
            bold = Typeface.create(currentTypeFace, Typeface.BOLD);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(30);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTypeface(bold);
            this.subInstructionPaint = textPaint;
        } else {
            this.subInstructionPaint = paint;
        }
    }

    /**
     * Enable flashlight
     *
     * @param showFlashlight
     */
    public void setFlashlight(boolean showFlashlight) {
        this.showFlashlight = showFlashlight;
    }

    /**
     * Enable flashlight and set margins
     *
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public void setFlashlight(int left, int top, int right, int bottom) {
        this.flashlightMarginLeft = left;
        this.flashlightMarginTop = top;
        this.flashlightMarginRight = right;
        this.flashlightMarginBottom = bottom;
        // Unlike setFlashlight(boolean), setting margins always enables the flashlight.
        this.showFlashlight = true;
    }

    /**
     * Add crop of barcode to info
     *
     * @param canCropBarcode
     */
    public void setCropBarcode(boolean canCropBarcode) {
        this.canCropBarcode = canCropBarcode;
    }

    /**
     * Sets a new license key and validates it if it differs from the current one.
     *
     * @param licensekey
     */
    public void setLicensekey(String licensekey) {
        // Compares with the key stored on the static instance, which is the same object as this
        // one when the controller was obtained through getInstance.
        if (licensekey != null && !licensekey.trim().equalsIgnoreCase("") && !licensekey.trim().equalsIgnoreCase(instance.licensekey)) {
            this.licensekey = licensekey;
            callValidateLicenseKeyService(this.licensekey);
        }
    }

    public void setWebServiceListener(WebServiceListener listener) {
        this.webServiceListener = listener;
    }

    public void setCanShowBracketsOnTablet(boolean canShowBrackets) {
        this.canShowBrackets = canShowBrackets;
    }

    /**
     * Set the camera width
     *
     * @param width
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Returns the internal listener that forwards the cropping events to the
     * listener set by the integrator.
     *
     * @return CardCroppingListener
     */
    public CardCroppingListener getCardCroppingListener() {
        // Returns the forwarding listener, not the integrator's one, so events pass through the
        // controller, and the barcode string can be stored before the integrator sees it.
        return internalCardCroppingListener;
    }

    /**
     * Returns the error listener set by the integrator.
     *
     * @return NorrilinErrorListener
     */
    public NorrilinErrorListener getNorrilinErrorListener() {
        return norrilinErrorListener;
    }

    /**
     * Set the listener that receives the cropping events.
     *
     * @param norrilinCardCroppingListener
     */
    public void setCardCroppingListener(CardCroppingListener norrilinCardCroppingListener) {
        this.norrilinCardCroppingListener = norrilinCardCroppingListener;
    }

    /**
     * Set general errors from class NorrilinAndroidMobileSDKController
     *
     * @param norrilinErrorListener
     */
    public void setNorrilinErrorListener(NorrilinErrorListener norrilinErrorListener) {
        this.norrilinErrorListener = norrilinErrorListener;
    }

    /**
     * Returns the listener that gives this controller control of the
     * barcode camera.
     *
     * @return PDF417Listener
     */
    public PDF417Listener getPDF417Listener() {
        return pdf417Listener;
    }

    /**
     * Return the current barcode camera Activity, stored when the barcode
     * scan times out. You will need this method if you want to finish the camera.
     *
     * @return the barcode camera Activity, or null
     */
    public Context getBarcodeCameraContext() {

        // Null until a barcode timeout has occurred, and null again after
        // finishScanningBarcodeCamera.
        return cameraPdf417Activity;

    }

    /**
     * Use this method to pause the scanner (PDF417). Any call to this method
     * will fail if the user is not scanning.
     */
    public void pauseScanningBarcodeCamera() {
        cameraPdf417Activity.pauseScanning();
    }

    /**
     * Use this method to resume the scanner (PDF417). Any call to this method
     * will fail if the user is not scanning.
     */
    public void resumeScanningBarcodeCamera() {
        cameraPdf417Activity.resumeScanning();
    }

    /**
     * Finishes the current barcode camera activity. Throws a
     * NullPointerException if there is none.
     */
    public void finishScanningBarcodeCamera() {
        cameraPdf417Activity.finish();
        // Clearing the reference lets the next timeout store a fresh activity; calling this again
        // before that throws NullPointerException.
        cameraPdf417Activity = null;
    }

    /**
     * Check if the validateLicenseKey has been set and it has been finished
     *
     * @return TaskState
     */
    public TaskState getValidationState() {
        // All four task states live in the AppContext singleton rather than in this controller;
        // the completion handlers set them to FINISHED.
        return AppContext.getInstance().getValidationState();
    }

    /**
     * Check if the activateLicenseKey has been set and it has been finished.
     *
     * @return TaskState
     */
    public TaskState getActivationState() {
        return AppContext.getInstance().getActivationState();
    }

    /**
     * Check if the showCameraInterface has been set and it has been finished.
     *
     * @return TaskState
     */
    public TaskState getCroppingState() {
        return AppContext.getInstance().getCroppingState();
    }

    /**
     * Check if the callProcessImageService has been set and that it has been
     * finished.
     *
     * @return TaskState
     */
    public TaskState getCardProcessingState() {
        return AppContext.getInstance().getCardProcessingState();
    }

    /**
     * Reset all public states of this class
     */
    public synchronized void reinitTaskStates() {
        // Only the published states change; a task still running will later set its own state to
        // FINISHED when its reply arrives.
        AppContext.getInstance().setValidationState(TaskState.NEVER_STARTED);
        AppContext.getInstance().setActivationState(TaskState.NEVER_STARTED);
        AppContext.getInstance().setCroppingState(TaskState.NEVER_STARTED);
        AppContext.getInstance().setCardProcessingState(TaskState.NEVER_STARTED);
    }

    /**
     * Each call replaces the descriptor with a new object holding only the layout id.
     */
    public void setInitialMessageDescriptor(Integer idLayout) {
        this.initialDescriptor = new InitialDescriptor();
        this.initialDescriptor.setIdLayout(idLayout);
    }

    public void setInitialMessageDescriptor(String initialMessage,
                                            int backgroundColorRed, int backgroundColorGreen,
                                            int backgroundColorBlue, int backgroundColorAlpha) {

        // Writes into the same map on each call, overwriting the previous values under these five
        // keys.
        this.initialMessage.put("initialMessage", initialMessage);
        this.initialMessage.put("backgroundColorRed", backgroundColorRed);
        this.initialMessage.put("backgroundColorGreen", backgroundColorGreen);
        this.initialMessage.put("backgroundColorBlue", backgroundColorBlue);
        this.initialMessage.put("backgroundColorAlpha", backgroundColorAlpha);
    }

    public void setFinalMessageDescriptor(Integer idLayout) {
        this.finalDescriptor = new FinalDescriptor();
        this.finalDescriptor.setIdLayout(idLayout);
    }

    public void setFinalMessageDescriptor(String finalMessage,
                                          int backgroundColorRed, int backgroundColorGreen,
                                          int backgroundColorBlue, int backgroundColorAlpha) {

        this.finalMessage.put("finalMessage", finalMessage);
        this.finalMessage.put("backgroundColorRed", backgroundColorRed);
        this.finalMessage.put("backgroundColorGreen", backgroundColorGreen);
        this.finalMessage.put("backgroundColorBlue", backgroundColorBlue);
        this.finalMessage.put("backgroundColorAlpha", backgroundColorAlpha);
    }

    public InitialDescriptor getInitialDescriptor() {
        return initialDescriptor;
    }

    /**
     * Returns the live map as a raw Map, so changes made by the caller change what the controller
     * holds.
     */
    public Map getInitialMessage() {
        return initialMessage;
    }

    public FinalDescriptor getFinalDescriptor() {
        return finalDescriptor;
    }

    public Map getFinalMessage() {
        return finalMessage;
    }

    /**
     * Call this method to process the images. The results are passed through
     * the WebServiceListener.
     *
     * @param frontImage
     * @param backImage
     * @param pdf417
     * @param implementedActivity
     * @param options
     */
    public synchronized void callProcessImageServices(final Bitmap frontImage,
                                                      final Bitmap backImage, final String pdf417,
                                                      final Activity implementedActivity,
                                                      final ProcessImageRequestOptions options) {

        // Facial match without both images: return FacialData with facial match set to false
        if (options.norrilinCardType == CardType.FACIAL_RECOGNITION && (frontImage == null || backImage == null)) {
            // This shortcut needs norrilinLicenseDetails (set by a successful validation) and
            // webServiceListener, and it does not change the card processing state.
            FacialData facialData = new FacialData();
            facialData.facialMatch = false;
            facialData.isFacialEnabled = norrilinLicenseDetails.isFacialAllowed();
            facialData.faceLivelinessDetection = AppContext.getInstance().isLiveFaceDetected();
            facialData.facialMatchConfidenceRating = null;
            webServiceListener.processImageServiceCompleted(facialData);
            return;
        }

        // A request already in progress only produces a log entry; this call still goes on and
        // sends a second request.
        if (TaskState.RUNNING.equals(AppContext.getInstance().getCardProcessingState())) {
            Utils.appendLog("Alert",
                    "You already have a processing call in progress.");

        }

        AppContext.getInstance().setCardProcessingState(TaskState.RUNNING);

        // Stored in the field because the reply handler and checkResponseErrorCodes read cardType
        // from there, not from the options.
        this.cardType = options.norrilinCardType;


        if (cloudUrl == null) {
            cloudUrl = NORRILIN_WEB_SERVER;
        }

        // Each input check only reports through didFailWithError with code 2; the method still
        // builds the URL and sends the request afterwards.
        final CodeMessageValue error = new CodeMessageValue("", 200);
        if (frontImage == null) {
            error.code = 2;
            error.message = "Failed to process card because a front image was not provided.";
            if (norrilinErrorListener != null) {
                norrilinErrorListener.didFailWithError(error.code, error.message);
            }

        }
        // A driver's license needs either a back image or a PDF417 string; the other card types
        // need neither.
        if (backImage == null && pdf417 == null && cardType == CardType.DRIVERS_LICENSE) {
            error.code = 2;
            error.message = "Failed to process card because a back image or PDF417 string was not provided.";
            if (norrilinErrorListener != null) {
                norrilinErrorListener.didFailWithError(error.code, error.message);
            }

        }

        String webUrl = "";
        switch (cardType) {
            case CardType.DRIVERS_LICENSE:
                // The region from the options overrides the one set at camera launch.
                // licenseCardWithJson and checkResponseErrorCodes read it later.
                this.cardRegion = options.iRegion;

                if (0 == this.cardRegion || (1 == this.cardRegion && pdf417 != null)) {
                    webUrl = "https://" + cloudUrl + "/" + "CSSNService" + "/"
                            + "CardProcessor" + "/" + "ProcessDLDuplexBS" + "/" + options.iRegion + "/" +
                            options.autoDetectState + "/" + options.stateID + "/" +
                            options.faceDetec + "/" + options.signDetec + "/" +
                            options.reformatImage + "/" + options.reformatImageColor + "/" +
                            options.DPI + "/" + options.imageSource;
                } else {
                    webUrl = "https://" + cloudUrl + "/" + "CSSNService" + "/"
                            + "CardProcessor" + "/" + "ProcessDLDuplex" + "/" + options.iRegion + "/" +
                            options.autoDetectState + "/" + options.stateID + "/" +
                            options.faceDetec + "/" + options.signDetec + "/" +
                            options.reformatImage + "/" + options.reformatImageColor + "/" +
                            options.DPI + "/" + options.imageSource;
                }


                break;
            case CardType.MEDICAL_INSURANCE:
                // The path segments are positional, so changing their order or leaving one out
                // changes the request that is sent.
                webUrl = "https://" + cloudUrl + "/" + "CSSNService" + "/"
                        + "CardProcessor" + "/" + "ProcessMedInsuranceCard" + "/" + options.reformatImage + "/" +
                        options.reformatImageColor + "/" +
                        options.DPI + "/" + options.cropImage;
                break;
            case CardType.PASSPORT:

                webUrl = "https://" + cloudUrl + "/" + "CSSNService" + "/"
                        + "CardProcessor" + "/" + "ProcessPassport" + "/" + options.faceDetec + "/" +
                        options.signDetec + "/" + options.reformatImage + "/" +
                        options.reformatImageColor + "/" + options.DPI + "/" +
                        options.cropImage + "/" + options.imageSource;
                break;
            case CardType.FACIAL_RECOGNITION:
                // The facial URL carries no option segments; the images travel in the request
                // built by HttpProcessImageRequestTask.
                webUrl = "https://" + cloudUrl + "/" + "CSSNService" + "/"
                        + "CardProcessor" + "/" + "FacialMatch";
                break;
            // Any card type other than these four throws, after the processing state has already
            // been set to RUNNING.
            default:
                throw new IllegalArgumentException(
                        "The options.NorrilinCardType can not be processed. This method is wrong implemented or you passed wrong values.");
        }

        URI uri = null;
        try {
            uri = new URI(webUrl);
        } catch (URISyntaxException e) {
            Utils.appendLog(TAG, "Error while parsing url in for the webservice");
        }

        // toASCIIString percent-encodes any non-ASCII characters the option values bring into the
        // path.
        final String uriRequest = uri.toASCIIString();


        // The AsyncTask is created and started on the main thread, which older platform releases
        // require of that class.
        implementedActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // cardType, cardRegion and licensekey are read from the fields when the Runnable
                // runs, not when this method was called, so a change in between is picked up.
                HttpProcessImageRequestTask request = new HttpProcessImageRequestTask(
                        implementedActivity.getApplicationContext(), frontImage, backImage, cardType, cardRegion, licensekey, pdf417);
                request.setListener(new NetworkListener() {

                    @Override
                    public void networkRequestCompleted(String result, int code) {

                        processImageRequestCompleted(result, code);
                    }
                });

                // execute() uses the serial AsyncTask executor on API 11 and later, so this
                // request queues behind other serial tasks, whereas validation and activation use
                // the thread pool.
                request.execute(uriRequest);

            }
        });
    }

    /**
     * This will online activate the given key. The activateLicenseKeyCompleted
     * of the WebServiceListener class will be called with the result.
     *
     * @param licenseKey
     */
    public synchronized void callActivateLicenseKeyService(final String licenseKey) {


        // Only logs when an activation is already running; a second request is still started.
        if (TaskState.RUNNING.equals(AppContext.getInstance().getActivationState())) {
            Utils.appendLog("Alert",
                    "You already have a activation call in progress.");

        }

        // Unlike callProcessImageServices, an empty cloudUrl is replaced as well as null.
        if (TextUtils.isEmpty(cloudUrl)) {
            cloudUrl = NORRILIN_WEB_SERVER;
        }

        AppContext.getInstance().setActivationState(TaskState.RUNNING);

        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final HttpActivateLicenseRequestTask request = new HttpActivateLicenseRequestTask(
                        getContext().getApplicationContext());
                request.setCloudAddress(cloudUrl);
                request.setLicenseKey(licenseKey);
                request.setListener(new NetworkListener() {

                    @Override
                    public void networkRequestCompleted(String result, int code) {
                        activateLicenseKeyRequestCompleted(result, code);
                    }
                });
                // On API 11 and later execute() would be serial, so the thread-pool executor lets
                // this run alongside other tasks; older releases already run execute() in a pool.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    request.execute();
                }
            }
        });
    }

    /**
     * This will online validate the given key. If the key is valid, you are
     * able to use the showCameraInterface services. If not, the
     * showCameraInterface method will return an error and will not call the
     * camera interface. This method will return results the validateLicense
     * method of the WebServiceListener class.
     *
     * @param licensekey
     */
    public synchronized void callValidateLicenseKeyService(String licensekey) {


        if (TaskState.RUNNING.equals(AppContext.getInstance().getValidationState())) {
            Utils.appendLog("Alert",
                    "You already have a validation call in progress.");

        }

        AppContext.getInstance().setValidationState(TaskState.RUNNING);

        // Storing the key here means a later getInstance or setLicensekey with the same key,
        // trimmed and ignoring case, does not validate it again.
        this.licensekey = licensekey;
        cloudUrl = NORRILIN_WEB_SERVER;
        HttpValidateLicenseRequestTask httpValidateLicenseRequestTask = new HttpValidateLicenseRequestTask(
                context);
        httpValidateLicenseRequestTask.setCloudAddress(cloudUrl);
        httpValidateLicenseRequestTask
                .setLicenseKey(this.licensekey);
        httpValidateLicenseRequestTask.setListener(new NetworkListener() {

            @Override
            public void networkRequestCompleted(String result, int code) {
                validateLicenseKeyCompleted(result, code);
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            httpValidateLicenseRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            httpValidateLicenseRequestTask.execute();
        }

    }

    /**
     * Call the camera interface for the specify cardType.
     *
     * @param activity   the activity that will be called.
     * @param cardType   the card type associate with the activity.
     * @param region     region to identify drivers and insurance card
     * @param isBackSide whether the back side is captured
     */
    @Deprecated
    public synchronized void showCameraInterface(Activity activity, int cardType, int region,
                                                 boolean isBackSide) {

        this.cardRegion = region;
        this.cardType = cardType;
        this.activityparent = activity;
        this.isBackSide = isBackSide;

        switch (cardType) {
            case CardType.PASSPORT:
            case CardType.MEDICAL_INSURANCE:
                showManualCameraInterface(activityparent, cardType, region, false);
                break;
            case CardType.DRIVERS_LICENSE:
                if ((region == 0 || region == 1) && this.isBackSide) {
                    showCameraInterfacePDF417(activityparent, cardType, region);
                } else {
                    showManualCameraInterface(activityparent, cardType, region, this.isBackSide);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Call the camera interface for the specify cardType.
     *
     * @param activity   the activity that will be called.
     * @param cardType   the card type associate with the activity.
     * @param region     region to identify drivers and insurance card
     * @param isBackSide whether the back side is captured
     */
    public synchronized void showManualCameraInterface(Activity activity, int cardType, int region, boolean isBackSide) {

        this.cardRegion = region;
        this.cardType = cardType;
        this.activityparent = activity;
        this.isBackSide = isBackSide;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
            // Anything other than granted requests the permission with code
            // Permission.PERMISSION_CAMERA and returns without launching, so the integrator has to
            // call again after the permission result arrives.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED || permissionCheck == -1) {
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, Permission.PERMISSION_CAMERA);
                return;
            }
        }
        // Only reports an offline network through didFailWithError with code 0; the launch
        // continues.
        this.validateUserConnection();
        // False whenever validation has not yet succeeded, because norrilinLicenseDetails is null;
        // the reason is reported through didFailWithError.
        if (this.validateUserAction()) {

            if (TaskState.RUNNING.equals(AppContext.getInstance().getCroppingState())) {
                Utils.appendLog("Alert",
                        "You already have a cropping in progress.");

            }

            AppContext.getInstance().setCroppingState(TaskState.RUNNING);

            // A device that fails the Camera2 check gets CameraCardDetectManual; both branches
            // send the same extras.
            boolean supportsCamera2 = supportCamera2(activity);
            if (supportsCamera2) {
                Utils.appendLog(TAG, "camera2 selected");
                Intent mIntent = new Intent(activity, Camera2CardDetectManual.class);

                mIntent.putExtra("cardType", cardType);
                mIntent.putExtra("isBackSide", isBackSide);

                mIntent.putExtra("width", width);
                mIntent.putExtra("height", height);
                mIntent.putExtra("showWatermark", showWatermark);
                mIntent.putExtra("FLASHLIGHT", showFlashlight);
                mIntent.putExtra("showStatusBar", showStatusBar);
                mIntent.putExtra("showActionBar", showActionBar);
                mIntent.putExtra("canShowBrackets", canShowBrackets);
                // The tablet check comes from a static helper on the facial camera class and is
                // reused by both card cameras.
                mIntent.putExtra("tablet", Camera2FacialRecognitionManual.isTabletDevice(activity));

                Utils.setDrawableFlashlightOn(mFlashlightOnImageDrawable);
                Utils.setDrawableFlashlightOff(mFlashlightOffImageDrawable);


                activity.startActivity(mIntent);

            } else {
                Utils.appendLog(TAG, "camera1 selected");
                Intent mIntent = new Intent(activity, CameraCardDetectManual.class);

                mIntent.putExtra("cardType", cardType);
                mIntent.putExtra("isBackSide", isBackSide);
                mIntent.putExtra("width", width);
                mIntent.putExtra("height", height);
                mIntent.putExtra("showWatermark", showWatermark);
                mIntent.putExtra("FLASHLIGHT", showFlashlight);
                mIntent.putExtra("showStatusBar", showStatusBar);
                mIntent.putExtra("showActionBar", showActionBar);
                mIntent.putExtra("canShowBrackets", canShowBrackets);
                mIntent.putExtra("tablet", Camera2FacialRecognitionManual.isTabletDevice(activity));

                Utils.setDrawableFlashlightOn(mFlashlightOnImageDrawable);
                Utils.setDrawableFlashlightOff(mFlashlightOffImageDrawable);


                activity.startActivity(mIntent);

            }
        }
    }

    /**
     * Example: 3 is ignored and the timeout stays at its previous value, 20 by default; 5 is
     * accepted.
     */
    public synchronized void setFacialRecognitionTimeoutInSeconds(int seconds) {
        if (seconds >= 5) { //Min 5 seconds
            this.facialRecognitionTimeoutInSeconds = seconds;
        }
    }

    public synchronized int getFacialRecognitionTimeoutInSeconds() {
        return this.facialRecognitionTimeoutInSeconds;
    }

    /**
     * Returns true only when the facial camera activity is started. It does not request camera
     * permission, and it leaves cardType unchanged, so cardType is set only by the next processing
     * call.
     */
    public synchronized boolean showManualFacialCameraInterface(Activity activity) {

        this.activityparent = activity;
        this.validateUserConnection();
        if (this.validateUserAction()) {

            if (TaskState.RUNNING.equals(AppContext.getInstance().getCroppingState())) {
                Utils.appendLog("Alert",
                        "You already have a cropping in progress.");
            }

            AppContext.getInstance().setCroppingState(TaskState.RUNNING);

            // norrilinLicenseDetails cannot be null here, because validateUserAction returned true
            // only after isLicenseKeyAuthorized found it non-null.
            if(this.norrilinLicenseDetails.isFacialAllowed()) {
                Intent mIntent = new Intent(activity, Camera2FacialRecognitionManual.class);
                mIntent.putExtra("width", width);
                mIntent.putExtra("height", height);
                mIntent.putExtra("FLASHLIGHT", showFlashlight);
                mIntent.putExtra("showStatusBar", showStatusBar);
                mIntent.putExtra("showActionBar", showActionBar);

                Utils.setDrawableFlashlightOn(mFlashlightOnImageDrawable);
                Utils.setDrawableFlashlightOff(mFlashlightOffImageDrawable);

                activity.startActivity(mIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Call the camera interface for the specify cardType for barcode support.
     *
     * @param activity the activity that will be called.
     * @param cardType the card type associate with the activity.
     * @param region   region to identify drivers and insurance card
     */
    public synchronized void showCameraInterfacePDF417(Activity activity, int cardType,
                                                       int region) {
        this.cardRegion = region;
        this.cardType = cardType;
        this.activityparent = activity;

        this.validateUserConnection();
        if (this.validateUserAction()) {

            if (TaskState.RUNNING.equals(AppContext.getInstance().getCroppingState())) {
                Utils.appendLog("Alert",
                        "You already have a cropping in progress.");

            }
            // The barcode camera gets the PDF417 image drawable in addition to the two flashlight
            // images.
            Intent mIntent = new Intent(context, CameraPDF417.class);

            Utils.setDrawableFlashlightOn(mFlashlightOnImageDrawable);
            Utils.setDrawableFlashlightOff(mFlashlightOffImageDrawable);
            Utils.setDrawablePDF417(mPdf417BarcodeImageDrawable);

            mIntent.putExtra("FLASHLIGHT", showFlashlight);
            mIntent.putExtra("SHOWINITIALMESSAGE", showInitialMessage);
            mIntent.putExtra("WATERMARK", showWatermark);
            mIntent.putExtra("canCropBarcode", canCropBarcode);
            mIntent.putExtra("showStatusBar", showStatusBar);
            mIntent.putExtra("showActionBar", showActionBar);
            mIntent.putExtra("stopScanning", stopScanning);
            mIntent.putExtra("EXTRAS_LICENSE_KEY", this.LICENSE);
            mIntent.putExtra("EXTRAS_LICENSEE", this.OWNER);
            // Null quiet zone allowed lets the recognizer read PDF417 codes printed without the
            // usual blank margin around them.
            Pdf417RecognizerSettings pdf417RecognizerSettings = new Pdf417RecognizerSettings();
            pdf417RecognizerSettings.setNullQuietZoneAllowed(true);
            mIntent.putExtra("EXTRAS_RECOGNIZER_SETTINGS_ARRAY",
                    new RecognizerSettings[]{pdf417RecognizerSettings});
            activity.startActivity(mIntent);
        }
    }

    public String getDeviceCountryName() {
        // Every device location getter returns null unless tracking is enabled, AssureID is
        // licensed and a geocoded address exists. norrilinLicenseDetails must be set, or this
        // throws.
        if (this.locationTrackingEnabled && this.norrilinLicenseDetails.isAssureIDAllowed() && this.address != null) {
            return this.address.getCountryName();
        } else {
            return null;
        }
    }

    public String getDeviceCountryCode() {
        if (this.locationTrackingEnabled && this.norrilinLicenseDetails.isAssureIDAllowed() && this.address != null) {
            return this.address.getCountryCode();
        } else {
            return null;
        }
    }

    /**
     * For US addresses the state comes from the text of the address lines, not from getAdminArea,
     * so the result is a two-letter code comparable to card data; elsewhere the admin area name is
     * returned unchanged.
     */
    public String getDeviceState() {
        if (this.locationTrackingEnabled && this.norrilinLicenseDetails.isAssureIDAllowed() && this.address != null) {
            String state = this.address.getAdminArea();
            if (this.getDeviceCountryCode() != null && this.getDeviceCountryCode().equalsIgnoreCase("US")) {

                String fullAddress = "";
                // Null lines are skipped, and every line is prefixed with a space, so the pattern
                // can match a code at the start of a line.
                for (int j = 0; j <= this.address.getMaxAddressLineIndex(); j++) {
                    if (this.address.getAddressLine(j) != null)
                        fullAddress += " " + this.address.getAddressLine(j);
                }

                String stateCode = null;
                Pattern pattern = Pattern.compile(" [A-Z]{2} ");
                // Search the two letter state code in the part before the country
                String upperAddress = fullAddress.toUpperCase();
                // Searching only before "USA" keeps the country suffix out of the matches; without
                // "USA" the whole text is searched.
                int countryIndex = upperAddress.indexOf("USA");
                String helper = countryIndex >= 0 ? upperAddress.substring(0, countryIndex) : upperAddress;
                Matcher matcher = pattern.matcher(helper);
                // The last match wins. Example: for the text " A ST B, IL 99999, USA", the part
                // before "USA" yields " ST " and then " IL ", so "IL" is returned. With no match
                // the result is null, even for a US address.
                while (matcher.find()) {
                    stateCode = matcher.group().trim();
                }


                return stateCode;
            } else {
                return state;
            }
        } else {
            return null;
        }
    }

    public String getDeviceArea() {
        if (this.locationTrackingEnabled && this.norrilinLicenseDetails.isAssureIDAllowed() && this.address != null) {
            return this.address.getSubLocality();
        } else {
            return null;
        }
    }

    public String getDeviceCity() {
        if (this.locationTrackingEnabled && this.norrilinLicenseDetails.isAssureIDAllowed() && this.address != null) {
            return this.address.getLocality();
        } else {
            return null;
        }
    }

    public String getDeviceZipCode() {
        if (this.locationTrackingEnabled && this.norrilinLicenseDetails.isAssureIDAllowed() && this.address != null) {
            return this.address.getPostalCode();
        } else {
            return null;
        }
    }

    /**
     * Returns only the first address line; getMaxAddressLineIndex is -1 when the address has no
     * lines.
     */
    public String getDeviceAddress() {
        if (this.locationTrackingEnabled && this.norrilinLicenseDetails.isAssureIDAllowed() && this.address != null) {
            if (this.address.getMaxAddressLineIndex() >= 0) {
                return this.address.getAddressLine(0);
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * The flag is set even when the license is not yet validated. validateLicenseKeyCompleted
     * calls this again after a successful validation that allows AssureID, so tracking starts
     * then.
     */
    public void enableLocationAuthentication(Activity activity) {
        this.locationTrackingEnabled = true;

        if (!this.locationTrackingStarted && this.norrilinLicenseDetails != null && this.norrilinLicenseDetails.isAssureIDAllowed()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
                // On a missing permission this requests it with Permission.PERMISSION_LOCATION and
                // returns, so tracking starts only when this is called again after the grant.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED || permissionCheck == -1) {
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Permission.PERMISSION_LOCATION);
                    return;
                }
            }
            // updateLocation supplies a last known fix when one exists, and updateAddress geocodes
            // it at once; later fixes arrive through onLocationChanged.
            updateLocation(activity);
            updateAddress();
        }
    }

    /**
     * Creates the geocoder lazily from the current context. getFromLocation runs synchronously on
     * the calling thread. On IOException or IllegalArgumentException the previous address is kept.
     */
    private void updateAddress() {
        try {
            if (this.geocoder == null && this.getContext() != null) {
                this.geocoder = new Geocoder(this.getContext(), Locale.getDefault());
            }
            if (this.location != null && this.geocoder != null) {
                // Asks for at most one result; an empty list also keeps the previous address.
                List<Address> addresses = this.geocoder.getFromLocation(this.location.getLatitude(), this.location.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    this.address = addresses.get(0);
                }
            }
        } catch (IOException ioe) {

        } catch (IllegalArgumentException iae) {

        }
    }

    /**
     * Tries the network provider first, and the GPS provider only when no network fix was found.
     * This object is registered for updates no more often than every 5 minutes (300000 ms) or 1000
     * m, and any exception only prints a stack trace.
     */
    private void updateLocation(Activity activity) {
        try {
            int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
            // Tracking is not marked started here, so a later enableLocationAuthentication tries
            // again.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED || permissionCheck == -1) {
                return;
            }
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With neither provider enabled, tracking is not marked started, so a later call can
            // try again.
            if (!isGPSEnabled && !isNetworkEnabled) {
                // no network provider is enabled
            } else {
                this.canGetLocation = true;
                this.locationTrackingStarted = true;
                // First get location from Network Provider
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }
                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled) {
                    if (location == null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each new fix replaces the stored location and immediately geocodes it again, so the device
     * getters follow the latest fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        this.updateAddress();
    }

    /**
     * Required by LocationListener; provider and status changes are ignored and the registrations
     * stay as they are.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    // Result values: 1 = match, 0 = no match, 2 = not tested
    private Card updateDeviceLocationTest(Card card, int cardType) {
        switch (cardType) {
            case CardType.DRIVERS_LICENSE:
                DriversLicenseCard dl = (DriversLicenseCard) card;
                if (dl.getZip() != null && this.getDeviceZipCode() != null) {
                    if (dl.getZip().equalsIgnoreCase(this.getDeviceZipCode())) {
                        card.idLocationZipcodeTestResult = LocationVerificationResult.PASSED;
                    } else {
                        card.idLocationZipcodeTestResult = LocationVerificationResult.FAILED;
                    }
                } else {
                    card.idLocationZipcodeTestResult = LocationVerificationResult.NOT_AVAILABLE;
                }

                if (dl.getCity() != null && this.getDeviceCity() != null) {
                    if (dl.getCity().equalsIgnoreCase(this.getDeviceCity())) {
                        card.idLocationCityTestResult = LocationVerificationResult.PASSED;
                    } else {
                        card.idLocationCityTestResult = LocationVerificationResult.FAILED;
                    }
                } else {
                    card.idLocationCityTestResult = LocationVerificationResult.NOT_AVAILABLE;
                }

                // In the US getDeviceState yields a two-letter code, so a card state stored as a
                // full name fails this comparison there.
                if (dl.getState() != null && this.getDeviceState() != null) {
                    if (dl.getState().equalsIgnoreCase(this.getDeviceState())) {
                        card.idLocationStateTestResult = LocationVerificationResult.PASSED;
                    } else {
                        card.idLocationStateTestResult = LocationVerificationResult.FAILED;
                    }
                } else {
                    card.idLocationStateTestResult = LocationVerificationResult.NOT_AVAILABLE;
                }

                // A driver's license compares its country with the device country name, while a
                // passport compares nationality with the country code.
                if (dl.getIdCountry() != null && this.getDeviceCountryName() != null) {
                    if (dl.getIdCountry().equalsIgnoreCase(this.getDeviceCountryName())) {
                        card.idLocationCountryTestResult = LocationVerificationResult.PASSED;
                    } else {
                        card.idLocationCountryTestResult = LocationVerificationResult.FAILED;
                    }
                } else {
                    card.idLocationCountryTestResult = LocationVerificationResult.NOT_AVAILABLE;
                }

                break;
            case CardType.MEDICAL_INSURANCE:
                MedicalCard medicalCard = (MedicalCard) card;
                if (medicalCard.getZip() != null && this.getDeviceZipCode() != null) {
                    if (medicalCard.getZip().equalsIgnoreCase(this.getDeviceZipCode())) {
                        card.idLocationZipcodeTestResult = LocationVerificationResult.PASSED;
                    } else {
                        card.idLocationZipcodeTestResult = LocationVerificationResult.FAILED;
                    }
                } else {
                    card.idLocationZipcodeTestResult = LocationVerificationResult.NOT_AVAILABLE;
                }

                if (medicalCard.getCity() != null && this.getDeviceCity() != null) {
                    if (medicalCard.getCity().equalsIgnoreCase(this.getDeviceCity())) {
                        card.idLocationCityTestResult = LocationVerificationResult.PASSED;
                    } else {
                        card.idLocationCityTestResult = LocationVerificationResult.FAILED;
                    }
                } else {
                    card.idLocationCityTestResult = LocationVerificationResult.NOT_AVAILABLE;
                }

                if (medicalCard.getState() != null && this.getDeviceState() != null) {
                    if (medicalCard.getState().equalsIgnoreCase(this.getDeviceState())) {
                        card.idLocationStateTestResult = LocationVerificationResult.PASSED;
                    } else {
                        card.idLocationStateTestResult = LocationVerificationResult.FAILED;
                    }
                } else {
                    card.idLocationStateTestResult = LocationVerificationResult.NOT_AVAILABLE;
                }

                // Medical cards never get a country comparison.
                card.idLocationCountryTestResult = LocationVerificationResult.NOT_AVAILABLE;

                break;
            // Passports are compared only on country; zip, city and state are always
            // NOT_AVAILABLE.
            case CardType.PASSPORT:
                PassportCard passport = (PassportCard) card;
                card.idLocationZipcodeTestResult = LocationVerificationResult.NOT_AVAILABLE;
                card.idLocationCityTestResult = LocationVerificationResult.NOT_AVAILABLE;
                card.idLocationStateTestResult = LocationVerificationResult.NOT_AVAILABLE;

                if (passport.getNationality() != null && this.getDeviceCountryCode() != null) {
                    if (passport.getNationality().equalsIgnoreCase(this.getDeviceCountryCode())) {
                        card.idLocationCountryTestResult = LocationVerificationResult.PASSED;
                    } else {
                        card.idLocationCountryTestResult = LocationVerificationResult.FAILED;
                    }
                } else {
                    card.idLocationCountryTestResult = LocationVerificationResult.NOT_AVAILABLE;
                }


                // Any other card type, such as facial data, is returned without changes.
                break;
        }

        return card;
    }

    private Drawable getPdf417BarcodeImageDrawable() {
        return mPdf417BarcodeImageDrawable;
    }

    protected Activity getContext() {
        return this.context;
    }

    protected void setContext(Activity context) {
        this.context = context;
    }

    public String getWatermarkText() {
        return this.watermark;
    }

    public String getInstructionText() {
        return this.instructionText;
    }

    public String getSubInstructionText() {
        return this.subInstructionText;
    }

    public int getWatermarkMarginLeft() {
        return this.watermarkMarginLeft;
    }

    public int getWatermarkMarginTop() {
        return this.watermarkMarginTop;
    }

    public int getWatermarkMarginRight() {
        return this.watermarkMarginRight;
    }

    public int getWatermarkMarginBottom() {
        return this.watermarkMarginBottom;
    }

    public int getFlashlightMarginLeft() {
        return this.flashlightMarginLeft;
    }

    public int getFlashlightMarginTop() {
        return this.flashlightMarginTop;
    }

    public int getFlashlightMarginRight() {
        return this.flashlightMarginRight;
    }

    public int getFlashlightMarginBottom() {
        return this.flashlightMarginBottom;
    }

    public int getInstructionMarginLeft() {
        return this.instructionMarginLeft;
    }

    public int getSubInstructionMarginLeft() {
        return this.subInstructionMarginLeft;
    }

    public int getInstructionMarginTop() {
        return this.instructionMarginTop;
    }

    public int getSubInstructionMarginTop() {
        return this.subInstructionMarginTop;
    }

    public Paint getSubInstructionPaint() {
        return this.subInstructionPaint;
    }

    public Paint getInstructionPaint() {
        return this.instructionPaint;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * The state is set to FINISHED before anything else, so it is updated even when no
     * webServiceListener is set; in that case nothing is reported at all. A null reply is reported
     * with code 4, a transport code rejected by isRequestValid is reported with the reply text,
     * and any other reply is checked by checkResponseErrorCodes before parsing.
     */
    private void processImageRequestCompleted(String result, int code) {
        AppContext.getInstance().setCardProcessingState(TaskState.FINISHED);
        try {
            if (webServiceListener == null) {
                return;
            }
            CodeMessageValue error = new CodeMessageValue("", 200);
            if (result != null) {
                if (isRequestValid(code)) {
                    // A non-null result means a server-side error, so the reply is never parsed
                    // into a card.
                    error = checkResponseErrorCodes(result);
                    if (error != null) {
                        if (norrilinErrorListener != null) {
                            norrilinErrorListener.didFailWithError(
                                    error.code, error.message);
                        }
                    } else {

                        // Uses the cardType stored by the most recent processing call.
                        switch (cardType) {
                            case CardType.PASSPORT:

                                PassportCard passportCard = PassportCard
                                        .NorrilinPassportCardWithJson(result);
                                passportCard = (PassportCard) this.updateDeviceLocationTest(passportCard, CardType.PASSPORT);
                                webServiceListener
                                        .processImageServiceCompleted(passportCard);
                                break;
                            case CardType.MEDICAL_INSURANCE:
                                MedicalCard medicalCard = MedicalCard
                                        .NorrilinMedicalCardWithJson(result);
                                medicalCard = (MedicalCard) this.updateDeviceLocationTest(medicalCard, CardType.MEDICAL_INSURANCE);
                                webServiceListener
                                        .processImageServiceCompleted(medicalCard);
                                break;
                            case CardType.DRIVERS_LICENSE:
                                // The driver's license parser also needs the region, so a region
                                // changed by a later call affects this parse.
                                DriversLicenseCard licenseCard = DriversLicenseCard
                                        .licenseCardWithJson(result, cardRegion);
                                licenseCard = (DriversLicenseCard) this.updateDeviceLocationTest(licenseCard, CardType.DRIVERS_LICENSE);
                                webServiceListener
                                        .processImageServiceCompleted(licenseCard);
                                break;
                            // Facial results skip the device-location comparison.
                            case CardType.FACIAL_RECOGNITION:
                                FacialData facialData = FacialData.NorrilinFacialDataWithJson(result);
                                webServiceListener
                                        .processImageServiceCompleted(facialData);
                                break;
                            // The exception thrown here is caught below and reported through
                            // didFailWithError with code 4 and its message.
                            default:
                                throw new IllegalStateException(
                                        "This method is wrong implemented or the current cardType is not valid.");
                        }

                    }

                } else {

                    error.code = code;
                    error.message = result;
                    if (norrilinErrorListener != null) {
                        norrilinErrorListener.didFailWithError(error.code,
                                error.message);
                    }
                }

            } else {
                error.code = 4;
                error.message = "NorrilinErrorUnknown";
                if (norrilinErrorListener != null) {
                    norrilinErrorListener.didFailWithError(error.code,
                            error.message);
                }
            }
        } catch (Exception e) {
            // Parse failures, ClassCastException from the location test and the thrown
            // IllegalStateException all end here, as code 4.
            Utils.appendLog(TAG,
                    "Error: " + e.getMessage());
            if (norrilinErrorListener != null) {
                norrilinErrorListener.didFailWithError(4,
                        e.getMessage());
            }
        }
    }

    /**
     * The state becomes FINISHED first. An empty or null reply gives code 4, and a transport code
     * rejected by isRequestValid is reported with the reply text. On success four JSON fields are
     * copied into LicenseActivationDetails, and webServiceListener has to be set, because it is
     * called without a null check. Only JSONException is caught.
     */
    private void activateLicenseKeyRequestCompleted(String result, int code) {
        AppContext.getInstance().setActivationState(TaskState.FINISHED);
        try {

            LicenseActivationDetails activationDetails = null;
            // The code starts as the transport code, so the rejected-code branch reports that
            // value.
            CodeMessageValue error = new CodeMessageValue("",code);
            if (result == null || result.length() == 0) {
                error.code = 4;
                error.message = "NorrilinErrorUnknown";
                if (norrilinErrorListener != null) {
                    norrilinErrorListener.didFailWithError(error.code,
                            error.message);
                }
            } else {
                if (isRequestValid(code)) {
                    JSONObject response = new JSONObject(result);

                    activationDetails = new LicenseActivationDetails();
                    activationDetails
                            .setIsLicenseKeyActivatedDescscription(response
                                    .getString("IsLicenseKeyActivatedDesc"));
                    activationDetails.setWebResponseDescription(response
                            .getString("WebResponseDescription"));
                    activationDetails.setWebResponseCode(response
                            .getInt("WebResponseCode"));
                    activationDetails.setIsLicenseKeyActivated(response
                            .getBoolean("IsLicenseKeyActivated"));

                    webServiceListener
                            .activateLicenseKeyCompleted(activationDetails);

                } else {
                    error.message = result;
                    if (norrilinErrorListener != null) {
                        norrilinErrorListener.didFailWithError(error.code,
                                error.message);
                    }
                }

            }
        } catch (JSONException e) {
            Utils.appendLog(TAG, e.getMessage());
            if (norrilinErrorListener != null) {
                norrilinErrorListener.didFailWithError(4,
                        e.getMessage());
            }
        }
    }

    /**
     * Flow: clear any previous license details, parse the reply, replay a deferred camera launch,
     * notify the listener if the license passes validateUserAction, then start or stop location
     * tracking.
     */
    private void validateLicenseKeyCompleted(String result, int code) {
        Utils.appendLog(TAG,
                "public void validateLicenseKeyCompleted(String result, int code)");
        Utils.appendLog(TAG, "result=" + result);

        AppContext.getInstance().setValidationState(TaskState.FINISHED);

        try {
            // Clearing first means a failed or unparsable validation withdraws the permissions of
            // an earlier successful one.
            this.norrilinLicenseDetails = null;

            CodeMessageValue error = new CodeMessageValue("",code);
            if (result == null || result.length() == 0) {
                error.message = "NorrilinErrorUnknown";
                error.code = 4;
                if (norrilinErrorListener != null) {
                    norrilinErrorListener.didFailWithError(error.code,
                            error.message);
                }

            } else {
                if (isRequestValid(code)) {
                    // Every key is read with a strict getter, so a single missing or mistyped
                    // field throws JSONException and sends the whole reply to the catch block.
                    JSONObject resultJsonObject = new JSONObject(result);

                    this.norrilinLicenseDetails = new LicenseDetails();
                    this.norrilinLicenseDetails.setAccountStatus(resultJsonObject
                            .getBoolean("AccountStatus"));
                    this.norrilinLicenseDetails
                            .setAddressVerification(resultJsonObject
                                    .getBoolean("AddressVerification"));
                    this.norrilinLicenseDetails.setBarcodeAllowed(resultJsonObject
                            .getBoolean("BarcodeAllowed"));
                    this.norrilinLicenseDetails.setBarcodeProcesses(resultJsonObject
                            .getString("BarcodeProcesses"));
                    this.norrilinLicenseDetails.setCompanyName(resultJsonObject
                            .getString("CompanyName"));
                    this.norrilinLicenseDetails.setCustomerName(resultJsonObject
                            .getString("CustomerName"));
                    this.norrilinLicenseDetails
                            .setDriversLicenseAllowed(resultJsonObject
                                    .getBoolean("DriversLicenseAllowed"));
                    this.norrilinLicenseDetails
                            .setDriversLicenseProcesses(resultJsonObject
                                    .getString("DriversLicenseProcesses"));
                    this.norrilinLicenseDetails.setEmail(resultJsonObject
                            .getString("Email"));
                    this.norrilinLicenseDetails.setInsuranceAllowed(resultJsonObject
                            .getBoolean("InsuranceAllowed"));
                    this.norrilinLicenseDetails
                            .setInsuranceProcesses(resultJsonObject
                                    .getString("InsuranceProcesses"));
                    this.norrilinLicenseDetails
                            .setLicenseKeyActivated(resultJsonObject
                                    .getBoolean("IsLicenseKeyActivated"));
                    this.norrilinLicenseDetails.setPassportAllowed(resultJsonObject
                            .getBoolean("PassportAllowed"));
                    this.norrilinLicenseDetails.setPassportProcesses(resultJsonObject
                            .getString("PassportAllowed"));
                    this.norrilinLicenseDetails
                            .setResponseCodeAuthorization(resultJsonObject
                                    .getString("ResponseCodeAuthorization"));
                    this.norrilinLicenseDetails
                            .setResponseMessageAuthorization(resultJsonObject
                                    .getString("ResponseMessageAuthorization"));
                    this.norrilinLicenseDetails
                            .setSoftwareProvider(resultJsonObject
                                    .getString("SoftwareProvider"));
                    this.norrilinLicenseDetails.setWebResponseCode(resultJsonObject
                            .getString("WebResponseCode"));
                    this.norrilinLicenseDetails
                            .setWebResponseDescription(resultJsonObject
                                    .getString("WebResponseDescription"));

                    this.norrilinLicenseDetails.setFacialAllowed(resultJsonObject
                            .getBoolean("FacialAllowed"));

                    this.norrilinLicenseDetails.setAssureIDAllowed(resultJsonObject
                            .getBoolean("AssureIDAllowed"));

                    // The flag is cleared before the call so the deferred launch happens once.
                    // showCameraInterface runs its own license gate and reports through the error
                    // listener if the license does not qualify.
                    if (this.canShowCamera) {
                        this.canShowCamera = false;
                        this.showCameraInterface(this.activityparent,
                                this.cardType, this.cardRegion, this.isBackSide);
                    }


                    // A parsed but unusable license, one not authorized, not activated or with a
                    // disabled account, reaches the integrator only through didFailWithError codes
                    // 9 or 10, never through validateLicenseKeyCompleted.
                    if (this.validateUserAction()) {
                        if (webServiceListener != null) {
                            webServiceListener
                                    .validateLicenseKeyCompleted(LicenseDetails.Factory.clone(this.norrilinLicenseDetails));
                        }
                    }

                    // Each successful validation either restarts location lookup or stops its updates
                    // and discards every location object. A license without AssureID therefore
                    // never keeps an address.
                    if (this.locationTrackingEnabled && this.norrilinLicenseDetails.isAssureIDAllowed()) {
                        // Uses the stored context Activity, which may trigger a
                        // location-permission request.
                        this.enableLocationAuthentication(this.context);
                    } else {
                        this.canGetLocation = false;
                        if (this.locationManager != null) {
                            this.locationManager.removeUpdates(this);
                        }
                        this.locationTrackingStarted = false;
                        this.locationManager = null;
                        this.geocoder = null;
                        this.address = null;
                    }


                } else {
                    error.message = result;
                    error.code = code;
                    if (norrilinErrorListener != null) {
                        norrilinErrorListener.didFailWithError(error.code,
                                error.message);
                    }
                }
            }
        } catch (JSONException e) {
            // After reporting code 4, the exception is rethrown to whatever thread delivers the
            // network callback.
            this.norrilinLicenseDetails = null;
            if (norrilinErrorListener != null) {
                norrilinErrorListener.didFailWithError(4,
                        e.getMessage());
            }
            throw new IllegalStateException("Error parsing the response from web server.", e);
        }
    }

    /**
     * The checks run in a fixed order and the first failure is reported and ends the check.
     * Example: before any validation reply, norrilinLicenseDetails is null, so the result is code
     * 9 "Invalid License Key".
     */
    private boolean validateUserAction() {
        if (!isLicenseKeyAuthorized()) {
            String msg = "Invalid License Key";
            Utils.appendLog(TAG, msg);
            if (norrilinErrorListener != null) {
                norrilinErrorListener.didFailWithError(9, msg);
            }
            return false;

        }

        if (!isLicenseKeyActivated()) {
            String msg = "License Key is not Activated";
            Utils.appendLog(TAG, msg);
            if (norrilinErrorListener != null) {
                norrilinErrorListener.didFailWithError(9, msg);
            }
            return false;


        }

        if (!canUseSDK()) {
            String msg = "Account disabled.";
            Utils.appendLog(TAG, msg);
            if (norrilinErrorListener != null) {
                norrilinErrorListener.didFailWithError(10,
                        msg);
            }
            return false;
        }
        return true;
    }

    /**
     * Only reports through the error listener and returns nothing, so callers go on even when
     * offline; with a null context there is no check at all.
     */
    private void validateUserConnection() {
        /* Test the connection with the internet */
        if (context != null) {
            if (!Utils.isNetworkAvailable(this.context)) {
                String msg = "Internet connection appears to be offline. Please check your network settings.";
                Utils.appendLog(TAG, msg);
                if (norrilinErrorListener != null) {
                    norrilinErrorListener.didFailWithError(0, msg);
                }

            }
        }
    }

    /**
     * Also null-safe, but validateUserAction has already rejected null details before this runs.
     */
    private boolean canUseSDK() {
        return (this.norrilinLicenseDetails != null && norrilinLicenseDetails
                .accountStatus());
    }


    /**
     * Returns null when the reply has no error. Each numeric field arrives as a string, and an
     * empty string counts as 0. Any exception, such as a missing key or non-numeric text, gives
     * code 4 with the exception message, which the caller reports as an error. Card types other
     * than the three below, facial included, are never checked.
     */
    private CodeMessageValue checkResponseErrorCodes(String response)
    {
        try
        {
            JSONObject jsonResponse = new JSONObject(response);

            if (this.cardType == CardType.DRIVERS_LICENSE) {
                String numberResponseCodeAuthorization = jsonResponse.getString("ResponseCodeAuthorization");
                int intNumberResponseCodeAuthorization = 0;
                if (!numberResponseCodeAuthorization.isEmpty()) {
                    intNumberResponseCodeAuthorization = Integer.parseInt(numberResponseCodeAuthorization);
                }

                String numberWebResponseCode = jsonResponse.getString("WebResponseCode");
                int intNumberWebResponseCode = 0;
                if (!numberWebResponseCode.isEmpty()) {
                    intNumberWebResponseCode = Integer.parseInt(numberWebResponseCode);
                }

                int intNumberResponseCodeProcBarcode = 0;
                // Outside regions 0 and 1 the barcode field is not read and stays 0, so it cannot
                // fail.
                if (this.cardRegion == 0 || this.cardRegion == 1) {
                    String numberResponseCodeProcBarcode = jsonResponse.getString("ResponseCodeProcBarcode");
                    if (!numberResponseCodeProcBarcode.isEmpty()) {
                        intNumberResponseCodeProcBarcode = Integer.parseInt(numberResponseCodeProcBarcode);
                    }
                }


                // For regions 0 and 1, once a scanned barcode has replaced "NA", the
                // state-detection codes are not checked.
                if (this.barcodeString == "NA" || (this.cardRegion != 0 && this.cardRegion != 1) ) {
                    String numberResponseCodeAutoDetectState = jsonResponse.getString("ResponseCodeAutoDetectState");
                    int intNumberResponseCodeAutoDetectState = 0;
                    if (!numberResponseCodeAutoDetectState.isEmpty()) {
                        intNumberResponseCodeAutoDetectState = Integer.parseInt(numberResponseCodeAutoDetectState);
                    }

                    String numberResponseCodeProcState = jsonResponse.getString("ResponseCodeProcState");
                    int intNumberResponseCodeProcState = 0;
                    if (!numberResponseCodeProcState.isEmpty()) {
                        intNumberResponseCodeProcState = Integer.parseInt(numberResponseCodeProcState);
                    }

                    // A negative auto-detect code gives error 6, and a negative state-processing
                    // code gives error 2.
                    if (intNumberResponseCodeAutoDetectState < 0) {
                        return new CodeMessageValue(jsonResponse.getString("ResponseCodeAutoDetectStateDesc"), 6);
                    }

                    if (intNumberResponseCodeProcState < 0) {
                        return new CodeMessageValue(jsonResponse.getString("ResponseCodeProcStateDesc"), 2);
                    }

                }

                if (intNumberResponseCodeProcBarcode < 0) {
                    return new CodeMessageValue(jsonResponse.getString("ResponseCodeProcBarcodeDesc"), 2);
                }

                if (intNumberResponseCodeAuthorization < 0) {
                    return new CodeMessageValue(jsonResponse.getString("ResponseMessageAuthorization"), 1);
                }

                // The web code fails below 1, unlike the others, which fail only when negative.
                // Example: an empty WebResponseCode parses as 0 and returns code 7 with
                // WebResponseDescription.
                if (intNumberWebResponseCode < 1) {
                    return new CodeMessageValue(jsonResponse.getString("WebResponseDescription"), 7);
                }
                return null;

            }
            else if (this.cardType == CardType.MEDICAL_INSURANCE) {
                String numberResponseCodeAuthorization = jsonResponse.getString("ResponseCodeAuthorization");
                int intNumberResponseCodeAuthorization = 0;
                if (!numberResponseCodeAuthorization.isEmpty()) {
                    intNumberResponseCodeAuthorization = Integer.parseInt(numberResponseCodeAuthorization);
                }

                String numberResponseCodeProcMedicalCard = jsonResponse.getString("ResponseCodeProcMedicalCard");
                int intNumberResponseCodeProcMedicalCard = 0;
                if (!numberResponseCodeProcMedicalCard.isEmpty()) {
                    intNumberResponseCodeProcMedicalCard = Integer.parseInt(numberResponseCodeProcMedicalCard);
                }

                String numberWebResponseCode = jsonResponse.getString("WebResponseCode");
                int intNumberWebResponseCode = 0;
                if (!numberWebResponseCode.isEmpty()) {
                    intNumberWebResponseCode = Integer.parseInt(numberWebResponseCode);
                }

                // Medical and passport replies check authorization before card processing, while
                // driver's licenses check it after the barcode and state codes, so a reply failing
                // both gets a different code depending on the card type.
                if (intNumberResponseCodeAuthorization < 0) {
                    return new CodeMessageValue(jsonResponse.getString("ResponseMessageAuthorization"), 1);
                }

                if (intNumberResponseCodeProcMedicalCard < 0) {
                    return new CodeMessageValue(jsonResponse.getString("ResponseCodeProcMedicalCardDesc"), 2);
                }

                if (intNumberWebResponseCode < 1) {
                    return new CodeMessageValue(jsonResponse.getString("WebResponseDescription"), 7);
                }
                return null;

            }
            else if (this.cardType == CardType.PASSPORT) {
                String numberResponseCodeAuthorization = jsonResponse.getString("ResponseCodeAuthorization");
                int intNumberResponseCodeAuthorization = 0;
                if (!numberResponseCodeAuthorization.isEmpty()) {
                    intNumberResponseCodeAuthorization = Integer.parseInt(numberResponseCodeAuthorization);
                }

                String numberResponseCodeProcPassport = jsonResponse.getString("ResponseCodeProcPassport");
                int intNumberResponseCodeProcPassport = 0;
                if (!numberResponseCodeProcPassport.isEmpty()) {
                    intNumberResponseCodeProcPassport = Integer.parseInt(numberResponseCodeProcPassport);
                }

                String numberWebResponseCode = jsonResponse.getString("WebResponseCode");
                int intNumberWebResponseCode = 0;
                if (!numberWebResponseCode.isEmpty()) {
                    intNumberWebResponseCode = Integer.parseInt(numberWebResponseCode);
                }

                if (intNumberResponseCodeAuthorization < 0) {
                    return new CodeMessageValue(jsonResponse.getString("ResponseMessageAuthorization"), 1);
                }

                if (intNumberResponseCodeProcPassport < 0) {
                    return new CodeMessageValue(jsonResponse.getString("ResponseCodeProcPassportDesc"), 2);
                }

                if (intNumberWebResponseCode < 1) {
                    return new CodeMessageValue(jsonResponse.getString("WebResponseDescription"), 7);
                }
                return null;


            }
            else {
                return null;
            }

        }
        catch (Exception e)
        {
            Utils.appendLog(TAG, e.getMessage());
            return new CodeMessageValue(e.getMessage(), 4);
        }
    }

    // Codes 0, 3, 4 and 5 are request errors reported by the request tasks
    private boolean isRequestValid(int code) {
        boolean retVal = false;
        switch (code) {
            case 0:
            case 3:
            case 4:
            case 5:
                retVal = false;
                break;
            default:
                retVal = true;
        }
        return retVal;
    }

    /**
     * The authorization code is parsed as a float. Example: "0" and "1.0" pass, "-1" fails, and
     * non-numeric text gives false through the caught NumberFormatException.
     */
    private boolean isLicenseKeyAuthorized() {
        boolean retVal = false;
        try {
            retVal = norrilinLicenseDetails != null
                    && Float.parseFloat(norrilinLicenseDetails
                    .getResponseCodeAuthorization()) >= 0;
        } catch (NumberFormatException okthrown) {
            // ok thrown.
        }
        return retVal;
    }

    private boolean isLicenseKeyActivated() {
        return this.norrilinLicenseDetails != null
                && this.norrilinLicenseDetails.isLicenseKeyActivated();
    }

    /**
     * Before API 21 this is always false. On later releases one device model named in the check is
     * excluded, front-facing cameras are skipped, and the first other camera reporting FULL
     * hardware level returns true. Example: a device whose back camera reports LIMITED gets false
     * and uses CameraCardDetectManual. Any exception also gives false.
     */
    private Boolean supportCamera2(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.MODEL.equals("Nexus 9")){
                return false;
            }
            CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            try {
                for (String cameraId : manager.getCameraIdList()) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        // Back camera only
                        continue;
                    }
                    Integer value = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                    if (value == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                        return true;
                    }
                    // Cameras below FULL level are logged and the loop moves on to the next
                    // camera.
                    Utils.appendLog("Img", "INFO_SUPPORTED_HARDWARE_LEVEL " + characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        return false;
    }


    public void setNorrilinTagReadingListener(NorrilinTagReadingListener nfcTagListener) {
        this.tagListener = nfcTagListener;
    }

    public NorrilinTagReadingListener getNorrilinTagReadingListener() {
        return this.tagListener;
    }

    /**
     * Foreground dispatch routes tag intents to this activity only while it is in the foreground.
     * The activity's own intent with SINGLE_TOP is reused, so the tag arrives as a new intent to
     * the running activity. The tech list limits dispatch to IsoDep tags.
     */
    public void listenNFC(Activity activity, NfcAdapter nfcAdapter) {
        this.nfcAdapter = nfcAdapter;
        this.nfcContextActivty = activity;

        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    activity, 0, activity.getIntent().addFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED), 0);

            IntentFilter[] intentFilters = new IntentFilter[]{
                    new IntentFilter("android.nfc.action.TAG_DISCOVERED")
            };
            String[][] techList = new String[][]{new String[]{IsoDep.class.getName()}};

            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, techList);
        }
    }

    /**
     * Silently does nothing unless the document number has exactly 9 characters and both dates
     * have exactly 6. NDEF intents need the text/plain type, tech intents need an IsoDep tag, and
     * intents with any other action are ignored. The reader task uses the activity stored by
     * listenNFC.
     */
    public void readNFCTag(Intent intent, String docNumber, String dob, String  doe) {

        // Throws if validation has not completed, because norrilinLicenseDetails is null.
        if (this.norrilinLicenseDetails.isAssureIDAllowed()) {
            if (docNumber != null && docNumber.length() == 9 && dob != null && dob.length() == 6 && doe != null && doe.length() == 6) {
                String action = intent.getAction();
                if ("android.nfc.action.NDEF_DISCOVERED".equals(action)) {
                    String type = intent.getType();
                    if (MIME_TEXT_PLAIN.equals(type)) {
                        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                        new NdefReaderTask(nfcContextActivty, docNumber, dob, doe).execute(tag);
                    } else {
                        Log.d("ReaderActivity", "Wrong mime type: " + type);
                    }
                } else if ("android.nfc.action.TECH_DISCOVERED".equals(action)) {
                    Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                    // Only the first IsoDep entry starts a read; the break keeps a tag from being
                    // read twice.
                    String[] techList = tag.getTechList();
                    String searchedTech = IsoDep.class.getName();

                    for (String tech : techList) {
                        if (searchedTech.equals(tech)) {
                            new NdefReaderTask(nfcContextActivty,docNumber, dob, doe).execute(tag);
                            break;
                        }
                    }
                }
            }
        } else {
            // A license without AssureID permission is reported only when a tag listener is set.
            if (this.tagListener != null) {
                this.tagListener.tagReadFailed("Not Authorized to read eChips");
            }
        }
    }


}
