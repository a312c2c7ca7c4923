/*
 * Lets the user edit an existing purchase order or create a new one, keeping an untouched copy and
 * a working copy of the Po. setPo must run before the fragment is shown; it deep-copies the order,
 * so all edits go to mEditedPo only. When the activity is created, PoEditInfoTask fetches the
 * server's edit rules (PoEditInfo). updateUi then fills the form and greys out locked rows, and
 * configureButtons wires the pickers. Lookup, date and detail screens report back through the
 * caller interfaces and write into mEditedPo. Saving copies the typed fields into mEditedPo and
 * runs PoEditCreateTask, which runs again when the user answers an overbudget, duplicate,
 * validation or certificate prompt.
 */
package com.evremex.payscan.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.LookupItem;
import com.evremex.payscan.classes.Po;
import com.evremex.payscan.classes.PoDetail;
import com.evremex.payscan.classes.PoDisplayType;
import com.evremex.payscan.classes.PoEditInfo;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Common.DateDialogContext;
import com.evremex.payscan.util.Common.LookUpSelectBy;
import com.evremex.payscan.util.Common.LookUpType;
import com.evremex.payscan.util.DateDialogCaller;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.LookUpCaller;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.util.SplitViewController;
import com.evremex.payscan.webservices.PoEditCreateWs;
import com.evremex.payscan.webservices.PoEditInfoWs;
import com.evremex.payscan.webservices.WebServiceUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Set as the target fragment of the lookup, date picker and detail screens it opens, so their
 * results come back through didSelectLookupValue, updateDate, clearDate and updateEditedPo. The
 * drawer controller must be set before the view is created, because onActivityCreated and
 * onDestroyView call it without a null check.
 */
public class PoEditFragment extends Fragment implements BackKeyListener, LookUpCaller, PoDetailFragment.PoDetailEditCaller, DateDialogCaller {

    /**
     * Back stack name used by onBackPressed to pop this fragment together with everything above
     * it. That pop only matches an entry that was added to the back stack under this exact name.
     */
    public static final String FRAGMENT_NAME = "po_edit_fragment";

    /**
     * Order as given to setPo, held apart from the working copy; it is written to and read back
     * from instance state under "original_po".
     */
    private Po mOriginalPo = new Po();
    /**
     * Working copy that the pickers, lookup callbacks, detail screen and save task read and write.
     * An id of 0 marks an order the server has not stored yet.
     */
    private Po mEditedPo = new Po();
    /**
     * Edit rules and choice lists from the server; null until PoEditInfoTask succeeds. Each run of
     * that task resets it to null first, and updateUi does nothing while it is null.
     */
    private PoEditInfo mPoEditInfo = null;
    /**
     * Scroll offset recorded in onDestroyView, so that when the view is rebuilt after a child
     * screen is popped, onActivityCreated can scroll back to it; 0 means nothing to restore.
     */
    private int mScrollY = 0;

    /**
     * The three controllers are handed on to every dashboard, PO view, lookup or detail fragment
     * this screen opens, so they must be set by whoever creates this fragment.
     */
    private PopupController mPopupController = null;
    private DrawerController mDrawerController = null;
    private SplitViewController mSplitViewController = null;

    public PoEditFragment() {
        super();
    }

