/*
 * Filters LookupItem rows by the text the user types, for a LookUpFragment's ArrayAdapter.
 * performFiltering keeps items whose code or description starts with the lowercased text, or whose
 * description has a space-separated word that does. publishResults refills the adapter and then
 * tells the fragment which of its two footers to show.
 */
package com.evremex.payscan.util;

import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.evremex.payscan.classes.LookupItem;
import com.evremex.payscan.views.LookUpFragment;

import java.util.ArrayList;
import java.util.Locale;

public class LookUpItemFilter extends Filter {
	private final LookUpFragment mFragment;
	private final ArrayAdapter<LookupItem> mAdapter;
	private final ArrayList<LookupItem> mOriginalList;
	
	public LookUpItemFilter(LookUpFragment fragment, ArrayAdapter<LookupItem> adapter, ArrayList<LookupItem> originalList) {
		mFragment = fragment;
		mAdapter = adapter;
		mOriginalList = originalList;
	}
	
	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults results = new FilterResults();
		
        if (constraint != null && constraint.length() != 0) {  
        	constraint = constraint.toString().toLowerCase(Locale.getDefault());
        	
        	 ArrayList<LookupItem> filteredList = new ArrayList<LookupItem>();

        	 // The loop reads a snapshot taken here, while an empty constraint hands back the
        	 // original list object itself.
        	 ArrayList<LookupItem> sourceList = new ArrayList<LookupItem>();
        	 sourceList.addAll(mOriginalList);
	          
        	 for (int i = 0, list_size = sourceList.size(); i < list_size; i++) {
        		LookupItem 	item = sourceList.get(i);
					
				String strCode = item.getCode().toLowerCase(Locale.getDefault());
				String strDescription = item.getDescription().toLowerCase(Locale.getDefault());
				
				// Each item is added at most once: the word search runs only when neither whole
				// field matches, and it stops at the first hit. For "sup", the code "SUP01"
				// matches directly and the description "Office Supplies" matches through its
				// second word.
				if (strCode.startsWith((String) constraint) ||
						strDescription.startsWith((String) constraint)) {
					filteredList.add(item);
				} else {
					String[] words = strDescription.split(" ");
					for (String word : words) {
						if (word.startsWith((String) constraint)) {
							filteredList.add(item);
							break;
						}
					}
				}
        	}
        	
        	results.values = filteredList;  
            results.count = filteredList.size();
            
        } else {
        	results.values = mOriginalList;  
            results.count = mOriginalList.size();
        }
        
        return results;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		ArrayList<LookupItem> filteredList = (ArrayList<LookupItem>) results.values;
		// Clearing first leaves the adapter holding exactly the filtered items, in their original
		// order.
		mAdapter.clear();
		
		for(LookupItem listItem: filteredList) {
			mAdapter.add(listItem);
        }
		
		// "display more" only without filter text, "search server" only with it
		mFragment.showDisplayMoreFooter(constraint.length() == 0 && mFragment.shouldDisplayFooter());
		mFragment.showSearchServerFooter(constraint.length() == 0 ? false : true);
	}
}
