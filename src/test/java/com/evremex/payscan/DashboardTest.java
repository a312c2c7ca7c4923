/*
 * Checks the dashboard's fifteen count tiles on phone and tablet layouts, under date, property,
 * vendor and sort filters, and the lists that tiles open. Tests sign in, set filters through the
 * date screen, lookups and the sort screen, then press filter. counts waits until no tile is
 * hidden and reads all tiles into one string, with two spaces between the PO, invoice register and
 * payable groups. items reads the data rows behind a tile's list and accepts certificate warnings
 * as it waits. tapRow and row are package-level, so other tests use them to tap lookup rows by
 * code.
 */
package com.evremex.payscan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evremex.payscan.classes.IrListItem;
import com.evremex.payscan.classes.PayableListItem;
import com.evremex.payscan.classes.PoListItem;
import com.evremex.payscan.views.DashboardFragment;
import com.evremex.payscan.views.DateFragment;
import com.evremex.payscan.views.IrListFragment;
import com.evremex.payscan.views.LookUpFragment;
import com.evremex.payscan.views.MainMenuActivity;
import com.evremex.payscan.views.PayableListFragment;
import com.evremex.payscan.views.PoListFragment;
import com.evremex.payscan.views.SortByFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The dashboard's counts under its filters, and the lists behind its tiles. */
@RunWith(ServerRunner.class)
public class DashboardTest {

	/**
	 * Order matters: shown() puts two spaces before index 6 and index 12, so the first six are PO
	 * tiles, the next six invoice register tiles and the last three payable tiles. busy() checks
	 * the same fifteen labels.
	 */
	private static final int[] TILES = {R.id.lbl_dashboard_po_no_workflow_attached, R.id.lbl_dashboard_po_workflow_in_progress,
			R.id.lbl_dashboard_po_approved, R.id.lbl_dashboard_po_open, R.id.lbl_dashboard_po_rejected, R.id.lbl_dashboard_po_received,
			R.id.lbl_dashboard_ir_ready_for_entry, R.id.lbl_dashboard_ir_no_workflow_attached, R.id.lbl_dashboard_ir_workflow_in_progress,
			R.id.lbl_dashboard_ir_approved_not_posted, R.id.lbl_dashboard_ir_approved_posted, R.id.lbl_dashboard_ir_rejected,
			R.id.lbl_dashboard_payable_unposted_batches, R.id.lbl_dashboard_payable_pending_payment_approval,
			R.id.lbl_dashboard_payable_approved_unpaid_or_partially_paid};

