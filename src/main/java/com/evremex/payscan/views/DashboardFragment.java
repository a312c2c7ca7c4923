/*
 * Shows a dashboard of purchase order, invoice register and payable counts and opens the matching
 * list when a nonzero count is tapped. onCreate restores the filter (date range, property and
 * vendor ids, sort field and order) from SharedPreferences and decides whether counts load at
 * start. onActivityCreated starts one AsyncTask per group, and so do the refresh button,
 * pull-to-refresh and the error dialog's retry. Each task swaps labels for spinners, stores its
 * counts in fields, redraws its labels and sets its completion flag. The pull-to-refresh spinner
 * stops only when all three flags are true. Picker fragments report filter changes back through
 * the callback methods, which save each change at once.
 */
package com.evremex.payscan.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.LookupItem;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.LookUpCaller;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.util.SplitViewController;
import com.evremex.payscan.webservices.IrDashboardCountWs;
import com.evremex.payscan.webservices.PayableDashboardCountWs;
import com.evremex.payscan.webservices.PoDashboardCountWs;
import com.evremex.payscan.webservices.WebServiceUtil;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Picker fragments reach this fragment through setTargetFragment and call the SortFragmentCaller,
 * LookUpCaller and date callbacks below. The host drives the back key through BackKeyListener.
 */
public class DashboardFragment extends Fragment implements SortByFragment.SortFragmentCaller, BackKeyListener, LookUpCaller {

    /**
     * The three controllers are injected through the setters and are never created here. The popup
     * controller is null-checked before use. The split view and drawer controllers are used
     * without a check in onConfigurationChanged, the list openers and onOptionsItemSelected, so
     * they must be set before those run.
     */
    private PopupController mPopupController;
    private DrawerController mDrawerController;
    private SplitViewController mSplitViewController;

    /**
     * Assigned in onActivityCreated. The task callbacks and the error dialog's cancel button call
     * setRefreshing(false) on it, so it must exist before any task finishes.
     */
    private SwipeRefreshLayout mRefreshView;
    /**
     * True while the retry/cancel error dialog is open. When several tasks fail at about the same
     * time, the later failures see the flag and show no dialog, so the user gets one dialog
     * instead of up to three.
     */
    private boolean mIsDialogShowing;


    //--- COUNTERS ---//

    private int mPoNoWorkflowAttachedCount = -1;
    /**
     * Every count starts at -1 until its task succeeds. The update methods show the literal "0"
     * for any value not above zero, so -1 (not loaded) and 0 look the same. The click handlers
     * then refuse to open a list for either.
     */
    private int mPoWorkflowInProgressCount = -1;
    private int mPoApprovedCount = -1;
    private int mPoOpenCount = -1;
    private int mPoRejectCount = -1;
    private int mPoReceivedCount = -1;

    /**
     * Invoice register counts follow the same rule: -1 until IrDashboardCountsTask succeeds, and
     * shown as "0" when not positive.
     */
    private int mIrReadyForEntry = -1;
    private int mIrNoWorkflowAttached = -1;
    private int mIrWorkflowInProgress = -1;
    private int mIrApprovedNotPosted = -1;
    private int mIrApprovedPosted = -1;
    private int mIrRejected = -1;

    /**
     * Payable counts are filled only when Common.supportVersion5 passes. Otherwise they stay -1
     * and their section is hidden in onCreateView.
     */
    private int mPayableUnpostedBatchesCount = -1;
    private int mPayablePendingPaymentApprovalCount = -1;
    private int mPayableApprovedUnpaidPartiallyPaidCount = -1;


    //--- DASHBOARD FILTER ---//

    private ArrayList<Integer> mSelectedProperties = new ArrayList<>();
    /**
     * Selected vendor ids, paired with mSelectedProperties above. Both are saved to preferences as
     * strings through Formatter. The list objects themselves are handed to the lookup picker, the
     * web services and the list fragments.
     */
    private ArrayList<Integer> mSelectedVendors = new ArrayList<>();
    /**
     * Null until onCreate runs. If nothing was saved, onCreate sets both dates to today, so a
     * first launch filters from today to today.
     */
    private Calendar mFromDate = null;
    private Calendar mToDate = null;
    /**
     * Sort defaults, also restored by onCreate when the saved names are missing or don't parse.
     */
    private Common.SortBy mSortBy = Common.SortBy.DATE;
    private Common.SortOrder mSortOrder = Common.SortOrder.DESCENDING;


    //---- LIST VARS ---//

    private boolean mIsLeftPaneEmpty = true; // used for opening left pane on mobile

    /**
     * A flag is true once its group's last fetch succeeded. onActivityCreated skips a task whose
     * flag is already true. Each onPostExecute stops pull-to-refresh only when all three are true.
     * onPreExecute resets the flag to false, so a running fetch never counts as complete.
     */
    public boolean mPoRefreshCompleted = false;
    public boolean mIrRefreshCompleted = false;
    public boolean mPayableRefreshCompleted = false;


    //---- CONSTANTS ---//

    public static final String FRAGMENT_NAME = "dashboard_fragment";


    //---- SETTERS ----//

    public void setPopupController(PopupController popupController) {
        mPopupController = popupController;
    }

    public void setDrawerController(DrawerController drawerController) {
        mDrawerController = drawerController;
    }

    public void setSplitViewController(SplitViewController splitViewController) {
        mSplitViewController = splitViewController;
    }


    //--- LOADERS ---//

