/*
 * A ColorDrawable that fills a triangle in the given paint color, pointing toward the side chosen
 * by direction. The path is rebuilt from the bounds on every bounds change, and on first draw if
 * no bounds change came first. Coordinates start at 0,0 rather than at the bounds' left and top,
 * so the triangle is drawn from the canvas origin.
 */
package com.service.common.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

public class TriangleDrawable extends ColorDrawable {

	private final int fillColor = Color.TRANSPARENT;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// Left=0, Top=1, Right=2, Bottom=3;
	private final int direction;

	private Path path;

	TriangleDrawable(int color, int direction) {
		paint.setColor(color);
		this.direction = direction;
	}

	private synchronized void updatePath(Rect bounds) {
		path = new Path();
		// Each case puts the base on the side opposite the tip. An unknown direction leaves the
		// path empty, so nothing is drawn.
		switch (direction) {
		case 0:
			path.moveTo(bounds.width(), bounds.height());
			// For direction 0 with 20x10 bounds, the base lies on the right edge and the tip sits
			// at (0,5); the integer division rounds odd sizes down.
			path.lineTo(0, bounds.height() / 2);
			path.lineTo(bounds.width(), 0);
			path.lineTo(bounds.width(), bounds.height());
			break;
		case 1:
			path.moveTo(0, bounds.height());
			path.lineTo(bounds.width() / 2, 0);
			path.lineTo(bounds.width(), bounds.height());
			path.lineTo(0, bounds.height());
			break;
		case 2:
			path.moveTo(0, 0);
			path.lineTo(bounds.width(), bounds.height() / 2);
			path.lineTo(0, bounds.height());
			path.lineTo(0, 0);
			break;
		case 3:
			path.moveTo(0, 0);
			path.lineTo(bounds.width() / 2, bounds.height());
			path.lineTo(bounds.width(), 0);
			path.lineTo(0, 0);
			break;
		default:
			break;
		}
		path.close();
	}

	@Override
	public void draw(Canvas canvas) {
		// A transparent color drawn in the default SRC_OVER mode leaves the canvas unchanged.
		canvas.drawColor(fillColor);
		if (path == null) {
			updatePath(getBounds());
		}
		canvas.drawPath(path, paint);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		updatePath(bounds);
	}
}
