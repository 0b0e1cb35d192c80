/*
 * Builds a synthetic medical card picture in code and hands it to the SDK controller for
 * processing, with this activity registered as both the web service listener and the error
 * listener. Each callback only prints what it receives to standard output, so nothing here acts on
 * the results.
 */
package com.norrilin.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;

import com.norrilin.mobilesdk.Card;
import com.norrilin.mobilesdk.LicenseActivationDetails;
import com.norrilin.mobilesdk.LicenseDetails;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.NorrilinErrorListener;
import com.norrilin.mobilesdk.ProcessImageRequestOptions;
import com.norrilin.mobilesdk.WebServiceListener;

/**
 * A calling app's screen: it validates its key, then sends a medical card picture for its data,
 * and prints what the SDK's listeners hear.
 */
public class ExampleActivity extends Activity implements WebServiceListener, NorrilinErrorListener {

    /**
     * Passed to the controller's getInstance on every onCreate, together with this activity as the
     * context.
     */
    private static final String LICENSE_KEY = "EXAMPLE-LICENSE-KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NorrilinAndroidMobileSDKController controller = NorrilinAndroidMobileSDKController.getInstance(this, LICENSE_KEY);
        // Both listeners are set before callProcessImageServices, so any result or error that the
        // call produces can reach this activity.
        controller.setWebServiceListener(this);
        controller.setNorrilinErrorListener(this);

        // A 640×400 opaque canvas: eraseColor fills the background, then one line of text is drawn
        // with its baseline 80 pixels down and 30 pixels in.
        Bitmap card = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.rgb(235, 235, 225));
        Paint ink = new Paint();
        ink.setColor(Color.rgb(20, 40, 120));
        ink.setTextSize(36);
        new Canvas(card).drawText("HEALTH PLAN  MEMBER 000123", 30, 80, ink);

        ProcessImageRequestOptions options = ProcessImageRequestOptions.getInstance();
        // The card type is given as a bare number on the options object that getInstance returns.
        options.norrilinCardType = 1;
        controller.callProcessImageServices(card, null, null, this, options);
    }

    @Override
    public void validateLicenseKeyCompleted(LicenseDetails details) {
        System.out.println("Licence valid for " + details.getCompanyName());
    }

    @Override
    public void activateLicenseKeyCompleted(LicenseActivationDetails details) {
        System.out.println("Licence activated: " + details.isIsLicenseKeyActivated());
    }

    @Override
    public void processImageServiceCompleted(Card card) {
        // Only the runtime class name of the card is printed, not any of its fields.
        System.out.println("Card processed: " + card.getClass().getSimpleName());
    }

    @Override
    public void didFailWithError(int code, String message) {
        System.out.println("Error " + code + ": " + message);
    }
}
