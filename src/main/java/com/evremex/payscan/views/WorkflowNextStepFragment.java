/*
 * Lets the user choose and submit the next workflow step for one object, and shows that object's
 * workflow history below the choices. The owner sets the object id, type, caller and popup
 * controller through the setters before the view is created. onActivityCreated then starts two
 * background loads at once: one fills checkable rows with the possible next steps, and the other
 * fills a sorted history list. The two loads share completion flags, so the pull-to-refresh
 * spinner stops only when both have finished. Save reads the checked row, checks that required
 * notes are filled in, and runs a third task that reports success through the caller.
 */
package com.evremex.payscan.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Workflow;
import com.evremex.payscan.classes.WorkflowNextStep;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.util.WorkflowHistoryComparator;
import com.evremex.payscan.webservices.GetNextStepWs;
import com.evremex.payscan.webservices.SetNextStepWs;
import com.evremex.payscan.webservices.WebServiceUtil;
import com.evremex.payscan.webservices.WorkflowHistoryWs;
import com.evremex.payscan.webservices.WorkflowNextStepCaller;

import java.util.ArrayList;
import java.util.Collections;

public class WorkflowNextStepFragment extends Fragment implements BackKeyListener {
	/**
	 * Back-stack name popped, inclusively, when the popup close item is chosen.
	 */
	public static final String FRAGMENT_NAME = "next_step_fragment";

	private SwipeRefreshLayout mRefreshView;
	/**
	 * Replaced on each successful history load and sorted in place with WorkflowHistoryComparator.
	 */
	private ArrayList<Workflow> mWorkflowList;
	/**
	 * Together with mObjectType, sent with all three web service calls, so both must be set before
	 * onActivityCreated starts the loads.
	 */
	private int mObjectId;
	private Common.ObjectType mObjectType;
	/**
	 * Notified only after a successful save, and only while getFragmentManager() is non-null.
	 */
	private WorkflowNextStepCaller mCaller;
	/**
	 * Optional: every use checks it for null first.
	 */
	private PopupController mPopupController;
	/**
	 * Each load sets its flag to false in onPreExecute and back to true when it ends, so whichever
	 * finishes second stops the spinner. For example, if the step load ends while the history load
	 * runs, the spinner keeps going until the history load ends.
	 */
	private boolean mNextStepTaskCompleted = true;
	private boolean mWorkflowHistoryTaskCompleted = true;

	public void setObjectId(int objectId) {
		mObjectId = objectId;
	}

	public void setObjectType(Common.ObjectType objectType) {
		mObjectType = objectType;
	}

	public void setCaller(WorkflowNextStepCaller caller) {
		mCaller = caller;
	}

