/*
 * Tests the controller's web service calls: licence validation and activation, and image
 * processing for card types 0 to 3, with WebServiceStandIn started before each test. Each test
 * gets the controller through getInstance(host, key) with the Recorder as its web service and
 * error listener. It then waits with idleUntil on the controller's TaskState getters and asserts
 * on what the Recorder received. process fills ProcessImageRequestOptions, sends the front picture
 * plus an optional back picture or PDF417 text, and returns the delivered card, which is null when
 * none arrived.
 */
package com.norrilin.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.norrilin.stubs.WebServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    /**
     * This text is passed as the PDF417 argument with no back picture. The test expects the
     * nine-digit postal field shortened to five digits, 627010000 becoming 62701.
     */
    private static final String AAMVA = "@\n\u001e\rANSI 636014080102DL00410288ZC03290024DLDAQD1234562\n"
            + "DCSPUBLIC\nDACJOHN\nDADQUINCY\nDBD08242015\nDBB01311970\nDBA01312035\nDBC1\n"
            + "DAG123 MAIN STREET\nDAISPRINGFIELD\nDAJIL\nDAK627010000\nDCGUSA\n";

    private Activity host;
    private final TestHost.Recorder recorder = new TestHost.Recorder();
    /**
     * A 320x204 front with a 300x184 light card inset by 10 pixels. The same bitmap is used as the
     * front in every process call of a test.
     */
    private final Bitmap front = TestHost.cardPicture(320, 204, 10, 10, 300, 184);

    @Before
    public void setUp() throws Exception {
        // Singletons are cleared before WebServiceStandIn starts and before the host activity is
        // built, so the controller created next is new.
        TestHost.reset();
        WebServiceStandIn.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The controller with the recorder as its listeners, after the key's validation ran. */
    private NorrilinAndroidMobileSDKController controller(String key) throws Exception {
        NorrilinAndroidMobileSDKController controller = NorrilinAndroidMobileSDKController.getInstance(host, key);
        controller.setWebServiceListener(recorder);
        controller.setNorrilinErrorListener(recorder);
        // The wait ends on any state other than RUNNING, so a blank or null key that never starts
        // validation returns at once with NEVER_STARTED.
        assertTrue(TestHost.idleUntil(() -> controller.getValidationState() != TaskState.RUNNING));
        // Errors from validation are dropped so that index 0 of the error lists belongs to the
        // call under test.
        recorder.errorCodes.clear();
        recorder.errorMessages.clear();
        return controller;
    }

    private Card process(NorrilinAndroidMobileSDKController controller, Bitmap back, String pdf417, int cardType, int region) throws Exception {
        // Only the card type and region are set; every other option keeps whatever getInstance
        // returns.
        ProcessImageRequestOptions options = ProcessImageRequestOptions.getInstance();
        options.norrilinCardType = cardType;
        options.iRegion = region;
        controller.callProcessImageServices(front, back, pdf417, host, options);
        assertTrue(TestHost.idleUntil(() -> controller.getCardProcessingState() == TaskState.FINISHED));
        // recorder.card is only overwritten on completion, so tests that process twice null it in
        // between, or a stale card would be returned.
        return recorder.card;
    }

    /** The response carries the card's data and pictures; none of it reaches the log. */
    private static void assertResponseNotLogged() {
        // Scans every message logged so far for the response's image field name, and uses the
        // offending message as the failure text.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("ReformattedImage"));
        }
    }

    @Test
    public void theRefusedLicenceIsHeardAsError9AndOpensNoCamera() throws Exception {
        // The camera permission is granted so that only the refused licence can explain why no
        // activity starts.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        NorrilinAndroidMobileSDKController controller = NorrilinAndroidMobileSDKController.getInstanceAndShowCameraInterface(host, "KEY-0001", host, 0, 2, false);
        controller.setNorrilinErrorListener(recorder);
        controller.setWebServiceListener(recorder);
        // Validation is still RUNNING right after the call returns, so it completes
        // asynchronously. The camera decision therefore waits for its result.
        assertEquals(TaskState.RUNNING, controller.getValidationState());
        assertTrue(TestHost.idleUntil(() -> controller.getValidationState() == TaskState.FINISHED && !recorder.errorCodes.isEmpty()));
        assertEquals(9, (int) recorder.errorCodes.get(0));
        assertEquals("Invalid License Key", recorder.errorMessages.get(0));
        assertNull(recorder.licenseDetails);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void anEmptyKeyStartsNoValidation() throws Exception {
        // A key of only spaces is treated like no key: validation is never started.
        NorrilinAndroidMobileSDKController controller = controller("   ");
        assertEquals(TaskState.NEVER_STARTED, controller.getValidationState());
    }

    @Test
    public void activationIsRefusedByTheLicenceServer() throws Exception {
        NorrilinAndroidMobileSDKController controller = controller(null);
        // No authorization is set on WebServiceStandIn here, and the test expects the reply to
        // report the key as not activated while the task still ends FINISHED.
        controller.callActivateLicenseKeyService("KEY-0001");
        assertTrue(TestHost.idleUntil(() -> recorder.activationDetails != null));
        assertFalse(recorder.activationDetails.isIsLicenseKeyActivated());
        assertEquals(TaskState.FINISHED, controller.getActivationState());
    }

    @Test
    public void aLicenceIsReadFromItsBarcode() throws Exception {
        WebServiceStandIn.setAuthorized(true);
        // Card type 0 comes back as a DriversLicenseCard. With a null back picture, the fields are
        // expected to come from the barcode text.
        DriversLicenseCard card = (DriversLicenseCard) process(controller("KEY-0001"), null, AAMVA, 0, 0);
        assertEquals("JOHN", card.getNameFirst());
        assertEquals("PUBLIC", card.getNameLast());
        assertEquals("D1234562", card.getLicenceID());
        assertEquals("SPRINGFIELD", card.getCity());
        assertEquals("62701", card.getZip());
        assertEquals("M", card.getSex());
        // The text has no eye colour field, and the test expects an empty string rather than null.
        assertEquals("", card.getEyeColor());
        // The reformatted image keeps the width of the 320-pixel front that was sent.
        assertEquals(320, card.getReformatImage().getWidth());
        assertFalse(card.getIsBarcodeRead() || card.getIsIDVerified() || card.getIsOcrRead());
        assertResponseNotLogged();
    }

    @Test
    public void aLicenceIsReadFromBothSides() throws Exception {
        WebServiceStandIn.setAuthorized(true);
        // The back is a plain dark 300x190 picture, because a card width of 0 draws no card.
        Bitmap back = TestHost.cardPicture(300, 190, 0, 0, 0, 0);
        DriversLicenseCard card = (DriversLicenseCard) process(controller("KEY-0001"), back, null, 0, 2);
        assertEquals(320, card.getReformatImage().getWidth());
        // Each returned image keeps its input width: 320 for the front and 300 for the back.
        assertEquals(300, card.getReformatImageTwo().getWidth());
    }

    @Test
    public void aMedicalCardAndAPassportComeBackWithTheirPictures() throws Exception {
        WebServiceStandIn.setAuthorized(true);
        MedicalCard medical = (MedicalCard) process(controller("KEY-0001"), null, null, 1, 0);
        // 204 is the front's height. The second image is null because no back picture was sent.
        assertEquals(204, medical.getReformattedImage().getHeight());
        assertNull(medical.getReformattedImageTwo());
        recorder.card = null;
        // Card type 2 comes back as a PassportCard whose face image has the front's height.
        PassportCard passport = (PassportCard) process(controller("KEY-0001"), null, null, 2, 0);
        assertEquals(320, passport.getReformattedImage().getWidth());
        assertEquals(204, passport.getFaceImage().getHeight());
        assertResponseNotLogged();
    }

    @Test
    public void aFacialMatchComparesTheTwoPictures() throws Exception {
        WebServiceStandIn.setAuthorized(true);
        // An unchanged copy of the front is sent as the second picture, and card type 3 returns
        // FacialData comparing the two.
        Bitmap same = front.copy(Bitmap.Config.ARGB_8888, false);
        FacialData match = (FacialData) process(controller("KEY-0001"), same, null, 3, 0);
        assertTrue(match.getFacialMatch());
        recorder.card = null;
        Bitmap other = Bitmap.createBitmap(320, 204, Bitmap.Config.ARGB_8888);
        other.eraseColor(Color.WHITE);
        FacialData mismatch = (FacialData) process(controller("KEY-0001"), other, null, 3, 0);
        assertFalse(mismatch.getFacialMatch());
        // The rating is returned as a String and parsed. A plain white picture is expected to
        // score below 90.
        assertTrue(Integer.parseInt(mismatch.getFacialMatchConfidenceRating()) < 90);
    }

    @Test
    public void unauthorizedProcessingGivesError1() throws Exception {
        // Without setAuthorized(true), processing still reaches FINISHED but delivers no card and
        // reports error 1.
        assertNull(process(controller("KEY-0001"), null, null, 2, 0));
        assertEquals(1, (int) recorder.errorCodes.get(0));
        assertEquals("The license key is not authorized.", recorder.errorMessages.get(0));
    }

    @Test
    public void noFrontImageGivesError2() throws Exception {
        ProcessImageRequestOptions options = ProcessImageRequestOptions.getInstance();
        options.norrilinCardType = 1;
        controller("KEY-0001").callProcessImageServices(null, null, null, host, options);
        // The error is checked without idling the looper, so error 2 for a null front is reported
        // during the call itself.
        assertEquals(2, (int) recorder.errorCodes.get(0));
    }

    @Test
    public void aRequestThatFailsReachesTheListenerWithItsCode() throws Exception {
        NorrilinAndroidMobileSDKController controller = controller(null);
        // Port 1 on localhost accepts no request, so the call fails. The test expects error 4 and
        // processing still ending FINISHED with no card.
        controller.setCloudUrl("localhost:1");
        assertNull(process(controller, null, null, 1, 0));
        assertEquals(4, (int) recorder.errorCodes.get(0));
    }

    @Test
    public void anUnknownCardTypeThrows() throws Exception {
        ProcessImageRequestOptions options = ProcessImageRequestOptions.getInstance();
        // Card type 7 is outside 0 to 3, the range the other tests use.
        options.norrilinCardType = 7;
        try {
            controller(null).callProcessImageServices(front, null, null, host, options);
            fail();
        } catch (IllegalArgumentException expected) {
            // The controller is fetched again here, and its processing state is expected to stay
            // RUNNING after the throw.
            assertEquals(TaskState.RUNNING, controller(null).getCardProcessingState());
        }
    }
}
