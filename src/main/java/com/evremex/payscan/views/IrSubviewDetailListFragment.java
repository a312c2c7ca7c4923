/*
 * Lists the detail lines of one invoice on the tablet view, either as stored or as being edited.
 * setIr keeps the given invoice and a deep copy made by a serialization round trip. The adapter
 * reads details from the copy in edit mode and from the original otherwise. Taps and the add
 * button open a detail editor or viewer in the popup container. The editor reports back through
 * updateEditedIr, which replaces the copy and forwards it to the tablet invoice fragment. setIr
 * must come before the activity is created, because the adapter is first built from the original's
 * details, and setIrFragment must come before any edit is reported.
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
import androidx.fragment.app.FragmentTransaction;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Ir;
import com.evremex.payscan.classes.IrDetail;
import com.evremex.payscan.classes.IrDisplayType;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * A fragment representing a list of IrDetails
 * for showing on tablet detail view
 * 
 */
public class IrSubviewDetailListFragment extends Fragment implements IrDetailFragment.IrDetailEditCaller, BackKeyListener {	 
	/** Identifies whether this fragment is in edit mode or not. */
    private boolean mIsInEditMode = false;
    /**
     * Set only by toEditMode; toViewMode leaves it unchanged but hides the add button anyway.
     */
    private boolean mHasEditDetailPermission = false;
    
    private Ir mIr;
    /**
     * Working copy that editors change, so the original stays untouched until the edits are passed
     * on.
     */
    private Ir mEditedIr;
    private IrFragmentTablet mIrFragment = null;
    private IrDisplayType mDisplayType = null;
    private PopupController mPopupController;
    
    private IrDetailAdapter mIrDetailAdapter;
    
    public void setDisplayType(IrDisplayType displayType) {
		mDisplayType = displayType;
	}

	/**
     * Sets the IR to display details of.
     * @param ir IR to set.
     */
    public void setIr(Ir ir) {
        // Serializing and deserializing gives a copy that shares no objects with the original, so
        // edits to the details never reach mIr. If that fails, the copy becomes a new Ir instead.
        this.mIr = ir;
        
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(mIr);
            // Flushes and closes before the bytes are read, so the stream holds the whole object.
            objectOutputStream.flush();
            objectOutputStream.close();
            
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            mEditedIr = (Ir) objectInputStream.readObject();
        } catch (IOException e) {
            mEditedIr = new Ir();
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            mEditedIr = new Ir();
            e.printStackTrace();
        }
        
