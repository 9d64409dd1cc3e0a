/*
 * Measures an image view so that its drawable keeps its intrinsic aspect ratio while filling the
 * space offered. The constructor reads fit flags, an ancestor id and two ratios once from styled
 * attributes. onMeasure first may shrink the available space to a fraction of that ancestor's
 * size, then turns the drawable's intrinsic size into exact width and/or height specs. With no
 * drawable, no fit flags or a non-positive intrinsic dimension it defers to ImageView's default
 * measuring.
 */
package com.qualato.Heavy.Metal.Radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@link ImageView} that scales itself to fill the entire container using a specific aspect
 * ratio.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth, fitHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int parentId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		// Load attributes
		final TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Bit 1 enables fitWidth and bit 2 enables fitHeight, so a value of 3 sets both and 0 sets
		// neither.
		int fit_flags = a.getInt(0, 0);
		fitWidth = (fit_flags & 1) == 1;
		fitHeight = (fit_flags & 2) == 2;
		// An id of -1 means no ancestor limit; both ratios default to 1.0.
		parentId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1.0f);
		heightRatio = a.getFloat(1, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int specModeW = MeasureSpec.getMode(widthMeasureSpec);
		int specModeH = MeasureSpec.getMode(heightMeasureSpec);
		int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
		int specSizeH = MeasureSpec.getSize(heightMeasureSpec);

		// Total padding
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();

		// Available space without padding.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// The ancestor limit runs only when an id is set and at least one ratio differs from 1.0;
		// with both at 1.0 the ancestor is never consulted.
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {

			// Look for the specified parent and limit the size to its ratio.
			View parent = getParent() instanceof View ? (View) getParent() : null;
			// Walks up the hierarchy to the first ancestor with the matching id, stopping when a
			// parent is not a View.
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// A fixed pixel size in the layout params wins; MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the measured size.
						// Example: measured width 1000, widthRatio 0.5, hPadding 20 gives 480.
						double parentWidth = (params.width > 0 ? params.width : parent.getMeasuredWidth());
						parentWidth *= widthRatio;
						parentWidth -= hPadding;
						double parentHeight = (params.height > 0 ? params.height : parent.getMeasuredHeight());
						parentHeight *= heightRatio;
						parentHeight -= vPadding;
						// The limit only ever shrinks the space; a non-positive result is ignored.
						if (parentWidth > 0 && maxWidth > parentWidth) {
							maxWidth = parentWidth;
						}
						if (parentHeight > 0 && maxHeight > parentHeight) {
							maxHeight = parentHeight;
						}
					}
					// The search stops at the first matching ancestor even when it has no layout
					// params.
					break;
				}

				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		// Ensure that the image has set an image or has a valid intrinsic width/height.
		Drawable drawable = getDrawable();
		if (drawable != null) {

			if (fitWidth && fitHeight) {

				// Scale to fit widget using specified aspect ratio.
				double intr_width = drawable.getIntrinsicWidth();
				double intr_height = drawable.getIntrinsicHeight();
				if ((intr_width > 0) && (intr_height > 0)) {
					// These locals shadow the ratio fields. Example: maxWidth 480, maxHeight 800,
					// drawable 200x100 gives 2.4 and 8; the smaller, 2.4, yields exactly 480x240
					// plus padding, with 0.5 added to round.
					double widthRatio = (Math.abs(maxWidth / intr_width));
					double heightRatio = Math.abs(maxHeight / intr_height);
					double ratio = Math.min(widthRatio, heightRatio);
					int width = (int) (ratio * intr_width + 0.5);
					int height = (int) (ratio * intr_height + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(width + hPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height + vPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (fitWidth) {

				// Height follows the width by the image's aspect ratio.
				double intr_width = drawable.getIntrinsicWidth();
				if (intr_width > 0) {
					double intr_height = drawable.getIntrinsicHeight();
					// Height follows width: maxWidth 480 with a 200x100 drawable gives 240, while
					// the incoming width spec is passed through unchanged.
					int height = (int) (maxWidth * intr_height / intr_width + 0.5);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + vPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (fitHeight) {

				// Width follows the height by the image's aspect ratio.
				double intr_height = drawable.getIntrinsicHeight();
				if (intr_height > 0) {
					double intr_width = drawable.getIntrinsicWidth();
					// Width follows height the same way: maxHeight 240 with a 200x100 drawable
					// gives 480, keeping the incoming height spec.
					int width = (int) (maxHeight * intr_width / intr_height + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(width + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else {

				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
