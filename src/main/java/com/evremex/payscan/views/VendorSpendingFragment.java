/*
 * Shows one vendor's monthly spending for a month range in two forms: a list grouped by year and a
 * line graph. It runs either full-screen or inside a popup driven by a PopupController. Callers
 * set the vendor id, code, popup controller and popup root name before the fragment is shown. Once
 * the activity exists, configureUi wires the list/graph toggle, and a VendorSpendingTask fetches
 * the data on a background thread and rebuilds both views from the same VendorSpending result.
 * Pull-to-refresh, the error dialog's retry, the certificate prompt and updateDates each start a
 * fresh task, and every task reads the date and vendor fields anew when it runs.
 */
package com.evremex.payscan.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.VendorSpending;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.webservices.VendorSpendingWs;
import com.evremex.payscan.webservices.WebServiceUtil;
import com.evremex.payscan.widget.linegraph.GraphView;

import java.text.NumberFormat;
import java.util.Calendar;

/**
 * Used for showing the vendor spending
 */
public class VendorSpendingFragment extends Fragment implements BackKeyListener {

	/**
	 * Serves as this fragment's popup identity: onDestroy closes the popup only when the popup
	 * root name equals this value.
	 */
	public final static String FRAGMENT_NAME = "vendor_spending";

	// Used to implement the pull to refresh action in the list view
	private SwipeRefreshLayout mRefreshView;

	// Used Vendor spending data
	private int mVendorId = 0;
	/**
	 * Only used in the list title; the web service receives mVendorId instead.
	 */
	private String mVendorCode = "";
	/**
	 * Both range ends start as null and are only set by updateDates, so until then the first load
	 * passes nulls to the web service and to Formatter.
	 */
	private Calendar mDateFrom = null;
	private Calendar mDateTo = null;

	// Use to show pop up.
	private PopupController mPopupController;

	/**
	 * Name of the back stack entry that opened the popup; closing pops back to and including it,
	 * and onDestroy only closes the popup when this equals FRAGMENT_NAME.
	 */
	private String mPopupRootFragmentName = "";

	/**
	 * The id is read on every task run, so a later change affects the next load, while the popup
	 * controller is read in onCreateView and must be set before then for the resize to happen.
	 */
	public void setVendorId(int vendorId) {
		this.mVendorId = vendorId;
	}

	public void setVendorCode(String vendorCode) {
		this.mVendorCode = vendorCode;
	}

	public void setPopupController(PopupController popupController) {
		this.mPopupController = popupController;
	}

