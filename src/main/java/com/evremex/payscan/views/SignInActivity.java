/*
 * Runs the sign-in screen. On first creation it migrates stored preferences to their current
 * formats and resets per-session values. If it was opened by a link, it reads the link's query
 * parameters and adds a website entry, a database entry and an authentication URL to the
 * preferences. Three buttons each put a fragment into the popup container on the back stack, then
 * fade in that popup over a half-transparent overlay. Each fragment gets this activity as its
 * PopupController, and the one mIsShowingPopup flag keeps showing and hiding in step. All settings
 * live in one private SharedPreferences file, with lists, maps and objects stored as strings
 * through Serializer.
 */
package com.evremex.payscan.views;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.SettingsDatabase;
import com.evremex.payscan.classes.SettingsWebsite;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.Serializer;
import com.evremex.payscan.util.SimpleDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Acts as its own PopupController, so the fragments it hosts can resize, hide or warn-and-hide the
 * popup container and overlay it owns.
 */
public class SignInActivity extends AppCompatActivity implements PopupController {
	// Flag for popup window visibility.
	private boolean mIsShowingPopup = false;

	/**
	 * setupBackwardCompatibility runs before initialize, so a link's setup reads and extends
	 * preferences that are already in the current format.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin);
		
		setupBackwardCompatibility();
		// A recreated screen (after turning the device) does not apply its link a second time.
		if (savedInstanceState == null) {
			initialize();
		}
		
		// Initialize the ActionBar with an empty title.
		getSupportActionBar().setTitle("");
		
		// Screens that Common.isXLargeScreen does not report as extra large are locked to
		// portrait; extra-large screens keep free rotation.
		if(Common.isXLargeScreen(this) == false) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		//User is not loggedIn at this point
		SharedPreferences preferences = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
		// These resets run on every creation, recreation included: the cloud flag becomes false,
		// the cart id 0 and the expense type empty. commit writes synchronously, so later reads in
		// this process see them.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(getString(R.string.key_is_using_evremex_cloud), false);
		editor.putInt(getString(R.string.po_procurement_shopping_cart_id), 0);
		editor.putString(getString(R.string.po_procurement_expense_type), "");
		editor.commit();
		
		// All three buttons follow the same sequence: hide the keyboard, call showPopup (which
		// returns early if a popup is already up), then replace the container's fragment under a
		// tag that is also the back stack name.
		findViewById(R.id.btn_activity_sigin_voyager_security).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hide the keyboard.
				Common.hideSoftKeyboard(getCurrentFocus());
				
				// Show popup window.
				showPopup();
				
				// Create new SignInVoyagerSecurityFragment and add it to the back stack.
				SignInVoyagerSecurityFragment fragment = new SignInVoyagerSecurityFragment();
				// Passing this activity lets the fragment call back into resizePopup, hidePopup
				// and hidePopupWithWarning.
				fragment.setPopupController(SignInActivity.this);
	
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.replace(R.id.popup_activity_signin, fragment, "sigin_voya_fragment");
				// With one popup open, the back stack holds exactly one entry, which is the count
				// onKeyDown checks before it closes the popup on Back.
				transaction.addToBackStack("sigin_voya_fragment");
				// commit only schedules the transaction, so the fragment is attached on a later
				// pass of the main thread, after the fade-in has already started.
				transaction.commit();
			}
		});

		// Same sequence as the button above, with its own fragment and tag.
		findViewById(R.id.btn_activity_sigin_evremex_cloud).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hide the keyboard.
				Common.hideSoftKeyboard(getCurrentFocus());

				// Show popup window.
				showPopup();

				// Create new SignInEvremexCloudFragment and add it to the back stack.
				SignInEvremexCloudFragment fragment = new SignInEvremexCloudFragment();
				fragment.setPopupController(SignInActivity.this);

				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.replace(R.id.popup_activity_signin, fragment, "sigin_evremex_cloud_fragment");
				transaction.addToBackStack("sigin_evremex_cloud_fragment");
				transaction.commit();
			}
		});

		// Same sequence again, opening the settings fragment in the popup.
		findViewById(R.id.btn_activity_sigin_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hide the keyboard.
				Common.hideSoftKeyboard(getCurrentFocus());
				
				// Show popup window.
				showPopup();
				
				// Create new SettingsFragment and add it to the back stack.
				SettingsFragment settingsFragment = new SettingsFragment();
				settingsFragment.setPopupController(SignInActivity.this);
				
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.replace(R.id.popup_activity_signin, settingsFragment, "settings_fragment");
				transaction.addToBackStack("settings_fragment");
				transaction.commit();
			}
		});
	}
	
	/**
	 * Calling onConfigurationChanged directly reuses its background code with the current
	 * configuration, so the background is set again each time the screen returns.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Reapply the login screen background.
		onConfigurationChanged(getResources().getConfiguration());
		
		// Initialize the ActionBar with an empty title.
		getSupportActionBar().setTitle("");
	}
	
	/**
	 * For an activity that is already running, setIntent replaces what getIntent returns, so
	 * initialize reads the new intent's extras and link instead of the launch ones.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		setIntent(intent);
		initialize();
	}
	
	/**
	 * The decor view background is set again after each configuration change, for example a
	 * rotation on an extra-large screen.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Setup the login screen background.
		if(this.getWindow().getDecorView() != null) {
			this.getWindow().getDecorView().setBackgroundResource(R.drawable.bg_login);
		}
	}
	
	/**
	 * Timeout takes precedence over Expired, and a missing key reads as false. The link data goes
	 * to automaticSetup only when neither flag is true: with {Timeout=true} the timeout dialog
	 * shows and any link is ignored, while with {Timeout=false, Expired=false} the link is
	 * applied.
	 */
	private void initialize() {
		// If requesting the login page because of session timeout, show information dialog about it.
		Bundle bundle = this.getIntent().getExtras();
		
		if(bundle != null) { 
			if(bundle.getBoolean("Timeout")) {	
				SimpleDialog.createInformationDialog(this, getString(R.string.msg_session_timeout), getString(R.string.msg_timeout_reason));
			} else if(bundle.getBoolean("Expired")) {
				SimpleDialog.createInformationDialog(this, getString(R.string.msg_session_timeout), getString(R.string.msg_session_expired_reason));
			} else {
				SignInActivity.automaticSetup(this.getIntent().getData(), this);
			}
		} else {
			// A link opened with no extras at all still sets the app up.
			SignInActivity.automaticSetup(this.getIntent().getData(), this);
		}
	}
	
