/*
 * Shows the receivable lines of one purchase order, lets the user mark which lines to receive, and
 * sends each marked line to the server. PoGetReceiveTask loads the lines into mList, which also
 * backs the adapter, and the fragment's clicks set each item's state, date and quantity. The
 * receive button cuts mList down to the marked lines and starts one PoSetReceiveTask per line.
 * These tasks move mFragmentState from DEFAULT through UPDATE_IN_PROGRESS to UPDATE_COMPLETED, and
 * that state decides what clicks, the back key and the menu do. setPoId and setPopupController
 * must be called before the fragment is created, because onCreate and the first fetch read them.
 */
package com.evremex.payscan.views;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.PoReceive;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.util.SplitViewController;
import com.evremex.payscan.webservices.PoReceiveGetWs;
import com.evremex.payscan.webservices.PoReceiveSetWs;
import com.evremex.payscan.webservices.WebServiceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class PoReceiveListFragment extends ListFragment implements BackKeyListener {

	// Constants
	public static final String FRAGMENT_NAME = "po_receive_list_fragment";

	// Objects
	private PoReceiveAdapter mAdapter;
	/**
	 * Replaced by the fetched list on the first load, after which the adapter and this field share
	 * one list, so changes made through either are seen by both.
	 */
	private ArrayList<PoReceive> mList = new ArrayList<PoReceive>();
	/**
	 * Stays DEFAULT while the user selects lines, becomes UPDATE_IN_PROGRESS when a set task
	 * starts, and becomes UPDATE_COMPLETED once no line is still in progress.
	 */
	private Common.FragmentState mFragmentState = Common.FragmentState.DEFAULT;
	private PopupController mPopupController;
	private SplitViewController mSplitViewController;
	private SwipeRefreshLayout mRefreshView;

	// Variables
	private int mPoId;

	// Setters and Getters
	public void setPoId(int poId) {
		mPoId = poId;
	}

	public int getPoId() {
		return mPoId;
	}

	public void setPopupController(PopupController controller) {
		mPopupController = controller;
	}

	public void setSplitViewController(SplitViewController controller) {
		mSplitViewController = controller;
	}

	public Common.FragmentState getFragmentState() {
		return mFragmentState;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The popup menu is only offered when a popup controller was supplied before creation; a
		// controller set later has no effect on this.
		setHasOptionsMenu(mPopupController != null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mPopupController != null) {
			// Resizes the host popup to 600 by 650 dip, converted to pixels for this device.
			mPopupController.resizePopup(Formatter.fromDipToPixel(
					getActivity(), 600),Formatter.fromDipToPixel(getActivity(),650));
		}
		return inflater.inflate(R.layout.po_receive_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Common.isUserActive(getActivity());

		getListView().setDividerHeight(0);

		TextView title = (TextView) getView().findViewById(
				R.id.lbl_po_receive_list_title);
		if (title != null) {
			title.setText(getString(R.string.receive) + " "
					+ getString(R.string.po) + " " + mPoId + " "
					+ getString(R.string.details));
		}

		// Receiving first drops every unmarked line and then starts a task per remaining line.
		// With 5 lines of which 2 are marked, the list shrinks to 2 and tasks run for indices 0
		// and 1. The indices are taken after the list is cut.
		getView().findViewById(R.id.btn_po_receive_list_receive)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Hides the selection buttons so the selection can no longer change while
						// the updates run.
						getView().findViewById(R.id.section_po_receive_list_buttons).setVisibility(View.GONE);
						ArrayList<PoReceive> rList = new ArrayList<PoReceive>();
						for (int i = 0; i < mList.size(); i++) {
							if(mList.get(i).isToBeReceived()){
								rList.add(mList.get(i));
							}
						}
						mList.clear();
						mList.addAll(rList);
						mAdapter.notifyDataSetChanged();
						for (int i = 0; i < mList.size(); i++) {
							if(mList.get(i).isToBeReceived()){
								// execute runs onPreExecute at once on this thread, so every line
								// is marked in progress before any task can finish, and
								// checkAllUpdated cannot report completion too early.
								new PoSetReceiveTask(i).execute();
							}
						}
						
					}
				});

		getView().findViewById(R.id.btn_po_receive_list_select_all)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// On an empty list this stays true, so the deselect branch runs over
						// nothing and the label reads select all.
						boolean allSelected = true;
						for (PoReceive item : mList) {
							if (item.getListItemState() != Common.ListItemState.SELECTED) {
								allSelected = false;
								break;
							}
						}

						TextView text = (TextView) getView().findViewById(
								R.id.lbl_po_receive_list_select_all);
						if (allSelected) {
							for (PoReceive item : mList) {
								item.setListItemState(Common.ListItemState.DEFAULT);
								item.setDateReceived(null);
								item.setQuantityRecieved(0);
								item.setToBeReceived(false);
							}
							text.setText(getString(R.string.select_all));
						} else {
							// Only lines not yet selected are reset to today's date and the
							// ordered quantity. Lines already selected keep any edited values.
							// With 3 lines of which 2 are selected, only the third changes, and
							// the label turns to unselect all.
							for (PoReceive item : mList) {
								if (item.getListItemState() != Common.ListItemState.SELECTED) {
									item.setListItemState(Common.ListItemState.SELECTED);
									item.setDateReceived(Calendar
											.getInstance(Locale.getDefault()));
									item.setQuantityRecieved(item
											.getQuantityOrdered());
									item.setToBeReceived(true);
								}
							}
							text.setText(getString(R.string.unselect_all));
						}
						mAdapter.notifyDataSetChanged();
					}
				});

		getView().findViewById(R.id.btn_po_receive_list_done)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Done only leaves the screen once every update has finished; the button
						// is made visible by checkAllUpdated.
						if (mFragmentState == Common.FragmentState.UPDATE_COMPLETED)
							getFragmentManager().popBackStack();
					}
				});

		// Swipe Refresh View
		mRefreshView = (SwipeRefreshLayout) getView().findViewById(
				R.id.refresh_view);
		mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh the view
				new PoGetReceiveTask().execute();
			}
		});

		// When the view is rebuilt and the adapter already holds lines, those lines are shown
		// again without a new fetch.
		if(mAdapter != null && mAdapter.getList().size() > 0) {
			mAdapter.notifyDataSetChanged();
		}
		else {
			new PoGetReceiveTask().execute();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		Common.isUserActive(getActivity());
	}
	
	/**
	 * Always returns true, so the back key is consumed in every state; while an update is in
	 * progress it does nothing at all.
	 */
	@Override
	public boolean onBackPressed() {
		switch (mFragmentState) {
		case DEFAULT:
			// Discard changes
			SimpleDialog.createWarningDialog(getActivity(), "",
					getString(R.string.dialog_discard_changes),
					getString(R.string.ok), getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getFragmentManager().popBackStack();
						}
					}, null);
			break;
		case UPDATE_COMPLETED:
			// Pops this fragment's entry and everything above it, then makes the purchase order
			// screen refresh. On large screens the tablet fragment refreshes at once; on phones a
			// flag asks the phone fragment to refresh later.
			getFragmentManager().popBackStack(
					PoReceiveListFragment.FRAGMENT_NAME,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			// Refresh the PO details
			if (Common.isXLargeScreen(getActivity())) {
				PoFragmentTablet fragment = (PoFragmentTablet) getFragmentManager()
						.findFragmentByTag("po_tablet_fragment");
				if (fragment != null)
					fragment.refreshView();
			} else {
				PoFragmentPhone fragment = (PoFragmentPhone) getFragmentManager()
						.findFragmentByTag("po_phone_fragment");
				if (fragment != null)
					fragment.setShouldRefreshView(true);
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (mPopupController != null)
			inflater.inflate(R.menu.popup, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (mPopupController != null) {
			for (int i = 0; i < menu.size(); i++) {
				// Only the popup close item is shown, and it is hidden while an update is in
				// progress so the popup cannot be closed during a send.
				menu.getItem(i)
						.setVisible(
								menu.getItem(i).getItemId() == R.id.action_popup_close
										&& mFragmentState != Common.FragmentState.UPDATE_IN_PROGRESS);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// While updating, the home action is swallowed so the user cannot navigate away.
			if (mFragmentState == Common.FragmentState.UPDATE_IN_PROGRESS)
				return true;
			break;
		case R.id.action_popup_close:
			getFragmentManager().popBackStack(
					PoReceiveListFragment.FRAGMENT_NAME,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			if (mPopupController != null)
				mPopupController.hidePopup();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mPopupController != null)
			mPopupController.hidePopup();
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		PoReceive item = mList.get(position);
		// In DEFAULT a tap toggles a line between selected, with today's date and the full ordered
		// quantity, and unselected, with no date and zero quantity. In UPDATE_COMPLETED, tapping a
		// failed line shows its server error if there is one. Other states change nothing.
		if (mFragmentState == Common.FragmentState.DEFAULT) {
			if (item.getListItemState() == Common.ListItemState.DEFAULT) {
				item.setDateReceived(Calendar.getInstance(Locale.getDefault()));
				item.setQuantityRecieved(item.getQuantityOrdered());
				item.setToBeReceived(true);
				item.setListItemState(Common.ListItemState.SELECTED);
			} else if (item.getListItemState() == Common.ListItemState.SELECTED) {
				item.setDateReceived(null);
				item.setQuantityRecieved(0);
				item.setToBeReceived(false);
				item.setListItemState(Common.ListItemState.DEFAULT);
			}
		} else if (mFragmentState == Common.FragmentState.UPDATE_COMPLETED) {
			if (item.getListItemState() == Common.ListItemState.UPDATE_FAIL) {
				if (item.getErrorMessage().length() > 0) {
					SimpleDialog.createInformationDialog(getActivity(), "",
							item.getErrorMessage());
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows warning dialog.
	 * 
	 * @param errorCode
	 *            error code (used if no custom message).
	 * @param errorMessage
	 *            custom error message to display.
	 */
	private void showErrorDialog(final WebServiceUtil.WebServiceErrorCode errorCode,
			String errorMessage) {
		// The default retry fetches the whole list again.
		showErrorDialog(errorCode, errorMessage, new Runnable() {
			@Override
			public void run() {
				new PoGetReceiveTask().execute();
			}
		});
	}

	/**
	 * Shows warning dialog whose Retry runs the given action.
	 */
	private void showErrorDialog(final WebServiceUtil.WebServiceErrorCode errorCode,
			String errorMessage, final Runnable retry) {
		try {
			String message = errorMessage;
			// A null or empty message falls back to the generic web service failure text; the
			// dialog title comes from the error code.
			if (message == null || message.length() == 0)
				message = getString(R.string.web_service_failed);
			SimpleDialog.createWarningDialog(getActivity(),
					WebServiceUtil.getErrorCodeString(getActivity(), errorCode),
					message, getString(R.string.retry),
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry runs the given action, which can restart either a fetch or a
							// single line's update.
							retry.run();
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

	public void saveEditing(int position, PoReceive copy) {
		// Replaces the line at position with the edited copy; positions at or past the end of the
		// list are ignored.
		if (position < mList.size()) {
			mList.remove(position);
			mList.add(position, copy);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * AsyncTask for fetching a list of PO Receivables from the server.
	 */
	private class PoGetReceiveTask extends
			AsyncTask<Void, Void, ArrayList<PoReceive>> {

		// Objects
		private PoReceiveGetWs mWebService;
		private final ProgressDialog mProgressDialog;

		// Variables
		private boolean mHideWarning;

		/**
		 * Builds its progress dialog from the current activity, so the task must be created while
		 * the fragment is attached.
		 */
		@SuppressWarnings("deprecation")
		public PoGetReceiveTask() {
			// Initialize variables
			this.mHideWarning = false;
			this.mWebService = new PoReceiveGetWs();
			this.mProgressDialog = new ProgressDialog(getActivity());
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog.setMessage(getString(R.string.loading));
			mProgressDialog.setCancelable(true);
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog marks the failure as user caused, so
							// onCancelled shows no warning dialog.
							mHideWarning = true;
							cancel(true);
						}
					});
			mProgressDialog.show();
		}

		@Override
		protected ArrayList<PoReceive> doInBackground(Void... params) {
			try {
				mWebService.setPoId(mPoId);
				return mWebService
						.purchaseOrderGetReceive(PoReceiveListFragment.this
								.getActivity());
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				// Cancelling makes the framework call onCancelled instead of onPostExecute, and
				// the error message stored above decides what that method shows.
				this.cancel(false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<PoReceive> result) {
			try {
				// Dismiss progress dialog
				mProgressDialog.dismiss();

				// Stop refreshing
				mRefreshView.setRefreshing(false);

				// Place results in adapter if no error
				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					// On the first load mList becomes the result and backs the adapter; later loads
					// refill the adapter, and so mList, with the new items. A null result with an
					// OK code throws in the loop and ends in the catch, which shows the error dialog.
					if (mAdapter != null) {
						mAdapter.clear();
						// Refilling through the adapter also refills mList, because both share the
						// list from the first load.
						for (PoReceive receive : result) {
							mAdapter.add(receive);
						}
					} else {
						// The first successful load makes the result the fragment's list and
						// builds the adapter around it, so both share one list from then on.
						PoReceiveListFragment.this.mList = result;
						mAdapter = new PoReceiveAdapter(getActivity(),
								R.layout.list_item_po_receive, result);
						mAdapter.setListFragment(PoReceiveListFragment.this);
						PoReceiveListFragment.this.setListAdapter(mAdapter);
					}
				}
				// Show warning dialog if there was error
				else {
					if (!mHideWarning) {
						showErrorDialog(mWebService.getErrorCode(),
								mWebService.getErrorMessage());
					}
				}
			} catch (Exception e) {
				if (!mHideWarning) {
					showErrorDialog(mWebService.getErrorCode(),
							mWebService.getErrorMessage());
				}
			}
		}

		@Override
		protected void onCancelled() {
			try {
				// Dismiss progress dialog
				mProgressDialog.dismiss();

				// Stop refreshing
				mRefreshView.setRefreshing(false);

				// Check for certificate error
				if ("Certificate PIN Error".equals(
						mWebService.getErrorMessage())) {
					Common.getInvalidCertificateAlertDialog(getActivity(),
							new Common.OnInvalidCertificateAcceptance() {
								@Override
								public void accepted() {
									// retry
									new PoGetReceiveTask().execute();
								}
							}).show();
				} else {
					// Show warning dialog if there was an error
					if (!mHideWarning) {
						showErrorDialog(mWebService.getErrorCode(),
								mWebService.getErrorMessage());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * AsyncTask for updating the status of a PO Receivable on the server.
	 */
	private class PoSetReceiveTask extends AsyncTask<Void, Void, PoReceive> {

		// Objects
		private int mIndex;
		private PoReceiveSetWs mWebService;

		/**
		 * An index outside the current list is stored as -1, and onPreExecute then cancels the
		 * task before any request is made.
		 */
		public PoSetReceiveTask(int index) {
			this.mWebService = new PoReceiveSetWs();
			this.mIndex = -1;
			if (index >= 0 && index < mList.size()) {
				this.mIndex = index;
			}
		}

		@Override
		protected void onPreExecute() {
			// Disables pull to refresh and rebuilds the menu, which hides the popup close item,
			// for as long as updates run.
			mFragmentState = Common.FragmentState.UPDATE_IN_PROGRESS;
			mRefreshView.setEnabled(false);
			ActivityCompat.invalidateOptionsMenu(getActivity());
			if (mIndex >= 0 && mIndex < mList.size()) {
				PoReceive item = mList.get(mIndex);
				item.setListItemState(Common.ListItemState.UPDATE_IN_PROGRESS);
				mAdapter.notifyDataSetChanged();
				// The web service gets the shared list item, so whatever the user set on that line
				// is what gets sent.
				mWebService.setPoReceivable(item);
			} else {
				this.cancel(false);
			}
		}

		@Override
		protected PoReceive doInBackground(Void... params) {
			try {
				return mWebService
						.purchaseOrderSetReceive(PoReceiveListFragment.this
								.getActivity());
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				// On an exception the task is cancelled, so onCancelled marks the line failed and
				// offers a retry instead of onPostExecute running.
				this.cancel(false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(PoReceive result) {
			try {
				PoReceive item = mList.get(mIndex);
				// The result object is not used; only the web service's error code decides between
				// success and failure, and a failure keeps the server's message on the line for
				// the tap handler.
				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					item.setListItemState(Common.ListItemState.UPDATE_SUCCESS);
				} else {
					item.setListItemState(Common.ListItemState.UPDATE_FAIL);
					item.setErrorMessage(mWebService.getErrorMessage());
				}
				mAdapter.notifyDataSetChanged();

				checkAllUpdated();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Completion means no line is still in progress. Each finished task, whether it succeeded
		 * or failed, calls this, and only the last one to finish sees every line settled. It then
		 * shows Done, switches to UPDATE_COMPLETED and re-enables split view navigation.
		 */
		private void checkAllUpdated() {
			// Check if all items have been updated, if complete task;
			// otherwise, continue execution
			boolean done = true;
			for (PoReceive r : mList) {
				if (r.getListItemState() == Common.ListItemState.UPDATE_IN_PROGRESS) {
					done = false;
					break;
				}
			}
			if (done) {
				getView().findViewById(R.id.btn_po_receive_list_done)
						.setVisibility(View.VISIBLE);
				mFragmentState = Common.FragmentState.UPDATE_COMPLETED;
				ActivityCompat.invalidateOptionsMenu(getActivity());
				if (mSplitViewController != null) {
					mSplitViewController.enableNavigations();
				}
			}
		}

		@Override
		protected void onCancelled() {
			try {
				PoReceive item = mList.get(mIndex);
				// The line is marked failed before the dialog is shown, so completion can be
				// reached even while the user is deciding whether to retry.
				item.setListItemState(Common.ListItemState.UPDATE_FAIL);
				mAdapter.notifyDataSetChanged();
				checkAllUpdated();

				if ("Certificate PIN Error".equals(
						mWebService.getErrorMessage())) {
					Common.getInvalidCertificateAlertDialog(getActivity(),
							new Common.OnInvalidCertificateAcceptance() {
								@Override
								public void accepted() {
									// Retrying with the same index resends that line, and its
									// onPreExecute puts the fragment back into UPDATE_IN_PROGRESS
									// until the line settles again.
									new PoSetReceiveTask(mIndex).execute();
								}
							}).show();
				} else {
					// Unlike a failed fetch, a failed send always shows the retry dialog, because
					// this task has no cancel from a progress dialog.
					showErrorDialog(mWebService.getErrorCode(),
							mWebService.getErrorMessage(), new Runnable() {
								@Override
								public void run() {
									new PoSetReceiveTask(mIndex).execute();
								}
							});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
