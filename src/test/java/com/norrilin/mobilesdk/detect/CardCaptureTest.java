/*
 * Tests the manual card capture screens on a controller with planted licence details and the
 * camera permission granted. With no camera2 device registered, showManualCameraInterface is
 * expected to start CameraCardDetectManual. The tests then drive its CameraPreviewManual through
 * surface setup, tap, autofocus and a JPEG picture made from cardPicture. With a FULL-level back
 * camera registered in CameraManager, Camera2CardDetectManual is expected, and its pictures arrive
 * as hand-built YUV_420_888 images. assertCardCropped waits for "finish" and checks the crop
 * within 4 pixels. Other tests cover screen layout, tablets, back press, sensor release and camera
 * parameters.
 */
package com.norrilin.mobilesdk.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.TaskState;
import com.norrilin.mobilesdk.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;

import java.nio.ByteBuffer;

import zallenix.zcard.Converter;

@RunWith(RobolectricTestRunner.class)
public class CardCaptureTest {

    private Activity host;
    private NorrilinAndroidMobileSDKController controller;
    private final TestHost.Recorder recorder = new TestHost.Recorder();
    /**
     * Kept so a test can drive the camera 1 activity through pause, stop and destroy. Each
     * openCamera1 call replaces it.
     */
    private ActivityController<CameraCardDetectManual> camera1;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller = TestHost.behindValidLicence(host);
        controller.setCardCroppingListener(recorder);
    }

    /** Opens the camera 1 screen through the controller and plays the camera up to the tap. */
    private CameraPreviewManual openCamera1(int cardType, int region, boolean backSide) throws Exception {
        controller.showManualCameraInterface(host, cardType, region, backSide);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(CameraCardDetectManual.class.getName(), intent.getComponent().getClassName());
        camera1 = Robolectric.buildActivity(CameraCardDetectManual.class, intent).setup();
        CameraPreviewManual preview = (CameraPreviewManual) TestHost.get(camera1.get(), "preview");
        // The surface callbacks are called by hand with a 480x800 portrait size, so the preview
        // runs its surface setup and camera configuration.
        preview.surfaceCreated(preview.getHolder());
        preview.surfaceChanged(preview.getHolder(), 0, 480, 800);
        return preview;
    }

    /** The tap, the autofocus answer and the picture, as the camera would deliver them. */
    private void takePicture(CameraPreviewManual preview, Bitmap picture) {
        // performClick returns true only if a click listener handled the tap, which starts the
        // autofocus and capture sequence.
        assertTrue(preview.performClick());
        // The preview's open camera is read from the AppContext singleton. That singleton is why
        // reset must clear AppContext between tests.
        Camera camera = AppContext.getInstance().getCamera();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPictureFormat(ImageFormat.JPEG);
        // The picture size is set to match the bitmap, so the reported picture size agrees with
        // the JPEG bytes delivered below.
        parameters.setPictureSize(picture.getWidth(), picture.getHeight());
        camera.setParameters(parameters);
        // Autofocus reports success before the picture arrives, in the order a device would
        // deliver them.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        preview.onPictureTaken(TestHost.jpeg(picture), camera);
    }

    private void assertCardCropped(int cardWidth, int cardHeight) throws InterruptedException {
        assertTrue(TestHost.idleUntil(() -> recorder.events.contains("finish")));
        assertEquals("start", recorder.events.get(0));
        // Every test sends a 640x480 picture, and the original is handed on uncropped at that
        // size.
        assertEquals(640, recorder.original.getWidth());
        assertEquals(480, recorder.original.getHeight());
        assertNotNull(recorder.cropped);
        assertTrue("width " + recorder.cropped.getWidth(), Math.abs(recorder.cropped.getWidth() - cardWidth) <= 4);
        assertTrue("height " + recorder.cropped.getHeight(), Math.abs(recorder.cropped.getHeight() - cardHeight) <= 4);
        assertEquals(TaskState.FINISHED, controller.getCroppingState());
    }

    @Test
    public void camera1CropsTheFrontOfALicence() throws Exception {
        CameraPreviewManual preview = openCamera1(0, 0, false);
        // The cropping task is RUNNING as soon as the screen opens, before any picture is taken.
        assertEquals(TaskState.RUNNING, controller.getCroppingState());
        // The card covers x 100 to 420 and y 120 to 324 of the picture, so the crop should be
        // about 320x204.
        takePicture(preview, TestHost.cardPicture(640, 480, 100, 120, 320, 204));
        assertCardCropped(320, 204);
        // Capturing the front of a licence hands on backSide TRUE through the two-argument finish.
        assertEquals(Boolean.TRUE, recorder.backSide);
    }

    @Test
    public void camera1CropsTheBackOfALicence() throws Exception {
        // Region 2 with the back-side flag set. The capture is expected to hand on backSide FALSE.
        CameraPreviewManual preview = openCamera1(0, 2, true);
        takePicture(preview, TestHost.cardPicture(640, 480, 60, 40, 400, 254));
        assertCardCropped(400, 254);
        assertEquals(Boolean.FALSE, recorder.backSide);
    }

    @Test
    public void camera1CropsAPassport() throws Exception {
        CameraPreviewManual preview = openCamera1(2, 0, false);
        takePicture(preview, TestHost.cardPicture(640, 480, 120, 100, 360, 244));
        assertCardCropped(360, 244);
        // null shows that a passport, card type 2, finishes through the one-argument overload.
        assertNull(recorder.backSide);
    }

    @Test
    public void aPictureWithNoCardHandsOnNoCropButTheOriginal() throws Exception {
        CameraPreviewManual preview = openCamera1(0, 0, false);
        takePicture(preview, TestHost.cardPicture(640, 480, 0, 0, 0, 0));
        assertTrue(TestHost.idleUntil(() -> recorder.events.contains("finish")));
        // With no card in the picture, finish still arrives but with a null crop, while the
        // original is handed on.
        assertNull(recorder.cropped);
        assertEquals(640, recorder.original.getWidth());
    }

    @Test
    public void theScreenShowsTheBracketsTheMessagesAndTheWatermark() throws Exception {
        CameraPreviewManual preview = openCamera1(0, 0, false);
        Activity screen = (Activity) preview.getContext();
        RelativeLayout layout = (RelativeLayout) TestHost.get(screen, "mLayout");
        // Child 1 of the layout is the brackets view on a phone-size screen.
        assertTrue(layout.getChildAt(1) instanceof com.android.zcardcapture.ViewBracketsView);
        TextView tapToFocus = (TextView) TestHost.get(screen, "initialMessageView");
        TextView holdSteady = (TextView) TestHost.get(screen, "finalMessageView");
        assertEquals("TAP TO FOCUS", tapToFocus.getText().toString());
        assertEquals(View.GONE, holdSteady.getVisibility());
        // The tap swaps the messages, hiding "TAP TO FOCUS" and showing "HOLD STEADY".
        preview.performClick();
        assertEquals("HOLD STEADY", holdSteady.getText().toString());
        assertEquals(View.VISIBLE, holdSteady.getVisibility());
        assertEquals(View.GONE, tapToFocus.getVisibility());
        // The watermark is expected as the last child of the layout.
        TextView watermark = (TextView) layout.getChildAt(layout.getChildCount() - 1);
        assertEquals("Powered By Norrilin", watermark.getText().toString());
    }

    /**
     * The xlarge qualifier makes the screen tablet-size, where brackets are left out unless the
     * controller allows them.
     */
    @Test
    @Config(qualifiers = "xlarge")
    public void aTabletShowsTheBracketsOnlyWhenAsked() throws Exception {
        RelativeLayout layout = (RelativeLayout) TestHost.get(openCamera1(0, 0, false).getContext(), "mLayout");
        assertFalse(layout.getChildAt(1) instanceof com.android.zcardcapture.ViewBracketsView);

        controller.setCanShowBracketsOnTablet(true);
        // The second open reads the updated controller flag, and the brackets return at child 1.
        layout = (RelativeLayout) TestHost.get(openCamera1(0, 0, false).getContext(), "mLayout");
        assertTrue(layout.getChildAt(1) instanceof com.android.zcardcapture.ViewBracketsView);
    }

    @Test
    public void backPressCancelsTheCapture() throws Exception {
        CameraPreviewManual preview = openCamera1(0, 0, false);
        ((Activity) preview.getContext()).onBackPressed();
        // Cancel is the latest event, since "start" may already have been recorded when the screen
        // opened.
        assertEquals("cancel", recorder.events.get(recorder.events.size() - 1));
        assertEquals(TaskState.CANCELED, controller.getCroppingState());
    }

    /** Opens the camera 2 screen through the controller, on a FULL-level back camera. */
    private ActivityController<Camera2CardDetectManual> openCamera2() {
        // The characteristics are built through the shadow because CameraCharacteristics has no
        // public constructor. A back-facing lens at FULL hardware level is the camera that makes
        // the controller choose camera 2.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(host.getSystemService(CameraManager.class)).addCamera("0", characteristics);

        controller.showManualCameraInterface(host, 0, 0, false);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Camera2CardDetectManual.class.getName(), intent.getComponent().getClassName());
        // The ActivityController is returned so callers can drive the lifecycle as well as reach
        // the activity.
        return Robolectric.buildActivity(Camera2CardDetectManual.class, intent).setup();
    }

    @Test
    public void camera2CropsTheCardFromTheCapturedYuvImage() throws Exception {
        Camera2CardDetectManual screen = openCamera2().get();

        Bitmap picture = TestHost.cardPicture(640, 480, 100, 120, 320, 204);
        int[] argb = new int[640 * 480];
        // The row stride of 640 copies the picture row by row into a packed ARGB array.
        picture.getPixels(argb, 0, 640, 0, 0, 640, 480);
        // The picture goes to imageCaptured directly, after conversion to NV21 and repacking as
        // separate YUV planes.
        screen.imageCaptured(new YuvImage(Converter.toNV21(argb, 640, 480), 640, 480));
        assertCardCropped(320, 204);
    }

    @Test
    public void theCameraScreensReleaseTheirMotionSensorsWhenTheyClose() throws Exception {
        SensorManager sensors = host.getSystemService(SensorManager.class);
        // Both sensor types must exist for the screens to register. The preview itself is the
        // listener on camera 1 and the activity is the listener on camera 2.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        CameraPreviewManual preview = openCamera1(0, 0, false);
        assertTrue(shadowOf(sensors).hasListener(preview));
        camera1.pause().stop().destroy();
        assertFalse(shadowOf(sensors).hasListener(preview));

        ActivityController<Camera2CardDetectManual> screen = openCamera2();
        assertTrue(shadowOf(sensors).hasListener(screen.get()));
        screen.pause().stop().destroy();
        assertFalse(shadowOf(sensors).hasListener(screen.get()));
    }

    @Test
    public void aCameraWithoutSceneModesIsConfigured() throws Exception {
        CameraPreviewManual preview = openCamera1(0, 0, false);
        // surfaceChanged runs a second time on the already-open camera, whose parameters report no
        // scene modes. The configuration must cope with that null list and still set JPEG quality
        // to 100.
        preview.surfaceChanged(preview.getHolder(), 0, 480, 800);
        Camera camera = AppContext.getInstance().getCamera();
        assertNull(camera.getParameters().getSupportedSceneModes());
        assertEquals(100, camera.getParameters().getJpegQuality());
    }

    /** A YUV_420_888 image with separate planes, as a camera 2 ImageReader hands it on. */
    private static class YuvImage extends Image {
        private final int width, height;
        private final Plane[] planes;

        /**
         * NV21 stores width*height luma bytes followed by interleaved V,U pairs. For 640x480 that
         * is 307200 luma bytes and 76800 pairs, so V is read at even offsets and U at odd offsets
         * after the luma. Width and height are assumed even.
         */
        YuvImage(byte[] nv21, int width, int height) {
            this.width = width;
            this.height = height;
            int frame = width * height;
            byte[] u = new byte[frame / 4], v = new byte[frame / 4];
            for (int i = 0; i < frame / 4; i++) {
                v[i] = nv21[frame + 2 * i];
                u[i] = nv21[frame + 2 * i + 1];
            }
            // Planes are ordered Y, U, V as YUV_420_888 defines them. Luma rows are width bytes
            // long, and each chroma row is half the width.
            planes = new Plane[]{new YuvPlane(java.util.Arrays.copyOf(nv21, frame), width),
                    new YuvPlane(u, width / 2), new YuvPlane(v, width / 2)};
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        /**
         * Timestamp, transform and scaling mode are all 0. close does nothing because there is
         * nothing to release.
         */
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { }
    }

    private static class YuvPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;

        YuvPlane(byte[] bytes, int rowStride) {
            // ByteBuffer.wrap shares the array and starts at position 0, so readers see the whole
            // plane.
            this.buffer = ByteBuffer.wrap(bytes);
            this.rowStride = rowStride;
        }

        @Override public int getRowStride() { return rowStride; }
        /**
         * A pixel stride of 1 means each chroma plane is packed, with no interleaved bytes between
         * samples.
         */
        @Override public int getPixelStride() { return 1; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }
}
