// Stand-in for the barcode scanner SDK (com.microblink), which no registry serves: only the
// members that this SDK calls, so that the project builds and its barcode screen runs.
package com.microblink.recognizers.settings;

import java.util.ArrayList;
import java.util.List;

public class RecognizerSettingsUtils {
    public static RecognizerSettings[] filterOutRecognizersThatRequireAutofocus(RecognizerSettings[] settings) {
        List<RecognizerSettings> kept = new ArrayList<>();
        for (RecognizerSettings setting : settings) {
            if (!setting.requiresAutofocus()) {
                kept.add(setting);
            }
        }
        return kept.toArray(new RecognizerSettings[0]);
    }
}
