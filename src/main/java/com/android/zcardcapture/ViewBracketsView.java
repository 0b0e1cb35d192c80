package com.android.zcardcapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * This view is overlaid on top of the camera preview. It shades the area outside a card-shaped
 * frame and draws brackets at the frame's corners.
 *
 * 由视图层控制 画4个角
 */
public final class ViewBracketsView extends View {

  private static final String TAG = ViewBracketsView.class.getName();

  private final Paint paint;
  private final int bracketColor;
  private Bitmap image;
  private final int shadowColor;
  private final int shadowColorWithImage;

  private Rect bracketRect;
  private float cardRatio = 0.677f;


  public ViewBracketsView(Context context, AttributeSet attrs, float frameRatio) {
    super(context, attrs);

    // Initialize these once for performance rather than calling them every time in onDraw().
    paint = new Paint();
    shadowColor = 0x99000000;
    shadowColorWithImage = 0xB0000000;
    bracketColor = Color.LTGRAY;
    cardRatio = frameRatio;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int width  = canvas.getWidth();
    int height = canvas.getHeight();

    // The rectangle is computed once from the first canvas size. If the view is resized later, the
    // old rectangle is still used.
    if (bracketRect == null) {
        bracketRect = computeBracketRect(width, height);
    }

    // Draw solid rectangle
    paint.setColor(image != null ? shadowColorWithImage : shadowColor);
    // Top
    canvas.drawRect(0, 0, width, bracketRect.top, paint);
    // Bottom
    canvas.drawRect(0, bracketRect.bottom, width, height, paint);
    // Right
    canvas.drawRect(bracketRect.right, bracketRect.top, width, bracketRect.bottom, paint);
    // Left
    canvas.drawRect(0, bracketRect.top, bracketRect.left, bracketRect.bottom, paint);

    // The shading rectangles above are drawn before the bracket color is set, so they use the
    // shadow color.
    paint.setColor(bracketColor);
    paint.setStrokeWidth(20);

    //Left top
    canvas.drawLine(bracketRect.left - 10, bracketRect.top, bracketRect.left + 55, bracketRect.top, paint);
    canvas.drawLine(bracketRect.left, bracketRect.top, bracketRect.left, bracketRect.top + 55, paint);

    //Right top
    canvas.drawLine(bracketRect.right - 55, bracketRect.top, bracketRect.right + 10, bracketRect.top, paint);
    canvas.drawLine(bracketRect.right, bracketRect.top, bracketRect.right, bracketRect.top + 55, paint);

    //Right bottom
    canvas.drawLine(bracketRect.right, bracketRect.bottom - 55, bracketRect.right, bracketRect.bottom + 10, paint);
    canvas.drawLine(bracketRect.right - 55, bracketRect.bottom, bracketRect.right, bracketRect.bottom, paint);

    //Left bottom
    canvas.drawLine(bracketRect.left - 10, bracketRect.bottom, bracketRect.left + 55, bracketRect.bottom, paint);
    canvas.drawLine(bracketRect.left, bracketRect.bottom, bracketRect.left, bracketRect.bottom - 55, paint);
  }


/*
    Parameters:
      width:  width of preview
      height: height of preview
 */
  private Rect computeBracketRect(int width, int height) {
    // Example: on a 1080x1920 view with ratio 0.677, the inner area is 1000x1840. The height from
    // the full width is 1477, which fits, so the rectangle is (40, 221, 1040, 1698).
    int margin   = 40;
    int bWidth  = width - margin * 2;
    int bHeight = height - margin * 2;

    // Compute height from the full width
    int bHeightCompute = (int) (bWidth / cardRatio);
    int bWidthCompute = bWidth;
    if (bHeightCompute > bHeight) {
        // Height does not fit, compute width from the full height instead
        bHeightCompute = bHeight;
        bWidthCompute  = (int) (bHeightCompute * cardRatio);
    }

    // Centers the fitted rectangle inside the margin area on both axes. Integer division can shift
    // it by up to 1px.
    int right  = margin + (bWidth + bWidthCompute) / 2;
    int top    = margin + (bHeight - bHeightCompute) / 2;
    int left   = margin + (bWidth - bWidthCompute) / 2;
    int bottom = margin + (bHeight + bHeightCompute) / 2;
    return new Rect(left, top, right, bottom);
  }
}
