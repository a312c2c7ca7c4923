/*
 * Shows the workflow history of the invoice register set by setIr, or, in edit mode, a single row
 * where the user picks one workflow through a lookup popup. Callers set the register and popup
 * controller first. They call toEditMode(boolean) before the view is ready, because
 * onActivityCreated and onResume choose what to draw from mIsInEditMode. WorkflowListTask fetches
 * the history off the UI thread and fills mWorkflowList, which buildList draws and showWorkflow
 * hands to the history popup. The lookup callbacks update the picked id and its description, which
 * getEditedWorkflowId returns.
 */
package com.evremex.payscan.views;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Ir;
import com.evremex.payscan.classes.LookupItem;
import com.evremex.payscan.classes.Workflow;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.LookUpCaller;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.webservices.WebServiceUtil;
import com.evremex.payscan.webservices.WorkflowHistoryWs;

import java.util.ArrayList;

public class IrSubviewWorkflowFragment extends Fragment implements LookUpCaller, BackKeyListener{
	
	private PopupController mPopupController;
		
	private Ir mIr;
	
	/**
	 * Workflow id chosen in edit mode; 0 means nothing is chosen, as set by toViewMode and the
	 * deselect callbacks.
	 */
	private int mEditedWorkflowId = 0;
	private String mEditedWorkflowDescription = "";
	
	private boolean mIsInEditMode = false;
	private boolean mHasEditWorkflowPermission = false;
	
	/**
	 * Kept as one final instance, refilled in place by the task, and the same object is passed to
	 * WorkflowRoot in showWorkflow.
	 */
	private final ArrayList<Workflow> mWorkflowList = new ArrayList<Workflow>();
	
	private SwipeRefreshLayout mRefreshView;
	
	/**
	 * Value label of the edit row; null until the private toEditMode builds it, which is why the
	 * lookup callbacks check it.
	 */
	private TextView mWorkflowTv;
	
	public void setIr(Ir ir) {
		mIr = ir;
	}
	public int getEditedWorkflowId() {
		return mEditedWorkflowId;
	}
	/**
	 * Returns the edited selection, the same value as getEditedWorkflowId, not the id held by mIr.
	 */
	public int getWorkflowId() {
		return mEditedWorkflowId;
	}
	public void setPopupController(PopupController popupController) {
		mPopupController = popupController;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.ir_subview_workflow, container, false);
		
		TextView label;
		label = (TextView) view.findViewById(R.id.lbl_ir_subview_workflow_workflows);
		// Each of the four static labels gets its layout text back with Common.capitalizeString
		// applied.
		label.setText(Common.capitalizeString(label.getText().toString()));
		label = (TextView) view.findViewById(R.id.lbl_ir_subview_workflow_step);
		label.setText(Common.capitalizeString(label.getText().toString()));
		label = (TextView) view.findViewById(R.id.lbl_ir_subview_workflow_notes);
		label.setText(Common.capitalizeString(label.getText().toString()));
		label = (TextView) view.findViewById(R.id.lbl_ir_subview_workflow_description);
		label.setText(Common.capitalizeString(label.getText().toString()));
		
