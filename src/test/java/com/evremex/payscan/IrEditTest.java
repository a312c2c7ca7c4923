/*
 * Robolectric tests, run by ServerRunner against a stub server, drive the invoice register edit
 * screens in a phone layout and a tablet layout. Each test signs in, searches by control number,
 * opens the first result, enters edit mode, changes header fields or lines through typing,
 * pickers, spinners and lookups, and saves. It then waits for the view screen to show the new
 * value before reading the record the stub server now stores. The helpers bundle the UI steps, and
 * each one waits for the expected pane or data before the next step acts.
 */
package com.evremex.payscan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.evremex.payscan.views.IrDetailFragment;
import com.evremex.payscan.views.IrEditFragment;
import com.evremex.payscan.views.IrFragmentPhone;
import com.evremex.payscan.views.IrFragmentTablet;
import com.evremex.payscan.views.IrListFragment;
import com.evremex.payscan.views.IrSearchFragment;
import com.evremex.payscan.views.LookUpFragment;
import com.evremex.payscan.views.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ThreadPoolExecutor;

import stubserver.Data;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing an IR's header and its lines: phone (IrEditFragment) and tablet (IrFragmentTablet in edit mode). */
@RunWith(ServerRunner.class)
public class IrEditTest {

	private static final String PHONE = "w360dp-h640dp-xhdpi";
	private static final String TABLET = "xlarge-land";

