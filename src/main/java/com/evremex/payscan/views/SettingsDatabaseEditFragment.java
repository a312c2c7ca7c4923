/*
 * Edits or creates one saved database connection and writes it into the app's shared preferences.
 * The entry comes from setDatabase before creation, from saved instance state after recreation, or
 * as a blank SettingsDatabase. onCreateView fills the form. The save handler validates it,
 * rewrites the stored database list, moves the per-alias username and password entries to the new
 * alias and may replace the stored default. The delete handler removes the same records after a
 * confirmation dialog. Both handlers commit synchronously and then pop the back stack; inside a
 * popup the options menu offers only a close item.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.SettingsDatabase;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.Serializer;
import com.evremex.payscan.util.SimpleDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SettingsDatabaseEditFragment extends Fragment implements BackKeyListener {
    public static final String FRAGMENT_NAME = "database_edit_fragment";

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Bundle key under which mDatabase is kept as a serialized string across fragment recreation.
     */
    private static final String STATE_DATABASE = "state_database";

    /**
     * Entry being edited; its alias identifies the stored record to replace or delete. After
     * onCreate it is never null.
     */
    private SettingsDatabase mDatabase;
    /**
     * Set only when the screen is shown in a popup; it decides whether the fragment has an options
     * menu and a close action.
     */
    private PopupController mPopupController;

    /**
     * Takes effect only if called before onCreate runs. A null argument ends up as a blank entry,
     * which is how a new database is added.
     */
    public void setDatabase(SettingsDatabase database) { mDatabase = database; }

    /**
     * Also needed before onCreate, because onCreate reads it once to decide whether the fragment
     * has an options menu.
     */
    public void setPopupController(PopupController popupController) { mPopupController = popupController; }

    /**
     * Order of precedence: an entry passed through setDatabase wins, then one restored from the
     * bundle, then a new blank one. Later code can therefore call mDatabase methods without null
     * checks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(mPopupController != null);

        if ((mDatabase == null) && (savedInstanceState != null)) {
            mDatabase = (SettingsDatabase)Serializer.deserialize(savedInstanceState.getString(STATE_DATABASE, ""));
        }
        if (mDatabase == null) {
            mDatabase = new SettingsDatabase();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the original entry is saved, not the unsaved form values. After recreation, alias
        // matching on save still uses the record's stored alias.
        if (mDatabase != null) {
            outState.putString(STATE_DATABASE, Serializer.serialize(mDatabase));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.settings_database_edit, container, false);

        // With advanced security on, only the credential name section is shown. Otherwise the
        // credential name is hidden and the alias, server, name and platform sections stay
        // visible.
        if (mDatabase.isAdvancedSecurity()) {
            rootView.findViewById(R.id.section_settings_database_edit_alias).setVisibility(View.GONE);
            rootView.findViewById(R.id.section_settings_database_edit_server).setVisibility(View.GONE);
            rootView.findViewById(R.id.section_settings_database_edit_name).setVisibility(View.GONE);
            rootView.findViewById(R.id.section_settings_database_edit_platform).setVisibility(View.GONE);
            rootView.findViewById(R.id.section_settings_database_edit_credential_name).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.section_settings_database_edit_credential_name).setVisibility(View.GONE);
        }

        final EditText alias_text_view = rootView.findViewById(R.id.txt_settings_database_edit_alias);
        final EditText server_text_view = rootView.findViewById(R.id.txt_settings_database_edit_server);
        final EditText name_text_view = rootView.findViewById(R.id.txt_settings_database_edit_name);
        final EditText credential_name_text_view = rootView.findViewById(R.id.txt_settings_database_edit_credential_name);
        final SwitchCompat switch_advanced_security = rootView.findViewById(R.id.switch_settings_database_edit_advanced_security);

        alias_text_view.setText(mDatabase.getAlias());
        server_text_view.setText(mDatabase.getServer());
        name_text_view.setText(mDatabase.getName());
        credential_name_text_view.setText(mDatabase.getCredentialName());
        switch_advanced_security.setChecked(mDatabase.isAdvancedSecurity());

        // Attached after setChecked, so the initial state does not fire it. Toggling repeats the
        // visibility rules above, and hidden fields keep whatever text they hold.
        switch_advanced_security.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rootView.findViewById(R.id.section_settings_database_edit_alias).setVisibility(isChecked ? View.GONE : View.VISIBLE);
                rootView.findViewById(R.id.section_settings_database_edit_server).setVisibility(isChecked ? View.GONE : View.VISIBLE);
                rootView.findViewById(R.id.section_settings_database_edit_name).setVisibility(isChecked ? View.GONE : View.VISIBLE);
                rootView.findViewById(R.id.section_settings_database_edit_platform).setVisibility(isChecked ? View.GONE : View.VISIBLE);
                rootView.findViewById(R.id.section_settings_database_edit_credential_name).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        final String[] platform_list = getResources().getStringArray(R.array.database_platform);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, platform_list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner spinner_platform = rootView.findViewById(R.id.spinner_settings_database_edit_platform);
        spinner_platform.setAdapter(adapter);
        // Returns false so the spinner still handles the touch and opens its dropdown after the
        // keyboard is hidden.
        spinner_platform.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // hide soft keyboard
                Common.hideSoftKeyboard(v);

                return false;
            }
        });
        spinner_platform.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            // getChildAt(0) is the view showing the current selection. Recolouring it on each
            // selection keeps the closed spinner's text black.
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // change the color of the text
                ((TextView) arg0.getChildAt(0)).setTextColor(Color.BLACK);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        // Maps the stored platform back to a spinner position: SqlServer to 0, Oracle to 1. Any
        // other value, or an empty one, leaves the spinner's initial selection.
        if (mDatabase.getPlatform().length() > 0) {
            if (mDatabase.getPlatform().compareTo("SqlServer") == 0) {
                spinner_platform.setSelection(0);
            } else if (mDatabase.getPlatform().compareTo("Oracle") == 0) {
                spinner_platform.setSelection(1);
            }
        }

        final View save_button = rootView.findViewById(R.id.btn_settings_database_edit_save);
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validates the form, then writes the database list, both credential maps and
                // possibly the default in one commit.
                boolean error = false;

                boolean is_advanced_security = switch_advanced_security.isChecked();
                // With advanced security on, the credential name doubles as the alias, so both the
                // stored alias and the duplicate check use it.
                String alias = (is_advanced_security ? credential_name_text_view : alias_text_view).getText().toString().trim();
                String server = server_text_view.getText().toString().trim();
                String name = name_text_view.getText().toString().trim();
                String credentialName = credential_name_text_view.getText().toString().trim();

                int platform_pos = spinner_platform.getSelectedItemPosition();
                // Only positions 0 and 1 are read. The text is then normalised: anything
                // containing "oracle" in any case becomes Oracle. Everything else, including the
                // empty string from an out-of-range position, becomes SqlServer.
                String platform = (platform_pos >= 0) && (platform_pos < 2) ? platform_list[platform_pos].trim() : "";
                if (platform.toLowerCase(Locale.US).contains("oracle")) {
                    platform = "Oracle";
                } else {
                    platform = "SqlServer";
                }

                final TextView alias_label = rootView.findViewById(R.id.lbl_settings_database_edit_alias);
                final TextView server_label = rootView.findViewById(R.id.lbl_settings_database_edit_server);
                final TextView name_label = rootView.findViewById(R.id.lbl_settings_database_edit_name);
                final TextView platform_label = rootView.findViewById(R.id.lbl_settings_database_edit_platform);
                final TextView credential_name_label = rootView.findViewById(R.id.lbl_settings_database_edit_credential_name);

                // Each failing field turns its label red. The checks run in order (alias,
                // platform, name, server), so focus ends on the last failing field that requests
                // it. For example, a blank alias and a blank server leave focus on the server
                // field.
                if (is_advanced_security) {
                    if (credentialName.length() == 0) {
                        error = true;
                        credential_name_label.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                        ((EditText)rootView.findViewById(R.id.txt_settings_database_edit_credential_name)).requestFocus();
                    }
                } else {
                    if (alias.length() == 0) {
                        error = true;
                        alias_label.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                        ((EditText)rootView.findViewById(R.id.txt_settings_database_edit_alias)).requestFocus();
                    }
                    if (platform.length() == 0) {
                        error = true;
                        platform_label.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                    }
                    if (name.length() == 0) {
                        error = true;
                        name_label.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                        ((EditText)rootView.findViewById(R.id.txt_settings_database_edit_name)).requestFocus();
                    }
                    if (server.length() == 0) {
                        error = true;
                        server_label.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                        ((EditText)rootView.findViewById(R.id.txt_settings_database_edit_server)).requestFocus();
                    }
                }

                // Labels are reset to black only on this path, so after a failed validation the
                // red labels stay red until a save passes.
                if (!error) {
                    // hide soft keyboard
                    Common.hideSoftKeyboard(v);

                    alias_label.setTextColor(Color.BLACK);
                    server_label.setTextColor(Color.BLACK);
                    name_label.setTextColor(Color.BLACK);
                    platform_label.setTextColor(Color.BLACK);
                    credential_name_label.setTextColor(Color.BLACK);

                    final SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

                    // The list is re-read from preferences on every save rather than cached, so it
                    // reflects any earlier save or delete.
                    ArrayList<SettingsDatabase> db_list = (ArrayList<SettingsDatabase>)Serializer.deserialize(prefs.getString(getString(R.string.database_list), ""));
                    if (db_list == null) {
                        db_list = new ArrayList<>();
                    }

                    int remove_idx = -1;
                    // The first database ever saved becomes the default.
                    boolean new_is_default = (db_list.size() == 0);

                    // Check for duplicate alias
                    boolean duplicate_alias = false;
                    // One pass does two jobs. remove_idx records the stored record whose alias
                    // matches the entry being edited, ignoring case. The loop stops early if the
                    // new alias equals some other record's alias. Example: renaming Prod to Test
                    // while Test exists sets duplicate_alias. Renaming Prod to PROD does not,
                    // because PROD matches the edited entry itself.
                    for (int i = 0; i < db_list.size(); i++) {
                        SettingsDatabase db = db_list.get(i);

                        if (mDatabase.getAlias().equalsIgnoreCase(db.getAlias())) {
                            remove_idx = i;
                            // If the edited record is the stored default, the saved entry replaces
                            // the default as well.
                            SettingsDatabase default_db = (SettingsDatabase)Serializer.deserialize(prefs.getString(getString(R.string.default_database_instance), ""));
                            if ((default_db != null) && (mDatabase.getAlias().equalsIgnoreCase(default_db.getAlias()))) {
                                new_is_default = true;
                            }
                        }

                        if (alias.equalsIgnoreCase(db.getAlias())) {
                            if (!alias.equalsIgnoreCase(mDatabase.getAlias())) {
                                duplicate_alias = true;
                                break;
                            }
                        }
                    }

                    // Returns before anything is written, so the stored list and maps stay
                    // unchanged.
                    if (duplicate_alias) {
                        Toast.makeText(getActivity(), "Duplicate Alias, please enter a different alias", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Delete existing item with same alias
                    if (remove_idx >= 0) {
                        // The old record is removed here and the new one is appended later, so an
                        // edited entry moves to the end of the list. With no match, nothing is
                        // removed.
                        db_list.remove(remove_idx);
                    }

                    // save database in db_list
                    HashMap<String, String> username_list = (HashMap<String, String>) Serializer.deserialize(prefs.getString(getString(R.string.username_list), ""));
                    if (username_list == null) {
                        username_list = new HashMap<>();
                    }
                    // HashMap keys match case-sensitively, and a rename moves the username from
                    // the old alias key to the new one. Example: a username stored under Prod ends
                    // up under Live after renaming Prod to Live.
                    String username = username_list.remove(mDatabase.getAlias());
                    if (username != null) {
                        username_list.put(alias, username);
                    }
                    HashMap<String, String> password_list = (HashMap<String, String>) Serializer.deserialize(prefs.getString(getString(R.string.password_list), ""));
                    if (password_list == null) {
                        password_list = new HashMap<>();
                    }
                    // Passwords move to the new alias the same way usernames do.
                    String password = password_list.remove(mDatabase.getAlias());
                    if (password != null) {
                        password_list.put(alias, password);
                    }
                    // A fresh entry is built from the form. Only the SSO flag is copied from the
                    // original, and fields hidden by the security switch are saved with whatever
                    // text they hold.
                    final SettingsDatabase db = new SettingsDatabase();
                    db.setAlias(alias);
                    db.setCredentialName(credentialName);
                    db.setIsAdvancedSecurity(is_advanced_security);
                    db.setIsSSO(mDatabase.isSSO());
                    db.setName(name);
                    db.setPlatform(platform);
                    db.setServer(server);

                    SharedPreferences.Editor editor = prefs.edit();
                    // The default is stored as its own serialized copy, so it is rewritten
                    // whenever the matching list entry changes.
                    if (new_is_default) {
                        editor.putString(getString(R.string.default_database_instance), Serializer.serialize(db));

                        // Update SettingsFragment gui
                        SettingsFragment settingsFragment = (SettingsFragment)getFragmentManager().findFragmentByTag("settings_fragment");
                        // The settings screen is found by tag and updated only if it is present in
                        // the fragment manager.
                        if (settingsFragment != null) {
                            settingsFragment.updateDatabase(db);
                        }
                    }
                    db_list.add(db);
                    editor.putString(getString(R.string.database_list), Serializer.serialize(db_list));
                    editor.putString(getString(R.string.username_list), Serializer.serialize(username_list));
                    editor.putString(getString(R.string.password_list), Serializer.serialize(password_list));
                    // commit writes synchronously, so the list screen reads the new values when
                    // its view is rebuilt after the pop below.
                    editor.commit();

                    getFragmentManager().popBackStackImmediate();
                }
            }
        });

        View delete_button = rootView.findViewById(R.id.btn_settings_database_edit_delete);
        // Shown only when the entry has an alias to look up in storage.
        delete_button.setVisibility((mDatabase.getAlias().length() == 0) ? View.GONE : View.VISIBLE);
        delete_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs only after confirmation. It removes the alias's username and password, plus
                // the first list entry whose alias matches ignoring case.
                final DialogInterface.OnClickListener yes_listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = prefs.edit();

                        // Delete username
                        HashMap<String, String> username_list = (HashMap<String, String>) Serializer.deserialize(prefs.getString(getString(R.string.username_list), ""));
                        if (username_list != null) {
                            username_list.remove(mDatabase.getAlias());
                        }

                        // Delete password
                        HashMap<String, String> password_list = (HashMap<String, String>) Serializer.deserialize(prefs.getString(getString(R.string.password_list), ""));
                        if (password_list != null) {
                            password_list.remove(mDatabase.getAlias());
                        }

                        // Delete database in db_list
                        ArrayList<SettingsDatabase> db_list = (ArrayList<SettingsDatabase>)Serializer.deserialize(prefs.getString(getString(R.string.database_list), ""));
                        if (db_list == null) {
                            db_list = new ArrayList<>();
                        }

                        SettingsDatabase default_db = (SettingsDatabase)Serializer.deserialize(prefs.getString(getString(R.string.default_database_instance), ""));
                        for (int i = 0; i < db_list.size(); i++) {
                            SettingsDatabase db = db_list.get(i);
                            if (db.getAlias().equalsIgnoreCase(mDatabase.getAlias())) {
                                db_list.remove(i);
                                // The default is cleared rather than reassigned, and only when the
                                // aliases match exactly. The list then shows no checkmark until a
                                // row is tapped.
                                if (default_db != null) {
                                    if (db.getAlias().equals(default_db.getAlias())) {
                                        editor.putString(getString(R.string.default_database_instance), "");
                                    }
                                }
                                // Stops after the first match, so removing by index inside the
                                // loop affects only that one entry.
                                break;
                            }
                        }

                        editor.putString(getString(R.string.username_list), Serializer.serialize(username_list));
                        editor.putString(getString(R.string.password_list), Serializer.serialize(password_list));
                        editor.putString(getString(R.string.database_list), Serializer.serialize(db_list));
                        editor.commit();

                        // hide soft keyboard
                        Common.hideSoftKeyboard(v);

                        getFragmentManager().popBackStackImmediate();
                    }
                };
                DialogInterface.OnClickListener no_listener = null;

                SimpleDialog.createWarningDialog(getActivity(), "",
                        getString(R.string.dialog_confirm_delete_database),
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        yes_listener,
                        no_listener);
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The popup menu is inflated only on extra-large screens when a popup controller is set.
        if ((mPopupController != null) && Common.isXLargeScreen(getActivity())) {
            inflater.inflate(R.menu.popup, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Hides every item in the menu except close.
        if (mPopupController != null) {
            for (int i = 0; i < menu.size(); i++) {

                // hide all MenuItem except close
                int id = menu.getItem(i).getItemId();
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

            // Hides the popup. A null name with POP_BACK_STACK_INCLUSIVE pops every back stack
            // entry, leaving none of the settings screens on the stack.
            mPopupController.hidePopup();
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
