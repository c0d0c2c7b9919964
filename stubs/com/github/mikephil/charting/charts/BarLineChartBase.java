/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting, v3.0 API), written for
 * this project from the calls its code makes; it is not the library's source.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A chart with an x-axis and two y-axes (left and right) around its content: it lays out the
 * content, draws the axes, their labels and the grid, and leaves the data to the subclass. Taps
 * are handled by a ChartTouchListener. There is no zooming, so the chart always fits the screen.
 */
public abstract class BarLineChartBase extends View {
  protected BarData data;
  protected final XAxis xAxis = new XAxis();
  protected final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
  protected final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
  protected final Description description = new Description();
  protected final ViewPortHandler viewPortHandler = new ViewPortHandler();
  protected final XAxisRenderer xAxisRenderer = new XAxisRenderer(viewPortHandler, xAxis);
  /** The selected bars; null when none. */
  protected Highlight[] highlighted;
  protected final float density;
  protected final Paint axisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  protected final Paint gridPaint = new Paint();
  protected final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final ChartTouchListener touchListener;
  private OnChartGestureListener gestureListener;
  private OnChartValueSelectedListener selectionListener;
  private boolean dragEnabled = true;

  public BarLineChartBase(Context context) {
    this(context, null);
  }

  public BarLineChartBase(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    density = getResources().getDisplayMetrics().density;
    // Label and grid colours are fixed here; the library's axes default to black text and gray
    // grid lines, each settable per axis.
    axisLabelPaint.setColor(Color.DKGRAY);
    axisLabelPaint.setTextSize(10f * density);
    gridPaint.setColor(Color.LTGRAY);
    gridPaint.setStrokeWidth(Math.max(1f, density / 2f));
    valuePaint.setTextAlign(Paint.Align.CENTER);
    touchListener = new ChartTouchListener(this);
  }

  public void setData(BarData data) {
    this.data = data;
    highlighted = null;
    notifyDataSetChanged();
  }

  /** The data that was set; null before. */
  public BarData getData() {
    return data;
  }

  /** Recomputes the axes and the layout from the data. */
  public void notifyDataSetChanged() {
    calcMinMax();
    calculateOffsets();
    invalidate();
  }

  /** Sets the axes' ranges from the data, and the y-axes' labels. */
  protected void calcMinMax() {
    if (data == null || data.getEntryCount() == 0) {
      xAxis.calculate(0f, 1f);
      axisLeft.calculate(0f, 1f);
      axisRight.calculate(0f, 1f);
    }
    else {
      xAxis.calculate(data.getXMin(), data.getXMax());
      axisLeft.calculate(data.getYMin(), data.getYMax());
      axisRight.calculate(data.getYMin(), data.getYMax());
    }
    axisLeft.computeLabels(6);
    axisRight.computeLabels(6);
  }

