/*
 * Shows one Ir record in a tablet pane and lets the user switch between a read-only view mode and
 * an edit mode. Edit mode works on a serialized copy of the loaded mIr, kept in mEditedIr. Loading
 * runs through AsyncTask subclasses that call web services: IrTask fetches mIr and calls
 * toViewMode, IrEditInfoTask fetches the edit rules into mIrEditInfo and calls toEditMode, and
 * IrEditCreateTask sends mEditedIr, stores the returned id and reloads with IrTask. Lookup, date
 * and workflow popups open with this fragment as their target and call back into the interface
 * methods, which write into mEditedIr, refresh labels and recheck the save button through
 * enableSaveButton. updateUi fills every label from whichever record it is given and passes that
 * record to the four subview fragments that setCurrentSubview swaps into one frame. The email
 * action starts one ImageTask per image into mImages, and the message is composed once
 * allImagesDownloaded sees every slot filled.
 */
package com.evremex.payscan.views;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Ir;
import com.evremex.payscan.classes.IrDetail;
import com.evremex.payscan.classes.IrDisplayType;
import com.evremex.payscan.classes.IrEditInfo;
import com.evremex.payscan.classes.IrImage;
import com.evremex.payscan.classes.LookupItem;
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
import com.evremex.payscan.webservices.IrEditCreateWs;
import com.evremex.payscan.webservices.IrEditInfoWs;
import com.evremex.payscan.webservices.IrImageWs;
import com.evremex.payscan.webservices.IrValidateWs;
import com.evremex.payscan.webservices.IrWs;
import com.evremex.payscan.webservices.WebServiceUtil;
import com.evremex.payscan.webservices.WorkflowNextStepCaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Acts as the callback target for lookups, date dialogs, the workflow next-step popup and the back
 * key. The lookup and date pickers reach it through setTargetFragment, and the workflow popup
 * reaches it through setCaller. Every interface callback that edits data writes into mEditedIr, so
 * those callbacks are only meaningful between toEditMode and toViewMode. onBackPressed returns
 * false only for approval-only and search list types outside edit mode, which leaves the host to
 * handle the key itself.
 */
