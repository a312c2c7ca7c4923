/*
 * Drives the budget comparison report on a large landscape screen under Robolectric. Each test
 * starts in openForm, fills the search form in the left pane and checks the report list in the
 * right pane. The choose, months and pickMonth helpers set criteria through lookups, the
 * month-range screen and picker dialogs. Each helper opens a sub-screen in the left pane and
 * requires the form to be back afterwards, so the calls can be chained in any order. row flattens
 * a report row into one pipe-separated string, so a whole row is checked with one equals. The one
 * change to stub server data is undone within its test.
 */
package com.evremex.payscan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evremex.payscan.views.BudgetComparisonReportFragment;
import com.evremex.payscan.views.BudgetComparisonSearchFragment;
import com.evremex.payscan.views.DateFragment;
import com.evremex.payscan.views.LookUpFragment;
import com.evremex.payscan.views.MainMenuActivity;
import com.evremex.payscan.views.ReportEmptyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.Data;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The xlarge-land qualifier selects the layout in which the form and the report sit side by side,
 * in left_pane and right_pane.
 */
@RunWith(ServerRunner.class)
@Config(qualifiers = "xlarge-land")
/** The budget comparison report (tablet only). */
public class BudgetComparisonTest {

	/**
	 * Picks two properties, one book, an account tree and a month range, ticks both boxes and
	 * searches. It then reopens the form from the menu to check that every criterion comes back.
	 */
	@Test
	public void reportShowsOpenAmountsActualsAndBudgetsOfTheChosenPropertiesAndKeepsTheCriteria() {
		MainMenuActivity menu = openForm();
		choose(menu, R.id.btn_search_budget_comparison_property, "park", "river");
		choose(menu, R.id.btn_search_budget_comparison_book, "accrual");
		choose(menu, R.id.btn_search_budget_comparison_account_tree, "bud", "std");   // single choice: the last tap wins
		months(menu, 10, 12);
		App.click(menu, R.id.checkbox_search_budget_comparison_suppress_zero);
		App.click(menu, R.id.checkbox_search_budget_comparison_show_account_code);
		App.click(menu, R.id.btn_search_budget_comparison);
		App.pane(menu, R.id.right_pane, BudgetComparisonReportFragment.class);
		ListView list = menu.findViewById(android.R.id.list);
		// Polled, because rows appear only after the report request completes; with the zero
		// account suppressed exactly eight rows are expected.
		App.waitFor(() -> list.getChildCount() == 8);
		// Park Heights + Riverside Plaza, accrual book, Oct-Dec 2026; Landscaping (Oak Street only) suppressed
		assertEquals("|Operating Expenses|", row(list.getChildAt(0)).substring(0, 20));
		// The cells follow row()'s order: account, description, three open amounts, MTD actual,
		// budget and variance, YTD actual, budget and variance, then annual budget. Variance here
		// is budget minus actual: 4,200.00 − 2,315.00 = 1,885.00 and 16,800.00 − 3,150.00 =
		// 13,650.00.
		assertEquals("5100|    Repairs & Maintenance|$1,960.00|$3,740.50|$0.00|$2,315.00|$4,200.00|$1,885.00|$3,150.00|$16,800.00|$13,650.00|$16,800.00|",
				row(list.getChildAt(1)));
		// A zero MTD actual leaves the whole budget as variance: 2,900.00 − 0.00 = 2,900.00.
		assertEquals("5200|    Utilities|$480.00|$845.20|$410.75|$0.00|$2,900.00|$2,900.00|$0.00|$10,800.00|$10,800.00|$10,800.00|",
				row(list.getChildAt(2)));
		assertTrue(row(list.getChildAt(5)).startsWith("1500|    Building Improvements|$1,450.00|$0.00|"));
		// The total adds the account rows: open PO 1,960.00 + 480.00 + 1,450.00 = 3,890.00, and
		// open invoice 3,740.50 + 845.20 + 0.00 = 4,585.70.
		assertEquals("|Total Standard Chart|$3,890.00|$4,585.70|$410.75|$2,315.00|$7,100.00|$4,785.00|$3,150.00|$27,600.00|$24,450.00|$27,600.00|",
				row(list.getChildAt(7)));

		App.click(menu, R.id.main_menu_budget_comparison_report);    // the criteria are kept
		App.pane(menu, R.id.left_pane, BudgetComparisonSearchFragment.class);
		App.waitFor(() -> App.text(menu, R.id.lbl_search_budget_comparison_property).equals("Selected 2"));
		// On the recreated form the two properties and one book read Selected 2 and Selected 1,
		// the single-choice tree shows its name, and the range shows both months.
		assertEquals("Selected 1|Standard Chart| Oct, 2026| Dec, 2026", App.text(menu, R.id.lbl_search_budget_comparison_book) + "|"
				+ App.text(menu, R.id.lbl_search_budget_comparison_account_tree) + "|" + App.text(menu, R.id.lbl_search_budget_comparison_date_from)
				+ "|" + App.text(menu, R.id.lbl_search_budget_comparison_date_to));
		// Both ticked boxes must be restored along with the lookups.
		assertTrue(((CheckBox) menu.findViewById(R.id.checkbox_search_budget_comparison_suppress_zero)).isChecked());
		assertTrue(((CheckBox) menu.findViewById(R.id.checkbox_search_budget_comparison_show_account_code)).isChecked());
	}

