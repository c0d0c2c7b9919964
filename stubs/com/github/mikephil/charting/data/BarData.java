/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting, v3.0 API), written for
 * this project from the calls its code makes; it is not the library's source.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The data sets a bar chart draws, and the width of each bar in x units. */
public class BarData {
  private final List<IBarDataSet> dataSets;
  private float barWidth = 0.85f;

  public BarData(IBarDataSet... dataSets) {
    this(Arrays.asList(dataSets));
  }

  public BarData(List<IBarDataSet> dataSets) {
    this.dataSets = new ArrayList<>(dataSets);
  }

  public int getDataSetCount() {
    return dataSets.size();
  }

  public IBarDataSet getDataSetByIndex(int index) {
    return index < 0 || index >= dataSets.size() ? null : dataSets.get(index);
  }

  public void setBarWidth(float barWidth) {
    this.barWidth = barWidth;
  }

  public float getBarWidth() {
    return barWidth;
  }

  /** Width of one group: each set's bar and space, plus the space between groups. */
  public float getGroupWidth(float groupSpace, float barSpace) {
    return dataSets.size() * (barWidth + barSpace) + groupSpace;
  }

  /**
   * Puts the n-th entry of every set side by side in group n: the groups follow each other from
   * fromX, each starting with half of groupSpace, and each bar takes barWidth plus barSpace. This
   * moves the entries along the x-axis.
   */
  public void groupBars(float fromX, float groupSpace, float barSpace) {
    // Any number of sets is grouped here, one or none included; the library throws a
    // RuntimeException when BarData holds fewer than two sets.
    int maxEntryCount = 0;
    for (IBarDataSet set : dataSets)
      maxEntryCount = Math.max(maxEntryCount, set.getEntryCount());
    float groupWidth = getGroupWidth(groupSpace, barSpace);
    for (int i = 0; i < maxEntryCount; i++) {
      float x = fromX + i * groupWidth + groupSpace / 2f;
      for (IBarDataSet set : dataSets) {
        x += barSpace / 2f + barWidth / 2f;
        if (i < set.getEntryCount())
          set.getEntryForIndex(i).setX(x);
        x += barWidth / 2f + barSpace / 2f;
      }
    }
  }

  /** The entry of the highlighted set at the highlight's x; null if there is none. */
  public Entry getEntryForHighlight(Highlight highlight) {
    IBarDataSet set = getDataSetByIndex(highlight.getDataSetIndex());
    if (set == null)
      return null;
    // Only an entry whose x equals the highlight's x exactly is found here; the library returns
    // the set's entry closest to that x.
    for (int i = 0; i < set.getEntryCount(); i++) {
      BarEntry e = set.getEntryForIndex(i);
      if (e.getX() == highlight.getX())
        return e;
    }
    return null;
  }

  public int getEntryCount() {
    int count = 0;
    for (IBarDataSet set : dataSets)
      count += set.getEntryCount();
    return count;
  }

  public float getXMin() {
    return extreme(true, true);
  }

  public float getXMax() {
    return extreme(true, false);
  }

  public float getYMin() {
    return extreme(false, true);
  }

  public float getYMax() {
    return extreme(false, false);
  }

  /** 0 when there are no entries. */
  private float extreme(boolean ofX, boolean min) {
    boolean found = false;
    float result = 0;
    for (IBarDataSet set : dataSets) {
      for (int i = 0; i < set.getEntryCount(); i++) {
        Entry e = set.getEntryForIndex(i);
        float v = ofX ? e.getX() : e.getY();
        if (!found || (min ? v < result : v > result))
          result = v;
        found = true;
      }
    }
    return result;
  }
}
