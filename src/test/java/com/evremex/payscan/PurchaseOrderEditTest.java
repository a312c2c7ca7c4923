/*
 * Robolectric tests of the purchase-order screens, run by ServerRunner against StubServer's data.
 * They create, edit, cancel and receive orders, and they check out marketplace carts, on phone and
 * tablet layouts. Tests that change an order first copy a seeded one under a new id and a unique
 * batch name. They find it again through the PO search by that name, so the seeded orders stay as
 * they were for other tests. Results are checked both on screen and in the server's lists. New
 * orders are found at the index that equalled the list size before the test ran.
 */
package com.evremex.payscan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.classes.LookupItem;
import com.evremex.payscan.classes.PoReceive;
import com.evremex.payscan.util.Common;
import com.google.gson.Gson;
import com.evremex.payscan.views.DashboardFragment;
import com.evremex.payscan.views.LookUpFragment;
import com.evremex.payscan.views.MainMenuActivity;
import com.evremex.payscan.views.PoDetailFragment;
import com.evremex.payscan.views.PoEditFragment;
import com.evremex.payscan.views.PoEditAddressFragment;
import com.evremex.payscan.views.PoFragmentPhone;
import com.evremex.payscan.views.PoFragmentTablet;
import com.evremex.payscan.views.PoSubviewAddressFragment;
import com.evremex.payscan.views.PoSubviewDetailListFragment;
import com.evremex.payscan.views.PoSubviewWorkflowFragment;
import com.evremex.payscan.views.PoListFragment;
import com.evremex.payscan.views.PoProcurementFragment;
import com.evremex.payscan.views.PoReceiveDetailFragment;
import com.evremex.payscan.views.PoReceiveListFragment;
import com.evremex.payscan.views.PoSearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.nio.charset.StandardCharsets;

