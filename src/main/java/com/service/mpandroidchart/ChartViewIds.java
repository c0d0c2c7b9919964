/*
 * Gives names to the chart card layout's view ids used by ChartCard.
 */
package com.service.mpandroidchart;

public final class ChartViewIds {
  public static final int chartView = R.id.chart;
  public static final int verticalLabelView = R.id.bar_chart_count_label;
}