    /**
     * This is the first method of the lifecycle we care about.
     * @param savedInstanceState Saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before the view exists. It only reads preferences and sets fields; the labels are
        // drawn later in onResume.
        super.onCreate(savedInstanceState);

        // show option button on tablet
        setHasOptionsMenu(Common.isXLargeScreen(getActivity()));

        // hide left pane if not already hidden
        if (mSplitViewController != null) {
            // The null check lets onCreate run even when setSplitViewController has not been
            // called yet.
            mSplitViewController.hideLeftPane();
        }

        // load from shared preferences
        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        // A missing key hands an empty string to the parser, so the stored selection is rebuilt
        // only from what the lookup callbacks saved earlier.
        mSelectedProperties = Formatter.fromStringToIntegerArrayList(prefs.getString(getString(R.string.dashboard_property), ""));
        mSelectedVendors = Formatter.fromStringToIntegerArrayList(prefs.getString(getString(R.string.dashboard_vendor), ""));
        // The default is today, formatted with the same "M/d/yyyy" pattern that setFromDate and
        // setToDate use when saving, so parsing a saved value and parsing the default take the
        // same path.
        mFromDate = Formatter.fromStringToCalendar(prefs.getString(getString(R.string.dashboard_from_date), Formatter.fromCalendarToString(Calendar.getInstance(), "M/d/yyyy")));
        mToDate = Formatter.fromStringToCalendar(prefs.getString(getString(R.string.dashboard_to_date), Formatter.fromCalendarToString(Calendar.getInstance(), "M/d/yyyy")));

        // Enum.valueOf throws IllegalArgumentException for an empty or unknown name. On a first
        // launch both keys return "", the first valueOf throws, and the catch sets
        // DATE/DESCENDING. Because both are reset together, a bad sort order also discards a valid
        // sort field.
        try {
            mSortBy = Common.SortBy.valueOf(prefs.getString(getString(R.string.dashboard_sort_by), ""));
            mSortOrder = Common.SortOrder.valueOf(prefs.getString(getString(R.string.dashboard_sort_order), ""));
        } catch (Exception e) {
            mSortBy = Common.SortBy.DATE;
            mSortOrder = Common.SortOrder.DESCENDING;
        }

        // if on large screen and we are not to refresh counts on start, simulate counts have already completed
        if (Common.isXLargeScreen(getActivity())) {
            // On extra-large screens the load-on-start preference (default true) decides. With
            // true, each flag becomes false and onActivityCreated fetches all three groups. With
            // false, the flags are true, no fetch runs, and every label shows "0" until the user
            // refreshes.
            mPoRefreshCompleted = !prefs.getBoolean(getString(R.string.load_dashboard_on_start), true);
            mIrRefreshCompleted = !prefs.getBoolean(getString(R.string.load_dashboard_on_start), true);
            mPayableRefreshCompleted = !prefs.getBoolean(getString(R.string.load_dashboard_on_start), true);

        } else {
            // on other screen sizes always perform counts on start
            mPoRefreshCompleted = false;
            // On smaller screens the flags are forced to false, so all three tasks always run from
            // onActivityCreated.
            mIrRefreshCompleted = false;
            mPayableRefreshCompleted = false;
        }
    }

    /**
     * This is the second main method of the lifecycle we care about.
     * @param inflater Layout inflater.
     * @param container Container ViewGroup.
     * @param savedInstanceState Saved instance state.
     * @return The root view of dashboard layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View dashboard = inflater.inflate(R.layout.dashboard, container, false);


        ///////////////////////
        //--- DASHBOARD BUTTONS ---//
        ///////////////////////


        // REFRESH ALL BUTTON

        dashboard.findViewById(R.id.btn_dashboard_filter).setOnClickListener(new View.OnClickListener() {
            // The refresh button starts a new task per group. An AsyncTask instance can execute
            // only once, so each refresh builds new task objects.
            @Override
            public void onClick(View view) {
                new PoDashboardCountsTask().execute();
                new IrDashboardCountsTask().execute();

                new PayableDashboardCountsTask().execute();
            }
        });


        //--- FILTERS ---//

        // DATES //

        dashboard.findViewById(R.id.btn_dashboard_date).setOnClickListener(new View.OnClickListener() {
            // Opens DateFragment, which reports back through setFromDate and setToDate.
            @Override
            public void onClick(View view) {
                showDate(Common.DateContext.DASHBOARD_DATE);
            }
        });

        // VENDOR //

        dashboard.findViewById(R.id.btn_dashboard_vendor).setOnClickListener(new View.OnClickListener() {
            // Vendor and property share showLookUp; the type decides which selected-id list the
            // picker receives.
            @Override
            public void onClick(View view) {
                showLookUp(Common.LookUpType.VENDOR);
            }
        });

        // PROPERTY //

        dashboard.findViewById(R.id.btn_dashboard_property).setOnClickListener(new View.OnClickListener() {
            // Property picks arrive in didSelectLookupValue and didDeselectLookupValue with
            // LookUpType.PROPERTY.
            @Override
            public void onClick(View view) {
                showLookUp(Common.LookUpType.PROPERTY);
            }
        });

        // SORT //

        dashboard.findViewById(R.id.btn_dashboard_sort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sort picker opens only when the server passes the version check. Otherwise
                // an information dialog shows the formatted requirement message and nothing else
                // happens.
                if (Common.supportVersion310(getActivity())) {
                    showSort();
                } else {
                    String msg = String.format(getString(R.string.server_version_requirement_704), 12.3);
                    SimpleDialog.createInformationDialog(getActivity(), "", msg);
                }
            }
        });


        //--- PURCHASE ORDER DASHBOARD ---//

        // NO WORKFLOW ATTACHED //

        dashboard.findViewById(R.id.btn_dashboard_po_no_workflow_attached).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each count button reads its label's current text rather than the count field. An
                // empty label or the literal "0" (zero or not yet loaded) opens nothing, and any
                // other text opens the list for that status.
                String str = ((TextView) dashboard.findViewById(R.id.lbl_dashboard_po_no_workflow_attached)).getText().toString();

                if (str.length() != 0 && !str.equals("0")) {
                    showPoList(Common.ListType.NO_WORKFLOW_ATTACHED);
                }
            }
        });

        // WORKFLOW IN PROGRESS //

        dashboard.findViewById(R.id.btn_dashboard_po_workflow_in_progress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same label test as above guards this and each of the following purchase
                // order buttons.
                String str = ((TextView) dashboard.findViewById(R.id.lbl_dashboard_po_workflow_in_progress)).getText().toString();

                if (str.length() != 0 && !str.equals("0")) {
                    showPoList(Common.ListType.WORKFLOW_IN_PROGRESS);
                }
            }
        });

        // APPROVED //

        dashboard.findViewById(R.id.btn_dashboard_po_approved).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str = ((TextView) dashboard.findViewById(R.id.lbl_dashboard_po_approved)).getText().toString();

                if (str.length() != 0 && !str.equals("0")) {
                    showPoList(Common.ListType.APPROVED);
                }
            }
        });

        // OPEN //

        dashboard.findViewById(R.id.btn_dashboard_po_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str = ((TextView) dashboard.findViewById(R.id.lbl_dashboard_po_open)).getText().toString();

                if (str.length() != 0 && !str.equals("0")) {
                    showPoList(Common.ListType.OPEN);
                }
            }
        });

        // REJECTED //

        dashboard.findViewById(R.id.btn_dashboard_po_rejected).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str = ((TextView) dashboard.findViewById(R.id.lbl_dashboard_po_rejected)).getText().toString();

                if (str.length() != 0 && !str.equals("0")) {
                    showPoList(Common.ListType.REJECTED);
                }
            }
        });

        // RECEIVED //

        dashboard.findViewById(R.id.btn_dashboard_po_received).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str = ((TextView) dashboard.findViewById(R.id.lbl_dashboard_po_received)).getText().toString();

                if (str.length() != 0 && !str.equals("0")) {
                    showPoList(Common.ListType.RECEIVED);
                }
            }
        });


        //--- INVOICE REGISTER DASHBOARD ---//

        // READY FOR ENTRY //

        dashboard.findViewById(R.id.btn_dashboard_ir_ready_for_entry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Invoice register buttons use the same guard and open IrListFragment through
                // showIrList with their own list type.
                String str = ((TextView) dashboard.findViewById(R.id.lbl_dashboard_ir_ready_for_entry)).getText().toString();

                if (str.length() != 0 && !str.equals("0")) {
                    showIrList(Common.ListType.READY_FOR_ENTRY);
                }
            }
        });

        // NO WORKFLOW ATTACHED //

        dashboard.findViewById(R.id.btn_dashboard_ir_no_workflow_attached).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str = ((TextView) dashboard.findViewById(R.id.lbl_dashboard_ir_no_workflow_attached)).getText().toString();

                if (str.length() != 0 && !str.equals("0")) {
                    showIrList(Common.ListType.NO_WORKFLOW_ATTACHED);
                }
            }
        });

        // WORKFLOW IN PROGRESS //

        dashboard.findViewById(R.id.btn_dashboard_ir_workflow_in_progress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str = ((TextView) dashboard.findViewById(R.id.lbl_dashboard_ir_workflow_in_progress)).getText().toString();

                if (str.length() != 0 && !str.equals("0")) {
                    showIrList(Common.ListType.WORKFLOW_IN_PROGRESS);
                }
            }
        });

        // APPROVED NOT POSTED //

        dashboard.findViewById(R.id.btn_dashboard_ir_approved_not_posted).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str = ((TextView) dashboard.findViewById(R.id.lbl_dashboard_ir_approved_not_posted)).getText().toString();

                if (str.length() != 0 && !str.equals("0")) {
                    showIrList(Common.ListType.APPROVED_NOT_POSTED);
                }
            }
        });

        // APPROVED POSTED //

        dashboard.findViewById(R.id.btn_dashboard_ir_approved_posted).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str = ((TextView) dashboard.findViewById(R.id.lbl_dashboard_ir_approved_posted)).getText().toString();

                if (str.length() != 0 && !str.equals("0")) {
                    showIrList(Common.ListType.APPROVED_POSTED);
                }
            }
        });

        // REJECTED //

        dashboard.findViewById(R.id.btn_dashboard_ir_rejected).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str = ((TextView) dashboard.findViewById(R.id.lbl_dashboard_ir_rejected)).getText().toString();

                if (str.length() != 0 && !str.equals("0")) {
                    showIrList(Common.ListType.REJECTED);
                }
            }
        });


        //--- PAYABLE DASHBOARD ---//

        // UNPOSTED BATCHES //

        dashboard.findViewById(R.id.btn_dashboard_payable_unposted_batches).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Payable buttons use the same guard and open PayableListFragment through
                // showPayableList.
                String str = ((TextView) dashboard.findViewById(R.id.lbl_dashboard_payable_unposted_batches)).getText().toString();

                if (str.length() != 0 && !str.equals("0")) {
                    showPayableList(Common.ListType.UNPOSTED_BATCHES);
                }
            }
        });

        // PENDING PAYMENT APPROVAL //

        dashboard.findViewById(R.id.btn_dashboard_payable_pending_payment_approval).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str = ((TextView) dashboard.findViewById(R.id.lbl_dashboard_payable_pending_payment_approval)).getText().toString();

                if (str.length() != 0 && !str.equals("0")) {
                    showPayableList(Common.ListType.PENDING_PAYMENT_APPROVAL);
                }
            }
        });

        // APPROVED UNPAID OR PARTIALLY PAID //

        dashboard.findViewById(R.id.btn_dashboard_payable_approved_unpaid_or_partially_paid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str = ((TextView) dashboard.findViewById(R.id.lbl_dashboard_payable_approved_unpaid_or_partially_paid)).getText().toString();

                if (str.length() != 0 && !str.equals("0")) {
                    showPayableList(Common.ListType.APPROVED_UNPAID_PARTIALLY_PAID);
                }
            }
        });


        //--- UI ---//

        if (!Common.supportVersion5(getActivity())) {
            ((TextView) dashboard.findViewById(R.id.lbl_dashboard_payable_administration)).setVisibility(View.GONE);

            ((LinearLayout) dashboard.findViewById(R.id.btn_dashboard_payable_unposted_batches)).setVisibility(View.GONE);
            ((LinearLayout) dashboard.findViewById(R.id.btn_dashboard_payable_pending_payment_approval)).setVisibility(View.GONE);
            ((LinearLayout) dashboard.findViewById(R.id.btn_dashboard_payable_approved_unpaid_or_partially_paid)).setVisibility(View.GONE);

            // When supportVersion5 fails, the payable header, its three buttons and both dividers
            // are all set GONE, so no empty section or stray separator is left.
            // PayableDashboardCountsTask checks the same condition and skips its fetch.
            dashboard.findViewById(R.id.divider_dashboard_payable_1).setVisibility(View.GONE);
            dashboard.findViewById(R.id.divider_dashboard_payable_2).setVisibility(View.GONE);
        }


        // The labels are still blank here; onResume fills them from the filter and count fields.
        return dashboard;
    }

    /**
     * This is the last main method of the lifecycle we care about.
     * @param savedInstanceState Saved instance state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // getView() is available here, so the tasks' start callbacks can swap labels for spinners
        // and the refresh view can be found.
        super.onActivityCreated(savedInstanceState);

        // run counts tasks if needed
        if (!mPoRefreshCompleted) new PoDashboardCountsTask().execute();

        // Each group is fetched only if onCreate left its flag false, as with the purchase order
        // task above.
        if (!mIrRefreshCompleted) new IrDashboardCountsTask().execute();

        // The payable task is started even on older servers; its own version checks then make it a
        // no-op that marks itself complete.
        if (!mPayableRefreshCompleted) new PayableDashboardCountsTask().execute();


        //--- PULL TO REFRESH VIEW ---//

        mRefreshView = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_view);

        // Pull-to-refresh reruns all three groups. The spinner it shows is stopped by whichever
        // task finds all three flags true, or by a failure path.
        mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new PoDashboardCountsTask().execute();
                new IrDashboardCountsTask().execute();
                new PayableDashboardCountsTask().execute();
            }
        });
    }

    /**
     * @see androidx.fragment.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        // Rewrites every label from the fields, so the filter summary and counts shown match the
        // stored state whenever the fragment resumes, without fetching again.
        super.onResume();

        // check if user is inactive
        Common.isUserActive(getActivity());

        // refresh ui
        updateUi();
        updatePoDashboardCount();
        updateIrDashboardCount();
        updatePayableDashboardCount();
    }

    /**
     * @see androidx.fragment.app.Fragment#onConfigurationChanged(Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding the menu makes onPrepareOptionsMenu recompute the show-left-pane item, whose
        // visibility depends on orientation.
        ActivityCompat.invalidateOptionsMenu(getActivity());

        // After a rotation, a left pane with no fragment in it is hidden rather than left showing
        // empty.
        if (getFragmentManager().findFragmentById(R.id.left_pane) == null) {
            mSplitViewController.hideLeftPane();
        }
    }

    /**
     * @see androidx.fragment.app.Fragment#onCreateOptionsMenu(Menu, MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The split view menu is inflated only when setHasOptionsMenu(true) was set in onCreate,
        // which happens on extra-large screens.
        inflater.inflate(R.menu.splitview, menu);
    }

    /**
     * @see androidx.fragment.app.Fragment#onPrepareOptionsMenu(Menu)
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Every menu item is hidden except sign out and the show-left-pane toggle. The toggle
        // appears only after a list has been opened (mIsLeftPaneEmpty false) and only in portrait.
        for (int i = 0; i < menu.size(); i++) {
            switch (menu.getItem(i).getItemId()) {
                case R.id.action_main_signout:
                    menu.getItem(i).setVisible(true);
                    break;

                case R.id.action_splitview_show_left_pane:
                    if (mIsLeftPaneEmpty) {
                        menu.getItem(i).setVisible(false);
                    } else {
                        menu.getItem(i).setVisible(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
                    }
                    break;

                default:
                    menu.getItem(i).setVisible(false);
                    break;
            }
        }
    }

    /**
     * @see androidx.fragment.app.Fragment#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle button item selection
        switch (item.getItemId()) {
            // The toggle acts only in portrait. It still returns true in landscape, so the
            // selection is consumed and not passed on.
            case R.id.action_splitview_show_left_pane:
                // in portrait, toggle left pane visibility
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // first hide keyboard
                    Common.hideSoftKeyboard(getView());

                    // hide drawer
                    mDrawerController.hideDrawer();

                    // toggle left pane visibility
                    if (mSplitViewController.isLeftPaneVisible()) {
                        // The keyboard and drawer are closed first, so neither covers the pane
                        // being toggled.
                        mSplitViewController.hideLeftPane();
                    } else {
                        mSplitViewController.showLeftPane();
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    //---- UI METHODS ---//

    private void updateUi() {
        // set previous action bar title
        ((MainMenuActivity) getActivity()).setPreviousActionBarTitle(getString(R.string.payscan_dashboard));

        // set action bar title
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.payscan_dashboard));

        // dashboard filter button

        ((TextView) getView().findViewById(R.id.lbl_dashboard_date_from)).setText(getString(R.string.from) + ": " + Formatter.fromCalendarToString(mFromDate, 2));
        ((TextView) getView().findViewById(R.id.lbl_dashboard_date_to)).setText(getString(R.string.to) + ": " + Formatter.fromCalendarToString(mToDate, 2));
        ((TextView) getView().findViewById(R.id.lbl_dashboard_property)).setText(mSelectedProperties.size() > 0 ? getString(R.string.selected) + " " + mSelectedProperties.size() : "");
        ((TextView) getView().findViewById(R.id.lbl_dashboard_vendor)).setText(mSelectedVendors.size() > 0 ? getString(R.string.selected) + " " + mSelectedVendors.size() : "");

        ((TextView) getView().findViewById(R.id.lbl_dashboard_sort_by)).setText(Formatter.fromSortByToLocalizedString(getActivity(), mSortBy));
        ((TextView) getView().findViewById(R.id.lbl_dashboard_sort_order)).setText(Formatter.fromSortOrderToLocalizedString(getActivity(), mSortOrder));
    }

    /**
     * Each label gets Formatter's underlined form of its count when the count is above zero, and
     * the plain "0" otherwise. For example -1 → "0", 0 → "0", 7 → underlined 7. There is no null
     * check on getView(), so this must run while the view exists.
     */
    private void updatePoDashboardCount() {
        // no workflow attached
        CharSequence poNoWorkflowAttachedCount = mPoNoWorkflowAttachedCount > 0 ? Formatter.fromIntToUnderlineString(mPoNoWorkflowAttachedCount) : "0";
        ((TextView) getView().findViewById(R.id.lbl_dashboard_po_no_workflow_attached)).setText(poNoWorkflowAttachedCount);

        // workflow in progress
        CharSequence poWorkflowInProgressCount = mPoWorkflowInProgressCount > 0 ? Formatter.fromIntToUnderlineString(mPoWorkflowInProgressCount) : "0";
        ((TextView) getView().findViewById(R.id.lbl_dashboard_po_workflow_in_progress)).setText(poWorkflowInProgressCount);

        // approved
        CharSequence poApprovedCount = mPoApprovedCount > 0 ? Formatter.fromIntToUnderlineString(mPoApprovedCount) : "0";
        ((TextView) getView().findViewById(R.id.lbl_dashboard_po_approved)).setText(poApprovedCount);

        // open
        CharSequence poOpenCount = mPoOpenCount > 0 ? Formatter.fromIntToUnderlineString(mPoOpenCount) : "0";
        ((TextView) getView().findViewById(R.id.lbl_dashboard_po_open)).setText(poOpenCount);

        // rejected
        CharSequence poRejectedCount = mPoRejectCount > 0 ? Formatter.fromIntToUnderlineString(mPoRejectCount) : "0";
        ((TextView) getView().findViewById(R.id.lbl_dashboard_po_rejected)).setText(poRejectedCount);

        // received
        CharSequence poReceivedCount = mPoReceivedCount > 0 ? Formatter.fromIntToUnderlineString(mPoReceivedCount) : "0";
        ((TextView) getView().findViewById(R.id.lbl_dashboard_po_received)).setText(poReceivedCount);
    }

