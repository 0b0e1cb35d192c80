/*
 * Crops a card from a JPEG in the background by passing it through a file in the activity's
 * private storage. doInBackground writes the bytes with saveBitmap and drops the array.
 * cardCropAndScale then decodes the file, converts its pixels with Converter.toNV21, runs zcardany
 * detection and deletes the file. onPostExecute reports the result as a driver's license.
 */
package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.norrilin.mobilesdk.CardType;
import com.norrilin.mobilesdk.detect.ImageProcessing;
import com.norrilin.mobilesdk.util.Utils;

import zallenix.zcard.Converter;
import zallenix.zcard.zcardany;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CroppingTaskPDF417 extends CroppingTaskBase {

	private static final String TAG = CroppingTaskPDF417.class.getName();
	
    public CroppingTaskPDF417(Activity norrilinActivity , byte[] photo, int resizeWidth) {
        this.norrilinActivity = norrilinActivity;
        // Must be encoded image bytes, because BitmapFactory decodes them once they are on disk.
        this.photo = photo;
        this.resizeWidth = resizeWidth;
    }

    @Override
    protected void onPreExecute() {
    	callCssnCardCroppingListenerOnStart(this.norrilinActivity);
    }

    @Override
    protected Void doInBackground(String... params) {
    	
        //Cropping
		boolean retVal = this.saveBitmap(this.photo);
		// The array is released as soon as it is on disk; if the write failed, croppedCard stays
		// null and the listener receives null.
		this.photo = null;
		if(!retVal) {
		    
			if (croppedCard != null)
				croppedCard.recycle();
			croppedCard = null;
	    	return null;
	    }
        cardCropAndScale(this.resizeWidth);
       
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
	{
		
		super.onPostExecute(result);
		// The card type is fixed, so the two-argument callback is used; this constructor never
		// sets isBackSide, so it passes false.
		callNorrilinCardCroppingListenerOnFinish(this.norrilinActivity, croppedCard, this.isBackSide, CardType.DRIVERS_LICENSE);
		croppedCard = null;
	}

/**
 * Creates the TEMP_FOLDER_NAME folder on external storage but writes the bytes to a separate fixed
 * barcode.jpg path, creating its parent folders; an IOException is only logged.
 */
private void savetodisk(byte[] jpeg) {

	String extr = Environment.getExternalStorageDirectory().toString();
	File mFolder = new File(extr + "/" + TEMP_FOLDER_NAME);
	if (!mFolder.exists()) {
		mFolder.mkdirs();
	}
	File f;
	FileOutputStream fos = null;
	f = new File("/sdcard/data/barcode.jpg");
	try {
		if (!f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
		}
		if (!f.exists())
			f.createNewFile();
		fos = new FileOutputStream(f);

		fos.write(jpeg);
		fos.close();
	} catch (IOException e) {
		Utils.appendLog("PictureDemo", "Exception in photoCallback");
	}finally{
		if(fos!=null){
			try {
				fos.close();
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}

/**
 * 
 * @param photoData
 *            JPEG byte array to be saved
 * @return true on success, false otherwise.
 */
protected boolean saveBitmap(byte[] photoData)
{
    boolean retVal = false;
    // getDir with mode 0 returns an app-private directory and creates it if it is missing.
    File dir = norrilinActivity.getDir(TEMP_FOLDER_NAME, 0);
   
    File photo = new File(dir, TEMP_PHOTO_FILENAME);
    if (photo.exists()) {
        photo.delete();
    }
    FileOutputStream fos = null;
    try
    {

        fos = new FileOutputStream(photo);
       
        fos.write(photoData);
        // Set only after write returns without throwing; a later IOException on close is printed
        // and does not change the result.
        retVal = true;
    } catch (IOException e)
    {
    	Utils.appendLog(TAG, "Exception while saving the photo ..");
    }finally{
        if(fos!=null){
            try{
                fos.close();
                fos.flush();
            }catch(IOException e){
                e.printStackTrace();
            }
        }
    }
    return retVal;
}


//Code for retrieving saved bitmap and cropping
private void cardCropAndScale(int mCropWidth) {
    System.gc();
    croppedCard = null;
    zcardany zcard = null;
    FileInputStream fis = null;
    try {
	zcard = new zcardany();
	zcard.create();
    
	File dir = norrilinActivity.getDir(TEMP_FOLDER_NAME, 0);
	// Must resolve to the same path that saveBitmap wrote.
	File imageFile = new File(dir, TEMP_PHOTO_FILENAME);
	int detect = 0;
   
		try {
			fis = new FileInputStream(imageFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
	// If the file cannot be decoded, bm is null and getWidth throws; the outer catch logs it and
	// croppedCard stays null.
	Bitmap bm = BitmapFactory.decodeStream(fis);
	int imgWidth = bm.getWidth();
	int imgHeight = bm.getHeight();
	int[] buffer = new int[imgWidth * imgHeight];
	byte[] nv21Data;
	if (buffer != null) {
	    bm.getPixels(buffer, 0, imgWidth, 0, 0, imgWidth, imgHeight);
	    nv21Data = Converter.toNV21(buffer, imgWidth, imgHeight);
	    detect = zcard.detectBufferNV21(nv21Data, imgWidth, imgHeight);
	    // 1 is the detector's success value, the same one the manual task compares against.
	    if (detect == 1) {
		//Cropped Card
		byte[] cardCroppedPixels = zcard.getCropNV21(mCropWidth);

		int mPhotoWidth = zcard.getCropWidth();
		int mPhotoHeight = zcard.getCropHeight();
		if (cardCroppedPixels != null && mPhotoWidth != 0 && mPhotoHeight != 0)
		{
		    croppedCard = ImageProcessing.convertNV21BytesToBMP(cardCroppedPixels, mPhotoWidth, mPhotoHeight);
		}
		// Scaled exactly as in the manual task, but no DPI is set on this result.
		if (mCropWidth != 0) {
		    float aspectRatio = (float) mPhotoWidth / (float) mPhotoHeight;
		    int mCropHeight = (int) (mCropWidth / aspectRatio);
		    croppedCard = Bitmap.createScaledBitmap(croppedCard, mCropWidth, mCropHeight, false);
		}
	    }
			
			
	}
    } catch (Exception e) {
	Utils.appendLog(TAG, e.getMessage());
    }finally{
    try {
		File dir = norrilinActivity.getDir(TEMP_FOLDER_NAME, 0);
		File imageFile = new File(dir, TEMP_PHOTO_FILENAME);
		// The temp file is deleted on every path, so the next saveBitmap starts without a leftover
		// file.
		imageFile.delete();
		if(fis!=null)
			fis.close();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
    }
	
    // The detector is released after the finally block, even if the catch above has already logged
    // a failure.
    zcard.release();
    zcard = null;
}


}
