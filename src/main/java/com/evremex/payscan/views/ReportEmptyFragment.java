/*
 * Shows an empty report pane inside a split view. On start it always reveals the left pane. Its
 * action bar keeps only sign-out and a left-pane toggle, which hides the keyboard and the drawer
 * before flipping the pane. Both controllers must be set before the fragment starts, since these
 * paths read them directly.
 */
package com.evremex.payscan.views;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.evremex.payscan.R;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.SplitViewController;

public class ReportEmptyFragment extends Fragment implements BackKeyListener {

	public static final String FRAGMENT_NAME = "report_empty_fragment";
	private SplitViewController mSplitViewController = null;

	public void setSplitViewController(SplitViewController splitViewController) {
		this.mSplitViewController = splitViewController;
	}

	// ---------------------------------------------------------------------------------------------

	private DrawerController mDrawerController = null;

	public void setDrawerController(DrawerController drawerController) {
		this.mDrawerController = drawerController;
	}

	// ---------------------------------------------------------------------------------------------
	// initialization:
	// ---------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// the fragment has an options menu:
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.budget_comparison_empty, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// mSplitViewController must already be set, or this call fails.
		super.onActivityCreated(savedInstanceState);

		// always show the left pane:
		mSplitViewController.showLeftPane();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Invalidating the menu makes onPrepareOptionsMenu run again, so the menu shows the right
		// items after a configuration change.
		super.onConfigurationChanged(newConfig);

		// re-setting the menu options:
		ActivityCompat.invalidateOptionsMenu(getActivity());
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		// Every item other than sign-out and the left-pane toggle is hidden, including items other
		// fragments or the activity added.
		for (int i = 0; i < menu.size(); i++) {
			int itemId = menu.getItem(i).getItemId();
			switch (itemId) {
				case R.id.action_main_signout:
					menu.getItem(i).setVisible(true);
					break;
				case R.id.action_splitview_show_left_pane:
					menu.getItem(i).setVisible(true);
					break;
				default:
					menu.getItem(i).setVisible(false);
					break;
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// no menu options
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// which menu item was selected?
		switch (item.getItemId()) {
			// Hides the keyboard and the drawer before toggling, so neither is left covering the
			// pane; mDrawerController must be set.
			case R.id.action_splitview_show_left_pane:
				// hides the soft keyboard:
				Common.hideSoftKeyboard(getView());

				// tries to hide the drawer:
				mDrawerController.hideDrawer();

				// if the left panel is visible, than hide it - otherwise show it:
				if (mSplitViewController.isLeftPaneVisible()) {
					mSplitViewController.hideLeftPane();
				} else {
					mSplitViewController.showLeftPane();
				}

				return true;
			// Items not handled here go to the superclass, which returns false unless it handles
			// them.
			default:
				// otherwise return super so the action bar can handle it:
				return super.onOptionsItemSelected(item);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// event handler:
	// ---------------------------------------------------------------------------------------------

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
