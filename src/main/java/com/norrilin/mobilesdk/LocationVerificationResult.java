/*
 * Integer codes for a location check: passed, failed, not available.
 */
package com.norrilin.mobilesdk;

public class LocationVerificationResult {
    public static final int PASSED = 1;
    public static final int FAILED = 0;
    public static final int NOT_AVAILABLE = 2;
}
