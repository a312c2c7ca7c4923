/*
 * Shows one purchase order line, either read-only or as an editable form, and hands the edited
 * order back to the fragment that opened it. The host calls the setters before the fragment is
 * created, because onCreate reads the order, index and edit flag. setPo keeps a serialized deep
 * copy of the order, and onCreate takes another of the chosen line, so edits go into the copies
 * and the original objects stay unchanged. updateUi fills every row from a line and wires the
 * listeners. Text watchers and lookup callbacks write into the line copy, and enableSaveButton
 * re-checks it after each change. Saving, discarding or deleting changes the order copy, passes it
 * to the target fragment through PoDetailEditCaller, then pops the back stack to leave.
 */
package com.evremex.payscan.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.LookupItem;
import com.evremex.payscan.classes.Po;
import com.evremex.payscan.classes.PoDetail;
import com.evremex.payscan.classes.PoDetailColumn;
import com.evremex.payscan.classes.PoDisplayType;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.LookUpCaller;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Purchase Order Line Item Detail Fragment Class
 * 
 */
@SuppressWarnings("deprecation")
public class PoDetailFragment extends Fragment implements LookUpCaller, BackKeyListener {
	/**
	 * Receives the edited purchase order
	 */
	interface PoDetailEditCaller {
		/**
		 * Called with the working copy of the order after a save, a delete or a confirmed discard,
		 * but only when the target fragment implements this interface.
		 */
		void updateEditedPo(Po po);
	}

	public static final String FRAGMENT_NAME = "po_detail_fragment";

	/**
	 * The order as handed in. The line shown in view mode, and the one copied for editing, are
	 * both read from this object, never from the edited copy.
	 */
	private Po mPo = null;
	/**
	 * Deep copy of mPo. Saves, deletes and discards change this copy, which is then passed to the
	 * target fragment. It becomes an empty Po if copying fails.
	 */
	private Po mEditedPo = null;
	private PoDetail mPoDetail = null;
	/**
	 * Position of the shown line in the order's detail list. -1 means not set; any value outside
	 * the list makes onCreate show a blank PoDetail instead.
	 */
	private int mPoDetailIndex = -1;
	/**
	 * Working copy of the shown line. Text watchers and lookup results write here, and a valid
	 * save puts it into mEditedPo at mPoDetailIndex. It stays null when the index does not pick a
	 * line.
	 */
	private PoDetail mEditedPoDetail = null;
	/**
	 * Flags that decide which optional rows appear in edit mode; view mode uses the line's own
	 * flags instead. updateUi creates a default one when none was set.
	 */
	private PoDisplayType mDisplayType = null;
	private PopupController mPopupController;
	private DrawerController mDrawerController;
	/**
	 * Back-stack entry name popped inclusively on the popup exit path, so this fragment and
	 * everything above that entry leave in one step.
	 */
	private String mPopupRootFragmentName = "";
	/**
	 * Must be set before onCreate, which uses it to decide whether the fragment contributes an
	 * options menu.
	 */
	private boolean mIsInEditMode = false;
	private boolean mDisableNavigation = false;

