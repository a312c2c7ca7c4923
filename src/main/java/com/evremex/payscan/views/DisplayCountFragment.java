/*
 * Presents ten choices for how many results to show, from 50 to 500 in steps of 50, and reports
 * the chosen count back to the fragment that opened it. Each choice reuses a lookup-row layout
 * with its header and code label hidden, carries its count as an Integer tag, and shows a check
 * mark when selected. One shared click listener clears every check, marks the tapped row and
 * stores its count in mDisplayCount. Nothing is reported until save passes that value to a target
 * fragment implementing DisplayCountFragmentCaller and pops this fragment off the back stack.
 */
package com.evremex.payscan.views;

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

/** This fragment lets the user choose the result display count */
public class DisplayCountFragment extends Fragment implements BackKeyListener {
	/**
	 * Count currently selected. It starts at 50, which is also the value the reset button
	 * restores, and it reaches the caller only when save is tapped.
	 */
	private int mDisplayCount = 50;
	/**
	 * Back-stack name used by save. The transaction that showed this fragment needs to be added
	 * under this name for save to close it.
	 */
	public static final String FRAGMENT_NAME = "display_count_fragment";
	/**
	 * Implemented by the target fragment to receive the count on save. A target that doesn't
	 * implement it gets no callback, but the screen still closes.
	 */
	public interface DisplayCountFragmentCaller{ 
		public void onDisplayCountSelected(int displayCount); } 
	
