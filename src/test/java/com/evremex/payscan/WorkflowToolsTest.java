/*
 * Robolectric tests that drive the app from sign-in through real view clicks, then check what the
 * screens show and what StubServer's data holds afterwards. Each test runs under a PHONE or TABLET
 * resource qualifier, and the layout follows from it: phone screens open in left_pane, while
 * tablet detail screens use right_pane or popup_main_menu_root. The helpers do the shared work.
 * signIn waits for the dashboard refresh flags, and openPo clicks an order's row and waits for its
 * vendor name. dump flattens visible text into bracketed strings, row forces a list layout so rows
 * exist, dialog waits for the next alert, and takePhoto and answerCamera play the camera app. The
 * @After step clears FileProvider's static root cache between tests.
 */
package com.evremex.payscan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evremex.payscan.classes.PoListItem;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.views.AttachmentAddDetailFragment;
import com.evremex.payscan.views.AttachmentAddListFragment;
import com.evremex.payscan.views.BudgetDetailFragment;
import com.evremex.payscan.views.BudgetFragment;
import com.evremex.payscan.views.DashboardFragment;
import com.evremex.payscan.views.LookUpFragment;
import com.evremex.payscan.views.MainMenuActivity;
import com.evremex.payscan.views.PoFragmentPhone;
import com.evremex.payscan.views.PoListFragment;
import com.evremex.payscan.views.UserFragment;
import com.evremex.payscan.views.WorkflowHistoryListFragment;
import com.evremex.payscan.views.WorkflowRoot;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Map;

import stubserver.Data;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Batch approval, budget, workflow history, attachments and a person's details, from the app's start. */
@RunWith(ServerRunner.class)
public class WorkflowToolsTest {

	/**
	 * Resource qualifiers for a 360dp by 640dp xhdpi screen; without xlarge, openPo looks for the
	 * order in left_pane.
	 */
	private static final String PHONE = "w360dp-h640dp-xhdpi";
	/**
	 * Extra-large landscape qualifiers; openPo looks in right_pane when Common.isXLargeScreen
	 * reports true for them.
	 */
	private static final String TABLET = "xlarge-land";

