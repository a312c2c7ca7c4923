/*
 * Exercises sign-in and the session around it under Robolectric, against the stub server. It
 * covers site credentials, the cloud route through a WebView sign-in page, password-expiry and
 * error dialogs, session expiry, the inactivity timeout, sign-out, the certificate warning and the
 * drawer's count badges. Expected badge values come from the server's live data through awaiting,
 * so they follow whatever the data holds. Tests that change server data (a token's expiry, an
 * item's status, a password) restore some of it in finally blocks. Helpers act as a user would
 * where Robolectric allows, and fall back to reflection or direct HTTP where it does not.
 */
package com.evremex.payscan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.views.EvremexCloudFragment;
import com.evremex.payscan.views.MainMenuActivity;
import com.evremex.payscan.views.SignInActivity;
import com.evremex.payscan.webservices.WebServiceUtil;
import com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import stubserver.Data;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Signing in (site and cloud), the session, the certificate warning and the menu badges. */
@RunWith(ServerRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SessionTest {

	/** A setup link for the cloud: the local server as website, an advanced-security database and the company ID. */
	private static final String CLOUD_LINK = "payscanmobile://setup?siteAlias=Cloud&siteServer=localhost:"
			+ System.getProperty("stub.port", "8443") + "&siteWebShare=payscan&dbAlias=Demo&CredentialName=demo"
			+ "&evremexCloudAuthenticationUrl=demo";

	@Test
	public void signInWithSiteCredentialsOpensTheMainMenu() {
		App.resetCertificateWarning();
		MainMenuActivity menu = App.signIn("jsmith", "payscan1");
		// The server lists every version, so the gated rows show.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.main_menu_po_pref_approval_list).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.main_menu_payable_approval_list).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.main_menu_po_search).getVisibility());
		// The has-access flag is written during sign-in; signOutAsksFirst checks that it is
		// cleared again.
		assertTrue(prefs().getBoolean(string(R.string.po_procurement_has_access), false));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void wrongOrMissingCredentialsAreRefused() {
		SignInActivity a = App.start(App.SETUP_LINK);
		App.click(a, R.id.btn_activity_sigin_voyager_security);
		App.type(a, R.id.txt_signin_username, "jsmith");
		App.click(a, R.id.btn_signin_voyager_security_signin);
		// The empty password is caught by a required-fields toast.
		assertEquals(string(R.string.required_fields), ShadowToast.getTextOfLatestToast());

		App.type(a, R.id.txt_signin_password, "wrong");
		App.click(a, R.id.btn_signin_voyager_security_signin);
		// A wrong password comes back as a dialog titled with the login error's string; nextDialog
		// accepts the certificate warning on the way if one shows.
		AlertDialog dialog = nextDialog(true);
		assertEquals(WebServiceUtil.getErrorCodeString(a, WebServiceErrorCode.LoginError), title(dialog));
		assertEquals("Invalid user name or password.", App.message(dialog));
		// peekNextStartedActivity leaves the intent queued; a refused sign-in is shown by nothing
		// having been started.
		assertNull(shadowOf(a).peekNextStartedActivity());
	}

	@Test
	public void passwordAboutToExpireWarnsAndContinueSignsIn() {
		SignInActivity a = App.start(App.SETUP_LINK);
		signIn(a, "mjones", "payscan2");
		// The expiring-password warning holds up the menu: nothing is started until its positive
		// button is pressed.
		AlertDialog warning = nextDialog(true);
		assertEquals(WebServiceUtil.getErrorCodeString(a, WebServiceErrorCode.PasswordExpiringWarning), title(warning));
		assertEquals("Your password expires in 3 day(s). Please change it soon.", App.message(warning));
		assertNull(shadowOf(a).peekNextStartedActivity());
		App.press(warning, DialogInterface.BUTTON_POSITIVE);
		MainMenuActivity menu = App.open(a, MainMenuActivity.class);
		// mjones's sign-in sets the marketplace flag and shows the preferred IR row, both read
		// after the menu opens.
		assertTrue(prefs().getBoolean(string(R.string.po_procurement_use_marketplace_po), false));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.main_menu_ir_pref_approval_list).getVisibility());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void cloudSignInWithTheSignInServicesTokens() throws Exception {
		MainMenuActivity menu = cloudSignIn(App.start(CLOUD_LINK), "jsmith", "payscan1");
		// The stored access token is looked up on the server, which names the user it was issued
		// to.
		String token = prefs().getString(string(R.string.key_evremex_cloud_access_token), "");
		assertEquals("jsmith", StubServer.data().userForToken(token).code);
		// The counts came over the cloud route with the token, for the user it names.
		waitForBadge(menu, R.id.main_menu_ir_approval_list, awaiting(Data.IR, false));
	}

	@Test
	public void aCloudRedirectOfASignInTheAppDidNotStartSignsNobodyIn() throws Exception {
		SignInActivity a = App.start(CLOUD_LINK);
		WebView web = cloudPage(a);
		// The authorize URL's state value is replaced, so the redirect the server builds carries a
		// state the app did not issue.
		String another = shadowOf(web).getLastLoadedUrl().replaceAll("state=\\w+", "state=another");
		// The app still claims the redirect by returning true, but it stores no token, shows a
		// dialog and starts no activity.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect(another, "jsmith", "payscan1")));
		assertEquals("", prefs().getString(string(R.string.key_evremex_cloud_access_token), null));
		nextDialog(true);
		assertNull(shadowOf(a).peekNextStartedActivity());
	}

	@Test
	public void expiredCloudTokenSendsTheUserBackToSignIn() throws Exception {
		MainMenuActivity menu = cloudSignIn(App.start(CLOUD_LINK), "jsmith", "payscan1");
		waitForBadge(menu, R.id.main_menu_ir_approval_list, awaiting(Data.IR, false));
		String token = prefs().getString(string(R.string.key_evremex_cloud_access_token), "");
		// Every server token equal to the stored one is marked expired by setting expiresAt to 1.
		for (Data.Token t : StubServer.data().tokens) {
			if (t.accessToken.equals(token)) {
				t.expiresAt = 1;
			}
		}
		// The swipe sends a refresh with the expired token, which the server refuses.
		swipe(menu);
		// The app starts sign-in and finishes this activity from the request's background thread.
		App.waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null && menu.isFinishing());
		// open builds the sign-in screen from the started intent, and that screen reports the
		// expired session in a dialog.
		SignInActivity again = App.open(menu, SignInActivity.class);
		assertEquals(string(R.string.msg_session_expired_reason), App.message(App.dialog()));
		App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);

		// The stored token is tried first; refused, it gives way to the sign-in page.
		App.click(again, R.id.btn_activity_sigin_evremex_cloud);
		App.click(again, R.id.btn_signin_evremex_cloud_submit);
		App.fragment(again, EvremexCloudFragment.FRAGMENT_NAME, EvremexCloudFragment.class);
	}

	@Test
	public void signOutAsksFirst() {
		MainMenuActivity menu = App.signIn("jsmith", "payscan1");
		// Two Back presses come before the sign-out question; the helper lets the drawer's closing
		// slide end after each one.
		back(menu);
		back(menu);
		assertEquals(string(R.string.sign_out_from_application), App.message(App.dialog()));
		// Declining keeps the activity running.
		App.press(App.dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(menu.isFinishing());

		App.menu(menu, R.id.action_main_signout);
		App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(menu.isFinishing());
		// Because getBoolean's default here is true, a false result proves the flag was written
		// false, not merely absent.
		assertFalse(prefs().getBoolean(string(R.string.po_procurement_has_access), true));
	}

	@Test
	public void inactivityEndsTheSession() {
		SignInActivity a = App.start(App.SETUP_LINK);
		signIn(a, "jsmith", "payscan1");
		// The first wait may end on an accepted warning before the menu starts, so the second
		// waits for the start itself; cloudSignIn uses the same pair.
		App.waitFor(() -> App.acceptCertificate() || shadowOf(a).peekNextStartedActivity() != null);
		App.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		// The activity is built by hand so that its controller can pause and resume it.
		ActivityController<MainMenuActivity> controller =
				Robolectric.buildActivity(MainMenuActivity.class, shadowOf(a).getNextStartedActivity()).setup();
		MainMenuActivity menu = controller.get();
		// Waits for the preferred IR badge to match the server before the pause.
		waitForBadge(menu, R.id.main_menu_ir_pref_approval_list, awaiting(Data.IR, true));
		controller.pause();
		int minutes = menu.getResources().getInteger(R.integer.idle_timeout_minutes);
		// Writes the last-active time one minute past the idle timeout: with a timeout of N
		// minutes, now minus (N + 1) × 60000 ms. commit writes before returning, so the value is
		// in place before resume.
		prefs().edit().putLong(string(R.string.key_last_active_time), System.currentTimeMillis() - (minutes + 1) * 60000L).commit();
		controller.resume();
		App.idle();
		// On resume the menu starts sign-in with a true Timeout extra and finishes itself; that
		// intent then builds the sign-in screen with the timeout message.
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("Timeout", false));
		assertTrue(menu.isFinishing());
		Robolectric.buildActivity(SignInActivity.class, intent).setup();
		assertEquals(string(R.string.msg_timeout_reason), App.message(App.dialog()));
	}

	@Test
	public void untrustedCertificateIsAskedAboutAndContinueRetries() {
		App.resetCertificateWarning();
		SignInActivity a = App.start(App.SETUP_LINK);
		signIn(a, "jsmith", "payscan1");
		assertEquals(string(R.string.msg_untrusted_certificate), App.message(nextDialog(false)));
		// Declining starts nothing, and a second attempt asks again, so a refusal is not
		// remembered.
		App.press(App.dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(a).peekNextStartedActivity());

		App.click(a, R.id.btn_signin_voyager_security_signin);
		assertEquals(string(R.string.msg_untrusted_certificate), App.message(nextDialog(false)));
		// Accepting retries the sign-in, which then starts the menu.
		App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
		App.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		App.open(a, MainMenuActivity.class);
	}

	@Test
	public void menuCountsAskAboutTheCertificateTooAfterARestart() {
		MainMenuActivity first = App.signIn("jsmith", "payscan1");
		// The app starts again at the main menu with the acceptance forgotten (a new process).
		App.resetCertificateWarning();
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, first.getIntent()).setup().get();
		// Each poll presses accept on every showing warning and returns false while any was
		// pressed. Polling therefore goes on until no warning is left and both the PO and IR
		// badges match the server's counts.
		App.waitFor(() -> {
			boolean accepted = false;
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && d instanceof AlertDialog
						&& string(R.string.msg_untrusted_certificate).equals(App.message((AlertDialog) d))) {
					((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					accepted = true;
				}
			}
			return !accepted && badge(menu, R.id.main_menu_po_approval_list).equals(awaiting(Data.PO, false))
					&& badge(menu, R.id.main_menu_ir_approval_list).equals(awaiting(Data.IR, false));
		});
	}

	@Test
	public void badgesShowTheUsersWaitingItemsAndASwipeRefreshesThem() throws Exception {
		MainMenuActivity menu = App.signIn("jsmith", "payscan1");
		waitForBadge(menu, R.id.main_menu_po_approval_list, awaiting(Data.PO, false));
		waitForBadge(menu, R.id.main_menu_po_pref_approval_list, awaiting(Data.PO, true));
		waitForBadge(menu, R.id.main_menu_ir_approval_list, awaiting(Data.IR, false));
		waitForBadge(menu, R.id.main_menu_ir_pref_approval_list, awaiting(Data.IR, true));
		waitForBadge(menu, R.id.main_menu_payable_approval_list, awaiting(Data.PAYABLE, false));
		// Pins the first badge to the count itself, not just to its agreement with the data.
		assertEquals("3", badge(menu, R.id.main_menu_po_approval_list));

		// The first awaiting IR is marked approved, so awaiting counts one fewer (or "" if none
		// remain), and the swipe must make the badge follow.
		Data.Approvable ir = StubServer.data().awaiting(Data.IR, 1, false).get(0);
		ir.workflowStatus = Data.APPROVED;
		try {
			swipe(menu);
			waitForBadge(menu, R.id.main_menu_ir_approval_list, awaiting(Data.IR, false));
		} finally {
			// Restored in finally, so the server's data is back even when the wait fails.
			ir.workflowStatus = Data.IN_PROGRESS;
		}
	}

	@Test
	public void countErrorIsShownWithRetry() throws Exception {
		MainMenuActivity menu = App.signIn("jsmith", "payscan1");
		waitForBadge(menu, R.id.main_menu_ir_approval_list, awaiting(Data.IR, false));
		Data.User user = StubServer.data().userByCode("jsmith");
		// Changing the password on the server makes the refresh's count request fail with a login
		// error, and the failed badge shows "-".
		user.password = "changed";
		try {
			swipe(menu);
			waitForBadge(menu, R.id.main_menu_ir_approval_list, "-");
			AlertDialog dialog = App.dialog();
			assertEquals(WebServiceUtil.getErrorCodeString(menu, WebServiceErrorCode.LoginError), title(dialog));
			assertEquals("Invalid user name or password.", App.message(dialog));
		} finally {
			// The password is restored before the dialog's positive button is pressed, so the
			// retry that follows succeeds and the badge returns to the server's count.
			user.password = "payscan1";
		}
		App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
		waitForBadge(menu, R.id.main_menu_ir_approval_list, awaiting(Data.IR, false));
	}

	// ---------------------------------------------------------------- helpers

	/** Fills in and sends the site sign-in. */
	private static void signIn(SignInActivity a, String username, String password) {
		App.click(a, R.id.btn_activity_sigin_voyager_security);
		App.type(a, R.id.txt_signin_username, username);
		App.type(a, R.id.txt_signin_password, password);
		App.click(a, R.id.btn_signin_voyager_security_signin);
	}

	/** The next dialog the app shows (not its progress dialog), accepting the certificate warning on the way if asked to. */
	private static AlertDialog nextDialog(boolean acceptCertificate) {
		App.waitFor(() -> {
			// A true result means a warning was just accepted; returning false keeps polling for
			// the dialog that follows.
			if (acceptCertificate && App.acceptCertificate()) {
				return false;
			}
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The progress dialog is an AlertDialog too, so it is excluded.
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Cloud sign-in: the company's sign-in page, answered as the sign-in service would, then Login with its token. */
	private static MainMenuActivity cloudSignIn(SignInActivity a, String username, String password) throws Exception {
		WebView web = cloudPage(a);
		String authorize = shadowOf(web).getLastLoadedUrl();
		// The redirect for the app's own authorize URL, carrying the app's own state, is handed to
		// the page's client as if the WebView had followed it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect(authorize, username, password)));
		App.waitFor(() -> App.acceptCertificate() || shadowOf(a).peekNextStartedActivity() != null);
		App.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return App.open(a, MainMenuActivity.class);
	}

	/** Cloud sign-in up to the company's sign-in page. */
	private static WebView cloudPage(SignInActivity a) {
		App.click(a, R.id.btn_activity_sigin_evremex_cloud);
		App.click(a, R.id.btn_signin_evremex_cloud_submit);
		// The warning can appear before the cloud page; accepting it lets the fragment arrive on a
		// later poll.
		App.waitFor(() -> App.acceptCertificate()
				|| a.getSupportFragmentManager().findFragmentByTag(EvremexCloudFragment.FRAGMENT_NAME) != null);
		EvremexCloudFragment page = App.fragment(a, EvremexCloudFragment.FRAGMENT_NAME, EvremexCloudFragment.class);
		WebView web = page.getView().findViewById(R.id.web_signin_evremex_cloud_webview);
		// The last loaded URL must be the identity authorize endpoint; its query holds the state
		// value that the redirect test rewrites.
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("/yAuth2/identity/connect/authorize?"));
		return web;
	}

	/** WebView pages don't load here: the test signs in on the page itself and takes the redirect to the app. */
	private static String redirect(String authorize, String username, String password) throws Exception {
		// The credentials are added to the authorize query, which the stub server answers
		// directly.
		HttpURLConnection c = (HttpURLConnection) new URL(authorize + "&username=" + username + "&password=" + password).openConnection();
		// Redirects are not followed, so the 302 and its Location header, the address the app
		// receives, can be read.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		String redirect = c.getHeaderField("Location");
		c.disconnect();
		return redirect;
	}

	/** A pull-down on the main menu's list, as a finger would do it; Robolectric doesn't run the spinner's animation, whose end calls the listener. */
	private static void swipe(MainMenuActivity menu) throws Exception {
		SwipeRefreshLayout list = menu.findViewById(R.id.drawer).findViewById(R.id.refresh_view);
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		// The pull goes down at y 20, then moves every 40 px to 1000 with times rising by the same
		// number of ms, then up at 1100 ms: a long, slow pull that the isRefreshing assertion
		// confirms has started a refresh.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
		for (int y = 40; y <= 1000; y += 40) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, 1000, 0));
		assertTrue(list.isRefreshing());
		// The listener is read from the private field by its name and called directly; App.idle
		// then runs what it posts.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(list)).onRefresh();
		App.idle();
	}

	/** The Back key; then frames are drawn for a while, so the drawer's closing slide (run from draw) ends. */
	private static void back(MainMenuActivity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The canvas is only a draw target; 20 frames of 50 ms give the slide one second of looper
		// time.
		Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		for (int frame = 0; frame < 20; frame++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
			a.getWindow().getDecorView().draw(canvas);
		}
	}

	/** What a badge shows: the count, "-" after an error, "" when hidden. */
	private static String badge(MainMenuActivity menu, int row) {
		View label = menu.findViewById(row).findViewById(R.id.lbl_list_item_drawer_count);
		return label.getVisibility() == View.VISIBLE ? ((TextView) label).getText().toString() : "";
	}

	private static void waitForBadge(MainMenuActivity menu, int row, String expected) {
		App.waitFor(() -> badge(menu, row).equals(expected));
	}

	/** The badge the server's data calls for: jsmith's waiting items of the type. */
	private static String awaiting(int objectType, boolean preferredOnly) {
		// A count of 0 maps to "" because a hidden badge reads as ""; three items give "3".
		int n = StubServer.data().awaiting(objectType, 1, preferredOnly).size();
		return n == 0 ? "" : Integer.toString(n);
	}

	private static String title(AlertDialog dialog) {
		// String.valueOf turns a missing title into "null".
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	private static SharedPreferences prefs() {
		// Opens the same named preference file as the app, through the app's context.
		return RuntimeEnvironment.getApplication().getSharedPreferences(string(R.string.pref_name), Context.MODE_PRIVATE);
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
