/*
 * Shows one payable on a tablet screen. It loads the record through PayableTask, fills the labels
 * and passes the record to four subview fragments, which take turns in one frame. Popups for
 * budget, next step, vendor and user go into a shared popup root. The e-mail action builds an HTML
 * summary and can first download every invoice image through one ImageTask per image, attaching
 * them once the last one arrives. When the mail activity returns, an audit record is posted. The
 * controller setters must run before onCreate, because onCreate hands the controllers to the child
 * fragments at that point.
 */
package com.evremex.payscan.views;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.IrImage;
import com.evremex.payscan.classes.Payable;
import com.evremex.payscan.classes.PayableDetail;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.util.SplitViewController;
import com.evremex.payscan.webservices.AuditRecordAddWs;
import com.evremex.payscan.webservices.IrImageWs;
import com.evremex.payscan.webservices.PayableWs;
import com.evremex.payscan.webservices.WebServiceUtil;
import com.evremex.payscan.webservices.WorkflowNextStepCaller;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class PayableFragmentTablet extends Fragment implements WorkflowNextStepCaller, BackKeyListener {

	/**
	 * Public name for this fragment, for callers that tag or look it up.
	 */
	public static final String FRAGMENT_NAME = "payable_tablet_fragment";
	
	/**
	 * Drives the left list pane: hidden when this screen opens and shown again after a workflow
	 * step. It is also handed to the image subview.
	 */
	private SplitViewController mSplitViewController;
	
	/**
	 * The four subview fragments are created once in onCreate and reused. setCurrentSubview swaps
	 * them in and out of the same frame, so their state and assigned payable survive tab switches.
	 */
	private PayableSubviewDetailListFragment mDetailListFragment;
	private PayableSubviewImageListFragment mImagesFragment;
	private PayableSubviewWorkflowFragment mWorkflowFragment;
	private AttachmentListFragment mAttachmentFragment;

	private SwipeRefreshLayout mRefreshView;
	private PopupController mPopupController;
	private DrawerController mDrawerController;

	/**
	 * Decides back-key behaviour. For APPROVAL_ONLY and SEARCH lists the key is left to the
	 * caller; for other list types this fragment pops the back stack itself.
	 */
	private Common.ListType mListType;
	
	/**
	 * The last payable loaded or restored. It is null until the first successful PayableTask, and
	 * the email, notes and attachment-count code checks it before use.
	 */
	private Payable mPayable;
	/**
	 * Id sent to the payable, audit and popup web calls; 0 until setPayableId is called.
	 */
	private int mPayableId = 0;
	/**
	 * One slot per invoice image, filled by ImageTask at its index. composeEmail attaches images
	 * only after allImagesDownloaded sees every slot filled.
	 */
	private IrImage[] mImages;

	public void setPayableId(int payableId) {
		mPayableId = payableId;
	}

	public int getPayableId() {
		return mPayableId;
	}

	public void setPopupController(PopupController controller) {
		mPopupController = controller;
	}
	
	public void setDrawerController(DrawerController controller) {
		mDrawerController = controller;
	}

	public void setSplitViewController(SplitViewController controller) {
		mSplitViewController = controller;
	}
	
	public void setListType(Common.ListType listType) {
		mListType = listType;
	}
	
	/**
	 * Stores the new count on the payable and relabels the attachment tab. With no payable loaded
	 * the call does nothing at all. Once the view is gone, only the model changes. For example, a
	 * count of 3 gives the attachment string followed by " (3)".
	 */
	public void updateAttachmentCount(int count) {
		if (null == mPayable) {
			return;
		}
		
		mPayable.setAttachmentCount(count);
		
		if (getView() == null || getView().findViewById(R.id.btn_payable_subview_attachment) == null) {
			return;
		}
		
		String title = getString(R.string.attachment) + " (" + mPayable.getAttachmentCount() + ")";
		TextView textView = (TextView) getView().findViewById(R.id.btn_payable_subview_attachment);
		textView.setText(title);
	}

	/**
	 * Builds the four subviews and hands them the controllers as they stand right now. A
	 * controller set after this point never reaches them. The attachment list gets this fragment
	 * as its target fragment. A payable saved in the bundle is restored, and its key is removed so
	 * the bundle does not carry it again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		mDetailListFragment = new PayableSubviewDetailListFragment();
		mDetailListFragment.setPopupController(mPopupController);

		mImagesFragment = new PayableSubviewImageListFragment();
		mImagesFragment.setPopupController(mPopupController);
		mImagesFragment.setDrawerController(mDrawerController);
		mImagesFragment.setSplitViewController(mSplitViewController);

		mWorkflowFragment = new PayableSubviewWorkflowFragment();
		mWorkflowFragment.setPopupController(mPopupController);

		mAttachmentFragment = new AttachmentListFragment();
		mAttachmentFragment.setTargetFragment(this, 0);
		mAttachmentFragment.setPopupController(mPopupController);
		mAttachmentFragment.setDrawerController(mDrawerController);
		
		if (savedInstanceState != null && savedInstanceState.getSerializable("payable") != null) {
			mPayable = (Payable) savedInstanceState.getSerializable("payable");
			savedInstanceState.remove("payable");
		}
	}

	/**
	 * Inflates the tablet layout and capitalises the text that three title labels hold in the
	 * layout, using Common.capitalizeString.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.payable_tablet, container, false);
		
		TextView payeeTitle = (TextView) view.findViewById(R.id.title_payable_payee);
		payeeTitle.setText(Common.capitalizeString(payeeTitle.getText().toString()));

		TextView budgetTitle = (TextView) view.findViewById(R.id.title_payable_budget);
		budgetTitle.setText(Common.capitalizeString(budgetTitle.getText().toString()));

		TextView createdByTitle = (TextView) view.findViewById(R.id.title_payable_created_by);
		createdByTitle.setText(Common.capitalizeString(createdByTitle.getText().toString()));
		
		return view;
	}

	/**
	 * Runs once the view exists, since configureButtons and the refresh view need getView(). A
	 * payable restored in onCreate is shown without a network call. Otherwise PayableTask fetches
	 * it. A swipe refresh always starts a new fetch.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Common.isUserActive(getActivity());
		configureButtons();
		if (mSplitViewController != null) {
			mSplitViewController.hideLeftPane();
		}

		mRefreshView = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_view);
        mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
            	new PayableTask().execute();
            }
        });
        
		if (null != mPayable) {
			updateUi(mPayable);
		}
		else {
			new PayableTask().execute();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Common.isUserActive(getActivity());
	}

	@Override
	public boolean onBackPressed() {
		if (mListType == Common.ListType.APPROVAL_ONLY ||
			mListType == Common.ListType.SEARCH) {
			return false;
		} 
		else {
			FragmentManager fm = getFragmentManager();
	        fm.popBackStack();
	        return true;
		}
	}
	
	/**
	 * Saves the loaded payable so that onCreate can rebuild the screen without a new fetch. If
	 * nothing has loaded yet, nothing is stored and the next start fetches again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
		if (null != mPayable) {
	        outState.putSerializable("payable", mPayable);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.payable, menu);
	}
	
	/**
	 * Of the payable menu, only sign-out and e-mail are always shown. The show-left-pane item
	 * appears only in portrait, and every other item is hidden.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			
			int id = menu.getItem(i).getItemId();

			if (id == R.id.action_main_signout) {
				menu.getItem(i).setVisible(true);
			}
			else if (id == R.id.action_payable_email) {
				menu.getItem(i).setVisible(true);
			}
			else if (id == R.id.action_splitview_show_left_pane) {
				menu.getItem(i).setVisible(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
			}
			else {
				menu.getItem(i).setVisible(false);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// A tap before the payable has loaded is swallowed.
		if (id == R.id.action_payable_email) {
			if (mPayable == null) {
				return true;
			}
			// The first listener composes the mail without images. The second starts one ImageTask
			// per image into a freshly sized mImages array. With 3 images, the first two tasks to
			// finish find an empty slot and stop; the third finds all slots filled and calls
			// composeEmail(true). With no images, the second listener falls back to the plain
			// mail.
			SimpleDialog.createWarningDialog(
				getActivity(),
				getString(R.string.send_audit_email_with_attachments),
				"",
				getString(R.string.invoice),
				getString(R.string.invoice_and_image),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						composeEmail(false);
					}
				},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (mPayable.getImageCount() > 0) {
							mImages = new IrImage[mPayable.getImageCount()];
							for (int x = 0; x < mPayable.getImageCount(); x++) {
								new ImageTask(x).execute();
							}
						}
						else {
							composeEmail(false);
						}
					}
				}
			);
			return true;
		}
		else if (id == R.id.action_splitview_show_left_pane) {
			boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			if (portrait) {
				Common.hideSoftKeyboard(getView());
				mDrawerController.hideDrawer();
				if (mSplitViewController.isLeftPaneVisible()) {
			    	mSplitViewController.hideLeftPane();
				}
				else {
			    	mSplitViewController.showLeftPane();
				}
			}
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Invalidating the menu makes onPrepareOptionsMenu run again, so the show-left-pane item
	 * follows the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    ActivityCompat.invalidateOptionsMenu(getActivity());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // 100 is the request code of the e-mail intent started in composeEmail
	    if (requestCode == 100) {
	    	// The audit record is posted whatever resultCode the mail app returns.
	    	new AuditRecordAddTask().execute();
	    }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Navigation is enabled again on the split view when this screen goes away.
		// mSplitViewController is used without a null check.
		mSplitViewController.enableNavigations();
	}

	/**
	 * Public hook that reloads the payable from the server, as a swipe refresh does.
	 */
	public void refreshView() {
		new PayableTask().execute();
	}
	
	/**
	 * Wires the fixed buttons once the view exists. Budget and next step each open a new fragment
	 * in the popup root and add it to the back stack under its tag, so the back key closes the
	 * popup. Both use mPayableId, which is read when the button is tapped.
	 */
	private void configureButtons()  {
		getView().findViewById(R.id.btn_payable_budget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	Common.hideSoftKeyboard(view);
            	mPopupController.showPopup();

                BudgetFragment fragment = new BudgetFragment();
				fragment.setObjectId(mPayableId);
				fragment.setObjectType(Common.ObjectType.PAYABLE);
                fragment.setPopupController(mPopupController);

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.popup_main_menu_root, fragment, "budget_fragment");
                fragmentTransaction.addToBackStack("budget_fragment");
                fragmentTransaction.commit();
            }
          }
		);

		getView().findViewById(R.id.btn_payable_next_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	Common.hideSoftKeyboard(view);
            	mPopupController.showPopup();

            	WorkflowNextStepFragment fragment = new WorkflowNextStepFragment();
				fragment.setObjectId(mPayableId);
				fragment.setObjectType(Common.ObjectType.PAYABLE);
                // The next-step fragment gets this fragment as its caller, so finishing a step
                // comes back through didSetNextWorkflowStep.
                fragment.setCaller(PayableFragmentTablet.this);
                fragment.setPopupController(mPopupController);

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.popup_main_menu_root, fragment, "next_step_fragment");
                fragmentTransaction.addToBackStack("next_step_fragment");
                fragmentTransaction.commit();
            }
          }
		);

		// Indices 0 to 3 passed to setCurrentSubview mean details, images, workflow and
		// attachments. The switch there uses the same order.
		getView().findViewById(R.id.btn_payable_subview_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	Common.hideSoftKeyboard(view);
            	setCurrentSubview(0);
            }
          }
		);
		
		getView().findViewById(R.id.btn_payable_subview_images).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	Common.hideSoftKeyboard(view);
            	setCurrentSubview(1);
            }
          }
		);

		getView().findViewById(R.id.btn_payable_subview_workflow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	Common.hideSoftKeyboard(view);
            	setCurrentSubview(2);
            }
          }
		);

		getView().findViewById(R.id.btn_payable_subview_attachment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	Common.hideSoftKeyboard(view);
            	// The attachment subview opens only when Common.supportVersion3 passes. Otherwise
            	// an information dialog shows the requirement message, formatted with the number
            	// 12.
            	if (Common.supportVersion3(getActivity())) {
            		setCurrentSubview(3);
            	}
            	else {
        			String message = String.format(getString(R.string.server_version_requirement_704), 12);
                	SimpleDialog.createInformationDialog(getActivity(), "", message);
            	}
            }
          }
		);

		getView().findViewById(R.id.btn_payable_notes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Notes are shown only once a payable has loaded.
            	if (mPayable != null) {
            		SimpleDialog.createInformationDialog(getActivity(), "", mPayable.getNotes());
            	}
            }
          }
		);
	}
	
	/**
	 * Pushes a loaded payable into every part of the screen. It is called after each fetch and
	 * after a restore, and a null payable is ignored. The subviews get the payable before
	 * setCurrentSubview(0) runs at the end. If details is already selected, no transaction
	 * happens, so the details subview sees new data only through setPayable. If another tab is
	 * selected, a refresh switches back to details.
	 */
	private void updateUi(final Payable payable) {
		if (payable == null) {
			return;
		}
		
		// The array is sized only when none exists yet. The e-mail action reallocates it on each
		// use, so a later change in image count is picked up there.
		if (mImages == null) {
			mImages = new IrImage[payable.getImageCount()];
		}
		
		buildVendorAddress(payable);

		mImagesFragment.setPayable(payable);

		mDetailListFragment.setPayable(payable);

		mWorkflowFragment.setPayable(payable);
		
		mAttachmentFragment.setObjectId(payable.getHmy());
		mAttachmentFragment.setObjectType(Common.ObjectType.PAYABLE);

		// The title uses getHmy, while popups and web calls use mPayableId.
		String title = getString(R.string.payable) + " # " + payable.getHmy();
		((TextView) getView().findViewById(R.id.lbl_payable_title)).setText(title);
		((TextView) getView().findViewById(R.id.lbl_payable_workflow_status)).setText(payable.getWorkflowStatus());

		((TextView) getView().findViewById(R.id.lbl_payable_expense_type)).setText(payable.getExpenseType());
		((TextView) getView().findViewById(R.id.lbl_payable_budget_status)).setText(payable.isOverbudget() ? getString(R.string.overbudget) : getString(R.string.not_overbudget));

		((TextView) getView().findViewById(R.id.lbl_payable_created_by)).setText(payable.getCreatedByUserCode());
		((TextView) getView().findViewById(R.id.lbl_payable_type)).setText(payable.getType());
		((TextView) getView().findViewById(R.id.lbl_payable_payment_method)).setText(payable.getPaymentMethod());
		((TextView) getView().findViewById(R.id.lbl_payable_invoice_number)).setText(payable.getInvoiceNumber());

		((TextView) getView().findViewById(R.id.lbl_payable_invoice_date)).setText(Formatter.fromCalendarToString(payable.getInvoiceDate(), 1));
		((TextView) getView().findViewById(R.id.lbl_payable_due_date)).setText(Formatter.fromCalendarToString(payable.getDueDate(), 1));
		((TextView) getView().findViewById(R.id.lbl_payable_post_month)).setText(Formatter.fromCalendarToStringMonthOnly(payable.getPostMonth(), 1));
		((TextView) getView().findViewById(R.id.lbl_payable_total_amount)).setText(Formatter.getCurrencyFormatter(payable.getTranCurrencyCode()).format(payable.getTotalAmount()));

		((TextView) getView().findViewById(R.id.lbl_payable_owner)).setText(payable.getOwnerName());
		((TextView) getView().findViewById(R.id.lbl_payable_cash_account_description)).setText(payable.getCashAccountDescription());
		((TextView) getView().findViewById(R.id.lbl_payable_cash_account_code)).setText(payable.getCashAccountCode());
		((TextView) getView().findViewById(R.id.lbl_payable_ap_account_description)).setText(payable.getApAccountDescription());
		((TextView) getView().findViewById(R.id.lbl_payable_ap_account_code)).setText(payable.getApAccountCode());
		((TextView) getView().findViewById(R.id.lbl_payable_batch)).setText(payable.getBatchId());
		((TextView) getView().findViewById(R.id.lbl_payable_notes)).setText(payable.getNotes());
		((TextView) getView().findViewById(R.id.lbl_payable_display_type)).setText(payable.getDisplayType());
		
		// The tab labels carry counts, for example the images string followed by " (2)" for two
		// images.
		title = getString(R.string.attachment) + " (" + payable.getAttachmentCount() + ")";
		((TextView) getView().findViewById(R.id.btn_payable_subview_attachment)).setText(title);

		title = getString(R.string.images) + " (" + payable.getImageCount() + ")";
		((TextView) getView().findViewById(R.id.btn_payable_subview_images)).setText(title);

		// The next-step button is enabled only once a payable has been shown.
		getView().findViewById(R.id.btn_payable_next_step).setEnabled(true);

		// These listeners are set again on each updateUi call and capture that call's payable, so
		// a refresh replaces them with ones bound to the new data.
		getView().findViewById(R.id.btn_payable_payee).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	// A payee id of 0 or less means there is no vendor to open, so the tap is ignored.
            	if (payable.getPayeeId() <= 0) {
            		return;
            	}
            	
            	mPopupController.showPopup();

                VendorFragment fragment = new VendorFragment();
				fragment.setListIndex(0);
				fragment.setVendorId(payable.getPayeeId());
				fragment.setObjectId(mPayableId);
				fragment.setObjectType(Common.ObjectType.PAYABLE);
				fragment.setIsFragmentShownInPopup(true);
				fragment.setPopupController(mPopupController);

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.popup_main_menu_root, fragment, "vendor_fragment");
                fragmentTransaction.addToBackStack("vendor_fragment");
                fragmentTransaction.commit();
			}
          }
		);
		
		getView().findViewById(R.id.btn_payable_created_by).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	// An empty creator code means there is no user to open.
            	if (payable.getCreatedByUserCode().length() <= 0) {
            		return;
            	}
            	
            	mPopupController.showPopup();

            	UserFragment fragment = new UserFragment();
				fragment.setUserId(payable.getCreatedByUserId());
				fragment.setUserName(payable.getCreatedByUserCode());
				fragment.setObjectId(mPayableId);
				fragment.setObjectType(Common.ObjectType.PAYABLE);
				fragment.setPopupController(mPopupController);
				fragment.setPopupRootFragmentName("user_fragment");

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.popup_main_menu_root, fragment, "user_fragment");
                fragmentTransaction.addToBackStack("user_fragment");
                fragmentTransaction.commit();
			}
          }
		);
		
		setCurrentSubview(0);
	}
	
	/**
	 * Name and first address line are set only when non-empty, so an empty value leaves the
	 * layout's text as it is. The city line is hidden first and shown only if the joined text is
	 * non-empty.
	 */
	private void buildVendorAddress(Payable payable) {
		TextView vendorName = (TextView) getView().findViewById(R.id.lbl_payable_payee_name);
		TextView addressStreet = (TextView) getView().findViewById(R.id.lbl_payable_payee_address_street);
		TextView addressCity = (TextView) getView().findViewById(R.id.lbl_payable_payee_address_city);

		if (vendorName != null && payable.getPayeeName().length() > 0) {
			vendorName.setText(payable.getPayeeName());			
		}

		if (addressStreet != null && payable.getPayeeAddress1().length() > 0) {
			addressStreet.setText(payable.getPayeeAddress1());			
		}

		if (addressCity != null) {
			addressCity.setVisibility(View.GONE);

			// Joins city, state and zip, adding separators only after existing text. City
			// "Austin", state "TX" and zip "78701" give "Austin, TX 78701". An empty city with
			// state "TX" gives just "TX". All three empty leave the line hidden.
			StringBuilder builder = new StringBuilder(payable.getPayeeCity());

			if (payable.getPayeeState().length() > 0) {
				builder.append(((builder.length() > 0) ? ", " : "") + payable.getPayeeState());
			}

			if (payable.getPayeeZipCode().length() > 0) {
				builder.append(((builder.length() > 0) ? " " : "") + payable.getPayeeZipCode());
			}

			String address = builder.toString();
			if (address.length() > 0) {
				addressCity.setVisibility(View.VISIBLE);
				addressCity.setText(address);
			}
		}
	}

	/**
	 * Shows the subview for index 0 to 3 in the subview frame and marks its tab selected. Picking
	 * the tab that is already selected returns early, so the fragment is not replaced again. Any
	 * other index shows the details fragment but leaves every tab unselected.
	 */
	private void setCurrentSubview(int index) {

		TextView detailsButton = (TextView) getView().findViewById(R.id.btn_payable_subview_details);
		TextView imagesButton = (TextView) getView().findViewById(R.id.btn_payable_subview_images);
		TextView workflowButton = (TextView) getView().findViewById(R.id.btn_payable_subview_workflow);
		TextView attachmentButton = (TextView) getView().findViewById(R.id.btn_payable_subview_attachment);
		
		if ((detailsButton.isSelected() && index == 0) ||
			(imagesButton.isSelected() && index == 1) ||
			(workflowButton.isSelected() && index == 2) ||
			(attachmentButton.isSelected() && index == 3)) {
			return;
		}
		
		Fragment fragment;
		switch (index) {
		case 0:
			fragment = mDetailListFragment;
			break;
		case 1:
			fragment = mImagesFragment;
			break;
		case 2:
			fragment = mWorkflowFragment;
			break;
		case 3:
			fragment = mAttachmentFragment;
			break;
		default:
			fragment = mDetailListFragment;
			break;
		}
		
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replace keeps one subview in the frame under the tag "subview". No back-stack entry is
        // added, so the back key does not step through tab changes.
        fragmentTransaction.replace(R.id.frame_payable_subviews, fragment, "subview");
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.commit();
        
        detailsButton.setSelected(index == 0);
        imagesButton.setSelected(index == 1);
		workflowButton.setSelected(index == 2);
		attachmentButton.setSelected(index == 3);
	}

	/**
	 * Falls back to the generic web-service failure text when the message is null or empty. Any
	 * exception while building the dialog is printed and swallowed.
	 */
	private void showErrorDialog(WebServiceUtil.WebServiceErrorCode errorCode, String errorMessage) {
		try {
			if (errorMessage == null || errorMessage.length() == 0) {
				errorMessage = getString(R.string.web_service_failed);
			}
        
			SimpleDialog.createInformationDialog(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), errorCode), errorMessage);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when a payable is loaded, the array exists and each slot holds non-empty image
	 * data. A zero-length array counts as complete.
	 */
	private boolean allImagesDownloaded() {
		boolean downloaded = (mPayable != null) && (mImages != null);
		for (IrImage image : mImages) {
			if (image == null || image.getImageData() == null || image.getImageData().length() == 0) {
				downloaded = false;
				break;
			}
		}
		return downloaded;
	}

	/**
	 * Decodes one stored image from Base64 and writes it to the public Pictures folder. The file
	 * name is built from getHmy and the index, so hmy 42 and index 1 give
	 * "payable_42_image_1.png". Returns the absolute path. It returns an empty string when
	 * external storage is not mounted or writing fails, and composeEmail then skips that image.
	 */
	private String saveImage(int index) {

		String outputPath = "";
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		    String imageName = "payable_" + mPayable.getHmy() + "_image_" + Integer.toString(index) + ".png";

		    try {
		    	// Creates the Pictures folder if it is missing; the result is not checked.
		    	path.mkdir();
			    File targetFile = new File(path, imageName);

			    FileOutputStream out = new FileOutputStream(targetFile);
			    // Closes the stream in finally, so a failed write does not leave the file open.
			    try {
			    	out.write(Base64.decode(mImages[index].getImageData(), Base64.DEFAULT));
			    }
			    finally {
			    	out.close();
			    }

			    outputPath = targetFile.getAbsolutePath();
			} 
		    catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return outputPath;
	}
	
	/**
	 * Builds an HTML summary of the payable and one block per detail line, then turns it into
	 * styled text with Html.fromHtml for the mail body. When attachImages is true, each image is
	 * saved to disk and shared through the FileProvider authority. Files that fail to save are
	 * left out.
	 */
	private void composeEmail(boolean attachImages) {
		StringBuilder builder = new StringBuilder();
		builder.append("<br/><br/>");
		builder.append("-----------<br/>");
		builder.append("<b>Vendor</b>: " + mPayable.getPayeeName() + "<br/>");
		builder.append("<b>Budget Status</b>: " + (mPayable.isOverbudget() ? "Overbudget" : "Not Overbudget") + "<br/>");
		builder.append("<b>Created By</b>: " + mPayable.getCreatedByUserCode() + "<br/>");
		builder.append("<b>Expense Type</b>: " + mPayable.getExpenseType() + "<br/>");
		builder.append("<b>Type</b>: " + mPayable.getType() + "<br/>");
		builder.append("<b>Payment Method</b>: " + mPayable.getPaymentMethod() + "<br/>");
		builder.append("<b>Invoice #</b>: " + mPayable.getInvoiceNumber() + "<br/>");
		builder.append("<b>Invoice Date</b>: " + Formatter.fromCalendarToString(mPayable.getInvoiceDate(), 2) + "<br/>");
		builder.append("<b>Due Date</b>: " + Formatter.fromCalendarToString(mPayable.getDueDate(), 2) + "<br/>");
		builder.append("<b>Post Month</b>: " + Formatter.fromCalendarToStringMonthOnly(mPayable.getPostMonth(), 2) + "<br/>");
		builder.append("<b>Total Amount</b>: " + Formatter.fromDoubleToString(mPayable.getTotalAmount()) + "<br/>");
		builder.append("<b>Display Type</b>: " + mPayable.getDisplayType() + "<br/>");
		builder.append("<b>Owner</b>: " + mPayable.getOwnerCode() + "<br/>");
		builder.append("<b>Cash Account</b>: " + mPayable.getCashAccountDescription() + " (" + mPayable.getCashAccountCode() + ")<br/>");
		builder.append("<b>AP Account</b>: " + mPayable.getApAccountDescription() + " (" + mPayable.getApAccountCode() + ")<br/>");
		builder.append("<b>Batch</b>: " + mPayable.getBatchId() + "<br/>");
		builder.append("<b>Notes</b>: " + mPayable.getNotes() + "<br/>");
		builder.append("-----------<br/>");
		for(PayableDetail detail : mPayable.getDetails()) {
			builder.append("<b>&nbsp;&nbsp;&nbsp;Property</b>: " + detail.getPropertyName() + " (" + detail.getPropertyCode() + ")<br/>");
			builder.append("<b>&nbsp;&nbsp;&nbsp;Amount</b>: " + detail.getAmount() + "<br/>");
			builder.append("<b>&nbsp;&nbsp;&nbsp;Account</b>: " + detail.getGLAccountDescription() + " (" + detail.getGLAccountCode() + ")<br/>");
			builder.append("-----------<br/>");
		}
		
		// ACTION_SEND_MULTIPLE is used even without images, so EXTRA_STREAM is simply absent in
		// that case.
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Payable #" + mPayable.getHmy());
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(builder.toString()));
		
		if (attachImages) {
			ArrayList<Uri> uri = new ArrayList<Uri>();
			for (int x = 0; x < mPayable.getImageCount(); x++) {
				String path = saveImage(x);
				if (path.length() > 0) {
					uri.add(FileProvider.getUriForFile(getActivity(), "com.evremex.payscan.provider", new File(path)));
				}
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uri);
		}
		
		// Request code 100 is what onActivityResult checks before posting the audit record.
		startActivityForResult(intent, 100);
	}
	
	@Override
	public void didSetNextWorkflowStep() {
		if (mPopupController != null) {
	        mPopupController.hidePopup();
		}
		
		if (mSplitViewController != null) {
	    	mSplitViewController.showLeftPane();			
		}
		
		getFragmentManager().popBackStackImmediate();
		PayableListFragment listFragment = (PayableListFragment) getFragmentManager().findFragmentByTag("payable_list_fragment");
		if (listFragment != null) {
			listFragment.refreshList();
			listFragment.clearAllSelectedItems();
			listFragment.setSelectedItemObjectId(0);					
		}

		Fragment fragment = new PayableEmptyFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.right_pane, fragment, "payable_empty");
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.commit();			
	}
	
	/**
	 * Posts an "Audit Email Sent" record for mPayableId, behind a progress dialog the user cannot
	 * cancel. An exception cancels the task, so onCancelled runs instead of onPostExecute.
	 */
	private class AuditRecordAddTask extends AsyncTask<Void, Void, Void> {
	    private final AuditRecordAddWs mWebService;
	    private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
	    
		private AuditRecordAddTask() {
			super();
			mWebService = new AuditRecordAddWs();
		}

		@Override
	    protected void onPreExecute() {
	        try {
		        mProgressDialog.setMessage(getString(R.string.loading));
		        mProgressDialog.setCancelable(false);
		        mProgressDialog.show();
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
	    }

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				mWebService.setObjectId(mPayableId);
				mWebService.setObjectType(Common.ObjectType.PAYABLE);
				mWebService.setMessage("Audit Email Sent");
		        mWebService.addAuditRecord(getActivity());
			} 
			catch (Exception e) {
				this.cancel(true);
			}
			return null;
		}

	    @Override
	    protected void onPostExecute(Void aVoid) {
	    	try {
	    		mProgressDialog.dismiss();
	    	}
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
		}

	    /**
	     * A "Certificate PIN Error" message asks the user about the certificate; if accepted, a
	     * new task retries the post. Any other failure shows the error dialog.
	     */
	    @Override
	    protected void onCancelled() {
	    	try {
	    		mProgressDialog.dismiss();
	    		if (mWebService.getErrorMessage().equals("Certificate PIN Error")) {
	    			Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
						@Override
						public void accepted() {
							new AuditRecordAddTask().execute();
						}
	    			}).show();
	    		} 
	    		else {
	    			showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
	    		}
	    	}
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
	    }
	}

	/**
	 * Downloads the image at mIndex of the payable's invoice register. Each task shows its own
	 * cancelable progress dialog, and cancelling it cancels the task.
	 */
	private class ImageTask extends AsyncTask<Void, Void, Void> {
	    private final IrImageWs mWebService;
	    private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
	    private final int mIndex;

	    public ImageTask(int index) {
			super();
			mIndex = index;
			mWebService = new IrImageWs();
	    }

		@Override
	    protected void onPreExecute() {
	        try {
		        mProgressDialog.setMessage(getString(R.string.loading));
		        mProgressDialog.setCancelable(true);
		        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        	public void onCancel(DialogInterface dialog) {
	                	ImageTask.this.cancel(true);
		        	}
		        });
		        mProgressDialog.show();
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
	    }

		@Override
	    protected Void doInBackground(Void... voids) {
			try {
				mWebService.setIrId(mPayable.getInvoiceRegisterId());
				mWebService.setImageIndex(mIndex);
		        mWebService.invoiceRegisterImage(getActivity());
			} 
			catch (Exception e) {
				this.cancel(true);
			}
	        return null;
	    }

	    /**
	     * On success the image is stored in its slot. The task that fills the last empty slot
	     * composes the mail with attachments. A failed download shows an error and leaves its slot
	     * empty, so no mail is composed from that run.
	     */
	    @Override
	    protected void onPostExecute(Void aVoid) {
	    	try {
	    		mProgressDialog.dismiss();
	    		if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
	    			mImages[mIndex] = mWebService.getImage();
	                if (allImagesDownloaded()) {
	                    composeEmail(true);
	                }
	    		} 
	    		else {
	    			showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
	    		}
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	try {
	    		mProgressDialog.dismiss();
	    		// Same certificate handling as the audit task; if accepted, the retry downloads
	    		// the same index again.
	    		if (mWebService.getErrorMessage().equals("Certificate PIN Error")) {
	    			Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
						@Override
						public void accepted() {
							new ImageTask(mIndex).execute();
						}
	    			}).show();
	    		} 
	    		else {
	    			showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
	    		}
	    	}
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
	    }
	}
	
	/**
	 * Fetches the payable for mPayableId. Both dialog and swipe indicator are cleared whether it
	 * succeeds or is cancelled.
	 */
	private class PayableTask extends AsyncTask<Void, Void, Void> {
	    private final PayableWs mWebService;
	    private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
	    /**
	     * Set when the user cancels the progress dialog, so that cancel does not show an error
	     * dialog. The certificate prompt in onCancelled is still checked first.
	     */
	    private boolean mHideWarning = false;
	    
		private PayableTask() {
			super();
			mWebService = new PayableWs();
		}

		@Override
	    protected void onPreExecute() {
	        try {
		        mProgressDialog.setMessage(getString(R.string.loading));
		        mProgressDialog.setCancelable(true);
		        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        	public void onCancel(DialogInterface dialog) {
		        		mHideWarning = true;
	                	PayableTask.this.cancel(true);
		        	}
		        });
		        mProgressDialog.show();
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
	    }

		@Override
	    protected Void doInBackground(Void... voids) {
			try {
				mWebService.setPayableId(mPayableId);
		        mWebService.getPayable(getActivity());
			} 
			catch (Exception e) {
				// The exception text is copied to the web service so onCancelled can test it for
				// the certificate error.
				mWebService.setErrorMessage(e.getMessage());
				this.cancel(true);
			}
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void aVoid) {
	    	try {
	    		mProgressDialog.dismiss();
	    		mRefreshView.setRefreshing(false);
	    		// Only an OK result replaces mPayable and redraws. On an error, the previous
	    		// payable and screen stay as they were.
	    		if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
	    			mPayable = mWebService.getPayable();
	    			updateUi(mPayable);
	    		}
	    		else if (mHideWarning == false) {
	    			showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
	    		}
	        }
	        catch (Exception e) {
	        	// Errors thrown while showing the result are reported, unless the user cancelled
	        	// the load.
	        	if (mHideWarning == false) {
	        		mWebService.setErrorMessage(e.getMessage());
	        		showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
	        	}
	        	e.printStackTrace();
	        }
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	try {
	    		mProgressDialog.dismiss();
	    		mRefreshView.setRefreshing(false);
	    		// The constant is compared first, so a null error message cannot throw here. If
	    		// the user accepts, a new task retries the load.
	    		if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
	    			Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
						@Override
						public void accepted() {
							new PayableTask().execute();
						}
	    			}).show();
	    		} 
	    		else if (mHideWarning == false) {
	    			showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
	    		}
	    	}
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
	    }
	}
}
