/*
 * Tests the PDF417 barcode screen, CameraPDF417, opened through controller.showCameraInterface on
 * a controller with planted licence details. open builds the started activity, checks the "NA"
 * report made on opening and clears the Recorder, so each test sees only later events. Scan
 * results and frame metadata are fed straight into the screen's listener methods. The main looper
 * clock is advanced with idleFor for the ten-second timeout. The private RecognizerView is read
 * through TestHost.get to check whether scanning is paused.
 */
package com.norrilin.mobilesdk.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.microblink.image.Image;
import com.microblink.metadata.ImageMetadata;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.RecognitionResults;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417ScanResult;
import com.microblink.view.recognition.RecognizerView;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.TestHost;
import com.norrilin.mobilesdk.detect.PDF417.CameraPDF417;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The barcode SDK's licence check refuses every key, so the screen finishes as it opens (and
 * reports "NA"); the tests hand it, through its listener methods, what the SDK would hand it.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScreenTest {

    /**
     * A shorter barcode text than the web service tests use. Assertions compare the exact string
     * handed on.
     */
    private static final String BARCODE = "@\nANSI 636014080102DL00410288ZC03290024DLDAQD1234562\nDCSPUBLIC\nDACJOHN\n";

    private Activity host;
    private NorrilinAndroidMobileSDKController controller;
    private final TestHost.Recorder recorder = new TestHost.Recorder();

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Planting the licence details lets the controller's own gate pass, so showCameraInterface
        // starts the barcode screen.
        controller = TestHost.behindValidLicence(host);
        controller.setCardCroppingListener(recorder);
    }

    private CameraPDF417 open() {
        // Card type 0, region 1, and the last flag true. The test expects these arguments to open
        // CameraPDF417.
        controller.showCameraInterface(host, 0, 1, true);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(CameraPDF417.class.getName(), intent.getComponent().getClassName());
        // setup drives the screen through create, start and resume, and the screen's "NA" report
        // arrives during this call.
        CameraPDF417 screen = Robolectric.buildActivity(CameraPDF417.class, intent).setup().get();
        assertEquals("NA", recorder.barcode);
        recorder.events.clear();
        recorder.barcode = null;
        return screen;
    }

    /**
     * A fresh result with one Pdf417ScanResult on each call, so no state carries over between
     * frames.
     */
    private static RecognitionResults result() {
        return new RecognitionResults(new BaseRecognitionResult[]{new Pdf417ScanResult(BARCODE)});
    }

    private static RecognizerView recognizer(CameraPDF417 screen) throws Exception {
        return (RecognizerView) TestHost.get(screen, "mRecognizerView");
    }

    @Test
    public void theFifthResultHandsOnTheBarcode() throws Exception {
        CameraPDF417 screen = open();
        for (int i = 0; i < 4; i++) {
            // The first four identical results hand on nothing.
            screen.onScanningDone(result());
        }
        assertNull(recorder.barcode);
        screen.onScanningDone(result());
        assertEquals(BARCODE, recorder.barcode);
        // The only recorded event is "barcode", so handing on the text does not also report finish
        // or cancel.
        assertEquals(1, recorder.events.size());
        assertTrue(recognizer(screen).isScanningPaused());
    }

    @Test
    public void withTheCropSetTheFourthFrameIsCropped() throws Exception {
        // The crop flag is set before open so the screen reads it when it starts.
        controller.setCropBarcode(true);
        CameraPDF417 screen = open();
        for (int i = 0; i < 4; i++) {
            screen.onScanningDone(result());
        }
        // The frame metadata arrives between the fourth and fifth results and holds a 640x480
        // picture with a 400x254 card at (80, 100).
        screen.onMetadataAvailable(new ImageMetadata(new Image(TestHost.cardPicture(640, 480, 80, 100, 400, 254))));
        screen.onScanningDone(result());
        assertEquals(BARCODE, recorder.barcode);
        // The crop arrives asynchronously, after the barcode, through the two-argument finish with
        // backSide false.
        assertTrue(TestHost.idleUntil(() -> recorder.events.contains("finish")));
        // A few pixels of slack is allowed at the detected card edges.
        assertTrue(Math.abs(recorder.cropped.getWidth() - 400) <= 4);
        assertTrue(Math.abs(recorder.cropped.getHeight() - 254) <= 4);
        assertEquals(Boolean.FALSE, recorder.backSide);
    }

    @Test
    public void tenSecondsWithoutABarcodeTimeOutAndLeaveTheScreenToTheController() throws Exception {
        CameraPDF417 screen = open();
        // Nine seconds pass with no timeout, and the tenth second brings it, so the limit is ten
        // seconds of main looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(recorder.events.contains("timeout"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("timeout", recorder.events.get(0));
        // After the timeout the screen stays open and the controller keeps it as its barcode
        // camera context, so it can be paused, resumed or finished from outside.
        assertEquals(screen, controller.getBarcodeCameraContext());

        controller.pauseScanningBarcodeCamera();
        assertTrue(recognizer(screen).isScanningPaused());
        controller.resumeScanningBarcodeCamera();
        assertFalse(recognizer(screen).isScanningPaused());
        // After resuming, ten more seconds without a barcode record one more event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, recorder.events.size());

        controller.finishScanningBarcodeCamera();
        assertNull(controller.getBarcodeCameraContext());
        // Finishing from the controller clears the context and reports "NA" as the barcode.
        assertEquals("NA", recorder.barcode);
    }

    @Test
    public void backPressCancels() {
        CameraPDF417 screen = open();
        screen.onBackPressed();
        // A back press reports cancel first and also hands on "NA".
        assertEquals("cancel", recorder.events.get(0));
        assertEquals("NA", recorder.barcode);
    }

    @Test
    public void theInitialMessageStopsScanningUntilTheFirstTapOnlyWhenAskedTo() throws Exception {
        controller.setShowInitialMessageAndStopCapture(true);
        CameraPDF417 screen = open();
        // With stop-capture set, scanning starts paused, so the five results below hand on
        // nothing.
        assertTrue(recognizer(screen).isScanningPaused());
        for (int i = 0; i < 5; i++) {
            screen.onScanningDone(result());
        }
        assertNull(recorder.barcode);

        // The screen's first child inside the RecognizerView receives the tap. A single
        // ACTION_DOWN is enough to resume scanning.
        View overlay = recognizer(screen).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(recognizer(screen).isScanningPaused());
        for (int i = 0; i < 5; i++) {
            screen.onScanningDone(result());
        }
        assertEquals(BARCODE, recorder.barcode);

        recorder.barcode = null;
        // The same controller is reused, still with stop-capture set. With setShowInitialMessage
        // also set, the test expects the message visible while scanning runs unpaused.
        controller.setShowInitialMessage(true);
        screen = open();
        assertFalse(recognizer(screen).isScanningPaused());
        assertEquals(View.VISIBLE, ((View) TestHost.get(screen, "initialMessageView")).getVisibility());
        for (int i = 0; i < 5; i++) {
            screen.onScanningDone(result());
        }
        assertEquals(BARCODE, recorder.barcode);
    }
}
