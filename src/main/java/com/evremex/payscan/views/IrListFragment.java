/*
 * Shows a paged list of invoice registers fetched from one of three web services, chosen by the
 * list type. A tap opens one register in a detail fragment, and checking items enters a batch mode
 * for approve, reject or next step. onActivityCreated builds the footer and header, wires the
 * three batch buttons to one WorkflowGetNextStepBatch that shares mBatchSelectedIds, then either
 * rebuilds from a restored IrList or starts an IrListTask. The task stores its result in
 * mListContainer and calls buildList, which copies the items into mIrList, the list the adapter
 * reads. Paging refetches the whole list with a larger count, and batch runs end with a reload
 * once every item has a result.
 */
package com.evremex.payscan.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import com.evremex.payscan.classes.IrList;
import com.evremex.payscan.classes.IrListItem;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.BatchApproveList;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.CustomTextWatcher;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.util.SplitViewController;
import com.evremex.payscan.webservices.IrListDashboardWs;
import com.evremex.payscan.webservices.IrListWs;
import com.evremex.payscan.webservices.IrSearchWs;
import com.evremex.payscan.webservices.WorkflowGetNextStepBatch;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * The batch callbacks from BatchApproveList mutate mIrList and the batch views in place. They
 * assume onActivityCreated has run, because they use getView(), mFooter and mRefreshView without
 * null checks.
 */
public class IrListFragment extends ListFragment implements BackKeyListener, BatchApproveList {
	public static final String FRAGMENT_NAME = "ir_list_fragment";

	/**
	 * These search filters are read only when mListType is SEARCH, except mPropertyIds and
	 * mVendorIds, which the dashboard request also uses. Each setter stores the caller's list
	 * reference as given.
	 */
	private ArrayList<Integer> mBatchIds = new ArrayList<Integer>();
	private ArrayList<Integer> mPropertyIds = new ArrayList<Integer>();
	private ArrayList<Integer> mVendorIds = new ArrayList<Integer>();
	private ArrayList<Integer> mPoIds = new ArrayList<Integer>();
	private ArrayList<String> mExpenseTypes = new ArrayList<String>();
	private String mInvoiceNumber = "";
	private String mControlNumber = "";
	private ArrayList<Integer> mAccountIds = new ArrayList<Integer>();
	private ArrayList<Integer> mJobIds = new ArrayList<Integer>();
	private ArrayList<Integer> mContractIds = new ArrayList<Integer>();
	/**
	 * Zero is the initial value for each post month bound and is passed to the search service
	 * unchanged.
	 */
	private int mPostMonthFromMonth = 0;
	private int mPostMonthFromYear = 0;
	private int mPostMonthToMonth = 0;
	private int mPostMonthToYear = 0;
	private Calendar mInvoiceDateFrom = null;
	private Calendar mInvoiceDateTo = null;
	private String mBatchDescription = "";
	private ArrayList<Integer> mUserIds = new ArrayList<Integer>();
	private String mInvoiceStatus = "";
	private boolean mOpenBatches = false;
	private boolean mApproved = false;
	private boolean mNoDataEntered = false;
	private boolean mRejected = false;
	private boolean mApprovalOnly = false;

	/**
	 * This stays null until onActivityCreated, which defaults it to INVOICE_DATE, so a sort set
	 * earlier by the caller is kept.
	 */
	private Common.SortBy mSortBy;
	private Common.SortOrder mSortOrder = Common.SortOrder.DESCENDING;
	protected Common.ListType mListType = Common.ListType.APPROVAL_ONLY;

	/**
	 * This is the number of items requested from the server, not a page index. Each footer click
	 * adds mDisplayCountIncrement and refetches from the start, so with an increment of 25 the
	 * requests ask for 25, then 50, then 75 items.
	 */
	protected int mCurrentDisplayCount = 0;
	protected int mDisplayCountIncrement = 0;

	/**
	 * This is compared against mCurrentDisplayCount to decide whether the "load more" footer is
	 * shown.
	 */
	protected int mTotalResultsCount; // this is set based on the service response
	protected View mFooter;
	private SwipeRefreshLayout mRefreshView;
	protected CustomTextWatcher mFilterTextWatcher;

	/** Batch Approval */
	private boolean mCanBatchApprove = true;
	protected boolean mIsInBatchProcessingMode = false;
	/**
	 * The list is final because WorkflowGetNextStepBatch receives this same instance in
	 * onActivityCreated. It is only ever cleared or edited, never replaced, so both sides keep
	 * seeing the same ids.
	 */
	protected final ArrayList<Integer> mBatchSelectedIds = new ArrayList<Integer>();

	private Calendar mDashboardFilterFromDate = null;
	private Calendar mDashboardFilterToDate = null;

