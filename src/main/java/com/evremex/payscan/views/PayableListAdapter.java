/*
 * Renders payable items as list rows for a PayableListFragment, with status icons, colors, texts
 * and an optional group header on each row. The adapter reads rows from mCurrentList, the list
 * handed to the superclass. A separate copy, taken at construction or replaced through
 * setOriginalList, is the source for the custom filter. Each row asks the fragment for list type,
 * sort order and batch-approval permission, and clicks on a row's check icons update the
 * fragment's batch selection. Headers compare each item with the row above it, so they follow the
 * current order of mCurrentList.
 */
package com.evremex.payscan.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.PayableListItem;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.CustomArrayAdapter;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PayableListItemFilter;

import java.util.ArrayList;

public class PayableListAdapter extends ArrayAdapter<PayableListItem> implements CustomArrayAdapter {

	private final PayableListFragment mFragment;	
	/**
	 * Same reference the constructor receives and passes to super, so getCount, getItem and
	 * getView always reflect whatever that list currently holds.
	 */
	private final ArrayList<PayableListItem> mCurrentList;
	/**
	 * Kept apart from mCurrentList so the filter can rebuild the shown rows from the full set
	 * after earlier filtering has narrowed them.
	 */
	private ArrayList<PayableListItem> mOriginalList;
	private final View mFooter;
	public void setOriginalList(ArrayList<PayableListItem> originalList) { mOriginalList = originalList; }

	public PayableListAdapter(PayableListFragment fragment, int textViewResourceId, ArrayList<PayableListItem> objects, View footer) {
		super(fragment.getActivity(), textViewResourceId, objects);
		mFragment = fragment;	
		mCurrentList = objects;		
		mFooter = footer;
		
		// copy original list to a separate list
		mOriginalList = new ArrayList<PayableListItem>();
		// Shallow copy: the list is new, but the items are the same objects, so item state changes
		// show in both lists.
		for(PayableListItem p : objects) {
			mOriginalList.add(p);
		}
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty rather than throwing.
		if(mCurrentList != null) {
			return mCurrentList.size();
		}
		else {
			return 0;
		}
	}

	@Override
	public PayableListItem getItem(int position) {
		// Out-of-range positions return null instead of throwing; with five items, position 5 or
		// -1 both give null.
		if(position >= 0 && mCurrentList != null && position < mCurrentList.size()) {
			return mCurrentList.get(position);
		}
		else {
			return null;
		}
	}
	
