/*
 * Shows one purchase order in the right pane of a tablet split view and lets the user view, edit,
 * create, email and route it. Loading goes through PoTask, which fills mPo and redraws through
 * updateUi. Editing goes through PoEditInfoTask, which fetches edit permissions into mPoEditInfo;
 * toEditMode then deep-copies mPo into mEditedPo. Lookups, date pickers and the detail subview
 * write into mEditedPo through the LookUpCaller and DateDialogCaller callbacks, and these
 * callbacks re-check enableSaveButton. Saving merges the subview edits into mEditedPo and runs
 * PoEditCreateTask, which may pass through warning dialogs before toViewMode and a reload.
 * onCreate hands the controllers' current values to the subviews, so the setters need to run
 * before the fragment is created.
 */
package com.evremex.payscan.views;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.LookupItem;
import com.evremex.payscan.classes.Po;
import com.evremex.payscan.classes.PoDetail;
import com.evremex.payscan.classes.PoDisplayType;
import com.evremex.payscan.classes.PoEditInfo;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.DateDialogCaller;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.LookUpCaller;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.util.SplitViewController;
import com.evremex.payscan.webservices.AuditRecordAddWs;
import com.evremex.payscan.webservices.PoEditCreateWs;
import com.evremex.payscan.webservices.PoEditInfoWs;
import com.evremex.payscan.webservices.PoWs;
import com.evremex.payscan.webservices.WebServiceUtil;
import com.evremex.payscan.webservices.WorkflowNextStepCaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class PoFragmentTablet extends Fragment implements LookUpCaller, DateDialogCaller, WorkflowNextStepCaller, BackKeyListener
{
    /**
     * Tag used when this fragment is put into the right pane, including when a change order opens
     * its parent PO in a new instance.
     */
    public static final String FRAGMENT_NAME = "po_tablet_fragment";

    // General
    private int                       mPoId;
    /**
     * Used to hide or show the left pane and to lock navigation while editing; toEditMode disables
     * navigation and toViewMode and onDestroy enable it again.
     */
    private SplitViewController       mSplitViewController;
    /**
     * Decides how every click handler, the options menu and the back key behave. It is set true by
     * toEditMode and for a new PO, and cleared by toViewMode.
     */
    private boolean                   mIsInEditMode = false;
    /**
     * Read only by onBackPressed: for approval-only and search lists, back returns false so the
     * key is left to the caller.
     */
    private Common.ListType           mListType;
    private PopupController           mPopupController;
    private DrawerController          mDrawerController;
    /**
     * Pull-to-refresh container; a refresh runs PoTask, whose completion or cancellation stops the
     * spinner, and toEditMode disables it while editing.
     */
    private SwipeRefreshLayout        mRefreshView;


    // Po items
    private Po                        mPo;
    /**
     * Working copy used in edit mode. toEditMode makes it as a deep copy of mPo and toViewMode
     * nulls it, so mPo keeps the server data until a save and reload.
     */
    private Po                        mEditedPo;
    /**
     * Edit permissions and display types from the server. Each PoEditInfoTask sets it to null at
     * the start and fills it before calling toEditMode, which reads it without a null check.
     */
    private PoEditInfo                mPoEditInfo;

    // Subviews
    private PoSubviewDetailListFragment   mDetailListFragment;
    /**
     * The four subview fragments are created once in onCreate and swapped into frame_po_subviews
     * by setCurrentSubview; only the detail list gets a back reference to this fragment.
     */
    private PoSubviewWorkflowFragment     mWorkflowFragment;
    private PoSubviewAddressFragment      mAddressFragment;
    private AttachmentListFragment        mAttachmentFragment;

    /**
     * Zero means a new purchase order, so onActivityCreated starts in edit mode on an empty Po
     * instead of loading one.
     */
    public void setPoId(int poId)
    {
        mPoId = poId;
    }

    public int getPoId()
    {
        return mPoId;
    }

    public void setPopupController(PopupController popupController)
    {
        mPopupController = popupController;
    }

    public void setDrawerController(DrawerController drawerController) { mDrawerController = drawerController; }

    public void setSplitViewController(SplitViewController splitViewController)
    {
        mSplitViewController = splitViewController;
    }

    public void setListType(Common.ListType listType)
    {
        mListType = listType;
    }

    /**
     * Updates the count on mPo and the attachment tab label. Before the first load mPo is null and
     * nothing happens; without a view, or without that tab in it, only the stored count changes.
     */
    public void updateAttachmentCount(int attachmentCount)
    {
        if(mPo != null)
        {
            mPo.setAttachmentCount(attachmentCount);
            if(getView() != null && getView().findViewById(R.id.btn_po_subview_attachment) != null)
                ((TextView)getView().findViewById(R.id.btn_po_subview_attachment)).setText(getString(R.string.attachment) + " (" + mPo.getAttachmentCount() + ")");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu and onPrepareOptionsMenu run for this fragment.
        setHasOptionsMenu(true);

        // The subviews are built before any view exists and get the controllers as they are at
        // this moment; updateUi later gives them the PO data.
        mDetailListFragment = new PoSubviewDetailListFragment();
        mDetailListFragment.setPoFragment(this);
        mDetailListFragment.setPopupController(mPopupController);

        mAddressFragment = new PoSubviewAddressFragment();
        mAddressFragment.setPopupController(mPopupController);

        mWorkflowFragment = new PoSubviewWorkflowFragment();
        mWorkflowFragment.setPopupController(mPopupController);

        mAttachmentFragment = new AttachmentListFragment();
        // Gives the attachment list a reference back to this fragment as its target.
        mAttachmentFragment.setTargetFragment(this, 0);
        mAttachmentFragment.setPopupController(mPopupController);
        mAttachmentFragment.setDrawerController(mDrawerController);

        // A PO saved by onSaveInstanceState is restored here, so onActivityCreated finds mPo
        // non-null and draws it without a network call.
        if(savedInstanceState != null)
        {
            if(savedInstanceState.getSerializable("po") != null)
            {
                mPo = (Po)savedInstanceState.getSerializable("po");
                savedInstanceState.remove("po");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.po, container, false);

        // The three section titles are taken from the layout and passed through
        // Common.capitalizeString before being shown.
        TextView vendorTitle = ((TextView)rootView.findViewById(R.id.title_po_vendor));
        vendorTitle.setText(Common.capitalizeString(vendorTitle.getText().toString()));

        TextView requestedTitle = ((TextView)rootView.findViewById(R.id.title_po_requested_by));
        requestedTitle.setText(Common.capitalizeString(requestedTitle.getText().toString()));

        TextView budgetTitle = ((TextView)rootView.findViewById(R.id.title_po_budget_status));
        budgetTitle.setText(Common.capitalizeString(budgetTitle.getText().toString()));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Common.isUserActive(getActivity());

        // Listeners are attached before any data arrives; each handler reads mPo and mIsInEditMode
        // when it is tapped, so early taps hit the same checks.
        configureButtons();
        disableUnavailableFeatures();

        // The left pane is hidden when the detail opens; in portrait the menu item can show it
        // again.
        if(mSplitViewController != null)
        {
            mSplitViewController.hideLeftPane();
        }

        mRefreshView = ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_view));

        // A pull reloads the PO through a new PoTask, since an AsyncTask instance runs only once.
        mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                PoTask poTask = new PoTask();
                poTask.execute();
            }
        });

        // detail view
        if(mPoId != 0)
        {

            // Existing PO: draw the restored copy if there is one, otherwise fetch it.
            if(mPo != null)
            {
                updateUi(mPo);
            }
            else
            {
                PoTask poTask = new PoTask();
                poTask.execute();
            }
        }
        else
        {
            ((MainMenuActivity)getActivity()).setPreviousActionBarTitle(getString(R.string.new_purchase_order));
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.new_purchase_order));
            // New PO: start in edit mode on an empty Po so the form draws at once, then
            // PoEditInfoTask fetches permissions with id 0 and calls toEditMode, which copies this
            // empty Po into mEditedPo.
            mIsInEditMode = true;
            mPo = new Po();
            updateUi(mPo);
            PoEditInfoTask task = new PoEditInfoTask();
            task.execute();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Common.isUserActive(getActivity());
    }

    /**
     * Returns true when this fragment handles the key. In edit mode with no popup showing it asks
     * before discarding. Otherwise it pops the back stack, except for approval-only and search
     * lists, which return false.
     */
    @Override
    public boolean onBackPressed()
    {
        // if currently in edit mode, then ask for confirmation that user really wants to
        // discard changes
        if(mIsInEditMode && !mPopupController.isPopupShowing())
        {
            SimpleDialog.createWarningDialog(getActivity(), "", getString(R.string.dialog_discard_changes), getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // mPoId above zero means an existing PO, so discarding goes back to view mode
                    // and redraws mPo. A new PO has nothing to return to, so the dashboard
                    // replaces this fragment and any fragment in the left pane is removed.
                    if(mPoId > 0)
                    {
                        // we are editing an existing PO
                        toViewMode();
                    }
                    else
                    {
                        // we are creating a new PO
                        DashboardFragment fragment = new DashboardFragment();
                        fragment.setDrawerController(mDrawerController);
                        fragment.setPopupController(mPopupController);
                        fragment.setSplitViewController(mSplitViewController);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.right_pane, fragment, "dashboard_fragment");
                        transaction.commit();

                        Fragment searchFragment = getFragmentManager().findFragmentById(R.id.left_pane);
                        if(searchFragment != null)
                        {
                            FragmentTransaction searchTransaction = getFragmentManager().beginTransaction();
                            searchTransaction.remove(searchFragment);
                            searchTransaction.commit();
                        }
                    }
                }
            }, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });

            // The confirmation dialog handles the rest, so the key counts as handled whichever
            // button is chosen.
            return true;
        }
        else
        {
            // approval-only and search lists leave the back key unhandled here
            if(mListType == Common.ListType.APPROVAL_ONLY || mListType == Common.ListType.SEARCH)
            {
                return false;
            }
            else
            {
                // Outside edit mode, back removes this fragment from the back stack.
                getFragmentManager().popBackStack();
            }
        }

        return true;
    }

    /**
     * Only mPo is written; mEditedPo and the edit-mode flag are not kept in the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(mPo != null)
            outState.putSerializable("po", mPo);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        menuInflater.inflate(R.menu.po, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Every item in the menu without a case here is hidden. The left-pane toggle shows only in
        // portrait view mode, and email and sign-out only outside edit mode.
        for(int i=0; i<menu.size(); ++i)
        {
            switch(menu.getItem(i).getItemId())
            {
                case R.id.action_splitview_show_left_pane:
                {
                    if(mIsInEditMode)
                    {
                        menu.getItem(i).setVisible(false);
                    }
                    else
                    {
                        menu.getItem(i).setVisible(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
                    }
                    break;
                }
                case R.id.action_po_email:
                    menu.getItem(i).setVisible(!mIsInEditMode);
                    break;
                case R.id.action_main_signout:
                    menu.getItem(i).setVisible(!mIsInEditMode);
                    break;
                default:
                    menu.getItem(i).setVisible(false);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id)
        {
            case R.id.action_po_email:
            {
                // The body is built as HTML and passed through Html.fromHtml, so the bold labels
                // and line breaks reach EXTRA_TEXT as styled text. Dates use Formatter argument 2
                // here, while the screen labels use 1.
                if(!mIsInEditMode && mPo != null)
                {
                    StringBuilder body = new StringBuilder();
                    body.append("<br/><br/>");
                    body.append("-----------<br/>");
                    body.append("<b>Vendor</b>: " + mPo.getVendorName() + "<br/>");
                    body.append("<b>Budget Status</b>: " + (mPo.isOverbudget() ? "Overbudget" : "Not Overbudget") + "<br/>");
                    body.append("<b>Requested By</b>: " + mPo.getRequestedByUserCode() + "<br/>");
                    body.append("<b>Expense Type</b>: " + mPo.getExpenseType() + "<br/>");
                    body.append("<b>Order Date</b>: " + Formatter.fromCalendarToString(mPo.getOrderDate(), 2) + "<br/>");
                    body.append("<b>Total Amount</b>: " + Formatter.fromDoubleToString(mPo.getTotalAmount()) + "<br/>");
                    body.append("<b>Payment Due</b>: " + Formatter.fromCalendarToString(mPo.getPaymentDueDate(), 2) + "<br/>");
                    body.append("<b>Scheduled Delivery</b>: " + Formatter.fromCalendarToString(mPo.getScheduledDeliveryDate(), 2) + "<br/>");
                    body.append("<b>Last Received</b>: " + Formatter.fromCalendarToString(mPo.getLastReceivedDate(), 2) + "<br/>");
                    body.append("<b>Require By</b>: " + Formatter.fromCalendarToString(mPo.getRequiredByDate(), 2) + "<br/>");
                    body.append("<b>Closed</b>: " + (mPo.isClosed() ? "True" : "False") + "<br/>");
                    body.append("<b>Closed Date</b>: " + Formatter.fromCalendarToString(mPo.getClosedDate(), 2) + "<br/>");
                    body.append("<b>Display Type</b>: " + mPo.getDisplayTypeDescription() + "<br/>");
                    body.append("<b>Description</b>: " + mPo.getDescription() + "<br/>");
                    body.append("-----------<br/>");

                    // One block per detail line with property, total and account, each labeled
                    // item indented by three non-breaking spaces.
                    for(PoDetail detail : mPo.getDetails())
                    {
                        body.append("<b>&nbsp;&nbsp;&nbsp;Property</b>: " + detail.getPropertyName() + " (" + detail.getPropertyCode() + ")<br/>");
                        body.append("<b>&nbsp;&nbsp;&nbsp;Amount</b>: " + detail.getTotal() + "<br/>");
                        body.append("<b>&nbsp;&nbsp;&nbsp;Account</b>: " + detail.getAccountDescription() + " (" + detail.getAccountCode() + ")<br/>");
                        body.append("-----------<br/>");
                    }

                    // Request code 100 is matched in onActivityResult, which then writes an audit
                    // record for this PO.
                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.setType("plain/text");
                    email.putExtra(Intent.EXTRA_SUBJECT, "Purchase Order #" + mPo.getPoId());
                    email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body.toString()));
                    startActivityForResult(email, 100);
                }

                break;
            }
            case R.id.action_splitview_show_left_pane:
            {
                // Works only in portrait view mode, the same condition under which
                // onPrepareOptionsMenu shows the item; the keyboard and drawer are closed before
                // the pane toggles.
                if(!mIsInEditMode && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    Common.hideSoftKeyboard(getView());
                    mDrawerController.hideDrawer();

                    if(mSplitViewController.isLeftPaneVisible())
                        mSplitViewController.hideLeftPane();
                    else
                        mSplitViewController.showLeftPane();
                }

                break;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Rotation changes whether the left-pane toggle is visible, so the menu is rebuilt.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        ActivityCompat.invalidateOptionsMenu(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs on return from the email intent whatever the result code, so the audit record is
        // added even if the user backs out of sending.
        if(requestCode == 100)
        {
            AuditRecordAddTask task = new AuditRecordAddTask();
            task.execute();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Navigation is turned back on because toEditMode turns it off, and this fragment can be
        // destroyed while still in edit mode.
        mSplitViewController.enableNavigations();
    }

    /**
     * Reloads the PO from the server for callers outside this fragment, the same path as
     * pull-to-refresh.
     */
    public void refreshView()
    {
        PoTask poTask = new PoTask();
        poTask.execute();
    }

    /**
     * Attaches the fixed click handlers once per view. View-only actions such as budget, next
     * step, receive and attachments return early in edit mode; edit-only cells return early in
     * view mode, and some also when mPoEditInfo marks the field not editable.
     */
    private void configureButtons()
    {
        // budget button
        getView().findViewById(R.id.btn_po_budget).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Common.hideSoftKeyboard(v);

                // Budget is a view-mode action; in edit mode the tap does nothing.
                if(mIsInEditMode)
                    return;

                mPopupController.showPopup();

                BudgetFragment fragment = new BudgetFragment();
                fragment.setObjectId(mPoId);
                fragment.setObjectType(Common.ObjectType.PURCHASE_ORDER);
                fragment.setPopupController(mPopupController);

                // Budget is shown in the popup container and added to the back stack, so back
                // closes it.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.popup_main_menu_root, fragment, "budget_fragment");
                transaction.addToBackStack("budget_fragment");
                transaction.commit();
            }

        });

        // next step button
        getView().findViewById(R.id.btn_po_next_step).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Common.hideSoftKeyboard(v);

                if(mIsInEditMode)
                    return;

                mPopupController.showPopup();

                WorkflowNextStepFragment fragment = new WorkflowNextStepFragment();
                fragment.setObjectId(mPoId);
                fragment.setObjectType(Common.ObjectType.PURCHASE_ORDER);
                // setCaller lets the next-step screen report back through didSetNextWorkflowStep
                // on this fragment.
                fragment.setCaller(PoFragmentTablet.this);
                fragment.setPopupController(mPopupController);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.popup_main_menu_root, fragment, "next_step_fragment");
                transaction.addToBackStack("next_step_fragment");
                transaction.commit();
            }

        });

        // receive button
        getView().findViewById(R.id.btn_po_receive).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Common.hideSoftKeyboard(v);

                // Receiving needs a loaded PO with at least one receivable detail; updateUi also
                // disables this button when the count is zero or below.
                if(mPo == null || mIsInEditMode || mPo.getReceivableDetailCount() <= 0)
                {
                    return;
                }

                // Receiving needs server support reported by Common.supportVersion3; without it
                // only an information dialog is shown.
                if(Common.supportVersion3(getActivity()))
                {
                    mPopupController.showPopup();

                    PoReceiveListFragment fragment = new PoReceiveListFragment();
                    fragment.setPoId(mPoId);
                    fragment.setPopupController(mPopupController);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.popup_main_menu_root, fragment, "po_receive_list_fragment");
                    transaction.addToBackStack("po_receive_list_fragment");
                    transaction.commit();
                }
                else
                {
                    String errorMessage = String.format(getString(R.string.server_version_requirement_704), 12);
                    SimpleDialog.createInformationDialog(getActivity(), "", errorMessage);
                }
            }
        });

        // edit button
        getView().findViewById(R.id.btn_po_edit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Common.hideSoftKeyboard(v);

                if(Common.supportVersion3(getActivity()))
                {
                    // Edit mode is not entered here: PoEditInfoTask first fetches permissions and
                    // its onPostExecute calls toEditMode.
                    PoEditInfoTask task = new PoEditInfoTask();
                    task.execute();
                }
                else
                {
                    String errorMessage = String.format(getString(R.string.server_version_requirement_704), 12);
                    SimpleDialog.createInformationDialog(getActivity(), "", errorMessage);
                }
            }
        });

        // save in edit mode button
        getView().findViewById(R.id.btn_po_edit_save).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A save is only possible in edit mode.
                if(!mIsInEditMode)
                    return;

                // enableSaveButton re-checks the required fields and sets the button state; with a
                // field missing the tap ends here.
                if(!enableSaveButton())
                    return;

                // The description is read from the EditText at save time, not on each keystroke.
                EditText descriptionText = (EditText)getView().findViewById(R.id.txt_po_description);
                if(descriptionText != null)
                    mEditedPo.setDescription(descriptionText.getText().toString());

                // Address edits are kept on the address subview's own edited Po. They are copied
                // into mEditedPo here because only mEditedPo is passed to the save task.
                mEditedPo.setBillToAttn(mAddressFragment.getEditedPo().getBillToAttn());
                mEditedPo.setBillToAddr1(mAddressFragment.getEditedPo().getBillToAddr1());
                mEditedPo.setBillToAddr2(mAddressFragment.getEditedPo().getBillToAddr2());
                mEditedPo.setBillToCity(mAddressFragment.getEditedPo().getBillToCity());
                mEditedPo.setBillToState(mAddressFragment.getEditedPo().getBillToState());
                mEditedPo.setBillToZipCode(mAddressFragment.getEditedPo().getBillToZipCode());

                mEditedPo.setShipToAttn(mAddressFragment.getEditedPo().getShipToAttn());
                mEditedPo.setShipToAddr1(mAddressFragment.getEditedPo().getShipToAddr1());
                mEditedPo.setShipToAddr2(mAddressFragment.getEditedPo().getShipToAddr2());
                mEditedPo.setShipToCity(mAddressFragment.getEditedPo().getShipToCity());
                mEditedPo.setShipToState(mAddressFragment.getEditedPo().getShipToState());
                mEditedPo.setShipToZipCode(mAddressFragment.getEditedPo().getShipToZipCode());

                // The detail list is replaced as a whole with the detail subview's rows, including
                // rows flagged to be deleted.
                mEditedPo.getDetails().clear();
                mEditedPo.getDetails().addAll(mDetailListFragment.getEditedPo().getDetails());

                mEditedPo.setWorkflowId(mWorkflowFragment.getEditedWorkflowId());

                // The save task reads mEditedPo and mPoEditInfo on its background thread.
                PoEditCreateTask task = new PoEditCreateTask();
                task.execute();
            }
        });

        // cancel in edit mode button
        getView().findViewById(R.id.btn_po_edit_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Common.hideSoftKeyboard(v);

                // Cancel always asks first; dismissing the dialog keeps the form in edit mode.
                SimpleDialog.createWarningDialog(getActivity(), "", getString(R.string.dialog_discard_changes), getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // A new PO (mPoId 0) is abandoned by clearing the whole back stack and
                        // showing the dashboard: in the right pane on extra-large screens,
                        // otherwise in the left pane.
                        if(mPoId == 0)
                        {
                            mDrawerController.hideDrawer();
                            mSplitViewController.hideLeftPane();
                            // POP_BACK_STACK_INCLUSIVE with a null name pops every entry.
                            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                            DashboardFragment fragment = new DashboardFragment();
                            fragment.setPopupController(mPopupController);
                            fragment.setDrawerController(mDrawerController);
                            fragment.setSplitViewController(mSplitViewController);

                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(Common.isXLargeScreen(getActivity()) ? R.id.right_pane : R.id.left_pane, fragment, "dashboard_fragment");
                            transaction.commit();

                            // Only the two-pane layout has a separate left-pane fragment to
                            // remove.
                            if(Common.isXLargeScreen(getActivity()))
                            {

                                Fragment searchFragment = getFragmentManager().findFragmentById(R.id.left_pane);
                                if(searchFragment != null)
                                {
                                    FragmentTransaction searchTransaction = getFragmentManager().beginTransaction();
                                    searchTransaction.remove(searchFragment);
                                    searchTransaction.commit();
                                }
                            }
                        }
                        else
                        {
                            // An existing PO returns to view mode, which drops mEditedPo and
                            // redraws mPo.
                            toViewMode();
                        }
                    }
                }, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
            }
        });

        // view subviews
        getView().findViewById(R.id.btn_po_subview_details).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Common.hideSoftKeyboard(view);

                // Tab indexes are 0 details, 1 address, 2 workflow and 3 attachments, matching the
                // switch in setCurrentSubview.
                setCurrentSubview(0);
            }
        });

        getView().findViewById(R.id.btn_po_subview_address).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Common.hideSoftKeyboard(view);

                setCurrentSubview(1);
            }
        });

        getView().findViewById(R.id.btn_po_subview_workflow).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Common.hideSoftKeyboard(view);

                setCurrentSubview(2);
            }
        });

        getView().findViewById(R.id.btn_po_subview_attachment).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Common.hideSoftKeyboard(view);

                // Attachments are closed while editing and also need the version-3 server check.
                if(mIsInEditMode)
                    return;

                if(Common.supportVersion3(getActivity()))
                {
                    setCurrentSubview(3);
                }
                else
                {
                    String errorMessage = String.format(getString(R.string.server_version_requirement_704), 12);
                    SimpleDialog.createInformationDialog(getActivity(), "", errorMessage);
                }
            }
        });

        // items that are tapped when in edit mode
        // expense type tapped
        getView().findViewById(R.id.btn_po_expense_type).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Common.hideSoftKeyboard(v);

                // Expense type can be changed only in edit mode, after mPoEditInfo has loaded, and
                // when the server marks it editable; toEditMode grays the cell in the other cases.
                if(!mIsInEditMode || mPoEditInfo == null || !mPoEditInfo.isExpenseTypeEditable())
                    return;

                showLookUp(Common.LookUpType.EXPENSE_TYPE);
            }
        });

        // order date tapped
        getView().findViewById(R.id.btn_po_order_date).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Common.hideSoftKeyboard(v);

                // Order date follows the same rule as expense type, with its own editable flag.
                if(!mIsInEditMode || mPoEditInfo == null || !mPoEditInfo.isOrderDateEditable())
                    return;

                showDatePicker(Common.DateDialogContext.PO_EDIT_ORDER_DATE);
            }
        });

        // payment due tapped
        getView().findViewById(R.id.btn_po_payment_due).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Common.hideSoftKeyboard(v);

                // Payment due is checked only against edit mode, with no mPoEditInfo flag, and
                // toEditMode always gives it the clickable background.
                if(!mIsInEditMode)
                    return;

                showDatePicker(Common.DateDialogContext.PO_EDIT_PAYMENT_DUE);
            }
        });

        // scheduled delivery tapped
        getView().findViewById(R.id.btn_po_scheduled_delivery).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Common.hideSoftKeyboard(v);

                // Scheduled delivery needs its mPoEditInfo flag as well as edit mode.
                if(!mIsInEditMode || mPoEditInfo == null || !mPoEditInfo.isScheduledDeliveryDateEditable())
                    return;

                showDatePicker(Common.DateDialogContext.PO_EDIT_SCHED_DELIVERY);
            }
        });

        // required by tapped
        getView().findViewById(R.id.btn_po_required_by).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Common.hideSoftKeyboard(v);

                // Required-by, like payment due, depends on edit mode alone.
                if(!mIsInEditMode)
                    return;

                showDatePicker(Common.DateDialogContext.PO_EDIT_REQUIRED_BY);
            }
        });

        // closed tapped
        getView().findViewById(R.id.btn_po_closed).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Common.hideSoftKeyboard(v);

                // Needs edit-info permission for closing.
                if(!mIsInEditMode || mPoEditInfo == null || !mPoEditInfo.isClosePoEditable())
                    return;

                // Toggling closed also sets or clears the close date: closing stamps the current
                // time in the default locale, reopening sets it to null, and the icons and date
                // label follow.
                mEditedPo.setClosed(!mEditedPo.isClosed());

                getView().findViewById(R.id.img_po_closed_off).setVisibility(mEditedPo.isClosed() ? View.GONE : View.VISIBLE);
                getView().findViewById(R.id.img_po_closed_on).setVisibility(mEditedPo.isClosed() ? View.VISIBLE : View.GONE);

                mEditedPo.setCloseDate(mEditedPo.isClosed() ? Calendar.getInstance(Locale.getDefault()) : null);
                ((TextView)getView().findViewById(R.id.lbl_po_closed_date)).setText(Formatter.fromCalendarToString(mEditedPo.getClosedDate(), 1));
            }
        });

        // closed date tapped
        getView().findViewById(R.id.btn_po_closed_date).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Common.hideSoftKeyboard(v);

                // The close date needs the same edit-info permission as the closed toggle above.
                if(!mIsInEditMode || mPoEditInfo == null || !mPoEditInfo.isClosePoEditable())
                    return;

                // The picker's result comes back through updateDate, which also marks the PO
                // closed when a date is set.
                showDatePicker(Common.DateDialogContext.PO_EDIT_CLOSED_DATE);
            }
        });

        // display type tapped
        getView().findViewById(R.id.btn_po_display_type).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Common.hideSoftKeyboard(v);

                // Display type has no permission flag; any display type chosen is checked against
                // mPoEditInfo's list only when the detail subview or the save task looks it up.
                if(!mIsInEditMode)
                    return;

                showLookUp(Common.LookUpType.DISPLAY_TYPE);
            }
        });

        // description tapped
        getView().findViewById(R.id.btn_po_description).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // In view mode a tap opens the full description in a dialog; in edit mode, or when
                // the description is empty, the tap is ignored.
                if(mIsInEditMode || mPo == null || mPo.getDescription().length() <= 0)
                    return;

                SimpleDialog.createInformationDialog(getActivity(), "", mPo.getDescription());
            }
        });
    }

    /**
     * Outside edit mode, or with no mEditedPo, returns false without touching the button.
     * Otherwise save needs a vendor id above zero, a non-empty expense type, a display type id
     * above zero and at least one detail not flagged for deletion.
     */
    private boolean enableSaveButton()
    {
        if(!mIsInEditMode || mEditedPo == null)
            return false;

        boolean enableSave = true;
        View saveButton = getView().findViewById(R.id.btn_po_edit_save);

        // Example: three details with two flagged for deletion gives a count of 1, which still
        // allows save; all three flagged gives 0 and disables it.
        int availableDetailCount = 0;
        for(PoDetail detail : mEditedPo.getDetails())
        {
            if(!detail.isToBeDeleted())
                availableDetailCount++;
        }

        if(mEditedPo.getVendorId() <= 0 || mEditedPo.getExpenseType().length() <= 0 || mEditedPo.getDisplayTypeId() <= 0 || availableDetailCount <= 0)
            enableSave = false;

        // The button state is set on every call, so each callback that changes mEditedPo can
        // refresh it by calling this.
        saveButton.setEnabled(enableSave);
        return enableSave;
    }

    /**
     * Needs mPoEditInfo to be set, which PoEditInfoTask does just before calling this. The copy is
     * made by Java serialization so edits to mEditedPo and its detail list do not change mPo; if
     * serialization fails, the catch blocks fall back to an empty Po.
     */
    private void toEditMode()
    {
        try
        {
            // copy member variable object
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(mPo);
            objectOutputStream.flush();
            objectOutputStream.close();

            // Reading the bytes back builds new objects, so mEditedPo shares no references with
            // mPo.
            ByteArrayInputStream bais = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            ObjectInputStream objectInputStream = new ObjectInputStream(bais);
            mEditedPo = (Po)objectInputStream.readObject();
        }
        catch (IOException e)
        {
            // if an exception occurs, then just create a new empty object
            mEditedPo = new Po();
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            mEditedPo = new Po();
            e.printStackTrace();
        }

        // default display type
        if(mEditedPo.getDisplayTypeId() <= 0)
        {
            // A PO without a display type takes the one marked default; the loop does not stop at
            // a match, so if several are marked, the last in the list wins.
            for(PoDisplayType displayType : mPoEditInfo.getDisplayTypes())
            {
                if(displayType.isDefault())
                {
                    mEditedPo.setDisplayTypeId(displayType.getId());
                    mEditedPo.setDisplayTypeDescription(displayType.getDescription());
                }
            }
        }

        // The display type whose id matches is passed to the detail subview; it stays null when no
        // entry in mPoEditInfo matches.
        PoDisplayType editedPoDisplayType = null;
        for(PoDisplayType displayType : mPoEditInfo.getDisplayTypes())
        {
            if(displayType.getId() == mEditedPo.getDisplayTypeId())
            {
                editedPoDisplayType = displayType;
                break;
            }
        }

        // The flag is set before the subviews switch, so handlers and the menu see edit mode from
        // here on.
        mIsInEditMode = true;
        // Navigation is locked until toViewMode or onDestroy enables it again.
        mSplitViewController.disableNavigations();
        mAddressFragment.toEditMode();
        // The detail and workflow subviews get the server's editable flags, so they can open in a
        // read-only state even in edit mode.
        mDetailListFragment.toEditMode(mPoEditInfo.isDetailEditable());
        mDetailListFragment.setDisplayType(editedPoDisplayType);
        mWorkflowFragment.toEditMode(mPoEditInfo.isWorkflowEditable());

        // Pull-to-refresh is turned off so a reload cannot redraw mPo over the form while
        // mEditedPo is being edited.
        mRefreshView.setEnabled(false);

        ((TextView)getView().findViewById(R.id.title_po_expense_type)).setTextColor(getResources().getColor(R.color.red));
        ((TextView)getView().findViewById(R.id.title_po_display_type)).setTextColor(getResources().getColor(R.color.red));
        ((TextView)getView().findViewById(R.id.title_po_vendor)).setTextColor(getResources().getColor(R.color.red));

        // View-mode actions are hidden and Save and Cancel take their place.
        getView().findViewById(R.id.btn_po_receive).setVisibility(View.GONE);
        getView().findViewById(R.id.btn_po_edit).setVisibility(View.GONE);
        getView().findViewById(R.id.btn_po_next_step).setVisibility(View.GONE);

        getView().findViewById(R.id.btn_po_edit_save).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.btn_po_edit_cancel).setVisibility(View.VISIBLE);

        // The read-only description label is swapped for the EditText that the save handler reads.
        getView().findViewById(R.id.lbl_po_description).setVisibility(View.GONE);
        getView().findViewById(R.id.txt_po_description).setVisibility(View.VISIBLE);

        getView().findViewById(R.id.btn_po_description).setBackgroundDrawable(null);
        getView().findViewById(R.id.btn_po_description).setBackgroundColor(Color.WHITE);

        // Gray marks cells that cannot be changed and cell_clickable marks ones that can,
        // following the same mPoEditInfo flags the click handlers check.
        getView().findViewById(R.id.btn_po_budget).setBackgroundColor(getResources().getColor(R.color.gray));
        getView().findViewById(R.id.btn_po_requested_by).setBackgroundColor(getResources().getColor(R.color.gray));
        if(mPoEditInfo != null && mPoEditInfo.isExpenseTypeEditable())
            getView().findViewById(R.id.btn_po_expense_type).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
        else
            getView().findViewById(R.id.btn_po_expense_type).setBackgroundColor(getResources().getColor(R.color.gray));
        if(mPoEditInfo != null && mPoEditInfo.isOrderDateEditable())
            getView().findViewById(R.id.btn_po_order_date).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
        else
            getView().findViewById(R.id.btn_po_order_date).setBackgroundColor(getResources().getColor(R.color.gray));
        getView().findViewById(R.id.btn_po_total_amount).setBackgroundColor(getResources().getColor(R.color.gray));
        getView().findViewById(R.id.btn_po_payment_due).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
        if(mPoEditInfo != null && mPoEditInfo.isScheduledDeliveryDateEditable())
            getView().findViewById(R.id.btn_po_scheduled_delivery).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
        else
            getView().findViewById(R.id.btn_po_scheduled_delivery).setBackgroundColor(getResources().getColor(R.color.gray));
        getView().findViewById(R.id.btn_po_last_received).setBackgroundColor(getResources().getColor(R.color.gray));
        getView().findViewById(R.id.btn_po_required_by).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));

        // Closed and closed date share the isClosePoEditable flag, just as their two click
        // handlers do.
        if(mPoEditInfo != null && mPoEditInfo.isClosePoEditable())
        {
            getView().findViewById(R.id.btn_po_closed).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
            getView().findViewById(R.id.btn_po_closed_date).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
        }
        else
        {
            getView().findViewById(R.id.btn_po_closed).setBackgroundColor(getResources().getColor(R.color.gray));
            getView().findViewById(R.id.btn_po_closed_date).setBackgroundColor(getResources().getColor(R.color.gray));
        }

        getView().findViewById(R.id.btn_po_display_type).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));

        // Draws the copy, not mPo, so the form shows the edits; updateUi also calls
        // enableSaveButton now that mEditedPo exists.
        updateUi(mEditedPo);

        // Rebuilds the menu so onPrepareOptionsMenu hides email, sign-out and the left-pane toggle
        // for edit mode.
        ActivityCompat.invalidateOptionsMenu(getActivity());
    }

    /**
     * Reverses toEditMode: drops mEditedPo and any unsaved changes, turns navigation and
     * pull-to-refresh back on, returns the subviews to view mode, restores view-mode backgrounds
     * and redraws from mPo. It is called by Cancel, by back, and after a successful save.
     */
    public void toViewMode()
    {
        // Cleared before the redraw, so enableSaveButton inside updateUi returns without touching
        // the save button.
        mIsInEditMode = false;
        mEditedPo = null;
        mSplitViewController.enableNavigations();
        mAddressFragment.toViewMode();
        mDetailListFragment.toViewMode();
        mWorkflowFragment.toViewMode();

        mRefreshView.setEnabled(true);
        ((TextView)getView().findViewById(R.id.title_po_expense_type)).setTextColor(getResources().getColor(R.color.blue));
        ((TextView)getView().findViewById(R.id.title_po_display_type)).setTextColor(getResources().getColor(R.color.blue));
        ((TextView)getView().findViewById(R.id.title_po_vendor)).setTextColor(getResources().getColor(R.color.blue));
        getView().findViewById(R.id.btn_po_receive).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.btn_po_edit).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.btn_po_next_step).setVisibility(View.VISIBLE);

        getView().findViewById(R.id.btn_po_edit_save).setVisibility(View.GONE);
        getView().findViewById(R.id.btn_po_edit_cancel).setVisibility(View.GONE);

        getView().findViewById(R.id.lbl_po_description).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.txt_po_description).setVisibility(View.GONE);

        // The color is set first and then replaced by the drawable, so the transparent clickable
        // drawable is what shows.
        getView().findViewById(R.id.btn_po_description).setBackgroundColor(Color.TRANSPARENT);
        getView().findViewById(R.id.btn_po_description).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_transparent_clickable));

        getView().findViewById(R.id.btn_po_budget).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
        getView().findViewById(R.id.btn_po_requested_by).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));

        // Edit cells lose their backgrounds in view mode, since none of them responds to a tap
        // there.
        getView().findViewById(R.id.btn_po_expense_type).setBackgroundDrawable(null);
        getView().findViewById(R.id.btn_po_order_date).setBackgroundDrawable(null);
        getView().findViewById(R.id.btn_po_total_amount).setBackgroundDrawable(null);
        getView().findViewById(R.id.btn_po_payment_due).setBackgroundDrawable(null);
        getView().findViewById(R.id.btn_po_scheduled_delivery).setBackgroundDrawable(null);
        getView().findViewById(R.id.btn_po_last_received).setBackgroundDrawable(null);
        getView().findViewById(R.id.btn_po_required_by).setBackgroundDrawable(null);
        getView().findViewById(R.id.btn_po_closed).setBackgroundDrawable(null);
        getView().findViewById(R.id.btn_po_closed_date).setBackgroundDrawable(null);
        getView().findViewById(R.id.btn_po_display_type).setBackgroundDrawable(null);

        // Redraws mPo; for a new PO saved as an existing one, the PoTask started after this
        // replaces it.
        updateUi(mPo);

        ActivityCompat.invalidateOptionsMenu(getActivity());
    }

    /**
     * Used in both modes with whichever Po is current, and pushes every field into the labels and
     * subviews. The vendor, requester and parent-PO listeners are attached again on each call so
     * they use this readOnlyPo, and the detail tab is selected at the end.
     */
    private void updateUi(final Po readOnlyPo)
    {
        // if po is null to begin with, ignore update
        if(readOnlyPo == null)
            return;

        // Runs first so the save button matches mEditedPo whenever the form is redrawn; outside
        // edit mode it changes nothing.
        enableSaveButton();

        // common read-only fields
        buildVendorAddress(readOnlyPo);
        // Each subview gets the same Po object this method is drawing, the edited copy in edit
        // mode.
        mAddressFragment.setPo(readOnlyPo);
        mDetailListFragment.setPo(readOnlyPo);
        mDetailListFragment.setPo(readOnlyPo);
        mWorkflowFragment.setPo(readOnlyPo);

        // Attachments are listed by the PO id; a new PO passes 0.
        mAttachmentFragment.setObjectId(readOnlyPo.getPoId());
        mAttachmentFragment.setObjectType(Common.ObjectType.PURCHASE_ORDER);


        ((TextView) getView().findViewById(R.id.lbl_po_title)).setText(readOnlyPo.getPoId() == 0 ? getString(R.string.new_purchase_order) : getString(readOnlyPo.isChangeOrder() ? R.string.change_order : R.string.purchase_order) + " # " + readOnlyPo.getPoId());
        ((TextView) getView().findViewById(R.id.lbl_po_vendor_name)).setText(readOnlyPo.getVendorName());
        ((TextView) getView().findViewById(R.id.lbl_po_expense_type)).setText(readOnlyPo.getExpenseType());
        ((TextView) getView().findViewById(R.id.lbl_po_workflow_status)).setText(readOnlyPo.getWorkflowStatus());
        ((TextView) getView().findViewById(R.id.lbl_po_order_date)).setText(Formatter.fromCalendarToString(readOnlyPo.getOrderDate(), 1));
        ((TextView) getView().findViewById(R.id.lbl_po_total_amount)).setText(Formatter.getCurrencyFormatter(readOnlyPo.getTranCurrency()).format(readOnlyPo.getTotalAmount()));
        ((TextView) getView().findViewById(R.id.lbl_po_requested_by)).setText(readOnlyPo.getRequestedByUserCode());
        ((TextView) getView().findViewById(R.id.lbl_po_description)).setText(readOnlyPo.getDescription());
        ((EditText) getView().findViewById(R.id.txt_po_description)).setText(readOnlyPo.getDescription());
        ((TextView) getView().findViewById(R.id.lbl_po_closed_date)).setText(Formatter.fromCalendarToString(readOnlyPo.getClosedDate(), 1));

        ((TextView) getView().findViewById(R.id.lbl_po_description)).setSelected(true);

        ((TextView)getView().findViewById(R.id.lbl_po_budget_status)).setText(getString(readOnlyPo.isOverbudget() ? R.string.overbudget : R.string.not_overbudget));
        ((TextView)getView().findViewById(R.id.lbl_po_budget_status)).setTextColor(ContextCompat.getColor(getActivity(), readOnlyPo.isOverbudget() ? R.color.red : android.R.color.black));

        ((TextView) getView().findViewById(R.id.lbl_po_scheduled_delivery)).setText(Formatter.fromCalendarToString(readOnlyPo.getScheduledDeliveryDate(), 1));
        ((TextView) getView().findViewById(R.id.lbl_po_required_by)).setText(Formatter.fromCalendarToString(readOnlyPo.getRequiredByDate(), 1));
        ((TextView) getView().findViewById(R.id.lbl_po_payment_due)).setText(Formatter.fromCalendarToString(readOnlyPo.getPaymentDueDate(), 1));
        ((TextView) getView().findViewById(R.id.lbl_po_last_received)).setText(Formatter.fromCalendarToString(readOnlyPo.getLastReceivedDate(), 1));
        ((TextView) getView().findViewById(R.id.btn_po_subview_attachment)).setText(getString(R.string.attachment) + " (" + Integer.toString(readOnlyPo.getAttachmentCount()) + ")");
        ((TextView) getView().findViewById(R.id.lbl_po_display_type)).setText(readOnlyPo.getDisplayTypeDescription());

        // Mirrors the receive handler's own count check, so the button looks disabled when a tap
        // would do nothing.
        getView().findViewById(R.id.btn_po_receive).setEnabled(readOnlyPo.getReceivableDetailCount() > 0);

        getView().findViewById(R.id.img_po_closed_off).setVisibility(readOnlyPo.isClosed() ? View.GONE : View.VISIBLE);
        getView().findViewById(R.id.img_po_closed_on).setVisibility(readOnlyPo.isClosed() ? View.VISIBLE : View.GONE);

        // Change orders show the parent PO row and give the refresh area a fixed height. That
        // height is not reset here for a PO that is not a change order.
        if(readOnlyPo.isChangeOrder())
        {
            ((LinearLayout)getView().findViewById(R.id.btn_parent_po)).setVisibility(View.VISIBLE);
            ((TextView)getView().findViewById(R.id.lbl_parent_po)).setText("#" + readOnlyPo.getParentPOId());

            // Converts 295 dp to pixels with the display density; at density 2.0 this is 295 × 2 +
            // 0.5 = 590.5, cast to 590, so the added 0.5 rounds to the nearest pixel.
            final float scale = getContext().getResources().getDisplayMetrics().density;
            int pixels = (int) (295 * scale + 0.5f);
            ((SwipeRefreshLayout)getView().findViewById(R.id.refresh_view)).getLayoutParams().height = pixels;

        }
        else
        {
            ((LinearLayout)getView().findViewById(R.id.btn_parent_po)).setVisibility(View.GONE);
        }

        // The vendor listener is set here, not in configureButtons, because in view mode it needs
        // readOnlyPo's vendor id.
        getView().findViewById(R.id.btn_po_vendor).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // In edit mode the vendor cell opens the vendor lookup. In view mode, with a
                // vendor id above zero, it switches to the detail tab and shows the vendor in the
                // popup.
                if(mIsInEditMode)
                {
                    showLookUp(Common.LookUpType.VENDOR);
                }
                else if(readOnlyPo.getVendorId() > 0)
                {
                    // show vendor detail as a popup fragment
                    setCurrentSubview(0);

                    mPopupController.showPopup();

                    VendorFragment fragment = new VendorFragment();
                    fragment.setListIndex(0);
                    fragment.setVendorId(readOnlyPo.getVendorId());
                    fragment.setObjectId(mPoId);
                    fragment.setObjectType(Common.ObjectType.PURCHASE_ORDER);
                    fragment.setIsFragmentShownInPopup(true);
                    fragment.setPopupController(mPopupController);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.popup_main_menu_root, fragment, "vendor_fragment");
                    transaction.addToBackStack("vendor_fragment");
                    transaction.commit();
                }
            }

        });

        getView().findViewById(R.id.btn_po_requested_by).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The requester profile opens only in view mode and only when a user code is
                // present.
                if(mIsInEditMode || readOnlyPo.getRequestedByUserCode().length() <= 0)
                    return;

                mPopupController.showPopup();

                UserFragment fragment = new UserFragment();
                fragment.setUserId(readOnlyPo.getRequestedByUserId());
                fragment.setUserName(readOnlyPo.getRequestedByUserCode());
                fragment.setObjectId(mPoId);
                fragment.setObjectType(Common.ObjectType.PURCHASE_ORDER);
                fragment.setPopupController(mPopupController);
                fragment.setPopupRootFragmentName("user_fragment");

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.popup_main_menu_root, fragment, "user_fragment");
                transaction.addToBackStack("user_fragment");
                transaction.commit();
            }
        });

        // The parent-PO listener is attached only for change orders, the only case where its row
        // is visible.
        if(readOnlyPo.isChangeOrder())
        {
            getView().findViewById(R.id.btn_parent_po).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Opens the parent in a new instance of this fragment in the right pane, on
                    // the back stack so back returns to the change order; a parent id of zero or
                    // below does nothing.
                    if(readOnlyPo.getParentPOId() > 0)
                    {
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        PoFragmentTablet fragment = new PoFragmentTablet();
                        fragment.setPoId(readOnlyPo.getParentPOId());

                        fragment.setPopupController(mPopupController);
                        fragment.setDrawerController(mDrawerController);
                        fragment.setSplitViewController(mSplitViewController);

                        transaction.replace(R.id.right_pane, fragment, FRAGMENT_NAME);
                        transaction.addToBackStack(FRAGMENT_NAME);
                        transaction.commit();
                    }
                }
            });
        }

        // show detail list by default
        setCurrentSubview(0);
    }

    /**
     * Disable certain fragment buttons if server does not yet support it
     */
    private void disableUnavailableFeatures()
    {
        // if the server does not support version 2 features, gray out certain items
        if(!Common.supportVersion2(getActivity()))
        {
            // These labels are darkened only when Common.supportVersion2 is false; their tap
            // handlers are left as they are.
            View paymentDue = getView().findViewById(R.id.lbl_po_payment_due);
            if(paymentDue != null)
                paymentDue.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_dark));

            View scheduledDelivery = getView().findViewById(R.id.lbl_po_scheduled_delivery);
            if(scheduledDelivery != null)
                scheduledDelivery.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_dark));

            View lastReceived = getView().findViewById(R.id.lbl_po_last_received);
            if(lastReceived != null)
                lastReceived.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_dark));

            View requiredBy = getView().findViewById(R.id.lbl_po_required_by);
            if(requiredBy != null)
                requiredBy.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_dark));

            View closedDate = getView().findViewById(R.id.lbl_po_closed_date);
            if(closedDate != null)
                closedDate.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_dark));
        }
    }

    /**
     * Draws from po rather than the mPo field, so in edit mode it shows mEditedPo. An empty name
     * or street leaves the previous text in place. Expects the vendor getters to be non-null.
     */
    private void buildVendorAddress(Po po)
    {
        // Each view is checked for null, so a layout without one of these labels is skipped.
        TextView vendorNameView = (TextView)getView().findViewById(R.id.lbl_po_vendor_name);
        TextView vendorStreetView = (TextView)getView().findViewById(R.id.lbl_po_vendor_address_street);
        TextView vendorCityView = (TextView)getView().findViewById(R.id.lbl_po_vendor_address_city);

        // Name and street change only when non-empty, so the previous text stays for an empty
        // value.
        if(vendorNameView != null && po.getVendorName().length() > 0)
            vendorNameView.setText(po.getVendorName());

        if(vendorStreetView != null && po.getVendorAddress1().length() > 0)
            vendorStreetView.setText(po.getVendorAddress1());

        // The city line joins city, state and zip, adding ", " and " " only where a part is
        // present: city Springfield, state IL and zip 62701 give "Springfield, IL 62701"; an empty
        // city gives "IL 62701". If all three are empty the earlier text stays.
        if(vendorCityView != null)
        {
            vendorCityView.setVisibility(View.VISIBLE);

            StringBuilder addressBuilder = new StringBuilder(po.getVendorCity());
            if(po.getVendorState().length() > 0)
                addressBuilder.append((addressBuilder.length() > 0 ? ", " : "") + po.getVendorState());

            if(po.getVendorZipCode().length() > 0)
                addressBuilder.append((addressBuilder.length() > 0 ? " " : "") + po.getVendorZipCode());

            String fullAddress = addressBuilder.toString();
            if(fullAddress.length() > 0)
            {
                vendorCityView.setVisibility(View.VISIBLE);
                vendorCityView.setText(fullAddress);
            }
        }
    }

    /**
     * Swaps the chosen subview into frame_po_subviews under the tag "subview" and marks its tab
     * selected. The tab selection is also the record of which subview is showing.
     */
    private void setCurrentSubview(int index)
    {
        TextView detailButton = (TextView) getView().findViewById(R.id.btn_po_subview_details);
        TextView addressButton = (TextView) getView().findViewById(R.id.btn_po_subview_address);
        TextView workflowButton = (TextView) getView().findViewById(R.id.btn_po_subview_workflow);
        TextView attachmentButton = (TextView) getView().findViewById(R.id.btn_po_subview_attachment);

        // don't bother if user clicking on the current selected tab
        if((detailButton.isSelected() && index == 0) ||
           (addressButton.isSelected() && index == 1) ||
           (workflowButton.isSelected() && index == 2) ||
           (attachmentButton.isSelected() && index == 3))
            return;

        Fragment fragment = null;

        // Picking the tab that is already selected returns early, so no transaction runs;
        // updateUi's closing call to select the detail tab does nothing when that tab is already
        // on.
        switch (index)
        {
            // detail list
            case 0:
                fragment = mDetailListFragment;
                break;
            // address
            case 1:
                fragment = mAddressFragment;
                break;
            // workflow history
            case 2:
                fragment = mWorkflowFragment;
                break;
            // attachments
            case 3:
                fragment = mAttachmentFragment;
                break;
            // An index outside 0 to 3 shows the detail list but leaves every tab unselected, so
            // the next tap on the details tab does not return early.
            default:
                fragment = mDetailListFragment;
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_po_subviews, fragment, "subview");
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();

        detailButton.setSelected(index == 0);
        addressButton.setSelected(index == 1);
        workflowButton.setSelected(index == 2);
        attachmentButton.setSelected(index == 3);
    }

    /**
     * A null or empty message falls back to the generic web-service failure text. Any exception
     * while building the dialog is printed, not thrown, so the task callbacks that call this do
     * not fail.
     */
    private void showErrorDialog(WebServiceUtil.WebServiceErrorCode errorCode, String errorMessage)
    {
        try
        {
            if(errorMessage == null || errorMessage.length() == 0)
                errorMessage = getString(R.string.web_service_failed);

            SimpleDialog.createInformationDialog(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), errorCode), errorMessage);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private void showDatePicker(Common.DateDialogContext callbackContext)
    {
        // Needs the edit copy, since the picker starts from its current date.
        if(mEditedPo == null)
            return;

        String title = "";
        Calendar calendar = null;

        switch (callbackContext)
        {
            case PO_EDIT_ORDER_DATE:
                title = getString(R.string.order_date);
                calendar = mEditedPo.getOrderDate();
                break;

            case PO_EDIT_PAYMENT_DUE:
                title = getString(R.string.payment_due_date);
                calendar = mEditedPo.getPaymentDueDate();
                break;

            case PO_EDIT_SCHED_DELIVERY:
                title = getString(R.string.scheduled_delivery_date);
                calendar = mEditedPo.getScheduledDeliveryDate();
                break;

            case PO_EDIT_REQUIRED_BY:
                title = getString(R.string.required_by_date);
                calendar = mEditedPo.getRequiredByDate();
                break;

            case PO_EDIT_CLOSED_DATE:
                title = getString(R.string.closed_date);
                calendar = mEditedPo.getClosedDate();
                break;
        }

        // The picker opens on the chosen field's current date, null when unset. The context is
        // passed back to updateDate or clearDate through the target fragment so the right field is
        // written. A context not listed in the switch gets an empty title and a null date.
        DatePickerFragment datePicker = new DatePickerFragment();
        datePicker.setTitle(title);
        datePicker.setCalendar(calendar);
        datePicker.setCancelable(true);
        datePicker.setContext(callbackContext);
        datePicker.setTargetFragment(this, 0);
        datePicker.show(getFragmentManager(), "dialog");
    }

    /**
     * Opens a single-selection lookup in the popup with this fragment as target, so the choice
     * comes back through didSelectLookupValue, didDeselectLookupValue or
     * didDeselectAllLookupValues.
     */
    private void showLookUp(Common.LookUpType lookUpType)
    {
        mPopupController.showPopup();

        LookUpFragment fragment = new LookUpFragment();
        fragment.setLookupType(lookUpType);
        fragment.setTargetFragment(this, 0);
        fragment.setIsSingleSelection(true);
        fragment.setPopupController(mPopupController);
        fragment.setPopupRootFragmentName("look_up_fragment");
        fragment.setDisableNavigation(true);
        fragment.setShowConfirmExit(false);
        fragment.setUseLightTheme(true);
        fragment.setObjectType(Common.ObjectType.PURCHASE_ORDER);

        // The current value is preselected: by id for vendor, display type and workflow, and by
        // description for expense type, because mEditedPo holds only the expense type's text.
        // Other lookup types get nothing preselected.
        ArrayList<Integer> selectedIds = new ArrayList<Integer>();

        switch (lookUpType)
        {
            case VENDOR:
            {
                if(mEditedPo != null)
                    selectedIds.add(mEditedPo.getVendorId());

                fragment.setSelectedIds(selectedIds);
                fragment.setSelectByType(Common.LookUpSelectBy.ID);
                break;
            }

            case EXPENSE_TYPE:
            {
                ArrayList<String> selectedDescriptions = new ArrayList<String>();
                if(mEditedPo != null)
                    selectedDescriptions.add(mEditedPo.getExpenseType());

                fragment.setSelectedDescriptions(selectedDescriptions);
                fragment.setSelectByType(Common.LookUpSelectBy.DESCRIPTION);
                break;
            }

            case DISPLAY_TYPE:
            {
                if(mEditedPo != null)
                    selectedIds.add(mEditedPo.getDisplayTypeId());

                fragment.setSelectedIds(selectedIds);
                fragment.setSelectByType(Common.LookUpSelectBy.ID);
                break;
            }

            case WORKFLOW:
            {
                if(mEditedPo != null)
                    selectedIds.add(mEditedPo.getWorkflowId());

                fragment.setSelectedIds(selectedIds);
                fragment.setSelectByType(Common.LookUpSelectBy.ID);
                break;
            }
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.popup_main_menu_root, fragment, "look_up_fragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.addToBackStack("look_up_fragment");
        transaction.commit();
    }

    //======================================
    //  region Interface Methods
    //======================================
    // interface
    @Override
    public void didSelectLookupValue(Common.LookUpType lookUpType, LookupItem selectedValue)
    {
        // Writes the chosen value into mEditedPo and its label, then re-runs enableSaveButton,
        // since vendor, expense type and display type are all needed to save.
        switch (lookUpType)
        {
            case VENDOR:
                mEditedPo.setVendorId(selectedValue.getId());
                mEditedPo.setVendorName(selectedValue.getDescription());

                // Only the id and name are taken from the lookup item, so the rest of the vendor's
                // cached fields are blanked, and the street and city labels are cleared to match.
                mEditedPo.setVendorAddress1("");
                mEditedPo.setVendorAddress2("");
                mEditedPo.setVendorAddress3("");
                mEditedPo.setVendorCity("");
                mEditedPo.setVendorEmail("");
                mEditedPo.setVendorOfficePhone("");
                mEditedPo.setVendorState("");
                mEditedPo.setVendorZipCode("");

                ((TextView) getView().findViewById(R.id.lbl_po_vendor_name)).setText(mEditedPo.getVendorName());
                ((TextView) getView().findViewById(R.id.lbl_po_vendor_address_street)).setText("");
                ((TextView) getView().findViewById(R.id.lbl_po_vendor_address_city)).setText("");
                break;

            case EXPENSE_TYPE:
                mEditedPo.setExpenseType(selectedValue.getDescription());
                ((TextView) getView().findViewById(R.id.lbl_po_expense_type)).setText(mEditedPo.getExpenseType());
                break;

            case DISPLAY_TYPE:
                // The full display type is looked up in mPoEditInfo by id and passed to the detail
                // subview; null is passed if no entry matches.
                int displayTypeId = selectedValue.getId();
                PoDisplayType displayType = null;
                for(PoDisplayType type : mPoEditInfo.getDisplayTypes())
                {
                    if(type.getId() == displayTypeId)
                    {
                        displayType = type;
                        break;
                    }
                }

                mDetailListFragment.setDisplayType(displayType);

                mEditedPo.setDisplayTypeId(selectedValue.getId());
                mEditedPo.setDisplayTypeDescription(selectedValue.getDescription());
                ((TextView) getView().findViewById(R.id.lbl_po_display_type)).setText(mEditedPo.getDisplayTypeDescription());
                break;

            // The workflow choice is stored with no label to update here.
            case WORKFLOW:
                mEditedPo.setWorkflowId(selectedValue.getId());
                mEditedPo.setWorkflowName(selectedValue.getDescription());
                break;
        }

        enableSaveButton();
    }

    /**
     * Clearing resets the field to 0 or the empty string, which enableSaveButton then counts as
     * missing; for a vendor every cached field is blanked.
     */
    @Override
    public void didDeselectLookupValue(Common.LookUpType lookUpType, LookupItem deselectedValue)
    {
        switch (lookUpType)
        {
            case VENDOR:
                mEditedPo.setVendorId(0);
                mEditedPo.setVendorName("");
                mEditedPo.setVendorAddress1("");
                mEditedPo.setVendorAddress2("");
                mEditedPo.setVendorAddress3("");
                mEditedPo.setVendorCity("");
                mEditedPo.setVendorEmail("");
                mEditedPo.setVendorOfficePhone("");
                mEditedPo.setVendorState("");
                mEditedPo.setVendorZipCode("");

                ((TextView) getView().findViewById(R.id.lbl_po_vendor_name)).setText(mEditedPo.getVendorName());
                ((TextView) getView().findViewById(R.id.lbl_po_vendor_address_street)).setText(mEditedPo.getVendorName());
                ((TextView) getView().findViewById(R.id.lbl_po_vendor_address_city)).setText(mEditedPo.getVendorName());
                break;

            case EXPENSE_TYPE:
                mEditedPo.setExpenseType("");
                ((TextView) getView().findViewById(R.id.lbl_po_expense_type)).setText(mEditedPo.getExpenseType());
                break;

            case DISPLAY_TYPE:
                mEditedPo.setDisplayTypeId(0);
                mEditedPo.setDisplayTypeDescription("");
                ((TextView) getView().findViewById(R.id.lbl_po_display_type)).setText(mEditedPo.getDisplayTypeDescription());
                break;

            case WORKFLOW:
                mEditedPo.setWorkflowId(0);
                mEditedPo.setWorkflowName("");
                break;
        }

        enableSaveButton();
    }

    /**
     * Makes the same resets as didDeselectLookupValue for the case where the lookup clears every
     * selection.
     */
    @Override
    public void didDeselectAllLookupValues(Common.LookUpType lookUpType)
    {
        switch (lookUpType)
        {
            case VENDOR:
                mEditedPo.setVendorId(0);
                mEditedPo.setVendorName("");
                mEditedPo.setVendorAddress1("");
                mEditedPo.setVendorAddress2("");
                mEditedPo.setVendorAddress3("");
                mEditedPo.setVendorCity("");
                mEditedPo.setVendorEmail("");
                mEditedPo.setVendorOfficePhone("");
                mEditedPo.setVendorState("");
                mEditedPo.setVendorZipCode("");

                ((TextView) getView().findViewById(R.id.lbl_po_vendor_name)).setText(mEditedPo.getVendorName());
                ((TextView) getView().findViewById(R.id.lbl_po_vendor_address_street)).setText(mEditedPo.getVendorName());
                ((TextView) getView().findViewById(R.id.lbl_po_vendor_address_city)).setText(mEditedPo.getVendorName());
                break;

            case EXPENSE_TYPE:
                mEditedPo.setExpenseType("");
                ((TextView) getView().findViewById(R.id.lbl_po_expense_type)).setText(mEditedPo.getExpenseType());
                break;

            case DISPLAY_TYPE:
                mEditedPo.setDisplayTypeId(0);
                mEditedPo.setDisplayTypeDescription("");
                ((TextView) getView().findViewById(R.id.lbl_po_display_type)).setText(mEditedPo.getDisplayTypeDescription());
                break;

            case WORKFLOW:
                mEditedPo.setWorkflowId(0);
                mEditedPo.setWorkflowName("");
                break;
        }

        enableSaveButton();
    }

    /**
     * Stores the picked date on the field named by the context, redraws its label, then re-checks
     * save.
     */
    @Override
    public void updateDate(Common.DateDialogContext callbackContext, Calendar calendar)
    {
        switch (callbackContext)
        {
            case PO_EDIT_ORDER_DATE:
                mEditedPo.setOrderDate(calendar);
                ((TextView) getView().findViewById(R.id.lbl_po_order_date)).setText(Formatter.fromCalendarToString(mEditedPo.getOrderDate(), 1));
                break;

            case PO_EDIT_PAYMENT_DUE:
                mEditedPo.setPaymentDueDate(calendar);
                ((TextView) getView().findViewById(R.id.lbl_po_payment_due)).setText(Formatter.fromCalendarToString(mEditedPo.getPaymentDueDate(), 1));
                break;

            case PO_EDIT_SCHED_DELIVERY:
                mEditedPo.setScheduledDeliveryDate(calendar);
                ((TextView) getView().findViewById(R.id.lbl_po_scheduled_delivery)).setText(Formatter.fromCalendarToString(mEditedPo.getScheduledDeliveryDate(), 1));
                break;

            case PO_EDIT_REQUIRED_BY:
                mEditedPo.setRequiredByDate(calendar);
                ((TextView) getView().findViewById(R.id.lbl_po_required_by)).setText(Formatter.fromCalendarToString(mEditedPo.getRequiredByDate(), 1));
                break;

            case PO_EDIT_CLOSED_DATE:
                // Picking a close date also marks the PO closed and switches the icons, so a close
                // date cannot be set on an open PO.
                mEditedPo.setCloseDate(calendar);
                ((TextView) getView().findViewById(R.id.lbl_po_closed_date)).setText(Formatter.fromCalendarToString(mEditedPo.getClosedDate(), 1));
                if(mEditedPo.getClosedDate() != null)
                {
                    mEditedPo.setClosed(true);
                    getView().findViewById(R.id.img_po_closed_off).setVisibility(View.GONE);
                    getView().findViewById(R.id.img_po_closed_on).setVisibility(View.VISIBLE);
                }
                break;
        }

        enableSaveButton();
    }

    @Override
    public void clearDate(Common.DateDialogContext callbackContext)
    {
        switch (callbackContext)
        {
            // Clearing sets the field's date to null and redraws the label from it.
            case PO_EDIT_ORDER_DATE:
                mEditedPo.setOrderDate(null);
                ((TextView) getView().findViewById(R.id.lbl_po_order_date)).setText(Formatter.fromCalendarToString(mEditedPo.getOrderDate(), 1));
                break;

            case PO_EDIT_PAYMENT_DUE:
                mEditedPo.setPaymentDueDate(null);
                ((TextView) getView().findViewById(R.id.lbl_po_payment_due)).setText(Formatter.fromCalendarToString(mEditedPo.getPaymentDueDate(), 1));
                break;

            case PO_EDIT_SCHED_DELIVERY:
                mEditedPo.setScheduledDeliveryDate(null);
                ((TextView) getView().findViewById(R.id.lbl_po_scheduled_delivery)).setText(Formatter.fromCalendarToString(mEditedPo.getScheduledDeliveryDate(), 1));
                break;

            case PO_EDIT_REQUIRED_BY:
                mEditedPo.setRequiredByDate(null);
                ((TextView) getView().findViewById(R.id.lbl_po_required_by)).setText(Formatter.fromCalendarToString(mEditedPo.getRequiredByDate(), 1));
                break;

            case PO_EDIT_CLOSED_DATE:
                // Clearing the close date also reopens the PO, the reverse of updateDate.
                mEditedPo.setCloseDate(null);
                mEditedPo.setClosed(false);
                ((TextView) getView().findViewById(R.id.lbl_po_closed_date)).setText(Formatter.fromCalendarToString(mEditedPo.getClosedDate(), 1));
                getView().findViewById(R.id.img_po_closed_off).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.img_po_closed_on).setVisibility(View.GONE);
                break;
        }

        enableSaveButton();
    }

    /**
     * Replaces mEditedPo's details with the rows of the given Po and then re-checks save, so
     * adding or deleting rows can turn the save button on or off. If either list is null, or there
     * is no edit copy, the copy is skipped but the check still runs.
     */
    public void updateDetails(Po po)
    {
        if(mEditedPo != null && mEditedPo.getDetails() != null && po != null && po.getDetails() != null)
        {
            mEditedPo.getDetails().clear();
            mEditedPo.getDetails().addAll(po.getDetails());
        }
        enableSaveButton();
    }

    /**
     * Runs after a workflow step is set. It closes the popup, shows the list pane, pops this
     * entry, refreshes the PO list and clears its selection if the list is found by tag, and puts
     * an empty placeholder in the right pane.
     */
    @Override
    public void didSetNextWorkflowStep()
    {
        // close pop up
        if(mPopupController != null)
            mPopupController.hidePopup();

        // show the list pane again and leave the current back stack entry
        if(mSplitViewController != null)
            mSplitViewController.showLeftPane();

        // The pop runs at once so the fragment lookup by tag below sees the stack after this entry
        // is gone.
        getFragmentManager().popBackStackImmediate();

        PoListFragment poListFragment = (PoListFragment)getFragmentManager().findFragmentByTag("po_list_fragment");
        if(poListFragment != null)
        {
            poListFragment.refreshList();
            poListFragment.clearAllSelectedItems();
            poListFragment.setSelectedItemObjectId(0);
        }

        // The right pane gets a placeholder because no PO is selected in the refreshed list.
        PoEmptyFragment fragment =  new PoEmptyFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.right_pane, fragment, "po_empty_fragment");
        transaction.commit();
    }

    //======================================
    //  region Web Service Tasks
    //======================================
    private class PoTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Fetches mPoId's purchase order into mPo and redraws it. A new task and web-service
         * object are made for each load, since an AsyncTask instance runs only once.
         */
        private final PoWs mWebService = new PoWs();
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());

        /**
         * Set when the user cancels the progress dialog, so the cancellation that follows shows no
         * error.
         */
        private boolean mHideWarning = false;

        @Override
        protected void onPreExecute()
        {
            try
            {
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setCancelable(true);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        mHideWarning = true;
                        // cancel(true) sends completion to onCancelled instead of onPostExecute.
                        cancel(true);
                    }
                });
                mProgressDialog.show();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // mPoId is read when the task runs, so a change made after a save is picked up.
                mWebService.setPoId(mPoId);
                mWebService.purchaseOrder(getActivity());
            }
            catch(Exception exception)
            {
                // The error is stored on the web service and the task cancelled, so onCancelled
                // reports it; the certificate check there compares this message.
                mWebService.setErrorMessage(exception.getMessage());
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                mProgressDialog.dismiss();

                mRefreshView.setRefreshing(false);

                // Only an OK code replaces mPo; on any other code the previous data stays on
                // screen.
                if(mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK)
                {
                    mPo = mWebService.getPo();
                    updateUi(mPo);
                }
                else
                {
                    if(!mHideWarning)
                        showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            }
            catch(Exception exception)
            {
                // A failure while drawing is reported with the exception's message unless the user
                // cancelled.
                if(!mHideWarning)
                {
                    mWebService.setErrorMessage(exception.getMessage());
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                mProgressDialog.dismiss();

                mRefreshView.setRefreshing(false);

                // A message equal to "Certificate PIN Error" shows the invalid-certificate alert,
                // and accepting it starts a new PoTask.
                if("Certificate PIN Error".equals(mWebService.getErrorMessage()))
                {
                    Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance()
                    {
                        @Override
                        public void accepted()
                        {
                            // try calling the service again
                            PoTask task = new PoTask();
                            task.execute();
                        }
                    }).show();
                }
                else
                {
                    if(!mHideWarning)
                        showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Fetches edit permissions for mPoId, 0 for a new PO, and enters edit mode when they arrive.
     * Its cancel and certificate handling follow PoTask.
     */
    private class PoEditInfoTask extends AsyncTask<Void, Void, Void>
    {
        private final PoEditInfoWs mWebService = new PoEditInfoWs();
        ProgressDialog mProgressDialog = new ProgressDialog(getActivity());

        private boolean mHideWarning = false;

        @Override
        protected void onPreExecute()
        {
            try
            {
                // Cleared first so an earlier permissions object is not used if this run fails;
                // the edit-cell handlers treat null as not editable.
                mPoEditInfo = null;

                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setCancelable(true);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        mHideWarning = true;
                        cancel(true);
                    }
                });
                mProgressDialog.show();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                mWebService.setPoId(mPoId);
                mWebService.purchaseOrderEditInfo(getActivity());
            }
            catch(Exception exception)
            {
                mWebService.setErrorMessage(exception.getMessage());
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                mProgressDialog.dismiss();

                mRefreshView.setRefreshing(false);

                // toEditMode runs only after mPoEditInfo is set, since it reads the display types
                // and flags without a null check.
                if(mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK)
                {
                    mPoEditInfo = mWebService.getPoEditInfo();
                    toEditMode();
                }
                else
                {
                    // A non-OK code shows an error here even if the user cancelled the progress
                    // dialog.
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            }
            catch(Exception exception)
            {
                if(!mHideWarning)
                {
                    mWebService.setErrorMessage(exception.getMessage());
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }

                exception.printStackTrace();
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                mProgressDialog.dismiss();

                mRefreshView.setRefreshing(false);

                // Accepting the certificate alert repeats the permissions fetch with a new task.
                if("Certificate PIN Error".equals(mWebService.getErrorMessage()))
                {
                    Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance()
                    {
                        @Override
                        public void accepted()
                        {
                            // try calling the service again
                            PoEditInfoTask task = new PoEditInfoTask();
                            task.execute();
                        }
                    }).show();
                }
                else
                {
                    if(!mHideWarning)
                        showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends mEditedPo to create or update the PO. The server can answer with a warning code
     * instead of OK; each warning dialog lets the user change mEditedPo, by a narrative or an
     * override flag, and resubmit with a new task while the form stays in edit mode.
     */
    private class PoEditCreateTask extends AsyncTask<Void, Void, Void>
    {
        private final PoEditCreateWs mWebService = new PoEditCreateWs();
        ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
        private boolean mHideWarning = false;

        @Override
        protected void onPreExecute()
        {
            try
            {
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setCancelable(true);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        mHideWarning = true;
                        cancel(true);
                    }
                });
                mProgressDialog.show();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // The display type object whose id matches mEditedPo's is sent along, null if none
                // matches, together with getMaxPoId from the same edit info.
                PoDisplayType displayType = null;
                for(PoDisplayType type : mPoEditInfo.getDisplayTypes())
                {
                    if(type.getId() == mEditedPo.getDisplayTypeId())
                    {
                        displayType = type;
                        break;
                    }
                }
                mWebService.setDisplayType(displayType);

                mWebService.setMaxPoId(mPoEditInfo.getMaxPoId());
                mWebService.setPo(mEditedPo);
                mWebService.purchaseOrderEditCreate(getActivity());
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                mWebService.setErrorMessage(exception.getMessage());
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                mProgressDialog.dismiss();

                // On OK the returned id becomes mPoId, so a newly created PO becomes an existing
                // one for later back, cancel and reload logic.
                if(mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK)
                {
                    // only toViewMode if saved po successfully
                    mPoId = mWebService.getPoId();
                    toViewMode();

                    // mPo still holds the data from before the edit, so a fresh load is needed to
                    // show what was saved.
                    PoTask task = new PoTask();
                    task.execute();
                }
                else if(mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OverbudgetWarning)
                {
                    // create custom dialog and ask user to enter an overbudget narrative
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
                    // For an overbudget warning the user enters a narrative in a notes dialog with
                    // its subtitle hidden.
                    final View dialogView = inflater.inflate(R.layout.dialog_batch_notes, null);

                    TextView titleView = (TextView)dialogView.findViewById(R.id.lbl_custom_dialog_title);
                    titleView.setText(getString(R.string.overbudget_narrative));

                    dialogView.findViewById(R.id.lbl_custom_dialog_subtitle).setVisibility(View.GONE);

                    SimpleDialog.createCustomDialog(getActivity(), dialogView, true, getString(R.string.overbudget_narrative), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The narrative is stored on mEditedPo before the new task starts, so
                            // it goes out with the repeated save.
                            String narrative = ((EditText)dialogView.findViewById(R.id.txt_custom_dialog_notes)).getText().toString();

                            // set overbudget
                            mEditedPo.setOverBudgetNarrative(narrative);
                            // call web service again
                            PoEditCreateTask task = new PoEditCreateTask();
                            task.execute();
                        }
                    });
                }
                else if(mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.DuplicateWarning)
                {
                    // For a possible duplicate, Continue sets the override flag and resubmits;
                    // Cancel clears the flag and leaves the form in edit mode.
                    SimpleDialog.createWarningDialog(getActivity(), getString(R.string.possible_duplicate), mWebService.getErrorMessage(), getString(R.string.continue_label), getString(R.string.cancel), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            mEditedPo.setShouldOverrideDuplicateWarning(true);
                            PoEditCreateTask task = new PoEditCreateTask();
                            task.execute();
                        }
                    }, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            mEditedPo.setShouldOverrideDuplicateWarning(false);
                            dialog.dismiss();
                        }
                    });
                }
                else if(mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.ValidationWarning)
                {
                    // A validation warning works the same way, with its own override flag.
                    SimpleDialog.createWarningDialog(getActivity(), "", mWebService.getErrorMessage(), getString(R.string.continue_label), getString(R.string.cancel), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            mEditedPo.setShouldOverrideValidationWarning(true);
                            PoEditCreateTask task = new PoEditCreateTask();
                            task.execute();

                        }
                    }, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            mEditedPo.setShouldOverrideValidationWarning(false);
                            dialog.dismiss();
                        }
                    });
                }
                else
                {
                    if(!mHideWarning)
                        showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            }
            catch(Exception exception)
            {
                // A failure while handling the result reports whatever code and message the web
                // service holds, unless the user cancelled.
                if(!mHideWarning)
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                mProgressDialog.dismiss();

                mRefreshView.setRefreshing(false);

                // Accepting the certificate alert retries the save with a new task; mEditedPo
                // still holds the same data.
                if("Certificate PIN Error".equals(mWebService.getErrorMessage()))
                {
                    Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance()
                    {
                        @Override
                        public void accepted()
                        {
                            // try calling the service again
                            PoEditCreateTask task = new PoEditCreateTask();
                            task.execute();
                        }
                    }).show();
                }
                else
                {
                    if(!mHideWarning)
                        showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Records an audit entry for mPoId after the email intent returns. Its progress dialog cannot
     * be cancelled and a success shows nothing.
     */
    private class AuditRecordAddTask extends AsyncTask<Void, Void, Void>
    {
        private final AuditRecordAddWs mWebService = new AuditRecordAddWs();
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute()
        {
            try
            {
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                mWebService.setObjectId(mPoId);
                mWebService.setObjectType(Common.ObjectType.PURCHASE_ORDER);
                // The audit entry is filed under the purchase-order type with a fixed message
                // text.
                mWebService.setMessage("Audit Email Sent");
                mWebService.addAuditRecord(getActivity());
            }
            catch(Exception exception)
            {
                // Any failure cancels the task, so onCancelled shows the certificate alert or an
                // error dialog.
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                mProgressDialog.dismiss();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                mProgressDialog.dismiss();

                // A certificate error offers the alert and, on acceptance, a new
                // AuditRecordAddTask; other errors go to showErrorDialog.
                if(mWebService.getErrorMessage().equals("Certificate PIN Error"))
                {
                    Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance()
                    {
                        @Override
                        public void accepted()
                        {
                            // try calling the service again
                            AuditRecordAddTask task = new AuditRecordAddTask();
                            task.execute();
                        }
                    }).show();
                }
                else
                {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

}
