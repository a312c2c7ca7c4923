/*
 * Lets the user pick a sort field and a sort order for a search, shown either inside a popup, when
 * a PopupController is supplied, or as a plain fragment. The setters must be called before the
 * fragment is created: onCreate reads the popup controller, and onCreateView reads the theme flag
 * and the search type to decide which field rows appear. onActivityCreated wires click listeners
 * that keep mSortBy and mSortOrder in step with the check marks, and preselects the rows that
 * match the values passed in. Save hands both values to the target fragment if it implements
 * SortFragmentCaller, and then closes the view. Reset replays clicks on the default rows for the
 * search type.
 */
package com.evremex.payscan.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evremex.payscan.R;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;

/**
 * Fragment that displays the sort options.
 */
public class SortByFragment extends Fragment implements BackKeyListener {
    /**
     * Fragment identifier.
     */
    public final static String FRAGMENT_NAME = "sort_by_fragment";

    /**
     * Type of search to preset the sort.
     */
    private Common.SearchType mSearchType = Common.SearchType.PO;

    /**
     * Selected sorting field.
     */
    private Common.SortBy mSortBy = Common.SortBy.CODE;

    /**
     * Sort order, ascending or descending.
     */
    private Common.SortOrder mSortOrder = Common.SortOrder.ASCENDING;

    /**
     * Specify whether to use the light view.
     */
    private boolean mUseLightTheme = false;

    /**
     * Pointer to the popup controller.
     */
    private PopupController mPopupController;

    /**
     * Set the search type.
     *
     * @param type Search type.
     */
    public void setSearchType(Common.SearchType type) {
        // The search type is read when the view is built, to choose which rows are visible, and
        // again each time reset is clicked. Changing it after onCreateView affects only reset, not
        // the visible rows.
        mSearchType = type;
    }

    /**
     * Set the sorting field.
     *
     * @param sortBy    Sorting field.
     */
    public void setSortBy(Common.SortBy sortBy) {
        // This is only the starting selection. The preselect loop in onActivityCreated compares it
        // by identity with each row's tag, and every later row click overwrites it.
        mSortBy = sortBy;
    }

    /**
     * Set the sort order.
     *
     * @param order     Ascending or descending sort order.
     */
    public void setSortOrder(Common.SortOrder order) {
        // This is the starting order. If it is null or neither ASCENDING nor DESCENDING, no order
        // row starts checked, and mSortOrder stays as given until a row is clicked.
        mSortOrder = order;
    }

    /**
     * Set the popup controller for this view.
     *
     * @param popupController   Pointer to the popup controller.
     */
    public void setPopupController(PopupController popupController) {
        // A null controller means the fragment runs without a popup: no options menu, no resize,
        // and closeView skips hidePopup. It must be set before onCreate, because that is where the
        // options menu is decided.
        mPopupController = popupController;
    }

    /**
     * Specify whether to use the light theme.
     *
     * @param useLightTheme Whether to use the light theme.
     */
    public void setUseLightTheme(boolean useLightTheme) {
        // Only read when the view is inflated, so it must be set before onCreateView to take
        // effect.
        mUseLightTheme = useLightTheme;
    }

