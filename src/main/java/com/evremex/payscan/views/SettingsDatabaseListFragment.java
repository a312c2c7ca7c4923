/*
 * Lists the saved database connections from shared preferences, marks the default one, and lets
 * the user pick a new default, edit an entry or add one. onCreate makes sure a default exists when
 * the list is not empty, and clears it when the list is empty, telling the target SettingsFragment
 * either way. onCreateView builds one row per stored entry. Tapping a row stores that entry as the
 * default. The add and edit buttons open SettingsDatabaseEditFragment in the popup container,
 * passing on the popup controller and target fragment. The target must be a SettingsFragment set
 * before creation, since several paths cast and call it directly.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.SettingsDatabase;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.Serializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SettingsDatabaseListFragment extends Fragment implements BackKeyListener {
    public static final String FRAGMENT_NAME = "database_list_fragment";

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Set before onCreate when shown in a popup, and passed on to each edit screen.
     */
    private PopupController mPopupController;

    public void setPopupController(PopupController popupController) { mPopupController = popupController; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(mPopupController != null);

        // set initial database
        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        SettingsDatabase db = (SettingsDatabase)Serializer.deserialize(prefs.getString(getString(R.string.default_database_instance), ""));
        ArrayList<SettingsDatabase> db_list = (ArrayList<SettingsDatabase>)Serializer.deserialize(prefs.getString(getString(R.string.database_list), ""));
        // With stored entries but no default, the entry whose alias sorts first, ignoring case,
        // becomes the default; for example, beta and Alpha give Alpha. The sort orders only this
        // local copy, so the stored list keeps its order.
        if ((db_list != null) && (db_list.size() > 0)) {
            if (db == null) {
                // sort db_list
                Collections.sort(db_list, new Comparator<SettingsDatabase>() {
                    public int compare(SettingsDatabase db1, SettingsDatabase db2)
                    {
                        return db1.getAlias().compareToIgnoreCase(db2.getAlias());
                    }
                });
                // default the first one
                db = db_list.get(0);

                // Set initial database
                SettingsFragment settingsFragment = (SettingsFragment)getTargetFragment();
                settingsFragment.updateDatabase(db);

                editor.putString(getString(R.string.default_database_instance), Serializer.serialize(db));
                editor.commit();
            }
        } else {
            // With no stored entries, the default is cleared and the settings screen is told there
            // is none.
            SettingsFragment settingsFragment = (SettingsFragment)getTargetFragment();
            settingsFragment.updateDatabase(null);

            editor.putString(getString(R.string.default_database_instance), "");
            editor.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.settings_database_list, container, false);

        View add_button = rootView.findViewById(R.id.btn_settings_database_list_add);
        add_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null entry makes the edit screen start from a blank SettingsDatabase.
                showEdit(null);
            }
        });

        final SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

        // Read on every view creation, so returning from the edit screen shows entries that were
        // saved or deleted.
        ArrayList<SettingsDatabase> db_list = (ArrayList<SettingsDatabase>)Serializer.deserialize(prefs.getString(getString(R.string.database_list), ""));
        if (db_list == null) {
            db_list = new ArrayList<>();
        }

        if (db_list.size() <= 0) {
            rootView.findViewById(R.id.section_settings_database_list_list).setVisibility(View.GONE);
            rootView.findViewById(R.id.lbl_settings_database_list_no_database).setVisibility(View.VISIBLE);
        } else {
            SettingsDatabase default_db = (SettingsDatabase)Serializer.deserialize(prefs.getString(getString(R.string.default_database_instance), ""));
            final LinearLayout linear_layout_root = (LinearLayout) rootView.findViewById(R.id.root_settings_database_list);
            // Cleared first so that only rows built from the current list remain in the layout.
            linear_layout_root.removeAllViews();
            for (final SettingsDatabase db : db_list) {
                final View view = inflater.inflate(R.layout.list_item_settings_database, linear_layout_root, false);
                final TextView alias_text_view = view.findViewById(R.id.lbl_settings_database_item_alias);
                final TextView url_text_view = view.findViewById(R.id.lbl_settings_database_item_url);
                final View check_image_view = view.findViewById(R.id.img_settings_database_item_check);

                alias_text_view.setText(db.getAlias());
                url_text_view.setText(db.getUrl());
                // The alias match ignores case. INVISIBLE rather than GONE keeps each row the same
                // size with or without the checkmark.
                check_image_view.setVisibility(((default_db != null) && (db.getAlias().equalsIgnoreCase(default_db.getAlias()))) ? View.VISIBLE : View.INVISIBLE);

                View edit_button = view.findViewById(R.id.btn_settings_database_item_edit);
                edit_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEdit(db);
                    }
                });

                // Moves the checkmark, stores this entry as the default and tells the settings
                // screen; the stored list itself is left unchanged.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinearLayout linear_layout_root = (LinearLayout) rootView.findViewById(R.id.root_settings_database_list);

                        // hide all checkmarks
                        for (int i = 0; i < linear_layout_root.getChildCount(); i++) {
                            // Every child of this layout is a row added by the loop above, so each
                            // has a check view to hide.
                            linear_layout_root.getChildAt(i).findViewById(R.id.img_settings_database_item_check).setVisibility(View.INVISIBLE);
                        }

                        // show check mark for clicked item
                        view.findViewById(R.id.img_settings_database_item_check).setVisibility(View.VISIBLE);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(getString(R.string.default_database_instance), Serializer.serialize(db));
                        editor.commit();

                        SettingsFragment settingsFragment = (SettingsFragment)getTargetFragment();
                        settingsFragment.updateDatabase(db);
                    }
                });

                linear_layout_root.addView(view);
            }
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        if ((mPopupController != null) && Common.isXLargeScreen(getActivity())) {
            inflater.inflate(R.menu.popup, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        if (mPopupController != null) {
            for (int i = 0; i < menu.size(); i++) {

                // hide all MenuItem except close
                int id = menu.getItem(i).getItemId();
                // Only the close item stays visible.
                if (id != R.id.action_popup_close) {
                    menu.getItem(i).setVisible(false);
                } else {
                    menu.getItem(i).setVisible(true);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_popup_close) {
            // Hide soft keyboard.
            Common.hideSoftKeyboard(getView());

            // Closes the popup and pops the whole back stack, including any edit screen opened
            // from this list.
            mPopupController.hidePopup();
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * db is null when adding a new entry. The target fragment is passed on so the edit screen
     * updates the same settings screen. The transaction replaces this fragment in the popup
     * container and goes on the back stack, so pops from the edit screen return here.
     */
    private void showEdit(final SettingsDatabase db) {
        SettingsDatabaseEditFragment newFragment = new SettingsDatabaseEditFragment();
        newFragment.setDatabase(db);
        newFragment.setPopupController(mPopupController);
        newFragment.setTargetFragment(getTargetFragment(), 0);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Replace whatever is in the popup container with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.popup_activity_signin, newFragment, SettingsDatabaseEditFragment.FRAGMENT_NAME);
        transaction.addToBackStack(SettingsDatabaseEditFragment.FRAGMENT_NAME);

        // Commit the transaction
        transaction.commit();
    }
}
