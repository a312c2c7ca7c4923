/*
 * Shows a payable's workflow history as a list of inflated rows and opens a tapped entry in a
 * popup. A WorkflowListTask runs when the activity is created, on each swipe refresh and on each
 * dialog retry; it fetches the history in the background and hands the entries to buildList.
 * setPayable must be called before the activity is created, because the task reads the payable's
 * id in the background. setPopupController must be called before any row is tapped. mWorkflowList
 * holds the last successful result, so the rows and the popup index into the same list.
 */
package com.evremex.payscan.views;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Payable;
import com.evremex.payscan.classes.Workflow;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.webservices.WebServiceUtil;
import com.evremex.payscan.webservices.WorkflowHistoryWs;

import java.util.ArrayList;

public class PayableSubviewWorkflowFragment extends Fragment implements BackKeyListener
{
	/**
	 * Spinner shown during a pull-to-refresh; every task completion turns it off, whether the load
	 * succeeded, failed or was cancelled.
	 */
	private SwipeRefreshLayout mRefreshView;
	/**
	 * Cleared and refilled only after a successful load, so a failed refresh leaves the previous
	 * entries and rows in place; this same list object is handed to WorkflowRoot in showWorkflow.
	 */
	private final ArrayList<Workflow> mWorkflowList = new ArrayList<Workflow>();
	private Payable mPayable;
	private PopupController mPopupController;

	public PayableSubviewWorkflowFragment() {}
	
	public void setPayable(Payable payable)
	{
		mPayable = payable;
	}

	public void setPopupController(PopupController popupController)
	{
		mPopupController = popupController;
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.payable_subview_workflow, container, false);
			
