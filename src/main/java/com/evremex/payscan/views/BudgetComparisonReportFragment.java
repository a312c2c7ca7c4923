/*
 * Fetches a budget comparison report from a web service in the background and shows it as a list
 * of formatted rows. The host passes in filter values (property and book ids, account tree, from
 * and to month and year, suppress-zero, show-account) and the drawer and split-view controllers
 * through setters. They must be set before the activity is created, because onActivityCreated
 * starts a BudgetComparisonReportTask at once. That task copies the fields into a new
 * BudgetComparisonWs and shows a cancellable progress dialog. It then either refills the shared
 * row list behind the adapter or opens a retry dialog. Swipe-to-refresh, the retry button and
 * certificate acceptance each start a fresh task in the same way.
 */
package com.evremex.payscan.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.BudgetComparisonRow;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.util.SplitViewController;
import com.evremex.payscan.webservices.BudgetComparisonWs;
import com.evremex.payscan.webservices.WebServiceUtil;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Acts as the BackKeyListener itself and owns the row list that both the inner task and the inner
 * adapter read and write.
 */
public class BudgetComparisonReportFragment extends Fragment implements BackKeyListener
{
	//Private Member Variables
	private int 				mToYear, mToMonth, mFromYear, mFromMonth, mAccountTreeId;
	/**
	 * Both flags are passed unchanged to the web service on each load and are not used anywhere
	 * else in this class.
	 */
	private boolean 			mSuppressZero, mShowAccountCode;
	/**
	 * Dereferenced without a null check when the show-left-pane item is chosen, so it must be set
	 * before that menu item can be used.
	 */
	private DrawerController 	mDrawerController;
	private SplitViewController	mSplitViewController;
	
	/**
	 * Each setter clears and refills these lists rather than replacing them, so the fields stay
	 * final and never hold the caller's list object.
	 */
	private final ArrayList<Integer> 			mBookIds = new ArrayList<>(); 
	private final ArrayList<Integer> 			mPropertyIds = new ArrayList<>();
	/**
	 * Backing list for the adapter, changed only in place by clear and addAll, so the adapter's
	 * reference to it stays valid across reloads.
	 */
	private final ArrayList<BudgetComparisonRow> mBudgetComparisonReport = new ArrayList<>();
	
	private SwipeRefreshLayout 				mRefreshView;
	/**
	 * Stays null until the first successful load, which is when the list view gets its adapter.
	 */
	private BudgetComparisonReportAdapter 	mReportAdapter;
	
	
	//Constructor
	public BudgetComparisonReportFragment()
	{
		super();
		mToYear = 0;
		mToMonth = 0;
		mFromYear = 0;
		mFromMonth = 0;
		mAccountTreeId = 0;
		mSuppressZero = false;
		mShowAccountCode = false;
	}
	
	//Public Methods
	public void setPropertyIds(ArrayList<Integer> propertyIds)
	{
		// Clearing first means a null argument leaves the list empty rather than keeping ids from
		// an earlier call.
		mPropertyIds.clear();
		
		if (propertyIds != null)
		{
			mPropertyIds.addAll(propertyIds);
		}
	}
	
	
	public void setBookIds(ArrayList<Integer> bookIds)
	{
		// Same contract as setPropertyIds: null yields an empty list, and otherwise the contents
		// are copied in.
		mBookIds.clear();
		
		if (bookIds != null)
		{
			mBookIds.addAll(bookIds);
		}
	}
	
	
	public void setAccountTreeId(int accountTreeId)
	{
		mAccountTreeId = accountTreeId;
	}
	
	
	public void setFromMonth(int fromMonth)
	{
		mFromMonth = fromMonth;
	}
	
	
	public void setFromYear(int fromYear)
	{
		mFromYear = fromYear;
	}
	
	
	public void setToMonth(int toMonth)
	{
		mToMonth = toMonth;
	}
	
