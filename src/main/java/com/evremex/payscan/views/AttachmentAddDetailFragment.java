/*
 * Screen for editing one attachment: it shows the attachment's type, file name, description,
 * thumbnail and secure flag, and lets the user save, delete, change the type or toggle the secure
 * flag. The caller configures it through the setters before it is shown; onCreateView and onResume
 * dereference the attachment and drawer controller, so both must be set. Save and delete report
 * back to the list fragment by the original index and then pop the back stack. Changing the type
 * pushes a single-selection lookup with this fragment as its target; the lookup callbacks update
 * the attachment, and onResume refreshes the type label on return.
 */
package com.evremex.payscan.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Attachment;
import com.evremex.payscan.classes.LookupItem;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.LookUpCaller;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;

import java.util.ArrayList;

public class AttachmentAddDetailFragment extends Fragment implements BackKeyListener, LookUpCaller {
	public static final String FRAGMENT_NAME = "attachment_add_detail_fragment";
	
	/**
	 * Receives the edited or deleted attachment, addressed by mOriginalIndex.
	 */
	private AttachmentAddListFragment mListFragment;
	private DrawerController mDrawerController;
	private Common.ObjectType mObjectType;
	private Attachment mAttachment;
	/**
	 * Position of the attachment in the list fragment; stays 0 when setOriginalIndex is not
	 * called.
	 */
	private int mOriginalIndex = 0;
	/**
	 * When non-null, the fragment is hosted in a popup and shows a close action in its options
	 * menu.
	 */
	private PopupController mPopupController;
	/**
	 * Back-stack name popped inclusively when the popup is closed.
	 */
	private String mPopupRootFragmentName;

	public AttachmentAddDetailFragment() {
		mAttachment = null;
		mPopupRootFragmentName = "";
	}

	public void setAttachment(Attachment attachment) {
		mAttachment = attachment;
	}

	public void setAttachmentAddListFragment(AttachmentAddListFragment listFragment) {
		mListFragment = listFragment;
	}

	public void setOriginalIndex(int index) {
		mOriginalIndex = index;
	}
	
	public void setObjectType(Common.ObjectType objectType) {
		mObjectType = objectType;
	}
	
	public void setPopupController(PopupController popupController) {
		mPopupController = popupController;
	}

	public void setPopupRootFragmentName(String fragmentName) {
		mPopupRootFragmentName = fragmentName;
	}

