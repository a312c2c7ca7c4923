/*
 * Shows the details of one workflow step: workflow and step names, status, start and completion
 * times, notes, and the user tied to the step. Callers pass a Workflow and the owning object's id
 * and type through setters before the view is created, because onCreateView reads them once to
 * build the whole screen. Tapping the user cell opens a UserFragment for that user on top of this
 * screen. The object and popup settings go with it, so the user screen opens in the same pane or
 * popup.
 */
package com.evremex.payscan.views;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Workflow;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;

/**
 * Displays the given workflow details
 */
public class WorkflowFragment extends Fragment implements BackKeyListener {
	
	/**
	 * Object id and type are not displayed here; they are only forwarded to the UserFragment
	 * opened from the user cell.
	 */
	private int mObjectId = 0;
	private Common.ObjectType mObjectType = Common.ObjectType.INVOICE_REGISTER;
	
	// Index of the workflow in the history
	private int mWorkflowIndex = 0;
	// Workflow to display
	private Workflow mWorkflow = null;
	
	// Used in case the app is displaying in two pane mode.
	private PopupController mPopupController;

	// Used to return home back
	private String mPopupRootFragmentName = "";
	
	public void setObjectId(int id) {
		this.mObjectId = id;
	}
	
	public void setObjectType(Common.ObjectType type) {
		this.mObjectType = type;
	}
	
	public void setWorkflowIndex(int index) {
		this.mWorkflowIndex = index;
	}
	
	public int getWorkflowIndex() {
		return this.mWorkflowIndex;
	}
	
	public void setWorkflow(Workflow workflow) {
		this.mWorkflow = workflow;
	}
	
	public Workflow getWorkflow() {
		return this.mWorkflow;
	}
	
	/**
	 * Allow the fragment to show the popup, close the popup, or close itself
	 * @param controller - The pop up controller.
	 */
	public void setPopupController(PopupController controller) {
		this.mPopupController = controller;
	}

	/**
	 * Used to return home back if in two pane mode
	 * @param name - The name of the fragment to return.
	 */
	public void setPopupRootFragmentName(String name) {
		this.mPopupRootFragmentName = name;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View convertView = inflater.inflate(R.layout.workflow_history, container, false);

		TextView notesTextView = (TextView) convertView.findViewById(R.id.lbl_workflow_notes);

		// Transparent on extra large screens, white otherwise
		notesTextView.setBackgroundColor(Common.isXLargeScreen(getActivity()) ? Color.TRANSPARENT
				: Color.WHITE);
		
		// With no workflow set, the inflated layout is returned unfilled and no click handler is
		// attached.
		if (mWorkflow != null) {
			notesTextView.setText(mWorkflow.getNotes());
			
			((TextView) convertView.findViewById(R.id.lbl_workflow_workflow))
				.setText(mWorkflow.getWorkflowName());
			((TextView) convertView.findViewById(R.id.lbl_workflow_step))
				.setText(mWorkflow.getWorkflowStepName());
			((TextView) convertView.findViewById(R.id.lbl_workflow_status))
				.setText(mWorkflow.getStatus());
			((TextView) convertView.findViewById(R.id.lbl_workflow_start_date))
				.setText(Formatter.fromCalendarToStringWithTime(mWorkflow.getStartDate()));
			((TextView) convertView.findViewById(R.id.lbl_workflow_complete_date))
				.setText(Formatter.fromCalendarToStringWithTime(mWorkflow.getCompleteDate()));
			((TextView) convertView.findViewById(R.id.title_workflow_user))
				.setText(getString((mWorkflow.getStatus().compareTo("Started") == 0) ? R.string.started_by : R.string.approved_by));
			((TextView) convertView.findViewById(R.id.lbl_workflow_user))
				.setText((mWorkflow.getStatus().compareTo("Started") == 0) ? mWorkflow.getStartedByUserCode() : mWorkflow.getApprovedByUserCode());
			
			// Status "Started" is matched exactly and case-sensitively, since compareTo returning
			// 0 means the strings are equal. A started step shows the starting user and hides the
			// completion date and notes; any other status shows the approving user and both
			// sections. The id and name are final so the click listener below can capture them.
			final int workflowUserId;
			final String workflowUserName;
			if (mWorkflow.getStatus().compareTo("Started") == 0) {
				workflowUserId = mWorkflow.getStartedByUserId();
				workflowUserName = mWorkflow.getStartedByUserCode();
				(convertView.findViewById(R.id.section_workflow_complete_date)).setVisibility(View.GONE);
				(convertView.findViewById(R.id.section_workflow_notes)).setVisibility(View.GONE);
			} else {
				workflowUserId = mWorkflow.getApprovedByUserId();
				workflowUserName = mWorkflow.getApprovedByUserCode();
				(convertView.findViewById(R.id.section_workflow_complete_date)).setVisibility(View.VISIBLE);
				(convertView.findViewById(R.id.section_workflow_notes)).setVisibility(View.VISIBLE);
			}
			
			// Set onclick function for the user
			LinearLayout cellLayout = (LinearLayout) convertView.findViewById(R.id.cell_workflow_user);
			TextView userTextView = (TextView) convertView.findViewById(R.id.lbl_workflow_user);
			// The handler is attached only when the displayed user code is non-empty, so a blank
			// user cell does nothing when tapped.
			if (userTextView.getText().toString().length() > 0) {
				cellLayout.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								UserFragment userFragment = new UserFragment();
								userFragment.setUserId(workflowUserId);
								userFragment.setUserName(workflowUserName);
								userFragment.setObjectId(mObjectId);
								userFragment.setObjectType(mObjectType);
								userFragment.setPopupController(mPopupController);
								userFragment.setPopupRootFragmentName(mPopupRootFragmentName);
								
								FragmentTransaction transaction = getFragmentManager().beginTransaction();
								transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
						                R.anim.slide_in_left, R.anim.slide_out_right);
						        // add rather than replace keeps this fragment underneath, and the
						        // back stack entry lets back remove the user screen and return
						        // here. The container is the popup root on extra-large screens and
						        // the left pane otherwise.
						        transaction.add(Common.isXLargeScreen(getActivity()) ? R.id.popup_main_menu_root : R.id.left_pane,
						                userFragment,
						                "user_fragment");
						        transaction.addToBackStack("user_fragment");
						        transaction.commit();
							}
						});
			}
		}
		
		return convertView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Common.isUserActive(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Common.isUserActive(getActivity());
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
