/*
 * Backs the invoice list with one row per item drawn from a live list, and keeps a separate
 * snapshot from which a new filter rebuilds that live list. getView lays out each row and calls
 * configureHeader to show a group header only where the sort field changes from the previous row,
 * and showItemStatusIcon to show exactly one status or check icon. Tapping a check icon asks the
 * owning fragment to add or remove the item's id in its batch selection. Row colours depend on
 * update state, checked and selected flags and whether the screen is extra large.
 */
package com.evremex.payscan.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.IrListItem;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.CustomArrayAdapter;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.IrListItemFilter;

import java.util.ArrayList;

/**
 * Adapter class to display ListView with Payables Approver items.
 */
public class IrListAdapter extends ArrayAdapter<IrListItem> implements CustomArrayAdapter {
    /**
     * Supplies the list type, sort field, batch-approval permission and batch selection calls used
     * while drawing rows.
     */
    private final IrListFragment mFragment;
    /**
     * Same list object handed to the superclass; getCount, getItem, getView and configureHeader
     * all read it directly, so changing its contents changes what is shown.
     */
    private final ArrayList<IrListItem> mCurrentList;
    private final View mFooter;

    /**
     * Snapshot the filter works from, so filtering never loses items that the current list has
     * dropped.
     */
    private ArrayList<IrListItem> mOriginalList;

    /**
     * Replaces the snapshot that filters built after this call will use; filters already made keep
     * the list they were given.
     */
    public void setOriginalList(ArrayList<IrListItem> list) {
        mOriginalList = list;
    }

    /**
     * Constructor
     * @param fragment Fragment for the ListView
     * @param layoutResourceId ID of the layout for each list item
     * @param currentList List of items filtered
     * @param footer ListView footer
     */
    public IrListAdapter(IrListFragment fragment, int layoutResourceId,
                         ArrayList<IrListItem> currentList, View footer) {
        // The superclass shares currentList rather than copying it, so mCurrentList and the
        // adapter's own storage stay the same list.
        super(fragment.getActivity(), layoutResourceId, currentList);

        mFragment = fragment;
        mCurrentList = currentList;
        mFooter = footer;

        // A new list holding the same item objects: later removals from currentList leave this
        // snapshot whole, but changes to an item show up in both.
        mOriginalList = new ArrayList<IrListItem>();
        for(IrListItem item : currentList) mOriginalList.add(item);
    }
    
    @Override
    public int getCount() {
        // A null list counts as empty rather than throwing.
        return (mCurrentList != null) ? mCurrentList.size() : 0;
    }    	
    
    @Override
    public IrListItem getItem(int position) {
        // Out-of-range or negative positions return null instead of throwing.
        return (position >= 0 && mCurrentList != null && position < mCurrentList.size()) ?
                mCurrentList.get(position) : null;
    }
    
    @Override
    public Filter getCustomFilter() {
        // Builds a fresh filter on each call over the current snapshot, so a snapshot swapped in
        // by setOriginalList applies to the next filter.
        return new IrListItemFilter(mFragment, this, mOriginalList, mFooter);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = null;
        
        // Reuses a recycled row when one is passed in, so every branch below must set each visible
        // property again, or values from the row's earlier item would remain.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.list_item_ir, parent, false);
        }
        else {
            rowView = convertView;
        }
        
        IrListItem iri = mCurrentList.get(position);
        
        View itemButton = rowView.findViewById(R.id.btn_ir_list_item);
        
