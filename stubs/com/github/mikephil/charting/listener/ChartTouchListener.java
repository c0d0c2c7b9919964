/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting, v3.0 API), written for
 * this project from the calls its code makes; it is not the library's source.
 */
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.charts.BarLineChartBase;

/**
 * Handles the touches on a chart: a tap (down and up without moving) selects the bar under it
 * and is reported to the chart's value-selected listener; a move past the touch slop is a drag.
 * The gestures are reported to the chart's gesture listener.
 */
public class ChartTouchListener implements View.OnTouchListener {

  public enum ChartGesture {
    NONE, DRAG, SINGLE_TAP
  }

  private final BarLineChartBase chart;
  private final int touchSlop;
  private ChartGesture lastGesture = ChartGesture.NONE;
  private float downX, downY, lastX, lastY;

  public ChartTouchListener(BarLineChartBase chart) {
    this.chart = chart;
    touchSlop = ViewConfiguration.get(chart.getContext()).getScaledTouchSlop();
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    OnChartGestureListener listener = chart.getOnChartGestureListener();
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = lastX = event.getX();
        downY = lastY = event.getY();
        lastGesture = ChartGesture.NONE;
        if (listener != null)
          listener.onChartGestureStart(event, lastGesture);
        return true;
      case MotionEvent.ACTION_MOVE:
        if (lastGesture != ChartGesture.DRAG
            && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop)
          lastGesture = ChartGesture.DRAG;
        // Only the listener hears of the drag; the library's touch listener also pans the chart.
        if (lastGesture == ChartGesture.DRAG && chart.isDragEnabled() && listener != null)
          listener.onChartTranslate(event, event.getX() - lastX, event.getY() - lastY);
        lastX = event.getX();
        lastY = event.getY();
        return true;
      case MotionEvent.ACTION_UP:
        if (lastGesture == ChartGesture.NONE) {
          lastGesture = ChartGesture.SINGLE_TAP;
          if (listener != null)
            listener.onChartSingleTapped(event);
          v.performClick();
          // Highlights on every tap, while the library does so only when highlight-per-tap is
          // enabled on the chart.
          chart.highlightValue(chart.getHighlightByTouchPoint(event.getX(), event.getY()), true);
        }
        if (listener != null)
          listener.onChartGestureEnd(event, lastGesture);
        return true;
      case MotionEvent.ACTION_CANCEL:
        if (listener != null)
          listener.onChartGestureEnd(event, lastGesture);
        return true;
      default:
        return false;
    }
  }
}
