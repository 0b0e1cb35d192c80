/*
 * Crops a raw camera frame in the background for manual capture. onPreExecute signals the start.
 * doInBackground sends passports to a zpassportany detector and other card types to zcardany,
 * keeping the full frame in originalCapture and the crop in croppedCard. onPostExecute may rotate
 * both images, reports the original and then the crop through the base helpers, and drops its
 * references. Input that is not NV21 is first turned into a bitmap, whose pixels go through
 * Converter.toNV21 before detection.
 */
package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.os.Build;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.CardType;
import com.norrilin.mobilesdk.detect.ImageProcessing;
import com.norrilin.mobilesdk.util.Utils;

import zallenix.zcard.Converter;
import zallenix.zcard.zcardany;
import zallenix.zcard.zpassportany;

public class CroppingTaskManual extends CroppingTaskBase {

    private static final String TAG = CroppingTaskManual.class.getName();
    /**
     * Detector result that both cardCropAndScale and passportCropAndScale treat as success; any
     * other value leaves croppedCard null.
     */
    private static final int PASSPORT_PROCESS_SUCCEED = 1;

    //Cropping data source
    private static final int CROPPING_FROM_BUFFER = 1;
    private static final int CROPPING_FROM_FILE = 2;
    
	private int frameWidth, frameHeight;
	/**
	 * The constructor always overwrites this; any value other than NV21 takes the
	 * bitmap-conversion path.
	 */
	private int pictureFormat = ImageFormat.NV21;

    /**
     * frameWidth and frameHeight must describe originalPhoto when pictureFormat is NV21; the other
     * path passes 0, 0 instead.
     */
    public CroppingTaskManual(Activity norrilinActivity, byte[] photo, int resizeWidth, int frameWidth, int frameHeight, int cardType, boolean isBackSide, int pictureFormat) {
	this.norrilinActivity = norrilinActivity;
	this.originalPhoto = photo;
	this.resizeWidth = resizeWidth;
	this.cardType = cardType;
	this.isBackSide = isBackSide;
	this.frameWidth = frameWidth;
	this.frameHeight = frameHeight;
	this.pictureFormat = pictureFormat;
    }

    @Override
    protected void onPreExecute() {
	callCssnCardCroppingListenerOnStart(this.norrilinActivity);
    }

    @Override
    protected Void doInBackground(String... params) {
	//Cropping (card type 2 is a passport)
	if (this.cardType == CardType.PASSPORT) {
	    passportCropAndScale();
	} else {
	    cardCropAndScale(this.resizeWidth);
	}

	return null;
    }

    @Override
    protected void onPostExecute(Void result) {

	super.onPostExecute(result);
	// Rotation runs only when an original was captured and the device model matches; a passport
	// crop is not rotated, only a card crop.
	if (originalCapture != null) {
	    if (android.os.Build.MODEL.equalsIgnoreCase("Nexus 5X") ) {
		Matrix matrix = new Matrix();
		// A 180-degree turn keeps width and height, so each createBitmap call returns a
		// same-sized, upside-down copy.
		matrix.postRotate(180);
		if (croppedCard != null) {
		    if(this.cardType != CardType.PASSPORT) {
			croppedCard = Bitmap.createBitmap(this.croppedCard, 0, 0, this.croppedCard.getWidth(), this.croppedCard.getHeight(), matrix, true);
		    }
		}
		if (originalCapture != null) {
		    originalCapture = Bitmap.createBitmap(originalCapture, 0, 0, originalCapture.getWidth(), originalCapture.getHeight(), matrix, true);
		}
	    }
	}

	// onPostExecute runs on the UI thread, so these posted runnables run in call order: original
	// capture first, then the crop.
	callNorrilinOriginalCaptureListenerOnFinish(this.norrilinActivity, originalCapture);
	callNorrilinCardCroppingListenerOnFinish(this.norrilinActivity, croppedCard, this.isBackSide, this.cardType);

	// Drops the task's references once the listeners have received the bitmaps.
	croppedCard = null;
	originalCapture = null;
	originalPhoto = null;
	   ImageProcessing.freeMemory();
    }

