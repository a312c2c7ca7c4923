/*
 * Lists the detail lines of a purchase order and opens a tapped line, or a new one, in a popup.
 * setPo keeps the given order and makes a deep copy through serialization. The list adapter reads
 * the original in view mode and the copy in edit mode, and toEditMode and toViewMode switch
 * between them. Edits are made in a PoDetailFragment placed in the popup container, which reports
 * back through updateEditedPo, and that forwards the copy to the owning PoFragmentTablet. setPo
 * must run before onActivityCreated, because the adapter is built from mPo's detail list.
 */
package com.evremex.payscan.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Po;
import com.evremex.payscan.classes.PoDetail;
import com.evremex.payscan.classes.PoDisplayType;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;

public class PoSubviewDetailListFragment extends Fragment implements PoDetailFragment.PoDetailEditCaller, BackKeyListener
{
    /**
     * The order as given. It is shown in view mode and is not changed by this class.
     */
    private Po mPo;
    /**
     * Copy of mPo that edit mode shows and changes. updateEditedPo replaces it with the editor's
     * result.
     */
    private Po mEditedPo;
    private boolean mIsInEditMode = false;
    /**
     * Set only by toEditMode. It decides whether the add button shows, whether rows open for
     * editing, and whether rows are grayed.
     */
    private boolean mHasEditDetailPermission = false;
    private PoDetailAdapter mPoDetailAdapter;
    private PoFragmentTablet mPoFragment = null;

    private PoDisplayType mDisplayType = null;

    private PopupController mPopupController;

    public void setDisplayType(PoDisplayType displayType)
    {
        mDisplayType = displayType;
    }

    /**
     * The serialization round trip gives a copy that shares no objects with mPo, so edits leave
     * the original intact. It needs Po and everything it holds to be Serializable. If not, the
     * stream throws an IOException and the copy falls back to a new Po.
     */
    public void setPo(Po po)
    {
        mPo = po;
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos;
            oos = new ObjectOutputStream(bos);
            oos.writeObject(mPo);
            oos.flush();
            oos.close();
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            mEditedPo = (Po) ois.readObject();
        }
        catch (IOException e)
        {
            mEditedPo = new Po();
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            mEditedPo = new Po();
            e.printStackTrace();
        }

