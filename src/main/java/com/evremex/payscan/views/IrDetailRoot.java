/*
 * Shows one Ir's details as pages of a ViewPager, with a heading that reads "n of total" and tabs
 * titled by each detail's amount in its own currency. The host passes in the Ir, the start page,
 * the display type, the popup controller and the popup root name through the setters. The pager
 * adapter hands the same values to every IrDetailFragment it builds. When a popup controller is
 * set, the view resizes the popup and the menu offers a close action. That action pops the back
 * stack up to and including the popup root entry, then hides the popup.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Ir;
import com.evremex.payscan.classes.IrDetail;
import com.evremex.payscan.classes.IrDisplayType;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;

import java.text.DecimalFormat;

/**
 * Pages through the details of one Ir, one page per detail. The setters must run before the
 * fragment is attached; mIr and the initial page are saved with the state, so a recreated
 * fragment gets them back.
 */
public class IrDetailRoot extends Fragment implements BackKeyListener {

    public static final String FRAGMENT_NAME = "ir_detail_root";

    private Ir mIr;
    private int mInitialPage;
    private IrDisplayType mDisplayType;
    private PopupController mPopupController;
    /**
     * Back stack entry name popped, inclusively, when the popup is closed; it is also handed to
     * each detail page.
     */
    private String  mPopupRootFragmentName = "";

    public void setIr(
            Ir ir){
        mIr = ir;
    }
    public void setInitialPage(
            int initialPage){
        mInitialPage = initialPage;
    }
    public void setDisplayType(IrDisplayType displayType) {mDisplayType = displayType;}
    public void setPopupController(PopupController popupController) {mPopupController = popupController;}
    public void setPopupRootFragmentName(String fragmentName) {mPopupRootFragmentName = fragmentName;}

