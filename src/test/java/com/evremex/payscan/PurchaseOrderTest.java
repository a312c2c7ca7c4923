/*
 * Drives the app through Robolectric from sign-in into purchase-order screens on a phone layout
 * and a tablet layout, then checks what the views show and what the stub server's live data holds
 * after an action. Each test signs in first, then opens a drawer list or the search form. Loading
 * happens off the main thread, so the helpers wait on visible signals: no drawer spinner, an
 * adapter plus an enabled search bar, or a PO title ending in its id. Row lookups walk the
 * window's view tree by exact text, and App supplies clicks, typing, dialogs and polling waits.
 * Tests that approve or reject change server state, which they then read back through po().
 */
package com.evremex.payscan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evremex.payscan.classes.PoListItem;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.views.MainMenuActivity;
import com.evremex.payscan.views.PoDetailRoot;
import com.evremex.payscan.views.PoEditFragment;
import com.evremex.payscan.views.PoEmptyFragment;
import com.evremex.payscan.views.PoFragmentPhone;
import com.evremex.payscan.views.PoFragmentTablet;
import com.evremex.payscan.views.PoListFragment;
import com.evremex.payscan.views.PoSearchFragment;
import com.evremex.payscan.views.PoSubviewAddressFragment;
import com.evremex.payscan.views.PoSubviewWorkflowFragment;
import com.evremex.payscan.views.WorkflowNextStepFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.Data;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Purchase orders: approval lists, search, view, next step, map and email, from the app's start. */
@RunWith(ServerRunner.class)
public class PurchaseOrderTest {
	/**
	 * Robolectric resource qualifiers for a 360 by 640 dp phone and an extra-large landscape
	 * screen; openPo looks for the PO screen in the right pane when Common.isXLargeScreen holds,
	 * and in the left pane otherwise.
	 */
	private static final String PHONE = "w360dp-h640dp-xhdpi", TABLET = "xlarge-land";

	@Test
	@Config(qualifiers = PHONE)
	public void approvalListShowsTheUsersPosFiltersPagesAndSetsTheBadge() {
		MainMenuActivity menu = signIn("jsmith", "payscan1");
		// Storing two results per page before the list opens splits the user's three awaiting POs
		// into a first page of two plus a footer that loads the rest.
		menu.getSharedPreferences(menu.getString(R.string.pref_name), 0).edit()
				.putInt(menu.getString(R.string.results_per_page), 2).apply();
		// Waits for the approval badge to report all three POs before the list is opened.
		App.waitFor(() -> "3".equals(badge(menu, R.id.main_menu_po_approval_list)));

		PoListFragment list = openList(menu, R.id.main_menu_po_approval_list);
		assertEquals("[2001, 2002]", ids(list));
		View footer = menu.findViewById(R.id.lbl_list_footer_display_more_subtitle);
		assertEquals("Displaying 2 of 3 Purchase order", ((TextView) footer).getText().toString());
		// The "Displaying" label sits inside the footer row; climbing parents until the parent is
		// the ListView reaches the row itself, which is what the click must hit to fetch the next
		// page.
		while (!(footer.getParent() instanceof ListView)) {
			footer = (View) footer.getParent();
		}
		footer.performClick();
		// The third row arrives from a second request, so the count is polled rather than read at
		// once.
		App.waitFor(() -> list.getListAdapter().getCount() == 3);
		assertEquals("[2001, 2002, 2003]", ids(list));

		// Typing in the header bar filters the rows already loaded; "green" leaves one of the
		// three.
		App.type(menu, R.id.list_header_search_bar, "green");
		App.waitFor(() -> list.getListAdapter().getCount() == 1);
		assertEquals("[2003]", ids(list));

		// The preferred list is a separate drawer row with its own fetch and badge, and its badge
		// equals its row count, 2.
		PoListFragment preferred = openList(menu, R.id.main_menu_po_pref_approval_list);
		assertEquals("[2001, 2003]", ids(preferred));
		assertEquals("2", badge(menu, R.id.main_menu_po_pref_approval_list));
	}


