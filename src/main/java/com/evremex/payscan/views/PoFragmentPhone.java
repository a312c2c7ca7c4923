/*
 * Shows one purchase order on a phone layout, loads it and its attachments from web services, and
 * opens related screens in the left pane. PoTask fetches the order for mPoId and hands it to
 * updateUi, which fills the labels, builds the detail rows, addresses and expandable sections, and
 * wires the screen's buttons. AttachmentListTask fills mAttachmentList on demand for
 * buildAttachmentList, while AttachmentTask downloads one attachment, saveFile writes it to the
 * cache and a chooser opens it. The email menu item sends an HTML summary and, on return,
 * AuditRecordAddTask posts an audit record. mPo, mAttachmentList and mHasAddAttachmentPermission
 * are saved in onSaveInstanceState and restored in onCreate, so a recreated screen is rebuilt
 * without a new request; the id and controller setters must be called before the fragment is
 * shown.
 */
package com.evremex.payscan.views;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Attachment;
import com.evremex.payscan.classes.Po;
import com.evremex.payscan.classes.PoDetail;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Common.OnInvalidCertificateAcceptance;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.ExpandAnimation;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.util.SplitViewController;
import com.evremex.payscan.webservices.AttachmentGetWs;
import com.evremex.payscan.webservices.AttachmentListWs;
import com.evremex.payscan.webservices.AuditRecordAddWs;
import com.evremex.payscan.webservices.PoWs;
import com.evremex.payscan.webservices.WebServiceUtil;
import com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode;
import com.evremex.payscan.webservices.WorkflowNextStepCaller;

import java.io.File;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Implements WorkflowNextStepCaller so the next-step screen opened from this one can report back
 * through didSetNextWorkflowStep, and BackKeyListener so the host can ask whether this fragment
 * consumes the back key.
 */
