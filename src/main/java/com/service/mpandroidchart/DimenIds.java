/*
 * Dimension resources that ChartCard uses for the margins and reserved height when sizing the
 * chart.
 */
package com.service.mpandroidchart;

public final class DimenIds {
  public static final int horizontalMargin = R.dimen.global_margin_horiz_card;
  public static final int reservedHeight = R.dimen.global_height_nonscrollable_fragments;
}
