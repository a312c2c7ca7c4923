package com.evremex.payscan.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Toggles a view between GONE and VISIBLE by animating its height. A GONE view is made visible
 * at height 0 and grows to its measured height; a visible view shrinks to 0 and ends GONE. The
 * direction is taken from the view's visibility when the animation is created. At the end the
 * view's own layout height (e.g. wrap_content) is restored.
 */
public class ExpandAnimation extends Animation {
	private final View mView;
	private final ViewGroup.LayoutParams mLayoutParams;
	private final int mOriginalHeight;
	private final int mFullHeight;
	private final boolean mExpand;

	public ExpandAnimation(View view, int duration) {
		mView = view;
		mLayoutParams = view.getLayoutParams();
		mOriginalHeight = (mLayoutParams != null) ? mLayoutParams.height : ViewGroup.LayoutParams.WRAP_CONTENT;
		mExpand = view.getVisibility() != View.VISIBLE;

		if (mExpand) {
			// Measure at the parent's width, as the view will be laid out.
			View parent = (View) view.getParent();
			int width = (parent != null) ? parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() : 0;
			int widthSpec = (width > 0) ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
					: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int heightSpec = (mOriginalHeight > 0) ? View.MeasureSpec.makeMeasureSpec(mOriginalHeight, View.MeasureSpec.EXACTLY)
					: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			view.measure(widthSpec, heightSpec);
			mFullHeight = view.getMeasuredHeight();

			if (mLayoutParams != null) {
				mLayoutParams.height = 0;
			}
			view.setVisibility(View.VISIBLE);
			view.requestLayout();
		} else {
			mFullHeight = (view.getHeight() > 0) ? view.getHeight() : view.getMeasuredHeight();
		}

		setDuration(duration);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (mLayoutParams == null) {
			if (interpolatedTime >= 1.0f && !mExpand) {
				mView.setVisibility(View.GONE);
			}
			return;
		}

		if (interpolatedTime < 1.0f) {
			float fraction = mExpand ? interpolatedTime : 1.0f - interpolatedTime;
			mLayoutParams.height = (int) (mFullHeight * fraction);
		} else {
			mLayoutParams.height = mOriginalHeight;
			if (!mExpand) {
				mView.setVisibility(View.GONE);
			}
		}
		mView.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