	@Test
	@Config(qualifiers = PHONE)
	public void phoneEditsTheHeader() throws Exception {
		MainMenuActivity menu = openIr("IR-1006", R.id.left_pane, IrFragmentPhone.class);
		phoneEdit(menu);
		App.type(menu, R.id.txt_ir_edit_invoice_number, "EL-7790A");
		App.type(menu, R.id.txt_ir_edit_notes, "Checked by phone");
		// DatePicker months are zero-based, so 2027, 0, 20 is stored as due date 2027-01-20.
		date(menu, R.id.btn_ir_edit_due_date, 2027, 0, 20);
		// The month picker's value is one-based, unlike the date picker's: month 1 of 2027 is
		// stored as post month 2027-01-01.
		month(menu, R.id.btn_ir_edit_post_month, 1, 2027);
		App.click(menu, R.id.btn_ir_edit_expense_type);
		pick(menu, R.id.left_pane, "Recoverable");
		// The lookup's save returns to the edit fragment, and the test waits for it before
		// touching the spinner on that screen.
		App.pane(menu, R.id.left_pane, IrEditFragment.class);
		select(menu, R.id.spinner_ir_edit_payment_method, "Wire");
		App.click(menu, R.id.btn_ir_edit_save);

		// Waiting for the view label means stored() is read only after the save has reached the
		// server.
		App.pane(menu, R.id.left_pane, IrFragmentPhone.class);
		App.waitFor(() -> App.text(menu, R.id.lbl_ir_invoice_number).equals("EL-7790A"));
		assertEquals("Recoverable", App.text(menu, R.id.lbl_ir_expense_type));
		Data.InvoiceRegister ir = stored(1006);
		assertEquals("EL-7790A", ir.invoiceNumber);
		assertEquals("Checked by phone", ir.notes);
		assertEquals("2027-01-20", ir.dueDate);
		assertEquals("2027-01-01", ir.postMonth);
		assertEquals("Recoverable", ir.expenseType);
		assertEquals("Wire", ir.paymentMethod);
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletEditsTheHeader() throws Exception {
		MainMenuActivity menu = openIr("IR-1006", R.id.right_pane, IrFragmentTablet.class);
		// Tablet edit mode edits in place, so its fields are the txt_ir_* views of the same screen
		// rather than txt_ir_edit_* views.
		tabletEdit(menu);
		App.type(menu, R.id.txt_ir_invoice_number, "EL-7790T");
		App.type(menu, R.id.txt_ir_notes, "Checked on tablet");
		// Zero-based month 1 is February: 2027-02-05.
		date(menu, R.id.btn_ir_due_date, 2027, 1, 5);
		month(menu, R.id.btn_ir_post_month, 2, 2027);
		// A lookup after typing leaves the typed fields as they are.
		App.click(menu, R.id.btn_ir_expense_type);
		pick(menu, R.id.popup_main_menu_root, "Recoverable");
		App.click(menu, R.id.btn_ir_edit_save);

		App.waitFor(() -> App.text(menu, R.id.lbl_ir_invoice_number).equals("EL-7790T"));
		// After a successful save the tablet is back in view mode: Edit shows again and Save is
		// gone.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_ir_edit).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.btn_ir_edit_save).getVisibility());
		Data.InvoiceRegister ir = stored(1006);
		assertEquals("EL-7790T", ir.invoiceNumber);
		assertEquals("Checked on tablet", ir.notes);
		assertEquals("2027-02-05", ir.dueDate);
		assertEquals("2027-02-01", ir.postMonth);
		assertEquals("Recoverable", ir.expenseType);
		// The payment method was not touched here, so the stored value, Check, stays as it was.
		assertEquals("Check", ir.paymentMethod);
	}

	/** IR 1004's display type shows an amount per line, no quantity and unit price. */
	@Test
	@Config(qualifiers = PHONE)
	public void phoneEditsTheLines() throws Exception {
		MainMenuActivity menu = openIr("IR-1004", R.id.left_pane, IrFragmentPhone.class);
		phoneEdit(menu);
		// Edits the second line, then deletes the first line; saving the second line keeps its
		// server id, as asserted below.
		phoneLine(menu, 1);
		App.type(menu, R.id.txt_ir_detail_amount, "400");
		App.type(menu, R.id.txt_ir_detail_notes, "Water, October (corrected)");
		App.click(menu, R.id.btn_ir_detail_editing_save);
		phoneLine(menu, 0);
		App.click(menu, R.id.btn_ir_detail_editing_delete);
		// Deleting a line asks for confirmation first, and the positive button confirms it.
		App.press(App.dialog(), AlertDialog.BUTTON_POSITIVE);
		App.pane(menu, R.id.left_pane, IrEditFragment.class);
		App.click(menu, R.id.btn_ir_edit_details_add);
		newLine(menu, R.id.left_pane, "Park Heights Apartments", "Utilities");
		App.type(menu, R.id.txt_ir_detail_amount, "120");
		App.type(menu, R.id.txt_ir_detail_units, "1500");
		App.type(menu, R.id.txt_ir_detail_notes, "Sewer, October");
		App.click(menu, R.id.btn_ir_detail_editing_save);
		App.pane(menu, R.id.left_pane, IrEditFragment.class);
		ViewGroup rows = menu.findViewById(R.id.root_ir_edit_details);
		// After the first line is deleted, the edited line becomes the first line, which sits at
		// child 1 of the container.
		assertEquals("$400.00", ((TextView) rows.getChildAt(1).findViewById(R.id.ir_detail_item_amount)).getText().toString());
		// The total of 520 equals 400 plus 120, so the save meets no lines-versus-total warning,
		// unlike the one in phoneSaveRules.
		App.type(menu, R.id.txt_ir_edit_total_amount, "520");
		App.click(menu, R.id.btn_ir_edit_save);

		App.pane(menu, R.id.left_pane, IrFragmentPhone.class);
		App.waitFor(() -> App.text(menu, R.id.lbl_ir_total_amount).equals("$520.00"));
		Data.InvoiceRegister ir = stored(1004);
		assertEquals(2, ir.lines.size());
		// Property 2 and account 22 come from the line as it was. The new line's lookups, Park
		// Heights Apartments and Utilities, are stored as property 1 and account 22.
		assertLine(ir.lines.get(0), 2, 22, 400, "Water, October (corrected)");
		assertEquals(6, ir.lines.get(0).id);
		assertLine(ir.lines.get(1), 1, 22, 120, "Sewer, October");
		assertEquals("1500", ir.lines.get(1).units);
		assertEquals(520, ir.totalAmount, 0.001);
		assertEquals("ACH", ir.paymentMethod);
	}

	/** IR 1001's display type shows quantity and unit price; a line's amount is their product. */
	@Test
	@Config(qualifiers = TABLET)
	public void tabletEditsTheLines() throws Exception {
		MainMenuActivity menu = openIr("IR-1001", R.id.right_pane, IrFragmentTablet.class);
		tabletEdit(menu);
		// Only the unit price changes here. The stored amount becomes 4 × 50 = 200, as checked
		// below.
		tabletLine(menu, 1);
		App.type(menu, R.id.txt_ir_detail_unit_price, "50");
		App.click(menu, R.id.btn_ir_detail_editing_save);
		tabletLine(menu, 0);
		App.click(menu, R.id.btn_ir_detail_editing_delete);
		App.press(App.dialog(), AlertDialog.BUTTON_POSITIVE);
		// On the tablet, new lines are added from the subview's own add button.
		App.click(menu, R.id.btn_ir_subview_details_add);
		newLine(menu, R.id.popup_main_menu_root, "Park Heights Apartments", "Repairs & Maintenance");
		// Each lookup closes back to the detail popup, which must be waited for before the next
		// button is clicked.
		App.click(menu, R.id.btn_ir_detail_job);
		pick(menu, R.id.popup_main_menu_root, "Roof replacement");
		App.pane(menu, R.id.popup_main_menu_root, IrDetailFragment.class);
		App.click(menu, R.id.btn_ir_detail_job_category);
		pick(menu, R.id.popup_main_menu_root, "Materials");
		App.pane(menu, R.id.popup_main_menu_root, IrDetailFragment.class);
		App.click(menu, R.id.btn_ir_detail_contract);
		pick(menu, R.id.popup_main_menu_root, "Electrical service 2026");
		App.pane(menu, R.id.popup_main_menu_root, IrDetailFragment.class);
		App.type(menu, R.id.txt_ir_detail_quantity, "1");
		// Quantity 1 × unit price 1150 gives a line amount of 1150.
		App.type(menu, R.id.txt_ir_detail_unit_price, "1150");
		App.type(menu, R.id.txt_ir_detail_notes, "Valve");
		App.click(menu, R.id.btn_ir_detail_editing_save);
		// The total is typed with a thousands separator and stored as 1350, which equals the line
		// sum 200 + 1150.
		App.type(menu, R.id.txt_ir_total_amount, "1,350.00");
		App.click(menu, R.id.btn_ir_edit_save);

		App.waitFor(() -> App.text(menu, R.id.lbl_ir_total_amount).equals("$1,350.00"));
		Data.InvoiceRegister ir = stored(1001);
		assertEquals(2, ir.lines.size());
		assertLine(ir.lines.get(0), 1, 21, 200, "Pipe fittings");
		assertEquals(4, ir.lines.get(0).quantity, 0.001);
		assertLine(ir.lines.get(1), 1, 21, 1150, "Valve");
		// The job, job category and contract lookups are stored as ids 1, 1 and 2.
		assertEquals(1, ir.lines.get(1).jobId);
		assertEquals(1, ir.lines.get(1).jobCategoryId);
		assertEquals(2, ir.lines.get(1).contractId);
		assertEquals(1350, ir.totalAmount, 0.001);
	}

	/** Missing fields, the server's warnings (Continue resends with the override) and its errors, on the phone. */
	@Test
	@Config(qualifiers = PHONE)
	public void phoneSaveRules() throws Exception {
		MainMenuActivity menu = openIr("IR-1006", R.id.left_pane, IrFragmentPhone.class);
		phoneEdit(menu);
		App.type(menu, R.id.txt_ir_edit_invoice_number, "");
		App.click(menu, R.id.btn_ir_edit_save);
		// A missing required field gives a toast and no dialog, and the edit screen stays open for
		// the next attempt.
		assertEquals("Missing Required Fields", ShadowToast.getTextOfLatestToast());

		// 180.00 of lines against a total of 200: a validation warning, then (December's budget
		// of Riverside Plaza is spent) the over-budget warning.
		App.type(menu, R.id.txt_ir_edit_invoice_number, "EL-7790");
		App.type(menu, R.id.txt_ir_edit_total_amount, "200");
		App.click(menu, R.id.btn_ir_edit_save);
		// shown(null) accepts any non-progress alert that is showing.
		AlertDialog warning = shown(null);
		assertTrue(App.message(warning), App.message(warning).contains("The lines add up to 180.00 but the invoice total is 200.00."));
		// The positive button resends the save; passing the first dialog to shown() makes it wait
		// for a different one, the over-budget dialog.
		App.press(warning, AlertDialog.BUTTON_POSITIVE);
		AlertDialog overbudget = shown(warning);
		assertEquals(menu.getString(R.string.ir_is_overbudget), String.valueOf(shadowOf(overbudget).getTitle()));
		App.press(overbudget, AlertDialog.BUTTON_POSITIVE);
		App.pane(menu, R.id.left_pane, IrFragmentPhone.class);
		App.waitFor(() -> App.text(menu, R.id.lbl_ir_total_amount).equals("$200.00"));
		// The save went through past both warnings, so the stored record is flagged over budget.
		assertTrue(stored(1006).overbudget);
		assertEquals("Check", stored(1006).paymentMethod);

		// A posted IR: the server refuses the change and the app shows why. Both requests meet the
		// certificate warning first and go again once it is accepted.
		App.click(menu, R.id.main_menu_ir_search);
		// The user is already signed in, so the test goes straight to the search; the same
		// activity comes back.
		MainMenuActivity same = openFromSearch(menu, "IR-1008", R.id.left_pane, IrFragmentPhone.class);
		// The warning is reset before each request that should meet it. waitFor repeats
		// acceptCertificate until it reports true.
		App.resetCertificateWarning();
		App.click(same, R.id.btn_ir_edit);
		App.waitFor(App::acceptCertificate);
		App.pane(same, R.id.left_pane, IrEditFragment.class);
		App.waitFor(() -> App.text(same, R.id.lbl_ir_edit_payee_name).length() > 0);
		App.resetCertificateWarning();
		App.click(same, R.id.btn_ir_edit_save);
		App.waitFor(App::acceptCertificate);
		// The server's refusal text is shown as the dialog message, and the stored invoice number
		// stays AP-5480.
		assertEquals("Invoice register 1008 is posted and can't be changed.", App.message(shown(null)));
		assertEquals("AP-5480", stored(1008).invoiceNumber);
	}

	/** The tablet shows the over-budget warning without a way on; Cancel asks, then drops the changes. Certificate warnings are retried. */
	@Test
	@Config(qualifiers = TABLET)
	public void tabletWarningAndCancel() throws Exception {
		MainMenuActivity menu = openIr("IR-1006", R.id.right_pane, IrFragmentTablet.class);
		App.resetCertificateWarning();
		App.click(menu, R.id.btn_ir_edit);
		App.waitFor(App::acceptCertificate);
		App.waitFor(() -> menu.findViewById(R.id.btn_ir_edit_save).getVisibility() == View.VISIBLE);
		App.type(menu, R.id.txt_ir_invoice_number, ""); // a required field left empty: Save dims and sends nothing
		App.click(menu, R.id.btn_ir_edit_save);
		// The dimmed state is an alpha of exactly 0.5.
		assertEquals(0.5f, menu.findViewById(R.id.btn_ir_edit_save).getAlpha(), 0);
		// Resets the warning so that the save which does reach the server meets it.
		App.resetCertificateWarning();
		App.type(menu, R.id.txt_ir_invoice_number, "EL-7790X");
		App.click(menu, R.id.btn_ir_edit_save);
		App.waitFor(App::acceptCertificate);
		AlertDialog warning = shown(null);
		assertTrue(App.message(warning), App.message(warning).startsWith("The invoice register is over budget: river / 5100 (Dec 2026)"));
		App.press(warning, AlertDialog.BUTTON_POSITIVE);
		// Pressing the only button closes the warning without resending, so the screen stays in
		// edit mode.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_ir_edit_save).getVisibility());

		App.click(menu, R.id.btn_ir_edit_cancel);
		AlertDialog discard = App.dialog();
		// Cancel with unsaved changes asks first; confirming puts back the stored invoice number
		// and view mode, and the server keeps EL-7790.
		assertEquals(menu.getString(R.string.dialog_discard_changes), App.message(discard));
		App.press(discard, AlertDialog.BUTTON_POSITIVE);
		assertEquals("EL-7790", App.text(menu, R.id.lbl_ir_invoice_number));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_ir_edit).getVisibility());
		assertEquals("EL-7790", stored(1006).invoiceNumber);
	}

	// ---------------------------------------------------------------- helpers

	/** Signs in, searches IRs by control number and opens the first result. */
	private static <T> MainMenuActivity openIr(String controlNumber, int pane, Class<T> screen) {
		// Resets the certificate warning before signing in, as the test bodies do before requests.
		App.resetCertificateWarning();
		MainMenuActivity menu = App.signIn("jsmith", "payscan1");
		// The dashboard's counts come back before it is left (its tasks need their activity).
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The idle check runs twice, so a short gap between one batch of tasks finishing and the
		// next being queued isn't taken for the end.
		for (int i = 0; i < 2; i++) {
			App.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		}
		App.click(menu, R.id.main_menu_ir_search);
		return openFromSearch(menu, controlNumber, pane, screen);
	}

	private static <T> MainMenuActivity openFromSearch(MainMenuActivity menu, String controlNumber, int pane, Class<T> screen) {
		App.pane(menu, R.id.left_pane, IrSearchFragment.class);
		App.type(menu, R.id.edittext_search_ir_control_number, controlNumber);
		App.click(menu, R.id.btn_search_ir);
		ListView list = App.pane(menu, R.id.left_pane, IrListFragment.class).getListView();
		// Waits for the adapter to hold more than one item, then clicks item 0, the first result.
		App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		App.pane(menu, pane, screen);
		// A non-empty invoice number label means the IR's data has loaded.
		App.waitFor(() -> App.text(menu, R.id.lbl_ir_invoice_number).length() > 0);
		return menu;
	}

	private static void phoneEdit(MainMenuActivity menu) {
		App.click(menu, R.id.btn_ir_edit);
		App.pane(menu, R.id.left_pane, IrEditFragment.class);
		// The payee name label fills only once the edit screen's data has loaded.
		App.waitFor(() -> App.text(menu, R.id.lbl_ir_edit_payee_name).length() > 0);
	}

	private static void tabletEdit(MainMenuActivity menu) {
		App.click(menu, R.id.btn_ir_edit);
		// The tablet has no separate edit pane, so a visible Save button marks edit mode.
		App.waitFor(() -> menu.findViewById(R.id.btn_ir_edit_save).getVisibility() == View.VISIBLE);
	}

	private static void phoneLine(MainMenuActivity menu, int index) {
		// The details container's first child is not a line, so line index i is child i + 1.
		App.pane(menu, R.id.left_pane, IrEditFragment.class);
		((ViewGroup) menu.findViewById(R.id.root_ir_edit_details)).getChildAt(index + 1).performClick();
		App.pane(menu, R.id.left_pane, IrDetailFragment.class);
	}

	private static void tabletLine(MainMenuActivity menu, int index) {
		ListView list = menu.findViewById(R.id.list_ir_subview_details);
		// Tablet lines sit in a ListView, and clicking one opens the detail popup.
		list.performItemClick(list.getAdapter().getView(index, null, list), index, 0);
		App.pane(menu, R.id.popup_main_menu_root, IrDetailFragment.class);
	}

	private static void newLine(MainMenuActivity menu, int pane, String property, String account) {
		// Sets the entity and then the GL account, waiting after each lookup for the detail
		// fragment to come back.
		App.pane(menu, pane, IrDetailFragment.class);
		App.click(menu, R.id.btn_ir_detail_entity);
		pick(menu, pane, property);
		App.pane(menu, pane, IrDetailFragment.class);
		App.click(menu, R.id.btn_ir_detail_gl_account);
		pick(menu, pane, account);
		App.pane(menu, pane, IrDetailFragment.class);
	}

	/** Ticks the lookup row with the description and saves the lookup. */
	private static void pick(MainMenuActivity menu, int pane, String description) {
		ListView list = App.pane(menu, pane, LookUpFragment.class).getView().findViewById(android.R.id.list);
		// The lookup list fills asynchronously, so the test polls until the row appears.
		App.waitFor(() -> row(list, description) != null);
		row(list, description).performClick();
		App.click(menu, R.id.btn_search_lookup_save);
	}

	private static View row(ListView list, String description) {
		// Builds a fresh row view for each position until one's description matches. It returns
		// null when there is no adapter yet or no row matches, which lets pick() poll.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView text = row.findViewById(R.id.lbl_search_lookup_description);
			if (text != null && description.contentEquals(text.getText())) {
				return row;
			}
		}
		return null;
	}

	/** The dialog on top once it shows, other than the given one and the progress dialog. */
	private static AlertDialog shown(AlertDialog other) {
		App.waitFor(() -> {
			// ProgressDialog extends AlertDialog, so it is excluded by type, and the given dialog
			// is excluded by identity.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog != other && dialog.isShowing() && !(dialog instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void select(MainMenuActivity menu, int spinnerId, String item) {
		Spinner spinner = menu.findViewById(spinnerId);
		// Every position is checked, so the last matching item wins; with no match the selection
		// is left as it was.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (item.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
			}
		}
		// Lets the main looper run the selection's callbacks before the next step.
		App.idle();
	}

	private static void date(MainMenuActivity menu, int button, int year, int month, int day) {
		App.click(menu, button);
		AlertDialog dialog = App.dialog();
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(year, month, day);
		App.press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	private static void month(MainMenuActivity menu, int button, int month, int year) {
		App.click(menu, button);
		AlertDialog dialog = App.dialog();
		((NumberPicker) dialog.findViewById(R.id.month_picker)).setValue(month);
		((NumberPicker) dialog.findViewById(R.id.year_picker)).setValue(year);
		App.press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	private static void assertLine(Data.IrLine line, int propertyId, int accountId, double amount, String notes) {
		assertEquals(propertyId, line.propertyId);
		assertEquals(accountId, line.accountId);
		// Amounts are doubles, so they are compared within 0.001.
		assertEquals(amount, line.amount, 0.001);
		assertEquals(notes, line.notes);
	}

	/** IR id as the server now holds it. */
	private static Data.InvoiceRegister stored(int id) {
		// Reads the stub server's copy rather than the UI, so asserts check what was actually
		// saved.
		return Data.find(StubServer.data().invoiceRegisters, id);
	}
}