		return view;
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		mRefreshView = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_view);
		
		mRefreshView.setRefreshing(false);
		mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				new WorkflowListTask().execute();
			}
		});
		
		// In view mode the history loads at once. In edit mode the list area is replaced by the
		// picker row and nothing is fetched.
		if(!mIsInEditMode) {
			new WorkflowListTask().execute();
		}
		else {
			
			toEditMode();

		}
		
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		Common.isUserActive(getActivity());
		
		// On first show onActivityCreated has already built the row; rebuilding here is harmless
		// because the private toEditMode clears the root before adding the row.
		if(mIsInEditMode){
			
			toEditMode();
			
		}
		
	}
	
	/**
	 * Only records state: it copies the current workflow id and name from mIr, which must be set,
	 * so the picker starts from them. The row itself is drawn later by the private toEditMode once
	 * the view exists.
	 */
	public void toEditMode(boolean hasEditWorkflowPermission) {
			
		mIsInEditMode = true;
		mEditedWorkflowId = mIr.getWorkflowId();
		mEditedWorkflowDescription = mIr.getWorkflowName();
		mHasEditWorkflowPermission = hasEditWorkflowPermission;
		
	}
	
	/**
	 * Clears the selection to 0 and an empty description but does not redraw any views.
	 */
	public void toViewMode() {
		
		mIsInEditMode = false;
		mEditedWorkflowId = 0;
		mEditedWorkflowDescription = "";
		
	}
	
	/**
	 * Hides the header and disables swipe refresh, so no fetch can replace the row. It then swaps
	 * all list content for one row: a "workflow" label and the current description.
	 */
	private void toEditMode(){
		
		getView().findViewById(R.id.section_ir_subview_workflow_header).setVisibility(View.GONE);
		mRefreshView.setRefreshing(false);
		mRefreshView.setEnabled(false);
		
		LinearLayout root = (LinearLayout) getView().findViewById(R.id.root_ir_subview_workflow);
		root.removeAllViews();
		
		LinearLayout row = new LinearLayout(getActivity());
		root.addView(row);
		// Row height is 50 dp converted to pixels for the current screen.
		row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Formatter.fromDipToPixel(getActivity(), 50)));
		row.setGravity(Gravity.CENTER);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
		row.setClickable(true);
		
		TextView label = new TextView(getActivity());
		row.addView(label);
		// With zero widths and weights 5 and 6, the label takes 5/11 of the row and the value
		// takes 6/11.
		label.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 5));
		label.setText(getString(R.string.workflow));
		label.setTextSize(18);
		label.setTextColor(getResources().getColor(R.color.blue));
		label.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		label.setPadding(0, 0, 10, 0);
		label.setClickable(false);
		label.setFocusable(false);
		
		TextView value = new TextView(getActivity());
		row.addView(value);
		value.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 6));
		value.setText(mEditedWorkflowDescription);
		value.setTextSize(18);
		value.setTextColor(getResources().getColor(android.R.color.black));
		value.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		value.setPadding(0, 0, 10, 0);
		value.setClickable(false);
		value.setFocusable(false);
		value.setSingleLine();
		
		mWorkflowTv = value;
		
		// Without permission the row gets no click listener and a gray background, so the value
		// can only be read.
		if(mHasEditWorkflowPermission){
			
			row.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					showLookUp();
					
				}
			});
		}
		else {
			
			row.setBackgroundColor(getResources().getColor(R.color.gray));
			
		}
		
	}
	
	/**
	 * Clears the root and inflates one item per workflow in list order, so date headers depend on
	 * that order.
	 */
	private void buildList(ArrayList<Workflow> list) {
		
		LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.root_ir_subview_workflow);
		linearLayout.removeAllViews();
        
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Date of the last shown header; a header is only shown when the date changes
        String previousString = "";
        
        for(int i = 0; i < list.size(); ++ i) {
            
            final Workflow workflow = list.get(i);
            
            View view = inflater.inflate(R.layout.list_item_workflow_history_tablet, linearLayout, false);
            
            ((TextView) view.findViewById(R.id.lbl_list_item_workflow_history_name)).setText(workflow.getWorkflowName());
            ((TextView) view.findViewById(R.id.lbl_list_item_workflow_history_step)).setText(workflow.getWorkflowStepName());
            ((TextView) view.findViewById(R.id.lbl_list_item_workflow_history_description)).setText(workflow.getNotes());
            
            // For a "Started" entry started by user code X, the text becomes "Started by X".
            StringBuilder sb = new StringBuilder(workflow.getStatus() + " by ");
            
            String tempString = "";
            
            // Only "Started", "Completed" and "Canceled" add a user code and date. Any other
            // status shows just "<status> by ", leaves the header at its layout default and does
            // not change previousString.
            if(workflow.getStatus().equals("Started")) {
                
                sb.append(workflow.getStartedByUserCode());
                
                tempString = Formatter.fromCalendarToString(workflow.getStartDate(), 2);
                
                // Only adjacent entries are grouped, and the comparison ignores case. For three
                // entries formatted as dates A, A and B, only the first and third show a header.
                if(tempString.compareToIgnoreCase(previousString) == 0) {
                
                	view.findViewById(R.id.header_list_item_workflow_history).setVisibility(View.GONE);
                	
                }
                else {
                
                	view.findViewById(R.id.header_list_item_workflow_history).setVisibility(View.VISIBLE);
                	((TextView) view.findViewById(R.id.header_list_item_workflow_history)).setText(tempString);
                	
                	previousString = tempString;
                	
                }
                
            }
            else if(workflow.getStatus().equals("Completed") || workflow.getStatus().equals("Canceled")) {
                
                sb.append(workflow.getApprovedByUserCode());
                
                tempString = Formatter.fromCalendarToString(workflow.getCompleteDate(), 2);
                
                if(tempString.compareToIgnoreCase(previousString) == 0) {
                    
                	view.findViewById(R.id.header_list_item_workflow_history).setVisibility(View.GONE);
                	
                }
                else {
                    
                	view.findViewById(R.id.header_list_item_workflow_history).setVisibility(View.VISIBLE);
                	((TextView) view.findViewById(R.id.header_list_item_workflow_history)).setText(tempString);
                	
                	previousString = tempString;
                	
                }
                
            }
            
            ((TextView) view.findViewById(R.id.lbl_list_item_workflow_history_notes)).setText(sb.toString());
            
            // Copied into a final local so the listener can open the history popup at this entry's
            // position in mWorkflowList.
            final int index = i;
            
            view.findViewById(R.id.btn_list_item_workflow_history).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    showWorkflow(index);
                    
                }
            });
            
            linearLayout.addView(view);
            
        }
        
    }
	
	private void showErrorDialog(WebServiceUtil.WebServiceErrorCode errorCode, String errorMessage) {
        
        try {
        	
        	// A null or empty message falls back to the generic web-service failure text.
        	if(errorMessage == null || errorMessage.length() == 0) {
        		
        		errorMessage = getString(R.string.web_service_failed);
        		
        	}
        	
            // Retry starts a fresh task and Cancel only dismisses. Any exception while building
            // the dialog is printed and no dialog is shown, for example getString failing once the
            // fragment is detached.
            SimpleDialog.createWarningDialog(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), errorCode), errorMessage, getString(R.string.retry), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                	new IrSubviewWorkflowFragment.WorkflowListTask().execute();
                    
                    dialog.dismiss();
                    
                }
                
            }, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                    dialog.dismiss();
                    
                }
            });
            
        }
        catch(Exception e) {
            
            e.printStackTrace();
            
        }
        
    }
	
	private void showLookUp() {
		
		// The popup is shown before the lookup is placed into popup_main_menu_root.
		mPopupController.showPopup();
		
		LookUpFragment lookup = new LookUpFragment();
		
		lookup.setObjectType(Common.ObjectType.INVOICE_REGISTER);
		lookup.setLookupType(Common.LookUpType.WORKFLOW);
		// This fragment implements LookUpCaller, and the didSelect and didDeselect methods below
		// take the lookup's result.
		lookup.setTargetFragment(this, 0);
		lookup.setIsSingleSelection(true);
		lookup.setPopupController(mPopupController);
		lookup.setPopupRootFragmentName("look_up_fragment");
		lookup.setDisableNavigation(true);
		lookup.setShowConfirmExit(false);
		lookup.setUseLightTheme(true);
		
		// Preselects the current choice by id; the list holds 0 when nothing is chosen.
		ArrayList<Integer> selectedIds = new ArrayList<Integer>();
		selectedIds.add(mEditedWorkflowId);
		lookup.setSelectedIds(selectedIds);
		lookup.setSelectByType(Common.LookUpSelectBy.ID);
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
        
        // The back-stack entry shares the fragment's tag, so going back removes the lookup by that
        // name.
        ft.replace(R.id.popup_main_menu_root, lookup, "look_up_fragment");
        ft.addToBackStack("look_up_fragment");
        ft.commit();
		
	}
	
	/**
	 * page is an index into mWorkflowList, taken from the clicked item in buildList.
	 */
	private void showWorkflow(int page) {
		
		mPopupController.showPopup();
		
		WorkflowRoot workflow = new WorkflowRoot();
		
		workflow.setCurrentPage(page);
		workflow.setObjectId(mIr.getIrId());
		workflow.setObjectType(Common.ObjectType.INVOICE_REGISTER);
		workflow.setWorkflowList(mWorkflowList);
		workflow.setPopupController(mPopupController);
		workflow.setPopupRootFragmentName("workflow_history_root");
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		
        ft.replace(R.id.popup_main_menu_root, workflow, "workflow_history_root");
        ft.addToBackStack("workflow_history_root");
        ft.commit();
		
	}
	
	@Override
    public void didSelectLookupValue(Common.LookUpType type, LookupItem item) {
        
		// Stores the picked item and updates the row label if the edit row has been built.
		mEditedWorkflowId = item.getId();
		mEditedWorkflowDescription = item.getDescription();
		
		if(mWorkflowTv != null) {
			
			mWorkflowTv.setText(mEditedWorkflowDescription);
			
		}
		
    }
    
    @Override
    public void didDeselectLookupValue(Common.LookUpType type, LookupItem item) {
    
    	// Deselecting clears the choice to 0 and an empty description, as toViewMode does.
    	mEditedWorkflowId = 0;
    	mEditedWorkflowDescription = "";
		
		if(mWorkflowTv != null) {
			
			mWorkflowTv.setText(mEditedWorkflowDescription);
			
		}
    	
    }
    
    @Override
    public void didDeselectAllLookupValues(Common.LookUpType type) {
        
    	mEditedWorkflowId = 0;
    	mEditedWorkflowDescription = "";
		
		if(mWorkflowTv != null) {
			
			mWorkflowTv.setText(mEditedWorkflowDescription);
			
		}
    	
    }
    
    @Override
    public boolean onBackPressed() {
        
    	// Always returns false; this fragment does no back-key handling of its own.
    	return false;
    	
    }
	
	/**
	 * Each run makes a new WorkflowHistoryWs and reads the error code, message and list from it
	 * after the call.
	 */
	private class WorkflowListTask extends AsyncTask<Void, Void, Void> {
	        
        private final WorkflowHistoryWs mWs = new WorkflowHistoryWs();
        
        @Override
        protected void onPreExecute() {
            
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            
            try{
                
                mWs.setObjectId(mIr.getIrId());
                mWs.setObjectType(Common.ObjectType.INVOICE_REGISTER);
                mWs.workflowHistory(getActivity());
                
            }
            catch(Exception e){
                
                mWs.setErrorMessage(e.getMessage());
                // Cancelling from the background makes AsyncTask run onCancelled on the UI thread
                // instead of onPostExecute.
                cancel(true);
                
            }
            
            return null;
            
        }
        
        @Override
        protected void onPostExecute(Void v) {
            
            try{
            
            	// The refresh spinner is stopped whether the call succeeded or failed.
            	mRefreshView.setRefreshing(false);
            	
                // When the code is not OK, the old list stays as it is and a retry dialog is
                // shown.
                if(mWs.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK){
                    
                	// Clearing and refilling keeps the same list instance that any open
                	// WorkflowRoot received.
                	mWorkflowList.clear();
                	mWorkflowList.addAll(mWs.getWorkflowList());
                	
                    buildList(mWorkflowList);
                    
                }
                else {
                	
                	showErrorDialog(mWs.getErrorCode(), mWs.getErrorMessage());
                	
                }
                
            }
            catch(Exception e){
                
                e.printStackTrace();
                
            }
            
        }
        
        @Override
        protected void onCancelled() {
            
            try {
            	
            	mRefreshView.setRefreshing(false);
            	            	
            	// Only this exact message leads to the certificate acceptance dialog, where
            	// accepting reruns the task. Every other failure shows the retry dialog.
            	if("Certificate PIN Error".equals(mWs.getErrorMessage())) {
            		
            		Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
    					
    					@Override
    					public void accepted() {
    						
    						new WorkflowListTask().execute();
    						
    					}
    				}).show();
            		
            	}
            	else {
            		
            		showErrorDialog(mWs.getErrorCode(), mWs.getErrorMessage());
            		
            	}
            	
            } catch(Exception e) {
                
                e.printStackTrace();
                
            }
            
        }
        
    }

}
