/*
 * Shows an editable form for one invoice-register record and sends the result to a web service.
 * setIr keeps the passed record as mOriginalIr and puts a deep copy in mEditedIr, which the field
 * handlers, lookup callbacks and date callbacks all write into. When the activity is first
 * created, IrEditInfoTask loads the edit rules into mIrEditInfo: editable flags, display types,
 * payment methods and limits. Only after that do updateUi, configureButtons and enableSaveButton
 * run, because they read those rules. Lookups, date pickers and the detail editor open with this
 * fragment as target and report back through didSelectLookupValue, updateDate, updateEditedIr and
 * related methods. Save runs IrEditCreateTask, which re-runs itself after the user accepts an
 * overbudget or validation warning and, on success, shows the saved record in IrFragmentPhone.
 */
package com.evremex.payscan.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Ir;
import com.evremex.payscan.classes.IrDetail;
import com.evremex.payscan.classes.IrDisplayType;
import com.evremex.payscan.classes.IrEditInfo;
import com.evremex.payscan.classes.LookupItem;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.DateDialogCaller;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.LookUpCaller;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.util.SplitViewController;
import com.evremex.payscan.webservices.IrEditCreateWs;
import com.evremex.payscan.webservices.IrEditInfoWs;
import com.evremex.payscan.webservices.WebServiceUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class IrEditFragment extends Fragment implements IrDetailFragment.IrDetailEditCaller, BackKeyListener, LookUpCaller, DateDialogCaller {
	/**
	 * Record exactly as handed to setIr, kept apart from the working copy and written to and read
	 * from the saved instance state.
	 */
	private Ir mOriginalIr = new Ir();
	/**
	 * Working copy that every edit goes into and that IrEditCreateTask submits. Its getIrId()
	 * decides whether the screen treats the record as new (isNewIr) and which edit rules
	 * IrEditInfoTask fetches.
	 */
	private Ir mEditedIr = new Ir();
	/**
	 * Edit rules from the server. Null until IrEditInfoTask succeeds, and onActivityCreated uses
	 * that null to decide whether to fetch. Most click handlers and enableSaveButton dereference
	 * it, which is why the buttons are wired only after it has loaded.
	 */
	private IrEditInfo mIrEditInfo = null;
	/**
	 * Vertical scroll offset captured in onDestroyView and re-applied in onActivityCreated when
	 * the view is rebuilt, for example after returning from a lookup or the detail editor. It is
	 * not put in the bundle, so it survives only while the fragment instance does.
	 */
	private int mScrollY = 0;
	/**
	 * Bundle keys under which onSaveInstanceState stores the two records and onCreate reads them
	 * back.
	 */
	private static final String BUNDLE_NAME_ORIGINAL_IR = "original_ir";
	private static final String BUNDLE_NAME_EDITED_IR = "edited_ir";
	/**
	 * Back-stack name that onBackPressed pops inclusively, removing this screen and anything
	 * pushed above it.
	 */
	public static final String FRAGMENT_NAME = "ir_edit_fragment";
	private PopupController mPopupController = null;
	private DrawerController mDrawerController = null;
	private SplitViewController mSplitViewController = null;
	/**
	 * Must be called before the activity is created, because IrEditInfoTask reads
	 * mEditedIr.getIrId() to ask for the right edit rules. A null argument is replaced by a fresh
	 * Ir, so mOriginalIr is never null after this call.
	 */
	public void setIr(Ir ir) {
		mOriginalIr = ir != null ? ir : new Ir();

		// deep copy through serialization so edits don't touch the original
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(mOriginalIr);
			oos.flush();
			oos.close();
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bais);
			mEditedIr = (Ir)ois.readObject();
		} catch (Exception e) {
			mEditedIr = new Ir();
			e.printStackTrace();
		}
	}

	/**
	 * A record id of 0 means the record has not been saved yet. onBackPressed uses this to choose
	 * between popping the back stack and going to the dashboard.
	 */
	public boolean isNewIr() {
		return mEditedIr.getIrId() == 0;
	}

	public void setPopupController(PopupController popupController) {
		mPopupController = popupController;
	}

	public void setDrawerController(DrawerController drawerController) {
		mDrawerController = drawerController;
	}

	public void setSplitViewController(SplitViewController splitViewController) {
		mSplitViewController = splitViewController;
	}

	/**
	 * Enabling the options menu is what makes onPrepareOptionsMenu run so it can hide the host's
	 * items. Restored records replace whatever setIr stored, so an edit in progress survives
	 * recreation. Each key is removed after reading.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setHasOptionsMenu(true);
		if (savedInstanceState != null) {
			if (savedInstanceState.getSerializable(BUNDLE_NAME_ORIGINAL_IR) != null) {
				mOriginalIr = (Ir) savedInstanceState.getSerializable(BUNDLE_NAME_ORIGINAL_IR);
				savedInstanceState.remove(BUNDLE_NAME_ORIGINAL_IR);
			}
			if (savedInstanceState.getSerializable(BUNDLE_NAME_EDITED_IR) != null) {
				mEditedIr = (Ir) savedInstanceState.getSerializable(BUNDLE_NAME_EDITED_IR);
				savedInstanceState.remove(BUNDLE_NAME_EDITED_IR);
			}
		}
	}

	/**
	 * Only the cancel button is wired here. The other widgets need mIrEditInfo and are set up
	 * later by updateUi and configureButtons.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.ir_edit, container, false);

		rootView.findViewById(R.id.btn_ir_edit_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.hideSoftKeyboard(view);

				SimpleDialog.createWarningDialog(getActivity(), "", getString(R.string.dialog_discard_changes), getString(R.string.ok), getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Confirmed cancel: if anything is on the back stack, one entry is
								// popped. Otherwise the left pane is replaced by a dashboard that
								// gets the same controllers, and the drawer is shown again.
								if (getFragmentManager().getBackStackEntryCount() > 0) {
									getFragmentManager().popBackStack();
								}
								else {
									final DashboardFragment dashboardFragment = new DashboardFragment();
									dashboardFragment.setPopupController(mPopupController);
									dashboardFragment.setDrawerController(mDrawerController);
									dashboardFragment.setSplitViewController(mSplitViewController);

									FragmentManager fragmentManager = getFragmentManager();
									FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
									fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
									fragmentTransaction.replace(R.id.left_pane, dashboardFragment, "dashboard_fragment");
									fragmentTransaction.commit();
									mDrawerController.showDrawer();
								}
							}
						},
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
			}
		});

		return rootView;
	}

	/**
	 * Drawer navigation stays disabled while this view exists; onDestroyView turns it back on. If
	 * the edit rules are already loaded, as when the view is rebuilt after a lookup or detail
	 * edit, the form is rebuilt from memory without another network call.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mDrawerController.disableNavigations();

		if (mIrEditInfo == null) {
			new IrEditInfoTask().execute();
		}
		else {
			updateUi();
			configureButtons();
			enableSaveButton();
		}

		if (getView() != null) {
			final ScrollView scrollView = (ScrollView)getView().findViewById(R.id.scroll_view);
			if (mScrollY > 0 && scrollView != null) {
				// The scroll is posted so it runs after the rebuilt view has been laid out. A
				// scroll requested before the content has a height would not reach mScrollY.
				scrollView.post(new Runnable() {
					public void run() {
						scrollView.scrollTo(0, mScrollY);
					}
				});
			}
		}
	}

	/**
	 * On screens that are not extra large, the action-bar title names the record. For example, id
	 * 42 gives the edit_ir string followed by " 42"; id 0 or below gives the new-invoice-register
	 * string.
	 */
	public void onResume() {
		super.onResume();

		Common.isUserActive(getActivity());

		if (!Common.isXLargeScreen(getActivity()) && getActivity() != null && getActivity() instanceof AppCompatActivity) {
			if (mEditedIr != null) {
				ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
				if (actionBar != null) {
					actionBar.setTitle(mEditedIr.getIrId() > 0 ? getString(R.string.edit_ir) + " " + mEditedIr.getIrId() : getString(R.string.new_invoice_register));
				}
			}
		}
	}

	/**
	 * Always consumes the back key and asks for confirmation first. An existing record pops back
	 * to and including the entry named FRAGMENT_NAME. A new record is replaced by a dashboard;
	 * unlike the cancel button, this path does not call showDrawer.
	 */
	public boolean onBackPressed() {
		SimpleDialog.createWarningDialog(getActivity(), "", getString(R.string.dialog_discard_changes), getString(R.string.ok), getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (!isNewIr()) {
							getFragmentManager().popBackStack(FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						}
						else {
							final DashboardFragment dashboardFragment = new DashboardFragment();
							dashboardFragment.setPopupController(mPopupController);
							dashboardFragment.setDrawerController(mDrawerController);
							dashboardFragment.setSplitViewController(mSplitViewController);

							FragmentManager fragmentManager = getFragmentManager();
							FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
							fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
							fragmentTransaction.replace(R.id.left_pane, dashboardFragment, "dashboard_fragment");
							fragmentTransaction.commit();
						}
					}
				},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		return true;
	}

	/**
	 * Hides every action item the host activity placed in the menu, so no menu action can run
	 * during an edit.
	 */
	public void onPrepareOptionsMenu(Menu menu) {
		// Hide all action items while editing
		for (int index = 0; index < menu.size(); index++) {
			menu.getItem(index).setVisible(false);
		}
	}

	/**
	 * Re-enables the drawer that onActivityCreated disabled, and keeps the current scroll offset
	 * so a rebuilt view can return to it.
	 */
	public void onDestroyView() {
		super.onDestroyView();

		mDrawerController.enableNavigations();

		if (getView() != null) {
			ScrollView scrollView = (ScrollView)getView().findViewById(R.id.scroll_view);
			if (scrollView != null) {
				mScrollY = scrollView.getScrollY();
			}
		}
	}

	/**
	 * Only the two records are saved. mIrEditInfo and mScrollY are not, so after recreation
	 * mIrEditInfo is null and onActivityCreated fetches the rules again.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mOriginalIr != null) {
			outState.putSerializable(BUNDLE_NAME_ORIGINAL_IR, mOriginalIr);
		}
		if (mEditedIr != null) {
			outState.putSerializable(BUNDLE_NAME_EDITED_IR, mEditedIr);
		}
	}

	/**
	 * Fills every field from mEditedIr and applies the rules in mIrEditInfo. It does nothing if
	 * the rules or the view are missing. The display type is matched by id; if none matches,
	 * displayType stays null, the company, funding entity and from/to sections are hidden, and
	 * from/to are treated as not required.
	 */
	private void updateUi() {
		if (mIrEditInfo == null) {
			return;
		}

		if (getView() == null) {
			return;
		}

		enableSaveButton();
		IrDisplayType displayType = null;
		for (IrDisplayType type: mIrEditInfo.getDisplayTypes()) {
			if (type.getId() == mEditedIr.getDisplayTypeId()) {
				displayType = type;
				break;
			}
		}

		((TextView) getView().findViewById(R.id.lbl_ir_edit_expense_type)).setText(mEditedIr.getExpenseType());
		((TextView) getView().findViewById(R.id.lbl_ir_edit_company_code)).setText(mEditedIr.getCompanyCode());
		((TextView) getView().findViewById(R.id.lbl_ir_edit_company_description)).setText(mEditedIr.getCompanyDescription());
		((TextView) getView().findViewById(R.id.lbl_ir_edit_funding_entity_code)).setText(mEditedIr.getFundingEntityCode());
		((TextView) getView().findViewById(R.id.lbl_ir_edit_funding_entity_description)).setText(mEditedIr.getFundingEntityDescription());

		// The company and funding-entity rows appear only when the selected display type asks for
		// them. enableSaveButton checks their ids under the same flags.
		getView().findViewById(R.id.section_ir_edit_company).setVisibility((displayType != null && displayType.showCompany() ? View.VISIBLE : View.GONE));
		getView().findViewById(R.id.section_ir_edit_funding_entity).setVisibility((displayType != null && displayType.showFundingEntity() ? View.VISIBLE : View.GONE));

		((TextView) getView().findViewById(R.id.lbl_ir_edit_payee_name)).setText(mEditedIr.getPayeeName());
		((TextView) getView().findViewById(R.id.title_ir_edit_payee)).setTypeface(null, (mIrEditInfo.isPayeeRequired() ? Typeface.BOLD : Typeface.NORMAL));
		// A required payee gets the required-field cell background and, from the line above, a
		// bold title. Notes use the same background rule below.
		getView().findViewById(R.id.btn_ir_edit_payee).setBackground(mIrEditInfo.isPayeeRequired() ? getResources().getDrawable(R.drawable.cell_clickable_required_field) : getResources().getDrawable(R.drawable.cell_clickable));
		((EditText) getView().findViewById(R.id.txt_ir_edit_invoice_number)).setText(mEditedIr.getInvoiceNumber());
		((TextView) getView().findViewById(R.id.lbl_ir_edit_invoice_date)).setText(Formatter.fromCalendarToString(mEditedIr.getInvoiceDate(), 1));
		((TextView) getView().findViewById(R.id.lbl_ir_edit_due_date)).setText(Formatter.fromCalendarToString(mEditedIr.getDueDate(), 1));
		((TextView) getView().findViewById(R.id.lbl_ir_edit_total_amount)).setText(Formatter.getCurrencyFormatter(mEditedIr.getTranCurrency()).format(mEditedIr.getTotalAmount()));
		((EditText) getView().findViewById(R.id.txt_ir_edit_total_amount)).setText(Double.toString(mEditedIr.getTotalAmount()));
		((TextView) getView().findViewById(R.id.lbl_ir_edit_display_type)).setText(mEditedIr.getDisplayTypeDescription());
		((TextView) getView().findViewById(R.id.lbl_ir_edit_post_month)).setText(Formatter.fromCalendarToStringMonthOnly(mEditedIr.getPostMonth(), 2));
		((TextView) getView().findViewById(R.id.lbl_ir_edit_cash_account_description)).setText(mEditedIr.getCashAccountDescription());
		((TextView) getView().findViewById(R.id.lbl_ir_edit_cash_account_code)).setText(mEditedIr.getCashAccountCode());
		((TextView) getView().findViewById(R.id.lbl_ir_edit_ap_account_description)).setText(mEditedIr.getApAccountDescription());
		((TextView) getView().findViewById(R.id.lbl_ir_edit_ap_account_code)).setText(mEditedIr.getApAccountCode());
		getView().findViewById(R.id.btn_ir_edit_notes).setBackground(mIrEditInfo.isNotesRequired() ? getResources().getDrawable(R.drawable.cell_clickable_required_field) : getResources().getDrawable(R.drawable.cell_clickable));
		((EditText) getView().findViewById(R.id.txt_ir_edit_notes)).setText(mEditedIr.getNotes());
		((TextView) getView().findViewById(R.id.lbl_ir_edit_workflow)).setText(mEditedIr.getWorkflowName());
		((TextView) getView().findViewById(R.id.lbl_ir_edit_from_date)).setText(Formatter.fromCalendarToString(mEditedIr.getFromDate(), 1));
		((TextView) getView().findViewById(R.id.lbl_ir_edit_to_date)).setText(Formatter.fromCalendarToString(mEditedIr.getToDate(), 1));

		((TextView) getView().findViewById(R.id.title_ir_edit_from_date)).setTypeface(null, ((displayType != null && displayType.isFromToRequired())? Typeface.BOLD : Typeface.NORMAL));
		((TextView) getView().findViewById(R.id.title_ir_edit_to_date)).setTypeface(null, ((displayType != null && displayType.isFromToRequired()) ? Typeface.BOLD : Typeface.NORMAL));

		// The from/to section is shown by showFromTo, while bold titles and required backgrounds
		// follow isFromToRequired. The two flags are independent.
		getView().findViewById(R.id.section_ir_edit_from_to_dates).setVisibility((displayType != null && displayType.showFromTo() ? View.VISIBLE : View.GONE));

		getView().findViewById(R.id.btn_ir_edit_from_date).setBackground((displayType != null && displayType.isFromToRequired()) ? getResources().getDrawable(R.drawable.cell_clickable_required_field) : getResources().getDrawable(R.drawable.cell_clickable));
		getView().findViewById(R.id.btn_ir_edit_to_date).setBackground((displayType != null && displayType.isFromToRequired()) ? getResources().getDrawable(R.drawable.cell_clickable_required_field) : getResources().getDrawable(R.drawable.cell_clickable));

		// For each rule that forbids editing, the label and title are greyed, the chevron-style
		// indicator is hidden and the row is made unclickable. These branches only disable;
		// nothing here restores colours or clickability when a flag is true.
		if (!mIrEditInfo.isExpenseTypeEditable()) {
			((TextView) getView().findViewById(R.id.lbl_ir_edit_expense_type)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			((TextView) getView().findViewById(R.id.title_ir_edit_expense_type)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			getView().findViewById(R.id.indicator_ir_edit_expense_type).setVisibility(View.GONE);
			getView().findViewById(R.id.btn_ir_edit_expense_type).setClickable(false);
		}
		if (!mIrEditInfo.isCompanyEditable()) {
			((TextView) getView().findViewById(R.id.lbl_ir_edit_company_description)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			((TextView) getView().findViewById(R.id.lbl_ir_edit_company_code)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			((TextView) getView().findViewById(R.id.title_ir_edit_company)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			((TextView) getView().findViewById(R.id.lbl_ir_edit_funding_entity_description)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			((TextView) getView().findViewById(R.id.lbl_ir_edit_funding_entity_code)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			((TextView) getView().findViewById(R.id.title_ir_edit_funding_entity)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));

			getView().findViewById(R.id.indicator_ir_edit_company).setVisibility(View.GONE);
			getView().findViewById(R.id.indicator_ir_edit_funding_entity).setVisibility(View.GONE);
			getView().findViewById(R.id.btn_ir_edit_company).setClickable(false);
			getView().findViewById(R.id.btn_ir_edit_funding_entity).setClickable(false);
		}
		if (!mIrEditInfo.isPayeeEditable()) {
			((TextView) getView().findViewById(R.id.lbl_ir_edit_payee_name)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			((TextView) getView().findViewById(R.id.title_ir_edit_payee)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			getView().findViewById(R.id.indicator_ir_edit_payee).setVisibility(View.GONE);
			getView().findViewById(R.id.btn_ir_edit_payee).setClickable(false);
		}
		if (!mIrEditInfo.isInvoiceNumberEditable()) {
			((EditText) getView().findViewById(R.id.txt_ir_edit_invoice_number)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			// The invoice number is an EditText, so besides being greyed it is disabled to block
			// typing. The row button is also made unclickable.
			getView().findViewById(R.id.txt_ir_edit_invoice_number).setEnabled(false);
			((TextView) getView().findViewById(R.id.title_ir_edit_invoice_number)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			getView().findViewById(R.id.btn_ir_edit_invoice_number).setClickable(false);
		}
		if (!mIrEditInfo.isInvoiceDateEditable()) {
			((TextView) getView().findViewById(R.id.lbl_ir_edit_invoice_date)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			((TextView) getView().findViewById(R.id.title_ir_edit_invoice_date)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			getView().findViewById(R.id.indicator_ir_edit_invoice_date).setVisibility(View.GONE);
			getView().findViewById(R.id.btn_ir_edit_invoice_date).setClickable(false);
		}
		if (!mIrEditInfo.isDueDateEditable()) {
			((TextView) getView().findViewById(R.id.lbl_ir_edit_due_date)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			((TextView) getView().findViewById(R.id.title_ir_edit_due_date)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			getView().findViewById(R.id.indicator_ir_edit_due_date).setVisibility(View.GONE);
			getView().findViewById(R.id.btn_ir_edit_due_date).setClickable(false);
		}
		// The total amount switches both ways. Read-only shows the currency-formatted label;
		// editable shows the EditText filled by Double.toString, for example 1250.5 becomes
		// "1250.5", with the title reset to black.
		if (!mIrEditInfo.isTotalAmountEditable()) {
			((TextView) getView().findViewById(R.id.title_ir_edit_total_amount)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			getView().findViewById(R.id.lbl_ir_edit_total_amount).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.txt_ir_edit_total_amount).setVisibility(View.GONE);
		}
		else {
			((TextView) getView().findViewById(R.id.title_ir_edit_total_amount)).setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
			getView().findViewById(R.id.lbl_ir_edit_total_amount).setVisibility(View.GONE);
			getView().findViewById(R.id.txt_ir_edit_total_amount).setVisibility(View.VISIBLE);
		}
		if (!mIrEditInfo.isDisplayTypeEditable()) {
			((TextView) getView().findViewById(R.id.lbl_ir_edit_display_type)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			((TextView) getView().findViewById(R.id.title_ir_edit_display_type)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			getView().findViewById(R.id.indicator_ir_edit_display_type).setVisibility(View.GONE);
			getView().findViewById(R.id.btn_ir_edit_display_type).setClickable(false);
		}
		if (!mIrEditInfo.isPostMonthEditable()) {
			((TextView) getView().findViewById(R.id.lbl_ir_edit_post_month)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			((TextView) getView().findViewById(R.id.title_ir_edit_post_month)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			getView().findViewById(R.id.indicator_ir_edit_post_month).setVisibility(View.GONE);
			getView().findViewById(R.id.btn_ir_edit_post_month).setClickable(false);
		}
		if (!mIrEditInfo.isCashAccountEditable()) {
			((TextView) getView().findViewById(R.id.lbl_ir_edit_cash_account_description)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			((TextView) getView().findViewById(R.id.lbl_ir_edit_cash_account_code)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			((TextView) getView().findViewById(R.id.title_ir_edit_cash_account)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			getView().findViewById(R.id.indicator_ir_edit_cash_account).setVisibility(View.GONE);
			getView().findViewById(R.id.btn_ir_edit_cash_account).setClickable(false);
		}
		if (!mIrEditInfo.isApAccountEditable()) {
			((TextView) getView().findViewById(R.id.lbl_ir_edit_ap_account_description)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			((TextView) getView().findViewById(R.id.lbl_ir_edit_ap_account_code)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			((TextView) getView().findViewById(R.id.title_ir_edit_ap_account)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			getView().findViewById(R.id.indicator_ir_edit_ap_account).setVisibility(View.GONE);
			getView().findViewById(R.id.btn_ir_edit_ap_account).setClickable(false);
		}
		if (!mIrEditInfo.isWorkflowEditable()) {
			((TextView) getView().findViewById(R.id.lbl_ir_edit_workflow)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			((TextView) getView().findViewById(R.id.title_ir_edit_workflow)).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
			getView().findViewById(R.id.indicator_ir_edit_workflow).setVisibility(View.GONE);
			getView().findViewById(R.id.btn_ir_edit_workflow).setClickable(false);
		}

		// Payment-method names are the keys of the rules' map, in that map's iteration order. The
		// current method is looked up by exact string match. If it is not found, the first entry
		// is chosen. For example, keys ["Check","Wire"] with current "Wire" give index 1, and
		// current "" gives index 0, so "Check".
		String[] paymentMethods = mIrEditInfo.getPaymentMethods().keySet().toArray(new String[mIrEditInfo.getPaymentMethods().size()]);
		if (paymentMethods.length >= 0) {
			int index = -1;
			for (int counter = 0; counter < paymentMethods.length; counter++) {
				if (paymentMethods[counter].compareTo(mEditedIr.getPaymentMethod()) == 0) {
					index = counter;
					break;
				}
			}
			if (index < 0) {
				if (paymentMethods.length > 0) {
					index = 0;
				}
			}
			// A raw ArrayAdapter over the names array. The spinner position equals the array
			// index, which onItemSelected relies on.
			ArrayAdapter dataAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, paymentMethods);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			final Spinner spinner = (Spinner) getView().findViewById(R.id.spinner_ir_edit_payment_method);
			spinner.setAdapter(dataAdapter);
			// Returning false after hiding the keyboard lets the spinner still handle the touch
			// and open its list.
			spinner.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent motionEvent) {
					Common.hideSoftKeyboard(view);
					return false;
				}
			});
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				// Performing action when the Spinner's item is selected
				public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
					String paymentMethod;
					if (index >= 0 && index < mIrEditInfo.getPaymentMethods().size()) {
						paymentMethod = paymentMethods[index];
					}
					else {
						paymentMethod = "";
					}

					try {
						int paymentMethodId = 0;
						if (paymentMethod.length() > 0) {
							paymentMethodId = mIrEditInfo.getPaymentMethods().get(paymentMethod);
						}
						mEditedIr.setPaymentMethod(paymentMethod);
						mEditedIr.setPaymentMethodId(paymentMethodId);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}

				public void onNothingSelected(AdapterView<?> parent) {
					mEditedIr.setPaymentMethod("");
				}
			});
			// The row around the spinner opens it only when the rules allow editing the payment
			// method.
			getView().findViewById(R.id.btn_ir_edit_payment_method).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Common.hideSoftKeyboard(view);

					if (mIrEditInfo != null && mIrEditInfo.isPaymentMethodEditable()) {
						spinner.performClick();
					}
				}
			});

			// Only the name is stored here. The matching id is written when the spinner reports
			// the selection through onItemSelected after setSelection.
			if (index >= 0 && index < paymentMethods.length) {
				mEditedIr.setPaymentMethod(paymentMethods[index]);
				spinner.setSelection(index);
			}
			else {
				mEditedIr.setPaymentMethod("");
			}
		}

		// The payable-type list comes from one of two string-array resources, depending on whether
		// the display type shows the prepaid option.
		final String[] payableTypes = getResources().getStringArray((displayType != null && displayType.showPrepaid()) ? R.array.payable_types_with_prepaid : R.array.payable_types_without_prepaid);
		ArrayAdapter dataAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, payableTypes);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner spinner = (Spinner) getView().findViewById(R.id.spinner_ir_edit_type);
		spinner.setAdapter(dataAdapter);
		spinner.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motionEvent) {
				Common.hideSoftKeyboard(view);
				return false;
			}
		});
		// The type is stored as the chosen display string, or "" for an out-of-range position or
		// no selection. enableSaveButton requires it to be non-empty.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Performing action when the Spinner's item is selected
			public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
				if (index >= 0 && index < payableTypes.length) {
					mEditedIr.setType(payableTypes[index]);
				}
				else {
					mEditedIr.setType("");
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				mEditedIr.setType("");
			}
		});
		getView().findViewById(R.id.btn_ir_edit_type).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.hideSoftKeyboard(view);

				spinner.performClick();
			}
		});

		// Same default rule as payment methods: an exact match of the stored type wins, otherwise
		// the first entry. So a stored type that is missing from the current list is replaced by
		// the first entry when the form is built.
		int index = -1;
		for (int counter = 0; counter < payableTypes.length; counter ++) {
			if (payableTypes[counter].compareTo(mEditedIr.getType()) == 0) {
				index = counter;
				break;
			}
		}
		if (index < 0) {
			if (payableTypes.length > 0) {
				index = 0;
			}
		}

		if (index >= 0 && index < payableTypes.length) {
			mEditedIr.setType(payableTypes[index]);
			spinner.setSelection(index);
		}
		else {
			mEditedIr.setType("");
		}

		// Detail rows are rebuilt last, after the header fields and spinners.
		updateDetails();
	}

	/**
	 * Rebuilds the detail rows under the section title, which is taken out and added back so it
	 * stays child 0. This rewrites mEditedIr's detail list, not just the display.
	 */
	private void updateDetails() {
		if (getView() != null) {
			LinearLayout details = (LinearLayout)getView().findViewById(R.id.root_ir_edit_details);
			View detailsTitle = getView().findViewById(R.id.title_ir_edit_details);
			details.removeAllViews();
			details.addView(detailsTitle);

			ArrayList<IrDetail> details_copy = new ArrayList<>();
			// A line is kept if any of its ids, quantities, prices, totals or units is above zero.
			// A line where all of these are zero or negative is dropped from mEditedIr for good,
			// so an added line left empty disappears when the form is rebuilt.
			for (IrDetail detail : mEditedIr.getDetails()) {   // remove lines with zero data so those won't show in display
				if (detail.getIrDetailId() > 0 || detail.getPropertyId() > 0
					|| detail.getAccountId() > 0 || detail.getQuantityOrdered() > 0
					|| detail.getUnitPrice() > 0 || detail.getTotal() > 0
					|| detail.getJobId() > 0 || detail.getJobCategoryId() > 0
					|| detail.getContractId() > 0 || detail.getVendor2Id() > 0
					|| detail.getCostCodeId() > 0 || detail.getUnits() > 0) {
					details_copy.add(detail);
				}
			}

			mEditedIr.setIrDetails(details_copy);

			if (mEditedIr.getDetails().size() > 0) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// On extra-large screens a caption row is inserted first. It reuses the item
				// layout with the notes and amount captions in bold and does not react to clicks.
				if (Common.isXLargeScreen(getActivity())) {
					View item = inflater.inflate(R.layout.list_item_ir_detail, details, false);
					TextView notes = (TextView) item.findViewById(R.id.ir_detail_item_notes);
					if (notes != null) {
						notes.setText(getString(R.string.notes));
						notes.setTypeface(null, Typeface.BOLD);
						notes.setTextColor(ContextCompat.getColor(getActivity(), R.color.actionbar_background));
					}
					TextView amount = (TextView) item.findViewById(R.id.ir_detail_item_amount);
					if (amount != null) {
						amount.setText(getString(R.string.amount));
						amount.setTypeface(null, Typeface.BOLD);
						amount.setTextColor(ContextCompat.getColor(getActivity(), R.color.actionbar_background));
					}
					item.setClickable(false);
					details.addView(item);
				}

				NumberFormat formatter = Formatter.getCurrencyFormatter(mEditedIr.getTranCurrency());

				// Lines flagged isToBeDeleted get no row. Each row captures its position in the
				// filtered list, so showIrDetailEdit opens the right line even when earlier lines
				// are hidden.
				for (int counter = 0; counter < mEditedIr.getDetails().size(); counter++) {
					final IrDetail detail = mEditedIr.getDetails().get(counter);
					if (!detail.isToBeDeleted()) {
						View item = inflater.inflate(R.layout.list_item_ir_detail, details, false);

						((TextView) item.findViewById(R.id.ir_detail_item_notes)).setText(detail.getNotes());
						((TextView) item.findViewById(R.id.ir_detail_item_amount)).setText(formatter.format(detail.getDetailAmount()));

						// A final copy is needed because the anonymous listener can capture only
						// effectively final locals, not the loop counter.
						final int index = counter;
						item.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								showIrDetailEdit(index);
							}
						});

						details.addView(item);
					}
				}

				// Starts at 1 to skip the title. Each row's top margin is set to -1 so it overlaps
				// the row above by one pixel. The cast needs each row's root to be a LinearLayout,
				// including the extra-large caption row.
				for (int counter = 1; counter < details.getChildCount(); counter++) {
					LinearLayout item = (LinearLayout) details.getChildAt(counter);
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) item.getLayoutParams();
					params.setMargins(params.leftMargin, -1, params.rightMargin, params.bottomMargin);
					item.setLayoutParams(params);
				}
			}
		}
	}

	/**
	 * Wires every row. Each handler hides the keyboard and re-checks the rule before opening a
	 * lookup or picker, because rows are disabled only through setClickable in updateUi. The
	 * funding-entity row is gated by the company rule.
	 */
	private void configureButtons() {
		if (getView() == null) {
			return;
		}

		getView().findViewById(R.id.btn_ir_edit_expense_type).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.hideSoftKeyboard(view);

				// mIrEditInfo is not null-checked in these handlers. configureButtons is only
				// called after the rules have loaded.
				if (mIrEditInfo.isExpenseTypeEditable()) {
					showLookUp(Common.LookUpType.EXPENSE_TYPE);
				}
			}
		});

		getView().findViewById(R.id.btn_ir_edit_company).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.hideSoftKeyboard(view);

				if (mIrEditInfo.isCompanyEditable()) {
					showLookUp(Common.LookUpType.COMPANY);
				}
			}
		});

		getView().findViewById(R.id.btn_ir_edit_funding_entity).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.hideSoftKeyboard(view);

				if (mIrEditInfo.isCompanyEditable()) {
					showLookUp(Common.LookUpType.FUNDING_ENTITY);
				}
			}
		});

		getView().findViewById(R.id.btn_ir_edit_payee).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.hideSoftKeyboard(view);

				if (mIrEditInfo.isPayeeEditable()) {
					showLookUp(Common.LookUpType.PAYEE);
				}
			}
		});

		getView().findViewById(R.id.btn_ir_edit_invoice_date).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.hideSoftKeyboard(view);

				if (mIrEditInfo.isInvoiceDateEditable()) {
					showDatePickerDialog(Common.DateDialogContext.IR_EDIT_INVOICE_DATE);
				}
			}
		});

		getView().findViewById(R.id.btn_ir_edit_due_date).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.hideSoftKeyboard(view);

				if (mIrEditInfo.isDueDateEditable()) {
					showDatePickerDialog(Common.DateDialogContext.IR_EDIT_DUE_DATE);
				}
			}
		});

		getView().findViewById(R.id.btn_ir_edit_display_type).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.hideSoftKeyboard(view);

				if (mIrEditInfo.isDisplayTypeEditable()) {
					showLookUp(Common.LookUpType.DISPLAY_TYPE);
				}
			}
		});

		getView().findViewById(R.id.btn_ir_edit_post_month).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.hideSoftKeyboard(view);

				if (mIrEditInfo.isPostMonthEditable()) {
					showDatePickerDialog(Common.DateDialogContext.IR_EDIT_POST_MONTH);
				}
			}
		});

		getView().findViewById(R.id.btn_ir_edit_cash_account).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.hideSoftKeyboard(view);

				if (mIrEditInfo.isCashAccountEditable()) {
					showLookUp(Common.LookUpType.IR_CASH_ACCOUNT);
				}
			}
		});

		getView().findViewById(R.id.btn_ir_edit_ap_account).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.hideSoftKeyboard(view);

				if (mIrEditInfo.isApAccountEditable()) {
					showLookUp(Common.LookUpType.IR_AP_ACCOUNT);
				}
			}
		});

		// From and to dates are gated by the display type's showFromTo, not by an editable flag.
		// The display type is looked up again at click time, so it matches mEditedIr's current
		// display type id.
		getView().findViewById(R.id.btn_ir_edit_from_date).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.hideSoftKeyboard(view);

				IrDisplayType displayType = null;
				for (IrDisplayType type: mIrEditInfo.getDisplayTypes()) {
					if (type.getId() == mEditedIr.getDisplayTypeId()) {
						displayType = type;
						break;
					}
				}

				if (displayType != null && displayType.showFromTo()) {
					showDatePickerDialog(Common.DateDialogContext.IR_EDIT_FROM_DATE);
				}
			}
		});

		getView().findViewById(R.id.btn_ir_edit_to_date).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.hideSoftKeyboard(view);

				IrDisplayType displayType = null;
				for (IrDisplayType type: mIrEditInfo.getDisplayTypes()) {
					if (type.getId() == mEditedIr.getDisplayTypeId()) {
						displayType = type;
						break;
					}
				}

				if (displayType != null && displayType.showFromTo()) {
					showDatePickerDialog(Common.DateDialogContext.IR_EDIT_TO_DATE);
				}
			}
		});

		// The add button shows only when the rules allow more lines. A click appends a new
		// IrDetail and opens it at the last index; for example, with 3 lines the editor gets index
		// 3.
		getView().findViewById(R.id.btn_ir_edit_details_add).setVisibility((mIrEditInfo != null && mIrEditInfo.canAddMoreDetails() ? View.VISIBLE : View.GONE));
		getView().findViewById(R.id.btn_ir_edit_details_add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.hideSoftKeyboard(view);

				mEditedIr.getDetails().add(new IrDetail());
				showIrDetailEdit(mEditedIr.getDetails().size() - 1);
			}
		});

		getView().findViewById(R.id.btn_ir_edit_workflow).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.hideSoftKeyboard(view);

				if (mIrEditInfo.isWorkflowEditable()) {
					showLookUp(Common.LookUpType.WORKFLOW);
				}
			}
		});

		// Each change parses the whole text with Formatter.fromStringToDouble and re-evaluates the
		// save state. If parsing throws, the exception is printed and the previous total stays in
		// mEditedIr.
		final EditText totalAmount = (EditText)getView().findViewById(R.id.txt_ir_edit_total_amount);
		totalAmount.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				try {
					mEditedIr.setTotalAmount(Formatter.fromStringToDouble(totalAmount.getText().toString()));
					enableSaveButton();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Copies the text into the record on every change and refreshes the save button's dimming,
		// since an empty invoice number blocks saving.
		final EditText invoiceNumber = (EditText)getView().findViewById(R.id.txt_ir_edit_invoice_number);
		invoiceNumber.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				try {
					mEditedIr.setInvoiceNumber(invoiceNumber.getText().toString());
					enableSaveButton();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Notes change the record but do not refresh the save dimming while typing. The save click
		// re-runs enableSaveButton, so required notes are still enforced.
		final EditText notes = (EditText)getView().findViewById(R.id.txt_ir_edit_notes);
		notes.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				try {
					mEditedIr.setIRNotes(notes.getText().toString());
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// The save button is only dimmed, never disabled. A tap re-checks the requirements and
		// either starts IrEditCreateTask or shows a short toast.
		getView().findViewById(R.id.btn_ir_edit_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.hideSoftKeyboard(view);

				if (mIrEditInfo != null && enableSaveButton()) {
					new IrEditCreateTask().execute();
				} else {
					Toast.makeText(getActivity(), "Missing Required Fields", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Returns whether every required field is filled and sets the save button to full or half
	 * opacity. It needs a display type matching mEditedIr, a payee id, an expense type, an invoice
	 * number, an invoice date, a type and a payment method. Notes, company, funding entity and
	 * from/to dates are required only when the rules or display type say so. For example, if
	 * from/to are required and only the from date is set, it returns false with alpha 0.5. It
	 * returns false without a view.
	 */
	private boolean enableSaveButton() {
		boolean enableButton = false;

		if (mEditedIr != null && getView() != null) {
			View saveButton = getView().findViewById(R.id.btn_ir_edit_save);

			IrDisplayType displayType = null;
			if (mEditedIr.getDisplayTypeId() > 0) {
				for (IrDisplayType type: mIrEditInfo.getDisplayTypes()) {
					if (type.getId() == mEditedIr.getDisplayTypeId()) {
						displayType = type;
						break;
					}
				}
			}

			if (displayType != null && mEditedIr.getPayeeId() > 0 &&
					mEditedIr.getExpenseType().length() > 0 &&
					mEditedIr.getDisplayTypeId() > 0 &&
					mEditedIr.getInvoiceNumber().length() > 0 &&
					mEditedIr.getInvoiceDate() != null &&
					mEditedIr.getType().length() > 0 &&
					mEditedIr.getPaymentMethod().length() > 0 &&
					(mIrEditInfo == null || !mIrEditInfo.isNotesRequired() || (mIrEditInfo.isNotesRequired() && mEditedIr.getNotes().length() > 0)) &&
					(!displayType.showCompany() || (displayType.showCompany() && mEditedIr.getCompanyId() > 0)) &&
					(!displayType.showFundingEntity() || (displayType.showFundingEntity() && mEditedIr.getFundingEntityId() > 0)) &&
					(!displayType.isFromToRequired() || (displayType.isFromToRequired() && mEditedIr.getFromDate() != null && mEditedIr.getToDate() != null))) {

				saveButton.setAlpha(1);
				enableButton = true;
			} else {
				saveButton.setAlpha((float) .5);
				enableButton = false;
			}
		}

		return enableButton;
	}

	/**
	 * An empty or missing server message is replaced by the generic web-service-failed text. The
	 * dialog title comes from the error code. Exceptions while building the dialog, for example
	 * after detaching, are printed.
	 */
	private void showErrorDialog(WebServiceUtil.WebServiceErrorCode error_code, String error_message) {
		try {
			String errorMessage = error_message;
			if (errorMessage == null || errorMessage.length() == 0) {
				errorMessage = getString(R.string.web_service_failed);
			}
			SimpleDialog.createInformationDialog(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), error_code), errorMessage);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the line editor for one index. It passes the current display type and mEditedIr
	 * itself, with this fragment as target for the returned data. The transaction is on the back
	 * stack, so back returns here and onActivityCreated rebuilds the form from the loaded rules.
	 */
	void showIrDetailEdit(int detailIndex) {
		IrDisplayType displayType = null;
		for (IrDisplayType type: mIrEditInfo.getDisplayTypes()) {
			if (type.getId() == mEditedIr.getDisplayTypeId()) {
				displayType = type;
				break;
			}
		}

		IrDetailFragment irDetailEditFragment = new IrDetailFragment();
		irDetailEditFragment.setDisplayType(displayType);
		irDetailEditFragment.setIsInEditMode(true);
		irDetailEditFragment.setIr(mEditedIr);
		irDetailEditFragment.setIrDetailIndex(detailIndex);
		irDetailEditFragment.setTargetFragment(this, 0);
		irDetailEditFragment.setDisableNavigation(true);
		irDetailEditFragment.setDrawerController(mDrawerController);

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		fragmentTransaction.replace(R.id.left_pane, irDetailEditFragment, "po_detail_fragment");
		fragmentTransaction.addToBackStack("po_detail_fragment");
		fragmentTransaction.commit();
	}


	/**
	 * Opens a single-selection lookup that returns its choice to this fragment. Selection is
	 * matched by id, except for expense type: the record holds only the expense type's text, so
	 * that lookup preselects by description. The cash and AP account lookups get no preselected
	 * value. Results arrive through didSelectLookupValue and the deselect callbacks.
	 */
	private void showLookUp(Common.LookUpType lookupType) {
		LookUpFragment lookupFragment = new LookUpFragment();
		lookupFragment.setObjectType(Common.ObjectType.INVOICE_REGISTER);
		lookupFragment.setLookupType(lookupType);
		lookupFragment.setIsSingleSelection(true);
		lookupFragment.setTargetFragment(this, 0);

		lookupFragment.setSelectByType(Common.LookUpSelectBy.ID);

		lookupFragment.setDrawerController(mDrawerController);
		lookupFragment.setDisableNavigation(true);
		lookupFragment.setShowConfirmExit(true);
		lookupFragment.setUseLightTheme(true);

		ArrayList<Integer> selectedIds = new ArrayList<Integer>();
		ArrayList<String> selectedDescriptions = new ArrayList<String>();

		if (lookupType == Common.LookUpType.PAYEE) {
			selectedIds.add(mEditedIr.getPayeeId());
			lookupFragment.setSelectedIds(selectedIds);
		}
		else if (lookupType == Common.LookUpType.EXPENSE_TYPE) {
			lookupFragment.setSelectByType(Common.LookUpSelectBy.DESCRIPTION);
			selectedDescriptions.add(mEditedIr.getExpenseType());
			lookupFragment.setSelectedDescriptions(selectedDescriptions);
		}
		else if (lookupType == Common.LookUpType.WORKFLOW) {
			selectedIds.add(mEditedIr.getWorkflowId());
			lookupFragment.setSelectedIds(selectedIds);
		}
		else if (lookupType == Common.LookUpType.DISPLAY_TYPE) {
			selectedIds.add(mEditedIr.getDisplayTypeId());
			lookupFragment.setSelectedIds(selectedIds);
		}
		else if (lookupType == Common.LookUpType.FUNDING_ENTITY) {
			selectedIds.add(mEditedIr.getFundingEntityId());
			lookupFragment.setSelectedIds(selectedIds);
		}
		else if (lookupType == Common.LookUpType.COMPANY) {
			selectedIds.add(mEditedIr.getCompanyId());
			lookupFragment.setSelectedIds(selectedIds);
		}

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		fragmentTransaction.replace(R.id.left_pane, lookupFragment, "look_up_fragment");
		fragmentTransaction.addToBackStack("look_up_fragment");
		fragmentTransaction.commit();
	}

	/**
	 * Each date field gets a clearable, cancelable DatePickerFragment with the current value and
	 * this fragment as target. The chosen context is passed back to updateDate or clearDate. Post
	 * month uses a MonthPickerFragment instead, which cannot be cancelled and is not set as
	 * clearable.
	 */
	private void showDatePickerDialog(Common.DateDialogContext dateDialogContext) {
		switch (dateDialogContext) {
			case IR_EDIT_INVOICE_DATE: {
				DatePickerFragment invoiceDateDialog = new DatePickerFragment();
				invoiceDateDialog.setTitle(getString(R.string.invoice_date));
				invoiceDateDialog.setCalendar(mEditedIr.getInvoiceDate());
				invoiceDateDialog.setCancelable(true);
				invoiceDateDialog.setContext(dateDialogContext);
				invoiceDateDialog.setTargetFragment(this, 0);
				invoiceDateDialog.setIsClearableDate(true);
				invoiceDateDialog.show(getFragmentManager(), "dialog");
				break;
			}
			case IR_EDIT_DUE_DATE: {
				DatePickerFragment dueDateDialog = new DatePickerFragment();
				dueDateDialog.setTitle(getString(R.string.due_date));
				dueDateDialog.setCalendar(mEditedIr.getDueDate());
				dueDateDialog.setCancelable(true);
				dueDateDialog.setContext(dateDialogContext);
				dueDateDialog.setTargetFragment(this, 0);
				dueDateDialog.setIsClearableDate(true);
				dueDateDialog.show(getFragmentManager(), "dialog");
				break;
			}
			case IR_EDIT_FROM_DATE: {
				DatePickerFragment fromDateDialog = new DatePickerFragment();
				fromDateDialog.setTitle(getString(R.string.from_date));
				fromDateDialog.setCalendar(mEditedIr.getFromDate());
				fromDateDialog.setCancelable(true);
				fromDateDialog.setContext(dateDialogContext);
				fromDateDialog.setTargetFragment(this, 0);
				fromDateDialog.setIsClearableDate(true);
				fromDateDialog.show(getFragmentManager(), "dialog");
				break;
			}
			case IR_EDIT_TO_DATE: {
				DatePickerFragment toDateDialog = new DatePickerFragment();
				toDateDialog.setTitle(getString(R.string.to_date));
				toDateDialog.setCalendar(mEditedIr.getToDate());
				toDateDialog.setCancelable(true);
				toDateDialog.setContext(dateDialogContext);
				toDateDialog.setTargetFragment(this, 0);
				toDateDialog.setIsClearableDate(true);
				toDateDialog.show(getFragmentManager(), "dialog");
				break;
			}
			case IR_EDIT_POST_MONTH: {
				MonthPickerFragment postMonthDialog = new MonthPickerFragment();
				postMonthDialog.setTitle(getString(R.string.post_month));
				postMonthDialog.setCalendar(mEditedIr.getPostMonth());
				postMonthDialog.setCancelable(false);
				postMonthDialog.setContext(dateDialogContext);
				postMonthDialog.setTargetFragment(this, 0);
				postMonthDialog.show(getFragmentManager(), "dialog");
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Clearing a lookup resets that field's id to 0 and its text to "". Clearing the payee also
	 * blanks its contact fields, which makes enableSaveButton fail until a new payee is picked.
	 */
	public void didDeselectAllLookupValues(Common.LookUpType lookupType) {
		switch (lookupType) {
			case EXPENSE_TYPE: {
				mEditedIr.setExpenseType("");
				break;
			}
			case PAYEE: {
				mEditedIr.setPayeeAddress1("");
				mEditedIr.setPayeeAddress2("");
				mEditedIr.setPayeeAddress3("");
				mEditedIr.setPayeeCity("");
				mEditedIr.setPayeeEmail("");
				mEditedIr.setPayeeId(0);
				mEditedIr.setPayeeName("");
				mEditedIr.setPayeeOfficePhone("");
				mEditedIr.setPayeeState("");
				mEditedIr.setPayeeZipCode("");
				break;
			}
			case DISPLAY_TYPE: {
				mEditedIr.setDisplayTypeId(0);
				mEditedIr.setDisplayTypeDescription("");
				break;
			}
			case IR_CASH_ACCOUNT: {
				mEditedIr.setCashAccountCode("");
				mEditedIr.setCashAccountDescription("");
				mEditedIr.setCashAccountId(0);
				break;
			}
			case IR_AP_ACCOUNT: {
				mEditedIr.setApAccountCode("");
				mEditedIr.setApAccountDescription("");
				mEditedIr.setApAccountId(0);
				break;
			}
			case WORKFLOW: {
				mEditedIr.setWorkflowId(0);
				mEditedIr.setWorkflowName("");
				break;
			}
			case COMPANY: {
				mEditedIr.setCompanyId(0);
				mEditedIr.setCompanyCode("");
				mEditedIr.setCompanyDescription("");
				break;
			}
			case FUNDING_ENTITY: {
				mEditedIr.setFundingEntityId(0);
				mEditedIr.setFundingEntityCode("");
				mEditedIr.setFundingEntityDescription("");
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Copies the picked item into the record. A payee's address and contact fields are blanked
	 * because the item carries only id and description. Labels are not refreshed here; they pick
	 * up the new values when this view is rebuilt after the lookup is popped.
	 */
	public void didSelectLookupValue(Common.LookUpType lookupType, LookupItem selectedValue) {
		switch (lookupType) {
			case EXPENSE_TYPE: {
				mEditedIr.setExpenseType(selectedValue.getDescription());
				break;
			}
			case PAYEE: {
				mEditedIr.setPayeeAddress1("");
				mEditedIr.setPayeeAddress2("");
				mEditedIr.setPayeeAddress3("");
				mEditedIr.setPayeeCity("");
				mEditedIr.setPayeeEmail("");
				mEditedIr.setPayeeId(selectedValue.getId());
				mEditedIr.setPayeeName(selectedValue.getDescription());
				mEditedIr.setPayeeOfficePhone("");
				mEditedIr.setPayeeState("");
				mEditedIr.setPayeeZipCode("");
				break;
			}
			case DISPLAY_TYPE: {
				// Only the id and description change. Company, funding entity and from/to values
				// stay as they were, even if the new display type hides or requires them.
				mEditedIr.setDisplayTypeId(selectedValue.getId());
				mEditedIr.setDisplayTypeDescription(selectedValue.getDescription());
				break;
			}
			case IR_CASH_ACCOUNT: {
				mEditedIr.setCashAccountCode(selectedValue.getCode());
				mEditedIr.setCashAccountDescription(selectedValue.getDescription());
				mEditedIr.setCashAccountId(selectedValue.getId());
				break;
			}
			case IR_AP_ACCOUNT: {
				mEditedIr.setApAccountCode(selectedValue.getCode());
				mEditedIr.setApAccountDescription(selectedValue.getDescription());
				mEditedIr.setApAccountId(selectedValue.getId());
				break;
			}
			case WORKFLOW: {
				mEditedIr.setWorkflowId(selectedValue.getId());
				mEditedIr.setWorkflowName(selectedValue.getDescription());
				break;
			}
			case COMPANY: {
				mEditedIr.setCompanyId(selectedValue.getId());
				mEditedIr.setCompanyCode(selectedValue.getCode());
				mEditedIr.setCompanyDescription(selectedValue.getDescription());
				break;
			}
			case FUNDING_ENTITY: {
				mEditedIr.setFundingEntityId(selectedValue.getId());
				mEditedIr.setFundingEntityCode(selectedValue.getCode());
				mEditedIr.setFundingEntityDescription(selectedValue.getDescription());
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Same resets as didDeselectAllLookupValues. The deselected item itself is not used, because
	 * each lookup here is single selection.
	 */
	public void didDeselectLookupValue(Common.LookUpType lookupType, LookupItem deselectedValue) {
		switch (lookupType) {
			case EXPENSE_TYPE: {
				mEditedIr.setExpenseType("");
				break;
			}
			case PAYEE: {
				mEditedIr.setPayeeAddress1("");
				mEditedIr.setPayeeAddress2("");
				mEditedIr.setPayeeAddress3("");
				mEditedIr.setPayeeCity("");
				mEditedIr.setPayeeEmail("");
				mEditedIr.setPayeeId(0);
				mEditedIr.setPayeeName("");
				mEditedIr.setPayeeOfficePhone("");
				mEditedIr.setPayeeState("");
				mEditedIr.setPayeeZipCode("");
				break;
			}
			case DISPLAY_TYPE: {
				mEditedIr.setDisplayTypeId(0);
				mEditedIr.setDisplayTypeDescription("");
				break;
			}
			case IR_CASH_ACCOUNT: {
				mEditedIr.setCashAccountCode("");
				mEditedIr.setCashAccountDescription("");
				mEditedIr.setCashAccountId(0);
				break;
			}
			case IR_AP_ACCOUNT: {
				mEditedIr.setApAccountCode("");
				mEditedIr.setApAccountDescription("");
				mEditedIr.setApAccountId(0);
				break;
			}
			case WORKFLOW: {
				mEditedIr.setWorkflowId(0);
				mEditedIr.setWorkflowName("");
				break;
			}
			case COMPANY: {
				mEditedIr.setCompanyId(0);
				mEditedIr.setCompanyCode("");
				mEditedIr.setCompanyDescription("");
				break;
			}
			case FUNDING_ENTITY: {
				mEditedIr.setFundingEntityId(0);
				mEditedIr.setFundingEntityCode("");
				mEditedIr.setFundingEntityDescription("");
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Stores the picked date in the field named by the context and refreshes only that label, if a
	 * view exists. It then re-evaluates the save state, since invoice, from and to dates take part
	 * in it.
	 */
	public void updateDate(Common.DateDialogContext dateDialogContext, Calendar date) {
		switch (dateDialogContext) {
			case IR_EDIT_POST_MONTH: {
				mEditedIr.setPostMonth(date);
				if (getView() != null) {
					((TextView) getView().findViewById(R.id.lbl_ir_edit_post_month)).setText(Formatter.fromCalendarToStringMonthOnly(mEditedIr.getPostMonth(), 2));
				}
				break;
			}
			case IR_EDIT_INVOICE_DATE: {
				mEditedIr.setInvoiceDate(date);
				if (getView() != null) {
					((TextView) getView().findViewById(R.id.lbl_ir_edit_invoice_date)).setText(Formatter.fromCalendarToString(mEditedIr.getInvoiceDate(), 1));
				}
				break;
			}
			case IR_EDIT_DUE_DATE: {
				mEditedIr.setDueDate(date);
				if (getView() != null) {
					((TextView) getView().findViewById(R.id.lbl_ir_edit_due_date)).setText(Formatter.fromCalendarToString(mEditedIr.getDueDate(), 1));
				}
				break;
			}
			case IR_EDIT_FROM_DATE: {
				mEditedIr.setFromDate(date);
				if (getView() != null) {
					((TextView) getView().findViewById(R.id.lbl_ir_edit_from_date)).setText(Formatter.fromCalendarToString(mEditedIr.getFromDate(), 1));
				}
				break;
			}
			case IR_EDIT_TO_DATE: {
				mEditedIr.setToDate(date);
				if (getView() != null) {
					((TextView) getView().findViewById(R.id.lbl_ir_edit_to_date)).setText(Formatter.fromCalendarToString(mEditedIr.getToDate(), 1));
				}
				break;
			}
			default: {
				break;
			}
		}

		enableSaveButton();
	}

	/**
	 * Sets the field to null and blanks its label. Clearing the invoice date, or a required
	 * from/to date, dims the save button.
	 */
	public void clearDate(Common.DateDialogContext dateDialogContext) {
		switch (dateDialogContext) {
			case IR_EDIT_POST_MONTH: {
				mEditedIr.setPostMonth(null);
				if (getView() != null) {
					((TextView) getView().findViewById(R.id.lbl_ir_edit_post_month)).setText("");
				}
				break;
			}
			case IR_EDIT_INVOICE_DATE: {
				mEditedIr.setInvoiceDate(null);
				if (getView() != null) {
					((TextView) getView().findViewById(R.id.lbl_ir_edit_invoice_date)).setText("");
				}
				break;
			}
			case IR_EDIT_DUE_DATE: {
				mEditedIr.setDueDate(null);
				if (getView() != null) {
					((TextView) getView().findViewById(R.id.lbl_ir_edit_due_date)).setText("");
				}
				break;
			}
			case IR_EDIT_FROM_DATE: {
				mEditedIr.setFromDate(null);
				if (getView() != null) {
					((TextView) getView().findViewById(R.id.lbl_ir_edit_from_date)).setText("");
				}
				break;
			}
			case IR_EDIT_TO_DATE: {
				mEditedIr.setToDate(null);
				if (getView() != null) {
					((TextView) getView().findViewById(R.id.lbl_ir_edit_to_date)).setText("");
				}
				break;
			}
			default: {
				break;
			}
		}

		enableSaveButton();
	}

	/**
	 * Replaces the working copy wholesale with the record handed back by the detail editor. The
	 * form shows it when the view is rebuilt.
	 */
	public void updateEditedIr(Ir ir) {
		mEditedIr = ir;
	}

	/**
	 * Loads the edit rules for mEditedIr's id. The progress dialog is created when the task is
	 * constructed, so the task must be created while the fragment is attached.
	 */
	private class IrEditInfoTask extends AsyncTask<Void, Void, Void> {
		private final IrEditInfoWs mWebService = new IrEditInfoWs();
		ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
		private boolean mHideWarning = false;

		protected void onPreExecute() {
			try {
				// Clears the old rules first, so a failed reload leaves mIrEditInfo null and a
				// later rebuild fetches again instead of using stale rules.
				mIrEditInfo = null;

				mProgressDialog.setMessage(getString(R.string.loading));
				mProgressDialog.setCancelable(true);
				// Cancelling the progress dialog cancels the task and sets mHideWarning, so
				// onCancelled shows no error for a cancel the user asked for.
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						mHideWarning = true;
						IrEditInfoTask.this.cancel(true);
					}
				});
				mProgressDialog.show();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Runs off the main thread. On an exception, the message is stored in the web-service
		 * object and the task cancels itself, so AsyncTask calls onCancelled instead of
		 * onPostExecute.
		 */
		protected Void doInBackground(Void... params) {
			try{
				mWebService.setIrId(mEditedIr.getIrId());
				mWebService.invoiceRegisterEditInfo(getActivity());
			}
			catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			try {
				mProgressDialog.dismiss();

				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					mIrEditInfo = mWebService.getIrEditInfo();

					// A record with no display type gets the one flagged as default. The loop has
					// no break, so the last default wins; for example, [id 3, id 5 default, id 7
					// default] gives 7. If none is flagged, the first listed type is used when the
					// list is not empty.
					if (mEditedIr.getDisplayTypeId() <= 0) {
						for (IrDisplayType type : mIrEditInfo.getDisplayTypes()) {
							if (type.isDefault()) {
								mEditedIr.setDisplayTypeId(type.getId());
								mEditedIr.setDisplayTypeDescription(type.getDescription());
							}
						}
					}
					if (mEditedIr.getDisplayTypeId() <= 0 && mIrEditInfo.getDisplayTypes().size() > 0) {
						mEditedIr.setDisplayTypeId(mIrEditInfo.getDisplayTypes().get(0).getId());
						mEditedIr.setDisplayTypeDescription(mIrEditInfo.getDisplayTypes().get(0).getDescription());
					}

					// The UI is built only now that the rules exist. updateUi, then
					// configureButtons, then enableSaveButton is the order the rest of the class
					// expects.
					updateUi();
					configureButtons();
					enableSaveButton();
				}
				else {
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * A message exactly equal to "Certificate PIN Error" brings up the invalid-certificate
		 * alert, which starts a fresh task if accepted. Any other cancellation shows the error,
		 * unless the user cancelled the progress dialog.
		 */
		protected void onCancelled() {
			try {
				mProgressDialog.dismiss();
				if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
					Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
						public void accepted() {
							new IrEditInfoTask().execute();
						}
					}).show();
				}
				else {
					if (!mHideWarning) {
						showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends mEditedIr to the create-or-update service. Like IrEditInfoTask, it builds its progress
	 * dialog at construction.
	 */
	private class IrEditCreateTask extends AsyncTask<Void, Void, Void> {
		private final IrEditCreateWs mWebService = new IrEditCreateWs();
		ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
		private boolean mHideWarning = false;

		protected void onPreExecute() {
			try {
				mProgressDialog.setMessage(getString(R.string.loading));
				mProgressDialog.setCancelable(true);
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						mHideWarning = true;
						IrEditCreateTask.this.cancel(true);
					}
				});
				mProgressDialog.show();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Finds the display type again from the loaded rules and sends it with the maximum id from
		 * the rules and the working record. If no type matches, null is passed.
		 */
		protected Void doInBackground(Void... params) {
			try {
				IrDisplayType displayType = null;
				for (IrDisplayType type: mIrEditInfo.getDisplayTypes()) {
					if (type.getId() == mEditedIr.getDisplayTypeId()) {
						displayType = type;
						break;
					}
				}
				mWebService.setDisplayType(displayType);
				mWebService.setMaxIrId(mIrEditInfo.getMaxIrId());
				mWebService.setIr(mEditedIr);
				mWebService.invoiceRegisterEditCreate(getActivity());
			}
			catch (Exception e) {
				e.printStackTrace();
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}

			return null;
		}

		protected void onPostExecute(Void result) {
			try {
				mProgressDialog.dismiss();

				// On success, an existing IrFragmentPhone tagged "ir_fragment_phone" gets the
				// saved id and a refresh flag, then one back-stack entry is popped. Otherwise a
				// new IrFragmentPhone replaces this pane with no back-stack entry, so back does
				// not return to the edit form.
				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					IrFragmentPhone irPhoneFragment = (IrFragmentPhone) getFragmentManager().findFragmentByTag("ir_fragment_phone");
					if (irPhoneFragment != null) {
						irPhoneFragment.setIrId(mWebService.getIrId());
						irPhoneFragment.setShouldRefreshView(true);
						getFragmentManager().popBackStack();
					}
					else {
						IrFragmentPhone irFragmentPhone = new IrFragmentPhone();
						irFragmentPhone.setIrId(mWebService.getIrId());
						irFragmentPhone.setShouldRefreshView(true);
						irFragmentPhone.setIsInfoPane(false);
						irFragmentPhone.setDrawerController(mDrawerController);
						irFragmentPhone.setPopupController(mPopupController);

						FragmentManager fragmentManager = getFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
						fragmentTransaction.replace(R.id.left_pane, irFragmentPhone, "ir_fragment_phone");
						fragmentTransaction.commit();
					}
				}
				else {
					// An overbudget or validation warning asks the user. Continue sets the
					// matching override flag on mEditedIr and submits again with a new task;
					// cancel clears the flag. Each task instance can be executed only once, which
					// is why a new one is created.
					if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OverbudgetWarning) {
						SimpleDialog.createWarningDialog(getActivity(),
								getString(R.string.ir_is_overbudget),
								"",
								getString(R.string.continue_label),
								getString(android.R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										mEditedIr.setShouldOverrideOverbudgetWarning(true);
										new IrEditCreateTask().execute();
									}
								},
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										mEditedIr.setShouldOverrideOverbudgetWarning(false);
										dialog.dismiss();
									}
								});
					}
					else if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.ValidationWarning) {
						SimpleDialog.createWarningDialog(getActivity(),
								getString(R.string.warning),
								mWebService.getErrorMessage(),
								getString(R.string.continue_label),
								getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										mEditedIr.setShouldOverrideValidationWarning(true);
										new IrEditCreateTask().execute();
									}
								},
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										mEditedIr.setShouldOverrideValidationWarning(false);
										dialog.dismiss();
									}
								});
					}
					else {
						if (!mHideWarning) {
							showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
						}
					}
				}
			}
			catch (Exception e) {
				// If handling the response throws, the stored error code and message are shown,
				// unless the user cancelled the progress dialog.
				if (!mHideWarning) {
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
				}
			}
		}

		/**
		 * Same handling as in IrEditInfoTask: a certificate-pin failure offers to resubmit with a
		 * new task, and other failures show the error unless the user cancelled.
		 */
		protected void onCancelled() {
			try {
				mProgressDialog.dismiss();
				if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
					Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
						public void accepted() {
							new IrEditCreateTask().execute();
						}
					}).show();
				}
				else {
					if (!mHideWarning) {
						showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
