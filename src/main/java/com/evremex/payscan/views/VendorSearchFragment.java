/*
 * Collects vendor search criteria (six text fields, a minimum tax percent, two expiration date
 * ranges, a display count and a sort key and order) and passes them to a list fragment that it
 * pushes into the left pane. The display count, sort and date choosers are also pushed onto the
 * back stack with this fragment as their target, and they report back through the callback and
 * update methods. Those methods only store values; the labels are redrawn from the fields by
 * refreshUi when onResume runs after the user returns. The scroll offset is saved in onDestroyView
 * and restored in onResume, because a replaced fragment on the back stack loses its view but keeps
 * its instance fields.
 */
package com.evremex.payscan.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.payscan.R;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Common.DateContext;
import com.evremex.payscan.util.Common.SearchType;
import com.evremex.payscan.util.Common.SortBy;
import com.evremex.payscan.util.Common.SortOrder;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SplitViewController;

import java.util.Calendar;

/**
 * Implements the sort and display count chooser callbacks so this instance can be set as their
 * target fragment.
 */
public class VendorSearchFragment extends Fragment implements SortByFragment.SortFragmentCaller, DisplayCountFragment.DisplayCountFragmentCaller, BackKeyListener {

	// State
	private PopupController mPopupController;
	/**
	 * These controllers are never used here and are only handed on to the vendor list fragment, so
	 * the setters must run before a search or the list receives nulls.
	 */
	private DrawerController mDrawerController;
	private SplitViewController mSplitViewController;

	public static final String FRAGMENT_NAME = "vendor_search_fragment";
	/**
	 * Starts at 50, the same default that resetFields restores.
	 */
	private int mDisplayCount = 50;
	private SortBy mSortBy = SortBy.COMPANY;
	private SortOrder mSortOrder = SortOrder.ASCENDING;
	/**
	 * Each date bound stays null until a date chooser supplies one, and resetFields sets it back
	 * to null.
	 */
	private Calendar mLiabilityFromDate = null;
	private Calendar mLiabilityToDate = null;
	private Calendar mWorkersCompFromDate = null;
	private Calendar mWorkersCompToDate = null;
	/**
	 * Scroll offset that survives view destruction, because the fragment instance outlives its
	 * view while it sits on the back stack.
	 */
	private int mScrollY = 0;

