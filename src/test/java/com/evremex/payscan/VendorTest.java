/*
 * Tests vendor search, the vendor profile, its ledger and its monthly spending on a phone layout
 * and, in one test, a tablet layout. Each test signs in through App.signIn against the stub
 * server, whose data a test may extend through StubServer.data(). The helpers nest: search fills
 * the search pane and waits for the list, and open clicks the first hit and waits for the vendor
 * name. openSpending and spending build on open to reach and reload the spending screen. Call, map
 * and month-picker dialogs are answered with their positive button.
 */
package com.evremex.payscan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evremex.payscan.classes.VendorList;
import com.evremex.payscan.views.DateFragment;
import com.evremex.payscan.views.MainMenuActivity;
import com.evremex.payscan.views.VendorFragment;
import com.evremex.payscan.views.VendorInvoiceRoot;
import com.evremex.payscan.views.VendorLedgerListFragment;
import com.evremex.payscan.views.VendorListFragment;
import com.evremex.payscan.views.VendorSearchFragment;
import com.evremex.payscan.views.VendorSpendingFragment;
import com.evremex.payscan.widget.linegraph.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;

import stubserver.Data;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ServerRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VendorTest {

	/** Signs in, searches vendors with the company text and waits for the list. */
	private static VendorListFragment search(MainMenuActivity menu, String company) {
		App.click(menu, R.id.main_menu_vendor_search);
		App.pane(menu, R.id.left_pane, VendorSearchFragment.class);
		App.type(menu, R.id.edittext_search_vendor_company, company);
		App.click(menu, R.id.btn_search_vendor);
		VendorListFragment list = App.pane(menu, R.id.left_pane, VendorListFragment.class);
		// Waits for the adapter to be set before callers read its count or items.
		App.waitFor(() -> list.getListAdapter() != null);
		return list;
	}

	private static VendorFragment open(MainMenuActivity menu, String company, int pane) {
		ListView listView = search(menu, company).getListView();
		// Clicks position 0 with no view, so the wanted vendor must be the search's first hit.
		listView.performItemClick(null, 0, 0);
		VendorFragment vendor = App.pane(menu, pane, VendorFragment.class);
		// The vendor counts as loaded once its name label starts with the searched company text.
		App.waitFor(() -> App.text(menu, R.id.lbl_vendor_name).startsWith(company));
		return vendor;
	}

	@Test
	public void searchFindsTheVendorsWhoseCompanyMatches() {
		MainMenuActivity menu = App.signIn("jsmith", "payscan1");
		// The text "electric" matches part of a company name and returns one vendor, whose code is
		// "bright".
		VendorListFragment list = search(menu, "electric");
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals("bright", ((VendorList.VendorListItem) list.getListAdapter().getItem(0)).getCode());

		// Popping returns to the search pane so a second search can be typed into the same field.
		menu.getSupportFragmentManager().popBackStackImmediate();
		App.type(menu, R.id.edittext_search_vendor_company, "no such company");
		App.click(menu, R.id.btn_search_vendor);
		VendorListFragment empty = App.pane(menu, R.id.left_pane, VendorListFragment.class);
		App.waitFor(() -> empty.getListAdapter() != null);
		assertEquals(0, empty.getListAdapter().getCount());
	}

	@Test
	public void profileShowsTheVendorAndCallsAfterConfirmation() {
		MainMenuActivity menu = App.signIn("jsmith", "payscan1");
		open(menu, "Acme Plumbing Supply", R.id.left_pane);
		assertEquals("Pat Miller", App.text(menu, R.id.lbl_vendor_contact));
		assertEquals("Check", App.text(menu, R.id.lbl_vendor_payment_method));
		assertEquals("Net 30.", App.text(menu, R.id.lbl_vendor_notes));

		App.click(menu, R.id.btn_vendor_office_phone);
		// The phone button asks first; the dial intent is checked only after the positive answer.
		App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
		Intent dial = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The assertion message shows the actual URI if the number check fails.
		assertTrue(dial.getData().toString(), dial.getData().toString().endsWith("555-0111"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void profileOnTabletShowsTheMapAndOpensMapsAfterConfirmation() {
		MainMenuActivity menu = App.signIn("jsmith", "payscan1");
		// On the tablet the profile opens in the right pane and shows a map.
		open(menu, "Acme Plumbing Supply", R.id.right_pane);
		assertTrue(menu.findViewById(R.id.map_vendor_address).isShown());

		App.click(menu, R.id.btn_vendor_address);
		App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
		Intent geo = shadowOf(menu).getNextStartedActivity();
		// The geo URI uses 0,0 with a query: spaces become +, the line break between the street
		// lines stays, and the vendor name follows in parentheses.
		assertEquals("geo:0,0?q=12+Mill+Rd\nSuite+4+Springfield,+IL+62703(Acme Plumbing Supply)", geo.getData().toString());
	}

	@Test
	public void ledgerListsUnpaidOrAllInvoicesAndOpensOne() {
		MainMenuActivity menu = App.signIn("jsmith", "payscan1");
		open(menu, "Acme Plumbing Supply", R.id.left_pane);
		App.click(menu, R.id.btn_vendor_ledger);
		VendorLedgerListFragment ledger = App.pane(menu, R.id.left_pane, VendorLedgerListFragment.class);
		// The ledger first shows one invoice, the unpaid one; waiting for a non-empty count avoids
		// reading the adapter before it loads.
		App.waitFor(() -> ledger.getListAdapter() != null && ledger.getListAdapter().getCount() > 0);
		assertEquals(1, ledger.getListAdapter().getCount());

		App.click(menu, R.id.btn_vendor_ledger_list_view_all);
		// View all reloads the same adapter to three invoices, and the first of them is AP-5480.
		App.waitFor(() -> ledger.getListAdapter().getCount() == 3);
		ledger.getListView().performItemClick(null, 0, 0);
		App.pane(menu, R.id.left_pane, VendorInvoiceRoot.class);
		App.waitFor(() -> menu.findViewById(R.id.invoice_number) != null);
		assertEquals("AP-5480", App.text(menu, R.id.invoice_number));
	}

	/** Picks a month and year in the month picker that the date screen's from or to button opens. */
	private static void pickMonth(MainMenuActivity menu, int button, int month, int year) {
		App.click(menu, button);
		// Month and year are set directly on the picker's two NumberPickers, and the positive
		// button applies them.
		AlertDialog picker = App.dialog();
		((NumberPicker) picker.findViewById(R.id.month_picker)).setValue(month);
		((NumberPicker) picker.findViewById(R.id.year_picker)).setValue(year);
		App.press(picker, DialogInterface.BUTTON_POSITIVE);
	}

	/** Opens the vendor's monthly spending and waits for its first load. */
	private static void openSpending(MainMenuActivity menu) {
		open(menu, "Acme Plumbing Supply", R.id.left_pane);
		App.click(menu, R.id.btn_vendor_spending);
		App.pane(menu, R.id.left_pane, VendorSpendingFragment.class);
		// The spending screen is ready once a header amount view exists.
		App.waitFor(() -> menu.findViewById(R.id.vendor_spending_item_header_amount) != null);
	}

	/** Loads the vendor's monthly spending for the months picked on its date screen. */
	private static void spending(MainMenuActivity menu, int fromMonth, int fromYear, int toMonth, int toYear) {
		// The range is picked on a separate date screen, and saving it triggers the reload that
		// the callers wait for.
		App.click(menu, R.id.vendor_spending_date);
		App.pane(menu, R.id.left_pane, DateFragment.class);
		pickMonth(menu, R.id.btn_search_date_from_date, fromMonth, fromYear);
		pickMonth(menu, R.id.btn_search_date_to_date, toMonth, toYear);
		App.click(menu, R.id.btn_search_date_save);
	}

	@Test
	public void spendingTotalsEachYearOnItsOwn() {
		// A January 2026 payable of 80 for payee 11 is added to the stub data before sign-in, so
		// the range below spans two years.
		Data.Payable january = new Data.Payable();
		january.id = 3900;
		january.payeeId = 11;
		january.invoiceDate = "2026-01-15";
		Data.PayableLine line = new Data.PayableLine();
		line.amount = 80;
		january.lines.add(line);
		StubServer.data().payables.add(january);
		MainMenuActivity menu = App.signIn("jsmith", "payscan1");
		openSpending(menu);
		spending(menu, 12, 2025, 1, 2026);
		ViewGroup table = menu.findViewById(R.id.vendor_spending_table);
		// December 2025 to January 2026 gives four rows, and rows 0 and 2 carry year headers: 2025
		// at $0.00 and 2026 at $80.00. The January amount is therefore not folded into 2025's
		// total.
		App.waitFor(() -> table.getChildCount() == 4);
		assertEquals("$0.00", ((TextView) table.getChildAt(0).findViewById(R.id.vendor_spending_item_header_amount)).getText().toString());
		assertEquals("$80.00", ((TextView) table.getChildAt(2).findViewById(R.id.vendor_spending_item_header_amount)).getText().toString());
	}

	@Test
	public void spendingSumsTheInvoicesPerMonthAsListAndGraph() throws Exception {
		MainMenuActivity menu = App.signIn("jsmith", "payscan1");
		openSpending(menu);
		// The first load's header total is $1,475.00; the September to October 2026 range then
		// gives $1,155.00.
		assertEquals("$1,475.00", App.text(menu, R.id.vendor_spending_item_header_amount));

		spending(menu, 9, 2026, 10, 2026);
		App.waitFor(() -> "$1,155.00".equals(App.text(menu, R.id.vendor_spending_item_header_amount)));

		App.click(menu, R.id.btn_vendor_spending_graph);
		ViewFlipper flipper = menu.findViewById(R.id.vendor_spending_view_flipper);
		// The graph button flips the view flipper to its graph page.
		assertEquals(R.id.root_vendor_spending_graph, flipper.getCurrentView().getId());
		// The graph's month labels name the list's months.
		ViewGroup graphRoot = menu.findViewById(R.id.root_vendor_spending_graph);
		// The x-axis labels are a private GraphView field read by reflection; they alternate month
		// and year, one pair per month shown.
		Field labels = GraphView.class.getDeclaredField("mXAxisLabels");
		labels.setAccessible(true);
		assertEquals("[Sep, 2026, Oct, 2026]", Arrays.toString((String[]) labels.get(graphRoot.getChildAt(0))));
	}
}
