/*
 * Shows every saved website and lets the user pick the default, add an entry or open one for
 * editing. onCreate makes sure a default exists whenever the list is non-empty and clears it when
 * the list is empty, reporting the result to the target fragment. That target must be a
 * SettingsFragment because it is cast without a check. onCreateView builds one row per stored
 * entry and marks the default with a check image. A row tap saves that entry as the default, while
 * the add and edit buttons open SettingsWebsiteEditFragment in the same container through
 * showEdit.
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
import com.evremex.payscan.classes.SettingsWebsite;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.Serializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SettingsWebsiteListFragment extends Fragment implements BackKeyListener{

    public static final String FRAGMENT_NAME = "website_list_fragment";
    /**
     * Also handed to the edit fragment so it uses the same popup menu behavior.
     */
    private PopupController mPopupController;

    public void setPopupController(PopupController popupController) {
        mPopupController = popupController;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is enabled only when a popup controller was set before creation.
        setHasOptionsMenu(mPopupController != null);

        SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        SettingsWebsite defaultWebsite = (SettingsWebsite) Serializer.deserialize(pref.getString(getString(R.string.default_website_instance), ""));
        ArrayList<SettingsWebsite> websiteList = (ArrayList<SettingsWebsite>) Serializer.deserialize(pref.getString(getString(R.string.website_list), ""));

        // When a default already exists for a non-empty list, onCreate leaves the stored data
        // unchanged.
        if (websiteList != null && websiteList.size() > 0) {
            if (defaultWebsite == null) {
                // The sort only chooses the alphabetically first alias, ignoring case; the sorted
                // order is not saved, so rows still show in stored order.
                Collections.sort(websiteList, new Comparator<SettingsWebsite>() {
                    @Override
                    public int compare(SettingsWebsite website1, SettingsWebsite website2) {
                        return website1.getAlias().compareToIgnoreCase(website2.getAlias());
                    }
                });

                // For aliases "beta" and "Alpha", "Alpha" becomes the default.
                defaultWebsite = websiteList.get(0);
                ((SettingsFragment) getTargetFragment()).updateWebsite(defaultWebsite);

                editor.putString(getString(R.string.default_website_instance), Serializer.serialize(defaultWebsite));
                editor.commit();
            }
        }
        else{
            ((SettingsFragment) getTargetFragment()).updateWebsite(null);
            // An empty list clears the stored default and tells the settings screen there is no
            // website.
            editor.putString(getString(R.string.default_website_instance), "");
            editor.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.settings_website_list, container, false);

        // add website button click
        View addBtn = rootView.findViewById(R.id.btn_settings_website_list_add);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null opens the editor in add mode, with an empty entry and the delete button
                // hidden.
                showEdit(null);
            }
        });

        SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        final SharedPreferences prefs = pref;
        ArrayList<SettingsWebsite> websiteList = (ArrayList<SettingsWebsite>) Serializer.deserialize(pref.getString(getString(R.string.website_list), ""));
        if (websiteList == null)
            websiteList = new ArrayList<>();

        // With no entries, the list section is hidden and the no-website label is shown.
        if (websiteList.size() <= 0){
            rootView.findViewById(R.id.section_settings_website_list_list).setVisibility(View.GONE);
            rootView.findViewById(R.id.lbl_settings_website_list_no_website).setVisibility(View.VISIBLE);
        }
        else {
            // add website instances in website list to scroll view
            SettingsWebsite defaultWebsite = (SettingsWebsite) Serializer.deserialize(pref.getString(getString(R.string.default_website_instance), ""));
            // The list is rebuilt each time the view is created, such as after returning from the
            // editor, so it reflects the latest saved data.
            final LinearLayout listRoot = (LinearLayout) rootView.findViewById(R.id.root_settings_website_list);
            listRoot.removeAllViews();
            for (final SettingsWebsite site : websiteList) {
                View itemView = inflater.inflate(R.layout.list_item_settings_website, listRoot, false);
                ((TextView) itemView.findViewById(R.id.lbl_settings_website_item_alias)).setText(site.getAlias());
                ((TextView) itemView.findViewById(R.id.lbl_settings_website_item_url)).setText(site.getServer() + "/" + site.getWebshare());
                // The check is matched by alias ignoring case, because the default is a separate
                // serialized copy and not the same object as the row's entry.
                itemView.findViewById(R.id.img_settings_website_item_check).setVisibility(defaultWebsite != null && site.getAlias().equalsIgnoreCase(defaultWebsite.getAlias()) ? View.VISIBLE : View.INVISIBLE);
                itemView.findViewById(R.id.btn_settings_website_item_edit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showEdit(site);
                    }
                });

                // change default select when this item is clicked
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // remove all checks
                        LinearLayout listRoot = (LinearLayout) rootView.findViewById(R.id.root_settings_website_list);
                        // INVISIBLE keeps each row's layout space while only the tapped row shows
                        // the check.
                        for (int i=0; i<listRoot.getChildCount(); i++){
                            listRoot.getChildAt(i).findViewById(R.id.img_settings_website_item_check).setVisibility(View.INVISIBLE);
                        }

                        // set this item as checked
                        view.findViewById(R.id.img_settings_website_item_check).setVisibility(View.VISIBLE);

                        // set this item as default
                        SharedPreferences.Editor editor = prefs.edit();
                        // The tapped entry is stored as the default right away, with no
                        // confirmation.
                        editor.putString(getString(R.string.default_website_instance), Serializer.serialize(site));
                        editor.commit();

                        // pass the new default to the settings fragment
                        ((SettingsFragment) getTargetFragment()).updateWebsite(site);
                    }
                });

                // Rows are added in stored list order, so an entry saved from the editor shows at
                // the bottom.
                listRoot.addView(itemView);
            }
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (mPopupController != null && Common.isXLargeScreen(getActivity()))
            inflater.inflate(R.menu.popup, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Only the popup close item stays visible in popup mode.
        if (mPopupController != null) {
            for (int i=0; i<menu.size(); i++){
                if (menu.getItem(i).getItemId() != R.id.action_popup_close) {
                    menu.getItem(i).setVisible(false);
                }
                else{
                    menu.getItem(i).setVisible(true);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Close hides the popup and then clears the whole back stack, including this fragment.
        if (id == R.id.action_popup_close) {
            Common.hideSoftKeyboard(getView());
            mPopupController.hidePopup();
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Always returns false.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    // add website or edit existing website
    private void showEdit(SettingsWebsite site){
        // Builds the editor and replaces this fragment with it in the popup container.
        SettingsWebsiteEditFragment edit = new SettingsWebsiteEditFragment();
        edit.setWebsite(site);
        edit.setPopupController(mPopupController);
        // Passes on this fragment's own target so the editor points at the same settings screen.
        edit.setTargetFragment(getTargetFragment(), 0);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.popup_activity_signin, edit, SettingsWebsiteEditFragment.FRAGMENT_NAME);
        // Back-stack entry allows the editor's popBackStackImmediate to bring this list back.
        ft.addToBackStack(SettingsWebsiteEditFragment.FRAGMENT_NAME);
        ft.commit();
    }
}
