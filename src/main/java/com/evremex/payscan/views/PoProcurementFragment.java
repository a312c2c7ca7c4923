/*
 * Runs a web procurement cart inside a WebView, optionally shown as a popup, and turns the cart
 * into POs. onActivityCreated disables drawer navigation, greys the action bar and starts
 * PoProcurementGetSession. That task sends the cart id and expense type stored in shared
 * preferences, saves the returned cart id and loads the session login URL. The fragment's progress
 * dialog then stays up until the page's JavaScript bridge reports that a page has finished
 * loading. When the page navigates to the payscanmobile close URL, PoProcurementCreatePos builds
 * the POs, and showPoList clears the stored cart and shows the new POs. The close button, or a
 * back press with no WebView history left, asks for confirmation and returns to the dashboard
 * instead.
 */
package com.evremex.payscan.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.payscan.R;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.util.SplitViewController;
import com.evremex.payscan.webservices.PoProcurementCreatePosWS;
import com.evremex.payscan.webservices.PoProcurementGetSessionWS;
import com.evremex.payscan.webservices.WebServiceUtil;

import java.util.ArrayList;

/**
 * Back presses first step back through the WebView history and only then offer to leave the
 * session.
 */
public class PoProcurementFragment extends Fragment implements BackKeyListener
{
    /**
     * Shown by PoProcurementGetSession after it loads the login URL, and dismissed by
     * PageLoadJavaScriptInterface when the page reports it has loaded. Both inner tasks declare a
     * field with the same name, so inside them this one has to be reached as
     * PoProcurementFragment.this.mProgressDialog.
     */
    private ProgressDialog mProgressDialog;
    private PopupController mPopupController;
    private SplitViewController mSplitViewController;
    private DrawerController mDrawerController;

    public void setPopupController(PopupController popupController) { mPopupController = popupController; }
    /**
     * onActivityCreated calls disableNavigations without a null check, so the drawer controller
     * must be set before the fragment is shown. The other controllers are optional and are
     * null-checked wherever they are used.
     */
    public void setDrawerController(DrawerController drawerController) { mDrawerController = drawerController; }
    public void setSplitViewController(SplitViewController splitViewController) { mSplitViewController = splitViewController; }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called and the
        // close button would not appear.
        setHasOptionsMenu(true);

        // Created once per fragment instance so the session task and the JavaScript bridge act on
        // the same dialog. Because it is not cancelable, the back key cannot dismiss it while the
        // page is still loading.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setCancelable(false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View v = inflater.inflate(R.layout.po_procurement, container, false);

        WebView webview = (WebView) v.findViewById(R.id.web_po_procurement);
        webview.getSettings().setBuiltInZoomControls(true);
        // JavaScript must be enabled for the javascript: URL injected in onPageFinished to run and
        // call the pageLoadResponse bridge registered below.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.addJavascriptInterface(new PageLoadJavaScriptInterface(), "pageLoadResponse");

        webview.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                boolean processed = false;

                // Uses a substring match, so the close URL is caught even when it sits inside a
                // longer address. Returning true stops the WebView from loading the custom scheme
                // and starts PO creation. Every other URL returns false and loads normally.
                if (url.contains("payscanmobile://closeWindow")) {
                    // stop loading the url and create the POs in payscan
                    new PoProcurementCreatePos().execute();
                    processed = true;
                }

