// Stand-in for the barcode scanner SDK (com.microblink), which no registry serves: only the
// members that this SDK calls, so that the project builds and its barcode screen runs.
package com.microblink.metadata;

public class MetadataSettings {
    private boolean detectionMetadataAllowed;
    private ImageMetadataSettings imageMetadataSettings;

    public void setDetectionMetadataAllowed(boolean allowed) {
        this.detectionMetadataAllowed = allowed;
    }

    public void setImageMetadataSettings(ImageMetadataSettings settings) {
        this.imageMetadataSettings = settings;
    }

    public static class ImageMetadataSettings {
        private boolean successfulScanFrameEnabled;

        public void setSuccessfulScanFrameEnabled(boolean enabled) {
            this.successfulScanFrameEnabled = enabled;
        }
    }
}
