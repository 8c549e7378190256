/*
 * Sizes an ImageView from its drawable's aspect ratio during measurement, within a bound taken
 * from the measure specs and, when configured, from a fraction of a chosen ancestor's size. The
 * constructor reads the styled attributes once into final fields. onMeasure turns the specs into
 * maximum content sizes, tightens them by the ancestor lookup, and then either passes exact specs
 * derived from the drawable to ImageView.onMeasure or passes the original specs through.
 */
package com.belvotor.lagupadiband;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final double heightRatio;
	private final double widthRatio;
	private final int parentViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// The adjust attribute is a bit set: 0x1 lets the width drive the size, 0x2 the height,
		// and 3 sets both; the default 0 leaves measuring to ImageView.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0x0) & 0x1) == 0x1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0x0) & 0x2) == 0x2;
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int p = getPaddingLeft() + getPaddingRight();
		final int pv = getPaddingTop() + getPaddingBottom();
		// An unspecified side, as in a scrolling container, sets no bound.
		double maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSize - p;
		double maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSize - pv;

		// The ancestor lookup is skipped when no id is set, and also when both ratios are 1.0.
		if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = getParent();
			while (parent instanceof View) {
				View ancestor = (View) parent;
				if (ancestor.getId() == parentViewId) {
					final ViewGroup.LayoutParams params = ancestor.getLayoutParams();
					if (params != null) {
						// A positive fixed layout size is used, else the ancestor's last measured
						// size; for example width 1000, ratio 0.5 and padding 20 give a bound of
						// 480, while a result of zero or less is ignored below.
						double maxWidth1 = (params.width > 0 ? params.width : ancestor.getMeasuredWidth()) * widthRatio - p;
						double maxHeight1 = (params.height > 0 ? params.height : ancestor.getMeasuredHeight()) * heightRatio - pv;

						if (maxWidth1 > 0 && maxWidth > maxWidth1) {
							maxWidth = maxWidth1;
						}
						if (maxHeight1 > 0 && maxHeight > maxHeight1) {
							maxHeight = maxHeight1;
						}
					}
					// Only the nearest ancestor with the id is used; if none matches, the bounds
					// stay as the specs gave them.
					break;
				}

				parent = ancestor.getParent();
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();

				// Scales by the tighter side, so at least one bound must be finite: a 200x100
				// drawable with maxWidth 400 and no height bound gets factor 2 and is measured as
				// 400x200 plus padding.
				if (dw > 0 && dh > 0 && Math.min(maxWidth, maxHeight) < Double.POSITIVE_INFINITY) {
					double factor = Math.min(Math.abs(maxWidth / dw), Math.abs(maxHeight / dh));
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (dw * factor + 0.5) + p, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (dh * factor + 0.5) + pv, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double dw = d.getIntrinsicWidth();
				// The width spec is passed on unchanged while the height follows the ratio: a
				// 200x100 drawable with maxWidth 300 gets height 150 plus vertical padding.
				if (dw > 0 && maxWidth < Double.POSITIVE_INFINITY) {
					double dh = d.getIntrinsicHeight();
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (dh * maxWidth / dw + 0.5) + pv, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double dh = d.getIntrinsicHeight();
				// Mirrors the width case: the height spec is kept and the width is derived from
				// maxHeight.
				if (dh > 0 && maxHeight < Double.POSITIVE_INFINITY) {
					double dw = d.getIntrinsicWidth();
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (dw * maxHeight / dh + 0.5) + p, MeasureSpec.EXACTLY), heightMeasureSpec);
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
