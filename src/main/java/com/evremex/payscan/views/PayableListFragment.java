/*
 * Shows a list of payables loaded from a web service, opens the tapped one in a detail fragment,
 * and lets the user check rows for batch approve, reject or next step. onActivityCreated sets the
 * page size, footer, header and batch button handlers, then either rebuilds from a saved
 * PayableList or calls refreshList. refreshList runs PayableListTask, which picks the search,
 * approval or dashboard service by mListType; onPostExecute stores the result in mListContainer
 * and calls buildList, which copies the rows into mPayableList, the list the adapter reads. Batch
 * selection keeps mBatchSelectedIds and each row's checked flag in step, and showCheckedItemsOnly
 * then updateBatchProgress track a running batch until Done reloads the list. The setters must run
 * before onActivityCreated, because defaults are filled in only where fields are still null or
 * zero.
 */
package com.evremex.payscan.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.PayableList;
import com.evremex.payscan.classes.PayableListItem;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.CustomTextWatcher;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.util.SplitViewController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Passes itself, together with mBatchSelectedIds, to the batch workflow handler in
 * onActivityCreated, and answers back presses through onBackPressed.
 */
public class PayableListFragment extends ListFragment implements BackKeyListener, com.evremex.payscan.util.BatchApproveList {

    public static final String FRAGMENT_NAME = "payable_list_fragment";

    //Search Parameters
    private ArrayList<Integer> mPropertyIds = new ArrayList<Integer>();
    /**
     * Sent to the search call and, as vendor ids, to the dashboard call; the approval list call
     * ignores it.
     */
    private ArrayList<Integer> mPayeeIds = new ArrayList<Integer>();
    /**
     * The string criteria from here through mPriority are passed unchanged to the search service
     * and are used only when mListType is SEARCH.
     */
    private String mTenantCode = "";
    private String mControlNumber = "";
    private String mBatchNumber = "";
    private String mInvoiceNumber = "";
    private ArrayList<Integer> mAccountIds = new ArrayList<Integer>();
    /**
     * Post month range held as separate month and year ints; they stay 0 unless a setter is called
     * and go to the search call as they are.
     */
    private int mPostMonthFromMonth = 0;
    private int mPostMonthFromYear = 0;
    private int mPostMonthToMonth = 0;
    private int mPostMonthToYear = 0;
    /**
     * Invoice date range; null unless set, and passed to the search call as they are.
     */
    private Calendar mInvoiceDateFrom = null;
    private Calendar mInvoiceDateTo = null;
    private String mNotes = "";
    private String mDocDrawer = "";
    private String mPriority = "";
    //List Parameters
    private Common.SortBy mSortBy;
    /**
     * mSortBy above has no default here; onActivityCreated sets it to INVOICE_DATE when it is
     * still null. Both go to the search and dashboard calls.
     */
    private Common.SortOrder mSortOrder = Common.SortOrder.DESCENDING;
    /**
     * Chooses which service PayableListTask calls, the action bar title in onResume, and whether
     * the tablet detail view goes on the back stack.
     */
    protected Common.ListType mListType = Common.ListType.APPROVAL_ONLY;
    /**
     * Number of rows requested from the service. The footer grows it by mDisplayCountIncrement, so
     * with an increment of 25 it goes 25, 50, 75, and each step reloads the whole list with the
     * larger count.
     */
    protected int mCurrentDisplayCount = 0;
    /**
     * Page size. A value of 0 means onActivityCreated reads it from shared preferences, defaulting
     * to 25.
     */
    protected int mDisplayCountIncrement = 0;
    /**
     * Total reported by the last response; buildList and shouldDisplayFooter compare it with
     * mCurrentDisplayCount to show or hide the load more footer.
     */
    protected int mTotalResultsCount;
    /**
     * Stays true until a load finishes; each onPostExecute then replaces it with the approval
     * service's permission flag.
     */
    private boolean mCanBatchApprove = true;
    protected boolean mIsInBatchProcessingMode = false;
    /**
     * Ids in the order they were checked, with no duplicates. The same instance is handed to the
     * batch handler in onActivityCreated, so it is cleared and filled in place and never
     * reassigned.
     */
    protected final ArrayList<Integer> mBatchSelectedIds = new ArrayList<>();
    /**
     * Date range sent only to the dashboard call, for list types other than SEARCH and
     * APPROVAL_ONLY.
     */
    private Calendar mDashboardFilterFromDate = null;
    private Calendar mDashboardFilterToDate = null;

    /**
     * Backing list given to the adapter. buildList and showCheckedItemsOnly clear and refill it in
     * place so the adapter keeps seeing the same object.
     */
    private final ArrayList<PayableListItem> mPayableList = new ArrayList<>();

