/*
 * Dims the screen with a translucent black layer that has an oval hole around an anchor view, and
 * caches that layer in a full-size bitmap. onLayout and setAnchorView mark the cache dirty, and
 * dispatchDraw rebuilds it through drawOverlay only while it is dirty, then draws the bitmap. The
 * hole is placed by comparing the screen rectangles of the anchor and of this view, so it lands on
 * the anchor wherever this view sits.
 */
package com.service.common.shape;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import lib.common.util.ErrorHandler;

import com.service.common.DimenRes;
import com.service.common.ResIdsC;
import com.service.common.ResourceIds2;

/**
 * Dims the whole view except for an oval cutout around the anchor view.
 */
@SuppressLint("ViewConstructor")
public class SpotlightView extends View {

	private static final int radiusResId = DimenRes.CUTOUT_RADIUS;

	private static final int alphaResId = ResourceIds2.bg_overlay_id;

	private Bitmap overlayBitmap;

	private View anchorView;

	private float cutoutRadius = 0f;

	private boolean dirty = true;

	SpotlightView(Context context, View anchorView) {
		super(context);
		this.anchorView = anchorView;
		cutoutRadius = context.getResources().getDimension(radiusResId);
	}

	private void drawOverlay() {
		int width, height;
		try {
			width = getMeasuredWidth();
			height = getMeasuredHeight();

			// Before measurement the size is zero; returning here leaves dirty set, so the next
			// draw tries again.
			if (width <= 0 || height <= 0) {
				return;
			}

			// The previous bitmap is recycled on each rebuild so its memory is freed before the
			// new one is allocated.
			if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
				overlayBitmap.recycle();
			}

			overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			Canvas overlayCanvas = new Canvas(overlayBitmap);

			RectF bounds = new RectF(0, 0, width, height);

			Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			overlayPaint.setColor(Color.BLACK);
			overlayPaint.setAntiAlias(true);
			overlayPaint.setAlpha(getResources().getInteger(alphaResId));
			overlayCanvas.drawRect(bounds, overlayPaint);

			overlayPaint.setColor(Color.TRANSPARENT);
			// With SRC_OUT and a fully transparent source, the oval's pixels end up with zero
			// alpha, which punches the hole through the dim layer.
			overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

			RectF fixedAnchorBounds = ViewGeometry.getScreenRect(anchorView);
			RectF fixedViewBounds = ViewGeometry.getScreenRect(this);
			// Offset of the anchor inside this view, taken from the two screen rectangles.
			float left = fixedAnchorBounds.left - fixedViewBounds.left;
			float top = fixedAnchorBounds.top - fixedViewBounds.top;
			float rightR = cutoutRadius;
			float bottomR = cutoutRadius;

			int viewWidth = anchorView.getMeasuredWidth();
			int viewHeight = anchorView.getMeasuredHeight();

			// Wide anchors get taller padding: 600x100 gives ratio 6 and bottomR = 6/3 × radius =
			// 2 × radius. Narrow anchors get wider padding: ratio 0.25 gives rightR = radius /
			// (0.25/1.5) = 6 × radius.
			float aspectRatio = (float) viewWidth / (float) viewHeight;
			if (aspectRatio > 2.0F) {
				bottomR = aspectRatio / 3.0F * cutoutRadius;
			} else if (0.0F < aspectRatio && aspectRatio < 0.5D) {
				rightR = (float) (cutoutRadius / (aspectRatio / 1.5D));
			}

			overlayCanvas
					.drawOval(new RectF(left - rightR, top - bottomR, left + viewWidth + rightR, top + viewHeight + bottomR),
							overlayPaint);
			// Cleared only after a complete rebuild, so an early return or an OutOfMemoryError
			// leaves the next dispatchDraw to retry.
			dirty = false;
		} catch (OutOfMemoryError e) {
			ErrorHandler.showMessage(getContext(), ResIdsC.smallOutOfMemory);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The overlay is rebuilt at draw time after a layout pass marked it dirty.
		if (dirty) {
			drawOverlay();
		}
		if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
			canvas.drawBitmap(overlayBitmap, 0, 0, null);
		}
	}

	public View getAnchorView() {
		return anchorView;
	}

	@Override
	public boolean isInEditMode() {
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A layout pass may move this view or the anchor, so the cutout is recomputed on the next
		// draw.
		dirty = true;
	}

	public void setAnchorView(View anchorView) {
		this.anchorView = anchorView;
		dirty = true;
		// invalidate schedules the draw that rebuilds the overlay for the new anchor.
		invalidate();
	}
}
