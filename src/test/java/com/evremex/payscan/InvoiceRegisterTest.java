/*
 * Exercises the invoice register screens on phone and tablet layouts. Covered are the approval
 * lists with paging, filtering, refresh and drawer badges, and search by vendor, expense type,
 * post month, status and invoice number. Also covered are the detail view, its lines, tabs, images
 * and attachments, saving and emailing, validation, and workflow next step, including error and
 * certificate-warning paths. Each test signs in through signIn, which waits for the badge counts,
 * then moves through screens with App helpers. ids gives the list's register ids in order, message
 * the first dialog past progress, and sentMail the mail intent started. Some tests read server
 * records through ir() or StubServer.data() to check what an action changed.
 */
package com.evremex.payscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.classes.IrListItem;
import com.evremex.payscan.views.DateFragment;
import com.evremex.payscan.views.InvoiceStatusFragment;
import com.evremex.payscan.views.IrDetailRoot;
import com.evremex.payscan.views.IrEmptyFragment;
import com.evremex.payscan.views.IrFragmentPhone;
import com.evremex.payscan.views.IrFragmentTablet;
import com.evremex.payscan.views.IrImageFragment;
import com.evremex.payscan.views.IrListFragment;
import com.evremex.payscan.views.IrSearchFragment;
import com.evremex.payscan.views.IrThumbnailFragment;
import com.evremex.payscan.views.LookUpFragment;
import com.evremex.payscan.views.MainMenuActivity;
import com.evremex.payscan.views.PoFragmentPhone;
import com.evremex.payscan.views.SortByFragment;
import com.evremex.payscan.views.WorkflowNextStepFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.Data;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Invoice registers: approval lists, search, view, images, save, email, validate, next step. */
@RunWith(ServerRunner.class)
public class InvoiceRegisterTest {

	/**
	 * A 360 by 640 dp extra-high-density screen gives the single-pane phone layout; an extra-large
	 * landscape screen gives the tablet layout with its right pane.
	 */
	private static final String PHONE = "w360dp-h640dp-xhdpi";
	private static final String TABLET = "xlarge-land";

	// ------------------------------------------------------------------ jobs

	@Test
	@Config(qualifiers = PHONE)
	public void approvalListsPageFilterRefreshAndCount() throws Exception {
		// Sets the page size to 1 before signing in, so the two-register approval list first shows
		// one row plus the load-more footer. commit writes at once, so the list reads the value.
		RuntimeEnvironment.getApplication().getSharedPreferences("payscan_preferences", 0).edit().putInt("Results per page", 1).commit();
		MainMenuActivity menu = signIn();
		// The drawer badges must read 2 for the approval list and 1 for the preferred approval
		// list before the test goes on.
		App.waitFor(() -> "2".equals(badge(menu, R.id.main_menu_ir_approval_list)) && "1".equals(badge(menu, R.id.main_menu_ir_pref_approval_list)));

		IrListFragment list = openList(menu, R.id.main_menu_ir_approval_list, 1);
		assertEquals("Displaying 1 of 2 Invoice register", App.text(menu, R.id.lbl_list_footer_display_more_subtitle));
		// Tapping the footer loads the next page; after that both ids show in order and the footer
		// hides, since nothing is left to load.
		footer(menu).performClick();
		App.waitFor(() -> ids(list).size() == 2);
		assertEquals(List.of(1001, 1002), ids(list));
		assertEquals(View.GONE, footer(menu).getVisibility());

		// The header search bar filters the rows: bright keeps only 1002, and the empty string
		// afterwards clears the filter.
		App.type(menu, R.id.list_header_search_bar, "bright");
		App.waitFor(() -> ids(list).equals(List.of(1002)));
		App.type(menu, R.id.list_header_search_bar, "");

		// Approving 1001 on the server and refreshing must drop it from the approval list and
		// lower the badge from 2 to 1.
		Data.InvoiceRegister ir = ir(1001);
		ir.workflowStatus = "Approved";
		swipe(menu);
		App.waitFor(() -> ids(list).equals(List.of(1002)));
		assertEquals("1", badge(menu, R.id.main_menu_ir_approval_list));
		// Puts the stub data back after the change to 1001, before the preferred list loads.
		StubServer.reset();

		App.click(menu, R.id.main_menu_ir_pref_approval_list);
		IrListFragment preferred = App.pane(menu, R.id.left_pane, IrListFragment.class);
		// preferred != list makes the wait check the new fragment and not the approval list still
		// in the pane.
		App.waitFor(() -> preferred != list && ids(preferred).equals(List.of(1001)));
	}

	@Test
	@Config(qualifiers = PHONE)
	public void listRowsShowTheInvoiceNumber() {
		MainMenuActivity menu = signIn();
		IrListFragment list = openList(menu, R.id.main_menu_ir_approval_list, 2);
		ListView view = list.getListView();
		// The row for 1001 is built by the adapter rather than taken from laid-out children, so it
		// is checked whatever its place on screen.
		View row = view.getAdapter().getView(ids(list).indexOf(1001), null, view);
		assertEquals("AP-5521", ((TextView) row.findViewById(R.id.lbl_ir_list_item_invoice_number)).getText().toString());
	}

