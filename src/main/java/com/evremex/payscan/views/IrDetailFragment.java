/*
 * Shows one IrDetail line of an Ir record, either read-only or as an editable form, inside a popup
 * or a pane. The host sets the Ir, the detail index, the display type, the controllers and the
 * edit flag before the fragment is created. setIr deep-copies the Ir through Java serialization
 * into mEditedIr, and onCreate copies the chosen detail into mEditedIrDetail, so edits never touch
 * the caller's objects. updateUi rebinds every view on each onResume and wires text watchers and
 * lookup rows that write into mEditedIrDetail; LookUpFragment results return through the
 * LookUpCaller callbacks. Save, delete and discard rewrite mEditedIr, hand it to the target
 * fragment through IrDetailEditCaller, then pop the back stack.
 */
package com.evremex.payscan.views;

import static com.evremex.payscan.util.Common.hideSoftKeyboard;
import static com.evremex.payscan.util.Common.isUserActive;
import static com.evremex.payscan.util.Common.isXLargeScreen;
import static com.evremex.payscan.util.Formatter.fromDipToPixel;
import static com.evremex.payscan.util.Formatter.fromDoubleToString;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.DetailColumn;
import com.evremex.payscan.classes.Ir;
import com.evremex.payscan.classes.IrDetail;
import com.evremex.payscan.classes.IrDisplayType;
import com.evremex.payscan.classes.LookupItem;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Common.LookUpType;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.LookUpCaller;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.util.SplitViewController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * LookUpCaller lets LookUpFragment report selections back here, because showLookUp sets this
 * fragment as its target; BackKeyListener is met by onBackPressed.
 */
public class IrDetailFragment extends Fragment implements LookUpCaller, BackKeyListener {

	/*
	 * Constants
	 */
	public static final String FRAGMENT_NAME = "ir_detail_fragment";
	
	/*
	 * Interfaces
	 */
	interface IrDetailEditCaller {
		/**
		 * Receives the whole edited Ir after a save, delete or discard. Each call site checks the
		 * target fragment with instanceof first, so a target that does not implement this
		 * interface gets nothing.
		 */
		public void updateEditedIr(Ir ir);
	}
	
	/*
	 * Member Variables
	 */
	private Ir mIr = null;
	/**
	 * Deep copy built in setIr. Save, delete and discard change only this copy; mIr itself is
	 * never modified here.
	 */
	private Ir mEditedIr = null;
	/**
	 * The element of mIr's detail list at mIrDetailIndex, shown in read-only mode. When the index
	 * is out of range it is a new empty IrDetail instead.
	 */
	private IrDetail mIrDetail = null;
	/**
	 * Position of the detail in the Ir's detail list; -1 means none. It is persisted in
	 * onSaveInstanceState and drives every list access in save, delete and discard.
	 */
	private int mIrDetailIndex = -1;
	/**
	 * Serialized copy of mIrDetail that the watchers and lookups edit. It stays null when the
	 * index is out of range, and updateUi then returns early in edit mode.
	 */
	private IrDetail mEditedIrDetail = null;
	/**
	 * Chooses which fields appear in edit mode. It is not saved to the bundle, so after recreation
	 * updateUi falls back to a default IrDisplayType.
	 */
	private IrDisplayType mDisplayType = null;
	/**
	 * Resized in onCreateView and hidden after save, delete, discard and edit-mode destroy. It is
	 * also cast to SplitViewController when a PO screen is opened.
	 */
	private PopupController mPopupController;
	private DrawerController mDrawerController;
	/**
	 * Back stack entry name popped inclusively to return to the screen that opened the popup; it
	 * is also passed on to the lookup.
	 */
	private String mPopupRootFragmentName = "";
	/**
	 * Decides menu, title, editable inputs and lookup access. It is restored from the bundle,
	 * which overrides the value given through the setter.
	 */
	private boolean mIsInEditMode = false;
	/**
	 * When true, onActivityCreated asks the drawer controller to disable navigation; the flag is
	 * also passed to the lookup fragment.
	 */
	private boolean mDisableNavigation = false;
	/**
	 * The watchers are kept so updateUi can remove the previous one before calling setText.
	 * Otherwise setText would fire the old watcher and write into the edited copy, and each
	 * onResume would stack one more watcher.
	 */
	private TextWatcher mQuantityWatcher = null;
	private TextWatcher mUnitPriceWatcher = null;
	private TextWatcher mAmountWatcher = null;
	private TextWatcher mUnitsWatcher = null;
	private TextWatcher mNotesWatcher = null;
	
