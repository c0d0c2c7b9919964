/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting, v3.0 API), written for
 * this project from the calls its code makes; it is not the library's source.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

/** A labelled series of bars in one colour. */
public class BarDataSet implements IBarDataSet {
  private final List<BarEntry> entries;
  private final String label;
  private int color = Color.rgb(140, 180, 230);
  private int valueTextColor = Color.BLACK;
  private float valueTextSize = 9f;
  private IValueFormatter valueFormatter;

  public BarDataSet(List<BarEntry> entries, String label) {
    this.entries = entries == null ? new ArrayList<BarEntry>() : entries;
    this.label = label;
  }

  @Override
  public String getLabel() {
    return label;
  }

  @Override
  public int getEntryCount() {
    return entries.size();
  }

  @Override
  public BarEntry getEntryForIndex(int index) {
    return entries.get(index);
  }

  public void setColor(int color) {
    this.color = color;
  }

  @Override
  public int getColor() {
    return color;
  }

  public void setValueTextColor(int color) {
    valueTextColor = color;
  }

  @Override
  public int getValueTextColor() {
    return valueTextColor;
  }

  /** In dp. */
  public void setValueTextSize(float size) {
    // Kept in dp; the library converts it to pixels when set.
    valueTextSize = size;
  }

  @Override
  public float getValueTextSize() {
    return valueTextSize;
  }

  public void setValueFormatter(IValueFormatter formatter) {
    valueFormatter = formatter;
  }

  @Override
  public IValueFormatter getValueFormatter() {
    // Null until set; the library's getter then returns its default formatter.
    return valueFormatter;
  }
}
