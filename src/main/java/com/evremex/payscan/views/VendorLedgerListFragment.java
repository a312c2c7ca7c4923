/*
 * Shows one vendor's ledger invoices as a paged list with two modes, all and unpaid, each keeping
 * its own cached list, requested count and server total. The mode buttons call viewAll or
 * viewUnpaid, which either rebind the cached list or start the matching AsyncTask. That task
 * queries VendorLedgerWs off the UI thread, then refills the list in place, refreshes or creates
 * the shared adapter and updates the "load more" footer. The footer and swipe-to-refresh start new
 * fetches, and tapping a row opens an invoice pager over the current list. The setters must run
 * before the view is created, because onCreateView and the tasks read the values they set.
 */
package com.evremex.payscan.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.VendorInvoice;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Common.OnInvalidCertificateAcceptance;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.webservices.VendorLedgerWs;
import com.evremex.payscan.webservices.WebServiceUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * View - Fragment for the list of vendor ledger.
 *
 */
public class VendorLedgerListFragment extends ListFragment implements BackKeyListener {
	/**
	 * Shown in the header title and passed on to the invoice pager; stays empty unless
	 * setVendorCode is called.
	 */
	private String mVendorCode = "";
	/**
	 * Sent with every ledger request; 0 unless setVendorId is called.
	 */
	private int mVendorId;
	
	/**
     * Indicates that the fragment is displaying all invoices.
     */
	public static final int DISPLAY_ALL = 0;
	
	/**
     * Indicates that the fragment is displaying only unpaid invoices.
     */
    public static final int DISPLAY_UNPAID = 1;
	
	/**
     * The key for the bundle that holds the current display method.
     */
	public final static String BUNDLE_KEY_DISPLAY_METHOD = "display_method";
	
	/**
	 * Starts on unpaid, matching the button preselected in onCreateView, and is saved in
	 * onSaveInstanceState so a recreated fragment reopens the same mode.
	 */
	private int mDisplayMethod = DISPLAY_UNPAID;
	
	/**
	 * Number of invoices to request per mode. Each starts at one page from preferences and grows
	 * by a page per footer tap, e.g. 25 then 50. Separate counts let each mode keep its own depth
	 * when the user switches.
	 */
	private int mDisplayCountAll = 25;
	private int mDisplayCountUnpaid = 25;
	/**
	 * Totals reported by the server. Each is compared with its display count to decide whether the
	 * footer offers more.
	 */
	private int mTotalItemCountAll = 0;
	private int mTotalItemCountUnpaid = 0;
	/**
	 * Created once and reused, so a repeat of onActivityCreated does not inflate a second footer.
	 */
	private View mFooter;
	
	/**
	 * One adapter serves both modes. It is set to null before a fetch into an empty list so that
	 * the task builds a new adapter over that list instead of notifying the old one.
	 */
	private VendorLedgerListAdapter mAdapter;
	/**
	 * Cached per mode and refilled in place by the tasks, so an adapter already bound to the list
	 * sees new items after notifyDataSetChanged.
	 */
	private ArrayList<VendorInvoice> mListAll;
	private ArrayList<VendorInvoice> mListUnpaid;
	
	private SwipeRefreshLayout mRefreshView;
	
	/**
	 * When null, the fragment runs inline: no popup is resized, shown or hidden, and the popup
	 * menu is not inflated.
	 */
	private PopupController mPopupController;
	/**
	 * Back stack name popped inclusively when the popup is closed; if it equals FRAGMENT_NAME,
	 * onDestroy also hides the popup.
	 */
	private String mPopupRootFragmentName = "";
	
	/**
     * The name of the fragment.
     */
	public final static String FRAGMENT_NAME = "vendor_ledger_list";
	
	/**
     * A mutator method to set the vendor id.
     * @param vendorId The vendor id.
     */
	public void setVendorId(int vendorId) {
		mVendorId = vendorId;
	}
	
	/**
     * A mutator method to set the vendor code.
     * @param vendorCode The vendor code.
     */
	public void setVendorCode(String vendorCode) {
		mVendorCode = vendorCode;
	}
	
	/**
     * A mutator method to set the reference to PopupController.
     * @param popupController The reference to PopupController.
     */
	public void setPopupController(PopupController popupController) {
		mPopupController = popupController;
	}
	
