package com.norrilin.mobilesdk.util;

import android.util.Base64;

/**
 * Base64 text of the licence key for the Authorization header. The callers strip the line breaks.
 */
public class Encoding {
    public static String encode(byte[] data) {
        // DEFAULT breaks lines every 76 characters and ends with a newline, which is why callers
        // strip them.
        return Base64.encodeToString(data, Base64.DEFAULT);
    }
}
