package com.norrilin.mobilesdk;

/**
 * <code>ProcessImageRequestOptions</code> is the class implementation for user-specified
 * options for the ProcessImageRequest method.
 * 
 *
 * 
 */
public class ProcessImageRequestOptions {

    public int  norrilinCardType;
    public boolean faceDetec;
    public boolean signDetec;
    public int  iRegion;
    public int  DPI;
    public int  stateID;
    public boolean  autoDetectState;
    public boolean  reformatImage;
    public int      reformatImageColor;
    public boolean  cropImage;
    public int imageSource;

    /**
     * <code>getInstance()</code> gets a static instance of this class.
     *
     * @return Instance of this class.
     */
    public static ProcessImageRequestOptions getInstance() {
        // The field is set when the class loads, so this branch runs only if the instance is
        // somehow null.
        if (instance == null)
            instance = new ProcessImageRequestOptions();

        // Every call resets the shared instance to defaults, wiping options set by an earlier
        // caller who still holds the same object.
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
        // Default resolution of 150 DPI; stateID of -1 together with autoDetectState true leaves
        // the state to auto-detection.
        DPI             = 150;
        stateID         = -1;
        autoDetectState = true;
        reformatImage   = false;
        reformatImageColor = 0;
        // Default image source code; the meaning of 101 is not defined in this class.
        imageSource = 101;
        cropImage       = false;
    }

    private static ProcessImageRequestOptions instance = new ProcessImageRequestOptions();
}