	/**
	 * An empty search must give the required-fields toast, a red title and no report. A full
	 * search then meets a server error while the chosen property is missing, and a third search
	 * succeeds once the certificate warning is accepted.
	 */
	@Test
	public void searchNeedsEveryCriterionAndShowsTheServersError() throws Exception {
		MainMenuActivity menu = openForm();
		App.click(menu, R.id.btn_search_budget_comparison);
		assertEquals(menu.getString(R.string.budget_comparison_required_fields), ShadowToast.getTextOfLatestToast());
		// The book, a required field left empty, gets its title turned red.
		assertEquals(Color.RED, ((TextView) menu.findViewById(R.id.title_search_budget_comparison_book)).getCurrentTextColor());
		// A refused search leaves the right pane on the empty report.
		App.pane(menu, R.id.right_pane, ReportEmptyFragment.class);

		choose(menu, R.id.btn_search_budget_comparison_property, "oak");
		choose(menu, R.id.btn_search_budget_comparison_book, "cash");
		choose(menu, R.id.btn_search_budget_comparison_account_tree, "bud");
		months(menu, 12, 10);                                          // a "to" before "from" becomes "from"
		assertEquals(" Dec, 2026| Dec, 2026", App.text(menu, R.id.lbl_search_budget_comparison_date_from) + "|"
				+ App.text(menu, R.id.lbl_search_budget_comparison_date_to));

		Data.Property oak = StubServer.data().properties.remove(2);  // the chosen property is gone from the server
		App.click(menu, R.id.btn_search_budget_comparison);
		// The server's error comes back as a dialog that carries the server's message and offers
		// Retry as its positive button.
		AlertDialog dialog = App.dialog();
		assertEquals("Property 3 was not found.", App.message(dialog));
		assertEquals(menu.getString(R.string.retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Put back at index 2, so the property list keeps its former order for the rest of the
		// test.
		StubServer.data().properties.add(2, oak);

		App.resetCertificateWarning();                                // the certificate warning, then the report
		App.click(menu, R.id.btn_search_budget_comparison);
		// acceptCertificate is polled until it reports having accepted the warning; after that the
		// report is expected to load.
		App.waitFor(App::acceptCertificate);
		App.pane(menu, R.id.right_pane, BudgetComparisonReportFragment.class);
		ListView list = menu.findViewById(android.R.id.list);
		App.waitFor(() -> list.getChildCount() > 0);
		// One property and the cash book give a different first section; 25 characters are the
		// pipe, the 23-character title and the closing pipe.
		assertEquals("|Repairs and Maintenance|", row(list.getChildAt(0)).substring(0, 25));
	}

	/**
	 * A lookup replaces the form in the left pane and later restores it, and the ticked box must
	 * come back checked.
	 */
	@Test
	public void aTickedBoxSurvivesALookup() {
		MainMenuActivity menu = openForm();
		App.click(menu, R.id.checkbox_search_budget_comparison_suppress_zero);
		choose(menu, R.id.btn_search_budget_comparison_property, "park");
		assertTrue(((CheckBox) menu.findViewById(R.id.checkbox_search_budget_comparison_suppress_zero)).isChecked());
	}

	/**
	 * Every test starts from the same point: the warning state is reset before signing in, and the
	 * report is chosen from the menu. The form must then stand in the left pane with the empty
	 * report on the right.
	 */
	private static MainMenuActivity openForm() {
		App.resetCertificateWarning();
		MainMenuActivity menu = App.signIn("jsmith", "payscan1");
		App.click(menu, R.id.main_menu_budget_comparison_report);
		App.pane(menu, R.id.left_pane, BudgetComparisonSearchFragment.class);
		App.pane(menu, R.id.right_pane, ReportEmptyFragment.class);
		return menu;
	}

	/** Chooses the months (1-12) of 2026 in the month range screen. */
	private static void months(MainMenuActivity menu, int from, int to) {
		App.click(menu, R.id.btn_search_budget_comparison_date_range);
		App.pane(menu, R.id.left_pane, DateFragment.class);
		// Both ends use the same year, so only the months decide the order; months(menu, 12, 10)
		// relies on this to get a to month before its from month.
		pickMonth(menu, R.id.btn_search_date_from_date, from, 2026);
		pickMonth(menu, R.id.btn_search_date_to_date, to, 2026);
		App.click(menu, R.id.btn_search_date_save);
		// Saving must return to the form, so the next helper call starts from it.
		App.pane(menu, R.id.left_pane, BudgetComparisonSearchFragment.class);
	}

	/**
	 * Reads the 12 labels in column order and appends each text with a trailing pipe, so an empty
	 * cell shows as two pipes together and every row ends in a pipe. The view must hold all 12
	 * labels, or findViewById gives null and getText throws.
	 */
	private static String row(View v) {
		int[] ids = {R.id.lbl_budget_comparison_report_row_item_account, R.id.lbl_budget_comparison_report_row_item_account_description,
				R.id.lbl_budget_comparison_report_row_item_open_po_amount, R.id.lbl_budget_comparison_report_row_item_open_invoice_amount,
				R.id.lbl_budget_comparison_report_row_item_open_payable_amount, R.id.lbl_budget_comparison_report_row_item_mtd_actual,
				R.id.lbl_budget_comparison_report_row_item_mtd_budget, R.id.lbl_budget_comparison_report_row_item_mtd_variance,
				R.id.lbl_budget_comparison_report_row_item_ytd_actual, R.id.lbl_budget_comparison_report_row_item_ytd_budget,
				R.id.lbl_budget_comparison_report_row_item_ytd_variance, R.id.lbl_budget_comparison_report_row_item_annual_budget};
		StringBuilder b = new StringBuilder();
		for (int id : ids) b.append(((TextView) v.findViewById(id)).getText()).append('|');
		return b.toString();
	}

	/** Opens a lookup from the form, taps the rows with these codes and saves. */
	private static void choose(MainMenuActivity a, int button, String... codes) {
		App.click(a, button);
		App.pane(a, R.id.left_pane, LookUpFragment.class);
		// tapRow waits for each code's row to be laid out before tapping it. In a single-choice
		// lookup a later code replaces the earlier one.
		for (String code : codes) DashboardTest.tapRow(a, code);
		App.click(a, R.id.btn_search_lookup_save);
		App.pane(a, R.id.left_pane, BudgetComparisonSearchFragment.class);
	}

	/** Taps a month button of the DateFragment, turns the pickers and saves. */
	private static void pickMonth(MainMenuActivity a, int button, int month, int year) {
		App.click(a, button);
		// The picker is reached through the dialog fragment tagged dialog; its month picker takes
		// 1 to 12, as months() passes them.
		AlertDialog dialog = (AlertDialog) App.fragment(a, "dialog", DialogFragment.class).getDialog();
		((NumberPicker) dialog.findViewById(R.id.month_picker)).setValue(month);
		((NumberPicker) dialog.findViewById(R.id.year_picker)).setValue(year);
		App.press(dialog, DialogInterface.BUTTON_POSITIVE);
	}
}