        if (iri != null) {
            // Status icons are shown only for approval lists; showItemStatusIcon can still hide
            // this container when batch approval is not allowed.
            itemButton.findViewById(R.id.root_ir_list_item_status_icons).setVisibility(
                    (mFragment.getListType() == Common.ListType.APPROVAL_ONLY) ? View.VISIBLE : View.GONE
            );
            
            configureHeader(iri, rowView, position);
            
            // Captured for the click listener, which runs after getView has returned.
            final int irId = iri.getIrId();
            
            View.OnClickListener checkListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Decides at click time from the item's current checked flag, so one listener
                    // toggles in both directions.
                    if (IrListAdapter.this.getItem(position).isChecked()) {
                        mFragment.removeIdFromBatchSelection(irId, position);
                    } else {
                        mFragment.addIdToBatchSelection(irId, position);
                    }
                }
            };
            
            // Both check icons share one listener, and only one of them is visible at a time.
            itemButton.findViewById(R.id.ir_list_item_check_on).setOnClickListener(checkListener);
            itemButton.findViewById(R.id.ir_list_item_check_off).setOnClickListener(checkListener);
            
            // Selection
            itemButton.setSelected(iri.isSelected() && Common.isXLargeScreen(getContext()));
            
            // Update state outranks the checked flag: an item that was updated shows its result
            // colour and icon even if it is still checked.
            if (iri.getListItemState() == Common.ListItemState.UPDATE_SUCCESS) {
                // Clears the selector drawable first so the solid colour set next is not covered
                // by it.
                itemButton.setBackgroundDrawable(null);
                itemButton.setBackgroundColor(
                        getContext().getResources().getColor(R.color.list_item_background_succeed));
                
                showItemStatusIcon(itemButton, R.id.ir_list_item_succeed);
            }
            else if (iri.getListItemState() == Common.ListItemState.UPDATE_IN_PROGRESS) {
                itemButton.setBackgroundDrawable(null);
                itemButton.setBackgroundColor(
                        getContext().getResources().getColor(android.R.color.transparent));
                
                showItemStatusIcon(itemButton, R.id.ir_list_item_in_progress);
            }
            else if (iri.getListItemState() == Common.ListItemState.UPDATE_FAIL) {
                itemButton.setBackgroundDrawable(null);
                itemButton.setBackgroundColor(
                        getContext().getResources().getColor(R.color.list_item_background_failed));
                
                showItemStatusIcon(itemButton, R.id.ir_list_item_failed);
            }
            else if (iri.isChecked()) {
                itemButton.setBackgroundDrawable(null);
                itemButton.setBackgroundColor(
                        getContext().getResources().getColor(R.color.list_item_background_checked));
                
                showItemStatusIcon(itemButton, R.id.ir_list_item_check_on);
            }
            else {
                // Restores the pressed-state selector that the branches above remove, since a
                // recycled row may still carry a solid colour.
                itemButton.setBackgroundColor(Color.TRANSPARENT);
                itemButton.setBackgroundDrawable(
                        getContext().getResources().getDrawable(R.drawable.list_item_background_selector));
                
                showItemStatusIcon(itemButton, R.id.ir_list_item_check_off);
            }
            
            ((TextView) itemButton.findViewById(R.id.lbl_ir_list_item_id)).setText(
                    Integer.toString(iri.getIrId()));
            ((TextView) itemButton.findViewById(R.id.lbl_ir_list_item_vendor_name)).setText(
                    iri.getVendorName());
            ((TextView) itemButton.findViewById(R.id.lbl_ir_list_item_invoice_number)).setText(
                    iri.getInvoiceNumber());
            
            // Default colours, adjusted below; for example, an extra-large screen with an
            // unselected row gives a white vendor name and white amount, while a checked row on a
            // smaller screen turns the id, vendor and invoice colours to dark gray, black and dark
            // gray.
            int idTextColor = R.color.blue_light;
            int grayTextColor = R.color.gray;
            int mainTextColor = android.R.color.white;
            int amountTextColor = android.R.color.black;
            
            // On extra-large screens the selected flag drives colour; on smaller screens the
            // checked flag does, and the vendor name is black in both of its cases.
            if (Common.isXLargeScreen(getContext())) {
                if(iri.isSelected()) {
                    mainTextColor = android.R.color.black;
                    grayTextColor = R.color.gray_dark;
                }
                else {
                    amountTextColor = android.R.color.white;
                }
            }
            else {
                if (iri.isChecked()) {
                    mainTextColor = android.R.color.black;
                    grayTextColor = R.color.gray_dark;
                    idTextColor = R.color.gray_dark;
                }
                else {
                    mainTextColor = android.R.color.black;
                }
            }
            
            ((TextView) itemButton.findViewById(R.id.lbl_ir_list_item_id)).setTextColor(
                    getContext().getResources().getColor(idTextColor));
            ((TextView) itemButton.findViewById(R.id.lbl_ir_list_item_vendor_name)).setTextColor(
                    getContext().getResources().getColor(mainTextColor));
            ((TextView) itemButton.findViewById(R.id.lbl_ir_list_item_invoice_number)).setTextColor(
                    getContext().getResources().getColor(grayTextColor));
            
            TextView amountLabel = (TextView) itemButton.findViewById(R.id.lbl_ir_list_item_amount);
            amountLabel.setText(Formatter.getCurrencyFormatter(iri.getTranCurrency()).
                    format(iri.getTotalAmount()));             
            // An over-budget amount is red whatever colour was picked above.
            amountLabel.setTextColor(getContext().getResources().getColor(
                    iri.isOverbudget() ? R.color.red : amountTextColor));
        }
        
        return rowView;
    }
    
    /** 
     * Displays Payables Approver item status icon on the list
     * @param itemView View pointing the context list item view
     * @param statusId ID of the View representing the icon to display
     */
    private void showItemStatusIcon(View itemView, int statusId) {
        // When batch approval is allowed, exactly one of the five icons is made visible and the
        // rest gone; otherwise the whole container is hidden. The container is never made visible
        // here, so its shown state comes from getView.
        View statusParent = itemView.findViewById(R.id.root_ir_list_item_status_icons); 
        
        View check_on = statusParent.findViewById(R.id.ir_list_item_check_on);
        View check_off = statusParent.findViewById(R.id.ir_list_item_check_off);
        View inProgress = statusParent.findViewById(R.id.ir_list_item_in_progress);
        View succeed = statusParent.findViewById(R.id.ir_list_item_succeed);
        View failed = statusParent.findViewById(R.id.ir_list_item_failed);
        
        if (!mFragment.canBatchApprove()) {
            statusParent.setVisibility(View.GONE);
        }
        else {
            check_on.setVisibility((statusId == R.id.ir_list_item_check_on) ? View.VISIBLE: View.GONE);
            check_off.setVisibility((statusId == R.id.ir_list_item_check_off) ? View.VISIBLE: View.GONE);
            inProgress.setVisibility((statusId == R.id.ir_list_item_in_progress) ? View.VISIBLE: View.GONE);
            succeed.setVisibility((statusId == R.id.ir_list_item_succeed) ? View.VISIBLE: View.GONE);
            failed.setVisibility((statusId == R.id.ir_list_item_failed) ? View.VISIBLE: View.GONE);
        }
    }
    
    /**
     * Hides the header view if the previous item has the same field as specified by sortBy
     * @param item Payables Approver item to display
     * @param rowView View which contains a header view
     * @param currentPosition Position of the item being displayed
     * 
     * @note Header appears as grey text at top of each item to display grouped information
     */
    private void configureHeader(IrListItem item, View rowView, int currentPosition) {
        // Shows the header only on the first row of each group, by comparing this row's sort field
        // with the row just above it in the current list; the first row always gets one. A sort
        // value not handled in the switch leaves the header hidden with empty text.
        boolean showHeader = false;
        String headerText = "";
        
        IrListItem prevItem = (currentPosition != 0) ? mCurrentList.get(currentPosition - 1) : null;
        
        switch (mFragment.getSortBy()) {
            case VENDOR:
                headerText = item.getVendorName();
                showHeader = (prevItem == null || !prevItem.getVendorName().equals(item.getVendorName()));
                break;
            case DATE:
            case ORDER_DATE:
            case INVOICE_DATE:
                headerText = Formatter.fromCalendarToString(item.getInvoiceDate(), 1);
                // Groups by invoice date for all three date sorts.
                showHeader = (prevItem == null || !prevItem.getInvoiceDate().equals(item.getInvoiceDate()));
                break;
            case PROPERTY:
                headerText = item.getPropertyName();
                showHeader = (prevItem == null || !prevItem.getPropertyName().equals(item.getPropertyName()));
                break;
            case EXPENSE_TYPE:
                headerText = item.getExpenseType();
                showHeader = (prevItem == null || !prevItem.getExpenseType().equals(item.getExpenseType()));
                break;
            // Groups by the first character of the invoice number, and an empty number gives an
            // empty header. For example, "A12" followed by "A77" gives header "A" but hides it on
            // the second row; an empty number followed by "B1" shows "B"; two empty numbers in a
            // row hide the header.
            case INVOICE_NUMBER:
                if (item.getInvoiceNumber().length() > 0)
                    headerText = item.getInvoiceNumber().substring(0, 1);
                
                showHeader = (prevItem == null || ((prevItem.getInvoiceNumber().length() > 0) ?
                        !prevItem.getInvoiceNumber().substring(0, 1).equals(headerText) : headerText.length() > 0));
                break;
        }
        
        TextView headerLabel = (TextView) rowView.findViewById(R.id.header_ir_list_item);
        // Set both ways because recycled rows may hold the previous item's header state.
        headerLabel.setVisibility(showHeader ? View.VISIBLE : View.GONE);
        headerLabel.setText(headerText);
    }
}
