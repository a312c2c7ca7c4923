/*
 * Shows a paged list of purchase orders fetched by one of three web services, chosen by the list
 * type, and lets the user open a detail fragment or multi-select rows for a batch workflow action.
 * Callers set filter and controller fields through setters. onActivityCreated then builds the
 * footer and header, and either rebuilds from a saved PoList or starts a PoListTask, whose
 * onPostExecute stores the result in mListContainer and calls buildList. buildList copies the rows
 * into mList, the same list the adapter renders, so every later selection change mutates mList and
 * then notifies the adapter. Paging re-fetches the whole list with a larger count. Batch mode
 * shares mBatchSelectedIds with a WorkflowGetNextStepBatch handler and reports results through
 * showCheckedItemsOnly and updateBatchProgress.
 */
package com.evremex.payscan.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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
import com.evremex.payscan.classes.PoList;
import com.evremex.payscan.classes.PoListItem;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.BatchApproveList;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Common.ListItemState;
import com.evremex.payscan.util.Common.ListType;
import com.evremex.payscan.util.Common.SortBy;
import com.evremex.payscan.util.Common.SortOrder;
import com.evremex.payscan.util.CustomTextWatcher;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.util.SplitViewController;
import com.evremex.payscan.webservices.PoListDashboardWs;
import com.evremex.payscan.webservices.PoListWs;
import com.evremex.payscan.webservices.PoSearchWs;
import com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode;
import com.evremex.payscan.webservices.WorkflowGetNextStepBatch;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements BackKeyListener so a back press can clear a batch selection, and BatchApproveList so
 * batch selection and progress are driven through the interface methods overridden below.
 */
public class PoListFragment extends ListFragment implements BackKeyListener, BatchApproveList {
    /**
     * Search filters: these lists, the flags and the date ranges below are passed only to the
     * search call, except property and vendor ids, which the dashboard call also receives.
     */
    private ArrayList<Integer> mPropertyId = new ArrayList<Integer>();
    private ArrayList<Integer> mPoId = new ArrayList<Integer>();
    private ArrayList<Integer> mVendorId = new ArrayList<Integer>();
    private ArrayList<Integer> mStockId = new ArrayList<Integer>();
    private ArrayList<Integer> mPayAccountId = new ArrayList<Integer>();
    private ArrayList<Integer> mUserId = new ArrayList<Integer>();
    private String mBatchName = "";
    private boolean mOpenOnly = false;
    private boolean mApprovalOnly = false;
    private boolean mReceivableOnly = false;
    private ArrayList<String> mExpenseType = new ArrayList<String>();
    /**
     * Date bounds start as null and are forwarded unchanged to the search call.
     */
    private Calendar mOrderDateFrom = null;
    private Calendar mOrderDateTo = null;
    private Calendar mScheduledDeliveryDateFrom = null;
    private Calendar mScheduledDeliveryDateTo = null;
    private Calendar mActualDeliveryDateFrom = null;
    private Calendar mActualDeliveryDateTo = null;
    private Calendar mPaymentDueDateFrom = null;
    private Calendar mPaymentDueDateTo = null;
    private Calendar mRequiredByDateFrom = null;
    private Calendar mRequiredByDateTo = null;
    private Calendar mCloseDateFrom = null;
    private Calendar mCloseDateTo = null;
    private SortOrder mSortOrder = SortOrder.DESCENDING;
    /**
     * Stays null until onActivityCreated defaults it to ORDER_DATE if no caller set it.
     */
    private SortBy mSortBy;
    /**
     * Chooses both the web service used by PoListTask and the action bar title set in onResume.
     */
    private ListType mListType = ListType.APPROVAL_ONLY;
    /**
     * Total reported by the last built list; shouldDisplayFooter compares it with
     * mCurrentDisplayCount.
     */
    private int mTotalResultsCount;
    /**
     * Number of rows requested from the server. It grows by mDisplayCountIncrement on each footer
     * click, so with an increment of 25 it goes 25, 50, 75, and the whole list is re-fetched each
     * time.
     */
    private int mCurrentDisplayCount = 0;
    /**
     * Page size; 0 means unset and is resolved from shared preferences in onActivityCreated.
     */
    private int mDisplayCountIncrement = 0;
    /**
     * Replaced after every completed fetch with the permission reported by the approval-list
     * service object.
     */
    private boolean mCanBatchApprove = true;
    private boolean mIsInBatchProcessingMode = false;
    /**
     * PO ids checked for batch processing. The same instance is handed to
     * WorkflowGetNextStepBatch, so it is only cleared or edited in place, never reassigned.
     */
    private final ArrayList<Integer> mBatchSelectedIds = new ArrayList<Integer>();
    private View mFooter;
    private PoListAdapter mAdapter;
    /**
     * Last fetched result. It is saved to and restored from the instance-state bundle under
     * "po_list" so a recreated view can skip a fetch.
     */
    private PoList mListContainer;
    private SwipeRefreshLayout mRefreshView;
    private CustomTextWatcher mFilterTextWatcher;
    private Calendar mDashboardFilterDateFrom = null;
    private Calendar mDashboardFilterDateTo = null;
    /**
     * Rows shown by the adapter, which is constructed with this list, so it is cleared and
     * refilled rather than replaced.
     */
    private final ArrayList<PoListItem> mList = new ArrayList<PoListItem>();
    /**
     * True while batch results are on screen, from showCheckedItemsOnly until the Done button is
     * pressed.
     */
    private boolean mShouldDisableBackButton = false;
    private PopupController mPopupController;
    private SplitViewController mSplitViewController;
    private DrawerController mDrawerController;
    /**
     * PO id of the row last opened; -1 means none.
     */
    private int mSelectedItemId = -1;
    /**
     * Forces onActivityCreated to fetch even when a saved list exists.
     */
    private boolean mShouldRefreshList = false;

