/*
 * Inflates the vendor_empty layout as a fixed view that binds no data and keeps no state; its
 * back-key callback returns false without acting.
 */
package com.evremex.payscan.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evremex.payscan.R;
import com.evremex.payscan.util.BackKeyListener;

public class VendorEmptyFragment extends Fragment implements BackKeyListener
{	
	public final static String FRAGMENT_NAME = "vendor_empty_fragment";
	
	@Override
	 public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) 
	 {
		 return aInflater.inflate(R.layout.vendor_empty, aContainer, false);
	 }

	@Override
	public boolean onBackPressed() 
	{		
		return false;
	}
}
