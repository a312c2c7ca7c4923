/*
 * Binds each PoReceive in a list to a row that shows its property, description, ordered and
 * received quantities and received date, and colours the row and picks one status icon from the
 * item's list-item state. The edit button on each row acts only while the owning list fragment is
 * in its default state. It then pre-fills an untouched item, marks it SELECTED and redraws the
 * list. After that it pushes a PoReceiveDetailFragment holding that same item and its row
 * position, which later hands the edit back to the list fragment. setListFragment has to be called
 * before any edit button is tapped, because the click handler reads the fragment without a null
 * check.
 */
package com.evremex.payscan.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.PoReceive;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * This adapter handle PoReceive objects.
 */
public class PoReceiveAdapter extends ArrayAdapter<PoReceive> {

    /**
     * The same ArrayList handed to the ArrayAdapter superclass, so getView reads the items the
     * adapter counts, and getList exposes that list itself.
     */
    private final ArrayList<PoReceive> mList;
    /**
     * Null until setListFragment runs; the edit click reads its fragment state and fragment
     * manager and passes it on to the detail screen.
     */
    private PoReceiveListFragment mFragment;


    /**
     * Must be called before the first edit tap, or the click handler's fragment-state check has no
     * fragment to query.
     */
    public void setListFragment(PoReceiveListFragment fragment){
        this.mFragment = fragment;
    }

