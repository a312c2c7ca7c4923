/*
 * Shows a searchable, checkable list of lookup values fetched from a web service, and reports the
 * checked values back to the target fragment when the user saves. The host configures it through
 * the setters before it is shown. onCreateView adds the controls for account, payee or procurement
 * lookups. onActivityCreated then wires the refresh gesture, title, footers, search bar and
 * buttons and starts the first LookUpTask. Each LookUpTask calls the service off the UI thread: an
 * empty search text rebuilds the whole list, while a server search merges new items in. Selections
 * are kept apart from the rows as ids, codes or descriptions, chosen by mSelectByType, so checks
 * survive every reload.
 */
package com.evremex.payscan.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.LookupItem;
import com.evremex.payscan.classes.LookupList;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Common.LookUpSelectBy;
import com.evremex.payscan.util.Common.LookUpType;
import com.evremex.payscan.util.Common.ObjectType;
import com.evremex.payscan.util.Common.PayeeType;
import com.evremex.payscan.util.CustomTextWatcher;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.LookUpCaller;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.webservices.LookUpWs;
import com.evremex.payscan.webservices.WebServiceUtil;
import com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode;

import java.util.ArrayList;

public class LookUpFragment extends Fragment implements BackKeyListener {

	/**
	 * Compared case-insensitively with mPopupRootFragmentName to tell whether this fragment is the
	 * root of the popup back stack.
	 */
	public static final String FRAGMENT_NAME = "look_up_fragment";

	private PopupController mPopupController;
	/**
	 * Name of the back stack entry that closing or saving pops inclusively. The empty default
	 * never equals FRAGMENT_NAME, so save then pops a single entry instead.
	 */
	private String mPopupRootFragmentName = "";
	private boolean mDisableNavigation = false;
	private boolean mShowConfirmExit = false;
	private DrawerController mDrawerController;
	private boolean mUseLightTheme = false;

	private boolean mIsSingleSelection = false;

	/**
	 * Drives the layout extras, title, footer label and the request sent to the web service. It
	 * must be set before onCreate, which already reads it.
	 */
	private LookUpType mLookupType = LookUpType.ACCOUNT;

	private SwipeRefreshLayout mRefreshView;

	private LookUpAdapter mListAdapter = null;
	/**
	 * Rows currently shown. buildList passes this same list object to the adapter's constructor,
	 * so later additions reach the adapter through notifyDataSetChanged.
	 */
	private final ArrayList<LookupItem> mList = new ArrayList<LookupItem>();
	/**
	 * Selected values, independent of the loaded rows. It holds Integer ids when selecting by ID
	 * and Strings otherwise.
	 */
	private final ArrayList<Object> mSelectedItemsList = new ArrayList<Object>();
	private PayeeType mSelectedPayeeType = PayeeType.TENANT;

	/**
	 * Number of results requested from the server. It starts at the page size stored in
	 * preferences and grows by one page on each "load more" tap.
	 */
	private int mCurrentDisplayCount = 25;
	/**
	 * Total reported by the server. It is compared with mCurrentDisplayCount to decide whether the
	 * "load more" footer is shown.
	 */
	private int mTotalResultsCount;
	private View mSearchServerFooter;
	private View mDisplayMoreFooter;

	private CustomTextWatcher mFilterTextWatcher;

	private boolean mShowPropertyLists = true;
	private boolean mShowExpenseAccountOnly = false;
	private int mPropertyId = 0;

	private ObjectType mObjectType;

	/**
	 * Decides which property of a LookupItem is matched against mSelectedItemsList in buildList,
	 * addToList, addToSelection and removeFromSelection.
	 */
	private LookUpSelectBy mSelectByType = LookUpSelectBy.ID;

	// /////////////////////////////////////////////////////////////////////////////////////
	// Public setters and getters
	// /////////////////////////////////////////////////////////////////////////////////////
	public void setSelectedIds(final ArrayList<Integer> v) {
		// Ids, codes and descriptions all go into the same list. Only the kind matching
		// mSelectByType should be passed, because under ID buildList casts every entry to Integer
		// and a String entry would throw ClassCastException.
		mSelectedItemsList.addAll(v);
	}

	public void setSelectedCodes(final ArrayList<String> v) {
		mSelectedItemsList.addAll(v);
	}

	public void setSelectedDescriptions(final ArrayList<String> v) {
		mSelectedItemsList.addAll(v);
	}

	public void setLookupType(final LookUpType v) {
		mLookupType = v;
	}

	public LookUpType getLookupType() {
		return mLookupType;
	}

	public void setPayeeType(final PayeeType v) {
		mSelectedPayeeType = v;
	}

	public void setIsSingleSelection(final boolean v) {
		mIsSingleSelection = v;
	}

	public boolean isSingleSelection() {
		return mIsSingleSelection;
	}

	public void setSelectByType(final LookUpSelectBy v) {
		mSelectByType = v;
	}

	public void setShowPropertyList(final boolean v) {
		mShowPropertyLists = v;
	}