	/**
     * A mutator method to set the root fragment name of the pop up view.
     * @param popupRootFragmentName The root fragment name of the pop up view.
     */
	public void setPopupRootFragmentName(String popupRootFragmentName) {
		mPopupRootFragmentName = popupRootFragmentName;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		// Both modes start from the same per-page preference, or 25 when it is unset.
		SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
		
		mDisplayCountAll = sharedPref.getInt(getString(R.string.results_per_page), 25);
		mDisplayCountUnpaid = sharedPref.getInt(getString(R.string.results_per_page), 25);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The popup size is given in dp and converted to pixels; this runs only when hosted in a
		// popup.
		if(mPopupController != null) {
			mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(), 500), Formatter.fromDipToPixel(getActivity(), 600));
		}
		
		View view = inflater.inflate(R.layout.vendor_ledger_list, container, false);
		
		TextView title = (TextView)view.findViewById(R.id.header_vendor_ledger_list);
		title.setText(getString(R.string.vendor_ledger) + ": " +mVendorCode);

		final TextView viewAllButton = (TextView)view.findViewById(R.id.btn_vendor_ledger_list_view_all);
		final TextView viewUnpaidButton = (TextView)view.findViewById(R.id.btn_vendor_ledger_list_view_unpaid);
		
		// Button labels are lowercased at runtime using the default locale.
		viewAllButton.setText(viewAllButton.getText().toString().toLowerCase(Locale.getDefault()));
		viewAllButton.setSelected(false);
		// Each listener selects its own button and deselects the other, then switches mode;
		// viewAll and viewUnpaid repeat the selection through getView so a restored mode is also
		// highlighted.
		viewAllButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewUnpaidButton.setSelected(false);
				viewAllButton.setSelected(true);
				
				viewAll();
			}
		});
		
		viewUnpaidButton.setText(viewUnpaidButton.getText().toString().toLowerCase(Locale.getDefault()));
		viewUnpaidButton.setSelected(true);
		viewUnpaidButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewUnpaidButton.setSelected(true);
				viewAllButton.setSelected(false);
				
				viewUnpaid();
			}
		});
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The same check runs again in onResume.
		Common.isUserActive(getActivity());
		
		getListView().setDivider(null);
		
		if(mFooter == null) {
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mFooter = inflater.inflate(R.layout.list_footer_display_more, getListView(), false);
		}
		
		TextView footerTitle = (TextView)mFooter.findViewById(R.id.lbl_list_footer_display_more_title);
		footerTitle.setText(getString(R.string.load_more) + " " + getString(R.string.invoices));
		footerTitle.setTextColor(Color.BLACK);
		
		// The page size is read again on each tap, so a changed preference applies at once. With
		// count 25 and page 25, the next request asks for 50. The fetch replaces the whole list
		// rather than appending.
		mFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
				int resultsPerPage = sharedPref.getInt(getString(R.string.results_per_page), 25);
				
				if(mDisplayMethod == VendorLedgerListFragment.DISPLAY_ALL) {
					mDisplayCountAll += resultsPerPage;
					new VendorLedgerAllTask().execute();
				} else if(mDisplayMethod == VendorLedgerListFragment.DISPLAY_UNPAID) {
					mDisplayCountUnpaid += resultsPerPage;
					new VendorLedgerUnpaidTask().execute();
				}
			}
		});
		
		getListView().addFooterView(mFooter);
		
		mRefreshView = (SwipeRefreshLayout)getView().findViewById(R.id.refresh_view);
		// A refresh refetches at the current count rather than resetting to one page.
		mRefreshView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				if(mDisplayMethod == VendorLedgerListFragment.DISPLAY_ALL) {
					new VendorLedgerAllTask().execute();
				} else if(mDisplayMethod == VendorLedgerListFragment.DISPLAY_UNPAID) {
					new VendorLedgerUnpaidTask().execute();
				}
			}
		});
		
		// A saved mode overrides the default; the key is removed from the bundle after it is read.
		if(savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_DISPLAY_METHOD)) {
			mDisplayMethod = savedInstanceState.getInt(BUNDLE_KEY_DISPLAY_METHOD);
			savedInstanceState.remove(BUNDLE_KEY_DISPLAY_METHOD);
		}
		
		// Either rebinds the cached list for the mode or, when nothing is cached, fetches it.
		if(mDisplayMethod == VendorLedgerListFragment.DISPLAY_UNPAID) {
			viewUnpaid();
		} else {
			viewAll();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Common.isUserActive(getActivity());
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The popup menu is inflated only when hosted in a popup on an extra-large screen.
        if(mPopupController != null && Common.isXLargeScreen(getActivity())) {
            inflater.inflate(R.menu.popup, menu);
        }
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		boolean isXLargeScreen = Common.isXLargeScreen(getActivity());
		
		// On extra-large screens the close item is shown and sign-out hidden, and the reverse
		// applies on smaller screens; any other menu item is hidden.
		for(int i=0; i<menu.size(); i++) {
			switch(menu.getItem(i).getItemId()) {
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
		switch(item.getItemId()) {
			case R.id.action_popup_close:
				// Pops everything back to and including the popup root, then hides the popup
				// itself.
				getFragmentManager().popBackStack(mPopupRootFragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				if (mPopupController != null) {
					mPopupController.hidePopup();
				}
				
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(BUNDLE_KEY_DISPLAY_METHOD, mDisplayMethod);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Hides the popup only when this fragment was registered as the popup's root.
		if(mPopupRootFragmentName.equalsIgnoreCase(FRAGMENT_NAME) && mPopupController != null) {
			mPopupController.hidePopup();
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ArrayList<VendorInvoice> list;
		
		if(mDisplayMethod == VendorLedgerListFragment.DISPLAY_ALL) {
			list = mListAll;
		} else {
			list = mListUnpaid;
		}
		
		// The list is chosen by the current mode. Any position at or past its size, such as the
		// footer row, opens nothing.
		if(position >= 0 && position < list.size()) {
			if(mPopupController != null) {
				mPopupController.showPopup();
			}
			
			// The pager receives the whole current list and starts at the tapped position, so
			// swiping moves through neighbouring invoices.
			VendorInvoiceRoot invoiceRoot = new VendorInvoiceRoot();
			invoiceRoot.setInvoiceList(list);
			invoiceRoot.setInitialPage(position);
            invoiceRoot.setVendorCode(mVendorCode);
            invoiceRoot.setPopupRootFragmentName(mPopupRootFragmentName);
            invoiceRoot.setPopupController(mPopupController);
			
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
			// On extra-large screens the pager replaces the popup container, otherwise the left
			// pane; the back stack entry lets Back return to this list.
			transaction.replace(Common.isXLargeScreen(getActivity()) ? R.id.popup_main_menu_root : R.id.left_pane, invoiceRoot, "vendor_invoice_root");
			transaction.addToBackStack("vendor_invoice_root");
			transaction.commit();
		}
	}
	
	private void viewAll() {
		mDisplayMethod = DISPLAY_ALL;
		
		getView().findViewById(R.id.btn_vendor_ledger_list_view_all).setSelected(true);
		getView().findViewById(R.id.btn_vendor_ledger_list_view_unpaid).setSelected(false);
		
		// An absent or empty cache triggers a fetch, so a vendor with no invoices is requested
		// again each time this mode is chosen. Otherwise the cached list is rebound with no
		// network call.
		if(mListAll == null || mListAll.size() == 0) {
			mAdapter = null;
			new VendorLedgerAllTask().execute();
		} else {
			mAdapter = new VendorLedgerListAdapter(getActivity(), R.layout.list_item_vendor_ledger, mListAll);
			setListAdapter(mAdapter);
			
			// With total 60 and count 25 the footer reads "Displaying 25 of 60 invoices"; with
			// total 20 it is hidden.
			if(mTotalItemCountAll <= mDisplayCountAll) {
				mFooter.setVisibility(View.GONE);
			} else {
				TextView footerSubtitle = (TextView)mFooter.findViewById(R.id.lbl_list_footer_display_more_subtitle);
				footerSubtitle.setText(getString(R.string.displaying) + " " + mDisplayCountAll + " " + getString(R.string.of) + " " + mTotalItemCountAll + " " + getString(R.string.invoices));
				
				mFooter.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void viewUnpaid() {
		mDisplayMethod = DISPLAY_UNPAID;
		
		getView().findViewById(R.id.btn_vendor_ledger_list_view_all).setSelected(false);
		getView().findViewById(R.id.btn_vendor_ledger_list_view_unpaid).setSelected(true);
		
		// Same rule as viewAll, applied to the unpaid cache and counters.
		if(mListUnpaid == null || mListUnpaid.size() == 0) {
			mAdapter = null;
			new VendorLedgerUnpaidTask().execute();
		} else {
			mAdapter = new VendorLedgerListAdapter(getActivity(), R.layout.list_item_vendor_ledger, mListUnpaid);
			setListAdapter(mAdapter);
			
			if(mTotalItemCountUnpaid <= mDisplayCountUnpaid) {
				mFooter.setVisibility(View.GONE);
			} else {
				TextView footerSubtitle = (TextView)mFooter.findViewById(R.id.lbl_list_footer_display_more_subtitle);
				footerSubtitle.setText(getString(R.string.displaying) + " " + mDisplayCountUnpaid + " " + getString(R.string.of) + " " + mTotalItemCountUnpaid + " " + getString(R.string.invoices));
				
				mFooter.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void showErrorDialog(WebServiceUtil.WebServiceErrorCode code, String errorMessage) {
		try {
			// A null or empty server message falls back to a generic failure text.
			if(errorMessage == null || errorMessage.length() == 0) {
				errorMessage = getString(R.string.web_service_failed);
			}
			
			SimpleDialog.createWarningDialog(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), code),
					errorMessage,
					getString(R.string.retry),
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry reads the mode at the moment of the tap, so it refetches
							// whichever list is showing then.
							if(mDisplayMethod == DISPLAY_ALL) {
								new VendorLedgerAllTask().execute();
							} else {
								new VendorLedgerUnpaidTask().execute();
							}

							dialog.dismiss();
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		} catch (Exception e) {
			// Failures while building the dialog are only printed. For example, getString throws
			// when the fragment is no longer attached.
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the "All" ledger at mDisplayCountAll. An AsyncTask runs once, so every fetch, retry
	 * or refresh constructs a new instance. The constructor needs the activity for the
	 * ProgressDialog.
	 */
	private class VendorLedgerAllTask extends AsyncTask<Void, Void, Void> {
		private final VendorLedgerWs mWebService;
		private final ProgressDialog mProgressDialog;
		/**
		 * Set when the user cancels the progress dialog, so that the cancellation raises no error
		 * dialog.
		 */
		private boolean mHideWarning;
		
		public VendorLedgerAllTask() {
			mWebService = new VendorLedgerWs();
			mProgressDialog = new ProgressDialog(getActivity());
			mHideWarning = false;
		}
		
		@Override
		protected void onPreExecute() {
			// The footer spinner and a cancelable progress dialog show while the request runs.
			mFooter.findViewById(R.id.progressbar_list_footer_display_more).setVisibility(View.VISIBLE);
			
			mProgressDialog.setMessage(getString(R.string.loading));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mHideWarning = true;
					cancel(true);
				}
			});
			mProgressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The count is read when the task runs, so a footer tap's increment is included.
				mWebService.setDisplayCount(mDisplayCountAll);
				mWebService.setDisplayType("All");
				mWebService.setVendorId(mVendorId);
				
				mWebService.vendorLedger(getActivity());
			} catch (Exception e) {
				// Any exception cancels the task, so onCancelled runs instead of onPostExecute.
				cancel(true);
			}
				
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				mProgressDialog.dismiss();
				mFooter.findViewById(R.id.progressbar_list_footer_display_more).setVisibility(View.INVISIBLE);
				mRefreshView.setRefreshing(false);

				// On success the list is cleared and refilled in place, the total is updated, and
				// the adapter is either notified or created and bound.
				if(mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					if(mListAll != null) {
						mListAll.clear();
					} else {
						mListAll = new ArrayList<VendorInvoice>();
					}
					
					for(VendorInvoice vendorInvoice : mWebService.getVendorInvoices()) {
						mListAll.add(vendorInvoice);
					}
					
					mTotalItemCountAll = mWebService.getTotalResultsCount();
					
					if(mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					} else {
						mAdapter = new VendorLedgerListAdapter(getActivity(), R.layout.list_item_vendor_ledger, mListAll);
						setListAdapter(mAdapter);
					}
					
					// The footer hides once the requested count covers the total, e.g. count 50
					// with total 42.
					if(mTotalItemCountAll <= mDisplayCountAll) {
						mFooter.setVisibility(View.GONE);
					} else {
						mFooter.setVisibility(View.VISIBLE);
						
						TextView footerSubtitle = (TextView)mFooter.findViewById(R.id.lbl_list_footer_display_more_subtitle);
						footerSubtitle.setText(getString(R.string.displaying) + " " + mDisplayCountAll + " " + getString(R.string.of) + " " + mTotalItemCountAll + " " + getString(R.string.invoices));
					}
				} else if(!mHideWarning) {
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
				}
			} catch (Exception e) {
				// An exception while updating the UI shows the error dialog unless the user
				// cancelled.
				if(!mHideWarning) {
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			try {
				mProgressDialog.dismiss();
				mFooter.findViewById(R.id.progressbar_list_footer_display_more).setVisibility(View.INVISIBLE);
				mRefreshView.setRefreshing(false);
				
				// A certificate pin failure offers the certificate dialog, and accepting it starts
				// a fresh task. Any other failure shows the error dialog unless the user
				// cancelled.
				if(mWebService.getErrorMessage().equals("Certificate PIN Error")) {
					Common.getInvalidCertificateAlertDialog(getActivity(), new OnInvalidCertificateAcceptance() {
						@Override
						public void accepted() {
							new VendorLedgerAllTask().execute();
						}
					}).show();
				} else if(!mHideWarning) {
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Mirror of VendorLedgerAllTask for the "Unpaid" display type. It reads and writes only the
	 * unpaid count, list and total, and reruns itself on retry or certificate acceptance.
	 */
	private class VendorLedgerUnpaidTask extends AsyncTask<Void, Void, Void> {
		private final VendorLedgerWs mWebService;
		private final ProgressDialog mProgressDialog;
		private boolean mHideWarning;
		
		public VendorLedgerUnpaidTask() {
			mWebService = new VendorLedgerWs();
			mProgressDialog = new ProgressDialog(getActivity());
			mHideWarning = false;
		}
		
		@Override
		protected void onPreExecute() {
			mFooter.findViewById(R.id.progressbar_list_footer_display_more).setVisibility(View.VISIBLE);
			
			mProgressDialog.setMessage(getString(R.string.loading));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mHideWarning = true;
					cancel(true);
				}
			});
			mProgressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The unpaid count is read at run time, after any footer increment.
				mWebService.setDisplayCount(mDisplayCountUnpaid);
				mWebService.setDisplayType("Unpaid");
				mWebService.setVendorId(mVendorId);
				
				mWebService.vendorLedger(getActivity());
			} catch (Exception e) {
				// An exception routes to onCancelled instead of onPostExecute.
				cancel(true);
			}
				
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				mProgressDialog.dismiss();
				mFooter.findViewById(R.id.progressbar_list_footer_display_more).setVisibility(View.INVISIBLE);
				mRefreshView.setRefreshing(false);

				// On success the unpaid list is refilled in place, and the adapter is notified or
				// created over it.
				if(mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					if(mListUnpaid != null) {
						mListUnpaid.clear();
					} else {
						mListUnpaid = new ArrayList<VendorInvoice>();
					}
					
					for(VendorInvoice vendorInvoice : mWebService.getVendorInvoices()) {
						mListUnpaid.add(vendorInvoice);
					}
					
					mTotalItemCountUnpaid = mWebService.getTotalResultsCount();
					
					if(mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					} else {
						mAdapter = new VendorLedgerListAdapter(getActivity(), R.layout.list_item_vendor_ledger, mListUnpaid);
						setListAdapter(mAdapter);
					}
					
					// The footer is shown with "Displaying N of M invoices" while the unpaid total
					// exceeds the requested count.
					if(mTotalItemCountUnpaid <= mDisplayCountUnpaid) {
						mFooter.setVisibility(View.GONE);
					} else {
						mFooter.setVisibility(View.VISIBLE);
						
						TextView footerSubtitle = (TextView)mFooter.findViewById(R.id.lbl_list_footer_display_more_subtitle);
						footerSubtitle.setText(getString(R.string.displaying) + " " + mDisplayCountUnpaid + " " + getString(R.string.of) + " " + mTotalItemCountUnpaid + " " + getString(R.string.invoices));
					}
				} else if(!mHideWarning) {
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
				}
			} catch (Exception e) {
				// Errors raised while updating the UI are reported unless the user cancelled the
				// progress dialog.
				if(!mHideWarning) {
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			try {
				mProgressDialog.dismiss();
				mFooter.findViewById(R.id.progressbar_list_footer_display_more).setVisibility(View.INVISIBLE);
				mRefreshView.setRefreshing(false);
				
				// A certificate pin error offers acceptance and reruns the unpaid fetch; other
				// errors show the retry dialog unless the user cancelled.
				if(mWebService.getErrorMessage().equals("Certificate PIN Error")) {
					Common.getInvalidCertificateAlertDialog(getActivity(), new OnInvalidCertificateAcceptance() {
						@Override
						public void accepted() {
							new VendorLedgerUnpaidTask().execute();
						}
					}).show();
				} else if(!mHideWarning) {
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
