/*
 * Shows one payable on a phone-sized screen, or as a trimmed information pane, and drives the
 * actions reachable from it. PayableTask fetches the payable by mPayableId and hands it to
 * updateUi, which fills the labels, builds the detail rows and wires buttons that swap other
 * fragments into left_pane or the popup root. Attachments are listed on demand by
 * AttachmentListTask, and a tapped one is fetched by AttachmentTask, written to the cache and
 * opened through a FileProvider URI. The email action can first download every image with one
 * ImageTask per index, then composes an HTML summary, and an audit record is added when the mail
 * chooser returns. The payable, the attachment list and the add permission survive recreation
 * through the saved-instance bundle, while the setters must be called before the fragment is
 * attached.
 */
package com.evremex.payscan.views;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Attachment;
import com.evremex.payscan.classes.IrImage;
import com.evremex.payscan.classes.Payable;
import com.evremex.payscan.classes.PayableDetail;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Common.OnInvalidCertificateAcceptance;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.ExpandAnimation;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.webservices.AttachmentGetWs;
import com.evremex.payscan.webservices.AttachmentListWs;
import com.evremex.payscan.webservices.AuditRecordAddWs;
import com.evremex.payscan.webservices.IrImageWs;
import com.evremex.payscan.webservices.PayableWs;
import com.evremex.payscan.webservices.WebServiceUtil;
import com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode;
import com.evremex.payscan.webservices.WorkflowNextStepCaller;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Implements WorkflowNextStepCaller so the next-step fragment it opens can report back through
 * didSetNextWorkflowStep.
 */
public class PayableFragmentPhone extends Fragment implements WorkflowNextStepCaller, BackKeyListener  {
	/**
	 * didSetNextWorkflowStep pops the back stack by this name, so the pop removes this screen only
	 * if the transaction that showed it used this same name.
	 */
	public static final String FRAGMENT_NAME = "payable_fragment_phone";
	/**
	 * Last payable from PayableTask or from the restored bundle; it stays null until the first
	 * load, and while it is null the email action does nothing.
	 */
	private Payable mPayable;
	/**
	 * Read by every task, by the action bar title and by the fragments opened from here; it must
	 * be set before onActivityCreated, which may start a fetch at once.
	 */
	private int mPayableId;
	/**
	 * One slot per payable image, filled by index as each ImageTask finishes; the email action
	 * requires it to be non-null, which happens in updateUi or on reallocation.
	 */
	private IrImage[] mImages;
	/**
	 * Its spinner is stopped by each task when it finishes or is cancelled.
	 */
	private SwipeRefreshLayout mRefreshView;
	
	/**
	 * Only handed on to the attachment-add fragment.
	 */
	private DrawerController mDrawerController;
	
	/**
	 * Final and never null, so it is cleared and refilled in place; onSaveInstanceState writes
	 * this same object.
	 */
	private final ArrayList<Attachment> mAttachmentList = new ArrayList<Attachment>();
	/**
	 * The add permission that came with the last attachment list; it is saved so a restored list
	 * shows the add button again.
	 */
	private boolean mHasAddAttachmentPermission = false;
	/**
	 * Set when the attachment list is built; after that, swipe refresh and a flagged resume reload
	 * the attachments too. No code here sets it back to false.
	 */
	private boolean mIsShowingAttachment = false;
	
	/**
	 * Set from outside; while true, every onResume fetches the payable again, and no code in this
	 * class clears it.
	 */
	private boolean mShouldRefreshView = false;
	/**
	 * Read in onCreateView, onCreateOptionsMenu and updateUi, so it must be set before the view is
	 * created to take effect.
	 */
	private boolean mIsInfoPane = false;   
	/**
	 * Used only in info-pane mode, where the next-step fragment is shown in the popup root instead
	 * of left_pane.
	 */
	private PopupController mPopupController;

	public void setPayableId(int id) {
		mPayableId = id;
	}
	
	public int getPayableId() {
		return mPayableId;
	}
	
	public void setShouldRefreshView(boolean refresh) {
		mShouldRefreshView = refresh;
	}
	
	public void setDrawerController(DrawerController controller) {
		mDrawerController = controller;
	}
	
	public void setIsInfoPane(boolean isInfoPane) {
		mIsInfoPane = isInfoPane;
	}
	
	public void setPopupController(PopupController controller) {
		mPopupController = controller; 
	}
	
