package com.evremex.payscan.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.WorkflowNextStep;
import com.evremex.payscan.util.BatchApproveList;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.views.IrListFragment;
import com.evremex.payscan.views.PayableListFragment;
import com.evremex.payscan.views.PoListFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is a helper class intended to get all of the valid workflow next steps.
 */
public class WorkflowGetNextStepBatch implements View.OnClickListener
{
	//Calling objects
	private final BatchApproveList mBatchApproveListFragment;
    
    //Global variables.
	private final ArrayList<Integer> mSelectedApprovalIds;
	/**
	 * Stays NEXT_STEP unless onClick sees the approve or reject button id.
	 */
	private Common.BatchApproveType mBatchApproveType = Common.BatchApproveType.NEXT_STEP;
    private final Common.ObjectType mObjectType;
    private final ProgressDialog mProgressDialog;
    /**
     * Valid next steps keyed by approval id. The task fills this map when it finishes, and it is handed
     * to WorkflowSetNextStepBatch.
     */
    private final HashMap<Integer, ArrayList<WorkflowNextStep>> mValidNextSteps = new HashMap<Integer, ArrayList<WorkflowNextStep>>();
    
    /**
     * Constructor. Intended to be used to approve one or more workflow transactions.
     * 
     * This constructor takes in a list of Ids to support batch approving of workflow
     * transactions. In the case of single approvals, the list should contain one Id.
     */
    public WorkflowGetNextStepBatch(BatchApproveList batchApproveListFragment, ArrayList<Integer> selectedApprovalIds)
    {
        mBatchApproveListFragment = batchApproveListFragment;
        mSelectedApprovalIds = selectedApprovalIds;
        // The fragment must already be attached to an activity. A fragment that is not an invoice,
        // PO or payable list leaves mObjectType null.
        mProgressDialog = new ProgressDialog(mBatchApproveListFragment.getActivity());
        mProgressDialog.setMessage(mBatchApproveListFragment.getActivity().getString(R.string.loading_workflows));

        //Map the calling list fragment to its workflow object type.
        if (mBatchApproveListFragment instanceof IrListFragment)
            mObjectType = Common.ObjectType.INVOICE_REGISTER;
        else if (mBatchApproveListFragment instanceof PoListFragment)
            mObjectType = Common.ObjectType.PURCHASE_ORDER;
        else if (mBatchApproveListFragment instanceof PayableListFragment)
            mObjectType = Common.ObjectType.PAYABLE;
        else
        	mObjectType = null;
    }
    
    private void showErrorDialog(String errorMsg)
    {
    	try
    	{
        	String message = errorMsg;
            // A null or empty message falls back to the generic web service failure text.
            if (message == null || message.length() == 0)
                message = mBatchApproveListFragment.getActivity().getString(R.string.web_service_failed);
    		String title = "";
    		SimpleDialog.createInformationDialog(mBatchApproveListFragment.getActivity(), title, message);
    	}
    	catch (Exception e1) { e1.printStackTrace(); }
    }
    
    /**
     * notesRequired only chooses the required or optional label and is passed on to the dialog.
     * The notes EditText goes to WorkflowSetNextStepBatch.
     */
    private void showNotesDialog(boolean notesRequired)
    {
        LayoutInflater inflater = (LayoutInflater) mBatchApproveListFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_batch_notes, null);
        String message = mBatchApproveListFragment.getActivity().getString(
        		((notesRequired) ? R.string.required : R.string.optional));
        
