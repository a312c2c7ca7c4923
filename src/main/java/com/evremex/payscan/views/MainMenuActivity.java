/*
 * Hosts the main screen: a drawer holding the main menu fragment, a left and a right pane for
 * split view on extra-large screens, and a fading popup over a dimming overlay. onCreate puts a
 * dashboard fragment into one pane and the menu into the drawer, handing itself to those fragments
 * as split-view, drawer and popup controller so they drive these views back through the interface
 * methods. Back presses go through a fixed order: popup fragment, right pane, revealing a hidden
 * left pane, left pane fragment, closing the drawer, then a sign-out prompt. The flags
 * mIsShowingPopup and mDisableNavigation gate popup fades and drawer opening.
 */
package com.evremex.payscan.views;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.payscan.R;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.util.SplitViewController;

import java.lang.reflect.Field;

/**
 *
 * Activity for holding the main menu.
 * 
 */
public class MainMenuActivity extends AppCompatActivity implements SplitViewController, DrawerController,
        PopupController {

    /**
     * Request code that onRequestPermissionsResult matches to show the attachment-download
     * permission messages; code 101 is handled there as a separate case.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL = 0;

    /**
     * Links the drawer to the action bar home button; assigned in onCreate while the drawer
     * listener is registered, and used later by onPostCreate, onConfigurationChanged and
     * onOptionsItemSelected.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    // Popup.
    private boolean mIsShowingPopup = false;

    /**
     * While true, the home button no longer toggles the drawer and showDrawer does nothing; set by
     * disableNavigations and cleared by enableNavigations.
     */
    private boolean mDisableNavigation = false;

    /**
     * Title to put back when the drawer closes; an empty string means nothing was saved, so
     * onDrawerClosed leaves the title alone.
     */
    private String mPreviousActionBarTitle = "";

    /**
     * Keeps only a non-empty title that differs from the main menu label, so a second drawer open
     * cannot overwrite the saved title with the drawer's own label. Example: with "Invoices"
     * showing, opening saves it and shows the main menu label; a later call with that label is
     * ignored and "Invoices" stays saved.
     */
    public void setPreviousActionBarTitle(String previousActionBarTitle) {
        if (previousActionBarTitle.length() > 0
                && !previousActionBarTitle.equals(getString(R.string.main_menu))) {
            mPreviousActionBarTitle = previousActionBarTitle;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reports RESULT_OK to the activity that started this one, whichever way this screen is
        // later finished.
        setResult(RESULT_OK);

        setContentView(R.layout.main_menu_root);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        
        // Force the overflow menu to show even on devices with a hardware menu key.
        try
        {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection on the private ViewConfiguration field that records a hardware menu key;
            // forcing it to false on the shared instance makes the action bar draw its overflow
            // button. If the field is not present, getDeclaredField throws and the catch only
            // prints the trace.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        // Only extra-large screens may rotate; all others are locked to portrait, so the
        // split-view sizing in onConfigurationChanged only matters on extra-large screens.
        if(!Common.isXLargeScreen(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        // Without a fragment manager no fragments, drawer or toggle are set up and the rest of
        // onCreate is skipped.
        if (getSupportFragmentManager() == null) {
            return;
        }

        // The dashboard goes in the right pane on extra-large screens and in the left pane
        // otherwise; when Common.supportVersion2 is false an empty placeholder fragment takes that
        // spot and gets no controllers.
        if (Common.supportVersion2(this)) {
            DashboardFragment fragment = new DashboardFragment();
            fragment.setPopupController(this);
            fragment.setSplitViewController(this);
            fragment.setDrawerController(this);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            fragmentTransaction
                    .replace(Common.isXLargeScreen(this) ? R.id.right_pane : R.id.left_pane, fragment, "dashboard_fragment");
            fragmentTransaction.commit();
        } else {
            DashboardEmptyFragment fragment = new DashboardEmptyFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            fragmentTransaction
                    .replace(Common.isXLargeScreen(this) ? R.id.right_pane : R.id.left_pane, fragment,
                            "main_menu_empty_fragment");
            fragmentTransaction.commit();
        }

        // Remove the left pane if it still exists.
        if (Common.isXLargeScreen(this)) {
            // On split view a fragment found in the left pane at this point is removed, so the
            // screen starts with just the dashboard and the drawer menu.
            Fragment leftPane = getSupportFragmentManager().
                    findFragmentById(R.id.left_pane);
            if (leftPane != null) {
                FragmentTransaction ft = getSupportFragmentManager()
                        .beginTransaction();
                ft.remove(leftPane);
                ft.commit();
            }
        }
        
        // The main menu fragment fills the drawer whichever dashboard was chosen, and gets all
        // three controller roles so its choices can open panes, close the drawer or show popups.
        MainMenuFragment fragment = new MainMenuFragment();
        fragment.setDrawerController(this);
        fragment.setPopupController(this);
        fragment.setSplitViewController(this);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.replace(R.id.drawer, fragment, "main_menu_fragment");
        fragmentTransaction.commit();

        // Setup the sliding menu.
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.section_main_menu_root_drawer);
        drawerLayout.setFocusableInTouchMode(false);

        // The toggle subclass swaps the action bar title: opening saves the current title and
        // shows the main menu label, closing restores the saved one. Both hide the soft keyboard
        // and rebuild the options menu.
        drawerLayout.addDrawerListener(
                mDrawerToggle = new ActionBarDrawerToggle(
                        this,                  
                        drawerLayout,
                        R.string.drawer_open,
                        R.string.drawer_close
                ) {

            public void onDrawerClosed(View view) {
                Common.hideSoftKeyboard(view);
                ActivityCompat.invalidateOptionsMenu(MainMenuActivity.this);
                
                if(mPreviousActionBarTitle.length() > 0) {
                    getSupportActionBar().setTitle(mPreviousActionBarTitle);
                }
            }

            public void onDrawerOpened(View drawerView) {
                Common.hideSoftKeyboard(drawerView);
                ActivityCompat.invalidateOptionsMenu(MainMenuActivity.this);
                
                // Saved before the title is replaced, so the close handler can restore it.
                setPreviousActionBarTitle(getSupportActionBar().getTitle().toString());
                getSupportActionBar().setTitle(getString(R.string.main_menu));
            }
        });

        // Opens the drawer so the main menu is shown first; mDisableNavigation is still false
        // here, so showDrawer does open it.
        showDrawer();

        // Tapping the overlay over the right pane slides the left pane away; the view may be
        // absent from the layout, hence the null check.
        View overlayRightPane = findViewById(R.id.overlay_right_pane);
        if (overlayRightPane != null) {
            overlayRightPane.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideLeftPane();
                }
            });
        }

        // Runs the split-view sizing for the starting configuration, so the panes are sized before
        // any rotation happens.
        onConfigurationChanged(getResources().getConfiguration());

        // hideLeftPane applies its own guards, so this returns without effect when, for example,
        // the right pane has no fragment or the screen is in landscape without the budget
        // comparison search fragment.
        hideLeftPane(); // Collapse the left section pane.
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the toggle icon in line with the drawer's current open or closed state once the
        // activity has been created.
        mDrawerToggle.syncState();
    }

    @Override
    public void onResume ()
    {
        super.onResume();
        Common.isUserActive(MainMenuActivity.this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer, but not while
        // navigation is disabled; then the item falls through to the switch and, failing that, to
        // super.
        if (!mDisableNavigation && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_main_signout:
                // Sign-out asks for confirmation; continue clears the procurement access flag and
                // resets the shopping cart id to 0 in private preferences, commits synchronously,
                // then finishes the activity. Cancel has a null listener, so nothing changes.
                SimpleDialog.createWarningDialog(MainMenuActivity.this, "", getString(R.string.sign_out_from_application),
                        getString(R.string.continue_label), getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
                                 // Reset variables.
                                 SharedPreferences.Editor editor =
                                    MainMenuActivity.this.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE).edit();
                                 editor.putBoolean(getString(R.string.po_procurement_has_access), false);
                                 editor.putInt(getString(R.string.po_procurement_shopping_cart_id), 0);
                                 editor.commit();
                                MainMenuActivity.this.finish();
                            }
                         }, null); 
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getSupportFragmentManager() == null) {
                return false;
            }

            boolean handled = false;
            boolean isXLargeScreen = Common.isXLargeScreen(this);

            BackKeyListener leftPaneFragment = null;
            // A pane's fragment takes part only if it implements BackKeyListener, whose
            // onBackPressed returns true when it consumed the press; the first handler that
            // returns true stops the chain.
            if (getSupportFragmentManager().findFragmentById(R.id.left_pane) instanceof BackKeyListener) {
                leftPaneFragment = (BackKeyListener) getSupportFragmentManager().findFragmentById(R.id.left_pane);
            }

            BackKeyListener fragment = null;
            if (getSupportFragmentManager().findFragmentById(R.id.right_pane) instanceof BackKeyListener) {
                fragment = (BackKeyListener) getSupportFragmentManager().findFragmentById(R.id.right_pane);
            }

            BackKeyListener popupFragment = null;
            if (getSupportFragmentManager().findFragmentById(R.id.popup_main_menu_root) instanceof BackKeyListener) {
                popupFragment = (BackKeyListener) getSupportFragmentManager().findFragmentById(R.id.popup_main_menu_root);
            }

            // If there is a popup and it's child listens to the back event, give it a chance to handle
            // the back event first.
            if (popupFragment != null && popupFragment.onBackPressed()) {
                handled = true;
            }
            // If the right pane's child listens to the back event, give it a chance to handle the back event first.
            else if (fragment != null && fragment.onBackPressed()) {
                handled = true;
            } 
            // On an x-large screen in portrait with no popup showing, if the left pane has content but
            // is hidden, show it.
            else if (
                    isXLargeScreen &&
                    !isPopupShowing() &&
                    getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                    !isLeftPaneVisible() &&
                    getSupportFragmentManager().findFragmentById(R.id.left_pane) != null) {
                // Example: on an extra-large tablet in portrait with a fragment in the hidden left
                // pane and no popup, back slides the pane in instead of closing anything.
                showLeftPane();
                handled = true;
            }
            else if (leftPaneFragment != null && leftPaneFragment.onBackPressed()) {
                handled = true;
            }
            // If the drawer is open, close it.
            // If this is a large screen and a popup is showing, don't close the drawer.
            else if (
                    ((isXLargeScreen && !isPopupShowing()) || !isXLargeScreen) && isDrawerOpen()) {
                hideDrawer();
                handled = true;
            }
            // Otherwise, if there are no fragments left on the back stack, ask to sign out.
            else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // Unlike the menu sign-out, this confirmation only finishes the activity and
                // leaves the stored procurement preferences as they are.
                SimpleDialog.createWarningDialog(MainMenuActivity.this, "", getString(R.string.sign_out_from_application),
                        getString(R.string.continue_label), getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                MainMenuActivity.this.finish();
                            }
                        }, null);
                handled = true;
            }
            // Otherwise the fragments should receive the back event.

            if (handled) {
                return true;
            }
        }

        // Unhandled back presses and all other keys get the default handling, which for back lets
        // the fragment back stack pop.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle is updated first, so this needs mDrawerToggle to exist; onCreate calls this
        // only after creating the toggle.
        mDrawerToggle.onConfigurationChanged(newConfig);

        // Configure the split view.

        View leftPaneSpacer = findViewById(R.id.spacer_left_pane);
        View leftPaneLayout = findViewById(R.id.section_left_pane);
        View overlayRightPane = findViewById(R.id.overlay_right_pane);

        // Split view only: on smaller screens, or when any of the three pane views is missing,
        // nothing is resized.
        if (!Common.isXLargeScreen(this) || leftPaneSpacer == null || leftPaneLayout == null ||
                overlayRightPane == null) {
            return;
        }

        // Set the left pane width.
        int presentedWidth = getWindowManager().getDefaultDisplay().getWidth();
        int presentedHeight = getWindowManager().getDefaultDisplay().getHeight();

        // The budget comparison search fragment is the one left-pane fragment that floats over a
        // dimmed right pane in landscape instead of pushing it aside.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.left_pane);
        boolean budgetComparisonSearchFragmentIsShowing =
                fragment != null &&
                getSupportFragmentManager().findFragmentById(R.id.left_pane).getTag().equals("budget_comparison_search_fragment");
        // Both ratios are 30 percent; landscape applies it to the screen width, portrait to the
        // screen height.
        final float LANDSCAPE_MODE_LEFT_MENU_SIZE_PER = (float) 0.3;
        final float PORTRAIT_MODE_LEFT_MENU_SIZE_PER = (float) 0.3;

        // Landscape
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            leftPaneLayout.setVisibility(View.VISIBLE);
            overlayRightPane.setVisibility(budgetComparisonSearchFragmentIsShowing ? View.VISIBLE
                    : View.GONE);

            // Example: a 1280-pixel-wide landscape display gives a 384-pixel left pane; the spacer
            // gets the same 384 so the right pane starts after it, or 0 when the search fragment
            // floats over it.
            presentedWidth = (int) ((float) presentedWidth * LANDSCAPE_MODE_LEFT_MENU_SIZE_PER);

            ViewGroup.LayoutParams leftPaneLayoutParams = leftPaneLayout.getLayoutParams();
            leftPaneLayoutParams.width = presentedWidth;

            leftPaneSpacer.getLayoutParams().width =
                    budgetComparisonSearchFragmentIsShowing ? 0 : presentedWidth;
        }
        // Portrait
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // In portrait the overlay is visible whenever the left pane holds a fragment, so a
                // tap beside the pane can dismiss it.
                overlayRightPane.setVisibility(
                        getSupportFragmentManager().findFragmentById(R.id.left_pane) != null ? View.VISIBLE : View.GONE);

                // Width comes from the height here: a 1280-pixel-tall portrait display gives a
                // 384-pixel-wide pane. The spacer is 0, so the pane slides over the right pane
                // instead of reserving room.
                presentedHeight = (int) ((float) presentedHeight * PORTRAIT_MODE_LEFT_MENU_SIZE_PER);

                ViewGroup.LayoutParams leftPaneLayoutParams = leftPaneLayout.getLayoutParams();
                leftPaneLayoutParams.width = presentedHeight;

                leftPaneSpacer.getLayoutParams().width = 0;
        }
    }

    @Override
    public void showLeftPane() {
        View leftPaneLayout = findViewById(R.id.section_left_pane);
        View overlayRightPane = findViewById(R.id.overlay_right_pane);

        boolean budgetComparisonSearchFragmentIsShowing =
                getSupportFragmentManager().findFragmentById(R.id.left_pane) != null &&
                getSupportFragmentManager().findFragmentById(R.id.left_pane).getTag().equals("budget_comparison_search_fragment");

        // In landscape the pane already sits beside the right pane, so sliding it in happens only
        // in portrait or for the budget comparison search fragment.
        if (leftPaneLayout == null || overlayRightPane == null ||
                (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                !budgetComparisonSearchFragmentIsShowing)) {
            return;
        }

        // The overlay is shown first so a tap on the right pane side calls hideLeftPane.
        overlayRightPane.setVisibility(View.VISIBLE);

        Animation slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        leftPaneLayout.startAnimation(slideInLeft);
        leftPaneLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLeftPane() {
        // Don't allow hiding the left pane if there is no right pane visible, or the right pane
        // only shows an empty view.
        String rightPaneFragmentTag = getSupportFragmentManager().findFragmentById(R.id.right_pane) != null ?
                getSupportFragmentManager().findFragmentById(R.id.right_pane).getTag() : "";

        if (rightPaneFragmentTag.length() == 0 ||
                rightPaneFragmentTag.equals("po_empty_fragment") ||
                rightPaneFragmentTag.equals("ir_empty") ||
                rightPaneFragmentTag.equals("vendor_empty_fragment")) {
            return;
        }

        final View leftPaneLayout = findViewById(R.id.section_left_pane);
        View overlayRightPane = findViewById(R.id.overlay_right_pane);

        boolean budgetComparisonSearchFragmentIsShowing =
                getSupportFragmentManager().findFragmentById(R.id.left_pane) != null
                && getSupportFragmentManager().findFragmentById(R.id.left_pane).getTag().equals("budget_comparison_search_fragment");

        // Same orientation guard as showLeftPane, plus an early return when the pane is already
        // hidden, so the slide-out runs at most once per show.
        if (leftPaneLayout == null || overlayRightPane == null ||
                !isLeftPaneVisible() ||
                (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                !budgetComparisonSearchFragmentIsShowing)) {
            return;
        }

        overlayRightPane.setVisibility(View.GONE);

        Animation slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);

        // The view stays visible while it slides out; the delay taken from the animation_duration
        // resource sets it GONE afterwards, so the animation is not cut short.
        leftPaneLayout.startAnimation(slideOutLeft);

        // Delay the hiding of the view until the animation is finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                leftPaneLayout.setVisibility(View.GONE);
            }
        }, getResources().getInteger(R.integer.animation_duration));
    }

    @Override
    public boolean isLeftPaneVisible() {
        // False on every screen that is not extra-large; on extra-large screens the
        // section_left_pane view is expected in the layout.
        return Common.isXLargeScreen(this) && findViewById(R.id.section_left_pane).getVisibility() == View.VISIBLE;
    }

    @Override
    public void enableNavigations() {
        mDisableNavigation = false;

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.section_main_menu_root_drawer);
        // Unlocking lets the drawer be swiped again, and hiding the left pane overlay gives the
        // left pane back its touches.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        View overlayLeftPane = findViewById(R.id.overlay_left_pane);
        if (overlayLeftPane != null) {
            overlayLeftPane.setVisibility(View.GONE);
        }
    }

    @Override
    public void disableNavigations() {
        mDisableNavigation = true;

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.section_main_menu_root_drawer);
        // Locking the drawer closed stops swipes, the flag blocks the home button and showDrawer,
        // and the overlay covers the left pane.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        View overlayLeftPane = findViewById(R.id.overlay_left_pane);
        if (overlayLeftPane != null) {
            overlayLeftPane.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideDrawer() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.section_main_menu_root_drawer);
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public void showDrawer() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.section_main_menu_root_drawer);

        if ( mDisableNavigation == false ) {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    public boolean isDrawerOpen() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.section_main_menu_root_drawer);
        return drawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    @Override
    public void resizePopup(int width, int height) {
        // Changes the popup's layout params in place; width and height are pixel sizes or
        // LayoutParams constants such as MATCH_PARENT.
        View popup = findViewById(R.id.popup_main_menu_root);
        if (popup == null || popup.getLayoutParams() == null) {
            return;
        }

        popup.getLayoutParams().width = width;
        popup.getLayoutParams().height = height;
    }

    @Override
    public void showPopup() {
        // The flag is set before the views are looked up, so if they are missing isPopupShowing
        // still reports true and later showPopup calls return early.
        if (mIsShowingPopup) {
            return;
        }

        mIsShowingPopup = true;

        final View overlay = findViewById(R.id.overlay_main_menu_root);
        final View popup = findViewById(R.id.popup_main_menu_root);
        if (overlay == null || popup == null) {
            return;
        }

        final int ANIMATION_DURATION_MS = 300;

        // Both views start transparent and become visible, then fade over 300 ms: the popup to
        // full opacity, the overlay to half, dimming the screen behind. setListener(null) clears a
        // hide listener left on the animators, so its end callback cannot set these views GONE
        // during a fade-in.
        popup.setAlpha(0.0f);
        popup.setVisibility(View.VISIBLE);
        overlay.setAlpha(0.0f);
        overlay.setVisibility(View.VISIBLE);

        popup.animate().alpha(1.0f).setDuration(ANIMATION_DURATION_MS).setListener(null);
        overlay.animate().alpha(0.5f).setDuration(ANIMATION_DURATION_MS).setListener(null);
    }

    @Override
    public void hidePopup() {
        if (!mIsShowingPopup) {
            return;
        }

        final View overlay = findViewById(R.id.overlay_main_menu_root);
        final View popup = findViewById(R.id.popup_main_menu_root);
        if (overlay == null || popup == null) {
            return;
        }

        final int ANIMATION_DURATION_MS = 300;
        // The same listener is set on both fades, so onAnimationEnd runs twice; it only sets GONE
        // and clears the flag, so the repeat changes nothing. The flag stays true until a fade
        // ends, so calling hidePopup again during the fade restarts both fades.
        Animator.AnimatorListener listener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                popup.setVisibility(View.GONE);
                overlay.setVisibility(View.GONE);
                mIsShowingPopup = false;
            }
            @Override
            public void onAnimationCancel(Animator animator) {}
            @Override
            public void onAnimationRepeat(Animator animator) {}
            @Override
            public void onAnimationStart(Animator animator) {}
        };

        popup.animate().alpha(0.0f).setDuration(ANIMATION_DURATION_MS).setListener(listener);
        overlay.animate().alpha(0.0f).setDuration(ANIMATION_DURATION_MS).setListener(listener);
    }

    @Override
    public void hidePopupWithWarning(String message) {
        // The popup is hidden only if the user confirms; cancel leaves it showing.
        SimpleDialog.createWarningDialog(MainMenuActivity.this, "", message,
            getString(R.string.ok), getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hidePopup();
                }
            }, null);
    }

    @Override
    public boolean isPopupShowing() {
        return mIsShowingPopup;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	switch (requestCode) {
        // Only the first result is checked, so a request counts as granted when its first
        // permission was granted.
        case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(getApplicationContext(), "Please select your desired attachment again, now that permission has been granted.", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getApplicationContext(), "The external storage permission must be given in order to download attachments.", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        
    	// Code 101 shows grant or deny messages from string resources with the long duration;
    	// other request codes only reach super.
    	case 101: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), getString(R.string.dialog_external_storage_permission_grant), Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(getApplicationContext(), getString(R.string.dialog_external_storage_permission_deny), Toast.LENGTH_LONG).show();
            }
        	return;
        }
    	} 
    }
}
