/*
 * Shows a budget comparison for one object, by default a purchase order. A BudgetTask fetches a
 * Budget from the web service in the background, and refreshUi turns it into a list of rows that
 * each open a BudgetDetailFragment. The budget is kept across recreation through the
 * saved-instance bundle, so a restored fragment renders without a new request. The id, type and
 * popup controller setters must be called before the fragment is shown, because onCreateView,
 * onActivityCreated and the task read them. Failures end in a warning dialog with a retry, or in a
 * certificate prompt that restarts the task.
 */
package com.evremex.payscan.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Budget;
import com.evremex.payscan.classes.BudgetDetail;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Common.ObjectType;
import com.evremex.payscan.util.Common.OnInvalidCertificateAcceptance;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.webservices.BudgetWs;
import com.evremex.payscan.webservices.WebServiceUtil;
import com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode;

import java.util.Locale;

/**
 *	<p>Displays the budget comparison UI items.</p>
 */
public class BudgetFragment extends Fragment implements BackKeyListener {
	
	/**
	 * Back stack name that the close item pops inclusively, together with anything stacked above
	 * it.
	 */
	public final static String FRAGMENT_NAME = "budget_fragment";
	
	private PopupController mPopupController;
	
	private Budget mBudget;
	private SwipeRefreshLayout mRefreshView;
	/**
	 * Sent unchanged to the web service, so it stays 0 unless setObjectId is called before the
	 * task runs.
	 */
	private int mObjectId = 0; // default
	/**
	 * Also decides whether the explanation title and narrative are shown: only PURCHASE_ORDER
	 * shows them.
	 */
	private ObjectType mObjectType = ObjectType.PURCHASE_ORDER;
	
	/**
	 *	<p>Sets the object ID.</p>
	 */
	public void setObjectId(int id)
	{
		this.mObjectId = id;
	}
	
	/**
	 *	<p>Sets the popup controller to control closing the popup.</p>
	 */
	public void setPopupController(PopupController p)
	{
		mPopupController = p;
	}

