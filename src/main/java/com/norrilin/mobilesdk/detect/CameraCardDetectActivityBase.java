/*
 * Sets up a full-screen, portrait-locked camera screen for capturing a card, with subclasses
 * supplying the picture callbacks of PictureTakenListener. onCreate reads the launch Intent extras
 * into fields and configures the window. It then builds one RelativeLayout in which the camera
 * preview sits at index 0, beneath the bracket overlay, the initial and final message views, and
 * the optional watermark and flashlight button. The Mode passed in by the subclass decides whether
 * the tablet flag is read, where the watermark and flashlight go, and whether onResume hides the
 * final message. Lifecycle callbacks drive the shared BackgroundStateListener timer, and
 * setHoldSteadyTextVisibility switches from the initial message to the final one.
 */
package com.norrilin.mobilesdk.detect;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.BackgroundStateListener;
import com.norrilin.mobilesdk.CardType;
import com.norrilin.mobilesdk.TaskState;
import com.norrilin.mobilesdk.util.Utils;
import com.norrilin.mobilesdk.util.WatermarkTextView;
import com.android.zcardcapture.ViewBracketsView;

import java.util.Map;

/**
 * Base class for Camera Card Detect activities.
 */
public abstract class CameraCardDetectActivityBase extends Activity implements
        CameraCardDetectBase, PictureTakenListener {

    private static final String TAG = CameraCardDetectActivityBase.class.getName();

    /**
     * Set once in onCreate by the subclass and only compared with Mode.MANUAL, so both null and
     * AUTOMATIC take the non-manual branches.
     */
    private Mode mode = null;

    /**
     * Created in addCameraManualViews and only then added to mLayout; the flashlight click handler
     * reaches the camera through it.
     */
    private CameraPreviewBase preview = null;

    /**
     * Root content view, and the parent of the preview and of every overlay.
     */
    private RelativeLayout mLayout;
    /**
     * Read from the extras only in MANUAL mode, so it stays false in AUTOMATIC and the bracket
     * overlay is then always added.
     */
    private boolean isTablet = false;
    /**
     * Stays -1 when the Intent has no extras. It is compared with CardType constants to pick the
     * bracket ratio and the message text and rotation, and subclasses pass it on to cropping.
     */
    protected int cardType = -1;
    protected boolean isBackSide = false; 
    private boolean showWatermark = false;
    /**
     * Only matters when isTablet is true (see addCameraManualViews).
     */
    private boolean canShowBrackets = false;

    /**
     * Initialize activity.
     * Called internally from subclasses.
     *
     * @param savedInstanceState <code>Bundle</code>
     * @param mode Either `AUTOMATIC` or `MANUAL`.
     */
    protected void onCreate(Bundle savedInstanceState, Mode mode) {
        super.onCreate(savedInstanceState);
        this.mode = mode;
        // These two flags are read before anything else because the window setup right below
        // depends on them.
        if (getIntent().getExtras() != null) {
            showStatusBar = getIntent().getExtras().getBoolean("showStatusBar", false);
            showActionBar = getIntent().getExtras().getBoolean("showActionBar", false);
        }
        // When the status bar is kept, only the hide-navigation layout flag is set, and
        // showActionBar then picks whether the action bar is shown or hidden.
        if (showStatusBar) {
            View myView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            myView.setSystemUiVisibility(uiOptions);

            ActionBar actionBar = getActionBar();
            if (showActionBar) {
                actionBar.show();
            }
            else {
                actionBar.hide();
            }
        } else {
            // Without a kept status bar the window has no title and goes full screen.
            // requestWindowFeature is only accepted before setContentView, which is why this runs
            // first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Both stay 0 without extras; they are passed on to the preview constructor.
        int width = 0, height = 0;
        if (getIntent().getExtras() != null) {
            width = getIntent().getExtras().getInt("width");
            height = getIntent().getExtras().getInt("height");
            if (Mode.MANUAL.equals(mode)) {
                isTablet = getIntent().getExtras().getBoolean("tablet");
            }
            cardType = getIntent().getExtras().getInt("cardType");
            // Missing keys default the watermark to shown, and the flashlight, back side, bars and
            // brackets to off.
            showWatermark = getIntent().getExtras().getBoolean("showWatermark",true);
            showFlashlight = getIntent().getExtras().getBoolean("FLASHLIGHT",false);
            isBackSide = getIntent().getExtras().getBoolean("isBackSide",false);
            showStatusBar =  getIntent().getExtras().getBoolean("showStatusBar",false);
            showActionBar = getIntent().getExtras().getBoolean("showActionBar",false);
            canShowBrackets = getIntent().getExtras().getBoolean("canShowBrackets", false);
        }

        mLayout = new RelativeLayout(this);
        mLayout.setBackgroundColor(getResources().getColor(android.R.color.black));
        // Portrait is locked, so the 90-degree rotations given to message texts are relative to
        // this fixed orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Must run before the preview is added below, because it creates the preview. It also adds
        // the brackets and message views that end up drawn above it.
        addCameraManualViews(width, height);

        // Set up the content view to be the RelativeLayout:
        setContentView(mLayout);

        LayoutParams previewLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // Index 0 places the preview first in child order, so the overlays already added draw on
        // top of it.
        mLayout.addView(preview, 0, previewLayoutParams);

        // The watermark and flashlight are added after the preview, so they also draw above it.
        if(showWatermark)
        {
            setWatermarkText();
        }

        if(showFlashlight)
        {
            setFlashlight();
        }
    }

    /**
     * The two drawables and the button are only assigned when the device reports a camera flash,
     * so they stay null otherwise.
     */
    private boolean showFlashlight;
    private Drawable drwblFlashlightOn;
    private Drawable drwblFlashlightOff;
    private ImageButton flashlightButton;

    private void setWatermarkText()
    {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // MANUAL uses a plain TextView at the bottom right, with the controller's left, top, right
        // and bottom margins applied as given.
        if (Mode.MANUAL.equals(mode)) {
            TextView textViewWatermark = new TextView(this);
            textViewWatermark.setText(NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());
            textViewWatermark.setTextColor(Color.WHITE);

            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            params.setMargins(NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom());

            textViewWatermark.setLayoutParams(params);

            mLayout.addView(textViewWatermark);
        }
        else {
            // Other modes use a WatermarkTextView at the top right instead.
            WatermarkTextView textViewWatermark = new WatermarkTextView(this);
            textViewWatermark.setText(NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());
            textViewWatermark.setTextColor(Color.WHITE);

            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            // Here each controller margin feeds a different side: the bottom margin becomes left,
            // right becomes top, top becomes right, and left becomes bottom. Example: with
            // left=10, top=20, right=30 and bottom=40, the call receives (40, 30, 20, 10).
            params.setMargins(NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft());

            textViewWatermark.setLayoutParams(params);

            mLayout.addView(textViewWatermark);
        }
    }

    private void setFlashlight()
    {
        // Without a camera flash nothing is created, so no button appears and no torch handler
        // exists.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
        {
            drwblFlashlightOn = Utils.getDrawableFlashlightOn();
            drwblFlashlightOff = Utils.getDrawableFlashlightOff();

            flashlightButton = new ImageButton(this);
            // Starts with the off image, matching mTorchEnabled's initial false.
            flashlightButton.setImageDrawable(drwblFlashlightOff);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // MANUAL places the button at the top right, other modes at the top left; both use the
            // same controller margins.
            if (Mode.MANUAL.equals(mode)) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            else {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }

            params.setMargins(NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginLeft(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginTop(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginRight(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginBottom());

            flashlightButton.setLayoutParams(params);

            flashlightButton.bringToFront();

            // Clears the default button background so only the drawable is visible.
            flashlightButton.setBackground(null);

            mLayout.addView(flashlightButton);

            flashlightButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The state is flipped first and then applied. The camera parameters are read,
                    // the flash mode changed, the parameters written back, the preview restarted,
                    // and the icon updated. Example: the first tap turns false into true, which
                    // sets FLASH_MODE_TORCH and shows the on image; a second tap sets
                    // FLASH_MODE_OFF.
                    mTorchEnabled = !mTorchEnabled;

                    if (mTorchEnabled)
                    {
                        Camera.Parameters params = preview.mCamera.getParameters();
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        preview.mCamera.setParameters(params);
                        preview.mCamera.startPreview();
                        flashlightButton.setImageDrawable(drwblFlashlightOn);
                    } else {
                        Camera.Parameters params = preview.mCamera.getParameters();
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        preview.mCamera.setParameters(params);
                        preview.mCamera.startPreview();
                        flashlightButton.setImageDrawable(drwblFlashlightOff);
                    }
                }
            });
        }
    }

    /**
     * Add manual views to <code>RelativeLayout</code> .
     *
     * @param width   image width.
     * @param height  image height.
     */
    private void addCameraManualViews(int width, int height) {
        RelativeLayout.LayoutParams vfvp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        ViewBracketsView viewBracketsView = null;
        // The condition reduces to !isTablet || canShowBrackets. Phones always get brackets, and
        // tablets only when the canShowBrackets extra is true. Otherwise viewBracketsView stays
        // null, and that null is handed to the preview.
        if( (isTablet && canShowBrackets) ||  (!isTablet))
        {
            // The third argument depends only on whether cardType is DRIVERS_LICENSE.
            viewBracketsView = new ViewBracketsView(this, null, cardType == CardType.DRIVERS_LICENSE ? 0.637f : 0.677f);

            viewBracketsView.setLayoutParams(vfvp);

            mLayout.addView(viewBracketsView, vfvp);
        }

        /*** add ALIGN AND TAP or TAP TO FOCUS textview ***/
        initialMessageView = addInitialTextView(this, mLayout, cardType);

        /*** add HOLD STEADY textview ***/
        finalMessageView = addFinalTextView(this, mLayout);

        // CameraPreviewManual is created in both modes, on the back-facing camera with FitToParent
        // layout; the activity itself is the last argument.
        preview = new CameraPreviewManual(this, Camera.CameraInfo.CAMERA_FACING_BACK, viewBracketsView,
                CameraPreviewBase.LayoutMode.FitToParent, getIntent(), width, height, this);
    }


    /**
     * Add ALIGN AND TAP or TAP TO FOCUS to relative layout
     */
    static public View addInitialTextView(Activity activity, RelativeLayout relativeLayout, int cardType) {

        // Returns one of three centered views, each added to relativeLayout. With no descriptor
        // and no custom message it is a default text: "ALIGN AND TAP" upright for passports, or
        // "TAP TO FOCUS" rotated 90 degrees for other types. With a custom message map it shows
        // that text on an ARGB background, rotated unless the card is a passport. With a
        // descriptor it is the inflated layout.
        View alignAndTapView = null;

        InitialDescriptor initialDescriptor = NorrilinAndroidMobileSDKController.getInstance().getInitialDescriptor();
        Map<String, Object> initialMessage = NorrilinAndroidMobileSDKController.getInstance().getInitialMessage();

        if (initialDescriptor == null) {
            alignAndTapView = new TextView(activity);
            RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            // A null map and an empty map both select the default texts.
            if(initialMessage == null || initialMessage.isEmpty()) {
                if (cardType == CardType.PASSPORT) {
                    ((TextView) alignAndTapView).setText("ALIGN AND TAP");
                    ((TextView) alignAndTapView).setTextSize(33.0f);
                    ((TextView) alignAndTapView).setTextColor(Color.WHITE);
                    ((TextView) alignAndTapView).setPadding(60, 15, 60, 15);
                    ((TextView) alignAndTapView).setGravity(Gravity.CENTER);
                    alignAndTapView.setLayoutParams(tvlp);
                    relativeLayout.addView(alignAndTapView, tvlp);
                } else {
                    ((TextView) alignAndTapView).setText("TAP TO FOCUS");
                    ((TextView) alignAndTapView).setTextSize(33.0f);
                    ((TextView) alignAndTapView).setTextColor(Color.WHITE);
                    ((TextView) alignAndTapView).setPadding(60, 15, 60, 15);
                    ((TextView) alignAndTapView).setGravity(Gravity.CENTER);
                    ((TextView) alignAndTapView).setRotation(90);
                    alignAndTapView.setLayoutParams(tvlp);
                    relativeLayout.addView(alignAndTapView, tvlp);
                }
            }
            else
            {
                ((TextView) alignAndTapView).setText((String)initialMessage.get("initialMessage"));
                ((TextView) alignAndTapView).setTextSize(33.0f);
                ((TextView) alignAndTapView).setTextColor(Color.WHITE);
                ((TextView) alignAndTapView).setPadding(60, 15, 60, 15);
                ((TextView) alignAndTapView).setGravity(Gravity.CENTER);
                if (cardType != CardType.PASSPORT) {
                    ((TextView) alignAndTapView).setRotation(90);
                }
                alignAndTapView.setLayoutParams(tvlp);
                relativeLayout.addView(alignAndTapView, tvlp);

                // The map must hold all four color keys as Integer values; a missing key fails on
                // unboxing, and any other type fails the cast. Example: a=128, r=0, g=0, b=0 gives
                // a half-transparent black background behind the text.
                int r = (Integer)initialMessage.get("backgroundColorRed");
                int g = (Integer)initialMessage.get("backgroundColorGreen");
                int b = (Integer)initialMessage.get("backgroundColorBlue");
                int a = (Integer)initialMessage.get("backgroundColorAlpha");

                alignAndTapView.setBackgroundColor(Color.argb(a, r, g, b));
            }

        } else {
            // A descriptor without a layout id is rejected before any view is added.
            if (initialDescriptor.getIdLayout() == null) {
                throw new IllegalArgumentException("'alignAndTapDescriptor.idLayout' can not be null.");
            }
            RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);

            // Inflated without a parent, so the centering params come from the addView call
            // instead.
            alignAndTapView = activity.getLayoutInflater().inflate(initialDescriptor.getIdLayout(), null);
            relativeLayout.addView(alignAndTapView, tvlp);
        }

        return alignAndTapView;
    }

    /**
     * Kept so setHoldSteadyTextVisibility can switch between them; both are null until
     * addCameraManualViews runs.
     */
    private View initialMessageView;
    private View finalMessageView;

    /**
     * Toggled by the flashlight button and starts false, in step with the off image.
     */
    private boolean mTorchEnabled;
    private boolean showStatusBar;
    private boolean showActionBar;


    /**
     * Add HOLD STEADY textview
     * @return holdSteadyView
     */
    public View addFinalTextView(Activity activity, RelativeLayout relativeLayout) {
        // Mirrors addInitialTextView in its three forms, but each form starts GONE, so nothing
        // shows until setHoldSteadyTextVisibility(View.VISIBLE). The default text is "HOLD
        // STEADY", and text forms are always rotated 90 degrees regardless of card type.
        View holdSteadyView = null;

        FinalDescriptor finalDescriptor = NorrilinAndroidMobileSDKController.getInstance().getFinalDescriptor();
        Map<String, Object> finalMessage = NorrilinAndroidMobileSDKController.getInstance().getFinalMessage();

        if (finalDescriptor == null) {
            holdSteadyView = new TextView(activity);
            RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            if(finalMessage == null || finalMessage.isEmpty()) {
                ((TextView) holdSteadyView).setText("HOLD STEADY");
                ((TextView) holdSteadyView).setTextSize(33.0f);
                ((TextView) holdSteadyView).setTextColor(Color.WHITE);
                ((TextView) holdSteadyView).setPadding(60, 15, 60, 15);
                ((TextView) holdSteadyView).setGravity(Gravity.CENTER);
                ((TextView) holdSteadyView).setRotation(90);
                holdSteadyView.setLayoutParams(tvlp);
                holdSteadyView.setVisibility(View.GONE);
                relativeLayout.addView(holdSteadyView, tvlp);
            }
            else
            {
                ((TextView) holdSteadyView).setText((String)finalMessage.get("finalMessage"));
                ((TextView) holdSteadyView).setTextSize(33.0f);
                ((TextView) holdSteadyView).setTextColor(Color.WHITE);
                ((TextView) holdSteadyView).setPadding(60, 15, 60, 15);
                ((TextView) holdSteadyView).setGravity(Gravity.CENTER);
                ((TextView) holdSteadyView).setRotation(90);
                holdSteadyView.setLayoutParams(tvlp);
                holdSteadyView.setVisibility(View.GONE);
                relativeLayout.addView(holdSteadyView, tvlp);

                // Same four Integer color keys as the initial message map, with the same failure
                // on a missing key.
                int r = (Integer)finalMessage.get("backgroundColorRed");
                int g = (Integer)finalMessage.get("backgroundColorGreen");
                int b = (Integer)finalMessage.get("backgroundColorBlue");
                int a = (Integer)finalMessage.get("backgroundColorAlpha");

                holdSteadyView.setBackgroundColor(Color.argb(a, r, g, b));
            }
        }
        else {
            if (finalDescriptor.getIdLayout() == null) {
                throw new IllegalArgumentException("'holdSteadyDescriptor.idLayout' can not be null.");
            }
            RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);

            holdSteadyView = activity.getLayoutInflater().inflate(finalDescriptor.getIdLayout(), null);
            // Layout-based views are hidden too, so all three forms start out the same way.
            holdSteadyView.setVisibility(View.GONE);
            relativeLayout.addView(holdSteadyView, tvlp);
        }

        return holdSteadyView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with startActivityTransitionTimer in onPause, so coming back to this screen stops
        // the timer that leaving it started.
        BackgroundStateListener.getInstance().stopActivityTransitionTimer();
        // In MANUAL mode with no cropping in progress, the final message is hidden again. The
        // initial message keeps whatever visibility it had.
        if (!AppContext.getInstance().isCropping()
                && mode == Mode.MANUAL ) {
            setHoldSteadyTextVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BackgroundStateListener.getInstance().startActivityTransitionTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super, which finishes the activity; the cancel state is recorded first, then
        // the cropping listener is told the capture was cancelled.
        AppContext.getInstance().setCroppingState(TaskState.CANCELED);
        NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCancelCapture();
    }

    //Implements CameraCardDetectBase
    @Override
    public void setHoldSteadyTextVisibility(int visibility) {
        // Showing the final message hides the initial one, while hiding it leaves the initial one
        // untouched. Example: VISIBLE makes the initial view GONE and the final view VISIBLE; GONE
        // only hides the final view.
        if (initialMessageView != null && View.VISIBLE == visibility) {
            initialMessageView.setVisibility(View.GONE);
        }
        if (finalMessageView != null) {
            finalMessageView.setVisibility(visibility);
        }
    }

    /**
     * Chosen by the subclass in onCreate. It selects the tablet flag, the watermark and flashlight
     * placement, and the onResume hiding.
     */
    static public enum Mode {
        MANUAL, AUTOMATIC
    }

}