	/**
	 * set Purchase Order
	 * 
	 * @param purchaseOrder
	 *            purchase order
	 */
	public void setPo(final Po purchaseOrder) {
		mPo = purchaseOrder;
		// Writing the order to a byte array and reading it back gives a deep copy, so changes to
		// mEditedPo and its detail list do not reach mPo. Po and all it holds must be
		// Serializable; otherwise writeObject throws an IOException.
		try {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(bs);
			os.writeObject(mPo);
			os.flush();
			os.close();
			ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(bs.toByteArray()));
			mEditedPo = (Po) is.readObject();
		} catch (IOException e) {
			// On either failure the working order becomes a new, empty Po and the stack trace is
			// printed, while mPo keeps the order as given.
			mEditedPo = new Po();
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			mEditedPo = new Po();
			e.printStackTrace();
		}
	}

	/**
	 * set purchase order detail index
	 * 
	 * @param index
	 *            purchase order detail index
	 */
	public void setPoDetailIndex(final int index) {
		mPoDetailIndex = index;
	}

	/**
	 * Returns Purchase Order Detail
	 * 
	 * @return purchase order detail
	 */
	public PoDetail getPoDetail() {
		// Checks the index, the order and its list before reading. For example, index 3 in a
		// three-line list returns null, as does the unset index -1. The line comes from the
		// original order, not the edited copy.
		if (mPoDetailIndex >= 0 && mPo != null && mPo.getDetails() != null && mPoDetailIndex < mPo.getDetails().size()) {
			return mPo.getDetails().get(mPoDetailIndex);
		}
		return null;
	}

	/**
	 * set purchase order display type
	 * 
	 * @param displayType
	 *            display type
	 */
	public void setDisplayType(final PoDisplayType displayType) {
		mDisplayType = displayType;
	}

	/**
	 * set parent activity's popup controller
	 * 
	 * @param controller
	 */
	public void setPopupController(final PopupController controller) {
		mPopupController = controller;
	}

	/**
	 * set parent activity's drawer controller
	 * 
	 * @param controller
	 */
	public void setDrawerController(final DrawerController controller) {
		mDrawerController = controller;
	}

	/**
	 * set parent fragment name for popup
	 * 
	 * @param fragmentName
	 *            fragment name
	 */
	public void setPopupRootFragmentName(final String fragmentName) {
		mPopupRootFragmentName = fragmentName;
	}

	/**
	 * @param isInEditMode
	 *            the isInEditMode to set
	 */
	public void setIsInEditMode(final boolean isInEditMode) {
		mIsInEditMode = isInEditMode;
	}

	/**
	 * disable navigation drawer
	 * 
	 * @param disableNavigation
	 */
	public void setDisableNavigation(boolean disableNavigation) {
		mDisableNavigation = disableNavigation;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only edit mode gets an options menu, which is why setIsInEditMode has to run before the
		// fragment is created.
		setHasOptionsMenu(mIsInEditMode);

		// Same bounds check as getPoDetail. The line is taken from the original order and then
		// deep-copied the same way setPo copies the order, so typing into the form never changes
		// mPoDetail.
		if (mPoDetailIndex >= 0 && mPo != null && mPo.getDetails() != null && mPoDetailIndex < mPo.getDetails().size()) {
			mPoDetail = mPo.getDetails().get(mPoDetailIndex);
			try {
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				ObjectOutputStream os = new ObjectOutputStream(bs);
				os.writeObject(mPoDetail);
				os.flush();
				os.close();
				ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(bs.toByteArray()));
				mEditedPoDetail = (PoDetail) is.readObject();
				// A null list element round-trips as null, so an empty line takes its place and
				// later calls on the working copy have an object to use.
				if (mEditedPoDetail == null) {
					mEditedPoDetail = new PoDetail();
				}
			} catch (IOException e) {
				mEditedPoDetail = new PoDetail();
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				mEditedPoDetail = new PoDetail();
				e.printStackTrace();
			}
		} else {
			// An unset or out-of-range index gives a blank line to display; mEditedPoDetail is not
			// assigned in this branch.
			mPoDetail = new PoDetail();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		if (mPopupController != null) {
			// Sizes the popup to 500 by 600 dip, converted to pixels for the device's screen
			// density.
			mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(), 500), Formatter.fromDipToPixel(getActivity(), 600));
		}

		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.po_detail, container, false);

		// In edit mode the section title shows. The titles of four fields the save check requires
		// turn red, and the total title turns gray because the total has no input of its own. In
		// view mode all five titles are black.
		rootView.findViewById(R.id.title_po_detail).setVisibility(mIsInEditMode ? View.VISIBLE : View.GONE);
		((TextView)rootView.findViewById(R.id.title_po_detail_property)).setTextColor(ContextCompat.getColor(getActivity(), mIsInEditMode ? R.color.red : android.R.color.black));
		((TextView)rootView.findViewById(R.id.title_po_detail_account)).setTextColor(ContextCompat.getColor(getActivity(), mIsInEditMode ? R.color.red : android.R.color.black));
		((TextView)rootView.findViewById(R.id.title_po_detail_quantity)).setTextColor(ContextCompat.getColor(getActivity(), mIsInEditMode ? R.color.red : android.R.color.black));
		((TextView)rootView.findViewById(R.id.title_po_detail_unit_price)).setTextColor(ContextCompat.getColor(getActivity(), mIsInEditMode ? R.color.red : android.R.color.black));
		((TextView)rootView.findViewById(R.id.title_po_detail_total)).setTextColor(ContextCompat.getColor(getActivity(), mIsInEditMode ? R.color.gray : android.R.color.black));

		return rootView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see androidx.fragment.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs only when the host asked for it and supplied a drawer controller.
		if (mDisableNavigation && mDrawerController != null) {
			mDrawerController.disableNavigations();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see androidx.fragment.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// User is active now
		Common.isUserActive(getActivity());
		// Edit mode draws the working copy, so values typed or picked in a lookup show again after
		// the fragment resumes; view mode draws the original line. The save icon is then refreshed
		// from the working copy.
		updateUi(mIsInEditMode ? mEditedPoDetail : mPoDetail);
		enableSaveButton();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// hide popup view
		if (mPopupController != null && mIsInEditMode) {
			// The popup is hidden only when this fragment was the edit form; in view mode this
			// method leaves it open.
			mPopupController.hidePopup();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see androidx.fragment.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// The popup menu with the close action is added only for edit mode with a popup controller
		// present.
		if (mPopupController != null && mIsInEditMode) {
			inflater.inflate(R.menu.popup, menu);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see androidx.fragment.app.Fragment#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		// Enable menu item only if the device tablet.
		boolean shouldEnable = Common.isXLargeScreen(getActivity());
		// Go through all menu items
		for (int index = 0; index < menu.size(); index++) {
			// Get each menu item
			switch (menu.getItem(index).getItemId()) {
				// Every menu item is visited, and any item id other than these two keeps its
				// current visibility.
				case R.id.action_main_signout:
				{
					// Hide Signout if Screen is Tablet size or in Edit Mode
					menu.getItem(index).setVisible(!shouldEnable && !mIsInEditMode);
					break;
				}
				case R.id.action_popup_close:
				{
					// Display Close only If Tablet
					menu.getItem(index).setVisible(shouldEnable);
					break;
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see androidx.fragment.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {

		// Only the close action in edit mode is handled here; every other item goes to the default
		// handling.
		if (menuItem.getItemId() == R.id.action_popup_close && mIsInEditMode) {
			// inform user will lose all the changes
			SimpleDialog.createWarningDialog(getActivity(), "", getString(R.string.dialog_discard_changes), getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
				// On OK, anything held only in mEditedPoDetail is dropped, because it was never
				// put into mEditedPo. The line at mPoDetailIndex in mEditedPo is still the copy
				// made by setPo. If that copy's property id is 0, it is removed from the order
				// copy; deleteDetail uses the line id for its own test instead.
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// If added new detail, delete it
					if (mEditedPo.getDetails().get(mPoDetailIndex).getPropertyId() == 0) {
						mEditedPo.getDetails().remove(mPoDetailIndex);
					}
					// update purchase order
					if (getTargetFragment() instanceof PoDetailEditCaller) {
						((PoDetailEditCaller) getTargetFragment()).updateEditedPo(mEditedPo);
					}
					// Only the popup path navigates here: the popup is hidden and the back stack
					// is popped through the root entry. With any other target, the target is
					// updated and this fragment stays on screen.
					if (getTargetFragment() instanceof PoSubviewDetailListFragment) {
						if (mPopupController != null) {
							mPopupController.hidePopup();
						}
						getFragmentManager().popBackStack(mPopupRootFragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
				}
			}, null);

			// The item counts as consumed whether or not the user confirms; null is passed as the
			// dialog's cancel listener.
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	// ***********************************************************************************
	// Misc. functionality
	// ***********************************************************************************
	private boolean enableSaveButton() {
		// Outside edit mode this returns false and does not touch the views.
		boolean isEnabled = false;
		if (mIsInEditMode == true) {
			TextView labelSave = (TextView)getView().findViewById(R.id.lbl_po_detail_editing_save);
			ImageView imageSave = (ImageView)getView().findViewById(R.id.img_po_detail_editing_save);

			// All five conditions must hold: property and account chosen (non-zero ids), positive
			// quantity and unit price, and a non-empty description. For example, quantity 2 with
			// unit price 0 and everything else filled gives false, so the save click does nothing.
			isEnabled = mEditedPoDetail.getPropertyId() != 0 &&
					mEditedPoDetail.getAccountId() != 0 &&
					mEditedPoDetail.getQuantity() > 0 &&
					mEditedPoDetail.getUnitPrice() > 0 &&
					mEditedPoDetail.getDescription().length() > 0;

			// The label colour and icon are the only visible signal; the button is never disabled
			// here, and the save click runs this check again before acting.
			labelSave.setTextColor(isEnabled ? Color.WHITE : ContextCompat.getColor(getActivity(), R.color.gray_light));
			imageSave.setImageDrawable(isEnabled ? ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_save) : ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_save_dark));
		}
		return isEnabled;
	}

	/**
	 * Fills every row from the given line and wires the edit listeners. It runs on each onResume,
	 * with the working copy in edit mode and the original line in view mode; a null line leaves
	 * the view as it is.
	 */
	private void updateUi(final PoDetail detail) {

		if (detail == null) {
			return;
		}

		// Edit mode reads optional-row visibility from the display type, so a default one is
		// created when the host set none.
		if (mDisplayType == null) {
			mDisplayType = new PoDisplayType();
		}

		getView().findViewById(R.id.section_po_detail_editing_options).setVisibility(mIsInEditMode ? View.VISIBLE : View.GONE);

		// setOnClickListener replaces the listener from any earlier updateUi call, so repeated
		// resumes still leave one save handler.
		getView().findViewById(R.id.btn_po_detail_editing_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				// The validity check is the gate; when it fails, the click only hides the
				// keyboard.
				if (enableSaveButton()) {
					// replace po detail with edited
					mEditedPo.getDetails().remove(mPoDetailIndex);
					// Removing and then adding at the same index swaps the working copy in and
					// keeps the line's position; for example, index 2 in a five-line list stays at
					// 2.
					mEditedPo.getDetails().add(mPoDetailIndex, mEditedPoDetail);

					if (getTargetFragment() instanceof PoDetailEditCaller) {
						((PoDetailEditCaller) getTargetFragment()).updateEditedPo(mEditedPo);
					}
					// On the popup path, the back stack is popped and the popup hidden only when a
					// popup controller is present. A PoEditFragment target gets a single pop back
					// to itself. Any other target is updated and nothing else happens.
					if (getTargetFragment() instanceof PoSubviewDetailListFragment) {
						// hide popup view
						if (mPopupController != null) {
							getFragmentManager().popBackStack(mPopupRootFragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
							mPopupController.hidePopup();
						}
					}
					else if (getTargetFragment() instanceof PoEditFragment) {
						getFragmentManager().popBackStack();
					}
				}
			}
		});

		// Refreshes the icon now that the save listener is in place, so it matches the line's
		// current values.
		enableSaveButton();

		getView().findViewById(R.id.btn_po_detail_editing_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Common.hideSoftKeyboard(v);
				// Deleting asks for confirmation first: OK hands off to deleteDetail, and Cancel
				// only closes the dialog.
				SimpleDialog.createWarningDialog(getActivity(), "", getString(R.string.dialog_confirm_delete_po_detail), getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteDetail();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
		});

		// format currency
		final NumberFormat currencyFormatter = Formatter.getCurrencyFormatter(detail.getTranCurrency());

		((TextView)getView().findViewById(R.id.lbl_po_detail_property)).setText(detail.getPropertyName());
		((TextView)getView().findViewById(R.id.lbl_po_detail_property_code)).setText(detail.getPropertyCode());
		// Lookup rows can be tapped only in edit mode, and showLookUp checks the mode again, so
		// the listener set below does nothing in view mode. Only the property and account rows get
		// the edit indicator.
		getView().findViewById(R.id.btn_po_detail_property).setClickable(mIsInEditMode);
		if (mIsInEditMode) {
			getView().findViewById(R.id.btn_po_detail_property).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
			getView().findViewById(R.id.indicator_po_detail_edit_property).setVisibility(View.VISIBLE);
		}
		getView().findViewById(R.id.btn_po_detail_property).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				showLookUp(Common.LookUpType.PROPERTY);
			}
		});

		((TextView)getView().findViewById(R.id.lbl_po_detail_account)).setText(detail.getAccountDescription());
		((TextView)getView().findViewById(R.id.lbl_po_detail_account_code)).setText(detail.getAccountCode());
		getView().findViewById(R.id.btn_po_detail_account).setClickable(mIsInEditMode);
		if (mIsInEditMode) {
			getView().findViewById(R.id.btn_po_detail_account).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
			getView().findViewById(R.id.indicator_po_detail_edit_account).setVisibility(View.VISIBLE);
		}
		getView().findViewById(R.id.btn_po_detail_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				showLookUp(Common.LookUpType.ACCOUNT);
			}
		});

		((TextView)getView().findViewById(R.id.lbl_po_detail_quantity)).setText(Formatter.fromDoubleToString(detail.getQuantity()));
		// Edit mode swaps the read-only label for the input. The input shows an empty field
		// instead of 0, and the text is set before this call's watcher is attached, so filling it
		// does not pass through that watcher.
		getView().findViewById(R.id.lbl_po_detail_quantity).setVisibility(mIsInEditMode ? View.GONE : View.VISIBLE);
		((EditText)getView().findViewById(R.id.txt_po_detail_quantity)).setText(detail.getQuantity() == 0 ? "" : Formatter.fromDoubleToString(detail.getQuantity()));
		getView().findViewById(R.id.txt_po_detail_quantity).setVisibility(mIsInEditMode ? View.VISIBLE : View.GONE);
		((EditText)getView().findViewById(R.id.txt_po_detail_quantity)).addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// String.matches needs the whole text to fit, so only digits and dots pass. "12.5"
				// and the empty string pass; "1,000" or "-3" are ignored, leaving the previous
				// quantity and icon state in place. Text like "1.2.3" also passes, and parsing it
				// is left to Formatter.fromStringToDouble.
				if (s.toString().matches("^[0-9\\.]*")) {
					try {
						// The total label follows each accepted change and is formatted in the
						// line's transaction currency; the formatter is final so the watcher can
						// capture it.
						mEditedPoDetail.setQuantity(Formatter.fromStringToDouble(s.toString()));
						((TextView)getView().findViewById(R.id.lbl_po_detail_total)).setText(currencyFormatter.format(mEditedPoDetail.getTotal()));
					} catch (NumberFormatException e) {
						// If parsing throws, the quantity counts as 0, which fails the save check;
						// the total label keeps its previous text.
						mEditedPoDetail.setQuantity(0.0);
					}
					enableSaveButton();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		((TextView)getView().findViewById(R.id.lbl_po_detail_unit_price)).setText(currencyFormatter.format(detail.getUnitPrice()));
		getView().findViewById(R.id.lbl_po_detail_unit_price).setVisibility(mIsInEditMode ? View.GONE : View.VISIBLE);
		((EditText)getView().findViewById(R.id.txt_po_detail_unit_price)).setText(detail.getUnitPrice() == 0 ? "" : Formatter.fromDoubleToString(detail.getUnitPrice()));
		getView().findViewById(R.id.txt_po_detail_unit_price).setVisibility(mIsInEditMode ? View.VISIBLE : View.GONE);
		((EditText)getView().findViewById(R.id.txt_po_detail_unit_price)).addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Uses the same digits-and-dots filter and parse rule as the quantity watcher. The
				// price is read as a plain number, not through the currency formatter, so text
				// with a currency symbol or grouping comma fails the pattern and is ignored.
				if (s.toString().matches("^[0-9\\.]*")) {
					try {
						mEditedPoDetail.setUnitPrice(Formatter.fromStringToDouble(s.toString()));
						((TextView)getView().findViewById(R.id.lbl_po_detail_total)).setText(currencyFormatter.format(mEditedPoDetail.getTotal()));
					} catch (NumberFormatException e) {
						// A price that fails to parse counts as 0, which keeps save unavailable
						// until a valid price is entered.
						mEditedPoDetail.setUnitPrice(0.0);
					}
					enableSaveButton();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		((TextView)getView().findViewById(R.id.lbl_po_detail_total)).setText(currencyFormatter.format(detail.getTotal()));

		// Optional rows follow one rule: in view mode the line's own flag decides, and in edit
		// mode the display type's flag decides. The inventory location and item type rows both
		// depend on isICFA, so they appear together.
		getView().findViewById(R.id.btn_po_detail_inventory_location).setVisibility((!mIsInEditMode && detail.isICFA()) || (mIsInEditMode && mDisplayType.isICFA()) ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.btn_po_detail_inventory_location_divider).setVisibility((!mIsInEditMode && detail.isICFA()) || (mIsInEditMode && mDisplayType.isICFA()) ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_po_detail_inventory_location)).setText(detail.getInventoryLocationDescription());
		((TextView)getView().findViewById(R.id.lbl_po_detail_inventory_location_code)).setText(detail.getInventoryLocationCode());
		getView().findViewById(R.id.btn_po_detail_inventory_location).setClickable(mIsInEditMode);
		if (mIsInEditMode) {
			getView().findViewById(R.id.btn_po_detail_inventory_location).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
		}
		getView().findViewById(R.id.btn_po_detail_inventory_location).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				showLookUp(Common.LookUpType.INVENTORY_LOCATION);
			}
		});

		// The item type row opens the PO_ITEM_TYPE lookup; choosing an entry there also sets the
		// unit price and description, and can set the account.
		getView().findViewById(R.id.btn_po_detail_item_type).setVisibility((!mIsInEditMode && detail.isICFA()) || (mIsInEditMode && mDisplayType.isICFA()) ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.btn_po_detail_item_type_divider).setVisibility((!mIsInEditMode && detail.isICFA()) || (mIsInEditMode && mDisplayType.isICFA()) ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_po_detail_item_type)).setText(detail.getItemTypeDescription());
		((TextView)getView().findViewById(R.id.lbl_po_detail_item_type_code)).setText(detail.getItemTypeCode());
		getView().findViewById(R.id.btn_po_detail_item_type).setClickable(mIsInEditMode);
		if (mIsInEditMode) {
			getView().findViewById(R.id.btn_po_detail_item_type).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
		}
		getView().findViewById(R.id.btn_po_detail_item_type).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				showLookUp(Common.LookUpType.PO_ITEM_TYPE);
			}
		});

		// The contract row is shown by the showContract flags under the same view/edit rule.
		getView().findViewById(R.id.btn_po_detail_contract).setVisibility((!mIsInEditMode && detail.showContract()) || (mIsInEditMode && mDisplayType.showContract()) ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.btn_po_detail_contract_divider).setVisibility((!mIsInEditMode && detail.showContract()) || (mIsInEditMode && mDisplayType.showContract()) ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_po_detail_contract)).setText(detail.getContractDescription());
		((TextView)getView().findViewById(R.id.lbl_po_detail_contract_code)).setText(detail.getContractCode());
		getView().findViewById(R.id.btn_po_detail_contract).setClickable(mIsInEditMode);
		if (mIsInEditMode) {
			getView().findViewById(R.id.btn_po_detail_contract).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
		}
		getView().findViewById(R.id.btn_po_detail_contract).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				showLookUp(Common.LookUpType.CONTRACT);
			}
		});

		// Received quantity and date are read-only and appear only in view mode when the line's
		// showReceived flag is set; a received quantity of 0 or less shows as blank.
		getView().findViewById(R.id.btn_po_detail_qty_received).setVisibility(detail.showReceived() && !mIsInEditMode ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.btn_po_detail_qty_received_divider).setVisibility(detail.showReceived() && !mIsInEditMode ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_po_detail_quantity_received)).setText(detail.getQuantityReceived() > 0.0 ?
				Formatter.fromDoubleToString(detail.getQuantityReceived()) :
				"");

		getView().findViewById(R.id.btn_po_detail_date_received).setVisibility(detail.showReceived() && !mIsInEditMode ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.btn_po_detail_date_received_divider).setVisibility(detail.showReceived() && !mIsInEditMode ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_po_detail_date_received)).setText(Formatter.fromCalendarToString(detail.getDateReceived(), DateFormat.LONG));

		// The job, job category and cost code rows all depend on showJobCategory, so they appear
		// or hide together.
		getView().findViewById(R.id.btn_po_detail_job).setVisibility((!mIsInEditMode && detail.showJobCategory()) || (mIsInEditMode && mDisplayType.showJobCategory()) ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.btn_po_detail_job_divider).setVisibility((!mIsInEditMode && detail.showJobCategory()) || (mIsInEditMode && mDisplayType.showJobCategory()) ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_po_detail_job)).setText(detail.getJobDescription());
		((TextView)getView().findViewById(R.id.lbl_po_detail_job_code)).setText(detail.getJobCode());
		getView().findViewById(R.id.btn_po_detail_job).setClickable(mIsInEditMode);
		if (mIsInEditMode) {
			getView().findViewById(R.id.btn_po_detail_job).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
		}
		getView().findViewById(R.id.btn_po_detail_job).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				showLookUp(Common.LookUpType.JOB);
			}
		});

		getView().findViewById(R.id.btn_po_detail_job_category).setVisibility((!mIsInEditMode && detail.showJobCategory()) || (mIsInEditMode && mDisplayType.showJobCategory()) ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.btn_po_detail_job_category_divider).setVisibility((!mIsInEditMode && detail.showJobCategory()) || (mIsInEditMode && mDisplayType.showJobCategory()) ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_po_detail_job_category)).setText(detail.getJobCategoryDescription());
		((TextView)getView().findViewById(R.id.lbl_po_detail_job_category_code)).setText(detail.getJobCategoryCode());
		getView().findViewById(R.id.btn_po_detail_job_category).setClickable(mIsInEditMode);
		if (mIsInEditMode) {
			getView().findViewById(R.id.btn_po_detail_job_category).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
		}
		getView().findViewById(R.id.btn_po_detail_job_category).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				showLookUp(Common.LookUpType.JOB_CATEGORY);
			}
		});

		getView().findViewById(R.id.btn_po_detail_cost_code).setVisibility((!mIsInEditMode && detail.showJobCategory()) || (mIsInEditMode && mDisplayType.showJobCategory()) ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.btn_po_detail_cost_code_divider).setVisibility((!mIsInEditMode && detail.showJobCategory()) || (mIsInEditMode && mDisplayType.showJobCategory()) ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_po_detail_cost_code)).setText(detail.getCostCodeDescription());
		((TextView)getView().findViewById(R.id.lbl_po_detail_cost_code_code)).setText(detail.getCostCodeCode());
		getView().findViewById(R.id.btn_po_detail_cost_code).setClickable(mIsInEditMode);
		if (mIsInEditMode) {
			getView().findViewById(R.id.btn_po_detail_cost_code).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
		}
		getView().findViewById(R.id.btn_po_detail_cost_code).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				showLookUp(Common.LookUpType.COST_CODE);
			}
		});

		// Posted amount and remaining balance are view-only, share the showPosted flag, and are
		// formatted in the line's transaction currency.
		getView().findViewById(R.id.btn_po_detail_amount_posted).setVisibility(detail.showPosted() && !mIsInEditMode ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.btn_po_detail_amount_posted_divider).setVisibility(detail.showPosted() && !mIsInEditMode ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_po_detail_amount_posted)).setText(currencyFormatter.format(detail.getAmountPosted()));

		getView().findViewById(R.id.btn_po_detail_balance_remaining).setVisibility(detail.showPosted() && !mIsInEditMode ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.btn_po_detail_balance_remaining_divider).setVisibility(detail.showPosted() && !mIsInEditMode ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_po_detail_balance_remaining)).setText(currencyFormatter.format(detail.getBalanceRemaining()));

		// Unit row; the unit lookup it opens is narrowed to the line's property id, as set in
		// showLookUp.
		getView().findViewById(R.id.btn_po_detail_unit).setVisibility((!mIsInEditMode && detail.showUnit()) || (mIsInEditMode && mDisplayType.showUnit()) ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.btn_po_detail_unit_divider).setVisibility((!mIsInEditMode && detail.showUnit()) || (mIsInEditMode && mDisplayType.showUnit()) ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_po_detail_unit)).setText(detail.getUnitDescription());
		((TextView)getView().findViewById(R.id.lbl_po_detail_unit_code)).setText(detail.getUnitCode());
		getView().findViewById(R.id.btn_po_detail_unit).setClickable(mIsInEditMode);
		if (mIsInEditMode) {
			getView().findViewById(R.id.btn_po_detail_unit).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
		}
		getView().findViewById(R.id.btn_po_detail_unit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				showLookUp(Common.LookUpType.UNIT);
			}
		});

		// The stock row opens the ITEM_TYPE lookup, whose result is stored in the stock fields and
		// also overwrites description and unit price.
		getView().findViewById(R.id.btn_po_detail_stock).setVisibility((!mIsInEditMode && detail.showStock()) || (mIsInEditMode && mDisplayType.showStock()) ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.btn_po_detail_stock_divider).setVisibility((!mIsInEditMode && detail.showStock()) || (mIsInEditMode && mDisplayType.showStock()) ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_po_detail_stock)).setText(detail.getStockDescription());
		((TextView)getView().findViewById(R.id.lbl_po_detail_stock_code)).setText(detail.getStockCode());
		getView().findViewById(R.id.btn_po_detail_stock).setClickable(mIsInEditMode);
		if (mIsInEditMode) {
			getView().findViewById(R.id.btn_po_detail_stock).setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
		}
		getView().findViewById(R.id.btn_po_detail_stock).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				showLookUp(Common.LookUpType.ITEM_TYPE);
			}
		});

		// The part number is view-only and shown only when the line's showPartNo flag is set.
		getView().findViewById(R.id.btn_po_detail_part_no).setVisibility(detail.showPartNo() && !mIsInEditMode ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.btn_po_detail_part_no_divider).setVisibility(detail.showPartNo() && !mIsInEditMode ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_po_detail_part_no)).setText(detail.getPartNo());

		// Tax 1, transaction type, gross and tax rate are all view-only and depend on showTax1; a
		// tax of 0 or less shows as blank. The tax rate row has no divider toggled here.
		getView().findViewById(R.id.btn_po_detail_tax_1).setVisibility(detail.showTax1() && !mIsInEditMode ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.btn_po_detail_tax_1_divider).setVisibility(detail.showTax1() && !mIsInEditMode ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_po_detail_tax_1)).setText(detail.getTax1() > 0.0 ?
				Formatter.fromDoubleToString(detail.getTax1()) :
				"");

		getView().findViewById(R.id.btn_po_detail_tran_type).setVisibility(detail.showTax1() && !mIsInEditMode ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.btn_po_detail_tran_type_divider).setVisibility(detail.showTax1() && !mIsInEditMode ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_po_detail_tran_type)).setText(detail.getTranTypeDescription());
		((TextView)getView().findViewById(R.id.lbl_po_detail_tran_type_code)).setText(detail.getTranTypeCode());

		getView().findViewById(R.id.btn_po_detail_gross).setVisibility(detail.showTax1() && !mIsInEditMode ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.btn_po_detail_gross_divider).setVisibility(detail.showTax1() && !mIsInEditMode ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_po_detail_gross)).setText(currencyFormatter.format(detail.getTranGross()));

		getView().findViewById(R.id.btn_po_detail_tax_rate).setVisibility(detail.showTax1() && !mIsInEditMode ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_po_detail_tax_rate)).setText(detail.getTaxRateDescription());
		((TextView)getView().findViewById(R.id.lbl_po_detail_tax_rate_code)).setText(detail.getTaxRateCode());

		// Tax 2 has its own flag, separate from the tax 1 group, and is also view-only.
		getView().findViewById(R.id.btn_po_detail_tax_2).setVisibility(detail.showTax2() && !mIsInEditMode ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.btn_po_detail_tax_2_divider).setVisibility(detail.showTax2() && !mIsInEditMode ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_po_detail_tax_2)).setText(detail.getTax2() > 0.0 ?
				Formatter.fromDoubleToString(detail.getTax2()) :
				"");

		((TextView)getView().findViewById(R.id.lbl_po_detail_description_required_field)).setText("*");
		// The asterisk marks description as required in edit mode, because the save check needs a
		// non-empty description.
		getView().findViewById(R.id.lbl_po_detail_description_required_field).setVisibility(mIsInEditMode ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.lbl_po_detail_description)).setText(detail.getDescription());
		getView().findViewById(R.id.lbl_po_detail_description).setVisibility(mIsInEditMode ? View.GONE : View.VISIBLE);
		((EditText)getView().findViewById(R.id.txt_po_detail_description)).setText(detail.getDescription());
		getView().findViewById(R.id.txt_po_detail_description).setVisibility(mIsInEditMode ? View.VISIBLE : View.GONE);
		((EditText)getView().findViewById(R.id.txt_po_detail_description)).addTextChangedListener(new TextWatcher() {
			// Every change is taken as typed, with no filter, and then re-checked for save;
			// clearing the field empties the description and makes save unavailable.
			public void afterTextChanged(Editable s) {
				mEditedPoDetail.setDescription(s.toString());
				enableSaveButton();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});


		// The extra column rows are listed only in view mode.
		if (!mIsInEditMode) {
			// Obtain the details container & remove previous views
			LinearLayout detailContainer = (LinearLayout)getView().findViewById(R.id.root_po_detail);
			// Clearing first matters because updateUi runs on every resume; without it, each
			// return to this screen would append another set of column rows.
			detailContainer.removeAllViews();

			// Get layout inflater to transform XML into view
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (PoDetailColumn column : detail.getColumns()) {

				// Each column gets its own row, inflated from the segment layout and fixed at 49
				// dip high.
				View layoutForDetail = inflater.inflate(R.layout.list_item_detail_segment, detailContainer, false);
				LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						Formatter.fromDipToPixel(getActivity(), 49));
				layoutForDetail.setLayoutParams(layoutParameters);

				((TextView)layoutForDetail.findViewById(R.id.lbl_list_item_detail_segment_title)).setText(column.getDataColumnName().toLowerCase(Locale.getDefault()));
				// A column with a non-empty value shows only that value; one with an empty value
				// shows its description and code instead.
				if (column.getValue().length() > 0) {
					layoutForDetail.findViewById(R.id.lbl_list_item_detail_segment_item_description).setVisibility(View.GONE);
					layoutForDetail.findViewById(R.id.lbl_list_item_detail_segment_item_code).setVisibility(View.GONE);
					layoutForDetail.findViewById(R.id.lbl_list_item_detail_segment_item_value).setVisibility(View.VISIBLE);
					((TextView)layoutForDetail.findViewById(R.id.lbl_list_item_detail_segment_item_value)).setText(column.getValue());
				}
				else {
					layoutForDetail.findViewById(R.id.lbl_list_item_detail_segment_item_description).setVisibility(View.VISIBLE);
					layoutForDetail.findViewById(R.id.lbl_list_item_detail_segment_item_code).setVisibility(View.VISIBLE);
					layoutForDetail.findViewById(R.id.lbl_list_item_detail_segment_item_value).setVisibility(View.GONE);
					((TextView)layoutForDetail.findViewById(R.id.lbl_list_item_detail_segment_item_description)).setText(column.getDescription());
					((TextView)layoutForDetail.findViewById(R.id.lbl_list_item_detail_segment_item_code)).setText(column.getCode());
				}

				// Add this to view
				detailContainer.addView(layoutForDetail);
			}
		}
	}

	/**
	 * Marked purchase order detail to be deleted.
	 */
	private void deleteDetail() {
		// If added new detail, delete it
		if (mEditedPo.getDetails().get(mPoDetailIndex).getId() == 0) {
			// The test reads the line in mEditedPo, not the working copy. A line whose id is 0 is
			// removed from the order copy outright. Any other line stays in the list, marked with
			// setIsToBeDeleted(true).
			mEditedPo.getDetails().remove(mPoDetailIndex);
		}
		else {
			mEditedPo.getDetails().get(mPoDetailIndex).setIsToBeDeleted(true);
		}
		// update purchase order
		if (getTargetFragment() instanceof PoDetailEditCaller) {
			((PoDetailEditCaller) getTargetFragment()).updateEditedPo(mEditedPo);
		}
		// Exits the same way as save: the popup path pops through the root entry and hides the
		// popup if a controller is present, and a PoEditFragment target gets a single pop. Here
		// the pop runs even without a popup controller.
		if (getTargetFragment() instanceof PoSubviewDetailListFragment) {
			// Go back to detail list view
			getFragmentManager().popBackStack(mPopupRootFragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			// hide popup view
			if (mPopupController != null) {
				mPopupController.hidePopup();
			}
		}
		else if (getTargetFragment() instanceof PoEditFragment) {
			getFragmentManager().popBackStack();
		}
	}

	private void showLookUp(Common.LookUpType lookUpType) {
		// Make sure this is in Edit Mode
		if (!mIsInEditMode) {
			// Rows are also unclickable outside edit mode; this return keeps a lookup from opening
			// from any caller.
			return;
		}

		// The lookup gets the field's current id as its one preselected value, which is 0 when the
		// field is unset. Lookup types with no case here pass an empty list.
		ArrayList<Integer> selectedIds = new ArrayList<Integer>();
		switch (lookUpType) {
			case PROPERTY:
			{
				selectedIds.add(mEditedPoDetail.getPropertyId());
				break;
			}
			case ACCOUNT:
			{
				selectedIds.add(mEditedPoDetail.getAccountId());
				break;
			}
			case JOB:
			{
				selectedIds.add(mEditedPoDetail.getJobId());
				break;
			}
			case JOB_CATEGORY:
			{
				selectedIds.add(mEditedPoDetail.getJobCategoryId());
				break;
			}
			case COST_CODE:
			{
				selectedIds.add(mEditedPoDetail.getCostCodeId());
				break;
			}
			case CONTRACT:
			{
				selectedIds.add(mEditedPoDetail.getContractId());
				break;
			}
			case UNIT:
			{
				selectedIds.add(mEditedPoDetail.getUnitId());
				break;
			}
			case ITEM_TYPE:
			{
				selectedIds.add(mEditedPoDetail.getStockId());
				break;
			}
			case INVENTORY_LOCATION:
			{
				selectedIds.add(mEditedPoDetail.getInventoryLocationId());
				break;
			}
			case PO_ITEM_TYPE:
			{
				selectedIds.add(mEditedPoDetail.getItemTypeId());
				break;
			}
			default:
			{
				// Do Nothing
				break;
			}
		}

		// Configures a single-choice purchase order lookup that matches by id, lists expense
		// accounts only, and honours the order's expense type. The popup, navigation and drawer
		// settings of this form are passed along.
		LookUpFragment fragment = new LookUpFragment();
		fragment.setObjectType(Common.ObjectType.PURCHASE_ORDER);
		fragment.setLookupType(lookUpType);
		// Setting this fragment as the target is what routes the lookup's choice back into
		// didSelectLookupValue and the deselect callbacks.
		fragment.setTargetFragment(this, 0);
		fragment.setIsSingleSelection(true);
		fragment.setSelectedIds(selectedIds);
		fragment.setSelectByType(Common.LookUpSelectBy.ID);
		fragment.setShowPropertyList(false);
		fragment.setShowExpenseAccountOnly(true);
		fragment.setHonorExpenseTypeAccountAccess(true);
		fragment.setExpenseType(mEditedPo.getExpenseType());
		fragment.setPopupController(mPopupController);
		fragment.setPopupRootFragmentName(mPopupRootFragmentName);
		fragment.setDisableNavigation(mDisableNavigation);
		fragment.setDrawerController(mDrawerController);
		fragment.setShowConfirmExit(true);
		fragment.setUseLightTheme(true);

		// Only the unit lookup is narrowed by property, using the working copy's property id; a
		// line with no property passes 0.
		if (lookUpType == Common.LookUpType.UNIT) {
			fragment.setPropertyId(mEditedPoDetail.getPropertyId());
		}

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		// On an extra-large screen the lookup replaces the popup's content pane, otherwise the
		// left pane. The named back-stack entry lets popping return to this form.
		transaction.replace(Common.isXLargeScreen(getActivity()) ? R.id.popup_main_menu_root : R.id.left_pane, fragment, "look_up_fragment");
		transaction.addToBackStack("look_up_fragment");
		transaction.commit();
	}

	@Override
	public void didSelectLookupValue(Common.LookUpType lookupType, LookupItem item) {
		// Copies the picked item's id, code and description into the matching fields of the
		// working copy. No view is touched here; the rows show the new values when updateUi next
		// runs from onResume.
		switch (lookupType) {
			case PROPERTY:
			{
				mEditedPoDetail.setPropertyId(item.getId());
				mEditedPoDetail.setPropertyCode(item.getCode());
				mEditedPoDetail.setPropertyName(item.getDescription());
				break;
			}
			case ACCOUNT:
			{
				mEditedPoDetail.setAccountId(item.getId());
				mEditedPoDetail.setAccountCode(item.getCode());
				mEditedPoDetail.setAccountDescription(item.getDescription());
				break;
			}
			case JOB:
			{
				mEditedPoDetail.setJobId(item.getId());
				mEditedPoDetail.setJobCode(item.getCode());
				mEditedPoDetail.setJobDescription(item.getDescription());
				break;
			}
			case JOB_CATEGORY:
			{
				mEditedPoDetail.setJobCategoryId(item.getId());
				mEditedPoDetail.setJobCategoryCode(item.getCode());
				mEditedPoDetail.setJobCategoryDescription(item.getDescription());
				break;
			}
			case COST_CODE:
			{
				mEditedPoDetail.setCostCodeId(item.getId());
				mEditedPoDetail.setCostCodeCode(item.getCode());
				mEditedPoDetail.setCostCodeDescription(item.getDescription());
				break;
			}
			case CONTRACT:
			{
				mEditedPoDetail.setContractId(item.getId());
				mEditedPoDetail.setContractCode(item.getCode());
				mEditedPoDetail.setContractDescription(item.getDescription());
				break;
			}
			case UNIT:
			{
				mEditedPoDetail.setUnitId(item.getId());
				mEditedPoDetail.setUnitCode(item.getCode());
				mEditedPoDetail.setUnitDescription(item.getDescription());
				break;
			}
			case ITEM_TYPE:
			{
				// Picking a stock item also overwrites the description and unit price with the
				// item's description and cost price, replacing anything typed earlier.
				mEditedPoDetail.setStockId(item.getId());
				mEditedPoDetail.setStockCode(item.getCode());
				mEditedPoDetail.setStockDescription(item.getDescription());
				mEditedPoDetail.setDescription(item.getDescription());
				mEditedPoDetail.setUnitPrice(item.getCostPrice());
				break;
			}
			case INVENTORY_LOCATION:
			{
				mEditedPoDetail.setInventoryLocationId(item.getId());
				mEditedPoDetail.setInventoryLocationCode(item.getCode());
				mEditedPoDetail.setInventoryLocationDescription(item.getDescription());
				break;
			}
			case PO_ITEM_TYPE:
			{
				// Picking an item type also sets the price and description. When the item's GL
				// account id is above 0, it replaces the line's account; with 0, the current
				// account is kept.
				mEditedPoDetail.setItemTypeId(item.getId());
				mEditedPoDetail.setItemTypeCode(item.getCode());
				mEditedPoDetail.setItemTypeDescription(item.getDescription());
				mEditedPoDetail.setUnitPrice(item.getCostPrice());
				mEditedPoDetail.setDescription(item.getDescription());
				if (item.getGLAccountId() > 0) {
					mEditedPoDetail.setAccountId(item.getGLAccountId());
					mEditedPoDetail.setAccountCode(item.getGLAccountCode());
					mEditedPoDetail.setAccountDescription(item.getGLAccountDescription());
				}
				break;
			}
			default:
			{
				// Do nothing
				break;
			}
		}
	}

	@Override
	public void didDeselectLookupValue(Common.LookUpType lookupType, LookupItem item) {
		// With single selection, removing the one choice is the same as clearing the field, so
		// this delegates.
		didDeselectAllLookupValues(lookupType);
	}

	@Override
	public void didDeselectAllLookupValues(Common.LookUpType lookupType) {
		// Resets the field's id to 0 and its code and description to empty strings; for property
		// or account this makes the save check fail. Clearing stock or item type leaves the
		// description, unit price and account those choices may have set.
		switch (lookupType) {
			case PROPERTY:
			{
				mEditedPoDetail.setPropertyId(0);
				mEditedPoDetail.setPropertyCode("");
				mEditedPoDetail.setPropertyName("");
				break;
			}
			case ACCOUNT:
			{
				mEditedPoDetail.setAccountId(0);
				mEditedPoDetail.setAccountCode("");
				mEditedPoDetail.setAccountDescription("");
				break;
			}
			case JOB:
			{
				mEditedPoDetail.setJobId(0);
				mEditedPoDetail.setJobCode("");
				mEditedPoDetail.setJobDescription("");
				break;
			}
			case JOB_CATEGORY:
			{
				mEditedPoDetail.setJobCategoryId(0);
				mEditedPoDetail.setJobCategoryCode("");
				mEditedPoDetail.setJobCategoryDescription("");
				break;
			}
			case COST_CODE:
			{
				mEditedPoDetail.setCostCodeId(0);
				mEditedPoDetail.setCostCodeCode("");
				mEditedPoDetail.setCostCodeDescription("");
				break;
			}
			case CONTRACT:
			{
				mEditedPoDetail.setContractId(0);
				mEditedPoDetail.setContractCode("");
				mEditedPoDetail.setContractDescription("");
				break;
			}
			case UNIT:
			{
				mEditedPoDetail.setUnitId(0);
				mEditedPoDetail.setUnitCode("");
				mEditedPoDetail.setUnitDescription("");
				break;
			}
			case ITEM_TYPE:
			{
				mEditedPoDetail.setStockId(0);
				mEditedPoDetail.setStockCode("");
				mEditedPoDetail.setStockDescription("");
				break;
			}
			case INVENTORY_LOCATION:
			{
				mEditedPoDetail.setInventoryLocationId(0);
				mEditedPoDetail.setInventoryLocationCode("");
				mEditedPoDetail.setInventoryLocationDescription("");
				break;
			}
			case PO_ITEM_TYPE:
			{
				mEditedPoDetail.setItemTypeId(0);
				mEditedPoDetail.setItemTypeCode("");
				mEditedPoDetail.setItemTypeDescription("");
				break;
			}
			default:
			{
				// Do nothing
				break;
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		// Returns false on every back press; the fragment does no back-key handling of its own.
		return false;
	}
}
