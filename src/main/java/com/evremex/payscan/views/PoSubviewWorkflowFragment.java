/*
 * Shows a purchase order's workflow history, or, in edit mode, a single row for picking the
 * order's workflow. On start, WorkflowListTask fetches the history in the background, copies it
 * into mWorkflowList and hands it to buildList, which inflates one row per entry. Each row's
 * button opens WorkflowRoot on the same list at that row's index. In edit mode,
 * toEditMode(boolean) first records the Po's workflow, and the private toEditMode then builds the
 * row whose tap opens a lookup popup. The lookup callbacks write the chosen id and description
 * back into the edit state. setPo and setPopupController must be called before the fragment runs,
 * because fetching, edit mode and both popups read those fields.
 */
package com.evremex.payscan.views;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.LookupItem;
import com.evremex.payscan.classes.Po;
import com.evremex.payscan.classes.Workflow;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Common.LookUpSelectBy;
import com.evremex.payscan.util.Common.LookUpType;
import com.evremex.payscan.util.Common.ObjectType;
import com.evremex.payscan.util.Common.OnInvalidCertificateAcceptance;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.LookUpCaller;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.webservices.WebServiceUtil;
import com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode;
import com.evremex.payscan.webservices.WorkflowHistoryWs;

import java.util.ArrayList;

public class PoSubviewWorkflowFragment extends Fragment implements LookUpCaller, BackKeyListener {

	/**
	 * Supplies the order id for every history fetch and for WorkflowRoot, and the starting
	 * workflow for edit mode.
	 */
	private Po mPo;

	private PopupController mPopupController;

	/**
	 * The workflow chosen in edit mode, where 0 and an empty description mean nothing is selected;
	 * it is set by toEditMode(boolean) and the lookup callbacks and is reset by toViewMode and the
	 * deselect callbacks.
	 */
	private int mEditedWorkflowId = 0;
	private String mEditedWorkflowDescription = "";

	/**
	 * The value label of the edit-mode row; it stays null until that row has been built, which is
	 * why the lookup callbacks check for null before writing to it.
	 */
	private TextView mWorkflowTv;

	/**
	 * Chosen before the view exists; onActivityCreated uses it to pick between fetching the list
	 * and building the edit row.
	 */
	private boolean mIsInEditMode = false;

	private boolean mHasEditWorkflowPermission = false;

	/**
	 * Final and refilled in place on each successful fetch, so its order matches the rows from
	 * buildList and the index handed to showWorkflow.
	 */
	private final ArrayList<Workflow> mWorkflowList = new ArrayList<Workflow>();

	private SwipeRefreshLayout mRefreshView;

	// --------------------------------------------------------------------------------------------
	// getters/setters:
	// --------------------------------------------------------------------------------------------

	/**
	 * @param po the po to set
	 */
	public void setPo(Po po) {
		this.mPo = po;
	}

	/**
	 * @return the editedWorkflowId
	 */
	public int getEditedWorkflowId() {
		// Returns the edited workflow id, which is 0 when no workflow is selected.
		return mEditedWorkflowId;
	}

	/**
	 * @return the workflowId
	 */
	public int getWorkflowId() {
		// Returns the same edited id as getEditedWorkflowId.
		return mEditedWorkflowId;
	}

	/**
	 * @param popupController the popupController to set
	 */
	public void setPopupController(PopupController popupController) {
		this.mPopupController = popupController;
	}

	// --------------------------------------------------------------------------------------------
	// initialization:
	// --------------------------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.po_subview_workflow, container, false);

		// upper case the first letter:
		TextView lblWorkflows = (TextView) v.findViewById(R.id.lbl_po_subview_workflow_workflows);
		// Rewrites each label's layout text with its first letter capitalised.
		lblWorkflows.setText(Common.capitalizeString(lblWorkflows.getText().toString()));

		TextView lblStep = (TextView) v.findViewById(R.id.lbl_po_subview_workflow_step);
		lblStep.setText(Common.capitalizeString(lblStep.getText().toString()));

		TextView lblNotes = (TextView) v.findViewById(R.id.lbl_po_subview_workflow_notes);
		lblNotes.setText(Common.capitalizeString(lblNotes.getText().toString()));

		TextView lblDescription = (TextView) v.findViewById(R.id.lbl_po_subview_workflow_description);
		lblDescription.setText(Common.capitalizeString(lblDescription.getText().toString()));

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// checks whether the user is still active:
		Common.isUserActive(getActivity());