	/**
	 * Searches by a vendor picked in the lookup, then by the same vendor with an ascending amount
	 * sort, then with an invoice number added. Back returns to a form that keeps its criteria, and
	 * each search gives a new list fragment.
	 */
	@Test
	@Config(qualifiers = PHONE)
	public void searchByVendorLookupSortAndInvoiceNumber() {
		MainMenuActivity menu = signIn();
		App.click(menu, R.id.main_menu_ir_search);
		App.pane(menu, R.id.left_pane, IrSearchFragment.class);
		App.click(menu, R.id.btn_search_ir_vendor);
		// pickLookup taps the row whose shown texts contain the vendor's name, then saves.
		pickLookup(menu, "Bright Electric Co.");
		App.pane(menu, R.id.left_pane, IrSearchFragment.class);
		assertEquals("Selected 1", App.text(menu, R.id.lbl_search_ir_vendor));

		App.click(menu, R.id.btn_search_ir);
		IrListFragment results = App.pane(menu, R.id.left_pane, IrListFragment.class);
		// Vendor 12's invoice registers, newest invoice date first (the screen's default sort).
		App.waitFor(() -> ids(results).equals(List.of(1006, 1002, 1009)));

		menu.onBackPressed();
		App.pane(menu, R.id.left_pane, IrSearchFragment.class);
		App.click(menu, R.id.btn_search_ir_sort_by);
		App.pane(menu, R.id.left_pane, SortByFragment.class);
		App.click(menu, R.id.btn_search_sort_by_invoice_amount);
		App.click(menu, R.id.btn_search_sort_order_asc);
		App.click(menu, R.id.btn_search_sort_by_save);
		App.pane(menu, R.id.left_pane, IrSearchFragment.class);
		App.click(menu, R.id.btn_search_ir);
		IrListFragment byAmount = App.pane(menu, R.id.left_pane, IrListFragment.class);
		// byAmount != results stops the wait from passing on the previous list; the same three ids
		// come back ordered by amount instead of by date.
		App.waitFor(() -> byAmount != results && ids(byAmount).equals(List.of(1006, 1009, 1002)));

		menu.onBackPressed();
		App.pane(menu, R.id.left_pane, IrSearchFragment.class);
		App.type(menu, R.id.edittext_search_ir_invoice_number, "7790");
		App.click(menu, R.id.btn_search_ir);
		IrListFragment narrowed = App.pane(menu, R.id.left_pane, IrListFragment.class);
		// The invoice number narrows the three to 1006, with the vendor and sort still set.
		App.waitFor(() -> narrowed != byAmount && ids(narrowed).equals(List.of(1006)));
	}

	/**
	 * Opens 1002 on a phone, checks its header and its one line, then follows the line to its
	 * detail and to that line's purchase order.
	 */
	@Test
	@Config(qualifiers = PHONE)
	public void viewIrOnPhoneWithItsLinesAndLinePo() {
		MainMenuActivity menu = signIn();
		IrListFragment list = openList(menu, R.id.main_menu_ir_approval_list, 2);
		openRow(list, 1002);
		App.pane(menu, R.id.left_pane, IrFragmentPhone.class);
		// The payee label fills in when the details have loaded, so the later reads wait on it.
		App.waitFor(() -> App.text(menu, R.id.lbl_ir_payee).length() > 0);
		assertEquals("Bright Electric Co.", App.text(menu, R.id.lbl_ir_payee));
		assertEquals("EL-7781", App.text(menu, R.id.lbl_ir_invoice_number));
		assertEquals("Overbudget", App.text(menu, R.id.lbl_ir_budget));
		assertEquals("Controller Approval", App.text(menu, R.id.lbl_ir_current_step));
		assertEquals("Riverside Plaza\nRepairs & Maintenance", App.text(menu, R.id.ir_detail_item_notes));
		assertEquals("$2,310.50", App.text(menu, R.id.ir_detail_item_amount));
		// The cash account is in the additional-info section, which is read only after it is
		// expanded.
		App.click(menu, R.id.cell_ir_additional_info_expand);
		assertEquals("Operating Cash", App.text(menu, R.id.lbl_ir_cash_account_description));

		((View) menu.findViewById(R.id.ir_detail_item_amount).getParent()).performClick();
		// The amount label's parent is the whole line row; idle lets the navigation run.
		App.idle();
		App.pane(menu, R.id.left_pane, IrDetailRoot.class);
		App.waitFor(() -> menu.findViewById(R.id.lbl_ir_detail_po) != null && App.text(menu, R.id.lbl_ir_detail_po).length() > 0);
		// The expected code is read from the server's purchase order 2002, the line's PO, rather
		// than written into the test.
		String poCode = StubServer.data().purchaseOrders.stream().filter(p -> p.id == 2002).findFirst().get().code;
		assertEquals(poCode, App.text(menu, R.id.lbl_ir_detail_po));
		App.click(menu, R.id.btn_ir_detail_po);
		PoFragmentPhone po = App.pane(menu, R.id.left_pane, PoFragmentPhone.class);
		assertEquals(2002, po.getPoId());
	}

