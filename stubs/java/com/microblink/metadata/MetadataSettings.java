// Stand-in for the barcode scanner SDK (com.microblink), which no registry serves: only the
// members that this SDK calls, so that the project builds and its barcode screen runs.
package com.microblink.metadata;

public class MetadataSettings {
    public void setDetectionMetadataAllowed(boolean allowed) {
    }

    public void setImageMetadataSettings(ImageMetadataSettings settings) {
    }

    public static class ImageMetadataSettings {
        public void setSuccessfulScanFrameEnabled(boolean enabled) {
        }
    }
}
