/*
 * Hosts a ViewPager that pages through every detail line of a payable, one PayableDetailFragment
 * per page. A title of the form "N of M" follows the selected page, and each tab is titled with
 * that detail's formatted amount. Callers set the payable and the initial page, and optionally a
 * popup controller and a popup root name, before the fragment is attached; onActivityCreated and
 * the adapter read the payable's details, so the payable must be non-null by then. In popup use,
 * the close menu item clears the adapter, pops the back stack through the named root entry and
 * hides the popup, and onDestroy hides it as well.
 */
package com.evremex.payscan.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Payable;
import com.evremex.payscan.classes.PayableDetail;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;

import java.text.NumberFormat;

public class PayableDetailRoot extends Fragment implements BackKeyListener {
	// mainly for back stack management
	public static final String FRAGMENT_NAME = "payable_detail_root";

	private Payable mPayable; // data to manage
	/**
	 * Zero-based; the title adds one, so page 0 of four details reads "1 of 4".
	 */
	private int mInitialPage; // which page to initialize to
	
	public void setPayable(Payable payable) {
		this.mPayable = payable;
	}
	
	public void setInitialPage(int pageNumber) {
		this.mInitialPage = pageNumber;
	}
	
	// references from parent, to propagate popup down to detail fragment
	private PopupController mPopupController;
	
	public void setPopupController(PopupController popupController) {
		this.mPopupController = popupController;
	}
	
	/**
	 * Back-stack entry name popped inclusively on close, so that entry and everything pushed after
	 * it are removed.
	 */
	private String mPopupRootFragmentName = ""; // if this was started as a popup, can destroy the tagged list
	public void setPopupRootFragmentName(String rootName) {
		this.mPopupRootFragmentName = rootName;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// if this is popup, needs to close
		setHasOptionsMenu(true);	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// if there's a parent, this is running in a popup, hence, resize
		if (this.mPopupController != null) 
		{
			// Uses the same 500 by 600 dp size as each page fragment, so the popup keeps one size
			// while paging.
			this.mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(), 500), Formatter.fromDipToPixel(getActivity(), 600));
		}
		
		return inflater.inflate(R.layout.payable_detail_root, container, false);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.isUserActive(getActivity());

        TextView titleView = (TextView) getView().findViewById(R.id.title_payable_detail_root);
        // Shows the starting position before any page-change callback fires.
        titleView.setText(getString(R.string.payable_detail) + " " + (mInitialPage + 1) + " of " + mPayable.getDetails().size());
        
        // Get the ViewPager and set it's PagerAdapter so that it can display items
        PayableDetailPagerAdapter payableDetailPagerAdapter = new PayableDetailPagerAdapter(getChildFragmentManager());
        ViewPager payableDetailViewPager = (ViewPager)getView().findViewById(R.id.viewpager_payable_detail_root);
        // The adapter uses the child fragment manager, so the page fragments belong to this
        // fragment rather than to the activity.
        payableDetailViewPager.setAdapter(payableDetailPagerAdapter);
        // Must follow setAdapter; with no adapter attached there would be no page to select.
        payableDetailViewPager.setCurrentItem(mInitialPage);
        payableDetailViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // When changing pages, update the title with the current page number.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }
            @Override
            public void onPageScrollStateChanged(int state)
            {	
            	
            }
            
            @Override
            public void onPageSelected(int position)
            {
                TextView titleView = (TextView) getView().findViewById(R.id.title_payable_detail_root);
                // Rebuilt on each selection from the zero-based position; e.g. position 2 of 5
                // details shows "3 of 5".
                titleView.setText(getString(R.string.payable_detail) + " " + (position + 1) + " of " + mPayable.getDetails().size());
            }
        });
        
        PagerTabStrip titleStrip = (PagerTabStrip) getView().findViewById(R.id.viewpager_title_payable_detail_root);
        // Colours the strip's indicator with the app's light blue.
        titleStrip.setTabIndicatorColor(ContextCompat.getColor(getActivity(), R.color.blue_light));
        
    }
	
	@Override
	public void onResume() 
    {
        super.onResume();
        Common.isUserActive(getActivity());
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        // The popup menu, which holds the close item, is added only when a popup controller was
        // supplied.
        if (this.mPopupController != null)
        {
            menuInflater.inflate(R.menu.popup, menu);
        }
    }
	
	@Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Visibility depends on screen size, not on the controller: on extra-large screens close
        // is shown and sign-out hidden, on smaller screens the reverse, and every other item in
        // the menu is hidden.
        boolean isPopup = Common.isXLargeScreen(getActivity());
        // Menu items manipulation
        for (int i=0; i < menu.size(); i++)
        {
            switch(menu.getItem(i).getItemId())
            {
                case R.id.action_popup_close:
                    menu.getItem(i).setVisible(isPopup);
                    break;
                
                case R.id.action_main_signout:
                    menu.getItem(i).setVisible(!isPopup);
                    break;
                    
                default:
                    menu.getItem(i).setVisible(false);
            }            
        }
        
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
		switch(item.getItemId()) {
			case R.id.action_popup_close:
            	// destroy the adapter
				ViewPager payableDetailViewPager = (ViewPager)getView().findViewById(R.id.viewpager_payable_detail_root);
		        // Detaching the adapter before popping the back stack through
		        // mPopupRootFragmentName releases the page fragments before this fragment is
		        // removed.
		        payableDetailViewPager.setAdapter(null);
		        payableDetailViewPager.invalidate();
		        
				// destroy all own fragments
				getFragmentManager().popBackStack(this.mPopupRootFragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);		        
				
				// hide popup
				if (this.mPopupController != null) 
				{
					this.mPopupController.hidePopup();
				}
									
				// Returning true marks the close item as consumed.
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		
  	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();        
        // Hides the popup however the fragment is destroyed, so after the close item hidePopup can
        // run a second time.
        if (this.mPopupController != null) 
        {
	        // popup
	        this.mPopupController.hidePopup();
        }
    }
	
	// REQUIRED FOR BACK KEY HANDLING
	@Override
	public boolean onBackPressed() {
		// not handled here
		return false;
	}
	
	// summary of each page display
    private class PayableDetailPagerAdapter extends FragmentStatePagerAdapter
    {
        public PayableDetailPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
        	// Each page gets a new fragment that shares this payable and popup controller; the
        	// position becomes its detail index.
        	PayableDetailFragment payableDetail = new PayableDetailFragment();
        	payableDetail.setPayable(mPayable);
        	payableDetail.setPayableDetailIndex(position);
			payableDetail.setPopupController(mPopupController);
            return payableDetail;
        }

        @Override
        public int getCount()
        {
            // One page per detail; the details list must be non-null.
            return mPayable.getDetails().size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
        	// Any exception from the lookup or the formatting, e.g. a position outside the list,
        	// is printed and leaves the tab title as "0.0".
        	String amount = "0.0";
        	try {
        		PayableDetail payableDetail = mPayable.getDetails().get(position);
        		NumberFormat currencyFormatter = Formatter.getCurrencyFormatter(mPayable.getTranCurrencyCode());
            	amount = currencyFormatter.format(payableDetail.getAmount());
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	}        	  
            return amount;
        }
    }
}
