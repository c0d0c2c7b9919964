/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting, v3.0 API), written for
 * this project from the calls its code makes; it is not the library's source.
 */
package com.github.mikephil.charting.data;

/** One data point: x is the position on the x-axis, y the value. */
public class Entry {
  private float x;
  private final float y;

  public Entry(float x, float y) {
    this.x = x;
    this.y = y;
  }

  public float getX() {
    return x;
  }

  /** Moves the point along the x-axis (BarData.groupBars does this). */
  public void setX(float x) {
    this.x = x;
  }

  public float getY() {
    return y;
  }

  @Override
  public String toString() {
    return "Entry, x: " + x + " y: " + y;
  }
}
