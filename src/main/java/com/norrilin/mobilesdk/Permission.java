package com.norrilin.mobilesdk;

/**
 * <code>Permission</code> is the class implementation to specify which permission is accepted or denied
 */
public class Permission {
    /**
     * Request codes used to tell camera and location permission results apart.
     */
    public static final int PERMISSION_CAMERA = 100;
    public static final int PERMISSION_LOCATION = 200;
}