    /**
     * On create event.
     *
     * @param savedInstanceState    Saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The options menu is requested only when a popup controller is already present, so the
        // close action exists only in popup mode. Setting the controller after this point still
        // enables resize and hidePopup, but adds no menu.
        setHasOptionsMenu(mPopupController != null);
    }

    /**
     * On create view event.
     *
     * @param inflater              Layout inflater.
     * @param container             Parent container.
     * @param savedInstanceState    Saved state.
     * @return  Layout view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        if (mPopupController != null) {
            // Resizes the popup to 500 by 600 dips, converted to pixels for the current activity,
            // before the content is inflated.
            mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(), 500),
                                         Formatter.fromDipToPixel(getActivity(), 600));
        }

        // Both layouts must contain the same row and control ids, because every lookup below goes
        // by id. With a null parent, the root's layout_ attributes are not applied against the
        // container.
        View view = inflater.inflate(mUseLightTheme ? R.layout.search_sort_by_light : R.layout.search_sort_by_dark,
                                     null);

        // Initialize buttons.
        final View sortByCode = view.findViewById(R.id.btn_search_sort_by_code);
        // Each sort row reuses a lookup-row layout holding a header, a code label, a description
        // label and a check view. If an id is missing from the layout, findViewById returns null
        // and the calls that follow throw.
        final View sortByCompany = view.findViewById(R.id.btn_search_sort_by_company);
        final View sortByOrderDate = view.findViewById(R.id.btn_search_sort_by_order_date);
        final View sortByPoNumber = view.findViewById(R.id.btn_search_sort_by_po_number);
        final View sortByVendor = view.findViewById(R.id.btn_search_sort_by_vendor);
        final View sortByExpenseType = view.findViewById(R.id.btn_search_sort_by_expense_type);
        final View sortByTotalAmount = view.findViewById(R.id.btn_search_sort_by_total_amount);
        final View sortByProperty = view.findViewById(R.id.btn_search_sort_by_property);
        final View sortByBatch = view.findViewById(R.id.btn_search_sort_by_batch);
        final View sortByControlNumber = view.findViewById(R.id.btn_search_sort_by_control_number);
        final View sortByInvoiceAmount = view.findViewById(R.id.btn_search_sort_by_invoice_amount);
        final View sortByInvoiceDate = view.findViewById(R.id.btn_search_sort_by_invoice_date);
        final View sortByInvoiceNumber = view.findViewById(R.id.btn_search_sort_by_invoice_number);
        final View sortByDate = view.findViewById(R.id.btn_search_sort_by_date);
        final View sortById = view.findViewById(R.id.btn_search_sort_by_id);
        final View sortByAmount = view.findViewById(R.id.btn_search_sort_by_amount);
        final View sortByDueDate = view.findViewById(R.id.btn_search_sort_by_due_date);
        final View sortByPayee = view.findViewById(R.id.btn_search_sort_by_payee);

        // Hide header and lookup code controls.
        sortByCode.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        // The header and code label of the lookup row are hidden on every row, so only the
        // description text and the check mark remain.
        sortByCompany.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        sortByOrderDate.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        sortByPoNumber.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        sortByVendor.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        sortByExpenseType.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        sortByTotalAmount.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        sortByProperty.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        sortByBatch.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        sortByControlNumber.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        sortByInvoiceAmount.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        sortByInvoiceDate.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        sortByInvoiceNumber.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        sortByDate.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        sortById.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        sortByAmount.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        sortByDueDate.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        sortByPayee.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        sortByCode.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        sortByCompany.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        sortByOrderDate.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        sortByPoNumber.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        sortByVendor.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        sortByExpenseType.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        sortByTotalAmount.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        sortByProperty.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        sortByBatch.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        sortByControlNumber.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        sortByInvoiceAmount.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        sortByInvoiceDate.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        sortByInvoiceNumber.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        sortByDate.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        sortById.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        sortByAmount.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        sortByDueDate.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        sortByPayee.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);

        // Set the tags.
        sortByCode.setTag(Common.SortBy.CODE);
        // Each row is tagged with its SortBy constant. The shared click listener copies the tag
        // into mSortBy, and the preselect loop compares the tag with mSortBy, so a row without a
        // tag can be checked but never changes the field.
        sortByCompany.setTag(Common.SortBy.COMPANY);
        sortByOrderDate.setTag(Common.SortBy.ORDER_DATE);
        sortByPoNumber.setTag(Common.SortBy.PO_NUMBER);
        sortByVendor.setTag(Common.SortBy.VENDOR);
        sortByExpenseType.setTag(Common.SortBy.EXPENSE_TYPE);
        sortByTotalAmount.setTag(Common.SortBy.TOTAL_AMOUNT);
        sortByProperty.setTag(Common.SortBy.PROPERTY);
        sortByBatch.setTag(Common.SortBy.BATCH);
        sortByControlNumber.setTag(Common.SortBy.CONTROL_NUMBER);
        sortByInvoiceAmount.setTag(Common.SortBy.INVOICE_AMOUNT);
        sortByInvoiceDate.setTag(Common.SortBy.INVOICE_DATE);
        sortByInvoiceNumber.setTag(Common.SortBy.INVOICE_NUMBER);
        sortByDate.setTag(Common.SortBy.DATE);
        sortById.setTag(Common.SortBy.ID);
        sortByAmount.setTag(Common.SortBy.AMOUNT);
        sortByDueDate.setTag(Common.SortBy.DUE_DATE);
        sortByPayee.setTag(Common.SortBy.PAYEE);

        // Set the labels.
        ((TextView)sortByCode.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.code));
        ((TextView)sortByCompany.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.company));
        ((TextView)sortByOrderDate.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.order_date));
        ((TextView)sortByPoNumber.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.po_number));
        ((TextView)sortByExpenseType.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.expense_type));
        ((TextView)sortByVendor.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.vendor));
        ((TextView)sortByTotalAmount.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.total_amount));
        ((TextView)sortByProperty.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.property));
        ((TextView)sortByBatch.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.batch));
        ((TextView)sortByControlNumber.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.control_number));
        ((TextView)sortByInvoiceAmount.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.invoice_amount));
        ((TextView)sortByInvoiceDate.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.invoice_date));
        ((TextView)sortByInvoiceNumber.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.invoice_number));
        ((TextView)sortByDate.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.date));
        ((TextView)sortById.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.po_ir_id));
        ((TextView)sortByAmount.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.amount));
        ((TextView)sortByDueDate.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.due_date));
        ((TextView)sortByPayee.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.payee));

        // Set the visibility based on the search type.
        if (mSearchType == Common.SearchType.PO) {
            // Each branch sets all eighteen rows explicitly, so the XML default visibility never
            // leaks through. If mSearchType matches no branch, nothing here runs and the rows keep
            // their layout visibility. For PO, six rows show: order date, PO number, vendor,
            // expense type, total amount and property.
            sortByCode.setVisibility(View.GONE);
            sortByCompany.setVisibility(View.GONE);
            sortByOrderDate.setVisibility(View.VISIBLE);
            sortByPoNumber.setVisibility(View.VISIBLE);
            sortByVendor.setVisibility(View.VISIBLE);
            sortByExpenseType.setVisibility(View.VISIBLE);
            sortByTotalAmount.setVisibility(View.VISIBLE);
            sortByProperty.setVisibility(View.VISIBLE);
            sortByBatch.setVisibility(View.GONE);
            sortByControlNumber.setVisibility(View.GONE);
            sortByInvoiceAmount.setVisibility(View.GONE);
            sortByInvoiceDate.setVisibility(View.GONE);
            sortByInvoiceNumber.setVisibility(View.GONE);
            sortByDate.setVisibility(View.GONE);
            sortById.setVisibility(View.GONE);
            sortByAmount.setVisibility(View.GONE);
            sortByDueDate.setVisibility(View.GONE);
            sortByPayee.setVisibility(View.GONE);
        } else if (mSearchType == Common.SearchType.IR) {
            // For IR, eight rows show: vendor, expense type, property, batch, control number,
            // invoice amount, invoice date and invoice number.
            sortByCode.setVisibility(View.GONE);
            sortByCompany.setVisibility(View.GONE);
            sortByOrderDate.setVisibility(View.GONE);
            sortByPoNumber.setVisibility(View.GONE);
            sortByVendor.setVisibility(View.VISIBLE);
            sortByExpenseType.setVisibility(View.VISIBLE);
            sortByTotalAmount.setVisibility(View.GONE);
            sortByProperty.setVisibility(View.VISIBLE);
            sortByBatch.setVisibility(View.VISIBLE);
            sortByControlNumber.setVisibility(View.VISIBLE);
            sortByInvoiceAmount.setVisibility(View.VISIBLE);
            sortByInvoiceDate.setVisibility(View.VISIBLE);
            sortByInvoiceNumber.setVisibility(View.VISIBLE);
            sortByDate.setVisibility(View.GONE);
            sortById.setVisibility(View.GONE);
            sortByAmount.setVisibility(View.GONE);
            sortByDueDate.setVisibility(View.GONE);
            sortByPayee.setVisibility(View.GONE);
        } else if (mSearchType == Common.SearchType.PAYABLE) {
            // For PAYABLE, five rows show: total amount, property, control number, due date and
            // payee.
            sortByCode.setVisibility(View.GONE);
            sortByCompany.setVisibility(View.GONE);
            sortByOrderDate.setVisibility(View.GONE);
            sortByPoNumber.setVisibility(View.GONE);
            sortByVendor.setVisibility(View.GONE);
            sortByExpenseType.setVisibility(View.GONE);
            sortByTotalAmount.setVisibility(View.VISIBLE);
            sortByProperty.setVisibility(View.VISIBLE);
            sortByBatch.setVisibility(View.GONE);
            sortByControlNumber.setVisibility(View.VISIBLE);
            sortByInvoiceAmount.setVisibility(View.GONE);
            sortByInvoiceDate.setVisibility(View.GONE);
            sortByInvoiceNumber.setVisibility(View.GONE);
            sortByDate.setVisibility(View.GONE);
            sortById.setVisibility(View.GONE);
            sortByAmount.setVisibility(View.GONE);
            sortByDueDate.setVisibility(View.VISIBLE);
            sortByPayee.setVisibility(View.VISIBLE);
        } else if (mSearchType == Common.SearchType.VENDOR) {
            // For VENDOR, only the code and company rows show.
            sortByCode.setVisibility(View.VISIBLE);
            sortByCompany.setVisibility(View.VISIBLE);
            sortByOrderDate.setVisibility(View.GONE);
            sortByPoNumber.setVisibility(View.GONE);
            sortByVendor.setVisibility(View.GONE);
            sortByExpenseType.setVisibility(View.GONE);
            sortByTotalAmount.setVisibility(View.GONE);
            sortByProperty.setVisibility(View.GONE);
            sortByBatch.setVisibility(View.GONE);
            sortByControlNumber.setVisibility(View.GONE);
            sortByInvoiceAmount.setVisibility(View.GONE);
            sortByInvoiceDate.setVisibility(View.GONE);
            sortByInvoiceNumber.setVisibility(View.GONE);
            sortByDate.setVisibility(View.GONE);
            sortById.setVisibility(View.GONE);
            sortByAmount.setVisibility(View.GONE);
            sortByDueDate.setVisibility(View.GONE);
            sortByPayee.setVisibility(View.GONE);
        } else if (mSearchType == Common.SearchType.DASHBOARD) {
            // For DASHBOARD, five rows show: vendor, expense type, date, id and amount.
            sortByCode.setVisibility(View.GONE);
            sortByCompany.setVisibility(View.GONE);
            sortByOrderDate.setVisibility(View.GONE);
            sortByPoNumber.setVisibility(View.GONE);
            sortByVendor.setVisibility(View.VISIBLE);
            sortByExpenseType.setVisibility(View.VISIBLE);
            sortByTotalAmount.setVisibility(View.GONE);
            sortByProperty.setVisibility(View.GONE);
            sortByBatch.setVisibility(View.GONE);
            sortByControlNumber.setVisibility(View.GONE);
            sortByInvoiceAmount.setVisibility(View.GONE);
            sortByInvoiceDate.setVisibility(View.GONE);
            sortByInvoiceNumber.setVisibility(View.GONE);
            sortByDate.setVisibility(View.VISIBLE);
            sortById.setVisibility(View.VISIBLE);
            sortByAmount.setVisibility(View.VISIBLE);
            sortByDueDate.setVisibility(View.GONE);
            sortByPayee.setVisibility(View.GONE);
        }

        // The returned view has no click listeners yet; they are attached in onActivityCreated,
        // once getView() returns this view.
        return view;
    }

    /**
     * On activity created event.
     *
     * @param savedInstanceState    Saved state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The row lookups are repeated here because the locals from onCreateView are gone. They
        // are final so the reset listener below can capture them and call performClick on them.
        super.onActivityCreated(savedInstanceState);

        // Initialize buttons.
        final View sortByCode = getView().findViewById(R.id.btn_search_sort_by_code);
        final View sortByCompany = getView().findViewById(R.id.btn_search_sort_by_company);
        final View sortByOrderDate = getView().findViewById(R.id.btn_search_sort_by_order_date);
        final View sortByPoNumber = getView().findViewById(R.id.btn_search_sort_by_po_number);
        final View sortByVendor = getView().findViewById(R.id.btn_search_sort_by_vendor);
        final View sortByExpenseType = getView().findViewById(R.id.btn_search_sort_by_expense_type);
        final View sortByTotalAmount = getView().findViewById(R.id.btn_search_sort_by_total_amount);
        final View sortByProperty = getView().findViewById(R.id.btn_search_sort_by_property);
        final View sortByBatch = getView().findViewById(R.id.btn_search_sort_by_batch);
        final View sortByControlNumber = getView().findViewById(R.id.btn_search_sort_by_control_number);
        final View sortByInvoiceAmount = getView().findViewById(R.id.btn_search_sort_by_invoice_amount);
        final View sortByInvoiceDate = getView().findViewById(R.id.btn_search_sort_by_invoice_date);
        final View sortByInvoiceNumber = getView().findViewById(R.id.btn_search_sort_by_invoice_number);
        final View sortByDate = getView().findViewById(R.id.btn_search_sort_by_date);
        final View sortById = getView().findViewById(R.id.btn_search_sort_by_id);
        final View sortByAmount = getView().findViewById(R.id.btn_search_sort_by_amount);
        final View sortByDueDate = getView().findViewById(R.id.btn_search_sort_by_due_date);
        final View sortByPayee = getView().findViewById(R.id.btn_search_sort_by_payee);

        // Set the listener for these buttons.
        final View.OnClickListener sortByClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Works as a radio group by hand. It clears the check on every direct child of
                // root_search_sort_by that has one, then checks the clicked row. Children without
                // a check view, such as headers, are skipped, but a sort row nested inside another
                // container would not be reached by this loop.
                LinearLayout sortByRoot = (LinearLayout)getView().findViewById(R.id.root_search_sort_by);
                for (int i = 0; i < sortByRoot.getChildCount(); i++) {
                    if (sortByRoot.getChildAt(i).findViewById(R.id.check) != null)
                        sortByRoot.getChildAt(i).findViewById(R.id.check).setVisibility(View.INVISIBLE);
                }
                // The clicked view is always one of the sort rows, which carry a check view. A
                // hidden row can still be selected through performClick from reset.
                v.findViewById(R.id.check).setVisibility(View.VISIBLE);
                // The tag null check means an untagged row only moves the check mark and leaves
                // mSortBy unchanged.
                if (v.getTag() != null)
                    mSortBy = (Common.SortBy)v.getTag();
            }
        };
        // One listener instance is shared by all eighteen rows; it tells them apart only by the
        // clicked view and its tag.
        sortByCode.setOnClickListener(sortByClickListener);
        sortByCompany.setOnClickListener(sortByClickListener);
        sortByOrderDate.setOnClickListener(sortByClickListener);
        sortByPoNumber.setOnClickListener(sortByClickListener);
        sortByVendor.setOnClickListener(sortByClickListener);
        sortByExpenseType.setOnClickListener(sortByClickListener);
        sortByTotalAmount.setOnClickListener(sortByClickListener);
        sortByProperty.setOnClickListener(sortByClickListener);
        sortByBatch.setOnClickListener(sortByClickListener);
        sortByControlNumber.setOnClickListener(sortByClickListener);
        sortByInvoiceAmount.setOnClickListener(sortByClickListener);
        sortByInvoiceDate.setOnClickListener(sortByClickListener);
        sortByInvoiceNumber.setOnClickListener(sortByClickListener);
        sortByDate.setOnClickListener(sortByClickListener);
        sortById.setOnClickListener(sortByClickListener);
        sortByAmount.setOnClickListener(sortByClickListener);
        sortByDueDate.setOnClickListener(sortByClickListener);
        sortByPayee.setOnClickListener(sortByClickListener);

        // Preselect to check which sort option is set.
        LinearLayout sortByRoot = (LinearLayout)getView().findViewById(R.id.root_search_sort_by);
        // Hidden rows are included, so the check can land on a row that is not visible. For
        // example, with search type PO and the default mSortBy of CODE, the code row is hidden, so
        // no visible row shows a check, and save would still report CODE until another row is
        // clicked.
        for (int i = 0; i < sortByRoot.getChildCount(); i++) {
            View v = sortByRoot.getChildAt(i);
            if (v.getTag() != null && v.findViewById(R.id.check) != null)
                v.findViewById(R.id.check).setVisibility(v.getTag() == mSortBy ? View.VISIBLE : View.INVISIBLE);
        }

        // Initialize sort order selection.
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            // Same radio-group handling for the two order rows. The order comes from the clicked
            // row's tag string, which is set below from the ascending or descending string
            // resource.
            public void onClick(View v) {
                View sortAsc = getView().findViewById(R.id.btn_search_sort_order_asc);
                View sortDesc = getView().findViewById(R.id.btn_search_sort_order_desc);
                sortAsc.findViewById(R.id.check).setVisibility(View.INVISIBLE);
                sortDesc.findViewById(R.id.check).setVisibility(View.INVISIBLE);
                v.findViewById(R.id.check).setVisibility(View.VISIBLE);
                // The tag is a localized display string, so Formatter.fromStringToSortOrder must
                // map those same resource strings back to SortOrder. If the two disagree, the
                // click checks a row but stores whatever the converter returns.
                mSortOrder = Formatter.fromStringToSortOrder(getActivity(), v.getTag().toString());
            }
        };

        // The order rows are set up here rather than in onCreateView, with their labels, hidden
        // header and code controls, tags and listeners in one place.
        final View sortAsc = getView().findViewById(R.id.btn_search_sort_order_asc);
        final View sortDesc = getView().findViewById(R.id.btn_search_sort_order_desc);
        ((TextView)sortAsc.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.ascending));
        ((TextView)sortDesc.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.descending));
        sortAsc.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        sortDesc.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        sortAsc.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        sortDesc.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        // These tags are set before the listeners can fire, so v.getTag() in the order listener is
        // never null for these two rows.
        sortAsc.setTag(getString(R.string.ascending));
        sortDesc.setTag(getString(R.string.descending));
        sortAsc.setOnClickListener(onClickListener);
        // The initial check below is set directly, without performClick, so mSortOrder is not
        // rewritten during setup.
        sortDesc.setOnClickListener(onClickListener);

        // Preselect to check which sort option is set.
        if (mSortOrder == Common.SortOrder.ASCENDING)
            sortAsc.findViewById(R.id.check).setVisibility(View.VISIBLE);
        else if (mSortOrder == Common.SortOrder.DESCENDING)
            sortDesc.findViewById(R.id.check).setVisibility(View.VISIBLE);

        // Save sort action.
        getView().findViewById(R.id.btn_search_sort_by_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is reported only if the target fragment implements
                // SortFragmentCaller; otherwise it is dropped. When it is reported, the field
                // callback always runs before the order callback.
                if (getTargetFragment() instanceof SortFragmentCaller) {
                    ((SortFragmentCaller)getTargetFragment()).onSortBySelected(mSortBy);
                    ((SortFragmentCaller)getTargetFragment()).onSortOrderSelected(mSortOrder);
                }

                // Closes the view whether or not the selection was delivered.
                closeView();
            }
        });

        // Restore the default sort field and order for the search type.
        final View.OnClickListener onClickListenerReset = new View.OnClickListener() {
            // Reset goes through performClick, so the normal listeners update both the check marks
            // and the fields. The values are only reported when save is clicked. For example,
            // PAYABLE selects control number and then descending, while VENDOR selects company and
            // then ascending. If the search type matches no branch, reset does nothing.
            public void onClick(View v) {
                if (mSearchType == Common.SearchType.PO) {
                    sortByOrderDate.performClick();
                    sortDesc.performClick();
                } else if (mSearchType == Common.SearchType.IR) {
                    sortByInvoiceDate.performClick();
                    sortDesc.performClick();
                } else if (mSearchType == Common.SearchType.PAYABLE) {
                    sortByControlNumber.performClick();
                    sortDesc.performClick();
                } else if (mSearchType == Common.SearchType.VENDOR) {
                    sortByCompany.performClick();
                    sortAsc.performClick();
                } else if (mSearchType == Common.SearchType.DASHBOARD) {
                    sortByDate.performClick();
                    sortAsc.performClick();
                }
            }
        };

        // Reset sort action.
        getView().findViewById(R.id.btn_search_sort_by_reset).setOnClickListener(onClickListenerReset);
    }

    /**
     * On resume event.
     */
    @Override
    public void onResume() {
        // Each resume, including a return from the background, calls Common.isUserActive with the
        // host activity.
        super.onResume();

        // Check if the user is still active.
        Common.isUserActive(getActivity());
    }

