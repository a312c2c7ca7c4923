/*
 * Lets the user edit a purchase order's bill-to and ship-to addresses on a working copy, leaving
 * the Po passed in untouched. setPo copies the order field by field into mEditedPo;
 * onActivityCreated fills the twelve text fields from that copy, and the save button reads them
 * back, hands the copy to a target PoSubviewAddressFragment if one is set, then closes. Both Po
 * objects are written to the instance state bundle and read back in onCreate, so edits in progress
 * survive the activity being recreated. Closing pops this fragment's own back-stack entry by
 * FRAGMENT_NAME and hides the popup, which is also hidden on destroy.
 */
package com.evremex.payscan.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Po;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;

public class PoEditAddressFragment extends Fragment implements BackKeyListener {
    
    /**
     * closeView pops by this name, so the transaction that showed this fragment must be added to
     * the back stack under it for the close to remove it.
     */
    public final static String FRAGMENT_NAME = "po_edit_address_fragment";
    /**
     * Bundle key for the unedited order in saved instance state.
     */
    public final static String ORIGINAL_PO = "original_po";
    /**
     * Bundle key for the working copy holding the user's changes.
     */
    public final static String EDITED_PO = "edited_po";
    
    /**
     * Starts as an empty Po so the fields are never null even if setPo is never called.
     */
    private Po mOriginalPo = new Po();
    private Po mEditedPo = new Po();
    private PopupController mPopupController;
    
    public void setPo(Po po) { 
        
        // A null argument is replaced with an empty Po, so the copy below never dereferences null.
        mOriginalPo = po != null ? po : new Po(); 
        // A new copy on every call, so calling setPo again discards earlier edits. Only the fields
        // listed below are copied; the detail list is not, so the copy carries header data only.
        mEditedPo = new Po();
        
        // copy the original po into the edited po
        mEditedPo.setPoId(mOriginalPo.getPoId());
        mEditedPo.setVendorId(mOriginalPo.getVendorId());
        mEditedPo.setVendorName(mOriginalPo.getVendorName());
        mEditedPo.setTotalAmount(mOriginalPo.getTotalAmount());
        mEditedPo.setDescription(mOriginalPo.getDescription());
        mEditedPo.setOrderDate(mOriginalPo.getOrderDate());
        mEditedPo.setExpenseType(mOriginalPo.getExpenseType());
        mEditedPo.setShipToAttn(mOriginalPo.getShipToAttn());
        mEditedPo.setShipToAddr1(mOriginalPo.getShipToAddr1());
        mEditedPo.setShipToAddr2(mOriginalPo.getShipToAddr2());
        mEditedPo.setShipToCity(mOriginalPo.getShipToCity());
        mEditedPo.setShipToState(mOriginalPo.getShipToState());
        mEditedPo.setShipToZipCode(mOriginalPo.getShipToZipCode());
        mEditedPo.setBillToAttn(mOriginalPo.getBillToAttn());
        mEditedPo.setBillToAddr1(mOriginalPo.getBillToAddr1());
        mEditedPo.setBillToAddr2(mOriginalPo.getBillToAddr2());
        mEditedPo.setBillToCity(mOriginalPo.getBillToCity());
        mEditedPo.setBillToState(mOriginalPo.getBillToState());
        mEditedPo.setBillToZipCode(mOriginalPo.getBillToZipCode());
        mEditedPo.setWorkflowId(mOriginalPo.getWorkflowId());
        mEditedPo.setWorkflowName(mOriginalPo.getWorkflowName());
        mEditedPo.setVendorAddress1(mOriginalPo.getVendorAddress1());
        mEditedPo.setVendorAddress2(mOriginalPo.getVendorAddress2());
        mEditedPo.setVendorAddress3(mOriginalPo.getVendorAddress3());
        mEditedPo.setVendorCity(mOriginalPo.getVendorCity());
        mEditedPo.setVendorState(mOriginalPo.getVendorState());
        mEditedPo.setVendorZipCode(mOriginalPo.getVendorZipCode());
        mEditedPo.setVendorOfficePhone(mOriginalPo.getVendorOfficePhone());
        mEditedPo.setVendorEmail(mOriginalPo.getVendorEmail());
        mEditedPo.setRequestedByUserCode(mOriginalPo.getRequestedByUserCode());
        mEditedPo.setRequestedByUserId(mOriginalPo.getRequestedByUserId());
        mEditedPo.setCurrentWorkflowStepId(mOriginalPo.getCurrentWorkflowStepId());
        mEditedPo.setCurrentWorkflowStepName(mOriginalPo.getCurrentWorkflowStepName());
        mEditedPo.setIsOverbudget(mOriginalPo.isOverbudget());
        mEditedPo.setPaymentDueDate(mOriginalPo.getPaymentDueDate());
        mEditedPo.setLastReceivedDate(mOriginalPo.getLastReceivedDate());
        mEditedPo.setScheduledDeliveryDate(mOriginalPo.getScheduledDeliveryDate());
        mEditedPo.setRequiredByDate(mOriginalPo.getRequiredByDate());
        mEditedPo.setClosed(mOriginalPo.isClosed());
        mEditedPo.setCloseDate(mOriginalPo.getClosedDate());
        
    }
    
