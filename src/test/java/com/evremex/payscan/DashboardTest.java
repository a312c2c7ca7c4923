package com.evremex.payscan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.evremex.payscan.classes.IrListItem;
import com.evremex.payscan.classes.PoListItem;
import com.evremex.payscan.views.DashboardFragment;
import com.evremex.payscan.views.IrListFragment;
import com.evremex.payscan.views.PoListFragment;
import com.evremex.payscan.views.SortByFragment;
import com.evremex.payscan.views.DateFragment;
import com.evremex.payscan.views.LookUpFragment;
import com.evremex.payscan.views.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void phoneDashboardCountsFollowDatesAndProperty() {
		App.resetCertificateWarning();
		MainMenuActivity menu = App.signIn("jsmith", "payscan1");
		App.pane(menu, R.id.left_pane, DashboardFragment.class);
		App.click(menu, R.id.btn_dashboard_date);
		App.pane(menu, R.id.left_pane, DateFragment.class);
		pickDate(menu, R.id.btn_search_date_from_date, 2026, 9, 1);
		pickDate(menu, R.id.btn_search_date_to_date, 2026, 11, 31);
		App.click(menu, R.id.btn_search_date_save);
		App.pane(menu, R.id.left_pane, DashboardFragment.class);
		App.click(menu, R.id.btn_dashboard_property);
		App.pane(menu, R.id.left_pane, LookUpFragment.class);
		tapRow(menu, "river");
		App.click(menu, R.id.btn_search_lookup_save);
		App.pane(menu, R.id.left_pane, DashboardFragment.class);
		App.click(menu, R.id.btn_dashboard_filter);
		App.waitFor(() -> !App.text(menu, R.id.lbl_dashboard_payable_pending_payment_approval).equals("0"));
		App.idle();
		System.out.println("COUNTS " + counts(menu) + " / " + App.text(menu, R.id.lbl_dashboard_property) + " / " + App.text(menu, R.id.lbl_dashboard_date_from));
		App.click(menu, R.id.btn_dashboard_ir_workflow_in_progress);
		IrListFragment irs = App.pane(menu, R.id.left_pane, IrListFragment.class);
		App.waitFor(() -> irs.getListAdapter() != null);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < irs.getListAdapter().getCount(); i++) b.append(((IrListItem) irs.getListAdapter().getItem(i)).getInvoiceNumber()).append(' ');
		System.out.println("IRLIST " + b);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletDashboardVendorSortAndDrill() {
		App.resetCertificateWarning();
		MainMenuActivity menu = App.signIn("jsmith", "payscan1");
		App.pane(menu, R.id.right_pane, DashboardFragment.class);
		App.click(menu, R.id.btn_dashboard_date);
		App.pane(menu, R.id.popup_main_menu_root, DateFragment.class);
		pickDate(menu, R.id.btn_search_date_from_date, 2026, 9, 1);
		pickDate(menu, R.id.btn_search_date_to_date, 2026, 11, 31);
		App.click(menu, R.id.btn_search_date_save);
		App.click(menu, R.id.btn_dashboard_vendor);
		App.pane(menu, R.id.popup_main_menu_root, LookUpFragment.class);
		tapRow(menu, "acme");
		tapRow(menu, "bright");
		App.click(menu, R.id.btn_search_lookup_save);
		App.click(menu, R.id.btn_dashboard_sort);
		App.pane(menu, R.id.popup_main_menu_root, SortByFragment.class);
		App.click(menu, R.id.btn_search_sort_by_vendor);
		App.click(menu, R.id.btn_search_sort_order_desc);
		App.click(menu, R.id.btn_search_sort_by_save);
		App.click(menu, R.id.btn_dashboard_filter);
		App.waitFor(() -> !App.text(menu, R.id.lbl_dashboard_payable_pending_payment_approval).equals("0"));
		App.idle();
		System.out.println("TCOUNTS " + counts(menu) + " / " + App.text(menu, R.id.lbl_dashboard_vendor) + " / " + App.text(menu, R.id.lbl_dashboard_sort_by)+ App.text(menu, R.id.lbl_dashboard_sort_order));
		App.click(menu, R.id.btn_dashboard_po_workflow_in_progress);
		PoListFragment pos = App.pane(menu, R.id.left_pane, PoListFragment.class);
		App.waitFor(() -> pos.getListAdapter() != null);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < pos.getListAdapter().getCount(); i++) b.append(((PoListItem) pos.getListAdapter().getItem(i)).getPOCode()).append(' ');
		System.out.println("POLIST " + b);
	}

	/** Taps the lookup row showing the code, once the list shows it. */
	private static void tapRow(MainMenuActivity a, String code) {
		App.waitFor(() -> row(a, code) != null);
		row(a, code).performClick();
		App.idle();
	}

	private static View row(MainMenuActivity a, String code) {
		ListView list = a.findViewById(android.R.id.list);
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.lbl_search_lookup_code);
			if (t != null && code.equals(t.getText().toString())) return list.getChildAt(i);
		}
		return null;
	}

	private static String counts(MainMenuActivity a) {
		int[] ids = {R.id.lbl_dashboard_po_no_workflow_attached, R.id.lbl_dashboard_po_workflow_in_progress, R.id.lbl_dashboard_po_approved,
				R.id.lbl_dashboard_po_open, R.id.lbl_dashboard_po_rejected, R.id.lbl_dashboard_po_received,
				R.id.lbl_dashboard_ir_ready_for_entry, R.id.lbl_dashboard_ir_no_workflow_attached, R.id.lbl_dashboard_ir_workflow_in_progress,
				R.id.lbl_dashboard_ir_approved_not_posted, R.id.lbl_dashboard_ir_approved_posted, R.id.lbl_dashboard_ir_rejected,
				R.id.lbl_dashboard_payable_unposted_batches, R.id.lbl_dashboard_payable_pending_payment_approval,
				R.id.lbl_dashboard_payable_approved_unpaid_or_partially_paid};
		StringBuilder b = new StringBuilder();
		for (int id : ids) b.append(App.text(a, id)).append(' ');
		return b.toString().trim();
	}

	/** Taps a date button of the DateFragment, turns the picker to the day and saves. */
	private static void pickDate(MainMenuActivity a, int button, int year, int month, int day) {
		App.click(a, button);
		DialogFragment picker = App.fragment(a, "dialog", DialogFragment.class);
		AlertDialog dialog = (AlertDialog) picker.getDialog();
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(year, month, day);
		App.press(dialog, DialogInterface.BUTTON_POSITIVE);
	}
}