	@Override
	public Filter getCustomFilter() {
		// A new filter is built on every call from the current mOriginalList, so only filters
		// obtained after setOriginalList see the replacement list.
		return new PayableListItemFilter(mFragment, this, mOriginalList, mFooter);
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// inflate layout if not reusing a view
		if(view == null) {
			// Passing false inflates with the parent's layout params without attaching, since the
			// list view adds the row itself.
			view = inflater.inflate(R.layout.list_item_payable, viewGroup, false);
		}
		
		// set the layout values
		final PayableListItem item = mCurrentList.get(position);
		View row = view.findViewById(R.id.btn_payable_list_item);		
		if (item != null) {
			View checks = row.findViewById(R.id.root_payable_list_item_status_icons);
			// This visibility can be overridden below, because showItemStatusIcon hides the whole
			// icon group when the fragment cannot batch approve.
			checks.setVisibility(mFragment.getListType() == Common.ListType.APPROVAL_ONLY ? View.VISIBLE : View.GONE);
			
			// configure items to show a header if applicable
			configureHeader(item, view, position);	
			
			// set click listeners for the check icons
			final int payableId = item.getPayableId();
			// The checked state is read through getItem at click time, so a toggle acts on the
			// state the item has then; payableId is fixed when the row is bound.
			View.OnClickListener checkClickListener = new View.OnClickListener() {				
				@Override
				public void onClick(View v) {					
					if(getItem(position).isChecked()) {
						mFragment.removeIdFromBatchSelection(payableId, position);																
					}
					else {
						mFragment.addIdToBatchSelection(payableId, position);																
					}
				}
			};
			row.findViewById(R.id.payable_list_item_check_on).setOnClickListener(checkClickListener);
			row.findViewById(R.id.payable_list_item_check_off).setOnClickListener(checkClickListener);
			
			// set icon image and background color
			row.setSelected(item.isSelected() && Common.isXLargeScreen(getContext()));
			// The update states take precedence over the checked flag, so a checked item in
			// UPDATE_FAIL shows the failed color and icon, not the check.
			if(item.getListItemState() == Common.ListItemState.UPDATE_SUCCESS) {
				row.setBackgroundDrawable(null);
				row.setBackgroundColor(getContext().getResources().getColor(R.color.list_item_background_succeed));
				showItemStatusIcon(row, R.id.payable_list_item_succeed);
			}
			else if(item.getListItemState() == Common.ListItemState.UPDATE_IN_PROGRESS) {
				row.setBackgroundDrawable(null);
				row.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
				showItemStatusIcon(row, R.id.payable_list_item_in_progress);
			}
			else if(item.getListItemState() == Common.ListItemState.UPDATE_FAIL) {
				row.setBackgroundDrawable(null);
				row.setBackgroundColor(getContext().getResources().getColor(R.color.list_item_background_failed));
				showItemStatusIcon(row, R.id.payable_list_item_failed);
			}
			else if(item.isChecked()) {
				row.setBackgroundDrawable(null);
				row.setBackgroundColor(getContext().getResources().getColor(R.color.list_item_background_checked));
				showItemStatusIcon(row, R.id.payable_list_item_check_on);
			}
			else {
				row.setBackgroundColor(0);
				row.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.list_item_background_selector));
				showItemStatusIcon(row, R.id.payable_list_item_check_off);
			}
			
			// set texts
			((TextView)row.findViewById(R.id.lbl_payable_list_item_id)).setText(Integer.toString(payableId));
			((TextView)row.findViewById(R.id.lbl_payable_list_item_payee_name)).setText(item.getPayeeName());
			((TextView)row.findViewById(R.id.lbl_payable_list_item_invoice_number)).setText(item.getInvoiceNumber());
			
