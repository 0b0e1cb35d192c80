package com.norrilin.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.TaskState;
import com.norrilin.stubs.WebServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the example screen in the Robolectric host with the web service stand-in, and plays the
 * host's part: it runs the main looper until the SDK's answers have arrived. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        WebServiceStandIn.start();
        Robolectric.buildActivity(ExampleActivity.class).setup();
        NorrilinAndroidMobileSDKController controller = NorrilinAndroidMobileSDKController.getInstance();
        // Twenty seconds caps the wait, so a task stuck in RUNNING cannot hang the run.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && (controller.getValidationState() == TaskState.RUNNING
                || controller.getCardProcessingState() == TaskState.RUNNING)) {
            // The SDK's answers are posted to the main looper, which Robolectric runs only when
            // idled; the sleep gives background work time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle delivers callbacks posted just as the states left RUNNING.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
