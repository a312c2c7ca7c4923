/*
 * Renders each vendor search result as a list row showing its code, its company and its address
 * joined into one line, with a letter header above the first row of each letter group. The adapter
 * reads the same ArrayList that VendorListFragment fills, so after the fragment refills that list,
 * notifyDataSetChanged redraws the rows. The fragment's current sort method decides whether
 * headers come from the code or from the company. When Common.isXLargeScreen is true, each row
 * also shows the item's selected flag, which the fragment sets when a row is clicked.
 */
package com.evremex.payscan.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.VendorList;
import com.evremex.payscan.util.Common;

import java.util.ArrayList;

/** List Adapter for Vendor Search results. **/
public class VendorListAdapter extends ArrayAdapter<VendorList.VendorListItem>
{
	/**
	 * Owning fragment; configureHeader asks it for the sort method on every row.
	 */
	private final VendorListFragment mFragment;
	
	/** List of Vendors. **/
	private final ArrayList<VendorList.VendorListItem> mVendorList;
	
	public VendorListAdapter(VendorListFragment fragment,
			int resource,
			ArrayList<VendorList.VendorListItem> vendorList)
	{
		super(fragment.getActivity(), resource, vendorList);
		
		mFragment = fragment;
		// Holds the list reference passed in rather than a copy, so the counts and rows always
		// match the fragment's current contents.
		mVendorList = vendorList;
	}
	
	@Override
	public int getCount()
	{
		// A null list yields zero rows instead of throwing.
		return (mVendorList != null) ? mVendorList.size() : 0;
	}
	
	@Override
	public VendorList.VendorListItem getItem(int position)
	{
		// Get the item at the specified position, safely.
		return ((mVendorList != null) && (position < mVendorList.size())) ? mVendorList.get(position) : null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Inflate the custom view.
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// ListView recycles rows, so every label and the header visibility are set again below;
		// anything left unset would keep a previous vendor's values.
		View view = convertView;
		if (view == null)
			view = vi.inflate(R.layout.list_item_vendor, parent, false);
		
		// Populate its fields.
		VendorList.VendorListItem listItem = mVendorList.get(position);
		// A null item leaves the inflated or recycled view unchanged.
		if (listItem == null)
			return view;
				
		TextView lblCode = (TextView) view.findViewById(R.id.lbl_vendor_list_item_code);
		lblCode.setText(listItem.getCode());
		
		TextView lblAddress = (TextView) view.findViewById(R.id.lbl_vendor_list_item_address);
		lblAddress.setText(buildAddressString(listItem));
		
		TextView lblCompany = (TextView) view.findViewById(R.id.lbl_vendor_list_item_company);
		lblCompany.setText(listItem.getCompany());
		
		// Selection highlighting is used only when Common.isXLargeScreen is true. There the
		// selected row gets black company text over the selector background, and the other rows
		// get white text; otherwise the plain clickable background is used.
		if (Common.isXLargeScreen(getContext()))
		{
			// Set the background indicator for the item.
			view.findViewById(R.id.btn_vendor_list_item).setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.list_item_background_selector));
			view.findViewById(R.id.btn_vendor_list_item).setSelected(listItem.isSelected());
			((TextView) view.findViewById(R.id.lbl_vendor_list_item_company)).setTextColor(getContext().getResources().getColor(listItem.isSelected() ? android.R.color.black : android.R.color.white));
		}
		else
			view.findViewById(R.id.btn_vendor_list_item).setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.cell_clickable));
		
		// The header depends on the previous item in the list, so it is worked out from position
		// and not from this item alone.
		configureHeader(listItem, view, position);
		
		return view;
	}
	
	/** Show, hide, and compose the alphabet header text. **/
	private void configureHeader(VendorList.VendorListItem listItem, View view, int position)
	{
		TextView hdr = (TextView) view.findViewById(R.id.header_vendor_list_item);
		
		// Usually a record will cause the header to show.
		boolean showHeader = true;
		// Row 0 has no predecessor, so it shows a header unless its company is empty under company
		// sorting.
		VendorList.VendorListItem listItemPrevious = (position != 0) ? mVendorList.get(position - 1) : null;
		
		// Under a sort method that is neither CODE nor COMPANY, showHeader stays true with this
		// empty text, so a blank header is shown.
		String text = "";
		if (mFragment.getSortingMethod() == Common.SortBy.CODE)
		{
			// The code's first character is read with no length check, so a code must be non-empty
			// here. Example: codes "ab1" then "AC2" give headers "a" then none, because "a" and
			// "A" compare equal ignoring case; the shown text keeps the first row's case.
			text = Character.toString(listItem.getCode().charAt(0));
			
			// But if the previous record has the same header, don't bother.
			if ((listItemPrevious != null) && Character.toString(listItemPrevious.getCode().charAt(0))
                    .compareToIgnoreCase(Character.toString(listItem.getCode()
                            .charAt(0))) == 0)
				showHeader = false;
		}
		else if (mFragment.getSortingMethod() == Common.SortBy.COMPANY)
		{
			// An empty company hides this row's header. If the previous company is empty, this
			// row's header is shown.
			if (listItem.getCompany().length() > 0)
			{
				text = Character.toString(listItem.getCompany().charAt(0));
				
				// But if the previous record has the same header, don't bother.
				if ((listItemPrevious != null) && (listItemPrevious.getCompany().length() > 0)
						&& Character.toString(listItemPrevious.getCompany().charAt(0)).compareToIgnoreCase(
                                Character.toString(listItem.getCompany().charAt(0))) == 0)
					showHeader = false;
			}
			else
				showHeader = false;
		}
			
		// Display the text and set its visibility.
		hdr.setVisibility(showHeader ? View.VISIBLE : View.GONE);
		// Visibility is always set, so a recycled row that had its header hidden gets it back when
		// needed.
		hdr.setText(text);
	}
	
	/** Aggregates the address into a comma separated address string. **/
	private String buildAddressString(VendorList.VendorListItem listItem)
	{
		// Each non-empty part is appended with a ", " separator, except the zip code, which gets a
		// space. Example: "1 Main St", "", "", "Springfield", "IL", "62701" gives "1 Main St,
		// Springfield, IL 62701". Every getter must return non-null.
		StringBuilder sb = new StringBuilder();
	
		if (listItem.getAddress1().length() > 0)
			sb.append(listItem.getAddress1());
		
		if (listItem.getAddress2().length() > 0)
			sb.append((sb.length() > 0) ? ", " : "").append(listItem.getAddress2());
		
		if (listItem.getAddress3().length() > 0)
			sb.append((sb.length() > 0) ? ", " : "").append(listItem.getAddress3());
		
		if (listItem.getCity().length() > 0)
			sb.append((sb.length() > 0) ? ", " : "").append(listItem.getCity());
		
		if (listItem.getState().length() > 0)
			sb.append((sb.length() > 0) ? ", " : "").append(listItem.getState());
		
		if (listItem.getZipCode().length() > 0)
			sb.append((sb.length() > 0) ? " " : "").append(listItem.getZipCode());
		
		return sb.toString();
	}
}