public class PoFragmentPhone extends Fragment implements WorkflowNextStepCaller, BackKeyListener {
    //--------------------------------------------------
    // Constants
    //--------------------------------------------------
    public static final String FRAGMENT_NAME = "po_phone_fragment";
    //--------------------------------------------------
    // Parent controllers
    //--------------------------------------------------
    private PopupController mPopupController;
    /**
     * This class never calls the three controllers itself; it only stores them and hands them to
     * the screens it opens (the parent PO screen, the edit screen and, for the drawer controller,
     * the attachment-add screen).
     */
    private DrawerController mDrawerController;
    private SplitViewController mSplitViewController;
    //--------------------------------------------------
    // Application variables
    //--------------------------------------------------
    private int mPoId;
    /**
     * Final, so it is never reassigned: every reload and restore clears it and refills it in
     * place, and the same instance is what onSaveInstanceState writes out.
     */
    private final ArrayList<Attachment> mAttachmentList = new ArrayList<>();
    /**
     * Copied from the attachment list service's add permission on each successful load and saved
     * with the instance state, so a restored attachment list shows or hides the add button as
     * before.
     */
    private boolean mHasAddAttachmentPermission = false;
    /**
     * Stays null until the first successful PoTask or a restore from the saved bundle; the email
     * action and the action bar title both check for null before reading it.
     */
    private Po mPo;
    //--------------------------------------------------
    // Child views
    //--------------------------------------------------
    private SwipeRefreshLayout mRefreshView;
    //--------------------------------------------------
    // State variables
    //--------------------------------------------------
    private boolean mIsShowingAttachment = false;
    /**
     * Set from outside through setShouldRefreshView; onResume reads it once, reloads, and resets
     * it to false so later resumes do not reload again.
     */
    private boolean mShouldRefreshView = false;
    //--------------------------------------------------
    // Controller settings
    //--------------------------------------------------
    public void setPoId(int poId) {
        // Must be set before the fragment is shown: PoTask, AttachmentListTask and
        // AuditRecordAddTask send this id, and every child screen opened from here is given it.
        mPoId = poId;
    }
    public int getPoId() {
        return mPoId;
    }
    /**
     * Lets another screen ask for a reload the next time this fragment resumes, for example after
     * it has changed the order.
     */
    public void setShouldRefreshView(boolean shouldRefreshView) {
        mShouldRefreshView = shouldRefreshView;
    }
    public void setPopupController(PopupController popupController) {
        mPopupController = popupController;
    }
    public void setDrawerController(DrawerController drawerController) {
        mDrawerController = drawerController;
    }
    public void setSplitViewController(SplitViewController splitViewController) {
        mSplitViewController = splitViewController;
    }
    //--------------------------------------------------
    // Activity life cycle
    //--------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The options menu is enabled before restoring state so onCreateOptionsMenu and
        // onPrepareOptionsMenu are called for this fragment.
        super.onCreate(savedInstanceState);
        // Menu option settings
        setHasOptionsMenu(true);
        // State restoration
        if (savedInstanceState != null) {
            // Bundles
            if (savedInstanceState.getSerializable("po") != null) {
                // The keys read here are the ones written by onSaveInstanceState; a restored PO
                // lets onActivityCreated draw the screen without calling PoTask.
                mPo = (Po) savedInstanceState.getSerializable("po");
                // Each key is removed from the bundle once copied into the fields, so a later read
                // of this same bundle finds neither the PO nor the list.
                savedInstanceState.remove("po");
            }
            // The list is only present in the bundle when it was non-empty on save; when absent,
            // mAttachmentList keeps its current contents, and the add-permission boolean read just
            // after falls back to false when its key is missing.
            if (savedInstanceState.getParcelableArrayList("attachment") != null) {
                final ArrayList<Attachment> tmpList = savedInstanceState.getParcelableArrayList("attachment");
                // Clear then addAll keeps the final list instance rather than replacing it with
                // the restored one.
                mAttachmentList.clear();
                mAttachmentList.addAll(tmpList);
                savedInstanceState.remove("attachment");
            }
            // Booleans
            mHasAddAttachmentPermission = savedInstanceState.getBoolean("has_add_attachment_permission");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the view for this fragment
        final View rootView = inflater.inflate(R.layout.po, container, false);
        // Set default text label
        final View expandCell = rootView.findViewById(R.id.btn_po_attachment_list_show);
        // Only the label of the attachment expand cell is set here; its count text is filled later
        // by updateUi from the PO's attachment count.
        final TextView labelView = (TextView) expandCell.findViewById(R.id.detail_expand_cell_label);
        labelView.setText(getString(R.string.show_attachments));
        labelView.setVisibility(View.VISIBLE);
        // Return result
        return rootView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The active-session check runs again in onResume, so both first display and returning to
        // this screen go through it.
        super.onActivityCreated(savedInstanceState);
        // Check for active user session
        Common.isUserActive(getActivity());
        // Pull-to-refresh
        mRefreshView = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_view);
        // Pull-to-refresh reloads the PO, and reloads attachments only when buildAttachmentList
        // has already run; each task turns the spinner off in onPostExecute or onCancelled.
        mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // mRefreshView is assigned just above, before any task is started, because every
                // task's completion handler calls setRefreshing(false) on it.
                new PoTask().execute();
                if (mIsShowingAttachment) {
                    new AttachmentListTask().execute();
                }
            }
        });
        // Build the view
        if (mPo != null) {
            // A PO restored in onCreate is drawn directly; otherwise PoTask fetches it and
            // updateUi runs when the request succeeds.
            updateUi(mPo);
        } else {
            new PoTask().execute();
        }
        // The attachment section is rebuilt only for a non-empty restored list; an empty list
        // leaves the show-attachments button in place.
        if (mAttachmentList != null && mAttachmentList.size() > 0) {
            buildAttachmentList(mAttachmentList, mHasAddAttachmentPermission);
        }
    }
    @Override
    public void onResume() {
        // The title is set here because it must be correct on every resume; before mPo is loaded
        // it uses the PO string, and updateUi rewrites it once the order arrives.
        super.onResume();
        // Check for active user session
        Common.isUserActive(getActivity());
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(
                (mPo != null && mPo.isChangeOrder()) ? R.string.co : R.string.po) + " " + mPoId);
        // Refresh view
        if (mShouldRefreshView) {
            // Same reload pair as pull-to-refresh: the PO always, the attachment list only if it
            // was already shown.
            new PoTask().execute();
            if (mIsShowingAttachment) {
                new AttachmentListTask().execute();
            }
            // Reset after starting the tasks so the request made through setShouldRefreshView is
            // served exactly once.
            mShouldRefreshView = false;
        }
    }
    //--------------------------------------------------
    // Options menu handlers
    //--------------------------------------------------
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.po, menu);
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Visibility is decided per item id: sign-out and email are shown, and every other item,
        // including the split-view left-pane item, is hidden.
        for (int idx = 0; idx < menu.size(); idx++) {
            switch (menu.getItem(idx).getItemId()) {
                case R.id.action_main_signout:
                    menu.getItem(idx).setVisible(true);
                    break;
                case R.id.action_po_email:
                    menu.getItem(idx).setVisible(true);
                    break;
                case R.id.action_splitview_show_left_pane:
                    menu.getItem(idx).setVisible(false);
                    break;
                default:
                    menu.getItem(idx).setVisible(false);
                    break;
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the email item is handled here; any other id goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_po_email:
                // Before the PO has loaded there is nothing to summarise, so the selection is
                // consumed and nothing happens.
                if (mPo == null) {
                    return true;
                }
                // The body is HTML: bold labels, line breaks and dashed separators; the dates use
                // Formatter style 2, while the on-screen labels in updateUi and
                // buildAdditionalInfo use style 1.
                final StringBuilder sb = new StringBuilder();
                sb.append("<br/><br/>");
                sb.append("-----------<br/>");
                sb.append("<b>Vendor</b>: " + mPo.getVendorName() + "<br/>");
                // Budget status and the closed flag are spelled out as words here rather than
                // taken from string resources.
                sb.append("<b>Budget Status</b>: " + ((mPo.isOverbudget()) ? "Overbudget" : "Not Overbudget") + "<br/>");

                sb.append("<b>Requested By</b>: " + mPo.getRequestedByUserCode()+ "<br/>");
                sb.append("<b>Expense Type</b>: " + mPo.getExpenseType()+ "<br/>");
                sb.append("<b>Order Date</b>: " + Formatter.fromCalendarToString(mPo.getOrderDate(), 2)+ "<br/>");

                sb.append("<b>Total Amount</b>: " + Formatter.fromDoubleToString(mPo.getTotalAmount())+ "<br/>");
                sb.append("<b>Payment Due</b>: " + Formatter.fromCalendarToString(mPo.getPaymentDueDate(), 2)+ "<br/>");
                sb.append("<b>Scheduled Delivery</b>: " + Formatter.fromCalendarToString(mPo.getScheduledDeliveryDate(), 2)+ "<br/>");
                sb.append("<b>Last Received</b>: " + Formatter.fromCalendarToString(mPo.getLastReceivedDate(), 2)+ "<br/>");
                sb.append("<b>Require By</b>: " + Formatter.fromCalendarToString(mPo.getRequiredByDate(), 2)+ "<br/>");
                sb.append("<b>Closed</b>: " + ((mPo.isClosed()) ? "True" : "False")+ "<br/>");
                sb.append("<b>Closed Date</b>: " + Formatter.fromCalendarToString(mPo.getClosedDate(), 2)+ "<br/>");

                sb.append("<b>Display Type</b>: "+mPo.getDisplayTypeDescription()+"<br/>");
                sb.append("<b>Description</b>: "+mPo.getDescription()+"<br/>");

                sb.append("-----------<br/>");
                // One block per PoDetail, each followed by a dashed line; the amount is the detail
                // total as given by the object, without the currency formatter used on screen.
                for (PoDetail detail : mPo.getDetails()) {
                    sb.append("<b>&nbsp;&nbsp;&nbsp;Property</b>: "+detail.getPropertyName()+" ("+detail.getPropertyCode()+")<br/>");
                    sb.append("<b>&nbsp;&nbsp;&nbsp;Amount</b>: "+detail.getTotal()+"<br/>");
                    sb.append("<b>&nbsp;&nbsp;&nbsp;Account</b>: "+detail.getAccountDescription()+" ("+detail.getAccountCode()+")<br/>");
                    sb.append("-----------<br/>");
                }

                // Request code 100 is matched in onActivityResult, which adds the "Audit Email
                // Sent" record.
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                // The subject carries the PO id taken from the loaded order rather than mPoId.
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Purchase Order #"+mPo.getPoId());
                // Html.fromHtml turns the markup into styled text, so the email body receives bold
                // labels and line breaks instead of raw tags.
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(sb.toString()));
                startActivityForResult(emailIntent, 100);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    //--------------------------------------------------
    // Lifecycle handlers
    //--------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-null and non-empty values are written, matching the null checks in onCreate;
        // the permission flag is always written.
        super.onSaveInstanceState(outState);
        if (mPo != null) {
            outState.putSerializable("po", mPo);
        }
        if (mAttachmentList != null && mAttachmentList.size() > 0) {
            outState.putParcelableArrayList("attachment", mAttachmentList);
        }
        outState.putBoolean("has_add_attachment_permission", mHasAddAttachmentPermission);
    }
    //--------------------------------------------------
    // Result listener
    //--------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return carrying request code 100 posts the audit record, whatever resultCode holds.
        switch (requestCode) {
            case 100:
                // Post a record to the Audit records stating that an email has been sent
                new AuditRecordAddTask().execute();
                break;
        }
    }
    //--------------------------------------------------
    // UI methods
    //--------------------------------------------------
    private void updateUi(Po po) {
        // A null PO leaves the screen untouched; PoTask passes whatever the service returned, and
        // onActivityCreated passes the restored mPo.
        if (po == null) {
            return;
        }

        // Detail rows and the additional-info section are rebuilt first, before the header labels
        // and buttons below are filled.
        buildPoDetail(po);
        buildAdditionalInfo(po);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(
                (po.isChangeOrder()) ? R.string.co : R.string.po) + " " + po.getPoId());

        ((TextView) getView().findViewById(R.id.lbl_po_title)).setText("#" + po.getPoId());
        ((TextView) getView().findViewById(R.id.lbl_po_workflow_status)).setText(po.getWorkflowStatus());
        ((TextView) getView().findViewById(R.id.lbl_po_vendor_name)).setText(po.getVendorName());
        ((TextView) getView().findViewById(R.id.lbl_po_expense_type)).setText(po.getExpenseType());
        ((TextView) getView().findViewById(R.id.lbl_po_order_date)).setText(
                Formatter.fromCalendarToString(po.getOrderDate(), 1));
        ((TextView) getView().findViewById(R.id.lbl_po_total_amount)).setText(
                Formatter.getCurrencyFormatter(po.getTranCurrency()).format(po.getTotalAmount()));
        ((TextView) getView().findViewById(R.id.lbl_po_requested_by)).setText(po.getRequestedByUserCode());

        // Only a change order shows the parent-PO row; its click handler is attached further down
        // under the same test.
        if (po.isChangeOrder()) {
            ((LinearLayout) getView().findViewById(R.id.btn_parent_po)).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.lbl_parent_po)).setText("#" + po.getParentPOId());
        } else {
            ((LinearLayout) getView().findViewById(R.id.btn_parent_po)).setVisibility(View.GONE);
        }

        ((TextView) getView().findViewById(R.id.lbl_po_description)).setText(po.getDescription());
        ((TextView) getView().findViewById(R.id.lbl_po_workflow_status)).setText(po.getWorkflowStatus());
        ((TextView) getView().findViewById(R.id.lbl_po_workflow)).setText(po.getWorkflowName());
        ((TextView) getView().findViewById(R.id.lbl_po_current_step)).setText(po.getCurrentWorkflowStepName());
        ((TextView) getView().findViewById(R.id.lbl_po_display_type)).setText(po.getDisplayTypeDescription());

        // The receive button is hidden when no detail is receivable; for example a count of 0
        // hides it and 2 shows it.
        getView().findViewById(R.id.btn_po_receive).setVisibility((po.getReceivableDetailCount() <= 0 ? View.GONE : View.VISIBLE));

        // With no vendor name the vendor row loses its button background and is painted plain
        // white; whether it gets a click handler is decided separately by the vendor id below.
        if (po.getVendorName().length() == 0) {
            getView().findViewById(R.id.btn_po_vendor).setBackgroundDrawable(null);
            getView().findViewById(R.id.btn_po_vendor).setBackgroundColor(getResources().getColor(android.R.color.white));
        }

        // A requested-by user id of 0 gets the same plain white background; the click handler
        // further down depends on the user code instead.
        if (po.getRequestedByUserId() == 0) {
            getView().findViewById(R.id.btn_po_requested_by).setBackgroundDrawable(null);
            getView().findViewById(R.id.btn_po_requested_by).setBackgroundColor(getResources().getColor(android.R.color.white));
        }

        final View expandCell = getView().findViewById(R.id.btn_po_attachment_list_show);
        final TextView countView = (TextView) expandCell.findViewById(R.id.detail_expand_cell_count);
        // The count comes from the PO record, so it is shown even before the attachment list
        // itself has been loaded.
        countView.setText(po.getAttachmentCount() + " " + getString(R.string.total));

        final TextView budgetStatusView = (TextView) getView().findViewById(R.id.lbl_po_budget_status);
        budgetStatusView.setText(getString((po.isOverbudget()) ? R.string.overbudget : R.string.not_overbudget));
        // Red marks an overbudget order and gray one within budget, matching the text chosen on
        // the line above.
        budgetStatusView.setTextColor(getResources().getColor(po.isOverbudget() ? R.color.red : R.color.gray));

        // Both address blocks are built before the address expand cell is wired, since the cell
        // toggles the holder those blocks fill.
        buildShipAddr(po);
        buildBillAddr(po);
        configureAddressExpandableCell();

        // Event handlers
        if (po.getVendorId() > 0) {
            // Attached only when the vendor id is positive; like every navigation handler here it
            // replaces the left pane and adds a back-stack entry, so back returns to this PO.
            getView().findViewById(R.id.btn_po_vendor).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final VendorFragment fragment = new VendorFragment();
                    fragment.setListIndex(0);
                    // The handlers that read the po parameter see the object passed to this call,
                    // while those that read mPo or mPoId see the field at click time.
                    fragment.setVendorId(po.getVendorId());
                    fragment.setObjectId(mPoId);
                    fragment.setObjectType(Common.ObjectType.PURCHASE_ORDER);

                    final FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                            R.anim.slide_in_left, R.anim.slide_out_right);
                    ft.replace(R.id.left_pane, fragment, "vendor_fragment");
                    ft.addToBackStack("vendor_fragment");
                    ft.commit();
                }
            });
        }

        // A blank requested-by code leaves the row without a click handler.
        if (po.getRequestedByUserCode().length() > 0) {
            getView().findViewById(R.id.btn_po_requested_by).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final UserFragment fragment = new UserFragment();
                    fragment.setUserId(po.getRequestedByUserId());
                    fragment.setUserName(po.getRequestedByUserCode());
                    fragment.setObjectId(mPoId);
                    fragment.setObjectType(Common.ObjectType.PURCHASE_ORDER);

                    final FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                            R.anim.slide_in_left, R.anim.slide_out_right);
                    ft.replace(R.id.left_pane, fragment, "user_fragment");
                    ft.addToBackStack("user_fragment");
                    ft.commit();
                }
            });
        }

        // The parent PO opens in a new instance of this same class with the same three controllers
        // and the same tag and back-stack name, so nested orders stack up.
        if (po.isChangeOrder()) {
            getView().findViewById(R.id.btn_parent_po).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A change order whose parent id is 0 or negative ignores the click.
                    if (po.getParentPOId() > 0) {
                        final FragmentTransaction ft = getFragmentManager().beginTransaction();
                        final PoFragmentPhone fragment = new PoFragmentPhone();
                        fragment.setPoId(po.getParentPOId());
                        fragment.setPopupController(mPopupController);
                        fragment.setDrawerController(mDrawerController);
                        fragment.setSplitViewController(mSplitViewController);

                        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                                R.anim.slide_in_left, R.anim.slide_out_right);
                        ft.replace(R.id.left_pane, fragment, PoFragmentPhone.FRAGMENT_NAME);
                        ft.addToBackStack(PoFragmentPhone.FRAGMENT_NAME);
                        ft.commit();
                    }
                }
            });
        }

        // The budget screen is always reachable, regardless of PO state or server version.
        getView().findViewById(R.id.btn_po_budget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final BudgetFragment fragment = new BudgetFragment();
                fragment.setObjectId(mPoId);
                fragment.setObjectType(Common.ObjectType.PURCHASE_ORDER);

                final FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);
                ft.replace(R.id.left_pane, fragment, "budget_fragment");
                ft.addToBackStack("budget_fragment");
                ft.commit();
            }
        });

        // The handler re-reads mPo's receivable count at click time, so a later reload that drops
        // the count to 0 makes the click do nothing.
        getView().findViewById(R.id.btn_po_receive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPo.getReceivableDetailCount() > 0) {
                    // Receiving needs the server to pass Common.supportVersion3; otherwise an
                    // information dialog built from the server-version requirement string is shown
                    // instead.
                    if (Common.supportVersion3(getActivity())) {
                        final PoReceiveListFragment fragment = new PoReceiveListFragment();
                        fragment.setPoId(mPoId);

                        final FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                                R.anim.slide_in_left, R.anim.slide_out_right);
                        ft.replace(R.id.left_pane, fragment, "po_receive_list_fragment");
                        ft.addToBackStack("po_receive_list_fragment");
                        ft.commit();
                    } else {
                        final String message = String.format(
                                getString(R.string.server_version_requirement_704),
                                12
                        );
                        SimpleDialog.createInformationDialog(getActivity(), "", message);
                    }
                }
            }
        });

        // The edit screen receives the current mPo object and the three controllers, behind the
        // same server-version check as receiving.
        getView().findViewById(R.id.btn_po_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.supportVersion3(getActivity())) {
                    final PoEditFragment fragment = new PoEditFragment();
                    fragment.setPo(mPo);
                    fragment.setPopupController(mPopupController);
                    fragment.setDrawerController(mDrawerController);
                    fragment.setSplitViewController(mSplitViewController);

                    final FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                            R.anim.slide_in_left, R.anim.slide_out_right);
                    ft.replace(R.id.left_pane, fragment, "po_edit_fragment");
                    ft.addToBackStack("po_edit_fragment");
                    ft.commit();
                } else {
                    final String message = String.format(
                            getString(R.string.server_version_requirement_704),
                            12
                    );
                    SimpleDialog.createInformationDialog(getActivity(), "", message);
                }
            }
        });

        getView().findViewById(R.id.btn_po_next_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registering this fragment as caller is what lets the next-step screen call
                // didSetNextWorkflowStep after a step is chosen.
                final WorkflowNextStepFragment f = new WorkflowNextStepFragment();
                f.setObjectId(mPoId);
                f.setObjectType(Common.ObjectType.PURCHASE_ORDER);
                f.setCaller(PoFragmentPhone.this);
                final FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);
                ft.replace(R.id.left_pane, f, "next_step_fragment");
                ft.addToBackStack("next_step_fragment");
                ft.commit();
            }
        });

        // The workflow history opens for this PO's id and object type with no version check.
        getView().findViewById(R.id.btn_po_workflow_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final WorkflowHistoryListFragment fragment = new WorkflowHistoryListFragment();
                fragment.setObjectType(Common.ObjectType.PURCHASE_ORDER);
                fragment.setObjectId(mPoId);

                final FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);
                ft.replace(R.id.left_pane, fragment, "workflow_history_list_fragment");
                ft.addToBackStack("workflow_history_list_fragment");
                ft.commit();
            }
        });

        // The attachments are fetched only when this button is tapped on a server passing
        // supportVersion3; a successful load hides this button in buildAttachmentList.
        getView().findViewById(R.id.btn_po_attachment_list_show).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Common.supportVersion3(getActivity())) {
                            new AttachmentListTask().execute();
                        } else {
                            final String message = String.format(
                                    getString(R.string.server_version_requirement_704),
                                    12
                            );
                            SimpleDialog.createInformationDialog(getActivity(), "", message);
                        }
                    }
                }
        );

        // Only a non-empty description gets a handler, which shows the full text in an information
        // dialog.
        if (po.getDescription().length() > 0) {
            getView().findViewById(R.id.btn_po_description).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SimpleDialog.createInformationDialog(getActivity(), "", po.getDescription());
                }
            });
        }
    }
    private void buildAdditionalInfo(Po po) {
        // On a server that fails supportVersion2 the date labels are grayed out and the method
        // returns before filling them, so the additional-info expand cell is also left without a
        // click handler.
        if (!Common.supportVersion2(getActivity())) {
            disableUnsupportedFeatures();
            return;
        }

        ((TextView) getView().findViewById(R.id.lbl_po_workflow_status)).setText(po.getWorkflowStatus());
        ((TextView) getView().findViewById(R.id.lbl_po_scheduled_delivery)).setText(Formatter.fromCalendarToString(po.getScheduledDeliveryDate(), 1));
        ((TextView) getView().findViewById(R.id.lbl_po_required_by)).setText(Formatter.fromCalendarToString(po.getRequiredByDate(), 1));
        ((TextView) getView().findViewById(R.id.lbl_po_payment_due)).setText(Formatter.fromCalendarToString(po.getPaymentDueDate(), 1));
        ((TextView) getView().findViewById(R.id.lbl_po_last_received)).setText(Formatter.fromCalendarToString(po.getLastReceivedDate(), 1));

        // The closed icons and closed date are only set for a closed order; an open order leaves
        // them as the layout defines them.
        if (po.isClosed()) {
            getView().findViewById(R.id.img_po_closed_off).setVisibility(View.GONE);
            getView().findViewById(R.id.img_po_closed_on).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.lbl_po_closed_date)).setText("on  " + Formatter.fromCalendarToString(po.getClosedDate(), 1));
        }

        // Wired only after the labels are filled, and only on the supported-server path.
        configureAddInfoExpandableCell();
    }
    /**
     * The same server check is repeated inside, so calling this on a supporting server changes
     * nothing.
     */
    private void disableUnsupportedFeatures() {
        if (!Common.supportVersion2(getActivity())) {
            // Date
            View dateObject = getView().findViewById(R.id.lbl_po_payment_due);
            // Each label is looked up and null-checked on its own, so a layout without one of them
            // is skipped rather than failing.
            if (dateObject != null) {
                dateObject.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_dark));
            }
            dateObject = getView().findViewById(R.id.lbl_po_scheduled_delivery);
            if (dateObject != null) {
                dateObject.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_dark));
            }
            dateObject = getView().findViewById(R.id.lbl_po_last_received);
            if (dateObject != null) {
                dateObject.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_dark));
            }
            dateObject = getView().findViewById(R.id.lbl_po_required_by);
            if (dateObject != null) {
                dateObject.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_dark));
            }
            dateObject = getView().findViewById(R.id.lbl_po_closed_date);
            if (dateObject != null) {
                dateObject.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_dark));
            }
        }
    }
    /**
     * Builds one row per PoDetail, hides rows past the configured initial count, and appends an
     * expand cell when rows were hidden.
     */
    private void buildPoDetail(final Po po) {
        // Generate Purchase Order Details
        final LinearLayout detailRoot = (LinearLayout) getView().findViewById(R.id.root_po_details);
        // Clearing first removes both the old rows and any expand cell added before, so a reload
        // does not duplicate them.
        detailRoot.removeAllViews();
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One currency formatter, built from the PO's transaction currency, is shared by every
        // row's unit price and total.
        final NumberFormat formatter = Formatter.getCurrencyFormatter(po.getTranCurrency());
        for (int idx = 0; idx < po.getDetails().size(); idx++) {
            final PoDetail detail = po.getDetails().get(idx);
            final View detailCell = inflater.inflate(R.layout.list_item_po_detail, detailRoot, false);
            final TextView quantityView = (TextView) detailCell.findViewById(R.id.po_detail_item_quantity);
            // Each field view is null-checked, so a row layout that omits a field simply leaves it
            // out.
            if (quantityView != null) {
                quantityView.setText(Formatter.fromDoubleToString(detail.getQuantity()));
            }
            final TextView descriptionView = (TextView) detailCell.findViewById(R.id.po_detail_item_description);
            if (descriptionView != null) {
                descriptionView.setText(detail.getDescription());
            }
            final TextView unitPriceView = (TextView) detailCell.findViewById(R.id.po_detail_item_unit_price);
            if (unitPriceView != null) {
                unitPriceView.setText(formatter.format(detail.getUnitPrice()));
            }
            final TextView totalCostView = (TextView) detailCell.findViewById(R.id.po_detail_item_total_cost);
            if (totalCostView != null) {
                totalCostView.setText(formatter.format(detail.getTotal()));
            }
            final TextView propertyView = (TextView) detailCell.findViewById(R.id.po_detail_item_property);
            if (propertyView != null) {
                propertyView.setText(detail.getPropertyName());
            }
            final TextView propertyCodeView = (TextView) detailCell.findViewById(R.id.po_detail_item_property_code);
            if (propertyCodeView != null) {
                propertyCodeView.setText(detail.getPropertyCode());
            }
            final TextView accountView = (TextView) detailCell.findViewById(R.id.po_detail_item_account);
            if (accountView != null) {
                accountView.setText(detail.getAccountDescription());
            }
            final TextView accountCodeView = (TextView) detailCell.findViewById(R.id.po_detail_item_account_code);
            if (accountCodeView != null) {
                accountCodeView.setText(detail.getAccountCode());
            }

            // The loop index is copied into a final local so the click handler can open the pager
            // at this row's page.
            final int index = idx;
            detailCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The detail pager receives the whole PO plus the starting page, so the user
                    // can page through all details from the tapped one.
                    final PoDetailRoot fragment = new PoDetailRoot();
                    fragment.setPo(po);
                    fragment.setInitialPage(index);
                    final FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                            R.anim.slide_in_left, R.anim.slide_out_right);
                    ft.replace(R.id.left_pane, fragment, "po_detail_root");
                    ft.addToBackStack("po_detail_root");
                    ft.commit();
                }
            });
            // Rows whose index reaches the configured initial count start hidden; for example with
            // a value of 3 and five details, rows 0 to 2 are visible and rows 3 and 4 are gone.
            detailCell.setVisibility(
                    (idx >= this.getResources().getInteger(R.integer.initially_visible_ir_po_details)) ?
                            View.GONE : View.VISIBLE
            );
            detailRoot.addView(detailCell);
        }
        // The expand cell is only added when some rows were hidden; with the same value of 3,
        // three details add none and four add one.
        if (po.getDetails().size() > this.getResources().getInteger(R.integer.initially_visible_ir_po_details)) {
            configureDetailExpandableCell(detailRoot, po.getDetails().size());
        }
    }
    private void configureDetailExpandableCell(final LinearLayout root, final int detailCount) {
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the detail root and added as its last child, after every detail row.
        final View expandCell = inflater.inflate(R.layout.detail_expand_cell, root, false);
        final TextView labelView = (TextView) expandCell.findViewById(R.id.detail_expand_cell_label);
        final TextView countView = (TextView) expandCell.findViewById(R.id.detail_expand_cell_count);
        final View up = expandCell.findViewById(R.id.detail_expand_cell_up);
        final View down = expandCell.findViewById(R.id.detail_expand_cell_down);
        countView.setText(detailCount + " " + getString(R.string.total));
        // The default label is only set when the layout leaves it empty.
        if (labelView.getText().toString().length() == 0) {
            labelView.setText(getString(R.string.show_all_details));
        }

        // The same configured count as buildPoDetail, so animation starts at the first hidden row.
        final int startAnimIndex = this.getResources().getInteger(R.integer.initially_visible_ir_po_details);

        expandCell.setOnClickListener(new View.OnClickListener() {
            // The open or closed state lives in this listener, starting as hidden, and flips on
            // every tap.
            boolean mDetailsHidden = true;
            @Override
            public void onClick(View view) {
                // The upper bound of getChildCount() - 1 skips the expand cell, which is the last
                // child; with five details and a value of 3, children 3 and 4 are animated.
                for (int idx = startAnimIndex; idx < root.getChildCount() - 1; idx++) {
                    root.getChildAt(idx).startAnimation(
                            new ExpandAnimation(root.getChildAt(idx), 300)
                    );
                }
                // While the rows are being shown the up arrow appears, the label switches to the
                // hide text and the total count is hidden; the next tap reverses all three.
                up.setVisibility(mDetailsHidden ? View.VISIBLE : View.GONE);
                down.setVisibility(mDetailsHidden ? View.GONE : View.VISIBLE);
                labelView.setText(getString(mDetailsHidden ? R.string.hide_details : R.string.show_all_details));
                countView.setVisibility(mDetailsHidden ? View.GONE : View.VISIBLE);
                mDetailsHidden = !mDetailsHidden;
            }
        });
        root.addView(expandCell);
        // The height is set after the cell is added, to 50 converted by Formatter.fromDipToPixel
        // for the current activity.
        expandCell.getLayoutParams().height = Formatter.fromDipToPixel(getActivity(), 50);
    }
    private void configureAddressExpandableCell() {
        final LinearLayout expandCell = (LinearLayout) getView().findViewById(R.id.btn_po_addr_show);
        // A layout without the address expand cell simply leaves the addresses unwired.
        if (expandCell == null) {
            return;
        }
        final TextView labelView = (TextView) expandCell.findViewById(R.id.lbl_po_addr_show);
        final View up = expandCell.findViewById(R.id.arrow_up);
        final View down = expandCell.findViewById(R.id.arrow_down);
        if (labelView.getText().toString().length() == 0) {
            labelView.setText(getString(R.string.show_addresses));
        }
        expandCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read from the arrows rather than stored: a visible up arrow means
                // the addresses are open, so this tap closes them.
                final boolean isHidden = (up.getVisibility() == View.VISIBLE);
                final LinearLayout entryHolder = (LinearLayout) getView().findViewById(R.id.po_addr_entry_holder);
                // The DISAPPEARING transition of the address root is turned off, if the root has a
                // layout transition at all, before the ExpandAnimation is started on the holder.
                final LayoutTransition transition = ((ViewGroup) getView().findViewById(R.id.root_po_addr)).getLayoutTransition();
                if (transition != null) {
                    transition.disableTransitionType(LayoutTransition.DISAPPEARING);
                }
                entryHolder.startAnimation(
                        new ExpandAnimation(entryHolder, 300)
                );
                // The arrows and label are flipped to the opposite state: after closing, the down
                // arrow and the show text appear.
                up.setVisibility(isHidden ? View.GONE : View.VISIBLE);
                down.setVisibility(isHidden ? View.VISIBLE : View.GONE);
                labelView.setText(getString(isHidden ? R.string.show_addresses : R.string.hide_addresses));
            }
        });
    }
    private void configureAddInfoExpandableCell() {
        final View expandCell = getView().findViewById(R.id.btn_po_additional_info_show);
        if (expandCell == null) {
            return;
        }
        // The count view of this shared expand cell layout is hidden because the additional info
        // has no count.
        expandCell.findViewById(R.id.detail_expand_cell_count).setVisibility(View.GONE);
        final View additionalInfo = getView().findViewById(R.id.section_po_additional_info);
        final View up = expandCell.findViewById(R.id.detail_expand_cell_up);
        final View down = expandCell.findViewById(R.id.detail_expand_cell_down);
        final TextView label = (TextView) expandCell.findViewById(R.id.detail_expand_cell_label);
        if (label.getText().toString().length() == 0) {
            label.setText(getString(R.string.show_additional_info));
        }
        expandCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read from the section itself: when it is visible, the tap sets the
                // show label and down arrow, then ExpandAnimation toggles the section.
                final boolean isHidden = additionalInfo.getVisibility() == View.VISIBLE;
                label.setText(getString(isHidden ? R.string.show_additional_info : R.string.hide_additional_info));
                up.setVisibility(isHidden ? View.GONE : View.VISIBLE);
                down.setVisibility(isHidden ? View.VISIBLE : View.GONE);
                additionalInfo.startAnimation(new ExpandAnimation(additionalInfo, 300));
            }
        });
    }
    /**
     * Fills the bill-to labels, hiding each empty part, builds a map query from the non-empty
     * parts, and returns true when any part had text.
     */
    private boolean buildBillAddr(Po po) {
        final TextView attnView = (TextView) getView().findViewById(R.id.lbl_po_bill_to_attention);
        final TextView addr1View = (TextView) getView().findViewById(R.id.lbl_po_bill_to_address1);
        final TextView addr2View = (TextView) getView().findViewById(R.id.lbl_po_bill_to_address2);
        final TextView cityView = (TextView) getView().findViewById(R.id.lbl_po_bill_to_city);
        final View gpsButton = getView().findViewById(R.id.btn_po_bill_to);
        final StringBuilder gpsStringBuilder = new StringBuilder();
        // Starts true and is cleared by any non-empty field, including the attention name, which
        // shows on screen even though it is placed last in the map query.
        boolean shouldHideSection = true;
        if (po.getBillToAttn().length() > 0) {
            attnView.setText(po.getBillToAttn());
            attnView.setVisibility(View.VISIBLE);
            shouldHideSection = false;
        } else {
            attnView.setVisibility(View.GONE);
        }
        if (po.getBillToAddr1().length() > 0) {
            addr1View.setText(po.getBillToAddr1());
            addr1View.setVisibility(View.VISIBLE);
            gpsStringBuilder.append(po.getBillToAddr1());
            shouldHideSection = false;
        } else {
            addr1View.setVisibility(View.GONE);
        }
        if (po.getBillToAddr2().length() > 0) {
            addr2View.setText(po.getBillToAddr2());
            addr2View.setVisibility(View.VISIBLE);
            gpsStringBuilder.append(" " + po.getBillToAddr2());
            shouldHideSection = false;
        } else {
            addr2View.setVisibility(View.GONE);
        }
        // The city line joins city, state and zip; for example "Springfield", "IL" and "62701"
        // give "Springfield, IL 62701", and a missing city drops the comma.
        final StringBuilder sb = new StringBuilder();
        if (po.getBillToCity().length() > 0) {
            sb.append(po.getBillToCity() + ",");
            shouldHideSection = false;
        }
        if (po.getBillToState().length() > 0) {
            sb.append(" " + po.getBillToState());
            shouldHideSection = false;
        }
        if (po.getBillToZipCode().length() > 0) {
            sb.append(" " + po.getBillToZipCode());
            shouldHideSection = false;
        }
        if (sb.toString().length() > 0) {
            cityView.setText(sb.toString());
            cityView.setVisibility(View.VISIBLE);
            gpsStringBuilder.append(" " + sb.toString());
        } else {
            cityView.setVisibility(View.GONE);
        }
        if (po.getBillToAttn().length() > 0) {
            gpsStringBuilder.append("(" + po.getBillToAttn() + ")");
        }
        // Uri.encode keeps spaces and commas, then spaces become '+'; for example "1 Main St
        // Springfield, IL 62701" gives "1+Main+St+Springfield,+IL+62701".
        final String gpsAddrString = Uri.encode(gpsStringBuilder.toString(), " ,").replace(' ',  '+');
        // With every part empty the encoded string is empty and the button gets no click handler.
        if (gpsAddrString.length() > 0) {
            // The geo URI uses coordinates 0,0 with a q query, so the map app searches for the
            // address text.
            final String uriGeoExtension = "geo:0,0?q=" + gpsAddrString;
            gpsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A warning dialog asks before leaving the app; only the continue button
                    // starts the map intent, and the cancel button gets a null listener.
                    SimpleDialog.createWarningDialog(
                            getActivity(), "",
                            "Leave PAYscan to view this address?",
                            getString(R.string.continue_label), getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriGeoExtension));
                                    // A device without a map app for the geo URI throws
                                    // ActivityNotFoundException, which becomes a short toast.
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {
                                        Toast.makeText(getActivity(), "Address not found", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, null
                    );
                }
            });
        }
        return !shouldHideSection;
    }
    /**
     * Same steps as buildBillAddr, applied to the ship-to fields and button; a change to one
     * should be made to the other.
     */
    private boolean buildShipAddr(Po po) {
        final TextView attnView = (TextView) getView().findViewById(R.id.lbl_po_ship_to_attention);
        final TextView addr1View = (TextView) getView().findViewById(R.id.lbl_po_ship_to_address1);
        final TextView addr2View = (TextView) getView().findViewById(R.id.lbl_po_ship_to_address2);
        final TextView cityView = (TextView) getView().findViewById(R.id.lbl_po_ship_to_city);
        final View gpsButton = getView().findViewById(R.id.btn_po_ship_to);
        final StringBuilder gpsStringBuilder = new StringBuilder();
        boolean shouldHideSection = true;
        if (po.getShipToAttn().length() > 0) {
            attnView.setText(po.getShipToAttn());
            attnView.setVisibility(View.VISIBLE);
            shouldHideSection = false;
        } else {
            attnView.setVisibility(View.GONE);
        }
        if (po.getShipToAddr1().length() > 0) {
            addr1View.setText(po.getShipToAddr1());
            addr1View.setVisibility(View.VISIBLE);
            gpsStringBuilder.append(po.getShipToAddr1());
            shouldHideSection = false;
        } else {
            addr1View.setVisibility(View.GONE);
        }
        if (po.getShipToAddr2().length() > 0) {
            addr2View.setText(po.getShipToAddr2());
            addr2View.setVisibility(View.VISIBLE);
            gpsStringBuilder.append(" " + po.getShipToAddr2());
            shouldHideSection = false;
        } else {
            addr2View.setVisibility(View.GONE);
        }
        // The ship-to city line follows the same "City, ST Zip" joining as the bill-to one.
        final StringBuilder sb = new StringBuilder();
        if (po.getShipToCity().length() > 0) {
            sb.append(po.getShipToCity() + ",");
            shouldHideSection = false;
        }
        if (po.getShipToState().length() > 0) {
            sb.append(" " + po.getShipToState());
            shouldHideSection = false;
        }
        if (po.getShipToZipCode().length() > 0) {
            sb.append(" " + po.getShipToZipCode());
            shouldHideSection = false;
        }
        if (sb.toString().length() > 0) {
            cityView.setText(sb.toString());
            cityView.setVisibility(View.VISIBLE);
            gpsStringBuilder.append(" " + sb.toString());
        } else {
            cityView.setVisibility(View.GONE);
        }
        if (po.getShipToAttn().length() > 0) {
            gpsStringBuilder.append("(" + po.getShipToAttn() + ")");
        }
        // Encoded the same way as the bill-to query, so an address containing only blanks never
        // reaches a listener.
        final String gpsAddrString = Uri.encode(gpsStringBuilder.toString(), " ,").replace(' ',  '+');
        if (gpsAddrString.length() > 0) {
            final String uriGeoExtension = "geo:0,0?q=" + gpsAddrString;
            gpsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SimpleDialog.createWarningDialog(
                            getActivity(), "",
                            "Leave PAYscan to view this address?",
                            getString(R.string.continue_label), getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriGeoExtension));
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {
                                        Toast.makeText(getActivity(), "Address not found", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, null
                    );
                }
            });
        }
        return !shouldHideSection;
    }
    /**
     * Replaces the show-attachments button with the list: header first, one row per attachment,
     * then the add button when allowed.
     */
    private void buildAttachmentList(ArrayList<Attachment> attachmentList, boolean hasAddPermission) {
        // From here on, pull-to-refresh and onResume reload the attachment list as well.
        mIsShowingAttachment = true;
        getView().findViewById(R.id.btn_po_attachment_list_show).setVisibility(View.GONE);
        final LinearLayout rootView = (LinearLayout) getView().findViewById(R.id.root_po_attachments);
        // The add button and the header are fetched before removeAllViews so they can be re-added;
        // without permission the add button stays detached.
        final View addNewButton = rootView.findViewById(R.id.btn_po_attachment_add);
        final View headerView = rootView.findViewById(R.id.header_po_attachment);
        rootView.removeAllViews();
        rootView.addView(headerView);
        headerView.setVisibility(View.VISIBLE);

        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each row shows the attachment type and description and opens the attachment on tap.
        for (int idx = 0; idx < attachmentList.size(); idx ++) {
            final Attachment attachment = attachmentList.get(idx);
            final View listItem = inflater.inflate(R.layout.list_item_attachment, rootView, false);
            ((TextView) listItem.findViewById(R.id.lbl_attachment_list_item_type)).setText(attachment.getAttachmentTypeDescription());
            ((TextView) listItem.findViewById(R.id.lbl_attachment_list_item_description)).setText(attachment.getDescription());
            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without write permission the tap only asks for it through the host activity,
                    // which must be MainMenuActivity for the cast to work; the user has to tap
                    // again after granting.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        final MainMenuActivity activity = (MainMenuActivity) getActivity();
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainMenuActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL);
                    } else {
                        // The limit is 3 × 1,048,576 = 3,145,728 bytes; exactly that size
                        // downloads at once, while 5,242,880 bytes shows the warning with a size
                        // of 5.0 MB.
                        if (attachment.getFileSize() > 1048576d * 3d) {
                            final double fileSizeMB = (attachment.getFileSize() / 1048576d);
                            SimpleDialog.createWarningDialog(getActivity(), getString(R.string.large_attachment),
                                    getString(R.string.large_attachment_warning) + "  " + Formatter.fromDoubleToString(fileSizeMB) + "MB",
                                    getString(R.string.continue_label), getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The download starts only from the continue button;
                                            // cancel just closes the dialog.
                                            new AttachmentTask(attachment).execute();
                                            dialog.dismiss();
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        } else {
                            new AttachmentTask(attachment).execute();
                        }
                    }
                }
            });
            rootView.addView(listItem);
        }
        // The add button is shown and re-added after the rows only when the service granted add
        // permission.
        if (hasAddPermission) {
            addNewButton.setVisibility(View.VISIBLE);
            addNewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The add screen is given the PO id, object type and drawer controller, and
                    // its popup root name matches the tag used for this transaction.
                    final AttachmentAddListFragment fragment = new AttachmentAddListFragment();
                    fragment.setObjectId(mPoId);
                    fragment.setObjectType(Common.ObjectType.PURCHASE_ORDER);
                    fragment.setDrawerController(mDrawerController);
                    fragment.setPopupRootFragmentName("attachment_add_list_fragment");
                    final FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                            R.anim.slide_in_left, R.anim.slide_out_right);
                    ft.replace(R.id.left_pane, fragment, "attachment_add_list_fragment");
                    ft.addToBackStack("attachment_add_list_fragment");
                    ft.commit();
                }
            });
            rootView.addView(addNewButton);
        }
        // Every child after the header gets a top margin of -1 so it overlaps the one above by a
        // pixel; the cast requires each row and the add button to be LinearLayouts.
        if (rootView.getChildCount() > 1) {
            for (int idx = 1; idx < rootView.getChildCount(); idx++) {
                final LinearLayout contentView = (LinearLayout) rootView.getChildAt(idx);
                final ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams) contentView.getLayoutParams());
                params.setMargins(params.leftMargin, -1, params.rightMargin, params.bottomMargin);
                contentView.setLayoutParams(params);
            }
        }
    }
    //--------------------------------------------------
    // Worker task - load and show the Purchase order
    //--------------------------------------------------
    private class PoTask extends AsyncTask<Void, Void, Void> {
        /**
         * The service object carries both the request input and the result or error for this
         * single run; a retry builds a new task with a new service.
         */
        private final PoWs mWebService = new PoWs();
        /**
         * Created when the task is constructed, so the task must be built while the fragment is
         * attached to its activity.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
        /**
         * Set when the user cancels the progress dialog, so later error handling can stay silent
         * for a cancel the user asked for.
         */
        private boolean mHideWarning = false;
        @Override
        protected void onPreExecute() {
            // Any exception while showing the progress dialog is printed and the request still
            // runs.
            try {
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setCancelable(true);
                // Cancelling the dialog cancels the task, which makes AsyncTask call onCancelled
                // instead of onPostExecute.
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        mHideWarning = true;
                        cancel(true);
                    }
                });
                mProgressDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The id is read from mPoId when the request runs, not when the task was created.
                mWebService.setPoId(mPoId);
                mWebService.purchaseOrder(getActivity());
            } catch (Exception ex) {
                ex.printStackTrace();
                // The exception message is stored on the service before cancelling, so onCancelled
                // can show it or recognise the certificate error.
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            // The dialog and the pull-to-refresh spinner are stopped on every outcome.
            try {
                mProgressDialog.dismiss();
                mRefreshView.setRefreshing(false);
                // Only an OK code replaces mPo; any other code keeps the previous order on screen
                // and shows an error dialog unless the user cancelled.
                if (mWebService.getErrorCode() == WebServiceErrorCode.OK) {
                    mPo = mWebService.getPo();
                    updateUi(mPo);
                } else if (!mHideWarning) {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // An exception thrown while updating the UI is reported through the same error
                // dialog, with whatever code and message the service holds.
                if (!mHideWarning) {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            }
        }
        @Override
        protected void onCancelled() {
            try {
                mProgressDialog.dismiss();
                mRefreshView.setRefreshing(false);
                // The error message is compared exactly with "Certificate PIN Error". On that
                // match, the user may accept the certificate, and the load is retried with a fresh
                // task because an AsyncTask cannot be executed twice.
                if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), new OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() {
                            new PoTask().execute();
                        }
                    }).show();
                } else {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    //--------------------------------------------------
    // Worker task - load and show the list of all attachment
    //--------------------------------------------------
    public class AttachmentListTask extends AsyncTask<Void, Void, Void> {
        /**
         * Loads the attachment list for this PO; the same cancel, retry and error rules as PoTask
         * apply, except that exceptions in the request store no message.
         */
        private final AttachmentListWs mWebService = new AttachmentListWs();
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
        private boolean mHideWarning = false;
        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    mHideWarning = true;
                    cancel(true);
                }
            });
            mProgressDialog.show();
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // The request names the object by mPoId and the purchase-order type.
            try {
                mWebService.setObjectId(mPoId);
                mWebService.setObjectType(Common.ObjectType.PURCHASE_ORDER);
                mWebService.attachmentList(getActivity());
            } catch (Exception ex) {
                // A failure cancels the task without setting an error message, so onCancelled
                // shows whatever the service itself recorded.
                cancel(true);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                mProgressDialog.dismiss();
                mRefreshView.setRefreshing(false);
                // On success the list is replaced in place, the permission flag is stored for
                // state saving, and the section is redrawn.
                if (mWebService.getErrorCode() == WebServiceErrorCode.OK) {
                    mAttachmentList.clear();
                    mAttachmentList.addAll(mWebService.getAttachmentList());
                    mHasAddAttachmentPermission = mWebService.hasAddPermission();
                    buildAttachmentList(mAttachmentList, mWebService.hasAddPermission());
                } else if (!mHideWarning) {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        @Override
        protected void onCancelled() {
            try {
                mProgressDialog.dismiss();
                mRefreshView.setRefreshing(false);
                // The certificate retry starts a fresh task, since an AsyncTask runs only once.
                if (mWebService.getErrorMessage().equals("Certificate PIN Error")) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), new OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() {
                            new AttachmentListTask().execute();
                        }
                    }).show();
                } else if (!mHideWarning) {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    //--------------------------------------------------
    // Worker task - Add a audit record
    //--------------------------------------------------
    private class AuditRecordAddTask extends AsyncTask<Void, Void, Void> {
        /**
         * Posts the fixed audit message "Audit Email Sent" for this PO after the email intent
         * returns.
         */
        private final AuditRecordAddWs mWebService = new AuditRecordAddWs();
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
        @Override
        protected void onPreExecute() {
            try {
                mProgressDialog.setMessage(getString(R.string.loading));
                // The dialog cannot be cancelled, so this task has no user-cancel flag.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                mWebService.setObjectId(mPoId);
                mWebService.setObjectType(Common.ObjectType.PURCHASE_ORDER);
                mWebService.setMessage("Audit Email Sent");
                mWebService.addAuditRecord(getActivity());
            } catch (Exception ex) {
                // A failure cancels the task so onCancelled shows the service's error or offers
                // the certificate retry.
                cancel(true);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // On normal completion only the progress dialog is dismissed; nothing else is
                // shown.
                mProgressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        @Override
        protected void onCancelled() {
            try {
                mProgressDialog.dismiss();
                // On a certificate error the audit post is retried with a new task after the user
                // accepts.
                if (mWebService.getErrorMessage().equals("Certificate PIN Error")) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), new OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() {
                            new AuditRecordAddTask().execute();
                        }
                    }).show();
                } else {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    //--------------------------------------------------
    // Worker task - view an attachment
    //--------------------------------------------------
    public class AttachmentTask extends AsyncTask<Void, Void, Void> {
        private final AttachmentGetWs mWebService = new AttachmentGetWs();
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
        /**
         * The attachment tapped in the list; kept so a certificate retry can request the same
         * attachment again.
         */
        private final Attachment mAttachment;
        private boolean mHideWarning = false;
        public AttachmentTask(Attachment attachment) {
            mAttachment = attachment;
        }
        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    mHideWarning = true;
                    cancel(true);
                }
            });
            mProgressDialog.show();
        }
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The service is given the list entry and returns the downloaded attachment, with
                // its Base64 data, through getAttachment.
                mWebService.setAttachment(mAttachment);
                mWebService.setObjectType(Common.ObjectType.PURCHASE_ORDER);
                mWebService.attachment(getActivity());
            } catch (OutOfMemoryError ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (Exception ex) {
                cancel(true);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                mProgressDialog.dismiss();
                mRefreshView.setRefreshing(false);
                if (mWebService.getErrorCode() == WebServiceErrorCode.OK) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    // saveFile returns an empty path when storage is unavailable, the name is
                    // rejected, or writing fails.
                    final String filePath = saveFile(mWebService.getAttachment());
                    // The listed attachment is saved with the screen's state; without its bytes,
                    // which are in the file now, that state stays within the system's size limit.
                    mWebService.getAttachment().setFileData("");
                    // A non-empty path is opened; an empty one shows the storage error, unless the
                    // user cancelled.
                    if (filePath.length() > 0) {
                        final File file = new File(filePath);
                        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
                        String mimeTypeString = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        if (extension.equalsIgnoreCase("") || mimeTypeString == null) {
                            // if there is no extension just open as a text file
                            intent.setDataAndType(FileProvider.getUriForFile(getActivity(), "com.evremex.payscan.provider", file), "text/*");
                        } else {
                            // The file is shared as a content URI from the app's file provider, so
                            // the viewer never gets a raw file path.
                            intent.setDataAndType(FileProvider.getUriForFile(getActivity(), "com.evremex.payscan.provider", file), mimeTypeString);
                        }

                        // The read and write grants let the chosen app open the content URI; the
                        // chooser lets the user pick the viewer each time.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        startActivity(Intent.createChooser(intent, "Choose an Application:"));
                    } else if (!mHideWarning) {
                        showErrorDialog(WebServiceErrorCode.ApplicationError, getString(R.string.dialog_make_external_storage_accessible));
                    }
                } else if (!mHideWarning) {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        @Override
        protected void onCancelled() {
            try {
                mProgressDialog.dismiss();
                mRefreshView.setRefreshing(false);
                if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), new OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() {
                            // The retry builds a new task for the same attachment after the user
                            // accepts the certificate.
                            new AttachmentTask(mAttachment).execute();
                        }
                    }).show();
                } else if (!mHideWarning) {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Decodes the attachment's Base64 data into a ".Payscan" folder in the app's private cache,
     * using the attachment's own file name; a viewer reads it only through the granted content
     * URI. A file with the same name is
     * overwritten. Returns the absolute path of the file, or an empty string when storage is not
     * mounted, the name is rejected, or an exception occurs.
     */
    private String saveFile(Attachment attachment) {
        File file = null;
        // The write only happens when external storage reports mounted; otherwise a toast is shown
        // and an empty path returned.
        final boolean externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (externalStorageAvailable) {
            // The target folder sits inside the app's cache directory.
            final File path = getActivity().getCacheDir();
            // Create the Payscan folder in the app's private cache
            final File dir = new File(path, ".Payscan");

            try {
                // mkdir's result is not needed: an existing folder is reused, and a missing one
                // makes the stream constructor throw into the catch below.
                dir.mkdir();
                // Create a file with the original name of the attachment
                final File target = new File(dir, attachment.getFileName());
                // The target must resolve inside the hidden folder, so a file name such as
                // "../a.pdf" or an absolute path is rejected. For example, with dir
                // "cache/.Payscan" and name "../a.pdf", the canonical path "cache/a.pdf" does
                // not start with "cache/.Payscan/". The trailing separator also stops a sibling
                // folder such as ".PayscanX" from passing the prefix test.
                if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    return "";
                }
                file = target;
                // Any file already at this path is overwritten with the new contents.
                final FileOutputStream stream = new FileOutputStream(file);
                try {
                    // Base64.decode throws on malformed data; the stream is still closed by the
                    // finally block and the catch removes the file.
                    stream.write(Base64.decode(attachment.getFileData(), Base64.DEFAULT));
                } finally {
                    stream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // After any failure the partly written file is deleted and the path is reset, so
                // the caller receives an empty string.
                if (file != null) {
                    file.delete();
                    file = null;
                }
            }
        } else {
            Toast.makeText(getActivity(), "Storage is not available", Toast.LENGTH_SHORT).show();
        }
        return ((file == null) ? "" : file.getAbsolutePath());
    }
    /**
     * Used by every task; errors raised while building or showing the dialog are printed and
     * ignored.
     */
    private void showErrorDialog(WebServiceErrorCode errorCode, String errorText) {
        try {
            // A null or empty message is replaced by the generic web-service failure text.
            if (errorText == null || errorText.length() == 0) {
                errorText = getString(R.string.web_service_failed);
            }
            // The dialog title comes from the error code through WebServiceUtil.
            final String titleText = WebServiceUtil.getErrorCodeString(getActivity(), errorCode);
            SimpleDialog.createInformationDialog(getActivity(), titleText, errorText);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //--------------------------------------------------
    // WorkflowNextStepCaller
    //--------------------------------------------------
    @Override
    public void didSetNextWorkflowStep() {
        // This pops the back-stack entry
        // named FRAGMENT_NAME together with everything above it, which includes the next-step
        // screen and this PO screen. If no entry has that name, nothing is popped. The PO list, if
        // present, is then flagged to reload.
        getFragmentManager().popBackStack(PoFragmentPhone.FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The PO list, if present under that tag, must be a PoListFragment for the cast; it is
        // flagged so its list reloads when it is shown.
        final PoListFragment fragment = (PoListFragment) getFragmentManager().findFragmentByTag("po_list_fragment");
        if (fragment != null) {
            fragment.setShouldRefreshList(true);
        }
    }
    /**
     * Returning false leaves the back key to the host activity's own handling.
     */
    @Override
    public boolean onBackPressed() {
        // The back key is not handled by this fragment
        return false;
    }
}