	/*
	 * Setters
	 */
	public void setIr(Ir ir) {
		// mIr keeps the caller's own reference; only the copy below is edited.
		mIr = ir;
		// Writing the Ir to a byte stream and reading it back builds a deep copy of its whole
		// object graph, detail list included. This needs Ir and everything it references to be
		// Serializable.
		try {
			// Create a copy of the IR to be used for editing changes
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos); 
			oos.writeObject(mIr);
			// Flushing and closing push every buffered byte into bos before toByteArray reads it.
			oos.flush(); 
			oos.close(); 
			ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bin); 
			// readObject returns a new object graph, so edits to mEditedIr leave mIr untouched.
			mEditedIr = (Ir)ois.readObject();
		} catch (java.io.IOException e) { 
			// On a stream failure an empty Ir takes the copy's place and the trace is printed; the
			// error is not passed to the caller.
			mEditedIr = new Ir();
			e.printStackTrace();
		} catch (ClassNotFoundException e) { 
			// Same fallback when the copied class cannot be resolved during reading.
			mEditedIr = new Ir();
			e.printStackTrace();
		}
	}

	/**
	 * Must be called before onCreate runs, since onCreate resolves the detail from this index.
	 */
	public void setIrDetailIndex(int mIrDetailIndex) {
		this.mIrDetailIndex = mIrDetailIndex;
	}
	
	public IrDetail getIrDetail() {
		// All four tests must pass. For example, with three details, index 2 returns the third
		// element, while index 3 or -1 returns null.
		if (mIrDetailIndex >= 0 && mIr != null && mIr.getDetails() != null && mIrDetailIndex < mIr.getDetails().size()) {
			// Returns the element of the original Ir, not the edited copy.
			return mIr.getDetails().get(mIrDetailIndex);
		} else {
			return null;
		}
	}

	public void setDisplayType(IrDisplayType mDisplayType) {
		this.mDisplayType = mDisplayType;
	}
	
	public void setPopupController(PopupController popupController) {
		mPopupController = popupController;
	}
	
	public void setDrawerController(DrawerController drawerController) {
		mDrawerController = drawerController;
	}
	
	public void setPopupRootFragmentName(String popupRootFragmentName) {
		mPopupRootFragmentName = popupRootFragmentName;
	}
	
	/**
	 * Must be set before onCreate, which passes it to setHasOptionsMenu; a restored bundle value
	 * replaces it.
	 */
	public void setIsInEditMode(boolean isInEditMode) {
		mIsInEditMode = isInEditMode;
	}
	
	public void setDisableNavigation(boolean disableNavigation) {
		mDisableNavigation = disableNavigation;
	}
	
	/*
	 * Life Cycle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Bundle values read here override anything set through the setters before a recreation.
		super.onCreate(savedInstanceState);

		// Restore data from SavedInstanceState
		if (savedInstanceState != null) {
			if (savedInstanceState.getSerializable("ir") != null) {
				mIr = (Ir)savedInstanceState.getSerializable("ir");
				// Each key is removed after reading; containsKey and getSerializable are checked
				// first, so a missing key keeps the setter's value.
				savedInstanceState.remove("ir");
			}
			if (savedInstanceState.getSerializable("edited_ir") != null) {
				mEditedIr = (Ir)savedInstanceState.getSerializable("edited_ir");
				savedInstanceState.remove("edited_ir");
			}
			if (savedInstanceState.containsKey("ir_detail_index")) {
				// Restores the index even when it was saved as -1.
				mIrDetailIndex = savedInstanceState.getInt("ir_detail_index");
				savedInstanceState.remove("ir_detail_index");
			}
			// getBoolean returns false when the key is absent.
			mIsInEditMode = savedInstanceState.getBoolean("is_in_edit_mode");
		}
		// Only edit mode adds menu items; in read-only mode onCreateOptionsMenu is not consulted
		// for this fragment.
		setHasOptionsMenu(mIsInEditMode);
		
		// Set up IR and IR Detail
		if (mIrDetailIndex >= 0 && mIr != null && mIr.getDetails() != null && mIrDetailIndex < mIr.getDetails().size()) {
			// The same bounds test as getIrDetail selects the live element of mIr.
			mIrDetail = mIr.getDetails().get(mIrDetailIndex);
			// The detail is copied separately from the copy inside mEditedIr; save later swaps
			// this copy into mEditedIr at the same index.
			try {
				// Create a copy of detail to be used for editing changes
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos); 
				oos.writeObject(mIrDetail);
				oos.flush(); 
				oos.close(); 
				ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
				ObjectInputStream ois = new ObjectInputStream(bin);
				mEditedIrDetail = (IrDetail)ois.readObject();
				// A null list element serializes as null, so an empty IrDetail replaces it.
				if (mEditedIrDetail == null) {
					mEditedIrDetail = new IrDetail();
				}
			} catch (java.io.IOException e) { 
				// A failed copy leaves an empty detail to edit, and the error is only printed.
				mEditedIrDetail = new IrDetail();
				e.printStackTrace();
			} catch (ClassNotFoundException e) { 
				mEditedIrDetail = new IrDetail();
				e.printStackTrace();
			}
		} else {
			// With no valid index, read-only mode shows an empty detail, and mEditedIrDetail stays
			// null.
			mIrDetail = new IrDetail();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Resize popup
		if (mPopupController != null) {
			// Requests a 500 by 600 dp popup, converted to pixels for the current display.
			mPopupController.resizePopup(fromDipToPixel(getActivity(), 500), fromDipToPixel(getActivity(), 600));
		}

		// Inflate layout
		View v = inflater.inflate(R.layout.ir_detail, container, false);
		
		// Hide title if not in edit mode
		v.findViewById(R.id.title_ir_detail).setVisibility(mIsInEditMode == true ? View.VISIBLE : View.GONE);
		
		// Return
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Navigation is disabled only when the flag is set and a drawer controller was supplied.
		super.onActivityCreated(savedInstanceState);
		
		// Disable navigation if requested
		if (mDisableNavigation && mDrawerController != null) {
			mDrawerController.disableNavigations();
		}
	}
	
	@Override
	public void onResume() {
		// Runs on every resume, including the return from LookUpFragment. updateUi rebinds all
		// views from the edited copy in edit mode or the original otherwise, so lookup choices
		// show up here.
		super.onResume();
		
		// Is user active
		isUserActive(getActivity());
		
		// Initialize display
		updateUi(mIsInEditMode == true ? mEditedIrDetail : mIrDetail);

		// Update save button state
		enableSaveButton();		
	}
	
	@Override
	public void onDestroy() {
		// The popup is hidden only for editing instances; a read-only instance leaves it open.
		super.onDestroy();;
		
		if (mPopupController != null && mIsInEditMode == true) {
			mPopupController.hidePopup();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the Ir, its edited copy, the index and the edit flag are stored; controllers,
		// display type and popup root name are not.
		super.onSaveInstanceState(outState);
		
		// The IR, its edited copy, the detail index and the edit flag are saved; the edited
		// detail is rebuilt from mIr in onCreate.
		if (mIr != null) {
			outState.putSerializable("ir", mIr);
		}
		if (mEditedIr != null) {
			outState.putSerializable("edited_ir", mEditedIr);
		}
		// The index is always written, so a restore sees -1 as well as valid positions.
		outState.putInt("ir_detail_index", mIrDetailIndex);
		outState.putBoolean("is_in_edit_mode", mIsInEditMode);
	}
	
	/*
	 * Menu
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (mPopupController != null && mIsInEditMode == true) {
			// The popup menu is added only when a popup controller exists and the fragment is
			// editing.
			inflater.inflate(R.menu.popup, menu);
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Extra-large screens show the popup close item and hide sign-out; smaller screens do the
		// reverse.
		boolean hideTitlebar = isXLargeScreen(getActivity());
		
		for (int i = 0; i < menu.size(); i++) {
			int itemId = menu.getItem(i).getItemId();
			
			switch (itemId) {
			case R.id.action_main_signout:
				// Sign-out stays visible only on smaller screens and only outside edit mode.
				menu.getItem(i).setVisible(!hideTitlebar && mIsInEditMode == false);
				break;
			case R.id.action_popup_close:
				// The close item follows the screen size alone; this case then falls into default,
				// which only breaks.
				menu.getItem(i).setVisible(hideTitlebar);
			default:
				break;
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		
		// Close is handled here only in edit mode, where it asks before discarding; other items
		// and read-only closes go to the superclass.
		if (itemId == R.id.action_popup_close && mIsInEditMode == true) {
			// Show discard changes dialog
			SimpleDialog.createWarningDialog(getActivity(),
				"",
				getString(R.string.dialog_discard_changes),
				getString(R.string.ok),
				getString(R.string.cancel),
				new android.content.DialogInterface.OnClickListener() {
					// On OK, a detail whose id is 0 counts as newly added and is removed from
					// mEditedIr; an existing detail stays as copied. mEditedIr is then handed back
					// even though it holds no edits from this screen.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Remove the detail if a new one
						if (mEditedIr.getDetails().get(mIrDetailIndex).getIrDetailId() == 0) {
							// Removal shifts later details down by one; for example, index 1 of
							// [A,B,C] leaves [A,C].
							mEditedIr.getDetails().remove(mIrDetailIndex);
						}
						
						// Discard changes, and reset
						if (getTargetFragment() instanceof IrDetailEditCaller) {
							((IrDetailEditCaller)getTargetFragment()).updateEditedIr(mEditedIr);
						}
						
						// Close the fragment or reset to overview screen
						if (getTargetFragment() instanceof IrSubviewDetailListFragment) {
							if (mPopupController != null) {
								mPopupController.hidePopup();
							}
							// Only a detail-list target makes the popup close and the stack pop to
							// the root entry, inclusively; any other target stays on this screen.
							getFragmentManager().popBackStack(mPopupRootFragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						}
					}
				},
				null);
			
			// Returning true consumes the close event even before the user answers the dialog.
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/*
	 * Field Validation
	 */
	private boolean enableSaveButton() {
		// In edit mode the save label and image are looked up but not changed. It always returns
		// true, so the save handler always proceeds and watchers calling it only repeat this
		// lookup.
		TextView title_ir_detail_editing_save = null;
		ImageView img_po_detail_editing_save = null;
		
		if (mIsInEditMode) {
			title_ir_detail_editing_save = (TextView)getView().findViewById(R.id.lbl_po_detail_editing_save);
			img_po_detail_editing_save = (ImageView)getView().findViewById(R.id.img_po_detail_editing_save);
			
			// No required values are validated; saving is always allowed.
		}
		
		return true;
	}
	
	/*
	 * Update UI
	 */
	private void updateUi(final IrDetail irDetail) {
		// Fail safe
		if (irDetail == null) {
			// Nothing is bound for a null detail, as in edit mode with an invalid index.
			return;
		}
		
		// Use a default display type if missing
		if (mDisplayType == null) {
			// The default display type is stored in the field, so later calls and the save handler
			// reuse it.
			mDisplayType = new IrDisplayType();
		}
		
		// Set editing  options visibility
		getView().findViewById(R.id.section_ir_detail_editing_options).setVisibility(mIsInEditMode ? View.VISIBLE : View.GONE);

		// Set up save view
		getView().findViewById(R.id.btn_ir_detail_editing_save).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard(v);
				// Before storing, when quantity and unit price are both shown, the amount is set
				// to getTotal. For example, quantity 4 at 2.50 stores 10.00 even if an amount had
				// been typed.
				if (enableSaveButton()) {
					// Save the changes; where quantity and unit price are shown, the amount is their product
					if (mDisplayType.showQuantityOrdered() && mDisplayType.showUnitPrice()) mEditedIrDetail.setDetailAmount(mEditedIrDetail.getTotal());
					// Remove then add at the same index replaces the detail in place; [A,B,C] at
					// index 1 becomes [A,B',C].
					mEditedIr.getDetails().remove(mIrDetailIndex);
					mEditedIr.getDetails().add(mIrDetailIndex, mEditedIrDetail);
					// The caller receives the edited Ir only if it implements IrDetailEditCaller.
					if (getTargetFragment() instanceof IrDetailEditCaller) {
						((IrDetailEditCaller)getTargetFragment()).updateEditedIr(mEditedIr);
					}
					
					// Close the fragment and return to detail screen
					if (getTargetFragment() instanceof IrSubviewDetailListFragment) {
						// Reset to overview screen
						getFragmentManager().popBackStack(mPopupRootFragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					
						// Close popup
						if (mPopupController != null) {
							// The detail-list target pops to the popup root and closes the popup,
							// while an IrEditFragment target pops only this entry.
							mPopupController.hidePopup();
						}
					} else if (getTargetFragment() instanceof IrEditFragment) {
						// Return to previous screen
						getFragmentManager().popBackStack();
					}
				}
			}
		});
		// The result is unused here; the call only repeats the lookup inside enableSaveButton.
		enableSaveButton();
		
		// Set delete view
		getView().findViewById(R.id.btn_ir_detail_editing_delete).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete always asks for confirmation first; the row is changed only by
				// deleteDetail on OK.
				hideSoftKeyboard(v);
				
				// Show confirm delete dialog
				SimpleDialog.createWarningDialog(getActivity(),
						"",
						getString(R.string.dialog_confirm_delete_ir_detail),
						getString(R.string.ok),
						getString(R.string.cancel),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// deleteDetail both changes mEditedIr and navigates away.
								deleteDetail();
							}
						},
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel only closes the dialog and leaves the detail unchanged.
								dialog.dismiss();
							}
						});
			}
		});
		
		// Set currency formatter
		final NumberFormat currencyFormatter = Formatter.getCurrencyFormatter(irDetail.getTranCurrency());
		
		// Set up property
		((TextView)getView().findViewById(R.id.lbl_ir_detail_entity)).setText(irDetail.getPropertyName());
		((TextView)getView().findViewById(R.id.lbl_ir_detail_entity_code)).setText(irDetail.getPropertyCode());
		// Click listeners are attached in both modes, but the row is clickable only in edit mode,
		// and showLookUp also returns early when not editing.
		getView().findViewById(R.id.btn_ir_detail_entity).setClickable(mIsInEditMode);
		if (mIsInEditMode) {
			// In edit mode the row gets the clickable cell background and an edit indicator.
			getView().findViewById(R.id.btn_ir_detail_entity).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
			getView().findViewById(R.id.indicator_ir_detail_edit_entity).setVisibility(View.VISIBLE);
		}
		getView().findViewById(R.id.btn_ir_detail_entity).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard(v);
				// Opens the property lookup; the choice is written back through
				// didSelectLookupValue.
				showLookUp(LookUpType.PROPERTY);
			}
		});

		// Set up account
		((TextView)getView().findViewById(R.id.lbl_ir_detail_account)).setText(irDetail.getAccountDescription());
		((TextView)getView().findViewById(R.id.lbl_ir_detail_account_code)).setText(irDetail.getAccountCode());
		// The account row follows the same clickable, background and indicator rules as the
		// property row.
		getView().findViewById(R.id.btn_ir_detail_gl_account).setClickable(mIsInEditMode);
		if (mIsInEditMode) {
			getView().findViewById(R.id.btn_ir_detail_gl_account).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
			getView().findViewById(R.id.indicator_ir_detail_edit_gl_account).setVisibility(View.VISIBLE);
		}
		getView().findViewById(R.id.btn_ir_detail_gl_account).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard(v);
				// Opens the account lookup, with expense-account filtering set in showLookUp.
				showLookUp(LookUpType.ACCOUNT);
			}
		});
		
		// Set up quantity
		getView().findViewById(R.id.btn_ir_detail_quantity).setVisibility(mIsInEditMode == true && mDisplayType.showQuantityOrdered() == true || mIsInEditMode == false && irDetail.showQuantityAmount() == true ? View.VISIBLE : View.GONE);
		// In edit mode the display type's quantity flag decides whether the row and its divider
		// show; in read-only mode the detail's own showQuantityAmount decides.
		getView().findViewById(R.id.btn_ir_detail_quantity_divider).setVisibility(mIsInEditMode == true && mDisplayType.showQuantityOrdered() == true || mIsInEditMode == false && irDetail.showQuantityAmount() == true ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_ir_detail_quantity)).setText(fromDoubleToString(irDetail.getQuantityOrdered()));
		// The label serves read-only mode and the EditText serves edit mode; exactly one of them
		// is visible.
		getView().findViewById(R.id.lbl_ir_detail_quantity).setVisibility(mIsInEditMode == true ? View.GONE : View.VISIBLE);
		((EditText)getView().findViewById(R.id.txt_ir_detail_quantity)).removeTextChangedListener(mQuantityWatcher);
		((EditText)getView().findViewById(R.id.txt_ir_detail_quantity)).setText(irDetail.getQuantityOrdered() == 0 ? "" : fromDoubleToString(irDetail.getQuantityOrdered()));
		// A zero quantity is shown as an empty field rather than "0".
		getView().findViewById(R.id.txt_ir_detail_quantity).setVisibility(mIsInEditMode == true ? View.VISIBLE : View.GONE);
		((EditText)getView().findViewById(R.id.txt_ir_detail_quantity)).addTextChangedListener(mQuantityWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// matches needs the whole text to be digits and dots, so "12.5" and "" pass, while
				// "1,000" or "-3" are ignored and keep the last stored value.
				if (s.toString().matches("^[0-9\\.]*")) {
					try {
						// After the quantity is stored, the amount label is refreshed from the
						// detail's computed total.
						mEditedIrDetail.setQuantityOrdered(Formatter.fromStringToDouble(s.toString()));
						((TextView)getView().findViewById(R.id.lbl_ir_detail_amount)).setText(currencyFormatter.format(mEditedIrDetail.getTotal()));
					} catch (NumberFormatException e) {
						// Text such as "1.2.3" passes the pattern but fails to parse; the quantity
						// is then set to 0 and the total recomputed.
						mEditedIrDetail.setQuantityOrdered(0);
						((TextView)getView().findViewById(R.id.lbl_ir_detail_amount)).setText(currencyFormatter.format(mEditedIrDetail.getTotal()));
					}
					enableSaveButton();
				}
			}
		});
		
		// Set up unit price
		getView().findViewById(R.id.btn_ir_detail_unit_price).setVisibility(mIsInEditMode == true && mDisplayType.showUnitPrice() == true || mIsInEditMode == false && irDetail.showQuantityAmount() == true ? View.VISIBLE : View.GONE);
		// The unit price row and divider use the same visibility rules as quantity, with the
		// display type's unit price flag in edit mode.
		getView().findViewById(R.id.btn_ir_detail_unit_price_divider).setVisibility(mIsInEditMode == true && mDisplayType.showUnitPrice() == true || mIsInEditMode == false && irDetail.showQuantityAmount() == true ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_ir_detail_unit_price)).setText(currencyFormatter.format(irDetail.getUnitPrice()));
		// The label is formatted as currency, while the EditText gets a plain number without
		// currency symbols.
		getView().findViewById(R.id.lbl_ir_detail_unit_price).setVisibility(mIsInEditMode == true ? View.GONE : View.VISIBLE);
		((EditText)getView().findViewById(R.id.txt_ir_detail_unit_price)).removeTextChangedListener(mUnitPriceWatcher);
		((EditText)getView().findViewById(R.id.txt_ir_detail_unit_price)).setText(irDetail.getUnitPrice() == 0 ? "" : Formatter.fromDoubleToString(irDetail.getUnitPrice()));
		getView().findViewById(R.id.txt_ir_detail_unit_price).setVisibility(mIsInEditMode == true ? View.VISIBLE : View.GONE);
		((EditText)getView().findViewById(R.id.txt_ir_detail_unit_price)).addTextChangedListener(mUnitPriceWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Same digits-and-dots filter as quantity; rejected text leaves the last stored
				// price in place.
				if (s.toString().matches("^[0-9\\.]*")) {
					try {
						// Storing the price also refreshes the amount label from the recomputed
						// total.
						mEditedIrDetail.setUnitPrice(Formatter.fromStringToDouble(s.toString()));
						((TextView)getView().findViewById(R.id.lbl_ir_detail_amount)).setText(currencyFormatter.format(mEditedIrDetail.getTotal()));
					} catch (NumberFormatException e) {
						// A parse failure stores 0, and the total shown is recomputed on that
						// basis.
						mEditedIrDetail.setUnitPrice(0);
						((TextView)getView().findViewById(R.id.lbl_ir_detail_amount)).setText(currencyFormatter.format(mEditedIrDetail.getTotal()));
					}
					enableSaveButton();
				}
			}
		});
		
		// Set up detail amount
		((TextView)getView().findViewById(R.id.lbl_ir_detail_amount)).setText(irDetail.getDetailAmount() == 0 ? "" : fromDoubleToString(irDetail.getDetailAmount()));
		((EditText)getView().findViewById(R.id.txt_ir_detail_amount)).removeTextChangedListener(mAmountWatcher);
		((EditText)getView().findViewById(R.id.txt_ir_detail_amount)).setText(irDetail.getDetailAmount() == 0 ? "" : fromDoubleToString(irDetail.getDetailAmount()));
		// The amount label shows in read-only mode, or in edit mode when quantity and unit price
		// are both shown, so the total is derived there.
		getView().findViewById(R.id.lbl_ir_detail_amount).setVisibility(mDisplayType.showUnitPrice() == true
				&& mDisplayType.showQuantityOrdered() == true || mIsInEditMode == false ? View.VISIBLE : View.GONE);
		// The amount EditText is the exact opposite of the label. For example, in edit mode with
		// unit price shown but quantity hidden, the amount is typed directly.
		getView().findViewById(R.id.txt_ir_detail_amount).setVisibility(mDisplayType.showUnitPrice() == true
				&& mDisplayType.showQuantityOrdered() == true || mIsInEditMode == false ? View.GONE : View.VISIBLE);
		((EditText)getView().findViewById(R.id.txt_ir_detail_amount)).addTextChangedListener(mAmountWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Same digits-and-dots filter as the other numeric fields.
				if (s.toString().matches("^[0-9\\.]*")) {
					try {
						// The typed amount is stored, then the label is refreshed from getTotal.
						mEditedIrDetail.setDetailAmount(Formatter.fromStringToDouble(s.toString()));
						((TextView)getView().findViewById(R.id.lbl_ir_detail_amount)).setText(currencyFormatter.format(mEditedIrDetail.getTotal()));
					} catch (NumberFormatException e) {
						// On a parse failure the amount becomes 0, but the label is not refreshed
						// in this branch.
						mEditedIrDetail.setDetailAmount(0);
					}
					enableSaveButton();
				}
			}
		});
		
		// Set up taxes
		getView().findViewById(R.id.btn_ir_detail_tax_1).setVisibility(mIsInEditMode == false && irDetail.showTax1() == true ? View.VISIBLE : View.GONE);
		// Tax rows appear only in read-only mode and only when the detail flags each tax as shown.
		getView().findViewById(R.id.btn_ir_detail_tax_1_divider).setVisibility(mIsInEditMode == false && irDetail.showTax1() == true ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.title_ir_detail_tax_1)).setText(irDetail.getTax1Label());
		((TextView)getView().findViewById(R.id.lbl_ir_detail_tax_1)).setText(irDetail.getTax1() > 0 ? Double.toString(irDetail.getTax1()) : "");
		// Tax values are printed with Double.toString, and a zero or negative tax shows as an
		// empty label.
		getView().findViewById(R.id.btn_ir_detail_tax_2).setVisibility(mIsInEditMode == false && irDetail.showTax2() == true ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.btn_ir_detail_tax_2_divider).setVisibility(mIsInEditMode == false && irDetail.showTax2() == true ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.title_ir_detail_tax_2)).setText(irDetail.getTax2Label());
		((TextView)getView().findViewById(R.id.lbl_ir_detail_tax_2)).setText(irDetail.getTax2() > 0 ? Double.toString(irDetail.getTax2()) : "");
		
		// Set up gross amount
		final double gross = irDetail.getDetailAmount() + irDetail.getTax1() + irDetail.getTax2();
		// The gross value is the detail's amount plus both taxes, for example 100 + 5 + 2.5 =
		// 107.5. The row shows only in read-only mode when either tax is shown.
		getView().findViewById(R.id.btn_ir_detail_gross_amount).setVisibility(mIsInEditMode == false && (irDetail.showTax1() == true || irDetail.showTax2() == true) ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.btn_ir_detail_gross_divider).setVisibility(mIsInEditMode == false && (irDetail.showTax1() == true || irDetail.showTax2() == true) ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_ir_detail_gross)).setText(currencyFormatter.format(gross));
		
		// Set up job
		getView().findViewById(R.id.btn_ir_detail_job).setVisibility(mIsInEditMode == false && irDetail.showJobCost() == true || mIsInEditMode == true && mDisplayType.showJob() == true ? View.VISIBLE : View.GONE);
		// Job row: read-only mode follows the detail's showJobCost, edit mode follows the display
		// type's showJob.
		getView().findViewById(R.id.btn_ir_detail_job_divider).setVisibility(mIsInEditMode == false && irDetail.showJobCost() == true || mIsInEditMode == true && mDisplayType.showJob() == true ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_ir_detail_job)).setText(irDetail.getJobDescription());
		((TextView)getView().findViewById(R.id.lbl_ir_detail_job_code)).setText(irDetail.getJobCode());
		getView().findViewById(R.id.btn_ir_detail_job).setClickable(mIsInEditMode);
		if (mIsInEditMode) {
			// Job rows get the clickable background in edit mode, but no edit indicator is shown
			// for them.
			getView().findViewById(R.id.btn_ir_detail_job).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
		}
		getView().findViewById(R.id.btn_ir_detail_job).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard(v);
				// Opens the job lookup, preselecting the current job id from the edited copy.
				showLookUp(LookUpType.JOB);
			}
		});
		
		// Set up job category
		getView().findViewById(R.id.btn_ir_detail_job_category).setVisibility(mIsInEditMode == false && irDetail.showJobCost() == true || mIsInEditMode == true && mDisplayType.showJobCategory() == true ? View.VISIBLE : View.GONE);
		// Job category visibility also follows showJobCost in read-only mode, but its own display
		// type flag in edit mode.
		getView().findViewById(R.id.btn_ir_detail_job_category_divider).setVisibility(mIsInEditMode == false && irDetail.showJobCost() == true || mIsInEditMode == true && mDisplayType.showJobCategory() == true ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_ir_detail_job_category)).setText(irDetail.getJobCategoryDescription());
		((TextView)getView().findViewById(R.id.lbl_ir_detail_job_category_code)).setText(irDetail.getJobCategoryCode());
		getView().findViewById(R.id.btn_ir_detail_job_category).setClickable(mIsInEditMode);
		if (mIsInEditMode) {
			getView().findViewById(R.id.btn_ir_detail_job_category).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
		}
		getView().findViewById(R.id.btn_ir_detail_job_category).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard(v);
				// Opens the job category lookup.
				showLookUp(LookUpType.JOB_CATEGORY);
			}
		});
		
		// Set up contract
		getView().findViewById(R.id.btn_ir_detail_contract).setVisibility(mIsInEditMode == false && irDetail.showContract() == true || mIsInEditMode == true && mDisplayType.showContract() == true ? View.VISIBLE : View.GONE);
		// Contract row: detail flag in read-only mode, display type flag in edit mode.
		getView().findViewById(R.id.btn_ir_detail_contract_divider).setVisibility(mIsInEditMode == false && irDetail.showContract() == true || mIsInEditMode == true && mDisplayType.showContract() == true ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_ir_detail_contract)).setText(irDetail.getContractDescription());
		((TextView)getView().findViewById(R.id.lbl_ir_detail_contract_code)).setText(irDetail.getContractCode());
		getView().findViewById(R.id.btn_ir_detail_contract).setClickable(mIsInEditMode);
		if (mIsInEditMode) {
			getView().findViewById(R.id.btn_ir_detail_contract).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
		}
		getView().findViewById(R.id.btn_ir_detail_contract).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard(v);
				// Opens the contract lookup, whose choice fills the contract fields of the edited
				// copy.
				showLookUp(LookUpType.CONTRACT);
			}
		});
		
		// Set up vendor 2
		getView().findViewById(R.id.btn_ir_detail_vendor_2).setVisibility(mIsInEditMode == false && irDetail.showVendor2() == true || mIsInEditMode == true && mDisplayType.showVendor2() == true ? View.VISIBLE : View.GONE);
		// The vendor 2 row follows the same split between detail flag and display type flag.
		getView().findViewById(R.id.btn_ir_detail_vendor_2_divider).setVisibility(mIsInEditMode == false && irDetail.showVendor2() == true || mIsInEditMode == true && mDisplayType.showVendor2() == true ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_ir_detail_vendor_2)).setText(irDetail.getVendor2Description());
		((TextView)getView().findViewById(R.id.lbl_ir_detail_vendor_2_code)).setText(irDetail.getVendor2Code());
		getView().findViewById(R.id.btn_ir_detail_vendor_2).setClickable(mIsInEditMode);
		if (mIsInEditMode) {
			getView().findViewById(R.id.btn_ir_detail_vendor_2).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
		}
		getView().findViewById(R.id.btn_ir_detail_vendor_2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard(v);
				// The VENDOR lookup type fills the vendor 2 fields, both when preselecting and
				// when a choice comes back.
				showLookUp(LookUpType.VENDOR);
			}
		});
		
		// Set up cost code
		getView().findViewById(R.id.btn_ir_detail_cost_code).setVisibility(mIsInEditMode == false && irDetail.showCostCode() == true || mIsInEditMode == true && mDisplayType.showCostCode() == true ? View.VISIBLE : View.GONE);
		// The cost code row follows the same split between detail flag and display type flag.
		getView().findViewById(R.id.btn_ir_detail_cost_code_divider).setVisibility(mIsInEditMode == false && irDetail.showCostCode() == true || mIsInEditMode == true && mDisplayType.showCostCode() == true ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_ir_detail_cost_code)).setText(irDetail.getCostCodeDescription());
		((TextView)getView().findViewById(R.id.lbl_ir_detail_cost_code_code)).setText(irDetail.getCostCodeCode());
		getView().findViewById(R.id.btn_ir_detail_cost_code).setClickable(mIsInEditMode);
		if (mIsInEditMode) {
			getView().findViewById(R.id.btn_ir_detail_cost_code).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
		}
		getView().findViewById(R.id.btn_ir_detail_cost_code).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard(v);
				// Opens the cost code lookup.
				showLookUp(LookUpType.COST_CODE);
			}
		});
		
		// Set up units
		getView().findViewById(R.id.btn_ir_detail_units).setVisibility(mIsInEditMode == false && irDetail.showUnits() == true || mIsInEditMode == true && mDisplayType.showUnits() == true ? View.VISIBLE : View.GONE);
		// The units label uses the currency formatter, but the EditText receives Double.toString,
		// so zero appears as "0.0" rather than empty.
		getView().findViewById(R.id.btn_ir_detail_units_divider).setVisibility(mIsInEditMode == false && irDetail.showUnits() == true || mIsInEditMode == true && mDisplayType.showUnits() == true ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_ir_detail_units)).setText(currencyFormatter.format(irDetail.getUnits()));
		((EditText)getView().findViewById(R.id.txt_ir_detail_units)).removeTextChangedListener(mUnitsWatcher);
		((EditText)getView().findViewById(R.id.txt_ir_detail_units)).setText(Double.toString(irDetail.getUnits()));
		// The label shows in read-only mode and the EditText in edit mode.
		getView().findViewById(R.id.lbl_ir_detail_units).setVisibility(mIsInEditMode ? View.GONE : View.VISIBLE);
		getView().findViewById(R.id.txt_ir_detail_units).setVisibility(mIsInEditMode ? View.VISIBLE : View.GONE);
		((EditText)getView().findViewById(R.id.txt_ir_detail_units)).addTextChangedListener(mUnitsWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Unlike the other numeric watchers, every character other than a digit or dot
					// is removed instead of rejected. For example, "$1,250.5" becomes "1250.5".
					String filteredString = s.toString();
					// Keep only digits and decimal points
					filteredString = filteredString.replaceAll("[^\\d.]", "");
					// Double.parseDouble throws on "" or "1.2.3", which leads to the catch.
					mEditedIrDetail.setUnits(Double.parseDouble(filteredString));
				} catch (NumberFormatException e) {
					// An empty or unparsable entry stores 0.0 units.
					mEditedIrDetail.setUnits(0.0);
				}
				enableSaveButton();
			}
		});
		
		// Set up column contract - only for non-edit mode
		if (mIsInEditMode == false) {
			// Contract columns are built only in read-only mode, from the detail's column list.
			LinearLayout root_ir_detail_contract = (LinearLayout)getView().findViewById(R.id.root_ir_detail_contract);
			// The container is cleared first, so rebinding on each resume does not duplicate the
			// rows.
			root_ir_detail_contract.removeAllViews();
			LayoutInflater mInflator = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (DetailColumn column : irDetail.getColumns()) {
				// Only columns whose data column name equals "Contract" exactly are placed here;
				// all others go to the general columns section.
				if (column.getDataColumnName().equals("Contract")) {
					View cell = mInflator.inflate(R.layout.list_item_detail_segment, root_ir_detail_contract, false);
					// Each row gets a fixed 49 dp height, converted to pixels.
					cell.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fromDipToPixel(getActivity(), 49)));
					((TextView)cell.findViewById(R.id.lbl_list_item_detail_segment_title)).setText(column.getDataColumnName());
					// A non-empty value shows alone in the value label; otherwise the row shows
					// description and code instead.
					if (column.getValue().length() > 0) {
						cell.findViewById(R.id.lbl_list_item_detail_segment_item_description).setVisibility(View.GONE);
						cell.findViewById(R.id.lbl_list_item_detail_segment_item_code).setVisibility(View.GONE);
						cell.findViewById(R.id.lbl_list_item_detail_segment_item_value).setVisibility(View.VISIBLE);
						((TextView)cell.findViewById(R.id.lbl_list_item_detail_segment_item_value)).setText(column.getValue());
					} else {
						cell.findViewById(R.id.lbl_list_item_detail_segment_item_description).setVisibility(View.VISIBLE);
						cell.findViewById(R.id.lbl_list_item_detail_segment_item_code).setVisibility(View.VISIBLE);
						cell.findViewById(R.id.lbl_list_item_detail_segment_item_value).setVisibility(View.GONE);
						((TextView)cell.findViewById(R.id.lbl_list_item_detail_segment_item_description)).setText(column.getDescription());
						((TextView)cell.findViewById(R.id.lbl_list_item_detail_segment_item_code)).setText(column.getCode());
					}
					// Rows are added in the detail's column order.
					root_ir_detail_contract.addView(cell);
				}
			}
		}
		
		// Set up PO
		if (irDetail.getPoCode() != null && irDetail.getPoCode().equals("") == false) {
			// The PO row is set up only when the PO code is non-empty; otherwise its visibility is
			// left as the layout sets it. It shows only in read-only mode with showPo.
			getView().findViewById(R.id.btn_ir_detail_po).setVisibility(mIsInEditMode == false && irDetail.showPo() == true ? View.VISIBLE : View.GONE);
			getView().findViewById(R.id.btn_ir_detail_po_divider).setVisibility(mIsInEditMode == false && irDetail.showPo() == true ? View.VISIBLE : View.GONE);
			((TextView)getView().findViewById(R.id.lbl_ir_detail_po)).setText(irDetail.getPoCode());
			// The row always gets the clickable background and a listener; visibility alone keeps
			// it hidden in edit mode.
			getView().findViewById(R.id.btn_ir_detail_po).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
			// The controllers are captured as they are at binding time and passed to the PO
			// fragment.
			final PopupController popupController = mPopupController;
			final DrawerController drawerController = mDrawerController;
			getView().findViewById(R.id.btn_ir_detail_po).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hideSoftKeyboard(v);
					// The transaction uses the parent fragment's manager, so this fragment needs a
					// parent fragment when the row is clicked.
					FragmentManager fm = getParentFragment().getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					// On extra-large screens the popup is hidden and the parent stack popped at
					// once before the PO screen replaces the right pane. Smaller screens slide the
					// PO screen into the left pane.
					if (isXLargeScreen(getActivity()) == true) {
						PoFragmentTablet poFragmentTablet = new PoFragmentTablet();
						poFragmentTablet.setPoId(irDetail.getPoId());
						poFragmentTablet.setPopupController(popupController);
						poFragmentTablet.setDrawerController(drawerController);
						// The popup controller must implement SplitViewController, or be null, for
						// this cast to succeed.
						poFragmentTablet.setSplitViewController((SplitViewController)popupController);
						if (popupController != null) {
							popupController.hidePopup();
						}
						// popBackStackImmediate runs before the new transaction is committed, so
						// the replace is applied after the pop.
						getParentFragment().getFragmentManager().popBackStackImmediate();
						// The back stack name lets Back return from the PO screen.
						ft.addToBackStack("po_tablet_fragment");
						ft.replace(R.id.right_pane, poFragmentTablet, "po_tablet_fragment");
					} else {
						PoFragmentPhone poFragmentPhone = new PoFragmentPhone();
						poFragmentPhone.setPoId(irDetail.getPoId());
						poFragmentPhone.setPopupController(popupController);
						poFragmentPhone.setDrawerController(drawerController);
						poFragmentPhone.setSplitViewController((SplitViewController)popupController);
						ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
						// Replaces the left pane, with slide animations for entering and for
						// returning.
						ft.replace(R.id.left_pane, poFragmentPhone, "po_phone_fragment");
						ft.addToBackStack("po_phone_fragment");
					}
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					// Transition is disabled; only the custom animations set on the phone path
					// apply.
					ft.commit();
				}
			});
		}
		
		// Set up columns except contract - only for non-edit mode
		if (mIsInEditMode == false) {
			// Every column except "Contract" is listed here, in read-only mode only, after
			// clearing earlier rows.
			LinearLayout root_ir_detail_columns = (LinearLayout)getView().findViewById(R.id.root_ir_detail_columns);
			root_ir_detail_columns.removeAllViews();
			LayoutInflater mInflator = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (DetailColumn column : irDetail.getColumns()) {
				if (!column.getDataColumnName().equals("Contract")) {
					View cell = mInflator.inflate(R.layout.list_item_detail_segment, root_ir_detail_columns, false);
					cell.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fromDipToPixel(getActivity(), 49)));
					((TextView)cell.findViewById(R.id.lbl_list_item_detail_segment_title)).setText(column.getDataColumnName());
					// A non-empty value is shown alone, whatever the column name.
					if (column.getValue().length() > 0) {
						cell.findViewById(R.id.lbl_list_item_detail_segment_item_description).setVisibility(View.GONE);
						cell.findViewById(R.id.lbl_list_item_detail_segment_item_code).setVisibility(View.GONE);
						cell.findViewById(R.id.lbl_list_item_detail_segment_item_value).setVisibility(View.VISIBLE);
						((TextView)cell.findViewById(R.id.lbl_list_item_detail_segment_item_value)).setText(column.getValue());
					} else if (column.getDataColumnName().equals("Retention Account")) {
						// A "Retention Account" column with an empty value shows its code in the
						// single value label.
						cell.findViewById(R.id.lbl_list_item_detail_segment_item_description).setVisibility(View.GONE);
						cell.findViewById(R.id.lbl_list_item_detail_segment_item_code).setVisibility(View.GONE);
						cell.findViewById(R.id.lbl_list_item_detail_segment_item_value).setVisibility(View.VISIBLE);
						((TextView)cell.findViewById(R.id.lbl_list_item_detail_segment_item_value)).setText(column.getCode());
					} else {
						// Other columns with an empty value show description and code.
						cell.findViewById(R.id.lbl_list_item_detail_segment_item_description).setVisibility(View.VISIBLE);
						cell.findViewById(R.id.lbl_list_item_detail_segment_item_code).setVisibility(View.VISIBLE);
						cell.findViewById(R.id.lbl_list_item_detail_segment_item_value).setVisibility(View.GONE);
						((TextView)cell.findViewById(R.id.lbl_list_item_detail_segment_item_code)).setText(column.getCode());
						((TextView)cell.findViewById(R.id.lbl_list_item_detail_segment_item_description)).setText(column.getDescription());
					}
					root_ir_detail_columns.addView(cell);
				}
			}
		}
		
		// Set up notes 1
		getView().findViewById(R.id.lbl_ir_detail_notes).setVisibility(mIsInEditMode == true ? View.GONE : View.VISIBLE);
		// Notes appear as a label in read-only mode and as an EditText in edit mode.
		getView().findViewById(R.id.txt_ir_detail_notes).setVisibility(mIsInEditMode == true ? View.VISIBLE : View.GONE);
		// The notes 1 title is replaced only when the label text is non-empty; otherwise the
		// layout's title stays.
		if (irDetail.getNotes1Label().length() > 0) {
			((TextView)getView().findViewById(R.id.title_ir_detail_notes)).setText(irDetail.getNotes1Label());
		}
		((TextView)getView().findViewById(R.id.lbl_ir_detail_notes)).setText(irDetail.getNotes());
		((EditText)getView().findViewById(R.id.txt_ir_detail_notes)).removeTextChangedListener(mNotesWatcher);
		((EditText)getView().findViewById(R.id.txt_ir_detail_notes)).setText(irDetail.getNotes());
		((EditText)getView().findViewById(R.id.txt_ir_detail_notes)).addTextChangedListener(mNotesWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Each change copies the full notes text into the edited copy, with no filtering.
				mEditedIrDetail.setNotes(s.toString());
				enableSaveButton();
			}
		});
		
		// Set up notes 2
		getView().findViewById(R.id.section_ir_detail_notes_2).setVisibility(mIsInEditMode == false && irDetail.showNotes2() == true ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.title_ir_detail_notes_2))
				.setText(irDetail.getNotes2Label().length() > 0 ? irDetail.getNotes2Label() : getString(R.string.notes_2));
		((TextView)getView().findViewById(R.id.lbl_ir_detail_notes_2)).setText(irDetail.getNotes2());
	}
	
	/*
	 * Actions - Navigation
	 */
	private void deleteDetail() {
		// A detail with id 0 counts as new and is removed outright; an existing one stays in the
		// list flagged for deletion. For example, [A,B,C] deleting new B gives [A,C], while
		// deleting existing B keeps three entries.
		if (mEditedIr.getDetails().get(mIrDetailIndex).getIrDetailId() == 0) {
			mEditedIr.getDetails().remove(mIrDetailIndex);
		} else {
			mEditedIr.getDetails().get(mIrDetailIndex).setIsToBeDeleted(true);
		}
		
		// Pass the edited IR back to the caller
		if (getTargetFragment() instanceof IrDetailEditCaller) {
			((IrDetailEditCaller)getTargetFragment()).updateEditedIr(mEditedIr);
		}
				
		// Close the fragment or reset to overview screen
		if (getTargetFragment() instanceof IrSubviewDetailListFragment) {
			// A detail-list target pops back to the popup root inclusively, then closes the popup.
			getFragmentManager().popBackStack(mPopupRootFragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			
			// Close popup
			if (mPopupController != null) {
				mPopupController.hidePopup();
			}
		} else if (getTargetFragment() instanceof IrEditFragment) {
			// An IrEditFragment target pops only this entry; any other target leaves the fragment
			// showing.
			getFragmentManager().popBackStack();
		}
	}
	
	/*
	 * Callers
	 */
	private void showLookUp(LookUpType lookUpType) {
		// Do nothing if not in edit mode
		if (mIsInEditMode == false) {
			// Lookups never open in read-only mode, though the rows still carry click listeners.
			return;
		}
		
		// The current id from the edited copy is sent as the single preselected entry.
		ArrayList<Integer> selectedIds = new ArrayList<Integer>();
		boolean isSingleSelection = true;
		Common.LookUpSelectBy selectBy = Common.LookUpSelectBy.ID;
		
		// Create selected id list
		switch (lookUpType) {
		case PROPERTY:
			selectedIds.add(mEditedIrDetail.getPropertyId());
			break;
		case ACCOUNT:
			selectedIds.add(mEditedIrDetail.getAccountId());
			break;
		case JOB:
			selectedIds.add(mEditedIrDetail.getJobId());
			break;
		case JOB_CATEGORY:
			selectedIds.add(mEditedIrDetail.getJobCategoryId());
			break;
		case CONTRACT:
			selectedIds.add(mEditedIrDetail.getContractId());
			break;
		case VENDOR:
			selectedIds.add(mEditedIrDetail.getVendor2Id());
			break;
		case COST_CODE:
			selectedIds.add(mEditedIrDetail.getCostCodeId());
			break;
		default:
			// Types without a case, such as UNIT, send an empty selection list.
			break;
		}
		
		// Create look up instance
		LookUpFragment lookUpFragment = new LookUpFragment();
		lookUpFragment.setObjectType(Common.ObjectType.INVOICE_REGISTER);
		lookUpFragment.setLookupType(lookUpType);
		// Targeting this fragment lets the lookup report results through the LookUpCaller methods.
		lookUpFragment.setTargetFragment(this, 0);
		lookUpFragment.setIsSingleSelection(isSingleSelection);
		lookUpFragment.setSelectedIds(selectedIds);
		lookUpFragment.setSelectByType(selectBy);
		lookUpFragment.setShowPropertyList(false);
		// The lookup is limited to expense accounts and honors expense-type account access, using
		// the expense type from the edited Ir.
		lookUpFragment.setShowExpenseAccountOnly(true);
		lookUpFragment.setHonorExpenseTypeAccountAccess(true);
		lookUpFragment.setExpenseType(mEditedIr.getExpenseType());
		lookUpFragment.setPopupController(mPopupController);
		lookUpFragment.setPopupRootFragmentName(mPopupRootFragmentName);
		// The lookup inherits the navigation, drawer and popup settings, so it behaves like this
		// screen.
		lookUpFragment.setDisableNavigation(mDisableNavigation);
		lookUpFragment.setDrawerController(mDrawerController);
		lookUpFragment.setShowConfirmExit(true);
		lookUpFragment.setUseLightTheme(true);
		if (lookUpType == LookUpType.UNIT) {
			// Only a UNIT lookup is scoped to the property of the edited detail.
			lookUpFragment.setPropertyId(mEditedIrDetail.getPropertyId());
		}
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		// On extra-large screens the lookup goes into the popup menu root; otherwise it replaces
		// the left pane.
		transaction.replace(isXLargeScreen(getActivity()) ? R.id.popup_main_menu_root : R.id.left_pane, lookUpFragment, "look_up_fragment");
		// Adding to the back stack lets Back return here, and onResume then rebinds the views with
		// the chosen values.
		transaction.addToBackStack("look_up_fragment");
		transaction.commit();
	}
	
	/*
	 * LookUpCaller Implementation
	 */
	@Override
	public void didSelectLookupValue(LookUpType lookupType, LookupItem lookupItem) {
		// Only the edited copy is updated; the views show the new id, code and description when
		// onResume calls updateUi again.
		switch (lookupType) {
		case PROPERTY:
			mEditedIrDetail.setPropertyId(lookupItem.getId());
			mEditedIrDetail.setPropertyCode(lookupItem.getCode());
			// For a property, the description fills the property name.
			mEditedIrDetail.setPropertyName(lookupItem.getDescription());
			break;
		case ACCOUNT:
			mEditedIrDetail.setAccountId(lookupItem.getId());
			mEditedIrDetail.setAccountCode(lookupItem.getCode());
			mEditedIrDetail.setAccountDescription(lookupItem.getDescription());
			break;
		case JOB:
			mEditedIrDetail.setJobId(lookupItem.getId());
			mEditedIrDetail.setJobCode(lookupItem.getCode());
			mEditedIrDetail.setJobDescription(lookupItem.getDescription());
			break;
		case JOB_CATEGORY:
			mEditedIrDetail.setJobCategoryId(lookupItem.getId());
			mEditedIrDetail.setJobCategoryCode(lookupItem.getCode());
			mEditedIrDetail.setJobCategoryDescription(lookupItem.getDescription());
			break;
		case CONTRACT:
			mEditedIrDetail.setContractId(lookupItem.getId());
			mEditedIrDetail.setContractCode(lookupItem.getCode());
			mEditedIrDetail.setContractDescription(lookupItem.getDescription());
			break;
		case VENDOR:
			// The VENDOR choice fills the vendor 2 fields.
			mEditedIrDetail.setVendor2Id(lookupItem.getId());
			mEditedIrDetail.setVendor2Code(lookupItem.getCode());
			mEditedIrDetail.setVendor2Description(lookupItem.getDescription());
			break;
		case COST_CODE:
			mEditedIrDetail.setCostCodeId(lookupItem.getId());
			mEditedIrDetail.setCostCodeCode(lookupItem.getCode());
			mEditedIrDetail.setCostCodeDescription(lookupItem.getDescription());
			break;
		default:
			// Other lookup types are ignored.
			break;
		}
	}
	
	/**
	 * Deselecting one item clears the whole field, as the lookup is opened in single selection
	 * mode.
	 */
	@Override
	public void didDeselectLookupValue(LookUpType lookupType, LookupItem lookupItem) {
		/*
		 * We know that only single selection is supported.
		 */
		didDeselectAllLookupValues(lookupType);
	}
	
	@Override
	public void didDeselectAllLookupValues(LookUpType lookupType) {
		// Clearing sets the id to 0 and code and description to empty strings, matching the "no
		// value" state used when preselecting.
		switch (lookupType) {
		case PROPERTY:
			mEditedIrDetail.setPropertyId(0);
			mEditedIrDetail.setPropertyCode("");
			mEditedIrDetail.setPropertyName("");
			break;
		case ACCOUNT:
			mEditedIrDetail.setAccountId(0);
			mEditedIrDetail.setAccountCode("");
			mEditedIrDetail.setAccountDescription("");
			break;
		case JOB:
			mEditedIrDetail.setJobId(0);
			mEditedIrDetail.setJobCode("");
			mEditedIrDetail.setJobDescription("");
			break;
		case JOB_CATEGORY:
			mEditedIrDetail.setJobCategoryId(0);
			mEditedIrDetail.setJobCategoryCode("");
			mEditedIrDetail.setJobCategoryDescription("");
			break;
		case CONTRACT:
			mEditedIrDetail.setContractId(0);
			mEditedIrDetail.setContractCode("");
			mEditedIrDetail.setContractDescription("");
			break;
		case VENDOR:
			mEditedIrDetail.setVendor2Id(0);
			mEditedIrDetail.setVendor2Code("");
			mEditedIrDetail.setVendor2Description("");
			break;
		case COST_CODE:
			mEditedIrDetail.setCostCodeId(0);
			mEditedIrDetail.setCostCodeCode("");
			mEditedIrDetail.setCostCodeDescription("");
			break;
			default:
				// Other lookup types leave the edited copy unchanged.
				break;
		}
	}
	
	/*
	 * Back Pressed Implementation
	 */
	@Override
	public boolean onBackPressed() {
		// Always returns false without touching the edited copies; the Close menu item is the path
		// that asks before discarding.
		return false;
	}
}
