/*
 * Lets the user edit one PoReceive taken from the receive list: its received quantity,
 * partial-receive method, inventory location and received date. The owner must call setReceivable,
 * setPoReceiveListFragment and setOriginalIndex before the view is created, since onCreateView and
 * the click handlers read those fields directly. Edits go straight into the shared receivable
 * object: the text watcher caps the quantity at the amount ordered. The lookup and date-picker
 * screens report back through the LookUpCaller and DateDialogCaller callbacks, and onResume
 * refreshes the location label once the lookup closes. Save re-reads the quantity, passes the item
 * and its index to the list fragment's saveEditing, and pops back to the list.
 */
package com.evremex.payscan.views;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.LookupItem;
import com.evremex.payscan.classes.PoReceive;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.DateDialogCaller;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.LookUpCaller;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * This fragment represents a PoReceive detail
 */

public class PoReceiveDetailFragment extends Fragment implements LookUpCaller, DateDialogCaller, BackKeyListener {
    /**
     * Used as both the transaction tag and the back-stack name when this screen is pushed from the
     * list adapter.
     */
    public static final String FRAGMENT_NAME = "po_receive_detail_fragment";

    /**
     * Holds the same object as the list row, not a copy, so every change made here is already
     * visible in the list before saving.
     */
    private PoReceive mReceivable = null;
    private PoReceiveListFragment mListFragment = null;
    /**
     * Stays -1 until setOriginalIndex is called; the adapter sets it to the row position, and save
     * passes it to saveEditing.
     */
    private int mOriginalIndex = -1;


    public PoReceiveDetailFragment() {
    }

    public void setOriginalIndex(int index) {
        mOriginalIndex = index;
    }

    public void setReceivable(PoReceive receivable) {
        mReceivable = receivable;
    }

