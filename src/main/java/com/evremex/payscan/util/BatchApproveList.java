/*
 * Contract for a list that gathers ids by type into a batch selection and reports batch progress.
 */
package com.evremex.payscan.util;

import android.app.Activity;

public interface BatchApproveList {
	public Activity getActivity();
	public void showCheckedItemsOnly();
	public void addIdToBatchSelection(int type, int id);
	public void removeIdFromBatchSelection(int type, int id);
	public void updateBatchProgress(int type, boolean finish, String status);
}