	/**
	 * On a tablet the list opens in left_pane and the right pane shows the empty detail until a
	 * row is chosen. The detail then offers tabs for lines, workflow and images.
	 */
	@Test
	@Config(qualifiers = TABLET)
	public void viewIrOnTabletWithItsTabs() {
		MainMenuActivity menu = signIn();
		// Waits for the right pane to hold a fragment of any kind before the list is opened.
		App.pane(menu, R.id.right_pane, Fragment.class);
		IrListFragment list = openList(menu, R.id.main_menu_ir_approval_list, 2);
		App.pane(menu, R.id.right_pane, IrEmptyFragment.class);
		openRow(list, 1001);
		App.pane(menu, R.id.right_pane, IrFragmentTablet.class);
		App.waitFor(() -> App.text(menu, R.id.lbl_ir_invoice_number).length() > 0);
		assertEquals("Invoice register # 1001", App.text(menu, R.id.lbl_ir_title));
		assertEquals("Acme Plumbing Supply", App.text(menu, R.id.lbl_ir_vendor_name));
		assertEquals("December, 2026", App.text(menu, R.id.lbl_ir_post_month));
		assertEquals("Images (2)", App.text(menu, R.id.btn_ir_subview_images));
		// The lines tab shows first, and its texts arrive after the header, hence the wait.
		App.waitFor(() -> texts(menu.findViewById(R.id.frame_ir_subviews)).contains("Pipe fittings"));
		assertTrue(texts(menu.findViewById(R.id.frame_ir_subviews)).contains("$850.00"));

		App.click(menu, R.id.btn_ir_subview_workflow);
		App.waitFor(() -> texts(menu.findViewById(R.id.frame_ir_subviews)).contains("Manager Review"));

		App.click(menu, R.id.btn_ir_subview_images);
		App.waitFor(() -> thumbnailsLoaded(menu, 2));
		// Tablet thumbnails are scaled so the longer side is 150 pixels, against 80 on the phone's
		// thumbnail screen checked in showPage.
		assertEquals(150, Math.max(thumbnail(menu, 0).getIntrinsicWidth(), thumbnail(menu, 0).getIntrinsicHeight()));
		GridView grid = menu.findViewById(R.id.grid_ir_subview_images);
		// Tapping position 1 opens the second image, shown one-based as Image 2 of 2, with the
		// register beside it in left_pane.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		App.pane(menu, R.id.left_pane, IrFragmentPhone.class);
		App.pane(menu, R.id.right_pane, IrImageFragment.class);
		App.waitFor(() -> "Image 2 of 2".equals(App.text(menu, R.id.header_ir_image)) && App.text(menu, R.id.lbl_ir_payee).length() > 0);
		assertEquals("Acme Plumbing Supply", App.text(menu, R.id.lbl_ir_payee));
	}