	public void setDrawerController(DrawerController drawerController) {
		mDrawerController = drawerController;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This reads mPopupController, so setPopupController must be called before the fragment is
		// created for the close action to appear.
		setHasOptionsMenu(mPopupController != null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.attachment_add_detail, container, false);

		TextView typeView = (TextView)rootView.findViewById(R.id.lbl_attachment_add_detail_type);
		typeView.setText(mAttachment.getAttachmentTypeDescription());

		TextView fileNameView = (TextView)rootView.findViewById(R.id.lbl_attachment_add_detail_file_name);
		fileNameView.setText(mAttachment.getFileName());

		EditText descriptionView = (EditText)rootView.findViewById(R.id.txt_attachment_add_detail_description);
		descriptionView.setText(mAttachment.getDescription());
		
		ImageView thumbnailView = (ImageView)rootView.findViewById(R.id.img_attachment_add_detail_thumbnail);
		// Thumbnail requested at size 300.
		thumbnailView.setImageBitmap(mAttachment.getThumbnail(300));

		// Exactly one of the two check images is visible, matching the secure flag.
		rootView.findViewById(R.id.img_attachment_add_detail_secure_check_on).setVisibility((mAttachment.isSecure() ? View.VISIBLE : View.GONE));
		rootView.findViewById(R.id.img_attachment_add_detail_secure_check_off).setVisibility((mAttachment.isSecure() ? View.GONE : View.VISIBLE));

		View saveAddButton = rootView.findViewById(R.id.btn_attachment_add_detail_save);
		saveAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Common.hideSoftKeyboard(view);
				// Set description entered
				mAttachment.setDescription(((TextView)AttachmentAddDetailFragment.this.getView().findViewById(R.id.txt_attachment_add_detail_description)).getText().toString());
				mListFragment.saveEditing(mOriginalIndex, mAttachment);

				FragmentManager fragmentManager = AttachmentAddDetailFragment.this.getFragmentManager();
				// Returns to the previous screen once the list fragment has the changes.
				fragmentManager.popBackStack();
			}
		});

		View deleteButton = rootView.findViewById(R.id.btn_attachment_add_detail_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Common.hideSoftKeyboard(view);
				// Delete asks for confirmation first; only OK deletes, and the null negative
				// listener makes Cancel just dismiss.
				SimpleDialog.createWarningDialog(AttachmentAddDetailFragment.this.getActivity(), "", AttachmentAddDetailFragment.this.getString(R.string.dialog_confirm_delete_attachment), AttachmentAddDetailFragment.this.getString(R.string.ok), AttachmentAddDetailFragment.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mListFragment.deleteAttachment(mOriginalIndex);

						// Return to previous screen
						FragmentManager fragmentManager = AttachmentAddDetailFragment.this.getFragmentManager();
						fragmentManager.popBackStack();
					}
				}, null);
			}
		});

		View typeButton = rootView.findViewById(R.id.btn_attachment_add_detail_type);
		typeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.hideSoftKeyboard(view);
				ArrayList<Integer> selectedIds = new ArrayList<Integer>();
				// The current type id preselects that type in the lookup.
				selectedIds.add(mAttachment.getAttachmentTypeId());
				LookUpFragment lookUpFragment = new LookUpFragment();
				lookUpFragment.setObjectType(mObjectType);
				lookUpFragment.setSelectByType(Common.LookUpSelectBy.ID);
				lookUpFragment.setSelectedIds(selectedIds);
				lookUpFragment.setLookupType(Common.LookUpType.ATTACHMENT_TYPE);
				// The target fragment lets the lookup deliver its choice through
				// didSelectLookupValue and didDeselectLookupValue.
				lookUpFragment.setTargetFragment(AttachmentAddDetailFragment.this, 0);
				lookUpFragment.setPopupController(mPopupController);
		        lookUpFragment.setPopupRootFragmentName(mPopupRootFragmentName);
		        lookUpFragment.setDrawerController(mDrawerController);
		        lookUpFragment.setIsSingleSelection(true);
		        lookUpFragment.setDisableNavigation(true);
				lookUpFragment.setShowConfirmExit(true);
		        lookUpFragment.setUseLightTheme(true);
				FragmentTransaction transaction = AttachmentAddDetailFragment.this.getFragmentManager().beginTransaction();
	        	transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
				// On extra-large screens the lookup replaces the popup root, otherwise the left
				// pane; the back-stack entry lets back return here.
				transaction.replace(Common.isXLargeScreen(AttachmentAddDetailFragment.this.getActivity()) ? R.id.popup_main_menu_root : R.id.left_pane, lookUpFragment, "look_up_fragment");
				transaction.addToBackStack("look_up_fragment");
				transaction.commit();
			}
		});

		View securedButton = rootView.findViewById(R.id.btn_attachment_add_detail_secured);
		securedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.hideSoftKeyboard(view);
				// Unlike the description, the secure flag changes on the attachment immediately,
				// and the two images are swapped to match.
				mAttachment.setIsSecure(!mAttachment.isSecure());
				rootView.findViewById(R.id.img_attachment_add_detail_secure_check_off).setVisibility((mAttachment.isSecure() ? View.GONE : View.VISIBLE));
				rootView.findViewById(R.id.img_attachment_add_detail_secure_check_on).setVisibility((mAttachment.isSecure() ? View.VISIBLE : View.GONE));
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Detect user inactivity
		Common.isUserActive(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Navigation is disabled on every resume and re-enabled in onDestroyView.
		mDrawerController.disableNavigations();
		// Detect user inactivity
		Common.isUserActive(getActivity());
		
		TextView typeView = (TextView)getView().findViewById(R.id.lbl_attachment_add_detail_type);
		// The lookup only updates mAttachment, so the label built in onCreateView is refreshed
		// here to show the chosen type.
		typeView.setText(mAttachment.getAttachmentTypeDescription());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mDrawerController.enableNavigations();
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (mPopupController != null) {
			inflater.inflate(R.menu.popup, menu);
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Hides every menu item except the close action, and makes sure that one is shown.
		if (mPopupController != null) {
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).getItemId() != R.id.action_popup_close) {
					menu.getItem(i).setVisible(false);
				}
				else {
					menu.getItem(i).setVisible(true);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_popup_close:
        	// After confirmation, pops the back stack through mPopupRootFragmentName inclusive,
        	// removing this fragment and everything above the popup root, then hides the popup;
        	// edits not yet saved are dropped.
        	SimpleDialog.createWarningDialog(AttachmentAddDetailFragment.this.getActivity(), "", AttachmentAddDetailFragment.this.getString(R.string.dialog_discard_changes), AttachmentAddDetailFragment.this.getString(R.string.ok), AttachmentAddDetailFragment.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					FragmentManager fragmentManager = AttachmentAddDetailFragment.this.getFragmentManager();
					fragmentManager.popBackStack(mPopupRootFragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					if (mPopupController != null) {
						mPopupController.hidePopup();
					}
				}
        	}, null);
			// The close item is consumed at once; the actual closing waits for OK in the dialog.
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void didSelectLookupValue(Common.LookUpType type, LookupItem item) {
		// Id, code and description are copied together so the label refreshed in onResume matches
		// the chosen type.
		mAttachment.setAttachmentTypeId(item.getId());
		mAttachment.setAttachmentTypeCode(item.getCode());
		mAttachment.setAttachmentTypeDescription(item.getDescription());
	}

	@Override
	public void didDeselectLookupValue(Common.LookUpType type, LookupItem item) {
		// Deselecting leaves no type: id 0 with an empty code and description.
		mAttachment.setAttachmentTypeId(0);
		mAttachment.setAttachmentTypeCode("");
		mAttachment.setAttachmentTypeDescription("");
	}

	@Override
	public void didDeselectAllLookupValues(Common.LookUpType type) {
	}
}
