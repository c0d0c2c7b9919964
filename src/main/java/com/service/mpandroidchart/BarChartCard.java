/*
 * A chart card whose inflated chart is cast to a bar chart, with the bars fitted fully inside the
 * x range.
 */
package com.service.mpandroidchart;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.BarChart;

public class BarChartCard extends ChartCard {
  protected BarChart barChart;

  public BarChartCard(Context context, AttributeSet attrs) {
    super(context, attrs, LayoutIds.chartCardLayout);
    barChart = (BarChart) chart;
    barChart.setFitBars(true);
  }

}
