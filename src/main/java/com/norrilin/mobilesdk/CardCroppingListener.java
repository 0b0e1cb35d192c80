/*
 * Callbacks for a card capture session: start, finish with a bitmap and an optional extraction
 * flag, barcode text, original image, cancel and barcode timeout.
 */
package com.norrilin.mobilesdk;

import android.app.Activity;
import android.graphics.Bitmap;

public interface CardCroppingListener {

	void onCardCroppingStart(Activity activity);
	
	void onCardCroppingFinish(Bitmap bitmap);

	void onCardCroppingFinish(Bitmap bitmap, boolean allNeededInfoWasExtracted);

	void onPDF417Finish(String barcodeDecodedMessage);

	void onOriginalCapture(Bitmap image);

	void onCancelCapture();

	void onBarcodeTimeOut();
}
