/*
 * Filters PayableListItem rows by the text the user types for the ArrayAdapter of a
 * PayableListFragment. On the worker thread that Android's Filter uses, performFiltering keeps
 * items whose payable id, payee name, expense type or invoice number starts with the lowercased
 * text, or that contain a space-separated word starting with it in one of the last three fields.
 * On the UI thread, publishResults rebuilds the adapter, reapplies the fragment's current
 * selection and sets the footer's visibility.
 */
package com.evremex.payscan.util;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.evremex.payscan.classes.PayableListItem;
import com.evremex.payscan.views.PayableListFragment;

import java.util.ArrayList;
import java.util.Locale;

public class PayableListItemFilter extends Filter {
	private final PayableListFragment mFragment;
	private final View mFooter;
	private final ArrayAdapter<PayableListItem> mAdapter;
	/**
	 * Unfiltered source list; with no filter text this same object becomes the result rather than
	 * a copy.
	 */
	private final ArrayList<PayableListItem> mOriginalList;
	
	public PayableListItemFilter(PayableListFragment fragment, ArrayAdapter<PayableListItem> adapter, ArrayList<PayableListItem> originalList, View footer) {
		mFragment = fragment;
		mFooter = footer;
		mAdapter = adapter;
		mOriginalList = originalList;
	}
	
	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults results = new FilterResults();
		
        if (constraint != null && constraint.length() != 0) {  
        	constraint = constraint.toString().toLowerCase(Locale.getDefault());
        	
        	 ArrayList<PayableListItem> filteredList = new ArrayList<PayableListItem>();

        	 // Filtering walks a copy of the original list made at this point.
        	 ArrayList<PayableListItem> sourceList = new ArrayList<PayableListItem>();
        	 sourceList.addAll(mOriginalList);
	          
        	 for (int i = 0, list_size = sourceList.size(); i < list_size; i++) {
        		PayableListItem 	item = sourceList.get(i);
					
				String strInvoiceId = Integer.toString(item.getPayableId());
				String strPayeeName = item.getPayeeName().toLowerCase(Locale.getDefault());
				String strExpenseType = item.getExpenseType().toLowerCase(Locale.getDefault());
			 	String strInvoiceNumber = item.getInvoiceNumber().toLowerCase(Locale.getDefault());
				
				boolean foundInLoop = false;
				
				// A whole-field prefix match is tried first. The payable id is matched as decimal
				// digits, so typing 4 keeps ids 4, 41 and 400.
				if (strInvoiceId.startsWith((String) constraint) ||
						strPayeeName.startsWith((String) constraint) ||
						strExpenseType.startsWith((String) constraint) ||
						strInvoiceNumber.startsWith((String) constraint)) {
					foundInLoop = true;
					
					filteredList.add(item);
				} else {
					// Failing that, each word is tested in turn, so "smi" matches a payee "john
					// smith" through its second word. Once foundInLoop is set, the remaining
					// fields are skipped, so no item appears twice.
					String[] words = strPayeeName.split(" ");
					for (String word : words) {
						if (word.startsWith((String) constraint)) {
							foundInLoop = true;
							filteredList.add(item);
							break;
						}
					}
					
					if (!foundInLoop) {
						words = strExpenseType.split(" ");
						
						for (String word : words) {
							if (word.startsWith((String) constraint)) {
								foundInLoop = true;
								filteredList.add(item);
								break;
							}
						}						
					}
					
					if (!foundInLoop) {
						words = strInvoiceNumber.split(" ");
						
						for (String word : words) {
							if (word.startsWith((String) constraint)) {
								filteredList.add(item);
								break;
							}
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
		// The adapter is emptied before refilling so it shows only the filtered items, in the
		// original order.
		ArrayList<PayableListItem> filteredList = (ArrayList<PayableListItem>) results.values;
		mAdapter.clear();
		
		int selectedItemObjectId = -1;
		 
		if (mFragment != null)
			selectedItemObjectId = mFragment.getSelectedItemObjectId();
    	
		for(PayableListItem listItem: filteredList) {
    		// Batch processing mode deselects everything shown. Outside it, only the item whose
    		// payable id equals the fragment's selected id is marked, clearing flags left from a
    		// previous filter pass.
    		if (mFragment.isInBatchProcessingMode()) {
    			listItem.setSelected(false);
    		} else {
    		 	if (listItem.getPayableId() == selectedItemObjectId)
    		 		listItem.setSelected(true);
    		 	else
    		 		listItem.setSelected(false);
    		}
			
			mAdapter.add(listItem);
        }
		
		// the footer is only shown while no filter text is entered and the fragment allows it
		mFooter.setVisibility(constraint.length() == 0 && mFragment.shouldDisplayFooter() ? View.VISIBLE : View.GONE);
 	}

}