  /** Sets the content rectangle: the view less its padding and the room the labels take. */
  protected void calculateOffsets() {
    viewPortHandler.setChartDimens(getWidth(), getHeight());
    if (getWidth() <= 0 || getHeight() <= 0) {
      viewPortHandler.restrainViewPort(0, 0, 0, 0);
      return;
    }
    float gap = 4f * density;
    float textHeight = textHeight(axisLabelPaint);
    float left = getPaddingLeft() + gap;
    float right = getPaddingRight() + gap;
    float top = getPaddingTop() + gap + textHeight;
    float bottom = getPaddingBottom() + gap;
    if (axisLeft.isDrawLabelsEnabled())
      left += axisLabelPaint.measureText(axisLeft.getLongestLabel()) + gap;
    if (axisRight.isDrawLabelsEnabled())
      right += axisLabelPaint.measureText(axisRight.getLongestLabel()) + gap;
    if (xAxis.isDrawLabelsEnabled()) {
      if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM)
        bottom += textHeight + gap;
      else
        top += textHeight + gap;
    }
    viewPortHandler.restrainViewPort(left, top, right, bottom);
    xAxisRenderer.computeAxis(axisLabelPaint);
  }

  protected static float textHeight(Paint paint) {
    Paint.FontMetrics metrics = paint.getFontMetrics();
    return metrics.descent - metrics.ascent;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    calculateOffsets();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Nothing is drawn without data here; the library's chart draws its no-data text instead.
    if (data == null)
      return;
    calculateOffsets();
    float gap = 4f * density;
    drawYAxis(canvas, axisLeft, gap);
    drawYAxis(canvas, axisRight, gap);
    // This line sits at the bottom whatever the x-axis position; the library draws the x-axis line
    // on the labels' side and vertical grid lines by default.
    canvas.drawLine(viewPortHandler.contentLeft(), viewPortHandler.contentBottom(),
        viewPortHandler.contentRight(), viewPortHandler.contentBottom(), gridPaint);
    xAxisRenderer.renderAxisLabels(canvas, axisLabelPaint, gap);
    drawData(canvas);
    String text = description.getText();
    if (text != null && text.length() > 0) {
      // The description shares the 10 dp axis label paint here; the library gives it its own
      // paint, 8 dp by default.
      axisLabelPaint.setTextAlign(Paint.Align.RIGHT);
      canvas.drawText(text, viewPortHandler.contentRight() - gap, viewPortHandler.contentBottom() - gap, axisLabelPaint);
    }
  }

  /** Grid lines across the content at the labelled values, and the labels when enabled. */
  private void drawYAxis(Canvas canvas, YAxis axis, float gap) {
    float[] values = axis.getLabelValues();
    boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
    axisLabelPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
    Paint.FontMetrics metrics = axisLabelPaint.getFontMetrics();
    for (int i = 0; i < values.length; i++) {
      float y = getPixelForY(values[i], axis);
      // Only the left axis draws grid lines here; in the library each y-axis draws its own,
      // enabled by default.
      if (left)
        canvas.drawLine(viewPortHandler.contentLeft(), y, viewPortHandler.contentRight(), y, gridPaint);
      if (axis.isDrawLabelsEnabled()) {
        float x = left ? viewPortHandler.contentLeft() - gap : viewPortHandler.contentRight() + gap;
        canvas.drawText(axis.getFormattedLabel(i), x, y - (metrics.ascent + metrics.descent) / 2f, axisLabelPaint);
      }
    }
  }

  /** Draws the data inside the content. */
  protected abstract void drawData(Canvas canvas);

  /** The bar under a touch at (x, y) in pixels; null if there is none. */
  public abstract Highlight getHighlightByTouchPoint(float x, float y);

  /** The x pixel of an x value. */
  public float getPixelForX(float x) {
    return xAxisRenderer.getPixelForValue(x);
  }

  /** The y pixel of a value on the given axis. */
  public float getPixelForY(float y, YAxis axis) {
    float range = axis.getAxisMaximum() - axis.getAxisMinimum();
    if (range <= 0)
      return viewPortHandler.contentBottom();
    return viewPortHandler.contentBottom() - (y - axis.getAxisMinimum()) / range * viewPortHandler.contentHeight();
  }

  /** Selects the given bars, or none for null, without telling the listener. */
  public void highlightValues(Highlight[] highs) {
    highlighted = highs == null || highs.length == 0 ? null : highs;
    invalidate();
  }

  /**
   * Selects one bar, or none for null or a highlight that matches no entry; with callListener the
   * value-selected listener is told.
   */
  public void highlightValue(Highlight high, boolean callListener) {
    Entry entry = high == null || data == null ? null : data.getEntryForHighlight(high);
    highlightValues(entry == null ? null : new Highlight[] { high });
    if (callListener && selectionListener != null) {
      if (entry == null)
        selectionListener.onNothingSelected();
      else
        selectionListener.onValueSelected(entry, high);
    }
  }

  protected boolean isHighlighted(int dataSetIndex, float x) {
    if (highlighted == null)
      return false;
    for (Highlight h : highlighted)
      if (h != null && h.getDataSetIndex() == dataSetIndex && h.getX() == x)
        return true;
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (data == null)
      return super.onTouchEvent(event);
    return touchListener.onTouch(this, event);
  }

  public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
    selectionListener = listener;
  }

  public void setOnChartGestureListener(OnChartGestureListener listener) {
    gestureListener = listener;
  }

  public OnChartGestureListener getOnChartGestureListener() {
    return gestureListener;
  }

  public void setDragEnabled(boolean enabled) {
    dragEnabled = enabled;
  }

  public boolean isDragEnabled() {
    return dragEnabled;
  }

  /** True, as this chart never zooms. */
  public boolean isFullyZoomedOut() {
    // The library answers from its ViewPortHandler, which changes with pinch and double-tap zoom.
    return true;
  }

  /** Shows the whole data; as this chart never zooms, it only lays the chart out again. */
  public void fitScreen() {
    calculateOffsets();
    invalidate();
  }

  public XAxis getXAxis() {
    return xAxis;
  }

  public YAxis getAxisLeft() {
    return axisLeft;
  }

  public YAxis getAxisRight() {
    return axisRight;
  }

  public YAxis getAxis(YAxis.AxisDependency axis) {
    return axis == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
  }

  public Description getDescription() {
    return description;
  }

  public XAxisRenderer getRendererXAxis() {
    return xAxisRenderer;
  }
}