    /**
     * A null argument becomes an empty Po, which then counts as a new order. The working copy is
     * made by serializing the original into a byte array and reading it back. That yields a deep
     * copy: objects reachable from the order, such as its detail list, are new instances, and
     * edits never reach mOriginalPo.
     */
    public void setPo(Po po) {
        mOriginalPo = po == null ? new Po() : po;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            // Po and everything it references must be Serializable for this write to succeed;
            // otherwise an IOException sends the code to the empty-order fallback.
            oos.writeObject(mOriginalPo);
            oos.flush();
            oos.close();
            // The output stream was flushed and closed first, so the byte array holds the complete
            // object data before it is read back.
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray()));
            mEditedPo = (Po) ois.readObject();
        } catch (IOException e) {
            // If the copy fails, the working copy falls back to an empty Po whose id is 0. The
            // screen then treats it as a new order even though mOriginalPo holds data.
            mEditedPo = new Po();
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            mEditedPo = new Po();
            e.printStackTrace();
        }
    }

    /**
     * onBackPressed uses this to choose between popping back to the caller and replacing the pane
     * with the dashboard.
     */
    public boolean isNewPo() {
        return mEditedPo.getPoId() == 0;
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onPrepareOptionsMenu below is called and can hide the host's menu items.
        setHasOptionsMenu(true);

        // On re-creation the fragment is rebuilt through the empty constructor without setPo, so
        // both copies must come from the Bundle written in onSaveInstanceState. Each key is read
        // only if present, leaving the default empty Po otherwise.
        if(savedInstanceState != null) {
            if(savedInstanceState.getSerializable("original_po") != null) {
                mOriginalPo = (Po) savedInstanceState.getSerializable("original_po");
                // The key is removed once read, so the Bundle no longer carries the serialized
                // order after this point.
                savedInstanceState.remove("original_po");
            }
            if(savedInstanceState.getSerializable("edited_po") != null) {
                mEditedPo = (Po) savedInstanceState.getSerializable("edited_po");
                savedInstanceState.remove("edited_po");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Only the cancel button is wired here. The other buttons depend on mPoEditInfo and are
        // wired in configureButtons once the edit info has arrived.
        View rootView = inflater.inflate(R.layout.po_edit, container, false);

        // Cancel asks before discarding changes. Confirming pops the top back stack entry if there
        // is one; otherwise it puts the dashboard in the left pane and shows the drawer. Unlike
        // onBackPressed, it decides by back stack count rather than by isNewPo.
        rootView.findViewById(R.id.btn_po_edit_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Common.hideSoftKeyboard(v);
                SimpleDialog.createWarningDialog(getActivity(), "", getString(R.string.dialog_discard_changes), getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // popBackStack with no name removes only the top entry, which returns to
                        // whatever screen opened this one through the back stack.
                        if (getFragmentManager().getBackStackEntryCount() > 0) {
                            getFragmentManager().popBackStack();
                        } else {
                            // With an empty back stack there is nothing to return to, so a fresh
                            // dashboard replaces this fragment and receives the same three
                            // controllers.
                            DashboardFragment mDashboardFragment = new DashboardFragment();
                            mDashboardFragment.setPopupController(mPopupController);
                            mDashboardFragment.setDrawerController(mDrawerController);
                            mDashboardFragment.setSplitViewController(mSplitViewController);

                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                            transaction.replace(R.id.left_pane, mDashboardFragment, "dashboard_fragment");
                            transaction.commit();

                            // The drawer is shown again only on this path; the back key path in
                            // onBackPressed does not call showDrawer.
                            mDrawerController.showDrawer();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Navigation stays disabled while this view exists. onDestroyView re-enables it, and since
        // onActivityCreated runs each time the view is rebuilt, every disable has a matching
        // enable.
        mDrawerController.disableNavigations();

        // The edit info is fetched the first time, or while an earlier fetch has left it null.
        // When returning from a lookup, date or detail screen, this instance still holds it, so
        // the form is rebuilt without a second request. It is not saved in instance state, so
        // after re-creation it is fetched again.
        if(mPoEditInfo == null) {
            new PoEditInfoTask().execute();
        } else {
            updateUi();
            configureButtons();
        }

        // The ScrollView is looked up in the new view; mScrollY was taken from the previous one in
        // onDestroyView.
        final ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scroll_view);
        if(mScrollY > 0 && scrollView != null) {
            // The scroll is posted so it runs after the pending layout pass has measured the
            // rebuilt content; an immediate scrollTo could be clamped against content not yet laid
            // out.
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0, mScrollY);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.isUserActive(getActivity());

        // On screens that are not extra large, the action bar title shows the edit caption with
        // the id, or the new-order caption when the id is 0 or below. This cast assumes the host
        // is an AppCompatActivity with a support action bar.
        if (!Common.isXLargeScreen(getActivity())) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setTitle(mEditedPo.getPoId() > 0 ? getString(R.string.edit_po) + " " + mEditedPo.getPoId() : getString(R.string.new_purchase_order));
        }
    }

    @Override
    public boolean onBackPressed() {
        // Always returns true, so the key press ends here; the screen is left only from the
        // dialog's OK handler, and Cancel just closes the dialog.
        SimpleDialog.createWarningDialog(getActivity(), "", getString(R.string.dialog_discard_changes), getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For an existing order this pops back to the entry named FRAGMENT_NAME,
                // inclusive, so any child screens stacked above it are removed in the same step.
                if (!isNewPo()) {
                    getFragmentManager().popBackStack(PoEditFragment.FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    // A new order has no PO screen to return to, so the dashboard replaces this
                    // fragment. Unlike the cancel button path, the drawer is not shown here.
                    DashboardFragment mDashboardFragment = new DashboardFragment();
                    mDashboardFragment.setPopupController(mPopupController);
                    mDashboardFragment.setDrawerController(mDrawerController);
                    mDashboardFragment.setSplitViewController(mSplitViewController);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                    transaction.replace(R.id.left_pane, mDashboardFragment, "dashboard_fragment");
                    transaction.commit();
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Every item in the host's menu is hidden while editing, so no menu action can run against
        // a half-edited order.
        for(int i=0; i<menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Re-enables the navigation disabled in onActivityCreated.
        mDrawerController.enableNavigations();

        // The scroll position is stored in the field so that onActivityCreated can restore it when
        // the view is rebuilt.
        ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scroll_view);
        if(scrollView != null) {
            mScrollY = scrollView.getScrollY();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Both orders are stored as Serializable under the keys onCreate reads back. mPoEditInfo
        // and mScrollY are not stored.
        if(mOriginalPo != null) {
            savedInstanceState.putSerializable("original_po", mOriginalPo);
        }
        if(mEditedPo != null) {
            savedInstanceState.putSerializable("edited_po", mEditedPo);
        }
    }

    /**
     * Does nothing until the edit info is loaded. It copies each working-copy field into the form,
     * then applies each edit rule that forbids changes by greying the row's caption and value and
     * making its button unclickable. Finally it rebuilds the detail rows. It only turns rows off,
     * so it relies on the view being freshly inflated each time.
     */
    private void updateUi() {
        if(mPoEditInfo == null) {
            return;
        }
        // Called for its side effect of setting the save button's enabled state from the current
        // order; the result is not used here.
        enableSaveButton();
        ((TextView) getView().findViewById(R.id.lbl_po_edit_title)).setText(mEditedPo.getPoId() > 0 ? getString(R.string.po) + " #" + mEditedPo.getPoId() : getString(R.string.new_purchase_order));

        ((TextView) getView().findViewById(R.id.lbl_po_edit_workflow_status)).setText(mEditedPo.getWorkflowStatus());
        ((TextView) getView().findViewById(R.id.lbl_po_edit_vendor_name)).setText(mEditedPo.getVendorName());
        ((TextView) getView().findViewById(R.id.lbl_po_edit_expense_type)).setText(mEditedPo.getExpenseType());
        ((TextView) getView().findViewById(R.id.lbl_po_edit_order_date)).setText(Formatter.fromCalendarToString(mEditedPo.getOrderDate(), 1));
        ((TextView) getView().findViewById(R.id.lbl_po_edit_total_amount)).setText(Formatter.getCurrencyFormatter(mEditedPo.getTranCurrency()).format(mEditedPo.getTotalAmount()));
        ((TextView) getView().findViewById(R.id.lbl_po_edit_payment_due)).setText(Formatter.fromCalendarToString(mEditedPo.getPaymentDueDate(), 1));
        ((TextView) getView().findViewById(R.id.lbl_po_edit_scheduled_delivery)).setText(Formatter.fromCalendarToString(mEditedPo.getScheduledDeliveryDate(), 1));
        ((TextView) getView().findViewById(R.id.lbl_po_edit_required_by)).setText(Formatter.fromCalendarToString(mEditedPo.getRequiredByDate(), 1));
        ((TextView) getView().findViewById(R.id.lbl_po_edit_closed_date)).setText(mEditedPo.isClosed() ? "on  " + Formatter.fromCalendarToString(mEditedPo.getClosedDate(), 1) : "");
        ((TextView) getView().findViewById(R.id.lbl_po_edit_display_type)).setText(mEditedPo.getDisplayTypeDescription());
        // The two closed images act as an on/off switch: exactly one of them is visible, chosen by
        // the closed flag.
        getView().findViewById(R.id.img_po_edit_closed_off).setVisibility(mEditedPo.isClosed() ? View.GONE : View.VISIBLE);
        getView().findViewById(R.id.img_po_edit_closed_on).setVisibility(mEditedPo.isClosed() ? View.VISIBLE : View.GONE);
        ((EditText) getView().findViewById(R.id.txt_po_edit_description)).setText(mEditedPo.getDescription());
        ((TextView) getView().findViewById(R.id.lbl_po_edit_workflow)).setText(mEditedPo.getWorkflowName());

        ((EditText) getView().findViewById(R.id.po_edit_addr_bill_to_name)).setText(mEditedPo.getBillToAttn());
        ((EditText) getView().findViewById(R.id.po_edit_addr_bill_to_address1)).setText(mEditedPo.getBillToAddr1());
        ((EditText) getView().findViewById(R.id.po_edit_addr_bill_to_address2)).setText(mEditedPo.getBillToAddr2());
        ((EditText) getView().findViewById(R.id.po_edit_addr_bill_to_city)).setText(mEditedPo.getBillToCity());
        ((EditText) getView().findViewById(R.id.po_edit_addr_bill_to_state)).setText(mEditedPo.getBillToState());
        ((EditText) getView().findViewById(R.id.po_edit_addr_bill_to_zip)).setText(mEditedPo.getBillToZipCode());
        ((EditText) getView().findViewById(R.id.po_edit_addr_ship_to_name)).setText(mEditedPo.getShipToAttn());
        ((EditText) getView().findViewById(R.id.po_edit_addr_ship_to_address1)).setText(mEditedPo.getShipToAddr1());
        ((EditText) getView().findViewById(R.id.po_edit_addr_ship_to_address2)).setText(mEditedPo.getShipToAddr2());
        ((EditText) getView().findViewById(R.id.po_edit_addr_ship_to_city)).setText(mEditedPo.getShipToCity());
        ((EditText) getView().findViewById(R.id.po_edit_addr_ship_to_state)).setText(mEditedPo.getShipToState());
        ((EditText) getView().findViewById(R.id.po_edit_addr_ship_to_zip)).setText(mEditedPo.getShipToZipCode());

        // Each rule below only greys a row and calls setClickable(false). configureButtons later
        // sets click listeners, which make the views clickable again, so every listener re-checks
        // the same rule before acting.
        if (!mPoEditInfo.isClosePoEditable()) {
            ((TextView) getView().findViewById(R.id.title_po_edit_closed)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
            ((TextView) getView().findViewById(R.id.title_po_edit_closed_date)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
            ((TextView) getView().findViewById(R.id.lbl_po_edit_closed_date)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
            // The closed switch and the closed date row are locked together, since both read the
            // same close rule.
            getView().findViewById(R.id.btn_po_edit_closed).setClickable(false);
            getView().findViewById(R.id.btn_po_edit_closed_date).setClickable(false);
        }
        if (!mPoEditInfo.isExpenseTypeEditable()) {
            ((TextView) getView().findViewById(R.id.lbl_po_edit_expense_type)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
            ((TextView) getView().findViewById(R.id.title_po_edit_expense_type)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
            getView().findViewById(R.id.btn_po_edit_expense_type).setClickable(false);
        }
        if (!mPoEditInfo.isOrderDateEditable()) {
            ((TextView) getView().findViewById(R.id.lbl_po_edit_order_date)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
            ((TextView) getView().findViewById(R.id.title_po_edit_order_date)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
            getView().findViewById(R.id.btn_po_edit_order_date).setClickable(false);
        }
        if (!mPoEditInfo.isScheduledDeliveryDateEditable()) {
            ((TextView) getView().findViewById(R.id.lbl_po_edit_scheduled_delivery)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
            ((TextView) getView().findViewById(R.id.title_po_edit_scheduled_delivery)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
            getView().findViewById(R.id.btn_po_edit_scheduled_delivery).setClickable(false);
        }
        if (!mPoEditInfo.isVendorEditable()) {
            ((TextView) getView().findViewById(R.id.lbl_po_edit_vendor_name)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
            ((TextView) getView().findViewById(R.id.title_po_edit_vendor)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
            getView().findViewById(R.id.btn_po_edit_vendor).setClickable(false);
        }
        if (!mPoEditInfo.isWorkflowEditable()) {
            ((TextView) getView().findViewById(R.id.lbl_po_edit_workflow)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
            ((TextView) getView().findViewById(R.id.title_po_edit_workflow)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
            getView().findViewById(R.id.btn_po_edit_workflow).setClickable(false);
        }

        updateDetails();
    }

    /**
     * Clears the detail container, prunes empty details from the working copy, adds a header row
     * on extra large screens, then one row per detail not marked for deletion. Finally it pulls
     * each row up by one pixel.
     */
    private void updateDetails() {
        LinearLayout parent = (LinearLayout) getView().findViewById(R.id.root_po_edit_details);
        View title = getView().findViewById(R.id.title_po_edit_details);
        // removeAllViews also removes the title, so the title reference is taken beforehand and
        // added back as child 0.
        parent.removeAllViews();
        parent.addView(title);

        ArrayList<PoDetail> displayDetails = new ArrayList<>();
        for(PoDetail detail : mEditedPo.getDetails()) {
            // A detail is kept when any of these ids, amounts or balances is above 0 or it has any
            // columns. For example, a row added with the add button and left with every such value
            // at 0 and no columns is dropped here when the view is rebuilt.
            if((detail.getId() > 0) || (detail.getAccountId() > 0) || (detail.getAmountPosted() > 0)
                    || (detail.getBalanceRemaining() > 0) || (detail.getColumns().size() > 0)
                    || (detail.getContractId() > 0) || (detail.getCostCodeId() > 0) || (detail.getInventoryLocationId() > 0))
            {
                displayDetails.add(detail);
            }
        }
        // The pruned list replaces the working copy's list. Row indexes handed to showPoDetailEdit
        // below therefore refer to this pruned list.
        mEditedPo.setDetails(displayDetails);

        // With no details left, only the title remains and no header row is drawn.
        if (mEditedPo.getDetails().size() <= 0) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout row;
        TextView description;
        TextView totalCost;

        // The header row reuses the detail item layout, with bold captions in the action bar
        // colour and click disabled. The null checks allow the item layout to lack either text
        // view.
        if(Common.isXLargeScreen(getActivity())) {
            row = (LinearLayout) inflater.inflate(R.layout.list_item_po_detail, parent, false);
            description = (TextView)row.findViewById(R.id.po_detail_item_description);
            if (description != null) {
                description.setText(getString(R.string.description));
                description.setTypeface(null, Typeface.BOLD);
                description.setTextColor(ContextCompat.getColor(getActivity(), R.color.actionbar_background));
            }
            totalCost = (TextView)row.findViewById(R.id.po_detail_item_total_cost);
            if(totalCost != null) {
                totalCost.setText(getString(R.string.total_amount));
                totalCost.setTypeface(null, Typeface.BOLD);
                totalCost.setTextColor(ContextCompat.getColor(getActivity(), R.color.actionbar_background));
            }
            row.setClickable(false);
            parent.addView(row);

        }
        // A single currency formatter is built from the order's currency and used for every row
        // total.
        NumberFormat formatter =  Formatter.getCurrencyFormatter(mEditedPo.getTranCurrency());

        // i counts every detail, including ones marked for deletion that get no row, so the
        // captured index stays valid in getDetails(). For example, details [A, B marked deleted,
        // C] give rows that open index 0 and index 2.
        for(int i = 0; i < mEditedPo.getDetails().size(); i++) {
            PoDetail item = mEditedPo.getDetails().get(i);
            if(!item.isToBeDeleted()) {
                row = (LinearLayout) inflater.inflate(R.layout.list_item_po_detail, parent, false);
                description = (TextView) row.findViewById(R.id.po_detail_item_description);
                description.setText(item.getDescription());
                totalCost = (TextView) row.findViewById(R.id.po_detail_item_total_cost);
                totalCost.setText(formatter.format(item.getTotal()));
                // A row opens the detail editor only when the rules allow detail edits and its
                // received quantity is exactly 0; otherwise it is greyed and inert.
                if(mPoEditInfo.isDetailEditable() && (item.getQuantityReceived() == 0)) {
                    // The listener needs a final copy of the loop index.
                    final int index = i;
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPoDetailEdit(index);
                        }
                    });
                } else {
                    ((TextView) row.findViewById(R.id.po_detail_item_description)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
                    ((TextView) row.findViewById(R.id.po_detail_item_total_cost)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
                    row.setClickable(false);
                }
                parent.addView(row);
            }
        }

        // Overlap adjacent row borders by pulling every row after the title up one pixel
        for (int i = 1; i < parent.getChildCount(); i++) {
            View currentView = parent.getChildAt(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) currentView.getLayoutParams();
            params.setMargins(params.leftMargin, -1, params.rightMargin, params.bottomMargin);
            currentView.setLayoutParams(params);
        }
    }

    /**
     * Wires the form buttons after the edit info has loaded. The rule checks inside the listeners
     * are what really lock rows, because setOnClickListener makes a view clickable again after
     * updateUi turned it off.
     */
    private void configureButtons() {

        getView().findViewById(R.id.btn_po_edit_vendor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(v);
                if(mPoEditInfo.isVendorEditable()) {
                    showLookUp(LookUpType.VENDOR);
                }
            }
        });

        getView().findViewById(R.id.btn_po_edit_expense_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(v);
                if(mPoEditInfo.isExpenseTypeEditable()) {
                    showLookUp(LookUpType.EXPENSE_TYPE);
                }
            }
        });

        getView().findViewById(R.id.btn_po_edit_order_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(v);
                if(mPoEditInfo.isOrderDateEditable()) {
                    showDatePickerDialog(DateDialogContext.PO_EDIT_ORDER_DATE);
                }
            }
        });

        // Payment due and required-by have no edit rule here, so their date pickers always open.
        getView().findViewById(R.id.btn_po_edit_payment_due).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(v);
                showDatePickerDialog(DateDialogContext.PO_EDIT_PAYMENT_DUE);
            }
        });

        getView().findViewById(R.id.btn_po_edit_scheduled_delivery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(v);
                if(mPoEditInfo.isScheduledDeliveryDateEditable()) {
                    showDatePickerDialog(DateDialogContext.PO_EDIT_SCHED_DELIVERY);
                }
            }
        });

        getView().findViewById(R.id.btn_po_edit_required_by).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(v);
                showDatePickerDialog(DateDialogContext.PO_EDIT_REQUIRED_BY);
            }
        });

        // Toggles the closed flag. Closing stamps the current date and time as the close date,
        // reopening clears it to null, and the switch images and date label are refreshed in
        // place.
        getView().findViewById(R.id.btn_po_edit_closed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(v);
                if (mPoEditInfo.isClosePoEditable()) {
                    mEditedPo.setClosed(!mEditedPo.isClosed());
                    mEditedPo.setCloseDate(mEditedPo.isClosed() ? Calendar.getInstance() : null);
                    getView().findViewById(R.id.img_po_edit_closed_off).setVisibility(mEditedPo.isClosed() ? View.GONE : View.VISIBLE);
                    getView().findViewById(R.id.img_po_edit_closed_on).setVisibility(mEditedPo.isClosed() ? View.VISIBLE : View.GONE);
                    ((TextView) getView().findViewById(R.id.lbl_po_edit_closed_date)).setText(Formatter.fromCalendarToString(mEditedPo.getClosedDate(), 1));
                }

            }
        });

        getView().findViewById(R.id.btn_po_edit_closed_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(v);
                if (mPoEditInfo.isClosePoEditable()) {
                    showDatePickerDialog(DateDialogContext.PO_EDIT_CLOSED_DATE);
                }
            }
        });

        getView().findViewById(R.id.btn_po_edit_display_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(v);
                showLookUp(LookUpType.DISPLAY_TYPE);
            }
        });

        // The add button is shown only when the rules allow detail edits; the null check keeps
        // this line from failing if the info is missing.
        getView().findViewById(R.id.btn_po_edit_details_add).setVisibility(mPoEditInfo != null && mPoEditInfo.isDetailEditable() ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.btn_po_edit_details_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(v);
                // An empty detail is appended and opened at the last index. If it is left
                // untouched, the pruning in updateDetails removes it when this view is rebuilt.
                mEditedPo.getDetails().add(new PoDetail());
                showPoDetailEdit(mEditedPo.getDetails().size() - 1);
            }
        });

        getView().findViewById(R.id.btn_po_edit_workflow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(v);
                if (mPoEditInfo.isWorkflowEditable()) {
                    showLookUp(LookUpType.WORKFLOW);
                }
            }
        });

        // Saves only when the edit info is loaded and the order passes enableSaveButton. The
        // description and address fields live only in their EditTexts until this point, when they
        // are copied into the working copy just before the task starts.
        getView().findViewById(R.id.btn_po_edit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(v);
                if(mPoEditInfo != null) {
                    if(enableSaveButton()) {
                        // The description box is null-checked; the address boxes below are read
                        // without a check.
                        EditText description = (EditText) getView().findViewById(R.id.txt_po_edit_description);
                        if(description != null) {
                            mEditedPo.setDescription(description.getText().toString());
                        }

                        mEditedPo.setBillToAttn(((EditText) getView().findViewById(R.id.po_edit_addr_bill_to_name)).getText().toString());
                        mEditedPo.setBillToAddr1(((EditText) getView().findViewById(R.id.po_edit_addr_bill_to_address1)).getText().toString());
                        mEditedPo.setBillToAddr2(((EditText) getView().findViewById(R.id.po_edit_addr_bill_to_address2)).getText().toString());
                        mEditedPo.setBillToCity(((EditText) getView().findViewById(R.id.po_edit_addr_bill_to_city)).getText().toString());
                        mEditedPo.setBillToState(((EditText) getView().findViewById(R.id.po_edit_addr_bill_to_state)).getText().toString());
                        mEditedPo.setBillToZipCode(((EditText) getView().findViewById(R.id.po_edit_addr_bill_to_zip)).getText().toString());

                        mEditedPo.setShipToAttn(((EditText) getView().findViewById(R.id.po_edit_addr_ship_to_name)).getText().toString());
                        mEditedPo.setShipToAddr1(((EditText) getView().findViewById(R.id.po_edit_addr_ship_to_address1)).getText().toString());
                        mEditedPo.setShipToAddr2(((EditText) getView().findViewById(R.id.po_edit_addr_ship_to_address2)).getText().toString());
                        mEditedPo.setShipToCity(((EditText) getView().findViewById(R.id.po_edit_addr_ship_to_city)).getText().toString());
                        mEditedPo.setShipToState(((EditText) getView().findViewById(R.id.po_edit_addr_ship_to_state)).getText().toString());
                        mEditedPo.setShipToZipCode(((EditText) getView().findViewById(R.id.po_edit_addr_ship_to_zip)).getText().toString());

                        // Each save creates a new task, since one AsyncTask instance can be
                        // executed only once.
                        new PoEditCreateTask().execute();
                    }
                }
            }
        });
    }

    /**
     * Validates the working copy and sets the save button's enabled state to match. A valid order
     * has a vendor id above 0, a non-empty expense type, a display type id above 0, and at least
     * one detail not marked for deletion. For example, two details both marked for deletion give
     * detailCount 0, so the button is disabled and false is returned.
     */
    private boolean enableSaveButton() {
        boolean isValid = true;
        if(mEditedPo != null) {
            View button = getView().findViewById(R.id.btn_po_edit_save);

            int detailCount = 0;
            for(PoDetail detail : mEditedPo.getDetails()) {
                if(!detail.isToBeDeleted()) {
                    detailCount++;
                }
            }

            // getExpenseType() is dereferenced directly, so an expense type that is not set must
            // be an empty string rather than null; the lookup callbacks use "" when clearing it.
            if ((mEditedPo.getVendorId() <= 0) || (mEditedPo.getExpenseType().length() <= 0)
                    || (mEditedPo.getDisplayTypeId() <= 0) || (detailCount <= 0)) {
                isValid = false;
                button.setEnabled(false);
            } else {
                button.setEnabled(true);
            }
        } else {
            // With no working copy, false is returned and the button is left as it is.
            return false;
        }
        return isValid;
    }

    /**
     * Shows an information dialog titled with the text for the error code. Any exception is caught
     * and printed, for example from getString when the fragment is no longer attached.
     */
    private void showErrorDialog(WebServiceUtil.WebServiceErrorCode errorCode, String errorMessage) {
        try {
            // An empty or missing message is replaced by the generic web service failure text.
            if(errorMessage == null || errorMessage.length() == 0) {
                errorMessage = getString(R.string.web_service_failed);
            }
            SimpleDialog.createInformationDialog(getActivity(),
                    WebServiceUtil.getErrorCodeString(getActivity(), errorCode),
                    errorMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the display type whose id matches the order's; if none matches, null is passed on. The
     * detail screen gets the working copy and the row index, and returns the edited order through
     * updateEditedPo.
     */
    void showPoDetailEdit(int index) {
        PoDisplayType displayType = null;
        for(PoDisplayType type : mPoEditInfo.getDisplayTypes()) {
            if(type.getId() == mEditedPo.getDisplayTypeId()) {
                displayType = type;
                break;
            }
        }

        // Navigation is disabled on the detail screen too, and it shares this screen's drawer
        // controller.
        PoDetailFragment fragment = new PoDetailFragment();
        fragment.setDisplayType(displayType);
        fragment.setIsInEditMode(true);
        fragment.setPo(mEditedPo);
        fragment.setPoDetailIndex(index);
        // Making this fragment the target is what routes the detail screen's result to
        // updateEditedPo.
        fragment.setTargetFragment(this, 0);
        fragment.setDisableNavigation(true);
        fragment.setDrawerController(mDrawerController);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.left_pane, fragment, "po_detail_fragment");
        // Added to the back stack, so popping it rebuilds this view and goes through
        // onActivityCreated and updateUi without fetching the info again.
        transaction.addToBackStack("po_detail_fragment");
        transaction.commit();
    }

    /**
     * Opens a single-selection purchase order lookup with the current value preselected, and
     * pushes it onto the back stack. Results come back through the LookUpCaller methods below,
     * which change only mEditedPo; the form shows them when this view is rebuilt.
     */
    private void showLookUp(LookUpType lookUpType) {
        LookUpFragment fragment = new LookUpFragment();
        fragment.setObjectType(Common.ObjectType.PURCHASE_ORDER);
        fragment.setLookupType(lookUpType);
        fragment.setIsSingleSelection(true);
        fragment.setTargetFragment(this, 0);
        fragment.setSelectByType(LookUpSelectBy.ID);
        fragment.setDrawerController(mDrawerController);
        fragment.setDisableNavigation(true);
        fragment.setShowConfirmExit(true);
        fragment.setUseLightTheme(true);

        ArrayList<Integer> mSelectedIds = new ArrayList<>();
        ArrayList<String> mSelectedDescriptions = new ArrayList<>();

        // Vendor, workflow and display type are preselected by id; a value of 0 means nothing is
        // currently chosen.
        if(lookUpType == LookUpType.VENDOR) {
            mSelectedIds.add(mEditedPo.getVendorId());
            fragment.setSelectedIds(mSelectedIds);
        } else if(lookUpType == LookUpType.EXPENSE_TYPE) {
            // The order holds its expense type only as text, so this lookup switches to selecting
            // by description.
            fragment.setSelectByType(LookUpSelectBy.DESCRIPTION);
            mSelectedDescriptions.add(mEditedPo.getExpenseType());
            fragment.setSelectedDescriptions(mSelectedDescriptions);
        } else if(lookUpType == LookUpType.WORKFLOW) {
            mSelectedIds.add(mEditedPo.getWorkflowId());
            fragment.setSelectedIds(mSelectedIds);
        } else if(lookUpType == LookUpType.DISPLAY_TYPE) {
            mSelectedIds.add(mEditedPo.getDisplayTypeId());
            fragment.setSelectedIds(mSelectedIds);
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.left_pane, fragment, "look_up_fragment");
        transaction.addToBackStack("look_up_fragment");
        transaction.commit();
    }

    /**
     * Maps the date context to a dialog title and the order's current date, which may be null when
     * unset. The context is passed into the dialog, and updateDate or clearDate receives it back
     * to know which field to change.
     */
    private void showDatePickerDialog(DateDialogContext dateDialogContext) {
        String title = "";
        Calendar date = null;
        switch (dateDialogContext) {
            case PO_EDIT_ORDER_DATE:
                title = getString(R.string.order_date);
                date = mEditedPo.getOrderDate();
                break;
            case PO_EDIT_PAYMENT_DUE:
                title = getString(R.string.payment_due_date);
                date = mEditedPo.getPaymentDueDate();
                break;
            case PO_EDIT_REQUIRED_BY:
                title = getString(R.string.required_by_date);
                date = mEditedPo.getRequiredByDate();
                break;
            case PO_EDIT_SCHED_DELIVERY:
                title = getString(R.string.scheduled_delivery_date);
                date = mEditedPo.getScheduledDeliveryDate();
                break;
            case PO_EDIT_CLOSED_DATE:
                title = getString(R.string.closed_date);
                date = mEditedPo.getClosedDate();
                break;
        }

        // Contexts not listed in the switch keep an empty title and a null date.
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.setTitle(title);
        datePickerFragment.setCalendar(date);
        datePickerFragment.setCancelable(true);
        datePickerFragment.setContext(dateDialogContext);
        datePickerFragment.setTargetFragment(this, 0);
        // Clearable dates let the dialog call clearDate, which sets the field to null.
        datePickerFragment.setIsClearableDate(true);
        datePickerFragment.show(getFragmentManager(), "dialog");
    }

    //Call back methods for the LookUpFragment
    @Override
    public void didDeselectAllLookupValues(LookUpType lookUpType) {
        // Clearing the vendor blanks every vendor field and sets the id to 0, which makes
        // enableSaveButton fail until another vendor is chosen. Expense type, display type and
        // workflow are reset to an empty value.
        if(lookUpType == LookUpType.VENDOR) {
            mEditedPo.setVendorAddress1("");
            mEditedPo.setVendorAddress2("");
            mEditedPo.setVendorAddress3("");
            mEditedPo.setVendorCity("");
            mEditedPo.setVendorEmail("");
            mEditedPo.setVendorId(0);
            mEditedPo.setVendorName("");
            mEditedPo.setVendorOfficePhone("");
            mEditedPo.setVendorState("");
            mEditedPo.setVendorZipCode("");
        } else if(lookUpType == LookUpType.EXPENSE_TYPE) {
            mEditedPo.setExpenseType("");
        } else if (lookUpType == LookUpType.DISPLAY_TYPE) {
            mEditedPo.setDisplayTypeId(0);
            mEditedPo.setDisplayTypeDescription("");
        } else if (lookUpType == LookUpType.WORKFLOW) {
            mEditedPo.setWorkflowId(0);
            mEditedPo.setWorkflowName("");
        }
    }

    @Override
    public void didSelectLookupValue(LookUpType lookUpType, LookupItem lookupItem) {
        // A lookup item supplies only an id and a description. The vendor's id and name come from
        // it, and its address, phone and email fields are blanked rather than left over from the
        // previous vendor.
        if(lookUpType == LookUpType.VENDOR) {
            mEditedPo.setVendorAddress1("");
            mEditedPo.setVendorAddress2("");
            mEditedPo.setVendorAddress3("");
            mEditedPo.setVendorCity("");
            mEditedPo.setVendorEmail("");
            mEditedPo.setVendorId(lookupItem.getId());
            mEditedPo.setVendorName(lookupItem.getDescription());
            mEditedPo.setVendorOfficePhone("");
            mEditedPo.setVendorState("");
            mEditedPo.setVendorZipCode("");
        } else if(lookUpType == LookUpType.EXPENSE_TYPE) {
            mEditedPo.setExpenseType(lookupItem.getDescription());
        } else if (lookUpType == LookUpType.DISPLAY_TYPE) {
            mEditedPo.setDisplayTypeId(lookupItem.getId());
            mEditedPo.setDisplayTypeDescription(lookupItem.getDescription());
        } else if (lookUpType == LookUpType.WORKFLOW) {
            mEditedPo.setWorkflowId(lookupItem.getId());
            mEditedPo.setWorkflowName(lookupItem.getDescription());
        }
    }

    @Override
    public void didDeselectLookupValue(LookUpType lookUpType, LookupItem lookupItem) {
        // Handles only vendor and expense type; deselecting a single display type or workflow
        // leaves the order unchanged.
        if(lookUpType == LookUpType.VENDOR) {
            mEditedPo.setVendorAddress1("");
            mEditedPo.setVendorAddress2("");
            mEditedPo.setVendorAddress3("");
            mEditedPo.setVendorCity("");
            mEditedPo.setVendorEmail("");
            mEditedPo.setVendorId(0);
            mEditedPo.setVendorName("");
            mEditedPo.setVendorOfficePhone("");
            mEditedPo.setVendorState("");
            mEditedPo.setVendorZipCode("");
        } else if(lookUpType == LookUpType.EXPENSE_TYPE) {
            mEditedPo.setExpenseType("");
        }
    }

    @Override
    public void updateDate(DateDialogContext context, Calendar calendar) {
        // The date dialog is shown over this view without rebuilding it, so each branch updates
        // the label directly besides storing the date.
        if (context == DateDialogContext.PO_EDIT_ORDER_DATE) {
            mEditedPo.setOrderDate(calendar);
            ((TextView) getView().findViewById(R.id.lbl_po_edit_order_date)).setText(Formatter.fromCalendarToString(mEditedPo.getOrderDate(), 1));
        } else if (context == DateDialogContext.PO_EDIT_REQUIRED_BY) {
            mEditedPo.setRequiredByDate(calendar);
            ((TextView) getView().findViewById(R.id.lbl_po_edit_required_by)).setText(Formatter.fromCalendarToString(mEditedPo.getRequiredByDate(), 1));
        } else if (context == DateDialogContext.PO_EDIT_SCHED_DELIVERY) {
            mEditedPo.setScheduledDeliveryDate(calendar);
            ((TextView) getView().findViewById(R.id.lbl_po_edit_scheduled_delivery)).setText(Formatter.fromCalendarToString(mEditedPo.getScheduledDeliveryDate(), 1));
        } else if (context == DateDialogContext.PO_EDIT_CLOSED_DATE) {
            // Picking a close date also marks the order closed and switches the images to the
            // closed state.
            mEditedPo.setClosed(true);
            mEditedPo.setCloseDate(calendar);
            ((TextView) getView().findViewById(R.id.lbl_po_edit_closed_date)).setText(Formatter.fromCalendarToString(mEditedPo.getClosedDate(), 1));
            getView().findViewById(R.id.img_po_edit_closed_off).setVisibility(View.GONE);
            getView().findViewById(R.id.img_po_edit_closed_on).setVisibility(View.VISIBLE);
        } else if (context == DateDialogContext.PO_EDIT_PAYMENT_DUE) {
            mEditedPo.setPaymentDueDate(calendar);
            ((TextView) getView().findViewById(R.id.lbl_po_edit_payment_due)).setText(Formatter.fromCalendarToString(mEditedPo.getPaymentDueDate(), 1));
        }
    }

    @Override
    public void clearDate(DateDialogContext context) {
        // Clearing a date sets it to null and blanks its label.
        if (context == DateDialogContext.PO_EDIT_ORDER_DATE) {
            mEditedPo.setOrderDate(null);
            ((TextView) getView().findViewById(R.id.lbl_po_edit_order_date)).setText("");
        } else if (context == DateDialogContext.PO_EDIT_REQUIRED_BY) {
            mEditedPo.setRequiredByDate(null);
            ((TextView) getView().findViewById(R.id.lbl_po_edit_required_by)).setText("");
        } else if (context == DateDialogContext.PO_EDIT_SCHED_DELIVERY) {
            mEditedPo.setScheduledDeliveryDate(null);
            ((TextView) getView().findViewById(R.id.lbl_po_edit_scheduled_delivery)).setText("");
        } else if (context == DateDialogContext.PO_EDIT_CLOSED_DATE) {
            // Clearing the close date reopens the order and switches the images back to the open
            // state.
            mEditedPo.setClosed(false);
            mEditedPo.setCloseDate(null);
            ((TextView) getView().findViewById(R.id.lbl_po_edit_closed_date)).setText("");
            getView().findViewById(R.id.img_po_edit_closed_off).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.img_po_edit_closed_on).setVisibility(View.GONE);
        } else if (context == DateDialogContext.PO_EDIT_PAYMENT_DUE) {
            mEditedPo.setPaymentDueDate(null);
            ((TextView) getView().findViewById(R.id.lbl_po_edit_payment_due)).setText("");
        }
    }

    @Override
    public void updateEditedPo(Po po) {
        // The detail screen's order replaces the working copy. When this view is rebuilt,
        // updateDetails prunes and renders its details.
        mEditedPo = po;
    }

    /**
     * Submits the working copy to the server. A successful save opens the PO view. Overbudget,
     * duplicate and validation warnings ask the user and then submit again with a new task. A
     * certificate error offers acceptance and retries. Other errors show a dialog unless the user
     * cancelled.
     */
    private class PoEditCreateTask extends AsyncTask<Void, Void, Void> {
        private final PoEditCreateWs mWebService = new PoEditCreateWs();
        /**
         * The progress dialog is built with getActivity() when the task object is created, so the
         * task must be created while the fragment is attached.
         */
        ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
        /**
         * Set when the user cancels the progress dialog, so no error dialog follows a deliberate
         * cancel.
         */
        private boolean mHideWarning = false;

        @Override
        protected void onPreExecute() {
            try {
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setCancelable(true);
                // Cancelling the dialog also cancels the task. AsyncTask then calls onCancelled
                // instead of onPostExecute.
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mHideWarning = true;
                        cancel(true);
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
                // Matches the display type the same way as showPoDetailEdit; a null is sent when
                // no type has the order's id.
                PoDisplayType displayType = null;
                for(PoDisplayType type : mPoEditInfo.getDisplayTypes()) {
                    if(type.getId() == mEditedPo.getDisplayTypeId()) {
                        displayType = type;
                        break;
                    }
                }
                mWebService.setDisplayType(displayType);
                // The maximum PO id from the edit info is sent with the order.
                mWebService.setMaxPoId(mPoEditInfo.getMaxPoId());
                mWebService.setPo(mEditedPo);
                mWebService.purchaseOrderEditCreate(getActivity());
            } catch(Exception e) {
                // Any exception stores its message as the service error and cancels the task.
                // onCancelled then shows that message or, for the certificate pin message, the
                // certificate prompt.
                e.printStackTrace();
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mProgressDialog.dismiss();
                // The service's error code alone decides between success, the three warning
                // prompts, and the generic error dialog.
                if(mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {

                    // An existing PO view under this tag is given the saved id, told to refresh,
                    // and shown again by popping the top back stack entry.
                    PoFragmentPhone poFragment = (PoFragmentPhone) getFragmentManager().findFragmentByTag("po_phone_fragment");
                    if (poFragment != null) {
                        poFragment.setPoId(mWebService.getPoId());
                        poFragment.setShouldRefreshView(true);
                        // popBackStack removes only the top entry, which returns to the PO view
                        // beneath this screen.
                        getFragmentManager().popBackStack();
                    } else {
                        // With no PO view present, a new one replaces this fragment without a back
                        // stack entry, so back does not return to the edit screen.
                        poFragment = new PoFragmentPhone();
                        poFragment.setPoId(mWebService.getPoId());
                        poFragment.setShouldRefreshView(true);
                        poFragment.setPopupController(mPopupController);
                        poFragment.setDrawerController(mDrawerController);
                        poFragment.setSplitViewController(mSplitViewController);

                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                        transaction.replace(R.id.left_pane, poFragment, "po_phone_fragment");
                        transaction.commit();
                    }

                } else if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OverbudgetWarning) {
                    // The overbudget prompt reuses the notes dialog layout, with the narrative
                    // caption as title and the subtitle hidden.
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View dialog = inflater.inflate(R.layout.dialog_batch_notes, null);
                    ((TextView) dialog.findViewById(R.id.lbl_custom_dialog_title)).setText(getString(R.string.overbudget_narrative));
                    dialog.findViewById(R.id.lbl_custom_dialog_subtitle).setVisibility(View.GONE);

                    SimpleDialog.createCustomDialog(getActivity(), dialog, true, getString(R.string.overbudget_narrative), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // The typed text becomes the order's overbudget narrative, and the
                            // order is submitted again.
                            mEditedPo.setOverBudgetNarrative(((EditText) dialog.findViewById(R.id.txt_custom_dialog_notes)).getText().toString());
                            new PoEditCreateTask().execute();
                        }
                    });
                } else if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.DuplicateWarning) {
                    // Continue marks the order to override the duplicate warning and submits
                    // again; Cancel clears that flag and closes the dialog.
                    SimpleDialog.createWarningDialog(getActivity(), getString(R.string.possible_duplicate), mWebService.getErrorMessage(), getString(R.string.continue_label), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mEditedPo.setShouldOverrideDuplicateWarning(true);
                            new PoEditCreateTask().execute();
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mEditedPo.setShouldOverrideDuplicateWarning(false);
                            dialog.dismiss();
                        }
                    });
                } else if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.ValidationWarning) {
                    // The validation warning follows the same pattern as the duplicate warning,
                    // using its own override flag.
                    SimpleDialog.createWarningDialog(getActivity(), getString(R.string.warning),  mWebService.getErrorMessage(), getString(R.string.continue_label), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mEditedPo.setShouldOverrideValidationWarning(true);
                            new PoEditCreateTask().execute();
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mEditedPo.setShouldOverrideValidationWarning(false);
                            dialog.dismiss();
                        }
                    });
                } else {
                    // Any other code shows the error dialog, unless the user cancelled the
                    // progress dialog.
                    if(!mHideWarning) {
                        showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                    }
                }
            } catch(Exception e) {
                // If handling the result throws, the error dialog is still attempted with whatever
                // error the service recorded.
                if(!mHideWarning) {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                mProgressDialog.dismiss();
                // The exact message text picks out the certificate pin failure. Accepting the
                // certificate prompt starts a fresh save task.
                if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() {
                            new PoEditCreateTask().execute();
                        }
                    }).show();
                } else {
                    if (!mHideWarning) {
                        showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the edit rules and choice lists for the working copy's id, which is 0 for a new
     * order. On success it fills in a default display type, then builds the form and wires the
     * buttons. A certificate error offers acceptance and fetches again.
     */
    private class PoEditInfoTask extends AsyncTask<Void, Void, Void> {
        private final PoEditInfoWs mWebService = new PoEditInfoWs();
        ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
        private boolean mHideWarning = false;

        @Override
        protected void onPreExecute() {
            try {
                // Cleared first, so updateUi stays inert until fresh info arrives.
                mPoEditInfo = null;
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setCancelable(true);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mHideWarning = true;
                        cancel(true);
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
                // The id is read from the working copy, so a new order asks for the rules with id
                // 0.
                mWebService.setPoId(mEditedPo.getPoId());
                mWebService.purchaseOrderEditInfo(getActivity());
            } catch(Exception e) {
                // The exception message is stored as the error and the task cancelled, so
                // onCancelled runs and reports it.
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mProgressDialog.dismiss();
                if(mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
                    mPoEditInfo = mWebService.getPoEditInfo();

                    // When the order has no display type, the one marked as default is applied.
                    // The loop does not stop at the first match, so if several are marked default,
                    // the last one in the list is used.
                    if(mEditedPo.getDisplayTypeId() <= 0) {
                        for(PoDisplayType type : mPoEditInfo.getDisplayTypes()) {
                            if(type.isDefault()) {
                                mEditedPo.setDisplayTypeId(type.getId());
                                mEditedPo.setDisplayTypeDescription(type.getDescription());
                            }
                        }
                    }

                    // updateUi runs before configureButtons. The listeners set in configureButtons
                    // make locked rows clickable again, and their own rule checks keep those rows
                    // inert.
                    updateUi();
                    configureButtons();
                } else {
                    // Any non-OK code shows the error dialog; mPoEditInfo stays null and the form
                    // buttons stay unwired.
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                mProgressDialog.dismiss();
                // Same certificate handling as the save task; accepting the prompt starts a fresh
                // fetch of the edit info.
                if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() {
                            new PoEditInfoTask().execute();
                        }
                    }).show();
                } else {
                    if (!mHideWarning) {
                        showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