	public void setShowExpenseAccountOnly(final boolean v) {
		mShowExpenseAccountOnly = v;
	}

	private boolean mHonorExpenseTypeAccountAccess = false;
	
	public void setHonorExpenseTypeAccountAccess(final boolean v) {
		mHonorExpenseTypeAccountAccess = v;
	}
	
	private String mExpenseType = "";
	
	public void setExpenseType( String type) {
		mExpenseType = type;
	}
	
	public void setPropertyId(final int v) {
		mPropertyId = v;
	}

	public void setPopupController(final PopupController v) {
		mPopupController = v;
	}

	public void setPopupRootFragmentName(final String v) {
		mPopupRootFragmentName = v;
	}

	public void setDrawerController(final DrawerController v) {
		mDrawerController = v;
	}

	public void setDisableNavigation(final boolean v) {
		mDisableNavigation = v;
	}

	public void setShowConfirmExit(final boolean v) {
		mShowConfirmExit = v;
	}

	public void setUseLightTheme(final boolean v) {
		mUseLightTheme = v;
	}

	public boolean isUseLightTheme() {
		return mUseLightTheme;
	}

	public void setObjectType(final ObjectType v) {
		mObjectType = v;
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// Lifecycle
	// /////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Options menu participation is needed so that onPrepareOptionsMenu can choose between the
		// sign-out and close actions.
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		// The procurement flow relabels the action bar. This requires the host activity to be a
		// MainMenuActivity; any other host throws ClassCastException here.
		if (mLookupType == LookUpType.PO_PROCUREMENT_EXPENSE_TYPE) {
			((MainMenuActivity) getActivity()).setPreviousActionBarTitle(getString(R.string.evremex_marketplace));
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.evremex_marketplace));
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup mContainer, final Bundle mSavedInstanceState) {
		// When shown in a popup, the popup is resized to 500 by 600 dp, converted to pixels for
		// the current screen density.
		if (mPopupController != null) {
			mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(), 500), Formatter.fromDipToPixel(getActivity(), 600));
		}

		final View view = inflater.inflate(mUseLightTheme ? R.layout.search_lookup_light : R.layout.search_lookup_dark, null);

		// GL account lookups get an "All" / "Expense" tab pair. Each tab clears the selection,
		// switches mShowExpenseAccountOnly and reloads with an empty search, so buildList rebuilds
		// the rows from scratch.
		if (mLookupType == LookUpType.ACCOUNT) {
			view.findViewById(R.id.section_search_lookup_gl_account_options).setVisibility(View.VISIBLE);
			view.findViewById(R.id.btn_search_lookup_gl_account_all).setSelected(!mShowExpenseAccountOnly);

			final TextView expense = (TextView) view.findViewById(R.id.btn_search_lookup_gl_account_expense);
			final TextView all = (TextView) view.findViewById(R.id.btn_search_lookup_gl_account_all);

			expense.setBackgroundDrawable(getResources().getDrawable(mUseLightTheme ? R.drawable.tab_button_selector_light : R.drawable.tab_button_selector_dark));
			expense.setText(Common.capitalizeString(expense.getText().toString()));
			expense.setSelected(mShowExpenseAccountOnly);
			expense.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					removeAllSelected();
					all.setSelected(false);
					expense.setSelected(true);
					mShowExpenseAccountOnly = true;
					// The empty search text makes onPostExecute call buildList rather than
					// addToList.
					new LookUpTask("").execute();
				}
			});

			all.setBackgroundDrawable(getResources().getDrawable(!mUseLightTheme ? R.drawable.tab_button_selector_dark : R.drawable.tab_button_selector_light));
			all.setText(Common.capitalizeString(all.getText().toString()));
			all.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					removeAllSelected();
					all.setSelected(true);
					expense.setSelected(false);
					mShowExpenseAccountOnly = false;
					new LookUpTask("").execute();
				}
			});

		} else if (mLookupType == LookUpType.PAYEE) {
			// Payee lookups replace the title with a spinner of payee kinds, and each pick reloads
			// the list for that kind.
			view.findViewById(R.id.lbl_search_lookup_title).setVisibility(View.GONE);

			view.findViewById(R.id.section_search_lookup_payee_options).setVisibility(View.VISIBLE);

			final Spinner spinner = (Spinner) view.findViewById(R.id.spinner_search_lookup_payee);
			spinner.setBackgroundDrawable(getResources().getDrawable(Common.isXLargeScreen(getActivity()) ? R.drawable.spinner_background_holo_dark : R.drawable.spinner_background_holo_light));

			final String[] items = getResources().getStringArray(R.array.search_lookup_payee_options);
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					Common.hideSoftKeyboard(v);
					return false;
				}
			});
			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
					((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);

					// Spinner positions map to payee types in array order, 0 TENANT through 6
					// CUSTOMER. Positions beyond 6 keep the current type but still trigger a
					// reload.
					switch (position) {
					case 0:
						mSelectedPayeeType = PayeeType.TENANT;
						break;

					case 1:
						mSelectedPayeeType = PayeeType.PROPERTY_OWNER;
						break;

					case 2:
						mSelectedPayeeType = PayeeType.VENDOR;
						break;

					case 3:
						mSelectedPayeeType = PayeeType.PROSPECT;
						break;

					case 4:
						mSelectedPayeeType = PayeeType.EMPLOYEE;
						break;

					case 5:
						mSelectedPayeeType = PayeeType.ROOMMATE;
						break;
						
					case 6:
						mSelectedPayeeType = PayeeType.CUSTOMER;
						break;
						
					default:
						break;
					}

					// Every selection, including the one made programmatically below, issues a
					// fresh full lookup for the chosen payee type.
					new LookUpTask("").execute();
				}

				@Override
				public void onNothingSelected(final AdapterView<?> parent) {
				}
			});
			// Restores the spinner from mSelectedPayeeType using the same position mapping as the
			// listener above.
			switch (mSelectedPayeeType) {
			case TENANT:
				spinner.setSelection(0);
				break;
			case PROPERTY_OWNER:
				spinner.setSelection(1);
				break;
			case VENDOR:
				spinner.setSelection(2);
				break;
			case PROSPECT:
				spinner.setSelection(3);
				break;
			case EMPLOYEE:
				spinner.setSelection(4);
				break;
			case ROOMMATE:
				spinner.setSelection(5);
				break;
			case CUSTOMER:
				spinner.setSelection(6);
				break;
			default:
				// Any type outside the mapped set falls back to position 2, which the listener
				// maps to VENDOR.
				spinner.setSelection(2);
				break;

			}
		} else if (mLookupType == LookUpType.PO_PROCUREMENT_EXPENSE_TYPE) {
			// Procurement lookups have no Clear or Save button. Continue is shown instead, and
			// configureButtons makes it perform the Save click.
			view.findViewById(R.id.btn_search_lookup_clear).setVisibility(View.GONE);
			view.findViewById(R.id.btn_search_lookup_save).setVisibility(View.GONE);
			view.findViewById(R.id.btn_search_lookup_continue).setVisibility(View.VISIBLE);	
		}

		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Navigation drawer lock applies only when both the flag and a controller were supplied.
		if (mDisableNavigation && mDrawerController != null) {
			mDrawerController.disableNavigations();
		}

		// Replaces the default page size of 25 with the stored results-per-page value before the
		// first request is made.
		final SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
		mCurrentDisplayCount = prefs.getInt(getString(R.string.results_per_page), 25);

		// Pull-to-refresh reloads the full list with the current display count. The task's
		// completion handlers reset the spinner via setRefreshing(false).
		mRefreshView = (SwipeRefreshLayout) getView().findViewById(R.id.list_search_lookup);
		mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new LookUpTask("").execute();
			}
		});

		final ListView listView = (ListView) getView().findViewById(android.R.id.list);
		listView.setDividerHeight(0);

		// configureListFooter must run before configureSearchBar, because the search bar hands
		// mSearchServerFooter to the text watcher and that footer is only inflated in
		// configureListFooter.
		configureTitle();
		configureListFooter();
		configureSearchBar();
		configureButtons();

		// Initial load with an empty search, which goes through buildList and creates the adapter.
		new LookUpTask("").execute();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		if (mPopupController != null) {
			inflater.inflate(R.menu.popup, menu);
		}
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		// Every item from the popup menu is hidden except sign-out, shown on non-extra-large
		// screens when navigation is enabled, and close, shown only on extra-large screens.
		for (int i = 0; i < menu.size(); i++) {
			switch (menu.getItem(i).getItemId()) {
			case R.id.action_main_signout:
				menu.getItem(i).setVisible(!Common.isXLargeScreen(getActivity()) && !mDisableNavigation);
				break;

			case R.id.action_popup_close:
				menu.getItem(i).setVisible(Common.isXLargeScreen(getActivity()));
				break;

			default:
				menu.getItem(i).setVisible(false);
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Close pops the back stack up to and including mPopupRootFragmentName, then hides the
		// popup. With mShowConfirmExit set, this only happens after the user confirms the discard
		// warning.
		switch (item.getItemId()) {
		case R.id.action_popup_close:
			Common.hideSoftKeyboard(getView());
			if (mShowConfirmExit) {
				SimpleDialog.createWarningDialog(getActivity(), "", getString(R.string.dialog_discard_changes), getString(R.string.ok), getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								getFragmentManager().popBackStack(mPopupRootFragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
								if (mPopupController != null) {
									mPopupController.hidePopup();
								}
							}
						}, null);
			} else {
				getFragmentManager().popBackStack(mPopupRootFragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				if (mPopupController != null) {
					mPopupController.hidePopup();
				}
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hides the popup on destroy only when this fragment is the popup's root and the lookup is
		// not the procurement type.
		if (mPopupController != null && mPopupRootFragmentName.compareToIgnoreCase(LookUpFragment.FRAGMENT_NAME) == 0
				&& mLookupType!=LookUpType.PO_PROCUREMENT_EXPENSE_TYPE) {
			mPopupController.hidePopup();
		}
	}

	@Override
	public boolean onBackPressed() {
		// Always returns false and performs no action of its own on back.
		return false;
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// User interface
	// /////////////////////////////////////////////////////////////////////////////////////
	private void configureTitle() {
		// Maps the lookup type to its title string. Types without a case leave the title empty.
		String title = "";
		switch (mLookupType) {
		case TENANT:
			title = getString(R.string.tenant);
			break;
		case VENDOR:
			title = getString(R.string.vendor);
			break;
		case PO:
			title = getString(R.string.purchase_order);
			break;
		case ITEM_TYPE:
			title = getString(R.string.item_type);
			break;
		case PROPERTY:
			title = getString(R.string.property);
			break;
		case USER:
			title = getString(R.string.user);
			break;
		case JOB:
			title = getString(R.string.job);
			break;
		case CONTRACT:
			title = getString(R.string.contract);
			break;
		case ACCOUNT:
			title = getString(R.string.gl_accounts);
			break;
		case EXPENSE_TYPE:
			title = getString(R.string.expense_type);
			break;
		case PO_PROCUREMENT_EXPENSE_TYPE:
			title = getString(R.string.expense_type);
			break;
		case JOB_CATEGORY:
			title = getString(R.string.job_category);
			break;
		case INVOICE_REGISTER_BATCH:
			title = getString(R.string.batch);
			break;
		case COMPANY:
			title = getString(R.string.company);
			break;
		case COST_CODE:
			title = getString(R.string.cost_code);
			break;
		case PAYEE:
			title = getString(R.string.payee);
			break;
		case UNIT:
			title = getString(R.string.unit);
			break;
		case WORKFLOW:
			title = getString(R.string.workflows);
			break;
		case BOOK:
			title = getString(R.string.book);
			break;
		case ACCOUNT_TREE:
			title = getString(R.string.account_tree);
			break;
		case DISPLAY_TYPE:
			title = getString(R.string.display_type);
			break;
		case INVENTORY_LOCATION:
			title = getString(R.string.inventory_location);
			break;
		case IR_CASH_ACCOUNT:
			title = getString(R.string.cash_account);
			break;
		case IR_AP_ACCOUNT:
			title = getString(R.string.ap_account);
			break;
		case PO_ITEM_TYPE:
			title = getString(R.string.item_type);
			break;
		case FUNDING_ENTITY:
			title = getString(R.string.funding_entity);
			break;
		case ATTACHMENT_TYPE:
			title = getString(R.string.attachment_type);
			break;

		default:
			;
		}
		((TextView) getView().findViewById(R.id.lbl_search_lookup_title)).setText(title);
	}

	private void configureSearchBar() {
		// The watcher is created once and kept. buildList later gives it the adapter the first
		// time one is created.
		if (mFilterTextWatcher == null) {
			mFilterTextWatcher = new CustomTextWatcher();
			mFilterTextWatcher.setFooter(mSearchServerFooter);
		}

		final EditText filter = (EditText) getView().findViewById(R.id.txt_search_lookup_filter);
		final ImageView clear = (ImageView) getView().findViewById(R.id.btn_search_lookup_filter_clear);

		filter.addTextChangedListener(mFilterTextWatcher);

		// Touching the filter reveals the clear icon. Returning false lets the EditText still
		// handle the touch normally.
		filter.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				clear.setVisibility(View.VISIBLE);
				return false;
			}
		});

		// Clearing sets the text to empty, which passes through the registered watcher like any
		// other edit.
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				filter.setText("");
			}
		});
	}

	/**
	 * Builds two list footers: "load more", which enlarges the page and reloads, and "search on
	 * server", which runs a lookup with the filter text.
	 */
	private void configureListFooter() {
		final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent, so the list-specific layout params below give it full width
		// and a 50 dp height.
		mDisplayMoreFooter = inflater.inflate(R.layout.list_footer_display_more, null);
		mDisplayMoreFooter.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Formatter.fromDipToPixel(getActivity(), 50)));

		// Label is "load more" plus the type's noun. Types without a case get an empty label
		// before capitalization.
		String title = "";
		switch (mLookupType) {
		case TENANT:
			title = getString(R.string.load_more) + " " + getString(R.string.tenants);
			break;
		case VENDOR:
			title = getString(R.string.load_more) + "  " + getString(R.string.vendor);
			break;
		case PO:
			title = getString(R.string.load_more) + " " + getString(R.string.purchase_order);
			break;
		case ITEM_TYPE:
			title = getString(R.string.load_more) + " " + getString(R.string.item_type);
			break;
		case PROPERTY:
			title = getString(R.string.load_more) + " " + getString(R.string.property);
			break;
		case USER:
			title = getString(R.string.load_more) + " " + getString(R.string.user);
			break;
		case JOB:
			title = getString(R.string.load_more) + " " + getString(R.string.job);
			break;
		case CONTRACT:
			title = getString(R.string.load_more) + " " + getString(R.string.contract);
			break;
		case ACCOUNT:
			title = getString(R.string.load_more) + " " + getString(R.string.gl_accounts);
			break;
		case EXPENSE_TYPE:
			title = getString(R.string.load_more) + " " + getString(R.string.expense_type);
			break;
		case PO_PROCUREMENT_EXPENSE_TYPE:
			title = getString(R.string.load_more) + " "+ getString(R.string.expense_type);
			break;	
		case JOB_CATEGORY:
			title = getString(R.string.load_more) + " " + getString(R.string.job_category);
			break;
		case INVOICE_REGISTER_BATCH:
			title = getString(R.string.load_more) + " " + getString(R.string.batch);
			break;
		case COMPANY:
			title = getString(R.string.load_more) + " " + getString(R.string.companies);
			break;
		case COST_CODE:
			title = getString(R.string.load_more) + " " + getString(R.string.cost_code);
			break;
		case PAYEE:
			title = getString(R.string.load_more) + " " + getString(R.string.payee);
			break;
		case UNIT:
			title = getString(R.string.load_more) + " " + getString(R.string.unit);
			break;
		case WORKFLOW:
			title = getString(R.string.load_more) + " " + getString(R.string.workflows);
			break;
		case BOOK:
			title = getString(R.string.load_more) + " " + getString(R.string.book);
			break;
		case ACCOUNT_TREE:
			title = getString(R.string.load_more) + " " + getString(R.string.account_tree);
			break;
		case DISPLAY_TYPE:
			title = getString(R.string.load_more) + " " + getString(R.string.display_type);
			break;
		case INVENTORY_LOCATION:
			title = getString(R.string.load_more) + " " + getString(R.string.inventory_location);
			break;
		case IR_CASH_ACCOUNT:
			title = getString(R.string.load_more) + " " + getString(R.string.cash_account);
			break;
		case IR_AP_ACCOUNT:
			title = getString(R.string.load_more) + " " + getString(R.string.ap_account);
			break;
		case PO_ITEM_TYPE:
			title = getString(R.string.load_more) + " " + getString(R.string.item_type);
			break;
		case FUNDING_ENTITY:
			title = getString(R.string.load_more) + " " + getString(R.string.funding_entities);
			break;
		case ATTACHMENT_TYPE:
			title = getString(R.string.load_more) + " " + getString(R.string.attachment_type);
			break;

		default:
			;
		}
		title = Common.capitalizeString(title);
		((TextView) mDisplayMoreFooter.findViewById(R.id.lbl_list_footer_display_more_title)).setText(title);
		((TextView) mDisplayMoreFooter.findViewById(R.id.lbl_list_footer_display_more_title)).setTextColor(mUseLightTheme ? Color.BLACK : Color.WHITE);

		mDisplayMoreFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showFooterProgressBar(true);
				final SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
				// Grows the request by one stored page. For example, with 25 per page a display
				// count of 25 becomes 50, and the reload is a full rebuild with that count.
				mCurrentDisplayCount += prefs.getInt(getString(R.string.results_per_page), 25);
				new LookUpTask("").execute();
			}
		});
		showDisplayMoreFooter(true);

		// The server search footer adds to the rows already shown rather than replacing them,
		// because a non-empty search text routes the result to addToList.
		mSearchServerFooter = inflater.inflate(R.layout.list_footer_search_server, null);
		mSearchServerFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mSearchServerFooter.findViewById(R.id.progressbar_list_footer_search_server).setVisibility(View.VISIBLE);
				
				final EditText filter = (EditText) getView().findViewById(R.id.txt_search_lookup_filter);
				// A task is started only when the filter has text; the label switches to
				// "searching" while it runs.
				if (filter != null && filter.getText().toString().length() > 0) {
					((TextView) mSearchServerFooter.findViewById(R.id.lbl_list_footer_search_server_title)).setText(getString(R.string.searching_on_server));
					((TextView) mSearchServerFooter.findViewById(R.id.lbl_list_footer_search_server_title)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
					new LookUpTask(filter.getText().toString()).execute();
				}
			}
		});
		
		// Expense type lookups hide the server search footer entirely.
		if (mLookupType == LookUpType.EXPENSE_TYPE) {
			mSearchServerFooter.setVisibility(View.GONE);
		}
	}

	/**
	 * The caller is the target fragment, used only if it implements LookUpCaller. Without one,
	 * Save just closes the screen.
	 */
	private void configureButtons() {
		LookUpCaller caller = null;
		if (getTargetFragment() instanceof LookUpCaller) {
			caller = (LookUpCaller) getTargetFragment();
		}

		final LookUpCaller callerFinal = caller;

		// Clear empties the stored selection and unchecks every adapter item, then refreshes the
		// rows.
		getView().findViewById(R.id.btn_search_lookup_clear).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				Common.hideSoftKeyboard(getView());
				removeAllSelected();
				if (mListAdapter != null) {
					for (int i = 0; i < mListAdapter.getCount(); i++) {
						mListAdapter.getItem(i).setChecked(false);
					}
					mListAdapter.notifyDataSetChanged();
				}
			}
		});

		// Save first tells the caller to drop all values for this lookup type, then reports each
		// checked row in mList. Checked values whose rows are not currently loaded are therefore
		// not reported.
		final View save = getView().findViewById(R.id.btn_search_lookup_save);
		save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				Common.hideSoftKeyboard(getView());
				if (callerFinal != null) {
					callerFinal.didDeselectAllLookupValues(mLookupType);
					for (final LookupItem item : mList) {
						if (item.isChecked()) {
							callerFinal.didSelectLookupValue(mLookupType, item);
						}
					}
				}
				// Procurement lookups stay on screen after reporting. Otherwise the popup closes
				// when this fragment is its root, and a single back stack entry is popped in all
				// other cases.
				if(mLookupType!=LookUpType.PO_PROCUREMENT_EXPENSE_TYPE){
					if (mPopupRootFragmentName.compareToIgnoreCase(LookUpFragment.FRAGMENT_NAME) == 0) {
						getFragmentManager().popBackStack(mPopupRootFragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						if (mPopupController != null) {
							mPopupController.hidePopup();
						}
					} else {
						getFragmentManager().popBackStack();
					}
				}
				
			}
		});

		// Continue reuses the Save click handler, so both paths report the selection in the same
		// way.
		getView().findViewById(R.id.btn_search_lookup_continue).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {	
				save.performClick();				
			}
		});	
	}

	/**
	 * True when the server reports more results than were requested, e.g. 120 total against 75
	 * displayed.
	 */
	public boolean shouldDisplayFooter() {
		return (mTotalResultsCount > mCurrentDisplayCount);
	}

	/**
	 * Removing the footer before adding it keeps the footer from being attached twice when this is
	 * called repeatedly. Without a view or list, the call does nothing.
	 */
	public void showDisplayMoreFooter(final boolean visible) {
		if (getView() != null) {
			final ListView list = (ListView) getView().findViewById(android.R.id.list);
			if (list != null) {
				if (visible) {
					list.removeFooterView(mDisplayMoreFooter);
					list.addFooterView(mDisplayMoreFooter);
				} else {
					list.removeFooterView(mDisplayMoreFooter);
				}
			}
		}
	}
	
	public void showSearchServerFooter(final boolean visible) {
		if (getView() != null) {
			final ListView list = (ListView) getView().findViewById(android.R.id.list);
			if (list != null) {
				if (visible) {
					list.removeFooterView(mSearchServerFooter);
					list.addFooterView(mSearchServerFooter);
				} else {
					list.removeFooterView(mSearchServerFooter);
				}
			}
		}
	}
	
	/**
	 * Shows or hides only the "load more" spinner. INVISIBLE keeps the footer's height stable.
	 */
	private void showFooterProgressBar(final boolean show) {
		mDisplayMoreFooter.findViewById(R.id.progressbar_list_footer_display_more).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * A null or empty message falls back to the generic failure text. A listener gives a
	 * Retry/Cancel dialog, and without one an information dialog is shown instead.
	 * IllegalStateException is caught because getString and the dialogs need the fragment to still
	 * be attached.
	 */
	private void showErrorDialog(final WebServiceErrorCode code, final String message, final DialogInterface.OnClickListener okListener) {
		try {
			final String body = message == null || message.length() == 0 ? getString(R.string.web_service_failed) : message;
			if (okListener != null) {
				SimpleDialog.createWarningDialog(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), code), body, getString(R.string.retry), getString(R.string.cancel),
						okListener, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.dismiss();
							}
						});
			} else {
				SimpleDialog.createInformationDialog(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), code), body);
			}
		} catch (final IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces all rows with the received list and checks each row that matches a stored
	 * selection. It then creates the adapter on first use, or hands a copy of the rows to the
	 * existing adapter as its original list.
	 */
	private void buildList(final LookupList list) {
		if (list == null) {
			return;
		}

		mList.clear();
		for (final LookupItem item : list.getList()) {
			boolean isChecked = false;
			// Matches according to mSelectByType. IDs compare numerically, while codes and
			// descriptions compare ignoring case; the first match ends the scan.
			for (final Object selected : mSelectedItemsList) {
				if (mSelectByType == LookUpSelectBy.ID) {
					if (item.getId() == (Integer) selected) {
						isChecked = true;
						break;
					}
				} else if (mSelectByType == LookUpSelectBy.CODE) {
					if (item.getCode().compareToIgnoreCase(selected.toString()) == 0) {
						isChecked = true;
						break;
					}
				} else if (mSelectByType == LookUpSelectBy.DESCRIPTION) {
					if (item.getDescription().compareToIgnoreCase(selected.toString()) == 0) {
						isChecked = true;
						break;
					}
				}
			}
			
			item.setChecked(isChecked);
			mList.add(item);
		}

		// The existing adapter receives a separate copy, so its original list is not the same
		// object as mList.
		if (mListAdapter != null) {
			final ArrayList<LookupItem> originalList = new ArrayList<LookupItem>();
			originalList.addAll(mList);
			mListAdapter.setOriginalList(originalList);
			mListAdapter.notifyDataSetChanged();
		} else if (getView() != null) {
			final ListView listView = (ListView) getView().findViewById(android.R.id.list);
			if (listView != null) {
				// The adapter is created only once, on the first successful build with a view
				// present. The filter watcher needs it, so that it can filter these rows.
				mListAdapter = new LookUpAdapter(this, mList, mLookupType);
				listView.setAdapter(mListAdapter);
				
				mFilterTextWatcher.setAdapter(mListAdapter);
			}
		}
		
		// The server's count string takes precedence. An empty string falls back to the number of
		// items received, e.g. "" with 30 items gives 30.
		mTotalResultsCount = list.getTotalResultsCount().length() > 0 ? Integer.parseInt(list.getTotalResultsCount()) : list.getList().size();

		// With 120 total and 75 displayed, the footer shows "displaying 75 of 120"; with 40 total
		// and 75 displayed, the footer is removed.
		if (mTotalResultsCount <= mCurrentDisplayCount) {
			showDisplayMoreFooter(false);
		} else {
			((TextView) mDisplayMoreFooter.findViewById(R.id.lbl_list_footer_display_more_subtitle)).setText(getString(R.string.displaying) + " " + mCurrentDisplayCount + " "
					+ getString(R.string.of) + " " + mTotalResultsCount);
			showDisplayMoreFooter(true);
		}
	}

	/**
	 * Merges server search results into the existing rows, checking new ones against the stored
	 * selection like buildList does.
	 */
	private void addToList(final LookupList list) {
		if (list == null) {
			return;
		}

		for (final LookupItem item : list.getList()) {
			boolean exist = false;
			// Duplicates are skipped only once an adapter exists. Equality is decided by
			// LookupItem.equals.
			if (mListAdapter != null) {
				for (final LookupItem it : mList) {
					if (it.equals(item)) {
						exist = true;
						break;
					}
				}
			}
			if (!exist) {
				boolean isChecked = false;
				for (final Object selected : mSelectedItemsList) {
					if (mSelectByType == LookUpSelectBy.ID) {
						if (item.getId() == (Integer) selected) {
							isChecked = true;
							break;
						}
					} else if (mSelectByType == LookUpSelectBy.CODE) {
						if (item.getCode().compareToIgnoreCase(selected.toString()) == 0) {
							isChecked = true;
							break;
						}
					} else if (mSelectByType == LookUpSelectBy.DESCRIPTION) {
						if (item.getDescription().compareToIgnoreCase(selected.toString()) == 0) {
							isChecked = true;
							break;
						}
					}
				}
				
				item.setChecked(isChecked);
				mList.add(item);
			}
		}

		if (mListAdapter != null) {
			mListAdapter.notifyDataSetChanged();
		}

		// After a server search merge, the "load more" footer is always removed, since the page
		// count no longer describes the rows.
		showDisplayMoreFooter(false);
	}

	/**
	 * One request per instance, following AsyncTask's single-execute rule, so every reload and
	 * retry constructs a new task. An empty search text means a full list build, and non-empty
	 * means a server search merge.
	 */
	private class LookUpTask extends AsyncTask<Void, Void, LookupList> {
		private final LookUpWs mWebService;

		private final ProgressDialog mProgressDialog;
		/**
		 * Set when the user cancels the progress dialog, so the cancellation is not reported as an
		 * error.
		 */
		private boolean mHideWarning = false;

		private final String mSearchText;

		/**
		 * The progress dialog is built here, on the creating thread, which is the UI thread for
		 * every call site in this class.
		 */
		public LookUpTask(final String filter) {
			mWebService = new LookUpWs();
			mProgressDialog = new ProgressDialog(LookUpFragment.this.getActivity());
			mSearchText = filter;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog.setMessage(getString(R.string.loading));
			mProgressDialog.setCancelable(true);
			// Cancelling the dialog cancels the task. AsyncTask then calls onCancelled instead of
			// onPostExecute.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					mHideWarning = true;
					cancel(true);
				}
			});
			mProgressDialog.show();
		}

		@Override
		protected LookupList doInBackground(final Void... arg0) {
			try {
				// Fragment fields are read on the background thread when the task runs, so they
				// reflect the state at that moment, not at construction.
				mWebService.setObjectType(mObjectType);
				mWebService.setDisplayCount(mCurrentDisplayCount);
				mWebService.setLookupType(mLookupType);
				mWebService.setPropertyId(mPropertyId);
				mWebService.setPayeeType(mSelectedPayeeType);
				mWebService.setShowExpenseAccountOnly(mShowExpenseAccountOnly);
				mWebService.setShowPropertyList(mShowPropertyLists);
				mWebService.setSearchText(mSearchText);
				mWebService.setExpenseType(mExpenseType);
				mWebService.setHonorExpenseTypeAccountAccess(mHonorExpenseTypeAccountAccess);
				return mWebService.lookup(LookUpFragment.this.getActivity());
			} catch (final Exception e) {
				// Any exception stores its message on the web service and cancels the task. The
				// null return is then ignored, because onCancelled runs in place of onPostExecute.
				e.printStackTrace();
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
				return null;
			}
		}

		@Override
		protected void onPostExecute(final LookupList list) {
			try {
				// Resets every loading indicator first, whether the call succeeded or failed.
				mProgressDialog.dismiss();
				mRefreshView.setRefreshing(false);
				
				// The server search footer is hidden after every completed request, and its label
				// and color are restored for its next use.
				mSearchServerFooter.setVisibility(View.GONE);
				mSearchServerFooter.findViewById(R.id.progressbar_list_footer_search_server).setVisibility(View.GONE);
				((TextView) mSearchServerFooter.findViewById(R.id.lbl_list_footer_search_server_title)).setText(getString(R.string.continue_search_on_server));
				((TextView) mSearchServerFooter.findViewById(R.id.lbl_list_footer_search_server_title)).setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_light));
				
				showFooterProgressBar(false);

				// Success goes to addToList for a server search and buildList for a full load. A
				// failure shows a Retry dialog that reruns the same search text, unless the user
				// cancelled.
				if (mWebService.getErrorCode() == WebServiceErrorCode.OK) {
					if (mSearchText.length() > 0) {
						addToList(list);
					} else {
						buildList(list);
					}
				} else if (!mHideWarning) {
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							new LookUpTask(mSearchText).execute();
						}
					});
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			// Resets the same indicators as onPostExecute but leaves the server search footer
			// visible.
			try {
				mProgressDialog.dismiss();
				mRefreshView.setRefreshing(false);
				
				mSearchServerFooter.findViewById(R.id.progressbar_list_footer_search_server).setVisibility(View.GONE);
				((TextView) mSearchServerFooter.findViewById(R.id.lbl_list_footer_search_server_title)).setText(getString(R.string.continue_search_on_server));
				((TextView) mSearchServerFooter.findViewById(R.id.lbl_list_footer_search_server_title)).setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_light));

				showFooterProgressBar(false);

				// A certificate pin failure is checked before the user-cancel flag. Its dialog
				// retries the same search once the certificate is accepted.
				if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
					Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
						@Override
						public void accepted() {
							new LookUpTask(mSearchText).execute();
						}
					}).show();
				} else if (!mHideWarning) {
					// Other failures offer a retry with the same search text, unless the user
					// cancelled the progress dialog.
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							new LookUpTask(mSearchText).execute();
						}
					});
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Public so that code outside the class, such as the adapter built with this fragment, can
	 * change the selection. It only clears stored values and leaves the rows' checked flags as
	 * they are.
	 */
	public void removeAllSelected() {
		mSelectedItemsList.clear();
	}

	/**
	 * Adds the item's id, code or description, per mSelectByType, unless an equal value is already
	 * stored. For example, when selecting by code with "abc" stored, an item coded "ABC" counts as
	 * already selected.
	 */
	public void addToSelection(final LookupItem item) {
		boolean alreadySelected = false;
		for (final Object selected : mSelectedItemsList) {
			boolean check = false;
			
			if (mSelectByType == LookUpSelectBy.ID) {
				check = (Integer) selected == item.getId();
			} else if (mSelectByType == LookUpSelectBy.CODE) {
				check = selected.toString().compareToIgnoreCase(item.getCode()) == 0;
			} else if (mSelectByType == LookUpSelectBy.DESCRIPTION) {
				check = selected.toString().compareToIgnoreCase(item.getDescription()) == 0;
			}
			
			if (check) {
				alreadySelected = true;
				break;
			}
		}

		if (!alreadySelected) {
			if (mSelectByType == LookUpSelectBy.ID) {
				mSelectedItemsList.add(item.getId());
			} else if (mSelectByType == LookUpSelectBy.CODE) {
				mSelectedItemsList.add(item.getCode());
			} else if (mSelectByType == LookUpSelectBy.DESCRIPTION) {
				mSelectedItemsList.add(item.getDescription());
			}
		}
	}

	/**
	 * Finds the first stored value matching the item under the same rules as addToSelection and
	 * removes that exact entry. An item that is not selected leaves the list unchanged.
	 */
	public void removeFromSelection(final LookupItem item) {
		Object reference = null;
		for (final Object selected : mSelectedItemsList) {
			boolean check = false;
			
			if (mSelectByType == LookUpSelectBy.ID) {
				check = (Integer) selected == item.getId();
			} else if (mSelectByType == LookUpSelectBy.CODE) {
				check = selected.toString().compareToIgnoreCase(item.getCode()) == 0;
			} else if (mSelectByType == LookUpSelectBy.DESCRIPTION) {
				check = selected.toString().compareToIgnoreCase(item.getDescription()) == 0;
			}
			
			if (check) {
				reference = selected;
				break;
			}
		}

		if (reference != null) {
			mSelectedItemsList.remove(reference);
		}
	}
}
