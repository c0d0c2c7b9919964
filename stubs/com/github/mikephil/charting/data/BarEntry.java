/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting, v3.0 API), written for
 * this project from the calls its code makes; it is not the library's source.
 */
package com.github.mikephil.charting.data;

/** One bar: centred on x, as high as y. */
public class BarEntry extends Entry {

  public BarEntry(float x, float y) {
    super(x, y);
  }
}