        // The adapter's count and rows read mPo and mEditedPo directly, so a refresh is enough to
        // show the new order.
        if(mPoDetailAdapter != null)
        {
            mPoDetailAdapter.notifyDataSetChanged();
        }
    }

    public Po getEditedPo()
    {
        return mEditedPo;
    }

    public void setPoFragment(PoFragmentTablet fragment)
    {
        mPoFragment = fragment;
    }

    public void setPopupController(PopupController value)
    {
        mPopupController = value;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view;

        view = inflater.inflate(R.layout.po_subview_details, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        View btnAdd = getView().findViewById(R.id.btn_po_subview_details_add);

        // Both flags start false, so a new instance hides the button until toEditMode has run.
        btnAdd.setVisibility(mIsInEditMode && mHasEditDetailPermission ? View.VISIBLE : View.GONE);
        btnAdd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Without a popup controller the click does nothing, so setPopupController must be
                // called for adding to work.
                if(mPopupController != null)
                {
                    mPopupController.showPopup();
                    // A blank detail is appended to the copy before the editor opens. With three
                    // details, the new one gets index 3, which is size() - 1 below.
                    mEditedPo.getDetails().add(new PoDetail());

                    PoDetailFragment detailEdit = new PoDetailFragment();
                    detailEdit.setPo(mEditedPo);
                    detailEdit.setPoDetailIndex(mEditedPo.getDetails().size() - 1);
                    detailEdit.setIsInEditMode(true);
                    detailEdit.setDisplayType(mDisplayType);
                    detailEdit.setPopupController(mPopupController);
                    detailEdit.setPopupRootFragmentName("po_detail_fragment");
                    // The target lets the editor reach this fragment, which implements
                    // PoDetailEditCaller.
                    detailEdit.setTargetFragment(PoSubviewDetailListFragment.this, 0);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // This replaces whatever the popup container holds. The back-stack entry lets
                    // back return to the previous popup content.
                    transaction.replace(R.id.popup_main_menu_root, detailEdit, "po_detail_fragment");
                    transaction.addToBackStack("po_detail_fragment");
                    transaction.commit();
                }
            }
        });

        ListView detailV = (ListView) getView().findViewById(R.id.list_po_subview_details);

        // The adapter survives view recreation and is only refreshed then. The list given to it is
        // mPo's, but the overridden getCount and getItem pick the Po by mode.
        if(mPoDetailAdapter == null)
        {
            mPoDetailAdapter = new PoDetailAdapter(getActivity(), R.layout.list_item_po_detail, mPo.getDetails());
        }
        else
        {
            mPoDetailAdapter.notifyDataSetChanged();
        }

        detailV.setAdapter(mPoDetailAdapter);

        // Clearing the divider and its height removes the lines between rows.
        detailV.setDivider(null);
        detailV.setDividerHeight(0);

        detailV.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // In edit mode a tap opens the editor only with permission and a position inside
                // the copy's details. It also needs the detail to be open with nothing received.
                // For example, a detail with 2 units received is ignored.
                if (mIsInEditMode)
                {
                    if((mHasEditDetailPermission)
                            && (position >= 0) && (position < mEditedPo.getDetails().size()))
                    {
                        PoDetail detail = mEditedPo.getDetails().get(position);

                        //if details are closed or partially received, do not allow it to be edited
                        if((detail != null) && !detail.isClosed() && (detail.getQuantityReceived() <= 0))
                        {
                            if(mPopupController != null)
                            {
                                mPopupController.showPopup();
                            }
                            PoDetailFragment detailEdit = new PoDetailFragment();
                            detailEdit.setPo(mEditedPo);
                            detailEdit.setPoDetailIndex(position);
                            detailEdit.setIsInEditMode(true);
                            detailEdit.setDisplayType(mDisplayType);
                            detailEdit.setPopupController(mPopupController);
                            detailEdit.setPopupRootFragmentName("po_detail_fragment");
                            detailEdit.setTargetFragment(PoSubviewDetailListFragment.this, 0);

                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(R.id.popup_main_menu_root, detailEdit, "po_detail_fragment");
                            transaction.addToBackStack("po_detail_fragment");
                            transaction.commit();
                        }
                    }

                }
                else
                {
                    // In view mode the tap opens PoDetailRoot on the original mPo. The tapped
                    // position is passed as its initial page, without a range check here.
                    if(mPopupController != null)
                    {
                        mPopupController.showPopup();
                    }
                    PoDetailRoot detailView = new PoDetailRoot();
                    detailView.setPo(mPo);
                    detailView.setInitialPage(position);
                    detailView.setDisplayType(mDisplayType);
                    detailView.setPopupController(mPopupController);
                    detailView.setPopupRootFragmentName("po_detail_root");

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.popup_main_menu_root, detailView, "po_detail_root");
                    transaction.addToBackStack("po_detail_root");
                    transaction.commit();
                }
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Common.isUserActive(getActivity());
    }

    /**
     * The adapter refresh makes the list switch to mEditedPo and apply graying. Since edit mode is
     * now on, the button depends only on permission. If the view does not exist yet,
     * onActivityCreated applies the same rule later.
     */
    public void toEditMode(boolean hasEditDetailPermission)
    {
        mIsInEditMode = true;
        mHasEditDetailPermission = hasEditDetailPermission;
        if(mPoDetailAdapter != null)
        {
            mPoDetailAdapter.notifyDataSetChanged();
        }

        if(getView() != null)
        {
            View btnAdd = getView().findViewById(R.id.btn_po_subview_details_add);
            btnAdd.setVisibility(mHasEditDetailPermission ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Leaves mEditedPo and the permission flag as they are, so a later toEditMode shows the same
     * copy. The list returns to mPo.
     */
    public void toViewMode()
    {
        mIsInEditMode = false;
        if(mPoDetailAdapter != null)
        {
            mPoDetailAdapter.notifyDataSetChanged();
        }

        if(getView() != null)
        {
            View btnAdd = getView().findViewById(R.id.btn_po_subview_details_add);
            btnAdd.setVisibility(View.GONE);
        }
    }

    /**
     * Called by the editor with its result. setPoFragment must have been called first, because
     * mPoFragment is dereferenced without a null check.
     */
    @Override
    public void updateEditedPo(Po po)
    {
        this.mEditedPo = po;
        mPoFragment.updateDetails(mEditedPo);
        if(mPoDetailAdapter != null)
        {
            mPoDetailAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Row adapter that ignores its own backing list for count and items and reads mPo or mEditedPo
     * by mode.
     */
    private class PoDetailAdapter extends ArrayAdapter<PoDetail>
    {
        public PoDetailAdapter(Context context, int textViewResourceId, ArrayList<PoDetail> arrayList )
        {
            super(context, textViewResourceId, arrayList);
        }

        @Override
        public int getCount()
        {
            // The count comes from the Po chosen by mode, so toEditMode and toViewMode only need
            // notifyDataSetChanged to change row totals.
            return (mIsInEditMode ? mEditedPo : mPo).getDetails().size();
        }

        @Override
        public PoDetail getItem(int position)
        {
            // A position past the end gives null instead of throwing. getView treats that null as
            // no row.
            if(mIsInEditMode)
            {
                if (mEditedPo.getDetails().size() > position)
                {
                    return mEditedPo.getDetails().get(position);
                }
            }
            else
            {
                if (mPo.getDetails().size() > position)
                {
                    return mPo.getDetails().get(position);
                }
            }
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Rows are built only when the position exists in the Po for the current mode.
            // Otherwise null is returned.
            if(((mIsInEditMode) && (mEditedPo.getDetails().size() > position))
                    || ((!mIsInEditMode) && (mPo.getDetails().size() > position)))
            {
                PoDetail detail = getItem(position);
                if (detail != null)
                {
                    if (convertView == null)
                    {
                        convertView = inflater.inflate(R.layout.list_item_po_detail, parent, false);
                        // The tag keeps the row's original background, so a recycled row that was
                        // grayed can get it back below.
                        convertView.setTag(convertView.getBackground());
                    }

                    // Rows marked for deletion are hidden but still counted and still take a
                    // position.
                    convertView.setVisibility(detail.isToBeDeleted() ? View.GONE : View.VISIBLE);

                    // The currency comes from mPo even in edit mode, so the copy's currency is not
                    // used for formatting.
                    NumberFormat formatter = Formatter.getCurrencyFormatter(mPo.getTranCurrency());

                    ((TextView) convertView.findViewById(R.id.po_detail_item_quantity)).setText(Formatter.fromDoubleToString(detail.getQuantity()));
                    ((TextView) convertView.findViewById(R.id.po_detail_item_description)).setText(detail.getDescription());
                    ((TextView) convertView.findViewById(R.id.po_detail_item_unit_price)).setText(formatter.format(detail.getUnitPrice()));
                    ((TextView) convertView.findViewById(R.id.po_detail_item_total_cost)).setText(formatter.format(detail.getTotal()));

                    ((TextView) convertView.findViewById(R.id.po_detail_item_property)).setText(detail.getPropertyName());
                    ((TextView) convertView.findViewById(R.id.po_detail_item_property_code)).setText(detail.getPropertyCode());

                    ((TextView) convertView.findViewById(R.id.po_detail_item_account)).setText(detail.getAccountDescription());
                    ((TextView) convertView.findViewById(R.id.po_detail_item_account_code)).setText(detail.getAccountCode());

                    // gray out details that can't be edited
                    if ((mIsInEditMode)
                            && ((!mHasEditDetailPermission) || (detail.getQuantityReceived() > 0.0) || detail.isClosed()))
                    {
                        // The resource is cleared before the gray color is set. This applies in
                        // edit mode to any row that has no permission, received quantity, or a
                        // closed state, for example 0.5 units received.
                        convertView.setBackgroundResource(0);
                        convertView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray));
                    }
                    else
                    {
                        // Restores the background saved in the tag, because recycled views may
                        // arrive grayed from another row.
                        convertView.setBackground((Drawable) convertView.getTag());
                    }

                    return convertView;
                }
            }
            return null;
        }
    }

    /**
     * Returns false in every case, and no back handling happens in this fragment.
     */
    @Override
    public boolean onBackPressed()
    {
        return false;
    }
}
