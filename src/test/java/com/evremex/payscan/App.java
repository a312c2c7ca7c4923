package com.evremex.payscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.evremex.payscan.util.Common;
import com.evremex.payscan.views.MainMenuActivity;
import com.evremex.payscan.views.SignInActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user would, from its start, against the replacement server in stubs/server. */
public final class App {

	/** A setup link for the replacement server that the test run starts on this machine. */
	public static final String SETUP_LINK = "payscanmobile://setup?siteAlias=Local&siteServer=localhost:"
			+ System.getProperty("stub.port", "8443") + "&siteWebShare=payscan&dbAlias=Demo&dbServer=dbserver"
			+ "&dbName=payscan_demo&dbPlatform=SqlServer";

	private App() {
	}

	/** Opens the app from a link, as a browser would hand it over. */
	public static SignInActivity start(String link) {
		forgetFileProviderRoots();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.browser");
		intent.setClass(RuntimeEnvironment.getApplication(), SignInActivity.class);
		SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** Opens the app set up for the replacement server and signs in with the site credentials. */
	public static MainMenuActivity signIn(String username, String password) {
		SignInActivity signIn = start(SETUP_LINK);
		click(signIn, R.id.btn_activity_sigin_voyager_security);
		type(signIn, R.id.txt_signin_username, username);
		type(signIn, R.id.txt_signin_password, password);
		click(signIn, R.id.btn_signin_voyager_security_signin);
		// Any certificate warning on the way is accepted, the sign-in's own and those of tasks still running.
		waitFor(() -> {
			acceptCertificate();
			return shadowOf(signIn).peekNextStartedActivity() != null;
		});
		return open(signIn, MainMenuActivity.class);
	}

	/** Starts the activity that the given one started last. */
	public static <T extends Activity> T open(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity was started", intent);
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Accepts the app's certificate warnings that show: the local certificate is not among the app's pins. */
	public static boolean acceptCertificate() {
		boolean accepted = false;
		for (Dialog shown : new ArrayList<>(ShadowDialog.getShownDialogs())) {
			if (shown instanceof AlertDialog && shown.isShowing()
					&& RuntimeEnvironment.getApplication().getString(R.string.msg_untrusted_certificate)
							.contentEquals(shadowOf((AlertDialog) shown).getMessage())) {
				press((AlertDialog) shown, DialogInterface.BUTTON_POSITIVE);
				accepted = true;
			}
		}
		return accepted;
	}

	/** The dialog on top, once one shows that is not a progress dialog. */
	public static AlertDialog dialog() {
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
		view.performClick();
		idle();
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
		idle();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the condition holds; the app's AsyncTasks work on real threads. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/** Waits until the activity's fragment manager holds a fragment with the tag. */
	public static <T> T fragment(FragmentActivity activity, String tag, Class<T> type) {
		waitFor(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentByTag(tag)));
		return type.cast(activity.getSupportFragmentManager().findFragmentByTag(tag));
	}

	/** Waits until the pane (R.id.left_pane, right_pane, popup_main_menu_root, ...) shows a fragment of the type. */
	public static <T> T pane(FragmentActivity activity, int pane, Class<T> type) {
		waitFor(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(pane)));
		return type.cast(activity.getSupportFragmentManager().findFragmentById(pane));
	}

	/** Chooses an item of the action bar or its overflow. */
	public static void menu(Activity activity, int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		idle();
	}

	/** Taps the dialog's button (DialogInterface.BUTTON_POSITIVE, ...). */
	public static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** FileProvider keeps the app folders of the first test in the JVM; each test's app has folders of its own. */
	private static void forgetFileProviderRoots() {
		try {
			Field roots = FileProvider.class.getDeclaredField("sCache");
			roots.setAccessible(true);
			((Map<?, ?>) roots.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Forgets an earlier acceptance of the certificate warning (the app keeps it in a static field). */
	public static void resetCertificateWarning() {
		Common.RootCertPKWarned = false;
	}
}
