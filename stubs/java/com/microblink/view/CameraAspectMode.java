// Stand-in for the barcode scanner SDK (com.microblink), which no registry serves: only the
// members that this SDK calls, so that the project builds and its barcode screen runs.
package com.microblink.view;

public enum CameraAspectMode {
    ASPECT_FIT, ASPECT_FILL
}