    //Bookkeeping Variables
    protected boolean mShouldDisableBackButton = false;
    /**
     * Starts at -1, so selectItem highlights no row until one is clicked or
     * setSelectedItemObjectId is called.
     */
    protected int mSelectedItemId = -1; //Used to show which item is selected in the list
    /**
     * When true, onActivityCreated loads from the service even if a saved list is present.
     */
    private boolean mShouldRefreshList = false;
    // Keep last list in memory to handle rotation issues
    private PayableList mListContainer;

    //Adapters and Controllers
    private PayableListAdapter mAdapter;
    /**
     * These controllers are not used here directly; onListItemClick hands them to the detail
     * fragment it opens.
     */
    private PopupController mPopupController;
    private DrawerController mDrawerController;
    private SplitViewController mSplitViewController;
    private SwipeRefreshLayout mRefreshView;
    /**
     * Created once in configureListHeader and given the adapter when buildList first creates it,
     * so text typed in the search bar reaches the adapter.
     */
    protected CustomTextWatcher mFilterTextWatcher;

    /**
     * Load more footer. It is created in configureListFooter before any adapter exists, because
     * buildList passes it to the adapter and the batch mode methods hide and show it.
     */
    protected View mFooter;

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list reach the
     * next search.
     */
    public void setPropertyIds(ArrayList<Integer> propertyIds) {
        mPropertyIds = propertyIds;
    }

    public void setPayeeIds(ArrayList<Integer> payeeIds) {
        mPayeeIds = payeeIds;
    }

    public void setTenantCode(String tenantCode) {
        mTenantCode = tenantCode;
    }

    public void setControlNumber(String controlNumber) {
        mControlNumber = controlNumber;
    }

    public void setBatchNumber(String batchNumber) {
        mBatchNumber = batchNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        mInvoiceNumber = invoiceNumber;
    }

    public void setAccountIds(ArrayList<Integer> accountIds) {
        mAccountIds = accountIds;
    }

    public void setPostMonthFromMonth(int postMonthFromMonth) {
        mPostMonthFromMonth = postMonthFromMonth;
    }

    public void setPostMonthFromYear(int postMonthFromYear) {
        mPostMonthFromYear = postMonthFromYear;
    }

    public void setPostMonthToMonth(int postMonthToMonth) {
        mPostMonthToMonth = postMonthToMonth;
    }

    public void setPostMonthToYear(int postMonthToYear) {
        mPostMonthToYear = postMonthToYear;
    }

    public void setInvoiceDateFrom (Calendar invoiceDateFrom) {
        mInvoiceDateFrom = invoiceDateFrom;
    }

    public void setInvoiceDateTo (Calendar invoiceDateTo) {
        mInvoiceDateTo = invoiceDateTo;
    }

    public void setNotes (String notes) {
        mNotes = notes;
    }

    public void setDocDrawer (String drawer) {
        mDocDrawer = drawer;
    }

    public void setPriority (String priority) {
        mPriority = priority;
    }

    public void setSortBy (Common.SortBy sortBy) {
        mSortBy = sortBy;
    }

    public Common.SortBy getSortBy() {
        return mSortBy;
    }

    public void setSortOrder (Common.SortOrder so) {
        mSortOrder = so;
    }

    public Common.SortOrder getSortOrder() {
        return mSortOrder;
    }

    public void setListType (Common.ListType lt) {
        mListType = lt;
    }

    public Common.ListType getListType () {
        return mListType;
    }

    /**
     * Sets the page increment, not the current count; the first page size comes from this value in
     * onActivityCreated.
     */
    public void setDisplayCount (int dc) {
        mDisplayCountIncrement = dc;
    }

    /**
     * Marks which payable to highlight; buildList and exitBatchProcessingMode apply it through
     * selectItem.
     */
    public void setSelectedItemObjectId (int id) {
        mSelectedItemId = id;
    }

    public int getSelectedItemObjectId () {
        return mSelectedItemId;
    }

    public void setDashboardFilterFromDate (Calendar from) {
        mDashboardFilterFromDate = from;
    }

    public void setDashboardFilterToDate (Calendar to) {
        mDashboardFilterToDate = to;
    }

    public int getSelectedIdSize() {
        return mBatchSelectedIds.size();
    }

    public boolean isInBatchProcessingMode() {
        return mIsInBatchProcessingMode;
    }

    /**
     * True from showCheckedItemsOnly until the Done button is pressed, while a batch action is
     * running.
     */
    public boolean shouldDisableBackButton() {
        return mShouldDisableBackButton;
    }

    public void setPopupController (PopupController pc) {
        mPopupController = pc;
    }

    public void setDrawerController(DrawerController dc) {
        mDrawerController = dc;
    }

    public void setSplitViewController(SplitViewController sc) {
        mSplitViewController = sc;
    }

    /**
     * Set to true to force a fresh load when the view is next created, instead of reusing a saved
     * list.
     */
    public void setShouldRefreshList (boolean srl) {
        mShouldRefreshList = srl;
    }

