package com.norrilin.mobilesdk.detect;

/**
 * Base interface for Camera Card Detect
 */
public interface CameraCardDetectBase {

    /**
     * Toggle "HOLD STEADY" text view
     */
    void setHoldSteadyTextVisibility(int visibility);
}
