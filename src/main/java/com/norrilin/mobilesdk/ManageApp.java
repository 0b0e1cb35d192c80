/*
 * Keeps a static reference to the running Application and wraps one named SharedPreferences file
 * in typed load and store helpers. Each store writes a single key and commits, and each load
 * returns a fixed default when the key is absent. A helper also turns a JSON array of numbers into
 * bytes.
 */
package com.norrilin.mobilesdk;

import android.app.Application;
import android.content.SharedPreferences;

import com.norrilin.mobilesdk.util.Constants;
import com.norrilin.mobilesdk.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageApp extends Application {

    private static final String TAG = ManageApp.class.getName();

    /**
     * This is set only in onCreate, so getInstance returns null if it is called before the
     * platform creates the Application.
     */
    private static ManageApp instance = null;

    public static ManageApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public Boolean loadBoolean(String sKey) {
        // A missing key reads as true, not false.
        return getSharedPreferences().getBoolean(sKey, true);
    }

    public String loadStrings(String sKey) {
        return getSharedPreferences().getString(sKey, "");
    }

    public int loadInt(String sKey) {
        return getSharedPreferences().getInt(sKey, 0);
    }

    public void storeBoolean(boolean saveData, String key) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(key, saveData);
        // commit writes the change before returning, so it blocks the calling thread. Its boolean
        // result is ignored.
        editor.commit();
    }

    public void storeStrings(String saveData, String key) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(key, saveData);
        editor.commit();
    }

    public void storeInt(int saveData, String key) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(key, saveData);
        editor.commit();
    }

    private SharedPreferences getSharedPreferences() {
        return getSharedPreferences(Constants.SHARED_OPTIONS_NAME, Constants.SHARED_PREFS_MODE);
    }

    // Reads the JSON array under sKey into a byte array; returns null if parsing fails.
    public byte[] jsonarrayTobyte(String json, String sKey) {
        byte[] chartData = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jArray = jsonObject.getJSONArray(sKey);
            // The array is allocated before reading entries; if a later entry fails to parse,
            // null is returned, not the partly filled array.
            chartData = new byte[jArray.length()];
            for (int j = 0; j < jArray.length(); j++) {
                int json_data = jArray.getInt(j);
                // The cast keeps only the low 8 bits, so 200 becomes -56 and 256 becomes 0. Values
                // are not range-checked.
                chartData[j] = (byte) json_data;
            }
        } catch (JSONException e) {
            Utils.appendLog(TAG, e.getMessage());
            chartData = null;
        }
        return chartData;
    }



}
