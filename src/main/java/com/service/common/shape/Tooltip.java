/*
 * Shows a hint bubble in a full-screen PopupWindow over the anchor's window. Builder collects the
 * options, and show waits until the anchor is attached. showNow builds a frame that holds a dimmed
 * SpotlightView overlay and a bubble made of text and a TriangleDrawable arrow. A layout listener
 * then places the bubble beside the anchor, keeps it inside the frame and slides the arrow back
 * onto the anchor's centre. Touches on the overlay or on the bubble dismiss the popup according to
 * the two dismiss flags.
 */
package com.service.common.shape;

import android.content.Context;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.service.common.R;

/**
 * Hint bubble next to an anchor view: the rest of the screen is dimmed (SpotlightView) and a
 * triangle (TriangleDrawable) points from the bubble to the anchor. The gravity says on which side
 * of the anchor the bubble sits (TOP, BOTTOM, START/LEFT or END/RIGHT).
 */
public class Tooltip {
	private final Context context;
	private final View anchorView;
	private final CharSequence text;
	private final int gravity;
	private final boolean animated;
	private final boolean dismissOnInsideTouch;
	private final boolean dismissOnOutsideTouch;
	private final View.OnClickListener clickListener;
	private PopupWindow popup;
	/**
	 * Set by dismiss and reset by show, so a dismiss that comes before the posted show runs stops
	 * the popup from opening.
	 */
	private boolean dismissed = false;

	private Tooltip(Builder builder) {
		context = builder.context;
		anchorView = builder.anchorView;
		// The text is looked up once, here; a resource id of 0 gives an empty bubble.
		text = builder.textRes != 0 ? context.getText(builder.textRes) : "";
		gravity = builder.gravity;
		animated = builder.animated;
		dismissOnInsideTouch = builder.dismissOnInsideTouch;
		dismissOnOutsideTouch = builder.dismissOnOutsideTouch;
		clickListener = builder.clickListener;
	}

	public static class Builder {
		private final Context context;
		private View anchorView;
		private int textRes;
		/**
		 * The defaults are: below the anchor, animated, and dismissed by a touch inside or outside
		 * the bubble.
		 */
		private int gravity = Gravity.BOTTOM;
		private boolean animated = true;
		private boolean dismissOnInsideTouch = true;
		private boolean dismissOnOutsideTouch = true;
		private View.OnClickListener clickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setAnchorView(View anchorView) {
			this.anchorView = anchorView;
			return this;
		}

		public Builder setText(int textRes) {
			this.textRes = textRes;
			return this;
		}

		public Builder setGravity(int gravity) {
			this.gravity = gravity;
			return this;
		}

		public Builder setAnimated(boolean animated) {
			this.animated = animated;
			return this;
		}

		public Builder setDismissOnInsideTouch(boolean dismiss) {
			this.dismissOnInsideTouch = dismiss;
			return this;
		}

		public Builder setDismissOnOutsideTouch(boolean dismiss) {
			this.dismissOnOutsideTouch = dismiss;
			return this;
		}

		public Builder setOnClickListener(View.OnClickListener listener) {
			this.clickListener = listener;
			return this;
		}

		public Tooltip build() {
			return new Tooltip(this);
		}
	}

	/**
	 * The popup needs the anchor's window, so it opens once the anchor is attached (post runs
	 * after attachment).
	 */
	public void show() {
		dismissed = false;
		anchorView.post(new Runnable() {
			@Override
			public void run() {
				// A null window token means the anchor is not attached to a window, and then
				// nothing is shown.
				if (!dismissed && anchorView.getWindowToken() != null) {
					showNow();
				}
			}
		});
	}

	public void dismiss() {
		dismissed = true;
		if (popup != null) {
			popup.dismiss();
			// Cleared so that a second dismiss has no popup left to close.
			popup = null;
		}
	}

	private int dp(float value) {
		// Converts density-independent pixels to pixels and truncates the result; at density 2,
		// dp(12) is 24.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
	}

