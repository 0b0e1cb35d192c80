/*
 * Callbacks for an NFC tag read: details plus two bitmaps on success, a description on failure.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;

public interface NorrilinTagReadingListener {

	public void tagReadSucceeded(NorrilinNFCCardDetails cardData, Bitmap image, Bitmap signatureImage);
	public void tagReadFailed(String errorDescription);
}
