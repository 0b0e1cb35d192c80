/*
 * Runs a portrait Camera2 screen where the user captures an ID card by hand, on top of a base
 * activity that supplies the content view, preview request builder and capture session. onCreate
 * reads window options from the intent before calling super.onCreate, then reads the capture
 * options and lays out the views: a bracket overlay, an initial prompt, a hidden "hold steady"
 * message, and optionally a watermark and a torch button. When the base delivers a captured Image,
 * imageCaptured converts it to NV21 and hands the bytes to a CroppingTaskManual on a background
 * executor. Both message views come from the controller singleton, either as a default TextView
 * styled from a map or as a layout inflated from a descriptor.
 */
package com.norrilin.mobilesdk.detect;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.CardType;
import com.norrilin.mobilesdk.task.CroppingTaskManual;
import com.norrilin.mobilesdk.util.Utils;
import com.android.zcardcapture.ViewBracketsView;

import java.util.Map;

/**
 * Every camera type used here is a Camera2 type, available from API 21. The annotation only quiets
 * lint for that level and does no check at run time.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2CardDetectManual extends Camera2CardDetectActivityBase {

    private static final String TAG = Camera2CardDetectManual.class.getName();
    /**
     * Set from the "tablet" extra. On a tablet the bracket overlay also needs canShowBrackets,
     * while a phone always gets it.
     */
    private boolean isTablet = false;
    private boolean showStatusBar = false;
    private boolean showActionBar = false;
    /**
     * Stays -1 only when the intent has no extras at all. If extras exist but lack "cardType",
     * getInt returns 0.
     */
    protected int cardType = -1;
    /**
     * Passed negated to the cropping task, so false (the default) means a front-side capture.
     */
    protected boolean isBackSide = false;
    private boolean showWatermark = false;
    private boolean canShowBrackets = false;
    private boolean showFlashlight;
    private Drawable drwblFlashlightOn;
    private Drawable drwblFlashlightOff;
    private ImageButton flashlightButton;
    /**
     * Torch state last requested from the session. It starts false, which matches the off icon the
     * button is created with.
     */
    private boolean mTorchEnabled;

    public enum Mode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Window features must be requested before any content is set, so the status and action bar
     * extras are read in a first pass ahead of super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras;

        extras = getIntent().getExtras();
        if (extras != null) {
            showStatusBar = getIntent().getExtras().getBoolean("showStatusBar", false);
            showActionBar = getIntent().getExtras().getBoolean("showActionBar", false);
        }

        // With a visible status bar the window keeps its title bar, and the action bar is shown or
        // hidden by the second flag. Without one, the window drops the title and goes fullscreen.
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

        super.onCreate(savedInstanceState);

        // These stay 0 when there are no extras.
        int width = 0;
        int height = 0;

        extras = getIntent().getExtras();
        if (extras != null) {
            width = getIntent().getExtras().getInt("width");
            height = getIntent().getExtras().getInt("height");
            isTablet = getIntent().getExtras().getBoolean("tablet");
            cardType = getIntent().getExtras().getInt("cardType");
            // Unlike the other flags, the watermark defaults to shown when the extra is missing.
            showWatermark = getIntent().getExtras().getBoolean("showWatermark",true);
            showFlashlight = getIntent().getExtras().getBoolean("FLASHLIGHT", false);

            this.isBackSide = getIntent().getExtras().getBoolean("isBackSide", false);

            showStatusBar = getIntent().getExtras().getBoolean("showStatusBar", false);
            showActionBar = getIntent().getExtras().getBoolean("showActionBar", false);

            canShowBrackets = getIntent().getExtras().getBoolean("canShowBrackets", false);
        }
        // The bracket ratios and the 90-degree message rotations are set for this locked portrait
        // orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Views are added in this order, and RelativeLayout draws later children on top. So the
        // watermark and torch button, added after this call, sit above the brackets and messages.
        addCameraManualViews(width, height);

        if (showWatermark) {
            setWatermarkText();
        }

        if (showFlashlight) {
            setFlashlight();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // keep the "Hold Steady" message hidden unless cropping is in progress
        if (!AppContext.getInstance().isCropping()) {
            super.setHoldSteadyTextVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Conversion runs on the thread that calls this method. The cropping itself runs in the task.
     */
    @Override
    public void imageCaptured(Image image) {
        long start = System.currentTimeMillis();
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] nv21 = ImageProcessing.convertYUV420ToNV21(image);
        long stop = System.currentTimeMillis();
        Log.d("<TIME>", "Converting YUV to NV21 = " + (stop - start));

        // From API 11 the task goes to THREAD_POOL_EXECUTOR, so it can run alongside other
        // AsyncTasks instead of queueing on the serial default executor. Both branches pass the
        // controller's width, the image's own size, the card type, a front-side flag and the NV21
        // format.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new CroppingTaskManual(this, nv21,
                    NorrilinAndroidMobileSDKController.getInstance().getWidth(),
                    width, height, cardType, !isBackSide, ImageFormat.NV21).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        else
            new CroppingTaskManual(this, nv21,
                    NorrilinAndroidMobileSDKController.getInstance().getWidth(),
                    width, height, cardType, !isBackSide, ImageFormat.NV21).execute(new String[0]);
    }

    @Override
    public void capture() {
        super.capture();
    }

    /**
     * Brackets appear on phones always and on tablets only with canShowBrackets. For example,
     * isTablet true and canShowBrackets false adds no overlay. The ratio argument is 0.637 for
     * DRIVERS_LICENSE and 0.677 for every other type.
     */
    private void addCameraManualViews(int width, int height) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        /* card brackets view */
        ViewBracketsView card;
        card = null;
        if (isTablet && canShowBrackets) {
            card = new ViewBracketsView(this, null, cardType == CardType.DRIVERS_LICENSE ? 0.637F : 0.677F);
            card.setLayoutParams(params);
            mContentView.addView(card, params);
        } else if (!isTablet) {
            card = new ViewBracketsView(this, null, cardType == CardType.DRIVERS_LICENSE ? 0.637F : 0.677F);
            card.setLayoutParams(params);
            mContentView.addView(card, params);
        }

        // Passes 0 as the card type, not the cardType field. The passport checks in
        // addInitialTextView therefore compare CardType.PASSPORT with 0.
        initialMessageView = addInitialTextView(this, mContentView, 0);
        finalMessageView = addFinalTextView(this, mContentView);
    }

    /**
     * Pins a white label with the controller's watermark text to the bottom-right corner. Its
     * margins come from the controller in left, top, right, bottom order.
     */
    private void setWatermarkText(){
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        TextView textViewWatermark = new TextView(this);
        textViewWatermark.setText(NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());
        textViewWatermark.setTextColor(Color.WHITE);

        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        params.setMargins(
                NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(),
                NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
                NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
                NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom()

        );

        textViewWatermark.setLayoutParams(params);

        mContentView.addView(textViewWatermark);
    }

    /**
     * Builds nothing on devices that do not report a camera flash, so flashlightButton and both
     * drawables stay null there.
     */
    private void setFlashlight() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            drwblFlashlightOn = Utils.getDrawableFlashlightOn();
            drwblFlashlightOff = Utils.getDrawableFlashlightOff();

            flashlightButton = new ImageButton(this);
            flashlightButton.setImageDrawable(drwblFlashlightOff);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            params2.setMargins(
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginLeft(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginTop(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginRight(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginBottom()
            );

            flashlightButton.setLayoutParams(params2);
            flashlightButton.bringToFront();
            // A null background removes the default button frame, leaving only the icon.
            flashlightButton.setBackground(null);

            mContentView.addView(flashlightButton);
            flashlightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state flips before the request is sent, and back if it fails; the icon
                    // is updated only after the request succeeds.
                    mTorchEnabled = !mTorchEnabled;

                    // Each toggle rebuilds the repeating preview request with the new FLASH_MODE,
                    // so the setting holds for every following preview frame, not just one.
                    try {
                        if (mTorchEnabled) {
                            mPreviewBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, null);

                            flashlightButton.setImageDrawable(drwblFlashlightOn);
                        } else {
                            mPreviewBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, null);

                            flashlightButton.setImageDrawable(drwblFlashlightOff);
                        }
                    } catch (CameraAccessException e) {
                        mTorchEnabled = !mTorchEnabled;
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Builds the prompt shown before capture and adds it centred in parentView. With no descriptor
     * from the controller it makes a TextView, choosing among three cases: a message map, the
     * passport default, or the tap-to-focus default. With a descriptor it inflates the given
     * layout. It is static and uses only its arguments and the controller.
     */
    public static View addInitialTextView(Activity activity, RelativeLayout parentView, int cardType) {
        View initialView = null;
        InitialDescriptor align = NorrilinAndroidMobileSDKController.getInstance().getInitialDescriptor();

        // The map must hold "initialMessage" as a String and the four background channels as
        // Integer values. A missing channel fails on unboxing with a NullPointerException, and a
        // non-Integer value fails with a ClassCastException.
        Map<String, Object> initialMessage = NorrilinAndroidMobileSDKController.getInstance().getInitialMessage();
        // use default android SDK layout
        if (align == null) {
            initialView = new TextView(activity);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            if (initialMessage != null && !initialMessage.isEmpty()) {
                ((TextView) initialView).setText((String) initialMessage.get("initialMessage"));
                ((TextView) initialView).setTextSize(33);
                ((TextView) initialView).setTextColor(Color.WHITE);
                ((TextView) initialView).setPadding(60, 15, 60, 15);
                ((TextView) initialView).setGravity(Gravity.CENTER);
                // A passport card type keeps the prompt upright. Any other value rotates it 90
                // degrees.
                if (cardType != CardType.PASSPORT) {
                    ((TextView) initialView).setRotation(90);
                }
                initialView.setLayoutParams(params);
                parentView.addView(initialView, params);

                int backgroundColorRed = (int) initialMessage.get("backgroundColorRed");
                int backgroundColorGreen = (int) initialMessage.get("backgroundColorGreen");
                int backgroundColorBlue = (int) initialMessage.get("backgroundColorBlue");
                int backgroundColorAlpha = (int) initialMessage.get("backgroundColorAlpha");

                // For example, alpha 128 with red, green and blue 0 gives a half-transparent black
                // box behind the text.
                initialView.setBackgroundColor(Color.argb(backgroundColorAlpha, backgroundColorRed, backgroundColorGreen, backgroundColorBlue));

            } else if (cardType == CardType.PASSPORT) {
                ((TextView) initialView).setText("ALIGN AND TAP");
                ((TextView) initialView).setTextSize(33);
                ((TextView) initialView).setTextColor(Color.WHITE);
                ((TextView) initialView).setPadding(60, 15, 60, 15);
                ((TextView) initialView).setGravity(Gravity.CENTER);
                initialView.setLayoutParams(params);
                parentView.addView(initialView, params);
            } else {
                ((TextView) initialView).setText("TAP TO FOCUS");
                ((TextView) initialView).setTextSize(33);
                ((TextView) initialView).setTextColor(Color.WHITE);
                ((TextView) initialView).setPadding(60, 15, 60, 15);
                ((TextView) initialView).setGravity(Gravity.CENTER);
                ((TextView) initialView).setRotation(90);
                initialView.setLayoutParams(params);
                parentView.addView(initialView, params);
            }

            // use provided layout
        } else if (align != null) {
            // Fails fast rather than trying to inflate from a null id. Any custom layout must
            // supply idLayout.
            if (align.getIdLayout() == null) {
                throw new IllegalArgumentException("'alignAndTapDescriptor.idLayout' can not be null.");
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            // Inflating with a null root ignores the layout's own root parameters. The centring
            // params passed to addView are the ones that apply.
            initialView = activity.getLayoutInflater().inflate(align.getIdLayout(), null);
            parentView.addView(initialView, params);
        }

        // Returns the view it added to parentView in every branch.
        return initialView;
    }

    /**
     * Mirrors addInitialTextView for the message shown while cropping, with two differences. The
     * default TextView is always rotated 90 degrees, whatever the card type. Every branch also
     * adds the view as INVISIBLE, so it stays hidden until something makes it visible.
     */
    public View addFinalTextView(Activity activity, RelativeLayout parentView) {
        View holdSteadyView = null;
        FinalDescriptor hold = NorrilinAndroidMobileSDKController.getInstance().getFinalDescriptor();
        Map<String, Object> finalMessage = NorrilinAndroidMobileSDKController.getInstance().getFinalMessage();

        // use default android SDK layout
        if (hold == null) {
            holdSteadyView = new TextView(activity);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            // Reads the same map shape as the initial message, with text under "finalMessage". A
            // missing or wrongly typed colour entry fails the same way.
            if (finalMessage != null && !finalMessage.isEmpty()) {
                ((TextView) holdSteadyView).setText((String) finalMessage.get("finalMessage"));
                ((TextView) holdSteadyView).setTextSize(33);
                ((TextView) holdSteadyView).setTextColor(Color.WHITE);
                ((TextView) holdSteadyView).setPadding(60, 15, 60, 15);
                ((TextView) holdSteadyView).setGravity(Gravity.CENTER);
                ((TextView) holdSteadyView).setRotation(90);
                holdSteadyView.setLayoutParams(params);
                holdSteadyView.setVisibility(View.INVISIBLE);
                parentView.addView(holdSteadyView, params);

                int backgroundColorRed = (int) finalMessage.get("backgroundColorRed");
                int backgroundColorGreen = (int) finalMessage.get("backgroundColorGreen");
                int backgroundColorBlue = (int) finalMessage.get("backgroundColorBlue");
                int backgroundColorAlpha = (int) finalMessage.get("backgroundColorAlpha");

                holdSteadyView.setBackgroundColor(Color.argb(backgroundColorAlpha, backgroundColorRed, backgroundColorGreen, backgroundColorBlue));

            } else {
                ((TextView) holdSteadyView).setText("HOLD STEADY");
                ((TextView) holdSteadyView).setTextSize(33);
                ((TextView) holdSteadyView).setTextColor(Color.WHITE);
                ((TextView) holdSteadyView).setPadding(60, 15, 60, 15);
                ((TextView) holdSteadyView).setGravity(Gravity.CENTER);
                ((TextView) holdSteadyView).setRotation(90);
                holdSteadyView.setLayoutParams(params);
                holdSteadyView.setVisibility(View.INVISIBLE);
                parentView.addView(holdSteadyView, params);
            }


            // use provided layout
        } else if (hold != null) {
            // A custom layout for this message must also supply idLayout, or setup stops here with
            // an IllegalArgumentException.
            if (hold.getIdLayout() == null) {
                throw new IllegalArgumentException("'holdSteadyDescriptor.idLayout' can not be null.");
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            holdSteadyView = activity.getLayoutInflater().inflate(hold.getIdLayout(), null);
            // Hidden before it is added, so the inflated layout never shows at startup either.
            holdSteadyView.setVisibility(View.INVISIBLE);
            parentView.addView(holdSteadyView, params);
        }

        return holdSteadyView;
    }

}