    @Override
    public void onCreate(
            Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The fields are restored only when the bundle holds an Ir, so a first creation keeps the
        // values the setters gave.
        if (savedInstanceState != null && savedInstanceState.getSerializable("ir") != null) {
            mIr = (Ir) savedInstanceState.getSerializable("ir");
            mInitialPage = savedInstanceState.getInt("initial_page");
        }

        // Without this the options menu callbacks below are never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // Only in popup mode: the popup is resized to 500 by 600 dip, converted to pixels for this
        // device.
        if(mPopupController != null) mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(), 500), Formatter.fromDipToPixel(getActivity(), 600));

        return inflater.inflate(
                R.layout.ir_detail_root,
                container,
                false);
    }

    @Override
    public void onActivityCreated(
            Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        Common.isUserActive(getActivity());

        TextView titleIrDetailRoot = (TextView) getView().findViewById(R.id.title_ir_detail_root);
        // Pages are zero-based, so an initial page of 0 with 3 details reads "1 of 3"; mIr must be
        // set by now, either through setIr or from saved state.
        titleIrDetailRoot.setText(getString(R.string.ir_detail) + " " + (mInitialPage +1) + " of " + mIr.getDetails().size());

        // The child fragment manager nests the detail pages under this fragment, so they go away
        // with it.
        IrDetailPagerAdapter irDetailPagerAdapter = new IrDetailPagerAdapter(getChildFragmentManager());

        ViewPager irDetailViewPager = (ViewPager) getView().findViewById(R.id.viewpager_ir_detail_root);
        irDetailViewPager.setAdapter(irDetailPagerAdapter);
        // This must come after setAdapter, because the pager ignores a page index while it has no
        // adapter.
        irDetailViewPager.setCurrentItem(mInitialPage);
        // The listener is added after setCurrentItem, so it does not fire for the initial page;
        // the heading set above covers that page.
        irDetailViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            // This method will be invoked when the current page is scrolled
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            // This method will be invoked when a new page
            // becomes selected.
            @Override
            public void onPageSelected(int position) {

                TextView titleIrDetailRoot = (TextView) getView().findViewById(R.id.title_ir_detail_root);
                // Keeps the heading in step as the user swipes, e.g. position 2 of 5 details reads
                // "3 of 5".
                titleIrDetailRoot.setText(getString(R.string.ir_detail) + " " + (position +1) + " of " + mIr.getDetails().size());
            }
        });

        PagerTabStrip irDetailTabStrip = (PagerTabStrip) getView().findViewById(R.id.viewpager_title_ir_detail_root);
        irDetailTabStrip.setTabIndicatorColor(ContextCompat.getColor(getActivity(), R.color.blue_light));
    }



    @Override
    public void onResume(){
        super.onResume();

        Common.isUserActive(getActivity());

        // On screens that are not extra-large, the action bar shows the Ir id; the cast assumes
        // the host is an AppCompatActivity.
        if(!Common.isXLargeScreen(getActivity())){ AppCompatActivity activity = (AppCompatActivity) getActivity(); activity.getSupportActionBar().setTitle(getString(R.string.ir) + " " + mIr.getIrId()); }
    }

    @Override
    public void onSaveInstanceState(
            Bundle outState){
        super.onSaveInstanceState(outState);

        // The Ir is written only when it is set, which is what onCreate checks for before
        // restoring both values.
        if(mIr != null) outState.putSerializable("ir", mIr);
        outState.putInt("initial_page", mInitialPage);
    }

    @Override
    public void onCreateOptionsMenu(
            Menu menu,
            MenuInflater inflater){

        // The popup menu is added only in popup mode; otherwise the menu holds only items added
        // elsewhere.
        if(mPopupController != null) inflater.inflate(R.menu.popup, menu);
    }
    @Override
    public void onPrepareOptionsMenu(
            Menu menu) {

        boolean isXLargeScreen = Common.isXLargeScreen(getActivity());

        // Every item is visited: sign-out is shown only on smaller screens, close only on
        // extra-large ones, and every other item, including ones added elsewhere, is hidden.
        for (int i = 0; i < menu.size(); i++) {

            switch (menu.getItem(i).getItemId()) {

                case R.id.action_main_signout:

                    menu.getItem(i).setVisible(!isXLargeScreen ? true : false);

                    break;

                case R.id.action_popup_close:

                    menu.getItem(i).setVisible(isXLargeScreen ? true : false);

                    break;

                default:

                    menu.getItem(i).setVisible(false);

                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item){
        switch (item.getItemId()) {

            case R.id.action_popup_close:

                ViewPager irDetailViewPager = (ViewPager) getView().findViewById(R.id.viewpager_ir_detail_root);
                // The adapter is cleared first, dropping the page fragments, and only then is the
                // back stack popped.
                irDetailViewPager.setAdapter(null);
                irDetailViewPager.invalidate();

                getFragmentManager().popBackStack(mPopupRootFragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                if(mPopupController != null) mPopupController.hidePopup();

                return true;

            default:
                break;
        }
        // Items other than close fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onDestroy(){
        super.onDestroy();

        // This also runs after a close, so hidePopup can be called twice for one popup.
        if(mPopupController != null) mPopupController.hidePopup();
    }

    @Override
    public boolean onBackPressed() {
        // Reports false on every back press.
        return false;
    }

    /**
     * Builds a new IrDetailFragment for each index, giving it the shared Ir and popup settings and
     * its own detail index. Pages away from the current one are removed, and their state is saved
     * by the base adapter.
     */
    private class IrDetailPagerAdapter extends FragmentStatePagerAdapter {

        public IrDetailPagerAdapter(
                FragmentManager fragmentManager){
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(
                int index){

            IrDetailFragment irDetailFragment = new IrDetailFragment();
            irDetailFragment.setIr(mIr);
            irDetailFragment.setIrDetailIndex(index);
            irDetailFragment.setDisplayType(mDisplayType);
            irDetailFragment.setPopupController(mPopupController);
            irDetailFragment.setPopupRootFragmentName(mPopupRootFragmentName);

            return irDetailFragment;
        }

        @Override
        public int getCount(){
            // An empty detail list gives no pages, and the heading then reads "1 of 0" for page 0.
            return mIr.getDetails().size();
        }

        @Override
        public CharSequence getPageTitle(
                int position){

           // This fallback is returned when the lookup or the formatting throws, for example for
           // an index past the end of the list.
           String pageTitle = "0.0";

            DecimalFormat decimalFormat = null;

            try {

                IrDetail irDetail = mIr.getDetails().get(position);
                // The cast assumes the currency formatter is a DecimalFormat; any other type
                // throws and lands in the catch below.
                decimalFormat = (DecimalFormat) Formatter.getCurrencyFormatter(irDetail.getTranCurrency());
                pageTitle = decimalFormat.format(irDetail.getDetailAmount());
            }
            catch (Exception ex){
                ex.printStackTrace();
            }

            return pageTitle;
        }
    }
}
