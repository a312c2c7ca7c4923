/*
 * Lets the user create, rename, change or delete one saved website entry (alias, server, webshare)
 * in the app's SharedPreferences. The entry to edit comes in through setWebsite before the
 * fragment is created, and a null entry means a new one. The save button validates the three
 * fields, loads the serialized website list, replaces the entry whose alias matches the original
 * alias, and keeps the stored default website in step with it. It also passes a new default to the
 * settings screen. The delete button removes the entry after confirmation, and both actions pop
 * the back stack when they finish.
 */
package com.evremex.payscan.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.SettingsWebsite;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.Serializer;
import com.evremex.payscan.util.SimpleDialog;

import java.util.ArrayList;

public class SettingsWebsiteEditFragment extends Fragment implements BackKeyListener{

    public static final String FRAGMENT_NAME = "website_edit_fragment";

    /**
     * When null, onCreate turns the options menu off, so the popup close item is never shown.
     */
    private PopupController mPopupController;
    /**
     * Entry being edited; its alias as passed in is the key used to find the stored entry to
     * replace or delete, even after the user types a new alias.
     */
    private SettingsWebsite mWebsite;

    /**
     * Must be called before onCreate to take effect; passing null makes onCreate create an empty
     * entry for the add flow.
     */
    public void setWebsite(SettingsWebsite website) {
        mWebsite = website;
    }

    public void setPopupController(PopupController popupController) {
        mPopupController = popupController;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(mPopupController != null);

        // Add flow: a fresh entry, so the loops below match no stored alias unless one equals its
        // default alias.
        if (mWebsite == null)
            mWebsite = new SettingsWebsite();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.settings_website_edit, container, false);

        // set text fields data
        final EditText aliasEt = (EditText) root.findViewById(R.id.txt_settings_website_edit_alias);
        final EditText serverEt = (EditText) root.findViewById(R.id.txt_settings_website_edit_server);
        final EditText webshareEt = (EditText) root.findViewById(R.id.txt_settings_website_edit_webshare);
        // Prefill the fields from the entry; the save handler reads and trims them again on click.
        aliasEt.setText(mWebsite.getAlias());
        serverEt.setText(mWebsite.getServer());
        webshareEt.setText(mWebsite.getWebshare());

