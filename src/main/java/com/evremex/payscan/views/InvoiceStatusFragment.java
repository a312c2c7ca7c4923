/*
 * Lets the user pick one invoice status out of six fixed values and returns it to an
 * IrSearchFragment. All wiring happens in onCreateView. Each row reuses a lookup-list layout with
 * its header and code label hidden, and its tag holds the status text that also serves as its
 * label. A check mark shows the current choice, which lives in mInvoiceStatus and is kept across
 * recreation under STATE_INVOICE_STATUS. The value is passed on only when save is tapped, and save
 * also pops this fragment off the back stack.
 */
package com.evremex.payscan.views;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evremex.payscan.R;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;

/** This fragment lets the user choose the Status in IrSearchFragment */
public class InvoiceStatusFragment extends Fragment  implements BackKeyListener{
	/**
	 * Current status. An empty string means no row is checked, since it matches none of the tags.
	 */
	private String mInvoiceStatus = "";
	public final static String FRAGMENT_NAME = "invoice_status_fragment";
	/**
	 * Bundle key that onSaveInstanceState writes and onCreateView reads back.
	 */
	private final static String STATE_INVOICE_STATUS = "invoice_status";
	
	/**
	 * Preselects a status, matched against the row tags without regard to case, so "posted" checks
	 * the Posted row.
	 */
	public void setInvoiceStatus(String invoiceStatus) {
		mInvoiceStatus = invoiceStatus;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A saved value overrides one set through setInvoiceStatus. If the key is absent, the
		// current value is kept as the default.
		if(savedInstanceState!=null)
			mInvoiceStatus = savedInstanceState.getString(STATE_INVOICE_STATUS, mInvoiceStatus);
		View view = inflater.inflate(Common.isXLargeScreen(getActivity())? 
				R.layout.search_invoice_status_dark : R.layout.search_invoice_status_light, null);
        
		final View readyBtn=view.findViewById(R.id.search_invoice_status_ready);
		final View keyedBtn=view.findViewById(R.id.search_invoice_status_keyed);
		final View workflowBtn=view.findViewById(R.id.search_invoice_status_workflow);
		final View approvedBtn=view.findViewById(R.id.search_invoice_status_approved);
		final View postedBtn=view.findViewById(R.id.search_invoice_status_posted);
		final View matchedBtn=view.findViewById(R.id.search_invoice_status_matched);
		
        readyBtn.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        keyedBtn.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        workflowBtn.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        approvedBtn.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        postedBtn.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        matchedBtn.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
        
        readyBtn.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        keyedBtn.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        workflowBtn.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        approvedBtn.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        postedBtn.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        matchedBtn.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
        
        // Each tag is both the value returned on save and the row's label text, so changing a
        // string here changes both.
        readyBtn.setTag("Ready");
        keyedBtn.setTag("Keyed");
        workflowBtn.setTag("Workflow");
        approvedBtn.setTag("Approved");
        postedBtn.setTag("Posted");
        matchedBtn.setTag("Matched");
        
        ((TextView)readyBtn.findViewById(R.id.lbl_search_lookup_description)).setText(readyBtn.getTag().toString());
        ((TextView)keyedBtn.findViewById(R.id.lbl_search_lookup_description)).setText(keyedBtn.getTag().toString());
        ((TextView)workflowBtn.findViewById(R.id.lbl_search_lookup_description)).setText(workflowBtn.getTag().toString());
        ((TextView)approvedBtn.findViewById(R.id.lbl_search_lookup_description)).setText(approvedBtn.getTag().toString());
        ((TextView)postedBtn.findViewById(R.id.lbl_search_lookup_description)).setText(postedBtn.getTag().toString());
        ((TextView)matchedBtn.findViewById(R.id.lbl_search_lookup_description)).setText(matchedBtn.getTag().toString());
       
        // compareToIgnoreCase returns 0 only for text that is equal apart from case, for example
        // "APPROVED" against "Approved". A value matching no tag leaves all rows unchecked.
        if(mInvoiceStatus.compareToIgnoreCase(readyBtn.getTag().toString())==0)
        	readyBtn.findViewById(R.id.check).setVisibility(View.VISIBLE);
        else if(mInvoiceStatus.compareToIgnoreCase(keyedBtn.getTag().toString())==0)
        	keyedBtn.findViewById(R.id.check).setVisibility(View.VISIBLE);
        else if(mInvoiceStatus.compareToIgnoreCase(workflowBtn.getTag().toString())==0)
        	workflowBtn.findViewById(R.id.check).setVisibility(View.VISIBLE);
        else if(mInvoiceStatus.compareToIgnoreCase(approvedBtn.getTag().toString())==0)
        	approvedBtn.findViewById(R.id.check).setVisibility(View.VISIBLE);
        else if(mInvoiceStatus.compareToIgnoreCase(postedBtn.getTag().toString())==0)
        	postedBtn.findViewById(R.id.check).setVisibility(View.VISIBLE);
        else if(mInvoiceStatus.compareToIgnoreCase(matchedBtn.getTag().toString())==0)
        	matchedBtn.findViewById(R.id.check).setVisibility(View.VISIBLE);
        
        // Shared by all six rows. Every check is hidden first, so the toggle below always makes
        // the tapped row's check visible: tapping Keyed twice still leaves Keyed checked and
        // mInvoiceStatus set to "Keyed". A tap therefore can't clear the selection.
        OnClickListener statusListener = new OnClickListener(){
			@Override
			public void onClick(View view) {
		        readyBtn.findViewById(R.id.check).setVisibility(View.INVISIBLE);
		        keyedBtn.findViewById(R.id.check).setVisibility(View.INVISIBLE);
		        workflowBtn.findViewById(R.id.check).setVisibility(View.INVISIBLE);
		        approvedBtn.findViewById(R.id.check).setVisibility(View.INVISIBLE);
		        postedBtn.findViewById(R.id.check).setVisibility(View.INVISIBLE);
		        matchedBtn.findViewById(R.id.check).setVisibility(View.INVISIBLE);
				View vv = view.findViewById(R.id.check);
				// A clicked view without a check child leaves the status unchanged.
				if(vv!=null){
					vv.setVisibility(vv.getVisibility()==View.VISIBLE?View.INVISIBLE:View.VISIBLE);
					mInvoiceStatus = view.getTag().toString();
				}
			}
		};
		readyBtn.setOnClickListener(statusListener);
		keyedBtn.setOnClickListener(statusListener);
		workflowBtn.setOnClickListener(statusListener);
		approvedBtn.setOnClickListener(statusListener);
		postedBtn.setOnClickListener(statusListener);
		matchedBtn.setOnClickListener(statusListener);
        
		// save button
		view.findViewById(R.id.save).setOnClickListener(
			new OnClickListener(){
				@Override
				public void onClick(View view) {
					// Only an IrSearchFragment target receives the status. With any other target,
					// or none, the screen simply closes.
					IrSearchFragment callerFragment = null;
					if(getTargetFragment() instanceof IrSearchFragment)
						callerFragment = (IrSearchFragment)getTargetFragment();
					if(callerFragment!=null) callerFragment.updateInvoiceStatus(mInvoiceStatus);
					// Pops this fragment's named back-stack entry and every entry above it.
					getFragmentManager().popBackStack(InvoiceStatusFragment.FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}
		); 
		
		return view;
	}
	
	   @Override
	   public void onActivityCreated(Bundle savedInsanceState) {
	       super.onActivityCreated(savedInsanceState);
	       // When the host is MainMenuActivity the root gets a white background; other hosts keep
	       // the layout's own background.
	       if(getActivity() instanceof MainMenuActivity){
	    	   getView().setBackgroundColor(Color.WHITE);
	       }
	   }
	   
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored so that onCreateView can restore the selection after the fragment is recreated.
		outState.putString(STATE_INVOICE_STATUS, mInvoiceStatus);
	}

	@Override
	public boolean onBackPressed() {
		return false;	// false means no custom handling
	}
}
