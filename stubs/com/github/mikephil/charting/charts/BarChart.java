/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting, v3.0 API), written for
 * this project from the calls its code makes; it is not the library's source.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Draws each entry as a bar standing on zero, barWidth x units wide and centred on its x, with
 * its value above it; a tap within a bar's x range selects that bar.
 */
public class BarChart extends BarLineChartBase {
  private boolean fitBars = false;
  private final Paint barPaint = new Paint();
  private final Paint highlightPaint = new Paint();

  public BarChart(Context context) {
    this(context, null);
  }

  public BarChart(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BarChart(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    barPaint.setStyle(Paint.Style.FILL);
    // The overlay is fixed here; the library takes each bar data set's highlight colour and alpha,
    // black at 120 by default.
    highlightPaint.setColor(Color.argb(90, 0, 0, 0));
  }

  /** With fit bars the x-axis reaches half a bar past the first and last x, so no bar is cut. */
  public void setFitBars(boolean enabled) {
    fitBars = enabled;
    notifyDataSetChanged();
  }

  @Override
  protected void calcMinMax() {
    super.calcMinMax();
    if (fitBars && data != null && data.getEntryCount() > 0)
      xAxis.calculate(data.getXMin() - data.getBarWidth() / 2f, data.getXMax() + data.getBarWidth() / 2f);
  }

  /** Where the entry's bar is drawn, in pixels. */
  public RectF getBarBounds(BarEntry e) {
    float half = (data == null ? 0f : data.getBarWidth()) / 2f;
    float base = Math.max(axisLeft.getAxisMinimum(), Math.min(0f, axisLeft.getAxisMaximum()));
    float top = getPixelForY(Math.max(e.getY(), base), axisLeft);
    float bottom = getPixelForY(Math.min(e.getY(), base), axisLeft);
    return new RectF(getPixelForX(e.getX() - half), top, getPixelForX(e.getX() + half), bottom);
  }

  @Override
  public Highlight getHighlightByTouchPoint(float x, float y) {
    if (data == null)
      return null;
    for (int i = 0; i < data.getDataSetCount(); i++) {
      IBarDataSet set = data.getDataSetByIndex(i);
      for (int j = 0; j < set.getEntryCount(); j++) {
        BarEntry e = set.getEntryForIndex(j);
        RectF bounds = getBarBounds(e);
        if (x >= bounds.left && x <= bounds.right)
          return new Highlight(e.getX(), e.getY(), i);
      }
    }
    return null;
  }

  @Override
  protected void drawData(Canvas canvas) {
    RectF content = viewPortHandler.getContentRect();
    float gap = 2f * density;
    canvas.save();
    canvas.clipRect(content.left, 0, content.right, getHeight());
    for (int i = 0; i < data.getDataSetCount(); i++) {
      IBarDataSet set = data.getDataSetByIndex(i);
      barPaint.setColor(set.getColor());
      valuePaint.setColor(set.getValueTextColor());
      valuePaint.setTextSize(set.getValueTextSize() * density);
      IValueFormatter formatter = set.getValueFormatter();
      for (int j = 0; j < set.getEntryCount(); j++) {
        BarEntry e = set.getEntryForIndex(j);
        RectF bounds = getBarBounds(e);
        canvas.drawRect(bounds, barPaint);
        if (isHighlighted(i, e.getX()))
          canvas.drawRect(bounds, highlightPaint);
        String text = formatter != null
            ? formatter.getFormattedValue(e.getY(), e, i, viewPortHandler)
            : e.getY() % 1 == 0 ? String.valueOf((int) e.getY()) : String.valueOf(Math.round(e.getY() * 10f) / 10f);
        // Values are drawn for every bar here; the library skips them when the data set turns them
        // off or the entries exceed the chart's max visible count, 100 by default.
        if (text != null && text.length() > 0)
          canvas.drawText(text, bounds.centerX(), bounds.top - gap - valuePaint.getFontMetrics().descent, valuePaint);
      }
    }
    canvas.restore();
  }
}
