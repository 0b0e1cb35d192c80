/*
 * Draws the face-capture overlay over a camera preview. Each onDraw outlines the rectangle passed
 * to setFrame in red when it is non-empty. It then fits an oval to the canvas, darkens everything
 * outside the oval, and draws up to two text labels. The label texts, paints and positions are
 * read once from the SDK controller singleton when the view is built. Callers set a new frame and
 * then call redraw, which schedules the next onDraw. The sub-instruction label is drawn only while
 * a non-empty frame is set.
 */
package com.android.zcardcapture;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;

/**
 * Face capture overlay: dims everything outside a centered oval and draws the instruction labels.
 */
public final class FaceCaptureView extends View {

    private Paint framePaint;
    private Rect frameRect;
    private Paint ovalPaint;
    private Paint hintPaint;

    private Paint clearPaint;
    private Path ovalPath = new Path();

    private float instructionMarginLeft;
    private float instructionMarginTop;
    private Paint instructionPaint;
    private String instructionText;

    private float subInstructionMarginLeft;
    private float subInstructionMarginTop;
    private Paint subInstructionPaint;
    private String subInstructionText;

    private Rect lastFrameRect;

    private void initPaints() {
        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setStrokeWidth(1000f);

        ovalPaint = new Paint();
        ovalPaint.setColor(Color.TRANSPARENT);
        ovalPaint.setStrokeWidth(1000f);

        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setColor(Color.RED);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(30);

        hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hintPaint.setColor(Color.TRANSPARENT);
        hintPaint.setStyle(Paint.Style.STROKE);
        hintPaint.setStrokeWidth(30);

        // These values are copied once here, so later changes to the controller do not reach an
        // existing view.
        NorrilinAndroidMobileSDKController instance = NorrilinAndroidMobileSDKController.getInstance();
        instructionMarginLeft = instance.getInstructionMarginLeft();
        instructionMarginTop = instance.getInstructionMarginTop();
        instructionPaint = instance.getInstructionPaint();
        instructionText = instance.getInstructionText();

        subInstructionMarginLeft = instance.getSubInstructionMarginLeft();
        subInstructionMarginTop = instance.getSubInstructionMarginTop();
        subInstructionPaint = instance.getSubInstructionPaint();
        subInstructionText = instance.getSubInstructionText();
    }

    public FaceCaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public void setFrame(Rect r) {
        frameRect = r;
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            // Draw frame rectangle
            if (frameRect != null && !frameRect.isEmpty()){
                // This keeps the last non-empty frame, so a later null or empty frame does not
                // clear it.
                lastFrameRect = frameRect;
                canvas.drawRect(frameRect, framePaint);
            }

            int viewWidth = canvas.getWidth();
            int viewHeight = canvas.getHeight();
            // The oval is sized from the smaller side. For a 1080x1920 canvas, size is 1080, the
            // oval is 972 wide and 1458 tall (1166 on a large screen), left is 54 and top is 231.
            int size = Math.min(viewWidth, viewHeight);
            float ovalWidth = (float) (size * 0.9);
            float ovalHeight = (float) (ovalWidth * 1.5);
            if (isLargeScreen(getContext())){
                ovalHeight = (float) (ovalWidth * 1.2);
            }
            float left = (viewWidth - ovalWidth) / 2f;
            float top = (viewHeight - ovalHeight) / 2f;
            RectF ovalRect = new RectF(left, top, left + ovalWidth, top + ovalHeight);
            // The path is a reused field, so it must be reset or each draw would add another oval
            // to it.
            ovalPath.reset();
            ovalPath.addOval(ovalRect, Path.Direction.CW);
            // The inverse fill makes the path cover the area outside the oval, so the clip below
            // allows drawing only there.
            ovalPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
            canvas.drawOval(ovalRect, clearPaint);

            // Dim everything outside the oval
            canvas.clipPath(ovalPath);
            // This fills only the clipped outside region, with black at alpha 0xA6, and leaves the
            // oval clear.
            canvas.drawColor(Color.parseColor("#A6000000"));

            // Draw instruction label
            if (instructionText != null && instructionPaint != null)
                canvas.drawText(instructionText, instructionMarginLeft, instructionMarginTop, instructionPaint);

            // Draw sub-instruction label
            if (frameRect != null && !frameRect.isEmpty() && subInstructionText != null && subInstructionPaint != null)
                canvas.drawText(subInstructionText, subInstructionMarginLeft, subInstructionMarginTop, subInstructionPaint);
        }catch (Exception ex){
            // Any drawing failure is printed and swallowed, so that frame may be left partly
            // drawn.
            ex.printStackTrace();
        }
    }

    /**
     * Force redraw the view using paints assigned to this instance
     */
    public void redraw() {
        try {
            // invalidate only schedules onDraw, so the new frame appears on the next draw pass.
            invalidate();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout, so both large and xlarge screens
        // count as large.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