	private IrList mListContainer;
	/**
	 * This is the adapter's backing list, refilled in place by buildList. showCheckedItemsOnly
	 * trims it down to the checked items while a batch is running.
	 */
	private final ArrayList<IrListItem> mIrList = new ArrayList<IrListItem>();
	private IrListAdapter mAdapter;
	/**
	 * This is true from showCheckedItemsOnly until exitBatchProcessingMode. While it is set,
	 * onBackPressed swallows the back key without clearing the selection.
	 */
	protected boolean mShouldDisableBackButton = false;

	/**
	 * A value of -1 means no register is selected. selectItem then highlights nothing, unless some
	 * item has that id.
	 */
	protected int mSelectedItemId = -1;

	private PopupController mPopupController;
	private DrawerController mDrawerController;
	private SplitViewController mSplitViewController;

	/**
	 * When true, onActivityCreated ignores a restored list and fetches a fresh one.
	 */
	private boolean mShouldRefreshList = false;

	public void setBatchIds(final ArrayList<Integer> batchIds) {
		this.mBatchIds = batchIds;
	}

	public void setPropertyIds(final ArrayList<Integer> propertyIds) {
		this.mPropertyIds = propertyIds;
	}

	public void setVendorIds(final ArrayList<Integer> vendorIds) {
		this.mVendorIds = vendorIds;
	}

	public void setPoIds(final ArrayList<Integer> poIds) {
		this.mPoIds = poIds;
	}

	public void setExpenseTypes(final ArrayList<String> expenseTypes) {
		this.mExpenseTypes = expenseTypes;
	}

	public void setInvoiceNumber(final String invoiceNumber) {
		this.mInvoiceNumber = invoiceNumber;
	}

	public void setControlNumber(final String controlNumber) {
		this.mControlNumber = controlNumber;
	}

	public void setAccountIds(final ArrayList<Integer> accountIds) {
		this.mAccountIds = accountIds;
	}

	public void setJobIds(final ArrayList<Integer> jobIds) {
		this.mJobIds = jobIds;
	}

	public void setContractIds(final ArrayList<Integer> contractIds) {
		this.mContractIds = contractIds;
	}

	public void setPostMonthFromMonth(final int postMonthFromMonth) {
		this.mPostMonthFromMonth = postMonthFromMonth;
	}

	public void setPostMonthFromYear(final int postMonthFromYear) {
		this.mPostMonthFromYear = postMonthFromYear;
	}

	public void setPostMonthToMonth(final int postMonthToMonth) {
		this.mPostMonthToMonth = postMonthToMonth;
	}

	public void setPostMonthToYear(final int postMonthToYear) {
		this.mPostMonthToYear = postMonthToYear;
	}

	public void setInvoiceDateFrom(final Calendar invoiceDateFrom) {
		this.mInvoiceDateFrom = invoiceDateFrom;
	}

	public void setInvoiceDateTo(final Calendar invoiceDateTo) {
		this.mInvoiceDateTo = invoiceDateTo;
	}

	public void setBatchDescription(final String batchDescription) {
		this.mBatchDescription = batchDescription;
	}

	public void setUserIds(final ArrayList<Integer> userIds) {
		this.mUserIds = userIds;
	}

	public void setInvoiceStatus(final String invoiceStatus) {
		this.mInvoiceStatus = invoiceStatus;
	}

	public void setOpenBatches(final boolean openBatches) {
		this.mOpenBatches = openBatches;
	}

	public void setApproved(final boolean approved) {
		this.mApproved = approved;
	}

	public void setNoDataEntered(final boolean noDataEntered) {
		this.mNoDataEntered = noDataEntered;
	}

	public void setRejected(final boolean rejected) {
		this.mRejected = rejected;
	}

	public void setApprovalOnly(final boolean approvalOnly) {
		this.mApprovalOnly = approvalOnly;
	}

	public void setSortBy(final Common.SortBy sortBy) {
		this.mSortBy = sortBy;
	}

	public Common.SortBy getSortBy() {
		return mSortBy;
	}

	public void setSortOrder(final Common.SortOrder sortOrder) {
		this.mSortOrder = sortOrder;
	}

	public Common.SortOrder getSortOrder() {
		return mSortOrder;
	}

	public void setListType(final Common.ListType listType) {
		this.mListType = listType;
	}

	public Common.ListType getListType() {
		return mListType;
	}

	/**
	 * This sets the paging increment, not the current count. Leaving it at 0 makes
	 * onActivityCreated read the increment from preferences instead.
	 */
	public void setDisplayCount(final int displayCount) {
		this.mDisplayCountIncrement = displayCount;
	}

	public void setSelectedItemObjectId(final int selectedItemId) {
		this.mSelectedItemId = selectedItemId;
	}

	public int getSelectedItemObjectId() {
		return mSelectedItemId;
	}

	public void setDashboardFilterFromDate(final Calendar filterDateFrom) {
		this.mDashboardFilterFromDate = filterDateFrom;
	}

	public void setDashboardFilterToDate(final Calendar filterDateTo) {
		this.mDashboardFilterToDate = filterDateTo;
	}

	public int getSelectedIdSize() {
		return mBatchSelectedIds.size();
	}

