package com.evremex.payscan.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Filters the adapter's list as the search text changes. The optional footer ("search on the
 * server") is shown while there is search text and hidden without it, unless it was already hidden
 * when it was handed over (lookups that never search the server). Both adapter and footer may be
 * unset.
 */
public class CustomTextWatcher implements TextWatcher {
	private CustomArrayAdapter mAdapter;
	private View mFooter;
	private boolean mFooterOffered;

	public CustomTextWatcher() {
	}

	public void setAdapter(CustomArrayAdapter adapter) {
		mAdapter = adapter;
	}

	public void setFooter(View footer) {
		mFooter = footer;
		mFooterOffered = footer != null && footer.getVisibility() == View.VISIBLE;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (mAdapter != null) {
			mAdapter.getCustomFilter().filter(s);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (mFooterOffered) {
			mFooter.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}
}
