package com.norrilin.mobilesdk.util;

import android.content.Context;

/**
 * Names shared by the SDK's preference store.
 */
public class Constants {
    public static final String SHARED_OPTIONS_NAME = "NorrilinMobileSDKOptions";
    /**
     * MODE_PRIVATE keeps the preference file readable only by this app.
     */
    public static final int SHARED_PREFS_MODE = Context.MODE_PRIVATE;
}
