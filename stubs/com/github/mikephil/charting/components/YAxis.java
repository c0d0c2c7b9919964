/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting, v3.0 API), written for
 * this project from the calls its code makes; it is not the library's source.
 */
package com.github.mikephil.charting.components;

/**
 * A vertical axis, on the left or on the right side. Bars stand on zero, so the range takes in
 * zero; space on top is a percentage of the range added above the highest value.
 */
public class YAxis extends AxisBase {
  private final AxisDependency axisDependency;
  private float spaceTop = 10f;

  public enum AxisDependency {
    LEFT, RIGHT
  }

  public YAxis(AxisDependency axisDependency) {
    this.axisDependency = axisDependency;
  }

  public AxisDependency getAxisDependency() {
    return axisDependency;
  }

  /** In percent of the range. */
  public void setSpaceTop(float percent) {
    spaceTop = percent;
  }

  @Override
  public void calculate(float dataMin, float dataMax) {
    // Zero is forced into the range here; the library's YAxis is not, and it adds spaceBottom
    // below the lowest value.
    super.calculate(Math.min(dataMin, 0f), Math.max(dataMax, 0f));
    float range = axisMaximum - axisMinimum;
    axisMaximum += range * spaceTop / 100f;
  }
}
