/*
 * A card layout that inflates a bar or line chart, sets its axes for counts starting at zero with
 * whole-number x steps, and sizes the chart height from the screen's shape. Subclasses supply the
 * data and call dispatchDataClick to reach the listener registered through setOnClickDataListener.
 * They can also use hasOverflowingLabels to decide whether the x labels fit. AxisLabelFormatter
 * turns x values into month names counted from a base date.
 */
package com.service.mpandroidchart;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.service.common.BoolRes;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;

public class ChartCard extends LinearLayout {
  protected OnChartDataClickListener clickDataListener = null;
  protected Context context;
  protected BarLineChartBase chart;

  public ChartCard(Context context, AttributeSet attrs, int layoutId) {
    super(context, attrs);
    this.context = context;
    LayoutInflater.from(context).inflate(layoutId, this, true);
    VerticalTextView verticalTextView = (VerticalTextView) findViewById(ChartViewIds.verticalLabelView);
    chart = (BarLineChartBase) findViewById(ChartViewIds.chartView);

    chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

    chart.getAxis(YAxis.AxisDependency.RIGHT).setDrawLabels(false);
    // Both y axes start at zero; the right axis keeps its scale but draws no labels.
    chart.getAxisLeft().setAxisMinimum(0);
    chart.getAxisRight().setAxisMinimum(0);

    chart.getAxisLeft().setSpaceTop(20);
    chart.getAxisRight().setSpaceTop(20);
    // a little space between the top of y-axis and the highest value

    chart.getXAxis().setGranularity(1);
    chart.getDescription().setText("");
    // Dragging starts off, and the scale callback below turns it on only while the chart is zoomed
    // in, when there is hidden content to pan to.
    chart.setDragEnabled(false);

    chart.setOnChartGestureListener(new OnChartGestureListener() {

      @Override
      public void onChartSingleTapped(MotionEvent me) {
      }

      @Override
      public void onChartLongPressed(MotionEvent me) {
      }

      @Override
      public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
      }

      @Override
      public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
      }

      @Override
      public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
      }

      @Override
      public void onChartDoubleTapped(MotionEvent me) {
      }

      @Override
      public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
        chart.setDragEnabled(!chart.isFullyZoomedOut());
      }

      @Override
      public void onChartTranslate(MotionEvent me, float dX, float dY) {
      }
    });

    int screenHeight = CommonHelper.getScreenHeightDp(context);
    int screenWidth = CommonHelper.getScreenWidthDp(context);
    int layoutHeight;
    float ratio;
    // Landscape: the ratio is height/width, clamped to 0.4–0.75, then applied to the height minus
    // four horizontal margins. The width is first reduced by the reserved dimension when that flag
    // is set. For 400x800 dp with no reserve and 16 dp margins: 0.5 * (400 - 64) = 168 dp.
    if (screenWidth > screenHeight) {
      if (getResources().getBoolean(BoolRes.reserveNonScrollableHeight))
        screenWidth = (int) (screenWidth - CommonHelper.pxToDp(context, getResources().getDimension(DimenIds.reservedHeight)));
      ratio = screenHeight / (float) screenWidth;
      Log.w("*********TAG", "CardGraph: " + ratio);
      final float minAspect = 0.4f;
      final float maxAspect = 0.75f;
      if (ratio < minAspect)
        ratio = minAspect;
      else if (ratio > maxAspect)
        ratio = maxAspect;
      layoutHeight = (int) (ratio * (screenHeight - 4 * CommonHelper.pxToDp(context, getResources().getDimension(DimenIds.horizontalMargin))));
    }
    else {
      // Portrait: width/height is clamped to 0.4–0.55 and applied to the width minus four margins.
      // For 360x640 dp, 0.5625 becomes 0.55, and with 16 dp margins (int)(0.55 * 296) = 162 dp.
      ratio = screenWidth / (float) screenHeight;
      Log.w("*********TAG", "CardGraph: " + ratio);
      final float minAspect = 0.4f;
      final float maxAspect = 0.55f;
      if (ratio < minAspect)
        ratio = minAspect;
      else if (ratio > maxAspect)
        ratio = maxAspect;
      layoutHeight = (int) (ratio * (screenWidth - 4 * CommonHelper.pxToDp(context, getResources().getDimension(DimenIds.horizontalMargin))));
    }

    ViewGroup.LayoutParams layoutParams = chart.getLayoutParams();
    // The height was worked out in dp and must be converted to pixels for the layout params.
    layoutParams.height = (int) CommonHelper.dpToPxFloat(context, layoutHeight);
    chart.setLayoutParams(layoutParams);
    chart.fitScreen();
  }

  public void setOnClickDataListener(OnChartDataClickListener listener) {
    clickDataListener = listener;
  }

  protected void dispatchDataClick(DateUtils.DisplayRequest requestDisplay, int xIndex) {
    if (clickDataListener != null) {
      clickDataListener.onDataClick(this, requestDisplay, xIndex);
    }
  }

  protected boolean hasOverflowingLabels() {
    int dpWindow;
    float gridPx = chart.getRendererXAxis().getGridClippingRect().width();
    // Before the first layout the clipping rect has no width. The plot width is then estimated as
    // the screen width minus 40 dp per started three characters of y label, minus 48 dp of
    // margins. For example, 360 dp with a 4-character label gives 360 - 80 - 48 = 232 dp.
    if (gridPx <= 0) {
      // estimate
      int textLength = chart.getAxisLeft().getLongestLabel().length();

      int padding = textLength / 3 + 1;
      int estimateLabelWidthDP = 40;
      int sideMarginsDp = 48;
      dpWindow = CommonHelper.getScreenWidthDp(context) - padding * estimateLabelWidthDP - sideMarginsDp;
    }
    else {
      dpWindow = (int) CommonHelper.pxToDp(context, gridPx);
    }
    // Each x label gets 72 dp, so 232 dp fits 3 labels and an axis from 0 to 11 (a span of 11)
    // overflows.
    int maxLabels = dpWindow / 72;

    return maxLabels < (int) (chart.getXAxis().getAxisMaximum() - chart.getXAxis().getAxisMinimum());
  }

  public interface OnChartDataClickListener {
    public void onDataClick(View chartCard, DateUtils.DisplayRequest requestDisplay, int dataIndex);
  }

  /**
   * Maps an x value to the month that many months after the base date; a value of 2.7 truncates to
   * 2. With abbreviate set, names longer than three characters are cut to their first three.
   */
  public static class AxisLabelFormatter implements IAxisValueFormatter {
    private DateUtils.CalendarDate dataModel;
    private boolean abbreviate;
    private Context context;

    public AxisLabelFormatter(Context context, DateUtils.CalendarDate dataModel, boolean abbreviate) {
      this.context = context;
      this.dataModel = dataModel;
      this.abbreviate = abbreviate;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
      DateUtils.CalendarDate modelCopy = dataModel.copy();
      int months = (int) value;
      modelCopy.addMonths(months);

      String shortMoName = DateUtils.getMonthName(context, modelCopy.month);
      if (abbreviate && shortMoName.length() > 3) {
        return shortMoName.substring(0, 3);
      }
      return shortMoName;
    }
  }

}
