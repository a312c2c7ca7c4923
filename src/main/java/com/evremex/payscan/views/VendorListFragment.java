/*
 * Shows paged vendor search results. The caller fills the query parameters and controllers through
 * setters before display. onActivityCreated fixes the page size, adds the "load more" footer, then
 * rebuilds from a VendorList restored in onCreate or starts a VendorSearchTask. Each task sends
 * every parameter plus mCurrentDisplayCount to VendorSearchWs; on success it replaces mContainer
 * and copies its items into mList, which the adapter displays. Loading more raises
 * mCurrentDisplayCount by one page and reruns the whole search rather than appending. A row click
 * opens a VendorFragment: when Common.isXLargeScreen is true it goes in the right pane with the
 * row highlighted, otherwise in the left pane on the back stack.
 */
package com.evremex.payscan.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.VendorList;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.util.SplitViewController;
import com.evremex.payscan.webservices.VendorSearchWs;
import com.evremex.payscan.webservices.WebServiceUtil;

import java.util.ArrayList;
import java.util.Calendar;

/** Vendor List View - a list of Vendors. **/
public class VendorListFragment extends ListFragment implements BackKeyListener
{
	public static final String FRAGMENT_NAME = "vendor_list_fragment";
	
	private VendorListAdapter mAdapter;
	
	/** Discovered items are saved here. **/
	private VendorList mContainer;
	
	/** Footer displayed when there is more data to gather. **/
	private View mFooter;
	
	/** PopupController manages the modal argument popup window. **/
	private PopupController mPopupController;
	
	/** DrawerController manages the sliding drawer. **/
	private DrawerController mDrawerController;
	
	/** SplitViewController manages the split view. **/
	private SplitViewController mSplitViewController;
	
	/** Add swipe to refresh functionality. **/
	private SwipeRefreshLayout mRefreshView;
	
	/**
	 * Query parameters are passed to the web service exactly as held: empty strings, null
	 * calendars and a zero tax percent included.
	 */
	private String mCode = "";
	private String mCompany = "";
	private String mAddress = "";
	private String mPhone = "";
	private String mTaxId = "";
	private String mFedName = "";
	private Calendar mLiabilityExpirationFrom = null;
	private Calendar mLiabilityExpirationTo = null;
	private Calendar mWorkersCompExpFrom = null;
	private Calendar mWorkersCompExpTo = null;
	private double mMinTaxPercent = 0;
	private String mNotes = "";
	/**
	 * Default ordering is by company, ascending, which also makes VendorListAdapter draw
	 * company-letter headers.
	 */
	private Common.SortBy mSortBy = Common.SortBy.COMPANY;
	private Common.SortOrder mSortOrder = Common.SortOrder.ASCENDING;
	
	/**
	 * Shared with the adapter and never reassigned; buildList clears and refills it so the
	 * adapter's reference stays valid.
	 */
	private final ArrayList<VendorList.VendorListItem> mList = new ArrayList<VendorList.VendorListItem>();
	
	/**
	 * mCurrentDisplayCount is the number of results requested, with 0 meaning not yet set.
	 * mDisplayCountIncrement is the page size. Example: with no preference stored the page is 25,
	 * the first search asks for 25, and each footer tap adds 25 (50, 75, ...).
	 */
	private int mCurrentDisplayCount = 0;
	private int mDisplayCountIncrement = 0;
	
	/** Getters and setters for the query parameters. **/
	public void setCode(String code) { mCode = code; }
	public void setCompany(String company) { mCompany = company; }
	public void setAddress(String address) { mAddress = address; }
	public void setPhone(String phone) { mPhone = phone; }
	public void setTaxId(String taxId) { mTaxId = taxId; }
	public void setFedName(String fedName) { mFedName = fedName; }
	public void setLiabilityExpirationFrom(Calendar liabExpFrom) { mLiabilityExpirationFrom = liabExpFrom; }
	public void setLiabilityExpirationTo(Calendar liabExpTo) { mLiabilityExpirationTo = liabExpTo; }
	public void setWorkersCompExpFrom(Calendar workCompExpFrom) { mWorkersCompExpFrom = workCompExpFrom; }
	public void setWorkersCompExpTo(Calendar workCompExpTo) { mWorkersCompExpTo = workCompExpTo; }
	public void setMinTaxPercent(double minTaxPercent) { mMinTaxPercent = minTaxPercent; }
	public void setNotes(String notes) { mNotes = notes; }
	public void setSortBy(Common.SortBy sort) { mSortBy = sort; }
	public Common.SortBy getSortingMethod() { return mSortBy; }
	public void setSortOrder(Common.SortOrder order) { mSortOrder = order; }
	/**
	 * Sets the page size, not the current count.
	 */
	public void setDisplayCount(int count) { mDisplayCountIncrement = count; }