	/**
	 * Only a back stack of exactly one entry is handled here. The popup fades out, the stack is
	 * cleared, and returning true consumes the key so the activity is not finished. With zero or
	 * several entries the default handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Allow user to hide the popup view pressing ESC/BACK button.		
        if(keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 1) {
            hidePopup();
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        }
		
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Public and static, so another screen can pass a link and its own activity. A missing
	 * parameter becomes an empty string, and a missing isUsingAdvancedSecurity becomes false;
	 * parseBoolean gives true only for "true", ignoring case. The website part and the database
	 * part are checked and saved independently, so one link can add a site and still report its
	 * database part as invalid.
	 */
	public static void automaticSetup(Uri uri, Activity activity) {
		if(uri == null)
			return;
		
		String siteAlias = uri.getQueryParameter("siteAlias") == null ? "" : uri.getQueryParameter("siteAlias");
		String siteServer = uri.getQueryParameter("siteServer") == null ? "" : uri.getQueryParameter("siteServer");
		String siteWebShare = uri.getQueryParameter("siteWebShare") == null ? "" : uri.getQueryParameter("siteWebShare");
		String dbAlias = uri.getQueryParameter("dbAlias") == null ? "" : uri.getQueryParameter("dbAlias");
		String dbServer = uri.getQueryParameter("dbServer") == null ? "" : uri.getQueryParameter("dbServer");
		String dbName = uri.getQueryParameter("dbName") == null ? "" : uri.getQueryParameter("dbName");
		String dbPlatform = uri.getQueryParameter("dbPlatform") == null ? "" : uri.getQueryParameter("dbPlatform");
		boolean isUsingAdvancedSecurity = uri.getQueryParameter("isUsingAdvancedSecurity") == null ? false : Boolean.parseBoolean(uri.getQueryParameter("isUsingAdvancedSecurity"));
		String credentialName = uri.getQueryParameter("CredentialName") == null ? "" : uri.getQueryParameter("CredentialName");
		String token = uri.getQueryParameter("AuthenticationToken") == null ? "" : uri.getQueryParameter("AuthenticationToken");
		String evremexCloudAuthenticationUrl = uri.getQueryParameter("evremexCloudAuthenticationUrl")  == null ? "" : uri.getQueryParameter("evremexCloudAuthenticationUrl");
		
		// Get the shared preference containing the app settings.
		SharedPreferences preferences = activity.getSharedPreferences(activity.getString(R.string.pref_name), Context.MODE_PRIVATE);
		// One editor serves the whole method, and each commit writes the edits made up to that
		// point.
		SharedPreferences.Editor editor = preferences.edit();
		
		// Get the collection of website settings objects.
		@SuppressWarnings("unchecked")
		ArrayList<SettingsWebsite> websites = (ArrayList<SettingsWebsite>) Serializer.deserialize(preferences.getString(activity.getString(R.string.website_list), ""));
		
		// A null result is replaced by an empty list, so the add below always has a list to append
		// to.
		if(websites == null) {
			websites = new ArrayList<SettingsWebsite>();
		}
		
		// All three website parameters must be non-empty. Otherwise a toast is shown and no
		// website is saved, but processing still goes on to the database part.
		if(siteAlias.length() <= 0 || siteServer.length() <= 0 || siteWebShare.length() <= 0) {
			Toast.makeText(activity, activity.getString(R.string.dialog_auto_setup_invalid_link), Toast.LENGTH_LONG).show();
		} else {
			boolean isDuplicatedSiteAlias = SignInActivity.isDuplicatedSiteAlias(activity, siteAlias);

			// A site with same alias already exists, generate new one that is not already used by another site.
			if(isDuplicatedSiteAlias) {
				// Suffixes 1 to 10 are tried and the first free one is kept, compared ignoring
				// case. Example: with "main" and "Main1" stored, a link alias "main" becomes
				// "main2". If all ten are taken, the flag stays true and the duplicate toast is
				// shown instead.
				for(int i = 1; i <= 10; i++) {
					if(SignInActivity.isDuplicatedSiteAlias(activity, siteAlias + i) == false) {
						isDuplicatedSiteAlias = false;
						siteAlias = siteAlias + i;
						break;
					}
				}
			}
			
			// Add the site to the collection of website settings object and to preferences if the alias is not duplicated.
			if(isDuplicatedSiteAlias == false) {
				// The new website is appended to the list and also saved as the default instance,
				// so a site set up by a link becomes the default one.
				SettingsWebsite website = new SettingsWebsite();
				website.setAlias(siteAlias);
				website.setServer(siteServer);
				website.setWebshare(siteWebShare);
				websites.add(website);
				editor.putString(activity.getString(R.string.website_list), Serializer.serialize(websites));
				editor.putString(activity.getString(R.string.default_website_instance), Serializer.serialize(website));
				editor.commit();
			} else {
				Toast.makeText(activity, activity.getString(R.string.dialog_auto_setup_duplicate_website), Toast.LENGTH_SHORT).show();
			}
		}
		
		// Get the collection of database settings objects.
		@SuppressWarnings("unchecked")
		ArrayList<SettingsDatabase> databases = (ArrayList<SettingsDatabase>) Serializer.deserialize(preferences.getString(activity.getString(R.string.database_list), ""));
		
		if(databases == null) {
			databases = new ArrayList<SettingsDatabase>();
		}
		
		// With isUsingAdvancedSecurity true, the database part always goes ahead. Otherwise it is
		// rejected only if both shapes are incomplete: alias plus CredentialName, or alias plus
		// server, name and platform. Example: dbAlias=x with CredentialName=c passes with no
		// server, but dbAlias=x with only dbServer=s fails.
		if(isUsingAdvancedSecurity == false && ((dbAlias.length() <= 0 || credentialName.length() <= 0) && (dbAlias.length() <= 0 || dbServer.length() <= 0 || dbName.length() <= 0 || dbPlatform.length() <= 0))) {
			Toast.makeText(activity, activity.getString(R.string.dialog_auto_setup_invalid_link), Toast.LENGTH_LONG).show();
		} else {
			// Duplicate aliases are resolved with the same suffix search as websites, checked
			// against the committed database list.
			boolean isDuplicatedDatabaseAlias = SignInActivity.isDuplicatedDatabaseAlias(activity, dbAlias);
			
			if(isDuplicatedDatabaseAlias) {
				for(int i = 1; i <= 10; i++) {
					if(SignInActivity.isDuplicatedDatabaseAlias(activity, dbAlias + i) == false) {
						isDuplicatedDatabaseAlias = false;
						dbAlias = dbAlias + i;
						break;
					}
				}
			}
			
			if(isDuplicatedDatabaseAlias == false) {
				SettingsDatabase database = new SettingsDatabase();
				database.setAlias(dbAlias);
				database.setServer(dbServer);
				database.setName(dbName);
				database.setPlatform(dbPlatform);
				database.setCredentialName(credentialName);
				// SSO comes from a non-empty AuthenticationToken, and advanced security from a
				// non-empty CredentialName. The isUsingAdvancedSecurity parameter only affects the
				// check above.
				database.setIsSSO(token.length() > 0 ? true : false);
				database.setIsAdvancedSecurity(credentialName.length() > 0 ? true : false);
				databases.add(database);
				
				// Get the collection of username/password strings for each database.
				@SuppressWarnings("unchecked")
				HashMap<String, String> usernames = (HashMap<String, String>) Serializer.deserialize(preferences.getString(activity.getString(R.string.username_list), ""));

				if (usernames == null) {
					usernames = new HashMap<String, String>();
				}

				@SuppressWarnings("unchecked")
				HashMap<String, String> passwords = (HashMap<String, String>) Serializer.deserialize(preferences.getString(activity.getString(R.string.password_list), ""));

				if (passwords == null) {
					passwords = new HashMap<String, String>();
				}

				// For SSO, store an empty username and the token as the password of the new database.
				if (database.isSSO()) {
					usernames.put(database.getAlias(), "");
					passwords.put(database.getAlias(), token);
				}

				// The new database becomes the default instance. The list and both maps go out in
				// one commit; for a non-SSO database the maps are written back unchanged.
				editor.putString(activity.getString(R.string.default_database_instance), Serializer.serialize(database));
				editor.putString(activity.getString(R.string.database_list), Serializer.serialize(databases));
				editor.putString(activity.getString(R.string.username_list), Serializer.serialize(usernames));
				editor.putString(activity.getString(R.string.password_list), Serializer.serialize(passwords));
				editor.commit();
			} else {
				Toast.makeText(activity, activity.getString(R.string.dialog_auto_setup_duplicate_database), Toast.LENGTH_SHORT).show();
			}

			// The authentication URL is handled only inside this database branch, so a link whose
			// database part is rejected also skips its URL.
			HashSet<String> authenticationUrlSet;

			// Update the collection of Evremex Cloud authentication URL strings, if provided by deep link.
			if (evremexCloudAuthenticationUrl != null && evremexCloudAuthenticationUrl.length() > 0) {
				// The set returned by getStringSet must not be modified, so a copy is made before
				// adding. Adding a URL that is already present leaves the set as it was.
				authenticationUrlSet = new HashSet<>(preferences.getStringSet(activity.getString(R.string.authentication_url_list), new HashSet<String>()));
				authenticationUrlSet.add(evremexCloudAuthenticationUrl);

				// The URL becomes the default and is also kept in the set of known URLs.
				editor.putString(activity.getString(R.string.default_authentication_url), evremexCloudAuthenticationUrl);
				editor.putStringSet(activity.getString(R.string.authentication_url_list), authenticationUrlSet);
				editor.commit();
			}
		}
	}
	
