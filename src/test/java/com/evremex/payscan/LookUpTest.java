/*
 * Robolectric tests of the pick-list screen and of the lookup web service, run against
 * StubServer's data. The first test drives the screen with a page size of 2 stored in shared
 * preferences. It types filters that only narrow the rows already loaded, asks the server for the
 * rest, saves a choice, and reopens the list to see that choice ticked. The second test calls
 * LookUpWs directly for every lookup type, first on the on-site route and then with cloud
 * preferences set, and requires both sweeps to give the same codes.
 */
package com.evremex.payscan;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evremex.payscan.classes.LookupItem;
import com.evremex.payscan.classes.LookupList;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.views.DashboardFragment;
import com.evremex.payscan.views.LookUpFragment;
import com.evremex.payscan.views.MainMenuActivity;
import com.evremex.payscan.webservices.LookUpWs;
import com.evremex.payscan.webservices.WebServiceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The pick lists (LookUpFragment, LookUpWs) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LookUpTest {

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void typingFiltersTheRowsAndTheServerFindsTheRest() {
		// With 2 results per page, the first load shows two of the four vendors, which gives the
		// footer text "Displaying 2 of 4" checked below. The value has to be written before the
		// list opens, because the page size is read from preferences.
		prefs().edit().putInt(RuntimeEnvironment.getApplication().getString(R.string.results_per_page), 2).commit();
		// The warning is reset so that signing in sees the same certificate prompt whichever test
		// ran before.
		App.resetCertificateWarning();
		MainMenuActivity menu = App.signIn("jsmith", "payscan1");
		App.pane(menu, R.id.left_pane, DashboardFragment.class);
		App.click(menu, R.id.btn_dashboard_vendor);
		App.pane(menu, R.id.left_pane, LookUpFragment.class);
		// Rows arrive from a background request, so the test waits until at least one is on screen
		// before it reads them.
		App.waitFor(() -> rows(menu).size() > 0);
		assertEquals("[acme, bright]", rows(menu).toString());
		assertEquals("Displaying 2 of 4", App.text(menu, R.id.lbl_list_footer_display_more_subtitle));

		App.type(menu, R.id.txt_search_lookup_filter, "b");         // only the loaded rows are filtered
		App.waitFor(() -> rows(menu).toString().equals("[bright]"));
		// Neither loaded row contains "gr", so the list empties and only the server search below
		// can find a match.
		App.type(menu, R.id.txt_search_lookup_filter, "gr");
		App.waitFor(() -> rows(menu).isEmpty());
		tapFooter(menu, R.id.lbl_list_footer_search_server_title);  // "continue search on server"
		App.waitFor(() -> rows(menu).toString().equals("[green]"));
		// Tapping the row ticks it; the save button then returns its single choice to the
		// dashboard, whose label counts it.
		DashboardTest.tapRow(menu, "green");
		App.click(menu, R.id.btn_search_lookup_save);
		App.pane(menu, R.id.left_pane, DashboardFragment.class);
		assertEquals("Selected 1", App.text(menu, R.id.lbl_dashboard_vendor));

		App.click(menu, R.id.btn_dashboard_vendor);                  // the choice comes back checked
		App.pane(menu, R.id.left_pane, LookUpFragment.class);
		// The reopened list starts with one page again, so only two rows show until more are
		// loaded.
		App.waitFor(() -> rows(menu).size() == 2);
		tapFooter(menu, R.id.lbl_list_footer_display_more_title);   // load more
		App.waitFor(() -> rows(menu).size() == 4);
		// After more rows are loaded, the saved choice is ticked and an unchosen row is not.
		assertEquals(View.VISIBLE, DashboardTest.row(menu, "green").findViewById(R.id.check).getVisibility());
		assertEquals(View.INVISIBLE, DashboardTest.row(menu, "citywp").findViewById(R.id.check).getVisibility());

		// No vendor matches "zzz", so the server search returns nothing.
		App.type(menu, R.id.txt_search_lookup_filter, "zzz");       // an empty search
		tapFooter(menu, R.id.lbl_list_footer_search_server_title);
		// The footer title returning to the continue-search text marks the end of the empty server
		// search, so the check of rows below does not race it.
		App.waitFor(() -> App.text(menu, R.id.lbl_list_footer_search_server_title).equals(menu.getString(R.string.continue_search_on_server)));
		assertEquals("[]", rows(menu).toString());

		menu.getSupportFragmentManager().popBackStackImmediate();    // expense types never offer a server search
		App.click(menu, R.id.main_menu_po_search);
		App.click(menu, R.id.btn_search_po_expense_type);
		App.pane(menu, R.id.left_pane, LookUpFragment.class);
		App.waitFor(() -> rows(menu).size() > 0);
		App.type(menu, R.id.txt_search_lookup_filter, "zzz");
		App.waitFor(() -> rows(menu).isEmpty());
		View serverSearch = menu.findViewById(R.id.lbl_list_footer_search_server_title);
		// The footer may be left out of the layout or only hidden, so either one passes.
		assertTrue(serverSearch == null || !serverSearch.isShown());
	}

	@Test
	public void everyLookupTypeIsAnsweredOnBothRoutes() throws Exception {
		App.resetCertificateWarning();
		MainMenuActivity menu = App.signIn("jsmith", "payscan1");
		// The first sweep runs on the default route that is in effect right after signing in.
		String onSite = sweep(menu);
		// Setting the cloud flag and an access token switches LookUpWs to its cloud routes for the
		// second sweep.
		prefs().edit().putBoolean(menu.getString(R.string.key_is_using_evremex_cloud), true)
				.putString(menu.getString(R.string.key_evremex_cloud_access_token), "seed-token-jsmith").commit();
		assertEquals(onSite, sweep(menu));                          // the cloud routes, and the bare URL of types without one
		// The string is also the failure message, so a failing check prints the whole sweep.
		assertTrue(onSite, onSite.contains("PROPERTY [oak, park, river]") && onSite.contains("ACCOUNT_TREE [bud, std]")
				&& onSite.contains("PAYEE [t0001]") && onSite.contains("IR_AP_ACCOUNT [2000]") && onSite.contains("PO_ITEM_TYPE [FILTER]"));
	}

	/** Each lookup type as LookUpWs asks for it: its codes, checked to be all the server counted. */
	private static String sweep(MainMenuActivity menu) throws Exception {
		// Each line of the result reads "TYPE [codes]". Two sweeps are then equal only if every
		// type returned the same codes in the same order.
		StringBuilder b = new StringBuilder();
		for (Common.LookUpType type : Common.LookUpType.values()) {
			// A new LookUpWs is made for each type, so no setting or error code carries over from
			// the type before it.
			LookUpWs ws = new LookUpWs();
			ws.setLookupType(type);
			// The same fixed parameters are set for every type, including types that may ignore
			// some of them. The display count of 25 must be large enough for a type's whole list,
			// or the count check below fails.
			ws.setDisplayCount(25);
			ws.setSearchText("");
			ws.setExpenseType("");
			ws.setPayeeType(Common.PayeeType.TENANT);
			ws.setObjectType(Common.ObjectType.INVOICE_REGISTER);
			LookupList list = ws.lookup(menu);
			List<String> codes = new ArrayList<>();
			for (LookupItem item : list.getList()) codes.add(item.getCode());
			assertEquals(type.name(), WebServiceUtil.WebServiceErrorCode.OK, ws.getErrorCode());
			// The total the server reports comes back as a string, so it is compared with the
			// string form of the number of codes returned. For example, 3 codes need a total of
			// "3", which proves the list was not cut short by the display count.
			assertTrue(type.name(), codes.size() > 0 && list.getTotalResultsCount().equals(String.valueOf(codes.size())));
			b.append(type).append(' ').append(codes).append('\n');
		}
		return b.toString();
	}

	/** The codes the list shows. */
	private static List<String> rows(MainMenuActivity a) {
		// Only the rows currently laid out as children of the ListView are read, not every item in
		// the adapter.
		ListView list = a.findViewById(android.R.id.list);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.lbl_search_lookup_code);
			// The footer row has no code label, so it is skipped.
			if (t != null) out.add(t.getText().toString());
		}
		return out;
	}

	/** Taps the list footer holding the label. */
	private static void tapFooter(MainMenuActivity a, int label) {
		// The label is looked up again on each poll, because the footer may be added or replaced
		// after a load.
		App.waitFor(() -> a.findViewById(label) != null && a.findViewById(label).isShown());
		View v = a.findViewById(label);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
		// Clicking can start a request, so the main looper is run until idle before the caller
		// goes on.
		App.idle();
	}

	private static android.content.SharedPreferences prefs() {
		Context c = RuntimeEnvironment.getApplication();
		// These are the application preferences the screens read, opened by the name held in the
		// string resource.
		return c.getSharedPreferences(c.getString(R.string.pref_name), Context.MODE_PRIVATE);
	}
}
