/*
 * Filters a list of purchase-order items by a typed query and refills an adapter with the matches,
 * restoring the selection and the footer's visibility. performFiltering builds the match list from
 * the full list given at construction. publishResults then refills the adapter from that list and
 * re-marks the item whose PO id equals the fragment's selected id. It also shows the footer only
 * for an empty query, and only when the fragment asks for it.
 */
package com.evremex.payscan.util;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.evremex.payscan.classes.PoListItem;
import com.evremex.payscan.views.PoListFragment;

import java.util.ArrayList;
import java.util.Locale;

public class PoListItemFilter extends Filter {
	private final PoListFragment mFragment;
	private final View mFooter;
	private final ArrayAdapter<PoListItem> mAdapter;
	private final ArrayList<PoListItem> mOriginalList;

	public PoListItemFilter(PoListFragment fragment, ArrayAdapter<PoListItem> adapter, ArrayList<PoListItem> originalList, View footer) {
		mFragment = fragment;
		mFooter = footer;
		mAdapter = adapter;
		mOriginalList = originalList;
	}
	
	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults result = new FilterResults();
		if (constraint != null && constraint.length() != 0) {
			// Lower-cased once with the default locale, the same locale used for each item's
			// fields, so matching ignores case.
			String filter = constraint.toString().toLowerCase(Locale.getDefault());

			ArrayList<PoListItem> filtered = new ArrayList<PoListItem>();
			// Iterates over a copy of the full list, taken at the start, rather than the list
			// itself.
			ArrayList<PoListItem> original = new ArrayList<PoListItem>();
			original.addAll(mOriginalList);
			PoListItem item;
			String poId;
			int size = original.size();
			for (int i = 0; i < size; i++) {
				item = original.get(i);
				// The PO id is compared as its decimal text, so query "12" matches id 1234 but not
				// 3412.
				poId = Integer.toString(item.getPoId());
				String fieldText = item.getVendorName().toLowerCase(Locale.getDefault());
				String poExpenseType = item.getPOExpenseType().toLowerCase(Locale.getDefault());

				// First match against the whole, non-splitted value
				if (poId.startsWith(filter) || fieldText.startsWith(filter) || poExpenseType.startsWith(filter)) {
					filtered.add(item);
				} else {
					boolean collapsedMatch = false;

					// Second try on the words within
					final String[] words = fieldText.split(" ");
					final String[] poExpenseTypeWords = poExpenseType.split(" ");
					for (String word : words) {
						if (word.startsWith(filter)) {
							filtered.add(item);
							collapsedMatch = true;
							break;
						}
					}

					// Last, try on the words of the expense type
					if (!collapsedMatch) {
						for (String word : poExpenseTypeWords) {
							if (word.startsWith(filter)) { 
								filtered.add(item);
								break;
							}
						}
					}
				}
			}

			result.values = filtered;
			result.count = filtered.size();
		} else {
			// Empty query restores original list
			result.values = mOriginalList;
			result.count = mOriginalList.size();
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		// Both branches of performFiltering store an ArrayList, so this cast holds for the results
		// it produces.
		ArrayList<PoListItem> values = (ArrayList<PoListItem>)results.values;
		int selectedIndex = -1;
		// With no fragment, selectedIndex stays -1, so no item is marked unless one has PO id -1.
		if (mFragment != null) {
			selectedIndex = mFragment.getSelectedItemObjectId();
		}
		mAdapter.clear();
		int size = values.size();
		PoListItem item;
		for (int i = 0; i < size; i++) {
			item = values.get(i);
			// Every item is cleared first so a selection from an earlier pass never survives; only
			// the item whose PO id matches is marked again.
			item.setSelected(false);
			if (item.getPoId() == selectedIndex) {
				item.setSelected(true);
			}

			mAdapter.add(item);
		}

		// The footer is visible only when the query is empty, a fragment exists and it reports
		// that the footer should be displayed; otherwise it is gone.
		mFooter.setVisibility(constraint.length() != 0 || mFragment == null || !mFragment.shouldDisplayFooter() ? View.GONE : View.VISIBLE);
	}
}
