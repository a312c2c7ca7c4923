/*
 * Shows one purchase order's detail records as swipeable pages, each page a PoDetailFragment built
 * on demand by an inner FragmentStatePagerAdapter from the fields set before the fragment is
 * attached. Callers must set the Po before the view is created, and usually also the initial page,
 * display type, popup controller and popup root name, because onActivityCreated reads mPo
 * directly. The title shows the one-based page number against the detail count and is rewritten on
 * each page change. When a popup controller is set, the popup is resized on view creation, the
 * close menu item pops the back stack through the named root entry, and the popup is hidden on
 * close and on destroy.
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
import com.evremex.payscan.classes.Po;
import com.evremex.payscan.classes.PoDetail;
import com.evremex.payscan.classes.PoDisplayType;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;

public class PoDetailRoot extends Fragment implements BackKeyListener { 
    
    public final static String FRAGMENT_NAME = "po_detail_root";
    
    private Po mPo;
    /**
     * Zero-based index of the page opened first; the title adds one, so 0 with three details shows
     * "1 of 3".
     */
    private int mInitialPage;
    private PoDisplayType mDisplayType;
    private PopupController mPopupController;
    /**
     * Back-stack entry name popped inclusively when the close item is chosen; it is also handed to
     * every page fragment.
     */
    private String mPopupRootFragmentName = "";
    
    public void setPo(Po po) { mPo = po; }
    public void setInitialPage(int initialPage) { mInitialPage = initialPage; }
    public void setDisplayType(PoDisplayType displayType) { mDisplayType = displayType; }
    public void setPopupController(PopupController popupController) { mPopupController = popupController; }
    public void setPopupRootFragmentName(String popupRootFragmentName) { mPopupRootFragmentName = popupRootFragmentName; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the fragment receives onCreateOptionsMenu and onPrepareOptionsMenu calls.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only when hosted in a popup: asks for 500 by 600 dp, converted to pixels for the current
        // display.
        if (mPopupController != null) {
            mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(), 500), Formatter.fromDipToPixel(getActivity(), 600));
        }
        return inflater.inflate(R.layout.po_detail_root, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called here and again in onResume; its return value is ignored.
        Common.isUserActive(getActivity());
        
        ((TextView) getView().findViewById(R.id.title_po_detail_root)).setText(getString(R.string.po_detail) + " " + (mInitialPage + 1) + " of " + mPo.getDetails().size());
        
        // The child fragment manager nests the page fragments inside this one, so they are torn
        // down along with it.
        PoDetailPagerAdapter poDetailPagerAdapter = new PoDetailPagerAdapter(getChildFragmentManager());
        ViewPager viewpager = (ViewPager) getView().findViewById(R.id.viewpager_po_detail_root);
        viewpager.setAdapter(poDetailPagerAdapter);
        // The listener is added after this call, so the initial selection triggers no
        // onPageSelected; that is why the title is set explicitly above.
        viewpager.setCurrentItem(mInitialPage );
        
        // listen for page changes, update title accordingly
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            // Position is zero-based; moving to the third of five pages (position 2) shows "3 of
            // 5".
            @Override public void onPageSelected(int position) { ((TextView) getView().findViewById(R.id.title_po_detail_root)).setText(getString(R.string.po_detail) + " " + (position + 1) + " of " + mPo.getDetails().size());  }
            @Override public void onPageScrollStateChanged(int state) {   }
        });
        
        // set the pagertabstrip indicator color
        PagerTabStrip viewpagerTitle = (PagerTabStrip) getView().findViewById(R.id.viewpager_title_po_detail_root);
        viewpagerTitle.setTabIndicatorColor(ContextCompat.getColor(getActivity(), R.color.blue_light));
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Common.isUserActive(getActivity());
    }
    
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * FragmentStatePagerAdapter destroys off-screen pages and saves their state, so getItem can be
     * called again for the same position and must build a fresh fragment each time from the
     * current fields.
     */
    private class PoDetailPagerAdapter extends FragmentStatePagerAdapter {
        
        public PoDetailPagerAdapter(FragmentManager fm) { super(fm); }

        @Override
        public Fragment getItem(int position) {
            PoDetailFragment poDetailFragment = new PoDetailFragment();
            poDetailFragment.setPo(mPo);
            poDetailFragment.setPoDetailIndex(position);
            poDetailFragment.setDisplayType(mDisplayType);
            poDetailFragment.setPopupController(mPopupController);
            poDetailFragment.setPopupRootFragmentName(mPopupRootFragmentName);
            return poDetailFragment;
        }

        /**
         * One page per detail record, so the page count follows the size of mPo's detail list.
         */
        @Override
        public int getCount() { return mPo.getDetails().size(); }
        
        public CharSequence getPageTitle(int position) {
            
            // Shown when the lookup or formatting throws any exception; the stack trace is printed
            // and the pager still gets a title.
            String title = "0.0";
            
            // grab the total amount and currency code from the po detail record
            try {
                PoDetail poDetail = mPo.getDetails().get(position);
                // The tab title is the detail's total formatted for that detail's own transaction
                // currency, so tabs can show different currencies.
                title = Formatter.getCurrencyFormatter(poDetail.getTranCurrency()).format(poDetail.getTotal());
            } 
            catch (Exception ex) { ex.printStackTrace(); }   
            
            return title;
        }
        
    }
    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mPopupController != null) {
            inflater.inflate(R.menu.popup, menu);
        }
    }  
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        
        // on large screens, show the popup close item instead of sign out
        boolean isActionBarVisible = Common.isXLargeScreen(getActivity()) ? false : true;
        // Only two items can ever be visible: on an extra-large screen isActionBarVisible is
        // false, so close is shown and sign-out hidden; otherwise the reverse. Every other item is
        // hidden in both cases.
        for (int itemIndex = 0; itemIndex < menu.size(); itemIndex++) {
            switch (menu.getItem(itemIndex).getItemId()) {
            case R.id.action_popup_close:
                menu.getItem(itemIndex).setVisible(!isActionBarVisible);
                break;
            case R.id.action_main_signout:
                menu.getItem(itemIndex).setVisible(isActionBarVisible);
                break;
            default: 
                menu.getItem(itemIndex).setVisible(false);
                break;
            }
        }
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        // Any item other than close goes to the default handling, which returns false unless
        // overridden.
        if (item.getItemId() != R.id.action_popup_close) { return super.onOptionsItemSelected(item); }
        
        // clear the viewpager's adapter before closing the popup
        ViewPager viewpager = (ViewPager) getView().findViewById(R.id.viewpager_po_detail_root);
        viewpager.setAdapter(null);
        viewpager.invalidate();
        
        // Pops every entry down to and including the one named mPopupRootFragmentName, removing
        // this fragment and anything added after that entry.
        getFragmentManager().popBackStack(mPopupRootFragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // onDestroy also hides the popup; both calls are guarded so a fragment shown without a
        // popup skips them.
        if (mPopupController != null) { mPopupController.hidePopup(); }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPopupController != null) { mPopupController.hidePopup(); }
    }
    
}