	/** The file provider keeps its roots in a static map, but each test has its own storage folder. */
	@After
	public void forgetFileProviderRoots() throws Exception {
		// The field is private and static, so it is read by reflection; if FileProvider has no
		// field of this name, getDeclaredField throws NoSuchFieldException and every test fails in
		// teardown.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		// setAccessible lifts the private check; get(null) works because the field is static.
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	/**
	 * Ticks 2001 and 2003 but leaves 2002, so after Done the list can show that approved orders
	 * left it while an untouched one stayed.
	 */
	@Test
	@Config(qualifiers = PHONE)
	public void batchApproveTwoPurchaseOrders() {
		// Uses the local signIn, which waits for the dashboard refreshes, not App.signIn directly.
		MainMenuActivity menu = signIn("jsmith", "payscan1");
		App.click(menu, R.id.main_menu_po_approval_list);
		PoListFragment list = App.pane(menu, R.id.left_pane, PoListFragment.class);
		tick(list, "2001", R.id.po_list_item_check_off);
		tick(list, "2003", R.id.po_list_item_check_off);
		App.click(menu, R.id.btn_approve);
		// Waits for the dialog that holds the notes field and confirms it empty, so approval goes
		// on without notes.
		App.press(dialog(R.id.txt_custom_dialog_notes), DialogInterface.BUTTON_POSITIVE); // notes: optional
		// With 0 the helper takes any showing alert that is not a progress dialog, here the
		// confirmation after the notes.
		App.press(dialog(0), DialogInterface.BUTTON_POSITIVE); // confirm
		// "2 of 2" counts both ticked orders; startsWith allows more text after the count.
		App.waitFor(() -> App.text(menu, R.id.batch_processing_progress_text).startsWith("Updated 2 of 2 Items"));
		// The outcome is checked in StubServer's purchase orders, not on screen.
		assertEquals("Approved", po(2001).workflowStatus);
		assertEquals("Approved", po(2003).workflowStatus);
		App.click(menu, R.id.batch_processing_progress_done_button);
		// Both conditions together show the list reloaded after Done: 2001 is gone and 2002 is
		// still listed.
		App.waitFor(() -> row(list, "2001") == null && row(list, "2002") != null);
	}

	/** Certificate retry of the step lookup, required notes, and an item the server refuses keeping its reason. */
	@Test
	@Config(qualifiers = TABLET)
	public void batchRejectNeedsNotesAndShowsARefusal() {
		MainMenuActivity menu = signIn("jsmith", "payscan1");
		App.click(menu, R.id.main_menu_po_approval_list);
		PoListFragment list = App.pane(menu, R.id.left_pane, PoListFragment.class);
		tick(list, "2001", R.id.po_list_item_check_off);
		tick(list, "2002", R.id.po_list_item_check_off);
		// Resets the warning so the reject action's server call meets it again, and the waitFor on
		// acceptCertificate accepts it before the notes dialog is looked for.
		App.resetCertificateWarning();
		App.click(menu, R.id.btn_reject);
		App.waitFor(App::acceptCertificate);
		AlertDialog notes = dialog(R.id.txt_custom_dialog_notes);
		// The positive button starts disabled while the notes are empty, so rejecting needs notes.
		assertFalse(notes.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((TextView) notes.findViewById(R.id.txt_custom_dialog_notes)).setText("Duplicate order");
		App.press(notes, DialogInterface.BUTTON_POSITIVE);
		// Changing 2002 between the notes and the final confirmation makes the server refuse that
		// one item during the batch.
		StubServer.data().approvable(Data.PO, 2002).workflowStatus = Data.APPROVED; // approved meanwhile by someone else
		App.press(dialog(0), DialogInterface.BUTTON_POSITIVE);
		// The count still reads 2 of 2: the refused item is counted as processed, not left out.
		App.waitFor(() -> App.text(menu, R.id.batch_processing_progress_text).startsWith("Updated 2 of 2 Items"));
		Data.Approvable rejected = StubServer.data().approvable(Data.PO, 2001);
		assertEquals(Data.REJECTED, rejected.workflowStatus);
		// The rejection notes are the newest history entry of order 2001.
		assertEquals("Duplicate order", rejected.history.get(rejected.history.size() - 1).notes);
		// Lets the list rebuild after the batch before its rows are read.
		App.idle();
		// Scans every position for order 2002; the id check guards the cast to PoListItem against
		// positions with a negative id.
		for (int i = 0; i < list.getListView().getCount(); i++) {
			if (list.getListView().getItemIdAtPosition(i) >= 0 && ((PoListItem) list.getListView().getItemAtPosition(i)).getPoId() == 2002) {
				list.getListView().performItemClick(list.getListView().getChildAt(i), i, i);
			}
		}
		// Opening the refused row shows the server's reason in an alert.
		assertEquals("Purchase order 2002 is already approved.", App.message(dialog(0)));
	}

	/**
	 * On a phone, order 2002 has one budget comparison row, marked over budget in red, and its
	 * detail lists the period figures.
	 */
	@Test
	@Config(qualifiers = PHONE)
	public void budgetOfAPurchaseOrder() {
		MainMenuActivity menu = openPo("2002");
		App.click(menu, R.id.btn_po_budget);
		BudgetFragment budget = App.pane(menu, R.id.left_pane, BudgetFragment.class);
		ViewGroup rows = budget.getView().findViewById(R.id.root_budget_comparison);
		// The rows container fills only after the budget loads, so the test waits for its one
		// child.
		App.waitFor(() -> rows.getChildCount() == 1);
		assertEquals("Overbudget", App.text(menu, R.id.lbl_budget_status));
		assertEquals("Lobby renovation approved by owner.", App.text(menu, R.id.budget_comparison_explanation));
		// dump joins each visible label of the row in view order, label before value.
		assertEquals("[Property][Riverside Plaza][river][Account][Repairs & Maintenance][5100]", dump(rows));
		// The account title turns red for an over-budget line.
		assertEquals(Color.RED, ((TextView) rows.findViewById(R.id.title_budget_row_account)).getCurrentTextColor());
		// Tapping the row replaces the budget screen in left_pane with its detail.
		rows.getChildAt(0).performClick();
		App.idle();
		BudgetDetailFragment detail = App.pane(menu, R.id.left_pane, BudgetDetailFragment.class);
		String shown = dump(detail.getView());
		// Only the start and end are pinned fully; the middle is checked for the YTD pair alone.
		assertTrue(shown, shown.startsWith("[Month][Dec 2026][This document][1,135.00][MTD budget][400.00]"));
		assertTrue(shown, shown.contains("[YTD budget][4,800.00]") && shown.endsWith("[Annual budget][4,800.00][Status][Over budget]"));
	}

	@Test
	@Config(qualifiers = PHONE)
	public void workflowHistoryThenThePersonWhoApproved() {
		MainMenuActivity menu = openPo("2002");
		App.click(menu, R.id.btn_po_workflow_history);
		WorkflowHistoryListFragment history = App.pane(menu, R.id.left_pane, WorkflowHistoryListFragment.class);
		// The adapter is null until the history loads, so the null check must come before
		// getCount.
		App.waitFor(() -> history.getListAdapter() != null && history.getListAdapter().getCount() == 2);
		assertEquals("[December 4, 2026][PO Approval][Purchasing][Started by jsmith][PO Approval][Requester's Manager]"
				+ "[Completed by jsmith][Owner approved the lobby budget.]", dump(history.getListView()));
		// The entry is located by its step name; performItemClick also needs its list position,
		// taken from getPositionForView.
		View approved = row(history, "Requester's Manager");
		history.getListView().performItemClick(approved, history.getListView().getPositionForView(approved), 0);
		App.idle();
		WorkflowRoot root = App.pane(menu, R.id.left_pane, WorkflowRoot.class);
		ViewPager pager = root.getView().findViewById(R.id.viewpager_workflow_root);
		// The tapped entry is the second of the two, so the pager opens at index 1.
		assertEquals(1, pager.getCurrentItem());
		View page = null;
		// ViewPager keeps neighbouring pages as children whose order need not match the page
		// index, so the page is found by its notes text.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (findText(pager.getChildAt(i), "Owner approved the lobby budget.") != null) page = pager.getChildAt(i);
		}
		// If no page held the notes, page stays null and this line fails the test with a
		// NullPointerException.
		assertEquals("jsmith", ((TextView) page.findViewById(R.id.lbl_workflow_user)).getText().toString());
		page.findViewById(R.id.cell_workflow_user).performClick();
		UserFragment user = App.fragment(menu, "user_fragment", UserFragment.class);
		// A non-empty name shows that the user details have loaded.
		App.waitFor(() -> App.text(menu, R.id.user_name).length() > 0);
		assertEquals("[User: jsmith][John Smith][Phone][555-0101][Email][jsmith@example.com]", dump(user.getView()));
		// Tapping the phone box asks first; confirming starts ACTION_DIAL, which opens the dialer
		// with a tel: URI rather than placing a call.
		user.getView().findViewById(R.id.user_phone_box).performClick();
		App.press(dialog(0), DialogInterface.BUTTON_POSITIVE);
		Intent dial = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:555-0101", dial.getDataString());
	}

	@Test
	@Config(qualifiers = TABLET)
	public void addAPhotoFromTheCameraThenOpenIt() throws Exception {
		// Grants storage and camera, reports a camera feature and mounted storage, so the add
		// screen offers the camera without asking.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainMenuActivity menu = openPo("2001");
		App.click(menu, R.id.btn_po_subview_attachment);
		ViewGroup rows = menu.findViewById(R.id.root_attachment_list);
		// The order starts with one attachment.
		App.waitFor(() -> rows.getChildCount() == 1);
		assertEquals("[Quote][Spec sheet][December 2, 2026]", dump(rows));
		App.click(menu, R.id.btn_footer_attachment_list_add);
		// On the tablet the add screens open in popup_main_menu_root, not left_pane.
		AttachmentAddListFragment add = App.pane(menu, R.id.popup_main_menu_root, AttachmentAddListFragment.class);
		takePhoto(menu);
		// The returned photo becomes the only item waiting to upload.
		App.waitFor(() -> add.getListAdapter().getCount() == 1);
		add.getListView().performItemClick(add.getListView().getChildAt(0), 0, 0);
		App.pane(menu, R.id.popup_main_menu_root, AttachmentAddDetailFragment.class);
		App.type(menu, R.id.txt_attachment_add_detail_description, "Delivery receipt");
		// Toggles the secured flag; the stored record's secure field later reads true.
		App.click(menu, R.id.btn_attachment_add_detail_secured);
		App.click(menu, R.id.btn_attachment_add_detail_type);
		LookUpFragment types = App.pane(menu, R.id.popup_main_menu_root, LookUpFragment.class);
		ListView typeList = types.getView().findViewById(android.R.id.list);
		// The type lookup loads from the server, so the test waits for the row before clicking it.
		App.waitFor(() -> row(typeList, "Photo") != null);
		row(typeList, "Photo").performClick();
		// Saving the lookup returns to the detail screen with the chosen type shown.
		App.click(menu, R.id.btn_search_lookup_save);
		App.pane(menu, R.id.popup_main_menu_root, AttachmentAddDetailFragment.class);
		assertEquals("Photo", App.text(menu, R.id.lbl_attachment_add_detail_type));
		App.click(menu, R.id.btn_attachment_add_detail_save);
		App.pane(menu, R.id.popup_main_menu_root, AttachmentAddListFragment.class);
		App.click(menu, R.id.btn_attachment_add_upload);
		App.waitFor(() -> menu.findViewById(R.id.btn_attachment_add_done).getVisibility() == View.VISIBLE);
		Data.Attachment stored = StubServer.data().attachments.get(StubServer.data().attachments.size() - 1);
		// Joins file name, description, type id and secure flag into one string; type id 3 is what
		// the "Photo" choice is stored as.
		assertEquals("PO2001_0_0.png Delivery receipt 3 true", stored.fileName + " " + stored.description + " " + stored.attachmentTypeId + " " + stored.secure);
		App.click(menu, R.id.btn_attachment_add_done);
		// Switching tabs away and back makes the attachments tab load its list again.
		App.click(menu, R.id.btn_po_subview_details); // back to the attachments tab, which loads them again
		App.click(menu, R.id.btn_po_subview_attachment);
		ViewGroup reloaded = menu.findViewById(R.id.root_attachment_list);
		App.waitFor(() -> reloaded.getChildCount() == 2);
		// The date is formatted from today with the app's own Formatter, so the expected text
		// follows the run date.
		assertTrue(dump(reloaded).endsWith("[Photo][Delivery receipt][" + Formatter.fromCalendarToString(Calendar.getInstance(), 1) + "]"));
		// Drains intents already started, so the next one seen comes from the click below.
		while (shadowOf(menu).getNextStartedActivity() != null) { }
		reloaded.getChildAt(1).performClick();
		App.waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
		// The started intent carries the viewing intent in EXTRA_INTENT, as a chooser does.
		Intent view = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The file is offered through the app's FileProvider under the cache path .Payscan, with
		// the type worked out from the png name.
		assertEquals("content://com.evremex.payscan.provider/cache/.Payscan/PO2001_0_0.png image/png", view.getData() + " " + view.getType());
		File saved = new File(menu.getCacheDir(), ".Payscan/PO2001_0_0.png");
		// The cached file's bytes, base64-encoded, equal the uploaded data, so the photo
		// round-trips unchanged.
		assertEquals(stored.data, Base64.getEncoder().encodeToString(Files.readAllBytes(saved.toPath())));
	}

	@Test
	@Config(qualifiers = TABLET)
	public void workflowTabThenEmailTheStarter() {
		MainMenuActivity menu = openPo("2001");
		App.click(menu, R.id.btn_po_subview_workflow);
		ViewGroup rows = menu.findViewById(R.id.root_po_subview_workflow);
		App.waitFor(() -> rows.getChildCount() == 1);
		// The trailing "[]" is a visible label with empty text, which dump still brackets.
		assertEquals("[Dec 2, 2026][PO Approval][Requester's Manager][Started by mjones][]", dump(rows));
		rows.getChildAt(0).findViewById(R.id.btn_list_item_workflow_history).performClick();
		WorkflowRoot root = App.pane(menu, R.id.popup_main_menu_root, WorkflowRoot.class);
		String shown = dump(root.getView());
		// A started workflow shows an empty complete date.
		assertTrue(shown, shown.contains("[Status][Started][Start date][Dec 2, 2026, 2:00:00 PM][Complete date][][Started by][mjones]"));
		App.click(menu, R.id.cell_workflow_user);
		UserFragment user = App.fragment(menu, "user_fragment", UserFragment.class);
		App.waitFor(() -> App.text(menu, R.id.user_name).length() > 0);
		assertEquals("[User: mjones][Mary Jones][Phone][555-0102][Email][mjones@example.com]", dump(user.getView()));
		user.getView().findViewById(R.id.user_email_box).performClick();
		// Tapping the email box asks before composing.
		assertEquals("Compose an email to: mjones@example.com?", App.message(dialog(0)));
		App.press(dialog(0), DialogInterface.BUTTON_POSITIVE);
		// EXTRA_EMAIL holds an array of addresses; the first is the starter's.
		Intent send = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("mjones@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Purchase order #2001", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/**
	 * On the phone: the first camera tap asks for its permissions and allowing them opens the camera; a deleted photo
	 * is not sent, an upload the server refuses keeps its reason, and Done returns to the PO.
	 */
	@Test
	@Config(qualifiers = PHONE)
	public void cameraPermissionsDeletedPhotoRefusedUploadAndDone() throws Exception {
		// No permissions are granted here, so the first camera tap must request them.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainMenuActivity menu = openPo("2001");
		App.click(menu, R.id.btn_po_attachment_list_show);
		App.waitFor(() -> findText(menu.findViewById(R.id.root_po_attachments), "Spec sheet") != null);
		App.click(menu, R.id.btn_po_attachment_add);
		AttachmentAddListFragment add = App.pane(menu, R.id.left_pane, AttachmentAddListFragment.class);
		App.click(menu, R.id.btn_header_attachment_add_list_camera);
		ShadowActivity.PermissionsRequest asked = shadowOf(menu).getLastRequestedPermission();
		// Both permissions are requested together, camera first.
		assertEquals("[android.permission.CAMERA, android.permission.WRITE_EXTERNAL_STORAGE]", Arrays.toString(asked.requestedPermissions));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		// The grant is handed to the activity directly, with the same request code it asked with.
		menu.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		App.idle();
		// Granting opens the camera at once; answering it and then takePhoto give two items.
		answerCamera(menu);
		takePhoto(menu);
		App.waitFor(() -> add.getListAdapter().getCount() == 2);
		// Opens the second item and deletes it, so only one remains to upload.
		add.getListView().performItemClick(add.getListView().getChildAt(1), 1, 0);
		App.pane(menu, R.id.left_pane, AttachmentAddDetailFragment.class);
		App.click(menu, R.id.btn_attachment_add_detail_delete);
		App.press(dialog(0), DialogInterface.BUTTON_POSITIVE);
		App.pane(menu, R.id.left_pane, AttachmentAddListFragment.class);
		App.waitFor(() -> add.getListAdapter().getCount() == 1);
		// The count is taken now so the refused upload can be shown to add nothing.
		int before = StubServer.data().attachments.size();
		App.click(menu, R.id.btn_attachment_add_upload);
		App.waitFor(() -> menu.findViewById(R.id.btn_attachment_add_done).getVisibility() == View.VISIBLE);
		// The single item has no type, the server refuses it, and no attachment is stored, yet
		// Done still appears.
		assertEquals(before, StubServer.data().attachments.size());
		add.getListView().performItemClick(add.getListView().getChildAt(0), 0, 0);
		// The refused item keeps the server's reason as its message.
		assertEquals("Choose an attachment type for purchase orders.", App.message(dialog(0)));
		App.click(menu, R.id.btn_attachment_add_done);
		// On the phone, Done returns to the order's own screen in left_pane.
		App.pane(menu, R.id.left_pane, PoFragmentPhone.class);
	}

	/** A user without batch approval gets no ticks, one without the right to add gets no add button; a large file warns first. */
	@Test
	@Config(qualifiers = TABLET)
	public void permissionsAndTheLargeFileWarning() {
		// Grants only storage; opening the attachment needs no camera.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Adds a PDF attachment to order 2002 before sign-in, so it is already listed when the tab
		// loads.
		Data.Attachment large = new Data.Attachment();
		large.id = 900;
		large.objectType = Data.PO;
		large.objectId = 2002;
		large.attachmentTypeId = 2;
		large.fileName = "drawings.pdf";
		large.description = "Drawings";
		large.date = "2026-12-03";
		// 3,200,000 zero bytes; 3,200,000 / 1,048,576 is about 3.05, the megabyte figure the
		// warning shows.
		large.data = Base64.getEncoder().encodeToString(new byte[3200000]);
		StubServer.data().attachments.add(large);
		// This account lacks batch approval and the right to add attachments.
		MainMenuActivity menu = openPo("bwhite", "payscan3", "2002");
		View row = row(App.pane(menu, R.id.left_pane, PoListFragment.class), "2002");
		// Hidden status icons on the list row mean no tick box to check.
		assertEquals(View.GONE, row.findViewById(R.id.root_po_list_item_status_icons).getVisibility());
		App.click(menu, R.id.btn_po_subview_attachment);
		ViewGroup rows = menu.findViewById(R.id.root_attachment_list);
		App.waitFor(() -> rows.getChildCount() == 1);
		// The add button is hidden for a user who may not add.
		assertEquals(View.GONE, menu.findViewById(R.id.btn_footer_attachment_list_add).getVisibility());
		// Opening the large file warns first; only confirming writes and opens it.
		rows.getChildAt(0).performClick();
		AlertDialog warning = dialog(0);
		assertEquals("This attachment is large:  3.05MB", App.message(warning));
		App.press(warning, DialogInterface.BUTTON_POSITIVE);
		App.waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
		Intent view = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("content://com.evremex.payscan.provider/cache/.Payscan/drawings.pdf application/pdf", view.getData() + " " + view.getType());
	}

	/** On the phone, a PO's attachment is written to the app's private cache and handed on through the provider. */
	@Test
	@Config(qualifiers = PHONE)
	public void aPoAttachmentOpensFromThePrivateCacheOnAPhone() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainMenuActivity menu = openPo("2001");
		App.click(menu, R.id.btn_po_attachment_list_show);
		App.waitFor(() -> findText(menu.findViewById(R.id.root_po_attachments), "Spec sheet") != null);
		((View) findText(menu.findViewById(R.id.root_po_attachments), "Spec sheet").getParent()).performClick();
		App.waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
		Intent view = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("content://com.evremex.payscan.provider/cache/.Payscan/heater-spec.png image/png", view.getData() + " " + view.getType());
		// The file now exists under the app's private cache folder .Payscan.
		assertTrue(new File(menu.getCacheDir(), ".Payscan/heater-spec.png").exists());
	}

	/** The certificate warning shows again where the app checks the server anew, and accepting it loads the screen. */
	@Test
	@Config(qualifiers = PHONE)
	public void certificateWarningThenRetry() {
		// Each reset makes the next server call show the certificate warning, which is accepted
		// before the screen is checked.
		MainMenuActivity menu = openPo("2003");
		App.resetCertificateWarning();
		App.click(menu, R.id.btn_po_workflow_history);
		App.waitFor(App::acceptCertificate);
		WorkflowHistoryListFragment history = App.pane(menu, R.id.left_pane, WorkflowHistoryListFragment.class);
		App.waitFor(() -> history.getListAdapter() != null && history.getListAdapter().getCount() == 1);
		history.getListView().performItemClick(history.getListView().getChildAt(0), 0, 0);
		App.pane(menu, R.id.left_pane, WorkflowRoot.class);
		App.resetCertificateWarning();
		App.click(menu, R.id.cell_workflow_user);
		App.waitFor(App::acceptCertificate);
		// The full name appears only once the retried user lookup has loaded.
		App.waitFor(() -> App.text(menu, R.id.user_name).equals("Bob White"));
		// One pop for each screen opened since the order: user, workflow page and history.
		menu.getSupportFragmentManager().popBackStackImmediate();
		menu.getSupportFragmentManager().popBackStackImmediate();
		menu.getSupportFragmentManager().popBackStackImmediate();
		App.resetCertificateWarning();
		App.click(menu, R.id.btn_po_budget);
		App.waitFor(App::acceptCertificate);
		// Order 2003 is within budget.
		App.waitFor(() -> App.text(menu, R.id.lbl_budget_status).equals("Not overbudget"));
	}

	// ---------------------------------------------------------------- helpers

	/** Taps the camera button and hands back a photo as the camera app would: saved where the app asked. */
	private static void takePhoto(MainMenuActivity menu) throws Exception {
		// Taps the camera button, then answers the capture the tap started.
		App.click(menu, R.id.btn_header_attachment_add_list_camera);
		answerCamera(menu);
	}

	/** Answers the camera that the add screen opened with a small picture. */
	private static void answerCamera(MainMenuActivity menu) throws Exception {
		// Takes the capture started for a result and checks that it asks for an image.
		Intent capture = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The file is written at the path of the EXTRA_OUTPUT URI, where the app expects the
		// picture.
		File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The folder may not exist yet, and FileOutputStream does not create it.
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A 20 by 10 pixel PNG is enough to make a valid image file.
			Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Returns RESULT_OK for the same intent, which the activity gets as its activity result;
		// idling lets it handle that.
		shadowOf(menu).receiveResult(capture, Activity.RESULT_OK, new Intent());
		App.idle();
	}

	/** Signs in as jsmith and opens the purchase order from the approval list. */
	private static MainMenuActivity openPo(String id) {
		// Uses the first account, which can approve and add attachments.
		return openPo("jsmith", "payscan1", id);
	}

	/** Signs in and waits until the dashboard has its counts, so leaving it stops no task half way. */
	private static MainMenuActivity signIn(String user, String password) {
		MainMenuActivity menu = App.signIn(user, password);
		DashboardFragment dashboard = App.fragment(menu, "dashboard_fragment", DashboardFragment.class);
		// All three flags must be set; leaving earlier could stop a dashboard task half way.
		App.waitFor(() -> dashboard.mPoRefreshCompleted && dashboard.mIrRefreshCompleted && dashboard.mPayableRefreshCompleted);
		return menu;
	}

	private static MainMenuActivity openPo(String user, String password, String id) {
		MainMenuActivity menu = signIn(user, password);
		App.click(menu, R.id.main_menu_po_approval_list);
		PoListFragment list = App.pane(menu, R.id.left_pane, PoListFragment.class);
		// The list loads from the server, so the row may not exist at first.
		App.waitFor(() -> row(list, id) != null);
		ListView view = list.getListView();
		View row = row(list, id);
		view.performItemClick(row, view.getPositionForView(row), 0);
		// The order's vendor name, read from StubServer's data, is the text that shows the detail
		// has loaded.
		String vendor = Data.find(StubServer.data().vendors, po(Integer.parseInt(id)).vendorId).name;
		// The detail opens beside the list on an extra-large screen and replaces it otherwise.
		View detail = menu.findViewById(Common.isXLargeScreen(menu) ? R.id.right_pane : R.id.left_pane);
		App.waitFor(() -> findText(detail, vendor) != null); // the order has loaded
		return menu;
	}

	/**
	 * Depth-first: a visible TextView, which includes buttons and edit fields, gives its text in
	 * brackets; hidden ones and other leaf views give "".
	 */
	private static String dump(View v) {
		if (v instanceof TextView) return v.getVisibility() == View.VISIBLE ? "[" + ((TextView) v).getText() + "]" : "";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(dump(((ViewGroup) v).getChildAt(i)));
		}
		return b.toString();
	}

	/** The latest dialog once it shows and is no progress dialog; with a view id: once it holds that view. */
	private static AlertDialog dialog(int viewId) {
		// The latest alert must be showing and not a progress dialog; with a view id, it must also
		// contain that view.
		App.waitFor(() -> {
			AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog)
					&& (viewId == 0 || d.findViewById(viewId) != null);
		});
		// Reads the latest dialog again once the condition has held.
		return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Linear search of StubServer's orders; returns null when no order has the id.
	 */
	private static Data.PurchaseOrder po(int id) {
		for (Data.PurchaseOrder po : StubServer.data().purchaseOrders) {
			if (po.id == id) return po;
		}
		return null;
	}

	/** The list row whose id label shows the text, once it shows. */
	private static View row(androidx.fragment.app.ListFragment list, String id) {
		// Works on the fragment's ListView.
		return row(list.getListView(), id);
	}

	private static View row(ListView view, String id) {
		// ListView creates row views only during layout, so it is measured 1080 px wide and up to
		// 4000 px tall first; rows beyond that height are not searched.
		view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// Returns the whole row, not the label, so callers can click it or find views inside it.
		for (int i = 0; i < view.getChildCount(); i++) {
			TextView label = findText(view.getChildAt(i), id);
			if (label != null) return view.getChildAt(i);
		}
		return null;
	}

	/**
	 * A TextView inside a hidden parent still matches, since only its own visibility is checked.
	 */
	private static TextView findText(View v, String text) {
		// contentEquals compares the characters, whatever CharSequence type the TextView holds.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.getVisibility() == View.VISIBLE) return (TextView) v;
		if (v instanceof ViewGroup) {
			// Returns the first match in depth-first order.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = findText(((ViewGroup) v).getChildAt(i), text);
				if (t != null) return t;
			}
		}
		return null;
	}

	/**
	 * Waits for the row, clicks its check-off view, then idles so the tick takes effect before the
	 * next step.
	 */
	private static void tick(androidx.fragment.app.ListFragment list, String id, int checkOff) {
		App.waitFor(() -> row(list, id) != null);
		row(list, id).findViewById(checkOff).performClick();
		App.idle();
	}
}