	@Test
	@Config(qualifiers = PHONE)
	public void searchFiltersOnTheServerAndResetClearsTheCriteria() {
		MainMenuActivity menu = signIn("jsmith", "payscan1");
		PoSearchFragment search = openSearch(menu);
		// The vendor lookup loads its rows from the server, so the row is awaited before it is
		// tapped; saving returns to the form, whose label then reports one selection.
		App.click(menu, R.id.btn_search_po_vendor);
		App.waitFor(() -> row(menu, "Bright Electric Co.") != null);
		row(menu, "Bright Electric Co.").performClick();
		App.click(menu, R.id.btn_search_lookup_save);
		App.pane(menu, R.id.left_pane, PoSearchFragment.class);
		assertEquals("Selected 1", App.text(menu, R.id.lbl_search_po_vendor));
		// Results come from a server search, so they can include POs such as 2006 that are absent
		// from the user's approval list.
		assertEquals("[2002, 2006]", ids(searchResults(menu)));

		// back returns to the same search fragment instance, so the vendor choice stays set and
		// the open-only box narrows the two results to one.
		back(menu, search);
		App.click(menu, R.id.checkbox_search_po_open_only);
		assertEquals("[2002]", ids(searchResults(menu)));

		back(menu, search);
		// Reset clears the vendor and the checkbox; the batch name alone then matches two POs,
		// with 2002 before 2001 in the default order.
		App.click(menu, R.id.btn_search_po_reset);
		App.type(menu, R.id.edittext_search_po_batch_name, "december");
		assertEquals("[2002, 2001]", ids(searchResults(menu)));

		back(menu, search);
		// Sorting by total amount keeps the batch criterion and reverses the order to 2001, 2002.
		App.click(menu, R.id.btn_search_po_sort_by);
		App.click(menu, R.id.btn_search_sort_by_total_amount);
		App.click(menu, R.id.btn_search_sort_by_save);
		App.pane(menu, R.id.left_pane, PoSearchFragment.class);
		assertEquals("[2001, 2002]", ids(searchResults(menu)));

		back(menu, search);
		// Reset first so only the order-date range applies; pickDate sets day 3 as the start and
		// day 8 as the end of the same month.
		App.click(menu, R.id.btn_search_po_reset);
		App.click(menu, R.id.btn_search_po_order_date);
		pickDate(menu, R.id.btn_search_date_from_date, 3);
		pickDate(menu, R.id.btn_search_date_to_date, 8);
		App.click(menu, R.id.btn_search_date_save);
		App.pane(menu, R.id.left_pane, PoSearchFragment.class);
		assertEquals("From: Dec 3, 2026", App.text(menu, R.id.lbl_search_po_order_date_from));
		assertEquals("[2003, 2002]", ids(searchResults(menu)));

		back(menu, search);
		// A batch name matching nothing yields an empty adapter, which ids renders as "[]". The
		// footer row, two parents up from its label, is GONE rather than showing a zero count.
		App.type(menu, R.id.edittext_search_po_batch_name, "no such batch");
		PoListFragment empty = searchResults(menu);
		assertEquals("[]", ids(empty));
		assertEquals(View.GONE, ((View) menu.findViewById(R.id.lbl_list_footer_display_more_subtitle).getParent().getParent()).getVisibility());
	}

