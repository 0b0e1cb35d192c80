package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.widget.TextView;

/**
 * The watermark label shown over the camera preview.
 */
public class WatermarkTextView extends TextView {
    /**
     * With only a Context constructor, this view cannot be inflated from XML, which needs the
     * (Context, AttributeSet) form.
     */
    public WatermarkTextView(Context context) {
        super(context);
    }
}
