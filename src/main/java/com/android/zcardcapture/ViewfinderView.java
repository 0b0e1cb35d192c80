/*
 * Draws a card viewfinder overlay. It shades the area outside the frame rectangle, outlines the
 * frame and its MRZ rectangle, and paints green bars on edges marked as touched. Callers supply
 * both rectangles and the touched flags through setters and then invalidate the view. Nothing is
 * drawn until a frame is set. When a bitmap is held, it is drawn into the frame at partial alpha
 * in place of the outlines.
 */
package com.android.zcardcapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, and marks the touched edges and MRZ area.
 *
 * 由视图层控制 画4个角
 */
public final class ViewfinderView extends View {

  /**
   * These are eight alpha steps that pulseIndex cycles through, rising to 255 and falling back.
   */
  private static final int[] pulseAlphas = {0, 64, 128, 192, 255, 192, 128, 64};

  private final Paint paint;
  private final int frameColor;
  private boolean touchedLeft = false;
  private boolean touchedUp = false;
  private boolean touchedRight = false;
  private boolean touchedDown = false;
  private boolean touchedMRZ = false;
  private final int touchColor;
  /**
   * The index into pulseAlphas advances once per frame-outline draw.
   */
  private int pulseIndex;
  private Bitmap image;
  private final int bgColor;
  private final int imageBgColor;
  private Rect frameRect;
  private Rect frameMRZRect;

  public void setTouchedLeft(boolean touchedLeft) {
    this.touchedLeft = touchedLeft;
  }

  public void setTouchedUp(boolean touchedUp) {
    this.touchedUp = touchedUp;
  }

  public void setTouchedRight(boolean touchedRight) {
    this.touchedRight = touchedRight;
  }

  public void setTouchedDown(boolean touchedDown) {
    this.touchedDown = touchedDown;
  }

  public void setTouchedMRZ(boolean touchedMRZ) {
    this.touchedMRZ = touchedMRZ;
  }

  // This constructor is used when the class is built from an XML resource.
  public ViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Initialize these once for performance rather than calling them every time in onDraw().
    paint = new Paint();
    // Black at alpha 0x99 shades the outside area; the 0xB0 shade used with an image is darker.
    bgColor = 0x99000000;
    imageBgColor = 0xB0000000;
    frameColor = Color.LTGRAY;
    touchColor = Color.GREEN;
    pulseIndex = 0;
  }

  public void setFrame(Rect r) {
    frameRect = r;
  }

  public void setFrameMRZ(Rect r) {
    frameMRZRect = r;
  }

  @Override
  public void onDraw(Canvas canvas) {
    // With no frame, there is nothing to cut the shading around, so the view stays blank.
    if (frameRect == null) {
        return;
    }

    int width  = canvas.getWidth();
    int height = canvas.getHeight();

    // Draw solid rectangle
    paint.setColor(image != null ? imageBgColor : bgColor);
    // Top
    canvas.drawRect(0, 0, width, frameRect.top, paint);
    // Left
    canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom, paint);
    // Right
    canvas.drawRect(frameRect.right, frameRect.top, width, frameRect.bottom, paint);
    // Bottom
    canvas.drawRect(0, frameRect.bottom, width, height, paint);

    // Draw the opaque image and solid rectangle
    if (image != null) {
        // setAlpha keeps the color set above, so the bitmap is drawn at alpha 160 of 255.
        paint.setAlpha(160);
        canvas.drawBitmap(image, null, frameRect, paint);

    } else {    // Draw frame
        // The paint is shared, so color, width and style are set again before each kind of shape.
        paint.setColor(frameColor);
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.STROKE);

      RectF rf = new RectF(frameRect);
      canvas.drawRoundRect(rf, 10, 10, paint);

      canvas.drawRect(frameMRZRect, paint);

      // The modulo wraps the index from 7 back to 0.
      pulseIndex = (pulseIndex + 1) % pulseAlphas.length;
        paint.setColor(touchColor);

        // The MRZ rectangle is drawn again in green, still as a stroke, over its gray outline.
        if (touchedMRZ) {
          canvas.drawRect(frameMRZRect, paint);
        }

        // Each edge bar is filled, 10 px thick and centered on the edge, and inset 10 px from the
        // corners. With a left edge at x=100, the bar spans x 95 to 105.
        paint.setStyle(Paint.Style.FILL);
        if (touchedLeft) {
            canvas.drawRect(frameRect.left - 5, frameRect.top + 10, frameRect.left + 5, frameRect.bottom - 10, paint);
        }
        if (touchedUp) {
            canvas.drawRect(frameRect.left + 10, frameRect.top - 5, frameRect.right - 10, frameRect.top + 5, paint);
        }
        if (touchedRight) {
            canvas.drawRect(frameRect.right - 5, frameRect.top + 10, frameRect.right + 5, frameRect.bottom - 10, paint);
        }
        if (touchedDown) {
            canvas.drawRect(frameRect.left + 10, frameRect.bottom - 5, frameRect.right - 10, frameRect.bottom + 5, paint);
        }


    }
  }
}