                return processed;
            }

            // Runs after every page load. processResponse is called on every page, with or
            // without an element with id payscanmobile, so a page that failed to load or an error
            // page also dismisses the dialog.
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // get the value inside the hidden field so we know if we have loaded the page or not
                webview.loadUrl("javascript:window.pageLoadResponse.processResponse((document.getElementById('payscanmobile') || {}).value);");
            }
        });

        return v;
    }
    
    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated(savedInstanceState);
        
        // resize the popup
        if (mPopupController != null) {
            // The popup is sized to the full default display in pixels, and only when the fragment
            // is hosted in a popup.
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

            @SuppressWarnings("deprecation")
            Display display = wm.getDefaultDisplay();
            
            @SuppressWarnings("deprecation")
            int width = display.getWidth();

            @SuppressWarnings("deprecation")
            int height = display.getHeight();
            
            mPopupController.resizePopup(width, height);
        }

        // Navigation and the action bar colour changed here are restored in onDestroyView, and
        // showPoList also re-enables navigation. The session task starts only now, after
        // onCreateView, because its onPostExecute finds the WebView through getView().
        mDrawerController.disableNavigations();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.GRAY));

        // get a new or existing cart session for us
        new PoProcurementGetSession().execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The shared popup menu is inflated, and onPrepareOptionsMenu then hides everything except
        // close.
        inflater.inflate(R.menu.popup, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // hide all menu options except for the close button
        for (int i = 0; i < menu.size(); i++) {
            // Items are hidden rather than removed, so menu.size() stays the same and the index
            // never skips an item.
            if (menu.getItem(i).getItemId() != R.id.action_popup_close) {
                menu.getItem(i).setVisible(false);
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Closing always goes through the confirmation in exitShoppingSession, and returning true
        // ends the handling of the item here.
        if (id == R.id.action_popup_close) {
            exitShoppingSession();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * BackKeyListener implementation
     */
    @Override
    public boolean onBackPressed()
    {
        // getView() is non-null only between onCreateView and onDestroyView, which is when back
        // presses are expected to arrive.
        WebView webView = (WebView) getView().findViewById(R.id.web_po_procurement);

        if (webView.canGoBack()) {
            // just go back in history of the webview;
            webView.goBack();
        } else {
            exitShoppingSession();
        }

        // Both branches return true, and leaving the session happens only if the user confirms in
        // the exit dialog.
        return true;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        
        // Undoes what onActivityCreated changed: the drawer navigation and the grey action bar are
        // restored when the view goes away.
        if (mDrawerController != null) {
            mDrawerController.enableNavigations();
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.actionbar_background)));
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // hide the webview popup
        if (mPopupController != null) {
            // Also runs when exitShoppingSession or showPoList removes this fragment, so the popup
            // closes on every way out.
            mPopupController.hidePopup();
        }
    }
    
    /**
     * Shows an OK/Cancel warning. On OK it hides the popup, drawer and left pane, installs a
     * DashboardFragment, removes the fragments in the left, right and popup menu containers, and
     * clears the back stack. Unlike showPoList, it leaves the stored cart id and expense type in
     * place, so the next session request sends them again.
     */
    private void exitShoppingSession()
    {
        SimpleDialog.createWarningDialog(getActivity(), "", getString(R.string.dialog_exit_shopping_session),
                getString(android.R.string.ok), getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (mPopupController != null) {
                            // hide the webview popup
                            mPopupController.hidePopup();
                        }

                        if (mDrawerController != null) {
                            // hide the drawer menu
                            mDrawerController.hideDrawer();
                        }
                        if (mSplitViewController != null) {
                            // hide the left pane
                            mSplitViewController.hideLeftPane();
                        }

                        DashboardFragment fragment = new DashboardFragment();
                        fragment.setPopupController(mPopupController);
                        fragment.setDrawerController(mDrawerController);
                        fragment.setSplitViewController(mSplitViewController);

                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        // On extra-large screens the dashboard goes into the right pane, and
                        // otherwise into the left pane.
                        transaction.replace(Common.isXLargeScreen(getActivity()) ? R.id.right_pane : R.id.left_pane, fragment, "dashboard_fragment");
                        transaction.commit();

                        // find the left pane fragment
                        Fragment leftFragment = getFragmentManager().findFragmentById(R.id.left_pane);
                        // find the right pane fragment
                        Fragment rightFragment = getFragmentManager().findFragmentById(R.id.right_pane);
                        // find the popup menu root
                        Fragment popupFragment = getFragmentManager().findFragmentById(R.id.popup_main_menu_root);

                        // destroy all fragment and their backstacks
                        FragmentTransaction removeTransaction = getFragmentManager().beginTransaction();

                        if (leftFragment != null) {
                            removeTransaction.remove(leftFragment);
                        }

                        if (rightFragment != null) {
                            removeTransaction.remove(rightFragment);
                        }

                        if (popupFragment != null) {
                            removeTransaction.remove(popupFragment);
                        }

                        removeTransaction.commit();

                        // remove all existing fragments in the stacks to prevent back navigation from viewing destroyed fragments
                        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancel only closes the dialog, and the shopping session stays open.
                        dialog.dismiss();
                    }
                }
        );
    }

    /**
     * Runs after POs are created. It resets the stored cart so the next session request sends cart
     * id 0 and an empty expense type, refreshes the main menu, and shows a search list limited to
     * poIdList. It then removes the old fragments and clears the back stack the same way
     * exitShoppingSession does.
     */
    private void showPoList(ArrayList<Integer> poIdList)
    {
        // reset the shopping session now that we've created the pos in payscan
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(getString(R.string.pref_name), Activity.MODE_PRIVATE).edit();
        editor.putInt(getString(R.string.po_procurement_shopping_cart_id), 0);
        editor.putString(getString(R.string.po_procurement_expense_type), "");
        // commit() writes synchronously, so the reset is already stored before the main menu
        // refreshes or any later task reads the preferences.
        editor.commit();

        // The main menu may not be present in this layout, so the update is skipped when the tag
        // is not found.
        MainMenuFragment f = (MainMenuFragment) getFragmentManager().findFragmentByTag("main_menu_fragment");
        if (f != null) {
            f.updateProcurementMenu();
        }

        // take the user to the list that includes the newly created pos
        PoListFragment poListFragment = new PoListFragment();
        // In search mode the list is limited to the ids just returned by the web service.
        poListFragment.setListType(Common.ListType.SEARCH);
        poListFragment.setPoId(poIdList);
        poListFragment.setPopupController(mPopupController);
        poListFragment.setSplitViewController(mSplitViewController);
        poListFragment.setDrawerController(mDrawerController);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // The four animations are used for enter, exit, pop enter and pop exit, in that order.
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

        // replace the existing fragment
        transaction.replace(R.id.left_pane, poListFragment, "po_list_fragment");

        // commit changes
        transaction.commit();

        // find the left pane fragment
        Fragment leftFragment = getFragmentManager().findFragmentById(R.id.left_pane);
        // find the right pane fragment
        Fragment rightFragment = getFragmentManager().findFragmentById(R.id.right_pane);
        // find the popup menu root
        Fragment popupFragment = getFragmentManager().findFragmentById(R.id.popup_main_menu_root);

        // destroy all fragment and their backstacks
        FragmentTransaction removeTransaction = getFragmentManager().beginTransaction();

        // These lookups run after the replace was only scheduled, so they find the fragments that
        // were already in the containers.
        if (leftFragment != null) {
            removeTransaction.remove(leftFragment);
        }

        if (rightFragment != null) {
            removeTransaction.remove(rightFragment);
        }

        if (popupFragment != null) {
            removeTransaction.remove(popupFragment);
        }

        removeTransaction.commit();

        // Unlike exitShoppingSession, this path turns navigation back on itself and shows the left
        // pane that holds the new list.
        if (mDrawerController != null) {
            mDrawerController.enableNavigations();
        }

        if (mSplitViewController != null) {
            mSplitViewController.showLeftPane();
        }

        // remove all existing fragments in the stacks to prevent back navigation from viewing destroyed fragments
        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * A null or empty message is replaced by the generic failure text, and the title comes from
     * the error code. With a retry listener the dialog offers Retry and Cancel, and without one it
     * is a plain information dialog.
     */
    private void showErrorDialog(WebServiceUtil.WebServiceErrorCode code, String message, DialogInterface.OnClickListener retryListener)
    {
        try {
            if (message == null || message.length() == 0) {
                message = getString(R.string.web_service_failed);
            }

            if (retryListener != null) {
                SimpleDialog.createWarningDialog(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), code), message, getString(R.string.retry), getString(R.string.cancel), retryListener, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                            dialog.dismiss();
                    }
                });
            } else {
                SimpleDialog.createInformationDialog(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), code), message);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     *  AsyncTask for creating POs from the items in the payscan mobile shopping cart
     *
     */
    private class PoProcurementCreatePos extends AsyncTask<Void, Void, Void>
    {
        /**
         * The web service object carries the inputs, the result PO ids and the error code and
         * message between the three task phases.
         */
        private final PoProcurementCreatePosWS mWebService;
        /**
         * A separate dialog that shadows the fragment's field, so the dialog used for page loading
         * is left alone.
         */
        ProgressDialog mProgressDialog;

        protected PoProcurementCreatePos()
        {
            mWebService = new PoProcurementCreatePosWS();
            mProgressDialog = new ProgressDialog(getActivity());
        }

        @Override
        protected void onPreExecute()
        {
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            // get the shopping cart session for this device
            SharedPreferences sharePref  = getActivity().getSharedPreferences(getString(R.string.pref_name), Activity.MODE_PRIVATE);
            // Read on the UI thread just before the request. Without a stored session the defaults
            // are cart id 0 and an empty expense type.
            int shoppingCartId = sharePref.getInt(getString(R.string.po_procurement_shopping_cart_id), 0);
            String expenseType = sharePref.getString(getString(R.string.po_procurement_expense_type), "");

            mWebService.setShoppingCartId(shoppingCartId);
            mWebService.setExpenseType(expenseType);
        }

        @Override
        protected Void doInBackground( Void... params )
        {
            try {
                mWebService.purchaseOrderProcurementCreatePos(getActivity());
            } catch (Exception e) {
                mWebService.setErrorMessage(e.getMessage());
                // Any exception stores its message and cancels the task. onCancelled then runs
                // instead of onPostExecute once doInBackground returns.
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute( Void result )
        {
            try {
                mProgressDialog.dismiss();

                // Only an OK error code counts as success. Any other code is shown without a retry
                // option.
                if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
                    showPoList(mWebService.getPoIdList());
                } else {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), null);
                }
            } catch (Exception e) {
                // Failures while showing the result, for example when the fragment is detached,
                // are turned into an error dialog.
                mWebService.setErrorMessage(e.getMessage());
                showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), null);
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled()
        {
            try {
                mProgressDialog.dismiss();

                // Only an exception whose message is exactly this string triggers the certificate
                // prompt. On acceptance a new task is started, because an AsyncTask instance can
                // run only once.
                if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted()
                        {
                            new PoProcurementCreatePos().execute();
                        }
                    }).show();

                } else {
                    // Creating POs offers no retry here, unlike the session request.
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * AsyncTask for getting the shopping cart session
     */
    private class PoProcurementGetSession extends AsyncTask<Void, Void, Void>
    {
        private final PoProcurementGetSessionWS mWebService;
        ProgressDialog mProgressDialog;
        /**
         * The cart id and expense type are read when the task is constructed. Each retry builds a
         * new task, so it picks up the current stored values.
         */
        private final int mShoppingCartId;
        private final String mExpenseType;

        public PoProcurementGetSession()
        {
            mWebService = new PoProcurementGetSessionWS();
            mProgressDialog = new ProgressDialog(getActivity());

            // get the shopping cart session for this device
            SharedPreferences sharePref  = getActivity().getSharedPreferences(getString(R.string.pref_name), Activity.MODE_PRIVATE);
            mShoppingCartId = sharePref.getInt(getString(R.string.po_procurement_shopping_cart_id), 0);
            mExpenseType = sharePref.getString(getString(R.string.po_procurement_expense_type), "");
        }

        @Override
        protected void onPreExecute()
        {
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            mWebService.setShoppingCartId(mShoppingCartId);
            mWebService.setExpenseType(mExpenseType);
        }

        @Override
        protected Void doInBackground( Void... params )
        {
            try {
                mWebService.purchaseOrderProcurementGetSession(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
                mWebService.setErrorMessage(e.getMessage());
                // Cancelling routes the failure to onCancelled, which offers a retry or the
                // certificate prompt.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute( Void result )
        {
            try {
                mProgressDialog.dismiss();

                // On success only the returned cart id is saved, and the stored expense type is
                // left unchanged.
                if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
                    // save the shopping cart id
                    SharedPreferences.Editor editor = getActivity().getSharedPreferences(getString(R.string.pref_name), Activity.MODE_PRIVATE).edit();
                    editor.putInt(getString(R.string.po_procurement_shopping_cart_id), mWebService.getShoppingCartId());
                    editor.commit();

                    // Refreshes the main menu's procurement entry, if that menu is present, so it
                    // matches the saved cart.
                    MainMenuFragment f = (MainMenuFragment) getFragmentManager().findFragmentByTag("main_menu_fragment");
                    if (f != null) {
                        f.updateProcurementMenu();
                    }

                    WebView webView = (WebView) getView().findViewById(R.id.web_po_procurement);
                    // getView() is null if the view was already destroyed, and the resulting
                    // exception lands in the catch below with a retry offer. The fragment's dialog
                    // is shown again after loading starts and stays up until processResponse
                    // dismisses it.
                    webView.loadUrl(mWebService.getSessionLoginUrl());

                    // show the progress since we still need to wait for the page to fully load
                    PoProcurementFragment.this.mProgressDialog.show();
                } else {
                    // Every failure of the session request offers a retry, which runs a fresh task
                    // because a finished AsyncTask cannot run again.
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // retry
                            new PoProcurementGetSession().execute();
                        }
                    });
                }
            } catch (Exception e) {
                // Exceptions raised while applying the result also get a retry dialog. That dialog
                // may not appear if the fragment is detached, because showErrorDialog swallows
                // IllegalStateException.
                mWebService.setErrorMessage(e.getMessage());
                showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // retry
                        new PoProcurementGetSession().execute();
                    }
                });
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled()
        {
            try {
                mProgressDialog.dismiss();

                // The certificate prompt reruns the session request only when the user accepts it,
                // and any other failure gets a retry offer.
                if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted()
                        {
                            new PoProcurementGetSession().execute();
                        }
                    }).show();

                } else {
                    // offer to retry calling the web service
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // retry
                            new PoProcurementGetSession().execute();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registered under the name pageLoadResponse. Only methods annotated with JavascriptInterface
     * can be called from the page.
     */
    private class PageLoadJavaScriptInterface {

        @JavascriptInterface
        public void processResponse(String response)
        {
            // The value read from the hidden field is ignored. Every finished page load dismisses
            // the dialog, including error pages and pages without that field.
            mProgressDialog.dismiss();
        }
    }
}
