/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting, v3.0 API), written for
 * this project from the calls its code makes; it is not the library's source.
 */
package com.github.mikephil.charting.components;

/** The horizontal axis; its labels go above or below the data. */
public class XAxis extends AxisBase {
  private XAxisPosition position = XAxisPosition.TOP;

  /**
   * Only two positions here; the library adds BOTH_SIDED, TOP_INSIDE and BOTTOM_INSIDE.
   */
  public enum XAxisPosition {
    TOP, BOTTOM
  }

  public void setPosition(XAxisPosition position) {
    this.position = position;
  }

  public XAxisPosition getPosition() {
    return position;
  }
}