	/**
	 * Emails 1002 without images through the dialog's positive button. The mail has subject and
	 * body but no stream, and an OK result adds one audit record for 1002.
	 */
	@Test
	@Config(qualifiers = TABLET)
	public void emailIrOnTabletWithoutImagesRecordsTheAudit() {
		MainMenuActivity menu = signIn();
		// The audit count before the email; the new record is expected at exactly this index.
		int audits = StubServer.data().auditRecords.size();
		IrListFragment list = openList(menu, R.id.main_menu_ir_approval_list, 2);
		openRow(list, 1002);
		App.pane(menu, R.id.right_pane, IrFragmentTablet.class);
		App.waitFor(() -> App.text(menu, R.id.lbl_ir_invoice_number).length() > 0);
		App.menu(menu, R.id.action_ir_email);
		App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
		Intent mail = sentMail(menu);
		assertEquals("Invoice Register #1002", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Vendor: Bright Electric Co."));
		assertFalse(mail.hasExtra(Intent.EXTRA_STREAM));
		// Hands the mail activity's result back as RESULT_OK, the path that must record the audit.
		shadowOf(menu).receiveResult(mail, Activity.RESULT_OK, null);
		App.waitFor(() -> StubServer.data().auditRecords.size() == audits + 1);
		assertEquals(1002, StubServer.data().auditRecords.get(audits).objectId);
	}

	/**
	 * Opens the second image of 1001 on a phone, shows its info and moves to the next step screen.
	 */
	@Test
	@Config(qualifiers = PHONE)
	public void imagesOnPhoneFromThumbnailsToThePage() {
		MainMenuActivity menu = signIn();
		openImage(menu, 1001, 1);
		assertEquals("Image 2 of 2", App.text(menu, R.id.header_ir_image));
		App.menu(menu, R.id.action_image_info);
		assertTrue(texts(menu.findViewById(R.id.section_ir_image_info)).contains("Park Heights Apartments"));
		App.menu(menu, R.id.action_image_next_step);
		WorkflowNextStepFragment nextStep = App.pane(menu, R.id.left_pane, WorkflowNextStepFragment.class);
		// texts ends each visible text with a newline, so the current step and its two choices
		// read as three lines with a trailing newline.
		App.waitFor(() -> texts(nextStep.getView().findViewById(R.id.root_workflow_next_step)).equals("Controller Approval\nApproved\nRejected\n"));
	}

	/**
	 * Recreates the activity while an image page shows; the test passes when recreation and the
	 * work run after it throw nothing.
	 */
	@Test
	@Config(qualifiers = PHONE)
	public void anImagePageSurvivesTheScreenBeingRecreated() {
		MainMenuActivity menu = signIn();
		openImage(menu, 1001, 1);
		menu.recreate(); // as the system does after a configuration change or process death
		App.idle();
	}

	@Test
	@Config(qualifiers = PHONE)
	public void anAttachmentOpensFromThePrivateCacheThroughTheProvider() throws Exception {
		mountStorage();
		MainMenuActivity menu = signIn();
		// Opens 1001's attachment list and taps the first attachment; the intent the app starts is
		// then read.
		openRow(openList(menu, R.id.main_menu_ir_approval_list, 2), 1001);
		App.pane(menu, R.id.left_pane, IrFragmentPhone.class);
		App.waitFor(() -> App.text(menu, R.id.lbl_ir_payee).length() > 0);
		App.click(menu, R.id.btn_ir_attachment_list_show);
		ViewGroup rows = menu.findViewById(R.id.root_ir_attachments);
		App.waitFor(() -> rows.findViewById(R.id.lbl_attachment_list_item_description) != null);
		((View) rows.findViewById(R.id.lbl_attachment_list_item_description).getParent()).performClick();
		App.waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
		// The started intent carries the viewing intent in EXTRA_INTENT, as a chooser intent does.
		// Its data must be a content URI of the app's file provider under the cache folder, with
		// the file's type.
		Intent view = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("content://com.evremex.payscan.provider/cache/.Payscan/quote.txt text/plain", view.getData() + " " + view.getType());
	}

	@Test
	@Config(qualifiers = PHONE)
	public void saveImageWritesThePngAndScansIt() {
		mountStorage();
		MainMenuActivity menu = signIn();
		openImage(menu, 1002, 0);
		App.menu(menu, R.id.action_image_save);
		File png = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "invoice_1002_image_0.png");
		assertTrue(png.exists());
		assertNotNull(BitmapFactory.decodeFile(png.getPath()));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(png.getAbsolutePath()));
		assertEquals(menu.getString(R.string.dialog_image_saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = PHONE)
	public void emailIrWithImagesRecordsTheAuditAndImageScreenSendsItsPage() {
		mountStorage();
		MainMenuActivity menu = signIn();
		int audits = StubServer.data().auditRecords.size();
		IrListFragment list = openList(menu, R.id.main_menu_ir_approval_list, 2);
		openRow(list, 1001);
		App.waitFor(() -> App.text(menu, R.id.lbl_ir_payee).length() > 0);
		App.menu(menu, R.id.action_ir_email);
		App.press(App.dialog(), DialogInterface.BUTTON_NEGATIVE);
		Intent mail = sentMail(menu);
		assertEquals("Invoice Register #1001", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Invoice #: AP-5521"));
		ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Two streams for the register's two images, each a file provider URI; the second ends in
		// image index 1.
		assertEquals(2, streams.size());
		assertEquals("com.evremex.payscan.provider", streams.get(1).getAuthority());
		assertTrue(streams.get(1).getPath().endsWith("invoice_1001_image_1.png"));

		shadowOf(menu).receiveResult(mail, Activity.RESULT_OK, null);
		App.waitFor(() -> StubServer.data().auditRecords.size() == audits + 1);
		Data.AuditRecord audit = StubServer.data().auditRecords.get(audits);
		assertEquals(1001, audit.objectId);
		assertEquals("Audit Email Sent", audit.message);

		// Choosing it again composes one mail, not one per image.
		App.menu(menu, R.id.action_ir_email);
		App.press(App.dialog(), DialogInterface.BUTTON_NEGATIVE);
		// Takes the one mail. The wait below lets the progress dialogs close, so any further mail
		// would already have been started.
		sentMail(menu);
		App.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		// No further activity was started for a result, so exactly one mail was composed.
		assertNull(shadowOf(menu).getNextStartedActivityForResult());

		// From the images button to page 0, whose email with the positive button attaches that
		// page alone.
		App.click(menu, R.id.btn_ir_images);
		showPage(menu, 0);
		App.menu(menu, R.id.action_image_email);
		App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
		ArrayList<Uri> page = sentMail(menu).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, page.size());
		assertTrue(page.get(0).getPath().endsWith("invoice_1001_image_0.png"));
	}

	/**
	 * Validating 1001 on a tablet shows the server's reason for refusal in a dialog.
	 */
	@Test
	@Config(qualifiers = TABLET)
	public void validateShowsTheServersReasonsOnTablet() {
		MainMenuActivity menu = signIn();
		IrListFragment list = openList(menu, R.id.main_menu_ir_approval_list, 2);
		openRow(list, 1001);
		App.pane(menu, R.id.right_pane, IrFragmentTablet.class);
		App.waitFor(() -> App.text(menu, R.id.lbl_ir_invoice_number).length() > 0);
		App.click(menu, R.id.btn_ir_validate);
		// message waits past the loading dialog, so the result dialog is the one read.
		assertEquals("Vendor acme requires a purchase order on every line.", App.message(message(menu)));
	}

	/**
	 * Validating 1002 on a phone shows the app's valid message.
	 */
	@Test
	@Config(qualifiers = PHONE)
	public void validateShowsValidOnPhone() {
		MainMenuActivity menu = signIn();
		IrListFragment list = openList(menu, R.id.main_menu_ir_approval_list, 2);
		openRow(list, 1002);
		App.waitFor(() -> App.text(menu, R.id.lbl_ir_payee).length() > 0);
		App.click(menu, R.id.btn_ir_validate);
		assertEquals(menu.getString(R.string.valid_ir), App.message(message(menu)));
	}

	/**
	 * Moves 1002 through next step on a phone with a note. After saving, the list comes back
	 * without 1002, and the server's record reads Approved with the note last in its history.
	 */
	@Test
	@Config(qualifiers = PHONE)
	public void nextStepApprovesTheIrAndItLeavesTheList() throws Exception {
		// Fetched before signing in; the final asserts read this same object, so they see the
		// server's changes to it.
		Data.InvoiceRegister ir = ir(1002);
		MainMenuActivity menu = signIn();
		IrListFragment list = openList(menu, R.id.main_menu_ir_approval_list, 2);
		openRow(list, 1002);
		App.waitFor(() -> App.text(menu, R.id.lbl_ir_payee).length() > 0);
		App.click(menu, R.id.btn_ir_next_step);
		App.pane(menu, R.id.left_pane, WorkflowNextStepFragment.class);
		// Waits for the step choices to load; this register's step gives three children.
		App.waitFor(() -> ((ViewGroup) menu.findViewById(R.id.root_workflow_next_step)).getChildCount() == 3);
		App.type(menu, R.id.workflow_next_step_notes, "Looks right");
		// No choice is tapped before saving, yet the server must record Approved.
		App.click(menu, R.id.workflow_next_step_save);
		IrListFragment back = App.pane(menu, R.id.left_pane, IrListFragment.class);
		App.waitFor(() -> ids(back).equals(List.of(1001)));
		assertEquals("Approved", ir.workflowStatus);
		assertEquals("Looks right", ir.history.get(ir.history.size() - 1).notes);
	}

	/**
	 * On a tablet next step opens in popup_main_menu_root. After saving, the detail pane goes back
	 * to empty and the approval list drops 1001.
	 */
	@Test
	@Config(qualifiers = TABLET)
	public void nextStepOnTabletMovesTheIrAndEmptiesTheDetail() throws Exception {
		Data.InvoiceRegister ir = ir(1001);
		MainMenuActivity menu = signIn();
		IrListFragment list = openList(menu, R.id.main_menu_ir_approval_list, 2);
		openRow(list, 1001);
		App.pane(menu, R.id.right_pane, IrFragmentTablet.class);
		App.waitFor(() -> App.text(menu, R.id.lbl_ir_invoice_number).length() > 0);
		App.click(menu, R.id.btn_ir_next_step);
		App.pane(menu, R.id.popup_main_menu_root, WorkflowNextStepFragment.class);
		ViewGroup steps = (ViewGroup) menu.findViewById(R.id.root_workflow_next_step);
		App.waitFor(() -> steps.getChildCount() == 3);
		// Child 1 is tapped as the choice; the server must record Approved.
		steps.getChildAt(1).performClick();
		App.click(menu, R.id.workflow_next_step_save);
		App.pane(menu, R.id.right_pane, IrEmptyFragment.class);
		App.waitFor(() -> ids(list).equals(List.of(1002)));
		assertEquals("Approved", ir.workflowStatus);
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	@Config(qualifiers = PHONE)
	public void nextStepNeedsNotesForRejectionAndShowsTheServersRefusal() throws Exception {
		// Finds 1003 by invoice number and opens next step, whose two children are the choices.
		// The second choice without notes is stopped by the app, the first is refused by the
		// server, and the record stays InProgress.
		MainMenuActivity menu = signIn();
		App.click(menu, R.id.main_menu_ir_search);
		App.pane(menu, R.id.left_pane, IrSearchFragment.class);
		App.type(menu, R.id.edittext_search_ir_invoice_number, "GL-0412");
		App.click(menu, R.id.btn_search_ir);
		IrListFragment results = App.pane(menu, R.id.left_pane, IrListFragment.class);
		App.waitFor(() -> ids(results).equals(List.of(1003)));
		openRow(results, 1003);
		App.waitFor(() -> App.text(menu, R.id.lbl_ir_payee).length() > 0);
		App.click(menu, R.id.btn_ir_next_step);
		ViewGroup steps = (ViewGroup) App.pane(menu, R.id.left_pane, WorkflowNextStepFragment.class).getView().findViewById(R.id.root_workflow_next_step);
		App.waitFor(() -> steps.getChildCount() == 2);

		steps.getChildAt(1).performClick();
		App.click(menu, R.id.workflow_next_step_save);
		assertEquals(menu.getString(R.string.notes_is_required), App.message(message(menu)));
		// Dismissed so the next message() call reads the server's reply and not this dialog.
		message(menu).dismiss();

		steps.getChildAt(0).performClick();
		App.click(menu, R.id.workflow_next_step_save);
		AlertDialog refused = message(menu);
		assertEquals("John Smith is not an approver of step 'Property Manager' of Invoice register 1003.", App.message(refused));
		// Read afresh from the server's list to show that the refused step changed nothing.
		assertEquals("InProgress", StubServer.data().invoiceRegisters.stream().filter(i -> i.id == 1003).findFirst().get().workflowStatus);
	}

	/**
	 * Each search must replace the result list: by expense type, then after reset by post month,
	 * then with posted status added. Next comes an invoice number that matches nothing, and last a
	 * changed password that brings the sign-in error.
	 */
	@Test
	@Config(qualifiers = PHONE)
	public void searchByExpenseTypePostMonthAndStatusWithoutMatchesAndRefused() {
		MainMenuActivity menu = signIn();
		App.click(menu, R.id.main_menu_ir_search);
		App.pane(menu, R.id.left_pane, IrSearchFragment.class);
		App.click(menu, R.id.btn_search_ir_expense_type);
		pickLookup(menu, "Recoverable");
		App.pane(menu, R.id.left_pane, IrSearchFragment.class);
		App.click(menu, R.id.btn_search_ir);
		IrListFragment recoverable = App.pane(menu, R.id.left_pane, IrListFragment.class);
		App.waitFor(() -> ids(recoverable).equals(List.of(1003, 1007)));

		menu.onBackPressed();
		App.pane(menu, R.id.left_pane, IrSearchFragment.class);
		// Reset clears the chosen criteria, as the empty expense type label shows.
		App.click(menu, R.id.btn_search_ir_reset);
		assertEquals("", App.text(menu, R.id.lbl_search_ir_expense_type));
		App.click(menu, R.id.btn_search_ir_post_month);
		App.pane(menu, R.id.left_pane, DateFragment.class);
		// The eleventh month at both ends makes a one-month range, shown as November on the form.
		pickMonth(menu, R.id.btn_search_date_from_date, 11, 2026);
		pickMonth(menu, R.id.btn_search_date_to_date, 11, 2026);
		App.click(menu, R.id.btn_search_date_save);
		App.pane(menu, R.id.left_pane, IrSearchFragment.class);
		assertEquals("From: November, 2026", App.text(menu, R.id.lbl_search_ir_post_month_from));
		App.click(menu, R.id.btn_search_ir);
		IrListFragment november = App.pane(menu, R.id.left_pane, IrListFragment.class);
		App.waitFor(() -> november != recoverable && ids(november).equals(List.of(1009, 1003, 1004)));

		menu.onBackPressed();
		App.pane(menu, R.id.left_pane, IrSearchFragment.class);
		App.click(menu, R.id.btn_search_ir_invoice_status);
		App.pane(menu, R.id.left_pane, InvoiceStatusFragment.class);
		// Adds posted status to the post-month search, so of the three registers only 1009 is
		// left.
		App.click(menu, R.id.search_invoice_status_posted);
		App.click(menu, R.id.save);
		App.pane(menu, R.id.left_pane, IrSearchFragment.class);
		App.click(menu, R.id.btn_search_ir);
		IrListFragment posted = App.pane(menu, R.id.left_pane, IrListFragment.class);
		App.waitFor(() -> posted != november && ids(posted).equals(List.of(1009)));

		menu.onBackPressed();
		App.pane(menu, R.id.left_pane, IrSearchFragment.class);
		App.type(menu, R.id.edittext_search_ir_invoice_number, "no-such-invoice");
		App.click(menu, R.id.btn_search_ir);
		IrListFragment none = App.pane(menu, R.id.left_pane, IrListFragment.class);
		// Waits for the new list's adapter, since an empty result gives no ids to wait for.
		App.waitFor(() -> none != posted && none.getListAdapter() != null);
		assertEquals(0, ids(none).size());
		// An empty result has no load-more footer.
		assertEquals(View.GONE, footer(menu).getVisibility());

		menu.onBackPressed();
		App.pane(menu, R.id.left_pane, IrSearchFragment.class);
		// Changes the password the server checks, so the search request fails with the sign-in
		// error; finally restores it even if the assert fails.
		StubServer.data().userByCode("jsmith").password = "changed";
		try {
			App.click(menu, R.id.btn_search_ir);
			assertEquals("Invalid user name or password.", App.message(App.dialog()));
		} finally {
			StubServer.data().userByCode("jsmith").password = "payscan1";
		}
	}

	/**
	 * The warning is reset just before three requests: the approval list, validate and the
	 * thumbnails. Each must complete once its warning is accepted.
	 */
	@Test
	@Config(qualifiers = PHONE)
	public void certificateWarningOnListValidateAndThumbnailsRetriesAfterAcceptance() {
		MainMenuActivity menu = signIn();
		// Reset again after signIn, so the list request that follows meets the warning.
		App.resetCertificateWarning();
		App.click(menu, R.id.main_menu_ir_approval_list);
		IrListFragment list = App.pane(menu, R.id.left_pane, IrListFragment.class);
		App.waitFor(App::acceptCertificate);
		App.waitFor(() -> ids(list).equals(List.of(1001, 1002)));

		openRow(list, 1002);
		App.waitFor(() -> App.text(menu, R.id.lbl_ir_payee).length() > 0);
		App.resetCertificateWarning();
		App.click(menu, R.id.btn_ir_validate);
		App.waitFor(App::acceptCertificate);
		assertEquals(menu.getString(R.string.valid_ir), App.message(message(menu)));
		message(menu).dismiss();

		App.resetCertificateWarning();
		App.click(menu, R.id.btn_ir_images);
		App.waitFor(App::acceptCertificate);
		showPage(menu, 0);
	}

	// ------------------------------------------------------------------ helpers

	/** Keeps an IR's workflow state and puts it back after a test moved it. */
	/** IR id as the server now holds it. */
	private static Data.InvoiceRegister ir(int id) {
		return Data.find(StubServer.data().invoiceRegisters, id);
	}

	/** Signs in and waits for the start's dashboard and badge counts (they run before any later task). */
	private static MainMenuActivity signIn() {
		// Waits until both drawer badges show a number, so the start's work is done before a test
		// acts.
		App.resetCertificateWarning();
		MainMenuActivity menu = App.signIn("jsmith", "payscan1");
		App.waitFor(() -> !badge(menu, R.id.main_menu_ir_approval_list).isEmpty() && !badge(menu, R.id.main_menu_ir_pref_approval_list).isEmpty());
		return menu;
	}

	/** A device with mounted shared storage (Pictures under it) where the app may write. */
	private static void mountStorage() {
		// A mounted state plus a public directory rooted at external storage makes the Pictures
		// folder resolve under it; the write permission is granted for saving.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private static String badge(MainMenuActivity menu, int row) {
		TextView count = menu.findViewById(row).findViewById(R.id.lbl_list_item_drawer_count);
		// A hidden count label reads as empty, which signIn waits past.
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	/** Sets a month in the month picker that the button opens and saves it. */
	private static void pickMonth(MainMenuActivity menu, int button, int month, int year) {
		App.click(menu, button);
		// Takes the picker as the top dialog, unlike BudgetComparisonTest, which looks up the
		// fragment tagged dialog.
		AlertDialog picker = App.dialog();
		((NumberPicker) picker.findViewById(R.id.month_picker)).setValue(month);
		((NumberPicker) picker.findViewById(R.id.year_picker)).setValue(year);
		App.press(picker, DialogInterface.BUTTON_POSITIVE);
	}

	/** The dialog on top once it is not the progress dialog. */
	private static AlertDialog message(MainMenuActivity menu) {
		// Polls until the top dialog's message is neither the loading nor the saving text.
		App.waitFor(() -> !menu.getString(R.string.loading).equals(App.message(App.dialog()))
				&& !menu.getString(R.string.saving).equals(App.message(App.dialog())));
		return App.dialog();
	}

	/** The list's "load more" footer. */
	private static View footer(MainMenuActivity menu) {
		// The footer row is two levels above its title label.
		return (View) menu.findViewById(R.id.lbl_list_footer_display_more_title).getParent().getParent();
	}

	private static IrListFragment openList(MainMenuActivity menu, int row, int rows) {
		App.click(menu, row);
		IrListFragment list = App.pane(menu, R.id.left_pane, IrListFragment.class);
		// Waits for exactly this many ids, so callers pass the count the stub data gives that
		// list.
		App.waitFor(() -> ids(list).size() == rows);
		return list;
	}

	/** The IR ids the list shows, in order. */
	private static List<Integer> ids(IrListFragment list) {
		List<Integer> ids = new ArrayList<>();
		// Returns an empty list while the fragment has no view or the list no adapter, so callers
		// can poll before the list exists.
		ListView view = list.getView() == null ? null : list.getListView();
		if (view == null || view.getAdapter() == null) {
			return ids;
		}
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// Only IrListItem entries count, so footer entries are left out.
			if (view.getAdapter().getItem(i) instanceof IrListItem) {
				ids.add(((IrListItem) view.getAdapter().getItem(i)).getIrId());
			}
		}
		return ids;
	}

	private static void openRow(IrListFragment list, int irId) {
		// The index among IrListItem entries is used as the adapter position, so the data rows are
		// expected to start at position 0.
		int position = ids(list).indexOf(irId);
		assertTrue("no row " + irId, position >= 0);
		ListView view = list.getListView();
		// The row view is built by the adapter instead of taken from laid-out children, so rows
		// off screen can be opened too.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
		App.idle();
	}

	/** Pulls the swipe-refresh, as the gesture would: its listener runs. */
	private static void swipe(MainMenuActivity menu) throws Exception {
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) ((View) menu.findViewById(android.R.id.list).getParent());
		// setRefreshing(true) shows the spinner but does not call the refresh listener. The
		// private mListener field is therefore read by reflection and its onRefresh run directly.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		refresh.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
		App.idle();
	}

	/** Ticks the lookup row showing the text and saves the selection. */
	private static void pickLookup(MainMenuActivity menu, String text) {
		LookUpFragment lookUp = App.pane(menu, R.id.left_pane, LookUpFragment.class);
		ListView rows = (ListView) lookUp.getView().findViewById(android.R.id.list);
		// Rows are matched on any text they show, so a displayed name is enough to find one.
		App.waitFor(() -> rowWith(rows, text) != null);
		rowWith(rows, text).performClick();
		App.idle();
		App.click(menu, R.id.btn_search_lookup_save);
	}

	private static View rowWith(ListView rows, String text) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Only laid-out children are searched, so the row must be on screen.
			if (texts(rows.getChildAt(i)).contains(text)) {
				return rows.getChildAt(i);
			}
		}
		return null;
	}

	/** From the approval list (phone): the IR, its thumbnails, then page `index` of its images. */
	private static void openImage(MainMenuActivity menu, int irId, int index) {
		// Expects the two-row approval list.
		IrListFragment list = openList(menu, R.id.main_menu_ir_approval_list, 2);
		openRow(list, irId);
		App.waitFor(() -> App.text(menu, R.id.lbl_ir_payee).length() > 0);
		App.click(menu, R.id.btn_ir_images);
		showPage(menu, index);
	}

	private static void showPage(MainMenuActivity menu, int index) {
		App.pane(menu, R.id.left_pane, IrThumbnailFragment.class);
		GridView grid = menu.findViewById(R.id.grid_ir_thumbnail);
		// Waits until every thumbnail the adapter holds has its drawable.
		App.waitFor(() -> thumbnailsLoaded(menu, grid.getAdapter().getCount()));
		// Phone thumbnails are scaled so the longer side is 80 pixels.
		assertEquals(80, Math.max(thumbnail(menu, 0).getIntrinsicWidth(), thumbnail(menu, 0).getIntrinsicHeight()));
		// The page counts as ready once its image view is visible.
		grid.performItemClick(grid.getChildAt(index), index, index);
		App.pane(menu, R.id.left_pane, IrImageFragment.class);
		App.waitFor(() -> {
			View page = menu.findViewById(R.id.img_list_item_ir_image);
			return page != null && page.getVisibility() == View.VISIBLE;
		});
	}

	private static boolean thumbnailsLoaded(MainMenuActivity menu, int count) {
		GridView grid = menu.findViewById(R.id.grid_ir_thumbnail);
		// On a tablet the thumbnails are in the images tab's grid, which is used when the phone
		// grid is absent.
		if (grid == null) {
			grid = menu.findViewById(R.id.grid_ir_subview_images);
		}
		// Fewer laid-out children than expected means the thumbnails are not loaded yet.
		if (grid == null || grid.getChildCount() < count) {
			return false;
		}
		for (int i = 0; i < count; i++) {
			android.widget.ImageView image = firstImage(grid.getChildAt(i));
			if (image == null || image.getDrawable() == null) {
				return false;
			}
		}
		return true;
	}

	private static android.graphics.drawable.Drawable thumbnail(MainMenuActivity menu, int index) {
		GridView grid = menu.findViewById(R.id.grid_ir_thumbnail);
		if (grid == null) {
			grid = menu.findViewById(R.id.grid_ir_subview_images);
		}
		// Throws if the index has no laid-out child or no image, so callers check thumbnailsLoaded
		// first.
		return firstImage(grid.getChildAt(index)).getDrawable();
	}

	private static android.widget.ImageView firstImage(View view) {
		// Depth-first in child order, the view itself first; the first ImageView found wins, and
		// null comes back when the tree has none.
		if (view instanceof android.widget.ImageView) {
			return (android.widget.ImageView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				android.widget.ImageView found = firstImage(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The mail the app handed to an email app (skipping other started activities). */
	private static Intent sentMail(MainMenuActivity menu) {
		Intent[] mail = new Intent[1];
		App.waitFor(() -> {
			// Each poll takes the next activity started for a result and drops any that is not
			// ACTION_SEND_MULTIPLE, so earlier starts are skipped. The result goes into a
			// one-element array because the lambda cannot assign a local.
			ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
			if (started != null && Intent.ACTION_SEND_MULTIPLE.equals(started.intent.getAction())) {
				mail[0] = started.intent;
			}
			return mail[0] != null;
		});
		return mail[0];
	}

	/** All texts shown under the view, one string. */
	private static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// A view that is not VISIBLE is skipped with all its children, so hidden sections add
		// nothing.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			// Buttons are TextViews too, so their labels are collected as well, each followed by a
			// newline.
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