    /**
     * Same rule as the purchase order labels, applied to the six invoice register counts.
     */
    private void updateIrDashboardCount() {
        // ready for entry
        CharSequence irReadyForEntryCount = mIrReadyForEntry > 0 ? Formatter.fromIntToUnderlineString(mIrReadyForEntry) : "0";
        ((TextView) getView().findViewById(R.id.lbl_dashboard_ir_ready_for_entry)).setText(irReadyForEntryCount);

        // no workflow attached
        CharSequence irNoWorkflowAttachedCount = mIrNoWorkflowAttached > 0 ? Formatter.fromIntToUnderlineString(mIrNoWorkflowAttached) : "0";
        ((TextView) getView().findViewById(R.id.lbl_dashboard_ir_no_workflow_attached)).setText(irNoWorkflowAttachedCount);

        // workflow in progress
        CharSequence irWorkflowInProgressCount = mIrWorkflowInProgress > 0 ? Formatter.fromIntToUnderlineString(mIrWorkflowInProgress) : "0";
        ((TextView) getView().findViewById(R.id.lbl_dashboard_ir_workflow_in_progress)).setText(irWorkflowInProgressCount);

        // approved not posted
        CharSequence irApprovedNotPostedCount = mIrApprovedNotPosted > 0 ? Formatter.fromIntToUnderlineString(mIrApprovedNotPosted) : "0";
        ((TextView) getView().findViewById(R.id.lbl_dashboard_ir_approved_not_posted)).setText(irApprovedNotPostedCount);

        // approved posted
        CharSequence irApprovedPostedCount = mIrApprovedPosted > 0 ? Formatter.fromIntToUnderlineString(mIrApprovedPosted) : "0";
        ((TextView) getView().findViewById(R.id.lbl_dashboard_ir_approved_posted)).setText(irApprovedPostedCount);

        // rejected
        CharSequence irRejectedCount = mIrRejected > 0 ? Formatter.fromIntToUnderlineString(mIrRejected) : "0";
        ((TextView) getView().findViewById(R.id.lbl_dashboard_ir_rejected)).setText(irRejectedCount);
    }