    public void setPopupController(PopupController popupController) { mPopupController = popupController; }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the fragment receives the options menu callbacks below.
        setHasOptionsMenu(true);

        // during state restore, after activity is recycled while this fragment is active, we need to rebuild the state variables
        if (savedInstanceState != null) {
            // Each key is checked on its own; a restored value replaces whatever setPo or the
            // field initialiser assigned, and the key is then removed from the bundle.
            if (savedInstanceState.getSerializable(ORIGINAL_PO) != null) {
                mOriginalPo = (Po) savedInstanceState.getSerializable(ORIGINAL_PO);
                savedInstanceState.remove(ORIGINAL_PO);
            }
            if (savedInstanceState.getSerializable(EDITED_PO) != null) {
                mEditedPo = (Po) savedInstanceState.getSerializable(EDITED_PO);
                savedInstanceState.remove(EDITED_PO);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same 500 by 600 dp popup size as the detail view, applied only when a popup controller
        // is set.
        if (mPopupController != null) {
            mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(), 500), Formatter.fromDipToPixel(getActivity(), 600));
        }
        return inflater.inflate(R.layout.po_edit_address, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        ((EditText) getView().findViewById(R.id.txt_po_edit_address_bill_to_name)).setText(mEditedPo.getBillToAttn());
        ((EditText) getView().findViewById(R.id.txt_po_edit_address_bill_to_address1)).setText(mEditedPo.getBillToAddr1());
        ((EditText) getView().findViewById(R.id.txt_po_edit_address_bill_to_address2)).setText(mEditedPo.getBillToAddr2());
        ((EditText) getView().findViewById(R.id.txt_po_edit_address_bill_to_city)).setText(mEditedPo.getBillToCity());
        ((EditText) getView().findViewById(R.id.txt_po_edit_address_bill_to_state)).setText(mEditedPo.getBillToState());
        ((EditText) getView().findViewById(R.id.txt_po_edit_address_bill_to_zip)).setText(mEditedPo.getBillToZipCode());

        ((EditText) getView().findViewById(R.id.txt_po_edit_address_ship_to_name)).setText(mEditedPo.getShipToAttn());
        ((EditText) getView().findViewById(R.id.txt_po_edit_address_ship_to_address1)).setText(mEditedPo.getShipToAddr1());
        ((EditText) getView().findViewById(R.id.txt_po_edit_address_ship_to_address2)).setText(mEditedPo.getShipToAddr2());
        ((EditText) getView().findViewById(R.id.txt_po_edit_address_ship_to_city)).setText(mEditedPo.getShipToCity());
        ((EditText) getView().findViewById(R.id.txt_po_edit_address_ship_to_state)).setText(mEditedPo.getShipToState());
        ((EditText) getView().findViewById(R.id.txt_po_edit_address_ship_to_zip)).setText(mEditedPo.getShipToZipCode());
        
        // If the layout has no save button, the fields are shown but there is no way to store
        // them.
        View buttonSave = getView().findViewById(R.id.btn_po_edit_address_save);
        if (buttonSave != null) {
            buttonSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { 
                    
                    // The keyboard is hidden first, then all twelve fields are read; an empty
                    // field becomes an empty string rather than null.
                    Common.hideSoftKeyboard(v);
                    
                    mEditedPo.setBillToAttn(((EditText) getView().findViewById(R.id.txt_po_edit_address_bill_to_name)).getText().toString());
                    mEditedPo.setBillToAddr1(((EditText) getView().findViewById(R.id.txt_po_edit_address_bill_to_address1)).getText().toString());
                    mEditedPo.setBillToAddr2(((EditText) getView().findViewById(R.id.txt_po_edit_address_bill_to_address2)).getText().toString());
                    mEditedPo.setBillToCity(((EditText) getView().findViewById(R.id.txt_po_edit_address_bill_to_city)).getText().toString());
                    mEditedPo.setBillToState(((EditText) getView().findViewById(R.id.txt_po_edit_address_bill_to_state)).getText().toString());
                    mEditedPo.setBillToZipCode(((EditText) getView().findViewById(R.id.txt_po_edit_address_bill_to_zip)).getText().toString());
                    
                    mEditedPo.setShipToAttn(((EditText) getView().findViewById(R.id.txt_po_edit_address_ship_to_name)).getText().toString());
                    mEditedPo.setShipToAddr1(((EditText) getView().findViewById(R.id.txt_po_edit_address_ship_to_address1)).getText().toString());
                    mEditedPo.setShipToAddr2(((EditText) getView().findViewById(R.id.txt_po_edit_address_ship_to_address2)).getText().toString());
                    mEditedPo.setShipToCity(((EditText) getView().findViewById(R.id.txt_po_edit_address_ship_to_city)).getText().toString());
                    mEditedPo.setShipToState(((EditText) getView().findViewById(R.id.txt_po_edit_address_ship_to_state)).getText().toString());
                    mEditedPo.setShipToZipCode(((EditText) getView().findViewById(R.id.txt_po_edit_address_ship_to_zip)).getText().toString());
                    
                    // The target is whatever the caller set with setTargetFragment; if none is set
                    // or it is another type, instanceof is false and the edits are dropped when
                    // the view closes.
                    if (getTargetFragment() instanceof PoSubviewAddressFragment) {
                        ((PoSubviewAddressFragment) getTargetFragment()).updateAddresses(mEditedPo);
                    }
                    
                    // The view closes after every save, whether or not a target received the
                    // update.
                    closeView();
                }
            });
        }
         
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Common.isUserActive(getActivity());
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // we are in the middle of editing so we need to backup the state of this fragment (incase of state loss)
        if (mOriginalPo != null) { outState.putSerializable(ORIGINAL_PO, mOriginalPo); }
        if (mEditedPo != null) { outState.putSerializable(EDITED_PO, mEditedPo); }
    }
    
    @Override
    public boolean onBackPressed() {
        return false;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPopupController != null) {
            mPopupController.hidePopup();
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Unlike the detail view, the popup menu is always inflated here, even with no popup
            // controller.
            inflater.inflate(R.menu.popup, menu);
    }  
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        for (int itemIndex = 0; itemIndex < menu.size(); itemIndex++) {
            // Only the close item stays visible; sign-out and every other item from the menu are
            // hidden while editing.
            if (menu.getItem(itemIndex).getItemId() == R.id.action_popup_close) {
                menu.getItem(itemIndex).setVisible(true);
            } 
            else {
                menu.getItem(itemIndex).setVisible(false);
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        // Other items fall through to the default handling; close shares the same path as a save,
        // minus storing the fields.
        if (item.getItemId() != R.id.action_popup_close) { return super.onOptionsItemSelected(item); }
        
        closeView();
        
        return true;
    }
    
    private void closeView() {
        // getFragmentManager returns null once the fragment is detached; an inclusive pop by
        // FRAGMENT_NAME removes this fragment's entry and any added after it.
        if (getFragmentManager() != null) { getFragmentManager().popBackStack(FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE); }
        // Hiding here and again in onDestroy is harmless, since both calls are guarded on the
        // controller being set.
        if (mPopupController != null) { mPopupController.hidePopup(); }
    }
    
}