	/**
	 * Reads back what onSaveInstanceState wrote, so the keys "payable", "attachment" and
	 * "has_add_attachment_permission" must stay the same in both places. setHasOptionsMenu makes
	 * the host call onCreateOptionsMenu for this fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		if (savedInstanceState != null) {
			if (savedInstanceState.getSerializable("payable") != null) {
				mPayable = (Payable)savedInstanceState.getSerializable("payable");
				// The entry is removed once it has been read, so the restored object is held only
				// in mPayable.
				savedInstanceState.remove("payable");
			}
			
			if (savedInstanceState.getParcelableArrayList("attachment") != null) {
				ArrayList<Attachment> list = savedInstanceState.getParcelableArrayList("attachment");
				
				// Clearing first makes the restored list replace the current contents instead of
				// adding to them.
				mAttachmentList.clear();
				mAttachmentList.addAll(list);
				savedInstanceState.remove("attachment");
			}
			
			mHasAddAttachmentPermission = savedInstanceState.getBoolean("has_add_attachment_permission");
		}
	}
	
    /**
     * Inflates the phone layout without attaching it to the container and adjusts its static
     * labels; in info-pane mode it hides the image, workflow, attachment, post month, type and
     * payment method sections.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payable_phone, container, false);
        
        TextView lbl = (TextView)view.findViewById(R.id.lbl_payable_phone_attachment_header_type);
        String str = lbl.getText().toString();
        str = Common.capitalizeString(str);
        lbl.setText(str);
        
        // The lookup is limited to the show-attachments cell because detail_expand_cell_label also
        // appears in the additional-info cell and in any detail expand cell added later.
        lbl = (TextView)view.findViewById(R.id.btn_payable_attachment_list_show).findViewById(R.id.detail_expand_cell_label);
        lbl.setText(getString(R.string.show_attachments));
        lbl.setVisibility(View.VISIBLE);
        
        if (mIsInfoPane) {
        	// Information pane button adjustment
        	view.findViewById(R.id.btn_payable_images).setVisibility(View.GONE);
        	view.findViewById(R.id.section_payable_phone_workflow).setVisibility(View.GONE);
        	view.findViewById(R.id.section_payable_phone_attachment).setVisibility(View.GONE);
			
			view.findViewById(R.id.section_payable_phone_post_month).setVisibility(View.GONE);
			view.findViewById(R.id.divider_payable_phone_post_month).setVisibility(View.GONE);
			view.findViewById(R.id.section_payable_phone_type).setVisibility(View.GONE);
			view.findViewById(R.id.divider_payable_phone_type).setVisibility(View.GONE);
			view.findViewById(R.id.section_payable_phone_payment_method).setVisibility(View.GONE);
			view.findViewById(R.id.divider_payable_phone_payment_method).setVisibility(View.GONE);
			// INVISIBLE hides the arrow indicators but keeps the space they take in the layout,
			// unlike GONE used for the sections above.
			view.findViewById(R.id.indicator_payable_phone_vendor).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.indicator_payable_phone_budget).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.indicator_payable_phone_request_by).setVisibility(View.INVISIBLE);
        }
        
        return view;
    }
    
	/**
	 * Restored state is drawn from the saved payable without a network call; only when mPayable is
	 * null does the fragment fetch. getView is used here, so the view from onCreateView must
	 * already exist.
	 */
	@Override
    public void onActivityCreated (Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	Common.isUserActive(getActivity());
   	 
    	mRefreshView = (SwipeRefreshLayout)getView().findViewById(R.id.refresh_view);
    	// A pull reloads the payable, and it reloads the attachment list only when that list has
    	// already been opened.
    	mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
		    public void onRefresh() {
				new PayableTask().execute();
				if (mIsShowingAttachment) {
					new AttachmentListTask().execute();
				}
		    }
		});
		
    	if (mPayable != null) {
    		// Resuming from a state
    		updateUi(mPayable);
    	} else {
    		new PayableTask().execute();
    	}
    	
    	// Rebuilding a restored non-empty list also sets mIsShowingAttachment, so later refreshes
    	// include the attachments again.
    	if (mAttachmentList != null && mAttachmentList.size() > 0) {
    		buildAttachmentList(mAttachmentList, mHasAddAttachmentPermission);
    	}
    }
      
    /**
     * On screens that are not extra large the action bar shows the payable label and id; for id
     * 1234 that is the payable string followed by " 1234".
     */
    @Override
    public void onResume() {
    	super.onResume();
    	Common.isUserActive(getActivity());
    	
    	if (!Common.isXLargeScreen(getActivity())) {
    		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        	actionBar.setTitle(getString(R.string.payable) + " " + mPayableId);
    	}
    	
    	// Refetches on every resume while the flag is set, including the first resume, which then
    	// runs alongside the fetch started in onActivityCreated.
    	if (mShouldRefreshView) {
    		new PayableTask().execute();
    		if (mIsShowingAttachment) {
    			new AttachmentListTask().execute();
    		}
    	}
    }
    
    /**
     * In info-pane mode no payable menu is inflated, so the email action is absent.
     */
    @Override 
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
   	 if (!mIsInfoPane) {
   		inflater.inflate(R.menu.payable, menu);
   	 }
   }
   
   /**
    * Walks every menu item, including items added by the host, and always hides the split-view
    * item; the email item is shown only outside info-pane mode.
    */
   @Override
   public void onPrepareOptionsMenu(Menu menu) {
   	 for (int i = 0; i < menu.size(); i++) {
   		 switch (menu.getItem(i).getItemId()) {
   		 case R.id.action_splitview_show_left_pane:
   			 // Not visible in Phone view
   			 menu.getItem(i).setVisible(false);
   			 break;
   		 case R.id.action_payable_email:
   			 menu.getItem(i).setVisible(!mIsInfoPane);
   			 break;
		 default:
			 break;
   		 }
   	 }
   }
   
   /**
    * The email action asks whether to send the invoice alone or with its images. The second choice
    * downloads all images first, and composeEmail runs from the ImageTask that completes the set.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
	   switch (item.getItemId()) {
	   case R.id.action_payable_email:
		   // mImages is first allocated in updateUi, so both checks together mean a payable has
		   // already been shown.
		   if (mPayable != null && mImages != null) {
			   SimpleDialog.createWarningDialog(getActivity(), 
					   getString(R.string.send_audit_email_with_attachments), 
					   "", 
					   getString(R.string.invoice), 
					   getString(R.string.invoice_and_image), 
					   new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// First choice: invoice details only, with no files attached.
							composeEmail(false);
						}
					}, 
					   new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mPayable.getImageCount() > 0) {
								// The array is allocated again from the current count, so images
								// from an earlier send do not count as downloaded. With a count of
								// 3, tasks 0, 1 and 2 each fill their own slot.
								mImages = new IrImage[mPayable.getImageCount()];
								for (int i = 0; i < mPayable.getImageCount(); i++) {
									new ImageTask(i).execute();
								}
							} else {
								// With no images there is nothing to download, so the plain email
								// is sent.
								composeEmail(false);
							}							
						}
					});
		   }
		   
		   return true;
	   default:
		   return super.onOptionsItemSelected(item);
	   }
   }
   	
    /**
     * Saves what onCreate restores. An empty attachment list is not written, so after recreation
     * the list stays closed until it is opened again.
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	if (mPayable != null) {
			outState.putSerializable("payable", mPayable);
    	}
    	
    	if (mAttachmentList != null && mAttachmentList.size() > 0) {
    		outState.putParcelableArrayList("attachment", mAttachmentList);
    	}
    	
    	outState.putBoolean("has_add_attachment_permission", mHasAddAttachmentPermission);
    }
    
    /**
     * 100 is the request code composeEmail passes, so an audit record is added whenever the mail
     * chooser returns, whatever resultCode it gives.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	if (requestCode == 100) {
    		new AuditRecordAddTask().execute();
    	}
    }

    /**
     * Fills every label from the payable and binds the click handlers; it runs after each fetch
     * and on restore, so it may be called many times for one view. A null payable leaves the
     * screen unchanged.
     */
    private void updateUi(final Payable payable) {
    	if (payable == null) {
    		return;
    	}
    	
    	// The array is first allocated here, sized from the image count of the first payable shown.
    	// It is allocated again from the current payable each time images are requested for email,
    	// and ImageTask writes into it by index.
    	if (mImages == null) {
    		mImages = new IrImage[payable.getImageCount()];
    	}
    	
    	// Both builders run before the labels below; buildPayableDetail clears its container, so
    	// repeated calls do not stack rows.
    	buildPayableDetail(payable);
    	buildAdditionalInfo(payable);
    	
    	((TextView)getView().findViewById(R.id.lbl_payable_title)).setText("#" + mPayableId);  		
 		((TextView)getView().findViewById(R.id.lbl_payable_payee)).setText(payable.getPayeeName());
 		((TextView)getView().findViewById(R.id.lbl_payable_workflow_status)).setText(payable.getWorkflowStatus());
 		((TextView)getView().findViewById(R.id.lbl_payable_expense_type)).setText(payable.getExpenseType());
 		((TextView)getView().findViewById(R.id.lbl_payable_invoice_number)).setText(payable.getInvoiceNumber());
 		((TextView)getView().findViewById(R.id.lbl_payable_invoice_date)).setText(Formatter.fromCalendarToString(payable.getInvoiceDate(), 1));
 		((TextView)getView().findViewById(R.id.lbl_payable_due_date)).setText(Formatter.fromCalendarToString(payable.getDueDate(), 1));
 		((TextView)getView().findViewById(R.id.lbl_payable_request_by)).setText(payable.getCreatedByUserCode());
 		 		 		
 		((TextView)getView().findViewById(R.id.lbl_payable_status)).setText(payable.getWorkflowStatus());
 		((TextView)getView().findViewById(R.id.lbl_payable_workflow)).setText(payable.getWorkflowName());
 		((TextView)getView().findViewById(R.id.lbl_payable_current_step)).setText(payable.getCurrentWorkflowStepName());
 		((TextView)getView().findViewById(R.id.lbl_payable_notes)).setText(payable.getNotes());
 		((TextView)getView().findViewById(R.id.lbl_payable_image)).setText("(" + payable.getImageCount() + ")");
 		
 		// Rows with nothing to open, or any row in info-pane mode, lose their clickable background
 		// and get plain white instead.
 		if (payable.getPayeeName().length() == 0 || mIsInfoPane) {
 			getView().findViewById(R.id.btn_payable_payee).setBackgroundDrawable(null);
 			getView().findViewById(R.id.btn_payable_payee).setBackgroundColor(getResources().getColor(android.R.color.white));
 		}
 		
 		if (payable.getCreatedByUserId() == 0 || mIsInfoPane) {
 			getView().findViewById(R.id.btn_payable_request_by).setBackgroundDrawable(null);
 			getView().findViewById(R.id.btn_payable_request_by).setBackgroundColor(getResources().getColor(android.R.color.white));
 		}
 		
 		if (payable.getImageCount() == 0) {
 			getView().findViewById(R.id.btn_payable_images).setBackgroundDrawable(null);
 			getView().findViewById(R.id.btn_payable_images).setBackgroundColor(getResources().getColor(android.R.color.white));
 		}
 		if (mIsInfoPane) {
 			getView().findViewById(R.id.btn_payable_budget).setBackgroundDrawable(null);
 			getView().findViewById(R.id.btn_payable_budget).setBackgroundColor(getResources().getColor(android.R.color.white));
 		}
 		
 		((TextView)getView().findViewById(R.id.btn_payable_attachment_list_show).findViewById(R.id.detail_expand_cell_count))
 			.setText(payable.getAttachmentCount() + " " + getString(R.string.total));
 		
 		// The currency formatter comes from the payable's transaction currency code, and a total
 		// below zero is shown in red, otherwise gray.
 		TextView lblAmount = (TextView)getView().findViewById(R.id.lbl_payable_total_amount);
 		lblAmount.setText(Formatter.getCurrencyFormatter(payable.getTranCurrencyCode()).format(payable.getTotalAmount()));
 		lblAmount.setTextColor(getResources().getColor((payable.getTotalAmount() < 0.0 ) ? R.color.red : R.color.gray));
 		
 		TextView lblBudget = (TextView)getView().findViewById(R.id.lbl_payable_budget);
 		// Overbudget picks both the text and the red colour; otherwise the not-overbudget text is
 		// gray.
 		lblBudget.setText(getString(payable.isOverbudget() ? R.string.overbudget : R.string.not_overbudget));
 		lblBudget.setTextColor(getResources().getColor(payable.isOverbudget() ? R.color.red : R.color.gray));
 		
 		// Add onclick method
 		if (payable.getCreatedByUserCode().length() > 0 && !mIsInfoPane) {
	 		// Bound only when a creator code exists and not in info-pane mode; it opens the user
	 		// screen in left_pane with a back-stack entry so back returns here.
	 		getView().findViewById(R.id.btn_payable_request_by).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					UserFragment userFrag = new UserFragment();
		        	
		        	userFrag.setUserId(payable.getCreatedByUserId());
		        	userFrag.setUserName(payable.getCreatedByUserCode());
		        	userFrag.setObjectId(mPayableId);
		        	userFrag.setObjectType(Common.ObjectType.PAYABLE);
					
		        	FragmentTransaction transaction = getFragmentManager().beginTransaction();
		            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		            transaction.replace(R.id.left_pane, userFrag, "user_fragment");
		            transaction.addToBackStack("user_fragment");
		            transaction.commit();
				}
	 		});
 		}
 		
 		// Bound only for a positive payee id outside info-pane mode; the vendor screen opens in
 		// left_pane with list index 0 and not as a popup.
 		if (payable.getPayeeId() > 0 && !mIsInfoPane) {
	 		getView().findViewById(R.id.btn_payable_payee).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					VendorFragment vendorFrag = new VendorFragment();
		        	
					vendorFrag.setListIndex(0);
					vendorFrag.setVendorId(payable.getPayeeId());
					vendorFrag.setObjectId(mPayableId);
					vendorFrag.setIsFragmentShownInPopup(false);
					vendorFrag.setObjectType(Common.ObjectType.PAYABLE);
		        	        	
		        	FragmentTransaction transaction = getFragmentManager().beginTransaction();
		            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		            transaction.replace(R.id.left_pane, vendorFrag, "vendor_fragment");
		            transaction.addToBackStack("vendor_fragment");
		            transaction.commit();
				}
	 		});
 		}
 		
 		// The notes row opens a dialog with the full text only when notes are present.
 		if (payable.getNotes().length() > 0) {
	 		getView().findViewById(R.id.btn_payable_notes).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SimpleDialog.createInformationDialog(getActivity(), "", payable.getNotes());
				}
	 		});
 		}
 		
 		// The next-step button works in both modes. It goes into the popup root only when in
 		// info-pane mode with a popup controller; otherwise it goes into left_pane, and this
 		// fragment is its caller.
 		getView().findViewById(R.id.btn_payable_next_step).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WorkflowNextStepFragment nextStepFrag = new WorkflowNextStepFragment();
				nextStepFrag.setObjectId(mPayableId);
				nextStepFrag.setObjectType(Common.ObjectType.PAYABLE);
				nextStepFrag.setCaller(PayableFragmentPhone.this);
				nextStepFrag.setPopupController(mIsInfoPane ? mPopupController : null);
				
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
	            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
	            transaction.replace(((mIsInfoPane && mPopupController != null) ? R.id.popup_main_menu_root : R.id.left_pane), 
	            		nextStepFrag, "next_step_fragment");
	            transaction.addToBackStack("next_step_fragment");
	            transaction.commit();
			}
 		});
 		
 		// The budget, images, workflow history and attachment-list buttons get handlers only
 		// outside info-pane mode.
 		if (!mIsInfoPane) {
	 		getView().findViewById(R.id.btn_payable_budget).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					BudgetFragment fragment = new BudgetFragment();
					fragment.setObjectId(mPayableId);
					fragment.setObjectType(Common.ObjectType.PAYABLE);
					
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
		            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		            transaction.replace(R.id.left_pane, fragment, "budget_fragment");
		            transaction.addToBackStack("budget_fragment");
		            transaction.commit();
				}
	 		});
	 		
	 		getView().findViewById(R.id.btn_payable_images).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The image count is checked at click time, so with no images the click does
					// nothing.
					if (payable.getImageCount() > 0) {
						PayableThumbnailFragment fragment = new PayableThumbnailFragment();
						fragment.setPayable(payable);
										
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
			            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
			            transaction.replace(R.id.left_pane, fragment, "payable_thumbnail_fragment");
			            transaction.addToBackStack("payable_thumbnail_fragment");
			            transaction.commit();
					}
				}
	 		});
	 		
	 		getView().findViewById(R.id.btn_payable_workflow_history).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					WorkflowHistoryListFragment histFrag = new WorkflowHistoryListFragment();
					histFrag.setObjectType(Common.ObjectType.PAYABLE);
					histFrag.setObjectId(mPayableId);
					
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
		            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		            transaction.replace(R.id.left_pane, histFrag, "workflow_history_list_fragment");
		            transaction.addToBackStack("workflow_history_list_fragment");
		            transaction.commit();
				}
	 		});
	 		
	 		getView().findViewById(R.id.btn_payable_attachment_list_show).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The list is fetched only if Common.supportVersion3 passes; otherwise a
					// dialog shows the server version requirement text with its number filled in.
					if (Common.supportVersion3(getActivity())) {
						new AttachmentListTask().execute();
					} else {
						String text = String.format(getString(R.string.server_version_requirement_704), 12);
						
						SimpleDialog.createInformationDialog(getActivity(), "", text);
					}
				}
	 		});
 		}
    }
    
    /**
     * Sets the status labels again along with the owner, post month, type, payment method, batch
     * and account fields, then sets up the expand cell that shows them.
     */
    private void buildAdditionalInfo(final Payable payable) {
    	((TextView)getView().findViewById(R.id.lbl_payable_status)).setText(payable.getWorkflowStatus());
 		((TextView)getView().findViewById(R.id.lbl_payable_workflow_status)).setText(payable.getWorkflowStatus());
 		((TextView)getView().findViewById(R.id.lbl_payable_owner)).setText(payable.getOwnerName());
 		((TextView)getView().findViewById(R.id.lbl_payable_post_month)).setText(Formatter.fromCalendarToStringMonthOnly(payable.getPostMonth(), 1));
 		((TextView)getView().findViewById(R.id.lbl_payable_type)).setText(payable.getType());
 		((TextView)getView().findViewById(R.id.lbl_payable_payment_method)).setText(payable.getPaymentMethod());
 		((TextView)getView().findViewById(R.id.lbl_payable_batch)).setText(payable.getBatchId());
 		((TextView)getView().findViewById(R.id.lbl_payable_cash_account_description)).setText(payable.getCashAccountDescription());
 		((TextView)getView().findViewById(R.id.lbl_payable_cash_account_code)).setText(payable.getCashAccountCode());
 		((TextView)getView().findViewById(R.id.lbl_payable_ap_account_description)).setText(payable.getApAccountDescription());
 		((TextView)getView().findViewById(R.id.lbl_payable_ap_account_code)).setText(payable.getApAccountCode());
 		((TextView)getView().findViewById(R.id.lbl_payable_display_type)).setText(payable.getDisplayType());
    	
 		configureAddInfoExpandableCell(payable);
    }
    
    /**
     * Rebuilds one 48dp row per payable detail. Rows at or past the
     * initially_visible_ir_po_details count start GONE, and the expand cell is added only when the
     * details outnumber that count. With a count of 3 and 5 details, rows 0 to 2 show, rows 3 and
     * 4 are hidden, and the cell is added after them.
     */
    private void buildPayableDetail(final Payable payable) {
    	final LinearLayout rootView = (LinearLayout)getView().findViewById(R.id.root_payable_details);
    	rootView.removeAllViews();
    	
    	// With no details the container is left empty after removeAllViews.
    	if (payable.getDetails().size() <= 0) {
    		return;
    	}
    	
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	for (int i = 0; i < payable.getDetails().size(); i++) {
    		final PayableDetail detail = payable.getDetails().get(i);
    		// Inflated against rootView but not attached, so it is added at the end of the loop
    		// body with the fixed-height params set here.
    		View v = inflater.inflate(R.layout.list_item_payable_detail, rootView, false);
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
    				Formatter.fromDipToPixel(getActivity(), 48));
    		v.setLayoutParams(params);
        	
    		((TextView)v.findViewById(R.id.list_item_payable_detail_notes)).setText(detail.getNotes());
    		
    		TextView textAmount = (TextView)v.findViewById(R.id.list_item_payable_detail_amount);
    		textAmount.setText(Formatter.getCurrencyFormatter(payable.getTranCurrencyCode()).format(detail.getAmount()));
    		textAmount.setTextColor(ContextCompat.getColor(getActivity(), 
    				(detail.getAmount() < 0) ? R.color.red : android.R.color.black)); 
    		    		
    		TextView lbl = (TextView)v.findViewById(R.id.list_item_payable_detail_account_code);
    		// The row layout may not contain every one of these ids, so each label is filled only
    		// if it was found.
    		if (lbl != null) lbl.setText(detail.getGLAccountCode());
    		
    		lbl = (TextView)v.findViewById(R.id.list_item_payable_detail_account);
    		if (lbl != null) lbl.setText(detail.getGLAccountDescription());
    		
    		lbl = (TextView)v.findViewById(R.id.list_item_payable_detail_property_code);
    		if (lbl != null) lbl.setText(detail.getPropertyCode());
    		
    		lbl = (TextView)v.findViewById(R.id.list_item_payable_detail_property);
    		if (lbl != null) lbl.setText(detail.getPropertyName());
    		// Copies the loop index so each row's listener opens the detail pager at its own page.
    		final int detailIndex = i;
    		
    		v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PayableDetailRoot root = new PayableDetailRoot();
					root.setPayable(payable);
					root.setInitialPage(detailIndex);
					
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
		            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		            transaction.replace(R.id.left_pane, root, "payable_detail_root");
		            transaction.addToBackStack("payable_detail_root");
		            transaction.commit();
				}
    		});
    		
    		v.setVisibility(i < getResources().getInteger(R.integer.initially_visible_ir_po_details) ? View.VISIBLE : View.GONE);
    		
    		rootView.addView(v);
    	}
    	
		if (payable.getDetails().size() > getResources().getInteger(R.integer.initially_visible_ir_po_details)) {
			configurePayableDetailExpandableCell(rootView, payable);	
		}   	
    }
    
    /**
     * Adds a clickable cell after the detail rows that shows or hides every row past the initially
     * visible count, and switches its arrow, label and total between the two states.
     */
    private void configurePayableDetailExpandableCell(final LinearLayout rootView, final Payable payable) {
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.detail_expand_cell, rootView, false);
		view.setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
		
		final TextView label = (TextView)view.findViewById(R.id.detail_expand_cell_label);
		final TextView count = (TextView)view.findViewById(R.id.detail_expand_cell_count);
		
		final View up = view.findViewById(R.id.detail_expand_cell_up);
		final View down = view.findViewById(R.id.detail_expand_cell_down);
		
		count.setText(payable.getDetails().size() + " " + getString(R.string.total));
		label.setText(getString(R.string.show_all_details));
		
		final int startAnimIndex = getResources().getInteger(R.integer.initially_visible_ir_po_details);
		view.setOnClickListener(new OnClickListener() {
			// The listener keeps its own state and starts at GONE to match the hidden rows; each
			// click flips it.
			int currVisibility = View.GONE;
			@Override
			public void onClick(View v) {
				boolean showVisible = (currVisibility == View.GONE);
				
				// The expand cell is the last child, so childCount - 1 leaves it out. With 5
				// details and a start index of 3, rows 3 and 4 are animated on every click, both
				// when showing and when hiding.
				for (int i = startAnimIndex; i < rootView.getChildCount() - 1; i++) {
					rootView.getChildAt(i).startAnimation(new ExpandAnimation(rootView.getChildAt(i), 300));	
				}
				
				up.setVisibility(showVisible ? View.VISIBLE : View.GONE);
				down.setVisibility(showVisible ? View.GONE : View.VISIBLE);
				label.setText(getString(showVisible ? R.string.hide_details : R.string.show_all_details));
				count.setVisibility(showVisible ? View.GONE : View.VISIBLE);
				
				currVisibility = (showVisible ? View.VISIBLE : View.GONE);
			}
		});
	
		// Added after every row so it stays the last child, which the loop above counts on.
		rootView.addView(view);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				Formatter.fromDipToPixel(getActivity(), 48)));
    }
    
    /**
     * Binds the existing additional-info cell so it animates the additional-info block; the detail
     * count is hidden because this cell has no total to show.
     */
    private void configureAddInfoExpandableCell(final Payable payable) {
    	View view = getView().findViewById(R.id.cell_payable_additional_info_expand);
    	
    	view.findViewById(R.id.detail_expand_cell_count).setVisibility(View.GONE);
    	view.setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
    	
    	final View additionalInfo = getView().findViewById(R.id.lbl_payable_additional_info);
		final TextView label = (TextView)view.findViewById(R.id.detail_expand_cell_label);
		final View up = view.findViewById(R.id.detail_expand_cell_up);
		final View down = view.findViewById(R.id.detail_expand_cell_down);
		
		label.setText(getString(R.string.show_additional_info));
		
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Common.supportVersion2(getActivity())) {
					// The visibility is read before the animation starts, so true means the block
					// is open and about to close; the label and arrows then return to their "show"
					// state.
					boolean showVisible = (additionalInfo.getVisibility() == View.VISIBLE);
					label.setText(getString(showVisible ? R.string.show_additional_info : R.string.hide_additional_info));
					
					up.setVisibility(showVisible ? View.GONE : View.VISIBLE);
					down.setVisibility(showVisible ? View.VISIBLE : View.GONE);
					additionalInfo.startAnimation(new ExpandAnimation(additionalInfo, 300));
				} else {
					// Without support the block is never animated and the required server version
					// is shown instead.
					String text = String.format(getString(R.string.server_version_requirement_704), 11);
					
					SimpleDialog.createInformationDialog(getActivity(), "", text);
				}
			}
		});
    }
    
	/**
	 * Rebuilds the attachment section with the header first, one row per attachment, then the add
	 * button when allowed, and hides the show button. It also marks the list as open for later
	 * refreshes.
	 */
	private void buildAttachmentList(ArrayList<Attachment> attachmentList, boolean hasAddPermission) {
		mIsShowingAttachment = true;
		getView().findViewById(R.id.btn_payable_attachment_list_show).setVisibility(View.GONE);
		
		final LinearLayout root = (LinearLayout)getView().findViewById(R.id.root_payable_attachments);
		
		// The header and add button are fetched before removeAllViews detaches them, so the same
		// views can be added back.
		View btnAdd = root.findViewById(R.id.btn_payable_attachment_add);
		View header = root.findViewById(R.id.header_payable_attachment);
		root.removeAllViews();
		
		root.addView(header);
		header.setVisibility(View.VISIBLE);

		for (int i = 0; i < attachmentList.size(); i++) {
			
			final Attachment attachment = attachmentList.get(i);
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.list_item_attachment, root, false);
        	
			((TextView)view.findViewById(R.id.lbl_attachment_list_item_type)).setText(attachment.getAttachmentTypeDescription());
			((TextView)view.findViewById(R.id.lbl_attachment_list_item_description)).setText(attachment.getDescription());
        	
        	view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Without write permission the click only requests it through the activity,
					// and the user has to tap the row again after granting.
					if (ContextCompat.checkSelfPermission(getActivity(), 
			    			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								MainMenuActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL);
    		
					} else {
						// Warn before downloading attachments larger than 3 MB
						if (attachment.getFileSize() > (3 * 1024 * 1024)) {
							// The limit is 3 × 1024 × 1024 = 3,145,728 bytes. A 5,242,880-byte
							// file gives sizeInMB = 5.0, and the download starts only if the user
							// continues.
							double sizeInMB = (double)attachment.getFileSize() / (1024.0 * 1024.0);
										
							SimpleDialog.createWarningDialog(getActivity(), 
									getString(R.string.large_attachment), 
									getString(R.string.large_attachment_warning) + "  " + Formatter.fromDoubleToString(sizeInMB) + "MB", 
									getString(R.string.continue_label), 
									getString(R.string.cancel), 
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											new AttachmentTask(attachment).execute();
		            			
		            			dialog.dismiss();
		            		}
		            	},
		            	new DialogInterface.OnClickListener() {
		            		@Override
		            		public void onClick(DialogInterface dialog, int which) {
		            			dialog.dismiss();
		            		}
		            	});
		            
						} else {
							new AttachmentTask(attachment).execute();
						}
	    			}
				}
			});
        	
        	root.addView(view);
    	}
	    	
		// The add button is put back only with permission; otherwise it stays detached after
		// removeAllViews.
		if (hasAddPermission) {
			btnAdd.setVisibility(View.VISIBLE);
		    btnAdd.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AttachmentAddListFragment fragment = new AttachmentAddListFragment();
					fragment.setObjectId(mPayableId);
					fragment.setObjectType(Common.ObjectType.PAYABLE);
					fragment.setDrawerController(mDrawerController);
					fragment.setPopupRootFragmentName("attachment_add_list_fragment");
					
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
		            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		            transaction.replace(R.id.left_pane, fragment, "attachment_add_list_fragment");
		            transaction.addToBackStack("attachment_add_list_fragment");
		            transaction.commit();
		        
				}
		    });
		    
		    root.addView(btnAdd);
		}
		
		// Adjust margins
		if (root.getChildCount() > 1) {	
			// Starting at 1 skips the header; every later row, and the add button, gets a top
			// margin of -1 while keeping its other margins. Each child is cast to LinearLayout, so
			// every row layout must be one.
			for (int i = 1; i < root.getChildCount(); i++) {
				LinearLayout child = (LinearLayout)root.getChildAt(i);
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)child.getLayoutParams();
				params.setMargins(params.leftMargin, -1, params.rightMargin, params.bottomMargin);
				child.setLayoutParams(params);
			}
		}
	}
	
	/**
	 * Writes the decoded attachment into a ".Payscan" folder under the app cache directory and
	 * returns its absolute path, or "" if storage is not mounted, the name falls outside the
	 * folder, or any step throws.
	 */
	private String saveFile(Attachment attachment) {
		File file = null;
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File cacheDirectory = getActivity().getCacheDir();
			File folder = new File(cacheDirectory, ".Payscan");
			
			try {
				// The mkdir result is ignored, so a folder that already exists is simply reused.
				folder.mkdir();
				File target = new File(folder, attachment.getFileName());
				// The file is written only when the canonical path of the target lies inside the
				// folder; a name such as "../x" resolves outside it, so nothing is written and ""
				// is returned.
				if (target.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
					file = target;
					FileOutputStream out = new FileOutputStream(file);
					try {
						// Flag 0 is Base64.DEFAULT, the standard alphabet with line breaks allowed
						// in the input.
						byte[] theBytes = Base64.decode(attachment.getFileData(), 0); 
						out.write(theBytes);
					} finally {
						out.close();
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}	
		} else {
			Toast.makeText(getActivity(), "Storage is not available", Toast.LENGTH_SHORT).show();
		}
		
		return (file == null) ? "" : file.getAbsolutePath();
	}
	
	/**
	 * Falls back to the generic failure text when the message is null or empty, and catches
	 * exceptions such as getString failing once the fragment is detached.
	 */
	private void showErrorDialog(WebServiceErrorCode code, String errorMessage) {
		try {
			String message = (errorMessage == null || errorMessage.length() == 0) ?
					getString(R.string.web_service_failed) : errorMessage;
									
			SimpleDialog.createInformationDialog(getActivity(), 
					WebServiceUtil.getErrorCodeString(getActivity(), code), message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True only when a payable is loaded and every slot holds non-empty image data. With 3 slots
	 * and only 0 and 2 filled, slot 1 is null, so the email waits for the last task.
	 */
	private boolean allImagesDownloaded() {
		boolean downloaded = (mPayable != null && mImages != null);
		for (IrImage image : mImages) {
			if (image == null || image.getImageData() == null || image.getImageData().length() == 0) {
				downloaded = false;
				break;
			}
		}
		
		return downloaded;
	}
		
	/**
	 * Decodes image index into the public Pictures directory as "payable_<id>_image_<index>.png"
	 * and returns its path. It returns "" when storage is not mounted or a write throws, and
	 * composeEmail then leaves that image out.
	 */
	private String saveImage(int index) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File sdCardDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			
			String imageName = "payable_" + mPayableId + "_image_" + Integer.toString(index) + ".png";
			try { 
				sdCardDirectory.mkdir();
				File file = new File(sdCardDirectory, imageName);	
				FileOutputStream out = new FileOutputStream(file);
				try {
					byte[] theBytes = Base64.decode(mImages[index].getImageData(), 0); 
					out.write(theBytes);
				} finally {
					out.close();
				}
				return file.getAbsolutePath();
			} catch(Exception e) {
				e.printStackTrace();
			}	
		}
		
		return "";
	}
	
	/**
	 * Builds an HTML summary of the loaded payable, with one block per detail, and starts a
	 * send-multiple intent; with images it saves each one and attaches it by content URI. The
	 * result comes back to onActivityResult under request code 100.
	 */
	private void composeEmail(boolean includeImages) {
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
		// Dates and the post month use format 2 here, while the screen uses format 1.
		builder.append("<b>Invoice Date</b>: " + Formatter.fromCalendarToString(mPayable.getInvoiceDate(), 2) + "<br/>");
		builder.append("<b>Due Date</b>: " + Formatter.fromCalendarToString(mPayable.getDueDate(), 2) + "<br/>");
		builder.append("<b>Post Month</b>: " + Formatter.fromCalendarToStringMonthOnly(mPayable.getPostMonth(), 2) + "<br/>");
		builder.append("<b>Total Amount</b>: " + Formatter.fromDoubleToString(mPayable.getTotalAmount()) + "<br/>");
		builder.append("<b>Display Type</b>: " + mPayable.getDisplayType() + "<br/>");
		builder.append("<b>Owner</b>: " + mPayable.getOwnerCode() + "<br/>");
		builder.append("<b>Cash Account</b>: " + mPayable.getCashAccountDescription() + " " + 
				"(" + mPayable.getCashAccountCode() + ")" + "<br/>");
		builder.append("<b>AP Account</b>: " + mPayable.getApAccountDescription() + " " + 
				"(" + mPayable.getApAccountCode() + ")" + "<br/>");
		builder.append("<b>Batch</b>: " + mPayable.getBatchId() + "<br/>");
		builder.append("<b>Notes</b>: " + mPayable.getNotes() + "<br/>");
	
		builder.append("-----------<br/>");
		// Detail amounts are appended as raw doubles, unlike the total above, which goes through
		// Formatter.
		for (PayableDetail detail : mPayable.getDetails()) {
			builder.append("<b>&nbsp;&nbsp;&nbsp;Property</b>: " + detail.getPropertyName() + " " + 
					"(" + detail.getPropertyCode() + ")" + "<br/>");
			builder.append("<b>&nbsp;&nbsp;&nbsp;Amount</b>: " + detail.getAmount() + "<br/>");
			builder.append("<b>&nbsp;&nbsp;&nbsp;Account</b>: " + detail.getGLAccountDescription() + " " + 
					"(" + detail.getGLAccountCode() + ")" + "<br/>");
			builder.append("-----------<br/>");
		}
		
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("plain/text");   		
    	emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Payable #" + mPayableId);
    	// Html.fromHtml turns the markup into styled text, so the bold labels and line breaks are
    	// carried in EXTRA_TEXT.
    	emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(builder.toString()));	
    	
    	if (includeImages) {
	    	final ArrayList<Uri> uris = new ArrayList<Uri>();
	    	// Loops over the payable's image count, so mImages must hold at least that many filled
	    	// slots, which the ImageTask path ensures before calling here.
	    	for (int i = 0; i < mPayable.getImageCount(); i++) {
	    		String imagePath = saveImage(i);
	    		if (imagePath.length() > 0) {
	    			// getUriForFile needs the authority of a FileProvider declared by the app and
	    			// a path it is configured to share.
	    			uris.add(FileProvider.getUriForFile(getActivity(), "com.evremex.payscan.provider", new File(imagePath)));
	    		}
	    	}
	    	
	    	emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    	}
    	startActivityForResult(emailIntent, 100);
	}
	
	/**
	 * Called by the next-step fragment once a step is set: it pops this screen's back-stack entry
	 * and everything above it, and flags the payable list, if present, to reload.
	 */
	@Override
	public void didSetNextWorkflowStep() {
		FragmentManager fm = getFragmentManager();
		fm.popBackStack(PayableFragmentPhone.FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		
		PayableListFragment fragment = (PayableListFragment)fm.findFragmentByTag("payable_list_fragment");
		if (fragment != null) {
			fragment.setShouldRefreshList(true);
		}
	}
	
  	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	/**
	 * Loads the payable on a background thread and applies it in onPostExecute; a failure in the
	 * call cancels the task, so onCancelled reports it. The progress dialog is built from
	 * getActivity() when the task is created, so the fragment must be attached then.
	 */
	private class PayableTask extends AsyncTask<Void, Void, Void> {
		private final PayableWs mWebService = new PayableWs();
		private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
		
		/**
		 * Set when the user dismisses the progress dialog, so a cancel the user chose shows no
		 * error dialog.
		 */
		private boolean mHideWarning = false;
		
		@Override
		protected void onPreExecute() {
			try {
				mProgressDialog.setMessage(getString(R.string.loading));
				mProgressDialog.setCancelable(true);
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		            @Override
		            public void onCancel(DialogInterface dialog) {
		            	mHideWarning = true; 
		            	cancel(true);
		            }
		        });
		        
				mProgressDialog.show();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	
	    @Override
	    protected Void doInBackground(Void... voids) {
	    	try {
	    		mWebService.setPayableId(mPayableId);
	    		mWebService.getPayable(getActivity());
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    		// The exception message is kept on the web service so onCancelled can check for
	    		// the certificate pin error text.
	    		mWebService.setErrorMessage(e.getMessage());
	    		cancel(true);
	    	}
	        
	        return null;
	    }
	
	    @Override
	    protected void onPostExecute(Void void_) {
			try {
				mProgressDialog.dismiss();
				mRefreshView.setRefreshing(false);
				
				// Only an OK code replaces mPayable; any other code keeps the last payable on
				// screen and shows the error unless the user cancelled.
				if (mWebService.getErrorCode() == WebServiceErrorCode.OK) {
					mPayable = mWebService.getPayable();
		    		updateUi(mPayable);
		    	} else {
		    		if (!mHideWarning) {
		    			showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
		    		}
		    	}	
			} catch(Exception e) {
				e.printStackTrace();
				
				if (!mHideWarning) {
	    			showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
	    		}
			}
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	try {
	    		mProgressDialog.dismiss();
	    		mRefreshView.setRefreshing(false);
	    		
		    	// The certificate pin error message opens the certificate dialog, and accepting it
		    	// starts a fresh PayableTask; other cancels show the error unless the user
		    	// cancelled.
		    	if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
		    		Common.getInvalidCertificateAlertDialog(getActivity(), new OnInvalidCertificateAcceptance() {
						@Override
						public void accepted() {
							new PayableTask().execute();
						}
		    		}).show();
		    	} else if (!mHideWarning) {
		    		showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
		    	}
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	}
	
	/**
	 * Downloads one image of the payable's invoice register entry into mImages at mIndex; the task
	 * that completes the set starts the email with images.
	 */
	private class ImageTask extends AsyncTask<Void, Void, Void> {
		private final IrImageWs mWebService = new IrImageWs();
		private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
		
		private final int mIndex;
		
		public ImageTask(int index) {
			mIndex = index;
		}
		
		@Override
		protected void onPreExecute() { 
			try {
				mProgressDialog.setMessage(getString(R.string.loading));
				mProgressDialog.setCancelable(true);
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		            @Override
		            public void onCancel(DialogInterface dialog) {
		            	cancel(true);
		            }
		        });
		        
				mProgressDialog.show();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	
	    @Override
	    protected Void doInBackground(Void... voids) {
	    	try {
	    		// Images are requested by the invoice register id of the loaded payable and the
	    		// image index, not by mPayableId.
	    		mWebService.setIrId(mPayable.getInvoiceRegisterId());
	    		mWebService.setImageIndex(mIndex);
				
	            mWebService.invoiceRegisterImage(getActivity());
	    	} catch (Exception e) {
	    		// No error message is stored here, so onCancelled reads whatever message the web
	    		// service holds.
	    		cancel(true);
	    	}
	        
	        return null;
	    }
	
	    @Override
	    protected void onPostExecute(Void void_) {
	    	try {
				mProgressDialog.dismiss();
		   		if (mWebService.getErrorCode() == WebServiceErrorCode.OK) {
		   			// Writes into the array allocated when the email action was chosen;
		   			// onPostExecute runs on the UI thread, so slots are filled one at a time.
		   			mImages[mIndex] = mWebService.getImage();
		   			
		   			if (allImagesDownloaded()) {
		   				composeEmail(true);
		   			}
		   		} else {
			    	showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
		   		}
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	try {
				mProgressDialog.dismiss();
		    	// The check is repeated with the same index, and accepting retries only this
		    	// image.
		    	if (mWebService.getErrorMessage().equals("Certificate PIN Error")) {
		    		Common.getInvalidCertificateAlertDialog(getActivity(), new OnInvalidCertificateAcceptance() {
						@Override
						public void accepted() {
							new ImageTask(mIndex).execute();
						}
		    		}).show();
		    	} else {
		    		showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
		    	}
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	}
		
	/**
	 * Downloads one attachment's content, saves it through saveFile and opens it in an app picked
	 * through a chooser.
	 */
	private class AttachmentTask extends AsyncTask<Void, Void, Void> {
		private final AttachmentGetWs mWebService = new AttachmentGetWs();
		private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
		private final Attachment mAttachment;
		/**
		 * As in PayableTask, a cancel the user chose suppresses every error dialog, including the
		 * storage message.
		 */
		private boolean mHideWarning = false;
		
		public AttachmentTask(Attachment attachment) {
			mAttachment = attachment;
		}
		
		@Override
		protected void onPreExecute() {
			mProgressDialog.setMessage(getString(R.string.loading));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            	mHideWarning = true;
	            	cancel(true);
	            }
	        });
	        
			mProgressDialog.show();
		}
	
	    @Override
	    protected Void doInBackground(Void... voids) {
	    	try {
	    		mWebService.setAttachment(mAttachment);
	    		mWebService.setObjectType(Common.ObjectType.PAYABLE);
	    		
	    		mWebService.attachment(getActivity());
	    	} catch(OutOfMemoryError e) {
	    		mWebService.setErrorMessage(e.getMessage());
	    		cancel(true);
	    	} catch (Exception e) {
	    		// Other failures store no message, so showErrorDialog falls back to the generic
	    		// failure text.
	    		cancel(true);
	    	}
	        
	        return null;
	    }
	
	    @Override
	    protected void onPostExecute(Void void_) {
	    	try {
				mProgressDialog.dismiss();
				mRefreshView.setRefreshing(false);
	    		if (mWebService.getErrorCode() == WebServiceErrorCode.OK) {
	    			Intent intent = new Intent(Intent.ACTION_VIEW);
					   
					// The attachment is decoded from Base64 and written to the .Payscan folder in
					// the app's private cache before it is opened through a content URI.
					String path = saveFile(mWebService.getAttachment());
					// The listed attachment is saved with the screen's state; without its bytes,
					// which are in the file now, that state stays within the system's size limit.
					mWebService.getAttachment().setFileData("");
					// An empty path means saveFile wrote nothing, and the user is asked to make
					// external storage accessible.
					if (path.length() > 0) {    
						File file = new File(path);
						Uri uri = Uri.fromFile(file);  
						
						String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
						String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension); 
						if (extension.equalsIgnoreCase("") || mimeType == null) {
							intent.setDataAndType(FileProvider.getUriForFile(getActivity(), "com.evremex.payscan.provider", file), "text/*" );
				        } else {
				        	intent.setDataAndType(FileProvider.getUriForFile(getActivity(), "com.evremex.payscan.provider", file), mimeType);
				        }
						// The read grant lets the chosen app open the content URI, which it could
						// not read from the private cache otherwise.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(Intent.createChooser(intent, "Choose an Application:"));
					} else if (!mHideWarning)  {
						SimpleDialog.createInformationDialog(getActivity(), "", 
								getString(R.string.dialog_make_external_storage_accessible));
					}
	    		} else {
	    			if (!mHideWarning) {
	    				showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
	    			}
	    		}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	
	    @Override
	    protected void onCancelled() {
	    	try {
				mProgressDialog.dismiss();
				mRefreshView.setRefreshing(false);
				
		    	if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
		    		Common.getInvalidCertificateAlertDialog(getActivity(), new OnInvalidCertificateAcceptance() {
						@Override
						public void accepted() {
							new AttachmentTask(mAttachment).execute();
						}
		    		}).show();
		    	} else if (!mHideWarning) {
		    		showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
		    	}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	}	
	
	/**
	 * Fetches the payable's attachments and add permission and redraws the section; a successful
	 * result replaces the stored list and permission used for state saving.
	 */
	private class AttachmentListTask extends AsyncTask<Void, Void, Void> {
		private final AttachmentListWs mWebService = new AttachmentListWs();
		private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
		
		private boolean mHideWarning = false;
		
		@Override
		protected void onPreExecute() {
			mProgressDialog.setMessage(getString(R.string.loading));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                	mHideWarning = true;
                	cancel(true);
                }
            });
            
			mProgressDialog.show();
		}
	
	    @Override
	    protected Void doInBackground(Void... voids) {
	    	try {
	    		mWebService.setObjectId(mPayableId);
	    		mWebService.setObjectType(Common.ObjectType.PAYABLE);
	    		
	    		mWebService.attachmentList(getActivity());
	    	} catch(Exception e) {
	    		cancel(true);
	    	}
	        
	        return null;
	    }
	
	    @Override
	    protected void onPostExecute(Void void_) {
	    	try {
				mProgressDialog.dismiss();
				mRefreshView.setRefreshing(false);
				
	    		if (mWebService.getErrorCode() == WebServiceErrorCode.OK) {
		    		mAttachmentList.clear();
	    			// The contents are copied into the final list, so the list object written by
	    			// onSaveInstanceState stays the same.
	    			mAttachmentList.addAll(mWebService.getAttachmentList());
	    			mHasAddAttachmentPermission = mWebService.hasAddPermission();
	    			buildAttachmentList(mAttachmentList, mWebService.hasAddPermission());
		    	} else if (!mHideWarning) {
		    		showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
		    	}	
			} catch(Exception e) {
				e.printStackTrace();
			}
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	try {
				mProgressDialog.dismiss();
				mRefreshView.setRefreshing(false);
				
		    	if (mWebService.getErrorMessage().equals("Certificate PIN Error")) {
		    		Common.getInvalidCertificateAlertDialog(getActivity(), new OnInvalidCertificateAcceptance() {
						@Override
						public void accepted() {
							new AttachmentListTask().execute();
						}
		    		}).show();
		    	} else if (!mHideWarning) {
		    		showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
		    	}
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	}
	
	/**
	 * Records an "Audit Email Sent" entry for the payable after the email chooser returns; it is
	 * started from onActivityResult.
	 */
	private class AuditRecordAddTask extends AsyncTask<Void, Void, Void> {
		private final AuditRecordAddWs mWebService = new AuditRecordAddWs();
		private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
		
		@Override
		protected void onPreExecute() {
			try {
				mProgressDialog.setMessage(getString(R.string.loading));
				// Not cancelable, so the audit call always runs to completion or failure while the
				// dialog is shown.
				mProgressDialog.setCancelable(false);			            
				mProgressDialog.show();
			} catch(Exception e) {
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
	    	} catch(Exception e) {
	    		cancel(true);
	    	}
	        
	        return null;
	    }
	
	    @Override
	    protected void onPostExecute(Void void_) {
	    	// Success only closes the dialog; nothing on screen changes.
	    	try {
				mProgressDialog.dismiss();
			} catch(Exception e) {
				e.printStackTrace();
			}
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	try {
				mProgressDialog.dismiss();
		    	if (mWebService.getErrorMessage().equals("Certificate PIN Error")) {
		    		Common.getInvalidCertificateAlertDialog(getActivity(), new OnInvalidCertificateAcceptance() {
						@Override
						public void accepted() {
							new AuditRecordAddTask().execute();
						}
		    		}).show();
		    	} else {
		    		showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
		    	}
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	}

}