	/**
	 * Deserializes the committed website list on every call and compares aliases ignoring case. A
	 * null list counts as empty, so then no alias is a duplicate.
	 */
	private static boolean isDuplicatedSiteAlias(Activity activity, String siteAlias) {
		boolean isDuplicatedSiteAlias = false;
		SharedPreferences preferences = activity.getSharedPreferences(activity.getString(R.string.pref_name), Context.MODE_PRIVATE);
		
		@SuppressWarnings("unchecked")
		ArrayList<SettingsWebsite> websites = (ArrayList<SettingsWebsite>) Serializer.deserialize(preferences.getString(activity.getString(R.string.website_list), ""));
		
		if(websites == null) {
			websites = new ArrayList<SettingsWebsite>();
		}
		
		for(SettingsWebsite website : websites) {
			if(website.getAlias().compareToIgnoreCase(siteAlias) == 0) {
				isDuplicatedSiteAlias = true;
				break;
			}
		}
		
		return isDuplicatedSiteAlias;
	}
	
	/**
	 * Same check as for websites, against the committed database list.
	 */
	private static boolean isDuplicatedDatabaseAlias(Activity activity, String databaseAlias) {
		boolean isDuplicatedDatabaseAlias = false;
		SharedPreferences preferences = activity.getSharedPreferences(activity.getString(R.string.pref_name), Context.MODE_PRIVATE);
		
		@SuppressWarnings("unchecked")
		ArrayList<SettingsDatabase> databases = (ArrayList<SettingsDatabase>) Serializer.deserialize(preferences.getString(activity.getString(R.string.database_list), ""));
		
		if(databases == null) {
			databases = new ArrayList<SettingsDatabase>();
		}
		
		for(SettingsDatabase database : databases) {
			if(database.getAlias().compareToIgnoreCase(databaseAlias) == 0) {
				isDuplicatedDatabaseAlias = true;
				break;
			}
		}
		
		return isDuplicatedDatabaseAlias;
	}
	
