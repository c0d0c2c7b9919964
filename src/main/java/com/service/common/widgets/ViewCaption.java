package com.service.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Section caption of a detail or edit screen: bold text over a thin line in the text colour.
 */
public class ViewCaption extends TextView {
  private final Paint linePaint = new Paint();

  public ViewCaption(Context context, AttributeSet attrs) {
    super(context, attrs);
    setTypeface(getTypeface(), Typeface.BOLD);
    linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    linePaint.setColor(getCurrentTextColor());
    float y = getHeight() - linePaint.getStrokeWidth() / 2;
    canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, linePaint);
  }
}