	public void setObjectType(ObjectType t)
	{
		this.mObjectType = t;
	}
	
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		
		// A budget restored here lets onActivityCreated render at once instead of starting a web
		// request.
		if (savedInstanceState != null &&
		    savedInstanceState.getSerializable("budget") != null) {
			mBudget = (Budget)savedInstanceState.getSerializable("budget");
			savedInstanceState.remove("budget");
		}
	}
	
	@Override public final View onCreateView(LayoutInflater inflater, 
			ViewGroup container, Bundle savedInstanceState)
	{
		View view = null;
		if (mPopupController != null) {
			// Asks for a 500 by 600 dip popup, converted to pixels for the device density, before
			// the layout is inflated.
			mPopupController.resizePopup(
				Formatter.fromDipToPixel(getActivity(), 500),
				Formatter.fromDipToPixel(getActivity(), 600));
		}
		view = inflater.inflate(R.layout.budget , container, false);
		
		return view;
	}
	
	@Override public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		Common.isUserActive(getActivity());

		// getView is non-null here because onCreateView has already returned the inflated layout.
		mRefreshView = (SwipeRefreshLayout)getView().findViewById(R.id.refresh_budget);
		mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override public void onRefresh() {
				// Each pull starts a new task; the task turns the spinner off in onPostExecute or
				// onCancelled.
				new BudgetTask().execute();
			}
		});
		
		// Uses the budget restored in onCreate; only an empty fragment calls the web service.
		if (mBudget != null) {
			refreshUi(mBudget);
		} else {
			new BudgetTask().execute();
		}
	}
	
	@Override public void onResume()
	{
		super.onResume();
		Common.isUserActive(getActivity());
	}
	
	/**
	 *	<p>Need this to set up the popup close button.</p>
	 */
	@Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		// The close item exists only when a popup controller is set.
		if (mPopupController != null) {
			inflater.inflate(R.menu.popup, menu);
		}
	}
	
	/**
	 *	<p>Prep the options menu.</p>
	 */
	@Override public void onPrepareOptionsMenu(Menu menu)
	{
		boolean isLargeScreen = Common.isXLargeScreen(getActivity());
		// Hides every item except sign-out and close, which swap: on an extra-large screen close
		// shows and sign-out hides, and on other screens the reverse.
		for(int i = 0; i < menu.size(); i++) {
			int itemId = menu.getItem(i).getItemId();
			if (itemId == R.id.action_main_signout) {
				menu.getItem(i).setVisible(!isLargeScreen);
			} else if (itemId == R.id.action_popup_close) {
				menu.getItem(i).setVisible(isLargeScreen);
			} else {
				menu.getItem(i).setVisible(false);
			}
		}
	}
	
	/**
	 *	<p>Handles a click on the close button.</p>
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{	
		if (item.getItemId() == R.id.action_popup_close) {
			// Inclusive pop removes this fragment and any detail fragment opened above it.
			getFragmentManager().popBackStack(FRAGMENT_NAME, 
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			if (mPopupController != null) { mPopupController.hidePopup(); }
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 *	<p>Hides the popup.</p>
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Hides the popup on any exit, not only through the close item.
		if (mPopupController != null) { mPopupController.hidePopup(); }
	}
	
	@Override public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// Saved under the same key that onCreate reads back.
		if (mBudget != null) { bundle.putSerializable("budget", mBudget); }
	}
	
	/**
	 * Returns early when the budget is null or the view is gone, for example when a task finishes
	 * after the view was destroyed.
	 */
	private void refreshUi(Budget budget)
	{
		// Sanity check
		if (budget == null || getView() == null) { return; }
		
		// Show the title and explanation?
		getView().findViewById(R.id.title_budget_explanation).setVisibility(			
			(mObjectType == ObjectType.PURCHASE_ORDER) ? 
				View.VISIBLE : View.GONE);
		
		// Show the summary
		TextView box = (TextView)getView().findViewById(R.id.budget_comparison_explanation);
		box.setVisibility((mObjectType == ObjectType.PURCHASE_ORDER) ? 
			View.VISIBLE : View.GONE);
		box.setText(budget.getOverbudgetNarrative());
		// Transparent on extra-large screens and white on others; the status label below follows
		// the same rule.
		box.setBackgroundColor((Common.isXLargeScreen(getActivity()) ? Color.TRANSPARENT : Color.WHITE));
		
		// Show if we're overbudget
		TextView status = (TextView)getView().findViewById(R.id.lbl_budget_status);
		status.setText(getString((budget.getIsOverbudget()) ? 
			R.string.overbudget : R.string.not_overbudget));
		status.setTextColor(ContextCompat.getColor(getActivity(), 
			(budget.getIsOverbudget()) ? R.color.red : android.R.color.black));
		status.setBackgroundColor((Common.isXLargeScreen(getActivity()) ? Color.TRANSPARENT : Color.WHITE));
		
		// Show some content
		LinearLayout root = (LinearLayout)getView().findViewById(R.id.root_budget_comparison);
		// Clears the previous rows so a refresh replaces the list instead of appending to it.
		root.removeAllViews();
		LayoutInflater inflater = 
			(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (final BudgetDetail detail : budget.getBudgetDetails()) {
			
			// Inflate the item
			View item = inflater.inflate(R.layout.list_item_budget, root, false);
			
			// Check for a variance
			boolean hasVariance = false;
			// A row counts as over only when a column caption contains "variance" in any case and
			// its value contains a minus sign: "Variance" with "-120.00" turns the row red, while
			// "120.00" does not.
			for (BudgetDetail.Column col : detail.getColumns()) {
				if (col.getCaption().toLowerCase(Locale.getDefault())
				       .contains("variance") && col.getValue().contains("-")) {
					hasVariance = true;
					break;
				}
			}
			
			// Fill in the row
			if (hasVariance) {
				((TextView)item.findViewById(R.id.title_budget_row_entity)).setTextColor(Color.RED);
				((TextView)item.findViewById(R.id.title_budget_row_account)).setTextColor(Color.RED);
			}
			((TextView)item.findViewById(R.id.lbl_budget_row_property_name)).setText(detail.getEntityName());
			((TextView)item.findViewById(R.id.lbl_budget_row_property_code)).setText(detail.getEntityCode());
			((TextView)item.findViewById(R.id.lbl_budget_row_account_name)).setText(detail.getAccountDescription());
			((TextView)item.findViewById(R.id.lbl_budget_row_account_code)).setText(detail.getAccountCode());
			// Each listener captures its own final detail, so a click opens the row that was
			// tapped.
			item.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					BudgetDetailFragment fragment = new BudgetDetailFragment();
					fragment.setDetail(detail);
					fragment.setPopupController(mPopupController);
					FragmentManager manager = getFragmentManager();
					FragmentTransaction transaction = manager.beginTransaction();
					transaction.setCustomAnimations(
						R.anim.slide_in_right, R.anim.slide_out_left, 
						R.anim.slide_in_left, R.anim.slide_out_right);
					// On extra-large screens the detail replaces the popup root, and on other
					// screens the left pane.
					transaction.replace(
						(Common.isXLargeScreen(getActivity())) ? 
							R.id.popup_main_menu_root : R.id.left_pane, 
						fragment, "budget_detail_fragment");
					// Adding to the back stack lets Back return to this list, and lets the close
					// item pop both fragments together.
					transaction.addToBackStack("budget_detail_fragment");
					transaction.commit();
				}
			});
			
			// Add the view
			root.addView(item);
		}
	}
	
	// Async task to load the budget data
	private class BudgetTask extends AsyncTask<Void, Void, Void>
	{	
		private final BudgetWs mWebService = new BudgetWs();
		/**
		 * The dialog is built from the activity when the task is constructed, so a task must be
		 * created while the fragment is attached.
		 */
		private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());

		/**
		 * Set when the user cancels the progress dialog, so that no error dialog follows the
		 * cancellation.
		 */
		private boolean mHideWarning = false;
		
		@Override protected void onPreExecute()
		{
			mProgressDialog.setMessage(getString(R.string.loading));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mHideWarning = true;
					// After cancel, AsyncTask calls onCancelled instead of onPostExecute.
					cancel(true);
				} });
			mProgressDialog.show();
		}
		
		@Override protected Void doInBackground(Void... params)
		{
			try {
				// An exception stores its message and cancels the task, so the failure is handled
				// in onCancelled. The certificate check there matches against this message.
				mWebService.setObjectId(mObjectId);
				mWebService.setObjectType(mObjectType);
				mWebService.budget(getActivity());
			} catch (Exception e) { mWebService.setErrorMessage(e.getMessage()); cancel(true); }
			return null;
		}
		
		@Override protected void onPostExecute(Void result)
		{
			try {
				mProgressDialog.dismiss();
				mRefreshView.setRefreshing(false);
				
				// Only an OK code stores and renders the budget; any other code shows the error
				// dialog unless the user cancelled.
				if (mWebService.getErrorCode() == WebServiceErrorCode.OK) {
					mBudget = mWebService.getBudget();
					refreshUi(mBudget);
				} else {
					if (!mHideWarning) {
						showErrorDialog(
							mWebService.getErrorCode(), 
							mWebService.getErrorMessage());
					}
				}
			} catch (Exception e) {
				// Covers failures while dismissing or rendering, and reports whatever code and
				// message the service holds.
				if (!mHideWarning) {
					showErrorDialog(
						mWebService.getErrorCode(), 
						mWebService.getErrorMessage());
				}
			}
		}
		
		@Override protected void onCancelled()
		{
			try {
				mProgressDialog.dismiss();
				mRefreshView.setRefreshing(false);
				
				// Only this exact message brings up the certificate prompt; accepting it starts a
				// fresh task.
				if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
					Common.getInvalidCertificateAlertDialog(getActivity(), new OnInvalidCertificateAcceptance() {
						@Override
						public void accepted() {
							new BudgetTask().execute();
						} }).show();
				} else {
					if (!mHideWarning) {
						showErrorDialog(
							mWebService.getErrorCode(), mWebService.getErrorMessage());
					}
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
	} /* End BudgetTask class */
	
	/**
	 *	<p>Handles a web service error by showing a generic error dialog
	 * with the given error message if there is one.</p>
	 * 
	 * @param errorMessage An error message from the web service.
	 */
	private void showErrorDialog(WebServiceErrorCode errorCode, String errorMessage) {
		try {
			// A null or empty message falls back to the generic web-service failure text.
			errorMessage = (errorMessage == null || errorMessage.length() == 0) ? 
				getString(R.string.web_service_failed) : errorMessage;
			// The dialog title comes from the error code, and the body from the message.
			String title = WebServiceUtil.getErrorCodeString(getActivity(), errorCode);
			SimpleDialog.createWarningDialog(getActivity(), 
				title,
				errorMessage,
				getString(R.string.retry),
				getString(R.string.cancel),
				new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface d, int id) {
						// Retry starts a new task that reads the same id and type fields.
						new BudgetTask().execute();
						d.dismiss(); } },
				new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface d, int id) {
						d.dismiss(); } } );
		} catch (Exception e) { e.printStackTrace(); }
	}	
	
	/**
	 * Implementation of the BackKey listener interface
	 */
	@Override 
	public boolean onBackPressed()
	{
		// Returns false without acting on the key.
		return false;
	}
	
}