	@Test
	@Config(qualifiers = PHONE)
	public void aPoOnThePhoneShowsItsHeaderLinesAndParentPo() {
		MainMenuActivity menu = signIn("jsmith", "payscan1");
		// 2001 opens in the left pane as the phone fragment, and its header labels are filled from
		// the server's PO.
		PoFragmentPhone po = openPo(menu, openList(menu, R.id.main_menu_po_approval_list), 2001, PoFragmentPhone.class);
		assertEquals("Acme Plumbing Supply", App.text(menu, R.id.lbl_po_vendor_name));
		assertEquals("$1,450.00", App.text(menu, R.id.lbl_po_total_amount));
		assertEquals("Requester's Manager", App.text(menu, R.id.lbl_po_current_step));
		assertEquals("CO 2001", String.valueOf(menu.getSupportActionBar().getTitle()));
		// One child in the details root means one line item; tapping it pushes that line's detail
		// screen.
		assertEquals(1, ((ViewGroup) menu.findViewById(R.id.root_po_details)).getChildCount());
		((ViewGroup) menu.findViewById(R.id.root_po_details)).getChildAt(0).performClick();
		App.pane(menu, R.id.left_pane, PoDetailRoot.class);
		App.waitFor(() -> row(menu, "50 gal water heater") != null);
		assertEquals("2.00", App.text(menu, R.id.lbl_po_detail_quantity));
		// Back pops the detail screen, and the wait checks that the very same fragment instance
		// comes back, not a new one.
		menu.onBackPressed();
		App.waitFor(() -> menu.getSupportFragmentManager().findFragmentById(R.id.left_pane) == po);

		// The show button makes the additional-info section VISIBLE, with the payment due label
		// filled.
		App.click(menu, R.id.btn_po_additional_info_show);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.section_po_additional_info).getVisibility());
		assertEquals("January 15, 2027", App.text(menu, R.id.lbl_po_payment_due));

		assertEquals("#2004", App.text(menu, R.id.lbl_parent_po));
		// Following the parent link replaces the fragment with a new instance for PO 2004,
		// detected by the changed description; that PO has two lines.
		App.click(menu, R.id.btn_parent_po);
		App.waitFor(() -> menu.getSupportFragmentManager().findFragmentById(R.id.left_pane) != po);
		App.waitFor(() -> "HVAC filters and bulbs".equals(App.text(menu, R.id.lbl_po_description)));
		assertEquals(2, ((ViewGroup) menu.findViewById(R.id.root_po_details)).getChildCount());
		App.click(menu, R.id.btn_po_edit); // the parent order can be edited as any other
		App.pane(menu, R.id.left_pane, PoEditFragment.class);
	}

	@Test
	@Config(qualifiers = TABLET)
	public void aPoOnTheTabletShowsItsDetailsAddressAndWorkflowTabs() {
		MainMenuActivity menu = signIn("jsmith", "payscan1");
		// On the tablet the PO opens in the right pane beside the list and shows the vendor's
		// address inline.
		openPo(menu, openList(menu, R.id.main_menu_po_approval_list), 2002, PoFragmentTablet.class);
		assertEquals("Bright Electric Co.", App.text(menu, R.id.lbl_po_vendor_name));
		assertEquals("88 Volt St", App.text(menu, R.id.lbl_po_vendor_address_street));
		// The details sub-list is created and filled after the header, so the wait checks that the
		// list exists as well as its count of two lines.
		App.waitFor(() -> menu.findViewById(R.id.list_po_subview_details) != null
				&& ((ListView) menu.findViewById(R.id.list_po_subview_details)).getCount() == 2);

		// The address and workflow buttons swap the fragment inside frame_po_subviews, the tab
		// area of the PO screen.
		App.click(menu, R.id.btn_po_subview_address);
		App.pane(menu, R.id.frame_po_subviews, PoSubviewAddressFragment.class);
		assertEquals("200 River Rd", App.text(menu, R.id.lbl_po_ship_to_address1));
		assertEquals("Accounts Payable", App.text(menu, R.id.lbl_po_bill_to_attention));

		App.click(menu, R.id.btn_po_subview_workflow);
		App.pane(menu, R.id.frame_po_subviews, PoSubviewWorkflowFragment.class);
		// The workflow tab loads its steps asynchronously; two children are awaited before texts()
		// searches them for the start entry.
		App.waitFor(() -> ((ViewGroup) menu.findViewById(R.id.root_po_subview_workflow)).getChildCount() == 2);
		assertTrue(texts(menu.findViewById(R.id.root_po_subview_workflow)).contains("Started by jsmith"));
	}

	@Test
	@Config(qualifiers = PHONE)
	public void rejectingOnThePhoneNeedsNotesAndTakesThePoOffTheList() {
		MainMenuActivity menu = signIn("jsmith", "payscan1");
		openPo(menu, openList(menu, R.id.main_menu_po_approval_list), 2002, PoFragmentPhone.class);
		// On the phone the next-step screen replaces the PO in the left pane; its step rows load
		// from the server and are awaited before the tap.
		App.click(menu, R.id.btn_po_next_step);
		App.pane(menu, R.id.left_pane, WorkflowNextStepFragment.class);
		App.waitFor(() -> row(menu, "Rejected") != null);
		row(menu, "Rejected").performClick();
		// Choosing Rejected without notes is stopped in the app by a notes-required dialog;
		// confirming it leaves the screen in place so notes can be typed.
		App.click(menu, R.id.workflow_next_step_save);
		assertEquals(menu.getString(R.string.notes_is_required), App.message(App.dialog()));
		App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);

		App.type(menu, R.id.workflow_next_step_notes, "Over the lobby budget");
		App.click(menu, R.id.workflow_next_step_save);
		// A saved step returns to the list, which reloads without 2002; the badge drops from 3 to
		// 2 with it.
		PoListFragment list = App.pane(menu, R.id.left_pane, PoListFragment.class);
		App.waitFor(() -> "[2001, 2003]".equals(ids(list)));
		assertEquals("2", badge(menu, R.id.main_menu_po_approval_list));
		// The server's copy shows the new status, and its last history entry holds the typed notes
		// with the acting user's id.
		Data.PurchaseOrder po = po(2002);
		assertEquals("Rejected", po.workflowStatus);
		Data.HistoryEntry last = po.history.get(po.history.size() - 1);
		assertEquals("Over the lobby budget", last.notes);
		assertEquals(1, last.approvedByUserId);
	}

	@Test
	@Config(qualifiers = TABLET)
	public void approvingOnTheTabletMovesThePoAlongAndRecordsTheHistory() {
		MainMenuActivity menu = signIn("jsmith", "payscan1");
		PoListFragment list = openList(menu, R.id.main_menu_po_approval_list);
		openPo(menu, list, 2001, PoFragmentTablet.class);
		App.click(menu, R.id.btn_po_next_step);
		// On the tablet the next-step screen opens in popup_main_menu_root instead of a pane. Both
		// the step choices and the PO's history rows ("Started by mjones") are awaited.
		App.pane(menu, R.id.popup_main_menu_root, WorkflowNextStepFragment.class);
		App.waitFor(() -> row(menu, "Approved") != null && row(menu, "Started by mjones") != null);
		row(menu, "Approved").performClick();
		App.click(menu, R.id.workflow_next_step_save);
		// After saving, the right pane falls back to the empty placeholder, and the same list
		// fragment drops 2001.
		App.pane(menu, R.id.right_pane, PoEmptyFragment.class);
		App.waitFor(() -> "[2002, 2003]".equals(ids(list)));
		assertEquals("2", badge(menu, R.id.main_menu_po_approval_list));
		// The server has moved the PO to its next step id and recorded the approval in the first
		// history entry.
		assertEquals("Approved", po(2001).workflowStatus);
		assertEquals(38, po(2001).currentStepId);
		assertEquals(1, po(2001).history.get(0).approvedByUserId);
	}

	@Test
	@Config(qualifiers = PHONE)
	public void theServerRefusesAStepToSomeoneWhoDoesNotApproveIt() {
		// bwhite reaches 2001 through a search with no criteria, not through an approval list.
		MainMenuActivity menu = signIn("bwhite", "payscan3");
		openSearch(menu);
		openPo(menu, searchResults(menu), 2001, PoFragmentPhone.class);
		App.click(menu, R.id.btn_po_next_step);
		App.waitFor(() -> row(menu, "Approved") != null);
		// Save is pressed without tapping a step row. The server, not the app, refuses; its
		// message reaches an error dialog, and the PO keeps its InProgress status.
		App.click(menu, R.id.workflow_next_step_save);
		AlertDialog dialog = errorDialog(menu);
		assertEquals("Bob White is not an approver of step 'Requester's Manager' of Purchase order 2001.", App.message(dialog));
		assertEquals("InProgress", po(2001).workflowStatus);
	}

	@Test
	@Config(qualifiers = PHONE)
	public void anAddressOpensInTheMapsAppAfterAsking() {
		MainMenuActivity menu = signIn("jsmith", "payscan1");
		openPo(menu, openList(menu, R.id.main_menu_po_approval_list), 2001, PoFragmentPhone.class);
		// Tapping the bill-to address asks before leaving the app. Only the positive button starts
		// the ACTION_VIEW intent, which is read back from the shadow without launching anything.
		App.click(menu, R.id.btn_po_bill_to);
		AlertDialog dialog = App.dialog();
		assertEquals("Leave PAYscan to view this address?", App.message(dialog));
		App.press(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The geo URI joins the address parts with plus signs and puts the attention name in
		// parentheses after them.
		assertEquals("geo:0,0?q=1+Main+St+Floor+2+Springfield,+IL+62701(Accounts+Payable)", intent.getDataString());
	}

	@Test
	@Config(qualifiers = TABLET)
	public void theAddressTabOpensTheShipToAddressInTheMapsAppAfterAsking() {
		MainMenuActivity menu = signIn("jsmith", "payscan1");
		openPo(menu, openList(menu, R.id.main_menu_po_approval_list), 2003, PoFragmentTablet.class);
		App.click(menu, R.id.btn_po_subview_address);
		App.pane(menu, R.id.frame_po_subviews, PoSubviewAddressFragment.class);
		App.click(menu, R.id.btn_po_ship_to_external);
		App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// In the pattern, " +" accepts one or more spaces between street and city, and "\\?" and
		// "\\(" match literally. The ship_to_info text is inserted unescaped, so it is matched as
		// a regex too.
		assertTrue(intent.getDataString(), intent.getDataString().matches("geo:0,0\\?q=300 Oak St +Shelbyville, IL 62565\\("
				+ menu.getString(R.string.ship_to_info) + "\\)"));
	}

	@Test
	@Config(qualifiers = PHONE)
	public void emailingASummaryRecordsAnAuditEntry() {
		MainMenuActivity menu = signIn("jsmith", "payscan1");
		// The audit count is taken before the email, so the new record is found at index audits
		// whatever the server already holds.
		int audits = StubServer.data().auditRecords.size();
		openPo(menu, openList(menu, R.id.main_menu_po_approval_list), 2002, PoFragmentPhone.class);
		// The email menu action starts ACTION_SEND with the summary as subject and body; the
		// vendor and property lines come from the server's PO.
		App.menu(menu, R.id.action_po_email);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("Purchase Order #2002", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = String.valueOf(intent.getCharSequenceExtra(Intent.EXTRA_TEXT));
		assertTrue(body, body.contains("Vendor: Bright Electric Co.") && body.contains("Property: Riverside Plaza (river)"));

		// Handing the send result back to the activity is what leads to the audit request, after
		// which the record appears on the server.
		shadowOf(menu).receiveResult(intent, android.app.Activity.RESULT_OK, null);
		App.waitFor(() -> StubServer.data().auditRecords.size() == audits + 1);
		Data.AuditRecord audit = StubServer.data().auditRecords.get(audits);
		assertEquals(2002, audit.objectId);
		assertEquals(26, audit.objectType);
		assertEquals("Audit Email Sent", audit.message);
	}

	@Test
	@Config(qualifiers = TABLET)
	public void emailingASummaryFromTheTabletRecordsAnAuditEntry() {
		MainMenuActivity menu = signIn("jsmith", "payscan1");
		int audits = StubServer.data().auditRecords.size();
		openPo(menu, openList(menu, R.id.main_menu_po_approval_list), 2003, PoFragmentTablet.class);
		App.menu(menu, R.id.action_po_email);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals("Purchase Order #2003", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		// A cancelled send still leads to one audit record, for 2003.
		shadowOf(menu).receiveResult(intent, android.app.Activity.RESULT_CANCELED, null);
		App.waitFor(() -> StubServer.data().auditRecords.size() == audits + 1);
		assertEquals(2003, StubServer.data().auditRecords.get(audits).objectId);
	}

	@Test
	@Config(qualifiers = PHONE)
	public void theCertificateWarningOnLoadingAndSavingRetriesOnceAccepted() {
		MainMenuActivity menu = signIn("jsmith", "payscan1");
		PoListFragment list = openList(menu, R.id.main_menu_po_approval_list);
		// The reset comes after the list has loaded, so the warning is raised by loading the PO;
		// openPo returns as soon as the warning dialog shows.
		App.resetCertificateWarning();
		openPo(menu, list, 2003, PoFragmentPhone.class);
		// acceptCertificate is polled until it reports having pressed accept; the load then
		// retries and fills the vendor name.
		App.waitFor(App::acceptCertificate);
		App.waitFor(() -> "Green Lawn Services".equals(App.text(menu, R.id.lbl_po_vendor_name)));

		App.click(menu, R.id.btn_po_next_step);
		App.waitFor(() -> row(menu, "Approved") != null);
		row(menu, "Approved").performClick();
		// A second reset makes saving the step meet the warning too. After acceptance the step is
		// retried and the server's status becomes Approved.
		App.resetCertificateWarning();
		App.click(menu, R.id.workflow_next_step_save);
		App.waitFor(App::acceptCertificate);
		App.waitFor(() -> "Approved".equals(po(2003).workflowStatus));
	}

	// ---------------------------------------------------------------- helpers

	/** Signs in and waits until the main menu's first requests (dashboard, badges) are answered. */
	private static MainMenuActivity signIn(String user, String password) {
		// App.signIn returns the menu; polling until no drawer spinner is visible holds the test
		// until the dashboard and badge requests have finished.
		MainMenuActivity menu = App.signIn(user, password);
		App.waitFor(() -> !spinning(menu.getWindow().getDecorView()));
		return menu;
	}

	/**
	 * Searches the whole tree depth-first. Any drawer-row spinner whose own visibility is VISIBLE
	 * counts, even if an ancestor hides it, because isShown is not checked.
	 */
	private static boolean spinning(View view) {
		if (view.getId() == R.id.spinner_list_item_drawer && view.getVisibility() == View.VISIBLE) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (spinning(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/** The dialog that shows once the progress dialog has gone. */
	private static AlertDialog errorDialog(MainMenuActivity menu) {
		return App.dialog();
	}

	private static PoSearchFragment openSearch(MainMenuActivity menu) {
		App.click(menu, R.id.main_menu_po_search);
		return App.pane(menu, R.id.left_pane, PoSearchFragment.class);
	}

	private static PoListFragment searchResults(MainMenuActivity menu) {
		// The list fragment counts as ready when it has an adapter and its header search bar is
		// enabled; openList uses the same test.
		App.click(menu, R.id.btn_search_po);
		PoListFragment list = App.pane(menu, R.id.left_pane, PoListFragment.class);
		App.waitFor(() -> list.getListAdapter() != null && list.getView().findViewById(R.id.list_header_search_bar).isEnabled());
		return list;
	}

	/** Picks a day of December 2026 in the date dialog the button opens. */
	private static void pickDate(MainMenuActivity menu, int button, int day) {
		App.click(menu, button);
		AlertDialog picker = App.dialog();
		((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2026, 11, day);
		App.press(picker, DialogInterface.BUTTON_POSITIVE);
	}

	/** Back from the result list to the search form. */
	private static void back(MainMenuActivity menu, PoSearchFragment search) {
		// App.idle lets the fragment transaction run before the wait confirms that the original
		// search instance, with its criteria, is back in the left pane.
		menu.onBackPressed();
		App.idle();
		App.waitFor(() -> menu.getSupportFragmentManager().findFragmentById(R.id.left_pane) == search);
	}

	/** Taps the list row of the PO and waits for its screen. */
	private static <T> T openPo(MainMenuActivity menu, PoListFragment list, int poId, Class<T> screen) {
		ListView view = list.getListView();
		// Finds the adapter position holding the id and clicks it, passing that position as the
		// row id too, with the child at index i as the row view.
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			if (((PoListItem) list.getListAdapter().getItem(i)).getPoId() == poId) {
				view.performItemClick(view.getChildAt(i), i, i);
				App.idle();
				T shown = App.pane(menu, Common.isXLargeScreen(menu) ? R.id.right_pane : R.id.left_pane, screen);
				// Loaded, or stopped by a dialog such as the certificate warning.
				App.waitFor(() -> App.text(menu, R.id.lbl_po_title).endsWith(String.valueOf(poId))
						|| ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
						&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
				return shown;
			}
		}
		// Reaching here means no loaded row has that id; the message lists the ids that are there.
		throw new AssertionError("PO " + poId + " is not in the list " + ids(list));
	}

	/** The shown view (a list row, a step) whose texts include the text, or null. */
	private static View row(MainMenuActivity menu, String text) {
		return find(menu.getWindow().getDecorView(), text);
	}

	private static View find(View view, String text) {
		// Only shown groups are searched. When a child's search returns a TextView and this group
		// is clickable, the group is returned instead, so the result is the nearest clickable
		// ancestor of the matching text, or the TextView itself when none is clickable. For
		// example, a clickable row holding a TextView "Approved" is returned as the row.
		if (view instanceof ViewGroup && view.isShown()) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found instanceof TextView && view.isClickable() ? view : found;
				}
			}
		}
		// Matching compares the whole string of getText().toString(), exactly.
		return view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()) ? view : null;
	}

	/**
	 * Collects every TextView's text in tree order, one per line, without checking visibility, so
	 * hidden texts are included.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder b = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				b.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return b.toString();
	}

	/** The server's purchase order as it stands now. */
	private static Data.PurchaseOrder po(int id) {
		// Reads the server's live object, so changes made by the app's requests are visible as
		// soon as they land.
		return Data.find(StubServer.data().purchaseOrders, id);
	}

	private static PoListFragment openList(MainMenuActivity menu, int row) {
		View view = menu.findViewById(row);
		view.performClick();
		App.idle();
		PoListFragment list = App.pane(menu, R.id.left_pane, PoListFragment.class);
		// The list's view is checked too, because the fragment can have an adapter before its view
		// exists.
		App.waitFor(() -> list.getListAdapter() != null && list.getView() != null
				&& list.getView().findViewById(R.id.list_header_search_bar).isEnabled());
		return list;
	}

	private static String ids(PoListFragment list) {
		List<Integer> ids = new ArrayList<>();
		ListAdapter adapter = list.getListAdapter();   // none while the list reloads
		// A null adapter yields "[]", the same as an empty list, so a wait on "[]" cannot tell the
		// two apart.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			ids.add(((PoListItem) adapter.getItem(i)).getPoId());
		}
		return ids.toString();
	}

	private static String badge(MainMenuActivity menu, int row) {
		TextView count = menu.findViewById(row).findViewById(R.id.lbl_list_item_drawer_count);
		// A hidden badge reads as an empty string.
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}
}
