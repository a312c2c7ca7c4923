package com.evremex.payscan.widget.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The number picker API used before Honeycomb (setRange, setCurrent, getCurrent), kept for
 * MonthPickerFragment's old-platform branch. It wraps the platform picker.
 */
public class NumberPicker extends LinearLayout {
	private final android.widget.NumberPicker mPicker;

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPicker = new android.widget.NumberPicker(context);
		addView(mPicker, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setRange(int min, int max) {
		// Widen first so the new minimum is never above the old maximum.
		mPicker.setMinValue(Math.min(min, mPicker.getMinValue()));
		mPicker.setMaxValue(max);
		mPicker.setMinValue(min);
	}

	public void setCurrent(int current) {
		mPicker.setValue(current);
	}

	public int getCurrent() {
		return mPicker.getValue();
	}
}
