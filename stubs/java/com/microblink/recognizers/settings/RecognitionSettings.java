// Stand-in for the barcode scanner SDK (com.microblink), which no registry serves: only the
// members that this SDK calls, so that the project builds and its barcode screen runs.
package com.microblink.recognizers.settings;

public class RecognitionSettings {
    public void setRecognizerSettingsArray(RecognizerSettings[] recognizerSettingsArray) {
    }
}
