/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting, v3.0 API), written for
 * this project from the calls its code makes; it is not the library's source.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;

/** A series of bars and how they are drawn. */
public interface IBarDataSet {
  String getLabel();

  int getEntryCount();

  BarEntry getEntryForIndex(int index);

  int getColor();

  int getValueTextColor();

  /** In dp. */
  float getValueTextSize();

  /** Null when none was set. */
  IValueFormatter getValueFormatter();
}
