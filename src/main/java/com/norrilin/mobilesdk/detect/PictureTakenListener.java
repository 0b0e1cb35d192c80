/*
 * Callbacks for a captured picture, given as bytes, centre point and rotation, and for detected
 * card coordinates with data and a ZPassport.
 */
package com.norrilin.mobilesdk.detect;

import zallenix.zcard.ZPassport;

public interface PictureTakenListener {
    void processPictureTaken(byte[] data, int centerX, int centerY, int rotation);
    void processDetected(int[] cardCoords, byte[] data, ZPassport passport);
}
