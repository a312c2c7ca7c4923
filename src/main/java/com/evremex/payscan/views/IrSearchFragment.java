/*
 * Collects invoice register search criteria and opens the result list with them. The criteria live
 * in this fragment's fields: lists of chosen ids or descriptions, a display count, sort settings,
 * a status and two date ranges. The text boxes and check boxes have no fields and are read
 * straight from the view when the search runs. Each criteria button replaces the left pane with a
 * picker screen, pushed on the back stack with this fragment as its target, and the picker reports
 * choices through the callback and update methods, which change only the fields. When the picker
 * is popped, onResume rebuilds the labels from the fields and restores the saved scroll offset,
 * and the search button hands every criterion to a new IrListFragment in the same pane.
 */
package com.evremex.payscan.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.LookupItem;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.LookUpCaller;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SplitViewController;

import java.util.ArrayList;
import java.util.Calendar;

// The Invoice Register Search Screen
public class IrSearchFragment extends Fragment
        implements SortByFragment.SortFragmentCaller, DisplayCountFragment.DisplayCountFragmentCaller, BackKeyListener, LookUpCaller {

    public static final String FRAGMENT_NAME = "ir_search_fragment";

    /**
     * This screen does not use the controllers itself; showIrList passes them on to the result
     * list. Each stays null until its setter runs.
     */
    private DrawerController mDrawerController;
    /**
     * Vertical scroll offset, saved in onDestroyView and restored in onResume so that coming back
     * from a picker shows the form where it was left. It starts at 0, the top.
     */
    private int mScrollY = 0;
    private SplitViewController mSplitViewController;
    private PopupController mPopupController;

    /**
     * Expense types are kept by description, not id, to match the DESCRIPTION select mode that
     * showLookUp sets for them. The other eight lists keep integer ids. The lookup callbacks fill
     * and empty every list, and resetFields clears them.
     */
    private final ArrayList<String> mExpenseTypes = new ArrayList<>();
    private final ArrayList<Integer> mBatchIds = new ArrayList<>();
    private final ArrayList<Integer> mPropertyIds = new ArrayList<>();
    private final ArrayList<Integer> mVendorIds = new ArrayList<>();
    private final ArrayList<Integer> mPoIds = new ArrayList<>();
    private final ArrayList<Integer> mAccountIds = new ArrayList<>();
    private final ArrayList<Integer> mJobIds = new ArrayList<>();
    private final ArrayList<Integer> mContractIds = new ArrayList<>();
    private final ArrayList<Integer> mUserIds = new ArrayList<>();

    /**
     * These are the defaults for the result list. resetFields assigns the same values, so a new
     * default must be set in both places.
     */
    private int mDisplayCount = 50;
    private Common.SortBy mSortBy = Common.SortBy.INVOICE_DATE;
    private Common.SortOrder mSortOrder = Common.SortOrder.DESCENDING;
    /**
     * An empty string means no status is chosen, and updateUi shows it as is.
     */
    private String mInvoiceStatus = "";
    /**
     * Null means that end of the range has no bound. The date screen sends new values through the
     * update methods below.
     */
    private Calendar mInvoiceDateFrom = null;
    private Calendar mInvoiceDateTo = null;
    private Calendar mPostMonthFrom = null;
    /**
     * Each post month bound is kept twice: as a Calendar for the date screen and the labels, and
     * as month and year numbers for the result list. updatePostMonthFrom and updatePostMonthTo
     * keep the two forms in step.
     */
    private int mPostMonthFromMonth = 0;
    private int mPostMonthFromYear = 0;
    private Calendar mPostMonthTo = null;
    private int mPostMonthToMonth = 0;
    private int mPostMonthToYear = 0;

    /**
     * The controllers must be set before a search runs, because showIrList hands all three to the
     * new list as they stand.
     */
    public void setPopupController(PopupController popupController) {
        mPopupController = popupController;
    }

    public void setDrawerController(DrawerController drawerController) {
        mDrawerController = drawerController;
    }

    public void setSplitViewController(SplitViewController splitViewController) {
        mSplitViewController = splitViewController;
    }

    /**
     * Inflates the form with attachToRoot false, because the fragment manager adds the view to its
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ir_search, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onResume runs the same check, so it happens on first show and again on every return.
        Common.isUserActive(getActivity());

        // Forces a reconfiguration of the activity.
        getActivity().onConfigurationChanged(getResources().getConfiguration());
    }

    /**
     * Runs each time the fragment comes back to the foreground, including after a picker is popped
     * from the back stack, and that is when choices made there first show. Listeners are attached
     * here rather than once, because a fragment replaced on the back stack gets a new view when it
     * returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        Common.isUserActive(getActivity());
        configureButtons();
        updateUi();

        // Scroll to the previous spot.
        final ScrollView scrollView = getView().findViewById(R.id.scroll_view);
        if (scrollView != null) {
            // The scroll is posted so it runs after the new view has been laid out. Before layout
            // the content has no height, so the saved offset could not be reached.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, mScrollY);
                }
            });
        }
    }

    /**
     * Runs when a picker or the result list replaces this fragment in the left pane. The fragment
     * object and its fields survive, but the view is thrown away, so the offset is kept in
     * mScrollY for onResume.
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Record the scroll position.
        ScrollView scrollView = getView().findViewById(R.id.scroll_view);
        if (scrollView != null) {
            mScrollY = scrollView.getScrollY();
        }
    }

    /**
     * Rebuilds every label from the fields, so it must run for each new view. It also sets the
     * action bar title and passes it to MainMenuActivity, which means the host activity must be a
     * MainMenuActivity. A list label shows the localized selected text plus the count: three
     * chosen vendors give that text followed by 3. The label is empty when nothing is chosen.
     */
    private void updateUi() {
        ((MainMenuActivity)getActivity()).setPreviousActionBarTitle(getString(R.string.search_ir));
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.search_ir));

        TextView lblBatch = getView().findViewById(R.id.lbl_search_ir_batch);
        lblBatch.setText(mBatchIds.size() > 0 ? getString(R.string.selected)+" "+mBatchIds.size() : "");

        TextView lblProperty = getView().findViewById(R.id.lbl_search_ir_property);
        lblProperty.setText(mPropertyIds.size() > 0 ? getString(R.string.selected)+" "+mPropertyIds.size() : "");

        TextView lblVendor = getView().findViewById(R.id.lbl_search_ir_vendor);
        lblVendor.setText(mVendorIds.size() > 0 ? getString(R.string.selected)+" "+mVendorIds.size() : "");

        TextView lblPoId = getView().findViewById(R.id.lbl_search_ir_po_id);
        lblPoId.setText(mPoIds.size() > 0 ? getString(R.string.selected)+" "+mPoIds.size() : "");

        TextView lblAccount = getView().findViewById(R.id.lbl_search_ir_account);
        lblAccount.setText(mAccountIds.size() > 0 ? getString(R.string.selected)+" "+mAccountIds.size() : "");

        TextView lblJob = getView().findViewById(R.id.lbl_search_ir_job);
        lblJob.setText(mJobIds.size() > 0 ? getString(R.string.selected)+" "+mJobIds.size() : "");

        TextView lblContract = getView().findViewById(R.id.lbl_search_ir_contract);
        lblContract.setText(mContractIds.size() > 0 ? getString(R.string.selected)+" "+mContractIds.size() : "");

        TextView lblUser = getView().findViewById(R.id.lbl_search_ir_user);
        lblUser.setText(mUserIds.size() > 0 ? getString(R.string.selected)+" "+mUserIds.size() : "");

        TextView count = getView().findViewById(R.id.lbl_search_ir_display_count);
        // The count is shown as a plain number, 50 until changed.
        count.setText(Integer.toString(mDisplayCount));

        TextView sortBy = getView().findViewById(R.id.lbl_search_ir_sort_by);
        sortBy.setText(Formatter.fromSortByToLocalizedString(getActivity(), mSortBy));

        TextView sortOrder = getView().findViewById(R.id.lbl_search_ir_sort_order);
        sortOrder.setText(Formatter.fromSortOrderToLocalizedString(getActivity(), mSortOrder));

        TextView expenseType = getView().findViewById(R.id.lbl_search_ir_expense_type);
        expenseType.setText(mExpenseTypes.size() > 0 ? getString(R.string.selected)+" "+mExpenseTypes.size() : "");

        TextView invoiceStatus = getView().findViewById(R.id.lbl_search_ir_invoice_status);
        invoiceStatus.setText(mInvoiceStatus);

        TextView invoiceDateFrom = getView().findViewById(R.id.lbl_search_ir_invoice_date_from);
        // Null bounds go straight to Formatter, so how an unset date reads is decided there. The
        // post month labels below use its month only form.
        invoiceDateFrom.setText(getString(R.string.from)+": "+ Formatter.fromCalendarToString(mInvoiceDateFrom, 2));

        TextView invoiceDateTo = getView().findViewById(R.id.lbl_search_ir_invoice_date_to);
        invoiceDateTo.setText(getString(R.string.to)+": "+Formatter.fromCalendarToString(mInvoiceDateTo, 2));

        TextView postMonthFrom = getView().findViewById(R.id.lbl_search_ir_post_month_from);
        postMonthFrom.setText(getString(R.string.from)+": "+Formatter.fromCalendarToStringMonthOnly(mPostMonthFrom, 1));

        TextView postMonthTo = getView().findViewById(R.id.lbl_search_ir_post_month_to);
        postMonthTo.setText(getString(R.string.to)+": "+Formatter.fromCalendarToStringMonthOnly(mPostMonthTo, 1));
    }

    /**
     * Attaches one click listener per criteria button. Each listener first hides the soft
     * keyboard, which may be open from the text boxes, then acts. A button absent from the
     * inflated layout is skipped by the null check instead of causing a crash.
     */
    private void configureButtons() {
        View view = getView().findViewById(R.id.btn_search_ir_batch);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    // The lookup buttons differ only in the type they pass, and showLookUp picks
                    // the matching list from that type.
                    showLookUp(Common.LookUpType.INVOICE_REGISTER_BATCH);
                }
            });
        }

        view = getView().findViewById(R.id.btn_search_ir_property);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    showLookUp(Common.LookUpType.PROPERTY);
                }
            });
        }

        view = getView().findViewById(R.id.btn_search_ir_vendor);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    showLookUp(Common.LookUpType.VENDOR);
                }
            });
        }

        view = getView().findViewById(R.id.btn_search_ir_po_id);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    showLookUp(Common.LookUpType.PO);
                }
            });
        }

        view = getView().findViewById(R.id.btn_search_ir_account);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    showLookUp(Common.LookUpType.ACCOUNT);
                }
            });
        }

        view = getView().findViewById(R.id.btn_search_ir_job);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    showLookUp(Common.LookUpType.JOB);
                }
            });
        }

        view = getView().findViewById(R.id.btn_search_ir_user);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    showLookUp(Common.LookUpType.USER);
                }
            });
        }

        view = getView().findViewById(R.id.btn_search_ir_contract);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    // Show the contracts
                    showLookUp(Common.LookUpType.CONTRACT);
                }
            });
        }

        view = getView().findViewById(R.id.btn_search_ir_reset);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    // Reset acts on the fields and the current view together, without leaving the
                    // screen.
                    resetFields();
                }
            });
        }

        view = getView().findViewById(R.id.btn_search_ir);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    showIrList();
                }
            });
        }

        // Display Count
        view = getView().findViewById(R.id.btn_search_ir_display_count);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    showDisplayCount();
                }
            });
        }

        // Sort By and Sort Order
        view = getView().findViewById(R.id.btn_search_ir_sort_by);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    showSort();
                }
            });
        }

        // Expense Type
        view = getView().findViewById(R.id.btn_search_ir_expense_type);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    showLookUp(Common.LookUpType.EXPENSE_TYPE);
                }
            });
        }

        // Invoice Date
        view = getView().findViewById(R.id.btn_search_ir_invoice_date);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    showDate(Common.DateContext.SEARCH_IR_INVOICE_DATE);
                }
            });
        }

        // Post Month
        view = getView().findViewById(R.id.btn_search_ir_post_month);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    showDate(Common.DateContext.SEARCH_IR_POST_MONTH);
                }
            });
        }

        // Invoice Status
        view = getView().findViewById(R.id.btn_search_ir_invoice_status);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    showInvoiceStatus();
                }
            });
        }
    }

    /**
     * Puts every criterion back to its default: lists cleared, fields set to their initial values,
     * and labels, text boxes and check boxes emptied. The text boxes and check boxes have no
     * backing field, so clearing the view is the only way to reset them.
     */
    private void resetFields() {
        // Clear the local variables.
        mExpenseTypes.clear();
        mBatchIds.clear();
        mPropertyIds.clear();
        mVendorIds.clear();
        mPoIds.clear();
        mAccountIds.clear();
        mJobIds.clear();
        mContractIds.clear();
        mUserIds.clear();

        // These must match the field initializers, so that a reset gives the same search as a
        // fresh screen.
        mDisplayCount = 50;
        mSortBy = Common.SortBy.INVOICE_DATE;
        mSortOrder = Common.SortOrder.DESCENDING;
        mInvoiceStatus = "";
        mInvoiceDateFrom = null;
        mInvoiceDateTo = null;
        mPostMonthFrom = null;
        mPostMonthTo = null;
        // The numbers are zeroed together with the Calendars, so what is sent to the result list
        // agrees with the empty labels.
        mPostMonthFromMonth = 0;
        mPostMonthFromYear = 0;
        mPostMonthToMonth = 0;
        mPostMonthToYear = 0;

        // Delete data from textboxes
        TextView lblSelectedBatch = getView().findViewById(R.id.lbl_search_ir_batch);
        lblSelectedBatch.setText("");

        TextView lblSelectedProperty = getView().findViewById(R.id.lbl_search_ir_property);
        lblSelectedProperty.setText("");

        TextView lblSelectedVendor = getView().findViewById(R.id.lbl_search_ir_vendor);
        lblSelectedVendor.setText("");

        TextView lblSelectedPo = getView().findViewById(R.id.lbl_search_ir_po_id);
        lblSelectedPo.setText("");

        TextView lblSelectedAccounts = getView().findViewById(R.id.lbl_search_ir_account);
        lblSelectedAccounts.setText("");

        TextView lblSelectedJobs = getView().findViewById(R.id.lbl_search_ir_job);
        lblSelectedJobs.setText("");

        TextView lblSelectedUsers = getView().findViewById(R.id.lbl_search_ir_user);
        lblSelectedUsers.setText("");

        TextView lblSelectedContracts = getView().findViewById(R.id.lbl_search_ir_contract);
        lblSelectedContracts.setText("");

        EditText description = getView().findViewById(R.id.edittext_search_ir_batch_description);
        description.setText("");

        EditText invoiceNumber = getView().findViewById(R.id.edittext_search_ir_invoice_number);
        invoiceNumber.setText("");

        EditText controlNumber = getView().findViewById(R.id.edittext_search_ir_control_number);
        controlNumber.setText("");

        TextView expenseType = getView().findViewById(R.id.lbl_search_ir_expense_type);
        expenseType.setText("");

        TextView postMonthFrom = getView().findViewById(R.id.lbl_search_ir_post_month_from);
        // Only the label prefix is written here. updateUi would instead pass the now null Calendar
        // to Formatter.
        postMonthFrom.setText(getString(R.string.from)+": ");

        TextView postMonthTo = getView().findViewById(R.id.lbl_search_ir_post_month_to);
        postMonthTo.setText(getString(R.string.to)+": ");

        TextView invoiceDateFrom = getView().findViewById(R.id.lbl_search_ir_invoice_date_from);
        invoiceDateFrom.setText(getString(R.string.from)+": ");

        TextView invoiceDateTo = getView().findViewById(R.id.lbl_search_ir_invoice_date_to);
        invoiceDateTo.setText(getString(R.string.to)+": ");

        // Invoice status
        TextView invoiceStatus = getView().findViewById(R.id.lbl_search_ir_invoice_status);
        invoiceStatus.setText("");

        // Checkboxes
        CheckBox openedCheckBox = getView().findViewById(R.id.checkbox_search_ir_open_batches);
        openedCheckBox.setChecked(false);

        CheckBox approvedCheckbox = getView().findViewById(R.id.checkbox_search_ir_approved);
        approvedCheckbox.setChecked(false);

        CheckBox noDataEnteredCheckbox = getView().findViewById(R.id.checkbox_search_ir_no_data_entered);
        noDataEnteredCheckbox.setChecked(false);

        CheckBox rejectedCheckbox = getView().findViewById(R.id.checkbox_search_ir_rejected);
        rejectedCheckbox.setChecked(false);

        CheckBox userApprovalCheckbox = getView().findViewById(R.id.checkbox_search_ir_approval_only);
        userApprovalCheckbox.setChecked(false);

        // reset the "By" section
        TextView sortBy = getView().findViewById(R.id.lbl_search_ir_sort_by);
        // Rewritten from the fields just reset, which now hold the default sort and count.
        sortBy.setText(Formatter.fromSortByToLocalizedString(getActivity(), mSortBy));

        TextView sortOrder = getView().findViewById(R.id.lbl_search_ir_sort_order);
        sortOrder.setText(Formatter.fromSortOrderToLocalizedString(getActivity(), mSortOrder));

        TextView displayCount = getView().findViewById(R.id.lbl_search_ir_display_count);
        displayCount.setText(Integer.toString(mDisplayCount));
    }

    /**
     * Builds the result list from the fields, and from the text boxes and check boxes as they read
     * at this moment, then replaces this form in the left pane. The transaction goes on the back
     * stack, so back returns to the form with its criteria intact: the fields belong to the
     * fragment and outlive its view.
     */
    private void showIrList() {
        IrListFragment fragment = new IrListFragment();
        fragment.setListType(Common.ListType.SEARCH);

        // A list is passed as it is even when empty, which happens when nothing was chosen for
        // that criterion.
        fragment.setBatchIds(mBatchIds);
        fragment.setPropertyIds(mPropertyIds);
        fragment.setVendorIds(mVendorIds);
        fragment.setPoIds(mPoIds);
        fragment.setAccountIds(mAccountIds);
        fragment.setJobIds(mJobIds);
        fragment.setContractIds(mContractIds);

        // Post months go as the month and year numbers kept by the update methods, while invoice
        // dates go as Calendars.
        fragment.setPostMonthFromMonth(mPostMonthFromMonth);
        fragment.setPostMonthFromYear(mPostMonthFromYear);
        fragment.setPostMonthToMonth(mPostMonthToMonth);
        fragment.setPostMonthToYear(mPostMonthToYear);

        fragment.setInvoiceDateFrom(mInvoiceDateFrom);
        fragment.setInvoiceDateTo(mInvoiceDateTo);
        
        fragment.setUserIds(mUserIds);
        fragment.setExpenseTypes(mExpenseTypes);

        TextView invoiceNumber = getView().findViewById(R.id.edittext_search_ir_invoice_number);
        // The text fields are read only here, at search time; no field holds their text in
        // between.
        fragment.setInvoiceNumber(invoiceNumber.getText().toString());

        TextView controlNumber = getView().findViewById(R.id.edittext_search_ir_control_number);
        fragment.setControlNumber(controlNumber.getText().toString());

        TextView batchDescription = getView().findViewById(R.id.edittext_search_ir_batch_description);
        fragment.setBatchDescription(batchDescription.getText().toString());
        fragment.setInvoiceStatus(mInvoiceStatus);

        CheckBox openedCheckBox = getView().findViewById(R.id.checkbox_search_ir_open_batches);
        fragment.setOpenBatches(openedCheckBox.isChecked());

        CheckBox approvedCheckbox = getView().findViewById(R.id.checkbox_search_ir_approved);
        fragment.setApproved(approvedCheckbox.isChecked());

        CheckBox noDataEnteredCheckbox = getView().findViewById(R.id.checkbox_search_ir_no_data_entered);
        fragment.setNoDataEntered(noDataEnteredCheckbox.isChecked());

        CheckBox rejectedCheckbox = getView().findViewById(R.id.checkbox_search_ir_rejected);
        fragment.setRejected(rejectedCheckbox.isChecked());

        CheckBox userApprovalCheckbox = getView().findViewById(R.id.checkbox_search_ir_approval_only);
        fragment.setApprovalOnly(userApprovalCheckbox.isChecked());

        fragment.setSortBy(mSortBy);
        fragment.setSortOrder(mSortOrder);
        fragment.setDisplayCount(mDisplayCount);
        fragment.setPopupController(mPopupController);
        fragment.setDrawerController(mDrawerController);
        fragment.setSplitViewController(mSplitViewController);

        // The four animations are, in order, for the new screen entering, this form leaving, this
        // form returning and the new screen leaving on back. Every screen opened from here uses
        // the same set.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

        ft.replace(R.id.left_pane, fragment, "ir_list_fragment");
        ft.addToBackStack("ir_list_fragment");
        ft.commit();
    }

    /**
     * Opens the shared lookup screen for one criterion, with this fragment as its target so it can
     * call the LookUpCaller methods below. The values already chosen are handed over. Each later
     * select or deselect comes back one item at a time through didSelectLookupValue and
     * didDeselectLookupValue.
     */
    private void showLookUp(Common.LookUpType lookupType) {

        LookUpFragment fragment = new LookUpFragment();
        fragment.setObjectType(Common.ObjectType.INVOICE_REGISTER);
        fragment.setSelectByType(Common.LookUpSelectBy.ID); // select by Id or Description
        fragment.setLookupType(lookupType);
        // Request code 0 is used for every screen opened from here; the picked value is told apart
        // by the callback that is called, not by the code.
        fragment.setTargetFragment(IrSearchFragment.this, 0);
        fragment.setDisableNavigation(false);
        fragment.setShowConfirmExit(false);
        // The light theme is used on all but extra large screens. showSort and showDate make the
        // same test.
        fragment.setUseLightTheme(!Common.isXLargeScreen(getActivity()));

        // Send the ids already confirmed
        if (lookupType == Common.LookUpType.PROPERTY) {
            fragment.setSelectedIds(mPropertyIds);
        }
        else if (lookupType == Common.LookUpType.PO) {
            fragment.setSelectedIds(mPoIds);
        }
        else if (lookupType == Common.LookUpType.VENDOR) {
            fragment.setSelectedIds(mVendorIds);
        }
        else if (lookupType == Common.LookUpType.JOB) {
            fragment.setSelectedIds(mJobIds);
        }
        else if (lookupType == Common.LookUpType.ACCOUNT) {
            // Accounts are the only type that gets extra settings before its chosen ids are
            // passed.
            fragment.setHonorExpenseTypeAccountAccess(false);
            fragment.setExpenseType("");
            fragment.setSelectedIds(mAccountIds);
            fragment.setShowExpenseAccountOnly(true);
        }
        else if (lookupType == Common.LookUpType.USER) {
            fragment.setSelectedIds(mUserIds);
        }
        else if (lookupType == Common.LookUpType.INVOICE_REGISTER_BATCH) {
            fragment.setSelectedIds(mBatchIds);
        }
        else if (lookupType == Common.LookUpType.CONTRACT) {
            fragment.setSelectedIds(mContractIds);
        }
        else if (lookupType == Common.LookUpType.EXPENSE_TYPE) {
            // Switches the lookup to description mode, overriding the ID mode set above, because
            // mExpenseTypes holds descriptions. The select callbacks use getDescription for this
            // type to match.
            fragment.setSelectByType(Common.LookUpSelectBy.DESCRIPTION);
            fragment.setSelectedDescriptions(mExpenseTypes);
        }

        // Show the fragment
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.left_pane, fragment, "look_up_fragment");
        ft.addToBackStack("look_up_fragment");
        ft.commit();
    }

    /**
     * Opens the display count picker with the current count. The choice comes back through
     * onDisplayCountSelected.
     */
    private void showDisplayCount() {
        DisplayCountFragment fragment = new DisplayCountFragment();
        fragment.setTargetFragment(this, 0);
        fragment.setDisplayCount(mDisplayCount);

        // Show the Display Count screen
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.left_pane, fragment, "display_count_fragment");
        ft.addToBackStack("display_count_fragment");
        ft.commit();
    }

    /**
     * Opens the sort screen with the current field and direction, set up for an invoice register
     * search. Choices come back through onSortBySelected and onSortOrderSelected.
     */
    private void showSort() {
        SortByFragment fragment = new SortByFragment();
        fragment.setSortBy(mSortBy);
        fragment.setSortOrder(mSortOrder);
        fragment.setSearchType(Common.SearchType.IR);
        fragment.setTargetFragment(this, 0);
        fragment.setUseLightTheme(!Common.isXLargeScreen(getActivity()));

        // Show the Sort By screen
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

        ft.replace(R.id.left_pane, fragment, "sort_by_fragment");
        ft.addToBackStack("sort_by_fragment");
        ft.commit();
    }

    /**
     * Seeds the status screen from the label text, not from mInvoiceStatus. After updateUi the two
     * hold the same string, and a missing label gives an empty status. updateInvoiceStatus is the
     * setter that stores the result.
     */
    private void showInvoiceStatus() {
        TextView status = getView().findViewById(R.id.lbl_search_ir_invoice_status);

        String currentStatus = status == null ? "" : status.getText().toString();

        InvoiceStatusFragment fragment = new InvoiceStatusFragment();
        fragment.setTargetFragment(this, 0);
        fragment.setInvoiceStatus(currentStatus);

        // Show the Invoice Status screen.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.left_pane, fragment, "invoice_status_fragment");
        ft.addToBackStack("invoice_status_fragment");
        ft.commit();
    }

    /**
     * Opens the range screen for either the post month or the invoice date, passing that range's
     * current bounds. monthOnly is true only for post month. Any other context leaves both bounds
     * null and monthOnly false.
     */
    private void showDate(Common.DateContext dateContext) {
        // The only difference here is that for post month we only want month and year
        // rather than day, month and year.

        Calendar fromDate = null;
        Calendar toDate = null;

        if (dateContext == Common.DateContext.SEARCH_IR_POST_MONTH) {
            fromDate = mPostMonthFrom;
            toDate = mPostMonthTo;
        }
        else if (dateContext == Common.DateContext.SEARCH_IR_INVOICE_DATE) {
            fromDate = mInvoiceDateFrom;
            toDate = mInvoiceDateTo;
        }

        boolean monthOnly = (dateContext == Common.DateContext.SEARCH_IR_POST_MONTH);

        DateFragment fragment = new DateFragment();
        fragment.setFromDate(fromDate);
        fragment.setToDate(toDate);
        fragment.setMonthOnly(monthOnly);
        fragment.setDateContext(dateContext);
        fragment.setTargetFragment(this, 0);
        fragment.setUseLightTheme(!Common.isXLargeScreen(getActivity()));

        // Show the Date screen
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

        ft.replace(R.id.left_pane, fragment, "date_fragment");
        ft.addToBackStack("date_fragment");
        ft.commit();
    }

    /**
     * The update methods only store values. The labels change when onResume calls updateUi after
     * the date or status screen is popped.
     */
    public void updateInvoiceStatus(String invoiceStatus) {
        mInvoiceStatus = invoiceStatus;
    }

    public void updateInvoiceDateFrom(Calendar date) {
        mInvoiceDateFrom = date;
    }

    public void updateInvoiceDateTo(Calendar date) {
        mInvoiceDateTo = date;
    }

    /**
     * Keeps the Calendar and its month and year numbers together. Calendar.MONTH counts from zero,
     * so a date in March stores month 2 plus its year. Null stores 0 for both; January is also
     * month 0, so only the year of 0 tells a cleared bound from January.
     */
    public void updatePostMonthFrom(Calendar date) {
        mPostMonthFrom = date;
        if (date != null) {
            mPostMonthFromMonth = mPostMonthFrom.get(Calendar.MONTH);
            mPostMonthFromYear = mPostMonthFrom.get(Calendar.YEAR);
        }
        else {
            mPostMonthFromMonth = 0;
            mPostMonthFromYear = 0;
        }
    }

    /**
     * Works like updatePostMonthFrom, for the upper bound.
     */
    public void updatePostMonthTo(Calendar date) {
        mPostMonthTo = date;
        if (date != null) {
            mPostMonthToMonth = mPostMonthTo.get(Calendar.MONTH);
            mPostMonthToYear = mPostMonthTo.get(Calendar.YEAR);
        }
        else {
            mPostMonthToMonth = 0;
            mPostMonthToYear = 0;
        }
    }

    // CALLBACKS
    @Override
    public void onDisplayCountSelected(int count) {
        // Stores the count with no range check. The form shows it at the next updateUi.
        mDisplayCount = count;
    }

    @Override
    public void onSortBySelected(Common.SortBy sortBy) {
        // Sort field and sort order arrive in separate calls, so each call replaces only its own
        // field.
        mSortBy = sortBy;
    }

    @Override
    public void onSortOrderSelected(Common.SortOrder sortOrder) {
        mSortOrder = sortOrder;
    }

    /**
     * Empties the list for one lookup type. A type not named here changes nothing.
     */
    @Override
    public void didDeselectAllLookupValues(Common.LookUpType lookType) {
        if (lookType == Common.LookUpType.INVOICE_REGISTER_BATCH) {
            mBatchIds.clear();
        }
        else if (lookType == Common.LookUpType.PROPERTY) {
            mPropertyIds.clear();
        }
        else if (lookType == Common.LookUpType.VENDOR) {
            mVendorIds.clear();
        }
        else if (lookType == Common.LookUpType.PO) {
            mPoIds.clear();
        }
        else if (lookType == Common.LookUpType.ACCOUNT) {
            mAccountIds.clear();
        }
        else if (lookType == Common.LookUpType.JOB) {
            mJobIds.clear();
        }
        else if (lookType == Common.LookUpType.CONTRACT) {
            mContractIds.clear();
        }
        else if (lookType == Common.LookUpType.USER) {
            mUserIds.clear();
        }
        else if (lookType == Common.LookUpType.EXPENSE_TYPE) {
            mExpenseTypes.clear();
        }
    }

    /**
     * Adds one chosen item to the list for its type, by id, or by description for expense types.
     * Nothing checks for an entry already present, so an item reported twice is stored twice and
     * counted twice on its label.
     */
    @Override
    public void didSelectLookupValue(Common.LookUpType lookType, LookupItem item) {
        if (lookType == Common.LookUpType.INVOICE_REGISTER_BATCH) {
            mBatchIds.add(item.getId());
        }
        else if (lookType == Common.LookUpType.PROPERTY) {
            mPropertyIds.add(item.getId());
        }
        else if (lookType == Common.LookUpType.VENDOR) {
            mVendorIds.add(item.getId());
        }
        else if (lookType == Common.LookUpType.PO) {
            mPoIds.add(item.getId());
        }
        else if (lookType == Common.LookUpType.ACCOUNT) {
            mAccountIds.add(item.getId());
        }
        else if (lookType == Common.LookUpType.JOB) {
            mJobIds.add(item.getId());
        }
        else if (lookType == Common.LookUpType.CONTRACT) {
            mContractIds.add(item.getId());
        }
        else if (lookType == Common.LookUpType.USER) {
            mUserIds.add(item.getId());
        }
        else if (lookType == Common.LookUpType.EXPENSE_TYPE) {
            mExpenseTypes.add(item.getDescription());
        }
    }

    /**
     * Removes one item from the list for its type. The id is boxed with Integer.valueOf so that
     * ArrayList.remove(Object) runs instead of remove(int index). For the list [7, 3] and id 3,
     * the value 3 is removed; the unboxed call would look for index 3 and throw. Only the first
     * equal entry goes, and an absent value leaves the list unchanged.
     */
    @Override
    public void didDeselectLookupValue(Common.LookUpType lookType, LookupItem item) {
        if (lookType == Common.LookUpType.INVOICE_REGISTER_BATCH) {
            mBatchIds.remove(Integer.valueOf(item.getId()));
        }
        else if (lookType == Common.LookUpType.PROPERTY) {
            mPropertyIds.remove(Integer.valueOf(item.getId()));
        }
        else if (lookType == Common.LookUpType.VENDOR) {
            mVendorIds.remove(Integer.valueOf(item.getId()));
        }
        else if (lookType == Common.LookUpType.PO) {
            mPoIds.remove(Integer.valueOf(item.getId()));
        }
        else if (lookType == Common.LookUpType.ACCOUNT) {
            mAccountIds.remove(Integer.valueOf(item.getId()));
        }
        else if (lookType == Common.LookUpType.JOB) {
            mJobIds.remove(Integer.valueOf(item.getId()));
        }
        else if (lookType == Common.LookUpType.CONTRACT) {
            mContractIds.remove(Integer.valueOf(item.getId()));
        }
        else if (lookType == Common.LookUpType.USER) {
            mUserIds.remove(Integer.valueOf(item.getId()));
        }
        else if (lookType == Common.LookUpType.EXPENSE_TYPE) {
            // Strings need no boxing, and remove(Object) matches the description by equals.
            mExpenseTypes.remove(item.getDescription());
        }
    }

    /**
     * Returns false in every case and changes no state.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }
}
