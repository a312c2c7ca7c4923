/*
 * Shows the detail lines of one payable in a list with no dividers, and opens a detail popup when
 * a row is tapped. Callers must set the payable, and optionally the popup controller, before the
 * activity is created, because onActivityCreated reads the payable's details straight away. The
 * adapter is built once and, when the view is recreated, is only told to redraw. Tapping row N
 * builds a PayableDetailRoot that starts at page N and swaps it into the popup root container with
 * a back stack entry.
 */
package com.evremex.payscan.views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Payable;
import com.evremex.payscan.classes.PayableDetail;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;

import java.util.ArrayList;

public class PayableSubviewDetailListFragment extends Fragment implements BackKeyListener
{
    /**
     * Read by onActivityCreated and by the adapter on every count, item and row request, so the
     * adapter always reflects the payable's current detail list rather than a snapshot.
     */
    private Payable         mPayable;
    /**
     * May stay null: the click handler only calls showPopup when it is set, but still passes it on
     * to the detail root as is.
     */
    private PopupController mPopupController;

    private PayableDetailAdapter mPayableDetailAdapter;

    /**
     * Sets the payable to display details for.
     *
     * @param payable
     *            Payable object.
     */
    public void setPayable(Payable payable)
    {
        mPayable = payable;
    }

    /**
     * Sets the popup controller.
     *
     * @param popupController
     *            Object that implements the PopupController interface.
     */
    public void setPopupController(PopupController popupController)
    {
        mPopupController = popupController;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.payable_subview_details, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        ListView listView = (ListView) getView().findViewById(R.id.list_payable_subview_details);

        // On a recreated view the existing adapter is kept and only told to redraw, so the
        // payable's current details are shown without building a new adapter.
        if (mPayableDetailAdapter == null)
        {
            mPayableDetailAdapter = new PayableDetailAdapter(getActivity(), R.layout.list_item_payable_detail,
                    mPayable.getDetails());
        }
        else
        {
            mPayableDetailAdapter.notifyDataSetChanged();
        }

        listView.setAdapter(mPayableDetailAdapter);

        // Remove the list divider.
        listView.setDivider(null);
        listView.setDividerHeight(0);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // The popup is shown before the transaction that fills its root container is
                // committed.
                if (mPopupController != null) mPopupController.showPopup();
                PayableDetailRoot payableDetailRoot = new PayableDetailRoot();
                payableDetailRoot.setPayable(mPayable);
                // The zero-based row position becomes the starting page, so tapping the third row
                // passes 2.
                payableDetailRoot.setInitialPage(position);
                payableDetailRoot.setPopupController(mPopupController);
                payableDetailRoot.setPopupRootFragmentName("payable_detail_root");

                FragmentManager mgr = getFragmentManager();
                FragmentTransaction tran = mgr.beginTransaction();
                // replace removes whatever fragment currently fills the popup root container, and
                // the back stack entry lets the back key bring this list back.
                tran.replace(R.id.popup_main_menu_root, payableDetailRoot, "payable_detail_root");
                tran.addToBackStack("payable_detail_root");
                tran.commit();
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Common.isUserActive(getActivity());
    }

    @Override
    public boolean onBackPressed()
    {
        return false;
    }

    /**
     * Payable detail adapter.
     *
     */
    private class PayableDetailAdapter extends ArrayAdapter<PayableDetail>
    {
        public PayableDetailAdapter(Context context, int textListItemId, ArrayList<PayableDetail> list)
        {
            super(context, textListItemId, list);
        }

        @Override
        public int getCount()
        {
            // Count and items come from mPayable rather than the list given to the superclass; a
            // null payable or a null detail list gives an empty list instead of an exception.
            return ((mPayable != null && mPayable.getDetails() != null) ? mPayable.getDetails().size() : 0);
        }

        @Override
        public PayableDetail getItem(int index)
        {
            // Follows the same null rules as getCount, returning null when there is no payable or
            // detail list.
            return ((mPayable != null && mPayable.getDetails() != null) ? mPayable.getDetails().get(index) : null);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Initialize the AbsListView layout parameters for this list item. This sets the width and height of
            // each list item.
            AbsListView.LayoutParams params = null;
            // Every row gets a fixed height of 48 dp, converted to pixels for the screen density,
            // and the full width of the list.
            int heightInPixels = Formatter.fromDipToPixel(getActivity(), 48);

            params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, heightInPixels);

            // A position past the end of the detail list, or a null detail, falls through to the
            // final return of null.
            if (mPayable.getDetails().size() > position)
            {
                PayableDetail detail = getItem(position);

                if (detail != null)
                {
                    // Create the list item the first time.
                    if (convertView == null)
                    {
                        // A recycled row is reused as is; a new one is inflated only when the list
                        // has none to hand over.
                        convertView = mInflater.inflate(R.layout.list_item_payable_detail, parent, false);
                    }

                    convertView.setLayoutParams(params);

                    TextView txt = null;

                    txt = (TextView) convertView.findViewById(R.id.list_item_payable_detail_notes);
                    txt.setText(detail.getNotes());

                    txt = (TextView) convertView.findViewById(R.id.list_item_payable_detail_amount);
                    // The amount is formatted with the currency of the payable's transaction, not
                    // with a currency taken from the detail.
                    txt.setText(Formatter.getCurrencyFormatter(mPayable.getTranCurrencyCode())
                            .format(detail.getAmount()));
                    // Negative amounts are shown in red, while zero and positive amounts are shown
                    // in black.
                    txt.setTextColor(ContextCompat.getColor(getActivity(),
                            detail.getAmount() < 0 ? R.color.red : android.R.color.black));

                    txt = (TextView) convertView.findViewById(R.id.list_item_payable_detail_account_code);
                    // The account and property fields are filled only when the row layout contains
                    // those views; the notes and amount views are used without a check.
                    if (txt != null) txt.setText(detail.getGLAccountCode());

                    txt = (TextView) convertView.findViewById(R.id.list_item_payable_detail_account);
                    if (txt != null) txt.setText(detail.getGLAccountDescription());

                    txt = (TextView) convertView.findViewById(R.id.list_item_payable_detail_property_code);
                    if (txt != null) txt.setText(detail.getPropertyCode());

                    txt = (TextView) convertView.findViewById(R.id.list_item_payable_detail_property);
                    if (txt != null) txt.setText(detail.getPropertyName());

                    return convertView;
                }
            }
            return null;
        }
    }

}
