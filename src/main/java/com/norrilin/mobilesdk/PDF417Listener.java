/*
 * Callback interface notified when a CameraPDF417 barcode scan times out.
 */
package com.norrilin.mobilesdk;

import com.norrilin.mobilesdk.detect.PDF417.CameraPDF417;

public interface PDF417Listener {
    public void onBarcodeTimeOut(CameraPDF417 cameraPDF417);
}