import stubserver.Data;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ServerRunner.class)
public class PurchaseOrderEditTest {

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void createAPoWithTwoLinesOnAPhone() {
		// New orders are appended to the server list, so the first one this test creates is at
		// index before.
		int before = StubServer.data().purchaseOrders.size();
		MainMenuActivity menu = signIn();
		App.click(menu, R.id.main_menu_po_add);
		PoEditFragment edit = App.pane(menu, R.id.left_pane, PoEditFragment.class);
		// The form is ready once its default display type has loaded.
		App.waitFor(() -> text(edit, R.id.lbl_po_edit_display_type).equals("Standard PO"));
		click(edit, R.id.btn_po_edit_vendor);
		lookup(menu, R.id.left_pane, "Green Lawn Services");
		click(edit, R.id.btn_po_edit_expense_type);
		lookup(menu, R.id.left_pane, "Recoverable");
		click(edit, R.id.btn_po_edit_workflow);
		lookup(menu, R.id.left_pane, "PO Approval");
		click(edit, R.id.btn_po_edit_order_date);
		// DatePicker months count from 0, so month 11 is the twelfth month; the stored order date
		// asserted below falls in that month.
		date(2026, 11, 1);
		addLine(menu, edit, "Oak Street Offices", "Landscaping & Snow Removal", "Leaf removal", "3", "40");
		addLine(menu, edit, "Oak Street Offices", "Landscaping & Snow Removal", "Gutter cleaning", "1", "95.5");
		type(edit, R.id.txt_po_edit_description, "Fall cleanup");
		type(edit, R.id.po_edit_addr_ship_to_name, "Front desk");
		type(edit, R.id.po_edit_addr_ship_to_address1, "300 Oak St");
		type(edit, R.id.po_edit_addr_bill_to_city, "Springfield");
		click(edit, R.id.btn_po_edit_save);
		AlertDialog warning = App.dialog();
		// The vendor's expired insurance raises a warning; pressing the positive button saves
		// anyway.
		assertTrue(App.message(warning), App.message(warning).contains("liability insurance expired"));
		App.press(warning, DialogInterface.BUTTON_POSITIVE);
		PoFragmentPhone shown = App.pane(menu, R.id.left_pane, PoFragmentPhone.class);
		Data.PurchaseOrder po = StubServer.data().purchaseOrders.get(before);
		assertEquals("Fall cleanup", po.description);
		assertEquals(13, po.vendorId);
		assertEquals("Recoverable", po.expenseType);
		assertEquals("2026-12-01", po.orderDate);
		assertEquals(2, po.lines.size());
		// Two lines: 3 × 40 = 120 plus 1 × 95.5 gives 215.5.
		assertEquals(215.5, po.total(), 0.001);
		assertEquals("Front desk", po.shipToAttn);
		assertEquals("Springfield", po.billToCity);
		assertEquals(3, po.workflowId);
		assertEquals("InProgress", po.workflowStatus);
		App.waitFor(() -> "Fall cleanup".equals(text(shown, R.id.lbl_po_description)));
		click(shown, R.id.btn_po_edit); // the new order can be edited as any other
		App.pane(menu, R.id.left_pane, PoEditFragment.class);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void editAPoOnAPhone() {
		// A copy of order 2002, so that editing it leaves the seeded order unchanged.
		Data.PurchaseOrder po = copy(2002, "edit-phone");
		MainMenuActivity menu = signIn();
		PoFragmentPhone view = (PoFragmentPhone) openPo(menu, "edit-phone");
		click(view, R.id.btn_po_edit);
		PoEditFragment edit = App.pane(menu, R.id.left_pane, PoEditFragment.class);
		// The order's two lines appear in the form only after it loads.
		App.waitFor(() -> lines(edit) == 2);
		type(edit, R.id.txt_po_edit_description, "Lobby lighting, panels only");
		type(edit, R.id.po_edit_addr_bill_to_address2, "Suite 5"); // a line the order had none of
		// Opens the first line's detail screen.
		lineRow(edit, 0).performClick();
		App.idle();
		PoDetailFragment panel = App.pane(menu, R.id.left_pane, PoDetailFragment.class);
		type(panel, R.id.txt_po_detail_quantity, "12");
		click(panel, R.id.btn_po_detail_editing_save);
		PoEditFragment back = App.pane(menu, R.id.left_pane, PoEditFragment.class);
		lineRow(back, 1).performClick();
		App.idle();
		click(App.pane(menu, R.id.left_pane, PoDetailFragment.class), R.id.btn_po_detail_editing_delete);
		// Confirms deleting the second line.
		App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
		PoEditFragment last = App.pane(menu, R.id.left_pane, PoEditFragment.class);
		App.waitFor(() -> lines(last) == 1);
		click(last, R.id.btn_po_edit_save);
		PoFragmentPhone shown = App.pane(menu, R.id.left_pane, PoFragmentPhone.class);
		App.waitFor(() -> text(shown, R.id.lbl_po_description).equals("Lobby lighting, panels only"));
		assertEquals("Lobby lighting, panels only", po(po.id).description);
		assertEquals(1, po(po.id).lines.size());
		// Only the first line is left, now 12 at its unit price of 45.5, so the total is 546.
		assertEquals(12 * 45.5, po(po.id).total(), 0.001);
		assertEquals("Suite 5", text(shown, R.id.lbl_po_bill_to_address2));
		// The second bill-to address line is shown now that it has text.
		assertEquals(View.VISIBLE, shown.getView().findViewById(R.id.lbl_po_bill_to_address2).getVisibility());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void receivePartOfAPoOnAPhone() {
		receivePart(R.id.left_pane);
	}

	@Test
	@Config(qualifiers = "xlarge-land", shadows = NoGeocoder.class)
	public void receivePartOfAPoOnATablet() {
		receivePart(R.id.popup_main_menu_root);
	}

	/** Receives 60 of the 100 bulbs of a copy of PO 2004, splitting off the rest, in the receive screens shown in the pane. */
	private static void receivePart(int pane) {
		Data.PurchaseOrder po = copy(2004, "receive-" + pane);
		MainMenuActivity menu = signIn();
		Fragment view = openPo(menu, "receive-" + pane);
		App.waitFor(() -> view.getView().findViewById(R.id.btn_po_receive).getVisibility() == View.VISIBLE);
		click(view, R.id.btn_po_receive);
		PoReceiveListFragment receive = App.pane(menu, pane, PoReceiveListFragment.class);
		// PO 2004 has two lines to receive; the second is the LED bulbs.
		App.waitFor(() -> receive.getListAdapter() != null && receive.getListAdapter().getCount() == 2);
		ListView list = receive.getListView();
		assertEquals("LED bulb", ((PoReceive) list.getAdapter().getItem(1)).getPoDetailDescription());
		// The edit button inside row 1 opens that line's receive details.
		list.getAdapter().getView(1, null, list).findViewById(R.id.btn_po_receive_list_item_edit).performClick();
		App.idle();
		PoReceiveDetailFragment detail = App.pane(menu, pane, PoReceiveDetailFragment.class);
		// A partial receipt defaults to closing the line; the button switches it to splitting.
		assertEquals("Close", text(detail, R.id.lbl_po_receive_detail_partial_receive));
		type(detail, R.id.txt_po_receive_detail_qty_received, "60");
		click(detail, R.id.btn_po_receive_detail_partial_receive_method);
		assertEquals("Split", text(detail, R.id.lbl_po_receive_detail_partial_receive));
		click(detail, R.id.btn_po_receive_detail_save);
		PoReceiveListFragment back = App.pane(menu, pane, PoReceiveListFragment.class);
		click(back, R.id.btn_po_receive_list_receive);
		App.waitFor(() -> back.getView().findViewById(R.id.btn_po_receive_list_done).getVisibility() == View.VISIBLE);
		assertEquals(Common.ListItemState.UPDATE_SUCCESS, ((PoReceive) back.getListAdapter().getItem(0)).getListItemState());
		// After the split, the bulb line is cut down to the 60 received and a third line holds the
		// rest. For example, 100 ordered minus 60 gives 40 still open on the new line.
		Data.PoLine bulbs = po(po.id).lines.get(1), rest = po(po.id).lines.get(2);
		assertEquals(60, bulbs.quantityReceived, 0.001);
		assertEquals(60, bulbs.quantity, 0.001);
		assertEquals(40, rest.quantity - rest.quantityReceived, 0.001);
		// The first line was not edited and keeps the 20 it already had received.
		assertEquals(0, po(po.id).lines.get(0).quantityReceived - 20, 0.001);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void createPosFromAMarketplaceCartOnAPhone() throws Exception {
		// No popup panel is left over the shop or the PO list.
		View popup = shopAndCheckOut(R.id.left_pane).findViewById(R.id.popup_main_menu_root);
		assertTrue(popup == null || !popup.isShown());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void createPosFromAMarketplaceCartOnATablet() throws Exception {
		shopAndCheckOut(R.id.popup_main_menu_root);
	}

	/** Fills a new cart on the marketplace shown in the pane and checks out: one PO per vendor, listed. */
	private static MainMenuActivity shopAndCheckOut(int pane) throws Exception {
		int before = StubServer.data().purchaseOrders.size();
		MainMenuActivity menu = signIn();
		App.click(menu, R.id.main_menu_po_procurement_add);
		LookUpFragment lookup = App.pane(menu, pane, LookUpFragment.class);
		ListView list = lookup.getView().findViewById(android.R.id.list);
		// The expense-type list has loaded once its "Capital" row exists.
		App.waitFor(() -> row(list, "Capital") >= 0);
		list.getAdapter().getView(row(list, "Capital"), null, list).performClick();
		click(lookup, R.id.btn_search_lookup_continue);
		PoProcurementFragment shop = App.pane(menu, pane, PoProcurementFragment.class);
		WebView web = shop.getView().findViewById(R.id.web_po_procurement);
		// The shop page's URL carries the cart session that post() reads below.
		App.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		String url = shadowOf(web).getLastLoadedUrl();
		// The page-finished callback and the page's script call are fired by hand, since the page
		// does not run in the test.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		page(web, "loaded");
		// Adds items to the cart on the server in the page's session, as the marketplace page
		// would.
		post(url, "/marketplace/add", "itemId=1&propertyId=1&quantity=4");
		post(url, "/marketplace/add", "itemId=2&propertyId=2&quantity=2");
		// The close-window URL is taken by the app, not loaded, and it checks out the cart.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "payscanmobile://closeWindow"));
		PoListFragment pos = App.pane(menu, R.id.left_pane, PoListFragment.class);
		// The two items come from two vendors, so checkout makes two orders, which the list then
		// shows.
		App.waitFor(() -> pos.getListAdapter() != null && pos.getListAdapter().getCount() == 2);
		assertEquals(before + 2, StubServer.data().purchaseOrders.size());
		Data.PurchaseOrder acme = StubServer.data().purchaseOrders.get(before);
		assertEquals(11, acme.vendorId);
		assertEquals("Capital", acme.expenseType);
		// The first new order carries the first vendor's items, whose total is 50.
		assertEquals(50, acme.total(), 0.001);
		assertEquals(0, menu.getSharedPreferences(menu.getString(R.string.pref_name), 0)
				.getInt(menu.getString(R.string.po_procurement_shopping_cart_id), -1));
		return menu;
	}

	@Test
	@Config(qualifiers = "xlarge-land", shadows = NoGeocoder.class)
	public void createAPoOnATablet() {
		int before = StubServer.data().purchaseOrders.size();
		MainMenuActivity menu = signIn();
		App.click(menu, R.id.main_menu_po_add);
		PoFragmentTablet po = App.pane(menu, R.id.right_pane, PoFragmentTablet.class);
		// The tablet screen is in edit mode once its save button shows.
		App.waitFor(() -> po.getView() != null && po.getView().findViewById(R.id.btn_po_edit_save).getVisibility() == View.VISIBLE);
		click(po, R.id.btn_po_vendor);
		lookup(menu, R.id.popup_main_menu_root, "Acme Plumbing Supply");
		click(po, R.id.btn_po_expense_type);
		lookup(menu, R.id.popup_main_menu_root, "Operating");
		click(po, R.id.btn_po_order_date);
		date(2026, 11, 2);
		type(po, R.id.txt_po_description, "Spare filters");
		// On the tablet, lines are added from the details subview, and each line opens in the
		// popup pane.
		PoSubviewDetailListFragment lines = App.pane(menu, R.id.frame_po_subviews, PoSubviewDetailListFragment.class);
		click(lines, R.id.btn_po_subview_details_add);
		PoDetailFragment line = App.pane(menu, R.id.popup_main_menu_root, PoDetailFragment.class);
		click(line, R.id.btn_po_detail_property);
		lookup(menu, R.id.popup_main_menu_root, "Riverside Plaza");
		// Each lookup replaces the detail screen, so the fragment is fetched again before the next
		// step.
		PoDetailFragment again = App.pane(menu, R.id.popup_main_menu_root, PoDetailFragment.class);
		click(again, R.id.btn_po_detail_account);
		lookup(menu, R.id.popup_main_menu_root, "Repairs & Maintenance");
		PoDetailFragment last = App.pane(menu, R.id.popup_main_menu_root, PoDetailFragment.class);
		type(last, R.id.txt_po_detail_description, "Filters");
		type(last, R.id.txt_po_detail_quantity, "6");
		type(last, R.id.txt_po_detail_unit_price, "12.5");
		click(last, R.id.btn_po_detail_editing_save);
		click(po, R.id.btn_po_subview_address);
		PoSubviewAddressFragment address = App.pane(menu, R.id.frame_po_subviews, PoSubviewAddressFragment.class);
		click(address, R.id.btn_po_ship_to_edit);
		PoEditAddressFragment shipTo = App.pane(menu, R.id.popup_main_menu_root, PoEditAddressFragment.class);
		type(shipTo, R.id.txt_po_edit_address_ship_to_name, "Maintenance");
		type(shipTo, R.id.txt_po_edit_address_ship_to_city, "Springfield");
		click(shipTo, R.id.btn_po_edit_address_save);
		click(po, R.id.btn_po_subview_workflow);
		PoSubviewWorkflowFragment workflow = App.pane(menu, R.id.frame_po_subviews, PoSubviewWorkflowFragment.class);
		((ViewGroup) workflow.getView().findViewById(R.id.root_po_subview_workflow)).getChildAt(0).performClick();
		lookup(menu, R.id.popup_main_menu_root, "PO Approval");
		click(po, R.id.btn_po_edit_save);
		// Saving this order asks for a narrative; the test types one, and the narrative is stored
		// on the order.
		AlertDialog narrative = App.dialog();
		((TextView) narrative.findViewById(R.id.txt_custom_dialog_notes)).setText("Filters for the new units");
		App.press(narrative, DialogInterface.BUTTON_POSITIVE);
		// The save goes to the server asynchronously, so the test waits for the new order before
		// reading it.
		App.waitFor(() -> StubServer.data().purchaseOrders.size() > before);
		Data.PurchaseOrder created = StubServer.data().purchaseOrders.get(before);
		App.waitFor(() -> text(po, R.id.lbl_po_title).contains(String.valueOf(created.id)));
		assertEquals("Spare filters", created.description);
		assertEquals(11, created.vendorId);
		// One line of 6 × 12.5 gives 75.
		assertEquals(75, created.total(), 0.001);
		assertEquals("Maintenance", created.shipToAttn);
		assertEquals("Springfield", created.shipToCity);
		assertEquals("Filters for the new units", created.overbudgetNarrative);
		assertEquals(3, created.workflowId);
	}

	@Test
	@Config(qualifiers = "xlarge-land", shadows = NoGeocoder.class)
	public void editAPoOnATablet() {
		Data.PurchaseOrder copy = copy(2002, "edit-tablet");
		MainMenuActivity menu = signIn();
		PoFragmentTablet po = (PoFragmentTablet) openPo(menu, "edit-tablet");
		App.waitFor(() -> text(po, R.id.lbl_po_title).contains(String.valueOf(copy.id)));
		click(po, R.id.btn_po_edit);
		App.waitFor(() -> po.getView().findViewById(R.id.btn_po_edit_save).getVisibility() == View.VISIBLE);
		type(po, R.id.txt_po_description, "Lobby lighting, more labor");
		PoSubviewDetailListFragment lines = App.pane(menu, R.id.frame_po_subviews, PoSubviewDetailListFragment.class);
		ListView list = lines.getView().findViewById(R.id.list_po_subview_details);
		// Row 1 is the labor line; its row view comes from the adapter and is passed to the click.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		App.idle();
		PoDetailFragment labor = App.pane(menu, R.id.popup_main_menu_root, PoDetailFragment.class);
		type(labor, R.id.txt_po_detail_quantity, "6");
		click(labor, R.id.btn_po_detail_editing_save);
		click(po, R.id.btn_po_edit_save);
		// The screen has left edit mode once the edit button shows again with the saved
		// description.
		App.waitFor(() -> po.getView().findViewById(R.id.btn_po_edit).getVisibility() == View.VISIBLE
				&& text(po, R.id.lbl_po_description).equals("Lobby lighting, more labor"));
		assertEquals("Lobby lighting, more labor", po(copy.id).description);
		assertEquals(6, po(copy.id).lines.get(1).quantity, 0.001);
		// The first line's 455 plus 6 × 85 = 510 gives 965.
		assertEquals(455 + 6 * 85, po(copy.id).total(), 0.001);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void cancelADuplicateWarningAndAServerErrorOnAPhone() {
		Data.PurchaseOrder copy = copy(2002, "rules-phone");
		MainMenuActivity menu = signIn();
		App.click(menu, R.id.main_menu_po_add);
		PoEditFragment blank = App.pane(menu, R.id.left_pane, PoEditFragment.class);
		App.waitFor(() -> text(blank, R.id.lbl_po_edit_display_type).equals("Standard PO"));
		click(blank, R.id.btn_po_edit_cancel);
		// Confirming the cancel of a blank order returns to the dashboard.
		App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
		App.pane(menu, R.id.left_pane, DashboardFragment.class);

		PoFragmentPhone view = (PoFragmentPhone) openPo(menu, "rules-phone");
		click(view, R.id.btn_po_edit);
		PoEditFragment edit = App.pane(menu, R.id.left_pane, PoEditFragment.class);
		App.waitFor(() -> lines(edit) == 2);
		type(edit, R.id.txt_po_edit_description, "Same lights again");
		click(edit, R.id.btn_po_edit_save);
		AlertDialog duplicate = App.dialog();
		// The copy has the same vendor as order 2002, so saving warns of a possible duplicate; the
		// positive button saves anyway.
		assertTrue(App.message(duplicate), App.message(duplicate).contains("Purchase order 2002 (PO-000102) has the same vendor"));
		App.press(duplicate, DialogInterface.BUTTON_POSITIVE);
		PoFragmentPhone saved = App.pane(menu, R.id.left_pane, PoFragmentPhone.class);
		App.waitFor(() -> text(saved, R.id.lbl_po_description).equals("Same lights again"));
		assertEquals("Same lights again", po(copy.id).description);

		click(saved, R.id.btn_po_edit);
		PoEditFragment again = App.pane(menu, R.id.left_pane, PoEditFragment.class);
		App.waitFor(() -> lines(again) == 2);
		// Removing the order on the server while the form is open makes the next save fail with a
		// not-found error.
		StubServer.data().purchaseOrders.removeIf(p -> p.id == copy.id);
		click(again, R.id.btn_po_edit_save);
		AlertDialog error = App.dialog();
		assertEquals("Purchase order " + copy.id + " was not found.", App.message(error));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void receiveOneLineAfterAPullToRefreshOnAPhone() throws Exception {
		Data.PurchaseOrder po = copy(2004, "receive-refresh");
		MainMenuActivity menu = signIn();
		Fragment view = openPo(menu, "receive-refresh");
		App.waitFor(() -> view.getView().findViewById(R.id.btn_po_receive).getVisibility() == View.VISIBLE);
		click(view, R.id.btn_po_receive);
		PoReceiveListFragment receive = App.pane(menu, R.id.left_pane, PoReceiveListFragment.class);
		App.waitFor(() -> receive.getListAdapter() != null && receive.getListAdapter().getCount() == 2);
		SwipeRefreshLayout refresh = receive.getView().findViewById(R.id.refresh_view);
		// The refresh listener is private to SwipeRefreshLayout, so it is read by reflection and
		// called as a pull gesture would call it.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		// The spinner is turned on first, so the wait below can see it turned off when the reload
		// ends.
		refresh.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
		App.waitFor(() -> !refresh.isRefreshing());
		ListView list = receive.getListView();
		// Tapping row 1 ticks only the LED bulb line for receiving.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		App.idle();
		click(receive, R.id.btn_po_receive_list_receive);
		App.waitFor(() -> receive.getView().findViewById(R.id.btn_po_receive_list_done).getVisibility() == View.VISIBLE);
		// Only the ticked line is left on the screen.
		assertEquals(1, receive.getListAdapter().getCount());
		assertEquals("LED bulb", ((PoReceive) receive.getListAdapter().getItem(0)).getPoDetailDescription());
		// Receiving without editing takes the line's full 100.
		assertEquals(100, po(po.id).lines.get(1).quantityReceived, 0.001);
	}

	@Test
	@Config(qualifiers = "xlarge-land", shadows = NoGeocoder.class)
	public void aShipToSuiteNumberReachesTheMapsAppOnATablet() {
		Data.PurchaseOrder copy = copy(2003, "suite-tablet");
		// A '#' in a URI would normally begin a fragment, so this checks that the suite number
		// stays in the query the maps app receives.
		copy.shipToAddr2 = "Suite #5";
		MainMenuActivity menu = signIn();
		PoFragmentTablet po = (PoFragmentTablet) openPo(menu, "suite-tablet");
		click(po, R.id.btn_po_subview_address);
		PoSubviewAddressFragment address = App.pane(menu, R.id.frame_po_subviews, PoSubviewAddressFragment.class);
		click(address, R.id.btn_po_ship_to_external);
		// Confirms opening the external maps app.
		App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals("0,0?q=300 Oak St Suite #5 Shelbyville, IL 62565(" + menu.getString(R.string.ship_to_info) + ")",
				intent.getData().getSchemeSpecificPart());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void receiveAfterTheCertificateWarningWithOneLineFailingOnAPhone() {
		Data.PurchaseOrder copy = copy(2004, "receive-rules");
		MainMenuActivity menu = signIn();
		PoFragmentPhone view = (PoFragmentPhone) openPo(menu, "receive-rules");
		App.waitFor(() -> view.getView().findViewById(R.id.btn_po_receive).getVisibility() == View.VISIBLE);
		// Resetting the prompt makes the receive request meet the certificate warning, which the
		// test then accepts.
		App.resetCertificateWarning();
		click(view, R.id.btn_po_receive);
		App.waitFor(App::acceptCertificate);
		PoReceiveListFragment receive = App.pane(menu, R.id.left_pane, PoReceiveListFragment.class);
		App.waitFor(() -> receive.getListAdapter() != null && receive.getListAdapter().getCount() == 2);
		// Ticks both lines for receiving.
		click(receive, R.id.btn_po_receive_list_select_all);
		ListView list = receive.getListView();
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_po_receive_list_item_edit).performClick();
		App.idle();
		PoReceiveDetailFragment filters = App.pane(menu, R.id.left_pane, PoReceiveDetailFragment.class);
		type(filters, R.id.txt_po_receive_detail_qty_received, "25");
		// The screen replaces the typed 25 with 20.0. After saving, the line's received total goes
		// from the seeded 20 to 40 and it closes.
		assertEquals("20.0", text(filters, R.id.txt_po_receive_detail_qty_received));
		click(filters, R.id.btn_po_receive_detail_date_received);
		date(2026, 11, 15);
		click(filters, R.id.btn_po_receive_detail_inventory_location);
		// The location chosen here is stored on the line as inventory location 2.
		lookup(menu, R.id.left_pane, "Storage room");
		PoReceiveDetailFragment located = App.pane(menu, R.id.left_pane, PoReceiveDetailFragment.class);
		assertEquals("Storage room", text(located, R.id.lbl_po_receive_detail_inventory_location));
		click(located, R.id.btn_po_receive_detail_save);
		PoReceiveListFragment back = App.pane(menu, R.id.left_pane, PoReceiveListFragment.class);
		// Changing the stored timestamp of the bulb line after the screen loaded it makes the
		// server refuse that line as changed since loading.
		po(copy.id).lines.get(1).lastModified = "2026-12-17T09:00:00";
		click(back, R.id.btn_po_receive_list_receive);
		App.waitFor(() -> back.getView().findViewById(R.id.btn_po_receive_list_done).getVisibility() == View.VISIBLE);
		assertEquals(Common.ListItemState.UPDATE_SUCCESS, ((PoReceive) back.getListAdapter().getItem(0)).getListItemState());
		// One line succeeds and the other fails in the same receive, and each row keeps its own
		// state.
		assertEquals(Common.ListItemState.UPDATE_FAIL, ((PoReceive) back.getListAdapter().getItem(1)).getListItemState());
		ListView done = back.getListView();
		// Tapping the failed row shows the server's reason.
		done.performItemClick(done.getAdapter().getView(1, null, done), 1, 1);
		App.idle();
		assertEquals("Line 'LED bulb' was changed since it was loaded; refresh and try again.", App.message(App.dialog()));
		assertEquals(40, po(copy.id).lines.get(0).quantityReceived, 0.001);
		assertTrue(po(copy.id).lines.get(0).closed);
		assertEquals("2026-12-15", po(copy.id).lines.get(0).dateReceived);
		assertEquals(2, po(copy.id).lines.get(0).inventoryLocationId);
		// The refused bulb line receives nothing.
		assertEquals(0, po(copy.id).lines.get(1).quantityReceived, 0.001);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void resumeAndDiscardAMarketplaceCartOnAPhone() {
		MainMenuActivity menu = signIn();
		App.click(menu, R.id.main_menu_po_procurement_add);
		LookUpFragment lookup = App.pane(menu, R.id.left_pane, LookUpFragment.class);
		ListView types = lookup.getView().findViewById(android.R.id.list);
		App.waitFor(() -> row(types, "Operating") >= 0);
		types.getAdapter().getView(row(types, "Operating"), null, types).performClick();
		click(lookup, R.id.btn_search_lookup_continue);
		PoProcurementFragment shop = App.pane(menu, R.id.left_pane, PoProcurementFragment.class);
		WebView web = shop.getView().findViewById(R.id.web_po_procurement);
		App.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		int cartId = menu.getSharedPreferences(menu.getString(R.string.pref_name), 0).getInt(menu.getString(R.string.po_procurement_shopping_cart_id), 0);
		// Opening the shop creates a cart and stores its id in preferences.
		assertTrue(cartId > 0);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "payscanmobile://closeWindow");
		AlertDialog empty = App.dialog();
		// Closing the shop with nothing in the cart only shows this message; no order is made.
		assertEquals("The shopping cart is empty.", App.message(empty));
		App.press(empty, DialogInterface.BUTTON_POSITIVE);

		App.menu(menu, R.id.action_popup_close);
		// Confirms closing the popup while the cart is kept.
		App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
		App.pane(menu, R.id.left_pane, DashboardFragment.class);
		settle();
		// A stored cart id makes the main menu offer to resume the cart.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.main_menu_po_procurement_resume).getVisibility());
		int carts = StubServer.data().carts.size();
		App.click(menu, R.id.main_menu_po_procurement_resume);
		PoProcurementFragment resumed = App.pane(menu, R.id.left_pane, PoProcurementFragment.class);
		WebView again = resumed.getView().findViewById(R.id.web_po_procurement);
		App.waitFor(() -> shadowOf(again).getLastLoadedUrl() != null);
		assertEquals(carts, StubServer.data().carts.size());
		// Resuming makes no new cart and loads the last cart's session.
		assertTrue(shadowOf(again).getLastLoadedUrl().endsWith(StubServer.data().carts.get(carts - 1).session));

		App.menu(menu, R.id.action_popup_close);
		App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
		settle();
		App.click(menu, R.id.main_menu_po_procurement_add);
		AlertDialog discard = App.dialog();
		// Starting a new purchase while a cart is stored asks to discard that cart first.
		assertEquals(menu.getString(R.string.dialog_new_procurement_warning), App.message(discard));
		App.press(discard, DialogInterface.BUTTON_POSITIVE);
		App.pane(menu, R.id.left_pane, LookUpFragment.class);
		// Confirming the discard resets the stored cart id to 0.
		assertEquals(0, menu.getSharedPreferences(menu.getString(R.string.pref_name), 0).getInt(menu.getString(R.string.po_procurement_shopping_cart_id), -1));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void anInventoryDisplayTypeShowsItemTypeAndLocationOnALineOnAPhone() {
		int before = StubServer.data().purchaseOrders.size();
		MainMenuActivity menu = signIn();
		App.click(menu, R.id.main_menu_po_add);
		PoEditFragment edit = App.pane(menu, R.id.left_pane, PoEditFragment.class);
		App.waitFor(() -> text(edit, R.id.lbl_po_edit_display_type).equals("Standard PO"));
		click(edit, R.id.btn_po_edit_display_type);
		// An inventory display type changes which fields each line offers.
		lookup(menu, R.id.left_pane, "Inventory PO");
		click(edit, R.id.btn_po_edit_vendor);
		lookup(menu, R.id.left_pane, "Acme Plumbing Supply");
		click(edit, R.id.btn_po_edit_expense_type);
		lookup(menu, R.id.left_pane, "Operating");
		click(edit, R.id.btn_po_edit_order_date);
		date(2026, 11, 3);
		type(edit, R.id.txt_po_edit_description, "Warehouse filters");
		click(edit, R.id.btn_po_edit_details_add);
		PoDetailFragment line = App.pane(menu, R.id.left_pane, PoDetailFragment.class);
		assertEquals(View.VISIBLE, line.getView().findViewById(R.id.btn_po_detail_item_type).getVisibility());
		assertEquals(View.VISIBLE, line.getView().findViewById(R.id.btn_po_detail_unit).getVisibility());
		// Job and contract are hidden for this type.
		assertEquals(View.GONE, line.getView().findViewById(R.id.btn_po_detail_job).getVisibility());
		assertEquals(View.GONE, line.getView().findViewById(R.id.btn_po_detail_contract).getVisibility());
		click(line, R.id.btn_po_detail_property);
		lookup(menu, R.id.left_pane, "Park Heights Apartments");
		click(App.pane(menu, R.id.left_pane, PoDetailFragment.class), R.id.btn_po_detail_item_type);
		lookup(menu, R.id.left_pane, "HVAC filter 20x25");
		click(App.pane(menu, R.id.left_pane, PoDetailFragment.class), R.id.btn_po_detail_inventory_location);
		lookup(menu, R.id.left_pane, "Main warehouse");
		PoDetailFragment filled = App.pane(menu, R.id.left_pane, PoDetailFragment.class);
		// The account code is filled in from the chosen item type, since no account was picked for
		// this line.
		assertEquals("5100", text(filled, R.id.lbl_po_detail_account_code));
		type(filled, R.id.txt_po_detail_quantity, "4");
		click(filled, R.id.btn_po_detail_editing_save);
		click(App.pane(menu, R.id.left_pane, PoEditFragment.class), R.id.btn_po_edit_save);
		App.pane(menu, R.id.left_pane, PoFragmentPhone.class);
		Data.PoLine saved = StubServer.data().purchaseOrders.get(before).lines.get(0);
		assertEquals(4, StubServer.data().purchaseOrders.get(before).displayTypeId);
		assertEquals(1, saved.itemTypeId);
		assertEquals(1, saved.inventoryLocationId);
		assertEquals(21, saved.accountId);
		// Quantity times unit price is 50; the unit price also came from the item type, as only
		// the quantity was typed.
		assertEquals(50, saved.quantity * saved.unitPrice, 0.001);
		assertTrue(saved.icfa);
	}

	@Test
	@Config(qualifiers = "xlarge-land", shadows = NoGeocoder.class)
	public void cancelANewAndAnEditedPoOnATablet() {
		Data.PurchaseOrder copy = copy(2002, "cancel-tablet");
		MainMenuActivity menu = signIn();
		App.click(menu, R.id.main_menu_po_add);
		PoFragmentTablet blank = App.pane(menu, R.id.right_pane, PoFragmentTablet.class);
		App.waitFor(() -> blank.getView() != null && blank.getView().findViewById(R.id.btn_po_edit_save).getVisibility() == View.VISIBLE);
		click(blank, R.id.btn_po_edit_cancel);
		App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
		// Cancelling a new order on the tablet returns the right pane to the dashboard.
		App.pane(menu, R.id.right_pane, DashboardFragment.class);
		settle();

		PoFragmentTablet po = (PoFragmentTablet) openPo(menu, "cancel-tablet");
		App.waitFor(() -> text(po, R.id.lbl_po_title).contains(String.valueOf(copy.id)));
		click(po, R.id.btn_po_edit);
		App.waitFor(() -> po.getView().findViewById(R.id.btn_po_edit_save).getVisibility() == View.VISIBLE);
		type(po, R.id.txt_po_description, "Not kept");
		click(po, R.id.btn_po_edit_cancel);
		App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
		// Cancelling an edit returns the screen to view mode.
		assertEquals(View.VISIBLE, po.getView().findViewById(R.id.btn_po_edit).getVisibility());
		assertEquals("Lobby lighting fixtures", text(po, R.id.lbl_po_description));
		// The typed description was never sent, so the server keeps the old one.
		assertEquals("Lobby lighting fixtures", po(copy.id).description);
	}

	// ---------------------------------------------------------------- helpers

	/** The tablet's address tab geocodes for its map; Robolectric has no geocoder and waits 15 s for each, so none is found at once. */
	@Implements(Geocoder.class)
	public static class NoGeocoder {
		/**
		 * Replaces the listener form of Geocoder.getFromLocationName and answers at once with an
		 * empty list.
		 */
		@Implementation
		protected void getFromLocationName(String name, int max, double lowerLeftLatitude, double lowerLeftLongitude,
				double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
			listener.onGeocode(new ArrayList<>());
		}
	}

	/** What the marketplace page's script hands the app's JavaScript interface once it has loaded. */
	private static void page(WebView web, String value) throws Exception {
		// The page's script would call this interface; the test calls its processResponse method
		// by reflection instead.
		Object face = shadowOf(web).getJavascriptInterface("pageLoadResponse");
		Method process = face.getClass().getDeclaredMethod("processResponse", String.class);
		process.setAccessible(true);
		process.invoke(face, value);
		App.idle();
	}

	/** A form the marketplace stand-in page would post, in the session of the page's URL. */
	private static void post(String pageUrl, String path, String form) throws Exception {
		// Takes everything after "session=", which is 8 characters long, so the session must be
		// the last parameter in the URL. For example, "...?session=ab12" gives "ab12".
		String session = pageUrl.substring(pageUrl.indexOf("session=") + 8);
		// A path starting with '/' resolves against the page's host and port, replacing the page's
		// own path.
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(pageUrl), path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.getOutputStream().write((form + "&session=" + session).getBytes(StandardCharsets.UTF_8));
		// The server must accept the form with status 200 before the test goes on.
		assertEquals(200, connection.getResponseCode());
		connection.getInputStream().close();
	}

	/** A copy of a seeded PO under a new id and the batch name, so a test can change it and search it by that name. */
	private static Data.PurchaseOrder copy(int id, String batchName) {
		Data data = StubServer.data();
		// The data object's monitor is held while ids are chosen and the copy is added, so copies
		// made under that lock cannot be given the same ids.
		synchronized (data) {
			Gson gson = new Gson();
			// A Gson round trip gives a deep copy, so changing the copy's lines leaves the seeded
			// order as it was.
			Data.PurchaseOrder po = gson.fromJson(gson.toJson(po(id)), Data.PurchaseOrder.class);
			int lineId = 0;
			for (Data.PurchaseOrder other : data.purchaseOrders) {
				// The new id ends up one past the highest order id, and lineId ends up as the
				// highest line id.
				po.id = Math.max(po.id, other.id + 1);
				for (Data.PoLine l : other.lines) {
					lineId = Math.max(lineId, l.id);
				}
			}
			for (Data.PoLine l : po.lines) {
				// The copy's lines are numbered on from the highest line id. For example, with a
				// highest line id of 9, two copied lines get 10 and 11.
				l.id = ++lineId;
			}
			po.batchName = batchName;
			data.purchaseOrders.add(po);
			return po;
		}
	}

	private static Data.PurchaseOrder po(int id) {
		for (Data.PurchaseOrder po : StubServer.data().purchaseOrders) {
			if (po.id == id) {
				return po;
			}
		}
		// An unknown id gives null, so the caller's first dereference fails the test.
		return null;
	}

	/** Main menu, Search PO by batch name, and the first PO found. */
	private static Fragment openPo(MainMenuActivity menu, String batchName) {
		App.click(menu, R.id.main_menu_po_search);
		PoSearchFragment search = App.pane(menu, R.id.left_pane, PoSearchFragment.class);
		type(search, R.id.edittext_search_po_batch_name, batchName);
		click(search, R.id.btn_search_po);
		PoListFragment list = App.pane(menu, R.id.left_pane, PoListFragment.class);
		App.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);
		ListView listView = list.getListView();
		// The first PO found is opened; batch names are unique per test, so it is the copy.
		listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
		App.idle();
		// The PO's screen has loaded it once its title ends with the PO's number.
		App.waitFor(() -> menu.findViewById(R.id.lbl_po_title) != null && App.text(menu, R.id.lbl_po_title).matches(".*\\d"));
		// Large screens show the order in the right pane; phones use the left.
		return menu.getSupportFragmentManager().findFragmentById(Common.isXLargeScreen(menu) ? R.id.right_pane : R.id.left_pane);
	}

	private static int lines(PoEditFragment edit) {
		// The details container holds one child that is not a line, so 3 children mean 2 lines.
		// The value is -1 while the fragment has no view, so waits keep polling.
		return edit.getView() == null ? -1 : ((ViewGroup) edit.getView().findViewById(R.id.root_po_edit_details)).getChildCount() - 1;
	}

	private static View lineRow(PoEditFragment edit, int index) {
		// Index 0 is the first line, which is child 1, because the first child is skipped.
		return ((ViewGroup) edit.getView().findViewById(R.id.root_po_edit_details)).getChildAt(index + 1);
	}

	private static void addLine(MainMenuActivity menu, PoEditFragment edit, String property, String account, String description,
			String quantity, String price) {
		click(edit, R.id.btn_po_edit_details_add);
		PoDetailFragment line = App.pane(menu, R.id.left_pane, PoDetailFragment.class);
		click(line, R.id.btn_po_detail_property);
		lookup(menu, R.id.left_pane, property);
		PoDetailFragment again = App.pane(menu, R.id.left_pane, PoDetailFragment.class);
		click(again, R.id.btn_po_detail_account);
		lookup(menu, R.id.left_pane, account);
		PoDetailFragment last = App.pane(menu, R.id.left_pane, PoDetailFragment.class);
		type(last, R.id.txt_po_detail_description, description);
		type(last, R.id.txt_po_detail_quantity, quantity);
		type(last, R.id.txt_po_detail_unit_price, price);
		click(last, R.id.btn_po_detail_editing_save);
		App.pane(menu, R.id.left_pane, PoEditFragment.class);
	}

	/** Signs in as jsmith and lets the dashboard load (see settle). */
	private static MainMenuActivity signIn() {
		MainMenuActivity menu = App.signIn("jsmith", "payscan1");
		settle();
		return menu;
	}

	/**
	 * Lets the running tasks finish, such as the dashboard's counts: the dashboard reads its
	 * activity when they end, which is gone once a menu row has replaced it.
	 */
	private static void settle() {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The AsyncTask pool counts as settled only when no task is running and none is queued.
		App.waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		App.idle();
	}

	/** Picks the row whose description or code is the text in the lookup shown in the pane, and saves. */
	private static void lookup(MainMenuActivity menu, int pane, String text) {
		LookUpFragment lookup = App.pane(menu, pane, LookUpFragment.class);
		ListView list = lookup.getView().findViewById(android.R.id.list);
		// Waits until a row matching by description or code has loaded.
		App.waitFor(() -> row(list, text) >= 0);
		// A row view is built from the adapter for that position and clicked, which ticks it even
		// if it is off screen.
		list.getAdapter().getView(row(list, text), null, list).performClick();
		App.idle();
		click(lookup, R.id.btn_search_lookup_save);
	}

	private static int row(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Only LookupItem rows can match, so header or footer items are skipped.
			if (item instanceof LookupItem && (text.equals(((LookupItem) item).getDescription()) || text.equals(((LookupItem) item).getCode()))) {
				return i;
			}
		}
		return -1;
	}


	/** Sets the date picker dialog that shows to the day (month from 0) and saves. */
	private static void date(int year, int month, int day) {
		AlertDialog dialog = App.dialog();
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(year, month, day);
		App.press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	private static void click(Fragment fragment, int id) {
		View view = fragment.getView().findViewById(id);
		// A missing view fails with its resource name instead of a NullPointerException.
		assertNotNull("no view " + fragment.getResources().getResourceEntryName(id), view);
		view.performClick();
		App.idle();
	}

	private static void type(Fragment fragment, int id, String text) {
		((TextView) fragment.getView().findViewById(id)).setText(text);
		// Setting text can start a filter or a listener, which idle lets run.
		App.idle();
	}

	private static String text(Fragment fragment, int id) {
		// Returns "" while the fragment has no view, so wait conditions can poll before the screen
		// exists.
		return fragment.getView() == null ? "" : ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}
}