	/**
	 * Stores the controller as given; nothing is checked or copied.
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passes false for attachToRoot because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.vendor_search, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Buttons are wired here rather than in onCreateView because getView() returns null until
		// onCreateView has returned.
		super.onActivityCreated(savedInstanceState);
		configureButtons();
		// Hands the current configuration to the activity's onConfigurationChanged once this view
		// exists.
		getActivity().onConfigurationChanged(getResources().getConfiguration());
	}

	@Override
	public void onResume() {
		super.onResume();
		Common.isUserActive(getActivity());
		// Redraws every label from the fields, so values set by a chooser while this view was
		// destroyed become visible.
		refreshUi();

		// The null check lets layouts without a scroll_view skip the restore.
		final ScrollView scrollView = (ScrollView)getView().findViewById(R.id.scroll_view);

		if (scrollView != null) {
			// Restore the scroll position once the layout has been laid out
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

		// The view is still attached during onDestroyView, so the offset can be read before it is
		// discarded.
		final ScrollView scrollView = (ScrollView)getView().findViewById(R.id.scroll_view);

		if (scrollView != null) {
			mScrollY = scrollView.getScrollY();
		}
	}

	/**
	 * Sets both the stored previous title and the visible action bar title, then writes each label
	 * from the current fields. Dates go through Formatter with the argument 2.
	 */
	private void refreshUi() {
		((MainMenuActivity)getActivity()).setPreviousActionBarTitle(getString(R.string.vendor_search));
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.vendor_search));
		((TextView)getView().findViewById(R.id.lbl_search_vendor_display_count)).setText(Integer.toString(mDisplayCount));
		((TextView)getView().findViewById(R.id.lbl_search_vendor_sort_by)).setText(Formatter.fromSortByToLocalizedString(getActivity(), mSortBy));
		((TextView)getView().findViewById(R.id.lbl_search_vendor_sort_order)).setText(Formatter.fromSortOrderToLocalizedString(getActivity(), mSortOrder));
		((TextView)getView().findViewById(R.id.lbl_search_vendor_liability_from)).setText(getString(R.string.from) + ": " + Formatter.fromCalendarToString(mLiabilityFromDate, 2));
		((TextView)getView().findViewById(R.id.lbl_search_vendor_liability_to)).setText(getString(R.string.to) + ": " + Formatter.fromCalendarToString(mLiabilityToDate, 2));
		((TextView)getView().findViewById(R.id.lbl_search_vendor_workers_comp_from)).setText(getString(R.string.from) + ": " + Formatter.fromCalendarToString(mWorkersCompFromDate, 2));
		((TextView)getView().findViewById(R.id.lbl_search_vendor_workers_comp_to)).setText(getString(R.string.to) + ": " + Formatter.fromCalendarToString(mWorkersCompToDate, 2));
	}

	/**
	 * Each handler hides the soft keyboard before acting so it does not stay open over the next
	 * screen.
	 */
	private void configureButtons() {
		getView().findViewById(R.id.btn_search_vendor).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				showVendorList();
			}
		});

		getView().findViewById(R.id.btn_search_vendor_display_count).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				showDisplayCount();
			}
		});

		getView().findViewById(R.id.btn_search_vendor_sort_by).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				showSort();
			}
		});

		getView().findViewById(R.id.btn_search_vendor_liability).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				showDate(DateContext.SEARCH_VENDOR_LIABILITY);
			}
		});

		getView().findViewById(R.id.btn_search_vendor_workers_comp).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				showDate(DateContext.SEARCH_VENDOR_WORKERS_COMP);
			}
		});

		getView().findViewById(R.id.btn_search_vendor_reset).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				resetFields();
			}
		});
	}

	/**
	 * Restores the same defaults as the field initialisers and clears every text input. The scroll
	 * offset is also zeroed, so the next onResume returns to the top.
	 */
	private void resetFields() {
		mScrollY = 0;
		mDisplayCount = 50;
		mSortBy = SortBy.COMPANY;
		mSortOrder = SortOrder.ASCENDING;
		mLiabilityFromDate = null;
		mLiabilityToDate = null;
		mWorkersCompFromDate = null;
		mWorkersCompToDate = null;

		((TextView)getView().findViewById(R.id.edittext_search_vendor_code)).setText("");
		((TextView)getView().findViewById(R.id.edittext_search_vendor_company)).setText("");
		((TextView)getView().findViewById(R.id.edittext_search_vendor_address)).setText("");
		((TextView)getView().findViewById(R.id.edittext_search_vendor_phone)).setText("");
		((TextView)getView().findViewById(R.id.edittext_search_vendor_tax_id)).setText("");
		((TextView)getView().findViewById(R.id.edittext_search_vendor_fed_name)).setText("");
		((TextView)getView().findViewById(R.id.lbl_search_vendor_liability_from)).setText(getString(R.string.from) + ": ");
		((TextView)getView().findViewById(R.id.lbl_search_vendor_liability_to)).setText(getString(R.string.to) + ": ");
		((TextView)getView().findViewById(R.id.lbl_search_vendor_workers_comp_from)).setText(getString(R.string.from) + ": ");
		((TextView)getView().findViewById(R.id.lbl_search_vendor_workers_comp_to)).setText(getString(R.string.to) + ": ");
		((TextView)getView().findViewById(R.id.edittext_search_vendor_tax)).setText("");
		((TextView)getView().findViewById(R.id.edittext_search_vendor_notes)).setText("");
		((TextView)getView().findViewById(R.id.lbl_search_vendor_sort_by)).setText(Formatter.fromSortByToLocalizedString(getActivity(), mSortBy));
		((TextView)getView().findViewById(R.id.lbl_search_vendor_sort_order)).setText(Formatter.fromSortOrderToLocalizedString(getActivity(), mSortOrder));
		((TextView)getView().findViewById(R.id.lbl_search_vendor_display_count)).setText(Integer.toString(mDisplayCount));
	}

	/**
	 * Reads all inputs at the moment of the click; the entered text is not kept in fields.
	 */
	private void showVendorList() {
		double minTaxPercent = 0.0d;

		// Any text that is not a number, including an empty field, leaves the percent at 0.0. For
		// example, "12.5" gives 12.5, while "" or "abc" gives 0.0.
		try { minTaxPercent = Double.parseDouble(((TextView)getView().findViewById(R.id.edittext_search_vendor_tax)).getText().toString().trim()); } catch (NumberFormatException e) {}

		VendorListFragment fragment = new VendorListFragment();
		// Strings are trimmed, so " Acme " is searched as "Acme".
		fragment.setCode(((TextView)getView().findViewById(R.id.edittext_search_vendor_code)).getText().toString().trim());
		fragment.setCompany(((TextView)getView().findViewById(R.id.edittext_search_vendor_company)).getText().toString().trim());
		fragment.setAddress(((TextView)getView().findViewById(R.id.edittext_search_vendor_address)).getText().toString().trim());
		fragment.setPhone(((TextView)getView().findViewById(R.id.edittext_search_vendor_phone)).getText().toString().trim());
		fragment.setTaxId(((TextView)getView().findViewById(R.id.edittext_search_vendor_tax_id)).getText().toString().trim());
		fragment.setFedName(((TextView)getView().findViewById(R.id.edittext_search_vendor_fed_name)).getText().toString().trim());
		fragment.setMinTaxPercent(minTaxPercent);
		fragment.setNotes(((TextView)getView().findViewById(R.id.edittext_search_vendor_notes)).getText().toString().trim());
		// Passes the same Calendar references this fragment holds, or null for any bound that was
		// not set.
		fragment.setLiabilityExpirationFrom(mLiabilityFromDate);
		fragment.setLiabilityExpirationTo(mLiabilityToDate);
		fragment.setWorkersCompExpFrom(mWorkersCompFromDate);
		fragment.setWorkersCompExpTo(mWorkersCompToDate);
		fragment.setDisplayCount(mDisplayCount);
		fragment.setSortBy(mSortBy);
		fragment.setSortOrder(mSortOrder);
		fragment.setPopupController(mPopupController);
		fragment.setDrawerController(mDrawerController);
		fragment.setSplitViewController(mSplitViewController);
		// The four animations are enter, exit, pop enter and pop exit, so pressing Back slides in
		// the opposite direction.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.replace(R.id.left_pane, fragment, "vendor_list_fragment");
		// The back-stack entry lets Back remove the list and recreate this fragment's view, which
		// then runs onResume.
		transaction.addToBackStack("vendor_list_fragment");
		transaction.commit();
	}

	private void showDisplayCount() {
		DisplayCountFragment fragment = new DisplayCountFragment();
		// Setting the target lets the chooser reach this instance, which then receives
		// onDisplayCountSelected.
		fragment.setTargetFragment(this, 0);
		// Seeds the chooser with the current count so it can show the existing choice.
		fragment.setDisplayCount(mDisplayCount);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.replace(R.id.left_pane, fragment, "display_count_fragment");
		transaction.addToBackStack("display_count_fragment");
		transaction.commit();
	}

	private void showSort() {
		SortByFragment fragment = new SortByFragment();
		fragment.setSortBy(mSortBy);
		fragment.setSortOrder(mSortOrder);
		// Tells the shared sort chooser that the sort options are for vendors.
		fragment.setSearchType(SearchType.VENDOR);
		fragment.setTargetFragment(this, 0);
		// The light theme is used on every screen except extra-large ones.
		fragment.setUseLightTheme(!Common.isXLargeScreen(getActivity()));
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.replace(R.id.left_pane, fragment, "sort_by_fragment");
		transaction.addToBackStack("sort_by_fragment");
		transaction.commit();
	}

	/**
	 * dateContext picks which stored range seeds the chooser. Any context other than the two
	 * vendor ones leaves both bounds null.
	 */
	private void showDate(DateContext dateContext) {
		Calendar fromDate = null, toDate = null;

		if (dateContext == DateContext.SEARCH_VENDOR_WORKERS_COMP) {
			fromDate = mWorkersCompFromDate;
			toDate = mWorkersCompToDate;
		} else if (dateContext == DateContext.SEARCH_VENDOR_LIABILITY) {
			fromDate = mLiabilityFromDate;
			toDate = mLiabilityToDate;
		}

		DateFragment fragment = new DateFragment();
		fragment.setFromDate(fromDate);
		fragment.setToDate(toDate);
		// Passing false requests full dates rather than a month-only pick.
		fragment.setMonthOnly(false);
		fragment.setDateContext(dateContext);
		fragment.setTargetFragment(this, 0);
		fragment.setUseLightTheme(!Common.isXLargeScreen(getActivity()));
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.replace(R.id.left_pane, fragment, "date_fragment");
		transaction.addToBackStack("date_fragment");
		transaction.commit();
	}

	/**
	 * Each update method only stores its value; the label changes on the next refreshUi.
	 */
	public void updateLiabilityFromDate(Calendar liabilityFromDate) {
		mLiabilityFromDate = liabilityFromDate;
	}

	public void updateLiabilityToDate(Calendar liabilityToDate) {
		mLiabilityToDate = liabilityToDate;
	}

	public void updateWorkersCompFromDate(Calendar workersCompFromDate) {
		mWorkersCompFromDate = workersCompFromDate;
	}

	public void updateWorkersCompToDate(Calendar workersCompToDate) {
		mWorkersCompToDate = workersCompToDate;
	}

	@Override
	public void onDisplayCountSelected(int displayCount) {
		// The value is stored without validation and is shown and used on the next resume or
		// search.
		mDisplayCount = displayCount;
	}

	@Override
	public void onSortBySelected(SortBy sortBy) {
		mSortBy = sortBy;
	}

	@Override
	public void onSortOrderSelected(SortOrder sortOrder) {
		mSortOrder = sortOrder;
	}

	@Override
	public boolean onBackPressed() {
		// Returns false for every press without reading or changing any field.
		return false;
	}

}
