/*
 * Lists the stored authentication URLs, marks the default with a check, and lets the user make a
 * URL the default by tapping its row or open SettingsAuthenticationUrlEditFragment to add or edit
 * one. onCreate repairs the stored default: with URLs stored but no default, an arbitrary one is
 * chosen; with none stored, the default is cleared; both cases tell the target fragment, cast to
 * SettingsFragment, through updateUrl. onCreateView rebuilds the rows from preferences each time,
 * so returning from the edit screen shows its changes. The popup controller must be set before
 * creation, and it and the target fragment are passed on to the edit screen.
 */
package com.evremex.payscan.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.payscan.R;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.PopupController;

import java.util.ArrayList;
import java.util.HashSet;

public class SettingsAuthenticationUrlListFragment extends Fragment implements BackKeyListener {
    public static final String FRAGMENT_NAME = "authentication_url_list_fragment";
    /**
     * Cached default URL, read in onCreate and read again in onCreateView so it reflects changes
     * made while away.
     */
    private String mDefaultUrl;
    private PopupController mPopupController;

    public void setPopupController(PopupController controller) {
        mPopupController = controller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(mPopupController != null);

        SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        mDefaultUrl = pref.getString(getString(R.string.default_authentication_url), "");
        HashSet<String> set = new HashSet<String>(pref.getStringSet(getString(R.string.authentication_url_list), new HashSet<String>()));

        // Only a missing default is repaired here; a default that is not in the set is left as is.
        if (set.size() > 0) {
            if (mDefaultUrl == null || mDefaultUrl.length() == 0) {
                String defaultUrl = "";
                // The set is non-empty here, so this always takes the first element in HashSet
                // order, which is not sorted.
                if (set.iterator().hasNext())
                    defaultUrl = set.iterator().next();
                mDefaultUrl = defaultUrl;
                SettingsFragment f = (SettingsFragment) getTargetFragment();
                f.updateUrl(defaultUrl);
                editor.putString(getString(R.string.default_authentication_url), defaultUrl);
                editor.commit();
            }
        } else {
            // With no URLs stored, the default is cleared and the settings screen is told so it
            // stops showing an old value.
            SettingsFragment f = (SettingsFragment) getTargetFragment();
            f.updateUrl("");
            editor.putString(getString(R.string.default_authentication_url), "");
            editor.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.settings_authentication_url_list, container, false);

        View add = root.findViewById(R.id.btn_settings_authentication_url_list_add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // A null URL opens the edit screen in add mode, which it turns into an empty
                // string.
                showEdit(null);
            }
        });

        // Final so the row click handlers below can write the new default through it.
        final SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        final HashSet<String> set = new HashSet<String>(pref.getStringSet(getString(R.string.authentication_url_list), new HashSet<String>()));
        mDefaultUrl = pref.getString(getString(R.string.default_authentication_url), "");

        // With an empty set the list section is hidden and the "no URL" label shown instead.
        if (set.size() <= 0) {
            root.findViewById(R.id.section_settings_authentication_url_list_list).setVisibility(View.GONE);
            root.findViewById(R.id.lbl_settings_authentication_url_list_no_authentication_url).setVisibility(View.VISIBLE);
        } else {
            final LinearLayout listRoot = (LinearLayout) root.findViewById(R.id.root_settings_authentication_url_list);
            // Rows are cleared before rebuilding so repeated calls to onCreateView do not
            // duplicate them.
            listRoot.removeAllViews();
            // Row order follows HashSet iteration, so it is not alphabetical and can differ
            // between runs.
            ArrayList<String> list = new ArrayList<String>(set);

            for (final String url : list) {
                final View item = inflater.inflate(R.layout.list_item_settings_authentication_url, listRoot, false);
                TextView lbl = (TextView) item.findViewById(R.id.lbl_settings_authentication_url_item);
                lbl.setText(url);
                View check = item.findViewById(R.id.img_settings_authentication_url_item_check);
                // Matched ignoring case, the same rule the edit screen uses to decide whether it
                // edited the default.
                check.setVisibility(mDefaultUrl != null && url.equalsIgnoreCase(mDefaultUrl) ? View.VISIBLE : View.INVISIBLE);

                View edit = item.findViewById(R.id.btn_settings_authentication_url_item_edit);
                edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showEdit(url);
                    }
                });

                // Tapping a row clears the check on every row, checks this one, stores its URL as
                // the default and passes it to the settings screen; the list is not rebuilt.
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for (int i = 0; i < listRoot.getChildCount(); i++) {
                            View ch = listRoot.getChildAt(i);
                            View check = ch.findViewById(R.id.img_settings_authentication_url_item_check);
                            check.setVisibility(View.INVISIBLE);
                        }

                        View check = item.findViewById(R.id.img_settings_authentication_url_item_check);
                        check.setVisibility(View.VISIBLE);

                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString(getString(R.string.default_authentication_url), url);
                        editor.commit();

                        SettingsFragment f = (SettingsFragment) getTargetFragment();
                        f.updateUrl(url);
                    }
                });

                listRoot.addView(item);
            }
        }

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mPopupController != null && Common.isXLargeScreen(getActivity()))
            inflater.inflate(R.menu.popup, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mPopupController != null) {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getItemId() != R.id.action_popup_close)
                    menu.getItem(i).setVisible(false);
                else
                    menu.getItem(i).setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != R.id.action_popup_close) {
            return super.onOptionsItemSelected(item);
        }

        Common.hideSoftKeyboard(getView());

        mPopupController.hidePopup();
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        return true;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Replaces the popup container's content with the edit screen and adds it to the back stack
     * under its name, so its save, delete or back returns here. The target fragment is forwarded
     * so the edit screen calls updateUrl on the settings screen rather than on this list.
     */
    private void showEdit(String url) {
        SettingsAuthenticationUrlEditFragment fragment = new SettingsAuthenticationUrlEditFragment();
        fragment.setUrl(url);
        fragment.setPopupController(mPopupController);
        fragment.setTargetFragment(getTargetFragment(), 0);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.popup_activity_signin, fragment,
                SettingsAuthenticationUrlEditFragment.FRAGMENT_NAME);
        transaction.addToBackStack(SettingsAuthenticationUrlEditFragment.FRAGMENT_NAME);
        transaction.commit();
    }
}
