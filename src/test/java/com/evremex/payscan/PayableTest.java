/*
 * Robolectric tests of the payables screens on phone and tablet layouts, run by ServerRunner
 * against StubServer's data. Each test signs in through App, which stores the running
 * MainMenuActivity in the menu field. The test then drives views by resource id and waits for
 * background loads to finish. Server-side effects such as workflow status, history notes and audit
 * records are checked by reading StubServer.data() directly. Some tests change that shared data
 * and put it back in a finally block, so later tests still see the seeded values.
 */
package com.evremex.payscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evremex.payscan.classes.LookupItem;
import com.evremex.payscan.classes.PayableListItem;
import com.evremex.payscan.views.DateFragment;
import com.evremex.payscan.views.LookUpFragment;
import com.evremex.payscan.views.MainMenuActivity;
import com.evremex.payscan.views.PayableEmptyFragment;
import com.evremex.payscan.views.PayableFragmentPhone;
import com.evremex.payscan.views.PayableFragmentTablet;
import com.evremex.payscan.views.PayableImageFragment;
import com.evremex.payscan.views.PayableListFragment;
import com.evremex.payscan.views.PayableSearchFragment;
import com.evremex.payscan.views.PayableSubviewImageListFragment;
import com.evremex.payscan.views.PayableThumbnailFragment;
import com.evremex.payscan.views.WorkflowNextStepFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import stubserver.Data;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ServerRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PayableTest {

	/**
	 * Set by signIn, and used by every helper that finds views or reads dialogs.
	 */
	private MainMenuActivity menu;

	// ---------------------------------------------------------------- approval list

	@Test
	public void approvalListShowsPayablesAwaitingTheUserFiltersAndLoadsMore() {
		signIn("jsmith", "payscan1");
		// The page size is set to 1 after signing in but before the list opens, so the first load
		// shows one of the two payables and offers a load-more footer.
		menu.getSharedPreferences(menu.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
				.putInt(menu.getString(R.string.results_per_page), 1).commit();
		PayableListFragment list = open(R.id.main_menu_payable_approval_list);
		assertEquals("[3001]", ids(list).toString());
		View footer = list.getListView().findViewById(R.id.lbl_list_footer_display_more_subtitle);
		assertEquals("Displaying 1 of 2 Payables", ((TextView) footer).getText().toString());
		// The main-menu badge shows the server's total of 2, not the single row loaded.
		assertEquals("2", badge());

		while (footer.getParent() != list.getListView()) footer = (View) footer.getParent();
		footer.performClick();
		App.waitFor(() -> ids(list).size() == 2);
		assertEquals("[3001, 3002]", ids(list).toString());

		// Only the second payable matches "osc"; the filter works on rows already loaded, and the
		// assertion that follows reads the list right away.
		App.type(menu, R.id.list_header_search_bar, "osc");
		assertEquals("[3002]", ids(list).toString());
	}

	// ---------------------------------------------------------------- search

	@Test
	public void searchByPropertyAndPostMonthListsMatchingPayablesByControlNumber() {
		signIn("jsmith", "payscan1");
		App.click(menu, R.id.main_menu_payable_search);
		App.pane(menu, R.id.left_pane, PayableSearchFragment.class);
		App.click(menu, R.id.btn_search_payable_property);
		// Ticks the property row and saves, which returns to the search form.
		chooseInLookup("Oak Street Offices");
		// The month pickers count months from 1 to 12, so 9 to 12 spans the last four months of
		// the year.
		postMonths(9, 2026, 12, 2026);
		PayableListFragment list = search();
		// Only the two payables in that property and month range are listed, in this order.
		assertEquals("[3007, 3004]", ids(list).toString());
	}

	// ---------------------------------------------------------------- view

	@Test
	public void phoneShowsThePayableItsLinesAndItsInvoiceRegistersImages() {
		openPayable(3001, PayableFragmentPhone.class);
		assertEquals("Bright Electric Co.", App.text(menu, R.id.lbl_payable_payee));
		assertEquals("Emergency generator repair", App.text(menu, R.id.list_item_payable_detail_notes));
		assertEquals("(2)", App.text(menu, R.id.lbl_payable_image));

		App.click(menu, R.id.btn_payable_images);
		PayableThumbnailFragment thumbnails = App.pane(menu, R.id.left_pane, PayableThumbnailFragment.class);
		AdapterView<?> grid = thumbnails.getView().findViewById(R.id.grid_payable_thumbnail);
		// The grid adapter first holds empty entries. Both thumbnails count as loaded only once
		// their data has arrived.
		App.waitFor(() -> loaded(grid.getAdapter()) == 2);
		App.resetCertificateWarning(); // the page asks about the certificate anew, and accepting it loads the page
		// Position 1 is the second thumbnail, which gives the header "Image 2 of 2".
		grid.performItemClick(null, 1, 1);
		PayableImageFragment image = App.pane(menu, R.id.left_pane, PayableImageFragment.class);
		App.waitFor(App::acceptCertificate);
		App.waitFor(() -> imageShown(image.getView()));
		assertEquals("Image 2 of 2", App.text(menu, R.id.header_payable_image));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()); // as on a device
		App.menu(menu, R.id.action_image_email);
		// The positive button of the email dialog sends this one page.
		App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
		ArrayList<Uri> page = shadowOf(menu).getNextStartedActivityForResult().intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals("com.evremex.payscan.provider", page.get(0).getAuthority()); // the mail app may read no file URI
		menu.recreate(); // as the system does after a configuration change or process death
		// Runs the recreated activity's lifecycle; the test passes if nothing throws while the
		// screens restore.
		App.idle();
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletShowsThePayableAndItsImagesBesideTheInformationPane() {
		openPayable(3001, PayableFragmentTablet.class);
		assertEquals("Bright Electric Co.", App.text(menu, R.id.lbl_payable_payee_name));
		App.click(menu, R.id.btn_payable_subview_images);
		// On the tablet the image grid is a subview fragment found by its "subview" tag, not a
		// pane.
		PayableSubviewImageListFragment images = App.fragment(menu, "subview", PayableSubviewImageListFragment.class);
		AdapterView<?> grid = images.getView().findViewById(R.id.grid_payable_subview_images);
		App.waitFor(() -> loaded(grid.getAdapter()) == 2);

		grid.performItemClick(null, 0, 0);
		// The tablet opens the image in the right pane, beside the payable.
		PayableImageFragment image = App.pane(menu, R.id.right_pane, PayableImageFragment.class);
		App.waitFor(() -> imageShown(image.getView()));
		// After that, the left pane shows the payable's information screen, which fills in its
		// payee once loaded.
		App.pane(menu, R.id.left_pane, PayableFragmentPhone.class);
		App.waitFor(() -> "Bright Electric Co.".equals(App.text(menu, R.id.lbl_payable_payee)));
	}

	// ---------------------------------------------------------------- next step

	@Test
	public void phoneApprovesAPayableFromItsImageWhichLeavesTheList() {
		openPayable(3001, PayableFragmentPhone.class);
		App.click(menu, R.id.btn_payable_images);
		PayableThumbnailFragment thumbnails = App.pane(menu, R.id.left_pane, PayableThumbnailFragment.class);
		((AdapterView<?>) thumbnails.getView().findViewById(R.id.grid_payable_thumbnail)).performItemClick(null, 0, 0);
		App.pane(menu, R.id.left_pane, PayableImageFragment.class);
		App.menu(menu, R.id.action_image_next_step);
		chooseNextStep("Approved", "");
		PayableListFragment list = App.pane(menu, R.id.left_pane, PayableListFragment.class);
		// An approved payable is no longer awaiting this user, so the reloaded approval list keeps
		// only the other one.
		App.waitFor(() -> list.getListAdapter() != null && ids(list).equals(List.of(3002)));
		assertEquals(Data.APPROVED, payable(3001).workflowStatus);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletRejectsAPayableWithNotes() {
		openPayable(3001, PayableFragmentTablet.class);
		App.click(menu, R.id.btn_payable_next_step);
		chooseNextStep("Rejected", "Duplicate of EL-7701");
		// After a rejection the tablet's right pane shows the empty placeholder, because the
		// payable has left the list.
		App.pane(menu, R.id.right_pane, PayableEmptyFragment.class);
		Data.Payable p = payable(3001);
		assertEquals(Data.REJECTED, p.workflowStatus);
		// The notes typed with the step are stored on the newest entry of the payable's history.
		assertEquals("Duplicate of EL-7701", p.history.get(p.history.size() - 1).notes);
	}

	// ---------------------------------------------------------------- e-mail

	@Test
	public void phoneEmailsThePayableWithItsImagesAndRecordsTheAudit() throws Exception {
		openPayable(3001, PayableFragmentPhone.class);
		emailWithImagesAndCheck(3001);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletEmailsThePayableWithItsImagesAndRecordsTheAudit() throws Exception {
		openPayable(3001, PayableFragmentTablet.class);
		emailWithImagesAndCheck(3001);
	}

	@Test
	public void phoneEmailingWithImagesASecondTimeOpensOneMail() throws Exception {
		openPayable(3001, PayableFragmentPhone.class);
		emailWithImagesAndCheck(3001);
		// The second send must not start a mail for each image download as well as one at the end;
		// one mail means downloads that were already done are not sent again.
		assertEquals(1, mailsOfAnotherEmailWithImages());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletEmailingWithImagesASecondTimeOpensOneMail() throws Exception {
		openPayable(3001, PayableFragmentTablet.class);
		emailWithImagesAndCheck(3001);
		assertEquals(1, mailsOfAnotherEmailWithImages());
	}

	@Test
	public void anAttachmentOpensFromThePrivateCacheThroughTheProvider() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A text attachment is added to the server data for this test only; the finally block
		// removes it so other tests keep the seeded list.
		Data.Attachment note = new Data.Attachment();
		note.id = 901;
		note.objectType = Data.PAYABLE;
		note.objectId = 3001;
		note.attachmentTypeId = 1;
		note.fileName = "remittance.txt";
		note.description = "Remittance";
		note.date = "2026-12-03";
		// The server holds attachment contents as Base64 text.
		note.data = java.util.Base64.getEncoder().encodeToString("Paid in full".getBytes());
		StubServer.data().attachments.add(note);
		try {
			openPayable(3001, PayableFragmentPhone.class);
			// The permission is granted after opening the payable, but before the attachment is
			// opened.
			shadowOf(menu.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			App.click(menu, R.id.btn_payable_attachment_list_show);
			ViewGroup rows = menu.findViewById(R.id.root_payable_attachments);
			App.waitFor(() -> rows.findViewById(R.id.lbl_attachment_list_item_description) != null);
			((View) rows.findViewById(R.id.lbl_attachment_list_item_description).getParent()).performClick();
			App.waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
			// The activity that was started is a wrapper whose EXTRA_INTENT holds the actual view
			// intent.
			Intent view = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			// The file is served from the app's cache through its own content provider. The MIME
			// type text/plain matches the .txt name.
			assertEquals("content://com.evremex.payscan.provider/cache/.Payscan/remittance.txt text/plain", view.getData() + " " + view.getType());
		} finally {
			StubServer.data().attachments.remove(note);
		}
	}

	// ---------------------------------------------------------------- rules and error paths

	@Test
	public void januaryPostMonthBoundsAreSentAndAnEmptySearchShowsNoRowsARefusedOneItsReason() {
		signIn("jsmith", "payscan1");
		App.click(menu, R.id.main_menu_payable_search);
		App.pane(menu, R.id.left_pane, PayableSearchFragment.class);
		// Both bounds fall in month 1, and no seeded payable matches them, so the list loads with
		// no rows.
		postMonths(1, 2026, 1, 2026);
		PayableListFragment list = search();
		assertEquals("[]", ids(list).toString());

		menu.onBackPressed();
		App.pane(menu, R.id.left_pane, PayableSearchFragment.class);
		// Changing the password on the server makes the app's stored credentials fail on the next
		// search; the finally block restores it for later tests.
		StubServer.data().userByCode("jsmith").password = "changed";
		try {
			App.click(menu, R.id.btn_search_payable);
			// The server's refusal is shown in a dialog with its own reason text.
			assertEquals("Invalid user name or password.", App.message(App.dialog()));
		} finally {
			StubServer.data().userByCode("jsmith").password = "payscan1";
		}
	}

	@Test
	public void nextStepRefusedByTheServerShowsItsMessageAndLeavesThePayable() {
		signIn("jsmith", "payscan1");
		App.click(menu, R.id.main_menu_payable_search);
		App.pane(menu, R.id.left_pane, PayableSearchFragment.class);
		// Searching by this control number lists payable 3004, whose step this user may not
		// approve.
		App.type(menu, R.id.edittext_search_payable_control_number, "P-3004");
		PayableListFragment list = search();
		tap(list, 3004);
		App.pane(menu, R.id.left_pane, PayableFragmentPhone.class);
		App.waitFor(() -> App.text(menu, R.id.lbl_payable_payee).length() > 0);
		App.click(menu, R.id.btn_payable_next_step);
		chooseNextStep("Approved", "");
		AlertDialog dialog = App.dialog();
		assertEquals("John Smith is not an approver of step 'Treasury' of Payable 3004.", App.message(dialog));
		// The refused step leaves the payable's current step id as it was.
		assertEquals(52, payable(3004).currentStepId);
		// The save button is enabled again, so the user can retry or choose another step.
		assertTrue(menu.findViewById(R.id.workflow_next_step_save).isEnabled());
	}

	// ---------------------------------------------------------------- helpers

	private void signIn(String user, String password) {
		// Resets the certificate prompt so sign-in takes the same path in every test.
		App.resetCertificateWarning();
		menu = App.signIn(user, password);
		// The dashboard's count tasks must end before another screen replaces it.
		App.waitFor(() -> IntStream.of(R.id.spinner_dashboard_po_open, R.id.spinner_dashboard_ir_rejected,
				R.id.spinner_dashboard_payable_unposted_batches).mapToObj(id -> (View) menu.findViewById(id))
				.allMatch(v -> v == null || v.getVisibility() != View.VISIBLE));
	}

	/** Signs in as jsmith, opens the approval list and taps the payable; waits for its screen to load. */
	private <T extends Fragment> T openPayable(int id, Class<T> type) {
		signIn("jsmith", "payscan1");
		tap(open(R.id.main_menu_payable_approval_list), id);
		// On the tablet the payable opens in the right pane; the phone screen uses the left pane.
		T screen = App.pane(menu, type == PayableFragmentTablet.class ? R.id.right_pane : R.id.left_pane, type);
		// The title contains the payable id only once its data has loaded. For example, payable
		// 3001 waits for "3001" to appear.
		App.waitFor(() -> App.text(menu, R.id.lbl_payable_title).contains(Integer.toString(id)));
		return screen;
	}

	private static Data.Payable payable(int id) {
		for (Data.Payable p : StubServer.data().payables) {
			if (p.id == id) return p;
		}
		// An unknown id fails the test here instead of returning null.
		throw new AssertionError("no payable " + id);
	}

	/** Chooses a main-menu row and waits for the payable list it opens to load. */
	private PayableListFragment open(int row) {
		App.click(menu, row);
		PayableListFragment list = App.pane(menu, R.id.left_pane, PayableListFragment.class);
		// The search bar is enabled only after the load, so both conditions are needed before
		// ids() reads a complete list.
		App.waitFor(() -> list.getListAdapter() != null
				&& list.getView().findViewById(R.id.list_header_search_bar).isEnabled());
		return list;
	}

	private PayableListFragment search() {
		App.click(menu, R.id.btn_search_payable);
		PayableListFragment list = App.pane(menu, R.id.left_pane, PayableListFragment.class);
		App.waitFor(() -> list.getListAdapter() != null
				&& list.getView().findViewById(R.id.list_header_search_bar).isEnabled());
		return list;
	}

	/** Ticks the row with the description in the open lookup and saves. */
	private void chooseInLookup(String description) {
		LookUpFragment lookup = App.pane(menu, R.id.left_pane, LookUpFragment.class);
		ListView rows = lookup.getView().findViewById(android.R.id.list);
		// More than one row is required, so the wait does not stop at a list that has only started
		// to fill.
		App.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 1);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			Object item = rows.getAdapter().getItem(i);
			if (item instanceof LookupItem && description.equals(((LookupItem) item).getDescription())) {
				// A row view is built from the adapter for that position and clicked, which ticks
				// it even if that row is not laid out on screen.
				rows.getAdapter().getView(i, null, rows).performClick();
				App.click(menu, R.id.btn_search_lookup_save);
				App.pane(menu, R.id.left_pane, PayableSearchFragment.class);
				return;
			}
		}
		// Reached only when no LookupItem has that description.
		throw new AssertionError("no lookup row " + description);
	}

	/** Picks the post-month range (months 1-12) in the month pickers and saves it. */
	private void postMonths(int fromMonth, int fromYear, int toMonth, int toYear) {
		App.click(menu, R.id.btn_search_payable_post_month);
		App.pane(menu, R.id.left_pane, DateFragment.class);
		pickMonth(R.id.btn_search_date_from_date, fromMonth, fromYear);
		pickMonth(R.id.btn_search_date_to_date, toMonth, toYear);
		App.click(menu, R.id.btn_search_date_save);
		App.pane(menu, R.id.left_pane, PayableSearchFragment.class);
	}

	private void pickMonth(int button, int month, int year) {
		App.click(menu, button);
		AlertDialog dialog = App.dialog();
		((NumberPicker) dialog.findViewById(R.id.month_picker)).setValue(month);
		((NumberPicker) dialog.findViewById(R.id.year_picker)).setValue(year);
		App.press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** Waits for the next steps, ticks the named one, types the notes and saves. */
	private void chooseNextStep(String step, String notes) {
		WorkflowNextStepFragment nextStep = App.fragment(menu, "next_step_fragment", WorkflowNextStepFragment.class);
		ViewGroup steps = nextStep.getView().findViewById(R.id.root_workflow_next_step);
		// Next steps load from the server; the loop below needs at least one row to exist.
		App.waitFor(() -> steps.getChildCount() > 0);
		for (int i = 0; i < steps.getChildCount(); i++) {
			View row = steps.getChildAt(i);
			// Steps are matched by the exact text of their title.
			if (step.equals(((TextView) row.findViewById(R.id.workflow_next_step_item_title)).getText().toString())) {
				row.performClick();
				((TextView) nextStep.getView().findViewById(R.id.workflow_next_step_notes)).setText(notes);
				nextStep.getView().findViewById(R.id.workflow_next_step_save).performClick();
				// Saving sends the step to the server; idle lets its result reach the screen
				// before the caller checks it.
				App.idle();
				return;
			}
		}
		throw new AssertionError("no next step " + step);
	}

	/** E-mails the open payable with its images, returns from the mail app and checks the audit record. */
	private void emailWithImagesAndCheck(int id) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// External storage is reported as mounted with a public directory, so the app can stage
		// the image files it attaches.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()); // as on a device
		// The audit count from before the send locates the one new record at index audits.
		int audits = StubServer.data().auditRecords.size();
		App.menu(menu, R.id.action_payable_email);
		// The negative answer is the choice that attaches the images; the intent checked below
		// must carry two files.
		App.press(App.dialog(), DialogInterface.BUTTON_NEGATIVE);
		ShadowActivity shadow = shadowOf(menu);
		// A one-element array lets the lambda store the intent it finds.
		Intent[] started = new Intent[1];
		App.waitFor(() -> {
			// Every started activity is drained, and only the ACTION_SEND_MULTIPLE one is kept,
			// because other activities may have been started before it.
			for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null; ) {
				if (Intent.ACTION_SEND_MULTIPLE.equals(next.intent.getAction())) started[0] = next.intent;
			}
			return started[0] != null;
		});
		Intent mail = started[0];
		assertEquals("Payable #" + id, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Bright Electric Co."));
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The payable's two images are both attached.
		assertEquals(2, files.size());
		for (Uri file : files) {
			assertEquals("com.evremex.payscan.provider", file.getAuthority()); // the mail app may read no file URI
			try (InputStream in = menu.getContentResolver().openInputStream(file)) {
				// Reading one byte through the provider proves the file exists and is not empty.
				assertTrue(file + " is empty", in.read() >= 0);
			}
		}

		// The mail app's RESULT_OK is what makes the app write the audit record checked below.
		shadow.receiveResult(mail, Activity.RESULT_OK, null);
		// The record is written by a request sent after the result, so the test waits for the
		// count to grow by one.
		App.waitFor(() -> StubServer.data().auditRecords.size() == audits + 1);
		Data.AuditRecord audit = StubServer.data().auditRecords.get(audits);
		assertEquals(30, audit.objectType);
		assertEquals(id, audit.objectId);
		assertEquals("Audit Email Sent", audit.message);
	}

	/** E-mails the open payable with its images again and counts the mails opened once every download ended. */
	private int mailsOfAnotherEmailWithImages() {
		App.menu(menu, R.id.action_payable_email);
		App.press(App.dialog(), DialogInterface.BUTTON_NEGATIVE);
		// Mails are counted only after every progress dialog has closed, so a mail started by a
		// late download is not missed.
		App.waitFor(() -> ShadowDialog.getShownDialogs().stream()
				.noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		int mails = 0;
		// Each started send-multiple intent is one opened mail.
		for (ShadowActivity.IntentForResult next; (next = shadowOf(menu).getNextStartedActivityForResult()) != null; ) {
			if (Intent.ACTION_SEND_MULTIPLE.equals(next.intent.getAction())) mails++;
		}
		return mails;
	}

	/** The count next to the payable approval list row of the main menu. */
	private String badge() {
		View row = menu.findViewById(R.id.main_menu_payable_approval_list);
		// Reads the count label inside that drawer row.
		return ((TextView) row.findViewById(R.id.lbl_list_item_drawer_count)).getText().toString();
	}

	/** Thumbnails whose data has arrived. */
	private static int loaded(android.widget.Adapter adapter) {
		int n = 0;
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object data = adapter.getItem(i);
			// An entry counts as loaded once it is non-null with non-empty text. For example, two
			// entries with data give 2, which the thumbnail waits expect.
			if (data != null && data.toString().length() > 0) n++;
		}
		return n;
	}

	/** True once the image pager shows a decoded page. */
	private static boolean imageShown(View root) {
		// The page's image view counts only when it is visible and has a drawable, which shows
		// that decoding finished.
		if (root.getId() == R.id.img_list_item_ir_image) {
			return root.getVisibility() == View.VISIBLE && ((android.widget.ImageView) root).getDrawable() != null;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				// A depth-first search through the view tree; the first shown image ends it.
				if (imageShown(((ViewGroup) root).getChildAt(i))) return true;
			}
		}
		return false;
	}

	private static List<Integer> ids(PayableListFragment list) {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; list.getListAdapter() != null && i < list.getListAdapter().getCount(); i++) {   // none while the list reloads
			ids.add(((PayableListItem) list.getListAdapter().getItem(i)).getPayableId());
		}
		return ids;
	}

	private static void tap(PayableListFragment list, int payableId) {
		ListView view = list.getListView();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			if (((PayableListItem) list.getListAdapter().getItem(i)).getPayableId() == payableId) {
				// The ListView child at the adapter position is passed as the clicked view. This
				// assumes the row is laid out on screen, as it is for these short lists.
				view.performItemClick(view.getChildAt(i), i, i);
				// Opening the payable starts its load; idle runs the posted work before the caller
				// waits on the screen.
				App.idle();
				return;
			}
		}
		// Failing here names the missing payable instead of leaving a later wait to time out.
		throw new AssertionError("no row for payable " + payableId);
	}
}
