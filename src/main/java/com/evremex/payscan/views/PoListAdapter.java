/*
 * Binds purchase-order items to list rows. Each row gets a status icon and background for its
 * update or check state, text colors, a formatted amount, and a group header that appears only
 * when the sort key differs from the previous row's. Rows are drawn from mCurrentList, the same
 * list given to the ArrayAdapter superclass. mOriginalList is a separate snapshot handed to
 * PoListItemFilter by getCustomFilter. The owning PoListFragment supplies the list type, sort
 * order and batch-approval permission, and receives check clicks.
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
import com.evremex.payscan.classes.PoListItem;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.CustomArrayAdapter;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PoListItemFilter;

import java.util.ArrayList;

public class PoListAdapter extends ArrayAdapter<PoListItem> implements CustomArrayAdapter {

    // footer view handed to the filter
    private final View mFooter;

    // original list of items
    private ArrayList<PoListItem> mOriginalList;
    /**
     * Replaces the snapshot by reference without copying. Only filters built by later
     * getCustomFilter calls see the new list.
     */
    public void setOriginalList(ArrayList<PoListItem> list) {
        mOriginalList = list;
    }

    // current list of items
    private final ArrayList<PoListItem> mCurrentList;

    /**
     * Owning fragment, queried on every bind for list type, sort key and batch approval, and
     * called back when a row's check icon is clicked.
     */
    private final PoListFragment mFragment;

    public PoListAdapter(PoListFragment context, int textViewResourceId, ArrayList<PoListItem> items, View footer) {
        super(context.getActivity(), textViewResourceId, items);
        mFragment = context;
        mCurrentList = items;
        mFooter = footer;
        // Copied element by element, so adding or removing entries in mCurrentList leaves this
        // list's membership unchanged. The item objects are shared, so per-item flags such as
        // checked are seen through both lists.
        mOriginalList = new ArrayList<PoListItem>();
        for (PoListItem item : items) {
            mOriginalList.add(item);
        }
    }

    @Override
    public int getCount() {
        // A null current list counts as empty rather than throwing.
        return mCurrentList != null ? mCurrentList.size() : 0;
    }

    @Override
    public PoListItem getItem(int index) {
        // Out-of-range or negative indexes yield null instead of throwing; for example, index 3 on
        // a three-item list returns null.
        PoListItem item = null;
        if (index >= 0 && mCurrentList != null && index < mCurrentList.size()) {
            item = mCurrentList.get(index);
        }
        return item;
    }

    @Override
    public Filter getCustomFilter() {
        // Builds a fresh filter on each call, over whatever list mOriginalList refers to at that
        // moment.
        return new PoListItemFilter(mFragment, this, mOriginalList, mFooter);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Recycled rows are reused as they are, so every branch below must reset each view
        // property it changes.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_po, parent, false);
        }

        // Reads the list directly rather than through getItem, so the bounds check there does not
        // apply. A null entry leaves the recycled row showing its previous contents.
        PoListItem item = mCurrentList.get(position);
        View poListItem = convertView.findViewById(R.id.btn_po_list_item);
        if (item != null) {

            // The icon strip is shown only in the approval-only list. showItemStatusIcon may still
            // hide it when batch approval is not allowed.
            poListItem.findViewById(R.id.root_po_list_item_status_icons).setVisibility(mFragment.getListType() == Common.ListType.APPROVAL_ONLY ? View.VISIBLE : View.GONE);

            configureHeader(item, convertView, position);

            final int poId = item.getPoId();

            // The position and id are captured at bind time, but the checked state is re-read at
            // click time, so a click toggles against the item's current state rather than the
            // state it was drawn with.
            View.OnClickListener checkListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getItem(position).isChecked()) {
                        mFragment.removeIdFromBatchSelection(poId, position);
                    } else {
                        mFragment.addIdToBatchSelection(poId, position);
                    }
                }
            };

            poListItem.findViewById(R.id.po_list_item_check_on).setOnClickListener(checkListener);

            // Both check icons share one listener, so clicking either one toggles the selection.
            poListItem.findViewById(R.id.po_list_item_check_off).setOnClickListener(checkListener);

            // The selected highlight applies only on extra-large screens; on smaller screens the
            // row is never marked selected.
            poListItem.setSelected(item.isSelected() && Common.isXLargeScreen(getContext()));

            // Update states take precedence over the check state. A checked item whose update
            // failed shows the failed icon and background. Each branch clears or sets the drawable
            // so that a recycled row does not keep the selector from another state.
            if (item.getListItemState() == Common.ListItemState.UPDATE_SUCCESS) {
                poListItem.setBackgroundDrawable(null);
                poListItem.setBackgroundColor(getContext().getResources().getColor(R.color.list_item_background_succeed));
                showItemStatusIcon(poListItem, R.id.po_list_item_succeed);

            } else if (item.getListItemState() == Common.ListItemState.UPDATE_IN_PROGRESS) {
                poListItem.setBackgroundDrawable(null);
                poListItem.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                showItemStatusIcon(poListItem, R.id.po_list_item_in_progress);

            } else if (item.getListItemState() == Common.ListItemState.UPDATE_FAIL) {
                poListItem.setBackgroundDrawable(null);
                poListItem.setBackgroundColor(getContext().getResources().getColor(R.color.list_item_background_failed));
                showItemStatusIcon(poListItem, R.id.po_list_item_failed);

            } else if (item.isChecked()) {
                poListItem.setBackgroundDrawable(null);
                poListItem.setBackgroundColor(getContext().getResources().getColor(R.color.list_item_background_checked));
                showItemStatusIcon(poListItem, R.id.po_list_item_check_on);

            } else {
                // The selector drawable set on the next line replaces this transparent color as
                // the background.
                poListItem.setBackgroundColor(Color.TRANSPARENT);
                poListItem.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.list_item_background_selector));
                showItemStatusIcon(poListItem, R.id.po_list_item_check_off);
            }

            ((TextView)poListItem.findViewById(R.id.lbl_po_list_item_id)).setText(Integer.toString(item.getPoId()));
            ((TextView)poListItem.findViewById(R.id.lbl_po_list_item_vendor_name)).setText(item.getVendorName());
            ((TextView)poListItem.findViewById(R.id.lbl_po_list_item_expense_type)).setText(item.getPOExpenseType());

            int idTextColor;
            int vendorTextColor;
            int expenseTextColor;
            int amountTextColor;

            // On extra-large screens, colors follow the selected state, with the amount matching
            // the vendor color. On other screens they follow the checked state, with the amount
            // always black.
            if (Common.isXLargeScreen(getContext())) {
                idTextColor = R.color.blue_light;
                if (item.isSelected()) {
                    vendorTextColor = android.R.color.black;
                    expenseTextColor = R.color.gray_dark;
                } else {
                    vendorTextColor = android.R.color.white;
                    expenseTextColor = R.color.gray;
                }
                amountTextColor = vendorTextColor;
            } else {
                if (item.isChecked()) {
                    idTextColor = R.color.gray_dark;
                    vendorTextColor = android.R.color.black;
                    expenseTextColor = R.color.gray_dark;
                } else {
                    idTextColor = R.color.blue_light;
                    vendorTextColor = android.R.color.black;
                    expenseTextColor = R.color.gray;
                }
                amountTextColor = android.R.color.black;
            }

            ((TextView)poListItem.findViewById(R.id.lbl_po_list_item_id)).setTextColor(getContext().getResources().getColor(idTextColor));
            ((TextView)poListItem.findViewById(R.id.lbl_po_list_item_vendor_name)).setTextColor(getContext().getResources().getColor(vendorTextColor));
            ((TextView)poListItem.findViewById(R.id.lbl_po_list_item_expense_type)).setTextColor(getContext().getResources().getColor(expenseTextColor));

            TextView amount = (TextView)poListItem.findViewById(R.id.lbl_po_list_item_amount);
            // The formatter is chosen per item from its transaction currency, so rows in different
            // currencies format differently.
            amount.setText(Formatter.getCurrencyFormatter(item.getTranCurrency()).format(item.getTotalAmount()));
            // An over-budget amount is drawn in red whatever color was chosen above.
            amount.setTextColor(getContext().getResources().getColor(item.isOverbudget() ? R.color.red : amountTextColor));
        }

        return convertView;
    }

    /**
     * Makes exactly one of the five status icons visible, the one whose id matches. If the
     * fragment cannot batch approve, the whole icon strip is hidden and the individual icons are
     * left untouched.
     */
    private void showItemStatusIcon(View poListItem, int id) {
        View root = poListItem.findViewById(R.id.root_po_list_item_status_icons);
        View checkOn = root.findViewById(R.id.po_list_item_check_on);
        View checkOff = root.findViewById(R.id.po_list_item_check_off);
        View inProgress = root.findViewById(R.id.po_list_item_in_progress);
        View succeed = root.findViewById(R.id.po_list_item_succeed);
        View failed = root.findViewById(R.id.po_list_item_failed);

        if (!mFragment.canBatchApprove()) {
            root.setVisibility(View.GONE);
        } else {
            checkOn.setVisibility(id == R.id.po_list_item_check_on ? View.VISIBLE : View.GONE);
            checkOff.setVisibility(id == R.id.po_list_item_check_off ? View.VISIBLE : View.GONE);
            inProgress.setVisibility(id == R.id.po_list_item_in_progress ? View.VISIBLE : View.GONE);
            succeed.setVisibility(id == R.id.po_list_item_succeed ? View.VISIBLE : View.GONE);
            failed.setVisibility(id == R.id.po_list_item_failed ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the header only on the first row of each run of equal sort keys. For example, sorted
     * by vendor with rows A, A, B, headers appear on rows 0 and 2. This relies on the list already
     * being ordered by the fragment's sort key.
     */
    private void configureHeader(PoListItem item, View convertView, int position) {

        PoListItem prevItem = position != 0 ? mCurrentList.get(position - 1) : null;
        String header = "";
        boolean showHeader = true;

        switch (mFragment.getSortBy()) {
            case DATE:
            case ORDER_DATE:
            case INVOICE_DATE:
                // All three date sorts group by the order date, so invoice-date sorting still
                // produces order-date headers.
                header = Formatter.fromCalendarToString(item.getPoOrderDate(), 1);
                // Order dates are compared with compareTo rather than by their formatted text.
                if (prevItem != null && prevItem.getPoOrderDate().compareTo(item.getPoOrderDate()) == 0) {
                    showHeader = false;
                }
                break;
            case EXPENSE_TYPE:
                header = item.getPOExpenseType();
                if (prevItem != null && prevItem.getPOExpenseType().equals(item.getPOExpenseType())) {
                    showHeader = false;
                }
                break;
            case VENDOR:
                header = item.getVendorName();
                if (prevItem != null && prevItem.getVendorName().equals(item.getVendorName())) {
                    showHeader = false;
                }
                break;
            case PROPERTY:
                header = item.getPropertyName();
                if (prevItem != null && prevItem.getPropertyName().equals(item.getPropertyName())) {
                    showHeader = false;
                }
                break;
            default:
                // Unlisted sort keys show no header at all.
                showHeader = false;
                break;
        }

        TextView headerView = (TextView)convertView.findViewById(R.id.header_po_list_item);
        headerView.setVisibility(showHeader ? View.VISIBLE : View.GONE);
        // The text is set even when the header is hidden, so a recycled row never keeps an old
        // label.
        headerView.setText(header);
    }
}
