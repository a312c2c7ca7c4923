/*
 * Shows a list of ten results-per-page choices (5 to 50 in steps of 5) and marks the current one
 * with a check icon. The host must call setDisplayCount and setPopupController before the fragment
 * is created, because onCreate and onActivityCreated read those fields. A tap moves the check mark
 * to the tapped row, reads the new count from that row's tag and reports it to the target fragment
 * if it implements the caller interface. When a popup controller is present on an extra-large
 * screen, the options menu shows only a close action that dismisses the popup and clears the back
 * stack.
 */
package com.evremex.payscan.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evremex.payscan.R;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.PopupController;

public class SettingsDisplayCountFragment extends Fragment implements BackKeyListener 
{
	public final static String FRAGMENT_NAME = "display_count_fragment";

	private PopupController mPopupController;
	/**
	 * Used when setDisplayCount is never called; any value outside the ten choices leaves no row
	 * checked.
	 */
	private int mDisplayCount = 25;
	
	public void setDisplayCount(int displayCount)
	{
		mDisplayCount = displayCount;
	}
	public void setPopupController(PopupController popupController)
	{
		mPopupController = popupController;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        // Takes part in the options menu only when a popup controller was set before creation.
        setHasOptionsMenu(mPopupController != null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Without a parent container no view is inflated and null is returned.
		if (container == null) 
		{
			return null;
		}
		
		return inflater.inflate(R.layout.settings_results_per_page, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		final View btn5 = getView().findViewById(R.id.btn_settings_results_per_page_5);
		final View btn10 = getView().findViewById(R.id.btn_settings_results_per_page_10);
		final View btn15 = getView().findViewById(R.id.btn_settings_results_per_page_15);
		final View btn20 = getView().findViewById(R.id.btn_settings_results_per_page_20);
		final View btn25 = getView().findViewById(R.id.btn_settings_results_per_page_25);
		final View btn30 = getView().findViewById(R.id.btn_settings_results_per_page_30);
		final View btn35 = getView().findViewById(R.id.btn_settings_results_per_page_35);
		final View btn40 = getView().findViewById(R.id.btn_settings_results_per_page_40);
		final View btn45 = getView().findViewById(R.id.btn_settings_results_per_page_45);
		final View btn50 = getView().findViewById(R.id.btn_settings_results_per_page_50);
		
		View.OnClickListener onClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Clears every row's check icon first so only one stays visible; children without
				// a check view are skipped.
				LinearLayout linearLayout = (LinearLayout)getView().findViewById(R.id.settings_results_per_page_root);
				
				for (int i=0; i<linearLayout.getChildCount(); ++i)
				{
					View check = linearLayout.getChildAt(i).findViewById(R.id.check);
					
					if (check != null)
					{
						check.setVisibility(View.INVISIBLE);
					}
				}
				
				view.findViewById(R.id.check).setVisibility(View.VISIBLE);
				
				// Each row's tag holds its count as text, e.g. tag "30" yields 30; a tag that is
				// not an integer throws NumberFormatException.
				mDisplayCount = Integer.parseInt(view.getTag().toString());
				
				// The target is set by the opener through setTargetFragment; SettingsFragment is
				// one such caller and stores the value.
				if (getTargetFragment() != null && getTargetFragment() instanceof DisplayCountFragment.DisplayCountFragmentCaller)
				{
					((DisplayCountFragment.DisplayCountFragmentCaller)getTargetFragment()).onDisplayCountSelected(mDisplayCount);
				}
			}
		};
		
		btn5.setOnClickListener(onClickListener);
		btn10.setOnClickListener(onClickListener);
		btn15.setOnClickListener(onClickListener);
		btn20.setOnClickListener(onClickListener); 
		btn25.setOnClickListener(onClickListener);
		btn30.setOnClickListener(onClickListener);
		btn35.setOnClickListener(onClickListener); 
		btn40.setOnClickListener(onClickListener);
		btn45.setOnClickListener(onClickListener);
		btn50.setOnClickListener(onClickListener);
		
		// Picks the initial check mark by exact match, e.g. 25 marks btn25, while a stored 7 marks
		// none.
		if (mDisplayCount == 5)
		{
			btn5.findViewById(R.id.check).setVisibility(View.VISIBLE);
		}
		else if (mDisplayCount == 10)
		{
			btn10.findViewById(R.id.check).setVisibility(View.VISIBLE);
		}
		else if (mDisplayCount == 15)
		{
			btn15.findViewById(R.id.check).setVisibility(View.VISIBLE);
		}
		else if (mDisplayCount == 20)
		{
			btn20.findViewById(R.id.check).setVisibility(View.VISIBLE);
		}
		else if (mDisplayCount == 25)
		{
			btn25.findViewById(R.id.check).setVisibility(View.VISIBLE);
		}
		else if (mDisplayCount == 30)
		{
			btn30.findViewById(R.id.check).setVisibility(View.VISIBLE);
		}
		else if (mDisplayCount == 35)
		{
			btn35.findViewById(R.id.check).setVisibility(View.VISIBLE);
		}
		else if (mDisplayCount == 40)
		{
			btn40.findViewById(R.id.check).setVisibility(View.VISIBLE);
		}
		else if (mDisplayCount == 45)
		{
			btn45.findViewById(R.id.check).setVisibility(View.VISIBLE);
		}
		else if (mDisplayCount == 50)
		{
			btn50.findViewById(R.id.check).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) 
	{
		if (mPopupController != null)
		{
			// The close menu is inflated only on extra-large screens, where the screen runs as a
			// popup.
			if (Common.isXLargeScreen(getActivity()))
			{
				menuInflater.inflate(R.menu.popup, menu);
			}
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		if (mPopupController != null)
		{
			// Hides every menu item except close, including items added by the activity or other
			// fragments.
			for (int i=0; i<menu.size(); ++i)
			{
				if (menu.getItem(i).getItemId() != R.id.action_popup_close)
				{
					menu.getItem(i).setVisible(false);
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) 
	{
		switch (menuItem.getItemId()) 
		{
        case R.id.action_popup_close:
        	// A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, so closing
        	// returns past all settings sub-screens.
        	Common.hideSoftKeyboard(getView());
        	mPopupController.hidePopup();
        	getFragmentManager().popBackStack((String)null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			return true;
			
		 default:
			return super.onOptionsItemSelected(menuItem);
		}
	}
	
	@Override
	public boolean onBackPressed() 
	{
		// Returns false on every back press and does nothing else.
		return false;
	}
}
