package com.evremex.payscan.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evremex.payscan.R;
import com.evremex.payscan.util.BackKeyListener;

/**
 * <p>Empty pane for the main menu focus state.</p>
 */
public class DashboardEmptyFragment extends Fragment implements BackKeyListener {
	
	/** The fragment's name for identification in the back stack. */
	public final static String FRAGMENT_NAME = "main_menu_empty_fragment";
	
	// Inflates the empty layout.
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates a blank layout, not attached to the container, for the pane when nothing is
		// selected.
		return inflater.inflate(R.layout.main_menu_empty, container, false); }
	
	/**
	 * Implementation of the BackKey listener interface
	 */
	@Override 
	public boolean onBackPressed()
	{
		// Always returns false; this pane has nothing to handle on back.
		return false;
	}
}
