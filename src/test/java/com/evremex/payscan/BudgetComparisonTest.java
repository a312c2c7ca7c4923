package com.evremex.payscan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class BudgetComparisonTest {

	@Test
	public void reportShowsOpenAmountsActualsAndBudgetsOfTheChosenProperties() {
		App.resetCertificateWarning();
		MainMenuActivity menu = App.signIn("jsmith", "payscan1");
		App.click(menu, R.id.main_menu_budget_comparison_report);
		App.pane(menu, R.id.left_pane, BudgetComparisonSearchFragment.class);
		App.pane(menu, R.id.right_pane, ReportEmptyFragment.class);
		choose(menu, R.id.btn_search_budget_comparison_property, "park", "river");
		choose(menu, R.id.btn_search_budget_comparison_book, "accrual");
		choose(menu, R.id.btn_search_budget_comparison_account_tree, "bud", "std");
		App.click(menu, R.id.btn_search_budget_comparison_date_range);
		App.pane(menu, R.id.left_pane, DateFragment.class);
		pickMonth(menu, R.id.btn_search_date_from_date, 10, 2026);
		pickMonth(menu, R.id.btn_search_date_to_date, 12, 2026);
		App.click(menu, R.id.btn_search_date_save);
		App.pane(menu, R.id.left_pane, BudgetComparisonSearchFragment.class);
		App.click(menu, R.id.checkbox_search_budget_comparison_suppress_zero);
		App.click(menu, R.id.checkbox_search_budget_comparison_show_account_code);
		System.out.println("FORM " + App.text(menu, R.id.lbl_search_budget_comparison_property) + "|" + App.text(menu, R.id.lbl_search_budget_comparison_book)
				+ "|" + App.text(menu, R.id.lbl_search_budget_comparison_account_tree) + "|" + App.text(menu, R.id.lbl_search_budget_comparison_date_from)
				+ "|" + App.text(menu, R.id.lbl_search_budget_comparison_date_to));
		App.click(menu, R.id.btn_search_budget_comparison);
		App.pane(menu, R.id.right_pane, BudgetComparisonReportFragment.class);
		ListView list = menu.findViewById(android.R.id.list);
		App.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
		for (int i = 0; i < list.getChildCount(); i++) System.out.println("ROW " + row(list.getChildAt(i)));
	}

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
		for (String code : codes) {
			App.waitFor(() -> lookupRow(a, code) != null);
			lookupRow(a, code).performClick();
			App.idle();
		}
		App.click(a, R.id.btn_search_lookup_save);
		App.pane(a, R.id.left_pane, BudgetComparisonSearchFragment.class);
	}

	private static View lookupRow(MainMenuActivity a, String code) {
		ListView list = a.findViewById(android.R.id.list);
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.lbl_search_lookup_code);
			if (t != null && code.equals(t.getText().toString())) return list.getChildAt(i);
		}
		return null;
	}

	/** Taps a month button of the DateFragment, turns the pickers and saves. */
	private static void pickMonth(MainMenuActivity a, int button, int month, int year) {
		App.click(a, button);
		AlertDialog dialog = (AlertDialog) App.fragment(a, "dialog", DialogFragment.class).getDialog();
		((NumberPicker) dialog.findViewById(R.id.month_picker)).setValue(month);
		((NumberPicker) dialog.findViewById(R.id.year_picker)).setValue(year);
		App.press(dialog, DialogInterface.BUTTON_POSITIVE);
	}
}