		// configure the refresh view:
		mRefreshView = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_view);
		// Each swipe starts a new task instance, since an AsyncTask can only execute once.
		mRefreshView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				new WorkflowListTask().execute();
			}
		});

		// if the screen is not in the edit mode, than fetch a new list:
		// - otherwise go to the edit mode:
		if (!mIsInEditMode) {
			// History is fetched only in view mode; edit mode shows its single row and never loads
			// the list.
			new WorkflowListTask().execute();
		} else {
			// onResume calls toEditMode again right after this; the view stays correct because
			// toEditMode clears the root before building.
			toEditMode();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// checks whether the user is still active:
		Common.isUserActive(getActivity());

		// if the screen was in the edit mode, than go back to the edit mode again:
		if (mIsInEditMode) {
			// Rebuilds the edit row each time the fragment resumes, so it shows the latest edited
			// description.
			toEditMode();
		}
	}

	// --------------------------------------------------------------------------------------------
	// methods:
	// --------------------------------------------------------------------------------------------

	/**
	 * sets the view to the edit mode.
	 *
	 * @param hasEditWorkflowPermission
	 */
	public void toEditMode(boolean hasEditWorkflowPermission) {
		// Only records state and touches no views; the row appears when onActivityCreated or
		// onResume next runs. mPo must already be set, as it is read directly here.
		mIsInEditMode = true;
		mEditedWorkflowId = mPo.getWorkflowId();
		mEditedWorkflowDescription = mPo.getWorkflowName();
		mHasEditWorkflowPermission = hasEditWorkflowPermission;
	}

	/**
	 * reverts from the edit mode.
	 */
	@SuppressWarnings("unused")
	public void toViewMode() {
		// Clears the edit state only; the history list is shown the next time onActivityCreated
		// runs.
		mIsInEditMode = false;
		mEditedWorkflowId = 0;
		mEditedWorkflowDescription = "";
	}

	// --------------------------------------------------------------------------------------------
	// helper methods:
	// --------------------------------------------------------------------------------------------

	/**
	 * switches the view to the edit mode.
	 */
	private void toEditMode() {
		// Removing every child first replaces either the history list or an earlier edit row, so
		// repeated calls never stack rows.
		LinearLayout root = (LinearLayout) getView().findViewById(R.id.root_po_subview_workflow);
		root.removeAllViews();

		LinearLayout row = new LinearLayout(getActivity());
		root.addView(row);

		// Row height is 50 dp converted to pixels for the current screen density.
		LayoutParams rowLayout = new LayoutParams(LayoutParams.MATCH_PARENT, Formatter.fromDipToPixel(getActivity(), 50));
		row.setLayoutParams(rowLayout);
		row.setGravity(Gravity.CENTER);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
		row.setClickable(true);

		TextView lblName = new TextView(getActivity());
		row.addView(lblName);

		// Weights 5 and 6 with zero width split the row so the label takes 5/11 and the value
		// 6/11.
		LayoutParams nameLayout = new LayoutParams(0, LayoutParams.MATCH_PARENT, 5);
		lblName.setLayoutParams(nameLayout);
		lblName.setText(getString(R.string.workflow));
		lblName.setTextSize(18);
		lblName.setTextColor(getResources().getColor(R.color.blue));
		lblName.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		lblName.setPadding(0, 0, 10, 0);
		lblName.setClickable(false);
		lblName.setFocusable(false);

		TextView lblValue = new TextView(getActivity());
		row.addView(lblValue);

		LayoutParams valueLayout = new LayoutParams(0, LayoutParams.MATCH_PARENT, 6);
		lblValue.setLayoutParams(valueLayout);
		lblValue.setText(mEditedWorkflowDescription);
		lblValue.setTextSize(18);
		lblValue.setTextColor(getResources().getColor(android.R.color.black));
		lblValue.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		lblValue.setPadding(0, 0, 10, 0);
		lblValue.setClickable(false);
		lblValue.setFocusable(false);
		lblValue.setSingleLine();

		// saves the reference:
		mWorkflowTv = lblValue;

		// Only users with permission get a tap handler that opens the lookup; otherwise the gray
		// background replaces the clickable drawable and tapping does nothing.
		if (mHasEditWorkflowPermission) {
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showLookUp();
				}
			});
		} else {
			row.setBackgroundColor(getResources().getColor(R.color.gray));
		}
	}

	/**
	 * builds the workflow list.
	 *
	 * @param list
	 */
	private void buildList(ArrayList<Workflow> list) {
		// Rows with the same date share one header. With dates A, A, B, the headers show A,
		// hidden, B. Only entries marked "Started", "Completed" or "Canceled" get a date; others
		// keep the layout's default header and leave prevDate unchanged.
		final LinearLayout list_items = (LinearLayout) getView().findViewById(R.id.root_po_subview_workflow);
		list_items.removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		String prevDate = "";
		for (int i = 0; i < list.size(); i++) {
			// A final copy of the loop index so that each button's listener opens its own entry.
			final int index = i;
			final Workflow workflow = list.get(i);
			final View view = inflater.inflate(R.layout.list_item_workflow_history_tablet, list_items, false);
			((TextView) view.findViewById(R.id.lbl_list_item_workflow_history_name)).setText(workflow.getWorkflowName());
			((TextView) view.findViewById(R.id.lbl_list_item_workflow_history_step)).setText(workflow.getWorkflowStepName());
			// Starts as, for example, "Started by " and gets the user code appended below; any
			// other status keeps only "<status> by ".
			StringBuilder status = new StringBuilder(workflow.getStatus() + " by ");
			String date;
			// Started entries use the start date and the starting user; finished entries use the
			// completion date and the approving user.
			if (workflow.getStatus().equals("Started")) {
				date = Formatter.fromCalendarToString(workflow.getStartDate(), 2);
				status.append(workflow.getStartedByUserCode());
				if (date.compareToIgnoreCase(prevDate) == 0) {
					view.findViewById(R.id.header_list_item_workflow_history).setVisibility(View.GONE);
				} else {
					view.findViewById(R.id.header_list_item_workflow_history).setVisibility(View.VISIBLE);
					((TextView) view.findViewById(R.id.header_list_item_workflow_history)).setText(date);
					prevDate = date;

				}
			} else if (workflow.getStatus().equals("Completed") || workflow.getStatus().equals("Canceled")) {
				date = Formatter.fromCalendarToString(workflow.getCompleteDate(), 2);
				status.append(workflow.getApprovedByUserCode());
				if (date.compareToIgnoreCase(prevDate) == 0) {
					view.findViewById(R.id.header_list_item_workflow_history).setVisibility(View.GONE);
				} else {
					view.findViewById(R.id.header_list_item_workflow_history).setVisibility(View.VISIBLE);
					((TextView) view.findViewById(R.id.header_list_item_workflow_history)).setText(date);
					prevDate = date;
				}
			}
			((TextView) view.findViewById(R.id.lbl_list_item_workflow_history_notes)).setText(status.toString());
			((TextView) view.findViewById(R.id.lbl_list_item_workflow_history_description)).setText(workflow.getNotes());
			// Opens WorkflowRoot on the entry at this row's index in mWorkflowList.
			final View item_workflow_history_button = view.findViewById(R.id.btn_list_item_workflow_history);
			item_workflow_history_button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showWorkflow(index);
				}
			});
			list_items.addView(view);
		}
	}

	/**
	 * shows an error dialog.
	 *
	 * @param code
	 * @param errorMessage
	 */
	private void showErrorDialog(WebServiceErrorCode code, String errorMessage) {
		// A null or empty message falls back to the generic web-service text. Retry starts a fresh
		// fetch, and any exception while building the dialog is only printed.
		try {
			if (errorMessage == null || errorMessage.length() == 0) {
				errorMessage = getString(R.string.web_service_failed);
			}

			SimpleDialog.createWarningDialog(
					getActivity(),
					WebServiceUtil.getErrorCodeString(getActivity(), code),
					errorMessage,
					getString(R.string.retry), getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							new WorkflowListTask().execute();
							dialog.dismiss();
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * shows the lookup screen.
	 */
	private void showLookUp() {
		// shows the popup:
		mPopupController.showPopup();

		// creates the lookup fragment:
		LookUpFragment lookUp = new LookUpFragment();
		// Single-selection workflow lookup targeting this fragment, which implements LookUpCaller;
		// the callbacks below receive the chosen or cleared value.
		lookUp.setObjectType(ObjectType.PURCHASE_ORDER);
		lookUp.setLookupType(LookUpType.WORKFLOW);
		lookUp.setTargetFragment(PoSubviewWorkflowFragment.this, 0);
		lookUp.setIsSingleSelection(true);
		lookUp.setPopupController(mPopupController);
		lookUp.setPopupRootFragmentName("look_up_fragment");
		lookUp.setDisableNavigation(true);
		lookUp.setShowConfirmExit(false);
		lookUp.setUseLightTheme(true);

		ArrayList<Integer> selectedIds = new ArrayList<Integer>();
		// Preselects the current edited id by ID; when nothing is chosen, this list holds 0.
		selectedIds.add(mEditedWorkflowId);
		lookUp.setSelectedIds(selectedIds);
		lookUp.setSelectByType(LookUpSelectBy.ID);

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Puts the lookup in the popup container under one tag used for both the fragment and the
		// back-stack entry, so pressing back pops it.
		fragmentTransaction.replace(R.id.popup_main_menu_root, lookUp, "look_up_fragment");
		fragmentTransaction.addToBackStack("look_up_fragment");
		fragmentTransaction.commit();
	}

	/**
	 * shows the workflow screen.
	 */
	private void showWorkflow(int index) {
		// shows the popup:
		mPopupController.showPopup();

		// creates the workflow fragment:
		WorkflowRoot workflow_root = new WorkflowRoot();
		// The starting page is the tapped row's index, which matches the order of mWorkflowList.
		workflow_root.setCurrentPage(index);
		workflow_root.setObjectId(mPo.getPoId());
		workflow_root.setObjectType(ObjectType.PURCHASE_ORDER);
		workflow_root.setWorkflowList(mWorkflowList);
		workflow_root.setPopupController(mPopupController);
		workflow_root.setPopupRootFragmentName("workflow_history_root");

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.popup_main_menu_root, workflow_root, "workflow_history_root");
		fragmentTransaction.addToBackStack("workflow_history_root");
		fragmentTransaction.commit();
	}

	// --------------------------------------------------------------------------------------------
	// overrides:
	// --------------------------------------------------------------------------------------------

	@Override
	public void didSelectLookupValue(LookUpType type, LookupItem item) {
		// Stores the selection even if the row has not been built; toEditMode shows it the next
		// time it runs.
		mEditedWorkflowId = item.getId();
		mEditedWorkflowDescription = item.getDescription();

		if (mWorkflowTv != null) {
			mWorkflowTv.setText(mEditedWorkflowDescription);
		}
	}

	@Override
	public void didDeselectLookupValue(LookUpType type, LookupItem item) {
		// Returns the edit state to "nothing selected": id 0 and empty text.
		mEditedWorkflowId = 0;
		mEditedWorkflowDescription = "";

		if (mWorkflowTv != null) {
			mWorkflowTv.setText("");
		}
	}

	@Override
	public void didDeselectAllLookupValues(LookUpType type) {
		// Clears the selection the same way as a single deselect.
		mEditedWorkflowId = 0;
		mEditedWorkflowDescription = "";

		if (mWorkflowTv != null) {
			mWorkflowTv.setText("");
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	// --------------------------------------------------------------------------------------------
	// tasks
	// --------------------------------------------------------------------------------------------

	/**
	 * get the workflow history for a given object from the web service.
	 */
	private class WorkflowListTask extends AsyncTask<Void, Void, Void> {

		/**
		 * A new service object per task, so one run's error code or message never carries into the
		 * next.
		 */
		private final WorkflowHistoryWs mWebService = new WorkflowHistoryWs();

		// --------------------------------------------------------------------------------------------
		// thread methods:
		// --------------------------------------------------------------------------------------------

		@Override
		protected void onPreExecute() {
			// Shows the spinner in place of the list; if the view is already gone, the lookup
			// throws and the task is cancelled.
			try {
				// update the view:
				getView().findViewById(R.id.spinner_po_subview_workflow).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.refresh_view).setVisibility(View.GONE);
			} catch (Exception e) {
				cancel(true);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A thrown exception stores its message and cancels the task, so onCancelled runs
				// instead of onPostExecute.
				mWebService.setObjectId(mPo.getPoId());
				mWebService.setObjectType(ObjectType.PURCHASE_ORDER);
				mWebService.workflowHistory(getActivity());
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// update the view:
				mRefreshView.setRefreshing(false);

				// Only an OK code replaces the list; on any other code the current rows stay and
				// an error dialog offers a retry.
				if (mWebService.getErrorCode() == WebServiceErrorCode.OK) {
					mWorkflowList.clear();
					mWorkflowList.addAll(mWebService.getWorkflowList());
					buildList(mWorkflowList);
				} else {
					// show an alert:
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
				}

				// update the view:
				getView().findViewById(R.id.spinner_po_subview_workflow).setVisibility(View.GONE);
				getView().findViewById(R.id.refresh_view).setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			// Undoes onPreExecute's spinner and hides the refresh indicator before showing any
			// dialog.
			try {
				// update the view:
				getView().findViewById(R.id.spinner_po_subview_workflow).setVisibility(View.GONE);
				getView().findViewById(R.id.refresh_view).setVisibility(View.VISIBLE);
				mRefreshView.setRefreshing(false);

				// An exact message match switches to the certificate dialog. Accepting it reruns
				// the fetch. A null message falls through to the error dialog.
				if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
					Common.getInvalidCertificateAlertDialog(getActivity(), new OnInvalidCertificateAcceptance() {
						@Override
						public void accepted() {
							// try again:
							new WorkflowListTask().execute();
						}
					}).show();
				} else {
					// show an alert:
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
