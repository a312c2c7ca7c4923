/*
 * Pairs a list of PayableListItem entries with a separately stored total result count. The count
 * is never derived from the list, so it can differ from getPayableListItems().size(), and callers
 * must set both.
 */
package com.evremex.payscan.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class PayableList implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private int mTotalResultsCount = 0;
	private ArrayList<PayableListItem> mPayableListItems = new ArrayList<PayableListItem>();
	
	public PayableList () {
		
	}

	public int getTotalResultsCount() {
		return mTotalResultsCount;
	}

	public void setTotalResultsCount(int totalResultsCount) {
		this.mTotalResultsCount = totalResultsCount;
	}

	public ArrayList<PayableListItem> getPayableListItems() {
		return mPayableListItems;
	}

	public void setPayableListItems(
			ArrayList<PayableListItem> payableListItems) {
		this.mPayableListItems = payableListItems;
	}
}
