/*
 * Collects the filter criteria for a payable search and hands them to a results list. The criteria
 * are the chosen ids, tenant code, date and post-month ranges, sort settings and display count,
 * plus the free-text boxes. Each picker button replaces the left pane with a child screen and adds
 * it to the back stack, passing this fragment as the target. Those child screens report choices
 * through the caller callbacks at the bottom, which only update fields. When this fragment
 * resumes, updateUi redraws every label from those fields. Searching copies the fields, plus the
 * text read from the edit boxes at that moment, into a new PayableListFragment.
 */
package com.evremex.payscan.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.LookupItem;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Common.DateContext;
import com.evremex.payscan.util.Common.LookUpSelectBy;
import com.evremex.payscan.util.Common.LookUpType;
import com.evremex.payscan.util.Common.SortBy;
import com.evremex.payscan.util.Common.SortOrder;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.LookUpCaller;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SplitViewController;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements four caller interfaces so that the sort, display-count and lookup screens, and the
 * back-key handler, can call into it. Its fields outlive its view: a back-stack replace destroys
 * the view but keeps the fragment instance, so selections survive each trip to a child screen.
 */
public class PayableSearchFragment extends Fragment implements SortByFragment.SortFragmentCaller, DisplayCountFragment.DisplayCountFragmentCaller, BackKeyListener, LookUpCaller {
    public static final String FRAGMENT_NAME = "payable_search_fragment";

    private PopupController mPopupController;
    private DrawerController mDrawerController;
    private SplitViewController mSplitViewController;
    /**
     * Scroll offset saved in onDestroyView and applied again in onResume, so returning from a
     * child screen puts the form back where the user left it.
     */
    private int mScrollY = 0;

    /**
     * Property ids, grown and shrunk one at a time by didSelectLookupValue and
     * didDeselectLookupValue. The list is handed to the lookup screen as its preselection and to
     * the list fragment as a filter.
     */
    private final ArrayList<Integer> mPropertyIds = new ArrayList<>();
    private final ArrayList<Integer> mPayeeIds = new ArrayList<>();
    /**
     * Single tenant code; the empty string means no tenant is chosen, and the label is then blank.
     */
    private String mTenantCode = "";
    private final ArrayList<Integer> mAccountIds = new ArrayList<>();
    /**
     * Default of 50 rows; resetFields writes the same literal, so change both together.
     */
    private int mDisplayCount = 50;
    private SortBy mSortBy = SortBy.CONTROL_NUMBER;
    private SortOrder mSortOrder = SortOrder.DESCENDING;

    /**
     * Month and year numbers taken from mPostMonthFrom and mPostMonthTo by the update methods, and
     * sent to the list fragment instead of the Calendars. Calendar.MONTH is zero-based, so the
     * first month is stored as 0. Only the year tells that apart from the unset value 0/0.
     */
    private int mPostMonthFromMonth = 0;
    private int mPostMonthFromYear = 0;
    /**
     * Kept only to prefill the date screen and draw the label; it is always changed together with
     * its month/year pair.
     */
    private Calendar mPostMonthTo = null;
    private int mPostMonthToMonth = 0;
    private int mPostMonthToYear = 0;

    /**
     * A null invoice date means that end of the range is open; it is shown as a bare "From: " or
     * "To: " label after a reset.
     */
    private Calendar mInvoiceDateFrom = null;
    private Calendar mInvoiceDateTo = null;
    private Calendar mPostMonthFrom = null;

    /**
     * The three controllers are not used here; showPayableList forwards them unchanged to the list
     * fragment, so they must be set before a search.
     */
    public void setPopupController(PopupController controller) {mPopupController = controller;}
    public void setDrawerController(DrawerController controller) {mDrawerController = controller;}
    public void setSplitViewController(SplitViewController controller) {mSplitViewController = controller;}

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parentViewGroup, final Bundle fragBundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.payable_search, parentViewGroup, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.isUserActive(getActivity());

        // Passes the current resource configuration to the activity's onConfigurationChanged, as
        // if a change had just occurred.
        getActivity().onConfigurationChanged(getResources().getConfiguration());
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.isUserActive(getActivity());