	/**
	 * Migrates settings stored in older formats to the current ones.
	 */
	
	private void setupBackwardCompatibility() {
		SharedPreferences preferences = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		// Store results_per_page as an int, converting a value stored as a String.
		if(preferences.contains(getString(R.string.results_per_page)) == false) {
			// A missing value gets the default of 25.
			editor.putInt(getString(R.string.results_per_page), 25);
			editor.commit();
		} else {
			try {
				// The value read is discarded: this call only tests the stored type, because
				// getInt throws ClassCastException when the value is held as a String.
				preferences.getInt(getString(R.string.results_per_page), 25);
			} catch(java.lang.ClassCastException e) {
				// Example: a stored "50" is removed and written back as the int 50.
				String value = preferences.getString(getString(R.string.results_per_page), "25");
				editor.remove(getString(R.string.results_per_page));
				editor.putInt(getString(R.string.results_per_page), Integer.parseInt(value));
				editor.commit();
			}
		}

		// If the load dashboard on start setting is missing, set it to default true.
		if(preferences.contains(getString(R.string.load_dashboard_on_start)) == false) {
			// The default of true is written only when the key is absent, so a user's false is
			// kept.
			preferences.edit().putBoolean(getString(R.string.load_dashboard_on_start), true).commit();
		}
		
		// Converts the old default-database alias key into a serialized default instance: the
		// first list entry whose alias matches, ignoring case, is stored. The old key is then
		// removed whether or not any entry matched.
		if(preferences.contains(getString(R.string.default_database))) {
			String defaultDatabaseAlias = preferences.getString(getString(R.string.default_database), "");
			@SuppressWarnings("unchecked")
			ArrayList<SettingsDatabase> databases = (ArrayList<SettingsDatabase>) Serializer.deserialize(preferences.getString(getString(R.string.database_list), ""));
			
			if(databases == null) {
				databases = new ArrayList<SettingsDatabase>();
			}
			
			for(SettingsDatabase database : databases) {
				if(database.getAlias().equalsIgnoreCase(defaultDatabaseAlias)) {
					preferences.edit().putString(getString(R.string.default_database_instance), Serializer.serialize(database)).commit();
					break;
				}
			}
			
			preferences.edit().remove(getString(R.string.default_database)).commit();
		}
		
		// Same conversion for the old default-website alias key.
		if(preferences.contains(getString(R.string.default_website))) {
			String defaultWebsiteAlias = preferences.getString(getString(R.string.default_website), "");
			@SuppressWarnings("unchecked")
			ArrayList<SettingsWebsite> websites = (ArrayList<SettingsWebsite>) Serializer.deserialize(preferences.getString(getString(R.string.website_list), ""));
			
			if(websites == null) {
				websites = new ArrayList<SettingsWebsite>();
			}
			
			for(SettingsWebsite website : websites) {
				if(website.getAlias().equalsIgnoreCase(defaultWebsiteAlias)) {
					preferences.edit().putString(getString(R.string.default_website_instance), Serializer.serialize(website)).commit();
					break;
				}
			}
			
			preferences.edit().remove(getString(R.string.default_website)).commit();
		}
		
		// Move a single stored username and password into the per-database HashMaps.
		if(preferences.contains(getString(R.string.username))) {
			String value = preferences.getString(getString(R.string.username), "");
			
			if(value != null && value.length() > 0) {
				// Get the collection of username strings for each database
				@SuppressWarnings("unchecked")
				HashMap<String, String> usernames = (HashMap<String, String>) Serializer.deserialize(preferences.getString(getString(R.string.username_list),""));

				if(usernames == null) {
					usernames = new HashMap<String, String>();
				}

				// The username is filed under the default database instance's alias, which the
				// conversion above may have just written, so this block must run after it. With no
				// default instance, the map is saved unchanged.
				SettingsDatabase database = (SettingsDatabase) Serializer.deserialize(preferences.getString(getString(R.string.default_database_instance), ""));
				
				if(database != null) {
					usernames.put(database.getAlias(), value);
				}
				
				preferences.edit().putString(getString(R.string.username_list), Serializer.serialize(usernames)).commit();
			}

			// The old key is removed in every case, including when it held an empty string.
			preferences.edit().remove(getString(R.string.username)).commit();
		}
		
		// Same move for a single stored password, keyed by the default database instance's alias.
		if(preferences.contains(getString(R.string.password))) {
			String value = preferences.getString(getString(R.string.password), "");
			
			if(value != null && value.length() > 0) {
				// Get the collection of password strings for each database
				@SuppressWarnings("unchecked")
				HashMap<String, String> passwords = (HashMap<String, String>) Serializer.deserialize(preferences.getString(getString(R.string.password_list), ""));

				if(passwords == null) {
					passwords = new HashMap<String, String>();
				}

				SettingsDatabase database = (SettingsDatabase) Serializer.deserialize(preferences.getString(getString(R.string.default_database_instance), ""));
				
				if(database != null) {
					passwords.put(database.getAlias(), value);
				}
				
				preferences.edit().putString(getString(R.string.password_list), Serializer.serialize(passwords)).commit();
			}

			preferences.edit().remove(getString(R.string.password)).commit();
		}
	}
	