        // save website information with new data
        root.findViewById(R.id.btn_settings_website_edit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                boolean hasError = false;
                String alias = aliasEt.getText().toString().trim();
                String server = serverEt.getText().toString().trim();
                String webshare = webshareEt.getText().toString().trim();
                final TextView aliasLbl = (TextView) root.findViewById(R.id.lbl_settings_website_edit_alias);
                final TextView serverLbl = (TextView) root.findViewById(R.id.lbl_settings_website_edit_server);
                final TextView webshareLbl = (TextView) root.findViewById(R.id.lbl_settings_website_edit_webshare);

                // input validation
                if (alias.length() == 0 || server.length() == 0 || webshare.length() ==0){
                    hasError = true;
                    // Checks run bottom to top so the last requestFocus wins: with alias and
                    // server both empty, focus ends on alias.
                    if (webshare.length() == 0){
                        webshareLbl.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                        webshareEt.requestFocus();
                    }
                    if (server.length() == 0){
                        serverLbl.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                        serverEt.requestFocus();
                    }
                    if (alias.length() == 0){
                        aliasLbl.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                        aliasEt.requestFocus();
                    }
                }

                if (!hasError){
                    Common.hideSoftKeyboard(view);
                    // Labels are reset before the duplicate check, so a rejected duplicate leaves
                    // them black.
                    aliasLbl.setTextColor(Color.BLACK);
                    serverLbl.setTextColor(Color.BLACK);
                    webshareLbl.setTextColor(Color.BLACK);

                    SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
                    // A missing or unreadable list deserializes to null and is treated as an empty
                    // list.
                    ArrayList<SettingsWebsite> websiteList = (ArrayList<SettingsWebsite>) Serializer.deserialize(pref.getString(getString(R.string.website_list), ""));

                    // if this is the first website then make it the default
                    boolean makeDefault = false;
                    if (websiteList == null)
                        websiteList = new ArrayList<>();
                    // The first website ever saved becomes the default.
                    if (websiteList.size() == 0)
                        makeDefault = true;

                    // find this instance in the website list and check for duplicates
                    boolean duplicate = false;
                    int currentIndex = -1;
                    for (int i=0; i<websiteList.size(); i++){
                        SettingsWebsite w = websiteList.get(i);
                        // Finds the stored copy of the entry being edited; if it is also the
                        // stored default, the saved replacement must become the new default.
                        if (mWebsite.getAlias().equalsIgnoreCase(w.getAlias())) {
                            currentIndex = i;
                            SettingsWebsite defaultWebsite = (SettingsWebsite) Serializer.deserialize(pref.getString(getString(R.string.default_website_instance), ""));
                            if (defaultWebsite != null && mWebsite.getAlias().equalsIgnoreCase(defaultWebsite.getAlias())){
                                makeDefault = true;
                            }
                        }
                        // A clash only counts when the new alias differs from the original one, so
                        // renaming "home" to "Home" is allowed but renaming "A" to "b" while "B"
                        // exists is rejected.
                        if (alias.equalsIgnoreCase(w.getAlias()) && !alias.equalsIgnoreCase(mWebsite.getAlias())) {
                            duplicate = true;
                            break;
                        }
                    }

                    // if duplicate was found then throw warning
                    if (duplicate){
                        // Nothing is written to preferences when a duplicate is found; the user
                        // stays on this screen.
                        SimpleDialog.createInformationDialog(getActivity(), "Duplicate Alias", "Please choose a different alias.");
                        return;
                    }

                    // The old entry is removed by its index and the rebuilt one is appended, so an
                    // edited entry moves to the end: [A, B] with A renamed to C becomes [B, C].
                    if (currentIndex >= 0)
                        websiteList.remove(currentIndex);

                    // save the new website to the website list
                    SettingsWebsite website = new SettingsWebsite();
                    website.setAlias(alias);
                    website.setServer(server);
                    website.setWebshare(webshare);
                    SharedPreferences.Editor editor = pref.edit();
                    // The default is stored as a separate serialized copy, so it must be rewritten
                    // here or it would keep the old values.
                    if (makeDefault) {
                        editor.putString(getString(R.string.default_website_instance), Serializer.serialize(website));

                        // The settings screen is looked up by tag; if it is not present, only the
                        // preference is updated.
                        SettingsFragment fragment = (SettingsFragment) getFragmentManager().findFragmentByTag("settings_fragment");
                        if (fragment != null) {
                            fragment.updateWebsite(website);
                        }
                    }

                    websiteList.add(website);
                    editor.putString(getString(R.string.website_list), Serializer.serialize(websiteList));
                    // commit writes synchronously, so the list screen reads the new data when its
                    // view is rebuilt after the pop below.
                    editor.commit();

                    // Returns to the previous back-stack entry, normally the website list.
                    getFragmentManager().popBackStackImmediate();

                }
            }
        });

        // hide the delete button for a website without an alias, then set button click listener
        View deleteBtn = root.findViewById(R.id.btn_settings_website_edit_delete);
        // An entry with an empty alias is treated as unsaved, so there is nothing to delete.
        deleteBtn.setVisibility(mWebsite.getAlias().length() == 0 ? View.GONE : View.VISIBLE);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The deletion runs only in the OK callback; cancel passes no listener and changes
                // nothing.
                SimpleDialog.createWarningDialog(getActivity(), "", getString(R.string.dialog_confirm_delete_website),
                        getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                ArrayList<SettingsWebsite> websiteList = (ArrayList<SettingsWebsite>) Serializer.deserialize(pref.getString(getString(R.string.website_list), ""));
                                if (websiteList == null)
                                    websiteList = new ArrayList<>();

                                // remove the current website from the list and clear the default
                                // website instance if this website was the default
                                SettingsWebsite defaultWebsite = (SettingsWebsite) Serializer.deserialize(pref.getString(getString(R.string.default_website_instance), ""));
                                // Only the first entry with a matching alias is removed; the break
                                // stops the loop right after remove, so the shifted index is never
                                // read.
                                int removeIndex;
                                for (removeIndex=0; removeIndex<websiteList.size(); removeIndex++){
                                    SettingsWebsite w = websiteList.get(removeIndex);
                                    if (w.getAlias().equalsIgnoreCase(mWebsite.getAlias())){
                                        websiteList.remove(removeIndex);
                                        // Deleting the default sets the default to an empty
                                        // string, which deserializes to null; the list screen's
                                        // onCreate then chooses a new default.
                                        if (defaultWebsite != null && w.getAlias().equalsIgnoreCase(defaultWebsite.getAlias()))
                                            editor.putString(getString(R.string.default_website_instance), "");
                                        break;
                                    }
                                }

                                editor.putString(getString(R.string.website_list), Serializer.serialize(websiteList));
                                editor.commit();

                                Common.hideSoftKeyboard(v);
                                getFragmentManager().popBackStackImmediate();
                            }
                        }, null);
            }
        });

        return root;
    }

    /**
     * The close menu is inflated only in popup mode on extra-large screens.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (mPopupController != null && Common.isXLargeScreen(getActivity()))
            inflater.inflate(R.menu.popup, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // In popup mode, every menu item except close is hidden, including items contributed by
        // other fragments.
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

        if (id == R.id.action_popup_close) {
            Common.hideSoftKeyboard(getView());
            mPopupController.hidePopup();
            // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears the whole back stack
            // after the popup is hidden.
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
}
