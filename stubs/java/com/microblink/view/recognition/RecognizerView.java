// Stand-in for the barcode scanner SDK (com.microblink), which no registry serves: only the
// members that this SDK calls, so that the project builds and its barcode screen runs.
package com.microblink.view.recognition;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;

import com.microblink.hardware.SuccessCallback;
import com.microblink.metadata.MetadataListener;
import com.microblink.metadata.MetadataSettings;
import com.microblink.recognition.InvalidLicenceKeyException;
import com.microblink.recognizers.settings.RecognitionSettings;
import com.microblink.view.CameraAspectMode;
import com.microblink.view.CameraEventsListener;

/**
 * The scanner's view. The stand-in has no recogniser: it keeps only the scanning state, and its
 * licence check refuses every key.
 */
public class RecognizerView extends FrameLayout {

    private boolean scanningPaused = false;

    public RecognizerView(Context context) {
        super(context);
    }

    public void setLicenseKey(String licenseKey, String licensee) throws InvalidLicenceKeyException {
        throw new InvalidLicenceKeyException("Invalid licence key: " + licenseKey);
    }

    public void setRecognitionSettings(RecognitionSettings settings) {
    }

    public void setScanResultListener(ScanResultListener listener) {
    }

    public void setCameraEventsListener(CameraEventsListener listener) {
    }

    public void setMetadataListener(MetadataListener listener, MetadataSettings settings) {
    }

    public void setAnimateRotation(boolean animateRotation) {
    }

    public void setAspectMode(CameraAspectMode mode) {
    }

    public void create() {
    }

    public void start() {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void stop() {
    }

    public void destroy() {
    }

    public void changeConfiguration(Configuration configuration) {
    }

    public void pauseScanning() {
        scanningPaused = true;
    }

    public void resumeScanning(boolean resetState) {
        scanningPaused = false;
    }

    public boolean isScanningPaused() {
        return scanningPaused;
    }

    public void addChildView(View view, boolean rotatable) {
        addView(view);
    }

    /**
     * Fixed false here, and setTorchState always reports failure; the SDK's view reports whether
     * the camera has a torch.
     */
    public boolean isCameraTorchSupported() {
        return false;
    }

    public void setTorchState(boolean enabled, SuccessCallback callback) {
        callback.onOperationDone(false);
    }
}