		// Each label keeps its layout text but passes it through Common.capitalizeString before
		// display.
		TextView tv = (TextView)rootView.findViewById(R.id.lbl_payable_subview_workflow_workflows);
		tv.setText(Common.capitalizeString(tv.getText().toString()));
		tv = (TextView)rootView.findViewById(R.id.lbl_payable_subview_workflow_step);
		tv.setText(Common.capitalizeString(tv.getText().toString()));
		tv = (TextView)rootView.findViewById(R.id.lbl_payable_subview_workflow_notes);
		tv.setText(Common.capitalizeString(tv.getText().toString()));
		tv = (TextView)rootView.findViewById(R.id.lbl_payable_subview_workflow_description);
		tv.setText(Common.capitalizeString(tv.getText().toString()));
				
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// getView() is usable here because onCreateView has already returned the root view.
		mRefreshView = (SwipeRefreshLayout)getView().findViewById(R.id.refresh_view);
		mRefreshView.setRefreshing(false);
		mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// A new task is created for each refresh because an AsyncTask instance can only be
				// executed once.
				new WorkflowListTask().execute();
			}
		});

		new WorkflowListTask().execute();
	}
		
	@Override
	public void onResume()
	{
		super.onResume();
		
		Common.isUserActive(getActivity());
	}
	
	/**
	 * Rebuilds all rows from scratch, one per entry and in list order, so a row's position equals
	 * its index in the list. A date header is shown only when its formatted date differs, ignoring
	 * case, from the last header shown. For example, three entries started on the same day show
	 * the header on the first row and hide it on the next two. Statuses other than Started,
	 * Completed or Canceled get no user in the notes and leave the header visibility as the layout
	 * defines it.
	 */
	private void buildList(ArrayList<Workflow> workflowHistoryList)
	{
		LinearLayout root = (LinearLayout)getView().findViewById(R.id.root_payable_subview_workflow);
		root.removeAllViews();
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Starts empty, so the first dated row shows its header unless its formatted date is
		// itself empty.
		String previousHeader = "";
		for (int i = 0; i < workflowHistoryList.size(); i++)
		{
			Workflow workflowHistory = workflowHistoryList.get(i);
			View view = inflater.inflate(R.layout.list_item_workflow_history_tablet, root, false);
					
			TextView tv = (TextView)view.findViewById(R.id.lbl_list_item_workflow_history_name);
			tv.setText(workflowHistory.getWorkflowName());
					
			tv = (TextView)view.findViewById(R.id.lbl_list_item_workflow_history_step);
			tv.setText(workflowHistory.getWorkflowStepName());
			
			tv = (TextView)view.findViewById(R.id.lbl_list_item_workflow_history_description);
			tv.setText(workflowHistory.getNotes());
		
			// For example, a Completed entry produces "Completed by " followed by the approving
			// user code added below.
			StringBuilder notesString = new StringBuilder(workflowHistory.getStatus() + " by ");
			
			if (workflowHistory.getStatus().equals("Started"))
			{
				notesString.append(workflowHistory.getStartedByUserCode());
				// Started entries group by their start date; finished entries below group by their
				// completion date.
				String header = Formatter.fromCalendarToString(workflowHistory.getStartDate(), 2);
				if (header.compareToIgnoreCase(previousHeader) == 0)
				{
					view.findViewById(R.id.header_list_item_workflow_history).setVisibility(View.GONE);
				}
				else
				{
					view.findViewById(R.id.header_list_item_workflow_history).setVisibility(View.VISIBLE);
					((TextView)view.findViewById(R.id.header_list_item_workflow_history)).setText(header);
					previousHeader = header;
				}
			}
			else if (workflowHistory.getStatus().equals("Completed") || workflowHistory.getStatus().equals("Canceled"))
			{
				notesString.append(workflowHistory.getApprovedByUserCode());
				String header = Formatter.fromCalendarToString(workflowHistory.getCompleteDate(), 2);
				if (header.compareToIgnoreCase(previousHeader) == 0)
				{
					view.findViewById(R.id.header_list_item_workflow_history).setVisibility(View.GONE);
				}
				else
				{
					view.findViewById(R.id.header_list_item_workflow_history).setVisibility(View.VISIBLE);
					((TextView)view.findViewById(R.id.header_list_item_workflow_history)).setText(header);
					previousHeader = header;
				}
			}
			
			tv = (TextView)view.findViewById(R.id.lbl_list_item_workflow_history_notes);
			tv.setText(notesString.toString());
			
			// A final copy of the loop index is needed for the anonymous listener to capture it.
			final int index = i;
			View btn = view.findViewById(R.id.btn_list_item_workflow_history);
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					showWorkflow(index);
				}
			});

			root.addView(view);
		}
	}

	private class WorkflowListTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Each task owns its own web service object, which carries both the fetched list and any
		 * error code or message.
		 */
		private final WorkflowHistoryWs mWebService = new WorkflowHistoryWs();

		@Override
		protected void onPreExecute() {}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// An exception from this block, including one from an unset payable, stores its
				// message and cancels the task, so onCancelled runs instead of onPostExecute.
				mWebService.setObjectId(mPayable.getHmy());
				mWebService.setObjectType(Common.ObjectType.PAYABLE);
				mWebService.workflowHistory(getActivity());
			}
			catch (Exception e) { mWebService.setErrorMessage(e.getMessage()); cancel(true); }

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			try
			{
				mRefreshView.setRefreshing(false);

				// Only an OK code replaces the list; any other code goes to the retry dialog.
				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK)
				{
					mWorkflowList.clear();
					mWorkflowList.addAll(mWebService.getWorkflowList());
					buildList(mWorkflowList);
				}
				else
				{
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
				}
			}
			catch (Exception e) { e.printStackTrace(); }
		}

		@Override
		protected void onCancelled()
		{
			try
			{
				mRefreshView.setRefreshing(false);

				String error = mWebService.getErrorMessage();
				// Accepting the certificate retries with a new task. A null message falls through
				// to the error dialog.
				if ("Certificate PIN Error".equals(error))
				{
					Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance()
					{
						@Override
						public void accepted()
						{
							new WorkflowListTask().execute();
						}
						
					}).show();
				}
				else
				{
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
				}
			}
			catch (Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * A null or empty message is replaced with the generic web service failure string, and the
	 * title comes from the error code. Retry starts a fresh WorkflowListTask; Cancel only
	 * dismisses the dialog.
	 */
	private void showErrorDialog(WebServiceUtil.WebServiceErrorCode code, String errorMessage)
	{
		try
		{
			if (errorMessage == null || errorMessage.length() == 0)
			{
				errorMessage = getString(R.string.web_service_failed);
			}
			
			SimpleDialog.createWarningDialog(getActivity(),
			WebServiceUtil.getErrorCodeString(getActivity(), code), errorMessage, getString(R.string.retry),
			getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					new WorkflowListTask().execute();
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
		catch (Exception e) { e.printStackTrace(); }		
	}
	
	/**
	 * Shows the popup, then replaces the popup container with a WorkflowRoot opened at the tapped
	 * row's index. The same name is used as the fragment tag, the back stack entry and the root
	 * name given to WorkflowRoot.
	 */
	private void showWorkflow(int page)
	{
		mPopupController.showPopup();
		
		WorkflowRoot root = new WorkflowRoot();
		root.setCurrentPage(page);
		root.setObjectId(mPayable.getHmy());
		root.setObjectType(Common.ObjectType.PAYABLE);
		root.setWorkflowList(mWorkflowList);
		root.setPopupController(mPopupController);
		root.setPopupRootFragmentName("workflow_history_root");
		
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.popup_main_menu_root, root, "workflow_history_root");
		transaction.addToBackStack("workflow_history_root");
		transaction.commit();
	}

	@Override
	public boolean onBackPressed()
	{
		return false;
	}
}