public class IrFragmentTablet extends Fragment implements LookUpCaller, DateDialogCaller,
                                                          WorkflowNextStepCaller, BackKeyListener {

    /*************
     * CONSTANTS *
     *************/
    public static final String FRAGMENT_NAME = "ir_tablet_fragment";

    /************
     * MEMBERS *
     ***********/
    //-- main params
    private int                  mIrId             = 0;
    /**
     * Copied into a blank Ir when a new record starts in onActivityCreated, and again when
     * toEditMode cannot produce a copy of mIr. A record created here therefore carries the batch
     * the host set through setBatchId. The batch label in updateUi shows the batch id of whichever
     * record is drawn.
     */
    private int                  mBatchId          = 0;
    /**
     * The last record loaded by IrTask or restored from the saved state. View mode, the notes
     * dialog, the email body, image downloads and onSaveInstanceState all read from it. Edits
     * never write here: a saved change only reaches this field when IrTask reloads the record
     * after IrEditCreateTask succeeds.
     */
    private Ir                   mIr;
    /**
     * The working copy that exists only in edit mode. toEditMode deep-copies mIr into it, the
     * lookup, date, spinner and save handlers write to it, IrEditCreateTask sends it, and
     * toViewMode sets it back to null. Handlers that dereference it without a null check rely on
     * being reached only while mIsInEditMode is true.
     */
    private Ir                   mEditedIr;
    /**
     * Holds one slot per image of mIr, filled by ImageTask at the task's own index.
     * allImagesDownloaded counts a slot as done only when it holds an image whose data string is
     * not empty. The email action replaces the whole array before starting the downloads, so older
     * results are not reused.
     */
    private IrImage[]            mImages;
    /**
     * Holds the server rules for which fields may be edited or are required, the list of display
     * types and the payment method map. It starts as an empty object. IrEditInfoTask sets it to
     * null while loading and replaces it on success, which is why many checks test it for null
     * before reading a flag.
     */
    private IrEditInfo           mIrEditInfo       = new IrEditInfo();
    /**
     * Gates almost every click handler, the spinner listeners, the menu items and the colour
     * choices in updateUi. toEditMode and the new-record path in onActivityCreated set it to true,
     * and toViewMode sets it back to false.
     */
    private boolean              mIsInEditMode     = false;
    /**
     * Shared with every subview and popup created here. Each popup path calls showPopup before
     * placing its fragment in popup_main_menu_root. onBackPressed asks isPopupShowing so that the
     * discard dialog does not appear while a popup is open.
     */
    private PopupController      mPopupController;
    private DrawerController     mDrawerController;
    /**
     * toEditMode disables its navigations. toViewMode and onDestroy enable them again, so leaving
     * the fragment while editing does not leave the split view locked.
     */
    private SplitViewController  mSplitViewController;
    /**
     * Read only by onBackPressed. The approval-only and search list types let the back key pass to
     * the host, and the other types pop this fragment off the back stack.
     */
    private Common.ListType      mListType;

    //-- refresh view
    private SwipeRefreshLayout   mRefreshView;

    //-- sub views
    private IrSubviewDetailListFragment mDetailListFragment;
    /**
     * The four subview fragments are created once in onCreate and reused for the fragment's
     * lifetime. setCurrentSubview swaps one of them into frame_ir_subviews under the tag
     * "subview", and updateUi hands each of them the record being drawn.
     */
    private IrSubviewImageListFragment  mImagesFragment;
    private IrSubviewWorkflowFragment   mWorkflowFragment;
    private AttachmentListFragment mAttachmentFragment;

    /*************
     * PUBLIC API
     *************/
    public void setIrId(int iIrId) {
        // Must be set before the fragment is attached. onActivityCreated reads it to choose
        // between starting a new record in edit mode (id 0) and loading or redrawing an existing
        // record. IrEditCreateTask overwrites it with the id the server returns after a save.
        this.mIrId = iIrId;
    }
    public int getIrId() {
        return this.mIrId;
    }
    public void setBatchId(int iBatchId) {
        this.mBatchId = iBatchId;
    }
    /**
     * The controllers must be set before onCreate runs, because onCreate hands them to the subview
     * fragments it builds at that moment. A controller set later reaches only this fragment and
     * the popups it creates afterwards, not the existing subviews.
     */
    public void setPopupController(PopupController iPopupController) {
        this.mPopupController = iPopupController;
    }
    public void setDrawerController(DrawerController iDrawerController) {
        this.mDrawerController = iDrawerController;
    }
    public void setSplitViewController(SplitViewController iSplitViewController) {
        this.mSplitViewController = iSplitViewController;
    }
    public void setListType(Common.ListType iListType) {
        this.mListType = iListType;
    }
    /**
     * Keeps the stored count on mIr in step with the attachment tab label. Nothing happens while
     * no record is loaded. The label shows the string resource followed by the count in
     * parentheses, for example " (3)" for three attachments.
     */
    public void updateAttachmentCount(int iNewCount) {
        if (this.mIr != null) {
            this.mIr.setAttachmentCount(iNewCount);
            // The root view or the tab button may be missing, for example before the view is
            // created. In that case only the stored count changes, and updateUi later builds the
            // same label from it. Locale.US keeps the digits of the count in ASCII form.
            if ((this.getView() != null) && (this.getView().findViewById(R.id.btn_ir_subview_attachment) != null)) {
                ((TextView)this.getView().findViewById(R.id.btn_ir_subview_attachment)).setText(String.format(Locale.US, "%s (%d)", this.getString(R.string.attachment), this.mIr.getAttachmentCount()));
            }
        }
    }

    /******************************
     * ANDROID FRAGMENT LIFECYCLE
     ******************************/
    /*****************
     * onCreate
     * @param iSavedInstanceState
     ****************/
    @Override
    public void onCreate(Bundle iSavedInstanceState) {
        super.onCreate(iSavedInstanceState);

        //-- enable options menu
        this.setHasOptionsMenu(true);

        //-- create sub-views
        this.mDetailListFragment = new IrSubviewDetailListFragment();
        // The subviews are built here, before any view exists, and they receive the controllers
        // that the setters stored earlier. The detail list also gets this fragment through
        // setIrFragment.
        this.mDetailListFragment.setIrFragment(this);
        this.mDetailListFragment.setPopupController(this.mPopupController);
        this.mImagesFragment     = new IrSubviewImageListFragment();
        this.mImagesFragment.setPopupController(this.mPopupController);
        this.mImagesFragment.setDrawerController(this.mDrawerController);
        this.mImagesFragment.setSplitViewController(this.mSplitViewController);
        this.mWorkflowFragment   = new IrSubviewWorkflowFragment();
        this.mWorkflowFragment.setPopupController(this.mPopupController);
        this.mAttachmentFragment   = new AttachmentListFragment();
        // Making this fragment the target lets the attachment list reach it through
        // getTargetFragment. The list is given an object id and type only later, in updateUi, once
        // a record is drawn.
        this.mAttachmentFragment.setTargetFragment(this, 0);
        this.mAttachmentFragment.setPopupController(this.mPopupController);
        this.mAttachmentFragment.setDrawerController(this.mDrawerController);

        //--- restore Ir from saved instance state
        if ((iSavedInstanceState != null) && (iSavedInstanceState.getSerializable("ir") != null)) {
            // A record saved by onSaveInstanceState comes back here, so onActivityCreated can
            // redraw it without a network call. The key is removed from the bundle after it is
            // read.
            this.mIr = (Ir)iSavedInstanceState.getSerializable("ir");
            iSavedInstanceState.remove("ir");
        }
    }

    /***********************
     * onCreateView
     * @param iLayoutInflater
     * @return
     **********************/
    @Override
    public View onCreateView(LayoutInflater iLayoutInflater, ViewGroup iContainer, Bundle iSavedInstanceState) {
        //-- inflate view
        View lFragmentView = iLayoutInflater.inflate(R.layout.ir_tablet, iContainer, false);

        //-- capitalize vendor title
        TextView lTxtIrVendor = (TextView) lFragmentView.findViewById(R.id.title_ir_vendor);
        // The vendor title text comes from the layout and is only re-cased here. Labels filled
        // later by updateUi are left as they are.
        lTxtIrVendor.setText(Common.capitalizeString(lTxtIrVendor.getText().toString()));

        //-- finish
        return lFragmentView;
    }

    /***********************
     * onActivityCreated
     * @param iSavedInstanceState
     **********************/
    @Override
    public void onActivityCreated(Bundle iSavedInstanceState) {
        super.onActivityCreated(iSavedInstanceState);

        //--- check if user is logged in
        Common.isUserActive(this.getActivity());

        //-- configure buttons
        this.configureButtons();
        // Listeners are attached and version-dependent labels greyed before any data is drawn, so
        // they are already in place when updateUi runs below. Both methods return at once if the
        // view is missing.
        this.disableUnavailableFeatures();

        //-- hide left pane
        if (this.mSplitViewController != null) {
            this.mSplitViewController.hideLeftPane();
        }

        //-- set refresh view listener
        if (this.getView() != null) {
            // A pull-down reloads the record with IrTask. toEditMode disables this gesture and
            // toViewMode enables it again, so a reload cannot overwrite a record while it is being
            // edited.
            this.mRefreshView = (SwipeRefreshLayout)this.getView().findViewById(R.id.refresh_view);
            this.mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    (new IrTask()).execute();
                }
            });
        }

        //-- new Ir?
        if (this.mIrId == 0) {
            //-- set header visibility
            this.getView().findViewById(R.id.section_ir_tablet_title_bar).setVisibility(View.GONE);
            ((MainMenuActivity)this.getActivity()).setPreviousActionBarTitle(this.getString(R.string.new_invoice_register));

            //--- set screen title
            if (this.getActivity() != null &&
                this.getActivity() instanceof AppCompatActivity && ((AppCompatActivity)this.getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity)this.getActivity()).getSupportActionBar().setTitle(this.getString(R.string.new_invoice_register));
            }

            //-- view will be in edit mode
            this.mIsInEditMode = true;

            //-- set default Ir
            this.mIr = new Ir();
            // A blank record carries the batch id and is drawn at once, so the title and labels
            // appear before the edit rules arrive. IrEditInfoTask then loads those rules with
            // mIrId 0, and on success toEditMode copies this blank record into mEditedIr.
            this.mIr.setBatchId(this.mBatchId);
            this.updateUi(this.mIr);

            //-- enter edit mode automatically
            (new IrEditInfoTask()).execute();

        } else {
            //-- show Ir if it was restored; else, retrieve it
            if (this.mIr != null) {
                // A restored record is drawn without a network call while mIsInEditMode keeps its
                // default value of false. Otherwise IrTask loads the record and toViewMode draws
                // it.
                this.updateUi(this.mIr);
            } else {
                //-- create task to retrieve invoice details
                (new IrTask()).execute();
            }
        }
    }

    /*******************
     * onPause
     ******************/
    @Override
    public void onPause() {
        // When the Details tab is active, its fragment is removed on pause, and onResume places it
        // back with replace. Other tabs stay attached across a pause.
        super.onPause();

        //-- remove detail list fragment when Details subview is selected
        if (((TextView)this.getView().findViewById(R.id.btn_ir_subview_details)).isSelected()) {
            // This reads the selected state of the tab button, so the removal follows the tab the
            // user last chose, not the fragment the frame currently holds.
            FragmentTransaction lFragmentTransaction = this.getFragmentManager().beginTransaction();
            lFragmentTransaction.remove(this.mDetailListFragment);
            lFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            lFragmentTransaction.commit();
        }
    }

    /**********************
     * onResume
     *********************/
    @Override
    public void onResume() {
        super.onResume();

        //--- check if user is logged in
        Common.isUserActive(this.getActivity());

        //-- put back detail list fragment removed in onPause
        if ((this.getView() != null) && ((TextView)this.getView().findViewById(R.id.btn_ir_subview_details)).isSelected()) {
            FragmentTransaction lFragmentTransaction = this.getFragmentManager().beginTransaction();
            // Uses the same "subview" tag and the same frame as setCurrentSubview. After resume
            // the frame therefore holds the detail list again, just as it did before the pause.
            lFragmentTransaction.replace(R.id.frame_ir_subviews, this.mDetailListFragment, "subview");
            lFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            lFragmentTransaction.commit();
        }
    }

    /*******************
     * BackKeyListener
     ******************/
    @Override
    public boolean onBackPressed() {
        //-- ask for confirmation while in edit mode and no popup being displayed
        if (this.mIsInEditMode && !this.mPopupController.isPopupShowing()) {

            //-- show exit confirmation dialog
            SimpleDialog.createWarningDialog(
                    this.getActivity(), "",
                    this.getString(R.string.dialog_discard_changes),
                    this.getString(R.string.ok),
                    this.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        // In edit mode the method returns true after merely showing this dialog.
                        // The back key is consumed whether or not the user then confirms.
                        @Override
                        public void onClick(DialogInterface iDialog, int iButton) {
                            //-- existing record? go to view mode; else, show dashboard
                            if (mIrId > 0) {
                                // An existing record drops its edits and returns to view mode on
                                // the unchanged mIr. A record that was never saved has nothing to
                                // return to, so the dashboard replaces the right pane and any
                                // fragment in the left pane is removed.
                                toViewMode();
                            } else {
                                //-- create dashboard fragment
                                DashboardFragment lDashboardFragment = new DashboardFragment();
                                lDashboardFragment.setDrawerController(mDrawerController);
                                lDashboardFragment.setPopupController(mPopupController);
                                lDashboardFragment.setSplitViewController(mSplitViewController);
                                FragmentTransaction lFragmentTransaction = getFragmentManager().beginTransaction();
                                lFragmentTransaction.replace(R.id.right_pane, lDashboardFragment, "dashboard_fragment");
                                lFragmentTransaction.commit();

                                //-- remove fragment from left pane of split view
                                Fragment lFragment = getFragmentManager().findFragmentById(R.id.left_pane);
                                if(lFragment != null) {
                                    lFragmentTransaction = getFragmentManager().beginTransaction();
                                    lFragmentTransaction.remove(lFragment);
                                    lFragmentTransaction.commit();
                                }
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface iDialog, int iButton) {
                            iDialog.dismiss();
                        }
                    }
            );
        } else {
            //-- for workflow/search -> exit workflow/search mode using back key
            if ((this.mListType == Common.ListType.APPROVAL_ONLY) || (this.mListType == Common.ListType.SEARCH)) {
                // Returning false lets the host handle the key for approval-only and search lists.
                // Every other list type pops this fragment off the back stack and reports the key
                // as handled.
                return false;
            }

            //-- get back to Search/Pending Ir fragment
            this.getFragmentManager().popBackStack();
        }

        //-- finish
        return true;
    }

    /*****************************
     * onSaveInstanceState
     * @param iSavedInstanceState
     ****************************/
    @Override
    public void onSaveInstanceState(Bundle iSavedInstanceState) {
        //-- do super
        super.onSaveInstanceState(iSavedInstanceState);

        //--- save Ir
        if (this.mIr != null) {
            // Only the loaded record is saved; mEditedIr is not. Unsaved edits are therefore not
            // part of the saved state. onCreate reads the record back under the same "ir" key.
            iSavedInstanceState.putSerializable("ir", this.mIr);
        }
    }

    /******************
     * onCreateOptionsMenu
     * @param iMenu
     * @param iMenuInflater
     ******************/
    @Override
    public void onCreateOptionsMenu(Menu iMenu, MenuInflater iMenuInflater) {
        // The menu resource is inflated once here. onPrepareOptionsMenu decides which of its items
        // are visible each time the menu is refreshed.
        iMenuInflater.inflate(R.menu.ir, iMenu);
    }

    /****************
     * onPrepareOptionsMenu
     * @param iMenu
     ****************/
    @Override
    public void onPrepareOptionsMenu(Menu iMenu) {
        // Goes through every item in the menu, including any that other fragments added, and hides
        // each one not named below. Sign-out and email appear only outside edit mode. The
        // left-pane toggle also needs portrait orientation.
        for (int i = 0; i < iMenu.size(); i++) {
            int lItemId = iMenu.getItem(i).getItemId();
            switch (lItemId) {
                //-- signout
                case R.id.action_main_signout:
                    iMenu.getItem(i).setVisible(!this.mIsInEditMode);
                    break;
                //-- email
                case R.id.action_ir_email:
                    iMenu.getItem(i).setVisible(!this.mIsInEditMode);
                    break;
                //-- show left pane
                case R.id.action_splitview_show_left_pane:
                    // Orientation is read each time the menu is prepared. onConfigurationChanged
                    // invalidates the menu so that rotating the device shows or hides this toggle.
                    iMenu.getItem(i).setVisible(!this.mIsInEditMode && (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT));
                    break;
                //-- invisible items by default
                default:
                    iMenu.getItem(i).setVisible(false);
                    break;
            }
        }
    }

    /*****************
     * onOptionsItemSelected
     * @param iItem
     * @return
     ****************/
    @Override
    public boolean onOptionsItemSelected(MenuItem iItem) {
        // Returns true for both items handled here, even when edit mode or landscape orientation
        // makes the tap do nothing. Unknown items go to the superclass.
        switch(iItem.getItemId()) {

            //-- show split view left pane
            case R.id.action_splitview_show_left_pane:
                //-- only proceed if not in edit mode
                if (!this.mIsInEditMode && (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
                    //-- hide keyboard
                    Common.hideSoftKeyboard(this.getView());

                    //-- hide drawer
                    this.mDrawerController.hideDrawer();

                    // The keyboard and the drawer are closed first, so the left pane is never
                    // toggled while either one overlaps it.
                    if (this.mSplitViewController.isLeftPaneVisible()) {
                        this.mSplitViewController.hideLeftPane();
                    } else {
                        this.mSplitViewController.showLeftPane();
                    }
                }
                return true;

            //-- compose email
            case R.id.action_ir_email: {
                // In edit mode the email item is hidden by onPrepareOptionsMenu, and this check
                // also ignores it if it is reached anyway. The first dialog button sends the
                // invoice text only. The second button asks for the images as well.
                if (!this.mIsInEditMode) {
                    //-- ask user to compose email with/without attachments
                    SimpleDialog.createWarningDialog(
                            this.getActivity(), this.getString(R.string.send_audit_email_with_attachments), "",
                            this.getString(R.string.invoice), this.getString(R.string.invoice_and_image),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface iDialog, int iButton) {
                                    composeEmail(false);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface iDialog, int iButton) {
                                    // mImages is recreated with one empty slot per image, and one
                                    // ImageTask starts for each index. The email is composed by
                                    // whichever task fills the last slot. Example: with 3 images,
                                    // tasks 0, 1 and 2 start, and the one that completes the set
                                    // calls composeEmail(true). With no images, the text-only
                                    // email is sent at once.
                                    if (mIr.getImageCount() > 0) {
                                        mImages = new IrImage[mIr.getImageCount()];
                                        for (int i = 0; i < mIr.getImageCount(); i++) {
                                            (new ImageTask(i)).execute();
                                        }
                                    } else {
                                        composeEmail(false);
                                    }
                                }
                            });
                }
            }
            // This break falls through to the shared return true, so the email item always counts
            // as handled.
            break;

            default:
                return super.onOptionsItemSelected(iItem);
        }

        return true;
    }

    /*********************
     * onConfigurationChanged
     ********************/
    @Override
    public void onConfigurationChanged(Configuration iNewConfig) {
        super.onConfigurationChanged(iNewConfig);
        // Rotation changes whether the portrait-only left-pane toggle should be shown, so the menu
        // is rebuilt and onPrepareOptionsMenu runs again.
        ActivityCompat.invalidateOptionsMenu(this.getActivity()); // force recreation of options menu
    }

    /********************
     * onActivityResult
     * @param iRequestCode
     * @param iResultCode
     * @param iData
     ********************/
    @Override
    public void onActivityResult(int iRequestCode, int iResultCode, Intent iData) {
        super.onActivityResult(iRequestCode, iResultCode, iData);
        // 100 is the request code that composeEmail passes to startActivityForResult. The audit
        // record is added whatever result code the mail app returns, including a cancelled send.
        if (iRequestCode == 100) {
            //-- add audit record for the sent email
            (new AuditRecordAddTask()).execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // toEditMode disables split-view navigations and only toViewMode enables them again.
        // Destroying the fragment while editing would otherwise leave them disabled.
        this.mSplitViewController.enableNavigations();
    }
    /*******************
     * METHODS
     ******************/
    /*************
     * refreshView
     ************/
    public void refreshView() {
        (new IrTask()).execute();
    }

    /**********************
     * configureButtons
     ************************/
    private void configureButtons() {
        // Every listener below needs the inflated view, so this method must run after
        // onCreateView. onActivityCreated calls it once. The payable type and payment method rows
        // get their listeners in toEditMode instead.
        if (this.getView() == null) {
            return;
        }

        //-- budget
        View lBtnBudget = this.getView().findViewById(R.id.btn_ir_budget);
        // Optional header buttons are checked for null because the layout may not contain them.
        // The subview and field rows further down are used without such a check.
        if (lBtnBudget != null) {
            lBtnBudget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View iView) {
                    //-- hide keyboard
                    Common.hideSoftKeyboard(iView);

                    //-- proceed only if not in edit mode
                    if (mIsInEditMode) {
                        return;
                    }

                    //-- display budget fragment
                    mPopupController.showPopup();
                    // Every popup follows the same order: showPopup first, then the fragment
                    // replaces whatever is in popup_main_menu_root and is added to the back stack
                    // under its own tag, so that popping the back stack closes it.
                    BudgetFragment lBudgetFragment = new BudgetFragment();
                    lBudgetFragment.setObjectId(mIrId);
                    lBudgetFragment.setObjectType(Common.ObjectType.INVOICE_REGISTER);
                    lBudgetFragment.setPopupController(mPopupController);
                    FragmentTransaction lFragmentTransaction = getFragmentManager().beginTransaction();
                    lFragmentTransaction.replace(R.id.popup_main_menu_root, lBudgetFragment, "budget_fragment");
                    lFragmentTransaction.addToBackStack("budget_fragment");
                    lFragmentTransaction.commit();
                }
            });
        }

        //-- next step
        View lBtnNextStep = this.getView().findViewById(R.id.btn_ir_next_step);
        if (lBtnNextStep != null) {
            lBtnNextStep.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View iView) {
                    //-- hide keyboard
                    Common.hideSoftKeyboard(iView);

                    //-- proceed only if not in edit mode
                    if (mIsInEditMode) {
                        return;
                    }

                    //-- display workflow fragment
                    mPopupController.showPopup();
                    // The workflow popup receives this fragment as its caller, so choosing a step
                    // arrives at didSetNextWorkflowStep, which refreshes the list and clears the
                    // right pane.
                    WorkflowNextStepFragment lWorkflowFragment = new WorkflowNextStepFragment();
                    lWorkflowFragment.setObjectId(mIrId);
                    lWorkflowFragment.setObjectType(Common.ObjectType.INVOICE_REGISTER);
                    lWorkflowFragment.setCaller(IrFragmentTablet.this);
                    lWorkflowFragment.setPopupController(mPopupController);
                    FragmentTransaction lFragmentTransaction = getFragmentManager().beginTransaction();
                    lFragmentTransaction.replace(R.id.popup_main_menu_root, lWorkflowFragment, "next_step_fragment");
                    lFragmentTransaction.addToBackStack("next_step_fragment");
                    lFragmentTransaction.commit();
                }
            });
        }

        //-- validate
        View lBtnValidate = this.getView().findViewById(R.id.btn_ir_validate);
        // Validation needs supportVersion3. When that is missing, an information dialog shows the
        // server-version requirement string, formatted with the argument 12, instead of starting
        // ValidateIrTask.
        if (lBtnValidate != null) {
            lBtnValidate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View iView){
                    //-- hide keyboard
                    Common.hideSoftKeyboard(iView);

                    //-- proceed only if not in edit mode
                    if (mIsInEditMode) {
                        return;
                    }

                    //-- check version support
                    if (Common.supportVersion3(getActivity())) {
                        (new ValidateIrTask()).execute();
                    } else {
                        // The requirement text is built the same way for the edit and attachment
                        // buttons.
                        String lVersion = String.format(IrFragmentTablet.this.getString(R.string.server_version_requirement_704), 12);
                        SimpleDialog.createInformationDialog(IrFragmentTablet.this.getActivity(), "",  lVersion);
                    }
                }
            });
        }

        //-- edit information
        View lBtnEdit = this.getView().findViewById(R.id.btn_ir_edit);
        if (lBtnEdit != null) {
            // This handler does not test mIsInEditMode. toEditMode hides the edit button while
            // editing. The handler needs supportVersion5 and starts IrEditInfoTask, which enters
            // edit mode only after the rules load.
            lBtnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View iView) {
                    //-- hide keyboard
                    Common.hideSoftKeyboard(iView);

                    //-- check version support
                    if (Common.supportVersion5(getActivity())) {
                        (new IrEditInfoTask()).execute();
                    } else {
                        // The edit button checks supportVersion5, while validate and attachments
                        // check supportVersion3, yet all three show the same requirement message.
                        String lVersion = String.format(IrFragmentTablet.this.getString(R.string.server_version_requirement_704), 12);
                        SimpleDialog.createInformationDialog(IrFragmentTablet.this.getActivity(), "", lVersion);
                    }
                }
            });
        }

        //-- save information
        View lBtnSave = this.getView().findViewById(R.id.btn_ir_edit_save);
        if (lBtnSave != null) {
            // The save handler first copies the typed controls into mEditedIr, then checks the
            // required fields with enableSaveButton, and only then sends the record.
            lBtnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View iView) {
                    //-- hide keyboard
                    Common.hideSoftKeyboard(iView);

                    //-- proceed only if in edit mode
                    if (!mIsInEditMode) {
                        return;
                    }

                    //--- save workflow id
                    if (mWorkflowFragment != null) {
                        // Save runs only in edit mode. Workflow, notes, invoice number and amount
                        // live in their own controls, so they are copied into mEditedIr before the
                        // required fields are checked.
                        mEditedIr.setWorkflowId(mWorkflowFragment.getEditedWorkflowId());
                    }

                    //--- save notes
                    EditText lTxtNotes = (EditText) IrFragmentTablet.this.getView().findViewById(R.id.txt_ir_notes);
                    // The typed notes replace the record's notes every time save is pressed. In
                    // edit mode updateUi no longer writes into this field, so the text stays
                    // exactly as the user typed it.
                    if (lTxtNotes != null) {
                        mEditedIr.setIRNotes(lTxtNotes.getText().toString());
                    }

                    //--- save invoice number
                    EditText lTxtInvoiceNumber = (EditText) IrFragmentTablet.this.getView().findViewById(R.id.txt_ir_invoice_number);
                    if (lTxtInvoiceNumber != null) {
                        mEditedIr.setInvoiceNumber(lTxtInvoiceNumber.getText().toString());
                    }

                    //--- save total amount
                    EditText lTxtTotalAmount = (EditText) IrFragmentTablet.this.getView().findViewById(R.id.txt_ir_total_amount);
                    if ((lTxtTotalAmount != null)) {
                        try {
                            // Thousands separators are dropped, so "1,250.50" gives 1250.5.
                            // Amount text that Double.parseDouble still rejects, such as an empty
                            // field, is saved as 0.0, as on the phone.
                            mEditedIr.setTotalAmount(Double.parseDouble(lTxtTotalAmount.getText().toString().replace(",", "")));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            mEditedIr.setTotalAmount(0.0);
                        }
                    }

                    //-- proceed only if all required values are set
                    if (!enableSaveButton()) {
                        // enableSaveButton also sets the button alpha. A save refused here leaves
                        // the button dimmed at 0.5 and shows no message; the dimmed state is the
                        // only signal that fields are missing.
                        return;
                    }

                    //-- create task to save changes using web services
                    (new IrEditCreateTask()).execute();
                }
            });
        }

        //-- cancel editing
        View lBtnCancel = this.getView().findViewById(R.id.btn_ir_edit_cancel);
        if (lBtnCancel != null) {
            lBtnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View iView){
                    //-- hide keyboard
                    Common.hideSoftKeyboard(iView);

                    //-- show exit confirmation dialog
                    SimpleDialog.createWarningDialog(
                            getActivity(), "",
                            getString(R.string.dialog_discard_changes),
                            getString(R.string.ok),
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface iDialog, int iButton) {
                                    //-- new record? show dashboard; else, go to view mode
                                    if (mIrId == 0) {
                                        // For a record that was never saved, the drawer and left
                                        // pane are closed and the whole back stack is popped
                                        // inclusively. The dashboard then goes to the right pane
                                        // on extra-large screens, or to the left pane otherwise.
                                        mDrawerController.hideDrawer();
                                        mSplitViewController.hideLeftPane();
                                        // A null name with POP_BACK_STACK_INCLUSIVE pops every
                                        // entry on the stack. Only on extra-large screens is a
                                        // fragment left in the left pane removed afterwards.
                                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                        //-- create dashboard fragment
                                        DashboardFragment lDashboardFragment = new DashboardFragment();
                                        lDashboardFragment.setPopupController(mPopupController);
                                        lDashboardFragment.setDrawerController(mDrawerController);
                                        lDashboardFragment.setSplitViewController(mSplitViewController);
                                        FragmentTransaction lFragmentTransaction = getFragmentManager().beginTransaction();
                                        lFragmentTransaction.replace(Common.isXLargeScreen(getActivity()) ? R.id.right_pane : R.id.left_pane, lDashboardFragment, "dashboard_fragment");
                                        lFragmentTransaction.commit();

                                        //-- remove fragment from left pane of split view
                                        if (Common.isXLargeScreen(getActivity())) {
                                            Fragment lFragment = getFragmentManager().findFragmentById(R.id.left_pane);
                                            if(lFragment != null) {
                                                lFragmentTransaction = getFragmentManager().beginTransaction();
                                                lFragmentTransaction.remove(lFragment);
                                                lFragmentTransaction.commit();
                                            }
                                        }
                                    } else {
                                        //-- go to view mode
                                        toViewMode();
                                    }
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface iDialog, int iButton) {
                                    iDialog.dismiss();
                                }
                            }
                    );
                }
            });
        }

        //-- details subview
        this.getView().findViewById(R.id.btn_ir_subview_details).setOnClickListener(new View.OnClickListener() {
            // The details and workflow tabs can be chosen in edit mode. The images and attachments
            // tabs refuse while editing.
            @Override
            public void onClick(View iView) {
                //-- hide keyboard
                Common.hideSoftKeyboard(iView);

                //-- set subview
                setCurrentSubview(0);
            }
        });

        //-- images subview
        this.getView().findViewById(R.id.btn_ir_subview_images).setOnClickListener(new View.OnClickListener() {
            // Images are tied to the stored record, so this tab is blocked until the edit is saved
            // or cancelled. setCurrentSubview ignores a tap on the tab that is already selected.
            @Override
            public void onClick(View iView) {
                //-- hide keyboard
                Common.hideSoftKeyboard(iView);

                //-- proceed only if not in edit mode
                if (mIsInEditMode) {
                    return;
                }

                //-- set subview
                setCurrentSubview(1);
            }
        });

        //-- workflow subview
        this.getView().findViewById(R.id.btn_ir_subview_workflow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View iView) {
                //-- hide keyboard
                Common.hideSoftKeyboard(iView);
                // In edit mode the workflow tab shows the subview that toEditMode made editable
                // according to isWorkflowEditable. Save reads getEditedWorkflowId back from that
                // subview.
                setCurrentSubview(2);
            }
        });

        //-- attachment subview
        this.getView().findViewById(R.id.btn_ir_subview_attachment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View iView) {
                //-- hide keyboard
                Common.hideSoftKeyboard(iView);

                //-- proceed only if not in edit mode
                if (mIsInEditMode) {
                    return;
                }

                //-- check version support
                if (Common.supportVersion3(getActivity())) {
                    // The attachments tab is index 3 in setCurrentSubview and needs
                    // supportVersion3, like validation.
                    setCurrentSubview(3);
                } else {
                    String lVersion = String.format(IrFragmentTablet.this.getString(R.string.server_version_requirement_704), 12);
                    SimpleDialog.createInformationDialog(IrFragmentTablet.this.getActivity(), "",  lVersion);
                }
            }
        });

        //-- funding entity
        this.getView().findViewById(R.id.btn_ir_funding_entity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View iView) {
                //-- hide keyboard
                Common.hideSoftKeyboard(iView);

                //-- proceed only if in edit mode
                if (mIsInEditMode) {
                    //-- check support
                    IrDisplayType lDisplayType = null;
                    // The edit record's display type id is matched against the list in
                    // mIrEditInfo. With no match, or with a type that hides the field, the tap
                    // does nothing. The company row and both date rows repeat this same search.
                    for (int i = 0; i < mIrEditInfo.getDisplayTypes().size(); i++) {
                        if (mIrEditInfo.getDisplayTypes().get(i).getId() == mEditedIr.getDisplayTypeId()) {
                            lDisplayType = mIrEditInfo.getDisplayTypes().get(i);
                            break;
                        }
                    }
                    // The funding entity lookup opens only when the display type shows that field,
                    // the same rule that toEditMode used to enable the row and colour its title
                    // red.
                    if ((lDisplayType != null) && lDisplayType.showFundingEntity()) {
                        showLookUp(Common.LookUpType.FUNDING_ENTITY);
                    }
                }
            }
        });

        //-- company
        this.getView().findViewById(R.id.btn_ir_company).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View iView) {
                //-- hide keyboard
                Common.hideSoftKeyboard(iView);

                //-- proceed only if in edit mode
                if (mIsInEditMode) {
                    //-- check support
                    IrDisplayType lDisplayType = null;
                    for (int i = 0; i < mIrEditInfo.getDisplayTypes().size(); i++) {
                        if (mIrEditInfo.getDisplayTypes().get(i).getId() == mEditedIr.getDisplayTypeId()) {
                            lDisplayType = mIrEditInfo.getDisplayTypes().get(i);
                            break;
                        }
                    }
                    // The company lookup follows the same rule with showCompany. enableSaveButton
                    // then requires a positive company id for such a display type.
                    if ((lDisplayType != null) && lDisplayType.showCompany()) {
                        showLookUp(Common.LookUpType.COMPANY);
                    }
                }
            }
        });

        //-- from date
        this.getView().findViewById(R.id.btn_ir_from_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View iView) {
                //-- hide keyboard
                Common.hideSoftKeyboard(iView);

                //-- proceed only if in edit mode
                if (mIsInEditMode) {
                    //-- check support
                    IrDisplayType lDisplayType = null;
                    for (int i = 0; i < mIrEditInfo.getDisplayTypes().size(); i++) {
                        if (mIrEditInfo.getDisplayTypes().get(i).getId() == mEditedIr.getDisplayTypeId()) {
                            lDisplayType = mIrEditInfo.getDisplayTypes().get(i);
                            break;
                        }
                    }
                    // Both the from and to rows depend on showFromTo. Whether the dates are also
                    // required comes from isFromToRequired, which only enableSaveButton and the
                    // title colours read.
                    if ((lDisplayType != null) && lDisplayType.showFromTo()) {
                        showDatePicker(Common.DateDialogContext.IR_EDIT_FROM_DATE);
                    }
                }
            }
        });

        //-- to date
        this.getView().findViewById(R.id.btn_ir_to_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View iView) {
                //-- hide keyboard
                Common.hideSoftKeyboard(iView);

                //-- proceed only if in edit mode
                if (mIsInEditMode) {
                    //-- check support
                    IrDisplayType lDisplayType = null;
                    for (int i = 0; i < mIrEditInfo.getDisplayTypes().size(); i++) {
                        if (mIrEditInfo.getDisplayTypes().get(i).getId() == mEditedIr.getDisplayTypeId()) {
                            lDisplayType = mIrEditInfo.getDisplayTypes().get(i);
                            break;
                        }
                    }
                    if ((lDisplayType != null) && lDisplayType.showFromTo()) {
                        showDatePicker(Common.DateDialogContext.IR_EDIT_TO_DATE);
                    }
                }
            }
        });

        //-- expense type
        this.getView().findViewById(R.id.btn_ir_expense_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View iView) {
                //-- hide keyboard
                Common.hideSoftKeyboard(iView);

                //-- in edit mode?
                if ((mIsInEditMode) && (mIrEditInfo != null) && mIrEditInfo.isExpenseTypeEditable()) {
                    // Rows such as this one are gated by edit mode, a non-null mIrEditInfo and the
                    // matching editable flag. The same three checks appear for each row that
                    // follows.
                    showLookUp(Common.LookUpType.EXPENSE_TYPE);
                }
            }
        });

        //-- invoice date
        this.getView().findViewById(R.id.btn_ir_invoice_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View iView) {
                //-- hide keyboard
                Common.hideSoftKeyboard(iView);

                //-- in edit mode?
                if ((mIsInEditMode) && (mIrEditInfo != null) && mIrEditInfo.isInvoiceDateEditable()) {
                    // The invoice date picker reports back through updateDate or clearDate.
                    // enableSaveButton treats a null invoice date as missing.
                    showDatePicker(Common.DateDialogContext.IR_EDIT_INVOICE_DATE);
                }
            }
        });

        //-- due date
        this.getView().findViewById(R.id.btn_ir_due_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View iView) {
                //-- hide keyboard
                Common.hideSoftKeyboard(iView);

                //-- in edit mode?
                if ((mIsInEditMode) && (mIrEditInfo != null) && mIrEditInfo.isDueDateEditable()) {
                    showDatePicker(Common.DateDialogContext.IR_EDIT_DUE_DATE);
                }
            }
        });

        //-- post month
        this.getView().findViewById(R.id.btn_ir_post_month).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View iView) {
                //-- hide keyboard
                Common.hideSoftKeyboard(iView);

                //-- in edit mode?
                if ((mIsInEditMode) && (mIrEditInfo != null) && mIrEditInfo.isPostMonthEditable()) {
                    // Post month opens a month picker rather than a day picker. The month picker
                    // is the one dialog here that cannot be cancelled.
                    showDatePicker(Common.DateDialogContext.IR_EDIT_POST_MONTH);
                }
            }
        });

        //-- display type
        this.getView().findViewById(R.id.btn_ir_display_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View iView) {
                //-- hide keyboard
                Common.hideSoftKeyboard(iView);

                //-- in edit mode?
                if ((mIsInEditMode) && (mIrEditInfo != null) && mIrEditInfo.isDisplayTypeEditable()) {
                    // A new display type chosen here goes through didSelectLookupValue, which also
                    // rebuilds the payable type spinner because the prepaid option depends on the
                    // display type.
                    showLookUp(Common.LookUpType.DISPLAY_TYPE);
                }
            }
        });

        //-- cash account
        this.getView().findViewById(R.id.btn_ir_cash_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View iView) {
                //-- hide keyboard
                Common.hideSoftKeyboard(iView);

                //-- in edit mode?
                if ((mIsInEditMode) && (mIrEditInfo != null) && mIrEditInfo.isCashAccountEditable()) {
                    showLookUp(Common.LookUpType.IR_CASH_ACCOUNT);
                }
            }
        });

        //-- account payable account
        this.getView().findViewById(R.id.btn_ir_ap_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View iView) {
                //-- hide keyboard
                Common.hideSoftKeyboard(iView);

                //-- in edit mode?
                if ((mIsInEditMode) && (mIrEditInfo != null) && mIrEditInfo.isApAccountEditable()) {
                    showLookUp(Common.LookUpType.IR_AP_ACCOUNT);
                }
            }
        });

        //-- notes
        this.getView().findViewById(R.id.btn_ir_notes).setOnClickListener(new View.OnClickListener() {
            // In view mode a tap shows the full notes of mIr in a dialog when they are not empty.
            // In edit mode the notes are typed straight into txt_ir_notes, so the tap does
            // nothing.
            @Override
            public void onClick (View iView){
                //-- proceed only if not in edit mode
                if (!mIsInEditMode && (mIr != null) && mIr.getNotes().length() > 0) {
                    //-- display message
                    SimpleDialog.createInformationDialog(getActivity(), "", mIr.getNotes());
                }
            }
        });
    }

    /**
     * Checks whether mEditedIr holds every required value and shows the answer on the save button:
     * full opacity when complete, half when not. The same boolean is returned, and the save
     * handler refuses to send when it is false.
     */
    private boolean enableSaveButton() {
        // Outside edit mode mEditedIr is null, so this returns false without touching the button.
        // updateUi can therefore call it in both modes.
        if ((this.mEditedIr == null) || (this.getView() == null)) {
            return false;
        }

        View lBtnSave = this.getView().findViewById(R.id.btn_ir_edit_save);
        IrDisplayType lDisplayType = null;

        //--check display type
        if (this.mEditedIr.getDisplayTypeId() > 0) {
            // Only a positive display type id is searched for. Otherwise lDisplayType stays null,
            // and the first condition below rejects the record.
            for (int i = 0; i < this.mIrEditInfo.getDisplayTypes().size(); i++) {
                IrDisplayType lIrDisplayType = this.mIrEditInfo.getDisplayTypes().get(i);
                if (lIrDisplayType.getId() == this.mEditedIr.getDisplayTypeId()) {
                    lDisplayType = lIrDisplayType;
                    break;
                }
            }
        }
        //-- validate non-nullable values
        if ((lDisplayType == null) ||
                (this.mEditedIr.getPayeeId() <= 0) ||
                (this.mEditedIr.getExpenseType().length() <= 0) ||
                (this.mEditedIr.getDisplayTypeId() <= 0) ||
                (this.mEditedIr.getInvoiceNumber().length() <= 0) ||
                (this.mEditedIr.getInvoiceDate() == null) ||
                (this.mEditedIr.getType().length() <= 0) ||
                (this.mEditedIr.getPaymentMethod().length() <= 0) ||
                ((this.mIrEditInfo != null) && this.mIrEditInfo.isNotesRequired() && (this.mEditedIr.getNotes().length() <= 0)) ||
                (lDisplayType.showCompany() && (this.mEditedIr.getCompanyId() <= 0)) ||
                (lDisplayType.showFundingEntity() && (this.mEditedIr.getFundingEntityId() <= 0)) ||
                (lDisplayType.isFromToRequired() && ((this.mEditedIr.getFromDate() == null) || (this.mEditedIr.getToDate() == null)))) {

            // Example: payee, expense type, invoice number and date, type and payment method are
            // all set, but the display type shows company and the company id is 0. The company
            // condition fails, the button dims and false is returned. Notes count only when the
            // edit info marks them required.
            lBtnSave.setAlpha(0.5f);
            return false;
        }

        // Reached only when every condition above passed. From and to dates are checked only when
        // isFromToRequired is true, even if the display type shows them.
        lBtnSave.setAlpha(1f);
        return true;
    }

    /*****************
     * toEditMode
     ****************/
    private void toEditMode() {
        // Without a view nothing changes, including mIsInEditMode. A failed attempt leaves the
        // fragment in view mode.
        if (this.getView() == null) {
            return;
        }

        //-- duplicate Ir
        try {
            // Writing mIr out through Java serialization and reading it back produces mEditedIr.
            // Edits therefore never show up in mIr until a save followed by a reload. Ir and every
            // object it holds must be Serializable; otherwise an exception is printed and no copy
            // is made.
            ByteArrayOutputStream lBos = new ByteArrayOutputStream();
            ObjectOutputStream lOos = new ObjectOutputStream(lBos);
            lOos.writeObject(this.mIr);
            lOos.flush();
            lOos.close();
            // The object read back shares no objects with mIr, so changing a date or a detail of
            // mEditedIr leaves the record drawn in view mode untouched.
            ObjectInputStream lOis = new ObjectInputStream(new ByteArrayInputStream(lBos.toByteArray()));
            this.mEditedIr = (Ir)lOis.readObject();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // If no copy was produced, for example because the copy failed or mIr was null, the user
        // edits a blank record bound to mBatchId instead.
        if (this.mEditedIr == null) {
            this.mEditedIr = new Ir();
            this.mEditedIr.setBatchId(this.mBatchId);
        }
        //-- select default display type if one wasn't already picked
        if (this.mEditedIr.getDisplayTypeId() <= 0) {
            // With no display type chosen yet, the entry marked as default is taken. The loop does
            // not break, so when several entries are marked default, the last one wins.
            for (int i = 0; i < this.mIrEditInfo.getDisplayTypes().size(); i++) {
                if (this.mIrEditInfo.getDisplayTypes().get(i).isDefault()) {
                    this.mEditedIr.setDisplayTypeId(this.mIrEditInfo.getDisplayTypes().get(i).getId());
                    this.mEditedIr.setDisplayTypeDescription(this.mIrEditInfo.getDisplayTypes().get(i).getDescription());
                }
            }
        }

        //-- get selected display type
        IrDisplayType lDisplayType = null;
        // The chosen display type is looked up once here and then drives the detail list, the
        // title colours, the enabled rows and the payable type list below. It may stay null.
        for (int i = 0; i < this.mIrEditInfo.getDisplayTypes().size(); i++) {
            IrDisplayType lIrDisplayType = this.mIrEditInfo.getDisplayTypes().get(i);
            if (lIrDisplayType.getId() == this.mEditedIr.getDisplayTypeId()) {
                lDisplayType = lIrDisplayType;
                break;
            }
        }

        //-- set edit mode
        this.mIsInEditMode = true;

        //-- disable split view navigations
        this.mSplitViewController.disableNavigations();

        //-- put subviews in edit mode
        this.mDetailListFragment.toEditMode(true);
        // The detail list is switched to edit mode and given the display type, which may be null.
        // The workflow subview becomes editable only when the edit info allows workflow changes.
        this.mDetailListFragment.setDisplayType(lDisplayType);
        // mIrEditInfo is read here without a null check. IrEditInfoTask calls this method right
        // after storing a successful result.
        this.mWorkflowFragment.toEditMode(this.mIrEditInfo.isWorkflowEditable());

        //-- disable pull to refresh
        this.mRefreshView.setEnabled(false);

        //-- set text color according to editable
        ((TextView)this.getView().findViewById(R.id.title_ir_vendor)).setTextColor((this.mIrEditInfo != null) && this.mIrEditInfo.isPayeeRequired() ? Color.RED : this.getResources().getColor(R.color.blue));
        ((TextView)this.getView().findViewById(R.id.title_ir_budget)).setTextColor(this.getResources().getColor(R.color.gray));
        ((TextView)this.getView().findViewById(R.id.title_ir_created_by)).setTextColor(this.getResources().getColor(R.color.gray));
        ((TextView)this.getView().findViewById(R.id.title_ir_funding_entity)).setTextColor(this.getResources().getColor(((lDisplayType != null) && lDisplayType.showFundingEntity()) ? R.color.red : R.color.gray));
        ((TextView)this.getView().findViewById(R.id.title_ir_company)).setTextColor(this.getResources().getColor(((lDisplayType != null) && lDisplayType.showCompany()) ? R.color.red: R.color.gray));
        ((TextView)this.getView().findViewById(R.id.title_ir_from_date)).setTextColor(this.getResources().getColor((lDisplayType != null) && lDisplayType.showFromTo() && lDisplayType.isFromToRequired() ? R.color.red: R.color.blue));
        ((TextView)this.getView().findViewById(R.id.title_ir_to_date)).setTextColor(this.getResources().getColor((lDisplayType != null) && lDisplayType.showFromTo() && lDisplayType.isFromToRequired() ? R.color.red: R.color.blue));
        ((TextView)this.getView().findViewById(R.id.title_ir_expense_type)).setTextColor(this.getResources().getColor(((this.mIrEditInfo != null) && this.mIrEditInfo.isExpenseTypeEditable()) ? R.color.red : R.color.gray));
        ((TextView)this.getView().findViewById(R.id.title_ir_type)).setTextColor(this.getResources().getColor(((this.mIrEditInfo != null) && this.mIrEditInfo.isPayableTypeEditable()) ? R.color.red : R.color.gray));
        ((TextView)this.getView().findViewById(R.id.title_ir_payment_method)).setTextColor(this.getResources().getColor(((this.mIrEditInfo != null) && this.mIrEditInfo.isPaymentMethodEditable()) ? R.color.red : R.color.gray));
        ((TextView)this.getView().findViewById(R.id.title_ir_invoice_number)).setTextColor(this.getResources().getColor(((this.mIrEditInfo != null) && this.mIrEditInfo.isInvoiceNumberEditable()) ? R.color.red : R.color.gray));
        ((TextView)this.getView().findViewById(R.id.title_ir_invoice_date)).setTextColor(this.getResources().getColor(((this.mIrEditInfo != null) && this.mIrEditInfo.isInvoiceDateEditable()) ? R.color.red : R.color.gray));
        ((TextView)this.getView().findViewById(R.id.title_ir_due_date)).setTextColor(this.getResources().getColor(((this.mIrEditInfo != null) && this.mIrEditInfo.isDueDateEditable()) ? R.color.blue : R.color.gray));
        ((TextView)this.getView().findViewById(R.id.title_ir_post_month)).setTextColor(this.getResources().getColor(((this.mIrEditInfo != null) && this.mIrEditInfo.isPostMonthEditable()) ? R.color.blue : R.color.gray));
        ((TextView)this.getView().findViewById(R.id.title_ir_total_amount)).setTextColor(this.getResources().getColor(((this.mIrEditInfo != null) && this.mIrEditInfo.isTotalAmountEditable()) ? R.color.blue : R.color.gray));
        ((TextView)this.getView().findViewById(R.id.title_ir_display_type)).setTextColor(this.getResources().getColor(((this.mIrEditInfo != null) && this.mIrEditInfo.isDisplayTypeEditable()) ? R.color.red : R.color.blue));
        ((TextView)this.getView().findViewById(R.id.title_ir_owner)).setTextColor(this.getResources().getColor(R.color.gray));
        ((TextView)this.getView().findViewById(R.id.title_ir_cash_account)).setTextColor(this.getResources().getColor(((this.mIrEditInfo != null) && this.mIrEditInfo.isCashAccountEditable()) ? R.color.blue : R.color.gray));
        ((TextView)this.getView().findViewById(R.id.title_ir_ap_account)).setTextColor(this.getResources().getColor(((this.mIrEditInfo != null) && this.mIrEditInfo.isApAccountEditable()) ? R.color.blue : R.color.gray));
        ((TextView)this.getView().findViewById(R.id.title_ir_batch)).setTextColor(this.getResources().getColor(R.color.gray));
        ((TextView)this.getView().findViewById(R.id.title_ir_invoice_status)).setTextColor(this.getResources().getColor(R.color.gray));
        ((TextView)this.getView().findViewById(R.id.title_ir_notes)).setTextColor(this.getResources().getColor(R.color.blue));

        //-- set mode for header action buttons
        this.getView().findViewById(R.id.btn_ir_validate).setVisibility(View.GONE);
        // Validate, edit and next step are hidden, and save and cancel are shown. toViewMode
        // reverses every one of these five changes.
        this.getView().findViewById(R.id.btn_ir_edit).setVisibility(View.GONE);
        this.getView().findViewById(R.id.btn_ir_next_step).setVisibility(View.GONE);
        this.getView().findViewById(R.id.btn_ir_edit_save).setVisibility(View.VISIBLE);
        this.getView().findViewById(R.id.btn_ir_edit_cancel).setVisibility(View.VISIBLE);

        //-- set edit mode for controls
        this.getView().findViewById(R.id.lbl_ir_type).setVisibility(((this.mIrEditInfo != null) && this.mIrEditInfo.isPayableTypeEditable()) ? View.GONE : View.VISIBLE);
        // Each editable field swaps its read-only label for an input control. A field the edit
        // info does not allow keeps its label, and its control stays hidden.
        this.getView().findViewById(R.id.spinner_ir_payable_type).setVisibility(((this.mIrEditInfo != null) && this.mIrEditInfo.isPayableTypeEditable()) ? View.VISIBLE : View.GONE);
        this.getView().findViewById(R.id.lbl_ir_payment_method).setVisibility(((this.mIrEditInfo != null) && this.mIrEditInfo.isPaymentMethodEditable()) ? View.GONE : View.VISIBLE);
        this.getView().findViewById(R.id.spinner_ir_payment_method).setVisibility(((this.mIrEditInfo != null) && this.mIrEditInfo.isPaymentMethodEditable()) ? View.VISIBLE : View.GONE);
        this.getView().findViewById(R.id.lbl_ir_invoice_number).setVisibility(((this.mIrEditInfo != null) && this.mIrEditInfo.isInvoiceNumberEditable()) ? View.GONE : View.VISIBLE);
        this.getView().findViewById(R.id.txt_ir_invoice_number).setVisibility(((this.mIrEditInfo != null) && this.mIrEditInfo.isInvoiceNumberEditable()) ? View.VISIBLE : View.GONE);
        this.getView().findViewById(R.id.lbl_ir_total_amount).setVisibility(((this.mIrEditInfo != null) && this.mIrEditInfo.isTotalAmountEditable()) ? View.GONE : View.VISIBLE);
        this.getView().findViewById(R.id.txt_ir_total_amount).setVisibility(((this.mIrEditInfo != null) && this.mIrEditInfo.isTotalAmountEditable()) ? View.VISIBLE : View.GONE);
        // Notes are always typed in edit mode, whatever the edit info says. Whether they are
        // required only affects the title colour and enableSaveButton.
        this.getView().findViewById(R.id.lbl_ir_notes).setVisibility(View.GONE);
        this.getView().findViewById(R.id.txt_ir_notes).setVisibility(View.VISIBLE);

        //-- set mode according to action, selectable, or non selectable
        this.getView().findViewById(R.id.btn_ir_payee).setEnabled(true);
        // Budget, created by, owner, batch and status are never enabled while editing. The payee
        // and notes rows are always enabled.
        this.getView().findViewById(R.id.btn_ir_budget).setEnabled(false);
        this.getView().findViewById(R.id.btn_ir_created_by).setEnabled(false);
        this.getView().findViewById(R.id.btn_ir_funding_entity).setEnabled((lDisplayType != null) && lDisplayType.showFundingEntity());
        this.getView().findViewById(R.id.btn_ir_company).setEnabled((lDisplayType != null) && lDisplayType.showCompany());
        this.getView().findViewById(R.id.btn_ir_from_date).setEnabled((lDisplayType != null) && lDisplayType.showFromTo());
        this.getView().findViewById(R.id.btn_ir_to_date).setEnabled((lDisplayType != null) && lDisplayType.showFromTo());
        this.getView().findViewById(R.id.btn_ir_expense_type).setEnabled((this.mIrEditInfo != null) && this.mIrEditInfo.isExpenseTypeEditable());
        this.getView().findViewById(R.id.btn_ir_type).setEnabled((this.mIrEditInfo != null) && this.mIrEditInfo.isPayableTypeEditable());
        this.getView().findViewById(R.id.btn_ir_payment_method).setEnabled((this.mIrEditInfo != null) && this.mIrEditInfo.isPaymentMethodEditable());
        this.getView().findViewById(R.id.btn_ir_invoice_number).setEnabled((this.mIrEditInfo != null) && this.mIrEditInfo.isInvoiceNumberEditable());
        this.getView().findViewById(R.id.btn_ir_invoice_date).setEnabled((this.mIrEditInfo != null) && this.mIrEditInfo.isInvoiceDateEditable());
        this.getView().findViewById(R.id.btn_ir_due_date).setEnabled((this.mIrEditInfo != null) && this.mIrEditInfo.isDueDateEditable());
        this.getView().findViewById(R.id.btn_ir_post_month).setEnabled((this.mIrEditInfo != null) && this.mIrEditInfo.isPostMonthEditable());
        this.getView().findViewById(R.id.btn_ir_total_amount).setEnabled((this.mIrEditInfo != null) && this.mIrEditInfo.isTotalAmountEditable());
        this.getView().findViewById(R.id.btn_ir_display_type).setEnabled((this.mIrEditInfo != null) && this.mIrEditInfo.isDisplayTypeEditable());
        this.getView().findViewById(R.id.btn_ir_owner).setEnabled(false);
        this.getView().findViewById(R.id.btn_ir_cash_account).setEnabled((this.mIrEditInfo != null) && this.mIrEditInfo.isCashAccountEditable());
        this.getView().findViewById(R.id.btn_ir_ap_account).setEnabled((this.mIrEditInfo != null) && this.mIrEditInfo.isApAccountEditable());
        this.getView().findViewById(R.id.btn_ir_batch).setEnabled(false);
        this.getView().findViewById(R.id.btn_ir_invoice_status).setEnabled(false);
        // Notes stay enabled in both modes: here the row holds the text field, and in view mode it
        // opens the notes dialog.
        this.getView().findViewById(R.id.btn_ir_notes).setEnabled(true);

        //-- set background
        this.getView().findViewById(R.id.btn_ir_payee).setBackgroundDrawable(((this.mIrEditInfo != null) && this.mIrEditInfo.isPayeeEditable()) ? this.getResources().getDrawable(R.drawable.cell_clickable) : null);
        this.getView().findViewById(R.id.btn_ir_budget).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_created_by).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_funding_entity).setBackgroundDrawable(((lDisplayType != null) && lDisplayType.showFundingEntity()) ? this.getResources().getDrawable(R.drawable.cell_clickable) : null);
        this.getView().findViewById(R.id.btn_ir_company).setBackgroundDrawable(((lDisplayType != null) && lDisplayType.showCompany()) ? this.getResources().getDrawable(R.drawable.cell_clickable) : null);
        this.getView().findViewById(R.id.btn_ir_from_date).setBackgroundDrawable(((lDisplayType != null) && lDisplayType.showFromTo()) ? this.getResources().getDrawable(R.drawable.cell_clickable) : null);
        this.getView().findViewById(R.id.btn_ir_to_date).setBackgroundDrawable(((lDisplayType != null) && lDisplayType.showFromTo()) ? this.getResources().getDrawable(R.drawable.cell_clickable) : null);
        this.getView().findViewById(R.id.btn_ir_expense_type).setBackgroundDrawable(((this.mIrEditInfo != null) && this.mIrEditInfo.isExpenseTypeEditable()) ? this.getResources().getDrawable(R.drawable.cell_clickable) : null);
        this.getView().findViewById(R.id.btn_ir_type).setBackgroundDrawable(((this.mIrEditInfo != null) && this.mIrEditInfo.isPayableTypeEditable()) ? this.getResources().getDrawable(R.drawable.cell_clickable) : null);
        this.getView().findViewById(R.id.btn_ir_payment_method).setBackgroundDrawable(((this.mIrEditInfo != null) && this.mIrEditInfo.isPaymentMethodEditable()) ? this.getResources().getDrawable(R.drawable.cell_clickable) : null);
        this.getView().findViewById(R.id.btn_ir_invoice_number).setBackgroundDrawable(null);
        // Invoice number and total amount hold text inputs in edit mode, so they get a plain white
        // fill instead of the clickable cell drawable, and a transparent fill when not editable.
        this.getView().findViewById(R.id.btn_ir_invoice_number).setBackgroundColor(((this.mIrEditInfo != null) && this.mIrEditInfo.isInvoiceNumberEditable()) ? Color.WHITE : Color.TRANSPARENT);
        this.getView().findViewById(R.id.btn_ir_invoice_date).setBackgroundDrawable(((this.mIrEditInfo != null) && this.mIrEditInfo.isInvoiceDateEditable()) ? this.getResources().getDrawable(R.drawable.cell_clickable) : null);
        this.getView().findViewById(R.id.btn_ir_due_date).setBackgroundDrawable(((this.mIrEditInfo != null) && this.mIrEditInfo.isDueDateEditable()) ? this.getResources().getDrawable(R.drawable.cell_clickable) : null);
        this.getView().findViewById(R.id.btn_ir_post_month).setBackgroundDrawable(((this.mIrEditInfo != null) && this.mIrEditInfo.isPostMonthEditable()) ? this.getResources().getDrawable(R.drawable.cell_clickable) : null);
        this.getView().findViewById(R.id.btn_ir_total_amount).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_total_amount).setBackgroundColor(((this.mIrEditInfo != null) && this.mIrEditInfo.isTotalAmountEditable()) ? Color.WHITE : Color.TRANSPARENT);
        this.getView().findViewById(R.id.btn_ir_display_type).setBackgroundDrawable(((this.mIrEditInfo != null) && this.mIrEditInfo.isDisplayTypeEditable()) ? this.getResources().getDrawable(R.drawable.cell_clickable) : null);
        this.getView().findViewById(R.id.btn_ir_owner).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_cash_account).setBackgroundDrawable(((this.mIrEditInfo != null) && this.mIrEditInfo.isCashAccountEditable()) ? this.getResources().getDrawable(R.drawable.cell_clickable) : null);
        this.getView().findViewById(R.id.btn_ir_ap_account).setBackgroundDrawable(((this.mIrEditInfo != null) && this.mIrEditInfo.isApAccountEditable()) ? this.getResources().getDrawable(R.drawable.cell_clickable) : null);
        this.getView().findViewById(R.id.btn_ir_batch).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_invoice_status).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_notes).setBackgroundDrawable(null);
        // The notes row gets a white fill to match the text field that toEditMode always shows.
        this.getView().findViewById(R.id.btn_ir_notes).setBackgroundColor(Color.WHITE);

        //-- create spinner adapters for payment method
        String[] lPaymentMethodsList = this.mIrEditInfo.getPaymentMethods().keySet().toArray(new String[this.mIrEditInfo.getPaymentMethods().size()]);
        // The spinner lists the keys of the payment method map in the map's own iteration order.
        // The chosen name is turned back into its id through the same map.
        if (lPaymentMethodsList.length >= 0) {
            //--creating ArrayAdapter using the string array and a spinner default layout
            ArrayAdapter<String> lArrayAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, lPaymentMethodsList);
            // Both spinners use the platform's simple spinner layouts for the closed item and the
            // dropdown rows.
            lArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            //--finding the spinner in the view and assigning the list adapter to it
            final Spinner lSpinnerPaymentMethod = (Spinner) this.getView().findViewById(R.id.spinner_ir_payment_method);
            lSpinnerPaymentMethod.setAdapter(lArrayAdapter);
            // Touching either spinner closes the soft keyboard. Returning false lets the spinner
            // still handle the touch and open its dropdown.
            lSpinnerPaymentMethod.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View iView, MotionEvent iMotionEvent) {
                    Common.hideSoftKeyboard(iView);
                    return false;
                }
            });
            // The listener writes only while mIsInEditMode is true. In view mode the spinner is
            // hidden and any selection events it fires are ignored.
            lSpinnerPaymentMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> iAdapterView, View iView, int iPosition, long iId) {
                    //-- only proceed if in edit mode
                    if (!mIsInEditMode) {
                        return;
                    }
                    String lSelectedPaymentMethod = "";
                    int    lSelectedPaymentMethodId = 0;

                    // A position outside the map's size leaves the name empty and the id 0. The
                    // keys array was taken from that same map, so the two sizes match.
                    if ((iPosition >= 0) && (iPosition < IrFragmentTablet.this.mIrEditInfo.getPaymentMethods().size())) {
                        lSelectedPaymentMethod = lPaymentMethodsList[iPosition];
                    }
                    try {
                        if (lSelectedPaymentMethod.length() > 0) {
                            // get returns a boxed id for the chosen name. If the lookup throws,
                            // the catch leaves both the name and the id of mEditedIr unchanged.
                            lSelectedPaymentMethodId = IrFragmentTablet.this.mIrEditInfo.getPaymentMethods().get(lSelectedPaymentMethod);
                        }
                        mEditedIr.setPaymentMethod(lSelectedPaymentMethod);
                        mEditedIr.setPaymentMethodId(lSelectedPaymentMethodId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Only the name is cleared here. The id from the last selection remains in
                // mEditedIr.
                @Override
                public void onNothingSelected(AdapterView<?> iAdapterView) {
                    //-- only proceed if in edit mode
                    if (!mIsInEditMode) {
                        return;
                    }
                    //-- set default empty value
                    mEditedIr.setPaymentMethod("");
                }
            });

            //--set on click listener to payment method
            this.getView().findViewById(R.id.btn_ir_payment_method).setOnClickListener(new View.OnClickListener() {
                // The row listeners for payment method and payable type are set here rather than
                // in configureButtons, because they need the spinners built above. Each call to
                // toEditMode replaces them.
                @Override
                public void onClick(View iView) {
                    //-- hide keyboard
                    Common.hideSoftKeyboard(iView);

                    //-- in edit mode?
                    if ((mIsInEditMode) && (IrFragmentTablet.this.mIrEditInfo != null) && IrFragmentTablet.this.mIrEditInfo.isPaymentMethodEditable()) {
                        //--perform click on the Spinner
                        lSpinnerPaymentMethod.performClick();
                    }
                }
            });

            //--set selected payment method
            int lSelectedPaymentMethodIndex = -1;
            // The stored name is matched exactly with compareTo. Example: keys [A, B] and a stored
            // name B select index 1, while an empty name on a new record matches nothing and falls
            // back to index 0.
            for (int i = 0; i < lPaymentMethodsList.length; i++) {
                if (lPaymentMethodsList[i].compareTo(this.mEditedIr.getPaymentMethod()) == 0) {
                    lSelectedPaymentMethodIndex = i;
                    break;
                }
            }

            //-- select first item by default
            if ((lSelectedPaymentMethodIndex < 0) && (lPaymentMethodsList.length > 0)) {
                // An empty map leaves the index at -1, and the else branch below stores an empty
                // name, which enableSaveButton treats as missing.
                lSelectedPaymentMethodIndex = 0;
            }

            //-- check if payment methods were being retrieved successfully
            if ((lSelectedPaymentMethodIndex >= 0) && (lSelectedPaymentMethodIndex < lPaymentMethodsList.length)) {
                // Only the name is stored here. The payment method id is written by the
                // item-selected listener when the spinner reports this position.
                this.mEditedIr.setPaymentMethod(lPaymentMethodsList[lSelectedPaymentMethodIndex]);
                lSpinnerPaymentMethod.setSelection(lSelectedPaymentMethodIndex);
            } else {
                // Reached only when the map is empty. The save button then stays dimmed until a
                // payment method exists.
                this.mEditedIr.setPaymentMethod("");
            }
        }

        //-- create spinner adapter for payable type
        String[] lPayableTypesList = this.getResources().getStringArray(((lDisplayType != null) && lDisplayType.showPrepaid()) ? R.array.payable_types_with_prepaid : R.array.payable_types_without_prepaid);
        ArrayAdapter<String> lArrayAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, lPayableTypesList);
        lArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //--finding the spinner in the view and assigning the list adapter to it
        final Spinner lSpinnerPayableType = (Spinner) this.getView().findViewById(R.id.spinner_ir_payable_type);
        lSpinnerPayableType.setAdapter(lArrayAdapter);
        lSpinnerPayableType.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View iView, MotionEvent iMotionEvent) {
                Common.hideSoftKeyboard(iView);
                return false;
            }
        });
        // As with payment method, this listener writes to mEditedIr only in edit mode. Any
        // position outside the array stores an empty type.
        lSpinnerPayableType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> iAdapterView, View iView, int iPosition, long iId) {
                //-- only proceed if in edit mode
                if (!mIsInEditMode) {
                    return;
                }
                //-- get selected item
                String lSelectedPayableType = "";
                // The type stored is the array entry itself, so its spelling follows the resource
                // array and not the stored record.
                if ((iPosition >= 0) && (iPosition < lPayableTypesList.length)) {
                    lSelectedPayableType = lPayableTypesList[iPosition];

                    //-- set payable type
                    mEditedIr.setType(lSelectedPayableType);
                } else {
                    mEditedIr.setType("");
                }
            }

            // With nothing selected the type becomes empty, which enableSaveButton rejects.
            @Override
            public void onNothingSelected(AdapterView<?> iAdapterView) {
                //-- only proceed if in edit mode
                if (!mIsInEditMode) {
                    return;
                }
                mEditedIr.setType("");
            }
        });

        //--set on click listener to payable type
        this.getView().findViewById(R.id.btn_ir_type).setOnClickListener(new View.OnClickListener() {
            // Tapping the row opens the spinner's dropdown through performClick when the edit info
            // allows payable type changes. The label sits above the spinner in view mode only.
            @Override
            public void onClick(View iView) {
                //-- hide keyboard
                Common.hideSoftKeyboard(iView);

                //-- in edit mode?
                if ((mIsInEditMode) && (mIrEditInfo != null) && mIrEditInfo.isPayableTypeEditable()) {
                    //--perform click on the Spinner
                    lSpinnerPayableType.performClick();
                }
            }
        });

        //--set selected payable type
        int lSelectedPayableTypeIndex = -1;
        for (int i = 0; i < lPayableTypesList.length; i++) {
            // Payable types match without regard to letter case, unlike payment methods. Example:
            // a stored "invoice" matches the entry "Invoice", and the entry's spelling replaces
            // the stored value.
            if (lPayableTypesList[i].equalsIgnoreCase(this.mEditedIr.getType())) {
                lSelectedPayableTypeIndex = i;
                break;
            }
        }

        //-- select first item by default
        if ((lSelectedPayableTypeIndex < 0) && (lPayableTypesList.length > 0)) {
            lSelectedPayableTypeIndex = 0;
        }

        //-- check if payable types were being retrieved successfully
        if ((lSelectedPayableTypeIndex >= 0) && (lSelectedPayableTypeIndex < lPayableTypesList.length)) {
            // A type missing from the array falls back to the first entry, so a record whose
            // stored type is not in the chosen list is switched to that first type.
            this.mEditedIr.setType(lPayableTypesList[lSelectedPayableTypeIndex]);
            lSpinnerPayableType.setSelection(lSelectedPayableTypeIndex);
        } else {
            this.mEditedIr.setType("");
        }

        //-- update UI so that subviews are shown in edit mode (if applicable)
        this.updateUi(this.mEditedIr);

        //-- create/update action buttons
        ActivityCompat.invalidateOptionsMenu(this.getActivity());
    }

    /*****************************
     * toViewMode
     ****************************/
    public void toViewMode() {
        // Clearing mEditedIr discards every unsaved change; toEditMode builds a fresh copy next
        // time. Callers such as the cancel dialog and IrEditCreateTask rely on this method to end
        // editing.
        this.mIsInEditMode = false;
        this.mEditedIr     = null;

        //-- enable split view navigations
        this.mSplitViewController.enableNavigations();

        //-- put subviews in view mode
        this.mDetailListFragment.toViewMode();
        // The controllers, subviews and refresh gesture are reset before the view check, so the
        // mode state stays consistent even when the view is gone. The rest of the method only
        // restyles the view.
        this.mWorkflowFragment.toViewMode();

        //-- enable pull to refresh
        this.mRefreshView.setEnabled(true);

        // The refresh view is used above this check. The method therefore expects
        // onActivityCreated to have run first.
        if (this.getView() == null) {
            return;
        }

        //-- set mode according to action, selectable, or non selectable
        this.getView().findViewById(R.id.btn_ir_payee).setEnabled(true);
        // In view mode the payee, budget, created by and notes rows are the enabled tap targets.
        // All field rows are disabled.
        this.getView().findViewById(R.id.btn_ir_budget).setEnabled(true);
        this.getView().findViewById(R.id.btn_ir_created_by).setEnabled(true);
        this.getView().findViewById(R.id.btn_ir_funding_entity).setEnabled(false);
        this.getView().findViewById(R.id.btn_ir_company).setEnabled(false);
        this.getView().findViewById(R.id.btn_ir_from_date).setEnabled(false);
        this.getView().findViewById(R.id.btn_ir_to_date).setEnabled(false);
        this.getView().findViewById(R.id.btn_ir_expense_type).setEnabled(false);
        this.getView().findViewById(R.id.btn_ir_type).setEnabled(false);
        this.getView().findViewById(R.id.btn_ir_payment_method).setEnabled(false);
        this.getView().findViewById(R.id.btn_ir_invoice_number).setEnabled(false);
        this.getView().findViewById(R.id.btn_ir_invoice_date).setEnabled(false);
        this.getView().findViewById(R.id.btn_ir_due_date).setEnabled(false);
        this.getView().findViewById(R.id.btn_ir_post_month).setEnabled(false);
        this.getView().findViewById(R.id.btn_ir_total_amount).setEnabled(false);
        this.getView().findViewById(R.id.btn_ir_display_type).setEnabled(false);
        this.getView().findViewById(R.id.btn_ir_owner).setEnabled(false);
        this.getView().findViewById(R.id.btn_ir_cash_account).setEnabled(false);
        this.getView().findViewById(R.id.btn_ir_ap_account).setEnabled(false);
        this.getView().findViewById(R.id.btn_ir_batch).setEnabled(false);
        this.getView().findViewById(R.id.btn_ir_invoice_status).setEnabled(false);
        this.getView().findViewById(R.id.btn_ir_notes).setEnabled(true);

        //-- set background
        this.getView().findViewById(R.id.btn_ir_payee).setBackgroundDrawable(this.getResources().getDrawable(R.drawable.cell_clickable));
        // The tappable rows get the clickable cell drawable, followed by a white background colour
        // set through setBackgroundColor.
        this.getView().findViewById(R.id.btn_ir_payee).setBackgroundColor(this.getResources().getColor(android.R.color.white));
        this.getView().findViewById(R.id.btn_ir_budget).setBackgroundDrawable(this.getResources().getDrawable(R.drawable.cell_clickable));
        this.getView().findViewById(R.id.btn_ir_budget).setBackgroundColor(this.getResources().getColor(android.R.color.white));
        this.getView().findViewById(R.id.btn_ir_created_by).setBackgroundDrawable(this.getResources().getDrawable(R.drawable.cell_clickable));
        this.getView().findViewById(R.id.btn_ir_created_by).setBackgroundColor(this.getResources().getColor(android.R.color.white));
        this.getView().findViewById(R.id.btn_ir_funding_entity).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_funding_entity).setBackgroundColor(Color.TRANSPARENT);
        this.getView().findViewById(R.id.btn_ir_company).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_company).setBackgroundColor(Color.TRANSPARENT);
        this.getView().findViewById(R.id.btn_ir_from_date).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_from_date).setBackgroundColor(Color.TRANSPARENT);
        this.getView().findViewById(R.id.btn_ir_to_date).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_to_date).setBackgroundColor(Color.TRANSPARENT);
        this.getView().findViewById(R.id.btn_ir_expense_type).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_expense_type).setBackgroundColor(Color.TRANSPARENT);
        this.getView().findViewById(R.id.btn_ir_type).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_type).setBackgroundColor(Color.TRANSPARENT);
        this.getView().findViewById(R.id.btn_ir_payment_method).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_payment_method).setBackgroundColor(Color.TRANSPARENT);
        this.getView().findViewById(R.id.btn_ir_invoice_number).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_invoice_number).setBackgroundColor(Color.TRANSPARENT);
        this.getView().findViewById(R.id.btn_ir_invoice_date).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_invoice_date).setBackgroundColor(Color.TRANSPARENT);
        this.getView().findViewById(R.id.btn_ir_due_date).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_due_date).setBackgroundColor(Color.TRANSPARENT);
        this.getView().findViewById(R.id.btn_ir_post_month).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_post_month).setBackgroundColor(Color.TRANSPARENT);
        this.getView().findViewById(R.id.btn_ir_total_amount).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_total_amount).setBackgroundColor(Color.TRANSPARENT);
        this.getView().findViewById(R.id.btn_ir_display_type).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_display_type).setBackgroundColor(Color.TRANSPARENT);
        this.getView().findViewById(R.id.btn_ir_owner).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_owner).setBackgroundColor(Color.TRANSPARENT);
        this.getView().findViewById(R.id.btn_ir_cash_account).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_cash_account).setBackgroundColor(Color.TRANSPARENT);
        this.getView().findViewById(R.id.btn_ir_ap_account).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_ap_account).setBackgroundColor(Color.TRANSPARENT);
        this.getView().findViewById(R.id.btn_ir_batch).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_batch).setBackgroundColor(Color.TRANSPARENT);
        this.getView().findViewById(R.id.btn_ir_invoice_status).setBackgroundDrawable(null);
        this.getView().findViewById(R.id.btn_ir_invoice_status).setBackgroundColor(Color.TRANSPARENT);
        this.getView().findViewById(R.id.btn_ir_notes).setBackgroundDrawable(this.getResources().getDrawable(R.drawable.cell_clickable));
        this.getView().findViewById(R.id.btn_ir_notes).setBackgroundColor(this.getResources().getColor(android.R.color.white));

        //-- set mode for header action buttons
        this.getView().findViewById(R.id.btn_ir_validate).setVisibility(View.VISIBLE);
        // These five header changes reverse the ones toEditMode made.
        this.getView().findViewById(R.id.btn_ir_edit).setVisibility(View.VISIBLE);
        this.getView().findViewById(R.id.btn_ir_next_step).setVisibility(View.VISIBLE);
        this.getView().findViewById(R.id.btn_ir_edit_save).setVisibility(View.GONE);
        this.getView().findViewById(R.id.btn_ir_edit_cancel).setVisibility(View.GONE);

        //-- set view mode for controls
        this.getView().findViewById(R.id.lbl_ir_notes).setVisibility(View.VISIBLE);
        // Every input control goes back behind its label. The labels are refilled from mIr by the
        // updateUi call at the end of this method.
        this.getView().findViewById(R.id.txt_ir_notes).setVisibility(View.GONE);
        this.getView().findViewById(R.id.lbl_ir_invoice_number).setVisibility(View.VISIBLE);
        this.getView().findViewById(R.id.txt_ir_invoice_number).setVisibility(View.GONE);
        this.getView().findViewById(R.id.lbl_ir_total_amount).setVisibility(View.VISIBLE);
        this.getView().findViewById(R.id.txt_ir_total_amount).setVisibility(View.GONE);
        this.getView().findViewById(R.id.lbl_ir_type).setVisibility(View.VISIBLE);
        this.getView().findViewById(R.id.spinner_ir_payable_type).setVisibility(View.GONE);
        this.getView().findViewById(R.id.lbl_ir_payment_method).setVisibility(View.VISIBLE);
        this.getView().findViewById(R.id.spinner_ir_payment_method).setVisibility(View.GONE);

        //-- set text color according to editable
        ((TextView)this.getView().findViewById(R.id.title_ir_vendor)).setTextColor(this.getResources().getColor(R.color.blue));
        ((TextView)this.getView().findViewById(R.id.title_ir_budget)).setTextColor(this.getResources().getColor(R.color.blue));
        ((TextView)this.getView().findViewById(R.id.title_ir_created_by)).setTextColor(this.getResources().getColor(R.color.blue));
        ((TextView)this.getView().findViewById(R.id.title_ir_funding_entity)).setTextColor(this.getResources().getColor(this.mIr.showFundingEntity() ? R.color.blue : R.color.gray));
        ((TextView)this.getView().findViewById(R.id.title_ir_company)).setTextColor(this.getResources().getColor(this.mIr.showCompany() ? R.color.blue : R.color.gray));
        ((TextView)this.getView().findViewById(R.id.title_ir_from_date)).setTextColor(this.getResources().getColor(this.mIr.showFromTo() ? R.color.blue : R.color.gray));
        ((TextView)this.getView().findViewById(R.id.title_ir_to_date)).setTextColor(this.getResources().getColor(this.mIr.showFromTo() ? R.color.blue : R.color.gray));
        ((TextView)this.getView().findViewById(R.id.title_ir_expense_type)).setTextColor(this.getResources().getColor(R.color.blue));
        ((TextView)this.getView().findViewById(R.id.title_ir_type)).setTextColor(this.getResources().getColor(R.color.blue));
        ((TextView)this.getView().findViewById(R.id.title_ir_payment_method)).setTextColor(this.getResources().getColor(R.color.blue));
        ((TextView)this.getView().findViewById(R.id.title_ir_invoice_number)).setTextColor(this.getResources().getColor(R.color.blue));
        ((TextView)this.getView().findViewById(R.id.title_ir_invoice_date)).setTextColor(this.getResources().getColor(R.color.blue));
        ((TextView)this.getView().findViewById(R.id.title_ir_due_date)).setTextColor(this.getResources().getColor(R.color.blue));
        ((TextView)this.getView().findViewById(R.id.title_ir_post_month)).setTextColor(this.getResources().getColor(R.color.blue));
        ((TextView)this.getView().findViewById(R.id.title_ir_total_amount)).setTextColor(this.getResources().getColor(R.color.blue));
        ((TextView)this.getView().findViewById(R.id.title_ir_display_type)).setTextColor(this.getResources().getColor(R.color.blue));
        ((TextView)this.getView().findViewById(R.id.title_ir_owner)).setTextColor(this.getResources().getColor(this.mIr.showOwner() ? R.color.blue : R.color.gray));
        ((TextView)this.getView().findViewById(R.id.title_ir_cash_account)).setTextColor(this.getResources().getColor(R.color.blue));
        ((TextView)this.getView().findViewById(R.id.title_ir_ap_account)).setTextColor(this.getResources().getColor(R.color.blue));
        ((TextView)this.getView().findViewById(R.id.title_ir_batch)).setTextColor(this.getResources().getColor(R.color.blue));
        ((TextView)this.getView().findViewById(R.id.title_ir_invoice_status)).setTextColor(this.getResources().getColor(R.color.blue));
        ((TextView)this.getView().findViewById(R.id.title_ir_notes)).setTextColor(this.getResources().getColor(R.color.blue));

        //-- update UI so that subviews are shown in view mode (if applicable)
        this.updateUi(this.mIr);

        //-- create/update action buttons
        ActivityCompat.invalidateOptionsMenu(this.getActivity());
    }

    /****************
     * updateUi
     ***************/
    private void updateUi(Ir iIr) {
        //-- validate parameters
        if (iIr == null) {
            // A null record is ignored, so callers may pass mIr before anything has loaded.
            return;
        }

        //-- validate controls
        if (this.getView() == null) {
            // Without a view nothing is drawn, and the subviews do not receive the record either.
            return;
        }

        //-- allocate image slots
        if (this.mImages == null) {
            // Created here when missing and kept by later calls; the email action replaces it
            // with a fresh array sized by the current image count. ImageTask writes image i into
            // slot i.
            this.mImages = new IrImage[iIr.getImageCount()];
        }

        //-- update Ui
        this.enableSaveButton();
        // Runs first so the save button's opacity matches mEditedIr. In view mode it returns at
        // once, because mEditedIr is null.
        this.buildVendorAddress(iIr);
        this.mImagesFragment.setIr(iIr);
        this.mDetailListFragment.setIr(iIr);
        this.mWorkflowFragment.setIr(iIr);
        // Every subview receives the record being drawn, which is mEditedIr while editing, so the
        // tabs show the edited values. The attachment list uses the record's id, which is 0 for a
        // record never saved.
        this.mAttachmentFragment.setObjectId(iIr.getIrId());
        this.mAttachmentFragment.setObjectType(Common.ObjectType.INVOICE_REGISTER);

        //-- load selected display type
        IrDisplayType lDisplayType = null;
        // Display types come only from mIrEditInfo. While that is null, for example during
        // IrEditInfoTask, no type is found and the edit-mode fields count as hidden.
        for (int i = 0; (this.mIrEditInfo != null) && (i < this.mIrEditInfo.getDisplayTypes().size()); i++) {
            IrDisplayType lIrDisplayType = this.mIrEditInfo.getDisplayTypes().get(i);
            if (lIrDisplayType.getId() == iIr.getDisplayTypeId()) {
                lDisplayType = lIrDisplayType;
                break;
            }
        }

        // Visibility of the optional fields comes from the display type in edit mode and from the
        // record's own flags in view mode. Example: while editing, a display type that shows
        // company gives a red company title; in view mode, a record with showCompany false gives
        // gray and blank company labels.
        boolean lShowFundingEntity = (this.mIsInEditMode && (lDisplayType != null) && (lDisplayType.showFundingEntity())) || (!this.mIsInEditMode && iIr.showFundingEntity());
        int lFundingEntityColor = lShowFundingEntity ? (this.mIsInEditMode ? R.color.red : R.color.blue) : R.color.gray;
        boolean lShowCompany = (this.mIsInEditMode && (lDisplayType != null) && (lDisplayType.showCompany())) || (!this.mIsInEditMode && iIr.showCompany());
        int lCompanyColor = lShowCompany ? (this.mIsInEditMode ? R.color.red : R.color.blue) : R.color.gray;
        boolean lShowFromTo = (this.mIsInEditMode && (lDisplayType != null) && (lDisplayType.showFromTo())) || (!this.mIsInEditMode && iIr.showFromTo());
        boolean lFromToRequired = this.mIsInEditMode && (lDisplayType != null) && lDisplayType.isFromToRequired();
        // From and to titles turn red only when editing and the dates are required. Dates shown
        // but optional stay blue, and hidden dates are gray.
        int     lFromToColor    = lShowFromTo ? (lFromToRequired ? R.color.red : R.color.blue) : R.color.gray;
        // Owner is shown only in view mode. While editing, its title turns gray and its label is
        // left blank.
        boolean lShowOwner      = !this.mIsInEditMode && iIr.showOwner();
        int     lOwnerColor     = lShowOwner ? R.color.blue : R.color.gray;
        boolean lNotesRequired  = this.mIsInEditMode && (this.mIrEditInfo != null) && this.mIrEditInfo.isNotesRequired();
        int     lNotesColor     = lNotesRequired ? R.color.red : R.color.blue;
        ((TextView)this.getView().findViewById(R.id.title_ir_funding_entity)).setTextColor(this.getResources().getColor(lFundingEntityColor));
        ((TextView)this.getView().findViewById(R.id.title_ir_company)).setTextColor(this.getResources().getColor(lCompanyColor));
        ((TextView)this.getView().findViewById(R.id.title_ir_from_date)).setTextColor(this.getResources().getColor(lFromToColor));
        ((TextView)this.getView().findViewById(R.id.title_ir_to_date)).setTextColor(this.getResources().getColor(lFromToColor));
        ((TextView)this.getView().findViewById(R.id.title_ir_notes)).setTextColor(this.getResources().getColor(lNotesColor));
        ((TextView)this.getView().findViewById(R.id.title_ir_owner)).setTextColor(this.getResources().getColor(lOwnerColor));

        //-- set mode according to action, selectable, or non selectable (depending on support)
        if (this.mIsInEditMode) {
            // In edit mode these four rows follow the display type: a row is clickable and white
            // when the type shows it, and transparent and disabled when it does not.
            this.getView().findViewById(R.id.btn_ir_funding_entity).setBackgroundDrawable((lDisplayType != null) && lDisplayType.showFundingEntity() ? this.getResources().getDrawable(R.drawable.cell_clickable) : null);
            this.getView().findViewById(R.id.btn_ir_company).setBackgroundDrawable((lDisplayType != null) && lDisplayType.showCompany() ? this.getResources().getDrawable(R.drawable.cell_clickable) : null);
            this.getView().findViewById(R.id.btn_ir_from_date).setBackgroundDrawable((lDisplayType != null) && lDisplayType.showFromTo() ? this.getResources().getDrawable(R.drawable.cell_clickable) : null);
            this.getView().findViewById(R.id.btn_ir_to_date).setBackgroundDrawable((lDisplayType != null) && lDisplayType.showFromTo() ? this.getResources().getDrawable(R.drawable.cell_clickable) : null);
            this.getView().findViewById(R.id.btn_ir_funding_entity).setBackgroundColor((lDisplayType != null) && lDisplayType.showFundingEntity() ? Color.WHITE : Color.TRANSPARENT);
            this.getView().findViewById(R.id.btn_ir_company).setBackgroundColor((lDisplayType != null) && lDisplayType.showCompany() ? Color.WHITE : Color.TRANSPARENT);
            this.getView().findViewById(R.id.btn_ir_from_date).setBackgroundColor((lDisplayType != null) && lDisplayType.showFromTo() ? Color.WHITE : Color.TRANSPARENT);
            this.getView().findViewById(R.id.btn_ir_to_date).setBackgroundColor((lDisplayType != null) && lDisplayType.showFromTo() ? Color.WHITE : Color.TRANSPARENT);
            this.getView().findViewById(R.id.btn_ir_funding_entity).setEnabled((lDisplayType != null) && lDisplayType.showFundingEntity());
            this.getView().findViewById(R.id.btn_ir_company).setEnabled((lDisplayType != null) && lDisplayType.showCompany());
            this.getView().findViewById(R.id.btn_ir_from_date).setEnabled((lDisplayType != null) && lDisplayType.showFromTo());
            this.getView().findViewById(R.id.btn_ir_to_date).setEnabled((lDisplayType != null) && lDisplayType.showFromTo());
        } else {
            // In view mode these four rows are always plain and disabled, whatever the record's
            // own flags say.
            this.getView().findViewById(R.id.btn_ir_funding_entity).setBackgroundDrawable(null);
            this.getView().findViewById(R.id.btn_ir_company).setBackgroundDrawable(null);
            this.getView().findViewById(R.id.btn_ir_from_date).setBackgroundDrawable(null);
            this.getView().findViewById(R.id.btn_ir_to_date).setBackgroundDrawable(null);
            this.getView().findViewById(R.id.btn_ir_funding_entity).setBackgroundColor(Color.TRANSPARENT);
            this.getView().findViewById(R.id.btn_ir_company).setBackgroundColor(Color.TRANSPARENT);
            this.getView().findViewById(R.id.btn_ir_from_date).setBackgroundColor(Color.TRANSPARENT);
            this.getView().findViewById(R.id.btn_ir_to_date).setBackgroundColor(Color.TRANSPARENT);
            this.getView().findViewById(R.id.btn_ir_funding_entity).setEnabled(false);
            this.getView().findViewById(R.id.btn_ir_company).setEnabled(false);
            this.getView().findViewById(R.id.btn_ir_from_date).setEnabled(false);
            this.getView().findViewById(R.id.btn_ir_to_date).setEnabled(false);
        }

        ((TextView)this.getView().findViewById(R.id.lbl_ir_title)).setText(this.mIrId == 0 ? this.getString(R.string.new_invoice_register) : this.getString(R.string.invoice_register) + " # " + iIr.getIrId());
        ((TextView)this.getView().findViewById(R.id.lbl_ir_workflow_status)).setText(iIr.getWorkflowStatus());
        ((TextView)this.getView().findViewById(R.id.lbl_ir_funding_entity_description)).setText(lShowFundingEntity ? iIr.getFundingEntityDescription() : "");
        ((TextView)this.getView().findViewById(R.id.lbl_ir_funding_entity_code)).setText(lShowFundingEntity ? iIr.getFundingEntityCode() : "");
        ((TextView)this.getView().findViewById(R.id.lbl_ir_company_description)).setText(lShowCompany ? iIr.getCompanyDescription() : "");
        ((TextView)this.getView().findViewById(R.id.lbl_ir_company_code)).setText(lShowCompany ? iIr.getCompanyCode() : "");
        ((TextView)this.getView().findViewById(R.id.lbl_ir_from_date)).setText(lShowFromTo ? Formatter.fromCalendarToString(iIr.getFromDate(), 1) : "");
        ((TextView)this.getView().findViewById(R.id.lbl_ir_to_date)).setText(lShowFromTo ? Formatter.fromCalendarToString(iIr.getToDate(), 1) : "");
        ((TextView)this.getView().findViewById(R.id.lbl_ir_expense_type)).setText(iIr.getExpenseType());
        ((TextView)this.getView().findViewById(R.id.lbl_ir_budget_status)).setText(iIr.isOverbudget() ? this.getString(R.string.overbudget) : this.getString(R.string.not_overbudget));
        ((TextView)this.getView().findViewById(R.id.lbl_ir_created_by)).setText(iIr.getCreatedByUserCode());
        ((TextView)this.getView().findViewById(R.id.lbl_ir_type)).setText(iIr.getType());
        ((TextView)this.getView().findViewById(R.id.lbl_ir_payment_method)).setText(iIr.getPaymentMethod());
        ((TextView)this.getView().findViewById(R.id.lbl_ir_invoice_number)).setText(iIr.getInvoiceNumber());
        // While editing, the typed fields keep what was typed; the save button copies them into mEditedIr.
        if (!this.mIsInEditMode) ((EditText)this.getView().findViewById(R.id.txt_ir_invoice_number)).setText(iIr.getInvoiceNumber());
        ((TextView)this.getView().findViewById(R.id.lbl_ir_invoice_date)).setText(Formatter.fromCalendarToString(iIr.getInvoiceDate(), 1));
        ((TextView)this.getView().findViewById(R.id.lbl_ir_due_date)).setText(Formatter.fromCalendarToString(iIr.getDueDate(), 1));
        ((TextView)this.getView().findViewById(R.id.lbl_ir_post_month)).setText(Formatter.fromCalendarToStringMonthOnly(iIr.getPostMonth(), 1));
        ((TextView)this.getView().findViewById(R.id.lbl_ir_total_amount)).setText(Formatter.getCurrencyFormatter(iIr.getTranCurrency()).format(iIr.getTotalAmount()));
        // The amount field gets the raw double text, for example 1250.5, rather than the
        // currency-formatted label. The save handler's parse can read that text back.
        if (!this.mIsInEditMode) ((EditText)this.getView().findViewById(R.id.txt_ir_total_amount)).setText(Double.toString(iIr.getTotalAmount()));
        ((TextView)this.getView().findViewById(R.id.lbl_ir_owner)).setText(lShowOwner ? iIr.getOwnerName() : "");
        ((TextView)this.getView().findViewById(R.id.lbl_ir_cash_account_description)).setText(iIr.getCashAccountDescription());
        ((TextView)this.getView().findViewById(R.id.lbl_ir_cash_account_code)).setText(iIr.getCashAccountCode());
        ((TextView)this.getView().findViewById(R.id.lbl_ir_ap_account_description)).setText(iIr.getApAccountDescription());
        ((TextView)this.getView().findViewById(R.id.lbl_ir_ap_account_code)).setText(iIr.getApAccountCode());
        ((TextView)this.getView().findViewById(R.id.lbl_ir_batch)).setText(Integer.toString(iIr.getBatchId()));
        ((TextView)this.getView().findViewById(R.id.lbl_ir_invoice_status)).setText(iIr.getInvoiceStatus());
        ((TextView)this.getView().findViewById(R.id.lbl_ir_notes)).setText(iIr.getNotes());
        // Like the invoice number and amount, the notes field is refilled only in view mode, so
        // text typed during an edit survives redraws triggered by lookups and dates.
        if (!this.mIsInEditMode) ((EditText)this.getView().findViewById(R.id.txt_ir_notes)).setText(iIr.getNotes());

        //-- update display type
        ((TextView)this.getView().findViewById(R.id.lbl_ir_display_type)).setText(iIr.getDisplayTypeDescription());

        //-- update attachment button
        ((TextView) this.getView().findViewById(R.id.btn_ir_subview_attachment)).setText(this.getString(R.string.attachment) + " (" + iIr.getAttachmentCount() + ")");

        //-- update images button
        ((TextView) this.getView().findViewById(R.id.btn_ir_subview_images)).setText(this.getString(R.string.images) + " (" + iIr.getImageCount() + ")");

        //-- enable/disable action buttons depending on Ir's invoice status (disabled when posted)
        this.getView().findViewById(R.id.btn_ir_next_step).setEnabled((iIr.getInvoiceStatus() == null) || !iIr.getInvoiceStatus().equalsIgnoreCase("Posted"));
        // Next step and validate are disabled when the status equals Posted in any letter case. A
        // null status leaves both enabled.
        this.getView().findViewById(R.id.btn_ir_validate).setEnabled((iIr.getInvoiceStatus() == null) || !iIr.getInvoiceStatus().equalsIgnoreCase("Posted"));

        //--- set click listener to payee
        this.getView().findViewById(R.id.btn_ir_payee).setOnClickListener(new View.OnClickListener() {
            // The listener captures iIr, the record passed to this call. The view-mode branch
            // therefore opens the payee of the record that was last drawn.
            @Override
            public void onClick(View iView) {
                //-- in edit mode?
                if (mIsInEditMode) {
                    // Edit mode opens the payee lookup only when the edit info has loaded and
                    // allows payee changes.
                    if ((mIrEditInfo != null) && mIrEditInfo.isPayeeEditable()) {
                        // In edit mode the payee lookup opens only when the edit info has loaded
                        // and allows payee changes. The result arrives in the PAYEE case of
                        // didSelectLookupValue.
                        showLookUp(Common.LookUpType.PAYEE);
                    }
                } else {
                    // Only vendor payees with a positive id open the vendor popup. Other payee
                    // types do nothing on tap in view mode.
                    if ((iIr.getPayeeId() > 0) && (iIr.getPayeeType() == Common.PayeeType.VENDOR)) {
                        mPopupController.showPopup();
                        VendorFragment lVendorFragment = new VendorFragment();
                        lVendorFragment.setListIndex(0);
                        lVendorFragment.setVendorId(iIr.getPayeeId());
                        lVendorFragment.setObjectId(mIrId);
                        lVendorFragment.setObjectType(Common.ObjectType.INVOICE_REGISTER);
                        lVendorFragment.setIsFragmentShownInPopup(true);
                        lVendorFragment.setPopupController(mPopupController);
                        FragmentTransaction lFragmentTransaction = getFragmentManager().beginTransaction();
                        lFragmentTransaction.replace(R.id.popup_main_menu_root, lVendorFragment, "vendor_fragment");
                        lFragmentTransaction.addToBackStack("vendor_fragment");
                        lFragmentTransaction.commit();
                    }
                }
            }
        });

        //--- set click listener to created by
        this.getView().findViewById(R.id.btn_ir_created_by).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View iView) {
                //-- proceed only if not in edit mode
                if (!mIsInEditMode && (iIr.getCreatedByUserCode().length() > 0)) {
                    // The user popup needs a non-empty created-by code and opens only outside edit
                    // mode. It uses the same popup root and back-stack pattern as the other
                    // popups.
                    mPopupController.showPopup();
                    UserFragment lPersonFragment = new UserFragment();
                    lPersonFragment.setUserId(iIr.getCreatedByUserId());
                    lPersonFragment.setUserName(iIr.getCreatedByUserCode());
                    lPersonFragment.setObjectId(mIrId);
                    lPersonFragment.setObjectType(Common.ObjectType.INVOICE_REGISTER);
                    lPersonFragment.setPopupController(mPopupController);
                    lPersonFragment.setPopupRootFragmentName("user_fragment");
                    FragmentTransaction lFragmentTransaction = getFragmentManager().beginTransaction();
                    lFragmentTransaction.replace(R.id.popup_main_menu_root, lPersonFragment, "user_fragment");
                    lFragmentTransaction.addToBackStack("user_fragment");
                    lFragmentTransaction.commit();
                }
            }
        });

        //-- display details subview by default
        this.setCurrentSubview(0);
    }

    /*****************************
     * disableUnavailableFeatures
     ****************************/
    private void disableUnavailableFeatures() {
        //-- validate controls
        if (this.getView() == null) {
            // Called once from onActivityCreated, so the greying below reflects the server version
            // support known at that moment.
            return;
        }

        //-- grey out fields that need server version 2 support
        if (!Common.supportVersion2(this.getActivity())) {
            //-- disable post month label
            TextView lLblIrPostMonth = (TextView)this.getView().findViewById(R.id.lbl_ir_post_month);
            // Without version 2 support, the labels for post month, owner, both accounts, batch
            // and invoice status get a dark gray background. They remain otherwise unchanged, and
            // updateUi still fills their text.
            if (lLblIrPostMonth != null) {
                lLblIrPostMonth.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.gray_dark));
            }

            //-- disable owner label
            TextView lLblIrOwner = (TextView)this.getView().findViewById(R.id.lbl_ir_owner);
            if (lLblIrOwner != null) {
                lLblIrOwner.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.gray_dark));
            }

            //-- disable cash account description
            TextView lLblIrCashAccountDescription = (TextView)this.getView().findViewById(R.id.lbl_ir_cash_account_description);
            if (lLblIrCashAccountDescription != null) {
                lLblIrCashAccountDescription.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.gray_dark));
            }

            //-- disable cash account code
            TextView lLblIrCashAccountCode = (TextView)this.getView().findViewById(R.id.lbl_ir_cash_account_code);
            if (lLblIrCashAccountCode != null) {
                lLblIrCashAccountCode.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.gray_dark));
            }

            //-- disable ap account description
            TextView lLblIrApAccountDescription = (TextView)this.getView().findViewById(R.id.lbl_ir_ap_account_description);
            if (lLblIrApAccountDescription != null) {
                lLblIrApAccountDescription.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.gray_dark));
            }

            //-- disable ap account code
            TextView lLblIrApAccountCode = (TextView)this.getView().findViewById(R.id.lbl_ir_ap_account_code);
            if (lLblIrApAccountCode != null) {
                lLblIrApAccountCode.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.gray_dark));
            }

            //-- disable batch
            TextView lLblIrBatch = (TextView)this.getView().findViewById(R.id.lbl_ir_batch);
            if (lLblIrBatch != null) {
                lLblIrBatch.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.gray_dark));
            }

            //-- disable invoice status
            TextView lLblIrInvoiceStatus = (TextView)this.getView().findViewById(R.id.lbl_ir_invoice_status);
            if (lLblIrInvoiceStatus != null) {
                lLblIrInvoiceStatus.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.gray_dark));
            }
        }

        //--- grey out funding entity, company, from date and to date without server version 5 support
        if (!Common.supportVersion5(this.getActivity())) {
            //-- disable funding entity title
            TextView lLblIrFundingEntityTitle = (TextView)this.getView().findViewById(R.id.title_ir_funding_entity);
            // Without version 5 support, the funding entity and company titles and both date
            // labels are greyed in the same way. The edit button's own version 5 check also keeps
            // edit mode from starting.
            if (lLblIrFundingEntityTitle != null) {
                lLblIrFundingEntityTitle.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.gray_dark));
            }

            //-- disable company title
            TextView lLblIrCompanyTitle = (TextView)this.getView().findViewById(R.id.title_ir_company);
            if (lLblIrCompanyTitle != null) {
                lLblIrCompanyTitle.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.gray_dark));
            }

            //-- disable from date label
            TextView lLblIrFromDate = (TextView)this.getView().findViewById(R.id.lbl_ir_from_date);
            if (lLblIrFromDate != null) {
                lLblIrFromDate.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.gray_dark));
            }

            //-- disable to date label
            TextView lLblIrToDate = (TextView)this.getView().findViewById(R.id.lbl_ir_to_date);
            if (lLblIrToDate != null) {
                lLblIrToDate.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.gray_dark));
            }
        }
    }

    /********************
     * buildVendorAddress
     * @param iIr
     ********************/
    private void buildVendorAddress(Ir iIr) {
        //-- validate controls
        if (this.getView() == null) {
            // Called from updateUi with whichever record is drawn, including mEditedIr after a
            // payee lookup.
            return;
        }

        //-- get containers
        TextView lLblIrVendorName          = (TextView)this.getView().findViewById(R.id.lbl_ir_vendor_name);
        TextView lLblIrVendorAddressStreet = (TextView)this.getView().findViewById(R.id.lbl_ir_vendor_address_street);
        TextView lLblIrVendorAddressCity   = (TextView)this.getView().findViewById(R.id.lbl_ir_vendor_address_city);

        //-- display vendor name
        if ((lLblIrVendorName != null) && iIr.getPayeeName().length() > 0) {
            // Name and street are written only when the record has a non-empty value, so an empty
            // value leaves the previous text in place. The payee lookup handlers clear these
            // labels themselves.
            lLblIrVendorName.setText(iIr.getPayeeName());
        }

        //-- display street
        if ((lLblIrVendorAddressStreet != null) && iIr.getPayeeAddress1().length() > 0) {
            lLblIrVendorAddressStreet.setText(iIr.getPayeeAddress1());
        }

        //-- display city line
        if (lLblIrVendorAddressCity != null) {
            lLblIrVendorAddressCity.setVisibility(View.VISIBLE);
            // The line is built from the city, then ", state", then " zip", each separator added
            // only when text already comes before it. Example: city A, state B and zip 9 give "A,
            // B 9"; an empty city with the same state and zip gives "B 9".
            StringBuilder lCityStreetLine = new StringBuilder(iIr.getPayeeCity());
            //-- add comma if appropriate
            if (iIr.getPayeeState().length() > 0) {
                lCityStreetLine.append(lCityStreetLine.length() > 0 ? ", " : "");
                lCityStreetLine.append(iIr.getPayeeState());
            }
            //-- add space if appropriate
            if (iIr.getPayeeZipCode().length() > 0) {
                lCityStreetLine.append(lCityStreetLine.length() > 0 ? " " : "");
                lCityStreetLine.append(iIr.getPayeeZipCode());
            }
            // An empty line leaves the label's previous text in place. The label was made visible
            // above in either case.
            if (lCityStreetLine.length() > 0) {
                lLblIrVendorAddressCity.setVisibility(View.VISIBLE);
                lLblIrVendorAddressCity.setText(lCityStreetLine.toString());
            }
        }
    }

    /*******************
     * setCurrentSubview
     * @param iIndex
     *******************/
    private void setCurrentSubview(int iIndex) {
        //-- validate controls
        if (this.getView() == null) {
            // Called at the end of every updateUi and by the four tab buttons. Without a view
            // there is nothing to select.
            return;
        }

        //-- return if selected subview is being selected again
        TextView lBtnDetails   = (TextView)this.getView().findViewById(R.id.btn_ir_subview_details);
        TextView lBtnImages    = (TextView)this.getView().findViewById(R.id.btn_ir_subview_images);
        TextView lBtnWorkflow   = (TextView)this.getView().findViewById(R.id.btn_ir_subview_workflow);
        TextView lBtnAttachment   = (TextView)this.getView().findViewById(R.id.btn_ir_subview_attachment);
        // Choosing the active tab again does nothing, so the fragment is not replaced with itself.
        // The test reads the tab buttons' selected state, not what the frame currently holds.
        if ((lBtnDetails.isSelected() && (iIndex == 0)) ||
            (lBtnImages.isSelected()  && (iIndex == 1)) ||
            (lBtnWorkflow.isSelected() && (iIndex == 2)) ||
            (lBtnAttachment.isSelected() && (iIndex == 3))) {
            return;
        }

        //-- set subview fragment
        Fragment lFragment;
        // Indexes 0 to 3 select details, images, workflow and attachments. Any other index also
        // shows details, but then none of the four tab buttons is marked selected.
        switch (iIndex) {
            case 0: lFragment = this.mDetailListFragment;   break;
            case 1: lFragment = this.mImagesFragment;  break;
            case 2: lFragment = this.mWorkflowFragment; break;
            case 3: lFragment = this.mAttachmentFragment; break;
            default:lFragment = this.mDetailListFragment;   break;
        }

        //-- replace fragment
        FragmentTransaction lFragmentTransaction = this.getFragmentManager().beginTransaction();
        // The "subview" tag matches the one onResume uses when it restores the detail list.
        lFragmentTransaction.replace(R.id.frame_ir_subviews, lFragment, "subview");
        lFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        lFragmentTransaction.commit();

        //--- set selected subview button
        lBtnDetails.setSelected(iIndex == 0);
        lBtnImages.setSelected(iIndex == 1);
        lBtnWorkflow.setSelected(iIndex == 2);
        lBtnAttachment.setSelected(iIndex == 3);
    }

    /**********************
     * showErrorDialog
     * @param iErrorCode
     * @param iErrorMessage
     ***********************/
    private void showErrorDialog(WebServiceUtil.WebServiceErrorCode iErrorCode, String iErrorMessage) {
        // An empty or null message is replaced by the generic web-service failure text, and the
        // dialog title comes from the error code. Any exception, for example from getString or the
        // dialog, is printed and swallowed.
        try {
            //--- if message is null or empty, show "web service failed" instead
            if ((iErrorMessage == null) || (iErrorMessage.length() == 0)) {
                iErrorMessage = getString(R.string.web_service_failed);
            }

            //--- create error dialog
            SimpleDialog.createInformationDialog(
                    this.getActivity(),
                    WebServiceUtil.getErrorCodeString(this.getActivity(), iErrorCode),
                    iErrorMessage
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when mIr and mImages both exist and every slot holds an image with a
     * non-empty data string.
     */
    private boolean allImagesDownloaded() {
        // An array of length 0 counts as complete once mIr is loaded. The email action never
        // starts downloads in that case.
        boolean lAllImagesDownloaded = this.mIr != null && this.mImages != null;

        if (this.mImages != null) {
            for (IrImage lImage : this.mImages) {
                if (lImage == null) {
                    lAllImagesDownloaded = false;
                    break;
                } else {
                    if ((lImage.getImageData() == null) || (lImage.getImageData().length() == 0)) {
                        lAllImagesDownloaded = false;
                        break;
                    }
                }
            }
        }

        return lAllImagesDownloaded;
    }


    //--- save downloaded image to device's Pictures directory
    private String saveImage(int iIndex) {
        // Writes image iIndex, decoded from Base64, to a file in the shared Pictures directory and
        // returns the file's absolute path. An empty string means no file was written: storage not
        // mounted, write permission missing, or a failed write.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            //-- check for write permission
            if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // When permission is missing, the request is only started and an empty string is
                // returned at once. composeEmail then stops, so no email is sent by this call.
                ActivityCompat.requestPermissions(
                        this.getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        101);
            } else {
                //-- create new directory in user's Pictures library
                File lPictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // The name is invoice_<id>_image_<index>.png, for example invoice_42_image_0.png.
                // A later email for the same record writes to the same files again.
                String lFilename = "invoice_" + this.mIr.getIrId() + "_" + "image_" + Integer.toString(iIndex) + ".png";
                try {
                    // The directory is created if it is missing, and the result of mkdir is not
                    // checked. A directory that still does not exist shows up as a failed write,
                    // which the catch turns into an empty path.
                    lPictures.mkdir();
                    //-- create file
                    File lFile = new File(lPictures, lFilename);
                    //-- stream is closed when the block ends, also on error
                    try (FileOutputStream lFileOutputStream = new FileOutputStream(lFile)) {
                        //-- decode base64 string to image and write to file
                        byte[] lImgBytes = Base64.decode(this.mImages[iIndex].getImageData(), Base64.DEFAULT);
                        lFileOutputStream.write(lImgBytes);
                    }
                    // The path is returned only after the stream has closed at the end of the
                    // try-with-resources block, so the file is complete when composeEmail wraps it
                    // in a URI.
                    return lFile.getAbsolutePath();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Every failure path ends here, and composeEmail compares against this empty string.
        return "";
    }

    /**********************
     * showDatePicker
     * @param iContext
     **********************/
    private void showDatePicker(Common.DateDialogContext iContext) {
        // Every picker edits mEditedIr, so no dialog opens outside edit mode, even if a row's
        // listener is reached.
        if (this.mEditedIr == null) {
            return;
        }

        Calendar lCalendar;
        switch (iContext) {
            case IR_EDIT_INVOICE_DATE:
                DatePickerFragment lDatePickerInvoiceDate = new DatePickerFragment();
                lDatePickerInvoiceDate.setTitle(this.getString(R.string.invoice_date));
                // The picker starts from the stored value, which is null for an unset date.
                lCalendar   = this.mEditedIr.getInvoiceDate();
                lDatePickerInvoiceDate.setCalendar(lCalendar);
                lDatePickerInvoiceDate.setCancelable(true);
                lDatePickerInvoiceDate.setContext(iContext);
                // The target fragment and context let the picker report back through updateDate or
                // clearDate with this same context, which selects the date field to change.
                lDatePickerInvoiceDate.setTargetFragment(this, 0);
                lDatePickerInvoiceDate.show(this.getFragmentManager(), "dialog");
                break;

            case IR_EDIT_DUE_DATE:
                DatePickerFragment lDatePickerDueDate = new DatePickerFragment();
                lDatePickerDueDate.setTitle(this.getString(R.string.due_date));
                lCalendar   = this.mEditedIr.getDueDate();
                lDatePickerDueDate.setCalendar(lCalendar);
                lDatePickerDueDate.setCancelable(true);
                lDatePickerDueDate.setContext(iContext);
                lDatePickerDueDate.setTargetFragment(this, 0);
                lDatePickerDueDate.show(this.getFragmentManager(), "dialog");
                break;

            case IR_EDIT_POST_MONTH:
                MonthPickerFragment lMonthPickerIr = new MonthPickerFragment();
                lMonthPickerIr.setTitle(this.getString(R.string.post_month));
                lCalendar   = this.mEditedIr.getPostMonth();
                lMonthPickerIr.setCalendar(lCalendar);
                // Unlike the day pickers, the month picker cannot be dismissed by cancelling.
                lMonthPickerIr.setCancelable(false);
                lMonthPickerIr.setContext(iContext);
                lMonthPickerIr.setTargetFragment(this, 0);
                lMonthPickerIr.show(this.getFragmentManager(), "dialog");
                break;

            case IR_EDIT_FROM_DATE:
                DatePickerFragment lDatePickerFromDate = new DatePickerFragment();
                lDatePickerFromDate.setTitle(this.getString(R.string.from_date));
                lCalendar   = this.mEditedIr.getFromDate();
                lDatePickerFromDate.setCalendar(lCalendar);
                lDatePickerFromDate.setCancelable(true);
                lDatePickerFromDate.setContext(iContext);
                lDatePickerFromDate.setTargetFragment(this, 0);
                lDatePickerFromDate.show(this.getFragmentManager(), "dialog");
                break;

            case IR_EDIT_TO_DATE:
                DatePickerFragment lDatePickerToDate = new DatePickerFragment();
                lDatePickerToDate.setTitle(this.getString(R.string.to_date));
                lCalendar   = this.mEditedIr.getToDate();
                lDatePickerToDate.setCalendar(lCalendar);
                lDatePickerToDate.setCancelable(true);
                lDatePickerToDate.setContext(iContext);
                lDatePickerToDate.setTargetFragment(this, 0);
                lDatePickerToDate.show(this.getFragmentManager(), "dialog");
                break;
        }
    }

    /**********************
     * showLookUp
     * @param iType
     **********************/
    private void showLookUp(Common.LookUpType iType) {
        //-- display popup menu
        this.mPopupController.showPopup();

        //-- create look up list
        LookUpFragment lLookUpFragment = new LookUpFragment();
        lLookUpFragment.setObjectType(Common.ObjectType.INVOICE_REGISTER);
        lLookUpFragment.setLookupType(iType);
        lLookUpFragment.setTargetFragment(this, 0);
        lLookUpFragment.setIsSingleSelection(true);
        lLookUpFragment.setPopupController(this.mPopupController);
        lLookUpFragment.setPopupRootFragmentName("look_up_fragment");
        lLookUpFragment.setDisableNavigation(true);
        lLookUpFragment.setShowConfirmExit(false);
        lLookUpFragment.setUseLightTheme(true);
        // The current value is passed as the preselection. Most types preselect by id; expense
        // type is stored only as text, so it preselects by description.
        ArrayList<Integer> lSelectedIdList = new ArrayList<Integer>();
        ArrayList<String> lSelectedDescriptionList = new ArrayList<String>();
        switch (iType) {
            //-- payee
            case PAYEE:
                if (this.mEditedIr != null) {
                    lSelectedIdList.add(this.mEditedIr.getPayeeId());
                }
                lLookUpFragment.setSelectedIds(lSelectedIdList);
                // The payee lookup also receives the current payee type, which the PAYEE selection
                // later replaces with the type of the chosen item.
                lLookUpFragment.setSelectByType(Common.LookUpSelectBy.ID);
                lLookUpFragment.setPayeeType(this.mEditedIr.getPayeeType());
                break;

            //-- expense type
            case EXPENSE_TYPE:
                if (this.mEditedIr != null) {
                    lSelectedDescriptionList.add(this.mEditedIr.getExpenseType());
                }
                lLookUpFragment.setSelectedDescriptions(lSelectedDescriptionList);
                // Expense type is matched by its description, and didSelectLookupValue stores only
                // the chosen item's description for it.
                lLookUpFragment.setSelectByType(Common.LookUpSelectBy.DESCRIPTION);
                break;

            //-- display type
            case DISPLAY_TYPE:
                if (this.mEditedIr != null) {
                    lSelectedIdList.add(this.mEditedIr.getDisplayTypeId());
                }
                lLookUpFragment.setSelectedIds(lSelectedIdList);
                lLookUpFragment.setSelectByType(Common.LookUpSelectBy.ID);
                break;

            //-- cash account
            case IR_CASH_ACCOUNT:
                if (this.mEditedIr != null) {
                    lSelectedIdList.add(this.mEditedIr.getCashAccountId());
                }
                lLookUpFragment.setSelectedIds(lSelectedIdList);
                lLookUpFragment.setSelectByType(Common.LookUpSelectBy.ID);
                break;

            //-- ap account
            case IR_AP_ACCOUNT:
                if (this.mEditedIr != null) {
                    lSelectedIdList.add(this.mEditedIr.getApAccountId());
                }
                lLookUpFragment.setSelectedIds(lSelectedIdList);
                lLookUpFragment.setSelectByType(Common.LookUpSelectBy.ID);
                break;

            //-- workflow
            case WORKFLOW:
                if (this.mEditedIr != null) {
                    lSelectedIdList.add(this.mEditedIr.getWorkflowId());
                }
                lLookUpFragment.setSelectedIds(lSelectedIdList);
                lLookUpFragment.setSelectByType(Common.LookUpSelectBy.ID);
                break;

            case FUNDING_ENTITY:
                if (this.mEditedIr != null) {
                    lSelectedIdList.add(this.mEditedIr.getFundingEntityId());
                }
                lLookUpFragment.setSelectedIds(lSelectedIdList);
                lLookUpFragment.setSelectByType(Common.LookUpSelectBy.ID);
                break;

            case COMPANY:
                if (this.mEditedIr != null) {
                    lSelectedIdList.add(this.mEditedIr.getCompanyId());
                }
                lLookUpFragment.setSelectedIds(lSelectedIdList);
                lLookUpFragment.setSelectByType(Common.LookUpSelectBy.ID);
                break;
        }

        //--- show popup fragment
        FragmentTransaction lFragmentTransaction = this.getFragmentManager().beginTransaction();
        // The lookup is single-selection and reports back through didSelectLookupValue or the two
        // deselect methods with the type set above.
        lFragmentTransaction.replace(R.id.popup_main_menu_root, lLookUpFragment, "look_up_fragment");
        lFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        lFragmentTransaction.addToBackStack("look_up_fragment");
        lFragmentTransaction.commit();
    }

    /***************
     * composeEmail
     **************/
    private void composeEmail(boolean iIncludeImages) {
        //--- get invoice details to display them in an email
        StringBuilder lSbBody = new StringBuilder();

        //--- invoice information
        lSbBody.append("<br/><br/>");
        // The body is built as HTML with bold labels and <br/> breaks, and it is passed through
        // Html.fromHtml, so the text extra carries styled text rather than raw tags.
        lSbBody.append("-----------<br/>");
        lSbBody.append("<b>Vendor</b>: " + this.mIr.getPayeeName() + "<br/>");
        lSbBody.append("<b>Budget Status</b>: " + (this.mIr.isOverbudget() ? "Overbudget" : "Not Overbudget") + "<br/>");
        lSbBody.append("<b>Created By</b>: " + this.mIr.getCreatedByUserCode() + "<br/>");
        lSbBody.append("<b>Expense Type</b>: " + this.mIr.getExpenseType() + "<br/>");
        lSbBody.append("<b>Type</b>: " + this.mIr.getType() + "<br/>");
        lSbBody.append("<b>Payment Method</b>: " + this.mIr.getPaymentMethod() + "<br/>");
        lSbBody.append("<b>Invoice #</b>: " + this.mIr.getInvoiceNumber() + "<br/>");
        lSbBody.append("<b>Invoice Date</b>: " + Formatter.fromCalendarToString(this.mIr.getInvoiceDate(), 2) + "<br/>");
        lSbBody.append("<b>Due Date</b>: " + Formatter.fromCalendarToString(this.mIr.getDueDate(), 2) + "<br/>");
        lSbBody.append("<b>Post Month</b>: " + Formatter.fromCalendarToStringMonthOnly(this.mIr.getPostMonth(), 2) + "<br/>");
        lSbBody.append("<b>Total Amount</b>: " + Formatter.fromDoubleToString(this.mIr.getTotalAmount()) + "<br/>");
        lSbBody.append("<b>Display Type</b>: " + this.mIr.getDisplayTypeDescription() + "<br/>");
        lSbBody.append("<b>Owner</b>: " + this.mIr.getOwnerCode() + "<br/>");
        lSbBody.append("<b>Cash Account</b>: " + this.mIr.getCashAccountDescription() + " (" + this.mIr.getCashAccountCode() + ")<br/>");
        lSbBody.append("<b>AP Account</b>: " + this.mIr.getApAccountDescription() + " (" + this.mIr.getApAccountCode() + ")<br/>");
        lSbBody.append("<b>Batch</b>: " + this.mIr.getBatchId() + "<br/>");
        lSbBody.append("<b>Invoice Status</b>: " + this.mIr.getInvoiceStatus() + "<br/>");
        lSbBody.append("<b>Notes</b>: " + this.mIr.getNotes() + "<br/>");
        lSbBody.append("-----------<br/>");

        //--- details
        for (IrDetail lDetail : this.mIr.getDetails()) {
            // Each detail line adds property, amount and account with indentation made of
            // non-breaking spaces, followed by a separator line.
            lSbBody.append("<b>&nbsp;&nbsp;&nbsp;Property</b>: " + lDetail.getPropertyName() + " (" + lDetail.getPropertyCode() + ")<br/>");
            lSbBody.append("<b>&nbsp;&nbsp;&nbsp;Amount</b>: " + lDetail.getDetailAmount() + "<br/>");
            lSbBody.append("<b>&nbsp;&nbsp;&nbsp;Account</b>: " + lDetail.getAccountDescription() + " (" + lDetail.getAccountCode() + ")<br/>");
            lSbBody.append("-----------<br/>");
        }
        //-- create intent
        Intent lIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The same ACTION_SEND_MULTIPLE intent serves both variants. The subject carries the
        // record id.
        lIntent.setType("plain/text");
        lIntent.putExtra(Intent.EXTRA_SUBJECT, "Invoice Register #" + this.mIr.getIrId());
        lIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(lSbBody.toString()));

        // When images are not requested, no stream extra is added and mImages is not read.
        if (iIncludeImages) {
            //-- embed PNG images if any
            ArrayList<Uri> lImgUris = new ArrayList<Uri>();
            // Each image is saved to a file and exposed through FileProvider as a content URI the
            // receiving app can read. The first failed save ends the method, and no email is
            // started.
            for (int i = 0; i < this.mIr.getImageCount(); i++) {
                //--- save image to Pictures directory so that we can add it as attachment to email
                String lImgFilePath = this.saveImage(i);
                //-- stop if the image could not be saved
                if (lImgFilePath.equals("")) {
                    return;
                }

                //-- build content URI for the file
                File lImageFile = new File(lImgFilePath);
                // The URI is built from the file path that saveImage returned, so the provider
                // must cover the public Pictures directory.
                Uri lUri = FileProvider.getUriForFile(getActivity(), "com.evremex.payscan.provider", lImageFile);
                lImgUris.add(lUri);
            }
            // The URI list is attached only after every image was saved. startActivityForResult
            // below uses request code 100, which onActivityResult turns into an audit record.
            lIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, lImgUris);
        }

        //-- start email activity
        startActivityForResult(
                lIntent,
                100
        );
    }

    /******************************
     * Look Up Interface Handlers
     ******************************/
    @Override
    public void didSelectLookupValue(Common.LookUpType iLookUpType, LookupItem iLookupItem) {
        // Each case copies the chosen item into mEditedIr and updates the matching labels.
        // updateUi and enableSaveButton then run for every lookup type.
        switch (iLookUpType) {
            //-- display type
            case DISPLAY_TYPE:
                //-- set display type
                IrDisplayType lIrDisplayType = null;
                // The chosen display type is looked up in mIrEditInfo. If it is not found, the
                // detail list gets null while the id and description are still stored.
                for (int i = 0; i < this.mIrEditInfo.getDisplayTypes().size(); i++) {
                    IrDisplayType lDisplayType = this.mIrEditInfo.getDisplayTypes().get(i);
                    if (lDisplayType.getId() == iLookupItem.getId()) {
                        lIrDisplayType = lDisplayType;
                        break;
                    }
                }
                // The detail list receives the new display type at once, so its rules change
                // before updateUi redraws it.
                this.mDetailListFragment.setDisplayType(lIrDisplayType);
                this.mEditedIr.setDisplayTypeId(iLookupItem.getId());
                this.mEditedIr.setDisplayTypeDescription(iLookupItem.getDescription());

                if (this.getView() != null) {
                    TextView lTxtDisplayType = (TextView)this.getView().findViewById(R.id.lbl_ir_display_type);
                    lTxtDisplayType.setText(this.mEditedIr.getDisplayTypeDescription());
                }

                //-- set/update payable types spinner adapter
                String[] lPayableTypesList = this.getResources().getStringArray((lIrDisplayType != null) && lIrDisplayType.showPrepaid() ? R.array.payable_types_with_prepaid : R.array.payable_types_without_prepaid);
                ArrayAdapter<String> lArrayAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, lPayableTypesList);
                lArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner lSpinnerPayableType = (Spinner) this.getView().findViewById(R.id.spinner_ir_payable_type);
                lSpinnerPayableType.setAdapter(lArrayAdapter);
                break;

            //-- expense type
            case EXPENSE_TYPE:
                // Expense type is kept as the description text only; no id is stored for it.
                this.mEditedIr.setExpenseType(iLookupItem.getDescription());

                if (this.getView() != null) {
                    TextView lTxtExpenseType = (TextView)this.getView().findViewById(R.id.lbl_ir_expense_type);
                    lTxtExpenseType.setText(this.mEditedIr.getExpenseType());
                }
                break;

            //-- payee
            case PAYEE:
                // A new payee takes id, type and name from the lookup item. The old payee's
                // address fields are cleared rather than left beside the new name, so the address
                // labels go blank.
                this.mEditedIr.setPayeeId(iLookupItem.getId());
                this.mEditedIr.setPayeeType(iLookupItem.getPayeeType());
                this.mEditedIr.setPayeeName(iLookupItem.getDescription());
                //-- clear address details of the previous payee
                this.mEditedIr.setPayeeAddress1("");
                this.mEditedIr.setPayeeAddress2("");
                this.mEditedIr.setPayeeAddress3("");
                this.mEditedIr.setPayeeCity("");
                this.mEditedIr.setPayeeEmail("");
                this.mEditedIr.setPayeeOfficePhone("");
                this.mEditedIr.setPayeeState("");
                this.mEditedIr.setPayeeZipCode("");

                if (this.getView() != null) {
                    TextView lTxtVendorName = (TextView)this.getView().findViewById(R.id.lbl_ir_vendor_name);
                    lTxtVendorName.setText(this.mEditedIr.getPayeeName());
                    TextView lTxtVendorAddressStreet = (TextView)this.getView().findViewById(R.id.lbl_ir_vendor_address_street);
                    lTxtVendorAddressStreet.setText("");
                    TextView lTxtVendorAddressCity = (TextView)this.getView().findViewById(R.id.lbl_ir_vendor_address_city);
                    lTxtVendorAddressCity.setText("");
                    lTxtVendorAddressCity = (TextView)this.getView().findViewById(R.id.lbl_ir_vendor_address_city);
                    lTxtVendorAddressCity.setText("");
                }
                break;

            //-- ir cash account
            case IR_CASH_ACCOUNT:
                // Cash account, and the AP, funding entity and company cases below, store id, code
                // and description together and refresh both the code label and the description
                // label.
                this.mEditedIr.setCashAccountId(iLookupItem.getId());
                this.mEditedIr.setCashAccountCode(iLookupItem.getCode());
                this.mEditedIr.setCashAccountDescription(iLookupItem.getDescription());

                if (this.getView() != null) {
                    TextView lTxtCashAccountCode    = (TextView)this.getView().findViewById(R.id.lbl_ir_cash_account_code);
                    lTxtCashAccountCode.setText(this.mEditedIr.getCashAccountCode());
                    TextView lTxtCashAccountDescription = (TextView)this.getView().findViewById(R.id.lbl_ir_cash_account_description);
                    lTxtCashAccountDescription.setText(this.mEditedIr.getCashAccountDescription());
                }
                break;

            //-- ir ap account
            case IR_AP_ACCOUNT:
                this.mEditedIr.setApAccountId(iLookupItem.getId());
                this.mEditedIr.setApAccountCode(iLookupItem.getCode());
                this.mEditedIr.setApAccountDescription(iLookupItem.getDescription());

                if (this.getView() != null) {
                    TextView lTxtApAccountCode    = (TextView)this.getView().findViewById(R.id.lbl_ir_ap_account_code);
                    lTxtApAccountCode.setText(this.mEditedIr.getApAccountCode());
                    TextView lTxtApAccountDescription = (TextView)this.getView().findViewById(R.id.lbl_ir_ap_account_description);
                    lTxtApAccountDescription.setText(this.mEditedIr.getApAccountDescription());
                }
                break;

            //-- workflow
            case WORKFLOW:
                // Workflow changes only mEditedIr; no label is updated in this case.
                this.mEditedIr.setWorkflowId(iLookupItem.getId());
                this.mEditedIr.setWorkflowName(iLookupItem.getDescription());
                break;

            //-- funding entity
            case FUNDING_ENTITY:
                // Funding entity and company ids are what enableSaveButton checks when the display
                // type shows those fields.
                this.mEditedIr.setFundingEntityId(iLookupItem.getId());
                this.mEditedIr.setFundingEntityCode(iLookupItem.getCode());
                this.mEditedIr.setFundingEntityDescription(iLookupItem.getDescription());

                if (this.getView() != null) {
                    TextView lTxtFundingEntityCode = (TextView)this.getView().findViewById(R.id.lbl_ir_funding_entity_code);
                    lTxtFundingEntityCode.setText(this.mEditedIr.getFundingEntityCode());
                    TextView lTxtFundingEntityDescription = (TextView)this.getView().findViewById(R.id.lbl_ir_funding_entity_description);
                    lTxtFundingEntityDescription.setText(this.mEditedIr.getFundingEntityDescription());
                }
                break;

            //-- company
            case COMPANY:
                this.mEditedIr.setCompanyId(iLookupItem.getId());
                this.mEditedIr.setCompanyCode(iLookupItem.getCode());
                this.mEditedIr.setCompanyDescription(iLookupItem.getDescription());

                if (this.getView() != null) {
                    TextView lTxtCompanyCode = (TextView)this.getView().findViewById(R.id.lbl_ir_company_code);
                    lTxtCompanyCode.setText(this.mEditedIr.getCompanyCode());
                    TextView lTxtCompanyDescription = (TextView)this.getView().findViewById(R.id.lbl_ir_company_description);
                    lTxtCompanyDescription.setText(this.mEditedIr.getCompanyDescription());
                }
                break;
        }

        //-- update UI
        this.updateUi(this.mEditedIr);
        // updateUi already calls enableSaveButton when a view exists. This second call repeats the
        // same check.
        this.enableSaveButton();
    }
    @Override
    public void didDeselectLookupValue(Common.LookUpType iLookUpType, LookupItem iLookupItem) {

        // Deselecting resets a field to its empty state: ids to 0, text to "", payee type back to
        // VENDOR. These are the values enableSaveButton treats as missing, so clearing a required
        // field dims the save button.
        switch (iLookUpType) {
            //-- display type
            case DISPLAY_TYPE:
                //-- reset display type
                this.mEditedIr.setDisplayTypeId(0);
                this.mEditedIr.setDisplayTypeDescription("");

                if (this.getView() != null) {
                    TextView lTxtDisplayType = (TextView)this.getView().findViewById(R.id.lbl_ir_display_type);
                    lTxtDisplayType.setText(this.mEditedIr.getDisplayTypeDescription());
                }
                break;

            //-- expense type
            case EXPENSE_TYPE:
                this.mEditedIr.setExpenseType("");

                if (this.getView() != null) {
                    TextView lTxtExpenseType = (TextView)this.getView().findViewById(R.id.lbl_ir_expense_type);
                    lTxtExpenseType.setText(this.mEditedIr.getExpenseType());
                }
                break;

            //-- payee
            case PAYEE:
                // Deselecting the payee also clears the whole address, so the vendor labels go
                // empty together.
                this.mEditedIr.setPayeeId(0);
                this.mEditedIr.setPayeeType(Common.PayeeType.VENDOR);
                this.mEditedIr.setPayeeName("");
                this.mEditedIr.setPayeeAddress1("");
                this.mEditedIr.setPayeeAddress2("");
                this.mEditedIr.setPayeeAddress3("");
                this.mEditedIr.setPayeeCity("");
                this.mEditedIr.setPayeeEmail("");
                this.mEditedIr.setPayeeOfficePhone("");
                this.mEditedIr.setPayeeState("");
                this.mEditedIr.setPayeeZipCode("");

                if (this.getView() != null) {
                    TextView lTxtVendorName = (TextView)this.getView().findViewById(R.id.lbl_ir_vendor_name);
                    lTxtVendorName.setText("");
                    TextView lTxtVendorAddressStreet = (TextView)this.getView().findViewById(R.id.lbl_ir_vendor_address_street);
                    lTxtVendorAddressStreet.setText("");
                    TextView lTxtVendorAddressCity = (TextView)this.getView().findViewById(R.id.lbl_ir_vendor_address_city);
                    lTxtVendorAddressCity.setText("");
                    lTxtVendorAddressCity = (TextView)this.getView().findViewById(R.id.lbl_ir_vendor_address_city);
                    lTxtVendorAddressCity.setText("");
                }
                break;

            //-- ir cash account
            case IR_CASH_ACCOUNT:
                this.mEditedIr.setCashAccountId(0);
                this.mEditedIr.setCashAccountCode("");
                this.mEditedIr.setCashAccountDescription("");

                if (this.getView() != null) {
                    TextView lTxtCashAccountCode    = (TextView)this.getView().findViewById(R.id.lbl_ir_cash_account_code);
                    lTxtCashAccountCode.setText("");
                    TextView lTxtCashAccountDescription = (TextView)this.getView().findViewById(R.id.lbl_ir_cash_account_description);
                    lTxtCashAccountDescription.setText("");
                }
                break;

            //-- ir ap account
            case IR_AP_ACCOUNT:
                this.mEditedIr.setApAccountId(0);
                this.mEditedIr.setApAccountCode("");
                this.mEditedIr.setApAccountDescription("");

                if (this.getView() != null) {
                    TextView lTxtApAccountCode    = (TextView)this.getView().findViewById(R.id.lbl_ir_ap_account_code);
                    lTxtApAccountCode.setText("");
                    TextView lTxtApAccountDescription = (TextView)this.getView().findViewById(R.id.lbl_ir_ap_account_description);
                    lTxtApAccountDescription.setText("");
                }
                break;

            //-- workflow
            case WORKFLOW:
                // Clearing the workflow also blanks lbl_ir_workflow, a label the selection case
                // above does not write.
                this.mEditedIr.setWorkflowId(0);
                this.mEditedIr.setWorkflowName("");

                if (this.getView() != null) {
                    TextView lTxtWorkflow = (TextView)this.getView().findViewById(R.id.lbl_ir_workflow);
                    lTxtWorkflow.setText("");
                }
                break;

            //-- funding entity
            case FUNDING_ENTITY:
                this.mEditedIr.setFundingEntityId(0);
                this.mEditedIr.setFundingEntityCode("");
                this.mEditedIr.setFundingEntityDescription("");

                if (this.getView() != null) {
                    TextView lTxtFundingEntityCode = (TextView)this.getView().findViewById(R.id.lbl_ir_funding_entity_code);
                    lTxtFundingEntityCode.setText("");
                    TextView lTxtFundingEntityDescription = (TextView)this.getView().findViewById(R.id.lbl_ir_funding_entity_description);
                    lTxtFundingEntityDescription.setText("");
                }
                break;

            //-- company
            case COMPANY:
                this.mEditedIr.setCompanyId(0);
                this.mEditedIr.setCompanyCode("");
                this.mEditedIr.setCompanyDescription("");

                if (this.getView() != null) {
                    TextView lTxtCompanyCode = (TextView)this.getView().findViewById(R.id.lbl_ir_company_code);
                    lTxtCompanyCode.setText("");
                    TextView lTxtCompanyDescription = (TextView)this.getView().findViewById(R.id.lbl_ir_company_description);
                    lTxtCompanyDescription.setText("");
                }
                break;
        }

        //-- update UI
        this.updateUi(this.mEditedIr);
        this.enableSaveButton();
    }
    @Override
    public void didDeselectAllLookupValues(Common.LookUpType iLookUpType) {

        // Performs the same resets as didDeselectLookupValue, for when the lookup reports all
        // values cleared at once. The only difference is that the workflow label is set from the
        // now-empty name instead of a literal empty string.
        switch (iLookUpType) {
            //-- display type
            case DISPLAY_TYPE:
                //-- reset display type
                this.mEditedIr.setDisplayTypeId(0);
                this.mEditedIr.setDisplayTypeDescription("");

                if (this.getView() != null) {
                    TextView lTxtDisplayType = (TextView)this.getView().findViewById(R.id.lbl_ir_display_type);
                    lTxtDisplayType.setText(this.mEditedIr.getDisplayTypeDescription());
                }
                break;

            //-- expense type
            case EXPENSE_TYPE:
                this.mEditedIr.setExpenseType("");

                if (this.getView() != null) {
                    TextView lTxtExpenseType = (TextView)this.getView().findViewById(R.id.lbl_ir_expense_type);
                    lTxtExpenseType.setText(this.mEditedIr.getExpenseType());
                }
                break;

            //-- payee
            case PAYEE:
                this.mEditedIr.setPayeeId(0);
                this.mEditedIr.setPayeeType(Common.PayeeType.VENDOR);
                this.mEditedIr.setPayeeName("");
                this.mEditedIr.setPayeeAddress1("");
                this.mEditedIr.setPayeeAddress2("");
                this.mEditedIr.setPayeeAddress3("");
                this.mEditedIr.setPayeeCity("");
                this.mEditedIr.setPayeeEmail("");
                this.mEditedIr.setPayeeOfficePhone("");
                this.mEditedIr.setPayeeState("");
                this.mEditedIr.setPayeeZipCode("");

                if (this.getView() != null) {
                    TextView lTxtVendorName = (TextView)this.getView().findViewById(R.id.lbl_ir_vendor_name);
                    lTxtVendorName.setText("");
                    TextView lTxtVendorAddressStreet = (TextView)this.getView().findViewById(R.id.lbl_ir_vendor_address_street);
                    lTxtVendorAddressStreet.setText("");
                    TextView lTxtVendorAddressCity = (TextView)this.getView().findViewById(R.id.lbl_ir_vendor_address_city);
                    lTxtVendorAddressCity.setText("");
                    lTxtVendorAddressCity = (TextView)this.getView().findViewById(R.id.lbl_ir_vendor_address_city);
                    lTxtVendorAddressCity.setText("");
                }
                break;

            //-- ir cash account
            case IR_CASH_ACCOUNT:
                this.mEditedIr.setCashAccountId(0);
                this.mEditedIr.setCashAccountCode("");
                this.mEditedIr.setCashAccountDescription("");

                if (this.getView() != null) {
                    TextView lTxtCashAccountCode    = (TextView)this.getView().findViewById(R.id.lbl_ir_cash_account_code);
                    lTxtCashAccountCode.setText("");
                    TextView lTxtCashAccountDescription = (TextView)this.getView().findViewById(R.id.lbl_ir_cash_account_description);
                    lTxtCashAccountDescription.setText("");
                }
                break;

            //-- ir ap account
            case IR_AP_ACCOUNT:
                this.mEditedIr.setApAccountId(0);
                this.mEditedIr.setApAccountCode("");
                this.mEditedIr.setApAccountDescription("");

                if (this.getView() != null) {
                    TextView lTxtApAccountCode    = (TextView)this.getView().findViewById(R.id.lbl_ir_ap_account_code);
                    lTxtApAccountCode.setText("");
                    TextView lTxtApAccountDescription = (TextView)this.getView().findViewById(R.id.lbl_ir_ap_account_description);
                    lTxtApAccountDescription.setText("");
                }
                break;

            //-- workflow
            case WORKFLOW:
                this.mEditedIr.setWorkflowId(0);
                this.mEditedIr.setWorkflowName("");

                // After the reset the workflow name is "", so this writes the same empty text as
                // the single deselect does.
                if (this.getView() != null) {
                    TextView lTxtWorkflow = (TextView)this.getView().findViewById(R.id.lbl_ir_workflow);
                    lTxtWorkflow.setText(this.mEditedIr.getWorkflowName());
                }
                break;

            //-- funding entity
            case FUNDING_ENTITY:
                this.mEditedIr.setFundingEntityId(0);
                this.mEditedIr.setFundingEntityCode("");
                this.mEditedIr.setFundingEntityDescription("");

                if (this.getView() != null) {
                    TextView lTxtFundingEntityCode = (TextView)this.getView().findViewById(R.id.lbl_ir_funding_entity_code);
                    lTxtFundingEntityCode.setText("");
                    TextView lTxtFundingEntityDescription = (TextView)this.getView().findViewById(R.id.lbl_ir_funding_entity_description);
                    lTxtFundingEntityDescription.setText("");
                }
                break;

            //-- company
            case COMPANY:
                this.mEditedIr.setCompanyId(0);
                this.mEditedIr.setCompanyCode("");
                this.mEditedIr.setCompanyDescription("");

                if (this.getView() != null) {
                    TextView lTxtCompanyCode = (TextView)this.getView().findViewById(R.id.lbl_ir_company_code);
                    lTxtCompanyCode.setText("");
                    TextView lTxtCompanyDescription = (TextView)this.getView().findViewById(R.id.lbl_ir_company_description);
                    lTxtCompanyDescription.setText("");
                }
                break;
        }

        //-- update UI
        this.updateUi(this.mEditedIr);
        this.enableSaveButton();
    }

    /*******************************
     * Calendar Dialog Interface
     ********************************/
    @Override
    public void updateDate(Common.DateDialogContext iContext, Calendar iCalendar) {
        // The context chosen in showDatePicker selects which date of mEditedIr changes. The label
        // is reformatted from the stored value, and the save button is rechecked because the
        // invoice date and the from/to pair can be required.
        switch (iContext) {
            case IR_EDIT_INVOICE_DATE:
                this.mEditedIr.setInvoiceDate(iCalendar);
                if (this.getView() != null) {
                    TextView lTxtInvoiceDate = (TextView)this.getView().findViewById(R.id.lbl_ir_invoice_date);
                    lTxtInvoiceDate.setText(Formatter.fromCalendarToString(this.mEditedIr.getInvoiceDate(), 1));
                }
                break;

            case IR_EDIT_DUE_DATE:
                this.mEditedIr.setDueDate(iCalendar);
                if (this.getView() != null) {
                    TextView lTxtDueDate = (TextView)this.getView().findViewById(R.id.lbl_ir_due_date);
                    lTxtDueDate.setText(Formatter.fromCalendarToString(this.mEditedIr.getDueDate(), 1));
                }
                break;

            case IR_EDIT_POST_MONTH:
                // Post month is stored as a full Calendar but shown with the month-only formatter.
                this.mEditedIr.setPostMonth(iCalendar);
                if (this.getView() != null) {
                    TextView lTxtPostMonth = (TextView)this.getView().findViewById(R.id.lbl_ir_post_month);
                    lTxtPostMonth.setText(Formatter.fromCalendarToStringMonthOnly(this.mEditedIr.getPostMonth(), 1));
                }
                break;

            case IR_EDIT_FROM_DATE:
                this.mEditedIr.setFromDate(iCalendar);
                if (this.getView() != null) {
                    TextView lTxtFromDate = (TextView)this.getView().findViewById(R.id.lbl_ir_from_date);
                    lTxtFromDate.setText(Formatter.fromCalendarToString(this.mEditedIr.getFromDate(), 1));
                }
                break;

            case IR_EDIT_TO_DATE:
                this.mEditedIr.setToDate(iCalendar);
                if (this.getView() != null) {
                    TextView lTxtToDate = (TextView)this.getView().findViewById(R.id.lbl_ir_to_date);
                    lTxtToDate.setText(Formatter.fromCalendarToString(this.mEditedIr.getToDate(), 1));
                }
                break;
        }
        // Runs once after whichever case matched. A context not listed changes nothing but still
        // rechecks the button.
        this.enableSaveButton();
    }
    @Override
    public void clearDate(Common.DateDialogContext iContext) {
        // Clearing stores null and redraws the label through the same Formatter call with that
        // null value. A cleared invoice date, or a required from or to date, dims the save button.
        switch (iContext) {
            case IR_EDIT_INVOICE_DATE:
                this.mEditedIr.setInvoiceDate(null);
                if (this.getView() != null) {
                    TextView lTxtInvoiceDate = (TextView)this.getView().findViewById(R.id.lbl_ir_invoice_date);
                    lTxtInvoiceDate.setText(Formatter.fromCalendarToString(this.mEditedIr.getInvoiceDate(), 1));
                }
                break;

            case IR_EDIT_DUE_DATE:
                this.mEditedIr.setDueDate(null);
                if (this.getView() != null) {
                    TextView lTxtDueDate = (TextView)this.getView().findViewById(R.id.lbl_ir_due_date);
                    lTxtDueDate.setText(Formatter.fromCalendarToString(this.mEditedIr.getDueDate(), 1));
                }
                break;

            case IR_EDIT_POST_MONTH:
                this.mEditedIr.setPostMonth(null);
                if (this.getView() != null) {
                    TextView lTxtPostMonth = (TextView)this.getView().findViewById(R.id.lbl_ir_post_month);
                    lTxtPostMonth.setText(Formatter.fromCalendarToStringMonthOnly(this.mEditedIr.getPostMonth(), 1));
                }
                break;
        
            case IR_EDIT_FROM_DATE:
                this.mEditedIr.setFromDate(null);
                if (this.getView() != null) {
                    TextView lTxtFromDate = (TextView)this.getView().findViewById(R.id.lbl_ir_from_date);
                    lTxtFromDate.setText(Formatter.fromCalendarToString(this.mEditedIr.getFromDate(), 1));
                }
                break;
        
            case IR_EDIT_TO_DATE:
                this.mEditedIr.setToDate(null);
                if (this.getView() != null) {
                    TextView lTxtToDate = (TextView)this.getView().findViewById(R.id.lbl_ir_to_date);
                    lTxtToDate.setText(Formatter.fromCalendarToString(this.mEditedIr.getToDate(), 1));
                }
                break;
        }
        // The recheck runs after every clear, so the button state follows the field that was just
        // emptied.
        this.enableSaveButton();
    }

    /**
     * Replaces the edited record's detail lines with those of the given record while keeping the
     * same list object, then rechecks the save button.
     */
    public void updateDetails(Ir ir) {
        // Outside edit mode, or when either list is null, nothing is copied and only the recheck
        // runs.
        if (this.mEditedIr != null && this.mEditedIr.getDetails() != null && ir != null && ir.getDetails() != null) {
            this.mEditedIr.getDetails().clear();
            this.mEditedIr.getDetails().addAll(ir.getDetails());
        }
        this.enableSaveButton();
    }

    /**************************************
     * WorkflowNextStepCaller Interface
     **************************************/
    @Override
    public void didSetNextWorkflowStep() {
        //-- hide popup menu
        if (this.mPopupController != null) {
            // After a workflow step the record leaves this screen: the popup closes, the left pane
            // returns, the top back-stack entry is popped at once, and the list is refreshed with
            // nothing selected.
            this.mPopupController.hidePopup();
        }
        //-- show left pane
        if (this.mSplitViewController != null) {
            this.mSplitViewController.showLeftPane();
        }

        //--pop back stack immediate
        getFragmentManager().popBackStackImmediate();

        //-- update IrListFragment
        IrListFragment lIrListFragment = (IrListFragment)this.getFragmentManager().findFragmentByTag("ir_list_fragment");
        // The list fragment is found by its tag, so the refresh is skipped when no fragment
        // carries that tag.
        if (lIrListFragment != null) {
            //-- refresh IrListFragment
            lIrListFragment.refreshList();
            lIrListFragment.clearAllSelectedItems();
            // Selection id 0 leaves no list row marked, which matches the empty pane loaded next.
            lIrListFragment.setSelectedItemObjectId(0);
        }

        //-- load IrEmptyFragment
        IrEmptyFragment lIrEmptyFragment = new IrEmptyFragment();
        FragmentTransaction lFragmentTransaction = getFragmentManager().beginTransaction();
        // An empty placeholder replaces whatever the right pane holds, so nothing from the record
        // is left on screen after the step.
        lFragmentTransaction.replace(R.id.right_pane, lIrEmptyFragment, "ir_empty");
        lFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        lFragmentTransaction.commit();
    }

    /*************
     * ImageTask *
     *************/
    private class ImageTask extends AsyncTask<Void, Void, Void> {
        /**
         * Downloads one image of mIr by index, with its own web-service object and progress
         * dialog. Several instances run for one email, and each writes only its own slot of
         * mImages.
         */
        private final IrImageWs       mWebService      = new IrImageWs();
        /**
         * The progress dialog is created from the activity when the task is constructed, not when
         * it executes.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(IrFragmentTablet.this.getActivity());
        private final int mIndex;

        public ImageTask(int iIndex) {
            this.mIndex = iIndex;
        }
        @Override
        protected void onPreExecute() {
            try {
                this.mProgressDialog.setMessage(IrFragmentTablet.this.getString(R.string.loading));
                // Cancelling the dialog cancels the task, which then runs onCancelled instead of
                // onPostExecute. The slot stays empty, so the email is not composed.
                this.mProgressDialog.setCancelable(true);
                this.mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ImageTask.this.cancel(true);
                    }
                });
                this.mProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        @Override
        protected Void doInBackground(Void... iValues) {
            //--- invoke webservice
            try {
                //--- set parameter
                this.mWebService.setIrId(IrFragmentTablet.this.mIr.getIrId());
                // The index is the image's position within the record, and the same index selects
                // the slot in mImages that is filled on success.
                this.mWebService.setImageIndex(this.mIndex);

                //-- execute webservice
                this.mWebService.invoiceRegisterImage(IrFragmentTablet.this.getActivity());
            } catch (Exception ex) {
                // Any exception stores its message as the error and cancels the task, so the
                // outcome reaches onCancelled rather than onPostExecute.
                this.mWebService.setErrorMessage(ex.getMessage());
                //--- cancel task
                this.cancel(true);
            }
            //-- return success
            return null;
        }
        @Override
        protected void onPostExecute(Void iResult) {
            try {
                //-- dismiss loading dialog
                this.mProgressDialog.dismiss();

                //-- set image
                if (this.mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
                    //--- get image
                    IrFragmentTablet.this.mImages[this.mIndex] = this.mWebService.getImage();

                    //--- now check if all images were downloaded
                    if (allImagesDownloaded()) {
                        // Only the task that completes the set composes the email; earlier tasks
                        // still see an empty slot and stop. Example: with 2 images, if task 1
                        // finishes first, only task 0's completion calls composeEmail(true).
                        composeEmail(true);
                    }
                } else {
                    // Each failed image shows its own error dialog, and the email is not composed
                    // while a slot stays empty.
                    showErrorDialog(this.mWebService.getErrorCode(), this.mWebService.getErrorMessage());
                }
            }catch (Exception iException){
                iException.printStackTrace();
            }
        }
        @Override
        protected void onCancelled() {
            try {
                //--dismiss loading dialog
                this.mProgressDialog.dismiss();

                //--check invalid certificate
                if ("Certificate PIN Error".equals(this.mWebService.getErrorMessage())) {
                    // A "Certificate PIN Error" message opens the invalid-certificate dialog,
                    // whose accepted callback reruns the download for the same index. Any other
                    // failure shows the error dialog.
                    Common.OnInvalidCertificateAcceptance invalidCertificateAcceptance = new com.evremex.payscan.util.Common.OnInvalidCertificateAcceptance(){
                        @Override
                        public void accepted(){
                            //-- retry task
                            (new ImageTask(mIndex)).execute();
                        }
                    };
                    Common.getInvalidCertificateAlertDialog(IrFragmentTablet.this.getActivity(),invalidCertificateAcceptance).show();

                }//--or show error dialog
                else{
                    //-- show error dialog
                    showErrorDialog(this.mWebService.getErrorCode(), this.mWebService.getErrorMessage());
                }
            }catch (Exception iException){
                //--ignore any exception
                iException.printStackTrace();
            }
        }
    }

    /***********************
     * AuditRecordAddTask
     **********************/
    private class AuditRecordAddTask extends AsyncTask<Void, Void, Void> {
        /**
         * Records on the server that an audit email was sent for this record id. It runs after the
         * mail activity returns, and its dialog cannot be cancelled.
         */
        private final AuditRecordAddWs mWebService      = new AuditRecordAddWs();
        private final ProgressDialog  mProgressDialog = new ProgressDialog(IrFragmentTablet.this.getActivity());

        @Override
        protected void onPreExecute() {
            try {
                this.mProgressDialog.setMessage(IrFragmentTablet.this.getString(R.string.loading));
                this.mProgressDialog.setCancelable(false);
                this.mProgressDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        @Override
        protected Void doInBackground(Void... iValues) {
            //--- invoke webservice
            try {
                //--- set parameter
                this.mWebService.setObjectId(IrFragmentTablet.this.mIrId);
                this.mWebService.setObjectType(Common.ObjectType.INVOICE_REGISTER);
                // The audit message text is fixed; the object id and type identify the record.
                this.mWebService.setMessage("Audit Email Sent");

                //-- execute webservice
                this.mWebService.addAuditRecord(IrFragmentTablet.this.getActivity());
            } catch (Exception ex) {
                this.mWebService.setErrorMessage(ex.getMessage());
                //--- cancel task
                this.cancel(true);
            }
            //-- return success
            return null;
        }
        @Override
        protected void onPostExecute(Void iResult) {
            //-- dismiss loading dialog
            try {
                // On completion only the dialog is dismissed. No success message is shown.
                this.mProgressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        @Override
        protected void onCancelled() {
            //-- dismiss loading dialog
            try {
                this.mProgressDialog.dismiss();
                //--check invalid certificate
                if ("Certificate PIN Error".equals(this.mWebService.getErrorMessage())) {
                    Common.OnInvalidCertificateAcceptance invalidCertificateAcceptance = new com.evremex.payscan.util.Common.OnInvalidCertificateAcceptance(){
                        @Override
                        public void accepted(){
                            //-- retry task
                            (new IrFragmentTablet.AuditRecordAddTask()).execute();
                        }
                    };
                    Common.getInvalidCertificateAlertDialog(IrFragmentTablet.this.getActivity(),invalidCertificateAcceptance).show();

                }//--or show error dialog
                else{
                    //-- show error dialog
                    showErrorDialog(this.mWebService.getErrorCode(), this.mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /*********************
     * ValidateIrTask: Web Service Invoker for Ir Validation
     ********************/
    private class ValidateIrTask extends AsyncTask<Void, Void, Void> {
        /**
         * Asks the server whether the record is valid and shows either the valid message or the
         * list of reasons.
         */
        private final IrValidateWs          mWebService     = new IrValidateWs();
        private final ProgressDialog        mProgressDialog = new ProgressDialog(IrFragmentTablet.this.getActivity());
        /**
         * Set when the user cancels the dialog, so a deliberate cancel does not also produce an
         * error dialog.
         */
        private boolean                     mHideWarning    = false;

        @Override
        protected void onPreExecute() {
            try {
                // The id is set on the UI thread before the request starts, and the validate
                // button is reachable only in view mode.
                this.mWebService.setIrId(IrFragmentTablet.this.mIrId);
                this.mProgressDialog.setMessage(IrFragmentTablet.this.getString(R.string.loading));
                this.mProgressDialog.setCancelable(true);
                this.mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface iDialog) {
                        mHideWarning = true;
                        ValidateIrTask.this.cancel(true);
                    }
                });
                this.mProgressDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        @Override
        protected Void doInBackground(Void... iValues) {
            //--- invoke webservice
            try {
                this.mWebService.invoiceRegisterValidate(IrFragmentTablet.this.getActivity());
            } catch (Exception ex) {
                this.mWebService.setErrorMessage(ex.getMessage());
                //-- cancel task
                this.cancel(true);
            }
            //-- return success
            return null;
        }
        @Override
        protected void onPostExecute(Void iResult) {
            //-- dismiss loading dialog
            try {
                this.mProgressDialog.dismiss();
                // Validation can be started while a pull-to-refresh is running, so the refresh
                // spinner is stopped along with the dialog.
                IrFragmentTablet.this.mRefreshView.setRefreshing(false);

                if (this.mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
                    //-- show alert
                    if (this.mWebService.isValidIR()) {
                        SimpleDialog.createInformationDialog(
                                IrFragmentTablet.this.getActivity(),
                                "",
                                IrFragmentTablet.this.getString(R.string.valid_ir)
                        );
                    } else {
                        // Reasons are joined with newlines into one message. Example: reasons A
                        // and B give "A\nB".
                        StringBuilder lInvalidReasons = new StringBuilder();
                        for (String lReason : this.mWebService.getInvalidReasons()) {
                            if (lInvalidReasons.length() > 0) {
                                lInvalidReasons.append("\n");
                            }
                            lInvalidReasons.append(lReason);
                        }
                        //--- avoid showing a dialog with an empty message
                        if (lInvalidReasons.length() == 0) {
                            // With no reasons at all, a single space keeps the dialog from having
                            // an empty message.
                            lInvalidReasons.append(" ");
                        }
                        SimpleDialog.createInformationDialog(
                                IrFragmentTablet.this.getActivity(),
                                "",
                                lInvalidReasons.toString()
                        );
                    }
                } else {
                    if (!this.mHideWarning) {
                        showErrorDialog(this.mWebService.getErrorCode(), this.mWebService.getErrorMessage());
                    }
                }
            } catch (Exception ex) {
                // A failure while showing the result falls back to the error dialog unless the
                // user cancelled.
                if (!this.mHideWarning) {
                    showErrorDialog(this.mWebService.getErrorCode(), this.mWebService.getErrorMessage());
                }
            }
        }
        @Override
        protected void onCancelled() {
            try {
                //-- dismiss loading dialog
                this.mProgressDialog.dismiss();
                IrFragmentTablet.this.mRefreshView.setRefreshing(false);
                //--check invalid certificate
                if ("Certificate PIN Error".equals(this.mWebService.getErrorMessage())) {
                    Common.OnInvalidCertificateAcceptance invalidCertificateAcceptance = new com.evremex.payscan.util.Common.OnInvalidCertificateAcceptance(){
                        @Override
                        public void accepted(){
                            //-- retry task
                            (new IrFragmentTablet.ValidateIrTask()).execute();
                        }
                    };
                    Common.getInvalidCertificateAlertDialog(IrFragmentTablet.this.getActivity(),invalidCertificateAcceptance).show();

                }//--or show error dialog
                else{
                    //--show error dialog
                    if (!this.mHideWarning) {
                        showErrorDialog(this.mWebService.getErrorCode(), this.mWebService.getErrorMessage());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /*********************
     * IrEditCreateTask: Web Service Invoker for Ir Edit/Create
     ********************/
    private class IrEditCreateTask extends AsyncTask<Void, Void, Void> {
        /**
         * Sends mEditedIr with its display type to the create or edit service and, on success,
         * leaves edit mode and reloads the saved record.
         */
        private final IrEditCreateWs        mWebService     = new IrEditCreateWs();
        ProgressDialog      mProgressDialog = new ProgressDialog(IrFragmentTablet.this.getActivity());
        private boolean                     mHideWarning    = false;

        @Override
        protected void onPreExecute() {
            try {
                this.mProgressDialog.setMessage(IrFragmentTablet.this.getString(R.string.loading));
                this.mProgressDialog.setCancelable(true);
                this.mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface iDialog) {
                        mHideWarning = true;
                        IrEditCreateTask.this.cancel(true);
                    }
                });
                this.mProgressDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        @Override
        protected Void doInBackground(Void... iValues) {
            //--- invoke webservice
            try {
                //-- get selected display type
                IrDisplayType lDisplayType = null;
                // The display type is looked up again from mIrEditInfo on the worker thread, and
                // the request sends mEditedIr as it stands when the task runs.
                for (int i = 0; i < IrFragmentTablet.this.mIrEditInfo.getDisplayTypes().size(); i++) {
                    IrDisplayType lIrDisplayType = IrFragmentTablet.this.mIrEditInfo.getDisplayTypes().get(i);
                    if (lIrDisplayType.getId() == IrFragmentTablet.this.mEditedIr.getDisplayTypeId()) {
                        lDisplayType = lIrDisplayType;
                        break;
                    }
                }

                //-- update web service parameters
                this.mWebService.setDisplayType(lDisplayType);
                // The same call serves both a new record (id 0) and an existing one; the id
                // returned afterwards is what onPostExecute keeps.
                this.mWebService.setIr(IrFragmentTablet.this.mEditedIr);
                this.mWebService.invoiceRegisterEditCreate(IrFragmentTablet.this.getActivity());
            } catch (Exception ex) {
                ex.printStackTrace();
                this.mWebService.setErrorMessage(ex.getMessage());
                //-- cancel task
                this.cancel(true);
            }
            //-- return success
            return null;
        }
        @Override
        protected void onPostExecute(Void iResult) {
            //-- dismiss loading dialog
            try {
                this.mProgressDialog.dismiss();

                if (this.mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
                    // The returned id replaces mIrId, so a new record becomes an existing one.
                    // toViewMode drops mEditedIr, and IrTask reloads the record by that id.
                    IrFragmentTablet.this.mIrId = this.mWebService.getIrId();
                    IrFragmentTablet.this.toViewMode();
                    (new IrTask()).execute();
                } else {
                    // On failure the fragment stays in edit mode with mEditedIr intact, so the
                    // user can correct the values and save again.
                    if (!this.mHideWarning) {
                        showErrorDialog(this.mWebService.getErrorCode(), this.mWebService.getErrorMessage());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (!this.mHideWarning) {
                    this.mWebService.setErrorMessage(ex.getMessage());
                    showErrorDialog(this.mWebService.getErrorCode(), this.mWebService.getErrorMessage());
                }
            }
        }
        @Override
        protected void onCancelled() {
            try {
                //-- dismiss loading dialog
                this.mProgressDialog.dismiss();
                IrFragmentTablet.this.mRefreshView.setRefreshing(false);
                //--check invalid certificate
                if ("Certificate PIN Error".equals(this.mWebService.getErrorMessage())) {
                    Common.OnInvalidCertificateAcceptance invalidCertificateAcceptance = new com.evremex.payscan.util.Common.OnInvalidCertificateAcceptance(){
                        @Override
                        public void accepted(){
                            //-- retry task
                            (new IrFragmentTablet.IrEditCreateTask()).execute();
                        }
                    };
                    Common.getInvalidCertificateAlertDialog(IrFragmentTablet.this.getActivity(),invalidCertificateAcceptance).show();

                }//--or show error dialog
                else{
                    //--show error dialog
                    if (!this.mHideWarning) {
                        showErrorDialog(this.mWebService.getErrorCode(), this.mWebService.getErrorMessage());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /*********************
     * IrEditInfoTask: Web Service Invoker for Edit Ir Information
     ********************/
    private class IrEditInfoTask extends AsyncTask<Void, Void, Void> {
        /**
         * Loads the edit rules for mIrId, which is 0 for a new record, and enters edit mode once
         * they arrive.
         */
        private final IrEditInfoWs        mWebService     = new IrEditInfoWs();
        ProgressDialog      mProgressDialog = new ProgressDialog(IrFragmentTablet.this.getActivity());
        private boolean                     mHideWarning    = false;

        @Override
        protected void onPreExecute() {
            try {
                // mIrEditInfo is cleared before loading. Checks that test it for null treat fields
                // as not editable until the new rules arrive, and after a failure it stays null.
                IrFragmentTablet.this.mIrEditInfo = null;
                this.mProgressDialog.setMessage(IrFragmentTablet.this.getString(R.string.loading));
                this.mProgressDialog.setCancelable(true);
                this.mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface iDialog) {
                        mHideWarning = true;
                        IrEditInfoTask.this.cancel(true);
                    }
                });
                this.mProgressDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        @Override
        protected Void doInBackground(Void... iValues) {
            //--- invoke webservice
            try {
                // The id is read on the worker thread; the edit button that starts this task is
                // hidden while editing.
                this.mWebService.setIrId(IrFragmentTablet.this.mIrId);
                this.mWebService.invoiceRegisterEditInfo(IrFragmentTablet.this.getActivity());
            } catch (Exception ex) {
                this.mWebService.setErrorMessage(ex.getMessage());
                //-- cancel task
                this.cancel(true);
            }
            //-- return success
            return null;
        }
        @Override
        protected void onPostExecute(Void iResult) {
            //-- dismiss loading dialog
            try {
                this.mProgressDialog.dismiss();
                IrFragmentTablet.this.mRefreshView.setRefreshing(false);

                if (this.mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
                    IrFragmentTablet.this.mIrEditInfo = this.mWebService.getIrEditInfo();
                    // Edit mode starts only after the rules arrive, because toEditMode reads
                    // display types, payment methods and editable flags from mIrEditInfo.
                    IrFragmentTablet.this.toEditMode();
                } else {
                    showErrorDialog(this.mWebService.getErrorCode(), this.mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                if (!this.mHideWarning) {
                    this.mWebService.setErrorMessage(ex.getMessage());
                    showErrorDialog(this.mWebService.getErrorCode(), this.mWebService.getErrorMessage());
                }
                ex.printStackTrace();
            }
        }
        @Override
        protected void onCancelled() {
            try {
                //-- dismiss loading dialog
                this.mProgressDialog.dismiss();
                IrFragmentTablet.this.mRefreshView.setRefreshing(false);
                //--check invalid certificate
                if ("Certificate PIN Error".equals(this.mWebService.getErrorMessage())) {
                    Common.OnInvalidCertificateAcceptance invalidCertificateAcceptance = new com.evremex.payscan.util.Common.OnInvalidCertificateAcceptance(){
                        @Override
                        public void accepted(){
                            //-- retry task
                            (new IrFragmentTablet.IrEditInfoTask()).execute();
                        }
                    };
                    Common.getInvalidCertificateAlertDialog(IrFragmentTablet.this.getActivity(),invalidCertificateAcceptance).show();

                }//--or show error dialog
                else{
                    //--show error dialog
                    if (!this.mHideWarning) {
                        showErrorDialog(this.mWebService.getErrorCode(), this.mWebService.getErrorMessage());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /*********************
     * IrTask: Web Service Invoker for Ir Display
     ********************/
    private class IrTask extends AsyncTask<Void, Void, Void> {
        /**
         * Fetches the record for mIrId and redraws the fragment in view mode. It is started by the
         * first load, pull-to-refresh, refreshView and a successful save.
         */
        private final IrWs            mWebService     = new IrWs();
        private final ProgressDialog  mProgressDialog = new ProgressDialog(IrFragmentTablet.this.getActivity());
        private boolean               mHideWarning    = false;

        @Override
        protected void onPreExecute() {
            try {
                this.mProgressDialog.setMessage(IrFragmentTablet.this.getString(R.string.loading));
                this.mProgressDialog.setCancelable(true);
                this.mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface iDialog) {
                        mHideWarning = true;
                        IrTask.this.cancel(true);
                    }
                });
                this.mProgressDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        @Override
        protected Void doInBackground(Void... iValues) {
            //--- invoke webservice
            try {
                // The id is read when the task runs, so a reload after a save uses the id that
                // IrEditCreateTask stored just before.
                this.mWebService.setIrId(IrFragmentTablet.this.mIrId);
                this.mWebService.invoiceRegister(IrFragmentTablet.this.getActivity());
            } catch (Exception ex) {
                this.mWebService.setErrorMessage(ex.getMessage());
                //-- cancel task
                this.cancel(true);
            }
            //-- return success
            return null;
        }
        @Override
        protected void onPostExecute(Void iResult) {
            //-- dismiss loading dialog
            try {
                this.mProgressDialog.dismiss();
                IrFragmentTablet.this.mRefreshView.setRefreshing(false);

                if (this.mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
                    // The loaded record replaces mIr, and toViewMode redraws it. Pull-to-refresh
                    // is disabled in edit mode, and a reload after a save comes after mEditedIr
                    // has already been cleared.
                    IrFragmentTablet.this.mIr = this.mWebService.getIr();
                    IrFragmentTablet.this.toViewMode();
                } else {
                    if (!this.mHideWarning) {
                        showErrorDialog(this.mWebService.getErrorCode(), this.mWebService.getErrorMessage());
                    }
                }
            } catch (Exception ex) {
                // An exception while drawing the result shows the error dialog unless the user
                // cancelled, and mIr keeps whatever was assigned before the failure.
                if (!this.mHideWarning) {
                    this.mWebService.setErrorMessage(ex.getMessage());
                    showErrorDialog(this.mWebService.getErrorCode(), this.mWebService.getErrorMessage());
                }
                ex.printStackTrace();
            }
        }
        @Override
        protected void onCancelled() {
            try {
                //-- dismiss loading dialog
                this.mProgressDialog.dismiss();
                IrFragmentTablet.this.mRefreshView.setRefreshing(false);
                //--check invalid certificate
                if ("Certificate PIN Error".equals(this.mWebService.getErrorMessage())) {
                    Common.OnInvalidCertificateAcceptance invalidCertificateAcceptance = new com.evremex.payscan.util.Common.OnInvalidCertificateAcceptance(){
                        @Override
                        public void accepted(){
                            //-- retry task
                            (new IrFragmentTablet.IrTask()).execute();
                        }
                    };
                    Common.getInvalidCertificateAlertDialog(IrFragmentTablet.this.getActivity(),invalidCertificateAcceptance).show();

                }//--or show error dialog
                else{
                    //--show error dialog
                    if (!this.mHideWarning) {
                        showErrorDialog(this.mWebService.getErrorCode(), this.mWebService.getErrorMessage());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