	/** Setters for the various display controllers. **/
	public void setPopupController(PopupController controller) { mPopupController = controller; }
	public void setDrawerController(DrawerController controller) { mDrawerController = controller; }
	public void setSplitViewController(SplitViewController controller) { mSplitViewController = controller; }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null)
		{
			// Restores how many results were shown, so the footer text and any rerun search keep
			// the same depth.
			mCurrentDisplayCount = savedInstanceState.getInt("display_count", mCurrentDisplayCount);
			if (savedInstanceState.getSerializable("vendor_list") != null)
			{
				// Retrieve the data from the bundle.
				mContainer = (VendorList) savedInstanceState.getSerializable("vendor_list");
				// The restored list is removed from the bundle once it has been read.
				savedInstanceState.remove("vendor_list");
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.vendor_list, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		Common.isUserActive(getActivity());

		getListView().setFastScrollEnabled(true);
		// Rows supply their own backgrounds, so the ListView draws no dividers.
		getListView().setDividerHeight(0);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getListView().setFastScrollAlwaysVisible(true);
		
		// Establish the default page length if none specified.
		if (mDisplayCountIncrement == 0)
			mDisplayCountIncrement = getActivity().getSharedPreferences(getString(R.string.pref_name),
					Context.MODE_PRIVATE).getInt(getString(R.string.results_per_page), 25);
		
		// Set the current display count to the page length.
		if (mCurrentDisplayCount == 0)
			mCurrentDisplayCount += mDisplayCountIncrement;
		
		// Display the list footer.
		configureListFooter();
		
		// Swipe to Refresh.
		mRefreshView = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_view);
		// A refresh reruns the search with the current display count; it does not return to the
		// first page.
		mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Re-execute the search.
				new VendorSearchTask().execute();
			}
		});
		
		// Create the initial list.
		if ((mContainer != null) && (mContainer.getVendorSearchListItems().size() > 0))
			// We got the data from a previous instance.
			buildList(mContainer);
		else
			// Get the data from the web service.
			new VendorSearchTask().execute();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// The casts below need the host to be a MainMenuActivity with a support action bar; any
		// other host throws.
		Common.isUserActive(getActivity());

		((MainMenuActivity) getActivity()).setPreviousActionBarTitle(getString(R.string.search_results));
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search_results));
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// With mAdapter cleared, the next buildList creates and attaches a new adapter for the
		// recreated ListView instead of notifying the old one.
		setListAdapter(null);
		mAdapter = null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("display_count", mCurrentDisplayCount);
		// Only a non-empty result is saved. This matches the check in onActivityCreated, which
		// otherwise reruns the search.
		if ((mContainer != null) && (mContainer.getVendorSearchListItems().size() > 0))
			outState.putSerializable("vendor_list", mContainer);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// The footer row's position equals the item count, so this bound drops footer clicks.
		// mContainer must already be set, which holds once any row exists.
		if ((position < 0) || (position >= mContainer.getVendorSearchListItems().size()))
			return;

		// Retrieve the vendor's ID for the selected item.
		int vendorId = mContainer.getVendorSearchListItems().get(position).getId();
		
		// Create a vendor fragment for display.
		VendorFragment detailFragment = new VendorFragment();
		detailFragment.setListIndex(position);
		detailFragment.setVendorId(vendorId);
		detailFragment.setIsFragmentShownInPopup(false);
		
		// The controllers are passed to the detail fragment only in split view, where it is shown
		// beside the list.
		if (Common.isXLargeScreen(getActivity()))
		{
			// The split view controller will be responsible for displaying the vendor fragment.
			detailFragment.setPopupController(mPopupController);
			detailFragment.setDrawerController(mDrawerController);
			detailFragment.setSplitViewController(mSplitViewController);
		}

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (Common.isXLargeScreen(getActivity()))
		{
			// Deactivate all rows.
			for (int i = 0; i < mContainer.getVendorSearchListItems().size(); i++)
				mContainer.getVendorSearchListItems().get(i).setSelected(false);
			
			// Activate the selected row only.
			mContainer.getVendorSearchListItems().get(position).setSelected(true);
			// Redraws the rows so the adapter picks up the new selected flags; exactly one row
			// ends up selected.
			mAdapter.notifyDataSetChanged();
			
			// Display and track the vendor fragment.
			ft.replace(R.id.right_pane, detailFragment, "vendor_fragment");
		}
		else
		{
			// Display and track the vendor fragment.
			ft.replace(R.id.left_pane, detailFragment, "vendor_fragment");
			// Only the single-pane path goes on the back stack, so Back returns to the list. In
			// split view the right pane is replaced without history.
			ft.addToBackStack("vendor_fragment");
		}
		ft.commit();
	}
	
	/** Pop up an error dialog from a failed web service. **/
	private void showErrorDialog(WebServiceUtil.WebServiceErrorCode error, String errorMessage)
	{
		try
		{
			// Ensure the dialog can be displayed.
			if (errorMessage == null)
				errorMessage = "";
			// A null or empty message falls back to the generic web service failure text, so the
			// dialog always has a body.
			if (errorMessage.length() == 0)
				errorMessage = getString(R.string.web_service_failed);
			
			SimpleDialog.createWarningDialog(getActivity(),
				WebServiceUtil.getErrorCodeString(getActivity(), error), errorMessage,
				getString(R.string.retry), getString(R.string.cancel),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Retry the search.
						VendorSearchTask retry = new VendorSearchTask();
						// A new task is created because an AsyncTask instance can execute only
						// once.
						retry.execute();
						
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
				});
		}
		catch (Exception e)
		{
			// Any exception while building the dialog is printed and otherwise dropped.
			e.printStackTrace();
		}
	}

	/** Constructs the list of Vendors for display. **/
	private void buildList(VendorList vendors)
	{
		if (vendors == null)
			return;

		// Add all items to the current list.
		mList.clear();
        // Copies the items into mList rather than pointing at the container's list, because the
        // adapter is bound to mList.
        for (VendorList.VendorListItem listItem : vendors.getVendorSearchListItems())
            mList.add(listItem);

		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		else
		{
			// Create a list of VendorListItems for display.
			VendorListAdapter adapter = new VendorListAdapter(this, R.layout.list_item_vendor, mList);
			setListAdapter(adapter);
			mAdapter = adapter;
		}
		
		// The footer is hidden once the total is at or below the requested count. Example: total
		// "40" with 25 requested shows "Displaying 25 of 40"; after one tap, 50 ≥ 40 hides it. A
		// non-numeric total throws here; in onPostExecute that leads to the error dialog.
		if (Integer.parseInt(vendors.getTotalResultsCount()) <= mCurrentDisplayCount)
			mFooter.setVisibility(View.GONE);
		else
		{
			mFooter.setVisibility(View.VISIBLE);
			
			// Localize the list footer.
			((TextView) mFooter.findViewById(R.id.lbl_list_footer_display_more_title)).setText(
					getString(R.string.load_more) + getString(R.string.vendor));
			((TextView) mFooter.findViewById(R.id.lbl_list_footer_display_more_subtitle)).setText(
					getString(R.string.displaying) + " " + mCurrentDisplayCount + " " + getString(R.string.of) + " " +
					vendors.getTotalResultsCount() + " " + getString(R.string.vendor));
		}
	}
	
	/** Sets the look and feel of the list footer and responding to a user click to load more. **/
	private void configureListFooter()
	{
		LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated with the ListView as layout parent but not attached; addFooterView below adds
		// it. A recreated view therefore gets its own footer.
		mFooter = vi.inflate(R.layout.list_footer_display_more, getListView(), false);
		mFooter.setOnClickListener(new View.OnClickListener()
		{
			// Shows the spinner and enlarges the request before starting the search, so the new
			// task asks for one more page.
			@Override
			public void onClick(View view)
			{
				// Show the loading spinner.
				mFooter.findViewById(R.id.progressbar_list_footer_display_more).setVisibility(View.VISIBLE);
				
				// Increase the display by a page.
				mCurrentDisplayCount += mDisplayCountIncrement;
				
				// Call web service.
				new VendorSearchTask().execute();
			}
		});
		
		getListView().addFooterView(mFooter);
	}
	
	/**
	 * Returning false leaves Back handling to the caller.
	 */
	@Override
	public boolean onBackPressed()
	{
		// The back key is not handled here.
		return false;
	}
	
	/**
	 * Each instance runs one search. A cancelable progress dialog is shown while the web service
	 * runs off the UI thread, and the result or failure is handled back on the UI thread.
	 */
	private class VendorSearchTask extends AsyncTask<Void, Void, VendorList>
	{
		private final VendorSearchWs mWebService = new VendorSearchWs();
		/**
		 * Built in the constructor from getActivity(), so a task must be created while the
		 * fragment is attached.
		 */
		private final ProgressDialog mProgressDialog;
		/**
		 * Set when the user cancels the progress dialog, so the resulting cancellation does not
		 * pop an error dialog.
		 */
		private boolean mHideWarning = false;
		
		public VendorSearchTask()
		{
			mProgressDialog = new ProgressDialog(getActivity());
		}

		protected void onPreExecute()
		{
			// Show the loading spinner.
			mFooter.findViewById(R.id.progressbar_list_footer_display_more).setVisibility(View.VISIBLE);

			mProgressDialog.setMessage(getString(R.string.loading));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
                {
					mHideWarning = true;
					// Cancelling makes AsyncTask call onCancelled instead of onPostExecute.
					VendorSearchTask.this.cancel(true);
				}
			});
			mProgressDialog.show();
		}
		
		protected VendorList doInBackground(Void... voids)
		{
			// Every query field, including the current display count, is copied into the web
			// service just before the call, so the search reflects the values at that moment.
			VendorList vendorSearchList = null;
			try
			{
				mWebService.setAddress(mAddress);
				mWebService.setCode(mCode);
				mWebService.setCompany(mCompany);
				mWebService.setDisplayCount(mCurrentDisplayCount);
				mWebService.setFedName(mFedName);
				mWebService.setLiabilityExpirationFrom(mLiabilityExpirationFrom);
				mWebService.setLiabilityExpirationTo(mLiabilityExpirationTo);
				mWebService.setMinTaxPercent(mMinTaxPercent);
				mWebService.setNotes(mNotes);
				mWebService.setPhone(mPhone);
				mWebService.setSortBy(mSortBy);
				mWebService.setSortOrder(mSortOrder);
				mWebService.setTaxId(mTaxId);
				mWebService.setWorkersCompExpirationFrom(mWorkersCompExpFrom);
				mWebService.setWorkersCompExpirationTo(mWorkersCompExpTo);
				vendorSearchList = mWebService.vendorSearch(getActivity());
			}
			catch (Exception e)
			{
				// The exception message is stored before self-cancelling, so onCancelled can show
				// it or spot the certificate case.
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}

			return vendorSearchList;
		}
		
		protected void onPostExecute(VendorList container)
		{
			try
			{
				// The progress dialog, refresh indicator and footer spinner are cleared on every
				// outcome before the result is checked.
				mProgressDialog.dismiss();
				mRefreshView.setRefreshing(false);
				
				// Remove the loading spinner.
				mFooter.findViewById(R.id.progressbar_list_footer_display_more).setVisibility(View.INVISIBLE);

				// Success depends on the web service's error code, not on container being
				// non-null.
				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK)
				{
					mContainer = container;
					buildList(mContainer);
				}
				else if (!mHideWarning)
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
			}
			catch (Exception e1)
			{
				// An exception while building the list also shows the error dialog, unless the
				// user cancelled.
				if (!mHideWarning)
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
			}
		}
		
		protected void onCancelled()
		{
			try
			{
				// Cancellation clears the same indicators as onPostExecute, since only one of the
				// two runs.
				mProgressDialog.dismiss();
				mRefreshView.setRefreshing(false);
				
				// Remove the loading spinner.
				mFooter.findViewById(R.id.progressbar_list_footer_display_more).setVisibility(View.INVISIBLE);
				
				String errorMessage = mWebService.getErrorMessage();
				// A certificate pin failure asks the user to accept the certificate and starts a
				// fresh search if they do. This check runs even when mHideWarning is set; other
				// errors honor it.
				if (errorMessage.equals("Certificate PIN Error"))
				{
					Common.getInvalidCertificateAlertDialog(getActivity(),
						new Common.OnInvalidCertificateAcceptance()
						{
							@Override
							public void accepted()
							{
				    			// Invalid certificate was accepted by user. Try again.
								new VendorSearchTask().execute();
							}
						}).show();
				}
				else if (!mHideWarning)
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
			}
			catch (Exception e)
			{
				// Exceptions while handling cancellation are printed and otherwise dropped.
				e.printStackTrace();
			}
		}
	}
}
