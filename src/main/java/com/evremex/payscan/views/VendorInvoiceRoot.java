/*
 * Pages through a vendor's invoices, one VendorInvoiceFragment per invoice in list order, opening
 * at the initial page. The title shows the vendor code and the current position, for example
 * "Invoice 3 of 5", and is updated whenever a page is selected. Each tab title shows that
 * invoice's total in its currency. The setters must run before onActivityCreated, where the pages
 * and title are built. On extra-large screens a close action pops the back stack to the popup root
 * and hides the popup.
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
import com.evremex.payscan.classes.VendorInvoice;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class VendorInvoiceRoot extends Fragment implements BackKeyListener
{
	public final static String FRAGMENT_NAME = "vendor_invoice_root";
	 
	/**
	 * Shown before the " | " separator in the title; empty by default.
	 */
	private String mVendorCode = "";
	
	/**
	 * Owned by this fragment: setInvoiceList clears it and copies the caller's entries, so later
	 * changes to the caller's list don't change the pages.
	 */
	private final ArrayList<VendorInvoice> mInvoiceList = new ArrayList<VendorInvoice>();
	
	/**
	 * Zero-based page index; the title shows it plus one.
	 */
	private int mInitialPage;

	private PopupController mPopupController;
	private String mPopupRootFragmentName = "";
	
	public void setVendorCode(String aValue){mVendorCode = aValue;}
	
	public void setInvoiceList(ArrayList<VendorInvoice> aValue)
	{
		mInvoiceList.clear();
		mInvoiceList.addAll(aValue);
	}
	
	public void setInitialPage(int aValue){mInitialPage = aValue;}
	
	public void setPopupRootFragmentName(String aFragmentName){mPopupRootFragmentName = aFragmentName;}
	public void setPopupController(PopupController aPopupController){mPopupController = aPopupController;}
	
	@Override
	 public void onCreate(Bundle aSavedInstanceState) 
	 {
		 super.onCreate(aSavedInstanceState);
		 
		 setHasOptionsMenu(true);
	 }
	 
	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) 
	{	
		if(mPopupController != null)
			mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(),500), Formatter.fromDipToPixel(getActivity(),600));
		
		return aInflater.inflate(R.layout.invoice_root, aContainer, false);
    }
	 
	@Override
	public void onActivityCreated(Bundle aSavedInstanceState)
	{
		super.onActivityCreated(aSavedInstanceState);
		
		Common.isUserActive(getActivity());
		
        ((TextView)getView().findViewById(R.id.title_invoice_root)).setText(mVendorCode + " | " + getString(R.string.invoice) + " " + (mInitialPage+1) + " " + getString(R.string.of) + " " + mInvoiceList.size());
	
		// Every page fragment is built up front, one per invoice, before the adapter is attached.
		final List<VendorInvoiceFragment> lFragmentList = new Vector<VendorInvoiceFragment>();
		
		for(VendorInvoice lInvoice : mInvoiceList)
		{
			final VendorInvoiceFragment lFragment = new VendorInvoiceFragment();
			lFragment.setInvoice(lInvoice);
			lFragmentList.add(lFragment);
		}
		
		// The child fragment manager is used because the pages are nested inside this fragment.
		final InvoicePagerAdapter lAdapter = new InvoicePagerAdapter(getChildFragmentManager(), lFragmentList);
		final ViewPager lPager = (ViewPager)getView().findViewById(R.id.viewpager_invoice_root);
        lPager.setAdapter(lAdapter);
        // Set after the adapter is attached, so the pager has pages to select.
        lPager.setCurrentItem(mInitialPage);
        
        // Added after the initial page is set, so the opening title comes from the text set above
        // rather than from this callback.
        lPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() 
        {
        	// With code V1, five invoices and position 2, the title reads V1, the separator, then
        	// "3 of 5" between the localized labels.
        	public void onPageSelected(int aPosition) 
	        {
	        	((TextView)getView().findViewById(R.id.title_invoice_root)).setText(mVendorCode + " | " + getString(R.string.invoice) + " " + (aPosition+1) + " " + getString(R.string.of) + " " + mInvoiceList.size());
	        }

			public void onPageScrolled(int aPosition, float aOffset, int aOffsetPixels) {}

			public void onPageScrollStateChanged(int aState) {}
        });
        
        ((PagerTabStrip)getView().findViewById(R.id.viewpager_title_invoice_root)).setTabIndicatorColor(ContextCompat.getColor(getActivity(),R.color.blue_light));
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		Common.isUserActive(getActivity());
	}
	
	@Override
	public void onCreateOptionsMenu(Menu aMenu, MenuInflater aInflater) 
	{
		// Only extra-large screens get the popup menu; on others the fragment adds no items.
		if(Common.isXLargeScreen(getActivity()))
			aInflater.inflate(R.menu.popup, aMenu);
	}
	
	@Override
	 public void onPrepareOptionsMenu(Menu aMenu) 
	 {
		final boolean isXLargeScreen = Common.isXLargeScreen(getActivity());
		 
		for (int i = 0; i < aMenu.size(); i++) 
		{
		    final int id = aMenu.getItem(i).getItemId();
		    switch(id)
		    {
		    case R.id.action_main_signout:
		    	aMenu.getItem(i).setVisible(!isXLargeScreen);
		    	break;
		    case R.id.action_popup_close:
		    	// Unlike sign-out, the close item shows on every preparation when the screen is
		    	// extra large.
		    	aMenu.getItem(i).setVisible(isXLargeScreen);
		    	break;
		    default:	    	
		    	aMenu.getItem(i).setVisible(false);
		    	break;
		    }
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem aMenuItem) 
	{
		switch(aMenuItem.getItemId()) 
		{
		case R.id.action_popup_close:
			
			// Pops every entry down to and including the popup root, then hides the popup when a
			// controller is set.
			getFragmentManager().popBackStack(mPopupRootFragmentName,FragmentManager.POP_BACK_STACK_INCLUSIVE);
			
			if(mPopupController != null)
				mPopupController.hidePopup();
			
			return true;	
		
		default:
			
			return super.onOptionsItemSelected(aMenuItem);
		}
	}
	
	@Override
	public boolean onBackPressed() 
	{		
		return false;
	}
	
	/**
	 * Hands the ViewPager the prebuilt invoice fragments by position and titles each tab with that
	 * invoice's formatted total.
	 */
	private class InvoicePagerAdapter extends FragmentStatePagerAdapter 
	{
		private final List<VendorInvoiceFragment> mFragments;
		
		public InvoicePagerAdapter(FragmentManager aFragmentManager, List<VendorInvoiceFragment> aFragments) 
		{
			super(aFragmentManager);
			mFragments = aFragments;
		}
	    
	    @Override
	    public Fragment getItem(int aPosition) 
	    {
	    	// Returns the prebuilt instance for the position rather than creating a new fragment.
	    	return mFragments.get(aPosition);
	    }
	    
	    @Override
	    public int getCount() 
	    {
	    	return mFragments.size();
	    }
	    
	    @Override
	    public CharSequence getPageTitle (int aPosition)
	    {
	    	// Kept as the title when the lookup or formatting throws, for example when a page has
	    	// no invoice.
	    	String lResult = "0.0";
	    	
	    	try 
	    	{
	    		final VendorInvoice lInvoice = mFragments.get(aPosition).getInvoice();
	    		lResult = Formatter.getCurrencyFormatter(lInvoice.getTranCurrency()).format(lInvoice.getTotalAmount());
			} catch (Exception e)
			{
				
			}
	    	
	    	return lResult;
	    }
	}	
}
