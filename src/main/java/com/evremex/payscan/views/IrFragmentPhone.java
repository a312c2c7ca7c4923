/*
 * Shows one invoice register record on a phone-style screen. It fetches the record by id in a
 * background web-service task, then fills labels, detail rows, an expandable additional-info block
 * and, when asked, an attachment list. Most buttons replace the left pane with another fragment
 * and push it onto the back stack. The record, the attachment list and the add-permission flag are
 * kept in the saved-state bundle, so a recreated screen redraws without refetching. The email
 * action downloads each image in its own task into a shared array, composes a send intent once
 * every slot is filled, and adds an audit record when that intent returns.
 */
package com.evremex.payscan.views;

import android.Manifest;
import android.app.ProgressDialog;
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
import android.view.Gravity;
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
import com.evremex.payscan.classes.Ir;
import com.evremex.payscan.classes.IrDetail;
import com.evremex.payscan.classes.IrImage;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.ExpandAnimation;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.webservices.AttachmentGetWs;
import com.evremex.payscan.webservices.AttachmentListWs;
import com.evremex.payscan.webservices.AuditRecordAddWs;
import com.evremex.payscan.webservices.IrImageWs;
import com.evremex.payscan.webservices.IrValidateWs;
import com.evremex.payscan.webservices.IrWs;
import com.evremex.payscan.webservices.WebServiceUtil;
import com.evremex.payscan.webservices.WorkflowNextStepCaller;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements WorkflowNextStepCaller so the next-step fragment can call didSetNextWorkflowStep back
 * on this instance, and BackKeyListener, whose onBackPressed here returns false.
 */