	/**
	 * The width and height go straight into the layout params, so they are pixel sizes or
	 * LayoutParams constants such as MATCH_PARENT.
	 */
	@Override
	public void resizePopup(int width, int height) {
		View popupActivities = findViewById(R.id.popup_activity_signin);
		popupActivities.getLayoutParams().width = width;
		popupActivities.getLayoutParams().height = height;
	}

	/**
	 * Both views are made visible at full transparency, then fade over 300 ms: the popup to opaque
	 * and the overlay to half opacity. setListener(null) drops any listener left by hidePopup, so
	 * an earlier fade-out's end callback cannot hide the views or clear the flag.
	 */
	@Override
	public void showPopup() {
		// We are already showing a popup.
		if(mIsShowingPopup)
			return;
		
		mIsShowingPopup = true;
		
		final View overlay = findViewById(R.id.overlay_activity_signin);
		final View popup = findViewById(R.id.popup_activity_signin);
		
		if(overlay == null || popup == null)
			return;
		
		popup.setAlpha(0f);
		popup.setVisibility(View.VISIBLE);
		overlay.setAlpha(0f);
		overlay.setVisibility(View.VISIBLE);

		// Animate popup and overlay.
		popup.animate().alpha(1f).setDuration(300).setListener(null);
		overlay.animate().alpha(0.5f).setDuration(300).setListener(null);
	}
	