    /**
     * Same rule, applied to the three payable counts.
     */
    private void updatePayableDashboardCount() {
        // unposted batches
        CharSequence payableUnpostedBatchesCount = mPayableUnpostedBatchesCount > 0 ? Formatter.fromIntToUnderlineString(mPayableUnpostedBatchesCount) : "0";
        ((TextView) getView().findViewById(R.id.lbl_dashboard_payable_unposted_batches)).setText(payableUnpostedBatchesCount);

        // pending payment approval
        CharSequence payablePendingPaymentApprovalCount = mPayablePendingPaymentApprovalCount > 0 ? Formatter.fromIntToUnderlineString(mPayablePendingPaymentApprovalCount) : "0";
        ((TextView) getView().findViewById(R.id.lbl_dashboard_payable_pending_payment_approval)).setText(payablePendingPaymentApprovalCount);

        // approved unpaid or partially paid
        CharSequence payableApprovedUnpaidOrPartiallyPaidCount = mPayableApprovedUnpaidPartiallyPaidCount > 0 ? Formatter.fromIntToUnderlineString(mPayableApprovedUnpaidPartiallyPaidCount) : "0";
        ((TextView) getView().findViewById(R.id.lbl_dashboard_payable_approved_unpaid_or_partially_paid)).setText(payableApprovedUnpaidOrPartiallyPaidCount);
    }

