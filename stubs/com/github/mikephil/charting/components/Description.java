/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting, v3.0 API), written for
 * this project from the calls its code makes; it is not the library's source.
 */
package com.github.mikephil.charting.components;

/** Text drawn in the chart's lower right corner; nothing when empty. */
public class Description {
  /**
   * Empty here; the library's default text is "Description Label", shown until changed.
   */
  private String text = "";

  public void setText(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
