/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting, v3.0 API), written for
 * this project from the calls its code makes; it is not the library's source.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Places the x-axis labels across the content and draws them. */
public class XAxisRenderer {
  private final ViewPortHandler viewPortHandler;
  private final XAxis xAxis;
  private final RectF gridClippingRect = new RectF();

  public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis) {
    this.viewPortHandler = viewPortHandler;
    this.xAxis = xAxis;
  }

  /** The area the grid is drawn in: the content; empty before the chart has a size. */
  public RectF getGridClippingRect() {
    // Exactly the content here; the library also widens it on both sides by the axis's grid line
    // width.
    gridClippingRect.set(viewPortHandler.getContentRect());
    return gridClippingRect;
  }

  /** The x pixel of an x value. */
  public float getPixelForValue(float x) {
    float range = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
    if (range <= 0)
      return viewPortHandler.contentLeft();
    return viewPortHandler.contentLeft() + (x - xAxis.getAxisMinimum()) / range * viewPortHandler.contentWidth();
  }

  /** Chooses as many labels as fit side by side in the content width, measured with paint. */
  public void computeAxis(Paint paint) {
    xAxis.computeLabels(6);
    float width = viewPortHandler.contentWidth();
    if (width <= 0)
      return;
    float labelWidth = paint.measureText(xAxis.getLongestLabel() + "  ");
    int count = labelWidth > 0 ? (int) (width / labelWidth) : 6;
    // The count follows the content width here, up to 50; the library uses the label count set on
    // the axis.
    xAxis.computeLabels(Math.max(1, Math.min(count, 50)));
  }

  /** Draws the labels centred under (or over) their values; one that would overlap is skipped. */
  public void renderAxisLabels(Canvas canvas, Paint paint, float gap) {
    if (!xAxis.isDrawLabelsEnabled())
      return;
    Paint.FontMetrics metrics = paint.getFontMetrics();
    float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
        ? viewPortHandler.contentBottom() + gap - metrics.ascent
        : viewPortHandler.contentTop() - gap - metrics.descent;
    paint.setTextAlign(Paint.Align.CENTER);
    float lastRight = Float.NEGATIVE_INFINITY;
    float[] values = xAxis.getLabelValues();
    for (int i = 0; i < values.length; i++) {
      float x = getPixelForValue(values[i]);
      if (x < viewPortHandler.contentLeft() - 1 || x > viewPortHandler.contentRight() + 1)
        continue;
      String text = xAxis.getFormattedLabel(i);
      float half = paint.measureText(text) / 2f;
      if (x - half < lastRight)
        continue;
      canvas.drawText(text, x, y, paint);
      lastRight = x + half + gap;
    }
  }
}
