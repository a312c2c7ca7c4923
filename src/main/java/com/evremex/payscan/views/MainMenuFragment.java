/*
 * Builds the app's main navigation menu and keeps its approval-count badges current. onCreateView
 * labels the menu rows and gives them click handlers that, when the server version allows, hide
 * the drawer, empty the left, right and popup containers with clearAllFragments, and put a new
 * screen into the pane that suits the screen size. Count tasks for purchase orders, invoice
 * registers and payables write into the count fields and badges, and five completion flags decide
 * when the pull-to-refresh spinner stops. Most request failures end in one shared retry dialog,
 * and the lookup callbacks store the chosen procurement expense type before opening the
 * procurement screen. The three controllers must be set through their setters before any row is
 * clicked.
 */
package com.evremex.payscan.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Ir;
import com.evremex.payscan.classes.LookupItem;
import com.evremex.payscan.classes.Po;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Common.LookUpType;
import com.evremex.payscan.util.Common.OnInvalidCertificateAcceptance;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.LookUpCaller;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.util.SplitViewController;
import com.evremex.payscan.webservices.IrBatchCreateWs;
import com.evremex.payscan.webservices.IrCountWs;
import com.evremex.payscan.webservices.PayableCountWs;
import com.evremex.payscan.webservices.PoCountWs;
import com.evremex.payscan.webservices.WebServiceUtil;
import com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode;

import java.util.ArrayList;

/**
 * The fragment acts as a BackKeyListener that declines back presses, and as a LookUpCaller, so the
 * expense-type LookUpFragment opened by showLookup can report its selection through the did...
 * methods below.
 */
public class MainMenuFragment extends Fragment implements BackKeyListener, LookUpCaller{
    public static final String FRAGMENT_NAME = "main_menu_fragment";

    /**
     * The host sets these through the setters below. Row handlers call the drawer and split-view
     * controllers without a null check. showProcurementSite and showLookup check the popup
     * controller before using it, and showLookup also checks the split-view controller.
     */
    private DrawerController mDrawerController;
    private SplitViewController mSplitViewController;
    private PopupController mPopupController;

    private SwipeRefreshLayout mRefreshView;

    /**
     * Cached counts for the five badges. A negative value means no count is known yet.
     * onActivityCreated fetches a count that is still negative and redraws one that is zero or
     * more, and the update methods show "-" for a negative value. Count tasks overwrite a field
     * only on a successful reply.
     */
    private int mPoApprovalCount = -1;
    private int mIrApprovalCount = -1;
    private int mPoPrefApprovalCount = -1;
    private int mIrPrefApprovalCount = -1;
    private int mPayableApprovalCount = -1;

    /**
     * Completion flags for the five count tasks. A task clears its flag in onPreExecute and sets
     * it once onPostExecute has handled the reply, and the refresh spinner stops when all five are
     * true. Flags for counts that a server tier never requests are set to true in
     * onActivityCreated, so they cannot keep the spinner running.
     */
    private boolean mPoRefreshCompleted;
    private boolean mPoPrefRefreshCompleted;
    private boolean mIrRefreshCompleted;
    private boolean mIrPrefRefreshCompleted;
    private boolean mPayableRefreshCompleted;
    
    /**
     * Stops several failing count tasks from stacking error dialogs. showErrorDialog returns early
     * while this is true, and either dialog button resets it.
     */
    private boolean			mIsDialogShowing;
    
    private AlertDialog     mBatchDialog;

    /**
     * Stores the value in mPoApprovalCount whichever row prefOnly picks, then redraws the
     * preferred or normal PO badge. If the view does not exist yet, updatePoCount draws nothing,
     * and onActivityCreated later shows the stored non-negative count without fetching it.
     * Example: setPoApprovalCount(4, false) before the view is created skips the first PO count
     * request and the badge shows "4".
     */
    public void setPoApprovalCount(int count, boolean prefOnly) {
        mPoApprovalCount = count;

        updatePoCount(mPoApprovalCount, prefOnly);
    }

    /**
     * IR counterpart of setPoApprovalCount. A call with prefOnly true also writes mIrApprovalCount
     * rather than the preferred field; only the badge choice follows prefOnly.
     */
    public void setIrApprovalCount(int count, boolean prefOnly) {
        mIrApprovalCount = count;

        updateIrCount(mIrApprovalCount, prefOnly);
    }