	public boolean isInBatchProcessingMode() {
		return mIsInBatchProcessingMode;
	}

	public boolean shouldDisableBackButton() {
		return mShouldDisableBackButton;
	}

	public void setPopupController(final PopupController popupController) {
		this.mPopupController = popupController;
	}

	public void setDrawerController(final DrawerController drawerController) {
		this.mDrawerController = drawerController;
	}

	public void setSplitViewController(final SplitViewController splitViewController) {
		this.mSplitViewController = splitViewController;
	}

	public void setShouldRefreshList(final boolean refreshStatus) {
		this.mShouldRefreshList = refreshStatus;
	}

	public boolean canBatchApprove() {
		return mCanBatchApprove;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check if there was a previous list. If so, restore it and clear it from the bundle.
		if (savedInstanceState != null && savedInstanceState.getSerializable("ir_list") != null) {
			mListContainer = (IrList) savedInstanceState.getSerializable("ir_list");
			savedInstanceState.remove("ir_list");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ir_list, container, false);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Common.isUserActive is also called on every resume.
		Common.isUserActive(getActivity());

		// This shared listener is attached to the list and to the footer, so a touch on either
		// hides the search clear button and the keyboard.
		getListView().setOnTouchListener(mTouchListener); // this listener hides the clear button and the keyboard
		getListView().setFastScrollEnabled(true);
		getListView().setDividerHeight(0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getListView().setFastScrollAlwaysVisible(true);
		}

		if (mSortBy == null) {
			mSortBy = Common.SortBy.INVOICE_DATE;
		}
		// A per-page value from the caller wins. Otherwise the preference applies, with 25 as the
		// default when it is missing.
		if (mDisplayCountIncrement == 0) {
			final SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
			mDisplayCountIncrement = preferences.getInt(getString(R.string.results_per_page), 25);
		}
		// The count is seeded only while it is zero. If the view is rebuilt for the same fragment
		// instance, for example when returning from the back stack, the count already reached by
		// paging is kept.
		if (mCurrentDisplayCount == 0) {
			mCurrentDisplayCount = mCurrentDisplayCount + mDisplayCountIncrement;
		}

		// The footer and header must exist before the list is built, because buildList uses
		// mFooter and hands the adapter to mFilterTextWatcher.
		configureListFooter();
		configureListHeader();
		// One listener serves all three buttons and holds a reference to mBatchSelectedIds, so it
		// always acts on the current selection.
		final WorkflowGetNextStepBatch workflowGetNextStepBatch = new WorkflowGetNextStepBatch(this, mBatchSelectedIds);
		getView().findViewById(R.id.btn_approve).setOnClickListener(workflowGetNextStepBatch);
		getView().findViewById(R.id.btn_reject).setOnClickListener(workflowGetNextStepBatch);
		getView().findViewById(R.id.btn_next_step).setOnClickListener(workflowGetNextStepBatch);

		/** SWIPE REFRESH **/
		mRefreshView = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_view);
		mRefreshView.setEnabled(true);
		mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshList();
			}
		});

		/** SHOW LIST **/
		if ((mListContainer != null) && (mListContainer.getIrListItems().size() > 0) && !mShouldRefreshList) {
			buildList(mListContainer);
		} else {
			refreshList();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Common.isUserActive(getActivity());

		// On phones the detail highlight is cleared on resume. On extra-large screens it is kept,
		// because the detail pane stays visible next to the list.
		if (Common.isXLargeScreen(getActivity()) == false) {
			clearAllSelectedItems();
		}

		if (getView() != null) {
			Common.hideSoftKeyboard(getView().findViewById(R.id.list_header_search_bar));
		}

	    /** Set title. */
	    String title = getString(R.string.invoice_registers);
	    // List types without a case here keep the generic invoice registers title.
	    switch(mListType) {
			case APPROVAL_ONLY: title = getString(R.string.ir_approval_list); break;
			case PREF_APPROVAL_ONLY: title = getString(R.string.ir_pref_approval_list); break;
			case SEARCH: title = getString(R.string.search_results); break;
			case READY_FOR_ENTRY: title = getString(R.string.ir_ready_for_entry); break;
			case NO_WORKFLOW_ATTACHED: title = getString(R.string.ir_no_workflow_attached); break;
			case WORKFLOW_IN_PROGRESS: title = getString(R.string.ir_workflow_in_progress); break;
			case APPROVED_NOT_POSTED: title = getString(R.string.ir_approved_not_posted); break;
			case APPROVED_POSTED: title = getString(R.string.ir_approved_posted); break;
			case REJECTED: title = getString(R.string.ir_rejected); break;
		}
		((MainMenuActivity) getActivity()).setPreviousActionBarTitle(title);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
	}

	@Override
	public boolean onBackPressed() {
		// The back key is consumed only in batch mode with at least one checked item. If results
		// are still pending (mShouldDisableBackButton), it is consumed but nothing is cleared, so
		// the user cannot leave mid-run.
		boolean isHandled = false;
		if (mIsInBatchProcessingMode) {
			if (mBatchSelectedIds.size() > 0) {
				isHandled = true;
				if (mShouldDisableBackButton == false) {
					clearCheckSelection();
				}
			}
		}
		return isHandled;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the adapter makes the next buildList create a fresh one bound to the new list
		// view.
		setListAdapter(null);
		mAdapter = null;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list is saved under the same key, and with the same non-empty condition, that
		// onCreate checks when restoring.
		if (mListContainer != null && mListContainer.getIrListItems().size() > 0) {
			outState.putSerializable("ir_list", mListContainer);
		}
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		// Outside batch mode a tap opens the register. On extra-large screens it replaces the
		// right pane; on phones it slides over the list in the left pane.
		if (mIsInBatchProcessingMode == false) {
			// Open the IR in the main detail fragment.
			mSelectedItemId = mAdapter.getItem(position).getIrId();

			final FragmentTransaction ft = getFragmentManager().beginTransaction();
			if (Common.isXLargeScreen(getActivity())) {
				selectItem(mSelectedItemId);

				final IrFragmentTablet fragment = new IrFragmentTablet();
				fragment.setIrId(mSelectedItemId);
				fragment.setListType(mListType);
				fragment.setPopupController(mPopupController);
				fragment.setDrawerController(mDrawerController);
				fragment.setSplitViewController(mSplitViewController);

				// For dashboard-style lists, any earlier detail entry is popped and a new one is
				// pushed, so the back stack holds at most one tablet detail. Approval and search
				// lists replace the pane without any back stack entry.
				if (mListType != Common.ListType.APPROVAL_ONLY && mListType != Common.ListType.SEARCH) {
					getFragmentManager().popBackStack("ir_tablet_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					ft.addToBackStack("ir_tablet_fragment");
				}
				ft.replace(R.id.right_pane, fragment, "ir_tablet_fragment");
			} else {
				final IrFragmentPhone fragment = new IrFragmentPhone();
				fragment.setIrId(mSelectedItemId);
				fragment.setDrawerController(mDrawerController);

				ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
				ft.replace(R.id.left_pane, fragment, "ir_fragment_phone");
				ft.addToBackStack("ir_fragment_phone");
			}
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.commit();
		}
		// Otherwise, we are in batch processing mode. Toggle whether selecting this or not.
		else {
			// In batch mode only items in the DEFAULT state toggle their check. A failed item
			// shows its stored error instead, and items in progress or already succeeded ignore
			// the tap.
			final IrListItem item = mIrList.get(position);
			if (item != null) {
				if (item.getListItemState() == Common.ListItemState.DEFAULT) {
					if (item.isChecked()) {
						removeIdFromBatchSelection(item.getIrId(), position);
					} else {
						addIdToBatchSelection(item.getIrId(), position);
					}
				} else if (item.getListItemState() == Common.ListItemState.UPDATE_FAIL) {
					if (item.getErrorMessage().length() > 0) {
						SimpleDialog.createInformationDialog(getActivity(), "", item.getErrorMessage());
					}
				}
			}
		}
	}

	/**
	 * A null or empty message falls back to the generic web service error. Retry starts a new
	 * fetch with the same filters and display count.
	 */
	protected void showErrorDialog(final String errorMessage) {
		try {
			String message = errorMessage;
			if (message == null || message.length() == 0) {
				message = getString(R.string.web_service_failed);
			}
			DialogInterface.OnClickListener posClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					refreshList();
					dialog.dismiss();
				}
			};
			DialogInterface.OnClickListener negClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.dismiss();
				}
			};
			SimpleDialog.createWarningDialog(getActivity(), "", message, getString(R.string.retry), getString(R.string.cancel), posClickListener, negClickListener);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the selected item id to the batch selection list.
	 * Updates the button text (to show the dynamic number of IRs that will be approved/rejected).
	 */
	@Override
	public void addIdToBatchSelection(final int id, final int position) {
		// Ids are kept unique, so tapping the same item twice never counts it twice.
		if (mBatchSelectedIds.contains(id) == false) {
			mBatchSelectedIds.add(id);
		}
		// This check always passes after the add above, so every add re-enters batch mode and
		// relabels the buttons with the count, for example "Approve (3)".
		if (mBatchSelectedIds.size() > 0) {
			toBatchProcessingMode();
			final TextView approveButtonText = (TextView) getView().findViewById(R.id.btn_approve);
			approveButtonText.setText(getString(R.string.approve) + " (" + mBatchSelectedIds.size() + ")");
			final TextView rejectButtonText = (TextView) getView().findViewById(R.id.btn_reject);
			rejectButtonText.setText(getString(R.string.reject) + " (" + mBatchSelectedIds.size() + ")");
			final TextView nextStepButtonText = (TextView) getView().findViewById(R.id.btn_next_step);
			nextStepButtonText.setText(getString(R.string.next_step) + " (" + mBatchSelectedIds.size() + ")");
		}

		// The detail highlight is removed so that only the checkboxes show which items are in the
		// batch.
		clearAllSelectedItems();

		/** Update the checkbox UI */
		if (position >= 0 && position < mIrList.size()) {
			mIrList.get(position).setChecked(true);
		}

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Removes the selected item id from the batch selection list.
	 * Updates the button text.
	 */
	@Override
	public void removeIdFromBatchSelection(final int id, final int position) {
		if (mBatchSelectedIds.contains(id)) {
			// Removal goes through Integer.valueOf so the list removes by value. A plain int
			// argument would pick List.remove(int index), so remove(5) would drop the sixth entry
			// instead.
			mBatchSelectedIds.remove(Integer.valueOf(id));
		}
		// Removing the last id leaves batch mode entirely, which also unchecks every item and
		// restores the search bar, footer and refresh.
		if (mBatchSelectedIds.size() < 1) {
			exitBatchProcessingMode();
		} else {
			// then simply update the buttons
			final TextView approveButtonText = (TextView) getView().findViewById(R.id.btn_approve);
			approveButtonText.setText(getString(R.string.approve) + " (" + mBatchSelectedIds.size() + ")");
			final TextView rejectButtonText = (TextView) getView().findViewById(R.id.btn_reject);
			rejectButtonText.setText(getString(R.string.reject) + " (" + mBatchSelectedIds.size() + ")");
			final TextView nextStepButtonText = (TextView) getView().findViewById(R.id.btn_next_step);
			nextStepButtonText.setText(getString(R.string.next_step) + " (" + mBatchSelectedIds.size() + ")");
		}

		/** Update the checkbox UI */
		if (position >= 0 && position < mIrList.size()) {
			mIrList.get(position).setChecked(false);
		}

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * This unchecks every item, empties the selection and leaves batch mode. onBackPressed uses it
	 * to abandon a selection.
	 */
	public void clearCheckSelection() {
		for (final IrListItem item : mIrList) {
			item.setChecked(false);
		}
		mBatchSelectedIds.clear();
		exitBatchProcessingMode();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Search, paging and swipe refresh are all disabled so the list cannot be replaced while
	 * positions and ids are being selected.
	 */
	private void toBatchProcessingMode() {
		/** Set to batch mode. */
		getView().findViewById(R.id.section_list_batch_processing_buttons).setVisibility(View.VISIBLE);

		/** Configure for allowing batch split selection. */
		getView().findViewById(R.id.list_header_search_bar).setEnabled(false);
		mFooter.setVisibility(View.GONE);
		mRefreshView.setEnabled(false);

		mIsInBatchProcessingMode = true;
	}

	/**
	 * On extra-large screens the highlight of the register open in the detail pane is restored,
	 * because entering batch mode had cleared it.
	 */
	private void exitBatchProcessingMode() {
		if (Common.isXLargeScreen(getActivity())) {
			selectItem(mSelectedItemId);
		}

		for (final IrListItem item : mIrList) {
			item.setChecked(false);
		}

		/** Hide batch processing section */
		getView().findViewById(R.id.section_list_batch_processing_buttons).setVisibility(View.GONE);
		getView().findViewById(R.id.section_list_batch_processing_progress_bar).setVisibility(View.GONE);

		/** Reset the list for single split selection. */
		getView().findViewById(R.id.list_header_search_bar).setEnabled(true);
		mFooter.setVisibility(View.VISIBLE);
		mRefreshView.setEnabled(true);

		/** Reset batch processing vars */
		mIsInBatchProcessingMode = false;
		mShouldDisableBackButton = false;
		mBatchSelectedIds.clear();
	}

	@Override
	public void showCheckedItemsOnly() {
		mShouldDisableBackButton = true;

		/** Remove all items from the list, except for the checked ones. */
		final ArrayList<IrListItem> checkedList = new ArrayList<IrListItem>();
		int id;
		IrListItem item;
		for (final Iterator<Integer> it = mBatchSelectedIds.iterator(); it.hasNext();) {
			id = it.next();
			for (int i = 0; i < mAdapter.getCount(); ++i) {
				item = mAdapter.getItem(i);
				if (item != null && item.getIrId() == id) {
					item.setListItemState(Common.ListItemState.UPDATE_IN_PROGRESS);
					checkedList.add(item);
					break;
				}
			}
		}
		// mIrList is refilled in place rather than replaced, because the adapter holds this same
		// list object.
		mIrList.clear();
		for (final IrListItem checkedItem : checkedList) {
			mIrList.add(checkedItem);
		}
		mAdapter.notifyDataSetChanged();

		/** Show the Progress Bar View. */
		getView().findViewById(R.id.section_list_batch_processing_buttons).setVisibility(View.GONE);
		getView().findViewById(R.id.section_list_batch_processing_progress_bar).setVisibility(View.VISIBLE);
		final Button progressDoneButton = (Button) getView().findViewById(R.id.batch_processing_progress_done_button);
		// The Done button stays disabled and greyed out until updateBatchProgress sees every item
		// finished.
		progressDoneButton.setEnabled(false);
		progressDoneButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
	}

	@Override
	public void updateBatchProgress(final int irId, final boolean isSuccessful, final String errorMessage) {
		IrListItem tempItem;
		// An irId of 0 or less skips the item update but still recomputes the progress, so the bar
		// can be refreshed without changing any item.
		if (irId > 0) {
			for (int i = 0; i < mAdapter.getCount(); ++i) {
				tempItem = mAdapter.getItem(i);
				if (tempItem != null && tempItem.getIrId() == irId) {
					tempItem.setListItemState(isSuccessful ? Common.ListItemState.UPDATE_SUCCESS : Common.ListItemState.UPDATE_FAIL);
					tempItem.setErrorMessage(errorMessage);
				}
			}

			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}

		/* SET PROGRESS BAR */
		int completedCount = 0;
		// An item counts as completed when it has succeeded or failed. Any item in another state
		// keeps didFinishAll false.
		boolean didFinishAll = true;
		for (int i = 0; i < mAdapter.getCount(); ++i) {
			tempItem = mAdapter.getItem(i);
			if (tempItem.getListItemState() == Common.ListItemState.UPDATE_FAIL || tempItem.getListItemState() == Common.ListItemState.UPDATE_SUCCESS) {
				completedCount = completedCount + 1;
			} else {
				didFinishAll = false;
			}
		}

		final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.batch_processing_progress_bar);
		// The multiplication happens before the integer division. With a maximum of 100 and 3 of 4
		// items done, the bar is set to 300 / 4 = 75.
		progressBar.setProgress(progressBar.getMax() * completedCount / mAdapter.getCount());
		final TextView progressText = (TextView) getView().findViewById(R.id.batch_processing_progress_text);
		progressText.setText(getString(R.string.updated) + " " + completedCount + " " + getString(R.string.of) + " " + mAdapter.getCount() + " " + getString(R.string.items));

		// Once every item has a result, Done is enabled. Pressing it leaves batch mode and reloads
		// the full list, since mIrList then holds only the batch items.
		if (didFinishAll) {
			final Button progressDoneButton = (Button) getView().findViewById(R.id.batch_processing_progress_done_button);
			progressDoneButton.setEnabled(true);
			progressDoneButton.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
			progressDoneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) { // User has confirmed they are done processing the items.
					exitBatchProcessingMode();
					new IrListTask().execute();
				}
			});
		}
	}

	/**
	 * Builds the list of items from the WebService call.
	 * This handles paging.
	 */
	private void buildList(final IrList listResponse) {
		// Exceptions from the fetch cancel the task instead of reaching here, but a null result
		// from a service still returns early and leaves the current list untouched.
		if (listResponse == null) {
			return;
		}

		// If the right pane shows a tablet detail fragment, the item with the same IR id is marked
		// selected. selectItem at the end then reapplies the selection using mSelectedItemId.
		if (getFragmentManager() != null) {
			/** Set the selected item. */
			final Fragment fragment = getFragmentManager().findFragmentById(R.id.right_pane);
			if (fragment instanceof IrFragmentTablet) {
				final int selectedIrId = ((IrFragmentTablet) fragment).getIrId();
				for (final IrListItem listItem : listResponse.getIrListItems()) {
					listItem.setSelected(listItem.getIrId() == selectedIrId);
				}
			}
		}

		// Add the new items.
		mIrList.clear();
		for (final IrListItem item : listResponse.getIrListItems()) {
			mIrList.add(item);
		}

		// An existing adapter is notified and given the full response as its original list. A new
		// adapter is created with the footer, and the filter text watcher is pointed at it so
		// typing in the search bar filters it.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			mAdapter.setOriginalList(listResponse.getIrListItems());
		} else {
			final IrListAdapter listItemAdapter = new IrListAdapter(IrListFragment.this, R.layout.list_item_ir, mIrList, mFooter);
			setListAdapter(listItemAdapter);
			mFilterTextWatcher.setAdapter(listItemAdapter);
			mAdapter = listItemAdapter;
		}

		/** Handle the footer. */
		mTotalResultsCount = listResponse.getTotalResultsCount();
		// The footer shows only while the server has more results than were requested. For
		// example, with 60 results and 25 requested it reads "Displaying 25 of 60"; after a count
		// of 75 it is hidden.
		if (mTotalResultsCount <= mCurrentDisplayCount) {
			mFooter.setVisibility(View.GONE);
		} else {
			mFooter.setVisibility(View.VISIBLE);
			final TextView footerTitle = (TextView) mFooter.findViewById(R.id.lbl_list_footer_display_more_title);
			footerTitle.setText(getString(R.string.load_more) + " " + getString(R.string.invoice_register));
			final TextView footerSubtitle = (TextView) mFooter.findViewById(R.id.lbl_list_footer_display_more_subtitle);
			footerSubtitle.setText(getString(R.string.displaying) + " " + mCurrentDisplayCount + " " + getString(R.string.of) + " " + mTotalResultsCount + " " + getString(R.string.invoice_register));
		}
		final View footerProgressBar = mFooter.findViewById(R.id.progressbar_list_footer_display_more);
		// The footer spinner that the click or the task showed is hidden after every build.
		footerProgressBar.setVisibility(View.INVISIBLE);

		selectItem(mSelectedItemId);
	}

	/**
	 * Each item whose IR id equals selectionId is marked selected and every other item is
	 * unmarked. Passing -1 clears the highlight unless an item has that id.
	 */
	public void selectItem(final int selectionId) {
		for (final IrListItem item : mIrList) {
			item.setSelected(item.getIrId() == selectionId);
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public void clearAllSelectedItems() {
		for (final IrListItem item : mIrList) {
			item.setSelected(false);
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Each call starts a new task, because an AsyncTask instance can execute only once.
	 */
	public void refreshList() {
		new IrListTask().execute();
	}

	/**
	 * Helper AsyncTask class used to get the IR list from the server.
	 */
	private class IrListTask extends AsyncTask<Void, Void, IrList> {
		private String mErrorMsg = "";
		/**
		 * This is set when the user cancels the loading dialog, so onCancelled skips the error
		 * dialog for that deliberate cancel.
		 */
		private boolean mHideWarning = false;
		/**
		 * This object is created for every task. onPostExecute reads its batch approval permission
		 * after every run, including search and dashboard runs where it made no request.
		 */
		private final IrListWs mApprovalListWs = new IrListWs();

		/**
		 * The dialog is built when the task is constructed, so the task must be created while the
		 * fragment is attached to an activity.
		 */
		private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());

		@Override
		protected void onPreExecute() {
			getView().findViewById(R.id.list_header_search_bar).setEnabled(false);

			final View footerProgressBar = mFooter.findViewById(R.id.progressbar_list_footer_display_more);
			footerProgressBar.setVisibility(View.VISIBLE);
			mProgressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.progress_medium_holo));
			mProgressDialog.setMessage(getString(R.string.loading));
			// Cancelling the dialog cancels the task with interruption. Android then calls
			// onCancelled instead of onPostExecute, and the current list stays on screen.
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					mHideWarning = true;
					IrListTask.this.cancel(true);
				}
			});
			mProgressDialog.show();
		}

		@Override
		protected IrList doInBackground(final Void... voids) {
			IrList listResponse = null;
			try {
				/** IR Search. */
				if (mListType == Common.ListType.SEARCH) {
					listResponse = IrSearchWs.invoiceRegisterSearch(getActivity(), mBatchIds, mPropertyIds, mVendorIds, mPoIds,
							mExpenseTypes, mInvoiceNumber, mControlNumber, mAccountIds, mJobIds, mContractIds, mPostMonthFromMonth,
							mPostMonthFromYear, mPostMonthToMonth, mPostMonthToYear, mInvoiceDateFrom, mInvoiceDateTo, mBatchDescription,
							mUserIds, mInvoiceStatus, mOpenBatches, mApproved, mNoDataEntered, mRejected, mApprovalOnly, mSortBy,
							mSortOrder, mCurrentDisplayCount);
				} else if (mListType == Common.ListType.APPROVAL_ONLY) {
					/** IR Approval List. */
					mApprovalListWs.setDisplayCount(mCurrentDisplayCount);
					listResponse = mApprovalListWs.invoiceRegisterList(getActivity(), false);
				} else if (mListType == Common.ListType.PREF_APPROVAL_ONLY) {
					/** IR Preferred Approval List. */
					mApprovalListWs.setDisplayCount(mCurrentDisplayCount);
					listResponse = mApprovalListWs.invoiceRegisterList(getActivity(), true);
				} else {
					/** Dashboard list. */
					final IrListDashboardWs irDashboardListWs = new IrListDashboardWs();
					irDashboardListWs.setDateFrom(mDashboardFilterFromDate);
					irDashboardListWs.setDateTo(mDashboardFilterToDate);
					irDashboardListWs.setDisplayCount(mCurrentDisplayCount);
					irDashboardListWs.setListType(mListType);
					irDashboardListWs.setPropertyIds(mPropertyIds);
					irDashboardListWs.setVendorIds(mVendorIds);
					irDashboardListWs.setSortBy(mSortBy);
					irDashboardListWs.setSortOrder(mSortOrder);
					listResponse = irDashboardListWs.dashboardInvoiceRegisterList(getActivity());
				}
			} catch (final Exception e) {
				mErrorMsg = e.getMessage();
				this.cancel(true);
			}
			return listResponse;
		}

		@Override
		protected void onPostExecute(final IrList irList) {
			try {
				mProgressDialog.dismiss();
				mRefreshView.setRefreshing(false);

				// The stored response is what onSaveInstanceState later saves.
				mListContainer = irList;

				mCanBatchApprove = mApprovalListWs.hasBatchApprovalPermission();
				getView().findViewById(R.id.list_header_search_bar).setEnabled(true);
				buildList(mListContainer);

				// For the two approval lists, the main menu fragment receives the total count; the
				// boolean tells it which of the two lists the count is for.
				if (mListType == Common.ListType.APPROVAL_ONLY) {
					final MainMenuFragment mainMenuFragment = (MainMenuFragment) getFragmentManager().findFragmentByTag("main_menu_fragment");
					if (mainMenuFragment != null) {
						mainMenuFragment.setIrApprovalCount(irList.getTotalResultsCount(), false);
					}
				} else if (mListType == Common.ListType.PREF_APPROVAL_ONLY) {
					final MainMenuFragment mainMenuFragment = (MainMenuFragment) getFragmentManager().findFragmentByTag("main_menu_fragment");
					if (mainMenuFragment != null) {
						mainMenuFragment.setIrApprovalCount(irList.getTotalResultsCount(), true);
					}
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			try {
				mProgressDialog.dismiss();
				mRefreshView.setRefreshing(false);

				final View footerProgressBar = mFooter.findViewById(R.id.progressbar_list_footer_display_more);
				footerProgressBar.setVisibility(View.INVISIBLE);

				// Only the certificate-pin message gets the certificate prompt; every other failure
				// goes to the generic retry dialog.
				if ("Certificate PIN Error".equals(mErrorMsg)) {
					// Accepting the certificate prompt starts a fresh task with the same
					// parameters.
					Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
						@Override
						public void accepted() {
							new IrListTask().execute();
						}
					}).show();
				} else {
					// Any other failure shows the retry dialog, unless the user cancelled the
					// load.
					if (mHideWarning == false) {
						showErrorDialog(mErrorMsg);
					}
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Configures the list header sections.
	 */
	private void configureListHeader() {
		// The watcher is created once and kept across view rebuilds, so its adapter link survives
		// until buildList sets a new one.
		if (mFilterTextWatcher == null) {
			mFilterTextWatcher = new CustomTextWatcher();
		}

		if (getView() == null) {
			return;
		}
		final EditText searchBar = (EditText) getView().findViewById(R.id.list_header_search_bar);
		final ImageView clearButton = (ImageView) getView().findViewById(R.id.btn_list_header_clear);
		searchBar.addTextChangedListener(mFilterTextWatcher);
		// Touching the search bar reveals the clear button and the keyboard. It returns false so
		// the EditText still handles the touch normally.
		searchBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View view, final MotionEvent event) {
				clearButton.setVisibility(View.VISIBLE);
				Common.showSoftKeyboard(searchBar);
				return false;
			}
		});

		// The icon variant depends on the screen size, the same rule used for the search icon
		// below.
		clearButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), (Common.isXLargeScreen(getActivity()) ? R.drawable.ic_action_close : R.drawable.ic_action_close_dark)));
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				searchBar.setText("");
			}
		});

		final ImageView searchIcon = (ImageView) getView().findViewById(R.id.img_list_header_search);
		searchIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), (Common.isXLargeScreen(getActivity()) ? R.drawable.ic_action_search : R.drawable.ic_action_search_dark)));
	}

	/**
	 * Configures the list footer section to display a loading view when the user
	 * clicks the footer and to keep track of the latest 'Display More' count.
	 */
	private void configureListFooter() {
		// A new footer is inflated for each new list view and added before buildList sets the
		// adapter; older Android versions require footer views to be added before setAdapter.
		mFooter = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_footer_display_more, getListView(), false);
		mFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) { // the user has selected to display 'more' items, we'll use the initially specified 'incremental count' value to adjust the displayed count
				v.findViewById(R.id.progressbar_list_footer_display_more).setVisibility(View.VISIBLE);
				// The count grows by the increment and the whole list is requested again; with an
				// increment of 25, a count of 50 becomes 75.
				mCurrentDisplayCount = mCurrentDisplayCount + mDisplayCountIncrement;
				refreshList();
			}
		});
		mFooter.setOnTouchListener(mTouchListener);
		getListView().addFooterView(mFooter);
	}

	/**
	 * This listener returns false so touches on the list and footer still scroll and click. It is
	 * a field initializer, so it already exists when onActivityCreated attaches it.
	 */
	protected final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(final View paramView, final MotionEvent paramMotionEvent) {
			if (IrListFragment.this.getView() != null && IrListFragment.this.getView().findViewById(R.id.btn_list_header_clear) != null) {
				IrListFragment.this.getView().findViewById(R.id.btn_list_header_clear).setVisibility(View.GONE);
				Common.hideSoftKeyboard(paramView);
			}
			return false;
		}
	};

	/**
	 * This applies the same rule buildList uses to show or hide the footer: more results exist
	 * than were requested.
	 */
	public boolean shouldDisplayFooter() {
		return mTotalResultsCount > mCurrentDisplayCount;
	}
}
