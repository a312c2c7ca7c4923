package com.evremex.payscan.util;

import android.widget.Filter;

/**
 * A list adapter whose search-bar filter CustomTextWatcher can drive.
 */
public interface CustomArrayAdapter {
	Filter getCustomFilter();
}