	public void setPopupController(PopupController popupController) {
		mPopupController = popupController;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so the menu callbacks below are invoked for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On extra-large screens the fragment sits in a popup sized to 500 by 600 dp, converted to
		// pixels for the current display density.
		if (mPopupController != null && Common.isXLargeScreen(getActivity())) {
			mPopupController.showPopup();
			mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(), 500), Formatter.fromDipToPixel(getActivity(), 600));
		}

		return inflater.inflate(R.layout.workflow_next_step, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Common.isUserActive(getActivity());
		
		mRefreshView = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_view);
		// Pull-to-refresh reloads only the next steps; the history list is not fetched again.
		mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new WorkflowNextStepGetTask().execute();
			}
		});

		// Declared final so the Save listener can read the notes text at click time.
		final EditText note = (EditText) getView().findViewById(R.id.workflow_next_step_notes);
		
		View saveButton = getView().findViewById(R.id.workflow_next_step_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout root = (LinearLayout) getView().findViewById(R.id.root_workflow_next_step);
				
				// Exactly one row has a visible check, because buildNextSteps checks the first row
				// and the row click handler hides every other check. With no rows, checkedRow stays
				// null and Save does nothing.
				View row = null;
				View checkedRow = null;
				
				// Stops at the first row whose check is visible.
				for(int i=0;i<root.getChildCount();i++) {
					row = root.getChildAt(i);
					
					if(row.findViewById(R.id.check).getVisibility()==View.VISIBLE) {
						checkedRow = row;
						
						break;
					}
				}
				
				if(checkedRow!=null) {
					// The tag is the WorkflowNextStep attached to each row in buildNextSteps.
					WorkflowNextStep nextStep = (WorkflowNextStep) checkedRow.getTag();
					
					// Only length is tested, so notes of only spaces, such as two blanks of length
					// 2, count as filled in.
					if(nextStep.getNotesRequired() && note.getText().toString().length() <= 0) {
						SimpleDialog.createInformationDialog(getActivity(), "", getString(R.string.notes_is_required));
					} else new WorkflowNextStepSetTask(note.getText().toString(), nextStep).execute();
				}
			}
		});
		
		// Both loads run at the same time, and each shows its own progress dialog.
		new WorkflowNextStepGetTask().execute();
		new WorkflowListTask().execute();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Common.isUserActive(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,  MenuInflater inflater) {
		// Items are inflated only on extra-large screens; onPrepareOptionsMenu then decides which
		// ones are visible.
		if (Common.isXLargeScreen(getActivity())) inflater.inflate(R.menu.popup, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The visibility rules cover every item in the menu, including items that other menu
		// owners add.
		for (int i = 0; i < menu.size(); i++) {
			switch(menu.getItem(i).getItemId()) {
				case R.id.action_main_signout:
					// Sign out is hidden on tablets
					menu.getItem(i).setVisible(!Common.isXLargeScreen(getActivity()));

					break;

				case R.id.action_popup_close:
					// Close popup is shown only on tablets
					menu.getItem(i).setVisible(Common.isXLargeScreen(getActivity()));

					break;

				default:
					// All other items are hidden here
					menu.getItem(i).setVisible(false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.action_popup_close:
				// Removes this fragment's back-stack entry and everything above it, then hides the
				// popup if there is one.
				getFragmentManager().popBackStack(FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				if (mPopupController != null) mPopupController.hidePopup();

				result = true;
		}

		// Items this fragment does not handle go to the default handling.
		if (!result) result = super.onOptionsItemSelected(item);

		return result;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Hides the popup when the fragment is destroyed, whichever way it was closed.
		if(mPopupController!=null) mPopupController.hidePopup();
	}
	
	/**
	 * Substitutes a generic message when none is given. Retry always reruns the next-step load,
	 * whichever task reported the error. Exceptions raised while building the dialog, for example
	 * when the fragment is no longer attached and getString throws, are only printed.
	 */
	private void showErrorDialog(WebServiceUtil.WebServiceErrorCode errorCode, String errorMessage) {
		try{
			// Make sure that there's an error message to display.
				
			if(errorMessage==null || errorMessage.length()==0) errorMessage = getString(R.string.web_service_failed);
				
			SimpleDialog.createWarningDialog(
					getActivity(),
					WebServiceUtil.getErrorCodeString(getActivity(), errorCode),
					errorMessage,
					getString(R.string.retry),
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new WorkflowNextStepGetTask().execute();
							
							dialog.dismiss();
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}
				);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/*==============================================================================
	* Methods - Rebuild
	*==============================================================================*/
	private void buildNextSteps(ArrayList<WorkflowNextStep> nextSteps){
		// Clears the step rows and rebuilds one row per step, with a single shared click listener.
		// Afterwards the first row is checked.
		LinearLayout root = (LinearLayout) getView().findViewById(R.id.root_workflow_next_step);
		
		root.removeAllViews();
		
		// Hides every check, shows the check on the tapped row, and switches the notes hint to
		// required or optional for that step.
		final View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout root = (LinearLayout) getView().findViewById(R.id.root_workflow_next_step);
				
				for(int i=0;i<root.getChildCount();i++){
					root.getChildAt(i).findViewById(R.id.check).setVisibility(View.INVISIBLE);
				}
				
				v.findViewById(R.id.check).setVisibility(View.VISIBLE);
				
				// Guards the cast, since only rows tagged with a step can change the hint.
				if(v.getTag() instanceof WorkflowNextStep){
					EditText notes = (EditText) getView().findViewById(R.id.workflow_next_step_notes);
					
					notes.setHint(
						((WorkflowNextStep) v.getTag()).getNotesRequired() ?
						getString(R.string.notes_required) : getString(R.string.notes_optional)
					);
				}
			}
		};
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		for(WorkflowNextStep nextStep : nextSteps){			
			View inflated = inflater.inflate(R.layout.list_item_workflow_next_step, root, false);
			
			TextView title = (TextView) inflated.findViewById(R.id.workflow_next_step_item_title);
			title.setText(nextStep.getName());
			
			// Only this view gets the tag, the click listener and a place in root, so Save and the
			// click handler read the step from it.
			LinearLayout item = (LinearLayout) inflated.findViewById(R.id.workflow_next_step_item);
			item.setClickable(true);
			item.setTag(nextStep);
			item.setOnClickListener(onClickListener);
			
			root.addView(item);
		}
		
		// Preselects the first row. With three steps, row 0 is checked and the hint follows step
		// 0's notes requirement. With no steps, nothing is checked.
		if(root.getChildCount() > 0 && nextSteps.size() > 0){
			root.getChildAt(0).findViewById(R.id.check).setVisibility(View.VISIBLE);
			
			EditText notes = (EditText) getView().findViewById(R.id.workflow_next_step_notes);
			
			notes.setHint(
				nextSteps.get(0).getNotesRequired() ?
				getString(R.string.notes_required) : getString(R.string.notes_optional)
			);
		}
	}
	
	/*==============================================================================
	* Utility Classes
	*==============================================================================*/
	private class WorkflowNextStepGetTask extends AsyncTask<Void, Void, ArrayList<WorkflowNextStep>>{
		/**
		 * Holds the error code and message that onPostExecute and onCancelled read after the call.
		 */
		private final GetNextStepWs mWebService = new GetNextStepWs();
		private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
		
		/**
		 * Set when the user cancels the progress dialog, so that no error dialog follows the
		 * cancellation.
		 */
		private boolean mHideWarning = false;
		
		@Override
		protected void onPreExecute(){
			mNextStepTaskCompleted = false;
			
			mProgressDialog.setMessage(getString(R.string.loading));
			mProgressDialog.setCancelable(true);
			
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mHideWarning = true;
					
					// Cancelling makes onCancelled run instead of onPostExecute.
					cancel(true);
				}
			});
			
			mProgressDialog.show();
		}

		@Override
		protected ArrayList<WorkflowNextStep> doInBackground(Void... params) {
			ArrayList<WorkflowNextStep> nextSteps = new ArrayList<WorkflowNextStep>();
			
			try {				
				// Any exception cancels the task, so onCancelled runs and reports the web
				// service's error state.
				mWebService.setObjectId(mObjectId);
				mWebService.setObjectType(mObjectType);
				
				nextSteps.clear();
				nextSteps.addAll(mWebService.workflowNextSteps(getActivity()));
			} catch (Exception e) {
				cancel(true);
			}
			
			return nextSteps;
		}
		
		@Override
		protected void onPostExecute(ArrayList<WorkflowNextStep> nextSteps){
			mNextStepTaskCompleted = true;
			
			try{
				mProgressDialog.dismiss();
				
				// Stops the spinner only if the history load has already finished.
				if(mWorkflowHistoryTaskCompleted) mRefreshView.setRefreshing(false);
				
				// Rows are rebuilt only on an OK code; otherwise an error dialog appears unless
				// the user cancelled.
				if(mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) buildNextSteps(nextSteps);
				else if(!mHideWarning) showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
			}catch(Exception e){
				if(!mHideWarning) showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
			}
		}

		@Override
		protected void onCancelled() {
			mNextStepTaskCompleted = true;

			try {
				mProgressDialog.dismiss();
				
				if(mWorkflowHistoryTaskCompleted) mRefreshView.setRefreshing(false);
				
				// A web service error message equal to this text shows the certificate dialog
				// instead of the generic error. Accepting that dialog reruns this load.
				if (mWebService.getErrorMessage().equals("Certificate PIN Error")) {
					// Stops the spinner even if the history load is still running.
					mRefreshView.setRefreshing(false);

					Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
						@Override
						public void accepted() {
							new WorkflowNextStepGetTask().execute();
						}
					}).show();
				}
				else if (!mHideWarning) showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class WorkflowListTask extends AsyncTask<Void, Void, Void>{
		/**
		 * Keeps the fetched history, which onPostExecute reads through getWorkflowList.
		 */
		private final WorkflowHistoryWs mWebService = new WorkflowHistoryWs();
		private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
		
		private boolean mHideWarning = false;
		
		@Override
		protected void onPreExecute(){
			// Marks this load as running, so the step load leaves the spinner alone when it
			// finishes first.
			mWorkflowHistoryTaskCompleted = false;
			
			mProgressDialog.setMessage(getString(R.string.loading));
			mProgressDialog.setCancelable(true);
			
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
				mWebService.setObjectId(mObjectId);
				mWebService.setObjectType(mObjectType);
				
				// The result stays inside the web service object; nothing is returned from here.
				mWebService.workflowHistory(getActivity());
			} catch (Exception e) {
				cancel(true);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){
			mWorkflowHistoryTaskCompleted = true;
			
			try{
				mProgressDialog.dismiss();
				
				// Stops the spinner only if the step load has already finished.
				if(mNextStepTaskCompleted) mRefreshView.setRefreshing(false);
				
				if(mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {			
					mWorkflowList = mWebService.getWorkflowList();
					
					// Sorts the list returned by the service itself, which mWorkflowList now
					// refers to.
					Collections.sort(mWorkflowList, new WorkflowHistoryComparator());
					
					// Rebuild workflow history:
					
					LinearLayout root = (LinearLayout) getView().findViewById(R.id.root_workflow_next_step_workflow_history);
					root.removeAllViews();
					
					// One history row per workflow, added in sorted order.
					for(Workflow workflow : mWorkflowList) {
						LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						
						View inflated = inflater.inflate(R.layout.list_item_workflow_history_phone, root, false);
						
						// Title, Workflow Name:
						
						TextView title = (TextView) inflated.findViewById(R.id.lbl_list_item_workflow_history_name);
						title.setText(workflow.getWorkflowName());
						title.setTextColor(Color.BLACK);
						
						// Title, Step Name:
						
						TextView name = (TextView) inflated.findViewById(R.id.lbl_list_item_workflow_history_step_name);
						name.setText(workflow.getWorkflowStepName());
						
						// Notes:
						
						TextView notes = (TextView) inflated.findViewById(R.id.lbl_list_item_workflow_history_notes);
						notes.setText(workflow.getNotes());
						
						// Hides the notes line when the notes are empty.
						inflated.findViewById(R.id.lbl_list_item_workflow_history_notes).setVisibility(workflow.getNotes().length() > 0 ? View.VISIBLE : View.GONE);
						
						// Status:
						
						StringBuilder status = new StringBuilder(workflow.getStatus() + " by ");
						
						// Builds text of the form "<status> by <user>". Started uses the starting
						// user, and Completed or Canceled use the approving user; any other status
						// keeps only "<status> by ". For example, Completed with approver code AB
						// gives "Completed by AB".
						if (workflow.getStatus().equals("Started")) status.append(workflow.getStartedByUserCode());
						else if (workflow.getStatus().equals("Completed") || workflow.getStatus().equals("Canceled")) status.append(workflow.getApprovedByUserCode());
						
						TextView status1 = (TextView) inflated.findViewById(R.id.lbl_list_item_workflow_history_status);
						status1.setText(status.toString());
						
						// Each row's header is hidden in this list.
						inflated.findViewById(R.id.header_list_item_workflow_history).setVisibility(View.GONE);
						
						root.addView(inflated);
					}
				}
				else if(!mHideWarning) showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
			}catch(Exception e){
				e.printStackTrace();
				
				if(!mHideWarning) showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
			}
		}

		@Override
		protected void onCancelled() {
			mWorkflowHistoryTaskCompleted = true;
			
			try {
				mProgressDialog.dismiss();
				
				if (mNextStepTaskCompleted) mRefreshView.setRefreshing(false);
				
				// Same certificate handling as the step load; acceptance reruns the history load.
				if (mWebService.getErrorMessage().equals("Certificate PIN Error")) {
					mRefreshView.setRefreshing(false);

					Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
						@Override
						public void accepted() {
							new WorkflowListTask().execute();
						}
					}).show();
				}
				else if (!mHideWarning) showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class WorkflowNextStepSetTask extends AsyncTask<Void, Void, Void>{
		/**
		 * Carries the error code and message checked after the save call.
		 */
		private final SetNextStepWs mWebService = new SetNextStepWs();
		
		ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
		
		private boolean mHideWarning = false;
		private final String mNotes;
		private final WorkflowNextStep mNextStep;
		
		/**
		 * Keeps the notes and step so that a retry after certificate acceptance sends the same
		 * values again.
		 */
		public WorkflowNextStepSetTask(String notes, WorkflowNextStep nextStep) {
			mNotes = notes;
			mNextStep = nextStep;
		}
		
		@Override
		protected void onPreExecute(){
			// Hides the keyboard and disables Save while the request runs, so it cannot be sent
			// twice. Save is enabled again on error or cancel, but not on success.
			Common.hideSoftKeyboard(getView().findViewById(R.id.workflow_next_step_notes));
			
			getView().findViewById(R.id.workflow_next_step_save).setEnabled(false);
			
			mProgressDialog.setMessage(getString(R.string.saving));
			mProgressDialog.setCancelable(true);
			
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
				mWebService.setObjectId(mObjectId);
				mWebService.setObjectType(mObjectType);
				// The server receives the id of the chosen step, not its row position.
				mWebService.setNextStepId(mNextStep.getId());
				mWebService.setNotes(mNotes);
				
				mWebService.workflowSetNextStep(getActivity());
			} catch (Exception e) {
				e.printStackTrace();
				// Stores the exception text so onCancelled can compare it with the certificate
				// error message and show it.
				mWebService.setErrorMessage(e.getMessage());
				
				cancel(true);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){

			try{
				
				// Stops the spinner regardless of the other loads.
				mRefreshView.setRefreshing(false);
				
				if(mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					// The caller is told about the save only while the fragment still has a
					// manager, and it must have been set.
					if (getFragmentManager() != null) {
						mCaller.didSetNextWorkflowStep();
					}
				} else {
					getView().findViewById(R.id.workflow_next_step_save).setEnabled(true);
					if(!mHideWarning) showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
				}
			}catch(Exception e){
				e.printStackTrace();
				
				if(!mHideWarning) showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
			}finally{
				// Dismisses the dialog on every path, even when showing the error throws.
				mProgressDialog.dismiss();
			}
		}
		
		@Override
		protected void onCancelled() {
			try {
				// Lets the user try Save again after a cancellation or failure.
				getView().findViewById(R.id.workflow_next_step_save).setEnabled(true);
				mRefreshView.setRefreshing(false);
				mProgressDialog.dismiss();
				
				if (mWebService.getErrorMessage().equals("Certificate PIN Error")) {
					Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
						@Override
						public void accepted() {
							// Resends the same notes and step after the certificate is accepted.
							new WorkflowNextStepSetTask(mNotes, mNextStep).execute();
						}
					}).show();
				}
				else if (!mHideWarning) showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
			} catch(Exception e) {
				e.printStackTrace();
				
				if (!mHideWarning) showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
			} finally {
				// Dismisses the dialog even when an earlier line in the try block throws.
				mProgressDialog.dismiss();
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		// Returns false for every back press; this fragment does no back-key handling of its own.
		return false;
	}
}
