/*
 * Collects purchase-order search criteria and hands them to a results list. The criteria live in
 * this fragment's fields, not in its views: multi-select ID lists, expense-type descriptions, a
 * display count, a sort field and direction, and six pairs of from/to dates. Each button replaces
 * the left pane with a picker (lookup, date, sort or display count), adds it to the back stack and
 * sets this fragment as its target. Results come back through the caller interfaces and the public
 * update methods, which only write fields. When this fragment resumes, updateUi redraws every
 * label from those fields. The search button copies the whole state into a new PoListFragment.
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
import androidx.fragment.app.FragmentManager;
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

/**
 * The replace-and-back-stack navigation destroys this fragment's view but keeps the instance, so
 * field values survive a trip to a picker and back while the widgets are rebuilt.
 */
public class PoSearchFragment extends Fragment
		implements SortByFragment.SortFragmentCaller, DisplayCountFragment.DisplayCountFragmentCaller, BackKeyListener, LookUpCaller
{
	public static final String FRAGMENT_NAME = "po_search_fragment";

	/**
	 * Expense types are kept as description strings, because the expense-type lookup selects by
	 * description; all other criteria are integer ID lists.
	 */
	private final ArrayList<String> mExpenseTypes = new ArrayList<String>();
	/**
	 * The ID lists are final and only ever mutated in place by the lookup callbacks and
	 * resetFields, so references held elsewhere always point at the current list objects.
	 */
	private final ArrayList<Integer> mPropertyIds = new ArrayList<Integer>();
	private final ArrayList<Integer> mPOIds = new ArrayList<Integer>();
	private final ArrayList<Integer> mVendorIds = new ArrayList<Integer>();
	private final ArrayList<Integer> mItemTypeIds = new ArrayList<Integer>();
	private final ArrayList<Integer> mAccountIds = new ArrayList<Integer>();
	private final ArrayList<Integer> mUserIds = new ArrayList<Integer>();

	/**
	 * Default page size; resetFields restores the same literal 50, so change both together.
	 */
	private int mDisplayCount = 50;

	/**
	 * Default sort of newest order date first; resetFields repeats these two defaults.
	 */
	private Common.SortBy mSortBy = Common.SortBy.ORDER_DATE;
	private Common.SortOrder mSortOrder = Common.SortOrder.DESCENDING;

	/**
	 * A null bound means that side of the range is unset; resetFields nulls all twelve and each
	 * date picker opens with the current pair.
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

	/**
	 * Vertical scroll offset captured when the view is destroyed and reapplied once on the next
	 * resume, then zeroed so later resumes do not jump back to it.
	 */
	private int mScrollY = 0;

	/**
	 * The three controllers are not used by this fragment itself; they are only forwarded to the
	 * list fragment created in showPoList, so they should be set before a search is run.
	 */
	private PopupController mPopupController;
	private SplitViewController mSplitViewController;
	private DrawerController mDrawerController;

	public void setPopupController(PopupController controller)
	{
		mPopupController = controller;
	}
	public void setSplitViewController(SplitViewController controller) { mSplitViewController = controller; }
	public void setDrawerController(DrawerController controller) {mDrawerController = controller;}
	 
	/**
	 * Inflated with attachToRoot false because the fragment manager attaches the returned view to
	 * the container itself.
	 */
	@Override 
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, Bundle savedInstanceState) 
	{   	
		return inflater.inflate(R.layout.po_search, container, false);
	}
	
	/**
	 * Runs after onCreateView, so getView() is non-null when configureButtons looks up the
	 * buttons.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);	
		
		configureButtons();

		// Passes the current configuration to the host activity's onConfigurationChanged, so its
		// handling runs when this screen is created and not only on a real configuration change.
		getActivity().onConfigurationChanged(getResources().getConfiguration());
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Called on every resume, including each return from a picker, before the labels are
		// refreshed.
		Common.isUserActive(getActivity());
		
		// This redraw is how picker results appear on screen: the callbacks only changed fields
		// while this view was off screen.
		updateUi();
		
		final ScrollView scrollView = (ScrollView)getView().findViewById(R.id.scroll_view);
		// A saved offset of 0 means "at the top", so no restore is queued.
		if (scrollView != null && mScrollY > 0)
		{
			// Posted to the view's queue so the scroll runs after the rebuilt content has been
			// laid out; an immediate scrollTo on a freshly recreated ScrollView can be limited by
			// a child that has not been measured yet.
			scrollView.post(new Runnable() {	
			        @Override
			        public void run() {
			        	scrollView.scrollTo(0, mScrollY);
			        	mScrollY = 0;
			        }
			    });
		}
	}
	
	/**
	 * Records the scroll offset before the view is discarded by a replace transaction, so onResume
	 * can return the user to the same spot.
	 */
	@Override 
	public void onDestroyView()
	{
		super.onDestroyView();
		
		ScrollView scrollView = (ScrollView)getView().findViewById(R.id.scroll_view);
		if (scrollView != null)
			mScrollY = scrollView.getScrollY();
	}
	
	/**
	 * Writes every label from the fields. A multi-select label shows the localized "selected" word
	 * plus the count, for example three vendor IDs gives "<selected> 3", and an empty list gives
	 * an empty label. Each date label is the from/to word, a colon, then the Calendar formatted by
	 * Formatter with style argument 2. The first cast requires the host activity to be a
	 * MainMenuActivity; any other host throws ClassCastException.
	 */
	private void updateUi()
	{
		// update title
		((MainMenuActivity)getActivity()).setPreviousActionBarTitle(getString(R.string.search_po));
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.search_po));
		
		((TextView)getView().findViewById(R.id.lbl_search_po_property)).setText(mPropertyIds.size() > 0 ? getString(R.string.selected) + " " + mPropertyIds.size() : "");
		((TextView)getView().findViewById(R.id.lbl_search_po_id)).setText(mPOIds.size() > 0 ? getString(R.string.selected) + " " + mPOIds.size() : "");
		((TextView)getView().findViewById(R.id.lbl_search_po_vendor)).setText(mVendorIds.size() > 0 ? getString(R.string.selected) + " " + mVendorIds.size() : "");
		((TextView)getView().findViewById(R.id.lbl_search_po_item_type)).setText(mItemTypeIds.size() > 0 ? getString(R.string.selected) + " " + mItemTypeIds.size() : "");
		((TextView)getView().findViewById(R.id.lbl_search_po_pay_account)).setText(mAccountIds.size() > 0 ? getString(R.string.selected) + " " + mAccountIds.size() : "");
		((TextView)getView().findViewById(R.id.lbl_search_po_user)).setText(mUserIds.size() > 0 ? getString(R.string.selected) + " " + mUserIds.size() : "");
		((TextView)getView().findViewById(R.id.lbl_search_po_display_count)).setText(Integer.toString(mDisplayCount));
		((TextView)getView().findViewById(R.id.lbl_search_po_sort_by)).setText(Formatter.fromSortByToLocalizedString(getActivity(), mSortBy));
		((TextView)getView().findViewById(R.id.lbl_search_po_sort_order)).setText(Formatter.fromSortOrderToLocalizedString(getActivity(), mSortOrder));
		((TextView)getView().findViewById(R.id.lbl_search_po_expense_type)).setText(mExpenseTypes.size() > 0 ? getString(R.string.selected) + " " + mExpenseTypes.size() : "");
		
		((TextView)getView().findViewById(R.id.lbl_search_po_order_date_from)).setText(getString(R.string.from) + ": " + Formatter.fromCalendarToString(mOrderDateFrom, 2));
		((TextView) getView().findViewById(R.id.lbl_search_po_order_date_to)).setText(getString(R.string.to) + ": " + Formatter.fromCalendarToString(mOrderDateTo, 2));
		((TextView) getView().findViewById(R.id.lbl_search_po_scheduled_delivery_from)).setText(getString(R.string.from) + ": " + Formatter.fromCalendarToString(mScheduledDeliveryDateFrom, 2));
		((TextView) getView().findViewById(R.id.lbl_search_po_scheduled_delivery_to)).setText(getString(R.string.to) + ": " + Formatter.fromCalendarToString(mScheduledDeliveryDateTo, 2));
		((TextView) getView().findViewById(R.id.lbl_search_po_actual_delivery_from)).setText(getString(R.string.from) + ": " + Formatter.fromCalendarToString(mActualDeliveryDateFrom, 2));
		((TextView) getView().findViewById(R.id.lbl_search_po_actual_delivery_to)).setText(getString(R.string.to) + ": " + Formatter.fromCalendarToString(mActualDeliveryDateTo, 2));
		((TextView) getView().findViewById(R.id.lbl_search_po_payment_due_from)).setText(getString(R.string.from) + ": " + Formatter.fromCalendarToString(mPaymentDueDateFrom, 2));
		((TextView) getView().findViewById(R.id.lbl_search_po_payment_due_to)).setText(getString(R.string.to) + ": " + Formatter.fromCalendarToString(mPaymentDueDateTo, 2));
		((TextView) getView().findViewById(R.id.lbl_search_po_required_by_from)).setText(getString(R.string.from) + ": " + Formatter.fromCalendarToString(mRequiredByDateFrom, 2));
		((TextView) getView().findViewById(R.id.lbl_search_po_required_by_to)).setText(getString(R.string.to) + ": " + Formatter.fromCalendarToString(mRequiredByDateTo, 2));
		((TextView) getView().findViewById(R.id.lbl_search_po_close_date_from)).setText(getString(R.string.from) + ": " + Formatter.fromCalendarToString(mCloseDateFrom, 2));
		((TextView) getView().findViewById(R.id.lbl_search_po_close_date_to)).setText(getString(R.string.to) + ": " + Formatter.fromCalendarToString(mCloseDateTo, 2));
	}

	/**
	 * Wires every button to the same pattern: hide the soft keyboard from the tapped view, then
	 * open the matching picker or action. Each lookup is null-checked, so a layout variant that
	 * omits a button simply leaves it unwired. The batch-name field and the checkboxes get no
	 * listeners here; showPoList reads them directly from the views.
	 */
	private void configureButtons()
	{
		View view = getView().findViewById(R.id.btn_search_po_property);
		if (view != null)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Common.hideSoftKeyboard(v);
					showLookUp(Common.LookUpType.PROPERTY);
				}
			});
		}
		
		view = getView().findViewById(R.id.btn_search_po_id);
		if (view != null)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Common.hideSoftKeyboard(v);
					showLookUp(Common.LookUpType.PO);
				}
			});
		}
		
		view = getView().findViewById(R.id.btn_search_po_vendor);
		if (view != null)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Common.hideSoftKeyboard(v);
					showLookUp(Common.LookUpType.VENDOR);
				}
			});
		}
		
		view = getView().findViewById(R.id.btn_search_po_item_type);
		if (view != null)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Common.hideSoftKeyboard(v);
					showLookUp(Common.LookUpType.ITEM_TYPE);
				}
			});
		}
		
		view = getView().findViewById(R.id.btn_search_po_pay_account);
		if (view != null)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Common.hideSoftKeyboard(v);
					showLookUp(Common.LookUpType.ACCOUNT);
				}
			});
		}
		
		view = getView().findViewById(R.id.btn_search_po_user);
		if (view != null)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Common.hideSoftKeyboard(v);
					showLookUp(Common.LookUpType.USER);
				}
			});
		}
		
		view = getView().findViewById(R.id.btn_search_po_reset);
		if (view != null)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Common.hideSoftKeyboard(v);
					// Clears the criteria in place and stays on this screen.
					resetFields();
				}
			});
		}
		
		view = getView().findViewById(R.id.btn_search_po);
		if (view != null)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Common.hideSoftKeyboard(v);
					// Builds and shows the result list from the current criteria.
					showPoList();
				}
			});
		}
		
		view = getView().findViewById(R.id.btn_search_po_display_count);
		if (view != null)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Common.hideSoftKeyboard(v);
					showDisplayCount();
				}
			});
		}
		
		view = getView().findViewById(R.id.btn_search_po_sort_by);
		if (view != null)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					Common.hideSoftKeyboard(v);
					showSort();
				}
			});
		}
		
		// expense type
		view = getView().findViewById(R.id.btn_search_po_expense_type);
		// Expense type uses the lookup picker like the ID criteria, but showLookUp switches it to
		// description-based selection.
		if (view != null)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Common.hideSoftKeyboard(v);
					showLookUp(Common.LookUpType.EXPENSE_TYPE);
				}
			});
		}
		
		// The six date buttons differ only in the DateContext they pass; showDate uses it to
		// choose which from/to pair to show.
		view = getView().findViewById(R.id.btn_search_po_order_date);
		if (view != null)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					Common.hideSoftKeyboard(v);
					showDate(Common.DateContext.SEARCH_PO_ORDER_DATE);
				}
			});
		}
		
		view = getView().findViewById(R.id.btn_search_po_scheduled_delivery);
		if (view != null)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					Common.hideSoftKeyboard(v);
					showDate(Common.DateContext.SEARCH_PO_SCHEDULED_DELIVERY_DATE);
				}
			});
		}
		
		view = getView().findViewById(R.id.btn_search_po_actual_delivery);
		if (view != null)
		{
			view.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					Common.hideSoftKeyboard(v);
					showDate(Common.DateContext.SEARCH_PO_ACTUAL_DELIVERY_DATE);
				}
			});
		}
		
		view = getView().findViewById(R.id.btn_search_po_payment_due);
		if (view != null)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Common.hideSoftKeyboard(v);
					showDate(Common.DateContext.SEARCH_PO_PAYMENT_DUE_DATE);
				}
			});
		}
		
		view = getView().findViewById(R.id.btn_search_po_required_by);
		if (view != null)
		{
			view.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Common.hideSoftKeyboard(v);
					showDate(Common.DateContext.SEARCH_PO_REQUIRED_BY_DATE);
				}
			});
		}
		
		view = getView().findViewById(R.id.btn_search_po_close_date);
		if (view != null)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					Common.hideSoftKeyboard(v);
					showDate(Common.DateContext.SEARCH_PO_CLOSE_DATE);
				}
			});
		}
	}
	
	/**
	 * Restores defaults and writes the labels directly rather than calling updateUi. The date
	 * labels are left as just "From: " or "To: " with no formatting call. It also clears the
	 * batch-name EditText and the three checkboxes, whose values live only in those widgets and
	 * have no fields behind them.
	 */
	private void resetFields()
	{
		mExpenseTypes.clear();

		mPropertyIds.clear();
		mPOIds.clear();
		mVendorIds.clear();
		mItemTypeIds.clear();
		mAccountIds.clear();
		mUserIds.clear();

		mDisplayCount = 50;

		mSortBy = Common.SortBy.ORDER_DATE;
		mSortOrder = Common.SortOrder.DESCENDING;

		mOrderDateFrom = null;
		mOrderDateTo = null;
		mScheduledDeliveryDateFrom = null;
		mScheduledDeliveryDateTo = null;
		mActualDeliveryDateFrom = null;
		mActualDeliveryDateTo = null;
		mPaymentDueDateFrom = null;
		mPaymentDueDateTo = null;
		mRequiredByDateFrom = null;
		mRequiredByDateTo = null;
		mCloseDateFrom = null;
		mCloseDateTo = null;

		((TextView) getView().findViewById(R.id.lbl_search_po_property)).setText("");
		((TextView) getView().findViewById(R.id.lbl_search_po_id)).setText("");
		((TextView) getView().findViewById(R.id.lbl_search_po_vendor)).setText("");
		((TextView) getView().findViewById(R.id.lbl_search_po_item_type)).setText("");
		((TextView) getView().findViewById(R.id.lbl_search_po_pay_account)).setText("");
		((TextView) getView().findViewById(R.id.lbl_search_po_user)).setText("");
		((EditText) getView().findViewById(R.id.edittext_search_po_batch_name)).setText("");
		((TextView) getView().findViewById(R.id.lbl_search_po_display_count)).setText(Integer.toString(mDisplayCount));
		((TextView) getView().findViewById(R.id.lbl_search_po_sort_by)).setText(Formatter.fromSortByToLocalizedString(getActivity(), mSortBy));
		((TextView) getView().findViewById(R.id.lbl_search_po_sort_order)).setText(Formatter.fromSortOrderToLocalizedString(getActivity(), mSortOrder));
		((TextView) getView().findViewById(R.id.lbl_search_po_expense_type)).setText("");
		
		((TextView) getView().findViewById(R.id.lbl_search_po_order_date_from)).setText(getString(R.string.from) + ": ");
		((TextView) getView().findViewById(R.id.lbl_search_po_order_date_to)).setText(getString(R.string.to) + ": ");
		((TextView) getView().findViewById(R.id.lbl_search_po_scheduled_delivery_from)).setText(getString(R.string.from) + ": ");
		((TextView) getView().findViewById(R.id.lbl_search_po_scheduled_delivery_to)).setText(getString(R.string.to) + ": ");
		((TextView) getView().findViewById(R.id.lbl_search_po_actual_delivery_from)).setText(getString(R.string.from) + ": ");
		((TextView) getView().findViewById(R.id.lbl_search_po_actual_delivery_to)).setText(getString(R.string.to) + ": ");
		((TextView) getView().findViewById(R.id.lbl_search_po_payment_due_from)).setText(getString(R.string.from) + ": ");
		((TextView) getView().findViewById(R.id.lbl_search_po_payment_due_to)).setText(getString(R.string.to) + ": ");
		((TextView) getView().findViewById(R.id.lbl_search_po_required_by_from)).setText(getString(R.string.from) + ": ");
		((TextView) getView().findViewById(R.id.lbl_search_po_required_by_to)).setText(getString(R.string.to) + ": ");
		((TextView) getView().findViewById(R.id.lbl_search_po_close_date_from)).setText(getString(R.string.from) + ": ");
		((TextView) getView().findViewById(R.id.lbl_search_po_close_date_to)).setText(getString(R.string.to) + ": ");
	
		((CheckBox)getView().findViewById(R.id.checkbox_search_po_open_only)).setChecked(false);
		((CheckBox)getView().findViewById(R.id.checkbox_search_po_approval_only)).setChecked(false);
		((CheckBox)getView().findViewById(R.id.checkbox_search_po_receivable_only)).setChecked(false);
		
	}
	
	/**
	 * The batch name and checkbox states are read from the widgets at click time, while everything
	 * else comes from fields. The ID lists, the expense-type list and the Calendar objects are
	 * passed by reference. The list replaces this fragment in the left pane and goes on the back
	 * stack, so Back returns here with the criteria intact.
	 */
	private void showPoList()
	{
		PoListFragment fragment = new PoListFragment();
		// SEARCH tells the list fragment to filter by the criteria set below.
		fragment.setListType(Common.ListType.SEARCH);
		fragment.setPropertyId(mPropertyIds);
		fragment.setPoId(mPOIds);
		fragment.setVendorId(mVendorIds);
		fragment.setItemTypeId(mItemTypeIds);
		fragment.setPayAccountId(mAccountIds);
		fragment.setUserId(mUserIds);
		fragment.setBatchName(((TextView)getView().findViewById(R.id.edittext_search_po_batch_name)).getText().toString());
		fragment.setOpenOnly(((CheckBox)getView().findViewById(R.id.checkbox_search_po_open_only)).isChecked());
		fragment.setApprovalOnly(((CheckBox)getView().findViewById(R.id.checkbox_search_po_approval_only)).isChecked());
		fragment.setReceivableOnly(((CheckBox)getView().findViewById(R.id.checkbox_search_po_receivable_only)).isChecked());
		fragment.setSortBy(mSortBy);
		fragment.setSortOrder(mSortOrder);
		fragment.setExpenseType(mExpenseTypes);
		fragment.setOrderDateFrom(mOrderDateFrom);
		fragment.setOrderDateTo(mOrderDateTo);
		fragment.setScheduledDeliveryDateFrom(mScheduledDeliveryDateFrom);
		fragment.setScheduledDeliveryDateTo(mScheduledDeliveryDateTo);
		fragment.setActualDeliveryDateFrom(mActualDeliveryDateFrom);
		fragment.setActualDeliveryDateTo(mActualDeliveryDateTo);
		fragment.setPaymentDueDateFrom(mPaymentDueDateFrom);
		fragment.setPaymentDueDateTo(mPaymentDueDateTo);
		fragment.setRequiredByDateFrom(mRequiredByDateFrom);
		fragment.setRequiredByDateTo(mRequiredByDateTo);
		fragment.setCloseDateFrom(mCloseDateFrom);
		fragment.setCloseDateTo(mCloseDateTo);
		fragment.setDisplayCount(mDisplayCount);
		fragment.setPopupController(mPopupController);
		fragment.setSplitViewController(mSplitViewController);
		fragment.setDrawerController(mDrawerController);
		
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		ft.replace(R.id.left_pane, fragment, "po_list_fragment"); 
		ft.addToBackStack("po_list_fragment");
		ft.commit();
	}

	/**
	 * Opens a lookup for purchase-order criteria, selecting by ID unless the type is expense type.
	 * Before opening, it gives the lookup the list already chosen for that type. This fragment is
	 * set as target with request code 0, so the picker can reach this fragment's LookUpCaller
	 * methods. The light theme is used on any screen not classed as extra-large.
	 */
	private void showLookUp(Common.LookUpType lookupType)
	{
		LookUpFragment fragment = new LookUpFragment();
		fragment.setObjectType(Common.ObjectType.PURCHASE_ORDER);
		fragment.setSelectByType(Common.LookUpSelectBy.ID);
		fragment.setLookupType(lookupType);
		fragment.setTargetFragment(PoSearchFragment.this, 0);
		fragment.setDisableNavigation(false);
		fragment.setShowConfirmExit(false);
		fragment.setUseLightTheme(!Common.isXLargeScreen(getActivity()));

		// Only one list is passed, matching the requested type; any other type opens with no
		// preselection.
		if (lookupType == Common.LookUpType.PROPERTY)
			fragment.setSelectedIds(mPropertyIds);
		else if (lookupType == Common.LookUpType.PO)
			fragment.setSelectedIds(mPOIds);
		else if (lookupType == Common.LookUpType.VENDOR)
			fragment.setSelectedIds(mVendorIds);
		else if (lookupType == Common.LookUpType.ITEM_TYPE)
			fragment.setSelectedIds(mItemTypeIds);
		else if (lookupType == Common.LookUpType.ACCOUNT)
		{
			// The account lookup alone gets these extra settings: expense-type account access is
			// not honored, the expense type is empty, and only expense accounts are shown.
			fragment.setHonorExpenseTypeAccountAccess(false);
			fragment.setExpenseType("");
			fragment.setSelectedIds(mAccountIds);
			fragment.setShowExpenseAccountOnly(true);
		}
		else if (lookupType == Common.LookUpType.USER)
			fragment.setSelectedIds(mUserIds);
		else if (lookupType == Common.LookUpType.EXPENSE_TYPE)
		{
			// Overrides the ID selection mode set above, because expense types are tracked as
			// description strings.
			fragment.setSelectByType(Common.LookUpSelectBy.DESCRIPTION);
			fragment.setSelectedDescriptions(mExpenseTypes);
		}

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		ft.replace(R.id.left_pane, fragment, "look_up_fragment"); 
		// Set after setCustomAnimations; the slide animations given above are still what the
		// transaction carries for enter and exit.
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.addToBackStack("look_up_fragment");
		ft.commit();
	}

	/**
	 * Opens the display-count picker preset to the current count; the choice returns through
	 * onDisplayCountSelected.
	 */
	private void showDisplayCount()
	{
		DisplayCountFragment fragment = new DisplayCountFragment();
	    fragment.setTargetFragment(PoSearchFragment.this, 0);
	    fragment.setDisplayCount(mDisplayCount);
	    
	    FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		ft.replace(R.id.left_pane, fragment, "display_count_fragment"); 
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.addToBackStack("display_count_fragment");
		ft.commit();
	}
	
	/**
	 * Opens the sort picker with the current field and direction, scoped to the PO search type;
	 * choices return through onSortBySelected and onSortOrderSelected.
	 */
	private void showSort()
	{
		SortByFragment fragment = new SortByFragment();
		fragment.setSortBy(mSortBy);
		fragment.setSortOrder(mSortOrder);
		fragment.setSearchType(Common.SearchType.PO);
		fragment.setTargetFragment(PoSearchFragment.this, 0);
		fragment.setUseLightTheme(!Common.isXLargeScreen(getActivity()));
		
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		ft.replace(R.id.left_pane, fragment, "sort_by_fragment"); 
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.addToBackStack("sort_by_fragment");
		ft.commit();
	}
	
	/**
	 * Maps the context to its from/to pair and opens a full-date picker, not month only. If the
	 * context matches none of the branches, both bounds stay null and the picker opens empty. The
	 * chosen dates come back through the matching update method, for example updateCloseDateFrom
	 * for SEARCH_PO_CLOSE_DATE.
	 */
	private void showDate(Common.DateContext dateContext)
	{
		Calendar from = null;
		Calendar to = null;
		
		if (dateContext == Common.DateContext.SEARCH_PO_ORDER_DATE)
		{
			from = mOrderDateFrom;
			to = mOrderDateTo;
		}
		else if (dateContext == Common.DateContext.SEARCH_PO_SCHEDULED_DELIVERY_DATE)
		{
			from = mScheduledDeliveryDateFrom;
			to = mScheduledDeliveryDateTo;
		}
		else if (dateContext == Common.DateContext.SEARCH_PO_ACTUAL_DELIVERY_DATE)
		{
			from = mActualDeliveryDateFrom;
			to = mActualDeliveryDateTo;
		}
		else if (dateContext == Common.DateContext.SEARCH_PO_PAYMENT_DUE_DATE)
		{
			from = mPaymentDueDateFrom;
			to = mPaymentDueDateTo;
		}
		else if (dateContext == Common.DateContext.SEARCH_PO_REQUIRED_BY_DATE)
		{
			from = mRequiredByDateFrom;
			to = mRequiredByDateTo;
		}
		else if (dateContext == Common.DateContext.SEARCH_PO_CLOSE_DATE)
		{
			from = mCloseDateFrom;
			to = mCloseDateTo;
		}
		
		// The tag "date_fragment" and back-stack name are shared by all six date contexts;
		// setDateContext is what tells the picker which range it is editing.
		DateFragment fragment = new DateFragment();
		fragment.setFromDate(from);
		fragment.setToDate(to);
		fragment.setMonthOnly(false);
		fragment.setDateContext(dateContext);
		fragment.setTargetFragment(PoSearchFragment.this, 0);
		fragment.setUseLightTheme(!Common.isXLargeScreen(getActivity()));
		
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		ft.replace(R.id.left_pane, fragment, "date_fragment"); 
		ft.addToBackStack("date_fragment");
		ft.commit();
	}

	/**
	 * Each update method only stores the Calendar; null clears that bound. Labels change on the
	 * next updateUi, which runs when this fragment resumes.
	 */
	public void updateOrderDateFrom(Calendar date)
	{
		mOrderDateFrom = date;
	}
	
	public void updateOrderDateTo(Calendar date)
	{
		mOrderDateTo = date;
	}
	
	public void updateScheduledDeliveryDateFrom(Calendar date)
	{
		mScheduledDeliveryDateFrom = date;
	}
	
	public void updateScheduledDeliveryDateTo(Calendar date)
	{
		mScheduledDeliveryDateTo = date;
	}
	
	public void updateActualDeliveryDateFrom(Calendar date)
	{
		mActualDeliveryDateFrom = date;
	}
	
	public void updateActualDeliveryDateTo(Calendar date)
	{
		mActualDeliveryDateTo = date;
	}
	
	public void updatePaymentDueDateFrom(Calendar date)
	{
		mPaymentDueDateFrom = date;
	}

	public void updatePaymentDueDateTo(Calendar date)
	{
		mPaymentDueDateTo = date;
	}
	
	public void updateRequiredByDateFrom(Calendar date)
	{
		mRequiredByDateFrom = date;
	}

	public void updateRequiredByDateTo(Calendar date)
	{
		mRequiredByDateTo = date;
	}
	
	public void updateCloseDateFrom(Calendar date)
	{
		mCloseDateFrom = date; 
	}
	
	public void updateCloseDateTo(Calendar date)
	{
		mCloseDateTo = date;
	}
	
	/**
	 * Stores the count only; the label is refreshed on resume.
	 */
	@Override
	public void onDisplayCountSelected(int displayCount)
	{
		mDisplayCount = displayCount;	
	}

	/**
	 * Sort field and direction arrive through separate callbacks and are stored independently.
	 */
	@Override
	public void onSortBySelected(Common.SortBy sortBy)
	{
		mSortBy = sortBy;
	}
	
	@Override
	public void onSortOrderSelected(Common.SortOrder sortOrder)
	{
		mSortOrder = sortOrder;
	}
	
	/**
	 * Always returns false; this fragment has no back-key handling of its own.
	 */
	@Override
	public boolean onBackPressed()
	{
		return false;
	}

	/**
	 * Empties the list that belongs to the given lookup type; a type not listed here is ignored.
	 */
	@Override
	public void didDeselectAllLookupValues(Common.LookUpType lookupType)
	{
		if (lookupType == Common.LookUpType.PROPERTY)
			mPropertyIds.clear();
		else if (lookupType == Common.LookUpType.PO)
			mPOIds.clear();
		else if (lookupType == Common.LookUpType.VENDOR)
			mVendorIds.clear();
		else if (lookupType == Common.LookUpType.ITEM_TYPE)
			mItemTypeIds.clear();
		else if (lookupType == Common.LookUpType.ACCOUNT)
			mAccountIds.clear();
		else if (lookupType == Common.LookUpType.USER)
			mUserIds.clear();
		else if (lookupType == Common.LookUpType.EXPENSE_TYPE)
			mExpenseTypes.clear();
	}
	
	/**
	 * Appends with no duplicate check. ID types store lookupItem.getId() and expense type stores
	 * getDescription(). The "selected" count in updateUi is the list size, so it counts every
	 * appended entry.
	 */
	@Override
	public void didSelectLookupValue(Common.LookUpType lookupType, LookupItem lookupItem)
	{
		if (lookupType == Common.LookUpType.PROPERTY)
			mPropertyIds.add(lookupItem.getId());
		else if (lookupType == Common.LookUpType.PO)
			mPOIds.add(lookupItem.getId());
		else if (lookupType == Common.LookUpType.VENDOR)
			mVendorIds.add(lookupItem.getId());
		else if (lookupType == Common.LookUpType.ITEM_TYPE)
			mItemTypeIds.add(lookupItem.getId());
		else if (lookupType == Common.LookUpType.ACCOUNT)
			mAccountIds.add(lookupItem.getId());
		else if (lookupType == Common.LookUpType.USER)
			mUserIds.add(lookupItem.getId());
		else if (lookupType == Common.LookUpType.EXPENSE_TYPE)
			mExpenseTypes.add(lookupItem.getDescription());
	}
	
	/**
	 * The (Integer) cast makes Java call ArrayList.remove(Object) instead of remove(int index).
	 * Without it, deselecting ID 5 would remove the element at position 5, or throw
	 * IndexOutOfBoundsException if the list is shorter. Only the first equal entry is removed.
	 * Expense types are matched by description through String.equals.
	 */
	@Override
	public void didDeselectLookupValue(Common.LookUpType lookupType, LookupItem lookupItem)
	{
		if (lookupType == Common.LookUpType.PROPERTY)
			mPropertyIds.remove((Integer)lookupItem.getId());
		else if (lookupType == Common.LookUpType.PO)
			mPOIds.remove((Integer)lookupItem.getId());
		else if (lookupType == Common.LookUpType.VENDOR)
			mVendorIds.remove((Integer)lookupItem.getId());
		else if (lookupType == Common.LookUpType.ITEM_TYPE)
			mItemTypeIds.remove((Integer)lookupItem.getId());
		else if (lookupType == Common.LookUpType.ACCOUNT)
			mAccountIds.remove((Integer)lookupItem.getId());
		else if (lookupType == Common.LookUpType.USER)
			mUserIds.remove((Integer)lookupItem.getId());
		else if (lookupType == Common.LookUpType.EXPENSE_TYPE)
			mExpenseTypes.remove(lookupItem.getDescription());
	}
}
