// Stand-in for the barcode scanner SDK (com.microblink), which no registry serves: only the
// members that this SDK calls, so that the project builds and its barcode screen runs.
package com.microblink.view.viewfinder.quadview;

import com.microblink.detectors.quad.QuadDetectorResult;

/**
 * Moves the corner overlay; the stand-in draws nothing.
 */
public class QuadViewManager {
    public void animateQuadToDefaultPosition() {
    }

    public void animateQuadToDetectionPosition(QuadDetectorResult result) {
    }
}
