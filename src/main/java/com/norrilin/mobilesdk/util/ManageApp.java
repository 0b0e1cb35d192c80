/*
 * Serves as the application class and as a process-wide singleton that stores and reads booleans,
 * strings and ints in one SharedPreferences file, committing each write synchronously. It also
 * converts JSON int arrays into byte arrays and builds timestamped image paths under app storage.
 */
package com.norrilin.mobilesdk.util;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageApp extends Application {

    private static final String TAG = ManageApp.class.getName();
    private static ManageApp instance;
    static {
        // This placeholder has no base context. onCreate replaces it with the instance the
        // framework creates, and the preference methods need that instance.
        instance = new ManageApp();
    }
    public static ManageApp getInstance() {
        if (instance == null) {
            instance = new ManageApp();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * A missing key gives true here, an empty string from loadStrings and 0 from loadInt.
     */
    public Boolean loadBoolean(String sKey) {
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
        // commit writes to disk before returning; its success flag is ignored.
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

    private SharedPreferences getSharedPreferences(){
        // Every load and store goes through this one file, named and opened with the mode from
        // Constants.
        return getSharedPreferences(Constants.SHARED_OPTIONS_NAME, Constants.SHARED_PREFS_MODE);
    }


    /**
     * Copies a JSON int array into bytes, keeping only the low 8 bits of each value, e.g. 300
     * becomes 44. It returns null if the key is missing or not an array, or if an element is not
     * an int.
     */
    public byte[] jsonarrayTobyte(JSONObject json,String sKey){
        byte[] chartData;
        JSONArray jArray;
        chartData=null;
        try {
            jArray = json.getJSONArray(sKey);
            chartData = new byte[jArray.length()];
            for (int j=0; j<jArray.length(); j++) {
                int json_data = jArray.getInt(j);
                chartData[j] = (byte) json_data;
            }
        }catch (JSONException e){
            Utils.appendLog(TAG, e.getMessage());
            chartData = null;
        }
        return chartData;
    }

    /**
     * Returns null when the folder cannot be created. The file name carries the time only to the
     * minute, so calls within the same minute yield the same path.
     */
    private static File getOutputMediaFile(){
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                + "/Android/data/"
                + getInstance().getApplicationContext().getPackageName()
                + "/Files");

        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date());
        String mImageName="MI_"+ timeStamp +".jpg";
        return new File(mediaStorageDir.getPath() + File.separator + mImageName);
    }

}