    //For manual capture purpose only
    private void cardCropAndScale(int mCropWidth) {
	// croppedCard stays null unless detection succeeds and the crop has nonzero dimensions.
	croppedCard = null;
	zcardany zcard = null;
	try {
	    zcard = new zcardany();
	    zcard.create();
	    int detect = 0;
	    if (this.pictureFormat == ImageFormat.NV21) {
		originalCapture = ImageProcessing.convertNV21BytesToBMP(originalPhoto, this.frameWidth, this.frameHeight);
		// In the NV21 path the same buffer feeds both the original bitmap and the detector,
		// without conversion.
		detect = zcard.detectBufferNV21(originalPhoto, frameWidth, frameHeight);
	    } else {
		originalCapture = ImageProcessing.convertNV21BytesToBMP(originalPhoto, 0, 0);
		int width = originalCapture.getWidth();
		int height = originalCapture.getHeight();
		// One int per pixel, so a 1920x1080 capture needs 2,073,600 ints, about 8 MB.
		int[] pixels = new int[width * height];
		originalCapture.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] nv21Data = Converter.toNV21(pixels, width, height);
		detect = zcard.detectBufferNV21(nv21Data, width, height);
	    }
	    ImageProcessing.freeMemory();
	    if (detect == PASSPORT_PROCESS_SUCCEED) {
		// The requested width goes to getCropNV21, but the bitmap is built from the size reported
		// by getCropWidth and getCropHeight.
		byte[] cardCroppedPixels = zcard.getCropNV21(mCropWidth);

		int mPhotoWidth = zcard.getCropWidth();
		int mPhotoHeight = zcard.getCropHeight();
		if (cardCroppedPixels != null && mPhotoWidth != 0 && mPhotoHeight != 0) {
		    croppedCard = ImageProcessing.convertNV21BytesToBMP(cardCroppedPixels, mPhotoWidth, mPhotoHeight);
		}
		if (mCropWidth != 0) {
		    // Height follows the crop's aspect ratio: a 1000x500 crop gives 2.0, and with
		    // mCropWidth 1250 the height is (int)(1250 / 2.0) = 625.
		    float aspectRatio = (float) mPhotoWidth / (float) mPhotoHeight;
		    int mCropHeight = (int) (mCropWidth / aspectRatio);
		    croppedCard = Bitmap.createScaledBitmap(croppedCard, mCropWidth, mCropHeight, false);
		}
		if (croppedCard != null)
		    croppedCard = ImageProcessing.setDpi(croppedCard, this.cardType);
		ImageProcessing.freeMemory();
	    }
	} catch (Exception e) {
	    // Errors are logged and swallowed; croppedCard keeps whatever was assigned before the
	    // failure, and the listener still receives it.
	    Utils.appendLog(TAG, e.getMessage());
	} finally {
	    // The detector is released in finally whether detection succeeded or threw.
	    zcard.release();
	   ImageProcessing.freeMemory();
	}
    }

    //For manual capture purpose only
    private void passportCropAndScale() {
	// Same flow as cardCropAndScale, but the detector gets the controller's configured width and
	// getCropNV21 takes no width, so there is no later scaling step.
	zpassportany zpassport = null;
	try {
	    zpassport = new zpassportany();
	    zpassport.create();

	    int nprocess = 0;
	    if (this.pictureFormat == ImageFormat.NV21) {
		originalCapture = ImageProcessing.convertNV21BytesToBMP(originalPhoto, frameWidth, frameHeight);
		// The controller's width is the fourth argument, so passport output size depends on the
		// controller's state when the task runs.
		nprocess = zpassport.detectBufferNV21(originalPhoto, frameWidth, frameHeight, NorrilinAndroidMobileSDKController.getInstance().getWidth());
	    } else {
		originalCapture = ImageProcessing.convertNV21BytesToBMP(originalPhoto, 0, 0);
		int width = originalCapture.getWidth();
		int height = originalCapture.getHeight();
		int[] pixels = new int[width * height];
		originalCapture.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] nv21Data = Converter.toNV21(pixels, width, height);
		nprocess = zpassport.detectBufferNV21(nv21Data, width, height, NorrilinAndroidMobileSDKController.getInstance().getWidth());
	    }

	    ImageProcessing.freeMemory();
	    if (nprocess == PASSPORT_PROCESS_SUCCEED) {
		byte[] cropedBytes = zpassport.getCropNV21();
		if (cropedBytes != null) {
		    int mPhotoWidth = zpassport.getCropWidth();
		    int mPhotoHeight = zpassport.getCropHeight();
		    croppedCard = ImageProcessing.convertNV21BytesToBMP(cropedBytes, mPhotoWidth, mPhotoHeight);
		    
		    if (croppedCard != null)
			    croppedCard = ImageProcessing.setDpi(croppedCard, this.cardType);
		    
		    cropedBytes = null;
		   ImageProcessing.freeMemory();
		}
	    }
	} catch (Exception e) {
	    // Logged; croppedCard stays as set before the failure. finally still releases the
	    // detector.
	    Utils.appendLog(TAG, e.getMessage());
	    return;
	} finally {
	    zpassport.release();
	   ImageProcessing.freeMemory();
	}
    }

}