			// set text colors
			int amountColor = android.R.color.black;
			// Defaults apply to a tablet row that is not selected: black amount is changed to
			// white, name white, id light blue, subtitle gray.
			int subTitleColor = R.color.gray;
			int idColor = R.color.blue_light;
			int nameColor = android.R.color.white;
			// Tablets key the colors on selection, phones on the checked flag; on a phone every
			// row gets a black name, and checked rows also darken id and subtitle.
			if (Common.isXLargeScreen(getContext())) {
				// tablets
				if(item.isSelected()) {
					nameColor = android.R.color.black;
					subTitleColor = R.color.gray_dark;
				}
				else {
					amountColor = android.R.color.white;
				}
			}
			else {
				// phones
				if(item.isChecked()) {
					nameColor = android.R.color.black;
					subTitleColor = R.color.gray_dark;
					idColor = R.color.gray_dark;
				}
				else {
					nameColor = android.R.color.black;
				}
			}			
			((TextView)row.findViewById(R.id.lbl_payable_list_item_id)).setTextColor(getContext().getResources().getColor(idColor));
			((TextView)row.findViewById(R.id.lbl_payable_list_item_payee_name)).setTextColor(getContext().getResources().getColor(nameColor));
			((TextView)row.findViewById(R.id.lbl_payable_list_item_invoice_number)).setTextColor(getContext().getResources().getColor(subTitleColor));
			TextView amountTextView = ((TextView)row.findViewById(R.id.lbl_payable_list_item_amount));
			amountTextView.setText(Formatter.getCurrencyFormatter(item.getTranCurrency())
					.format(item.getTotalAmount()));
			// Over-budget items always show the amount in red, whatever color the branches above
			// picked.
			amountTextView.setTextColor(getContext().getResources().getColor(item.isOverbudget() ? R.color.red : amountColor));
		}

        return view;
	}
	
	/**
	 * Shows only the icon whose id matches statusIconId and hides the other four; when batch
	 * approval is not allowed, it hides the whole group and returns without touching the
	 * individual icons.
	 */
	private void showItemStatusIcon(View root, int statusIconId) {
		View checks = root.findViewById(R.id.root_payable_list_item_status_icons);
		View checkOn = checks.findViewById(R.id.payable_list_item_check_on);
		View checkOff = checks.findViewById(R.id.payable_list_item_check_off);
		View inProgress = checks.findViewById(R.id.payable_list_item_in_progress);
		View succeed = checks.findViewById(R.id.payable_list_item_succeed);
		View failed = checks.findViewById(R.id.payable_list_item_failed);
		
		if(!mFragment.canBatchApprove()) {
			checks.setVisibility(View.GONE);
			return;
		}
		
		checkOn.setVisibility(statusIconId == R.id.payable_list_item_check_on ? View.VISIBLE : View.GONE);
		checkOff.setVisibility(statusIconId == R.id.payable_list_item_check_off ? View.VISIBLE : View.GONE);
		inProgress.setVisibility(statusIconId == R.id.payable_list_item_in_progress ? View.VISIBLE : View.GONE);
		succeed.setVisibility(statusIconId == R.id.payable_list_item_succeed ? View.VISIBLE : View.GONE);
		failed.setVisibility(statusIconId == R.id.payable_list_item_failed ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Shows a header above an item that starts a new group under the fragment's current sort; the
	 * first row always gets one, and sorts without a case get an empty, hidden header.
	 */
	private void configureHeader(PayableListItem item, View view, int position) {
		PayableListItem previousItem = position != 0 ? mCurrentList.get(position - 1) : null;
		boolean showHeader = false;
		String headerText = "";
		
		// show a header when this item starts a new group for the current sort order
		switch(mFragment.getSortBy()) {
		case DATE:
		case INVOICE_DATE:
		case ORDER_DATE:
			headerText = Formatter.fromCalendarToString(item.getInvoiceDate(), 1);
			
			// Groups by invoice date equality for all three date sorts, even order date, and
			// labels the group with that date formatted in mode 1.
			showHeader = (previousItem == null || !previousItem.getInvoiceDate().equals(item.getInvoiceDate()));
			break;
		case EXPENSE_TYPE:
			headerText = item.getExpenseType();
			
			showHeader = (previousItem == null || !previousItem.getExpenseType().equals(item.getExpenseType()));
			break;
		case INVOICE_NUMBER:
			// Groups by first character: "A12" after "B7" shows header "A", "A12" after "A3" shows
			// none, an empty number after an empty one shows none, and "A1" after an empty one
			// shows "A".
			headerText = item.getInvoiceNumber().length() > 0 ? item.getInvoiceNumber().substring(0, 1) : "";
			
			// After an empty previous invoice number, a header shows when this one is not empty.
			showHeader = (previousItem == null || (previousItem.getInvoiceNumber().length() > 0 
					? !previousItem.getInvoiceNumber().substring(0, 1).equals(headerText) : headerText.length() > 0));
			break;
		case VENDOR:
			headerText = item.getPayeeName();
			
			showHeader = (previousItem == null ||!previousItem.getPayeeName().equals(item.getPayeeName()));
			break;
		case PROPERTY:
			headerText = item.getPropertyName();
			
			showHeader = (previousItem == null || !previousItem.getPropertyName().equals(item.getPropertyName()));
			break;
		// Other sort values leave showHeader false, so the header is hidden and its text set to
		// empty.
		default:
			break;
		}
		
		((TextView)view.findViewById(R.id.header_payable_list_item)).setVisibility(showHeader ? View.VISIBLE : View.GONE);
		((TextView)view.findViewById(R.id.header_payable_list_item)).setText(headerText);
	}
}