    /**
     * The null check covers a task starting when the fragment has no view. Spinners replace all
     * six purchase order labels until dashboardPoRefreshCompleted reverses this.
     */
    private void dashboardPoRefreshStarted() {
        if (getView() != null) {
            // display progress spinner and hide labels
            getView().findViewById(R.id.spinner_dashboard_po_no_workflow_attached).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.spinner_dashboard_po_workflow_in_progress).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.spinner_dashboard_po_approved).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.spinner_dashboard_po_open).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.spinner_dashboard_po_rejected).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.spinner_dashboard_po_received).setVisibility(View.VISIBLE);

            getView().findViewById(R.id.lbl_dashboard_po_no_workflow_attached).setVisibility(View.GONE);
            getView().findViewById(R.id.lbl_dashboard_po_workflow_in_progress).setVisibility(View.GONE);
            getView().findViewById(R.id.lbl_dashboard_po_approved).setVisibility(View.GONE);
            getView().findViewById(R.id.lbl_dashboard_po_open).setVisibility(View.GONE);
            getView().findViewById(R.id.lbl_dashboard_po_rejected).setVisibility(View.GONE);
            getView().findViewById(R.id.lbl_dashboard_po_received).setVisibility(View.GONE);
        }
    }

    /**
     * Called first in both onPostExecute and onCancelled, so the spinners go away whether the
     * fetch succeeded, failed or threw.
     */
    private void dashboardPoRefreshCompleted() {
        if (getView() != null) {
            // hide progress spinner and display labels
            getView().findViewById(R.id.spinner_dashboard_po_no_workflow_attached).setVisibility(View.GONE);
            getView().findViewById(R.id.spinner_dashboard_po_workflow_in_progress).setVisibility(View.GONE);
            getView().findViewById(R.id.spinner_dashboard_po_approved).setVisibility(View.GONE);
            getView().findViewById(R.id.spinner_dashboard_po_open).setVisibility(View.GONE);
            getView().findViewById(R.id.spinner_dashboard_po_rejected).setVisibility(View.GONE);
            getView().findViewById(R.id.spinner_dashboard_po_received).setVisibility(View.GONE);

            getView().findViewById(R.id.lbl_dashboard_po_no_workflow_attached).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbl_dashboard_po_workflow_in_progress).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbl_dashboard_po_approved).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbl_dashboard_po_open).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbl_dashboard_po_rejected).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbl_dashboard_po_received).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Invoice register counterpart of dashboardPoRefreshStarted, covering its six labels.
     */
    private void dashboardIrRefreshStarted() {
        if (getView() != null) {
            // diplay progress spinner and hide labels
            getView().findViewById(R.id.spinner_dashboard_ir_ready_for_entry).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.spinner_dashboard_ir_no_workflow_attached).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.spinner_dashboard_ir_workflow_in_progress).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.spinner_dashboard_ir_approved_not_posted).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.spinner_dashboard_ir_approved_posted).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.spinner_dashboard_ir_rejected).setVisibility(View.VISIBLE);

            getView().findViewById(R.id.lbl_dashboard_ir_ready_for_entry).setVisibility(View.GONE);
            getView().findViewById(R.id.lbl_dashboard_ir_no_workflow_attached).setVisibility(View.GONE);
            getView().findViewById(R.id.lbl_dashboard_ir_workflow_in_progress).setVisibility(View.GONE);
            getView().findViewById(R.id.lbl_dashboard_ir_approved_not_posted).setVisibility(View.GONE);
            getView().findViewById(R.id.lbl_dashboard_ir_approved_posted).setVisibility(View.GONE);
            getView().findViewById(R.id.lbl_dashboard_ir_rejected).setVisibility(View.GONE);
        }
    }

    /**
     * Called at the start of both IrDashboardCountsTask end callbacks, like
     * dashboardPoRefreshCompleted.
     */
    private void dashboardIrRefreshCompleted() {
        if (getView() != null) {
            // hide progress spinner and display labels
            getView().findViewById(R.id.spinner_dashboard_ir_ready_for_entry).setVisibility(View.GONE);
            getView().findViewById(R.id.spinner_dashboard_ir_no_workflow_attached).setVisibility(View.GONE);
            getView().findViewById(R.id.spinner_dashboard_ir_workflow_in_progress).setVisibility(View.GONE);
            getView().findViewById(R.id.spinner_dashboard_ir_approved_not_posted).setVisibility(View.GONE);
            getView().findViewById(R.id.spinner_dashboard_ir_approved_posted).setVisibility(View.GONE);

            getView().findViewById(R.id.spinner_dashboard_ir_rejected).setVisibility(View.GONE);

            getView().findViewById(R.id.lbl_dashboard_ir_ready_for_entry).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbl_dashboard_ir_no_workflow_attached).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbl_dashboard_ir_workflow_in_progress).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbl_dashboard_ir_approved_not_posted).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbl_dashboard_ir_approved_posted).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbl_dashboard_ir_rejected).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows spinners for the three payable counts. It is reached only when the version check in
     * onPreExecute passes.
     */
    private void dashboardPayableRefreshStarted() {
        if (getView() != null) {
            getView().findViewById(R.id.spinner_dashboard_payable_unposted_batches).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.spinner_dashboard_payable_pending_payment_approval).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.spinner_dashboard_payable_approved_unpaid_or_partially_paid).setVisibility(View.VISIBLE);

            getView().findViewById(R.id.lbl_dashboard_payable_unposted_batches).setVisibility(View.GONE);
            getView().findViewById(R.id.lbl_dashboard_payable_pending_payment_approval).setVisibility(View.GONE);
            getView().findViewById(R.id.lbl_dashboard_payable_approved_unpaid_or_partially_paid).setVisibility(View.GONE);
        }
    }

    /**
     * Restores the payable labels. onPostExecute skips it when the version check fails, since
     * nothing was switched to spinners.
     */
    private void dashboardPayableRefreshCompleted() {
        if (getView() != null) {
            getView().findViewById(R.id.spinner_dashboard_payable_unposted_batches).setVisibility(View.GONE);
            getView().findViewById(R.id.spinner_dashboard_payable_pending_payment_approval).setVisibility(View.GONE);
            getView().findViewById(R.id.spinner_dashboard_payable_approved_unpaid_or_partially_paid).setVisibility(View.GONE);

            getView().findViewById(R.id.lbl_dashboard_payable_unposted_batches).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbl_dashboard_payable_pending_payment_approval).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbl_dashboard_payable_approved_unpaid_or_partially_paid).setVisibility(View.VISIBLE);
        }
    }


    //---- ALERTS ---//

    private void showErrorDialog(WebServiceUtil.WebServiceErrorCode errorCode, String errorMessage) {
        // The whole dialog build runs inside try, so a failure such as getString on a detached
        // fragment only prints a stack trace.
        try {
            // allow for empty message
            String message = errorMessage == null || errorMessage.length() == 0 ? getString(R.string.web_service_failed) : errorMessage;

            // Set before the dialog is created, so any task that fails while it is open skips its
            // own dialog.
            mIsDialogShowing = true;

            SimpleDialog.createWarningDialog(getActivity(),
                    WebServiceUtil.getErrorCodeString(getActivity(), errorCode),
                    message,
                    getString(R.string.retry),
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Retry clears the flag and reruns all three groups, including any
                            // that had already succeeded.
                            mIsDialogShowing = false;
                            new IrDashboardCountsTask().execute();
                            new PoDashboardCountsTask().execute();

                            new PayableDashboardCountsTask().execute();
                            dialogInterface.dismiss();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // A failed group's flag stays false, so no task would ever find all
                            // three complete. Cancel stops the pull-to-refresh spinner directly.
                            mIsDialogShowing = false;
                            mRefreshView.setRefreshing(false);
                            dialogInterface.dismiss();
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //---- USER INTERACTION ---//

    private void showDate(Common.DateContext dateContext) {
        // On extra-large screens the picker appears in a popup, shown first here when a popup
        // controller is set. On other screens it replaces the left pane.
        if (Common.isXLargeScreen(getActivity()) && mPopupController != null) {
            mPopupController.showPopup();
        }

        DateFragment dateFragment = new DateFragment();
        dateFragment.setFromDate(mFromDate);
        dateFragment.setToDate(mToDate);
        dateFragment.setMonthOnly(false);
        dateFragment.setDateContext(dateContext);
        // The target fragment is how the picker finds this fragment to deliver setFromDate and
        // setToDate.
        dateFragment.setTargetFragment(this, 0);
        dateFragment.setPopupRootFragmentName("date_fragment");
        // The controller is passed only on extra-large screens, where the picker is shown as a
        // popup.
        dateFragment.setPopupController(Common.isXLargeScreen(getActivity()) ? mPopupController : null);
        dateFragment.setUseLightTheme(true);

        // The fragment tag and back stack name are both "date_fragment", so the back key pops the
        // picker and returns to the previous content.
        androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (Common.isXLargeScreen(getActivity())) {
            transaction.replace(R.id.popup_main_menu_root, dateFragment, "date_fragment");

        } else {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.left_pane, dateFragment, "date_fragment");
        }

        transaction.addToBackStack("date_fragment");
        transaction.commit();
    }

    /**
     * Same popup-or-left-pane placement as showDate, for the property or vendor picker.
     */
    private void showLookUp(Common.LookUpType lookUpType) {
        if (Common.isXLargeScreen(getActivity()) && mPopupController != null) {
            mPopupController.showPopup();
        }

        LookUpFragment lookUpFragment = new LookUpFragment();
        lookUpFragment.setLookupType(lookUpType);
        lookUpFragment.setSelectByType(Common.LookUpSelectBy.ID);
        lookUpFragment.setTargetFragment(this, 0);
        // The picker receives the live selected-id list for its type, so it starts from the
        // current selection. Changes come back through the lookup callbacks.
        lookUpFragment.setSelectedIds(lookUpType == Common.LookUpType.PROPERTY ? mSelectedProperties : mSelectedVendors);
        lookUpFragment.setPopupRootFragmentName("look_up_fragment");
        lookUpFragment.setPopupController(Common.isXLargeScreen(getActivity()) ? mPopupController : null);
        lookUpFragment.setUseLightTheme(true);

        androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (Common.isXLargeScreen(getActivity())) {
            transaction.replace(R.id.popup_main_menu_root, lookUpFragment, "look_up_fragment");
        } else {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.left_pane, lookUpFragment, "look_up_fragment");
        }

        transaction.addToBackStack("look_up_fragment");
        transaction.commit();
    }

    /**
     * Same placement as showDate. Selections return through onSortBySelected and
     * onSortOrderSelected.
     */
    private void showSort() {
        if (Common.isXLargeScreen(getActivity()) && mPopupController != null) {
            mPopupController.showPopup();
        }

        // The picker starts at the current sort field and order, with the dashboard search type.
        SortByFragment sortByFragment = new SortByFragment();
        sortByFragment.setSortBy(mSortBy);
        sortByFragment.setSortOrder(mSortOrder);
        sortByFragment.setSearchType(Common.SearchType.DASHBOARD);
        sortByFragment.setTargetFragment(this, 0);
        sortByFragment.setPopupController(Common.isXLargeScreen(getActivity()) ? mPopupController : null);
        sortByFragment.setUseLightTheme(true);

        androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (Common.isXLargeScreen(getActivity())) {
            transaction.replace(R.id.popup_main_menu_root, sortByFragment, "sort_by_fragment");

        } else {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.left_pane, sortByFragment, "sort_by_fragment");
        }

        transaction.addToBackStack("sort_by_fragment");
        transaction.commit();
    }

    /**
     * The pane is shown before the transaction. popBackStack with null and
     * POP_BACK_STACK_INCLUSIVE pops every back stack entry, closing any open picker or earlier
     * list before the new list replaces the pane.
     */
    private void showPoList(Common.ListType listType) {
        // show left pane
        mSplitViewController.showLeftPane();

        // remove all fragments on the back stack
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        PoListFragment poListFragment = new PoListFragment();
        poListFragment.setListType(listType);
        // The list fragment receives the same filter the counts were fetched with (ids, dates,
        // sort), so its rows should match the tapped count.
        poListFragment.setPropertyId(mSelectedProperties);
        poListFragment.setVendorId(mSelectedVendors);
        poListFragment.setDashboardFilterDateFrom(mFromDate);
        poListFragment.setDashboardFilterDateTo(mToDate);
        poListFragment.setSortBy(mSortBy);
        poListFragment.setSortOrder(mSortOrder);
        poListFragment.setPopupController(mPopupController);
        poListFragment.setSplitViewController(mSplitViewController);
        poListFragment.setDrawerController(mDrawerController);

        androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.left_pane, poListFragment, "po_list_fragment");

        // do not store this fragment if on large screen
        if (!Common.isXLargeScreen(getActivity())) {
            // Only smaller screens keep the list on the back stack, so the back key returns to the
            // dashboard. On extra-large screens the list stays as the pane's content.
            transaction.addToBackStack("po_list_fragment");
        }

        transaction.commit();

        // update on mobile left pane is now ready to be shown
        mIsLeftPaneEmpty = false; // used for opening left pane on phone
        // Once a list is open, rebuilding the menu lets the show-left-pane item become visible in
        // portrait.
        ActivityCompat.invalidateOptionsMenu(getActivity());
    }

    /**
     * Same sequence as showPoList, with IrListFragment and its own setter names.
     */
    private void showIrList(Common.ListType listType) {
        // show left pane
        mSplitViewController.showLeftPane();

        // remove all fragments on the back stack
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        IrListFragment irListFragment = new IrListFragment();
        irListFragment.setListType(listType);
        irListFragment.setPropertyIds(mSelectedProperties);
        irListFragment.setVendorIds(mSelectedVendors);
        irListFragment.setDashboardFilterFromDate(mFromDate);
        irListFragment.setDashboardFilterToDate(mToDate);
        irListFragment.setSortBy(mSortBy);
        irListFragment.setSortOrder(mSortOrder);
        irListFragment.setPopupController(mPopupController);
        irListFragment.setDrawerController(mDrawerController);
        irListFragment.setSplitViewController(mSplitViewController);

        androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // Replacing the left pane drops any list shown there before.
        transaction.replace(R.id.left_pane, irListFragment, "ir_list_fragment");

        // do not store this fragment if on large screen
        if (!Common.isXLargeScreen(getActivity())) {
            transaction.addToBackStack("ir_list_fragment");
        }

        transaction.commit();

        // update on mobile left pane is now ready to be shown
        mIsLeftPaneEmpty = false; // used for opening left pane on phone
        ActivityCompat.invalidateOptionsMenu(getActivity());
    }

    /**
     * Same sequence as showPoList. The selected vendor ids go to the payable list as payee ids.
     */
    private void showPayableList(Common.ListType listType) {
        // show left pane
        mSplitViewController.showLeftPane();

        // remove all fragments on the back stack
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        PayableListFragment invoiceListFragment = new PayableListFragment();
        invoiceListFragment.setListType(listType);
        invoiceListFragment.setPropertyIds(mSelectedProperties);
        invoiceListFragment.setPayeeIds(mSelectedVendors);
        invoiceListFragment.setDashboardFilterFromDate(mFromDate);
        invoiceListFragment.setDashboardFilterToDate(mToDate);
        invoiceListFragment.setSortBy(mSortBy);
        invoiceListFragment.setSortOrder(mSortOrder);
        invoiceListFragment.setPopupController(mPopupController);
        invoiceListFragment.setDrawerController(mDrawerController);
        invoiceListFragment.setSplitViewController(mSplitViewController);

        androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // Tagged "payable_list_fragment"; it is also the back stack name on smaller screens.
        transaction.replace(R.id.left_pane, invoiceListFragment, "payable_list_fragment");

        // do not store this fragment if on large screen
        if (!Common.isXLargeScreen(getActivity())) {
            transaction.addToBackStack("payable_list_fragment");
        }

        transaction.commit();

        // update on mobile left pane is now ready to be shown
        mIsLeftPaneEmpty = false; // used for opening left pane on phone
        ActivityCompat.invalidateOptionsMenu(getActivity());
    }


    //---- CALLBACK METHODS ---//

    // Date Fragment Caller

    public void setFromDate(Calendar fromDate) {
        // The date is saved with the "M/d/yyyy" pattern that onCreate parses. commit() writes at
        // once, so the value survives even if the fragment is destroyed right after. The labels
        // are redrawn here only on extra-large screens; elsewhere onResume redraws them.
        mFromDate = fromDate;


        // SHARED PREFERENCES //

        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(getString(R.string.dashboard_from_date), Formatter.fromCalendarToString(mFromDate, "M/d/yyyy"));

        editor.commit();


        // UI //

        if (Common.isXLargeScreen(getActivity())) {
            updateUi();
        }
    }

    /**
     * Mirrors setFromDate for the end of the range.
     */
    public void setToDate(Calendar toDate) {
        mToDate = toDate;


        // SHARED PREFERENCES //

        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(getString(R.string.dashboard_to_date), Formatter.fromCalendarToString(mToDate, "M/d/yyyy"));

        editor.commit();


        // UI //

        if (Common.isXLargeScreen(getActivity())) {
            updateUi();
        }
    }

    // Sort By Fragment Caller

    public void onSortBySelected(Common.SortBy sortBy) {
        // The enum name is saved so that Common.SortBy.valueOf in onCreate can restore it.
        mSortBy = sortBy;


        // SHARED PREFERENCES //

        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(getString(R.string.dashboard_sort_by), sortBy.name());

        editor.commit();


        // UI //

        if (Common.isXLargeScreen(getActivity())) {
            updateUi();
        }
    }

    /**
     * The name is restored with Common.SortOrder.valueOf in onCreate. If it does not parse, both
     * sort settings fall back to their defaults.
     */
    public void onSortOrderSelected(Common.SortOrder sortOrder) {
        mSortOrder = sortOrder;


        // SHARED PREFERENCES //

        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(getString(R.string.dashboard_sort_order), sortOrder.name());

        editor.commit();


        // UI //

        if (Common.isXLargeScreen(getActivity())) {
            updateUi();
        }
    }

    // Lookup Fragment Caller

    public void didSelectLookupValue(Common.LookUpType lookupType, LookupItem value) {
        // One editor serves whichever branch runs. Types other than PROPERTY and VENDOR change
        // nothing.
        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (lookupType == Common.LookUpType.PROPERTY) {
            // The contains check keeps ids unique. Selecting id 12 twice leaves one 12 in the
            // list, and preferences are written only when the list actually grows.
            if (!mSelectedProperties.contains(value.getId())) {
                mSelectedProperties.add(value.getId());

                editor.putString(getString(R.string.dashboard_property), Formatter.fromIntegerArrayListToString(mSelectedProperties));
                editor.commit();
            }

        } else if (lookupType == Common.LookUpType.VENDOR) {
            if (!mSelectedVendors.contains(value.getId())) {
                mSelectedVendors.add(value.getId());

                editor.putString(getString(R.string.dashboard_vendor), Formatter.fromIntegerArrayListToString(mSelectedVendors));
                editor.commit();
            }
        }


        // UI //

        if (Common.isXLargeScreen(getActivity())) {
            updateUi();
        }
    }

    public void didDeselectLookupValue(Common.LookUpType lookupType, LookupItem value) {
        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (lookupType == Common.LookUpType.PROPERTY) {
            // The Integer cast selects remove(Object) instead of remove(int index). Without it,
            // deselecting id 3 would remove whatever sits at position 3. An id not in the list
            // leaves it unchanged, but the list is still saved.
            mSelectedProperties.remove((Integer) value.getId());

            editor.putString(getString(R.string.dashboard_property), Formatter.fromIntegerArrayListToString(mSelectedProperties));
            editor.commit();

        } else if (lookupType == Common.LookUpType.VENDOR) {
            // Same boxed removal for vendors, followed by saving the list.
            mSelectedVendors.remove((Integer) value.getId());

            editor.putString(getString(R.string.dashboard_vendor), Formatter.fromIntegerArrayListToString(mSelectedVendors));
            editor.commit();
        }

        // UI //

        if (Common.isXLargeScreen(getActivity())) {
            updateUi();
        }
    }

    /**
     * Clears the chosen list and saves it empty, so onCreate restores no selection next time.
     */
    public void didDeselectAllLookupValues(Common.LookUpType lookupType) {

        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (lookupType == Common.LookUpType.PROPERTY) {
            mSelectedProperties.clear();

            editor.putString(getString(R.string.dashboard_property), Formatter.fromIntegerArrayListToString(mSelectedProperties));
            editor.commit();

        } else if (lookupType == Common.LookUpType.VENDOR) {
            mSelectedVendors.clear();

            editor.putString(getString(R.string.dashboard_vendor), Formatter.fromIntegerArrayListToString(mSelectedVendors));
            editor.commit();
        }


        // UI //

        if (Common.isXLargeScreen(getActivity())) {
            updateUi();
        }
    }


    //---- BACK KEY METHODS ---//

    // Back Key Listener

    public boolean onBackPressed() {
        // Always returns false; the fragment takes no action of its own when back is pressed.
        return false;
    }


    //---- ASYNC TASKS ---//

    /**
     * Retrieves the list of purchase order dashboard count from the web service.
     */
    private class PoDashboardCountsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Every task owns a fresh web service object, so counts and error state never carry over
         * between runs.
         */
        private final PoDashboardCountWs mWebService = new PoDashboardCountWs();

        @Override
        protected void onPreExecute() {
            // The flag is reset before the spinners show, so another task finishing in the
            // meantime won't stop pull-to-refresh early.
            mPoRefreshCompleted = false;
            dashboardPoRefreshStarted();
        }

        /**
         * Runs off the main thread and reads the current filter fields. Any exception stores its
         * message on the web service and calls cancel(true). AsyncTask then calls onCancelled
         * instead of onPostExecute.
         */
        protected Void doInBackground(Void... params) {
            try {
                mWebService.setDateFrom(mFromDate);
                mWebService.setDateTo(mToDate);
                mWebService.setPropertyIds(mSelectedProperties);
                mWebService.setVendorIds(mSelectedVendors);
                mWebService.dashboardPurchaseOrderCounts(getActivity());
            } catch (Exception e) {
                mWebService.setErrorMessage(e.getMessage());
                // After cancel, the null return value is not delivered to onPostExecute.
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The labels come back before the result is checked, so they reappear even when the
            // fetch failed.
            dashboardPoRefreshCompleted();

            try {
                // Only an OK code stores the counts and marks this group complete. Any other code
                // shows the error dialog unless one is already open. The all-three check then
                // stops pull-to-refresh only when this is the last of three successes. For
                // example, PO done with IR and payable pending leaves the spinner running.
                if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
                    mPoRefreshCompleted = true;

                    mPoNoWorkflowAttachedCount = mWebService.getNoWorkflowAttachedCount();
                    mPoWorkflowInProgressCount = mWebService.getWorkflowInProgressCount();
                    mPoApprovedCount = mWebService.getApprovedCount();
                    mPoOpenCount = mWebService.getOpenCount();
                    mPoRejectCount = mWebService.getRejectedCount();
                    mPoReceivedCount = mWebService.getReceivedCount();

                    updatePoDashboardCount();

                } else if (!mIsDialogShowing) {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }

                // cancel refresh only when all refresh tasks have completed
                if (mIrRefreshCompleted && mPoRefreshCompleted && mPayableRefreshCompleted)
                    mRefreshView.setRefreshing(false);

            } catch (Exception e) {
                // cancel refresh
                mRefreshView.setRefreshing(false);
                // Any exception here also stops the pull-to-refresh spinner, so it never spins
                // indefinitely after an error in this callback.
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            // Reached when doInBackground threw. The refresh spinner stops right away because this
            // group won't complete.
            dashboardPoRefreshCompleted();

            try {
                // cancel refresh
                mRefreshView.setRefreshing(false);

                // certificate pin error
                if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
                    // When the stored message is exactly "Certificate PIN Error", the certificate
                    // dialog is shown instead. Accepting it reruns only this task; other errors go
                    // to the shared retry dialog.
                    Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
                        public void accepted() {
                            new PoDashboardCountsTask().execute();
                        }
                    }).show();
                } else if (!mIsDialogShowing) {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Retrieves the list of invoice register dashboard count from the web service.
     */
    private class IrDashboardCountsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Fresh web service per run, as in PoDashboardCountsTask.
         */
        private final IrDashboardCountWs mWebService = new IrDashboardCountWs();

        @Override
        protected void onPreExecute() {
            // Reset first so the all-three check elsewhere can't pass while this fetch runs.
            mIrRefreshCompleted = false;
            dashboardIrRefreshStarted();
        }

        /**
         * Same pattern as the purchase order task: an exception records its message and cancels,
         * which leads to onCancelled.
         */
        protected Void doInBackground(Void... params) {
            try {
                mWebService.setDateFrom(mFromDate);
                mWebService.setDateTo(mToDate);
                mWebService.setPropertyIds(mSelectedProperties);
                mWebService.setVendorIds(mSelectedVendors);
                mWebService.dashboardInvoiceRegisterCounts(getActivity());
            } catch (Exception e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Labels are restored before the outcome is examined, as in the purchase order task.
            dashboardIrRefreshCompleted();
            try {
                // Only OK stores the six invoice register counts and sets the flag. The same
                // all-three check then decides whether pull-to-refresh stops.
                if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
                    mIrRefreshCompleted = true;

                    mIrReadyForEntry = mWebService.getReadyForEntryCount();
                    mIrNoWorkflowAttached = mWebService.getNoWorkflowAttachedCount();
                    mIrWorkflowInProgress = mWebService.getWorkflowInProgressCount();
                    mIrApprovedNotPosted = mWebService.getApprovedNotPostedCount();
                    mIrApprovedPosted = mWebService.getApprovedPostedCount();
                    mIrRejected = mWebService.getRejectedCount();

                    updateIrDashboardCount();

                } else if (!mIsDialogShowing) {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }

                // cancel refresh only when all refresh tasks have completed
                if (mPoRefreshCompleted && mIrRefreshCompleted && mPayableRefreshCompleted)
                    mRefreshView.setRefreshing(false);

            } catch (Exception e) {
                // cancel refresh
                mRefreshView.setRefreshing(false);
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            // Reached when the fetch threw; stops pull-to-refresh because this group cannot
            // complete.
            dashboardIrRefreshCompleted();
            try {
                // cancel refresh
                mRefreshView.setRefreshing(false);

                // certificate pin error
                if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
                    // Accepting the certificate dialog reruns only the invoice register fetch.
                    Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
                        public void accepted() {
                            new IrDashboardCountsTask().execute();
                        }
                    }).show();
                } else if (!mIsDialogShowing) {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Retrieves the list of payable dashboard count from the web service.
     */
    private class PayableDashboardCountsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Fresh web service per run, as in the other tasks.
         */
        private final PayableDashboardCountWs mWebService = new PayableDashboardCountWs();

        @Override
        protected void onPreExecute() {
            // When the version check fails, the flag and spinners are left alone and the labels
            // are already hidden by onCreateView.
            if (!Common.supportVersion5(getActivity())) {
                return;
            }

            mPayableRefreshCompleted = false;
            dashboardPayableRefreshStarted();
        }

        protected Void doInBackground(Void... params) {
            try {
                // Repeats the version check on the background thread, so no request is sent to
                // servers that fail it.
                if (!Common.supportVersion5(getActivity())) {
                    return null;
                }

                mWebService.setDateFrom(mFromDate);
                mWebService.setDateTo(mToDate);
                mWebService.setPropertyIds(mSelectedProperties);
                mWebService.setVendorIds(mSelectedVendors);
                mWebService.dashboardPayableCounts(getActivity());
            } catch (Exception e) {
                mWebService.setErrorMessage(e.getMessage());
                // As in the other tasks, cancelling here routes the outcome to onCancelled.
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On unsupported servers this task marks itself complete without touching the UI, so
            // the PO and IR tasks' all-three check can still pass.
            if (!Common.supportVersion5(getActivity())) {
                mPayableRefreshCompleted = true;
                return;
            }

            dashboardPayableRefreshCompleted();

            try {
                // Only OK stores the three payable counts and sets the flag; any other code shows
                // the shared dialog unless one is open.
                if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
                    mPayableRefreshCompleted = true;

                    mPayableUnpostedBatchesCount = mWebService.getUnpostedBatchesCount();
                    mPayablePendingPaymentApprovalCount = mWebService.getPendingPaymentApprovalCountCount();
                    mPayableApprovedUnpaidPartiallyPaidCount = mWebService.getApprovedUnpaidPartiallyPaidCount();

                    updatePayableDashboardCount();

                } else if (!mIsDialogShowing) {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }

                // cancel refresh only when all refresh tasks have completed
                if (mPoRefreshCompleted && mIrRefreshCompleted && mPayableRefreshCompleted)
                    mRefreshView.setRefreshing(false);

            } catch (Exception e) {
                // cancel refresh
                mRefreshView.setRefreshing(false);
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            // Restores the payable labels, then stops pull-to-refresh because this group failed.
            dashboardPayableRefreshCompleted();

            try {
                // cancel refresh
                mRefreshView.setRefreshing(false);


                // certificate pin error
                if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
                    // Accepting the certificate dialog reruns only the payable fetch.
                    Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
                        public void accepted() {
                            new PayableDashboardCountsTask().execute();
                        }
                    }).show();

                } else if (!mIsDialogShowing) {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