    /**
     * Payable counterpart. onActivityCreated reads the stored value only on servers that pass
     * supportVersion5.
     */
    public void setPayableApprovalCount(int count) {
        mPayableApprovalCount = count;

        updatePayableCount(mPayableApprovalCount);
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

    /**
     * Inflates the menu and wires its rows. Each row layout holds a label lbl_list_item_drawer, a
     * count badge and a spinner that the count tasks swap between. A row whose feature needs a
     * newer server either hides itself (the preferred-approval lists) or stays visible and, when
     * clicked, shows an information dialog built from a server_version_requirement string.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_menu, container, false);

        // Dashboard row. When supportVersion2 passes, the left pane is hidden and the dashboard
        // goes into the right pane on extra-large screens or the left pane otherwise, with no back
        // stack entry. Otherwise an information dialog shows server_version_requirement_704
        // formatted with 11.
        View dashboard = view.findViewById(R.id.main_menu_dashboard);
        TextView txtDashboard = (TextView) dashboard.findViewById(R.id.lbl_list_item_drawer);
        txtDashboard.setText(getString(R.string.payscan_dashboard));
        dashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(v);
                if (Common.supportVersion2(getActivity())) {
                    mDrawerController.hideDrawer();
                    mSplitViewController.hideLeftPane();

                    clearAllFragments();

                    DashboardFragment dashboardFragment = new DashboardFragment();
                    dashboardFragment.setPopupController(mPopupController);
                    dashboardFragment.setDrawerController(mDrawerController);
                    dashboardFragment.setSplitViewController(mSplitViewController);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(Common.isXLargeScreen(getActivity()) ? R.id.right_pane : R.id.left_pane, dashboardFragment, "dashboard_fragment");
                    transaction.commit();

                    // On tablets the left pane is looked up again, and a fragment still attached
                    // there is removed in its own transaction, so only the dashboard remains in
                    // the split view.
                    if (Common.isXLargeScreen(getActivity())) {
                        Fragment leftFragment = getFragmentManager().findFragmentById(R.id.left_pane);
                        if (leftFragment != null) {
                            FragmentTransaction removeFragmentTransaction = getFragmentManager().beginTransaction();
                            removeFragmentTransaction.remove(leftFragment);
                            removeFragmentTransaction.commit();
                        }
                    }
                } else {
                    String message = String.format(getString(R.string.server_version_requirement_704), 11);
                    SimpleDialog.createInformationDialog(getActivity(), "", message);
                }
            }
        });

        // PO approval list, which needs no server version check. On phones the list replaces the
        // left pane and is added to the back stack under its tag. clearAllFragments has just
        // emptied the stack, so a back press undoes only this replace. On tablets the right pane
        // gets a PoEmptyFragment and nothing is added to the back stack.
        View poApprovalList = view.findViewById(R.id.main_menu_po_approval_list);
        TextView poApprovalListText = (TextView) poApprovalList.findViewById(R.id.lbl_list_item_drawer);
        poApprovalListText.setText(getString(R.string.po_approval_list_menu));
        poApprovalList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(v);
                mDrawerController.hideDrawer();
                mSplitViewController.showLeftPane();

                clearAllFragments();

                PoListFragment poListFragment = new PoListFragment();
                poListFragment.setListType(Common.ListType.APPROVAL_ONLY);
                poListFragment.setPopupController(mPopupController);
                poListFragment.setDrawerController(mDrawerController);
                poListFragment.setSplitViewController(mSplitViewController);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.left_pane, poListFragment, "po_list_fragment");
                if (!Common.isXLargeScreen(getActivity())) {
                    transaction.addToBackStack("po_list_fragment");
                }
                transaction.commit();

                if (Common.isXLargeScreen(getActivity())) {
                    PoEmptyFragment poEmptyFragment = new PoEmptyFragment();
                    FragmentTransaction poEmptyTransaction = getFragmentManager().beginTransaction();
                    poEmptyTransaction.replace(R.id.right_pane, poEmptyFragment, "po_empty_fragment");
                    poEmptyTransaction.commit();
                }
            }
        });

        // Preferred-approval PO list. It is wired only when supportVersion510 passes and is hidden
        // otherwise. It shares the PoListFragment tag and back stack name with the approval list
        // and differs only in ListType.PREF_APPROVAL_ONLY.
        View poPrefApprovalList = view.findViewById(R.id.main_menu_po_pref_approval_list);
        if (Common.supportVersion510(getActivity())) {
            TextView poPrefApprovalListText = (TextView) poPrefApprovalList.findViewById(R.id.lbl_list_item_drawer);
            poPrefApprovalListText.setText(getString(R.string.po_pref_approval_list_menu));
            poPrefApprovalList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);
                    mDrawerController.hideDrawer();
                    mSplitViewController.showLeftPane();

                    clearAllFragments();

                    PoListFragment poListFragment = new PoListFragment();
                    poListFragment.setListType(Common.ListType.PREF_APPROVAL_ONLY);
                    poListFragment.setPopupController(mPopupController);
                    poListFragment.setDrawerController(mDrawerController);
                    poListFragment.setSplitViewController(mSplitViewController);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.left_pane, poListFragment, "po_list_fragment");
                    if (!Common.isXLargeScreen(getActivity())) {
                        transaction.addToBackStack("po_list_fragment");
                    }
                    transaction.commit();

                    if (Common.isXLargeScreen(getActivity())) {
                        PoEmptyFragment poEmptyFragment = new PoEmptyFragment();
                        FragmentTransaction poEmptyTransaction = getFragmentManager().beginTransaction();
                        poEmptyTransaction.replace(R.id.right_pane, poEmptyFragment, "po_empty_fragment");
                        poEmptyTransaction.commit();
                    }
                }
            });
        } else {
            poPrefApprovalList.setVisibility(View.GONE);
        }

        // PO search, gated by supportVersion2. It is placed the same way as the lists, with
        // PoEmptyFragment in the right pane on tablets.
        View poSearch = view.findViewById(R.id.main_menu_po_search);
        TextView poSearchText = (TextView) poSearch.findViewById(R.id.lbl_list_item_drawer);
        poSearchText.setText(getString(R.string.search_po));
        poSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(v);
                if (Common.supportVersion2(getActivity())) {
                    mDrawerController.hideDrawer();
                    mSplitViewController.showLeftPane();

                    clearAllFragments();

                    PoSearchFragment poSearchFragment = new PoSearchFragment();
                    poSearchFragment.setPopupController(mPopupController);
                    poSearchFragment.setDrawerController(mDrawerController);
                    poSearchFragment.setSplitViewController(mSplitViewController);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.left_pane, poSearchFragment, "po_search_fragment");
                    if (!Common.isXLargeScreen(getActivity())) {
                        transaction.addToBackStack("po_search_fragment");
                    }
                    transaction.commit();

                    if (Common.isXLargeScreen(getActivity())) {
                        PoEmptyFragment poEmptyFragment = new PoEmptyFragment();
                        FragmentTransaction poEmptyTransaction = getFragmentManager().beginTransaction();
                        poEmptyTransaction.replace(R.id.right_pane, poEmptyFragment, "po_empty_fragment");
                        poEmptyTransaction.commit();
                    }
                } else {
                    String message = String.format(getString(R.string.server_version_requirement_704), 11);
                    SimpleDialog.createInformationDialog(getActivity(), "", message);
                }
            }
        });

        // Add PO, gated by supportVersion3. On tablets the left pane is hidden again right after
        // showLeftPane, PoFragmentTablet opens in the right pane with PO id 0, and any left-pane
        // fragment is then dropped. On phones PoEditFragment opens on a new Po with slide
        // animations and no back stack entry.
        View poAdd = view.findViewById(R.id.main_menu_po_add);
        TextView poAddText = (TextView) poAdd.findViewById(R.id.lbl_list_item_drawer);
        poAddText.setText(getString(R.string.add_po));
        poAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(v);
                if (Common.supportVersion3(getActivity())) {
                    mDrawerController.hideDrawer();
                    mSplitViewController.showLeftPane();

                    clearAllFragments();

                    if (Common.isXLargeScreen(getActivity())) {
                        mSplitViewController.hideLeftPane();

                        PoFragmentTablet poFragmentTablet = new PoFragmentTablet();
                        poFragmentTablet.setPoId(0);
                        poFragmentTablet.setPopupController(mPopupController);
                        poFragmentTablet.setDrawerController(mDrawerController);
                        poFragmentTablet.setSplitViewController(mSplitViewController);

                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.right_pane, poFragmentTablet, "po_tablet_fragment");
                        transaction.commit();

                        if (Common.isXLargeScreen(getActivity())) {
                            Fragment leftFragment = getFragmentManager().findFragmentById(R.id.left_pane);
                            if (leftFragment != null) {
                                FragmentTransaction removeFragmentTransaction = getFragmentManager().beginTransaction();
                                removeFragmentTransaction.remove(leftFragment);
                                removeFragmentTransaction.commit();
                            }
                        }
                    } else {
                        PoEditFragment poEditFragment = new PoEditFragment();
                        poEditFragment.setPo(new Po());
                        poEditFragment.setPopupController(mPopupController);
                        poEditFragment.setDrawerController(mDrawerController);
                        poEditFragment.setSplitViewController(mSplitViewController);

                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left , R.anim.slide_in_left, R.anim.slide_out_right);
                        transaction.replace(R.id.left_pane, poEditFragment, "po_edit_fragment");
                        transaction.commit();
                    }
                } else {
                    String message = String.format(getString(R.string.server_version_requirement_704), 11);
                    SimpleDialog.createInformationDialog(getActivity(), "", message);
                }
            }
        });
        
        // Procurement settings are read once, when the view is built. hasProcurementAccess and
        // shoppingCartId set the first row visibility. useMarketplace is captured by the add
        // handler, so a later change to that flag reaches the handler only when the view is
        // rebuilt, whereas the cart id is read again at click time. updateProcurementMenu
        // recomputes visibility afterwards.
        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        boolean hasProcurementAccess = prefs.getBoolean(getString(R.string.po_procurement_has_access), false);
        boolean useMarketplace = prefs.getBoolean(getString(R.string.po_procurement_use_marketplace_po), false);
        int shoppingCartId = prefs.getInt(getString(R.string.po_procurement_shopping_cart_id), 0);
        
        View poProcurementAdd = view.findViewById(R.id.main_menu_po_procurement_add);
        View poProcurementAddDivider = view.findViewById(R.id.main_menu_po_procurement_add_divider);
        poProcurementAdd.setVisibility(hasProcurementAccess ? View.VISIBLE : View.GONE);
        poProcurementAddDivider.setVisibility(hasProcurementAccess ? View.VISIBLE : View.GONE);
        TextView poProcurementAddText = (TextView) poProcurementAdd.findViewById(R.id.lbl_list_item_drawer);
        poProcurementAddText.setText(getString(R.string.evremex_marketplace));
        // Procurement add row, gated by supportVersion4. Older servers get
        // server_version_requirement_708 formatted with 5.
        poProcurementAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(v);
                if (Common.supportVersion4(getActivity())) {
                    mDrawerController.hideDrawer();
                    mSplitViewController.showLeftPane();

                    clearAllFragments();
                    
                    // The cart id decides the path. A value of 0 or -1 counts as no open cart:
                    // with useMarketplace the procurement site opens at once, otherwise the
                    // expense-type lookup opens and didSelectLookupValue opens the site after a
                    // choice. A positive id asks for confirmation first. Any other negative value
                    // matches neither branch, so the click only hides the drawer and clears the
                    // panes. Example: id 7 shows the warning; id -1 with useMarketplace false
                    // opens the lookup.
                    if (prefs.getInt(getString(R.string.po_procurement_shopping_cart_id), 0) == 0 || prefs.getInt(getString(R.string.po_procurement_shopping_cart_id), 0) == -1) {
                    	if (useMarketplace) {
	                        mDrawerController.hideDrawer();
	                        mSplitViewController.showLeftPane();
	
	                        clearAllFragments();
	
	                        // The procurement screen runs with the left pane hidden, as it does
	                        // from the resume row.
	                        mSplitViewController.hideLeftPane();
	
	                        showProcurementSite();
                    	} else {
                    		showLookup();
                    	}
                    } else if (prefs.getInt(getString(R.string.po_procurement_shopping_cart_id), 0) > 0) {
                        // An open shopping cart exists; confirm before starting a new one
                        SimpleDialog.createWarningDialog(getActivity(), "", getString(R.string.dialog_new_procurement_warning), getString(android.R.string.ok), getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // OK discards the open cart by writing 0 with a synchronous commit
                                // before the lookup opens, so the next click takes the no-cart
                                // path. This path opens the lookup whatever useMarketplace holds.
                                // The resume row keeps its visibility until updateProcurementMenu
                                // runs.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt(getString(R.string.po_procurement_shopping_cart_id), 0);
                                editor.commit();
                                
                                showLookup();
                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Cancel only closes the dialog. The drawer was hidden and the
                                // panes cleared before the dialog appeared, so they stay that way.
                                dialog.dismiss();
                            }
                        }); 	
                    }
                } else {
                    String message = String.format(getString(R.string.server_version_requirement_708), 5);
                    SimpleDialog.createInformationDialog(getActivity(), "", message);
                }
            }
        });
        
        // Resume row, shown only with procurement access and a positive cart id. It skips the
        // lookup and reopens the procurement site with the left pane hidden.
        View poProcurementResume = view.findViewById(R.id.main_menu_po_procurement_resume);
        View poProcurementResumeDivider = view.findViewById(R.id.main_menu_po_procurement_resume_divider);
        poProcurementResume.setVisibility((hasProcurementAccess && shoppingCartId > 0) ? View.VISIBLE : View.GONE);
        poProcurementResumeDivider.setVisibility((hasProcurementAccess && shoppingCartId > 0) ? View.VISIBLE : View.GONE);
        TextView poProcurementResumeText = (TextView) poProcurementResume.findViewById(R.id.lbl_list_item_drawer);
        poProcurementResumeText.setText(getString(R.string.resume_shopping_session));
        poProcurementResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(v);
                if (Common.supportVersion4(getActivity())) {
                    mDrawerController.hideDrawer();
                    mSplitViewController.showLeftPane();

                    clearAllFragments();

                    mSplitViewController.hideLeftPane();

                    showProcurementSite();
                } else {
                    String message = String.format(getString(R.string.server_version_requirement_708), 5);
                    SimpleDialog.createInformationDialog(getActivity(), "", message);
                }
            }
        });

        // IR approval list, which needs no server version check. It mirrors the PO list with
        // IrListFragment, and on tablets it puts an IrEmptyFragment tagged "ir_empty" in the right
        // pane.
        View irApprovalList = view.findViewById(R.id.main_menu_ir_approval_list);
        TextView irApprovalListText = (TextView) irApprovalList.findViewById(R.id.lbl_list_item_drawer);
        irApprovalListText.setText(getString(R.string.ir_approval_list_menu));
        irApprovalList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(v);
                mDrawerController.hideDrawer();
                mSplitViewController.showLeftPane();

                clearAllFragments();

                IrListFragment irListFragment = new IrListFragment();
                irListFragment.setListType(Common.ListType.APPROVAL_ONLY);
                irListFragment.setPopupController(mPopupController);
                irListFragment.setDrawerController(mDrawerController);
                irListFragment.setSplitViewController(mSplitViewController);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.left_pane, irListFragment, "ir_list_fragment");
                if (!Common.isXLargeScreen(getActivity())) {
                    transaction.addToBackStack("ir_list_fragment");
                }
                transaction.commit();

                if (Common.isXLargeScreen(getActivity())) {
                    IrEmptyFragment irEmptyFragment = new IrEmptyFragment();
                    FragmentTransaction irEmptyTransaction = getFragmentManager().beginTransaction();
                    irEmptyTransaction.replace(R.id.right_pane, irEmptyFragment, "ir_empty");
                    irEmptyTransaction.commit();
                }
            }
        });

        // Preferred-approval IR list. It is wired only when supportVersion510 passes and is hidden
        // otherwise. It reuses the "ir_list_fragment" tag with ListType.PREF_APPROVAL_ONLY.
        View irPrefApprovalList = view.findViewById(R.id.main_menu_ir_pref_approval_list);
        if (Common.supportVersion510(getActivity())) {
            TextView irPrefApprovalListText = (TextView) irPrefApprovalList.findViewById(R.id.lbl_list_item_drawer);
            irPrefApprovalListText.setText(getString(R.string.ir_pref_approval_list_menu));
            irPrefApprovalList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideSoftKeyboard(v);

                    mDrawerController.hideDrawer();
                    mSplitViewController.showLeftPane();

                    clearAllFragments();

                    IrListFragment irListFragment = new IrListFragment();
                    irListFragment.setListType(Common.ListType.PREF_APPROVAL_ONLY);
                    irListFragment.setPopupController(mPopupController);
                    irListFragment.setDrawerController(mDrawerController);
                    irListFragment.setSplitViewController(mSplitViewController);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.left_pane, irListFragment, "ir_list_fragment");
                    if (!Common.isXLargeScreen(getActivity())) {
                        transaction.addToBackStack("ir_list_fragment");
                    }
                    transaction.commit();

                    if (Common.isXLargeScreen(getActivity())) {
                        IrEmptyFragment irEmptyFragment = new IrEmptyFragment();
                        FragmentTransaction irEmptyTransaction = getFragmentManager().beginTransaction();
                        irEmptyTransaction.replace(R.id.right_pane, irEmptyFragment, "ir_empty");
                        irEmptyTransaction.commit();
                    }
                }
            });
        } else {
            irPrefApprovalList.setVisibility(View.GONE);
        }

        // IR search, gated by supportVersion2. The keyboard call here receives the fragment's root
        // view rather than the tapped row.
        View irSearch = view.findViewById(R.id.main_menu_ir_search);
        TextView irSearchText = (TextView) irSearch.findViewById(R.id.lbl_list_item_drawer);
        irSearchText.setText(getString(R.string.search_ir));
        irSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(getView());
                if (Common.supportVersion2(getActivity())) {
                    mDrawerController.hideDrawer();
                    mSplitViewController.showLeftPane();

                    clearAllFragments();

                    IrSearchFragment irSearchFragment = new IrSearchFragment();
                    irSearchFragment.setPopupController(mPopupController);
                    irSearchFragment.setDrawerController(mDrawerController);
                    irSearchFragment.setSplitViewController(mSplitViewController);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.left_pane, irSearchFragment, "ir_search_fragment");
                    if (!Common.isXLargeScreen(getActivity())) {
                        transaction.addToBackStack("ir_search_fragment");
                    }
                    transaction.commit();

                    if (Common.isXLargeScreen(getActivity())) {
                        IrEmptyFragment irEmptyFragment = new IrEmptyFragment();
                        FragmentTransaction irEmptyTransaction = getFragmentManager().beginTransaction();
                        irEmptyTransaction.replace(R.id.right_pane, irEmptyFragment, "ir_empty");
                        irEmptyTransaction.commit();
                    }
                } else {
                    String message = String.format(getString(R.string.server_version_requirement_704), 11);
                    SimpleDialog.createInformationDialog(getActivity(), "", message);
                }
            }
        });

        // Payable approval list, gated by supportVersion5. Older servers get
        // server_version_requirement_708 formatted with 8. Placement follows the other lists, with
        // PayableEmptyFragment in the right pane on tablets.
        View payableApprovalList = view.findViewById(R.id.main_menu_payable_approval_list);
        TextView payableApprovalText = (TextView) payableApprovalList.findViewById(R.id.lbl_list_item_drawer);
        payableApprovalText.setText(getString(R.string.payable_approval_list));
        payableApprovalList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(v);
                if (Common.supportVersion5(getActivity())) {
                    mDrawerController.hideDrawer();
                    mSplitViewController.showLeftPane();

                    clearAllFragments();

                    PayableListFragment payableListFragment = new PayableListFragment();
                    payableListFragment.setListType(Common.ListType.APPROVAL_ONLY);
                    payableListFragment.setPopupController(mPopupController);
                    payableListFragment.setDrawerController(mDrawerController);
                    payableListFragment.setSplitViewController(mSplitViewController);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.left_pane, payableListFragment, "payable_list_fragment");
                    if (!Common.isXLargeScreen(getActivity())) {
                        transaction.addToBackStack("payable_list_fragment");
                    }
                    transaction.commit();

                    if (Common.isXLargeScreen(getActivity())) {
                        PayableEmptyFragment payableEmptyFragment = new PayableEmptyFragment();
                        FragmentTransaction payableEmptyTransaction = getFragmentManager().beginTransaction();
                        payableEmptyTransaction.replace(R.id.right_pane, payableEmptyFragment, "payable_empty");
                        payableEmptyTransaction.commit();
                    }
                } else {
                    String message = String.format(getString(R.string.server_version_requirement_708), 8);
                    SimpleDialog.createInformationDialog(getActivity(), "", message);
                }
            }
        });

        // Payable search, with the same gate and message as the payable list.
        View payableSearch = view.findViewById(R.id.main_menu_payable_search);
        TextView payableSearchText = (TextView) payableSearch.findViewById(R.id.lbl_list_item_drawer);
        payableSearchText.setText(getString(R.string.search_payable));
        payableSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(getView());

                if (Common.supportVersion5(getActivity())) {
                    mDrawerController.hideDrawer();
                    mSplitViewController.showLeftPane();

                    clearAllFragments();

                    PayableSearchFragment payableSearchFragment = new PayableSearchFragment();
                    payableSearchFragment.setPopupController(mPopupController);
                    payableSearchFragment.setDrawerController(mDrawerController);
                    payableSearchFragment.setSplitViewController(mSplitViewController);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.left_pane, payableSearchFragment, "payable_search_fragment");
                    if (!Common.isXLargeScreen(getActivity())) {
                        transaction.addToBackStack("payable_search_fragment");
                    }
                    transaction.commit();

                    if (Common.isXLargeScreen(getActivity())) {
                        PayableEmptyFragment payableEmptyFragment = new PayableEmptyFragment();
                        FragmentTransaction payableEmptyTransaction = getFragmentManager().beginTransaction();
                        payableEmptyTransaction.replace(R.id.right_pane, payableEmptyFragment, "payable_empty");
                        payableEmptyTransaction.commit();
                    }
                } else {
                    String message = String.format(getString(R.string.server_version_requirement_708), 8);
                    SimpleDialog.createInformationDialog(getActivity(), "", message);
                }
            }
        });

        // Vendor search, gated by supportVersion2, with VendorEmptyFragment in the right pane on
        // tablets.
        View vendorSearch = view.findViewById(R.id.main_menu_vendor_search);
        TextView vendorSearchText = (TextView) vendorSearch.findViewById(R.id.lbl_list_item_drawer);
        vendorSearchText.setText(getString(R.string.vendor_search));
        vendorSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(getView());

                if (Common.supportVersion2(getActivity())) {
                    mDrawerController.hideDrawer();
                    mSplitViewController.showLeftPane();

                    clearAllFragments();

                    VendorSearchFragment vendorSearchFragment = new VendorSearchFragment();
                    vendorSearchFragment.setPopupController(mPopupController);
                    vendorSearchFragment.setDrawerController(mDrawerController);
                    vendorSearchFragment.setSplitViewController(mSplitViewController);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.left_pane, vendorSearchFragment, "vendor_search_fragment");
                    if (!Common.isXLargeScreen(getActivity())) {
                        transaction.addToBackStack("vendor_search_fragment");
                    }
                    transaction.commit();

                    if (Common.isXLargeScreen(getActivity())) {
                        VendorEmptyFragment vendorEmptyFragment = new VendorEmptyFragment();
                        FragmentTransaction vendorEmptyTransaction = getFragmentManager().beginTransaction();
                        vendorEmptyTransaction.replace(R.id.right_pane, vendorEmptyFragment, "vendor_empty_fragment");
                        vendorEmptyTransaction.commit();
                    }
                } else {
                    String message = String.format(getString(R.string.server_version_requirement_704), 11);
                    SimpleDialog.createInformationDialog(getActivity(), "", message);
                }
            }
        });

        // The report section appears only on extra-large screens.
        View reportHeader = view.findViewById(R.id.main_menu_report_header);
        reportHeader.setVisibility(Common.isXLargeScreen(getActivity()) ? View.VISIBLE : View.GONE);

        View budgetComparison = view.findViewById(R.id.main_menu_budget_comparison_report);
        budgetComparison.setVisibility(Common.isXLargeScreen(getActivity()) ? View.VISIBLE : View.GONE);
        TextView budgetComparisonText = (TextView) budgetComparison.findViewById(R.id.lbl_list_item_drawer);
        budgetComparisonText.setText(getString(R.string.budget_comparison));
        // Budget comparison. Besides being hidden on smaller screens, its handler returns early
        // there. The search fragment goes into the left pane and ReportEmptyFragment into the
        // right pane. Neither is added to the back stack, and neither receives the popup
        // controller.
        budgetComparison.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(getView());

                if (!Common.isXLargeScreen(getActivity())) {
                    return;
                }

                if (Common.supportVersion2(getActivity())) {
                    mDrawerController.hideDrawer();
                    mSplitViewController.showLeftPane();

                    clearAllFragments();

                    BudgetComparisonSearchFragment budgetComparisonSearchFragment = new BudgetComparisonSearchFragment();
                    budgetComparisonSearchFragment.setDrawerController(mDrawerController);
                    budgetComparisonSearchFragment.setSplitViewController(mSplitViewController);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.left_pane, budgetComparisonSearchFragment, "budget_comparison_search_fragment");
                    transaction.commit();

                    ReportEmptyFragment reportEmptyFragment = new ReportEmptyFragment();
                    reportEmptyFragment.setDrawerController(mDrawerController);
                    reportEmptyFragment.setSplitViewController(mSplitViewController);

                    FragmentTransaction reportEmptyTransaction = getFragmentManager().beginTransaction();
                    reportEmptyTransaction.replace(R.id.right_pane, reportEmptyFragment, "report_empty_fragment");
                    reportEmptyTransaction.commit();
                } else {
                    String message = String.format(getString(R.string.server_version_requirement_704), 11);
                    SimpleDialog.createInformationDialog(getActivity(), "", message);
                }
            }
        });

        return view;
    }

    /**
     * Picks the pull-to-refresh behaviour by server tier, then loads the badges. A
     * supportVersion510 server refreshes all five counts. A supportVersion5 server refreshes the
     * normal PO and IR counts plus payables. Older servers refresh only PO and IR. Flags for
     * counts a tier never requests are set true here so the all-done check can pass. Example: on a
     * supportVersion5 server both preferred flags start true, and the spinner stops once the PO,
     * IR and payable tasks have finished.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looked up from the view that onCreateView returned; the count tasks stop this spinner.
        mRefreshView = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_view);

        if(Common.supportVersion510(getActivity())){
            mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    new PoCountTask(false).execute();
                    new PoCountTask(true).execute();

                    new IrCountTask(false).execute();
                    new IrCountTask(true).execute();

                    new PayableCountTask().execute();
                }
            });
        } else if(Common.supportVersion5(getActivity())){
            mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    new PoCountTask(false).execute();

                    new IrCountTask(false).execute();

                    new PayableCountTask().execute();
                }
            });
            mIrPrefRefreshCompleted  = true;
            mPoPrefRefreshCompleted = true;
        } else{
            mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    new PoCountTask(false).execute();

                    new IrCountTask(false).execute();
                }
            });
            mIrPrefRefreshCompleted  = true;
            mPoPrefRefreshCompleted = true;
            mPayableRefreshCompleted = true;
        }

        // Counts that are still negative are fetched, and known counts are redrawn from the cached
        // fields. Payable and preferred counts are handled only on servers whose version check
        // reports them.
        if (mPoApprovalCount < 0) {
            new PoCountTask(false).execute();
        } else {
            updatePoCount(mPoApprovalCount, false);
        }

        if (mIrApprovalCount < 0) {
            new IrCountTask(false).execute();
        } else {
            updateIrCount(mIrApprovalCount, false);
        }

        if (Common.supportVersion5(getActivity())) {
            if (mPayableApprovalCount < 0) {
                new PayableCountTask().execute();
            } else {
                updatePayableCount(mPayableApprovalCount);
            }
        }

        if(Common.supportVersion510(getActivity())) {
            if (mPoPrefApprovalCount < 0) {
                new PoCountTask(true).execute();
            } else {
                updatePoCount(mPoPrefApprovalCount, true);
            }
            if(mIrPrefApprovalCount < 0){
                new IrCountTask(true).execute();
            } else{
                updateIrCount(mIrPrefApprovalCount, true);
            }
        }
    }

    /**
     * Stores the action bar's current title in MainMenuActivity, then switches the bar to the main
     * menu title. The host must therefore be a MainMenuActivity with a support action bar that has
     * a title, or the casts and toString() throw.
     */
    @Override
    public void onResume() {
        super.onResume();

        Common.isUserActive(getActivity());
        
        ((MainMenuActivity) getActivity()).setPreviousActionBarTitle(
                ((AppCompatActivity) getActivity()).getSupportActionBar().getTitle().toString());
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.main_menu));
    }
    
    /**
     * Shows one warning dialog for a failed request. The title comes from
     * WebServiceUtil.getErrorCodeString, and a null or empty message becomes the
     * web_service_failed text. Exceptions, such as getString on a fragment that is no longer
     * attached, are printed and dropped. Batch-creation failures also land here, and the retry
     * button then reruns the count tasks.
     */
    private void showErrorDialog(WebServiceErrorCode errorCode, String errorMessage) {

        try { 	
            if (mIsDialogShowing) return;
            
            
            if (errorMessage == null || errorMessage.length() == 0)errorMessage = getString(R.string.web_service_failed);
            
            // Set before the dialog is built, so a second failure that arrives while this dialog
            // is open returns at the guard above.
            mIsDialogShowing = true;
        	
            SimpleDialog.createWarningDialog(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), errorCode), errorMessage, getString(R.string.retry), getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

	        	@Override
	            public void onClick(DialogInterface dialog, int which) {
	        		mIsDialogShowing = false;
	        		// Retry restarts the count tasks whichever one failed. Like onActivityCreated,
	        		// it only includes the preferred-approval and payable counts on servers that
	        		// support them.
	        		new IrCountTask(false).execute();
	        		new PoCountTask(false).execute();
	        		if (Common.supportVersion510(getActivity())) {
	        		    new IrCountTask(true).execute();
	        		    new PoCountTask(true).execute();
	        		}
	        		if (Common.supportVersion5(getActivity())) {
	        		    new PayableCountTask().execute();
	        		}
	                dialog.dismiss();
	            }
	        }, new DialogInterface.OnClickListener() {
	
	        	@Override
	            public void onClick(DialogInterface dialog, int which) {
	        		// Cancel clears the guard. Badges of failed counts keep showing "-" until the
	        		// next refresh.
	        		mIsDialogShowing = false;
	                dialog.dismiss();
	            }
	        });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns false in every case; the menu adds no back-key handling of its own.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Empties the three containers in one transaction, then pops the whole back stack at once; a
     * null name with POP_BACK_STACK_INCLUSIVE pops every entry. Row handlers call this before
     * adding their own fragments, so after a menu choice the back stack holds at most the one
     * entry that handler adds. Empty containers are skipped, and the transaction is committed even
     * when it removes nothing.
     */
    private void clearAllFragments() {
        Fragment leftFragment = getFragmentManager().findFragmentById(R.id.left_pane);
        Fragment rightFragment = getFragmentManager().findFragmentById(R.id.right_pane);
        Fragment popupFragment = getFragmentManager().findFragmentById(R.id.popup_main_menu_root);

        FragmentTransaction removeFragmentTransaction = getFragmentManager().beginTransaction();
        if (leftFragment != null) {
            removeFragmentTransaction.remove(leftFragment);
        }
        if (rightFragment != null) {
            removeFragmentTransaction.remove(rightFragment);
        }
        if (popupFragment != null) {
            removeFragmentTransaction.remove(popupFragment);
        }
        removeFragmentTransaction.commit();

        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Draws the PO badge of the preferred or normal row. It does nothing before the view exists,
     * which lets setPoApprovalCount store a value early. Positive counts show as text, negative
     * ones show "-" for an unknown or failed count, and zero hides the badge. Example: 12 shows
     * "12", -1 shows "-", and 0 shows nothing.
     */
    private void updatePoCount(int count, boolean prefOnly) {
        if (getView() == null) {
            return;
        }

        TextView poListTxt = prefOnly ? (TextView) getView().findViewById(R.id.main_menu_po_pref_approval_list).findViewById(R.id.lbl_list_item_drawer_count) :
            (TextView) getView().findViewById(R.id.main_menu_po_approval_list).findViewById(R.id.lbl_list_item_drawer_count);
        if(count > 0){
            poListTxt.setVisibility(View.VISIBLE);
            poListTxt.setText(Integer.toString(count));
        } else if(count < 0){
            poListTxt.setVisibility(View.VISIBLE);
            poListTxt.setText("-");
        } else {
            poListTxt.setVisibility(View.GONE);
        }
    }

    /**
     * IR counterpart with the same three cases; prefOnly picks the preferred-approval row.
     */
    private void updateIrCount(int count, boolean prefOnly){
        if(getView() == null){
            return;
        }

        TextView irListTxt = prefOnly ? (TextView) getView().findViewById(R.id.main_menu_ir_pref_approval_list).findViewById(R.id.lbl_list_item_drawer_count) :
            (TextView) getView().findViewById(R.id.main_menu_ir_approval_list).findViewById(R.id.lbl_list_item_drawer_count);
        if(count > 0){
            irListTxt.setVisibility(View.VISIBLE);
            irListTxt.setText(Integer.toString(count));
        } else if(count < 0){
            irListTxt.setVisibility(View.VISIBLE);
            irListTxt.setText("-");
        } else {
            irListTxt.setVisibility(View.GONE);
        }
    }

    /**
     * Payable counterpart. There is a single payable row, so there is no prefOnly.
     */
    private void updatePayableCount(int count){
        if(getView() == null){
            return;
        }

        TextView payableListTxt = (TextView) getView().findViewById(R.id.main_menu_payable_approval_list).findViewById(R.id.lbl_list_item_drawer_count);
        if(count > 0){
            payableListTxt.setVisibility(View.VISIBLE);
            payableListTxt.setText(Integer.toString(count));
        } else if(count < 0){
            payableListTxt.setVisibility(View.VISIBLE);
            payableListTxt.setText("-");
        } else {
            payableListTxt.setVisibility(View.GONE);
        }
    }
    
    /**
     * Recomputes the procurement rows from shared preferences, using the same rules as
     * onCreateView, once the view exists. Example: access true with cart id 0 shows the add row
     * only, cart id 12 shows both add and resume, and access false hides both whatever the cart
     * id. The useMarketplace value captured by the add handler stays unchanged.
     */
    public void updateProcurementMenu() {
        if (getView() == null) {
            return;
        }
    	
        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        boolean hasProcurementAccess = prefs.getBoolean(getString(R.string.po_procurement_has_access), false);
        int shoppingCartId = prefs.getInt(getString(R.string.po_procurement_shopping_cart_id), 0);
        
        getView().findViewById(R.id.main_menu_po_procurement_add).setVisibility(hasProcurementAccess ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.main_menu_po_procurement_add_divider).setVisibility(hasProcurementAccess ? View.VISIBLE : View.GONE);
        
        getView().findViewById(R.id.main_menu_po_procurement_resume).setVisibility((hasProcurementAccess && shoppingCartId > 0) ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.main_menu_po_procurement_resume_divider).setVisibility((hasProcurementAccess && shoppingCartId > 0) ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Opens PoProcurementFragment. The popup is shown whenever a popup controller is set, on any
     * screen size, unlike in showLookup. Whatever sits in the popup container is removed first. On
     * tablets the fragment goes into the popup container with a back stack entry; on phones it
     * replaces the left pane with slide animations and no entry. It shares the "look_up_fragment"
     * tag with showLookup, so when opened from didSelectLookupValue it takes the lookup's place.
     */
    private void showProcurementSite() {
        if (mPopupController != null) {
            mPopupController.showPopup();
        }
        
        Fragment popup = getFragmentManager().findFragmentById(R.id.popup_main_menu_root);

        FragmentTransaction clearPopupTransaction = getFragmentManager().beginTransaction();
        if (popup != null) {
            clearPopupTransaction.remove(popup);
        }
        clearPopupTransaction.commit();
        
        PoProcurementFragment poProcurementFragment = new PoProcurementFragment();
        poProcurementFragment.setPopupController(Common.isXLargeScreen(getActivity()) ? mPopupController : null);
        poProcurementFragment.setDrawerController(mDrawerController);
        poProcurementFragment.setSplitViewController(mSplitViewController);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
    	
    	if (Common.isXLargeScreen(getActivity())) {
	        transaction.replace(R.id.popup_main_menu_root, poProcurementFragment, "look_up_fragment");
	        transaction.addToBackStack("look_up_fragment");
    	} else {
	        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left , R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.left_pane, poProcurementFragment, "look_up_fragment");
    	}
    	transaction.commit();
    }
    
    /**
     * Opens the single-choice expense-type lookup. On tablets it first shows the popup and hides
     * the left pane, then places the lookup in the popup container with a back stack entry. On
     * phones the lookup replaces the left pane instead. The stored expense type is passed as the
     * preselected description, and setTargetFragment makes this fragment the receiver of the
     * LookUpCaller callbacks. The popup root name matches the back stack name used here.
     */
    private void showLookup() {
    	if (Common.isXLargeScreen(getActivity())) {
    		if (mPopupController != null) {
                mPopupController.showPopup();
            }
    		
    		if (mSplitViewController != null) {
    			mSplitViewController.hideLeftPane();
    		}
    	}
    	
    	SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
		ArrayList<String> selectedLookupItems = new ArrayList<String>();
        selectedLookupItems.add(prefs.getString(getString(R.string.po_procurement_expense_type), ""));

        LookUpFragment lookUpFragment = new  LookUpFragment();
        lookUpFragment.setLookupType(Common.LookUpType.PO_PROCUREMENT_EXPENSE_TYPE);
        lookUpFragment.setSelectByType(Common.LookUpSelectBy.DESCRIPTION);
        lookUpFragment.setIsSingleSelection(true);
        lookUpFragment.setTargetFragment(this, 0);
        lookUpFragment.setSelectedDescriptions(selectedLookupItems);
        lookUpFragment.setPopupRootFragmentName("look_up_fragment");
        lookUpFragment.setPopupController(Common.isXLargeScreen(getActivity()) ? mPopupController : null);
        lookUpFragment.setUseLightTheme(true);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        
        if (Common.isXLargeScreen(getActivity())) {
	        transaction.replace(R.id.popup_main_menu_root, lookUpFragment, "look_up_fragment");
	        transaction.addToBackStack("look_up_fragment");
        } else {
	        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left , R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.left_pane, lookUpFragment, "look_up_fragment");
        }
        transaction.commit();
    }
    
    

	/**
	 * Clearing the lookup blanks the stored expense type; other lookup types are ignored. commit()
	 * writes synchronously, so showLookup reads the new value the next time it runs.
	 */
	@Override
	public void didDeselectAllLookupValues(LookUpType lookupType) {
		if (lookupType == LookUpType.PO_PROCUREMENT_EXPENSE_TYPE) {
	    	SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
	    	Editor editor = prefs.edit();
	        editor.putString(getString(R.string.po_procurement_expense_type), "");
	        editor.commit();
		}
	}

	/**
	 * A chosen expense type is stored by its description, then showProcurementSite runs and
	 * replaces the lookup. This is how both the no-cart path and the confirmed new-cart path reach
	 * the procurement screen.
	 */
	@Override
	public void didSelectLookupValue(LookUpType lookupType, LookupItem lookUpItem) {
		if (lookupType == LookUpType.PO_PROCUREMENT_EXPENSE_TYPE) {
	    	SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
	    	Editor editor = prefs.edit();
	        editor.putString(getString(R.string.po_procurement_expense_type), lookUpItem.getDescription());
	        editor.commit();
	        
	        showProcurementSite();
		}
	}
	
	/**
	 * With single selection, deselecting the one item has the same effect as clearing all: the
	 * stored expense type is blanked and no screen is opened.
	 */
	@Override
	public void didDeselectLookupValue(LookUpType lookupType, LookupItem lookUpItem) {
		if (lookupType == LookUpType.PO_PROCUREMENT_EXPENSE_TYPE) {
	    	SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
	    	Editor editor = prefs.edit();
	        editor.putString(getString(R.string.po_procurement_expense_type), "");
	        editor.commit();
		}	
	}

    /**
     * Fetches the IR approval count. prefOnly picks the preferred-approval variant, with its own
     * badge, cached field and completion flag. onPreExecute clears the flag and swaps the badge
     * for a spinner, and doInBackground calls the web service. AsyncTask then runs onPostExecute
     * on a normal finish, or onCancelled after cancel(true). As an inner class it uses this
     * fragment's fields and views directly.
     */
    public class IrCountTask extends AsyncTask<Void, Void, Void> {
        private final IrCountWs mWebService = new IrCountWs();
        /**
         * Fixed by the constructor; the certificate retry passes it on to the new task.
         */
        public boolean prefOnly = false;

        public IrCountTask(boolean prefOnly){
            this.prefOnly = prefOnly;
        }

        @Override
        protected void onPreExecute() {
            // The flag is cleared before any view is touched. It is reset even when the view is
            // already gone, because the catch swallows the exception that follows.
            try{
                if(prefOnly) {
                    mIrPrefRefreshCompleted = false;
                    getView().findViewById(R.id.main_menu_ir_pref_approval_list).findViewById(R.id.lbl_list_item_drawer_count).setVisibility(View.GONE);
                    getView().findViewById(R.id.main_menu_ir_pref_approval_list).findViewById(R.id.spinner_list_item_drawer).setVisibility(View.VISIBLE);
                } else{
                    mIrRefreshCompleted = false;
                    getView().findViewById(R.id.main_menu_ir_approval_list).findViewById(R.id.lbl_list_item_drawer_count).setVisibility(View.GONE);
                    getView().findViewById(R.id.main_menu_ir_approval_list).findViewById(R.id.spinner_list_item_drawer).setVisibility(View.VISIBLE);
                }
            } catch(Exception e){};
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            // An exception from the web service stores its message, which onCancelled compares
            // with the certificate text, and cancels the task so onCancelled runs instead of
            // onPostExecute. An error code reported without an exception still reaches
            // onPostExecute.
            try {
                mWebService.invoiceRegisterCount(getActivity(), prefOnly);
            } 
            catch (Exception e) {
              mWebService.setErrorMessage(e.getMessage());
              cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // Restores the badge and hides the spinner before updating the badge. On OK the count
            // is cached and drawn. On any other code the badge shows "-", the cached field keeps
            // its previous value, and the shared error dialog appears.
            try {
                if(prefOnly) {
                    getView().findViewById(R.id.main_menu_ir_pref_approval_list).findViewById(R.id.lbl_list_item_drawer_count).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.main_menu_ir_pref_approval_list).findViewById(R.id.spinner_list_item_drawer).setVisibility(View.GONE);

                    if (mWebService.getErrorCode() == WebServiceErrorCode.OK) {
                        mIrPrefApprovalCount = mWebService.getIrCount();
                        updateIrCount(mWebService.getIrCount(), prefOnly);
                    } else {
                        updateIrCount(-1, prefOnly);
                        showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                    }
                    mIrPrefRefreshCompleted = true;
                } else{
                    getView().findViewById(R.id.main_menu_ir_approval_list).findViewById(R.id.lbl_list_item_drawer_count).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.main_menu_ir_approval_list).findViewById(R.id.spinner_list_item_drawer).setVisibility(View.GONE);

                    if (mWebService.getErrorCode() == WebServiceErrorCode.OK) {
                        mIrApprovalCount = mWebService.getIrCount();
                        updateIrCount(mWebService.getIrCount(), prefOnly);
                    } else {
                        updateIrCount(-1, prefOnly);
                        showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                    }
                    mIrRefreshCompleted = true;
                }
                
                // Stops the pull-to-refresh spinner only when the last of the five tasks finishes,
                // in whatever order they end. Example: on a supportVersion510 server the first
                // four tasks to finish leave one flag false, and the fifth sets it and stops the
                // spinner.
                if (mIrRefreshCompleted && mPayableRefreshCompleted && mPoRefreshCompleted && mPoPrefRefreshCompleted && mIrPrefRefreshCompleted) {
                    mRefreshView.setRefreshing(false);
                }                
            } catch (Exception e) {
                // An exception while drawing, such as a null view after the fragment's view has
                // gone, still stops the spinner.
                mRefreshView.setRefreshing(false);
                e.printStackTrace();
            }
        }

        /**
         * Runs after an exception has cancelled the request. The spinner is stopped at once, and
         * this task's completion flag stays false, so the other tasks of the same refresh no
         * longer stop it themselves. Accepting the certificate dialog starts a fresh task with the
         * same prefOnly.
         */
        @Override
        protected void onCancelled() {
            try {
                if(prefOnly) {
                    getView().findViewById(R.id.main_menu_ir_pref_approval_list).findViewById(R.id.lbl_list_item_drawer_count).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.main_menu_ir_pref_approval_list).findViewById(R.id.spinner_list_item_drawer).setVisibility(View.GONE);
                } else{
                    getView().findViewById(R.id.main_menu_ir_approval_list).findViewById(R.id.lbl_list_item_drawer_count).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.main_menu_ir_approval_list).findViewById(R.id.spinner_list_item_drawer).setVisibility(View.GONE);
                }

                mRefreshView.setRefreshing(false);
                // The literal "Certificate PIN Error" message picks the certificate-acceptance
                // dialog instead of the normal error dialog. A null message gets the normal one.
                if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), new OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() {
                            new IrCountTask(prefOnly).execute();
                        }
                    }).show();
                } else {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the payable approval count. It follows the same lifecycle as IrCountTask, with a
     * single badge and no prefOnly variant. It is started by the refresh listeners of the tiers
     * that request payables, by onActivityCreated and the retry dialog when supportVersion5
     * passes, and by its own certificate retry.
     */
    public class PayableCountTask extends AsyncTask<Void, Void, Void>{
        private final PayableCountWs mWebService = new PayableCountWs();

        @Override
        protected void onPreExecute() {
            try{
                mPayableRefreshCompleted = false;
                getView().findViewById(R.id.main_menu_payable_approval_list).findViewById(R.id.lbl_list_item_drawer_count).setVisibility(View.GONE);
                getView().findViewById(R.id.main_menu_payable_approval_list).findViewById(R.id.spinner_list_item_drawer).setVisibility(View.VISIBLE);
            } catch(Exception e){};
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                mWebService.payableCount(getActivity());
            } catch (Exception e){
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing){
            try{
                getView().findViewById(R.id.main_menu_payable_approval_list).findViewById(R.id.lbl_list_item_drawer_count).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.main_menu_payable_approval_list).findViewById(R.id.spinner_list_item_drawer).setVisibility(View.GONE);

                // Same result rule as the IR task: OK caches and draws the count, and other codes
                // show "-" and the error dialog without touching the cached value.
                if(mWebService.getErrorCode() == WebServiceErrorCode.OK) {
                    mPayableApprovalCount = mWebService.getPayableCount();
                    updatePayableCount(mWebService.getPayableCount());
                } else {
                    updatePayableCount(-1);
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }

                // The flag is set on both the OK and the error branch; only an exception inside
                // this block skips it, and that path stops the spinner directly.
                mPayableRefreshCompleted = true;
                if(mIrRefreshCompleted && mPayableRefreshCompleted && mPoRefreshCompleted && mPoPrefRefreshCompleted && mIrPrefRefreshCompleted) {
                    mRefreshView.setRefreshing(false);
                }
            } catch(Exception e){
                mRefreshView.setRefreshing(false);
                e.printStackTrace();
            }
        }

        /**
         * Same cancellation handling as the IR task; accepting the certificate dialog starts a new
         * PayableCountTask.
         */
        @Override
        protected void onCancelled(){
            try{
                getView().findViewById(R.id.main_menu_payable_approval_list).findViewById(R.id.lbl_list_item_drawer_count).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.main_menu_payable_approval_list).findViewById(R.id.spinner_list_item_drawer).setVisibility(View.GONE);
                mRefreshView.setRefreshing(false);

                if("Certificate PIN Error".equals(mWebService.getErrorMessage())){
                    Common.getInvalidCertificateAlertDialog(getActivity(), new OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() {
                            new PayableCountTask().execute();
                        }
                    }).show();
                } else{
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the PO approval count, with prefOnly choosing the preferred-approval row, field and
     * flag. Its steps match IrCountTask.
     */
    private class PoCountTask extends AsyncTask<Void, Void, Void> {
        private final PoCountWs mWebService = new PoCountWs();
        public boolean prefOnly = false;

        public PoCountTask(boolean prefOnly) {
            this.prefOnly = prefOnly;
        }

        @Override
        protected void onPreExecute() {
            try {
                if(prefOnly){
                    mPoPrefRefreshCompleted = false;
                    getView().findViewById(R.id.main_menu_po_pref_approval_list).findViewById(R.id.lbl_list_item_drawer_count).setVisibility(View.GONE);
                    getView().findViewById(R.id.main_menu_po_pref_approval_list).findViewById(R.id.spinner_list_item_drawer).setVisibility(View.VISIBLE);
                } else {
                    mPoRefreshCompleted = false;
                    getView().findViewById(R.id.main_menu_po_approval_list).findViewById(R.id.lbl_list_item_drawer_count).setVisibility(View.GONE);
                    getView().findViewById(R.id.main_menu_po_approval_list).findViewById(R.id.spinner_list_item_drawer).setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {}
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            try {
                // As in the IR task, an exception here stores its message and cancels the task, so
                // onCancelled handles it.
                mWebService.purchaseOrderCount(getActivity(), prefOnly);
            } 
            catch (Exception e) {
              mWebService.setErrorMessage(e.getMessage());
              cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            try {
                if(prefOnly) {
                    getView().findViewById(R.id.main_menu_po_pref_approval_list).findViewById(R.id.lbl_list_item_drawer_count).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.main_menu_po_pref_approval_list).findViewById(R.id.spinner_list_item_drawer).setVisibility(View.GONE);

                    // Preferred branch: only mPoPrefApprovalCount changes on success; a failure
                    // leaves it as it was and shows "-".
                    if (mWebService.getErrorCode() == WebServiceErrorCode.OK) {
                        mPoPrefApprovalCount = mWebService.getPoCount();
                        updatePoCount(mWebService.getPoCount(), prefOnly);
                    } else {
                        updatePoCount(-1, prefOnly);
                        showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                    }

                    mPoPrefRefreshCompleted = true;
                } else{
                    getView().findViewById(R.id.main_menu_po_approval_list).findViewById(R.id.lbl_list_item_drawer_count).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.main_menu_po_approval_list).findViewById(R.id.spinner_list_item_drawer).setVisibility(View.GONE);

                    if (mWebService.getErrorCode() == WebServiceErrorCode.OK) {
                        mPoApprovalCount = mWebService.getPoCount();
                        updatePoCount(mWebService.getPoCount(), prefOnly);
                    } else {
                        updatePoCount(-1, prefOnly);
                        showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                    }

                    mPoRefreshCompleted = true;
                }
                
                // Same five-flag check as the other count tasks. On older servers the flags this
                // tier never requests were set true in onActivityCreated, so this check can pass.
                if (mIrRefreshCompleted && mPayableRefreshCompleted && mPoRefreshCompleted && mPoPrefRefreshCompleted && mIrPrefRefreshCompleted) {
                    mRefreshView.setRefreshing(false);
                }
            } catch (Exception e) {
                mRefreshView.setRefreshing(false);
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if(prefOnly) {
                    getView().findViewById(R.id.main_menu_po_pref_approval_list).findViewById(R.id.lbl_list_item_drawer_count).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.main_menu_po_pref_approval_list).findViewById(R.id.spinner_list_item_drawer).setVisibility(View.GONE);
                } else {
                    getView().findViewById(R.id.main_menu_po_approval_list).findViewById(R.id.lbl_list_item_drawer_count).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.main_menu_po_approval_list).findViewById(R.id.spinner_list_item_drawer).setVisibility(View.GONE);
                }
                mRefreshView.setRefreshing(false);
                // As in the IR task, only this exact message leads to the certificate dialog; a
                // null or other message goes to the shared error dialog.
                if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), new OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() {
                            new PoCountTask(prefOnly).execute();
                        }
                    }).show();
                } else {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Creates an invoice register batch on the server from a description and notes, then opens an
     * editor for a new IR in that batch. A user cancel of the progress dialog sets mHideWarning
     * and cancels the task, which then skips the error dialog. The certificate retry builds a new
     * task from the same description and notes.
     */
    public class InvoiceRegisterBatchCreateTask extends AsyncTask<Void, Void, Void> {
        private final IrBatchCreateWs mWebService = new IrBatchCreateWs();
        private String mDescription = "";
        private String mNotes = "";
        /**
         * Set when the user cancels the progress dialog, so a user cancel is told apart from a
         * failed request in onCancelled.
         */
        private boolean mHideWarning = false;
        private final ProgressDialog mProgressDialog;


        public InvoiceRegisterBatchCreateTask(String batchDescription, String batchNotes) {
            this.mDescription = batchDescription;
            this.mNotes = batchNotes;

            // The progress dialog is built from getActivity() in the constructor, so the task is
            // created while the fragment is attached.
            mProgressDialog = new ProgressDialog(getActivity());
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.loading));
            // Cancelling the dialog cancels the task with interruption, and onCancelled then runs
            // in place of onPostExecute.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    mHideWarning = true;
                    InvoiceRegisterBatchCreateTask.this.cancel(true);
                }
            });
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            try {
                mWebService.setDescription(mDescription);
                mWebService.setNotes(mNotes);
                // An exception from the batch call cancels the task, sending it to onCancelled.
                mWebService.invoiceRegisterBatchCreate(getActivity());
            }
            catch (Exception e) {
              cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            try {
                mProgressDialog.dismiss();

                // On OK, navigation mirrors the PO add row. Tablets open IrFragmentTablet in the
                // right pane with IR id 0 and the new batch id, then remove any left-pane
                // fragment. Phones open IrEditFragment on a new Ir carrying the batch id, with
                // slide animations and no back stack entry. Other codes go to showErrorDialog,
                // whose retry button restarts the count tasks rather than this task.
                if (mWebService.getErrorCode() == WebServiceErrorCode.OK) {
                    mDrawerController.hideDrawer();
                    mSplitViewController.showLeftPane();

                    clearAllFragments();

                    if (Common.isXLargeScreen(getActivity())) {
                        mSplitViewController.hideLeftPane();

                        IrFragmentTablet irFragment = new IrFragmentTablet();
                        irFragment.setIrId(0);
                        irFragment.setBatchId(mWebService.getBatchId());
                        irFragment.setPopupController(mPopupController);
                        irFragment.setDrawerController(mDrawerController);
                        irFragment.setSplitViewController(mSplitViewController);

                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.right_pane, irFragment, "ir_tablet_fragment");
                        transaction.commit();

                        Fragment leftFragment = getFragmentManager().findFragmentById(R.id.left_pane);
                        if (leftFragment != null) {
                            FragmentTransaction removeLeftFragmentTransaction = getFragmentManager().beginTransaction();
                            removeLeftFragmentTransaction.remove(leftFragment);
                            removeLeftFragmentTransaction.commit();
                        }
                    } else {
                        IrEditFragment irEditFragment = new IrEditFragment();
                        Ir ir = new Ir();
                        ir.setBatchId(mWebService.getBatchId());
                        irEditFragment.setIr(ir);
                        irEditFragment.setPopupController(mPopupController);
                        irEditFragment.setDrawerController(mDrawerController);
                        irEditFragment.setSplitViewController(mSplitViewController);

                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left , R.anim.slide_in_left, R.anim.slide_out_right);
                        transaction.replace(R.id.left_pane, irEditFragment, "ir_edit_fragment");
                        transaction.commit();
                    }
                } else {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                mProgressDialog.dismiss();

                // The certificate error text brings up the acceptance dialog, which reruns the
                // task with the same description and notes.
                if (mWebService.getErrorMessage().equals("Certificate PIN Error")) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), new OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() {
                            new InvoiceRegisterBatchCreateTask(mDescription, mNotes).execute();
                        }
                    }).show();
                } else {
                    // A task the user cancelled through the progress dialog shows no error.
                    if(!mHideWarning){
                        showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
