package com.norrilin.mobilesdk;

/**
 * <code>WebRequestOptions</code> is the class implementation for user-specified
 * options for the WebRequest of GetData from SDK method.
 * 
 *
 * 
 */
public class WebRequestOptions {

    public int      norrilinCardType;
    public boolean  faceDetec;
    public boolean  signDetec;
    public int  iRegion;
    public int  DPI;
    public int  stateID;
    public boolean  autoDetectState;
    public boolean  reformatImage;
    public int      reformatImageColor;
    public boolean  cropImage;

    /**
     * <code>getInstance()</code> gets a static instance of this class.
     *
     * @return Instance of this class.
     */
    public static WebRequestOptions getInstance() {
        // The field is set when the class loads, so this branch runs only if the instance is
        // somehow null.
        if (instance == null)
            instance = new WebRequestOptions();

        // Each call resets the single shared instance, so any options a previous caller set on it
        // are lost.
        instance.init();

        return instance;
    }

    /**
     * Initialises the fields of this class to default
     */
    public void init() {
        norrilinCardType  = 0;
        faceDetec       = true;
        signDetec       = true;
        iRegion         = 0;
        DPI             = 150;
        stateID         = -1;
        autoDetectState = true;
        reformatImage   = false;
        reformatImageColor = 0;
        cropImage       = false;
    }

    private static WebRequestOptions instance = new WebRequestOptions();
}