public class IrFragmentPhone extends Fragment implements 
        WorkflowNextStepCaller, BackKeyListener
{
    /**
     * Holds the same text as the back-stack name that didSetNextWorkflowStep pops by literal, so a
     * change to one has to be made to both.
     */
    public final static String FRAGMENT_NAME = "ir_fragment_phone";
    /**
     * Final and reused: each refresh clears and refills this one list in place.
     * onSaveInstanceState stores it only when it is non-empty.
     */
    private final ArrayList<Attachment> mAttachmentList = new ArrayList<Attachment>();
    /**
     * Whether the last attachment-list reply allowed adding attachments. It is saved and restored
     * with the state, so a list rebuilt after recreation shows the add button again.
     */
    private boolean mHasAddAttachmentPermission = false;

    private SwipeRefreshLayout mRefreshView;
    private Ir mIr;
    /**
     * One slot per image of the record, each filled by an ImageTask and null until its download
     * succeeds. The array is allocated on the first updateUi call and kept by later ones.
     */
    private IrImage []mImages;
    /**
     * Id of the record. Every task, the title and each child fragment read it, and it is not
     * written to the saved-state bundle.
     */
    private int mIrId;
    /**
     * Turns true once buildAttachmentList has run. From then on a pull-to-refresh, or a resume
     * while the refresh flag is set, reloads the attachment list as well as the record.
     */
    private boolean mIsShowingAttachment = false;
    /**
     * Set from outside this class. While it is true, every onResume refetches the record, plus the
     * attachments when they are shown; nothing in this class sets it back to false.
     */
    private boolean mShouldRefreshView = false;
    /**
     * Compact mode. onCreateView hides sections, no menu is inflated, several rows lose their
     * clickable background and most navigation listeners are skipped. It must be set before
     * onCreateView for the hiding there to happen.
     */
    private boolean mIsInfoPane = false;
    /**
     * Passed on to the edit and attachment-add fragments this screen opens.
     */
    private DrawerController mDrawerController;
    /**
     * Passed to the edit fragment in every case, and to the next-step fragment only in info-pane
     * mode.
     */
    private PopupController mPopupController;
    
    /**
     * Must be called before the fragment reaches onActivityCreated, since that is where the first
     * IrTask may start and read the id.
     */
    public void setIrId(int irId){
        mIrId = irId;
    }
    
    public int getIrId(){
        return mIrId;
    }
    
    public void setShouldRefreshView(boolean shouldRefresh){
        mShouldRefreshView = shouldRefresh;
    }
    
    public void setDrawerController(DrawerController drawerController){
        mDrawerController = drawerController;
    }
    
    public void setIsInfoPane(boolean shouldShow){
        mIsInfoPane = shouldShow;
    }
    
    public void setPopupController(PopupController popupController){
        mPopupController = popupController;
    }
    
    /**
     * Turns on the options menu and restores what onSaveInstanceState stored. Each key is read
     * only when present, so when the record key is missing mIr stays null and onActivityCreated
     * fetches the record.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if(savedInstanceState!=null){
            if(savedInstanceState.getSerializable("ir")!=null){
                mIr = (Ir)savedInstanceState.getSerializable("ir");
                savedInstanceState.remove("ir");
            }
            // The restored items are copied into the existing final list, not assigned over it.
            if(savedInstanceState.getParcelableArrayList("attachment")!=null){
                ArrayList<Attachment> temp= savedInstanceState.getParcelableArrayList("attachment");
                mAttachmentList.clear();
                mAttachmentList.addAll(temp);
                savedInstanceState.remove("attachment");
            }
            // getBoolean yields false when the key is absent, so a state saved without this key
            // restores as no add permission.
            mHasAddAttachmentPermission = savedInstanceState.getBoolean("has_add_attachment_permission");
        }
    }

    
    /**
     * Inflates the layout, capitalizes the attachment header text through Common.capitalizeString,
     * and labels the show-attachments cell. In info-pane mode it hides the validate and images
     * buttons and several sections with their dividers. The three indicators are set INVISIBLE
     * rather than GONE, so they keep their space in the row.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ir_phone, container, false);
        TextView txt;
        txt = (TextView)view.findViewById(R.id.lbl_ir_phone_attachment_header_type);
        txt.setText(Common.capitalizeString(txt.getText().toString()));
        // The label lives inside the included expand-cell layout, so it is looked up under the
        // button's view instead of the fragment root.
        txt = (TextView)view.findViewById(R.id.btn_ir_attachment_list_show).
                findViewById(R.id.detail_expand_cell_label);
        txt.setText(getString(R.string.show_attachments));
        txt.setVisibility(View.VISIBLE);
        
        // The same compact-mode flag also skips the menu and most listeners later on, so it has to
        // be set before this method runs.
        if (mIsInfoPane)
        {
            view.findViewById(R.id.btn_ir_validate).setVisibility(View.GONE);
            view.findViewById(R.id.btn_ir_images).setVisibility(View.GONE);
            view.findViewById(R.id.section_ir_phone_workflow).setVisibility(View.GONE);
            view.findViewById(R.id.section_ir_phone_attachment).setVisibility(View.GONE);
            view.findViewById(R.id.section_ir_phone_display_type).setVisibility(View.GONE);
            view.findViewById(R.id.divider_ir_phone_display_type).setVisibility(View.GONE);
            view.findViewById(R.id.section_ir_phone_post_month).setVisibility(View.GONE);
            view.findViewById(R.id.divider_ir_phone_post_month).setVisibility(View.GONE);
            view.findViewById(R.id.section_ir_phone_type).setVisibility(View.GONE);
            view.findViewById(R.id.divider_ir_phone_type).setVisibility(View.GONE);
            view.findViewById(R.id.section_ir_phone_payment_method).setVisibility(View.GONE);
            view.findViewById(R.id.divider_ir_phone_payment_method).setVisibility(View.GONE);
            view.findViewById(R.id.indicator_ir_phone_vendor).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.indicator_ir_phone_budget).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.indicator_ir_phone_request_by).setVisibility(View.INVISIBLE);
        }
        
        return view;
    }

    /**
     * Runs after onCreateView, so getView() is usable here. It wires pull-to-refresh, then either
     * draws the restored record or starts a fetch, and finally redraws a restored attachment list.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.isUserActive(getActivity());
        // IrTask, ValidateIrTask, AttachmentListTask and AttachmentTask all call
        // setRefreshing(false) on this view when they finish. It is assigned here before the first
        // task can start.
        mRefreshView = (SwipeRefreshLayout)getView().findViewById(R.id.refresh_view);
        mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // Each refresh builds new task objects, because an AsyncTask instance can be
                // executed only once.
                new IrTask().execute();
                if(mIsShowingAttachment==true)
                    new AttachmentListTask().execute();
            }
        });
        
        // A record restored from the saved state is drawn at once, with no network call.
        if(mIr!=null){
            updateUi(mIr);
        }
        else {
            new IrTask().execute();
        }
        // The list is final and never null, so only the size test decides. A non-empty restored
        // list is drawn with the restored permission flag, and that call also sets
        // mIsShowingAttachment back to true.
        if(mAttachmentList!=null && mAttachmentList.size()>0){
            buildAttachmentList(mAttachmentList, mHasAddAttachmentPermission);
        }
    }

    /**
     * On screens that are not extra-large, sets the action-bar title to the R.string.ir text, a
     * space and the id. For example, id 42 gives that text followed by " 42".
     */
    @Override
    public void onResume() {
        super.onResume();
        Common.isUserActive(getActivity());
        if(!Common.isXLargeScreen(getActivity()))
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.ir)+" "+mIrId);
        // A refetch happens only when another screen has flagged this one as stale.
        if(mShouldRefreshView==true){
            new IrTask().execute();
            if(mIsShowingAttachment==true)
                new AttachmentListTask().execute();
        }
    }
    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // In info-pane mode no menu is inflated at all, so the email action cannot be reached.
        if (!mIsInfoPane)
            inflater.inflate(R.menu.ir, menu);
    }

    /**
     * Shows the email item only outside the info pane, and always hides the split-view item while
     * this fragment supplies the menu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        for(int i=0;i<menu.size();i++){
            switch (menu.getItem(i).getItemId()){
                case R.id.action_ir_email:
                    menu.getItem(i).setVisible(!mIsInfoPane);
                    break;
                case R.id.action_splitview_show_left_pane:
                    menu.getItem(i).setVisible(false);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_ir_email: {
                // The action does nothing until updateUi has run once, because that is when both
                // the record and the image array exist.
                if (mIr == null || mImages == null)
                    return true;

                final String EMAIL_INVOICE_LABEL = getString(R.string.invoice);
                final String EMAIL_INVOICE_IMAGES_LABEL = getString(R.string.invoice_and_image);
                // The dialog offers two choices. The first composes a text-only mail; the second
                // downloads the images first and attaches them.
                SimpleDialog.createWarningDialog(getActivity(),
                        getString(R.string.send_audit_email_with_attachments),
                        "",
                        EMAIL_INVOICE_LABEL,
                        EMAIL_INVOICE_IMAGES_LABEL,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                composeEmail(false);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mIr.getImageCount() > 0) {
                                    // Clearing every slot makes allImagesDownloaded wait for this
                                    // round's downloads, instead of counting images left from an
                                    // earlier send.
                                    Arrays.fill(mImages, null);
                                    // Starts one task per image index. Each task fills its own
                                    // slot, and the task that finds every slot filled composes the
                                    // mail. A record with no images falls back to a text-only
                                    // mail.
                                    for (int i = 0; i < mIr.getImageCount(); i++)
                                        new ImageTask(i).execute();
                                }
                                else
                                    composeEmail(false);
                            }
                        }
                );
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the record as a Serializable and the attachment list as Parcelables, the list only
     * when non-empty. The id, the images and the info-pane and showing-attachments flags are not
     * saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(mIr!=null){
            savedInstanceState.putSerializable("ir",mIr);
        }
        if(mAttachmentList!=null && mAttachmentList.size()>0){
            savedInstanceState.putParcelableArrayList("attachment", mAttachmentList);
        }
        savedInstanceState.putBoolean("has_add_attachment_permission", mHasAddAttachmentPermission);
    }
    
    
    /**
     * Request code 100 is the one composeEmail starts the send chooser with. Whatever the result
     * code, returning from it adds an audit record.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == 100) {
            new AuditRecordAddTask().execute();
        }
    }

    /**
     * Draws the whole record into the existing view: detail rows first, then the additional info,
     * then labels, backgrounds and click listeners. It needs getView() to be non-null, and a null
     * record returns at once.
     */
    private void updateUi(Ir ir){
        if (ir == null)
            return;
        
        // The array is sized from the image count on the first call only. Later calls leave it as
        // it is.
        if(mImages==null)
            mImages=new IrImage[ir.getImageCount()];
        // Detail rows are rebuilt from scratch on every call, so repeated refreshes do not stack
        // duplicate rows.
        buildIrDetail(ir);
        buildAdditionalInfo(ir);
        ((TextView)getView().findViewById(R.id.lbl_ir_title)).setText("#"+mIrId);
        ((TextView)getView().findViewById(R.id.lbl_ir_payee)).setText(ir.getPayeeName());
        ((TextView)getView().findViewById(R.id.lbl_ir_expense_type)).setText(ir.getExpenseType());
        ((TextView)getView().findViewById(R.id.lbl_ir_invoice_number)).setText(ir.getInvoiceNumber());
        ((TextView)getView().findViewById(R.id.lbl_ir_invoice_date)).setText(Formatter.fromCalendarToString(ir.getInvoiceDate(),
                1));
        ((TextView)getView().findViewById(R.id.lbl_ir_due_date)).setText(Formatter.fromCalendarToString(ir.getDueDate(),
                1));
        ((TextView)getView().findViewById(R.id.lbl_ir_request_by)).setText(ir.getCreatedByUserCode());
        ((TextView)getView().findViewById(R.id.lbl_ir_workflow_workflow_status)).setText(ir.getWorkflowStatus());
        ((TextView)getView().findViewById(R.id.lbl_ir_workflow_status)).setText(ir.getWorkflowStatus());
        ((TextView)getView().findViewById(R.id.lbl_ir_workflow)).setText(ir.getWorkflowName());
        ((TextView)getView().findViewById(R.id.lbl_ir_current_step)).setText(ir.getCurrentWorkflowStepName());
        ((TextView)getView().findViewById(R.id.lbl_ir_notes)).setText(ir.getNotes());
        ((TextView)getView().findViewById(R.id.lbl_ir_image)).setText("("+ir.getImageCount()+")");
        ((TextView)getView().findViewById(R.id.lbl_ir_company_description)).setText(ir.getCompanyDescription());
        ((TextView)getView().findViewById(R.id.lbl_ir_company_code)).setText(ir.getCompanyCode());
        ((TextView)getView().findViewById(R.id.lbl_ir_funding_entity_description)).setText(ir.getFundingEntityDescription());
        ((TextView)getView().findViewById(R.id.lbl_ir_funding_entity_code)).setText(ir.getFundingEntityCode());
        // The company and funding-entity sections show only when the record's flags say so.
        // Otherwise they are GONE and take no space.
        getView().findViewById(R.id.section_ir_phone_company).setVisibility(ir.showCompany() ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.section_ir_phone_funding_entity).setVisibility(ir.showFundingEntity() ? View.VISIBLE : View.GONE);
        
        // Rows that lead nowhere lose their clickable background and get a plain white one. This
        // covers a payee with an empty name, a requester with user id 0, images when there are
        // none, and budget in info-pane mode.
        if(ir.getPayeeName().length()==0||mIsInfoPane) {
            getView().findViewById(R.id.btn_ir_payee).setBackgroundDrawable(null);
            getView().findViewById(R.id.btn_ir_payee).setBackgroundColor(getResources().getColor(android.R.color.white));
        }
        if(ir.getCreatedByUserId()==0||mIsInfoPane) {
            getView().findViewById(R.id.btn_ir_request_by).setBackgroundDrawable(null);
            getView().findViewById(R.id.btn_ir_request_by).setBackgroundColor(getResources().getColor(android.R.color.white));
        }
        if(ir.getImageCount()==0) {
            getView().findViewById(R.id.btn_ir_images).setBackgroundDrawable(null);
            getView().findViewById(R.id.btn_ir_images).setBackgroundColor(getResources().getColor(android.R.color.white));
        }
        if(mIsInfoPane) {
            getView().findViewById(R.id.btn_ir_budget).setBackgroundDrawable(null);
            getView().findViewById(R.id.btn_ir_budget).setBackgroundColor(getResources().getColor(android.R.color.white));
        }
        
        // Count shown in the show-attachments cell. For example, four attachments give "4 "
        // followed by the R.string.total text.
        TextView txt = (TextView)getView().findViewById(R.id.btn_ir_attachment_list_show).findViewById(R.id.detail_expand_cell_count);
        txt.setText(ir.getAttachmentCount()+" "+getString(R.string.total));
        txt = ((TextView)getView().findViewById(R.id.lbl_ir_total_amount));
        // The total is formatted in the record's own currency. A negative total is shown in red
        // and any other value in gray.
        txt.setText(Formatter.getCurrencyFormatter(ir.getTranCurrency()).format(ir.getTotalAmount()));
        txt.setTextColor(getResources().getColor(ir.getTotalAmount()<0?R.color.red:R.color.gray));
        txt = (TextView)getView().findViewById(R.id.lbl_ir_budget);
        // Overbudget records get the overbudget text in red; all others get the not-overbudget
        // text in gray.
        txt.setText(getString(ir.isOverbudget()?R.string.overbudget:R.string.not_overbudget));
        txt.setTextColor(getResources().getColor(ir.isOverbudget()?R.color.red:R.color.gray));
        
        // The requester link is wired only when a user code exists and the screen is not in
        // info-pane mode. It opens UserFragment for that user, tied to this record as an invoice
        // register.
        if(ir.getCreatedByUserCode().length()>0 && !mIsInfoPane){
            getView().findViewById(R.id.btn_ir_request_by).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    UserFragment userFragment = new UserFragment();
                    userFragment.setUserId(ir.getCreatedByUserId());
                    userFragment.setUserName(ir.getCreatedByUserCode());
                    userFragment.setObjectId(mIrId);
                    userFragment.setObjectType(Common.ObjectType.INVOICE_REGISTER);
                    FragmentTransaction t = getFragmentManager().beginTransaction();
                    t.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                    t.replace(R.id.left_pane,userFragment, "user_fragment");
                    t.addToBackStack("user_fragment");
                    t.commit();
                }
            });
        }
        // The payee link needs a payee id above 0. A tap acts only for vendor payees; for any
        // other payee type it does nothing.
        if(ir.getPayeeId()>0 && !mIsInfoPane){
            getView().findViewById(R.id.btn_ir_payee).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if(ir.getPayeeType()== Common.PayeeType.VENDOR){
                        VendorFragment vendorFragment  = new VendorFragment();
                        vendorFragment.setListIndex(0);
                        vendorFragment.setVendorId(ir.getPayeeId());
                        vendorFragment.setObjectId(mIrId);
                        vendorFragment.setIsFragmentShownInPopup(false);
                        vendorFragment.setObjectType(Common.ObjectType.INVOICE_REGISTER);
                        FragmentTransaction t = getFragmentManager().beginTransaction();
                        t.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                        t.replace(R.id.left_pane, vendorFragment, "vendor_fragment");
                        t.addToBackStack("vendor_fragment");
                        t.commit();
                    }
                }
            });
        }
        
        // Notes open in an information dialog only when non-empty. Empty notes leave the row with
        // no listener.
        if(ir.getNotes().length()>0){
            getView().findViewById(R.id.btn_ir_notes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SimpleDialog.createInformationDialog(getActivity(), "", ir.getNotes());
                }
            });
        }
        
        //Buttons for IR|Details
        View btn = getView().findViewById(R.id.btn_ir_next_step);
        // Next step is disabled when the invoice status equals Posted, in any letter case. A null
        // status keeps the button enabled.
        btn.setEnabled(ir.getInvoiceStatus() == null || !ir.getInvoiceStatus().equalsIgnoreCase("Posted"));
        btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                WorkflowNextStepFragment workflowNextStepFragment = new WorkflowNextStepFragment();
                workflowNextStepFragment.setObjectId(mIrId);
                workflowNextStepFragment.setObjectType(Common.ObjectType.INVOICE_REGISTER);
                // Registers this fragment as the caller, so didSetNextWorkflowStep runs here once
                // a step has been set.
                workflowNextStepFragment.setCaller(IrFragmentPhone.this);
                // With the info pane and a popup controller, the step screen replaces the popup
                // root and receives the controller. Otherwise it replaces the left pane and gets
                // null.
                workflowNextStepFragment.setPopupController(mIsInfoPane ? mPopupController : null);
                FragmentTransaction t = getFragmentManager().beginTransaction();
                t.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                t.replace(mIsInfoPane && mPopupController != null ? 
                                R.id.popup_main_menu_root :
                                R.id.left_pane, 
                        workflowNextStepFragment, "next_step_fragment");
                t.addToBackStack("next_step_fragment");
                t.commit();
            }
        });
        
        // The listeners below are installed only outside the info pane. In info-pane mode the
        // budget, validate, edit, images, history and attachment buttons keep whatever listener
        // they had before.
        if (!mIsInfoPane)
        {
            getView().findViewById(R.id.btn_ir_budget).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                BudgetFragment budgetFrag = new BudgetFragment();
                budgetFrag.setObjectId(mIrId);
                budgetFrag.setObjectType(Common.ObjectType.INVOICE_REGISTER);
                FragmentTransaction t = getFragmentManager().beginTransaction();
                t.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                t.replace(R.id.left_pane, budgetFrag, "budget_fragment");
                t.addToBackStack("budget_fragment");
                t.commit();
                }
            });
            btn = getView().findViewById(R.id.btn_ir_validate);
            // Uses the same Posted rule as the next-step button: a null status or any other status
            // keeps validation enabled.
            btn.setEnabled(ir.getInvoiceStatus()!=null&&ir.getInvoiceStatus().equalsIgnoreCase("Posted")?false:true);
            btn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View arg0) {
                // Validation runs only if Common.supportVersion3 allows it. Otherwise a dialog
                // shows the server-requirement string formatted with 12.
                if(Common.supportVersion3(getActivity()))
                    new ValidateIrTask().execute();
                else{
                    SimpleDialog.createInformationDialog(getActivity(), "", String.format(getString(R.string.server_version_requirement_704),12));
                }
                }
            });
    
            getView().findViewById(R.id.btn_ir_edit).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View arg0) {
                // Editing needs Common.supportVersion5. The edit fragment gets the current mIr,
                // both controllers, and this fragment as its target fragment with request code 0.
                if(Common.supportVersion5(getActivity())){
                    IrEditFragment editFragment = new IrEditFragment();
                    editFragment.setIr(mIr);
                    editFragment.setDrawerController(mDrawerController);
                    editFragment.setPopupController(mPopupController);
                    editFragment.setTargetFragment(IrFragmentPhone.this, 0);
                    FragmentTransaction t = getFragmentManager().beginTransaction();
                    t.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                    t.replace(R.id.left_pane, editFragment, "ir_edit_fragment");
                    t.addToBackStack("ir_edit_fragment");
                    t.commit();
                }
                else{
                    SimpleDialog.createInformationDialog(getActivity(), "", String.format(getString(R.string.server_version_requirement_704),12));
                }
                }
            });
    
            getView().findViewById(R.id.btn_ir_images).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                // With no images the button does nothing; its background was already made plain by
                // the image-count check above.
                if(ir.getImageCount()>0){
                    IrThumbnailFragment irThumbnailFragment = new IrThumbnailFragment();
                    irThumbnailFragment.setIr(ir);
                    FragmentTransaction t = getFragmentManager().beginTransaction();
                    t.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                    t.replace(R.id.left_pane, irThumbnailFragment, "thumbnail_fragment");
                    t.addToBackStack("thumbnail_fragment");
                    t.commit();
                }
                }
            });
    
            getView().findViewById(R.id.btn_ir_workflow_history).setOnClickListener(new View.OnClickListener() {
    
                @Override
                public void onClick(View arg0) {
                    WorkflowHistoryListFragment workflowHistoryListFragment = new WorkflowHistoryListFragment();
                    workflowHistoryListFragment.setObjectType(Common.ObjectType.INVOICE_REGISTER);
                    workflowHistoryListFragment.setObjectId(mIrId);
                    FragmentTransaction t = getFragmentManager().beginTransaction();
                    t.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                    t.replace(R.id.left_pane, workflowHistoryListFragment, "workflow_history_list_fragment");
                    t.addToBackStack("workflow_history_list_fragment");
                    t.commit();
                }
            });
    
            getView().findViewById(R.id.btn_ir_attachment_list_show).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                // Loading attachments also needs supportVersion3. On success, AttachmentListTask
                // calls buildAttachmentList, which hides this button.
                if(Common.supportVersion3(getActivity())){
                    new AttachmentListTask().execute();
                }
                else{
                    SimpleDialog.createInformationDialog(getActivity(), "", String.format(getString(R.string.server_version_requirement_704),12));
                }
                }
            });
        }
    }
    
    /**
     * Fills the additional-info block. The batch id is shown through Integer.toString, and the
     * from/to dates and the owner row with its divider show only when the record flags them. It
     * ends by wiring the expand cell.
     */
    private void buildAdditionalInfo(Ir ir){
        ((TextView)getView().findViewById(R.id.lbl_ir_workflow_status)).setText(ir.getWorkflowStatus());
        ((TextView)getView().findViewById(R.id.lbl_ir_owner)).setText(ir.getOwnerName());
        ((TextView)getView().findViewById(R.id.lbl_ir_post_month)).setText(Formatter.fromCalendarToStringMonthOnly(ir.getPostMonth(), 1));
        ((TextView)getView().findViewById(R.id.lbl_ir_type)).setText(ir.getType());
        ((TextView)getView().findViewById(R.id.lbl_ir_payment_method)).setText(ir.getPaymentMethod());
        ((TextView)getView().findViewById(R.id.lbl_ir_batch)).setText(Integer.toString(ir.getBatchId()));
        ((TextView)getView().findViewById(R.id.lbl_ir_invoice_status)).setText(ir.getInvoiceStatus());
        ((TextView)getView().findViewById(R.id.lbl_ir_from_date)).setText(Formatter.fromCalendarToString(ir.getFromDate(), 1));
        ((TextView)getView().findViewById(R.id.lbl_ir_to_date)).setText(Formatter.fromCalendarToString(ir.getToDate(), 1));
        ((TextView)getView().findViewById(R.id.lbl_ir_cash_account_description)).setText(ir.getCashAccountDescription());
        ((TextView)getView().findViewById(R.id.lbl_ir_cash_account_code)).setText(ir.getCashAccountCode());
        ((TextView)getView().findViewById(R.id.lbl_ir_ap_account_description)).setText(ir.getApAccountDescription());
        ((TextView)getView().findViewById(R.id.lbl_ir_ap_account_code)).setText(ir.getApAccountCode());
        getView().findViewById(R.id.section_ir_phone_from_to_dates).setVisibility(ir.showFromTo() ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.section_ir_phone_owner).setVisibility(ir.showOwner() ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.divider_ir_phone_owner).setVisibility(ir.showOwner() ? View.VISIBLE : View.GONE);
        ((TextView)getView().findViewById(R.id.lbl_ir_display_type)).setText(ir.getDisplayTypeDescription());
       
        // The expand cell is wired again on every redraw. Each call replaces the previous click
        // listener, so a redraw never leaves two listeners on the cell.
        configureAddInfoExpandableCell(ir);
    }
    
    /**
     * Clears the detail container and inflates one row per detail. When there are no details, the
     * container stays empty and no expand cell is added.
     */
    private void buildIrDetail(final Ir ir){
        final LinearLayout linearLayout = ((LinearLayout)getView().findViewById(R.id.root_ir_details));
        linearLayout.removeAllViews();
        if(ir.getDetails().size()<=0)
            return;
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for(int index = 0;index< ir.getDetails().size();index++){
            final IrDetail irDetail  = ir.getDetails().get(index);
            View view = inflater.inflate(R.layout.list_item_ir_detail, linearLayout,false);
            // Each row has a fixed height of 48dp, converted to pixels for the device density by
            // Formatter.fromDipToPixel.
            view.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,Formatter.fromDipToPixel(getActivity(), 48)));
            ((TextView)view.findViewById(R.id.ir_detail_item_notes)).setText(irDetail.getPropertyName() + "\n" + irDetail.getAccountDescription());
            TextView txt  = (TextView)view.findViewById(R.id.ir_detail_item_amount);
            txt.setText(Formatter.getCurrencyFormatter(irDetail.getTranCurrency()).format(irDetail.getDetailAmount()));
            // Negative detail amounts are shown in red and all others in black.
            txt.setTextColor(ContextCompat.getColor(getActivity(), irDetail.getDetailAmount()<0?R.color.red:android.R.color.black));
            // In info-pane mode the amount is right-aligned. The property and account sections are
            // hidden only when the row layout contains both of them.
            if (mIsInfoPane)
            {
                txt.setGravity(Gravity.RIGHT);
            
                View sectionProperty = view.findViewById(R.id.section_list_item_ir_detail_property);
                View sectionAccount = view.findViewById(R.id.section_list_item_ir_detail_account);
                if (sectionProperty != null && sectionAccount != null)
                {
                    sectionProperty.setVisibility(View.GONE);
                    sectionAccount.setVisibility(View.GONE);
                }
            }
            // Each optional label is null-checked, so a row layout without that id is simply
            // skipped.
            txt = (TextView)view.findViewById(R.id.ir_detail_item_account_code);
            if (txt != null) txt.setText(irDetail.getAccountCode());
            txt = (TextView)view.findViewById(R.id.ir_detail_item_account);
            if (txt != null) txt.setText(irDetail.getAccountDescription());
            txt = (TextView)view.findViewById(R.id.ir_detail_item_property_code);
            if (txt != null) txt.setText(irDetail.getPropertyCode());
            txt = (TextView)view.findViewById(R.id.ir_detail_item_property);
            if (txt != null) txt.setText(irDetail.getPropertyName());
            
            // Copy of the loop index, because an anonymous class can capture only effectively
            // final locals.
            final int index2 = index;
            view.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View arg0) {
                   // Opens the detail pager on the tapped row, using the row's index as the
                   // initial page.
                   IrDetailRoot irDetailRoot = new IrDetailRoot();
                   irDetailRoot.setIr(ir);
                   irDetailRoot.setInitialPage(index2);
                   FragmentTransaction t = getFragmentManager().beginTransaction();
                   t.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                   t.replace(R.id.left_pane,irDetailRoot, "ir_detail_root");
                   t.addToBackStack("ir_detail_root");
                   t.commit(); 
               }
            });
            
            // Only rows below the integer resource start visible. For example, with a limit of
            // three and five details, rows 0 to 2 show and rows 3 and 4 are GONE.
            view.setVisibility(index<getResources().getInteger(R.integer.initially_visible_ir_po_details)?View.VISIBLE:View.GONE);
            linearLayout.addView(view);
        }
        // The expand cell is added only when some rows were hidden. In the example above it
        // becomes the sixth child.
        if(ir.getDetails().size()>getResources().getInteger(R.integer.initially_visible_ir_po_details)) {
            configureIrDetailExpandableCell(linearLayout,ir);
        }
    }
    
    /**
     * Appends a clickable cell under the detail rows that shows the total count and a show-all
     * label. Each tap animates every row past the initial limit and flips the arrows, the label
     * and the count's visibility.
     */
    private void configureIrDetailExpandableCell(final LinearLayout root, final Ir ir){
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cell = inflater.inflate(R.layout.detail_expand_cell, root, false);
        cell.setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
        final TextView label = (TextView)cell.findViewById(R.id.detail_expand_cell_label);
        final TextView count = (TextView)cell.findViewById(R.id.detail_expand_cell_count);
        final View up = cell.findViewById(R.id.detail_expand_cell_up);
        final View down = cell.findViewById(R.id.detail_expand_cell_down);
        count.setText(ir.getDetails().size()+" "+getString(R.string.total));
        label.setText(getString(R.string.show_all_details));
        
        final int startAnimIndex = getResources().getInteger(R.integer.initially_visible_ir_po_details);
        cell.setOnClickListener(new View.OnClickListener() {
            // Per-listener state for whether the extra rows are currently shown. It starts as
            // GONE, matching the state buildIrDetail left them in.
            int currVisibility = View.GONE;
            
            @Override
            public void onClick(View v) {
               boolean shouldSHow = currVisibility == View.GONE;
               // Stops one short of the child count to skip the cell itself, which is the last
               // child. With five details, a limit of three and the cell, indices 3 and 4 are
               // animated.
               for(int index = startAnimIndex; index < root.getChildCount()-1;index++) {
                   root.getChildAt(index).startAnimation(new ExpandAnimation(root.getChildAt(index), 300));
               }
               up.setVisibility(shouldSHow?View.VISIBLE:View.GONE);
               down.setVisibility(shouldSHow?View.GONE:View.VISIBLE);
               label.setText(getString(shouldSHow?R.string.hide_details:R.string.show_all_details));
               count.setVisibility(shouldSHow?View.GONE:View.VISIBLE);
               currVisibility = shouldSHow?View.VISIBLE:View.GONE;
            }
        });
        // The layout params are set after the cell is added, replacing those from inflation with
        // full width and a height of 48dp.
        root.addView(cell);
        cell.setLayoutParams(new LinearLayout.LayoutParams(
               LinearLayout.LayoutParams.MATCH_PARENT,Formatter.fromDipToPixel(getActivity(), 48)));
    }
    
    /**
     * Wires the existing additional-info cell: it hides the count, sets the label, and on each tap
     * animates the info block. The direction comes from the block's visibility before the
     * animation starts. Without the support checked by supportVersion2, a dialog shows the
     * requirement string formatted with 11 instead.
     */
    private void configureAddInfoExpandableCell(Ir ir){
        View cell = getView().findViewById(R.id.cell_ir_additional_info_expand);
        cell.findViewById(R.id.detail_expand_cell_count).setVisibility(View.GONE);
        cell.setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
        final View additionalInfo = getView().findViewById(R.id.lbl_ir_additional_info);
        final TextView label = (TextView)cell.findViewById(R.id.detail_expand_cell_label);
        final View up = cell.findViewById(R.id.detail_expand_cell_up);
        final View down = cell.findViewById(R.id.detail_expand_cell_down);
        label.setText(getString(R.string.show_additional_info));
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Common.supportVersion2(getActivity())){
                    // The visibility is read before the animation is started, so the label and
                    // arrows describe the state being entered.
                    boolean shouldShow = additionalInfo.getVisibility()!=View.VISIBLE;
                    label.setText(getString(shouldShow?R.string.hide_additional_info:R.string.show_additional_info));
                    up.setVisibility(shouldShow?View.VISIBLE:View.GONE);
                    down.setVisibility(shouldShow?View.GONE:View.VISIBLE);
                    additionalInfo.startAnimation(new ExpandAnimation(additionalInfo, 300));
                }
                else{
                    SimpleDialog.createInformationDialog(getActivity(), "", String.format(getString(R.string.server_version_requirement_704),11));
                }
            }
        });
    }
    
    /**
     * Replaces the show-attachments button with the list itself: a header, one row per attachment,
     * then the add button if allowed. It sets mIsShowingAttachment so later refreshes reload the
     * list.
     */
    private void buildAttachmentList(ArrayList<Attachment> attachment, boolean hasAddPermission){
        mIsShowingAttachment = true;
        getView().findViewById(R.id.btn_ir_attachment_list_show).setVisibility(View.GONE);
        final LinearLayout linearLayout = (LinearLayout)getView().findViewById(R.id.root_ir_attachments);
        // The add button and header are looked up before removeAllViews, so they can be put back
        // afterwards. The header goes first and the add button last.
        View addAttachment = linearLayout.findViewById(R.id.btn_ir_attachment_add);
        View header = linearLayout.findViewById(R.id.header_ir_attachment);
        linearLayout.removeAllViews();
        linearLayout.addView(header);
        header.setVisibility(View.VISIBLE);
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for(int index = 0;index< attachment.size();index++){
            final Attachment item  = attachment.get(index);
            View view = inflater.inflate(R.layout.list_item_attachment, linearLayout,false);
            ((TextView)view.findViewById(R.id.lbl_attachment_list_item_type)).setText(item.getAttachmentTypeDescription());
            ((TextView)view.findViewById(R.id.lbl_attachment_list_item_description)).setText(item.getDescription());
            view.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   //Check for any permission required
                   if(ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                       // Without write permission a tap only asks for it. The user has to tap the
                       // row again once the permission is granted.
                       ActivityCompat.requestPermissions(getActivity(), 
                               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                               MainMenuActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL );
                   }
                   else{
                       // Files over 3145728 bytes (3 × 1048576) need confirmation first. The size
                       // is shown in MB; for example, 5242880 bytes gives 5.0 before
                       // Formatter.fromDoubleToString formats it.
                       if(item.getFileSize()>3145728.0){
                           double size = (item.getFileSize()/1048576.0);
                           SimpleDialog.createWarningDialog(getActivity(), 
                                   getString(R.string.large_attachment), 
                                   getString(R.string.large_attachment_warning)+"  "+ Formatter.fromDoubleToString(size) +"MB", 
                                   getString(R.string.continue_label),
                                   getString(R.string.cancel),
                             new android.content.DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface arg0, int arg1) {
                                   // Continue starts the download and closes the dialog; cancel
                                   // only closes the dialog.
                                   new AttachmentTask(item).execute();
                                   arg0.dismiss();
                               }
                           }, new android.content.DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface arg0, int arg1) {
                                   arg0.dismiss();
                               }
                           });
                       }
                       else{
                           new AttachmentTask(item).execute();
                       }
                   }
               }
            });
            linearLayout.addView(view);
        }
        // Without add permission the add button is not put back, so it disappears from the
        // container.
        if(hasAddPermission){
            addAttachment.setVisibility(View.VISIBLE);
            addAttachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AttachmentAddListFragment attachmentAddListFragment = new AttachmentAddListFragment();
                    attachmentAddListFragment.setObjectId(mIrId);
                    attachmentAddListFragment.setObjectType(Common.ObjectType.INVOICE_REGISTER);
                    attachmentAddListFragment.setDrawerController(mDrawerController);
                    // The add fragment gets its own tag as the popup root name, the same text as
                    // its tag and back-stack name below.
                    attachmentAddListFragment.setPopupRootFragmentName("attachment_add_list_fragment");
                    FragmentTransaction t = getFragmentManager().beginTransaction();
                    t.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                    t.replace(R.id.left_pane,attachmentAddListFragment, "attachment_add_list_fragment");
                    t.addToBackStack("attachment_add_list_fragment");
                    t.commit();
                }
            });
            linearLayout.addView(addAttachment);
        }
        //Margin from header fix
        if(linearLayout.getChildCount()>1){
            // Every child after the header gets a top margin of -1 pixel while its other margins
            // are kept. The header at index 0 is left as it is.
            for(int i=1;i<linearLayout.getChildCount();i++){
                ViewGroup.MarginLayoutParams p =   (ViewGroup.MarginLayoutParams)linearLayout.getChildAt(i).getLayoutParams();
                p.setMargins(p.leftMargin, -1, p.rightMargin, p.bottomMargin);
                linearLayout.getChildAt(i).setLayoutParams(p);
            }
        }
    }

    /**
     * Decodes the attachment's Base64 data into a file named after the attachment, in a .Payscan
     * folder under the app's cache directory, and returns the absolute path. It proceeds only when
     * Environment reports external storage as mounted; otherwise it shows a toast.
     */
    private String saveFile(Attachment attachment){
        File file=null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {  
            File root=new File(getActivity().getCacheDir(),".Payscan");
            try {  
                // Creates the ".Payscan" folder in the app's private cache if missing. The result
                // is not checked.
                root.mkdir();
                File target = new File(root,attachment.getFileName());
                // Rejects names that resolve outside the folder. For example, a name like ../x has
                // a canonical path that does not start with the folder path plus a separator, so
                // an empty string is returned and nothing is written.
                if(!target.getCanonicalPath().startsWith(root.getCanonicalPath()+File.separator))
                    return "";
                file = target;
                // try-with-resources closes the stream even when decoding or writing throws.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    byte []bytes=Base64.decode(attachment.getFileData(), Base64.DEFAULT); 
                    out.write(bytes);
                }
            } catch (Exception e) {  
                e.printStackTrace();  
                // A partly written file is deleted, and file is reset to null so the caller
                // receives an empty path.
                if(file!=null)
                    file.delete();
                file = null;
            }
        } 
        else {// External storage is not mounted
            Toast.makeText(getActivity(),"Storage is not available",Toast.LENGTH_SHORT).show();
        }
        // Returns "" when storage is not mounted, when the name is rejected, or when opening,
        // decoding or writing the file failed.
        return file == null?"":file.getAbsolutePath();
    }
    
    /**
     * Titles the dialog with the text for the error code. The body is the message, or the generic
     * web-service-failed string when the message is null or empty. Exceptions, such as getString
     * on a fragment that is no longer attached, are printed instead of thrown.
     */
    private void showErrorDialog(WebServiceUtil.WebServiceErrorCode errorCode, String msg){
        try {
            String temp = msg;
            if(msg==null || msg.length() == 0)
                temp = getString(R.string.web_service_failed);
            SimpleDialog.createInformationDialog(getActivity(),WebServiceUtil.getErrorCodeString(getActivity(), errorCode), temp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * True only when a record exists and every image slot holds non-empty image data. One null
     * slot, or one slot with empty data, returns false.
     */
    private boolean allImagesDownloaded(){
        boolean allDownloaded = mIr != null && mImages != null;
        for(IrImage image : mImages)
        {
            if (image == null || image.getImageData() == null || image.getImageData().length() == 0) return false;
        }
        return allDownloaded;
    }
    
    /**
     * Writes image mIndex's Base64 data as a PNG in the public Pictures directory and returns its
     * path. For example, record 42 and index 0 give invoice_42_image_0.png, and an existing file
     * of that name is overwritten. It returns an empty string when storage is not mounted, when
     * write permission is missing (it then requests it with code 101), or when writing fails.
     */
    private String saveImage(int index){
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            if(ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        101 );
            }
            else{
                File root=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                String filename = "invoice_"+mIrId+"_image_"+Integer.toString(index)+".png";
                try {
                 root.mkdir();
                 File file = new File(root, filename);
                 try (FileOutputStream out = new FileOutputStream(file)) {
                     byte []bytes=Base64.decode(mImages[index].getImageData(), Base64.DEFAULT);
                     out.write(bytes);
                 }
                 return file.getAbsolutePath();
                } catch (Exception e) {  
                   e.printStackTrace();  
                }
            }
        } 
        return "";
    }
    
    /**
     * Builds an HTML summary of the record and its detail lines, converts it with Html.fromHtml,
     * and starts a send-multiple intent whose subject is "Invoice Register #" plus the id. With
     * images, each is saved and turned into a content URI through the app's FileProvider. The
     * request code 100 is what makes onActivityResult add the audit record.
     */
    private void composeEmail(boolean includeImage){
        StringBuilder sb = new StringBuilder();
        sb.append("<br/><br/>");
        sb.append("-----------<br/>");
        sb.append("<b>Vendor</b>: "+mIr.getPayeeName()+"<br/>");
        sb.append("<b>Budget Status</b>: "+ (mIr.isOverbudget()?"Overbudget":"Not Overbudget") +"<br/>");
        sb.append("<b>Created By</b>: "+mIr.getCreatedByUserCode()+"<br/>");
        sb.append("<b>Expense Type</b>: "+mIr.getExpenseType()+"<br/>");
        sb.append("<b>Type</b>: "+mIr.getType()+"<br/>");
        sb.append("<b>Payment Method</b>: "+mIr.getPaymentMethod()+"<br/>");
        sb.append("<b>Invoice #</b>: "+mIr.getInvoiceNumber()+"<br/>");
        sb.append("<b>Invoice Date</b>: "+Formatter.fromCalendarToString(mIr.getInvoiceDate(), 2)+"<br/>");
        sb.append("<b>Due Date</b>: "+Formatter.fromCalendarToString(mIr.getDueDate(), 2)+"<br/>");
        sb.append("<b>Post Month</b>: "+Formatter.fromCalendarToStringMonthOnly(mIr.getPostMonth(), 2)+"<br/>");
        // The total goes through Formatter.fromDoubleToString, while detail amounts below use
        // String.valueOf on the raw double; for example, 12.5 prints as 12.5.
        sb.append("<b>Total Amount</b>: "+Formatter.fromDoubleToString(mIr.getTotalAmount())+"<br/>");
        sb.append("<b>Display Type</b>: "+mIr.getDisplayTypeDescription()+"<br/>");
        sb.append("<b>Owner</b>: "+mIr.getOwnerCode()+"<br/>");
        sb.append("<b>Cash Account</b>: "+mIr.getCashAccountDescription()+" ("+mIr.getCashAccountCode()+")<br/>");
        sb.append("<b>AP Account</b>: "+mIr.getApAccountDescription()+" ("+mIr.getApAccountCode()+")<br/>");
        sb.append("<b>Batch</b>: "+mIr.getBatchId()+"<br/>");
        sb.append("<b>Invoice Status</b>: "+mIr.getInvoiceStatus()+"<br/>");
        sb.append("<b>Notes</b>: "+mIr.getNotes()+"<br/>");
        sb.append("-----------<br/>");
        // Each detail adds an indented property, amount and account block followed by a separator
        // line, so a record with three details adds three blocks.
        for(IrDetail temp : mIr.getDetails()){
            sb.append("<b>&nbsp;&nbsp;&nbsp;Property</b>: "+temp.getPropertyName()+" ("+temp.getPropertyCode()+")<br/>");
            sb.append("<b>&nbsp;&nbsp;&nbsp;Amount</b>: "+String.valueOf(temp.getDetailAmount())+"<br/>");
            sb.append("<b>&nbsp;&nbsp;&nbsp;Account</b>: "+temp.getAccountDescription()+" ("+temp.getAccountCode()+")<br/>");
            sb.append("-----------<br/>");
        }
        
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_SUBJECT,"Invoice Register #"+mIrId);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sb.toString()));
        if(includeImage){
            ArrayList<Uri> uris = new ArrayList<>();
            for(int i=0;i<mIr.getImageCount();i++){
                String path = saveImage(i);
                // The first failed save ends the method and no intent is sent. If the failure came
                // from the permission request, the user has to choose the menu action again.
                if(path.equals(""))
                    return;
                File file = new File(path);
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.evremex.payscan.provider", file);
                uris.add(uri);
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        startActivityForResult(intent,100);
    }
    
    /**
     * Called by the next-step fragment once a step is set. It pops every back-stack entry down to
     * and including the one named ir_fragment_phone, closing this screen, and flags the list
     * fragment tagged ir_list_fragment, if present, to reload.
     */
    @Override
    public void didSetNextWorkflowStep() {
        getFragmentManager().popBackStack("ir_fragment_phone",FragmentManager.POP_BACK_STACK_INCLUSIVE);
        
        IrListFragment irList = (IrListFragment)getFragmentManager().findFragmentByTag("ir_list_fragment");
        if(irList!=null){
            irList.setShouldRefreshList(true);
        }
    }
    
    /**
     * Fetches the record for mIrId; on success it stores the result in mIr and redraws. An
     * exception in the call stores its message and cancels the task, so onCancelled runs instead
     * of onPostExecute.
     */
    private class IrTask extends AsyncTask<Void, Void, Void>{
        
        private final IrWs mWebService;
        private final ProgressDialog mProgressDialog;
        /**
         * Set when the user cancels the progress dialog, so the cancellation that follows shows no
         * error dialog.
         */
        private boolean mHideWarning =  false;
        
        public IrTask(){
            mProgressDialog = new ProgressDialog(getActivity());
            mWebService = new IrWs();
        }
    
        @Override
        protected void onPreExecute() {
            try {
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setCancelable(true);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface arg0){
                        mHideWarning = true;
                        // cancel(true) interrupts the background thread if it is running and
                        // routes completion to onCancelled.
                        IrTask.this.cancel(true);
                    }
                });
                mProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The id is read at run time, so the task fetches whatever mIrId holds when the
                // background work starts.
                mWebService.setIrId(mIrId);
                mWebService.invoiceRegister(getActivity());
            } catch (Exception e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            }
            return null;
        }
    
        @Override
        protected void onPostExecute(Void result) {
            try {
                mProgressDialog.dismiss();
                // Also stops the pull-to-refresh spinner, since a swipe may have started this
                // task.
                mRefreshView.setRefreshing(false);
                
                if(mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK){
                    mIr = mWebService.getIr();
                    updateUi(mIr);
                }
                else{
                    if(!mHideWarning){
                        showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace(); 
                if(!mHideWarning){
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            }
        }
        
        @Override  
        protected void onCancelled() { 
            try {
                mProgressDialog.dismiss();
                mRefreshView.setRefreshing(false);
                // A certificate-pin error message opens a dialog whose acceptance starts a new
                // task, because this instance cannot be executed again. Any other cancellation
                // shows the error dialog unless the user cancelled it.
                if("Certificate PIN Error".equals(mWebService.getErrorMessage())){
                    Common.getInvalidCertificateAlertDialog(getActivity(),new Common.OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() {
                            new IrTask().execute();
                        }
                    }).show();
                }
                else{
                    if(!mHideWarning){
                        showErrorDialog(mWebService.getErrorCode(),mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Asks the server whether the record is valid, then shows either the valid message or the
     * reasons, one per line.
     */
    private class ValidateIrTask extends AsyncTask<Void, Void, Void>{
        
        private final IrValidateWs mWebService;
        private final ProgressDialog mProgressDialog;
        private boolean mHideWarning =  false;
        
        public ValidateIrTask(){
            mProgressDialog = new ProgressDialog(getActivity());
            mWebService = new IrValidateWs();
        }
    
        @Override
        protected void onPreExecute() {
            try {
                // The id is set on the main thread here, before the background call starts.
                mWebService.setIrId(mIrId);
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setCancelable(true);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface arg0){
                        mHideWarning = true;
                        ValidateIrTask.this.cancel(true);
                    }
                });
                mProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.invoiceRegisterValidate(getActivity());
            } catch (Exception e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            }
            return null;
        }
    
        @Override
        protected void onPostExecute(Void result) {
            try {
                mProgressDialog.dismiss();
                mRefreshView.setRefreshing(false);
                
                if(mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK){
                    if(mWebService.isValidIR()){
                        SimpleDialog.createInformationDialog(getActivity(), "", getString(R.string.valid_ir));
                    }
                    else{
                        // Joins the reasons with newlines. For example, reasons A and B give
                        // "A\nB".
                        StringBuilder sb = new StringBuilder();
                        for(String string : mWebService.getInvalidReasons()){
                            if(sb.length()>0)
                                sb.append("\n");
                            sb.append(string);
                        }
                        // An empty reason list still produces a single space, so the dialog gets a
                        // non-empty message.
                        if(sb.length()==0){
                            sb.append(" ");
                        }
                        SimpleDialog.createInformationDialog(getActivity(), "", sb.toString());
                    }
                }
                else{
                    if(!mHideWarning){
                        showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                if(!mHideWarning){
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            }
        }
        
        @Override  
        protected void onCancelled() { 
            try {
                mProgressDialog.dismiss();
                mRefreshView.setRefreshing(false);
                // Same certificate-pin handling as IrTask; acceptance starts a new validation
                // task.
                if("Certificate PIN Error".equals(mWebService.getErrorMessage())){
                    Common.getInvalidCertificateAlertDialog(getActivity(),new Common.OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() {
                            new ValidateIrTask().execute();
                        }
                    }).show();
                }
                else{
                    if(!mHideWarning){
                        showErrorDialog(mWebService.getErrorCode(),mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Loads the attachment list for this record. On success it refills mAttachmentList in place,
     * stores the add permission and rebuilds the attachment views.
     */
    private class AttachmentListTask extends AsyncTask<Void, Void, Void>{
        
        private final AttachmentListWs mWebService;
        private final ProgressDialog mProgressDialog;
        private boolean mHideWarning =  false;
        
        public AttachmentListTask(){
            mProgressDialog = new ProgressDialog(getActivity());
            mWebService = new AttachmentListWs();
        }
    
        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface arg0){
                    mHideWarning = true;
                    AttachmentListTask.this.cancel(true);
                }
            });
            mProgressDialog.show();
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.setObjectId(mIrId);
                mWebService.setObjectType(Common.ObjectType.INVOICE_REGISTER);
                mWebService.attachmentList(getActivity());
            } catch (Exception e) {
                // This catch stores no message of its own, so onCancelled reads whatever message
                // the web service already holds.
                cancel(true);
            }
            return null;
        }
    
        @Override
        protected void onPostExecute(Void result) {
            try {
                mProgressDialog.dismiss();
                mRefreshView.setRefreshing(false);
                
                if(mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK){
                    mAttachmentList.clear();
                    mAttachmentList.addAll(mWebService.getAttachmentList());
                    // Stored in the field as well, so onSaveInstanceState can keep it for a
                    // rebuilt list.
                    mHasAddAttachmentPermission = mWebService.hasAddPermission();
                    buildAttachmentList(mAttachmentList,mWebService.hasAddPermission());
                }
                else{
                    if(!mHideWarning){
                        showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        @Override  
        protected void onCancelled() { 
            try {
                mProgressDialog.dismiss();
                mRefreshView.setRefreshing(false);
                // On a certificate-pin message, acceptance starts a new list load.
                if(mWebService.getErrorMessage().equals("Certificate PIN Error")){
                    Common.getInvalidCertificateAlertDialog(getActivity(),new Common.OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() {
                            new AttachmentListTask().execute();
                        }
                    }).show();
                }
                else{
                    if(!mHideWarning){
                        showErrorDialog(mWebService.getErrorCode(),mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Downloads one attachment's contents, writes them out through saveFile, and opens a chooser
     * to view the file.
     */
    private class AttachmentTask extends AsyncTask<Void, Void, Void>{
        
        private final AttachmentGetWs mWebService;
        private final ProgressDialog mProgressDialog;
        private final Attachment mAttachment;
        private boolean mHideWarning =  false;
        
        public AttachmentTask(Attachment attachment){
            mProgressDialog = new ProgressDialog(getActivity());
            mWebService = new AttachmentGetWs();
            mAttachment = attachment;
        }
    
        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface arg0){
                    mHideWarning = true;
                    AttachmentTask.this.cancel(true);
                }
            });
            mProgressDialog.show();
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            
            try {
                mWebService.setAttachment(mAttachment);
                mWebService.setObjectType(Common.ObjectType.INVOICE_REGISTER);
                mWebService.attachment(getActivity());
            } catch (OutOfMemoryError e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (Exception e) {
                cancel(true);
            }
            return null;
        }
    
        @Override
        protected void onPostExecute(Void result) {
            try {
                mProgressDialog.dismiss();
                mRefreshView.setRefreshing(false);
                
                if(mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK){
                   Intent i = new Intent(Intent.ACTION_VIEW);
                   String path = saveFile(mWebService.getAttachment());
                   // The listed attachment is saved with the screen's state; without its bytes,
                   // which are in the file now, that state stays within the system's size limit.
                   mWebService.getAttachment().setFileData("");
                   // An empty path means saveFile wrote nothing. Unless the user cancelled, a
                   // dialog asks to make external storage accessible.
                   if(path.length()>0){
                       File file = new File(path);
                       // A file URI is built here only to read the extension from its text.
                       Uri uri = Uri.fromFile(file);
                       String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                       String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                       if(extension.equalsIgnoreCase("") || mimetype == null){
                           // Both branches use the content URI from the app's FileProvider; only
                           // the MIME type differs between them.
                           uri = FileProvider.getUriForFile(getActivity(), "com.evremex.payscan.provider", file);
                           i.setDataAndType(uri, "text/*");
                       }
                       else{
                           uri = FileProvider.getUriForFile(getActivity(), "com.evremex.payscan.provider", file);
                           i.setDataAndType(uri, mimetype);
                       }
                       // Grants the chosen viewer read and write access to that URI.
                       i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                       startActivity(Intent.createChooser(i, "Choose an Application:"));
                   }
                   else{
                       if(!mHideWarning)
                           SimpleDialog.createInformationDialog(getActivity(), "",getString(R.string.dialog_make_external_storage_accessible));
                   }
                }
                else{
                    if(!mHideWarning){
                        showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        @Override  
        protected void onCancelled() { 
            try {
                mProgressDialog.dismiss();
                mRefreshView.setRefreshing(false);
                if("Certificate PIN Error".equals(mWebService.getErrorMessage())){
                    Common.getInvalidCertificateAlertDialog(getActivity(),new Common.OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() {
                            // The retry reuses the same attachment item.
                            new AttachmentTask(mAttachment).execute();
                        }
                    }).show();
                }
                else{
                    if(!mHideWarning){
                        showErrorDialog(mWebService.getErrorCode(),mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Adds an "Audit Email Sent" record for this record after the email intent returns. Its dialog
     * cannot be cancelled. onPostExecute only dismisses the dialog and never checks the error
     * code, so an error dialog appears only from onCancelled.
     */
    private class AuditRecordAddTask extends AsyncTask<Void, Void, Void> {
        
        private final AuditRecordAddWs mWebService;
        private final ProgressDialog mProgressDialog;
        
        public AuditRecordAddTask() {
            mProgressDialog = new ProgressDialog(getActivity());
            mWebService = new AuditRecordAddWs();
        }
        
        @Override
        protected void onPreExecute() {
            try {
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
            catch (Exception e) { e.printStackTrace(); }
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.setObjectId(mIrId);
                mWebService.setObjectType(Common.ObjectType.INVOICE_REGISTER);
                mWebService.setMessage("Audit Email Sent");
                mWebService.addAuditRecord(getActivity());
            }
            catch (Exception e) { mWebService.setErrorMessage(e.getMessage()); cancel(true); }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            try { mProgressDialog.dismiss(); }
            catch (Exception e) { e.printStackTrace(); }
        }
        
        @Override  
        protected void onCancelled() { 
            try {
                mProgressDialog.dismiss();
                
                if ("Certificate PIN Error".equals(mWebService.getErrorMessage()))
                {
                    Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() { new AuditRecordAddTask().execute(); }
                    }).show();
                }
                else
                {
                    // With no hide flag in this task, any non-certificate cancellation shows the
                    // error dialog.
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            }
            catch (Exception e) { e.printStackTrace(); }
        }
    }
    
    /**
     * Downloads image mIndex of the record into its slot in mImages, and the task that completes
     * the set calls composeEmail(true). Each task shows its own progress dialog, so a record with
     * three images opens three dialogs.
     */
    private class ImageTask extends AsyncTask<Void, Void, Void>{
        
        private final IrImageWs mWebService;
        private final ProgressDialog mProgressDialog;
        private final int mIndex;
        
        public ImageTask(int index){
            mProgressDialog = new ProgressDialog(getActivity());
            mWebService = new IrImageWs();
            mIndex=index;
        }
    
        @Override
        protected void onPreExecute() {
            try {
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setCancelable(true);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface arg0){
                        // Cancelling leaves this slot null, so allImagesDownloaded stays false and
                        // no mail is composed in this round. onCancelled still shows an error
                        // dialog, because this task has no hide flag.
                        ImageTask.this.cancel(true);
                    }
                });
                mProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.setIrId(mIrId);
                mWebService.setImageIndex(mIndex);
                mWebService.invoiceRegisterImage(getActivity());
            } catch (Exception e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            }
            return null;
        }
    
        @Override
        protected void onPostExecute(Void result) {
            try {
                mProgressDialog.dismiss();
                
                if(mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK){
                    // onPostExecute runs on the main thread, so slot writes from several tasks
                    // never overlap.
                    mImages[mIndex] = mWebService.getImage();
                    if(allImagesDownloaded()){
                        composeEmail(true);
                    }
                }
                else{
                    // A failed image shows the error dialog and leaves its slot null, so no mail
                    // is composed in this round.
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        @Override
        protected void onCancelled() { 
            try {
                mProgressDialog.dismiss();
                if("Certificate PIN Error".equals(mWebService.getErrorMessage())){
                    Common.getInvalidCertificateAlertDialog(getActivity(),new Common.OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() {
                            // The retry targets the same image index, so a success fills the same
                            // slot.
                            new ImageTask(mIndex).execute();
                        }
                    }).show();
                }
                else{
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public boolean onBackPressed()
    {
        // Returns false on every call.
        return false;
    }
}