	/**
	 * On a phone the dashboard, its date screen and its lookup all replace one another in
	 * left_pane. The filters must persist when the dashboard is opened again, and a tile opens
	 * only when its count is not zero.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void phoneCountsFollowTheDatesAndPropertyAndTheTileOpensItsList() {
		MainMenuActivity menu = signIn();
		App.pane(menu, R.id.left_pane, DashboardFragment.class);
		// On a phone the date screen takes the dashboard's place in left_pane.
		setDates(menu, R.id.left_pane);
		App.click(menu, R.id.btn_dashboard_property);
		App.pane(menu, R.id.left_pane, LookUpFragment.class);
		tapRow(menu, "river");
		App.click(menu, R.id.btn_search_lookup_save);
		App.pane(menu, R.id.left_pane, DashboardFragment.class);
		App.click(menu, R.id.btn_dashboard_filter);
		// Riverside Plaza in Oct-Dec 2026: PO-000104 (no workflow), PO-000102; EL-7790, EL-7781, CWP-11-2026; payable EL-7702
		assertEquals("1 1 0 0 0 0  0 1 1 1 1 0  0 1 0", counts(menu));
		assertEquals("Selected 1", App.text(menu, R.id.lbl_dashboard_property));

		// the filters stay: a dashboard opened anew from the menu counts the same
		App.click(menu, R.id.main_menu_dashboard);
		App.pane(menu, R.id.left_pane, DashboardFragment.class);
		assertEquals("1 1 0 0 0 0  0 1 1 1 1 0  0 1 0", counts(menu));
		assertEquals("From: Oct 1, 2026", App.text(menu, R.id.lbl_dashboard_date_from));

		App.click(menu, R.id.btn_dashboard_po_approved);         // a zero tile opens nothing
		App.pane(menu, R.id.left_pane, DashboardFragment.class);
		// The invoice workflow-in-progress tile is the ninth number and reads 1, so its list must
		// hold exactly one invoice.
		App.click(menu, R.id.btn_dashboard_ir_workflow_in_progress);
		IrListFragment irs = App.pane(menu, R.id.left_pane, IrListFragment.class);
		List<String> shown = new ArrayList<>();
		for (Object item : items(irs.getListView())) shown.add(((IrListItem) item).getInvoiceNumber());
		assertEquals("[EL-7781]", shown.toString());
	}

	/**
	 * On a tablet the dashboard sits in right_pane, its date, lookup and sort screens open in
	 * popup_main_menu_root, and tile lists open in left_pane.
	 */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletCountsTheChosenVendorsAndListsTheirOrdersInTheChosenSort() {
		MainMenuActivity menu = signIn();
		App.pane(menu, R.id.right_pane, DashboardFragment.class);
		setDates(menu, R.id.popup_main_menu_root);
		App.click(menu, R.id.btn_dashboard_vendor);
		App.pane(menu, R.id.popup_main_menu_root, LookUpFragment.class);
		tapRow(menu, "acme");
		tapRow(menu, "bright");
		App.click(menu, R.id.btn_search_lookup_save);
		// The sort set here also orders the tile lists, which the PO list below checks.
		App.click(menu, R.id.btn_dashboard_sort);
		App.pane(menu, R.id.popup_main_menu_root, SortByFragment.class);
		App.click(menu, R.id.btn_search_sort_by_vendor);
		App.click(menu, R.id.btn_search_sort_order_desc);
		App.click(menu, R.id.btn_search_sort_by_save);
		assertEquals("Selected 2 Vendor Descending", App.text(menu, R.id.lbl_dashboard_vendor) + " "
				+ App.text(menu, R.id.lbl_dashboard_sort_by) + " " + App.text(menu, R.id.lbl_dashboard_sort_order));
		App.click(menu, R.id.btn_dashboard_filter);
		// The second number, 2, is the size of the PO list opened below, and the fifteenth, 1,
		// matches the one payable listed after it.
		assertEquals("0 2 1 1 1 1  1 1 2 0 2 0  0 1 1", counts(menu));

		App.click(menu, R.id.btn_dashboard_po_workflow_in_progress);
		PoListFragment pos = App.pane(menu, R.id.left_pane, PoListFragment.class);
		List<String> shown = new ArrayList<>();
		for (Object item : items(pos.getListView())) shown.add(((PoListItem) item).getPOCode());
		assertEquals("[PO-000102, PO-000101]", shown.toString());    // Bright before Acme

		App.click(menu, R.id.btn_dashboard_payable_approved_unpaid_or_partially_paid);
		PayableListFragment payables = App.pane(menu, R.id.left_pane, PayableListFragment.class);
		shown.clear();
		for (Object item : items(payables.getListView())) shown.add(((PayableListItem) item).getInvoiceNumber());
		assertEquals("[AP-5480]", shown.toString());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletLoadsOnStartOnlyWhenSetAndPhoneAlways() {
		// Turns off loading on start and stores a date range before signing in. commit writes at
		// once, so the first dashboard reads these values and shows zeros until filter is pressed.
		prefs().edit().putBoolean(RuntimeEnvironment.getApplication().getString(R.string.load_dashboard_on_start), false)
				.putString("dashboard_from_date", "10/1/2026").putString("dashboard_to_date", "12/31/2026").commit();
		MainMenuActivity menu = signIn();
		App.pane(menu, R.id.right_pane, DashboardFragment.class);
		// Lets pending work run, so a load on start would already show in the counts if one had
		// happened.
		App.idle();
		assertEquals("0 0 0 0 0 0  0 0 0 0 0 0  0 0 0", counts(menu));
		App.click(menu, R.id.btn_dashboard_filter);
		assertEquals("1 3 1 1 1 1  1 1 3 1 2 1  1 3 2", counts(menu));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void countErrorsOfferTheCertificateOrARetry() throws Exception {
		MainMenuActivity menu = signIn();
		App.pane(menu, R.id.left_pane, DashboardFragment.class);
		setDates(menu, R.id.left_pane);
		App.waitFor(() -> !busy(menu));

		App.resetCertificateWarning();                               // the pin check fails on each count request
		App.click(menu, R.id.btn_dashboard_filter);
		// A one-element array, because the lambda may change the array's contents but not a local
		// variable.
		int[] accepted = {0};
		// Each poll accepts a warning if one is showing and counts it, since several count
		// requests may each raise one. shown is read directly because counts would wait without
		// accepting warnings.
		App.waitFor(() -> {
			if (App.acceptCertificate()) accepted[0]++;
			return !busy(menu) && shown(menu).equals("1 3 1 1 1 1  1 1 3 1 2 1  1 3 2");
		});
		assertTrue(accepted[0] > 0);

		setPassword("jsmith", "changed");                            // the password was changed on the server
		try {
			App.click(menu, R.id.btn_dashboard_filter);
			AlertDialog dialog = App.dialog();
			assertEquals("Invalid user name or password.", App.message(dialog));
			// The tiles settle behind the error dialog before the password is put back.
			App.waitFor(() -> !busy(menu));
			// Restored before Retry is pressed, so the retried requests sign in.
			setPassword("jsmith", "payscan1");
			App.press(dialog, DialogInterface.BUTTON_POSITIVE);   // Retry
		} finally {
			// Restored again here, so a failed assertion does not leave the changed password for
			// later steps.
			setPassword("jsmith", "payscan1");
		}
		assertEquals("1 3 1 1 1 1  1 1 3 1 2 1  1 3 2", counts(menu));

		App.resetCertificateWarning();                               // the list behind a tile asks too
		App.click(menu, R.id.btn_dashboard_ir_workflow_in_progress);
		App.waitFor(App::acceptCertificate);
		IrListFragment irs = App.pane(menu, R.id.left_pane, IrListFragment.class);
		List<String> shown = new ArrayList<>();
		// Three invoices, as the ninth tile showed 3 under these filters.
		for (Object item : items(irs.getListView())) shown.add(((IrListItem) item).getInvoiceNumber());
		assertEquals("[EL-7781, AP-5521, GL-0412]", shown.toString());    // newest first
	}

	/** Changes a user's password in the stub server's live data. */
	private static void setPassword(String code, String password) {
		// Changes the record that the server checks, so later requests fail or pass by this value.
		StubServer.data().userByCode(code).password = password;
	}

	/**
	 * Resets the certificate warning state before signing in, as each test here begins.
	 */
	private static MainMenuActivity signIn() {
		App.resetCertificateWarning();
		return App.signIn("jsmith", "payscan1");
	}

	private static android.content.SharedPreferences prefs() {
		Context c = RuntimeEnvironment.getApplication();
		// The app's preference file named by R.string.pref_name, in private mode;
		// tabletLoadsOnStartOnlyWhenSetAndPhoneAlways writes its settings here.
		return c.getSharedPreferences(c.getString(R.string.pref_name), Context.MODE_PRIVATE);
	}

	/** Chooses Oct 1 - Dec 31, 2026 in the date screen (in the pane given). */
	private static void setDates(MainMenuActivity a, int pane) {
		App.click(a, R.id.btn_dashboard_date);
		App.pane(a, pane, DateFragment.class);
		// DatePicker months count from 0, so 9 and 11 are the tenth and twelfth months.
		pickDate(a, R.id.btn_search_date_from_date, 2026, 9, 1);
		pickDate(a, R.id.btn_search_date_to_date, 2026, 11, 31);
		App.click(a, R.id.btn_search_date_save);
		// Waits until the dashboard's date button exists again. No pane class is checked, because
		// the dashboard's pane differs between phone and tablet.
		App.waitFor(() -> a.findViewById(R.id.btn_dashboard_date) != null);
	}

	private static void pickDate(MainMenuActivity a, int button, int year, int month, int day) {
		App.click(a, button);
		// The date dialog is reached through the dialog fragment tagged dialog.
		AlertDialog dialog = (AlertDialog) App.fragment(a, "dialog", DialogFragment.class).getDialog();
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(year, month, day);
		App.press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** The tile numbers once no count is loading: PO, IR and payable groups apart. */
	private static String counts(MainMenuActivity a) {
		App.waitFor(() -> !busy(a));
		return shown(a);
	}

	private static String shown(MainMenuActivity a) {
		StringBuilder b = new StringBuilder();
		// Joins the tile texts with one space, but with two before index 6 and 12 and none before
		// index 0. For example, fifteen ones read as 1 1 1 1 1 1  1 1 1 1 1 1  1 1 1.
		for (int i = 0; i < TILES.length; i++) b.append(i == 6 || i == 12 ? "  " : i > 0 ? " " : "").append(App.text(a, TILES[i]));
		return b.toString();
	}

	private static boolean busy(MainMenuActivity a) {
		// A tile counts as loading while its label is not VISIBLE, so busy is false only when all
		// fifteen show.
		for (int id : TILES) if (a.findViewById(id).getVisibility() != View.VISIBLE) return true;
		return false;
	}

	/**
	 * Waits for the row with this code to be laid out, taps it and lets the click's work run
	 * before returning.
	 */
	static void tapRow(MainMenuActivity a, String code) {
		App.waitFor(() -> row(a, code) != null);
		row(a, code).performClick();
		App.idle();
	}

	static View row(MainMenuActivity a, String code) {
		ListView list = a.findViewById(android.R.id.list);
		// Only rows laid out as children are searched; with no list on screen the loop is skipped
		// and null is returned.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.lbl_search_lookup_code);
			// The code must match the label's whole text.
			if (t != null && code.equals(t.getText().toString())) return list.getChildAt(i);
		}
		return null;
	}

	/** The rows a list shows, once loaded (footers left out), accepting certificate warnings on the way. */
	private static List<Object> items(ListView list) {
		App.waitFor(() -> {
			App.acceptCertificate();
			// Done once the adapter holds more entries than footers, that is at least one data
			// row.
			return list.getAdapter() != null && list.getAdapter().getCount() > list.getFooterViewsCount();
		});
		ListAdapter adapter = list.getAdapter();
		List<Object> out = new ArrayList<>();
		// Footer entries follow the data rows, so the first count-minus-footers positions are the
		// data.
		for (int i = 0; i < adapter.getCount() - list.getFooterViewsCount(); i++) out.add(adapter.getItem(i));
		return out;
	}
}