    /**
     * Reflects the permission returned by the approval service on the last load, or true before
     * any load has finished.
     */
    public boolean canBatchApprove() {
        return mCanBatchApprove;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the list saved in onSaveInstanceState so onActivityCreated can rebuild the rows
        // without a network call. The key is removed from the bundle once it has been read.
        if (savedInstanceState != null && savedInstanceState.getSerializable("payable_list") != null) {
            mListContainer = (PayableList) savedInstanceState.getSerializable("payable_list");
            savedInstanceState.remove("payable_list");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.payable_list, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.isUserActive(getActivity());

        // The shared touch listener hides the search clear button and the keyboard whenever the
        // list is touched.
        getListView().setOnTouchListener(mTouchListener);
        getListView().setFastScrollEnabled(true);
        getListView().setDividerHeight(0);
        // setFastScrollAlwaysVisible exists only from API 11, so it is guarded by the SDK check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getListView().setFastScrollAlwaysVisible(true);
        }

        if (mSortBy == null) mSortBy = Common.SortBy.INVOICE_DATE;

        // An increment set earlier through setDisplayCount wins; otherwise the saved results per
        // page preference is used, or 25 when none is stored.
        if (mDisplayCountIncrement == 0) {
            mDisplayCountIncrement = getActivity().getSharedPreferences(getString(R.string.pref_name),
                    Context.MODE_PRIVATE).getInt(getString(R.string.results_per_page), 25);
        }
        // Only fills the count when it is 0, so a fragment whose view is recreated keeps the count
        // it had grown to through load more.
        if (mCurrentDisplayCount == 0) {
            mCurrentDisplayCount += mDisplayCountIncrement;
        }

        // The footer is added before any adapter is set on the ListView, which older ListView
        // versions require, and the header then hooks the search bar to mFilterTextWatcher.
        configureListFooter();
        configureListHeader();

        //Initialize Batch Processing Handlers
        com.evremex.payscan.webservices.WorkflowGetNextStepBatch workflowGetNextStepBatch =
                new com.evremex.payscan.webservices.WorkflowGetNextStepBatch(this, mBatchSelectedIds);
        // One handler serves all three buttons and reads the same mBatchSelectedIds instance that
        // the selection methods change.
        getView().findViewById(R.id.btn_approve).setOnClickListener(workflowGetNextStepBatch);
        getView().findViewById(R.id.btn_reject).setOnClickListener(workflowGetNextStepBatch);
        getView().findViewById(R.id.btn_next_step).setOnClickListener(workflowGetNextStepBatch);

        mRefreshView = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_view);
        // Swipe refresh reloads the list; batch mode turns it off so the rows can't change while
        // items are checked.
        mRefreshView.setEnabled(true);
        mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });

        // Reuses the saved list only when it has rows and no refresh was requested; an empty or
        // missing list always triggers a load.
        if (mListContainer != null && mListContainer.getPayableListItems().size() > 0 &&
                !mShouldRefreshList) {
            buildList(mListContainer);
        } else { refreshList(); }
    }

    @Override
    public void onResume () {
        super.onResume();
        Common.isUserActive(getActivity());
        // On screens that are not extra large the detail view is not shown beside the list, so no
        // row stays highlighted.
        if (!Common.isXLargeScreen(getActivity())) clearAllSelectedItems();
        if (getView() != null) Common.hideSoftKeyboard(getView().findViewById(R.id.list_header_search_bar));

        String actionBarTitle;
        // Any list type not handled below falls back to the generic payables title.
        switch (mListType) {
            case APPROVAL_ONLY: actionBarTitle = getString(R.string.payable_approval_list); break;
            case SEARCH: actionBarTitle = getString(R.string.search_results); break;
            case UNPOSTED_BATCHES: actionBarTitle = getString(R.string.payable_unposted_batches); break;
            case PENDING_PAYMENT_APPROVAL: actionBarTitle = getString(R.string.payable_pending_payment_approval); break;
            case APPROVED_UNPAID_PARTIALLY_PAID: actionBarTitle = getString(R.string.payable_approved_unpaid_or_partially_paid); break;
            default: actionBarTitle = getString(R.string.payables);
        }

        ((MainMenuActivity) getActivity()).setPreviousActionBarTitle(actionBarTitle);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(actionBarTitle);
    }

    //Interface Implementation
    public boolean onBackPressed() {
        // Consumes back only while in batch mode with at least one checked row. While a batch
        // action runs, back is still consumed but nothing is cleared, so it does nothing.
        boolean backConsumed = false;
        //Handle Checked Items and exit batch processing mode if we are in it
        if (mIsInBatchProcessingMode && mBatchSelectedIds.size() > 0) {
            if(!mShouldDisableBackButton) clearCheckSelection();
            backConsumed = true;
        }
        return backConsumed;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the adapter with the view, so the next buildList creates a new adapter bound to
        // the new ListView and footer.
        setListAdapter(null);
        mAdapter = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only a list with rows, which matches the non-empty check in onActivityCreated.
        if (mListContainer != null && mListContainer.getPayableListItems().size() > 0) {
            outState.putSerializable("payable_list", mListContainer);
        }
    }

    /**
     * On clicking a list item...
     *   - If Large Screen, show the payable in the right pane; lists other than approval and search
     *     results also add it to the back stack
     *   - Otherwise, launch the phone fragment in the left pane
     *   - In batch processing mode, toggle the item's check instead
     */
    public void onListItemClick(ListView l, View view, int position, long id) {
        if (!mIsInBatchProcessingMode) {
            //Get the payable ID
            mSelectedItemId = mAdapter.getItem(position).getPayableId();

            //Refresh right pane fragment
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // On extra large screens the row is highlighted and the detail fragment replaces the
            // right pane, carrying the list type and the controllers.
            if (Common.isXLargeScreen(getActivity())) {
                selectItem(mSelectedItemId);
                PayableFragmentTablet payableFragmentTablet = new PayableFragmentTablet();
                payableFragmentTablet.setPayableId(mSelectedItemId);
                payableFragmentTablet.setListType(mListType);
                payableFragmentTablet.setPopupController(mPopupController);
                payableFragmentTablet.setDrawerController(mDrawerController);
                payableFragmentTablet.setSplitViewController(mSplitViewController);
                // For dashboard lists any earlier tablet entry is popped, inclusive, before a new
                // one is added, so the back stack holds at most one such entry. Approval and
                // search lists replace the pane without a back stack entry.
                if (mListType != Common.ListType.APPROVAL_ONLY && mListType != Common.ListType.SEARCH) {
                    getFragmentManager().popBackStack("payable_tablet_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ft.addToBackStack("payable_tablet_fragment");
                }
                ft.replace(R.id.right_pane, payableFragmentTablet, "payable_tablet_fragment");
            } else {
                PayableFragmentPhone payableFragmentPhone = new PayableFragmentPhone();
                payableFragmentPhone.setPayableId(mSelectedItemId);
                payableFragmentPhone.setDrawerController(mDrawerController);
                // The four animations cover entering, leaving, and popping back in and out, so the
                // phone detail slides in from the right and back out on return.
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right
                );
                ft.replace(R.id.left_pane, payableFragmentPhone, "payable_fragment_phone");
                ft.addToBackStack("payable_fragment_phone");
            }
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.commit();
        } else { //Select rows while in batch processing mode
            //Get the payable item
            PayableListItem item = mPayableList.get(position);
            if (item != null) {
                // Only rows in the DEFAULT state toggle; a failed row shows its stored error, and
                // rows that are in progress or succeeded ignore the tap.
                if (item.getListItemState() == com.evremex.payscan.util.Common.ListItemState.DEFAULT) {
                    if (item.isChecked()) {
                        removeIdFromBatchSelection(item.getPayableId(), position);
                    } else {
                        addIdToBatchSelection(item.getPayableId(), position);
                    }
                } else if (item.getListItemState() ==  com.evremex.payscan.util.Common.ListItemState.UPDATE_FAIL) {
                    if(item.getErrorMessage().length()>0) {
                        SimpleDialog.createInformationDialog(getActivity(), "", item.getErrorMessage());
                    }
                }
            }
        }
    }

    /**
     * A null or empty message is replaced with the generic service failure text. Retry calls
     * refreshList again; any exception while building the dialog is printed and swallowed.
     */
    protected void showErrorDialog(String errorMessage) {
        try {
            if (errorMessage == null || errorMessage.length() == 0) {
                errorMessage = getString(R.string.web_service_failed);
            }
            SimpleDialog.createWarningDialog(getActivity(), "", errorMessage, getString(R.string.retry), getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            refreshList();
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores an id that is already selected, enters batch mode, and relabels the three buttons
     * with the count, so with three checked rows the first reads Approve (3).
     */
    public void addIdToBatchSelection(int payableId, int positionInList) {
        if (!mBatchSelectedIds.contains(payableId)) mBatchSelectedIds.add(payableId);
        if (mBatchSelectedIds.size() > 0) {
            toBatchProcessingMode();
            ((TextView) getView().findViewById(R.id.btn_approve)).setText(getString(R.string.approve) + " (" + mBatchSelectedIds.size() + ")");
            ((TextView) getView().findViewById(R.id.btn_reject)).setText(getString(R.string.reject) + " (" + mBatchSelectedIds.size() + ")");
            ((TextView) getView().findViewById(R.id.btn_next_step)).setText(getString(R.string.next_step) + " (" + mBatchSelectedIds.size() + ")");
        }

        //At this point we know the user is trying to check an item, so the selection highlight is cleared
        clearAllSelectedItems();

        // The position is checked against mPayableList, so an out of range position still changes
        // the id list but checks no row.
        if (positionInList >= 0 && positionInList < mPayableList.size()) {
            PayableListItem li = mPayableList.get(positionInList);
            li.setChecked(true);
        }

        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    /**
     * Removing the last id calls exitBatchProcessingMode, which also clears every check and the id
     * list; otherwise the button counts are relabelled.
     */
    public void removeIdFromBatchSelection(int payableId, int positionInList) {
        if (mBatchSelectedIds.contains(payableId)) mBatchSelectedIds.remove(Integer.valueOf(payableId));
        if (mBatchSelectedIds.size() < 1) {
            exitBatchProcessingMode();
        } else {
            ((TextView) getView().findViewById(R.id.btn_approve)).setText(getString(R.string.approve) + " (" + mBatchSelectedIds.size() + ")");
            ((TextView) getView().findViewById(R.id.btn_reject)).setText(getString(R.string.reject) + " (" + mBatchSelectedIds.size() + ")");
            ((TextView) getView().findViewById(R.id.btn_next_step)).setText(getString(R.string.next_step) + " (" + mBatchSelectedIds.size() + ")");
        }

        if ((positionInList >= 0) && (positionInList < mPayableList.size())) {
            PayableListItem li = mPayableList.get(positionInList);
            li.setChecked(false);
        }

        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    /**
     * Unchecks every row, empties the id list and leaves batch mode; onBackPressed uses this when
     * back is pressed during a selection.
     */
    public void clearCheckSelection() {
        Iterator<PayableListItem> iterator = mPayableList.iterator();
        while (iterator.hasNext())
        {
            PayableListItem next = iterator.next();
            next.setChecked(false);
        }
        mBatchSelectedIds.clear();

        exitBatchProcessingMode();

        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the batch buttons and turns off the search bar, footer and swipe refresh, so the list
     * can't be reloaded or filtered while rows are checked.
     */
    private void toBatchProcessingMode () {
        getView().findViewById(R.id.section_list_batch_processing_buttons).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.list_header_search_bar).setEnabled(false);
        mFooter.setVisibility(View.GONE);
        mRefreshView.setEnabled(false);
        mIsInBatchProcessingMode = true;
    }

    /**
     * Restores the highlight on extra large screens, since addIdToBatchSelection cleared it, then
     * hides both batch sections and turns the search bar, footer and refresh back on.
     */
    private void exitBatchProcessingMode () {
        if (Common.isXLargeScreen(getActivity())) selectItem(mSelectedItemId);
        Iterator<PayableListItem> iterator = mPayableList.iterator();
        while (iterator.hasNext())
        {
            PayableListItem next = iterator.next();
            next.setChecked(false);
        }

        getView().findViewById(R.id.section_list_batch_processing_buttons).setVisibility(View.GONE);
        getView().findViewById(R.id.section_list_batch_processing_progress_bar).setVisibility(View.GONE);
        getView().findViewById(R.id.list_header_search_bar).setEnabled(true);
        mFooter.setVisibility(View.VISIBLE);
        mRefreshView.setEnabled(true);
        mIsInBatchProcessingMode = false;
        mBatchSelectedIds.clear();
    }

    /**
     * Called when a batch action starts. The list shrinks to the checked rows, in the order they
     * were checked, and each one is marked as in progress. Back stays disabled until Done
     * is pressed.
     */
    public void showCheckedItemsOnly () {
        // Blocks back until Done. Each selected id is looked up among the adapter's current rows
        // in check order; a matching row is marked in progress and kept, and an id with no
        // matching row is left out.
        mShouldDisableBackButton = true;
        ArrayList<PayableListItem> filteredList = new ArrayList<PayableListItem>();
        Iterator<Integer> iterator = mBatchSelectedIds.iterator();
        while (iterator.hasNext()) {
            Integer payableId = iterator.next();
            for (int i = 0; i < mAdapter.getCount(); i++) {
                PayableListItem li = mAdapter.getItem(i);
                if (li != null && li.getPayableId() == payableId) {
                    li.setListItemState(com.evremex.payscan.util.Common.ListItemState.UPDATE_IN_PROGRESS);
                    filteredList.add(li);
                    break;
                }
            }
        }

        // Refills the backing list in place, so the adapter now shows only the checked rows.
        mPayableList.clear();
        Iterator<PayableListItem> listIterator = filteredList.iterator();
        while (listIterator.hasNext()) {
            PayableListItem next = listIterator.next();
            mPayableList.add(next);
        }

        mAdapter.notifyDataSetChanged();
        getView().findViewById(R.id.section_list_batch_processing_buttons).setVisibility(View.GONE);
        getView().findViewById(R.id.section_list_batch_processing_progress_bar).setVisibility(View.VISIBLE);
        Button doneButton = (Button) getView().findViewById(R.id.batch_processing_progress_done_button);
        // Done stays disabled and grey until updateBatchProgress finds that every row has
        // finished.
        doneButton.setEnabled(false);
        doneButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
    }

    /**
     * An id of 0 or less marks no row and only recomputes the progress. A matching row becomes
     * UPDATE_SUCCESS or UPDATE_FAIL and keeps the given message, which a later tap in batch mode
     * shows.
     */
    public void updateBatchProgress(int payableId, boolean success, String errorMessage) {
        if (payableId > 0) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                PayableListItem li = mAdapter.getItem(i);
                if (li != null && li.getPayableId() == payableId) {
                    li.setListItemState(success ? com.evremex.payscan.util.Common.ListItemState.UPDATE_SUCCESS : com.evremex.payscan.util.Common.ListItemState.UPDATE_FAIL);
                    li.setErrorMessage(errorMessage);
                }
            }

            if (mAdapter != null) mAdapter.notifyDataSetChanged();
        }

        // A row counts as done once it has either succeeded or failed; any other state leaves
        // complete false.
        int count = 0;
        boolean complete = true;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            PayableListItem li = mAdapter.getItem(i);
            if (li.getListItemState()!= com.evremex.payscan.util.Common.ListItemState.UPDATE_FAIL && li.getListItemState()!= com.evremex.payscan.util.Common.ListItemState.UPDATE_SUCCESS) {
                complete = false;
            } else {
                count+=1;
            }
        }

        ProgressBar progressBar = (android.widget.ProgressBar) getView().findViewById(R.id.batch_processing_progress_bar);
        // Multiplies before dividing so integer math keeps the fraction: with a maximum of 100 and
        // 3 of 4 rows done the bar shows 100 * 3 / 4 = 75, whereas 3 / 4 first would give 0.
        progressBar.setProgress(progressBar.getMax() * count / mAdapter.getCount());
        ((TextView) getView().findViewById(R.id.batch_processing_progress_text)).setText(getString(R.string.updated) + " " + count + " " + getString(R.string.of) + " " + mAdapter.getCount() + " " + getString(R.string.items));

        // Once all rows are done, Done is enabled and turned white; pressing it releases back,
        // leaves batch mode and reloads the full list.
        if (complete) {
            Button doneButton = (Button) getView().findViewById(R.id.batch_processing_progress_done_button);
            doneButton.setEnabled(true);
            doneButton.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mShouldDisableBackButton = false;
                    exitBatchProcessingMode();
                    new PayableListTask().execute();
                }
            });
        }
    }

    /**
     * Does nothing when the load returned no list, which leaves the current rows in place.
     */
    private void buildList(PayableList payableList) {
        if (payableList == null) {
            return;
        }

        //Mark selected row if in XLarge screen
        if (getFragmentManager() != null) {
            // If a tablet detail fragment is showing, the new rows are marked so that only the
            // payable it displays is highlighted.
            Fragment localFragment = getFragmentManager().findFragmentById(R.id.right_pane);
            if (localFragment instanceof PayableFragmentTablet) {
                PayableFragmentTablet payableFragmentTablet = (PayableFragmentTablet) localFragment;
                int selectedPayableId = payableFragmentTablet.getPayableId();

                for (PayableListItem payableListItem : payableList.getPayableListItems()) {
                    payableListItem.setSelected(payableListItem.getPayableId() == selectedPayableId);
                }
            }
        }

        mPayableList.clear(); //Clear List
        for (PayableListItem payableListItem : payableList.getPayableListItems()) {
            mPayableList.add(payableListItem);
        }

        // An existing adapter is notified and handed the new full list; otherwise a new adapter
        // over mPayableList is created and also given to the search text watcher.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            mAdapter.setOriginalList(payableList.getPayableListItems());
        } else {
            PayableListAdapter payableListAdapter = new PayableListAdapter(this, R.layout.list_item_payable, mPayableList, mFooter);
            setListAdapter(payableListAdapter);
            mFilterTextWatcher.setAdapter(payableListAdapter);
            mAdapter = payableListAdapter;
        }
          
        //Show or hide the load more footer
        mTotalResultsCount = payableList.getTotalResultsCount();
        // The footer shows only when more results exist than were requested; with 60 total and 25
        // requested it reads Displaying 25 of 60.
        if (mTotalResultsCount <= mCurrentDisplayCount) {
            mFooter.setVisibility(View.GONE);
        } else {
            mFooter.setVisibility(View.VISIBLE);
            ((TextView) mFooter.findViewById(R.id.lbl_list_footer_display_more_title)).setText(getString(R.string.load_more) + " " + getString(R.string.payables));
            ((TextView) mFooter.findViewById(R.id.lbl_list_footer_display_more_subtitle)).setText(getString(R.string.displaying) + " " + mCurrentDisplayCount + " " + getString(R.string.of) + " " + mTotalResultsCount + " " + getString(R.string.payables));
        }
        // Hides the footer spinner that onPreExecute or a footer tap turned on.
        mFooter.findViewById(R.id.progressbar_list_footer_display_more).setVisibility(View.INVISIBLE);
              
        //Select Item
        selectItem(mSelectedItemId);
          
    }

    //Select row and update adapter
    public void selectItem(int id) {
        // Highlights only the row whose payable id equals the given id; an id that matches no row
        // clears every highlight.
        Iterator<PayableListItem> i = mPayableList.iterator();
        while (i.hasNext()) {
            PayableListItem payableListItem = i.next();
            payableListItem.setSelected(payableListItem.getPayableId() == id);
        }
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    /**
     * Removes the highlight from every row without changing mSelectedItemId, so selectItem can
     * restore it later.
     */
    public void clearAllSelectedItems() {
        Iterator<PayableListItem> i = mPayableList.iterator();
        while (i.hasNext()) {
            PayableListItem payableListItem = i.next();
            payableListItem.setSelected(false);
        }
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }
     
    /**
     *List Data Access Management
     */
    public void refreshList() {
        // Creates a new task on each call, since an AsyncTask instance can run only once.
        new PayableListTask().execute();
    }
     
    /**
     * Loads one list of payables in the background while a cancelable progress dialog is shown,
     * then builds the rows or reports the error.
     */
    private class PayableListTask extends AsyncTask<Void, Void, com.evremex.payscan.classes.PayableList> {
         
        /**
         * Holds the exception message from doInBackground, which onCancelled reads to choose which
         * dialog to show.
         */
        private String mErrorMsg = "";
        /**
         * Used for the approval list call, and its permission flag is read in onPostExecute after
         * each load.
         */
        private final com.evremex.payscan.webservices.PayableListWs mApprovalListWs = new com.evremex.payscan.webservices.PayableListWs();
        /**
         * Built from the activity when the task is created, so a task must be created while the
         * fragment is attached.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
        /**
         * Set when the user cancels the progress dialog, so that cancel does not produce an error
         * dialog.
         */
        private boolean mHideWarning = false;
         
        protected void onPreExecute() {
            // The search bar stays disabled during the load and is turned back on in both
            // onPostExecute and onCancelled.
            getView().findViewById(R.id.list_header_search_bar).setEnabled(false);
            mFooter.findViewById(R.id.progressbar_list_footer_display_more).setVisibility(View.VISIBLE);
            mProgressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.progress_medium_holo));
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCancelable(true);
            // Cancelling the dialog cancels the task, so onCancelled runs instead of
            // onPostExecute.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    mHideWarning = true;
                    cancel(true);
                }
            });
            mProgressDialog.show();
        }
         
        protected com.evremex.payscan.classes.PayableList doInBackground(Void... params) {
            com.evremex.payscan.classes.PayableList pl = null;
            try {
                // Each call passes mCurrentDisplayCount, so load more asks for the larger count
                // and every load returns the full list from the start.
                if (mListType == Common.ListType.SEARCH) {
                    pl = com.evremex.payscan.webservices.PayableSearchWs.payableSearch(getActivity(), mPropertyIds, mPayeeIds,
                            mTenantCode, mControlNumber, mBatchNumber, mInvoiceNumber, mAccountIds,
                            mPostMonthFromMonth, mPostMonthFromYear, mPostMonthToMonth, mPostMonthToYear,
                            mInvoiceDateFrom, mInvoiceDateTo, mNotes, mDocDrawer, mPriority,
                            mSortBy, mSortOrder, mCurrentDisplayCount);
                } else if (mListType == Common.ListType.APPROVAL_ONLY) {
                    mApprovalListWs.setDisplayCount(mCurrentDisplayCount);
                    pl = mApprovalListWs.payableList(getActivity());
                } else {
                    com.evremex.payscan.webservices.PayableListDashboardWs plws = new com.evremex.payscan.webservices.PayableListDashboardWs();
                    plws.setDateFrom(mDashboardFilterFromDate);
                    plws.setDateTo(mDashboardFilterToDate);
                    plws.setDisplayCount(mCurrentDisplayCount);
                    plws.setListType(mListType);
                    plws.setPropertyIds(mPropertyIds);
                    plws.setVendorIds(mPayeeIds);
                    plws.setSortBy(mSortBy);
                    plws.setSortOrder(mSortOrder);
                    pl = plws.dashboardPayableList(getActivity());
                }
            } catch (Exception e) {
                // A failure records its message and cancels the task, so onCancelled shows the
                // error and onPostExecute never receives the null result.
                mErrorMsg = e.getMessage();
                cancel(true);
            }
            return pl;
        }
         
        protected void onPostExecute(com.evremex.payscan.classes.PayableList payableList) {
            try {
                mProgressDialog.dismiss();
                mRefreshView.setRefreshing(false);
                // The result is kept in mListContainer so onSaveInstanceState can save it across
                // rotation.
                mListContainer = payableList;
                mCanBatchApprove = mApprovalListWs.hasBatchApprovalPermission();
                getView().findViewById(R.id.list_header_search_bar).setEnabled(true);
                buildList(mListContainer);
                // For the approval list, the total count is pushed to the main menu fragment if it
                // is present.
                if (mListType == Common.ListType.APPROVAL_ONLY) {
                    MainMenuFragment mainMenuFragment = (MainMenuFragment) getFragmentManager().findFragmentByTag("main_menu_fragment");
                    if (mainMenuFragment != null) {
                        mainMenuFragment.setPayableApprovalCount(payableList.getTotalResultsCount());
                    }
                }
            } catch (Exception e) {
                // Any failure while applying the result is printed and swallowed.
                e.printStackTrace();
            }
        }
         
        protected void onCancelled() {
            try {
                mProgressDialog.dismiss();
                mRefreshView.setRefreshing(false);
                mFooter.findViewById(R.id.progressbar_list_footer_display_more).setVisibility(View.INVISIBLE);
                if (getView() != null) getView().findViewById(R.id.list_header_search_bar).setEnabled(true);
                // A certificate pin failure shows the certificate dialog, and accepting it starts
                // a new load; other failures show the retry dialog unless the user cancelled the
                // load.
                if ("Certificate PIN Error".equals(mErrorMsg)) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() {
                            new PayableListTask().execute();
                        }
                    }).show();
                } else {
                    if (!mHideWarning) showErrorDialog(mErrorMsg);
                }
            
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Hide the clear button and keyboard when the user touches elsewhere
    protected final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (getView() != null && getView().findViewById(R.id.btn_list_header_clear) != null) {
                getView().findViewById(R.id.btn_list_header_clear).setVisibility(View.GONE);
                Common.hideSoftKeyboard(v);
            }

            // Returns false so the touch still reaches the list for scrolling and clicks.
            return false;
        }
    };

    /**
     * Configure the list header, which includes the search bar, clear button and setup
     * click handlers
     */
    private void configureListHeader() {
        // The watcher is created only once, so the same instance survives a recreated view and can
        // be handed the adapter later.
        if (mFilterTextWatcher == null) {
            mFilterTextWatcher = new CustomTextWatcher();
        }

        // Without a view there is no search bar to set up; the watcher still exists for buildList
        // to use.
        if (getView() == null) return;
        final EditText searchBar = (EditText) this.getView().findViewById(R.id.list_header_search_bar);
        final ImageView clearButton = (ImageView) this.getView().findViewById(R.id.btn_list_header_clear);

        // Each new view has a new EditText, so the watcher is attached again every time this
        // method runs.
        searchBar.addTextChangedListener(mFilterTextWatcher);

        //Show the clear button when the search bar is touched
        searchBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                clearButton.setVisibility(View.VISIBLE);
                Common.showSoftKeyboard(searchBar);
                // Returns false so the EditText still handles the touch and takes focus.
                return false;
            }
        });

        // The close and search icons pick a lighter or darker variant by screen size.
        clearButton.setImageDrawable(ContextCompat.getDrawable(
                getActivity(), Common.isXLargeScreen(getActivity()) ?
                R.drawable.ic_action_close : R.drawable.ic_action_close_dark
        ));

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBar.setText("");
            }
        });

        //Pick the search icon variant based on screen size
        ((ImageView) this.getView().findViewById(R.id.img_list_header_search)).setImageDrawable(
                ContextCompat.getDrawable(getActivity(), Common.isXLargeScreen(getActivity()) ?
                        R.drawable.ic_action_search : R.drawable.ic_action_search_dark
                ));
    }

    /**
     * Configure the footer containing the display more button
     */
    private void configureListFooter() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFooter = inflater.inflate(R.layout.list_footer_display_more, this.getListView(), false);
        mFooter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mFooter.findViewById(R.id.progressbar_list_footer_display_more).setVisibility(View.VISIBLE);
                // Raises the requested count by one page, for example from 25 to 50, and reloads
                // the whole list with it.
                mCurrentDisplayCount += mDisplayCountIncrement;
                refreshList();
            }
        });
        // Touching the footer also hides the search clear button and the keyboard.
        mFooter.setOnTouchListener(mTouchListener);
        this.getListView().addFooterView(mFooter);
    }

    /**
     * Uses the same test as buildList: true only while the reported total exceeds the number of
     * rows requested.
     */
    public boolean shouldDisplayFooter() {
        return mTotalResultsCount > mCurrentDisplayCount;
    }
}
