// Stand-in for the barcode scanner SDK (com.microblink), which no registry serves: only the
// members that this SDK calls, so that the project builds and its barcode screen runs.
package com.microblink.view.viewfinder.quadview;

import com.microblink.view.recognition.RecognizerView;

public class QuadViewManagerFactory {
    public static QuadViewManager createQuadViewFromPreset(RecognizerView view, QuadViewPreset preset) {
        return new QuadViewManager();
    }
}