    /**
     * On create options menu event.
     *
     * @param menu          Menu control.
     * @param inflater      Menu inflater.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only reached when setHasOptionsMenu(true) ran in onCreate, which requires a popup
        // controller at that time.
        inflater.inflate(R.menu.popup, menu);
    }

    /**
     * On prepare options menu event.
     *
     * @param menu  Menu control.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Every item of the shared popup menu is hidden except the close action. The close action
        // is shown only while a popup controller is set at the time the menu is prepared.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() != R.id.action_popup_close)
                menu.getItem(i).setVisible(false);
            else
                menu.getItem(i).setVisible(mPopupController != null);
        }
    }

    /**
     * On options item selected event.
     *
     * @param item  Menu item.
     * @return  True if the item is handled, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_popup_close) {
            // Close is handled here and consumes the event; every other id falls through to the
            // default handling.
            closeView();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * On destroy event.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Destroying the fragment also runs closeView, so the popup is hidden even when the
        // fragment leaves some other way. The fragment manager checks inside closeView cover the
        // cases where popping is no longer allowed.
        closeView();
    }

    /**
     * Close the popup view.
     */
    private void closeView() {
        // The soft keyboard is hidden first, for both save and close.
        Common.hideSoftKeyboard(getView());

        // The fragment manager is null once the fragment is detached, and cannot pop once its
        // state is saved; in those cases only the keyboard and the popup are handled.
        if (getFragmentManager() != null && !getFragmentManager().isStateSaved()) {
            // Close this fragment.
            getFragmentManager().popBackStack(FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // The popup is hidden even when the back stack pop was skipped, so popup mode still closes
        // after the state is saved or the fragment is detached.
        if (mPopupController != null) {
            // If a popup controller is initialized, hide the popup.
            mPopupController.hidePopup();
        }
    }

    /**
     * Back key handling; the back key is not consumed here.
     *
     * @return  False.
     */
    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back key to the caller's default handling; the current
        // selection is neither saved nor reported.
        return false;
    }

    /**
     * Public interface for updating the sort caller.
     */
    public interface SortFragmentCaller {
        /**
         * Called on save with the selected field, before onSortOrderSelected.
         */
        void onSortBySelected(Common.SortBy sortBy);
        /**
         * Called on save right after onSortBySelected, with the selected order.
         */
        void onSortOrderSelected(Common.SortOrder sortOrder);
    }
}