	/**
	 * Clears the whole back stack, which removes the popup's fragment, then fades both views out.
	 * The views become GONE and the flag false only in onAnimationEnd, so showPopup keeps
	 * returning early until the 300 ms fade finishes.
	 */
	@Override
	public void hidePopup() {
		// No popup is currently active, do not do anything.
		if(!mIsShowingPopup)
			return;
		
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		
		final View overlay = findViewById(R.id.overlay_activity_signin);
		final View popup = findViewById(R.id.popup_activity_signin);
		
		if(overlay == null || popup == null)
			return;
		
	    // The same listener is attached to both animations, so its end callback runs twice; both
	    // runs set the same values.
	    Animator.AnimatorListener listener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                popup.setVisibility(View.GONE);
                overlay.setVisibility(View.GONE);
                // Allow new popup windows now the old one is gone.
                mIsShowingPopup = false;
            }
        };
        
        // Animate popup and overlay.
        popup.animate().alpha(0f).setDuration(300).setListener(listener);
        overlay.animate().alpha(0f).setDuration(300).setListener(listener);
	}
	
	@Override
	public void hidePopupWithWarning(String message) {
		// The popup is hidden only from the first click listener, passed after the OK and Cancel
		// labels; the other listener argument is null.
		SimpleDialog.createWarningDialog(this, "", message, getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hidePopup();
			}
		}, null);
	}

	/**
	 * Stays true during the fade-out and turns false only when that animation ends.
	 */
	@Override
	public boolean isPopupShowing() {
		return mIsShowingPopup;
	}
}
