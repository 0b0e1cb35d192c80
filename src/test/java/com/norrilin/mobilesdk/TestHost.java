/*
 * Shared helpers for the Robolectric tests. reset clears the controller and AppContext singletons,
 * and behindValidLicence then plants accepted licence details on a fresh controller through
 * reflection. get and setStatic give the tests reflective access to private fields. idleUntil
 * drives the main looper while background work finishes. cardPicture and jpeg make the camera
 * input, and Recorder is passed to the controller as every listener so tests can assert on what
 * arrived and in what order.
 */
package com.norrilin.mobilesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: a fresh controller behind the licence check, the main looper idled until
 * a condition holds, pictures of a light card on a dark background, and a listener that records.
 */
public class TestHost {

    /** Clears the singletons so that each test starts as a new process would. */
    public static void reset() throws Exception {
        setStatic(NorrilinAndroidMobileSDKController.class, "instance", null);
        setStatic(AppContext.class, "instance", null);
    }

    /** The state that a valid licence leaves, planted by the test itself. */
    public static NorrilinAndroidMobileSDKController behindValidLicence(Activity activity) throws Exception {
        NorrilinAndroidMobileSDKController controller = NorrilinAndroidMobileSDKController.getInstance(activity);
        // Every flag the licence gate might check is set to true, and the authorization code is
        // "0", so capture and processing paths run without a licence request.
        LicenseDetails details = new LicenseDetails();
        details.setResponseCodeAuthorization("0");
        details.setLicenseKeyActivated(true);
        details.setAccountStatus(true);
        details.setFacialAllowed(true);
        details.setAssureIDAllowed(true);
        // The field is private and has no setter, so it is written through reflection on the same
        // controller instance that getInstance returned and that the test goes on to use.
        Field field = NorrilinAndroidMobileSDKController.class.getDeclaredField("norrilinLicenseDetails");
        field.setAccessible(true);
        field.set(controller, details);
        return controller;
    }

    /**
     * Looks the field up only on the given class, not its superclasses, and writes it with a null
     * target because it is static; a missing name throws NoSuchFieldException.
     */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Starts at the runtime class and walks up the superclass chain, so a private field declared
     * by a parent class is still found. The nearest declaration wins when names repeat. Once
     * getSuperclass returns null past Object, the last NoSuchFieldException is rethrown.
     */
    public static Object get(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    /** Idles the main looper until the condition holds; false after ten seconds. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, so background threads keep running during the 20 ms
        // sleeps. That gives at most about 500 rounds of idle, check and sleep.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling runs every posted main-thread message before the check, so a condition that
            // becomes true from a posted callback is seen in the same round. A condition that is
            // already true still idles once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** A dark picture with a light card of the given size at (left, top); no card when 0 wide. */
    public static Bitmap cardPicture(int width, int height, int left, int top, int cardWidth, int cardHeight) {
        // The picture is ARGB_8888 and filled with a dark background so the light card stands out
        // by brightness alone.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(20, 20, 30));
        if (cardWidth > 0) {
            android.graphics.Paint paint = new android.graphics.Paint();
            paint.setColor(Color.rgb(230, 230, 220));
            // The right and bottom edges are left plus width and top plus height. For example,
            // (100, 120, 320, 204) fills x 100 to 420 and y 120 to 324. A card that reaches past
            // the picture is clipped by the canvas.
            new Canvas(picture).drawRect(left, top, left + cardWidth, top + cardHeight, paint);
        }
        return picture;
    }

    public static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 95 is lossy, so decoded pixels are close to the bitmap's but not equal
        // to them.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Records what the controller hands on, in order. */
    public static class Recorder implements CardCroppingListener, NorrilinErrorListener, WebServiceListener {
        /**
         * Each callback adds a short tag: start, finish, original, cancel, barcode, timeout,
         * processed, validated or activated. Errors go only to the two error lists.
         */
        public final List<String> events = new ArrayList<>();
        public Bitmap original;
        public Bitmap cropped;
        public Boolean backSide;
        public String barcode;
        public Card card;
        public LicenseDetails licenseDetails;
        public LicenseActivationDetails activationDetails;
        /**
         * errorCodes and errorMessages stay index-aligned, because each didFailWithError call adds
         * to both lists.
         */
        public final List<Integer> errorCodes = new ArrayList<>();
        public final List<String> errorMessages = new ArrayList<>();

        @Override public void onCardCroppingStart(Activity activity) { events.add("start"); }
        /**
         * The one-argument finish leaves backSide untouched, so a null backSide after a "finish"
         * event shows that this overload ran.
         */
        @Override public void onCardCroppingFinish(Bitmap bitmap) { cropped = bitmap; events.add("finish"); }
        @Override public void onCardCroppingFinish(Bitmap bitmap, boolean scanBackSide) { cropped = bitmap; backSide = scanBackSide; events.add("finish"); }
        @Override public void onOriginalCapture(Bitmap bitmap) { original = bitmap; events.add("original"); }
        @Override public void onCancelCapture() { events.add("cancel"); }
        @Override public void onPDF417Finish(String text) { barcode = text; events.add("barcode"); }
        @Override public void onBarcodeTimeOut() { events.add("timeout"); }
        @Override public void didFailWithError(int code, String message) { errorCodes.add(code); errorMessages.add(message); }
        @Override public void processImageServiceCompleted(Card processed) { card = processed; events.add("processed"); }
        @Override public void validateLicenseKeyCompleted(LicenseDetails details) { licenseDetails = details; events.add("validated"); }
        @Override public void activateLicenseKeyCompleted(LicenseActivationDetails details) { activationDetails = details; events.add("activated"); }
    }
}
