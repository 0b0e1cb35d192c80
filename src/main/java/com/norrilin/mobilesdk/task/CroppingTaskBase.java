/*
 * Shared base for the cropping AsyncTasks: subclasses fill the protected fields, then report
 * through the three static helpers, each of which posts its work to the activity's UI thread. The
 * start helper sets the AppContext cropping flag. The two finish helpers set the cropping state to
 * FINISHED, finish the activity, notify the controller's crop listener if one is registered, and
 * then clear the flag.
 */
package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.norrilin.mobilesdk.CardType;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.TaskState;

public abstract class CroppingTaskBase extends AsyncTask<String, Void, Void> {

	private static final String TAG = CroppingTaskBase.class.getName();
	
	/**
	 * Fixed file and folder names; the PDF417 task writes the JPEG under this name in the
	 * activity's private folder and reads it back from the same path.
	 */
	protected static final String TEMP_PHOTO_FILENAME = "NorrilinTempPhoto.jpg";
	protected static final String TEMP_FOLDER_NAME = "NorrilinMobileSDK";
	
    protected static final int DEFAULT_CROP_PASSPORT_WIDTH = 1478;
    public static final int DEFAULT_CROP_MANUAL_WIDTH = 1250;
    public static final int DEFAULT_CROP_MANUAL_HEIGHT = 795;
    
	/**
	 * Compared against CardType constants to choose the passport or card crop path and which
	 * listener overload receives the result.
	 */
	protected int cardType;
    protected Activity norrilinActivity;
    protected Bitmap originalCapture = null;
    protected Bitmap croppedCard = null;
    /**
     * photo holds JPEG bytes for the PDF417 task; originalPhoto holds the raw camera frame for the
     * manual task.
     */
    protected byte[] photo, originalPhoto;
    /**
     * Target width for the cropped card; 0 keeps the size the detector returned.
     */
    protected int resizeWidth;
    protected boolean isBackSide;
	
	/**
	 * For driver's licenses the listener gets the two-argument callback with the back-side flag,
	 * otherwise the bitmap alone; scanBackSide is unboxed, so it must not be null.
	 */
	protected static void callNorrilinCardCroppingListenerOnFinish(final Activity norrilinActivity , final Bitmap bitmap, final Boolean scanBackSide, final int cardType) {
		norrilinActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	AppContext.getInstance().setCroppingState(TaskState.FINISHED);
				norrilinActivity.finish();
				if (NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener() != null) {
					if(cardType == CardType.DRIVERS_LICENSE)
						NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCardCroppingFinish(bitmap, scanBackSide.booleanValue());
					else
						NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCardCroppingFinish(bitmap);
				}
				// Cleared only after the listener returns, so the cropping flag is still true
				// during the callback.
				AppContext.getInstance().setCropping(false);
	        }
	    });
	}
	
	protected static void callNorrilinOriginalCaptureListenerOnFinish(final Activity norrilinActivity , final Bitmap bitmap) {
		norrilinActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	AppContext.getInstance().setCroppingState(TaskState.FINISHED);
				norrilinActivity.finish();
				if (NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener() != null) {
					NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onOriginalCapture(bitmap);
				}
				AppContext.getInstance().setCropping(false);
	        }
	    });
	}
	
	protected static void callCssnCardCroppingListenerOnStart(final Activity activity) {
		// Set on the calling thread before the UI post, so the flag is already true when
		// onPreExecute returns.
		AppContext.getInstance().setCropping(true);
		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
		        if (NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener() != null) {
	                NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCardCroppingStart(activity);
		        }
	        }
	    });
	}
	
}