	/**
	 * Preselects a count and has to be called before onActivityCreated. Only the ten row values
	 * (50, 100 ... 500) get a visible check; any other value leaves every row unchecked, yet it is
	 * still sent on save if no row is tapped.
	 */
	public void setDisplayCount(int displayCount){
		mDisplayCount = displayCount;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no parent container there is nothing to attach to, so no view is inflated.
		if(container==null)
			return null;
		
		// Extra-large screens get the dark layout and all others the light one. The view is
		// inflated without a parent.
		View view = inflater.inflate( Common.isXLargeScreen(getActivity())? 
				R.layout.search_results_per_page_dark : R.layout.search_results_per_page_light, null);
		return view;
	}
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) { 
		super.onActivityCreated(savedInstanceState); 
		
		// The ten rows are looked up in the view returned by onCreateView, which getView only
		// provides from this point on.
		final View result50=getView().findViewById(R.id.btn_search_results_per_page_50);
		final View result100=getView().findViewById(R.id.btn_search_results_per_page_100);
		final View result150=getView().findViewById(R.id.btn_search_results_per_page_150);
		final View result200=getView().findViewById(R.id.btn_search_results_per_page_200);
		final View result250=getView().findViewById(R.id.btn_search_results_per_page_250);
		final View result300=getView().findViewById(R.id.btn_search_results_per_page_300);
		final View result350=getView().findViewById(R.id.btn_search_results_per_page_350);
		final View result400=getView().findViewById(R.id.btn_search_results_per_page_400);
		final View result450=getView().findViewById(R.id.btn_search_results_per_page_450);
		final View result500=getView().findViewById(R.id.btn_search_results_per_page_500);
		
		((TextView)result50.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.results_per_page_50));
		((TextView)result100.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.results_per_page_100));
		((TextView)result150.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.results_per_page_150));
		((TextView)result200.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.results_per_page_200));
		((TextView)result250.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.results_per_page_250));
		((TextView)result300.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.results_per_page_300));
		((TextView)result350.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.results_per_page_350));
		((TextView)result400.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.results_per_page_400));
		((TextView)result450.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.results_per_page_450));
		((TextView)result500.findViewById(R.id.lbl_search_lookup_description)).setText(getString(R.string.results_per_page_500));
		
		// Each row reuses a lookup-list layout, and hiding the header and code label leaves just
		// the description text and check mark.
		result50.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
		result100.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
		result150.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
		result200.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
		result250.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
		result300.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
		result350.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
		result400.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
		result450.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
		result500.findViewById(R.id.header_search_lookup).setVisibility(View.GONE);
		
		result50.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
		result100.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
		result150.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
		result200.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
		result250.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
		result300.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
		result350.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
		result400.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
		result450.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
		result500.findViewById(R.id.lbl_search_lookup_code).setVisibility(View.GONE);
		
		// Each tag holds the count its row stands for, boxed as an Integer. The click listener
		// reads it back through toString: tag 250 gives "250", and parseInt turns that into 250.
		result50.setTag(50);
		result100.setTag(100);
		result150.setTag(150);
		result200.setTag(200);
		result250.setTag(250);
		result300.setTag(300);
		result350.setTag(350);
		result400.setTag(400);
		result450.setTag(450);
		result500.setTag(500);
		
		// One listener serves all ten rows, so only one row is selected at a time. Every check is
		// hidden first, and then only the tapped row's check is shown.
		OnClickListener countListener = new OnClickListener(){
			@Override
			public void onClick(View view) {
				unselectAll();
				view.findViewById(R.id.check).setVisibility(View.VISIBLE);
				mDisplayCount = Integer.parseInt(view.getTag().toString());
			}
		};
		result50.setOnClickListener(countListener);
		result100.setOnClickListener(countListener);
		result150.setOnClickListener(countListener);
		result200.setOnClickListener(countListener);
		result250.setOnClickListener(countListener);
		result300.setOnClickListener(countListener);
		result350.setOnClickListener(countListener);
		result400.setOnClickListener(countListener);
		result450.setOnClickListener(countListener);
		result500.setOnClickListener(countListener);
		
		// Marks the row matching the preselected count; with the default of 50 the first row is
		// checked.
		if(mDisplayCount==50)
			result50.findViewById(R.id.check).setVisibility(View.VISIBLE);
		else if(mDisplayCount==100)
			result100.findViewById(R.id.check).setVisibility(View.VISIBLE);
		else if(mDisplayCount==150)
			result150.findViewById(R.id.check).setVisibility(View.VISIBLE);
		else if(mDisplayCount==200)
			result200.findViewById(R.id.check).setVisibility(View.VISIBLE);
		else if(mDisplayCount==250)
			result250.findViewById(R.id.check).setVisibility(View.VISIBLE);
		else if(mDisplayCount==300)
			result300.findViewById(R.id.check).setVisibility(View.VISIBLE);
		else if(mDisplayCount==350)
			result350.findViewById(R.id.check).setVisibility(View.VISIBLE);
		else if(mDisplayCount==400)
			result400.findViewById(R.id.check).setVisibility(View.VISIBLE);
		else if(mDisplayCount==450)
			result450.findViewById(R.id.check).setVisibility(View.VISIBLE);
		else if(mDisplayCount==500)
			result500.findViewById(R.id.check).setVisibility(View.VISIBLE);
		
		// Save hands the current count to the target fragment if it implements the callback, then
		// pops this screen.
		getView().findViewById(R.id.btn_search_results_per_page_save).setOnClickListener(
			new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					if(getTargetFragment()!=null && getTargetFragment() instanceof DisplayCountFragmentCaller){
						((DisplayCountFragmentCaller)getTargetFragment()).onDisplayCountSelected(mDisplayCount);
					}
					// POP_BACK_STACK_INCLUSIVE removes the entry named FRAGMENT_NAME as well as
					// every entry above it.
					getFragmentManager().popBackStack(FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}
		); 
		
		// Reset goes through the 50 row's own click path, so the checks and mDisplayCount change
		// exactly as they would for a tap. The caller still only learns of the change on save.
		getView().findViewById(R.id.btn_search_results_per_page_reset).setOnClickListener(
			new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					result50.performClick();	// click on the default
				}
			}
		); 
	}
	
	/**
	 * Looks each row up again from the fragment's root view and hides its check with INVISIBLE, so
	 * the row keeps its space in the layout.
	 */
	private void unselectAll(){
		getView().findViewById(R.id.btn_search_results_per_page_50).findViewById(R.id.check).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.btn_search_results_per_page_100).findViewById(R.id.check).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.btn_search_results_per_page_150).findViewById(R.id.check).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.btn_search_results_per_page_200).findViewById(R.id.check).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.btn_search_results_per_page_250).findViewById(R.id.check).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.btn_search_results_per_page_300).findViewById(R.id.check).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.btn_search_results_per_page_350).findViewById(R.id.check).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.btn_search_results_per_page_400).findViewById(R.id.check).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.btn_search_results_per_page_450).findViewById(R.id.check).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.btn_search_results_per_page_500).findViewById(R.id.check).setVisibility(View.INVISIBLE);
	}
	
	@Override
	public boolean onBackPressed() {
		return false;	// false means no custom handling
	}
}
