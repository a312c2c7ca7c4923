/*
 * Lets the user add a new authentication URL or edit or delete an existing one, stored in the
 * app's private shared preferences as a string set beside a separate default-URL entry. The caller
 * sets the URL (null means adding) and, optionally, a popup controller before the fragment is
 * created, because onCreate reads both. Saving or deleting rewrites the set, moves the default
 * when it is affected, passes the new default to the target fragment, cast to SettingsFragment,
 * through updateUrl, and pops this screen off the back stack. With a popup controller, the options
 * menu shows only the popup close action, which hides the popup and clears the whole back stack.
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
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;

import java.util.HashSet;

public class SettingsAuthenticationUrlEditFragment extends Fragment implements BackKeyListener {
    public static final String FRAGMENT_NAME = "authentication_url_edit_fragment";
    private PopupController mPopupController;
    /**
     * URL being edited; an empty string means a new entry, which also hides the delete button.
     */
    private String mUrl;

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setPopupController(PopupController controller) {
        mPopupController = controller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is only used when shown in a popup, because the close action calls the
        // controller.
        setHasOptionsMenu(mPopupController != null);

        // Null (the add case) becomes empty so onCreateView and the click handlers can call length
        // and compareToIgnoreCase without null checks.
        if (mUrl == null)
            mUrl = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.settings_authentication_url_edit, container, false);

        final EditText urlEt = (EditText) root.findViewById(R.id.txt_settings_authentication_url_edit);
        urlEt.setText(mUrl);

        root.findViewById(R.id.btn_settings_authentication_url_edit_edit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Trimmed, so input of only whitespace counts as empty.
                final String urlTxt = urlEt.getText().toString().trim();
                boolean error = false;

                TextView lbl = (TextView) root.findViewById(R.id.lbl_settings_authentication_url_edit);

                // Empty input turns the label red and focuses the field; nothing is saved and the
                // screen stays open.
                if (urlTxt.length() == 0) {
                    error = true;
                    lbl.setTextColor(ContextCompat.getColor(getActivity(),
                            R.color.red));

                    urlEt.requestFocus();
                }

                if (!error) {
                    Common.hideSoftKeyboard(view);

                    lbl.setTextColor(Color.BLACK);

                    SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    // The stored set is copied before editing, since SharedPreferences does not
                    // allow changing the set instance that getStringSet returns.
                    HashSet<String> set = new HashSet<String>(pref.getStringSet(getString(R.string.authentication_url_list), new HashSet<String>()));
                    // Removing the old value before adding the new one makes an edit replace the
                    // entry; the set match is case-sensitive, so adding a URL that differs from an
                    // existing one only in case gives two entries.
                    set.remove(mUrl);
                    set.add(urlTxt);
                    String defaultUrl = pref.getString(getString(R.string.default_authentication_url), "");
                    editor.putStringSet(getString(R.string.authentication_url_list), set);
                    // The default follows the edit when there is no default yet, or when the
                    // edited URL was the default, compared ignoring case; e.g. default "srv1",
                    // editing "SRV1" into "srv2" makes "srv2" the default.
                    if (defaultUrl.length() == 0 || mUrl.compareToIgnoreCase(defaultUrl) == 0) {
                        editor.putString(getString(R.string.default_authentication_url), urlTxt);
                        SettingsFragment f = (SettingsFragment) getTargetFragment();
                        f.updateUrl(urlTxt);
                    }

                    // commit writes synchronously before the pop, so the list screen, whose view
                    // is rebuilt from preferences on return, sees the change.
                    editor.commit();

                    getFragmentManager().popBackStack();
                }
            }
        });

        View delete = root.findViewById(R.id.btn_settings_authentication_url_edit_delete);
        // Deleting only makes sense for an existing entry, so the button is hidden when adding.
        delete.setVisibility(mUrl.length() == 0 ? View.GONE : View.VISIBLE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The deletion runs only from the confirm button; the cancel button has no
                // listener.
                SimpleDialog.createWarningDialog(getActivity(), "", getString(R.string.dialog_confirm_delete_auth_url),
                        getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                HashSet<String> set = new HashSet<String>(pref.getStringSet(getString(R.string.authentication_url_list), new HashSet<String>()));
                                set.remove(mUrl);
                                editor.putStringSet(getString(R.string.authentication_url_list), set);
                                String defaultUrl = pref.getString(getString(R.string.default_authentication_url), "");
                                // If the deleted URL was the default, the new default is whichever
                                // remaining entry the HashSet iterates first, or empty when none
                                // remain.
                                if (defaultUrl.compareToIgnoreCase(mUrl) == 0) {
                                    String newDefaultUrl = "";
                                    if (set.size() > 0)
                                        newDefaultUrl = set.iterator().next();

                                    editor.putString(getString(R.string.default_authentication_url), newDefaultUrl);
                                    SettingsFragment f = (SettingsFragment) getTargetFragment();
                                    f.updateUrl(newDefaultUrl);
                                }

                                editor.commit();

                                Common.hideSoftKeyboard(view);

                                getFragmentManager().popBackStackImmediate();
                            }
                        }, null);
            }
        });

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The close menu is inflated only on extra-large screens and only in popup mode.
        if (mPopupController != null && Common.isXLargeScreen(getActivity()))
            inflater.inflate(R.menu.popup, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mPopupController != null) {
            // Every item but the popup close action is hidden, so only close is offered in this
            // screen.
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
        // Popping with a null name and INCLUSIVE empties the whole back stack, so closing here
        // also removes the list screen beneath.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        return true;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
