/*
 * Shows a list of Workflow entries as swipeable pages, titled "<label> N of M". Callers set the
 * list, object id and type, start page, popup controller and popup root name through setters
 * before the view is created. onResume then attaches a FragmentStatePagerAdapter that builds a
 * WorkflowFragment for each entry and passes those values on. A page-change listener keeps
 * mCurrentPage and the title in step with swipes, so the chosen page is restored when the view is
 * recreated. Closing from the menu detaches the adapter, pops the back stack through the named
 * popup root and hides the popup; onDestroy also hides it.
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
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Workflow;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;

import java.util.ArrayList;

public class WorkflowRoot extends Fragment implements BackKeyListener {
	public static final String FRAGMENT_NAME = "workflow_history_root";

	/**
	 * setWorkflowList copies entries into this list, so later changes to the caller's list do not
	 * alter the pages.
	 */
	private final ArrayList<Workflow> mWorkflowList = new ArrayList<Workflow>();
	private PagerAdapter mPagerAdapter;
	private ViewPager.OnPageChangeListener mPageChangeListener;
	private int mCurrentPage = 0;
	private PopupController mPopupController;
	
	private String mPopupRootFragmentName = "";
	private int mObjectId;
	private Common.ObjectType mObjectType;
	
	public void setObjectId(int objectId) {
		mObjectId = objectId;
	}
	public void setObjectType(Common.ObjectType objectType) {
		mObjectType = objectType;
	}
	
	public void setCurrentPage(int page) {
		mCurrentPage = page;
	}
	
	public void setWorkflowList(ArrayList<Workflow> workflowList) {
		mWorkflowList.clear();
		mWorkflowList.addAll(workflowList);
	}
	
	public void setPopupController(PopupController popupController) {
		mPopupController = popupController;
	}
	
	public void setPopupRootFragmentName(String popupRootFragmentName) {
		mPopupRootFragmentName = popupRootFragmentName;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mPopupController != null) {
			// Resizes to 500 by 600 dp, converted to pixels, only when shown inside a popup.
			mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(), 500), Formatter.fromDipToPixel(getActivity(), 600));
		}

		View view = inflater.inflate(R.layout.workflow_root, container, false);
		PagerTabStrip titleStrip = (PagerTabStrip) view.findViewById(R.id.viewpager_title_workflow_root);
		titleStrip.setTabIndicatorColor(ContextCompat.getColor(getActivity(), R.color.blue_light));
		
		TextView titleTextView = (TextView) view.findViewById(R.id.title_workflow_root);
		// mCurrentPage is zero-based, so page 0 of 3 workflows reads "... 1 of 3".
		titleTextView.setText(getString(R.string.workflow_history_detail) + " " + (mCurrentPage+1) + " of " + mWorkflowList.size());
		
		ViewPager pager = (ViewPager) view.findViewById(R.id.viewpager_workflow_root);
		// No adapter is set yet; onResume attaches it once the view exists.
		pager.setAdapter(null);

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Common.isUserActive(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();

		Common.isUserActive(getActivity());

		// The adapter survives pause and resume but is cleared in onDestroyView, so a recreated
		// view gets a new adapter.
		if (mPagerAdapter == null) {
			mPagerAdapter = new WorkflowPagerAdapter(getFragmentManager());
		}
		
		ViewPager pager = (ViewPager) getView().findViewById(R.id.viewpager_workflow_root);
		pager.setAdapter(mPagerAdapter);
		pager.setCurrentItem(mCurrentPage);
		// Removes the listener added on the previous resume so swipes are not handled twice.
		if (mPageChangeListener != null) {
			pager.removeOnPageChangeListener(mPageChangeListener);
		}
		pager.addOnPageChangeListener(mPageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageSelected(int page) {
				mCurrentPage = page;
				TextView titleTextView = (TextView) getView().findViewById(R.id.title_workflow_root);
				titleTextView.setText(getString(R.string.workflow_history_detail) + " " + (page+1) + " of " + mWorkflowList.size());
			}
		});				
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (mPopupController != null) {
			inflater.inflate(R.menu.popup, menu);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {		
		boolean isXLargeScreen = Common.isXLargeScreen(getActivity());
		for (int i = 0; i < menu.size(); i++) {
			switch (menu.getItem(i).getItemId()) {
				case R.id.action_popup_close:
					// The close action shows only on extra-large screens and sign-out only on
					// smaller ones; all other items are hidden.
					menu.getItem(i).setVisible(isXLargeScreen);
					break;
				case R.id.action_main_signout:
					menu.getItem(i).setVisible(!isXLargeScreen);
					break;
				default:
					menu.getItem(i).setVisible(false);
					break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_popup_close) {
			// cleanup the allocated memory for the viewpager,
			// then remove all fragments on back-stack related to this popup
			// and then hide the popup
			ViewPager pager = (ViewPager) getView().findViewById(R.id.viewpager_workflow_root);
			pager.setAdapter(null);
			pager.invalidate();
			
			// INCLUSIVE also pops the entry named mPopupRootFragmentName, not just the entries
			// above it.
			getFragmentManager().popBackStack(mPopupRootFragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			if (mPopupController != null) {
				mPopupController.hidePopup();
			}
			
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onBackPressed() {
		// Always reports the back key as not handled here.
		return false;
	}
	
	@Override
	public void onDestroyView() {
		// cleanup the allocated memory for the viewpager
		mPagerAdapter = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mPopupController != null) {
			mPopupController.hidePopup();
		}
	}
	
	
	private class WorkflowPagerAdapter extends FragmentStatePagerAdapter {
		public WorkflowPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			// The state adapter may destroy and rebuild pages while swiping, and each rebuild
			// makes a new fragment from the current fields.
			WorkflowFragment fragment = new WorkflowFragment();
			fragment.setWorkflow(mWorkflowList.get(position));
			fragment.setObjectType(mObjectType);
			fragment.setObjectId(mObjectId);
			fragment.setWorkflowIndex(position);
			fragment.setPopupController(mPopupController);
			fragment.setPopupRootFragmentName(mPopupRootFragmentName);
			
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The tab strip shows each workflow's step name as its label.
			return mWorkflowList.get(position).getWorkflowStepName();
		}

		@Override
		public int getCount() {
			return mWorkflowList.size();
		}
	}
}