    /**
     * Keeps its own reference to objects so rows can be read by index without going through the
     * superclass.
     */
    public PoReceiveAdapter(Context context, int textViewResourceId, ArrayList<PoReceive> objects) {
        super(context, textViewResourceId, objects);
        this.mList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row still carries the visibility, colours and listener of whatever item it
        // showed before, which is why every state branch below resets them.
        View view = convertView;

        // Inflate a new view unless one is being recycled
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_po_receive, parent, false);
        }

        // position indexes mList directly, the same list the adapter was built with.
        final PoReceive receivable = mList.get(position);


        // A null entry returns the row without binding, so a recycled row keeps the previous
        // item's text and state.
        if (receivable == null) {
            return view;
        }

        TextView lblPropertyName = (TextView) view.findViewById(R.id.lbl_po_receive_list_item_property);

        // Only the property label is null-checked; the other labels are assumed to exist in the
        // layout.
        if (lblPropertyName != null) {
            lblPropertyName.setText(receivable.getPoDetailPropertyName());
        }



        ((TextView) view.findViewById(R.id.lbl_po_receive_list_item_description))
                .setText(receivable.getPoDetailDescription());

        ((TextView) view.findViewById(R.id.lbl_po_receive_list_item_qty_ordered))
                .setText(Double.toString(receivable.getQuantityOrdered()));

        ((TextView) view.findViewById(R.id.lbl_po_receive_list_item_qty_received))
                .setText(Double.toString(receivable.getQuantityRecieved()));

        ((TextView) view.findViewById(R.id.lbl_po_receive_list_item_date_received))
                .setText(Formatter.fromCalendarToString(receivable.getDateReceived(), 3));



        // Edit button and divider are made visible first so that rows reused from an update state,
        // which hide them, are restored for SELECTED and default items.
        view.findViewById(R.id.btn_po_receive_list_item_edit).setVisibility(View.VISIBLE);
        view.findViewById(R.id.divider_po_receive_list_item).setVisibility(View.VISIBLE);
        // For example, an item in UPDATE_FAIL gets the failed background colour and failed icon
        // with its edit button hidden, while a SELECTED item keeps its edit button and gets a
        // light blue background.
        switch (receivable.getListItemState()) {
            case UPDATE_IN_PROGRESS:
                view.findViewById(R.id.btn_po_receive_list_item).setSelected(false);
                view.findViewById(R.id.btn_po_receive_list_item).setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                view.findViewById(R.id.btn_po_receive_list_item_edit).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.divider_po_receive_list_item).setVisibility(View.INVISIBLE);
                showItemStatusIcon(view, R.id.po_receive_list_item_in_progress);
                break;
            case UPDATE_FAIL:
                view.findViewById(R.id.btn_po_receive_list_item).setSelected(false);
                view.findViewById(R.id.btn_po_receive_list_item).setBackgroundColor(getContext().getResources().getColor(R.color.list_item_background_failed));
                showItemStatusIcon(view, R.id.po_receive_list_item_failed);
                view.findViewById(R.id.btn_po_receive_list_item_edit).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.divider_po_receive_list_item).setVisibility(View.INVISIBLE);
                break;
            case UPDATE_SUCCESS:
                view.findViewById(R.id.btn_po_receive_list_item).setSelected(false);
                view.findViewById(R.id.btn_po_receive_list_item)
                        .setBackgroundColor(getContext().getResources().getColor(
                                R.color.list_item_background_succeed));
                showItemStatusIcon(view, R.id.po_receive_list_item_succeed);
                view.findViewById(R.id.btn_po_receive_list_item_edit)
                        .setVisibility(View.INVISIBLE);
                view.findViewById(R.id.divider_po_receive_list_item)
                        .setVisibility(View.INVISIBLE);
                break;
            case SELECTED:
                view.findViewById(R.id.btn_po_receive_list_item).setSelected(false);
                // The drawable is cleared before the colour is set, so the default branch's
                // clickable cell drawable does not linger on a recycled row.
                view.findViewById(R.id.btn_po_receive_list_item).setBackgroundDrawable(null);
                view.findViewById(R.id.btn_po_receive_list_item)
                        .setBackgroundColor(getContext().getResources().getColor(
                                R.color.blue_light));
                showItemStatusIcon(view, R.id.po_receive_list_item_selected);
                break;
            default:
                // Only the default branch restores the clickable drawable and copies the item's
                // own selected flag onto the row; every other branch forces selected off.
                view.findViewById(R.id.btn_po_receive_list_item).setBackgroundDrawable(
                        getContext().getResources().getDrawable(R.drawable.cell_clickable));
                view.findViewById(R.id.btn_po_receive_list_item).setSelected(
                        receivable.isSelected());
                showItemStatusIcon(view, R.id.po_receive_list_item_default);
                break;
        }

        // The listener is set again on each bind so the captured receivable and position always
        // match the row's current item.
        view.findViewById(R.id.btn_po_receive_list_item_edit).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps are ignored unless the list fragment is in its default state.
                        if(mFragment.getFragmentState() == Common.FragmentState.DEFAULT) {

                            // Only an untouched item is pre-filled: for example, ordered 12.0
                            // becomes received 12.0, dated now and flagged to be received. An item
                            // already SELECTED keeps the values edited earlier.
                            if (receivable.getListItemState() == Common.ListItemState.DEFAULT) {
                                receivable.setQuantityRecieved(receivable.getQuantityOrdered());
                                receivable.setDateReceived(Calendar.getInstance(Locale.getDefault()));
                                receivable.setToBeReceived(true);
                            }


                            // Marking the item SELECTED and notifying redraws this row with the
                            // selected colour before the detail screen covers the list.
                            receivable.setListItemState(Common.ListItemState.SELECTED);
                            notifyDataSetChanged();


                            // Navigate to detail
                            PoReceiveDetailFragment detailFragment = new PoReceiveDetailFragment();
                            // The detail fragment gets the very object from mList, so its edits
                            // change the list item in place, and position becomes the index passed
                            // back when saving.
                            detailFragment.setPoReceiveListFragment(mFragment);
                            detailFragment.setReceivable(receivable);
                            detailFragment.setOriginalIndex(position);
                            FragmentManager fragmentManager = mFragment.getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager
                                    .beginTransaction();

                            // The four animations are enter, exit, pop-enter and pop-exit, so
                            // going back slides the list in from the left.
                            fragmentTransaction
                                    .setCustomAnimations(R.anim.slide_in_right,
                                            R.anim.slide_out_left,
                                            R.anim.slide_in_left,
                                            R.anim.slide_out_right);

                            // On extra-large screens the detail replaces the popup root, otherwise
                            // the left pane.
                            fragmentTransaction.replace(
                                    Common.isXLargeScreen(getContext())
                                            ? R.id.popup_main_menu_root
                                            : R.id.left_pane,
                                    detailFragment,
                                    PoReceiveDetailFragment.FRAGMENT_NAME);
                            // Putting the detail on the back stack is what lets its save button
                            // return to this list with popBackStack.
                            fragmentTransaction.addToBackStack(PoReceiveDetailFragment.FRAGMENT_NAME);
                            fragmentTransaction.commit();
                        }
                    }
                });

        return view;
    }


    public ArrayList<PoReceive> getList() {
        return this.mList;
    }

    /**
     * Sets exactly the icon whose id matches to VISIBLE and the other four to GONE; an id outside
     * these five hides them all.
     */
    private void showItemStatusIcon(View view, int iconId) {
        View root = view.findViewById(R.id.root_po_receive_list_item_status_icons);

        View inProgressView = root.findViewById(R.id.po_receive_list_item_in_progress);
        View succeedView = root.findViewById(R.id.po_receive_list_item_succeed);
        View failedView = root.findViewById(R.id.po_receive_list_item_failed);
        View selectedView = root.findViewById(R.id.po_receive_list_item_selected);
        View defaultView = root.findViewById(R.id.po_receive_list_item_default);

        inProgressView.setVisibility(iconId == R.id.po_receive_list_item_in_progress
                ? View.VISIBLE
                : View.GONE);
        succeedView.setVisibility(iconId == R.id.po_receive_list_item_succeed
                ? View.VISIBLE
                : View.GONE);
        failedView.setVisibility(iconId == R.id.po_receive_list_item_failed
                ? View.VISIBLE
                : View.GONE);
        selectedView.setVisibility(iconId == R.id.po_receive_list_item_selected
                ? View.VISIBLE
                : View.GONE);
        defaultView.setVisibility(iconId == R.id.po_receive_list_item_default
                ? View.VISIBLE
                : View.GONE);
    }


}
