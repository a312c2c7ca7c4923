/*
 * Holds one workflow record as serializable data: its name, current step, status, who started and
 * approved it (each as a code and a numeric id), notes, start and completion dates, and a
 * selection flag. Each member is a plain field with a getter and setter and no checks, so strings
 * start empty, ids start at 0 and dates stay null until set.
 */
package com.evremex.payscan.classes;

import java.io.Serializable;
import java.util.Calendar;

public class Workflow implements Serializable {
	/**
	 * Fixed stream version id; Java serialization rejects stored objects whose id differs, so
	 * change it only when the field layout changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;
	
	private String  mWorkflowName = "";
	private String  mWorkflowStepName = "";	
	private String  mStatus = "";
	private String  mStartedByUserCode = "";	
	private int     mStartedByUserId = 0;
	private String  mApprovedByUserCode = "";	
	private int     mApprovedByUserId = 0;
	private String  mNotes = "";
	/**
	 * Null means the date was never set, so readers must check for null before use.
	 */
	private Calendar mStartDate = null;
	private Calendar mCompleteDate = null;
	
	/**
	 * The field is not transient, so the selection state is serialized along with the workflow
	 * data.
	 */
	private boolean mSelected = false;
	
	public boolean isSelected() {
		return mSelected;
	}
	
	public void setSelected(boolean isSelected) {
		this.mSelected = isSelected;
	}
	
	public String getWorkflowName() {
		return mWorkflowName;
	}
	
	public void setWorkflowName(String workflowName) {
		this.mWorkflowName = workflowName;
	}		

	public String getWorkflowStepName() {
		return mWorkflowStepName;
	}
	
	public void setWorkflowStepName(String workflowStepName) {
		this.mWorkflowStepName = workflowStepName;
	}		

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		this.mStatus = status;
	}

	public String getStartedByUserCode() {
		return mStartedByUserCode;
	}
	
	public void setStartedByUserCode(String userCode) {	
		mStartedByUserCode = userCode;
	}
	
	public int getStartedByUserId() {
		return mStartedByUserId;
	}
	
	public void setStartedByUserId(int userId) {
		this.mStartedByUserId = userId;
	}
	
	public String getApprovedByUserCode() {
		return mApprovedByUserCode;
	}
	
	public void setApprovedByUserCode(String userCode) {	
		mApprovedByUserCode = userCode;
	}

	public int getApprovedByUserId() {
		return mApprovedByUserId;
	}
	
	public void setApprovedByUserId(int userId) {
		this.mApprovedByUserId = userId;
	}
	
	public String getNotes() {
		return mNotes;
	}
	
	public void setNotes(String notes) {
		this.mNotes = notes;
	}
	
	public Calendar getStartDate() {
		return mStartDate;
	}
	
	public void setStartDate(Calendar startDate) {
		// The setter keeps the caller's own Calendar object, so later changes to that object show
		// through getStartDate.
		this.mStartDate = startDate;
	}
	
	public Calendar getCompleteDate() {
		return mCompleteDate;
	}
	
	public void setCompleteDate(Calendar completeDate) {
		this.mCompleteDate = completeDate;
	}
}
