/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting, v3.0 API), written for
 * this project from the calls its code makes; it is not the library's source.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.Locale;

/**
 * An axis: its range, the values that get a label and the formatter of those labels. The range is
 * set from the data by the chart (calculate); a minimum that was set stays.
 */
public abstract class AxisBase {
  protected float axisMinimum = 0f;
  protected float axisMaximum = 0f;
  private boolean customAxisMin = false;
  private float customMinimum;
  private float granularity = 0f;
  private boolean drawLabels = true;
  private IAxisValueFormatter valueFormatter;
  private float[] labelValues = new float[0];
  private int decimals;

  /** Used while no formatter is set: the value with as many decimals as the label step needs. */
  private final IAxisValueFormatter defaultFormatter = new IAxisValueFormatter() {
    @Override
    public String getFormattedValue(float value, AxisBase axis) {
      // Plain digits here; the library's default axis formatter uses a DecimalFormat that groups
      // thousands.
      return String.format(Locale.getDefault(), "%." + decimals + "f", value);
    }
  };

  public void setAxisMinimum(float min) {
    customAxisMin = true;
    customMinimum = min;
    axisMinimum = min;
  }

  public float getAxisMinimum() {
    return axisMinimum;
  }

  public float getAxisMaximum() {
    return axisMaximum;
  }

  /** The smallest step between two labels. */
  public void setGranularity(float granularity) {
    this.granularity = granularity;
  }

  public void setDrawLabels(boolean enabled) {
    drawLabels = enabled;
  }

  public boolean isDrawLabelsEnabled() {
    return drawLabels;
  }

  public void setValueFormatter(IAxisValueFormatter formatter) {
    valueFormatter = formatter;
  }

  public IAxisValueFormatter getValueFormatter() {
    return valueFormatter != null ? valueFormatter : defaultFormatter;
  }

  /** Sets the range from the data's extremes; a minimum that was set is kept. */
  public void calculate(float dataMin, float dataMax) {
    axisMinimum = customAxisMin ? customMinimum : dataMin;
    axisMaximum = dataMax;
    // An empty range gets one unit added above here; the library's AxisBase moves both ends out by
    // one.
    if (axisMaximum <= axisMinimum)
      axisMaximum = axisMinimum + 1f;
  }

  /**
   * Picks the labelled values: multiples of a round step (one digit times a power of ten, at
   * least the granularity) inside the range, at most about labelCount of them.
   */
  public void computeLabels(int labelCount) {
    float range = axisMaximum - axisMinimum;
    if (labelCount < 1 || !(range > 0) || Float.isInfinite(range)) {
      labelValues = new float[] { axisMinimum };
      decimals = 0;
      return;
    }
    double raw = range / (double) labelCount;
    double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
    double norm = raw / magnitude;
    double digit = Math.ceil(norm - 1e-9);
    double step = (digit > 5 ? 10 : digit) * magnitude;
    if (granularity > 0 && step < granularity)
      step = granularity;
    // + 0.0 turns -0.0 into 0.0
    double first = Math.ceil(axisMinimum / step) * step + 0.0;
    int count = (int) Math.floor((axisMaximum - first) / step + 1e-4) + 1;
    if (count < 1)
      count = 0;
    labelValues = new float[count];
    for (int i = 0; i < count; i++)
      labelValues[i] = (float) (first + i * step + 0.0);
    decimals = step < 1 ? (int) Math.ceil(-Math.log10(step) - 1e-9) : 0;
  }

  /** The labelled values, from the last computeLabels. */
  public float[] getLabelValues() {
    return labelValues;
  }

  public String getFormattedLabel(int index) {
    if (index < 0 || index >= labelValues.length)
      return "";
    return getValueFormatter().getFormattedValue(labelValues[index], this);
  }

  /** The longest of the current labels; "" when there are none. */
  public String getLongestLabel() {
    String longest = "";
    for (int i = 0; i < labelValues.length; i++) {
      String text = getFormattedLabel(i);
      if (text != null && text.length() > longest.length())
        longest = text;
    }
    return longest;
  }
}