    public void setPoReceiveListFragment(PoReceiveListFragment fragment) {
        mListFragment = fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is captured as final so the watchers and click listeners below can look up
        // their widgets on it.
        final View view = inflater.inflate(R.layout.po_receive_detail, container, false);

        ((TextView) view.findViewById(R.id.lbl_po_receive_detail_title))
                .setText(getString(R.string.po) + " " + mReceivable.getPoId() + " " +
                        getString(R.string.details));


        // The partial-receive label turns black only when less than the ordered quantity is
        // received, for example 4 of 10. Otherwise it is gray, matching the rule that the method
        // can only be toggled for a partial receipt.
        if (mReceivable != null) {

            ((TextView) view.findViewById(R.id.lbl_po_receive_detail_property))
                    .setText(mReceivable.getPoDetailPropertyName());

            ((TextView) view.findViewById(R.id.lbl_po_receive_detail_property_code))
                    .setText(mReceivable.getPoDetailPropertyCode());

            ((TextView) view.findViewById(R.id.lbl_po_receive_detail_item_type))
                    .setText(mReceivable.getItemTypeDescription());

            ((TextView) view.findViewById(R.id.lbl_po_receive_detail_item_type_code))
                    .setText(mReceivable.getItemTypeCode());

            ((TextView) view.findViewById(R.id.lbl_po_receive_detail_inventory_location))
                    .setText(mReceivable.getInventoryLocationDescription());

            ((TextView) view.findViewById(R.id.lbl_po_receive_detail_inventory_location_code))
                    .setText(mReceivable.getInventoryLocationCode());

            ((TextView) view.findViewById(R.id.lbl_po_receive_detail_qty_ordered))
                    .setText(Double.toString(mReceivable.getQuantityOrdered()));

            ((EditText) view.findViewById(R.id.txt_po_receive_detail_qty_received))
                    .setText(Double.toString(mReceivable.getQuantityRecieved()));

            ((TextView) view.findViewById(R.id.lbl_po_receive_detail_date_received))
                    .setText(Formatter.fromCalendarToString(mReceivable.getDateReceived(),
                    2));

            ((TextView) view.findViewById(R.id.lbl_po_receive_detail_partial_receive))
                    .setText(getString(mReceivable.getPartialReceiveMethod() == Common.PartialReceiveMethod.CLOSE
                                    ? R.string.close
                                    : R.string.split)
                    );
            ((TextView) view.findViewById(R.id.lbl_po_receive_detail_partial_receive))
                    .setTextColor(ContextCompat.getColor(
                            getActivity(),
                            mReceivable.getQuantityRecieved() <
                                    mReceivable.getQuantityOrdered() ?
                                    android.R.color.black : R.color.gray));


            ((TextView) view.findViewById(R.id.lbl_po_receive_detail_description))
                    .setText(mReceivable.getPoDetailDescription());

        }

        // Quantity Received filter
        InputFilter qtyFilter = new InputFilter() {
            // Any inserted chunk containing a character other than a digit or '.' is dropped whole
            // by returning "" (pasting "3a" adds nothing), while returning null accepts it
            // unchanged. Minus signs can never be typed.
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i)) && source.charAt(i) != '.') {
                        return "";
                    }
                }
                return null;
            }
        };
        ((EditText) view.findViewById(R.id.txt_po_receive_detail_qty_received)).setFilters(new InputFilter[]{qtyFilter});

        ((EditText) view.findViewById(R.id.txt_po_receive_detail_qty_received)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable qty) {
                // Starting at zero means empty or unparseable text, such as a blank field or
                // "1.2.3", stores a received quantity of 0.
                double quantity = 0d;

                try {
                    quantity = Double.parseDouble(qty.toString());
                } catch (Exception ignored) {
                }

                // With 10 ordered and 15 typed, the field is rewritten to "10.0". That setText
                // fires this watcher again with 10.0, which is not greater than ordered, so the
                // rewrite stops there.
                if (quantity > mReceivable.getQuantityOrdered()) {
                    quantity = mReceivable.getQuantityOrdered();
                    ((EditText) view.findViewById(R.id.txt_po_receive_detail_qty_received)).setText(Double.toString(quantity));
                    ((EditText) view.findViewById(R.id.txt_po_receive_detail_qty_received)).requestFocus();
                }

                // Every keystroke writes straight into the receivable, so the model follows the
                // field even if save is never pressed.
                mReceivable.setQuantityRecieved(quantity);


                // Keeps the label colour in step with the rule from onCreateView as the quantity
                // changes.
                if (mReceivable.getQuantityRecieved() <
                        mReceivable.getQuantityOrdered()) {

                    ((TextView) view.findViewById(R.id.lbl_po_receive_detail_partial_receive))
                            .setTextColor(ContextCompat.getColor(
                                    getActivity(),
                                    android.R.color.black));

                } else {
                    ((TextView) view.findViewById(R.id.lbl_po_receive_detail_partial_receive))
                            .setTextColor(ContextCompat.getColor(
                                    getActivity(),
                                    R.color.gray));

                }

            }
        });


        // The method toggles only while less than the ordered quantity is received; otherwise the
        // click does nothing.
        view.findViewById(R.id.btn_po_receive_detail_partial_receive_method).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        if (mReceivable.getQuantityRecieved() <
                                mReceivable.getQuantityOrdered()) {

                            // CLOSE switches to SPLIT with the default-method flag set to true;
                            // anything else switches to CLOSE with the flag set to false.
                            if (mReceivable.getPartialReceiveMethod() == Common.PartialReceiveMethod.CLOSE) {
                                mReceivable.setPartialReceiveMethod(Common.PartialReceiveMethod.SPLIT);
                                mReceivable.setUseDefaultPartialReceiveMethod(true);
                            } else {
                                mReceivable.setPartialReceiveMethod(Common.PartialReceiveMethod.CLOSE);
                                mReceivable.setUseDefaultPartialReceiveMethod(false);
                            }

                            ((TextView) view.findViewById(R.id.lbl_po_receive_detail_partial_receive))
                                    .setText(mReceivable.getPartialReceiveMethod() == Common.PartialReceiveMethod.CLOSE
                                    ? getString(R.string.close)
                                    : getString(R.string.split));

                        }
                    }
                });


        view.findViewById(R.id.btn_po_receive_detail_save).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hide keyboard
                        Common.hideSoftKeyboard(v);

                        // The field is parsed again here without a cap, but the watcher has
                        // already capped the text at the ordered quantity. A parse failure keeps
                        // the value the watcher stored.
                        try {
                            mReceivable.setQuantityRecieved(
                                    Double.parseDouble(
                                            ((EditText) getView().findViewById(R.id.txt_po_receive_detail_qty_received))
                                                    .getText()
                                                    .toString()
                                    )
                            );
                        } catch (NumberFormatException ignored) {
                            // Keep the quantity already set by the text watcher
                        }


                        // Hands the edited object and its original row index to the list fragment,
                        // then pops this screen, which returns to the list pushed on the back
                        // stack by the adapter.
                        mListFragment.saveEditing(mOriginalIndex, mReceivable);
                        getFragmentManager().popBackStack();

                    }
                });

        view.findViewById(R.id.btn_po_receive_detail_inventory_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hide keyboard
                Common.hideSoftKeyboard(v);

                // Set selected inventory location id
                ArrayList<Integer> selectedIds = new ArrayList<Integer>();
                // The current location id is passed in as the preselected entry of the
                // single-selection lookup.
                selectedIds.add(mReceivable.getInventoryLocationId());

                // Show lookup screen
                LookUpFragment fragment = new LookUpFragment();
                fragment.setObjectType(Common.ObjectType.PURCHASE_ORDER);
                fragment.setSelectByType(Common.LookUpSelectBy.ID);
                fragment.setSelectedIds(selectedIds);
                fragment.setLookupType(Common.LookUpType.INVENTORY_LOCATION);
                // Targeting this fragment is how the lookup reaches didSelectLookupValue and
                // didDeselectLookupValue below.
                fragment.setTargetFragment(PoReceiveDetailFragment.this, 0);
                fragment.setIsSingleSelection(true);
                fragment.setDisableNavigation(true);
                fragment.setShowConfirmExit(true);
                fragment.setUseLightTheme(true);

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_left,
                        R.anim.slide_in_left,
                        R.anim.slide_out_right
                );

                // Uses the same container choice as the adapter, so the lookup replaces this
                // screen, and going back recreates it.
                fragmentTransaction.replace(
                        Common.isXLargeScreen(getActivity()) ? R.id.popup_main_menu_root : R.id.left_pane,
                        fragment,
                        "look_up_fragment");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                fragmentTransaction.addToBackStack("look_up_fragment");
                fragmentTransaction.commit();
            }
        });

        view.findViewById(R.id.btn_po_receive_detail_date_received).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hide keyboard
                Common.hideSoftKeyboard(v);

                // The picker opens on the current received date and cannot be cleared here;
                // updateDate receives the chosen calendar through the target fragment.
                DatePickerFragment fragment = new DatePickerFragment();
                fragment.setTitle(getString(R.string.date_received));
                fragment.setCalendar(mReceivable.getDateReceived());
                fragment.setCancelable(true);
                fragment.setContext(Common.DateDialogContext.FROM_DATE);
                fragment.setTargetFragment(PoReceiveDetailFragment.this, 0);
                fragment.setIsClearableDate(false);
                fragment.show(getFragmentManager(), "dialog");

            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.isUserActive(getActivity());
    }

    /**
     * The location label is rewritten from the receivable on each resume, so a location picked in
     * the lookup screen appears when the user comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        Common.isUserActive(getActivity());
        TextView lblInventoryLocation = (TextView) getView().findViewById(R.id.lbl_po_receive_detail_inventory_location);
        lblInventoryLocation.setText(mReceivable.getInventoryLocationDescription());
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Force to refresh action bar for potential orientation changes
        ActivityCompat.invalidateOptionsMenu(getActivity());
    }


    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Copies the chosen item's id, code and description into the receivable; the label catches up
     * in onResume.
     */
    @Override
    public void didSelectLookupValue(Common.LookUpType lookUpType, LookupItem lookupItem) {
        mReceivable.setInventoryLocationId(lookupItem.getId());
        mReceivable.setInventoryLocationCode(lookupItem.getCode());
        mReceivable.setInventoryLocationDescription(lookupItem.getDescription());
    }

    /**
     * Deselecting resets the location to id 0 with an empty code and description.
     */
    @Override
    public void didDeselectLookupValue(Common.LookUpType lookUpType, LookupItem lookupItem) {
        mReceivable.setInventoryLocationId(0);
        mReceivable.setInventoryLocationCode("");
        mReceivable.setInventoryLocationDescription("");
    }


    @Override
    public void didDeselectAllLookupValues(Common.LookUpType lookUpType) {
        // Nothing to do here
    }

    /**
     * Stores the picked calendar and updates the label only when it is not null, using the same
     * format as onCreateView.
     */
    @Override
    public void updateDate(Common.DateDialogContext dateDialogContext, Calendar calendar) {


        mReceivable.setDateReceived(calendar);

        if (mReceivable.getDateReceived() != null) {

            String formattedDate = Formatter.fromCalendarToString(calendar, 2);

            ((TextView) getView().findViewById(R.id.lbl_po_receive_detail_date_received)).setText(formattedDate);

        }

    }

    /**
     * Clears both the stored date and its label, though this screen opens the picker with clearing
     * disabled.
     */
    @Override
    public void clearDate(Common.DateDialogContext dateDialogContext) {
        mReceivable.setDateReceived(null);
        ((TextView) getView().findViewById(R.id.lbl_po_receive_detail_date_received)).setText("");
    }
}