        //Create a simple dialog.
		WorkflowSetNextStepBatch callingObject = new WorkflowSetNextStepBatch(
				mBatchApproveListFragment,
				mBatchApproveType,
				mObjectType,
				(EditText) dialogView.findViewById(R.id.txt_custom_dialog_notes),
				mValidNextSteps);
		SimpleDialog.createCustomDialog(mBatchApproveListFragment.getActivity(), dialogView, notesRequired, message, callingObject);
    }
	
	@Override
	public void onClick(View v)
	{
		// Any other view keeps the previous type. Every click starts a new lookup.
		if (v.getId() == R.id.btn_approve)
			mBatchApproveType = Common.BatchApproveType.APPROVE;
		else if (v.getId() == R.id.btn_reject)
			mBatchApproveType = Common.BatchApproveType.REJECT;
		else if (v.getId() == R.id.btn_next_step)
			mBatchApproveType = Common.BatchApproveType.NEXT_STEP;
		new WorkflowGetNextStepTask().execute();
	}
	
	
	/**
	 * Fetches the valid next steps for each selected approval id, one request at a time, and
	 * reports whether notes must be collected.
	 */
	private class WorkflowGetNextStepTask extends AsyncTask<Void, Void, Boolean>
	{
		//Data members
        final GetNextStepWs mWebService;
        final HashMap<Integer, ArrayList<WorkflowNextStep>> mTaskNextSteps = new HashMap<Integer, ArrayList<WorkflowNextStep>>();
        
		//Constructor
		public WorkflowGetNextStepTask()
		{
			// One web service object serves every id, so its error code and message reflect the
			// latest request.
			mWebService = new GetNextStepWs();
		}

		@Override
		protected void onPreExecute()
		{
	        mProgressDialog.show();
	        // Cleared before the background loop, so a repeated click starts from an empty map.
	        mValidNextSteps.clear();
			mWebService.setObjectType(mObjectType);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean notesRequired = false;
			
			try
			{
				//Get the next workflow step for each approval record.
				for (int approvalId : mSelectedApprovalIds)
				{
					mWebService.setObjectId(approvalId);
					
					//The result will be either a list of valid next steps for the object or an exception.
					ArrayList<WorkflowNextStep> validSteps = mWebService.workflowNextSteps(
			                mBatchApproveListFragment.getActivity());
					// The list is stored even when the error code is not OK.
					mTaskNextSteps.put(approvalId, validSteps);

					// Only replies with an OK error code can make notes required.
					if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK)
					{
						//If any of the workflow next steps require notes, we'll need a separate confirmation dialog.
						for (WorkflowNextStep step : validSteps)
						{
							//For next step approval, the first valid step decides whether notes are required.
                            //Approve and reject batches require notes if a matching step requires them.
							if (mBatchApproveType == Common.BatchApproveType.NEXT_STEP)
							{
								if (validSteps.size() > 0 && validSteps.get(0).getNotesRequired())
								{
									notesRequired = true;
									// This break leaves only the inner loop. The remaining
									// approval ids are still fetched.
									break;
								}
							}
							else if ((mBatchApproveType == Common.BatchApproveType.APPROVE && step.isCompletionStep() ||
									mBatchApproveType == Common.BatchApproveType.REJECT && step.isRejectionStep()) &&
									step.getNotesRequired())
							{
								notesRequired = true;
								break;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				mWebService.setErrorMessage(e.getMessage());
				// Cancelling runs onCancelled instead of onPostExecute, so the notes dialog is not
				// shown.
				cancel(true);
			}
			
			// True once any approval needs notes.
			return notesRequired;
		}
		
		@Override
		protected void onPostExecute(Boolean notesRequired)
		{
			try
			{
				mProgressDialog.dismiss();
				mValidNextSteps.clear();
				mValidNextSteps.putAll(mTaskNextSteps);
				showNotesDialog(notesRequired);
			}
			catch (Exception e1) { e1.printStackTrace(); }
		}
		
		@Override
		protected void onCancelled()
		{
			try
			{
				mProgressDialog.dismiss();
				// Matches the exact message text. Accepting the certificate reruns the lookup for
				// all selected ids.
				if ("Certificate PIN Error".equals(mWebService.getErrorMessage()))
				{
					//Let the user accept the certificate and retry the request.
					Common.getInvalidCertificateAlertDialog(mBatchApproveListFragment.getActivity(), new Common.OnInvalidCertificateAcceptance()
					{
						@Override
						public void accepted()
						{
							// A new task is needed because an AsyncTask instance can run only
							// once.
							new WorkflowGetNextStepTask().execute();
						}
					}).show();
				}
				else showErrorDialog(mWebService.getErrorMessage());
			}
			catch (Exception e1) { e1.printStackTrace(); }
		}
	}
}