        // Listeners and labels are rebuilt on every resume because the view is new after each
        // return from the back stack. The labels must show values that the child screens'
        // callbacks stored while this fragment was off screen.
        configureButtons();
        updateUi();

        final ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scroll_view);
        if (scrollView != null) {
            // post defers the scroll until after the pending layout pass, so the content has its
            // size when the saved offset is applied; an earlier scrollTo would be clamped.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, mScrollY);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Records the offset before the view is dropped, because the fragment instance stays on
        // the back stack with this field.
        final ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scroll_view);
        if (scrollView != null){
            mScrollY = scrollView.getScrollY();
        }
    }

    /**
     * Draws every label from the fields. With three property ids the label reads the localized
     * "selected" text, then " 3"; an empty list gives a blank label. The tenant label shows the
     * code itself. The casts require the host activity to be a MainMenuActivity with a support
     * action bar.
     */
    private void updateUi() {
        ((MainMenuActivity) getActivity()).setPreviousActionBarTitle(getString(R.string.search_payable));
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.search_payable));

        ((TextView) getView().findViewById(R.id.lbl_search_payable_property)).setText(mPropertyIds.size() > 0 ? (getString(R.string.selected)+" "+mPropertyIds.size()) : "");
        ((TextView) getView().findViewById(R.id.lbl_search_payable_payee)).setText(mPayeeIds.size() > 0 ? (getString(R.string.selected)+" "+mPayeeIds.size()) : "");
        ((TextView) getView().findViewById(R.id.lbl_search_payable_tenant)).setText(mTenantCode.length() > 0 ? mTenantCode : "");
        ((TextView) getView().findViewById(R.id.lbl_search_payable_account)).setText(mAccountIds.size() > 0 ? (getString(R.string.selected)+" "+mAccountIds.size()) : "");

        ((TextView) getView().findViewById(R.id.lbl_search_payable_display_count)).setText(Integer.toString(mDisplayCount));
        ((TextView) getView().findViewById(R.id.lbl_search_payable_sort_by)).setText(Formatter.fromSortByToLocalizedString(getActivity(), mSortBy));
        ((TextView) getView().findViewById(R.id.lbl_search_payable_sort_order)).setText(Formatter.fromSortOrderToLocalizedString(getActivity(), mSortOrder));

        ((TextView) getView().findViewById(R.id.lbl_search_payable_invoice_date_from)).setText(getString(R.string.from) + ": " + Formatter.fromCalendarToString(mInvoiceDateFrom, 2));
        ((TextView) getView().findViewById(R.id.lbl_search_payable_invoice_date_to)).setText(getString(R.string.to) + ": " + Formatter.fromCalendarToString(mInvoiceDateTo, 2));
        ((TextView) getView().findViewById(R.id.lbl_search_payable_post_month_from)).setText(getString(R.string.from) + ": " + Formatter.fromCalendarToStringMonthOnly(mPostMonthFrom, 1));
        ((TextView) getView().findViewById(R.id.lbl_search_payable_post_month_to)).setText(getString(R.string.to) + ": " + Formatter.fromCalendarToStringMonthOnly(mPostMonthTo, 1));
    }


    /**
     * Each view is null-checked, so a layout that lacks a button simply leaves it out. Every
     * handler hides the soft keyboard first, because one of the text boxes may hold focus when the
     * screen changes.
     */
    private void configureButtons(){
        final View btnPayableProperty = getView().findViewById(R.id.btn_search_payable_property);
        if (btnPayableProperty != null) {
            btnPayableProperty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    showLookUp(LookUpType.PROPERTY);

                }
            });
        }

        final View btnPayablePayee = getView().findViewById(R.id.btn_search_payable_payee);
        if (btnPayablePayee != null) {
            btnPayablePayee.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    showLookUp(LookUpType.PAYEE);
                }
            });
        }

        final View btnPayableTenant = getView().findViewById(R.id.btn_search_payable_tenant);
        if (btnPayableTenant != null) {
            btnPayableTenant.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    showLookUp(LookUpType.TENANT);
                }
            });
        }

        final View btnPayableAccount = getView().findViewById(R.id.btn_search_payable_account);
        if (btnPayableAccount != null) {
            btnPayableAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    showLookUp(LookUpType.ACCOUNT);
                }
            });
        }

        final View btnPayableInvoiceDate = getView().findViewById(R.id.btn_search_payable_invoice_date);
        if (btnPayableInvoiceDate != null) {
            btnPayableInvoiceDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    // Invoice dates use a full day picker; the post-month button below asks for a
                    // month-only picker through the context passed to showDate.
                    showDate(DateContext.SEARCH_PAYABLE_INVOICE_DATE);
                }
            });
        }

        final View btnPayablePostMonth = getView().findViewById(R.id.btn_search_payable_post_month);
        if (btnPayablePostMonth != null) {
            btnPayablePostMonth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    showDate(DateContext.SEARCH_PAYABLE_POST_MONTH);
                }
            });
        }

        final View btnPayableSortBy = getView().findViewById(R.id.btn_search_payable_sort_by);
        if (btnPayableSortBy != null) {
            btnPayableSortBy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    showSort();
                }
            });
        }

        final View btnPayableDisplayCount = getView().findViewById(R.id.btn_search_payable_display_count);
        if (btnPayableDisplayCount != null) {
            btnPayableDisplayCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    showDisplayCount();
                }
            });
        }

        final View btnReset = getView().findViewById(R.id.btn_search_payable_reset);
        if (btnReset != null) {
            btnReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    resetFields();
                }
            });
        }

        final View btnSearchPayable = getView().findViewById(R.id.btn_search_payable);
        if (btnSearchPayable != null) {
            btnSearchPayable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    showPayableList();
                }
            });
        }
    }

    /**
     * Restores the same defaults as the field initializers and writes the labels directly rather
     * than calling updateUi. The edit boxes have no backing fields, so this is the only place in
     * the class where their text is cleared; otherwise it stays in the view until the next search
     * reads it.
     */
    private void resetFields(){
        mPropertyIds.clear();
        mPayeeIds.clear();
        mTenantCode = "";
        mAccountIds.clear();
        mDisplayCount = 50;
        mSortBy = SortBy.CONTROL_NUMBER;
        mSortOrder = SortOrder.DESCENDING;
        mInvoiceDateFrom = null;
        mInvoiceDateTo = null;
        mPostMonthFrom = null;
        mPostMonthTo = null;
        // Zeroing the derived numbers matters because showPayableList sends these ints, not the
        // Calendars, to the list.
        mPostMonthFromMonth = 0;
        mPostMonthFromYear = 0;
        mPostMonthToMonth = 0;
        mPostMonthToYear = 0;

        ((TextView) getView().findViewById(R.id.lbl_search_payable_property)).setText("");
        ((TextView) getView().findViewById(R.id.lbl_search_payable_payee)).setText("");
        ((TextView) getView().findViewById(R.id.lbl_search_payable_tenant)).setText("");
        ((EditText) getView().findViewById(R.id.edittext_search_payable_control_number)).setText("");
        ((EditText) getView().findViewById(R.id.edittext_search_payable_batch)).setText("");
        ((EditText) getView().findViewById(R.id.edittext_search_payable_invoice_number)).setText("");
        ((TextView) getView().findViewById(R.id.lbl_search_payable_account)).setText("");
        ((TextView) getView().findViewById(R.id.lbl_search_payable_post_month_from)).setText(getString(R.string.from) + ": ");
        ((TextView) getView().findViewById(R.id.lbl_search_payable_post_month_to)).setText(getString(R.string.to) + ": ");
        ((TextView) getView().findViewById(R.id.lbl_search_payable_invoice_date_from)).setText(getString(R.string.from) + ": ");
        ((TextView) getView().findViewById(R.id.lbl_search_payable_invoice_date_to)).setText(getString(R.string.to) + ": ");

        ((EditText) getView().findViewById(R.id.edittext_search_payable_notes)).setText("");
        ((EditText) getView().findViewById(R.id.edittext_search_payable_doc_drawer)).setText("");
        ((EditText) getView().findViewById(R.id.edittext_search_payable_priority)).setText("");


        ((TextView) getView().findViewById(R.id.lbl_search_payable_sort_by)).setText(Formatter.fromSortByToLocalizedString(getActivity(), mSortBy));
        ((TextView) getView().findViewById(R.id.lbl_search_payable_sort_order)).setText(Formatter.fromSortOrderToLocalizedString(getActivity(), mSortOrder));
        ((TextView) getView().findViewById(R.id.lbl_search_payable_display_count)).setText(Integer.toString(mDisplayCount));
    }

    /**
     * Control number, batch, invoice number, notes, document drawer and priority are read straight
     * from the edit boxes at click time. Everything else comes from fields. The list is pushed
     * onto the back stack, so Back returns to this form with its criteria intact.
     */
    private void showPayableList(){
        PayableListFragment fragment = new PayableListFragment();
        fragment.setListType(Common.ListType.SEARCH);
        fragment.setPropertyIds(mPropertyIds);
        fragment.setPayeeIds(mPayeeIds);
        fragment.setTenantCode(mTenantCode);
        // The EditText views are read through TextView casts; EditText is a subclass, so getText
        // works the same way.
        fragment.setControlNumber(((TextView) getView().findViewById(R.id.edittext_search_payable_control_number)).getText().toString());
        fragment.setBatchNumber(((TextView) getView().findViewById(R.id.edittext_search_payable_batch)).getText().toString());
        fragment.setInvoiceNumber(((TextView) getView().findViewById(R.id.edittext_search_payable_invoice_number)).getText().toString());
        fragment.setAccountIds(mAccountIds);
        fragment.setPostMonthFromMonth(mPostMonthFromMonth);
        fragment.setPostMonthFromYear(mPostMonthFromYear);
        fragment.setPostMonthToMonth(mPostMonthToMonth);
        fragment.setPostMonthToYear(mPostMonthToYear);
        fragment.setInvoiceDateFrom(mInvoiceDateFrom);
        fragment.setInvoiceDateTo(mInvoiceDateTo);

        fragment.setNotes(((TextView) getView().findViewById(R.id.edittext_search_payable_notes)).getText().toString());
        fragment.setDocDrawer(((TextView) getView().findViewById(R.id.edittext_search_payable_doc_drawer)).getText().toString());
        fragment.setPriority(((TextView) getView().findViewById(R.id.edittext_search_payable_priority)).getText().toString());

        fragment.setSortBy(mSortBy);
        fragment.setSortOrder(mSortOrder);
        fragment.setDisplayCount(mDisplayCount);
        fragment.setPopupController(mPopupController);
        fragment.setDrawerController(mDrawerController);
        fragment.setSplitViewController(mSplitViewController);

        FragmentManager fragMgr = getFragmentManager();
        FragmentTransaction transaction = fragMgr.beginTransaction();
        // The first two animations play going forward and the last two play when Back pops the
        // entry, so the panes slide in opposite directions.
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.left_pane, fragment, "payable_list_fragment");
        transaction.addToBackStack("payable_list_fragment");
        transaction.commit();
    }

    /**
     * Opens the lookup screen for one criterion, preselecting what is already chosen. The screen
     * reports each change back through the LookUp callbacks below. The light theme is used only on
     * screens smaller than extra-large.
     */
    private void showLookUp(LookUpType type){
        // launch look up for this type
        final LookUpFragment fragment = new LookUpFragment();
        fragment.setObjectType(Common.ObjectType.PAYABLE);
        fragment.setSelectByType(LookUpSelectBy.ID);
        fragment.setLookupType(type);
        // The lookup screen gets this fragment as its target, and this fragment implements
        // LookUpCaller for its callbacks.
        fragment.setTargetFragment(this, 0);
        fragment.setDisableNavigation(false);
        fragment.setShowConfirmExit(false);
        fragment.setUseLightTheme(!Common.isXLargeScreen(getActivity()));

        if (type == LookUpType.PROPERTY){
            fragment.setSelectedIds(mPropertyIds);
        }
        else if (type == LookUpType.PAYEE){
            fragment.setSelectedIds(mPayeeIds);
        }
        else if (type == LookUpType.TENANT){
            // A tenant is a single code, not an id list, so it is wrapped in a one-item list; with
            // no tenant chosen, that item is the empty string.
            final ArrayList<String> codes = new ArrayList<>();
            codes.add(mTenantCode);

            fragment.setIsSingleSelection(true);
            fragment.setSelectedCodes(codes);
            // Overrides the ID selection mode set above; it must come after that call or tenants
            // would be matched by id.
            fragment.setSelectByType(LookUpSelectBy.CODE);
        }
        else if (type == LookUpType.ACCOUNT){
            // Account lookup shows expense accounts only, with an empty expense type and
            // expense-type access checks turned off.
            fragment.setHonorExpenseTypeAccountAccess(false);
            fragment.setExpenseType("");
            fragment.setSelectedIds(mAccountIds);
            fragment.setShowExpenseAccountOnly(true);
        }

        FragmentManager fragMgr = getFragmentManager();
        FragmentTransaction transaction = fragMgr.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.left_pane, fragment, "look_up_fragment");
        transaction.addToBackStack("look_up_fragment");
        transaction.commit();
    }

    /**
     * Prefills the picker with the current count; the choice comes back through
     * onDisplayCountSelected.
     */
    private void showDisplayCount(){
        DisplayCountFragment fragment = new DisplayCountFragment();
        fragment.setTargetFragment(this, 0);
        fragment.setDisplayCount(mDisplayCount);

        FragmentManager fragMgr = getFragmentManager();
        FragmentTransaction transaction = fragMgr.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.left_pane, fragment, "display_count_fragment");
        transaction.addToBackStack("display_count_fragment");
        transaction.commit();
    }

    /**
     * Sort field and direction are chosen on one screen but reported through two separate
     * callbacks.
     */
    private void showSort(){
        final SortByFragment fragment = new SortByFragment();
        fragment.setSortBy(mSortBy);
        fragment.setSortOrder(mSortOrder);
        fragment.setSearchType(Common.SearchType.PAYABLE);
        fragment.setTargetFragment(this, 0);
        fragment.setUseLightTheme(!Common.isXLargeScreen(getActivity()));

        FragmentManager fragMgr = getFragmentManager();
        FragmentTransaction transaction = fragMgr.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.left_pane, fragment, "sort_by_fragment");
        transaction.addToBackStack("sort_by_fragment");
        transaction.commit();
    }

    /**
     * Picks the stored range that matches the context; any other context opens the picker with
     * both ends null. The picker is month-only just for post month.
     */
    private void showDate(DateContext context){
        Calendar fromDate = null;
        Calendar toDate = null;

        if (context == DateContext.SEARCH_PAYABLE_POST_MONTH){
            fromDate = mPostMonthFrom;
            toDate = mPostMonthTo;
        }
        else if (context == DateContext.SEARCH_PAYABLE_INVOICE_DATE){
            fromDate = mInvoiceDateFrom;
            toDate = mInvoiceDateTo;
        }

        boolean isMonthOnly = context == DateContext.SEARCH_PAYABLE_POST_MONTH;
        DateFragment fragment = new DateFragment();
        fragment.setFromDate(fromDate);
        fragment.setToDate(toDate);
        fragment.setMonthOnly(isMonthOnly);
        fragment.setDateContext(context);
        fragment.setTargetFragment(this, 0);
        fragment.setUseLightTheme(!Common.isXLargeScreen(getActivity()));

        FragmentManager fragMgr = getFragmentManager();
        FragmentTransaction transaction = fragMgr.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.left_pane, fragment, "date_fragment");
        transaction.addToBackStack("date_fragment");
        transaction.commit();
    }


    /**
     * Invoice dates are stored as given; a null argument clears that end of the range.
     */
    public void updateInvoiceDateFrom(Calendar date){mInvoiceDateFrom = date;}
    public void updateInvoiceDateTo(Calendar date){mInvoiceDateTo = date;}
    /**
     * Stores the Calendar and its month and year together. A Calendar in the fourth month stores
     * 3, because Calendar.MONTH counts from zero. A null argument clears both numbers to 0.
     */
    public void updatePostMonthFrom(Calendar date){
        mPostMonthFrom = date;
        if (date != null) {
            mPostMonthFromMonth = mPostMonthFrom.get(Calendar.MONTH);
            mPostMonthFromYear = mPostMonthFrom.get(Calendar.YEAR);
        }
        else{
            mPostMonthFromMonth = 0;
            mPostMonthFromYear = 0;
        }

    }
    /**
     * Same scheme as updatePostMonthFrom, for the upper end of the range.
     */
    public void updatePostMonthTo(Calendar date){
        mPostMonthTo = date;
        if (date != null){
            mPostMonthToMonth = mPostMonthTo.get(Calendar.MONTH);
            mPostMonthToYear = mPostMonthTo.get(Calendar.YEAR);
        }
        else{
            mPostMonthToMonth = 0;
            mPostMonthToYear = 0;
        }

    }

    //region DisplayCountFragmentCaller Handlers
    @Override
    public void onDisplayCountSelected(int value) {
        // Only stores the value; the label catches up when onResume calls updateUi.
        mDisplayCount = value;
    }
    //endregion

    //region SortFragmentCaller Handlers
    @Override
    public void onSortBySelected(SortBy sortBy) {
        // Like the other callbacks, this takes effect on screen at the next resume.
        mSortBy = sortBy;
    }

    @Override
    public void onSortOrderSelected(SortOrder sortOrder) {
        mSortOrder = sortOrder;
    }
    //endregion

    @Override
    public boolean onBackPressed() { return false; }

    // region LookUpCaller Handlers
    @Override
    public void didDeselectAllLookupValues(LookUpType lookupType) {
        // Clears the whole selection for the given type; an unknown type changes nothing.
        if (lookupType == LookUpType.PROPERTY){
            mPropertyIds.clear();
        }
        else if (lookupType == LookUpType.PAYEE){
            mPayeeIds.clear();
        }
        else if (lookupType == LookUpType.TENANT){
            mTenantCode = "";
        }
        else if (lookupType == LookUpType.ACCOUNT){
            mAccountIds.clear();
        }
    }

    @Override
    public void didSelectLookupValue(LookUpType lookupType, LookupItem item) {
        // Ids are appended one per callback without checking for duplicates, so the lists hold
        // exactly what the lookup reported.
        if (lookupType == LookUpType.PROPERTY){
            mPropertyIds.add(item.getId());
        }
        else if (lookupType == LookUpType.PAYEE){
            mPayeeIds.add(item.getId());
        }
        else if (lookupType == LookUpType.TENANT){
            // A tenant selection replaces the code instead of appending, matching the
            // single-selection mode set in showLookUp.
            mTenantCode = item.getCode();
        }
        else if (lookupType == LookUpType.ACCOUNT){
            mAccountIds.add(item.getId());
        }
    }

    @Override
    public void didDeselectLookupValue(LookUpType lookupType, LookupItem item) {
        if (lookupType == LookUpType.PROPERTY){
            // Integer.valueOf makes the call remove(Object) rather than remove(int), which would
            // remove by index. It drops the first equal id and leaves the list unchanged if the id
            // is absent.
            mPropertyIds.remove(Integer.valueOf(item.getId()));
        }
        else if (lookupType == LookUpType.PAYEE){
            mPayeeIds.remove(Integer.valueOf(item.getId()));
        }
        else if (lookupType == LookUpType.TENANT){
            // Any tenant deselection clears the code, whichever item is passed, since at most one
            // code is held.
            mTenantCode = "";
        }
        else if (lookupType == LookUpType.ACCOUNT){
            mAccountIds.remove(Integer.valueOf(item.getId()));
        }
    }

    // endregion
}
