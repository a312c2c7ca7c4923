/*
 * Exercises the sign-in screen's settings under Robolectric: websites, databases, authentication
 * URLs, results per page and the dashboard auto-load switch are edited through the UI. Each change
 * is then checked on screen, in shared preferences and, in several tests, by a sign-in that must
 * reach MainMenuActivity. Each test launches SignInActivity through the start helper or App.start,
 * opens settings with App.click and leaves each screen with back. Setup links and a scanned QR
 * result arrive as intents, and old-format preferences are seeded before launch. List rows are
 * found by their first text, so a label must be unique within its list.
 */
package com.evremex.payscan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Browser;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evremex.payscan.classes.SettingsDatabase;
import com.evremex.payscan.classes.SettingsWebsite;
import com.evremex.payscan.util.Serializer;
import com.evremex.payscan.views.DashboardFragment;
import com.evremex.payscan.views.MainMenuActivity;
import com.evremex.payscan.views.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings reached from the sign-in screen, the setup link and QR code, and old settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

	/**
	 * Port of the stub server, read from the stub.port system property and 8443 when that is
	 * unset; it goes into both the typed website and the expected URL label, so the two always
	 * agree.
	 */
	private static final String PORT = System.getProperty("stub.port", "8443");

	/**
	 * A new website row starts unchosen, and clicking it moves the check from Local to it. An
	 * alias clash with it blocks renaming Local, and deleting Local leaves Office as the only and
	 * chosen site.
	 */
	@Test
	public void websitesAreAddedEditedChosenAndDeleted() {
		SignInActivity a = App.start(App.SETUP_LINK);
		App.click(a, R.id.btn_activity_sigin_settings);
		App.click(a, R.id.btn_settings_option_website);
		App.click(a, R.id.btn_settings_website_list_add);
		App.type(a, R.id.txt_settings_website_edit_alias, "Office");
		App.type(a, R.id.txt_settings_website_edit_server, "HTTP://LocalHost:" + PORT + "/");
		App.type(a, R.id.txt_settings_website_edit_webshare, "/PayScan/");
		App.click(a, R.id.btn_settings_website_edit_save);
		View office = row(a, R.id.root_settings_website_list, "Office");
		assertEquals("https://localhost:" + PORT + "/payscan", text(office, R.id.lbl_settings_website_item_url));
		assertFalse(checked(office, R.id.img_settings_website_item_check));
		// Only one website can be chosen, so this click checks Office and the next assertion sees
		// Local unchecked.
		office.performClick();
		assertTrue(checked(office, R.id.img_settings_website_item_check));
		assertFalse(checked(row(a, R.id.root_settings_website_list, "Local"), R.id.img_settings_website_item_check));

		row(a, R.id.root_settings_website_list, "Local").findViewById(R.id.btn_settings_website_item_edit).performClick();
		App.idle();
		// Renaming Local to the alias Office already holds must be refused with a dialog.
		App.type(a, R.id.txt_settings_website_edit_alias, "Office");
		App.click(a, R.id.btn_settings_website_edit_save);
		assertEquals("Please choose a different alias.", App.message(App.dialog()));
		App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
		// After the alias dialog is dismissed the edit screen still belongs to Local, so delete
		// removes Local and exactly one row is left.
		App.click(a, R.id.btn_settings_website_edit_delete);
		App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.root_settings_website_list)).getChildCount());
		back(a);
		assertEquals("Office", App.text(a, R.id.lbl_settings_option_website_selection));

		// The site typed in (HTTP, upper case, slashes) is the one the app now talks to.
		back(a);
		assertTrue(signIn(a, "jsmith", "payscan1") instanceof MainMenuActivity);
	}

	/**
	 * Demo comes from the setup link; a plain database row reads name@server (platform), here
	 * "payscan_demo@dbserver (SqlServer)".
	 */
	@Test
	public void advancedSecurityDatabaseReplacesTheLinkedOneAndSignsIn() {
		SignInActivity a = App.start(App.SETUP_LINK);
		App.click(a, R.id.btn_activity_sigin_settings);
		App.click(a, R.id.btn_settings_option_database);
		assertEquals("payscan_demo@dbserver (SqlServer)", text(row(a, R.id.root_settings_database_list, "Demo"), R.id.lbl_settings_database_item_url));
		// The first attempt must fail because "demo" differs from the existing "Demo" only in
		// case, so alias comparison ignores case.
		addAdvancedSecurityDatabase(a, "demo");
		// With advanced security the credential name is the alias, and "Demo" is taken.
		assertEquals("Duplicate Alias, please enter a different alias", ShadowToast.getTextOfLatestToast());
		// Leaving the refused edit screen brings back the list, where Demo's row is still found.
		back(a);

		row(a, R.id.root_settings_database_list, "Demo").findViewById(R.id.btn_settings_database_item_edit).performClick();
		App.idle();
		App.click(a, R.id.btn_settings_database_edit_delete);
		App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
		// With Demo deleted the list is empty and its empty-list label shows.
		assertEquals(View.VISIBLE, a.findViewById(R.id.lbl_settings_database_list_no_database).getVisibility());
		addAdvancedSecurityDatabase(a, "demo");
		// An advanced-security row's second label shows just the credential name, and as the only
		// database it is checked without a click.
		View demo = row(a, R.id.root_settings_database_list, "demo");
		assertEquals("demo", text(demo, R.id.lbl_settings_database_item_url));
		assertTrue(checked(demo, R.id.img_settings_database_item_check));
		back(a);
		assertEquals("demo", App.text(a, R.id.lbl_settings_option_database_selection));

		// The server checks the credential name the app now sends with the sign-in.
		back(a);
		assertTrue(signIn(a, "jsmith", "payscan1") instanceof MainMenuActivity);
	}

	/**
	 * Runs on a tablet layout, where settings sit in a popup; started without a setup link, so the
	 * authentication URL list begins empty.
	 */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void authenticationUrlsAreAddedEditedChosenAndDeleted() {
		SignInActivity a = start(new Intent(Intent.ACTION_MAIN)).get();
		App.click(a, R.id.btn_activity_sigin_settings);
		App.click(a, R.id.btn_settings_authentication_urls);
		assertEquals(View.VISIBLE, a.findViewById(R.id.lbl_settings_authentication_url_list_no_authentication_url).getVisibility());
		for (String url : new String[] { "demo", "other" }) {
			App.click(a, R.id.btn_settings_authentication_url_list_add);
			// Spaces around each entry are added on purpose; the rows are labelled "demo" and
			// "other", so input is trimmed before it is stored.
			App.type(a, R.id.txt_settings_authentication_url_edit, " " + url + " ");
			App.click(a, R.id.btn_settings_authentication_url_edit_edit_save);
		}
		// The first URL added becomes the default without being clicked.
		assertTrue(checked(row(a, R.id.root_settings_authentication_url_list, "demo"), R.id.img_settings_authentication_url_item_check));
		row(a, R.id.root_settings_authentication_url_list, "other").performClick();
		back(a);
		assertEquals("other", App.text(a, R.id.lbl_settings_authentication_urls_default));
		App.click(a, R.id.btn_settings_authentication_urls);

		row(a, R.id.root_settings_authentication_url_list, "other").findViewById(R.id.btn_settings_authentication_url_item_edit).performClick();
		App.idle();
		App.type(a, R.id.txt_settings_authentication_url_edit, "acme");
		// Renaming the default entry keeps it the default under its new text.
		App.click(a, R.id.btn_settings_authentication_url_edit_edit_save);
		assertTrue(checked(row(a, R.id.root_settings_authentication_url_list, "acme"), R.id.img_settings_authentication_url_item_check));
		row(a, R.id.root_settings_authentication_url_list, "acme").findViewById(R.id.btn_settings_authentication_url_item_edit).performClick();
		App.idle();
		App.click(a, R.id.btn_settings_authentication_url_edit_delete);
		App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
		back(a);
		// Deleting the default "acme" makes the remaining "demo" the default.
		assertEquals("demo", App.text(a, R.id.lbl_settings_authentication_urls_default));
		// The list is stored as a string set under the authentication_url_list key; passing null
		// as fallback makes a missing set fail the equality.
		assertEquals(new HashSet<>(Arrays.asList("demo")), prefs().getStringSet(string(R.string.authentication_url_list), null));
		// On a tablet the settings are a popup with a close item.
		App.menu(a, R.id.action_popup_close);
		// Closing from the popup menu pops every settings screen, so the back stack ends empty.
		assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
	}

	/**
	 * Without a setup link, results per page shows its default 25 and the dashboard auto-load
	 * option is hidden; choosing 10 updates the label and stores 10 as an int.
	 */
	@Test
	public void resultsPerPageIsChosen() {
		SignInActivity a = start(new Intent(Intent.ACTION_MAIN)).get();
		App.click(a, R.id.btn_activity_sigin_settings);
		assertEquals("25", App.text(a, R.id.lbl_settings_option_results_per_page));
		assertEquals(View.GONE, a.findViewById(R.id.btn_settings_option_auto_load_dashboard).getVisibility());
		App.click(a, R.id.btn_settings_option_results_per_page);
		App.click(a, R.id.btn_settings_results_per_page_10);
		back(a);
		assertEquals("10", App.text(a, R.id.lbl_settings_option_results_per_page));
		assertEquals(10, prefs().getInt(string(R.string.results_per_page), 0));
	}

	/**
	 * Switching auto-load off must keep the tablet dashboard's count at 0 until the user runs its
	 * filter.
	 */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void dashboardIsNotLoadedOnStartWhenSwitchedOff() {
		prefs().edit().putString(string(R.string.dashboard_from_date), "1/1/2000").commit();
		SignInActivity a = App.start(App.SETUP_LINK);
		App.click(a, R.id.btn_activity_sigin_settings);
		assertEquals(View.VISIBLE, a.findViewById(R.id.img_settings_option_auto_load_dashboard_check_on).getVisibility());
		App.click(a, R.id.btn_settings_option_auto_load_dashboard);
		assertEquals(View.VISIBLE, a.findViewById(R.id.img_settings_option_auto_load_dashboard_check_off).getVisibility());
		// The fallback true makes this assertion fail unless false was actually written.
		assertFalse(prefs().getBoolean(string(R.string.load_dashboard_on_start), true));

		MainMenuActivity menu = signIn(a, "jsmith", "payscan1");
		App.pane(menu, R.id.right_pane, DashboardFragment.class);
		// With auto-load off the in-progress count still reads 0 right after the dashboard opens.
		assertEquals("0", App.text(menu, R.id.lbl_dashboard_po_workflow_in_progress));
		App.click(menu, R.id.btn_dashboard_filter);
		// Pressing the filter starts the load, so this waits for the count to leave 0 instead of
		// asserting at once.
		App.waitFor(() -> !App.text(menu, R.id.lbl_dashboard_po_workflow_in_progress).equals("0"));
	}

	@Test
	public void scannedSetupCodeSetsUpTheApp() {
		// Camera support and permission are granted on the shadows first so the QR option can
		// start the scanner activity.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		SignInActivity a = start(new Intent(Intent.ACTION_MAIN)).get();
		App.click(a, R.id.btn_activity_sigin_settings);
		App.click(a, R.id.btn_settings_option_qr_code);
		// The scanner is started for a result; its intent is kept so the reply below is matched to
		// it.
		Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.evremex.payscan.widget.zxing.CaptureActivity", scan.getComponent().getClassName());

		// The camera is a device: the scanner hands back what it read.
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", App.SETUP_LINK));
		App.idle();
		// The scanned setup link selects the same Local site and Demo database that opening the
		// link itself does.
		assertEquals("Local", App.text(a, R.id.lbl_settings_option_website_selection));
		assertEquals("Demo", App.text(a, R.id.lbl_settings_option_database_selection));
		back(a);
		assertTrue(signIn(a, "jsmith", "payscan1") instanceof MainMenuActivity);
	}

	@Test
	public void setupLinkAddsSiteAndDatabaseUnderFreeAliases() {
		// One controller is kept so newIntent and recreate act on the same activity instance.
		ActivityController<SignInActivity> controller = start(link(App.SETUP_LINK));
		SignInActivity a = controller.get();
		App.click(a, R.id.btn_activity_sigin_settings);
		assertEquals("Local", App.text(a, R.id.lbl_settings_option_website_selection));
		assertEquals("Demo", App.text(a, R.id.lbl_settings_option_database_selection));
		back(a);

		// The same link again: the aliases are taken, so the next free ones are used.
		controller.newIntent(link(App.SETUP_LINK));
		App.click(a, R.id.btn_activity_sigin_settings);
		// Taken aliases get the next free numeric suffix: Local becomes Local1 here and Local2 on
		// the third link.
		assertEquals("Local1", App.text(a, R.id.lbl_settings_option_website_selection));
		assertEquals("Demo1", App.text(a, R.id.lbl_settings_option_database_selection));
		back(a);

		// The same link handed over with no extras at all, as other apps may open it.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(App.SETUP_LINK)));
		App.click(a, R.id.btn_activity_sigin_settings);
		assertEquals("Local2", App.text(a, R.id.lbl_settings_option_website_selection));
		assertEquals("Demo2", App.text(a, R.id.lbl_settings_option_database_selection));
		back(a);

		// Turning the device recreates the screen; the link it was opened with is not applied again.
		a = controller.recreate().get();
		App.click(a, R.id.btn_activity_sigin_settings);
		// Still Local2 and not Local3, because recreation does not replay the launch link.
		assertEquals("Local2", App.text(a, R.id.lbl_settings_option_website_selection));
		back(a);

		// A link without a website is refused and stores no website.
		controller.newIntent(link("payscanmobile://setup?siteAlias=X&dbAlias=Y"));
		// A link without a website is refused with the invalid-link toast.
		assertEquals(string(R.string.dialog_auto_setup_invalid_link), ShadowToast.getTextOfLatestToast());
		// Three websites and three databases remain, one per accepted link, so the refused link
		// stored neither kind.
		assertEquals(3, ((ArrayList<?>) Serializer.deserialize(prefs().getString(string(R.string.website_list), ""))).size());
		assertEquals(3, ((ArrayList<?>) Serializer.deserialize(prefs().getString(string(R.string.database_list), ""))).size());
	}

	/**
	 * Seeds preferences in their old form: defaults named in lower case, results per page as a
	 * string, and the user name and password as plain keys with save-info on.
	 */
	@Test
	public void oldSettingsAreMigratedAndUsed() {
		SettingsWebsite site = new SettingsWebsite();
		site.setAlias("Local");
		site.setServer("localhost:" + PORT);
		site.setWebshare("payscan");
		SettingsDatabase db = new SettingsDatabase();
		db.setAlias("Demo");
		db.setServer("dbserver");
		db.setName("payscan_demo");
		db.setPlatform("SqlServer");
		prefs().edit()
				.putString(string(R.string.website_list), Serializer.serialize(new ArrayList<>(Arrays.asList(site))))
				.putString(string(R.string.default_website), "local")
				.putString(string(R.string.database_list), Serializer.serialize(new ArrayList<>(Arrays.asList(db))))
				.putString(string(R.string.default_database), "demo")
				.putString(string(R.string.results_per_page), "10")
				.putString(string(R.string.username), "jsmith")
				.putString(string(R.string.password), "payscan1")
				.putBoolean(string(R.string.sign_in_save_info), true)
				.commit();

		SignInActivity a = start(new Intent(Intent.ACTION_MAIN)).get();
		// Starting the app has converted results per page from the string "10" to the int 10 and
		// removed the user name key.
		assertEquals(10, prefs().getInt(string(R.string.results_per_page), 0));
		assertFalse(prefs().contains(string(R.string.username)));
		App.click(a, R.id.btn_activity_sigin_settings);
		// The lower-case defaults "local" and "demo" still select Local and Demo.
		assertEquals("Local", App.text(a, R.id.lbl_settings_option_website_selection));
		assertEquals("Demo", App.text(a, R.id.lbl_settings_option_database_selection));
		back(a);

		// The saved user name and password now belong to the database and fill in the sign-in.
		App.click(a, R.id.btn_activity_sigin_voyager_security);
		// The moved credentials fill the sign-in fields without being typed.
		assertEquals("jsmith", App.text(a, R.id.txt_signin_username));
		assertEquals("payscan1", App.text(a, R.id.txt_signin_password));
		App.click(a, R.id.btn_signin_voyager_security_signin);
		// Waits until either a certificate prompt has been accepted or the next activity has
		// started; the second wait covers the case where accepting came first.
		App.waitFor(() -> App.acceptCertificate() || shadowOf(a).peekNextStartedActivity() != null);
		App.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		App.open(a, MainMenuActivity.class);
	}

	// ---------------------------------------------------------------- helpers

	private static ActivityController<SignInActivity> start(Intent intent) {
		// The caller's intent has no component, so the class is set here; setup runs the activity
		// through its lifecycle to visible before App.idle.
		intent.setClass(RuntimeEnvironment.getApplication(), SignInActivity.class);
		ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class, intent).setup();
		App.idle();
		return controller;
	}

	private static Intent link(String link) {
		// Adds the browser's application id as an extra, as a browser opening the link would;
		// setupLinkAddsSiteAndDatabaseUnderFreeAliases also sends a bare ACTION_VIEW intent for
		// the case without it.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.browser");
	}

	/** Signs in from the sign-in screen with its current settings. */
	private static MainMenuActivity signIn(SignInActivity a, String username, String password) {
		App.click(a, R.id.btn_activity_sigin_voyager_security);
		App.type(a, R.id.txt_signin_username, username);
		App.type(a, R.id.txt_signin_password, password);
		App.click(a, R.id.btn_signin_voyager_security_signin);
		App.waitFor(() -> App.acceptCertificate() || shadowOf(a).peekNextStartedActivity() != null);
		App.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		// App.open hands back the started MainMenuActivity, which callers check with instanceof or
		// keep using.
		return App.open(a, MainMenuActivity.class);
	}

	/**
	 * Switching advanced security on must hide the alias section before the credential name is
	 * typed; callers check the toast or the list for the outcome.
	 */
	private static void addAdvancedSecurityDatabase(SignInActivity a, String credentialName) {
		App.click(a, R.id.btn_settings_database_list_add);
		App.click(a, R.id.switch_settings_database_edit_advanced_security);
		assertEquals(View.GONE, a.findViewById(R.id.section_settings_database_edit_alias).getVisibility());
		App.type(a, R.id.txt_settings_database_edit_credential_name, credentialName);
		App.click(a, R.id.btn_settings_database_edit_save);
	}

	private static void back(Activity a) {
		// Back is sent as a down then an up event, the pair a real key press delivers, and
		// App.idle runs before the next assertion.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		App.idle();
	}

	/** The row of a settings list whose first label reads the text. */
	private static View row(Activity a, int list, String label) {
		// Rows are the list's direct children; the first whose first text equals the label wins,
		// and no match throws an AssertionError naming the label.
		ViewGroup rows = a.findViewById(list);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (label.equals(firstText(rows.getChildAt(i)))) {
				return rows.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + label);
	}

	/**
	 * Depth-first search for the first TextView; an empty TextView returns "" rather than null and
	 * still ends the search, and a tree with no TextView yields null.
	 */
	private static String firstText(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = firstText(((ViewGroup) view).getChildAt(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean checked(View row, int id) {
		// A row counts as checked only when its check image is VISIBLE; INVISIBLE and GONE both
		// count as unchecked.
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static SharedPreferences prefs() {
		// Opens the preferences file named by the pref_name string resource, in private mode.
		return RuntimeEnvironment.getApplication().getSharedPreferences(string(R.string.pref_name), Context.MODE_PRIVATE);
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