	public void setToYear(int toYear)
	{
		mToYear = toYear;
	}
	
	
	public void setSuppressZero(boolean value)
	{
		mSuppressZero = value;
	}
	
	
	/**
	 * Stored as mShowAccountCode and passed to the web service's setShowAccount on each load.
	 */
	public void setShowAccount(boolean value)
	{
		mShowAccountCode = value;
	}
	
	
	public void setDrawerController(DrawerController drawerController)
	{
		mDrawerController = drawerController;
	}
	
	
	public void setSplitViewController(SplitViewController splitViewController)
	{
		mSplitViewController = splitViewController;
	}

	
	//Override Methods
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // called.
        setHasOptionsMenu(true);
	}
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	// attachToRoot is false because the fragment manager adds the returned view to the
    	// container itself.
    	View view = inflater.inflate(R.layout.budget_comparison_report, container, false);
    	
    	return view;
    }
    
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		//Make sure the user is active
		Common.isUserActive(getActivity());
		
		// getView is non-null here because onCreateView has already returned the inflated layout.
		mRefreshView = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_view);
		mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
		{
	            @Override
	            public void onRefresh() 
	            {
	                // A new task is built on each refresh because an AsyncTask instance can be
	                // executed only once.
	                new BudgetComparisonReportTask().execute();
	            }
        });
		
		//Get the budget comparison report
		new BudgetComparisonReportTask().execute();
	}
    
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        //Make sure the user is active
     	Common.isUserActive(getActivity());
    }
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
	    // Makes the activity rebuild the menu, which runs onPrepareOptionsMenu again after
	    // rotation or another configuration change.
	    ActivityCompat.invalidateOptionsMenu(getActivity());
    }
    
    
    @Override 
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
    	inflater.inflate(R.menu.splitview, menu);
    }
    
    
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
    	// Only the sign-out and show-left-pane items stay visible; every other item inflated from
    	// the splitview menu is hidden.
    	for (int index = 0; index < menu.size(); index++)
        {
	        if (menu.getItem(index).getItemId() == R.id.action_main_signout) 
	        {
	        	menu.getItem(index).setVisible(true);
	        }
	        else if (menu.getItem(index).getItemId() == R.id.action_splitview_show_left_pane)
	        {
	        	menu.getItem(index).setVisible(true);
	        }
	        else
	        {
	        	menu.getItem(index).setVisible(false);
	        }
        }
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	switch (item.getItemId()) 
    	{
    	case R.id.action_splitview_show_left_pane:
    	{
    		//Hide soft keyboard
    		Common.hideSoftKeyboard(getView());  
    		
    		//Hide open drawer
    		mDrawerController.hideDrawer(); 
    		
    		// Toggles the left pane, so repeated taps alternate between showing and hiding it.
    		if (mSplitViewController.isLeftPaneVisible())
    		{
    			mSplitViewController.hideLeftPane();
    		}
    		else
    		{
    			mSplitViewController.showLeftPane();
    		}
    		
    		return true;
    	}
    	default:
    	{
    		// Any other item goes to the default handling.
    		return super.onOptionsItemSelected(item);
    	}
    	}
    }
    
    
    private void showErrorDialog(WebServiceUtil.WebServiceErrorCode errorCode, String message)
	{
		try
		{
			String newMessage = message;
			
			// A null or empty message falls back to the generic web-service failure text, so the
			// dialog never shows a blank body.
			if (message == null || message.length() == 0)
			{
				newMessage = getString(R.string.web_service_failed);
			}
			
			//Show the retry dialog
			SimpleDialog.createWarningDialog(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), errorCode), newMessage, 
				getString(R.string.retry), getString(R.string.cancel),
				new DialogInterface.OnClickListener() 
				{
	    			@Override
	    			public void onClick(DialogInterface dialog, int which)
	    			{
	    				// Retry runs a new task, which reads the fragment fields again, so any
	    				// filter changed since the failure is applied.
	    				new BudgetComparisonReportTask().execute();
	    				dialog.dismiss();
	    			}
	    		},
	    		new DialogInterface.OnClickListener() 
	    		{
	    			@Override
	    			public void onClick(DialogInterface dialog, int which)
	    			{
	    				dialog.dismiss();
	    			}
	    		}
			);
		}
		catch (Exception error)
		{
			// Exceptions here, for example from getString once the fragment is no longer attached,
			// are only printed, and no dialog appears.
			error.printStackTrace();
		}
	}
	
    
	//Private Classes
	private class BudgetComparisonReportTask extends AsyncTask<Void, Void, Void>
	{
		//Private Class Variables
		private final BudgetComparisonWs 	mWebService;
		/**
		 * Built in the constructor, which runs on the calling thread, so the task must be created
		 * while getActivity is non-null.
		 */
		ProgressDialog 						mProgressDialog;
		/**
		 * Set only when the user cancels the progress dialog, so that onCancelled skips the error
		 * dialog for a cancel the user chose.
		 */
		private boolean 					mHideWarning;
		
		
		//Constructor
        public BudgetComparisonReportTask()
		{
			// Each task gets its own web service object, so error codes and messages from an
			// earlier run never carry into this one.
			mWebService = new BudgetComparisonWs();
			mProgressDialog = new ProgressDialog(getActivity());		
			mHideWarning = false;
		}

        
        //Asynctask Methods
        @Override
        protected void onPreExecute() 
        {
            try
            {
            	mProgressDialog.setMessage(getString(R.string.loading));
 		        // Back or an outside tap cancels the dialog, which fires the listener below.
 		        mProgressDialog.setCancelable(true);
 		        mProgressDialog.setOnCancelListener
 		        (
 		        	new DialogInterface.OnCancelListener()
 		        	{
 		        		@Override
						public void onCancel(DialogInterface dialog)
 		        		{
 		        			mHideWarning = true;
 		        			// Cancelling makes onCancelled run instead of onPostExecute, which
 		        			// dismisses the dialog and stops the refresh spinner.
 		        			BudgetComparisonReportTask.this.cancel(true);
 		        		}
 		        	}
 		        );
 		        
 		        mProgressDialog.show();
            }
            catch (Exception error)
            {
            	error.printStackTrace();
            }
        }
        
        
        @Override
        protected Void doInBackground(Void... parms) 
        {
        	try
        	{
            	// The fragment fields are read here on the background thread, at the moment the
            	// task runs.
            	mWebService.setPropertyIds(mPropertyIds);
            	mWebService.setAccountTreeId(mAccountTreeId);
            	mWebService.setBookIds(mBookIds);
            	mWebService.setFromMonth(mFromMonth);
            	mWebService.setFromYear(mFromYear);
            	mWebService.setToMonth(mToMonth);
            	mWebService.setToYear(mToYear);
            	mWebService.setShowAccount(mShowAccountCode);
            	mWebService.setSuppressZero(mSuppressZero);
            	
            	//Get the budget comparison report
            	mWebService.budgetComparison(getActivity());            		
        	}
        	catch (Exception error)
        	{
        		// The exception text is kept on the web service so onCancelled can test it and
        		// pass it to the error dialog.
        		mWebService.setErrorMessage(error.getMessage());
        		//Cancelling calls onCancelled instead of onPostExecute
        		cancel(true);
        	}
        	
        	// The result travels through mWebService, not through the return value.
        	return null;
        }
        
        
        @Override
        protected void onPostExecute(final Void unused)
        {   
        	try
        	{
        		//Dismiss popup
        		mProgressDialog.dismiss();
        		
        		//Stop the refresh icon
        		mRefreshView.setRefreshing(false);
        		
        		//Check result of web service call
	            if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK)
	            {
	            	//Replace the report rows
	            	mBudgetComparisonReport.clear();
	            	// The list is refilled in place, so an adapter that already exists sees the
	            	// new rows without being rebuilt.
	            	mBudgetComparisonReport.addAll(mWebService.getBudgetComparisonReport());

	            	//Update Adapter
	            	if (mReportAdapter == null)
	            	{
	            		// Created only once, and bound to the list view with the id
	            		// android.R.id.list in the inflated layout.
	            		mReportAdapter = new BudgetComparisonReportAdapter(getActivity(), R.layout.list_item_budget_comparison_report, mBudgetComparisonReport);
	                	((ListView) getView().findViewById(android.R.id.list)).setAdapter(mReportAdapter);
	            	}
	            	else
	            	{
	            		// Later loads only notify, because the adapter already wraps
	            		// mBudgetComparisonReport.
	            		mReportAdapter.notifyDataSetChanged();
	            	}
	            }
	            else
	            {
	            	//Show dialog message
	            	BudgetComparisonReportFragment.this.showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
	            }
        	}
        	catch (Exception error)
        	{
        		error.printStackTrace();
        	}
        }
        
        
        @Override
        protected void onCancelled()
        {
        	try
        	{   
        		//Dismiss popup
        		mProgressDialog.dismiss();
        		
        		//Stop the refresh icon
        		mRefreshView.setRefreshing(false);
        		
        		//Check for invalid certificate
        		if ("Certificate PIN Error".equals(mWebService.getErrorMessage()))
        		{
        			// An invalid certificate is recognised only by this exact message text; if the
        			// user accepts it, a new task is started.
        			Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance()
        			{
						@Override
						public void accepted() 
						{
							new BudgetComparisonReportTask().execute();
						}
        			}).show();
        		}
        		else if (!mHideWarning)
        		{
        			//Show dialog message
	            	BudgetComparisonReportFragment.this.showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
        		}
        	}
        	catch (Exception error)
        	{
        		// As in onPostExecute, failures here are only printed.
        		error.printStackTrace();
        	}
        }
        
	}
	
	
	private class BudgetComparisonReportAdapter extends ArrayAdapter<BudgetComparisonRow>
	{
		//Constructor
		public BudgetComparisonReportAdapter(Context context, int textViewResourceId, ArrayList<BudgetComparisonRow> budgetComparisonReport) 
		{
			super(context, textViewResourceId, budgetComparisonReport);
		}
		
		@Override
		public int getCount()
		{
			// Counts from the fragment's list, which is the same list passed to the constructor.
			return mBudgetComparisonReport != null ? mBudgetComparisonReport.size() : 0;   
		}
		
		@Override
		public BudgetComparisonRow getItem(int position)
		{
			// Returns null when the list is empty instead of calling get.
			return (mBudgetComparisonReport.size() > 0) ?  mBudgetComparisonReport.get(position) : null;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			//If view does not exist then inflate it
			if (convertView == null)
			{
				// Inflates only when the list view has no recycled row to reuse; recycled rows
				// keep the layout and just get new text below.
				LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.list_item_budget_comparison_report, parent, false);
			}
			
			//Get the row
			BudgetComparisonRow budgetRow = mBudgetComparisonReport.get(position);
			
			//Set the row height
	    	convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Formatter.fromDipToPixel(getActivity(), 30)));
			
			//Create formatter
			NumberFormat numberFormat = Formatter.getCurrencyFormatter("");
			
			//Get the row indents
			StringBuilder rowName = new StringBuilder();
			// Indents the name with one space per indent level; for example, an indent of 2 and
			// the name "Rent" give "  Rent".
			for (int space = 0; space < budgetRow.getRowIndent(); space++)
			{
				rowName.append(" ");
			}
			// The indented name goes into the description column, while the account column shows
			// getAccount unchanged.
			rowName.append(budgetRow.getRowName());
			
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_account)).setTypeface(null, budgetRow.isBoldFont() ? Typeface.BOLD : Typeface.NORMAL);
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_account)).setText(budgetRow.getAccount());
			
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_account_description)).setTypeface(null, budgetRow.isBoldFont() ? Typeface.BOLD : Typeface.NORMAL);
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_account_description)).setText(rowName.toString());
			
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_open_po_amount)).setTypeface(null, budgetRow.isBoldFont() ? Typeface.BOLD : Typeface.NORMAL);
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_open_po_amount)).setText(numberFormat.format(budgetRow.getPOAmount()));
			
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_open_invoice_amount)).setTypeface(null, budgetRow.isBoldFont() ? Typeface.BOLD : Typeface.NORMAL);
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_open_invoice_amount)).setText(numberFormat.format(budgetRow.getInvoiceAmount()));
			
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_open_payable_amount)).setTypeface(null, budgetRow.isBoldFont() ? Typeface.BOLD : Typeface.NORMAL);
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_open_payable_amount)).setText(numberFormat.format(budgetRow.getPayableAmount()));
			
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_mtd_actual)).setTypeface(null, budgetRow.isBoldFont() ? Typeface.BOLD : Typeface.NORMAL);
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_mtd_actual)).setText(numberFormat.format(budgetRow.getPTDActual()));
			
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_mtd_budget)).setTypeface(null, budgetRow.isBoldFont() ? Typeface.BOLD : Typeface.NORMAL);
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_mtd_budget)).setText(numberFormat.format(budgetRow.getPTDBudget()));
			
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_mtd_variance)).setTypeface(null, budgetRow.isBoldFont() ? Typeface.BOLD : Typeface.NORMAL);
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_mtd_variance)).setText(numberFormat.format(budgetRow.getPTDVariance()));
			
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_ytd_actual)).setTypeface(null, budgetRow.isBoldFont() ? Typeface.BOLD : Typeface.NORMAL);
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_ytd_actual)).setText(numberFormat.format(budgetRow.getYTDActual()));
			
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_ytd_budget)).setTypeface(null, budgetRow.isBoldFont() ? Typeface.BOLD : Typeface.NORMAL);
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_ytd_budget)).setText(numberFormat.format(budgetRow.getYTDBudget()));
			
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_ytd_variance)).setTypeface(null, budgetRow.isBoldFont() ? Typeface.BOLD : Typeface.NORMAL);
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_ytd_variance)).setText(numberFormat.format(budgetRow.getYTDVariance()));
			
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_annual_budget)).setTypeface(null, budgetRow.isBoldFont() ? Typeface.BOLD : Typeface.NORMAL);
			((TextView) convertView.findViewById(R.id.lbl_budget_comparison_report_row_item_annual_budget)).setText(numberFormat.format(budgetRow.getAnnualBudget()));
		    
		    // Every label's typeface is set on each call, so a recycled view never keeps bold text
		    // from an earlier row.
		    return convertView;
		}
	}

	/**
	 * No back-key work is done here; the method returns false in every case.
	 */
	@Override
	public boolean onBackPressed() {
		return false;
	}
}
