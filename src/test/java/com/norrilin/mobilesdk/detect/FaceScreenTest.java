/*
 * Robolectric tests that drive the manual face screen, Camera2FacialRecognitionManual, the way an
 * app would. The test class is itself the facial listener: it records each callback in events and
 * keeps the delivered bitmap in face. setUp gives Robolectric a front camera and a licensed
 * controller with a five-second timeout. openScreen starts the screen from the intent the
 * controller fires, and frame builds synthetic NV21 previews that are pushed through the shadow
 * camera. The tests cover live capture, camera release on pause, preview setup per rotation and
 * screen size, both buttons of the timeout dialog, back press and face-to-screen mapping.
 */
package com.norrilin.mobilesdk.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;

import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.FacialRecognitionListener;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceScreenTest implements FacialRecognitionListener {

    /**
     * The plain activity that asks the controller for the screen; openScreen reads the intent it
     * was asked to start.
     */
    private Activity host;
    private NorrilinAndroidMobileSDKController controller;
    /**
     * Callback names in arrival order, so tests can check both that an event came and, as in
     * backPressCancels, that it was the only one.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Volatile, so a bitmap written by a callback on any thread is visible to the test thread.
     */
    private volatile Bitmap face;

    /**
     * Both the completed and the timed-out callbacks store the image, so the size checks work
     * after either; cancel stores nothing.
     */
    @Override public void onFacialRecognitionCompleted(Bitmap image) { face = image; events.add("live"); }
    @Override public void onFacialRecognitionCanceled() { events.add("canceled"); }
    @Override public void onFacialRecognitionTimedOut(Bitmap image) { face = image; events.add("timeout"); }

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        // Camera 0 is registered as front-facing because the screen looks for a front camera and
        // ShadowCamera lists only the cameras added to it.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        controller = TestHost.behindValidLicence(host);
        controller.setFacialListener(this);
        // Five seconds is the figure the timeout tests idle for: no dialog exists before it and
        // one exists once the looper has run that long.
        controller.setFacialRecognitionTimeoutInSeconds(5);
    }

    /** Opens the screen through the controller and plays the surface callbacks. */
    private Camera2FacialRecognitionManual open() throws Exception {
        return openScreen().get();
    }

    private ActivityController<Camera2FacialRecognitionManual> openScreen() throws Exception {
        // The controller answers true only if it started the screen; Robolectric records the start
        // instead of running it, so the intent is taken back and built here.
        assertTrue(controller.showManualFacialCameraInterface(host));
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<Camera2FacialRecognitionManual> screen = Robolectric.buildActivity(Camera2FacialRecognitionManual.class, intent).setup();
        // Robolectric creates no real surface, so the surface callback is played by hand; the
        // tests read the camera and its preview size only after this call.
        screen.get().surfaceCreated(null);
        return screen;
    }

    /** An NV21 frame of the camera's preview size, dark, with a bright patch when asked. */
    private static byte[] frame(Camera2FacialRecognitionManual screen, boolean withFace) throws Exception {
        Point size = (Point) TestHost.get(screen, "cameraResolution");
        byte[] nv21 = new byte[size.x * size.y * 3 / 2];
        // Luma 30 makes the picture dark; chroma 128 is the neutral value, so the frame carries no
        // colour.
        Arrays.fill(nv21, 0, size.x * size.y, (byte) 30);
        Arrays.fill(nv21, size.x * size.y, nv21.length, (byte) 128);
        // withFace is part of the loop condition, so a faceless frame gets no patch at all; for
        // 640x480 the patch covers rows 120 to 359 and columns 213 to 425 with luma 230.
        for (int y = size.y / 4; withFace && y < size.y * 3 / 4; y++) {
            Arrays.fill(nv21, y * size.x + size.x / 3, y * size.x + size.x * 2 / 3, (byte) 230);
        }
        return nv21;
    }

    private static Camera camera(Camera2FacialRecognitionManual screen) throws Exception {
        return (Camera) TestHost.get(screen, "camera");
    }

    @Test
    public void aStillBrightFaceIsCapturedLive() throws Exception {
        Camera2FacialRecognitionManual screen = open();
        Point size = (Point) TestHost.get(screen, "cameraResolution");
        // At most six frames are fed, stopping early once any event arrives; idling the main
        // looper after each frame runs whatever the callback posted.
        for (int i = 0; i < 6 && events.isEmpty(); i++) {
            shadowOf(camera(screen)).invokePreviewCallback(frame(screen, true));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(TestHost.idleUntil(() -> events.contains("live")));
        // Width and height come back swapped, so the captured frame has been turned a quarter
        // turn; a 640x480 preview yields a 480x640 bitmap.
        assertEquals(size.y, face.getWidth());
        assertEquals(size.x, face.getHeight());
        assertTrue(AppContext.getInstance().isLiveFaceDetected());
        assertTrue(TestHost.idleUntil(screen::isFinishing));
    }

    @Test
    public void leavingTheScreenReleasesTheCameraAndComingBackReopensIt() throws Exception {
        ActivityController<Camera2FacialRecognitionManual> screen = openScreen();
        Camera first = camera(screen.get());
        // Pausing must release the open camera.
        screen.pause();
        assertTrue(shadowOf(first).isReleased());
        screen.resume();
        // The camera is read again after resume because a new one is opened; it must be
        // previewing, and frames sent to it must still lead to a live capture.
        assertTrue(shadowOf(camera(screen.get())).isPreviewing());
        for (int i = 0; i < 6 && events.isEmpty(); i++) {
            shadowOf(camera(screen.get())).invokePreviewCallback(frame(screen.get(), true));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(TestHost.idleUntil(() -> events.contains("live")));
    }

    @Test
    public void thePreviewIsSetUpForEachScreenAndRotation() throws Exception {
        // Each open() starts a fresh screen through the controller; the chosen preview size must
        // be one the camera reports as supported.
        Camera.Parameters parameters = camera(open()).getParameters();
        assertTrue(parameters.getSupportedPreviewSizes().contains(parameters.getPreviewSize()));

        // With the display turned 180 degrees, opening must still settle on a camera resolution.
        shadowOf(host.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        assertNotNull(TestHost.get(open(), "cameraResolution"));

        shadowOf(host.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        // Back at rotation 0 on a 768x1024dp configuration, the screen is expected to choose
        // rotateMode 3.
        RuntimeEnvironment.setQualifiers("w768dp-h1024dp-xhdpi");
        assertEquals(3, TestHost.get(open(), "rotateMode"));
    }

    @Test
    public void noFaceTimesOutAndYesHandsOnTheLastFrameUpright() throws Exception {
        Camera2FacialRecognitionManual screen = open();
        Point size = (Point) TestHost.get(screen, "cameraResolution");
        // A single frame without the bright patch raises no dialog by itself; only the five-second
        // timeout does.
        shadowOf(camera(screen)).invokePreviewCallback(frame(screen, false));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Could not recognize live face.", shadowOf(dialog).getMessage().toString());
        // The positive button ends the attempt with a timeout event that carries the last frame,
        // turned the same quarter turn as a live capture.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.idleUntil(() -> events.contains("timeout")));
        assertEquals(size.y, face.getWidth());
        assertEquals(size.x, face.getHeight());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tryAgainStartsTheTimerAgain() throws Exception {
        Camera2FacialRecognitionManual screen = open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button dismisses the dialog and restarts the timer. At 4 more seconds the
        // same dialog is still the latest, and at 5 a new one appears, while no listener event has
        // been sent.
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(first, ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(first != ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(events.isEmpty());
    }

    @Test
    public void backPressCancels() throws Exception {
        Camera2FacialRecognitionManual screen = open();
        // Back press reports exactly one cancel and finishes the screen.
        screen.onBackPressed();
        assertEquals(Arrays.asList("canceled"), events);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theFaceIsMappedToTheScreenInEachRotateMode() throws Exception {
        Camera2FacialRecognitionManual screen = open();
        java.lang.reflect.Field mode = Camera2FacialRecognitionManual.class.getDeclaredField("rotateMode");
        mode.setAccessible(true);
        java.lang.reflect.Field screenSize = Camera2FacialRecognitionManual.class.getDeclaredField("screenResolution");
        screenSize.setAccessible(true);
        // Screen and camera sizes are forced through reflection so the expected rectangles depend
        // on these figures, not on the display Robolectric emulates.
        screenSize.set(screen, new Point(1080, 1920));
        java.lang.reflect.Field cameraSize = Camera2FacialRecognitionManual.class.getDeclaredField("cameraResolution");
        cameraSize.setAccessible(true);
        cameraSize.set(screen, new Point(1280, 720));
        zallenix.base.Rect face = new zallenix.base.Rect(100, 60, 50, 90);

        // Modes 1 and 2 must give the same rectangle, and modes 0 and 3 share their left and right
        // edges but differ vertically.
        mode.set(screen, 1);
        assertEquals(new Rect(1520, 160, 1654, 400), screen.convertDisplayRegion(face));
        mode.set(screen, 2);
        assertEquals(new Rect(1520, 160, 1654, 400), screen.convertDisplayRegion(face));
        mode.set(screen, 0);
        assertEquals(new Rect(84, 1520, 126, 1760), screen.convertDisplayRegion(face));
        mode.set(screen, 3);
        assertEquals(new Rect(84, 160, 126, 400), screen.convertDisplayRegion(face));
        // An empty face region must map to an empty screen rectangle.
        assertTrue(screen.convertDisplayRegion(new zallenix.base.Rect(0, 0, 0, 0)).isEmpty());
    }
}