	private void showNow() {
		// START and END are turned into LEFT and RIGHT for the anchor's layout direction, so END
		// becomes LEFT in right-to-left layouts.
		int side = Gravity.getAbsoluteGravity(gravity, anchorView.getLayoutDirection());
		// Placement is vertical unless the gravity has only horizontal bits. TOP gives vertical
		// and before (above the anchor), BOTTOM gives vertical and after, and LEFT gives
		// horizontal and before (left of the anchor).
		final boolean vertical = (side & Gravity.HORIZONTAL_GRAVITY_MASK) == 0
				|| (side & Gravity.VERTICAL_GRAVITY_MASK) != 0;
		final boolean before = vertical ? (side & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP
				: (side & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
		int color = context.getResources().getColor(R.color.com_tooltip_background);

		FrameLayout frame = new FrameLayout(context);
		SpotlightView overlay = new SpotlightView(context, anchorView);
		frame.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(context.getResources().getColor(R.color.com_tooltip_text));
		textView.setBackgroundColor(color);
		textView.setPadding(dp(12), dp(8), dp(12), dp(8));
		textView.setMaxWidth(dp(280));

		// The arrow points away from the bubble towards the anchor: a bubble above the anchor
		// has its arrow below, pointing down (TriangleDrawable direction 3), and so on.
		final ImageView arrow = new ImageView(context);
		arrow.setImageDrawable(new TriangleDrawable(color, vertical ? (before ? 3 : 1) : (before ? 2 : 0)));
		// The arrow is 16 dp wide and 8 dp high for a bubble above or below the anchor, and 8 by
		// 16 dp for a bubble at the side.
		int arrowLong = dp(16), arrowShort = dp(8);

		final LinearLayout bubble = new LinearLayout(context);
		bubble.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams arrowParams = vertical ? new LinearLayout.LayoutParams(arrowLong, arrowShort)
				: new LinearLayout.LayoutParams(arrowShort, arrowLong);
		arrowParams.gravity = Gravity.CENTER;
		// The order of children puts the arrow on the side that faces the anchor: after the text
		// when the bubble is above or to the left, and before the text otherwise.
		if (before) {
			bubble.addView(textView);
			bubble.addView(arrow, arrowParams);
		} else {
			bubble.addView(arrow, arrowParams);
			bubble.addView(textView);
		}
		frame.addView(bubble, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The overlay fills the whole popup under the bubble, so this handles any touch
				// outside the bubble.
				if (dismissOnOutsideTouch) {
					dismiss();
				}
			}
		});
		bubble.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The caller's listener runs first, and then the bubble may dismiss itself.
				if (clickListener != null) {
					clickListener.onClick(v);
				}
				if (dismissOnInsideTouch) {
					dismiss();
				}
			}
		});

		final FrameLayout content = frame;
		// The bubble's size is known only after layout, so placement happens here. The listener is
		// never removed, so the bubble is placed again on every layout pass.
		frame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				RectF anchor = ViewGeometry.getScreenRect(anchorView);
				RectF bounds = ViewGeometry.getScreenRect(content);
				// Moves the anchor into the frame's coordinates, because setX and setY are
				// relative to the frame.
				anchor.offset(-bounds.left, -bounds.top);
				float width = bubble.getWidth(), height = bubble.getHeight();
				float x, y;
				if (vertical) {
					// For example, an anchor from 20 to 60 has its centre at 40, and with a bubble
					// 200 wide this gives x = -60.
					x = anchor.centerX() - width / 2;
					y = before ? anchor.top - height : anchor.bottom;
				} else {
					x = before ? anchor.left - width : anchor.right;
					y = anchor.centerY() - height / 2;
				}
				// Keeps the bubble inside the frame: the x of -60 from the example becomes 0.
				x = Math.max(0, Math.min(x, bounds.width() - width));
				y = Math.max(0, Math.min(y, bounds.height() - height));
				bubble.setX(x);
				bubble.setY(y);
				// The arrow stays on the anchor's centre even when the bubble was pushed inside
				// the screen.
				if (vertical) {
					// Continuing the example, the bubble sits at 0 and the anchor's centre at 40,
					// so the arrow is shifted until its centre is at 40 rather than at its
					// laid-out centre.
					arrow.setTranslationX(anchor.centerX() - x - arrow.getLeft() - arrow.getWidth() / 2f);
				} else {
					arrow.setTranslationY(anchor.centerY() - y - arrow.getTop() - arrow.getHeight() / 2f);
				}
			}
		});

		// Filling the screen in both directions lets the overlay dim everything and catch outside
		// touches.
		popup = new PopupWindow(frame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// A style of 0 turns off the window animation.
		popup.setAnimationStyle(animated ? android.R.style.Animation_Dialog : 0);
		popup.showAtLocation(anchorView.getRootView(), Gravity.NO_GRAVITY, 0, 0);
	}
}
