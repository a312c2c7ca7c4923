/*
 * Orders vendor list items case-insensitively by code or by company, ascending or descending as
 * chosen at construction.
 */
package com.evremex.payscan.util;

import com.evremex.payscan.classes.VendorList;

import java.util.Comparator;

public class VendorListItemComparator implements Comparator<VendorList.VendorListItem> {
	private final Common.SortBy mSortBy;
	private final Common.SortOrder mSortOrder;
	
	public VendorListItemComparator(Common.SortBy sortBy, Common.SortOrder sortOrder) {
		mSortBy = sortBy;
		mSortOrder = sortOrder;
	}

	@Override
	public int compare(VendorList.VendorListItem lhs, VendorList.VendorListItem rhs) {
		// Any sort key other than CODE or COMPANY leaves result at 0, so all items compare equal.
		int result = 0;

		if (mSortBy == Common.SortBy.CODE) {
			if (mSortOrder == Common.SortOrder.ASCENDING) {
				result = lhs.getCode().compareToIgnoreCase(rhs.getCode());
			}
			else {
				// Descending swaps the operands; for example "abc" against "ABD" gives a negative
				// result ascending and a positive one descending.
				result = rhs.getCode().compareToIgnoreCase(lhs.getCode());
			}
		}
		else if (mSortBy == Common.SortBy.COMPANY) {
			if (mSortOrder == Common.SortOrder.ASCENDING) {
				result = lhs.getCompany().compareToIgnoreCase(rhs.getCompany());
			}
			else {
				result = rhs.getCompany().compareToIgnoreCase(lhs.getCompany());
			}
		}
		
		return result;
	}
}
