/*
 * Describes one step a workflow can move to next: its id, its name, and whether it needs notes,
 * completes the workflow or rejects it.
 */
package com.evremex.payscan.classes;

public class WorkflowNextStep {
	
	private int    mId = 0;
	private String mName = "";	
	private boolean mNotesRequired = false;
	private boolean mIsCompletionStep = false;
	private boolean mIsRejectionStep = false;

	public String getName() {
		return mName;
	}
	
	public void setName(String workflowStepName) {
		this.mName = workflowStepName;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}
	
	public boolean getNotesRequired() {
		return mNotesRequired;
	}

	public void setNotesRequired(String value) {
		// The match ignores case, so "true" or "TRUE" sets the flag and any other text clears it.
		// A null value throws NullPointerException. The other two string setters follow the same
		// rule.
		this.mNotesRequired = value.compareToIgnoreCase("True") == 0;
	}
	
	public boolean isCompletionStep() {
		return mIsCompletionStep;
	}

	public void setIsCompletionStep(String value) {
		this.mIsCompletionStep = value.compareToIgnoreCase("True") == 0;
	}

	public boolean isRejectionStep() {
		return mIsRejectionStep;
	}

	public void setIsRejectionStepp(String value) {
		this.mIsRejectionStep = value.compareToIgnoreCase("True") == 0;
	}
}