        // Refreshes a list that already exists, since getCount reads whichever invoice now
        // applies.
        if (mIrDetailAdapter != null) {
            mIrDetailAdapter.notifyDataSetChanged();
        }
    }
    
    public Ir getEditedIr() {
        return mEditedIr;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
    
    public void setIrFragment(IrFragmentTablet irFragment) {
        mIrFragment = irFragment;
    }

	public void setPopupController(PopupController popupController) {
		mPopupController = popupController;
	}

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ir_subview_details, container, false);
    }	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
        
        View addButton = getView().findViewById(R.id.btn_ir_subview_details_add);
        
        // A fragment created before toEditMode starts in view mode, so the button is hidden;
        // toEditMode updates it later.
        addButton.setVisibility(
                mIsInEditMode && mHasEditDetailPermission ? View.VISIBLE : View.GONE
        );
        
        addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Without a popup controller the tap does nothing, so no detail is added.
			    if (mPopupController != null) {
			        mPopupController.showPopup();
			        
			        // Appends a blank detail to the working copy and opens it by its index; with
			        // three existing details the new one is at index 3.
			        mEditedIr.getDetails().add(new IrDetail());
			        
			        IrDetailFragment irDetailFragment = new IrDetailFragment();
			        irDetailFragment.setIr(mEditedIr);
                    irDetailFragment.setIrDetailIndex(mEditedIr.getDetails().size() - 1);
                    irDetailFragment.setIsInEditMode(true);
                    irDetailFragment.setDisplayType(mDisplayType);
                    irDetailFragment.setPopupController(mPopupController);
                    irDetailFragment.setPopupRootFragmentName("ir_detail_fragment");
                    // Makes this fragment the target, so the editor can hand edits back through
                    // updateEditedIr.
                    irDetailFragment.setTargetFragment(IrSubviewDetailListFragment.this, 0);
                    
                    FragmentTransaction tran = IrSubviewDetailListFragment.this.getFragmentManager().beginTransaction();
                    tran.replace(R.id.popup_main_menu_root, irDetailFragment, "ir_detail_fragment");
                    // Put on the back stack so that back closes the editor and returns to this
                    // list.
                    tran.addToBackStack("ir_detail_fragment");
                    tran.commit();
			    }
			}
		});		
		
		ListView list = (ListView) getView().findViewById(R.id.list_ir_subview_details);
		
	    if (mIrDetailAdapter == null) {
	    	// Built with the original's details, but the overridden getCount and getItem pick the
	    	// list by mode, so this list is used only for construction.
	    	mIrDetailAdapter = new IrDetailAdapter(getActivity(), R.layout.list_item_ir_detail, mIr.getDetails());
	    } else {
	        mIrDetailAdapter.notifyDataSetChanged();
	    }
	    
        list.setAdapter(mIrDetailAdapter);
        // Removes dividers so that rows collapsed for deleted details leave no visible gap.
        list.setDivider(null);
        list.setDividerHeight(0);
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    if(mPopupController != null) mPopupController.showPopup();
			    
				// The popup is shown before the mode check, even when edit mode without permission
				// opens nothing.
				if (mIsInEditMode) {
				    // Bounds and null checks guard against a position that no longer matches the
				    // working copy's details.
				    if (mHasEditDetailPermission &&
				            position >= 0 && position < mEditedIr.getDetails().size() &&
				            mEditedIr.getDetails().get(position) != null)
				    {
    					IrDetailFragment irDetailFragment = new IrDetailFragment();
    					irDetailFragment.setIr(mEditedIr);
    					irDetailFragment.setIrDetailIndex(position);
    					irDetailFragment.setIsInEditMode(true);
    					irDetailFragment.setDisplayType(mDisplayType);
    					irDetailFragment.setPopupController(mPopupController);
    					irDetailFragment.setPopupRootFragmentName("ir_detail_fragment");
    					irDetailFragment.setTargetFragment(IrSubviewDetailListFragment.this, 0);
    					
    					FragmentTransaction tran = IrSubviewDetailListFragment.this.getFragmentManager().beginTransaction();
                        tran.replace(R.id.popup_main_menu_root, irDetailFragment, "ir_detail_fragment");
                        tran.addToBackStack("ir_detail_fragment");
                        tran.commit();
				    }
				} else {
	        		// In view mode it opens a read-only viewer on the original invoice, starting
	        		// at the tapped detail.
	        		IrDetailRoot irDetailRoot = new IrDetailRoot();
	        		irDetailRoot.setIr(mIr);
	        		irDetailRoot.setInitialPage(position);
	        		irDetailRoot.setDisplayType(mDisplayType);
	        		irDetailRoot.setPopupController(mPopupController);
	        		irDetailRoot.setPopupRootFragmentName("ir_detail_root");
	        		
	        		FragmentTransaction tran = IrSubviewDetailListFragment.this.getFragmentManager().beginTransaction();
                    tran.replace(R.id.popup_main_menu_root, irDetailRoot, "ir_detail_root");
                    tran.addToBackStack("ir_detail_root");
                    tran.commit();
				}
			}        	
        });
	}
	
	@Override
	public void onResume() {
		super.onResume();		
		
	    Common.isUserActive(getActivity());		
	}	
    
    /**
     * Switches to edit mode.
     */
	public void toEditMode(boolean canEdit) {	
		// The add button depends only on permission here, because edit mode was just turned on.
		mIsInEditMode = true;
		mHasEditDetailPermission = canEdit;
        if (mIrDetailAdapter != null) mIrDetailAdapter.notifyDataSetChanged();
        
        if (getView() != null) {
            getView().findViewById(R.id.btn_ir_subview_details_add).setVisibility(
                    mHasEditDetailPermission ? View.VISIBLE : View.GONE
            );
        }
	}
    
    /**
     * Switches to view mode.
     */
    public void toViewMode() {
        // Refreshes so the adapter goes back to reading the original's details, dropping unsaved
        // edits from view.
        mIsInEditMode = false;        
        
        if (mIrDetailAdapter != null) mIrDetailAdapter.notifyDataSetChanged();
        if (getView() != null)
        {
			getView().findViewById(R.id.btn_ir_subview_details_add).setVisibility(View.GONE);			
        }
    }
	
	@Override
	public void updateEditedIr(Ir editedIr) {
	    // Takes the editor's result as the new working copy and forwards it; mIrFragment must be
	    // set or this throws.
	    mEditedIr = editedIr;
	    mIrFragment.updateDetails(mEditedIr);
	    if (mIrDetailAdapter != null) mIrDetailAdapter.notifyDataSetChanged();
	}	
    
    private class IrDetailAdapter extends ArrayAdapter<IrDetail> {
    	public IrDetailAdapter(Context context, int resource, ArrayList<IrDetail> irDetailList ) {
    		super(context, resource, irDetailList);
    	}
    	
        @Override
        public int getCount() {
            // Count follows the mode, so notifyDataSetChanged must follow every mode switch or
            // copy change.
            return mIsInEditMode ? mEditedIr.getDetails().size() : mIr.getDetails().size();
        }
        
        @Override
        public IrDetail getItem(int position) {
            if (mIsInEditMode) {
                // Positions past the end return null, which getView turns into a null row.
                if (mEditedIr.getDetails().size() > position)
                    return mEditedIr.getDetails().get(position);
                else
                    return null;
            } else {
                if (mIr.getDetails().size() > position)
                    return mIr.getDetails().get(position);
                else
                    return null;
            }
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);      
        	View rowView = null;
        	
        	IrDetail irDetail = getItem(position);
        	
        	if (irDetail != null) {
	        	if (convertView == null) {		
	        		rowView = inflater.inflate(R.layout.list_item_ir_detail, parent, false);
	        	} else {
	        		rowView = convertView;
	        	}
	        	
	        	// Details marked for deletion stay in the list at 1 pixel high and gone, so list
	        	// positions still match indexes in the working copy; the rest get 48 dp rows.
	        	AbsListView.LayoutParams itemParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 
	        	        irDetail.isToBeDeleted() ? 1 : Formatter.fromDipToPixel(getActivity(), 48)
	        	);
                
                rowView.setLayoutParams(itemParams);
                rowView.setVisibility(irDetail.isToBeDeleted() ? View.GONE : View.VISIBLE);
	        	
	        	final TextView notesLabel = (TextView) rowView.findViewById(R.id.ir_detail_item_notes);
	        	notesLabel.setText(irDetail.getNotes());
	        	
	        	final TextView amountLabel = (TextView) rowView.findViewById(R.id.ir_detail_item_amount);
	        	amountLabel.setText(Formatter.getCurrencyFormatter(irDetail.getTranCurrency()).
	        	        format(irDetail.getDetailAmount()));
                // Negative amounts, such as credits, are drawn in red.
                amountLabel.setTextColor(ContextCompat.getColor(
                        getActivity(),
                        irDetail.getDetailAmount() < 0 ? R.color.red : android.R.color.black
                ));
	        	
	        	// Each optional label is set only when the row layout contains it.
	        	TextView accountCode = (TextView) rowView.findViewById(R.id.ir_detail_item_account_code);
	        	if (accountCode != null) accountCode.setText(irDetail.getAccountCode());
	        	
	        	TextView accountDescription = (TextView) rowView.findViewById(R.id.ir_detail_item_account);
	        	if (accountDescription != null) accountDescription.setText(irDetail.getAccountDescription());

	        	TextView propertyCode = (TextView) rowView.findViewById(R.id.ir_detail_item_property_code);
	        	if (propertyCode != null) propertyCode.setText(irDetail.getPropertyCode());
	        	
	        	TextView propertyName = (TextView) rowView.findViewById(R.id.ir_detail_item_property);
	        	if (propertyName != null) propertyName.setText(irDetail.getPropertyName());
	        	
        	}
        	else
        	{
        		// A position with no detail yields no row view.
        		rowView = null;
        	}
        	
        	return rowView;
        }
    }
}