	public void setPopupRootFragmentName(String popupRootFragmentName) {
		this.mPopupRootFragmentName = popupRootFragmentName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Resize the pop up if available
		if (mPopupController != null) {
			// Converts 500 by 650 dp to pixels for the current screen density, so the popup keeps
			// the same physical size across devices; with no controller nothing is resized.
			mPopupController.resizePopup(
					Formatter.fromDipToPixel(getActivity(), 500),
					Formatter.fromDipToPixel(getActivity(), 650));
		}

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.vendor_spending, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Common.isUserActive(getActivity());

		// Runs here rather than in onCreateView because configureUi works through getView(), which
		// is only non-null after onCreateView has returned.
		configureUi();

		// Load spending data
		mRefreshView = (SwipeRefreshLayout) getView().findViewById(
				R.id.refresh_view);
		mRefreshView
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Reload the spending data
						new VendorSpendingTask().execute();
					}
				});
		// Initial load; it must follow the refresh view lookup because the task's completion calls
		// mRefreshView.setRefreshing.
		new VendorSpendingTask().execute();
	}

	@Override
	public void onResume() {
		super.onResume();

		Common.isUserActive(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// The popup menu is added only for a popup on an extra-large screen; otherwise this
		// fragment adds no items.
		if (mPopupController != null
				&& Common.isXLargeScreen(getActivity()) == true) {
			inflater.inflate(R.menu.popup, menu);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		boolean isXLargeScreen = Common.isXLargeScreen(getActivity());

		// Walks every item in the combined menu, including items added by the activity or other
		// fragments: popup close shows only on extra-large screens, sign-out only on smaller ones,
		// and every other item is hidden.
		for (int i = 0; i < menu.size(); i++) {
			switch (menu.getItem(i).getItemId()) {

			case R.id.action_popup_close:
				menu.getItem(i).setVisible(isXLargeScreen);
				break;
			case R.id.action_main_signout:
				menu.getItem(i).setVisible(!isXLargeScreen);
				break;
			default:
				menu.getItem(i).setVisible(false);
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.action_popup_close:
			// Clear all the pop up fragments and close the pop up.
			getFragmentManager().popBackStack(mPopupRootFragmentName,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			// The back stack is popped first, and the popup is hidden only when a controller
			// exists.
			if (mPopupController != null)
				mPopupController.hidePopup();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// If the pop up controller is available and the vendor spending is the
		// pop up root, then clear the back stack and hide the pop up.
		if (mPopupRootFragmentName.equals(FRAGMENT_NAME)
				&& mPopupController != null) {
			getFragmentManager().popBackStack(mPopupRootFragmentName,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			mPopupController.hidePopup();
		}
	}

	/**
	 * Helper function to show the error dialog
	 * 
	 * @param errorCode - The web service error code.
	 * @param errorString - The web service error string.
	 */
	private void showErrorDialog(WebServiceUtil.WebServiceErrorCode errorCode,
			String errorString) {
		// getString throws once the fragment is detached, so the whole dialog build is wrapped and
		// any failure is only logged.
		try {
			String errStr = "";
			// A null or empty server message falls back to the generic web service failure text,
			// while the dialog title still comes from the error code.
			if (errorString == null || errorString.length() == 0) {
				errStr = getString(R.string.web_service_failed);
			} else {
				errStr = errorString;
			}
			SimpleDialog.createWarningDialog(
					getActivity(),
					WebServiceUtil.getErrorCodeString(getActivity(), errorCode),
					errStr, getString(R.string.retry),
					getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reload the spending data
							new VendorSpendingTask().execute();
							// Dismissed after the new task starts, whose own progress dialog then
							// takes over the screen.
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
	 * Helper function to configure the UI object
	 */
	private void configureUi() {
		// Does nothing before the view exists; dates set that early still reach the labels when
		// onActivityCreated calls this again. Both range labels use month-only style 2, the same
		// style as the graph's x labels.
		if (getView() != null) {
			((TextView) getView().findViewById(R.id.vendor_spending_date_from))
					.setText(Formatter.fromCalendarToStringMonthOnly(mDateFrom,
							2));
			((TextView) getView().findViewById(R.id.vendor_spending_date_to))
					.setText(Formatter.fromCalendarToStringMonthOnly(mDateTo, 2));

			// Each toggle button flips the ViewFlipper to its next child and hides itself while
			// showing the other button. setOnClickListener replaces any earlier listener, so
			// repeated calls do not stack handlers.
			getView().findViewById(R.id.btn_vendor_spending_graph)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((ViewFlipper) getView()
									.findViewById(R.id.vendor_spending_view_flipper)).showNext();

							getView().findViewById(R.id.btn_vendor_spending_graph).setVisibility(View.GONE);
							getView().findViewById(R.id.btn_vendor_spending_list).setVisibility(View.VISIBLE);
						}
					});

			getView().findViewById(R.id.btn_vendor_spending_list)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((ViewFlipper) getView()
									.findViewById(R.id.vendor_spending_view_flipper))
									.showNext();
							getView().findViewById(R.id.btn_vendor_spending_graph).setVisibility(View.VISIBLE);
							getView().findViewById(R.id.btn_vendor_spending_list).setVisibility(View.GONE);
						}
					});

		}
	}

	/**
	 * Helper function to update the spending list
	 * 
	 * @param spending
	 *            - The vendor spending.
	 */
	private void updateSpendingList(VendorSpending spending) {
		((TextView) getView().findViewById(R.id.title_vendor_spending))
				.setText(getString(R.string.vendor_spending) + ": "
						+ mVendorCode);
		// The date selector listener is attached only after data has loaded, so the range cannot
		// be changed before the first successful load.
		getView().findViewById(R.id.vendor_spending_date).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDate();
					}
				});

		LinearLayout root = (LinearLayout) getView().findViewById(
				R.id.vendor_spending_table);
		// Cleared first so each reload rebuilds the table instead of appending to the previous
		// rows.
		root.removeAllViews();

		// Every amount, row and header alike, uses the currency formatter for the result's
		// currency code.
		NumberFormat formatter = Formatter.getCurrencyFormatter(spending
				.getCurrencyCode());

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// previousYear starts at 0, so the first monthly total of any non-zero year opens a
		// section; headerView and yearTotal track the open section so its total can be written
		// when the year ends.
		int previousYear = 0;
		View headerView = null;
		double yearTotal = 0.0d;
		for (VendorSpending.MonthlyTotal total : spending.getMonthlyTotals()) {
			View v = inflater.inflate(R.layout.list_item_vendor_spending, root,
					false);
			Calendar date = Calendar.getInstance();
			// Calendar months are zero-based, hence the minus one; day 1 pins each label to the
			// start of its month.
			date.set(total.getYear(), total.getMonth() - 1, 1);
			((TextView) v.findViewById(R.id.lbl_list_item_budget_detail_caption))
					.setText(Formatter.fromCalendarToStringMonthOnly(date, 1));
			((TextView) v
					.findViewById(R.id.lbl_list_item_budget_detail_value))
					.setText(formatter.format(total.getValue()));

			// Start a new year section
			if (total.getYear() != previousYear) {
				// A header's total is written only when its year closes. With totals 100 and 50 in
				// one year and 30 in the next, the first header gets 150 when the second year
				// starts and yearTotal resets to 0; the last header gets 30 after the loop. Totals
				// must arrive grouped by year, because a year seen again later opens a second
				// section.
				if (headerView != null) {
					((TextView) headerView
							.findViewById(R.id.vendor_spending_item_header_amount))
							.setText(formatter.format(yearTotal));
					yearTotal = 0.0d;
				}
				previousYear = total.getYear();

				headerView = inflater.inflate(
						R.layout.list_item_vendor_spending_header, root, false);
				((TextView) headerView
						.findViewById(R.id.vendor_spending_item_header_year))
						.setText(Integer.toString(previousYear));
				// The header is added before the row of its first month, so each section reads
				// header then months.
				root.addView(headerView);
			}

			root.addView(v);
			// Added after the year check, so the current month counts toward the new section and
			// not the closed one.
			yearTotal += total.getValue();
		}

		// Closes the final section; skipped when there are no monthly totals, which leaves the
		// table empty.
		if (headerView != null) {
			((TextView) headerView
					.findViewById(R.id.vendor_spending_item_header_amount))
					.setText(formatter.format(yearTotal));
		}
	}

	/**
	 * Helper function to update the spending graph
	 * 
	 * @param spending
	 *            - The vendor spending.
	 */
	private void updateSpendingGraph(VendorSpending spending) {

		// The point and label arrays share one index, so point i is plotted at x = i and labelled
		// with the month of the same total.
		GraphView.GraphViewData[] dataList = new GraphView.GraphViewData[spending
				.getMonthlyTotals().size()];
		String[] labels = new String[spending.getMonthlyTotals().size()];
		int index = 0;
		for (VendorSpending.MonthlyTotal total : spending.getMonthlyTotals()) {
			GraphView.GraphViewData data = new GraphView.GraphViewData(index,
					total.getValue());

			Calendar date = Calendar.getInstance();
			date.set(total.getYear(), total.getMonth() - 1, 1);
			labels[index] = Formatter.fromCalendarToStringMonthOnly(date, 2);
			dataList[index] = data;
			index++;
		}
		
		LinearLayout root = (LinearLayout) getView().findViewById(R.id.root_vendor_spending_graph);
		// Swaps in FrameLayout params that keep the current width and set the height to the
		// fragment view's height minus 250 pixels.
		root.setLayoutParams(new FrameLayout.LayoutParams(root.getLayoutParams().width, getView().getHeight() - 250));
		// The old graph is removed so reloads do not stack graphs.
		root.removeAllViews();
		
		GraphView graphView = new GraphView(getActivity(), dataList);
	    graphView.setPaintRegionUnderLine(true);
	    graphView.setXAxisLabels(labels);
	    root.addView(graphView);
	}

	/**
	 * Helper function to show the date fragment
	 */
	private void showDate() {
		// Passes the current range to the date screen in month-only mode, with this fragment as
		// target and the same popup controller and root name.
		DateFragment dateFragment = new DateFragment();
		dateFragment.setFromDate(mDateFrom);
		dateFragment.setToDate(mDateTo);
		dateFragment.setDateContext(Common.DateContext.VENDOR_SPENDING);
		dateFragment.setMonthOnly(true);
		dateFragment.setTargetFragment(this, 0);
		dateFragment.setPopupController(mPopupController);
		dateFragment.setPopupRootFragmentName(mPopupRootFragmentName);
		dateFragment.setUseLightTheme(true);

		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right,
				R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		// Replaces the popup container's content on extra-large screens and the left pane's
		// otherwise; the named back stack entry lets back return to this screen.
		transaction
				.replace(
						Common.isXLargeScreen(getActivity()) ? R.id.popup_main_menu_root
								: R.id.left_pane, dateFragment,
						"date_fragment");
		transaction.addToBackStack("date_fragment");
		transaction.commit();
	}

	/**
	 * Update the date setting and refresh the list
	 * @param fromDate - The from date of the date range.
	 * @param toDate - The end date of the date range.
	 */
	public void updateDates(Calendar fromDate, Calendar toDate) {
		// Stored before the task starts because doInBackground reads these fields when it runs.
		mDateFrom = fromDate;
		mDateTo = toDate;

		// Refreshes the date labels; before the view exists configureUi does nothing.
		configureUi();

		// Load spending data
		new VendorSpendingTask().execute();
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Async Task to load the vendor monthly spending.
	 */
	private class VendorSpendingTask extends
			AsyncTask<Void, Void, VendorSpending> {

		/**
		 * Each task owns its own web service object, whose error code and message decide how the
		 * task finishes.
		 */
		private final VendorSpendingWs mWebService;
		private final ProgressDialog mProgressDialog;
		/**
		 * Set when the user cancels the progress dialog, so that cancelling does not also raise an
		 * error dialog.
		 */
		private boolean mHideWarning = false;

		public VendorSpendingTask() {
			super();

			mWebService = new VendorSpendingWs();
			// Built in the constructor, so the task must be created while the fragment is attached
			// to an activity.
			mProgressDialog = new ProgressDialog(getActivity());
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog.setMessage(getString(R.string.loading));
			// Cancelling the dialog cancels the task with interruption, and AsyncTask then calls
			// onCancelled instead of onPostExecute.
			mProgressDialog.setCancelable(true);
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mHideWarning = true;
							cancel(true);
						}
					});
			mProgressDialog.show();
		}

		@Override
		protected VendorSpending doInBackground(Void... arg0) {
			VendorSpending result = null;

			try {
				mWebService.setFromDate(mDateFrom);
				mWebService.setToDate(mDateTo);
				mWebService.setVendorId(mVendorId);

				result = mWebService.vendorMonthlySpending(getActivity());
			} catch (Exception e) {
				// Any failure cancels the task, so the failure is reported from onCancelled and
				// onPostExecute never runs with the null result.
				cancel(true);
			}

			return result;
		}

		@Override
		protected void onPostExecute(VendorSpending result) {
			try {
				mProgressDialog.dismiss();

				// Stops the pull-to-refresh spinner whichever way the load was started.
				mRefreshView.setRefreshing(false);

				// Only the web service's error code decides success; with OK, the same result
				// feeds both the list and the graph.
				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					updateSpendingList(result);
					updateSpendingGraph(result);
				} else {
					showErrorDialog(mWebService.getErrorCode(),
							mWebService.getErrorMessage());
				}
			} catch (Exception e) {
				// Failures while building the views, such as after the fragment was detached, are
				// logged and then reported through the error dialog unless the user had cancelled.
				e.printStackTrace();

				if (mHideWarning == false) {
					showErrorDialog(mWebService.getErrorCode(),
							mWebService.getErrorMessage());
				}
			}
		}

		@Override
		protected void onCancelled() {
			try {
				mProgressDialog.dismiss();

				mRefreshView.setRefreshing(false);

				// A message equal to the certificate PIN text brings up the certificate prompt,
				// and accepting it starts a fresh task; any other cancellation shows the error
				// dialog unless the user cancelled.
				if (mWebService.getErrorMessage().equals("Certificate PIN Error")) {

					Common.getInvalidCertificateAlertDialog(getActivity(),
							new Common.OnInvalidCertificateAcceptance() {
								@Override
								public void accepted() {
									new VendorSpendingTask().execute();
								}
							}).show();

				} else {
					if (mHideWarning == false) {
						showErrorDialog(mWebService.getErrorCode(),
								mWebService.getErrorMessage());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
