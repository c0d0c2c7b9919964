/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting, v3.0 API), written for
 * this project from the calls its code makes; it is not the library's source.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** The chart's size and the rectangle inside it where the data is drawn (the content). */
public class ViewPortHandler {
  private final RectF contentRect = new RectF();
  private float chartWidth;
  private float chartHeight;

  public void setChartDimens(float width, float height) {
    chartWidth = width;
    chartHeight = height;
  }

  /** Sets the content to the chart less the given offsets (in pixels) on each side. */
  public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
    // Clamped so the content never gets a negative size; the library sets right and bottom from
    // the offsets unclamped.
    float right = Math.max(offsetLeft, chartWidth - offsetRight);
    float bottom = Math.max(offsetTop, chartHeight - offsetBottom);
    contentRect.set(offsetLeft, offsetTop, right, bottom);
  }

  /** Empty until the chart has a size. */
  public RectF getContentRect() {
    return contentRect;
  }

  public float contentLeft() {
    return contentRect.left;
  }

  public float contentRight() {
    return contentRect.right;
  }

  public float contentTop() {
    return contentRect.top;
  }

  public float contentBottom() {
    return contentRect.bottom;
  }

  public float contentWidth() {
    return contentRect.width();
  }

  public float contentHeight() {
    return contentRect.height();
  }
}
