package com.evremex.payscan.webservices;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.EditText;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.WorkflowNextStep;
import com.evremex.payscan.util.BatchApproveList;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Common.BatchApproveType;
import com.evremex.payscan.util.Common.ObjectType;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Class is used to send step progression web services in batches.
 * 
 */
public class WorkflowSetNextStepBatch
implements DialogInterface.OnClickListener
{
	// Class level objects and members.
	private final BatchApproveList 				mBatchApproveListFragment;
	private final BatchApproveType 				mBatchApproveType;
	private final ObjectType 					mObjectType;
	private final EditText 						mNoteField;
	/**
	 * Every key gets its own task, even one mapped to null, which then reports "No available next
	 * step".
	 */
	private final HashMap<Integer, ArrayList<WorkflowNextStep>> mValidNextSteps;// Key = Object Id, Value = list of next steps.

	/**
	 * Constructor - Saves the input objects.
	 * <li>
	 *  - batchApproveListFragment = Parent fragment that invokes this object<br/>
	 *  - batchApproveType = Type of step progression is to take place<br/>
	 *  - objectType = Type of object the step progression is taking place on<br/>
	 *  - noteField = Text box object containing notes the user wishes to associate with this transaction<br/>
	 *  - theNextSteps = List of next steps that are legal to take place on the selected object.
	 * </li>
	 */
	public WorkflowSetNextStepBatch(final BatchApproveList batchApproveListFragment, 
			final BatchApproveType batchApproveType, 
			final ObjectType objectType, 
			final EditText noteField, 
			final HashMap<Integer, ArrayList<WorkflowNextStep>> theNextSteps) 
	{
		mBatchApproveListFragment 	= batchApproveListFragment;
		mBatchApproveType 			= batchApproveType;
		mObjectType 				= objectType;
		mNoteField 					= noteField;
		mValidNextSteps 			= theNextSteps; 
	}

	/**
	 * Event handler for click event raised by the dialog prompting the user to confirm.
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		// Hide the keyboard.
		Common.hideSoftKeyboard(this.mNoteField);
		// Plural label appended to the confirmation text. Any object type other than purchase
		// orders and invoice registers falls back to payables.
		final String babel = mBatchApproveListFragment.getActivity().getString(
				mObjectType == ObjectType.PURCHASE_ORDER 	? R.string.purchase_orders :
					mObjectType == ObjectType.INVOICE_REGISTER 	? R.string.invoice_registers :
						R.string.payables
				);
		final DialogInterface.OnClickListener onContinueClick =
				new DialogInterface.OnClickListener() 
		{
			/**
			 * Called when the user clicks on the "Continue" option button of the batch process dialog.<br/>
			 * Retrieves the list of next steps and then starts the execution of the webservice batch process.
			 */
			public void onClick(final DialogInterface dialog, final int which) 
			{
				// Show only the checked items and start the batch process.
				mBatchApproveListFragment.showCheckedItemsOnly();
				dialog.dismiss();
				
				// Iterate through the list of object ids and process each.  
				ArrayList<Integer> theObjectIds = new ArrayList<Integer>();
				// Keys are copied first so each task gets a zero-based position. The order is the
				// HashMap's iteration order, not the order in which items were checked.
				for (Iterator<Integer> theObjectIdsIterator = mValidNextSteps.keySet().iterator(); 
						theObjectIdsIterator.hasNext();) {
					Integer nextKey = theObjectIdsIterator.next(); 
					theObjectIds.add(nextKey);
				}
				for (int iter = 0; iter < theObjectIds.size(); iter++) {
					Integer theKey = theObjectIds.get(iter);
					// One task per object, each reporting its own outcome through
					// updateBatchProgress.
					new WorkflowSetNextStepTask(theKey, iter).execute();
				}
			}
		};
		
		// Determine the correct confirmation message to display to the user prior to process execution.
		String theMessage = ""; 
		// There is no default branch, so a batch type other than these three leaves the message
		// empty.
		switch(mBatchApproveType)
		{
		case	NEXT_STEP:
			theMessage = this.mBatchApproveListFragment.getActivity().getString(R.string.batch_process_next_step_confirmation) + " " + babel;
			break;
		case	APPROVE:
			theMessage = this.mBatchApproveListFragment.getActivity().getString(R.string.batch_process_approve_confirmation) + " " + babel;
			break;
				
		case	REJECT:
			theMessage = this.mBatchApproveListFragment.getActivity().getString(R.string.batch_process_reject_confirmation) + " " + babel;
			break;
		}
		// Tasks start only from onContinueClick. The cancel button gets no listener, so cancelling
		// sends nothing.
		SimpleDialog.createWarningDialog(
				this.mBatchApproveListFragment.getActivity(), 
				"", 
				theMessage, 
				this.mBatchApproveListFragment.getActivity().getString(R.string.continue_label), 
				this.mBatchApproveListFragment.getActivity().getString(R.string.cancel), 
				onContinueClick, 
				null
				);
	}
	
	/**
	 * Helper method that is used to display error messages to the user.
	 * @param errorCode - Simple error code translated to string constants.
	 * @param errorMessage - Detailed message as to the reason of the failure.
	 */
	private void showErrorDialog(final WebServiceErrorCode errorCode, final String errorMessage)
	{
		// Exceptions are printed and dropped, e.g. when the fragment is no longer attached and
		// getActivity returns null.
		try {
			// Format the complex error message and display it to the user.
			String theErrorMessage = errorMessage;
			// If no message is available default to an ambiguous error.
			if(errorMessage == null || errorMessage.length() == 0) {
				theErrorMessage = mBatchApproveListFragment.getActivity().getString(R.string.web_service_failed);
			}
			SimpleDialog.createInformationDialog(
					this.mBatchApproveListFragment.getActivity(), 
					WebServiceUtil.getErrorCodeString(
							this.mBatchApproveListFragment.getActivity(), errorCode), 
							theErrorMessage
					);
		} catch (Exception theException) {
			theException.printStackTrace();
		}
	}

	/**
	 * Private class that executes the webservice calls in a separate thread to that of the main UI thread.
	 * 
	 */
	private class WorkflowSetNextStepTask
	extends AsyncTask<Void, Void, Void>
	{
		// Class level objects and members.
		private final int 				mObjectId;							// Primary id of object that is having its step progressed. 
		/**
		 * Used only to give a certificate retry the same batch position.
		 */
		private final int 				mCurrentCount;						// Zero indexed position of this object in the batch.
		/**
		 * Each task owns its web service object, so error state never carries over between objects
		 * or into a retry.
		 */
		private final SetNextStepWs 	mWebService = new SetNextStepWs();	// New instance of webservice object.

		/**
		 * Constructor - Saves provided information and sets the object id that the object is for.
		 * @param objectId - The id of this particular object processed.
		 * @param currentCount - The zero indexed count of the iteration this object is processed for.
		 */
		public WorkflowSetNextStepTask(final int objectId, final int currentCount)
		{
			// Save the provided information.
			this.mObjectId 					= objectId;
			this.mCurrentCount 				= currentCount;
		}

		/**
		 * Runs in the background: picks the step to progress this object to and executes the webservice.
		 */
		@Override
		protected Void doInBackground(Void... params) 
		{
			// Any exception cancels the task, so AsyncTask calls onCancelled instead of
			// onPostExecute.
			try {
				// Use the supplied next steps to progress this object to.
				final ArrayList<WorkflowNextStep> theNextSteps = mValidNextSteps.get(mObjectId);
				
				// Do not allow progression unless next steps exist for this object.
				if(theNextSteps != null) 
				{
					// Set the webservice notes, object id and object type.
					this.mWebService.setNotes(WorkflowSetNextStepBatch.this.mNoteField.getText().toString());
					this.mWebService.setObjectId(mObjectId);
					this.mWebService.setObjectType(WorkflowSetNextStepBatch.this.mObjectType);
					// Find the correct step to progress to and execute the webservice.
					boolean stepFound = false;
					// If step count > 0 then execute the first step regardless of its type as long as the user requested
					// a next step instead of an approve or reject at least. 
					if(WorkflowSetNextStepBatch.this.mBatchApproveType == BatchApproveType.NEXT_STEP && theNextSteps.size() > 0) {
						// Execute the first available next step.
						WorkflowNextStep theNextStep = theNextSteps.get(0);
						// NEXT_STEP takes the first entry whatever its type, so list order decides
						// the step. An empty list falls through to the loop below, finds nothing
						// and reports "Next step not found".
						this.mWebService.setNextStepId(theNextStep.getId());
						this.mWebService.workflowSetNextStep(mBatchApproveListFragment.getActivity()); stepFound = true;
					} else {
						// Iterate through the chain of next steps and determine which approve, reject, or step needs to be executed.
						for (final WorkflowNextStep theNextStep : theNextSteps)
						{
							// Determine what next step to take in the case of the invocation of an approve or reject operation.
							if(WorkflowSetNextStepBatch.this.mBatchApproveType == BatchApproveType.APPROVE &&
									theNextStep.isCompletionStep()) {
								// APPROVE uses the first completion step and REJECT the first
								// rejection step. Later matches are ignored.
								this.mWebService.setNextStepId(theNextStep.getId());
								this.mWebService.workflowSetNextStep(mBatchApproveListFragment.getActivity());
								stepFound = true;
								break;
							} else if(WorkflowSetNextStepBatch.this.mBatchApproveType == BatchApproveType.REJECT &&
									theNextStep.isRejectionStep()) {
								this.mWebService.setNextStepId(theNextStep.getId());
								this.mWebService.workflowSetNextStep(mBatchApproveListFragment.getActivity());
								stepFound = true;	
								break;
							}
						}
					}
					// Only report a missing step if the web service reported no error.
					if(this.mWebService.getErrorMessage().length() == 0) {
						// Check if the approve, reject, or next step is found.
						if(WorkflowSetNextStepBatch.this.mBatchApproveType == BatchApproveType.APPROVE 
								&& !stepFound) {
							this.mWebService.setErrorMessage("Completion step not found");
						} else if(WorkflowSetNextStepBatch.this.mBatchApproveType == BatchApproveType.REJECT 
								&& !stepFound) {
							this.mWebService.setErrorMessage("Reject step not found");
						} else if(WorkflowSetNextStepBatch.this.mBatchApproveType == BatchApproveType.NEXT_STEP 
								&& !stepFound) {
							this.mWebService.setErrorMessage("Next step not found");
						} else if(!stepFound) {
							this.mWebService.setErrorMessage("No available next step");
						}
					}
				} else {
					// If no next steps are found then tell the user the progression failed.
					this.mWebService.setErrorMessage("No available next step");
				}
			} catch (Exception theException) {
				theException.printStackTrace();
				this.cancel(true);
			}
			return null;
		}
		
		/** 
		 * Event handler called when the asynch task is complete.
		 * Updates the main UI thread indicating this thread has completed.
		 */
		@Override  
		protected void onPostExecute(final Void result)
		{
			// Success is judged only by the error code being OK. The message is passed either way.
			try { 
				// Notify the main thread the results of this webservice execution.
				mBatchApproveListFragment.updateBatchProgress(
						this.mObjectId, 
						this.mWebService.getErrorCode() == WebServiceErrorCode.OK, 
						this.mWebService.getErrorMessage()
						);  
			} catch (Exception theException) {
				theException.printStackTrace();
			}
		}

		/** 
		 * Event handler called when the asynch task fails.
		 * Display the failure information to the user.
		 */
		@Override  
		protected void onCancelled()
		{
			// Report the failure and offer a retry on certificate errors.
			try {
				// Reached after doInBackground cancels itself. A generic text stands in when the
				// exception left no message.
				if(this.mWebService.getErrorMessage().length() == 0) {
					this.mWebService.setErrorMessage(WorkflowSetNextStepBatch.this.mBatchApproveListFragment.getActivity().getString(R.string.web_service_failed));
				}
				mBatchApproveListFragment.updateBatchProgress(
						this.mObjectId, 
						false, 
						this.mWebService.getErrorMessage()
						);
				
				// If this fails due to an invalid certificate ask the user if they want to continue or not.
				if(this.mWebService.getErrorMessage().equals("Certificate PIN Error")) {
					Common.getInvalidCertificateAlertDialog(
							WorkflowSetNextStepBatch.this.mBatchApproveListFragment.getActivity(), 
							new Common.OnInvalidCertificateAcceptance() {
								// An AsyncTask can run only once, so the retry builds a new task
								// with the same id and position.
								public void accepted() {
									// Retry the web service.
									new WorkflowSetNextStepTask(
											mObjectId, 
											mCurrentCount).execute();
								}}
							).show();
				} else {
					// Every other failed object opens its own dialog, so one batch can raise
					// several.
					WorkflowSetNextStepBatch.this.showErrorDialog(this.mWebService.getErrorCode(), this.mWebService.getErrorMessage());
				}
			} catch (Exception theException) {
				theException.printStackTrace();
			}
		}
	}
}
