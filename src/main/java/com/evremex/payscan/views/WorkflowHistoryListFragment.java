package com.evremex.payscan.views;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Workflow;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.util.WorkflowHistoryComparator;
import com.evremex.payscan.webservices.WebServiceUtil;
import com.evremex.payscan.webservices.WorkflowHistoryWs;

import java.util.ArrayList;
import java.util.Collections;

public class WorkflowHistoryListFragment extends ListFragment implements BackKeyListener {

    public static final String FRAGMENT_NAME = "workflow_history_list_fragment";

    private int mObjectId;

    private Common.ObjectType mObjectType;

    private WorkflowHistoryAdapter mAdapter;

    private SwipeRefreshLayout mRefreshView;

    // saved results
    private ArrayList<Workflow> mWorkflowList;

    /**
     * Must be set before onActivityCreated, which starts the first load.
     */
    public void setObjectId(int objectId) {

        mObjectId = objectId;
    }

    public void setObjectType(Common.ObjectType objectType) {

        mObjectType = objectType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.workflow_history_list, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // mark the user as active
        Common.isUserActive(getActivity());

        // hide the list dividers
        getListView().setDividerHeight(0);

        // setup UI event handling for refreshing the list
        mRefreshView = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_view);
        mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // An AsyncTask can run only once, so every refresh needs a new instance.
                WorkflowListTask workflowListTask = new WorkflowListTask();
                workflowListTask.execute();
            }
        });

        // start the async task to load the data
        WorkflowListTask workflowListTask = new WorkflowListTask();
        workflowListTask.execute();
    }

    @Override
    public void onResume() {

        super.onResume();

        // mark the user as active
        Common.isUserActive(getActivity());
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {

        // create workflow root and forward the parameters
        WorkflowRoot workflowRoot = new WorkflowRoot();
        // The list passed below is the same sorted list the adapter shows.
        workflowRoot.setCurrentPage(position);
        workflowRoot.setObjectId(mObjectId);
        workflowRoot.setObjectType(mObjectType);
        workflowRoot.setWorkflowList(mWorkflowList);

        // create transaction to replace the current page with
        // the workflow root page
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        trans.replace(R.id.left_pane, workflowRoot, "workflow_history_root");

        // keep the workflow root fragment in the back stack
        trans.addToBackStack("workflow_history_root");

        // commit this transaction
        trans.commit();
    }

    /*
     * Private method to show an error dialog with a retry option
     */
    private void showErrorDialog(WebServiceUtil.WebServiceErrorCode errorCode, String errorMessage) {

        try {
            // Null or empty messages fall back to the generic failure text.
            if ((errorMessage == null) || (errorMessage.length() == 0)) {

                errorMessage = getString(R.string.web_service_failed);
            }

            SimpleDialog.createWarningDialog(getActivity(),
                    WebServiceUtil.getErrorCodeString(getActivity(),
                            errorCode),
                    errorMessage, getString(R.string.retry), getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {

                            // reload the workflow list
                            WorkflowListTask workflowListTask = new WorkflowListTask();
                            workflowListTask.execute();

                            // dismiss this dialog
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {

                            // just dismiss this dialog
                            dialog.dismiss();
                        }
                    });

        } catch (Exception e) {

            // getString throws when the fragment is no longer attached; that is caught and printed
            // here rather than crashing.
            e.printStackTrace();
        }
    }

    /*
     * Private class to fetch the workflow history (asynchronously)
     */
    private class WorkflowListTask extends AsyncTask<Void, Void, Void> {

        private final WorkflowHistoryWs mWebService;

        private final ProgressDialog mProgressDialog;

        private boolean mHideWarning;

        public WorkflowListTask() {

            // setup the web service
            mWebService = new WorkflowHistoryWs();

            // setup the progress bar
            mProgressDialog = new ProgressDialog(getActivity());
            // Stays false unless the user cancels the progress dialog; it then suppresses the
            // error dialog.
            mHideWarning = false;
        }

        @Override
        protected void onPreExecute() {

            mProgressDialog.setIndeterminateDrawable(ContextCompat
                    .getDrawable(getActivity(), R.drawable.progress_medium_holo));

            // set the progress bars message and display it
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {

                    // set the warning hidden flag, and cancel
                    mHideWarning = true;
                    // Flagging before cancelling keeps onCancelled from raising the retry dialog
                    // for a cancel the user chose.
                    this.cancel();
                }

                // cancels the enclosing task
                private void cancel() {

                    WorkflowListTask.this.cancel(true);
                }
            });

            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                // execute the workflow history request
                mWebService.setObjectId(mObjectId);
                mWebService.setObjectType(mObjectType);
                mWebService.workflowHistory(getActivity());

            } catch (Exception e) {

                // cancel the async task
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void results) {

            try {

                // hide the progress bar and refreshing icon
                mProgressDialog.dismiss();
                // Clears the swipe spinner too, since a load may have started from a
                // pull-to-refresh.
                mRefreshView.setRefreshing(false);

                // check the error code from the service
                if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {

                    // save list
                    mWorkflowList = mWebService.getWorkflowList();

                    // sort the list
                    Collections.sort(mWorkflowList, new WorkflowHistoryComparator());
                    // create the list adapter
                    if (mAdapter != null) {

                        // clear old list and add new items
                        mAdapter.clear();
                        // Refills the existing adapter in place, so the ListView keeps the same
                        // adapter across refreshes.
                        for (Workflow workflow : mWorkflowList) {
                            mAdapter.add(workflow);
                        }
                    } else {

                        // create the adapter with results
                        mAdapter = new WorkflowHistoryAdapter(getActivity(),
                                R.layout.list_item_workflow_history_phone, mWorkflowList);

                        // set the list adapter
                        setListAdapter(mAdapter);
                    }

                } else if (!mHideWarning) {

                    // show the warning
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }

            } catch (Exception e) {

                // Any failure while applying results, such as a null list from the service, is
                // reported like a service error unless the user cancelled.
                if (!mHideWarning) {

                    // show the warning
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            }
        }

        @Override
        protected void onCancelled() {

            try {

                // hide the progress bar
                mProgressDialog.dismiss();
                mRefreshView.setRefreshing(false);

                // The certificate prompt is not gated by mHideWarning, so it appears even after a
                // user cancel; accepting it starts a fresh load.
                if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {

                    Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {

                        @Override
                        public void accepted() {

                            new WorkflowListTask().execute();
                        }

                    }).show();
                } else if (!mHideWarning) {

                    // show the warning
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onBackPressed() {

        // Never consumes the back press; always returns false.
        return false;
    }
}