    // Hides the search clear button and the soft keyboard when the list is touched.
    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (PoListFragment.this.getView() != null
                && PoListFragment.this.getView().findViewById(R.id.btn_list_header_clear) != null) {
                PoListFragment.this.getView().findViewById(R.id.btn_list_header_clear).setVisibility(View.GONE);
                Common.hideSoftKeyboard(v);
            }

            // Returning false leaves the event unconsumed, so the list still scrolls and handles
            // clicks.
            return false;
        }
    };
    
    public static final String FRAGMENT_NAME = "po_list_fragment";

    /**
     * Each setter only stores the value or reference; it affects the list at the next fetch,
     * because PoListTask reads the fields only when it runs.
     */
    public void setPropertyId(ArrayList<Integer> propertyId) {
        this.mPropertyId = propertyId;
    }

    public void setPoId(ArrayList<Integer> poId) {
        this.mPoId = poId;
    }

    public void setVendorId(ArrayList<Integer> vendorId) {
        this.mVendorId = vendorId;
    }

    /**
     * Stored as mStockId, which the search call receives in its stock-id position.
     */
    public void setItemTypeId(ArrayList<Integer> stockId) {
        this.mStockId = stockId;
    }

    public void setPayAccountId(ArrayList<Integer> payAcctId) {
        this.mPayAccountId = payAcctId;
    }

    public void setUserId(ArrayList<Integer> userId) {
        this.mUserId = userId;
    }

    public void setBatchName(String batchName) {
        this.mBatchName = batchName;
    }

    public void setOpenOnly(boolean openOnly) {
        this.mOpenOnly = openOnly;
    }

    public void setApprovalOnly(boolean approvalOnly) {
        this.mApprovalOnly = approvalOnly;
    }

    public void setReceivableOnly(boolean receivableOnly) {
        this.mReceivableOnly = receivableOnly;
    }

    public void setExpenseType(ArrayList<String> expenseType) {
        this.mExpenseType = expenseType;
    }

    public void setOrderDateFrom(Calendar orderDtFrom) {
        this.mOrderDateFrom = orderDtFrom;
    }

    public void setOrderDateTo(Calendar orderDtTo) {
        this.mOrderDateTo = orderDtTo;
    }

    public void setScheduledDeliveryDateFrom(Calendar date) {
        this.mScheduledDeliveryDateFrom = date;
    }

    public void setScheduledDeliveryDateTo(Calendar date) {
        this.mScheduledDeliveryDateTo = date;
    }

    public void setActualDeliveryDateFrom(Calendar date) {
        this.mActualDeliveryDateFrom = date;
    }

    public void setActualDeliveryDateTo(Calendar date) {
        this.mActualDeliveryDateTo = date;
    }

    public void setPaymentDueDateFrom(Calendar date) {
        this.mPaymentDueDateFrom = date;
    }

    public void setPaymentDueDateTo(Calendar date) {
        this.mPaymentDueDateTo = date;
    }

    public void setRequiredByDateFrom(Calendar date) {
        this.mRequiredByDateFrom = date;
    }

    public void setRequiredByDateTo(Calendar date) {
        this.mRequiredByDateTo = date;
    }

    public void setCloseDateFrom(Calendar date) {
        this.mCloseDateFrom = date;
    }

    public void setCloseDateTo(Calendar date) {
        this.mCloseDateTo = date;
    }

    public void setSortOrder(SortOrder sortOrder) {
        this.mSortOrder = sortOrder;
    }

    public SortOrder getSortOrder() {
        return this.mSortOrder;
    }

    public void setSortBy(SortBy sortBy) {
        this.mSortBy = sortBy;
    }

    public SortBy getSortBy() {
        return this.mSortBy;
    }

    public void setListType(ListType listType) {
        this.mListType = listType;
    }

    public ListType getListType() {
        return this.mListType;
    }

    /**
     * Sets the page increment, not the current count; onActivityCreated uses it as the first page
     * size while the current count is still 0.
     */
    public void setDisplayCount(int displayCount) {
        this.mDisplayCountIncrement = displayCount;
    }

    public void setSelectedItemObjectId(int id) {
        this.mSelectedItemId = id;
    }

    public int getSelectedItemObjectId() {
        return this.mSelectedItemId;
    }

    public void setDashboardFilterDateFrom(Calendar dt) {
        this.mDashboardFilterDateFrom = dt;
    }

    public void setDashboardFilterDateTo(Calendar dt) {
        this.mDashboardFilterDateTo = dt;
    }

    public int getSelectedIdSize() {
        return this.mBatchSelectedIds.size();
    }

    public boolean isInBatchProcessingMode() {
        return this.mIsInBatchProcessingMode;
    }

    public boolean shouldDisableBackButton() {
        return this.mShouldDisableBackButton;
    }

    public void setPopupController(PopupController popupController) {
        this.mPopupController = popupController;
    }

    public void setSplitViewController(SplitViewController splitViewController) {
        this.mSplitViewController = splitViewController;
    }

    public void setDrawerController(DrawerController drawerController) {
        this.mDrawerController = drawerController;
    }

    /**
     * When true, the next onActivityCreated fetches instead of reusing mListContainer.
     */
    public void setShouldRefreshList(final boolean shouldRefresh) {
        this.mShouldRefreshList = shouldRefresh;
    }

    /**
     * Reflects the most recently completed fetch; it is true before any fetch finishes.
     */
    public boolean canBatchApprove() {
        return this.mCanBatchApprove;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the list saved by onSaveInstanceState and removes the entry from the bundle
        // once it is read.
        if (savedInstanceState != null
            &&  savedInstanceState.getSerializable("po_list") != null) {
            mListContainer
                = (PoList) savedInstanceState.getSerializable("po_list");
            savedInstanceState.remove("po_list");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.po_list, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // The order below matters: the footer must exist before any list build or task touches
        // mFooter, and the header creates mFilterTextWatcher, which buildList hands the new
        // adapter.
        super.onActivityCreated(savedInstanceState);
        Common.isUserActive(getActivity());
        this.getActivity().onConfigurationChanged(getResources().getConfiguration());
        this.getListView().setOnTouchListener(mTouchListener);
        this.getListView().setFastScrollEnabled(true);
        this.getListView().setDividerHeight(0);

        // setFastScrollAlwaysVisible exists only from API level 11, so it is guarded by the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.getListView().setFastScrollAlwaysVisible(true);
        }

        if (mSortBy == null) {
            mSortBy = SortBy.ORDER_DATE;
        }

        // The preference value falls back to 25 when it is absent.
        if (mDisplayCountIncrement == 0) {
            mDisplayCountIncrement = this.getActivity()
                                      .getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE)
                                      .getInt(getString(R.string.results_per_page), 25);
        }

        // Only an unset count is initialised, so a fragment recreated after paging to 75 keeps
        // requesting 75 rows.
        if (mCurrentDisplayCount == 0) {
            mCurrentDisplayCount = mCurrentDisplayCount + mDisplayCountIncrement;
        }

        // The footer is added to the list view here, before buildList sets the adapter.
        configureListFooter();
        configureListHeader();

        // One listener serves all three batch buttons and holds the live selection list, so later
        // edits to mBatchSelectedIds are seen when a button is clicked.
        final WorkflowGetNextStepBatch nStepBatchClick
            = new WorkflowGetNextStepBatch(this, mBatchSelectedIds);
        this.getView().findViewById(R.id.btn_approve).setOnClickListener(nStepBatchClick);
        this.getView().findViewById(R.id.btn_reject).setOnClickListener(nStepBatchClick);
        this.getView().findViewById(R.id.btn_next_step).setOnClickListener(nStepBatchClick);
        mRefreshView = (SwipeRefreshLayout) this.getView().findViewById(R.id.refresh_view);
        // A swipe-down triggers a full re-fetch with the current display count.
        mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });

        // Reuse the saved list unless a refresh was requested.
        if (mListContainer != null
            &&  mListContainer.getPoListItems().size() > 0
            && !mShouldRefreshList) {
            this.buildList(mListContainer);
        } else {
            refreshList();
        }
    }

    @Override
    public void onResume() {
        // On phone-sized screens there is no side detail pane, so any row highlight is cleared on
        // return.
        super.onResume();
        Common.isUserActive(this.getActivity());

        if (!Common.isXLargeScreen(this.getActivity())) {
            clearAllSelectedItems();
        }

        if (this.getView() != null) {
            // Hides the keyboard that the search bar may have opened before the fragment was
            // paused.
            final View label = this.getView().findViewById(R.id.list_header_search_bar);
            Common.hideSoftKeyboard(label);
        }

        final String defaultTitle = getString(R.string.purchase_orders);
        String title = defaultTitle;

        // List types without a case here, and any default, keep the generic purchase orders title.
        switch (mListType) {
            case APPROVAL_ONLY:
                title = getString(R.string.po_approval_list);
                break;

            case PREF_APPROVAL_ONLY:
                title = getString(R.string.po_pref_approval_list);
                break;

            case APPROVED:
                title = getString(R.string.po_approved);
                break;

            case OPEN:
                title = getString(R.string.po_open);
                break;

            case REJECTED:
                title = getString(R.string.po_rejected);
                break;

            case WORKFLOW_IN_PROGRESS:
                title = getString(R.string.po_workflow_in_progress);
                break;

            case NO_WORKFLOW_ATTACHED:
                title = getString(R.string.po_no_workflow_attached);
                break;

            case SEARCH:
                title = getString(R.string.search_results);
                break;

            case RECEIVED:
                title = getString(R.string.po_received);
                break;

            default:
                break;
        }

        ((MainMenuActivity) this.getActivity()).setPreviousActionBarTitle(title);
        ((AppCompatActivity) this.getActivity()).getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only while batch rows are checked. During a batch update the selection
        // is kept, so back does nothing until Done is pressed.
        boolean consumed = false;

        if (mIsInBatchProcessingMode && mBatchSelectedIds.size() > 0) {
            consumed = true;

            if (!mShouldDisableBackButton) {
                clearBatchSelection();
            }
        }

        return consumed;
    }

    @Override
    public void onDestroyView() {
        // Dropping the adapter makes the next buildList create a fresh one for the new list view
        // instead of notifying an adapter bound to a destroyed view.
        super.onDestroyView();
        this.setListAdapter(null);
        mAdapter = null;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // An empty or missing list is not saved, so a recreated fragment fetches again.
        if (mListContainer != null && mListContainer.getPoListItems().size() > 0) {
            outState.putSerializable("po_list", mListContainer);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Outside batch mode a tap opens the PO detail. Inside batch mode it toggles the row's
        // check instead.
        if (!mIsInBatchProcessingMode) {
            mSelectedItemId = mAdapter.getItem(position).getPoId();
            final FragmentManager fragmentManager = this.getFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();

            // On extra-large screens the detail goes into the right pane beside the list and the
            // tapped row is highlighted.
            if (Common.isXLargeScreen(this.getActivity())) {
                selectItem(position);
                final PoFragmentTablet detailFragment = new PoFragmentTablet();
                detailFragment.setPoId(mSelectedItemId);
                detailFragment.setPopupController(mPopupController);
                detailFragment.setDrawerController(mDrawerController);
                detailFragment.setSplitViewController(mSplitViewController);
                
                // For these other list types, the previous detail entry is popped inclusively
                // before the new one is added. This keeps at most one detail entry on the
                // back stack. For approval and search lists the detail is replaced without a back
                // stack entry.
                if (mListType != ListType.APPROVAL_ONLY
                    && mListType != ListType.SEARCH) {
                    fragmentManager.popBackStack("po_tablet_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    transaction.addToBackStack("po_tablet_fragment");
                }

                transaction.replace(R.id.right_pane, detailFragment, "po_tablet_fragment");
            } else {
                // On smaller screens the detail replaces the list in the left pane and is put on
                // the back stack, so back returns to the list.
                final PoFragmentPhone detailFragment = new PoFragmentPhone();
                detailFragment.setPoId(mSelectedItemId);
                detailFragment.setPopupController(mPopupController);
                detailFragment.setDrawerController(mDrawerController);
                detailFragment.setSplitViewController(mSplitViewController);

                // The four animations are enter, exit, pop-enter and pop-exit, so popping slides
                // the list back in from the left.
                transaction.setCustomAnimations(R.anim.slide_in_right,
                                                R.anim.slide_out_left,
                                                R.anim.slide_in_left,
                                                R.anim.slide_out_right);
                transaction.replace(R.id.left_pane, detailFragment, "po_phone_fragment");
                transaction.addToBackStack("po_phone_fragment");
            }

            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.commit();
        } else {
            // Batch toggling reads mList by position, while the open branch above reads the
            // adapter.
            final PoListItem item = mList.get(position);

            if (item != null) {
                // Only rows in the default state toggle. Rows in progress or succeeded ignore
                // taps, and a failed row with a non-empty message shows that message.
                if (item.getListItemState() == ListItemState.DEFAULT) {
                    if (item.isChecked()) {
                        removeIdFromBatchSelection(item.getPoId(), position);
                    } else {
                        addIdToBatchSelection(item.getPoId(), position);
                    }
                } else if (item.getListItemState() == ListItemState.UPDATE_FAIL
                           && item.getErrorMessage().length() > 0) {
                    SimpleDialog.createInformationDialog(this.getActivity(), "", item.getErrorMessage());
                }
            }
        }
    }

    /**
     * Shows the given message, or the generic web-service failure text when it is null or empty,
     * with Retry re-fetching the list and Cancel just closing the dialog. Any exception while
     * building the dialog is printed and swallowed.
     */
    private void showErrorDialog(String errorMsg) {
        try {
            if (errorMsg == null || errorMsg.length() == 0) {
                errorMsg = getString(R.string.web_service_failed);
            }

            SimpleDialog.createWarningDialog(this.getActivity(),
                                             "",
                                             errorMsg,
                                             getString(R.string.retry),
                                             getString(R.string.cancel),
                                             new DialogInterface.OnClickListener() {
                                                 public void onClick(DialogInterface dialog, int which) {
                                                     refreshList();
                                                     dialog.dismiss();
                                                 }
                                             },
                                             new DialogInterface.OnClickListener() {
                                                 public void onClick(DialogInterface dialog, int which) {
                                                     dialog.dismiss();
                                                 }
                                             });
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void addIdToBatchSelection(final int newId, final int position) {
        // Duplicate ids are ignored, so tapping an already selected id does not inflate the count.
        if (!mBatchSelectedIds.contains(newId)) {
            mBatchSelectedIds.add(newId);
        }

        // After an add the size is always at least 1, so this always enters batch mode and
        // relabels the buttons with the count, for example "Approve (3)".
        if (mBatchSelectedIds.size() > 0) {
            toBatchProcessingMode();
            ((TextView) this.getView().findViewById(R.id.btn_approve)).
                setText(getString(R.string.approve) + " (" + mBatchSelectedIds.size() + ")");
            ((TextView) this.getView().findViewById(R.id.btn_reject)).
                setText(getString(R.string.reject) + " (" + mBatchSelectedIds.size() + ")");
            ((TextView) this.getView().findViewById(R.id.btn_next_step)).
                setText(getString(R.string.next_step) + " (" + mBatchSelectedIds.size() + ")");
        }

        // Clears the single-row highlight only; the checked flags are separate and stay as they
        // are.
        clearAllSelectedItems();

        // An out-of-range position leaves rows unchanged but still keeps the id in the selection.
        if (position >= 0 && position < mList.size()) {
            mList.get(position).setChecked(true);
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void removeIdFromBatchSelection(final int removeId, final int position) {
        if (mBatchSelectedIds.contains(removeId)) {
            // Integer.valueOf makes this remove(Object), removing the id value rather than the
            // element at that index.
            mBatchSelectedIds.remove(Integer.valueOf(removeId));
        }

        // Removing the last id leaves batch mode, which also unchecks every row and restores the
        // footer and search bar.
        if (mBatchSelectedIds.size() < 1) {
            this.exitBatchProcessingMode();
        } else {
            ((TextView) this.getView().findViewById(R.id.btn_approve)).
                setText(getString(R.string.approve) + " (" + mBatchSelectedIds.size() + ")");
            ((TextView) this.getView().findViewById(R.id.btn_reject)).
                setText(getString(R.string.reject) + " (" + mBatchSelectedIds.size() + ")");
            ((TextView) this.getView().findViewById(R.id.btn_next_step)).
                setText(getString(R.string.next_step) + " (" + mBatchSelectedIds.size() + ")");

        }

        if (position >= 0 && position < mList.size()) {
            mList.get(position).setChecked(false);
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Unchecks every row, empties the id list and restores normal mode; called from onBackPressed.
     */
    public void clearBatchSelection() {
        for (final PoListItem item : mList) {
            item.setChecked(false);
        }

        mBatchSelectedIds.clear();
        this.exitBatchProcessingMode();

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * While selecting, the search bar, footer paging and swipe refresh are disabled so the rows
     * cannot change under the selection.
     */
    private void toBatchProcessingMode() {
        this.getView().findViewById(R.id.section_list_batch_processing_buttons).setVisibility(View.VISIBLE);
        this.getView().findViewById(R.id.list_header_search_bar).setEnabled(false);
        mFooter.setVisibility(View.GONE);
        mRefreshView.setEnabled(false);
        mIsInBatchProcessingMode = true;
    }

    private void exitBatchProcessingMode() {
        // On extra-large screens the row for the PO shown in the detail pane is highlighted again;
        // selectItem clears other highlights first.
        if (Common.isXLargeScreen(this.getActivity())) {
            for (int i = 0; i < mList.size(); i++) {
                if (mList.get(i).getPoId() == mSelectedItemId) {
                    selectItem(i);
                }
            }
        }

        for (final PoListItem item : mList) {
            item.setChecked(false);
        }

        this.getView().findViewById(R.id.section_list_batch_processing_buttons).setVisibility(View.GONE);
        this.getView().findViewById(R.id.section_list_batch_processing_progress_bar).setVisibility(View.GONE);
        this.getView().findViewById(R.id.list_header_search_bar).setEnabled(true);
        mFooter.setVisibility(View.VISIBLE);
        mRefreshView.setEnabled(true);
        mIsInBatchProcessingMode = false;
        // Clearing here covers the Done button path, where ids were never removed one by one.
        mBatchSelectedIds.clear();
    }

    /**
     * Narrows the list to the checked POs, in selection order, and marks each as in progress while
     * batch results are awaited. Back is blocked and the Done button stays disabled until
     * updateBatchProgress sees every row finish.
     */
    @Override
    public void showCheckedItemsOnly() {
        mShouldDisableBackButton = true;
        final ArrayList<PoListItem> checked = new ArrayList<PoListItem>();

        // Ids with no matching adapter row are skipped; the inner break takes only the first match
        // for each id.
        for (final int poId : mBatchSelectedIds) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                PoListItem item = mAdapter.getItem(i);

                if (item != null && item.getPoId() == poId) {
                    item.setListItemState(ListItemState.UPDATE_IN_PROGRESS);
                    checked.add(item);
                    break;
                }
            }
        }

        // Because the adapter renders mList, refilling it with only the checked items makes those
        // the visible rows.
        mList.clear();

        for (final PoListItem item : checked) {
            mList.add(item);
        }

        mAdapter.notifyDataSetChanged();
        this.getView().findViewById(R.id.section_list_batch_processing_buttons).setVisibility(View.GONE);
        this.getView().findViewById(R.id.section_list_batch_processing_progress_bar).setVisibility(View.VISIBLE);

        final Button doneButton = (Button) this.getView().findViewById(R.id.batch_processing_progress_done_button);
        doneButton.setEnabled(false);
        doneButton.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.gray_light));
    }

    @Override
    public void updateBatchProgress(final int updatedPoId, final boolean isSuccessful, final String errorMessage) {
        // A non-positive id updates no row and only recounts progress.
        if (updatedPoId > 0) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                final PoListItem item = mAdapter.getItem(i);

                if (item != null && item.getPoId() == updatedPoId) {
                    item.setListItemState(isSuccessful
                                          ? ListItemState.UPDATE_SUCCESS : ListItemState.UPDATE_FAIL);
                    item.setErrorMessage(errorMessage);
                }
            }

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

        // Counts rows that succeeded or failed; any other state means the batch is not finished.
        boolean allFinished = true;
        int progress = 0;

        for (int i = 0; i < mAdapter.getCount(); i++) {
            final PoListItem item = mAdapter.getItem(i);

            if (item.getListItemState() == ListItemState.UPDATE_FAIL
                || item.getListItemState() == ListItemState.UPDATE_SUCCESS) {
                progress++;
            } else {
                allFinished = false;
            }
        }

        final ProgressBar progressBar
            = (ProgressBar) this.getView().findViewById(R.id.batch_processing_progress_bar);
        // Multiplying before dividing keeps integer precision: with a maximum of 100 and 3 of 4
        // rows done, this gives 300 / 4 = 75.
        progressBar.setProgress(progressBar.getMax() * progress / mAdapter.getCount());

        final String str = this.getString(R.string.updated) + " " + progress
                           + " " + this.getString(R.string.of) + " "
                           + mAdapter.getCount() + " " + this.getString(R.string.items);
        ((TextView) this.getView().findViewById(R.id.batch_processing_progress_text)).setText(str);

        // Done re-enables back, leaves batch mode and re-fetches, so the processed POs are
        // reloaded from the server.
        if (allFinished) {

            final Button doneButton = (Button) this.getView().findViewById(R.id.batch_processing_progress_done_button);
            doneButton.setEnabled(true);
            doneButton.setTextColor(Color.WHITE);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mShouldDisableBackButton = false;
                    exitBatchProcessingMode();
                    new PoListTask().execute();
                }
            });
        }
    }

    private void buildList(final PoList items) {
        // A null result, such as from a failed fetch, leaves the current rows unchanged.
        if (items == null) {
            return;
        }
        
        // On extra-large screens the row for the PO shown in the right pane is marked selected, so
        // the highlight survives a reload.
        if (this.getFragmentManager() != null
            && Common.isXLargeScreen(this.getActivity())) {
            final Fragment tempFragment 
                = this.getFragmentManager().findFragmentById(R.id.right_pane);

            if (tempFragment instanceof PoFragmentTablet) {
                final int currentItemId = ((PoFragmentTablet) tempFragment).getPoId();

                for (final PoListItem item : items.getPoListItems()) {
                    item.setSelected(item.getPoId() == currentItemId);
                }
            }
        }

        mList.clear();

        for (final PoListItem item : items.getPoListItems()) {
            mList.add(item);
        }

        // An existing adapter is redrawn and given the full fetched list through setOriginalList.
        // A new adapter is built over mList with the footer and registered with the search text
        // watcher.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            mAdapter.setOriginalList(items.getPoListItems());
        } else {
            final PoListAdapter aAdapter
                = new PoListAdapter(this, R.layout.list_item_po, mList, mFooter);
            this.setListAdapter(aAdapter);
            mFilterTextWatcher.setAdapter(aAdapter);
            mAdapter = aAdapter;
        }

        // The footer shows only when more results exist. For example, a total of 60 with 50
        // displayed reads "Displaying 50 of 60", and a total of 50 hides it.
        if (items.getTotalResultsCount() <= mCurrentDisplayCount) {
            mFooter.setVisibility(View.GONE);
        } else {
            mFooter.setVisibility(View.VISIBLE);
            final TextView title = (TextView) mFooter.findViewById(R.id.lbl_list_footer_display_more_title);
            title.setText(getString(R.string.load_more) + " "
                          + getString(R.string.purchase_order));

            final TextView subTitle = (TextView) mFooter.findViewById(R.id.lbl_list_footer_display_more_subtitle);
            subTitle.setText(getString(R.string.displaying) + " " + mCurrentDisplayCount + " "
                             + getString(R.string.of) + " " + items.getTotalResultsCount() + " "
                             + getString(R.string.purchase_order));
        }

        // Hides the footer spinner that the footer click or onPreExecute showed while loading.
        final View v = mFooter.findViewById(R.id.progressbar_list_footer_display_more);
        v.setVisibility(View.INVISIBLE);
        mTotalResultsCount = items.getTotalResultsCount();
    }

    private void selectItem(final int position) {
        // Keeps at most one highlighted row; an out-of-range position changes nothing.
        if (position >= 0 && position < mList.size()) {
            clearAllSelectedItems();
            mList.get(position).setSelected(true);

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public void clearAllSelectedItems() {
        // Flags are cleared both on mList rows and on every item the adapter currently reports,
        // then the list is redrawn.
        for (final PoListItem item : mList) {
            item.setSelected(false);
        }

        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                mAdapter.getItem(i).setSelected(false);
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each call starts a new PoListTask that reads the filter fields and display count as they are
     * at that moment.
     */
    public void refreshList() {
        new PoListTask().execute();
    }

    private void configureListHeader() {
        // The watcher survives view recreation, so the same instance is reattached to the new
        // search bar.
        if (mFilterTextWatcher == null) {
            mFilterTextWatcher = new CustomTextWatcher();
        }

        final EditText searchBar = (EditText) this.getView().findViewById(R.id.list_header_search_bar);
        final ImageView clearButton = (ImageView) this.getView().findViewById(R.id.btn_list_header_clear);

        searchBar.addTextChangedListener(mFilterTextWatcher);
        // Touching the search bar shows the clear button and the keyboard, and returns false so
        // the EditText still receives the touch.
        searchBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                clearButton.setVisibility(View.VISIBLE);
                Common.showSoftKeyboard(searchBar);
                return false;
            }
        });

        clearButton.setImageDrawable(ContextCompat.getDrawable(this.getActivity(),
                                                               (Common.isXLargeScreen(getActivity()))
                                                               ? R.drawable.ic_action_close
                                                               : R.drawable.ic_action_close_dark));
        // Emptying the text fires the text watcher, which updates the adapter's filter.
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final EditText filterText
                    = (EditText) PoListFragment.this.getView().findViewById(R.id.list_header_search_bar);

                if (filterText != null) {
                    filterText.setText("");
                }
            }
        });

        ((ImageView) this.getView().findViewById(R.id.img_list_header_search))
            .setImageDrawable(ContextCompat.getDrawable(this.getActivity(),
                                                        (Common.isXLargeScreen(getActivity()))
                                                        ? R.drawable.ic_action_search
                                                        : R.drawable.ic_action_search_dark));
    }

    private void configureListFooter() {
        // Inflated with the list view as parent for layout parameters but not attached, because
        // addFooterView attaches it below.
        mFooter = ((LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(R.layout.list_footer_display_more, this.getListView(), false);
        mFooter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Show progress bar in footer
                mFooter.findViewById(R.id.progressbar_list_footer_display_more)
                    .setVisibility(View.VISIBLE);
                // Requests one more page on top of what is shown and re-fetches everything, for
                // example from 25 to 50 rows.
                mCurrentDisplayCount = mCurrentDisplayCount + mDisplayCountIncrement;
                refreshList();
            }
        });

        // Shares the list's touch listener so touching the footer also hides the clear button and
        // keyboard.
        mFooter.setOnTouchListener(mTouchListener);
        this.getListView().addFooterView(mFooter);
    }

    /**
     * True while the server reports more results than are currently requested.
     */
    public boolean shouldDisplayFooter() {
        return mTotalResultsCount > mCurrentDisplayCount;
    }

    /**
     * Fetches one list in the background. Each task creates its own service objects, and
     * onPostExecute reads their error codes from those same objects. The progress dialog is
     * created from the fragment's activity when the task is constructed.
     */
    private class PoListTask extends AsyncTask<Void, Void, PoList> {
        private String mErrorMsg = "";
        
        private final PoListWs mApprovalListWs = new PoListWs();
        private final PoSearchWs mSearchWs = new PoSearchWs();
        private final PoListDashboardWs mDashboardWs = new PoListDashboardWs();

        private final ProgressDialog mProgressDialog = new ProgressDialog(PoListFragment.this.getActivity());
        /**
         * Set when the user cancels the loading dialog, so onCancelled does not show an error for
         * that.
         */
        private boolean mHideWarning = false;

        @Override
        protected void onPreExecute() {
            // Disables searching and shows both the footer spinner and a cancellable loading
            // dialog until the task completes or is cancelled.
            PoListFragment.this.getView().findViewById(R.id.list_header_search_bar).setEnabled(false);
            mFooter.findViewById(R.id.progressbar_list_footer_display_more)
                .setVisibility(View.VISIBLE);
            mProgressDialog.setMessage(PoListFragment.this.getString(R.string.loading));
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    mHideWarning = true;
                    // Cancelling the task routes completion to onCancelled instead of
                    // onPostExecute.
                    cancel(true);
                }
            });
            mProgressDialog.show();
        }

        @Override
        protected PoList doInBackground(final Void... voids) {
            PoList items = null;

            try {
                if (mListType == ListType.SEARCH) {
                    items = mSearchWs.purchaseOrderSearch(PoListFragment.this.getActivity(),
                                                          mPropertyId,
                                                          mPoId,
                                                          mVendorId,
                                                          mStockId,
                                                          mPayAccountId,
                                                          mUserId,
                                                          mBatchName,
                                                          mOpenOnly,
                                                          mApprovalOnly,
                                                          mReceivableOnly,
                                                          mSortBy,
                                                          mSortOrder,
                                                          mExpenseType,
                                                          mOrderDateFrom,
                                                          mOrderDateTo,
                                                          mScheduledDeliveryDateFrom,
                                                          mScheduledDeliveryDateTo,
                                                          mActualDeliveryDateFrom,
                                                          mActualDeliveryDateTo,
                                                          mPaymentDueDateFrom,
                                                          mPaymentDueDateTo,
                                                          mRequiredByDateFrom,
                                                          mRequiredByDateTo,
                                                          mCloseDateFrom,
                                                          mCloseDateTo,
                                                          mCurrentDisplayCount);
                } else if (mListType == ListType.APPROVAL_ONLY) {
                    mApprovalListWs.setDisplayCount(mCurrentDisplayCount);
                    items = mApprovalListWs.purchaseOrderList(PoListFragment.this.getActivity(), false);
                } else if (mListType == ListType.PREF_APPROVAL_ONLY) {
                    mApprovalListWs.setDisplayCount(mCurrentDisplayCount);
                    items = mApprovalListWs.purchaseOrderList(PoListFragment.this.getActivity(), true);
                } else {
                    mDashboardWs.setDateFrom(mDashboardFilterDateFrom);
                    mDashboardWs.setDateTo(mDashboardFilterDateTo);
                    mDashboardWs.setDisplayCount(mCurrentDisplayCount);
                    mDashboardWs.setListType(mListType);
                    mDashboardWs.setPropertyIds(mPropertyId);
                    mDashboardWs.setVendorIds(mVendorId);
                    mDashboardWs.setSortBy(mSortBy);
                    mDashboardWs.setSortOrder(mSortOrder);
                    items = mDashboardWs.dashboardPurchaseOrderList(PoListFragment.this.getActivity());
                }
            } catch (final Exception ex) {
            	// The exception message is kept and the task cancelled, so onCancelled shows it. A
            	// null message falls back to the generic failure text in showErrorDialog.
            	mErrorMsg = ex.getMessage();
            	cancel(true);
            }

            return items;
        }

        @Override
        protected void onPostExecute(final PoList items) {
            try {
                mProgressDialog.dismiss();
                mRefreshView.setRefreshing(false);
                mListContainer = items;
                mCanBatchApprove = mApprovalListWs.hasBatchApprovalPermission();
                PoListFragment.this.getView().findViewById(R.id.list_header_search_bar).setEnabled(true);

                if (mListType == ListType.SEARCH) {
                    if (mSearchWs.getErrorCode() == WebServiceErrorCode.OK) {
                        buildList(mListContainer);
                    } else {
                        showErrorDialog(mSearchWs.getErrorMessage());
                    }
                } else if (mListType == ListType.APPROVAL_ONLY) {
                    if (mApprovalListWs.getErrorCode() == WebServiceErrorCode.OK) {
                        buildList(mListContainer);

                        // After a successful approval fetch, the main menu's approval count is
                        // updated with the total results.
                        final MainMenuFragment menu = (MainMenuFragment)
                            PoListFragment.this.getFragmentManager()
                                              .findFragmentByTag("main_menu_fragment");

                        if (menu != null) {
                            menu.setPoApprovalCount(items.getTotalResultsCount(), false);
                        }
                    } else {
                        showErrorDialog(mApprovalListWs.getErrorMessage());
                    }
                } else if (mListType == ListType.PREF_APPROVAL_ONLY) {
                    if (mApprovalListWs.getErrorCode() == WebServiceErrorCode.OK) {
                        buildList(mListContainer);

                        final MainMenuFragment menu = (MainMenuFragment)
                            PoListFragment.this.getFragmentManager()
                                              .findFragmentByTag("main_menu_fragment");

                        if (menu != null) {
                            // The true flag marks this count as the preferred-approval figure,
                            // matching the service call.
                            menu.setPoApprovalCount(items.getTotalResultsCount(), true);
                        }
                    } else {
                        showErrorDialog(mApprovalListWs.getErrorMessage());
                    }
                } else {
                    if (mDashboardWs.getErrorCode() == WebServiceErrorCode.OK) {
                        buildList(mListContainer);
                    } else {
                        showErrorDialog(mDashboardWs.getErrorMessage());
                    }
                }
            } catch(final Exception ex) {
                // Exceptions are printed and swallowed, so the loading dialog is already dismissed
                // before any later step fails.
                ex.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
        	// Restores the controls disabled in onPreExecute, whether the task was cancelled by
        	// the user or by a failure.
        	try {
	            mProgressDialog.dismiss();
	            mRefreshView.setRefreshing(false);
	            mFooter.findViewById(R.id.progressbar_list_footer_display_more)
	                .setVisibility(View.INVISIBLE);
	            PoListFragment.this.getView().findViewById(R.id.list_header_search_bar).setEnabled(true);
	            
	            // A message equal to "Certificate PIN Error" opens the invalid-certificate dialog,
	            // and accepting it retries with a new task.
	            if ("Certificate PIN Error".equals(mErrorMsg)) {
	                Common.getInvalidCertificateAlertDialog(
	                    getActivity(), new Common.OnInvalidCertificateAcceptance() {
	                        @Override
	                        public void accepted() {
	                            new PoListTask().execute();
	                        }
	                    }).show();
	            } else {
	            	// A user cancel shows nothing; any other failure shows the retry dialog.
	            	if (!mHideWarning) showErrorDialog(mErrorMsg);
	            }
        	} catch (final Exception ex) {
        		ex.printStackTrace();
        	}
        }
    }
}
