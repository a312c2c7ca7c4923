/*
 * Shows the scanned images of one invoice register record in a swipeable pager, with a header
 * naming the current page, an info panel listing the record's distinct properties and accounts,
 * and menu actions to email or save the current image or open the next workflow step. The record
 * must be supplied through setIr before onCreate, which sizes a per-page image cache. Each page
 * that has no cached image starts an ImageTask, which fetches it through IrImageWs on a background
 * thread, stores it and rebuilds the pager. A failed fetch opens a retry dialog that starts a new
 * task for the same page. The email and save actions both read the cached image of the page the
 * pager last selected, so they do nothing until that page has loaded.
 */
package com.evremex.payscan.views;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Ir;
import com.evremex.payscan.classes.IrDetail;
import com.evremex.payscan.classes.IrImage;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.util.SplitViewController;
import com.evremex.payscan.webservices.IrImageWs;
import com.evremex.payscan.webservices.WebServiceUtil;
import com.evremex.payscan.webservices.WorkflowNextStepCaller;
import com.evremex.payscan.widget.photoview.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Tag name compared with the top back stack entry in onBackPressed.
 */
public class IrImageFragment extends Fragment implements WorkflowNextStepCaller, BackKeyListener {
	public static final String FRAGMENT_NAME = "image_fragment";
	
	/**
	 * Record whose images are shown; onCreate, onCreateView and the adapter all read it, so it
	 * must be set before the fragment is created.
	 */
	private Ir mIr = null;
	/**
	 * Page the pager opens on; the header text starts from it, while later swipes only update
	 * mCurrentImagePageNumber.
	 */
	private int mImagePageNumber = 0;
	
	private int mCurrentImagePageNumber = 0; // updated by viewpager.OnPageChangeListener.onPageSelected(int)
	
	/**
	 * Per-page cache of fetched images, indexed by zero-based page number and filled only by
	 * ImageTask.onPostExecute.
	 */
	private IrImage[] mInvoiceImages;
	
	private InvoiceImagePagerAdapter mImagePagerAdapter;

	private SplitViewController mSplitViewController;
	private DrawerController mDrawerController;

	public IrImageFragment() {
		super();
	}
	
	public void setIr(Ir ir) {
		mIr = ir;
	}
	
	/**
	 * Sets both the opening page and the current page, so email or save picks the right image even
	 * before any swipe.
	 */
	public void setImagePageNumber(int imagePageNumber) {
		mImagePageNumber = imagePageNumber;
		mCurrentImagePageNumber = imagePageNumber;
	}
	
	public void setDrawerController(DrawerController drawerController) {
		mDrawerController = drawerController;
	}
	
	public void setSplitViewController(SplitViewController splitViewController) {
		mSplitViewController = splitViewController;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// mIr is read here, so setIr must be called before the fragment is created; a recreated
		// fragment gets it back from its saved state. There is one slot per image, and each slot
		// stays null until an ImageTask for that page succeeds.
		if (savedInstanceState != null && savedInstanceState.getSerializable("ir") != null) {
			mIr = (Ir) savedInstanceState.getSerializable("ir");
			mImagePageNumber = savedInstanceState.getInt("image_page_number");
			mCurrentImagePageNumber = mImagePageNumber;
		}
		mInvoiceImages = new IrImage[mIr.getImageCount()];
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mIr != null) outState.putSerializable("ir", mIr);
		// Saves the selected page rather than the opening page, so a recreated fragment reopens on
		// the image last shown.
		outState.putInt("image_page_number", mCurrentImagePageNumber);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The header fields are filled from the record once per view creation; the date uses
		// format style 2 of Formatter.
		final View v = inflater.inflate(R.layout.ir_image, container, false);
		((TextView)v.findViewById(R.id.lbl_ir_image_info_invoice_number)).setText(mIr.getInvoiceNumber());
		((TextView)v.findViewById(R.id.lbl_ir_image_info_total_amount)).setText(Formatter.getCurrencyFormatter(mIr.getTranCurrency()).format(mIr.getTotalAmount()));
		((TextView)v.findViewById(R.id.lbl_ir_image_info_invoice_date)).setText(Formatter.fromCalendarToString(mIr.getInvoiceDate(), 2));
		
		// these two sets track the properties and accounts already shown in the info section
		final Set<String> properties = new HashSet<String>();
		// Properties are deduplicated by name and accounts by code, so details with account codes
		// A, A, B add two account rows.
		final Set<String> accounts = new HashSet<String>();
		final LinearLayout propertiesView = (LinearLayout)v.findViewById(R.id.root_ir_image_info_property);
		final LinearLayout accountsView = (LinearLayout)v.findViewById(R.id.root_ir_image_info_gl_accounts);
		
		for (final IrDetail detail : mIr.getDetails()) {
			if (!properties.contains(detail.getPropertyName())) {
				// property name and property code
				final TextView txtPropertyName = new TextView(getActivity());
				txtPropertyName.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
				txtPropertyName.setText(detail.getPropertyName());
				txtPropertyName.setTextColor(Color.WHITE);
				txtPropertyName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				txtPropertyName.setLines(1);
				
				final TextView txtPropertyCode = new TextView(getActivity());
				txtPropertyCode.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
				txtPropertyCode.setText(detail.getPropertyCode());
				txtPropertyCode.setTextColor(Color.WHITE);
				txtPropertyCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				txtPropertyCode.setLines(1);
				
				propertiesView.addView(txtPropertyName);
				propertiesView.addView(txtPropertyCode);
				
				// The layout params are only set after addView, because a view gets its params
				// from the parent it is added to and has none before that.
				txtPropertyName.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				txtPropertyName.getLayoutParams().width = LayoutParams.MATCH_PARENT;
				
				txtPropertyCode.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				txtPropertyCode.getLayoutParams().width = LayoutParams.MATCH_PARENT;
				
				properties.add(detail.getPropertyName());
			}
			
			if (!accounts.contains(detail.getAccountCode())) {
				// account name and account code
				final TextView txtAccountName = new TextView(getActivity());
				txtAccountName.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
				txtAccountName.setText(detail.getAccountDescription());
				txtAccountName.setTextColor(Color.WHITE);
				txtAccountName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				txtAccountName.setLines(1);
				
				final TextView txtAccountCode = new TextView(getActivity());
				txtAccountCode.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
				txtAccountCode.setText(detail.getAccountCode());
				txtAccountCode.setTextColor(Color.WHITE);
				txtAccountCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				txtAccountCode.setLines(1);
				
				accountsView.addView(txtAccountName);
				accountsView.addView(txtAccountCode);
				
				txtAccountName.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				txtAccountName.getLayoutParams().width = LayoutParams.MATCH_PARENT;
				
				txtAccountCode.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				txtAccountCode.getLayoutParams().width = LayoutParams.MATCH_PARENT;
				
				accounts.add(detail.getAccountCode());
			}
		}
		
		v.findViewById(R.id.btn_ir_image_close_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// INVISIBLE keeps the panel's space in the layout; the info menu action makes it
				// visible again.
				v.findViewById(R.id.section_ir_image_info).setVisibility(View.INVISIBLE);
			}
		});
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the view exists, so getView() is non-null here; with opening page 2 and 5
		// images the header reads image 3 of 5.
		final TextView header = (TextView)getView().findViewById(R.id.header_ir_image);
		header.setText(getString(R.string.image) + " " + (mImagePageNumber+1) + " " + getString(R.string.of) + " " + mIr.getImageCount());
		
		// The adapter is kept across view recreation while this fragment instance lives, so the
		// new pager reuses it and the image cache.
		if (mImagePagerAdapter == null) {
			mImagePagerAdapter = new InvoiceImagePagerAdapter();
		}
		final ViewPager viewpager = (ViewPager)getView().findViewById(R.id.viewpager_ir_invoice_images);
		viewpager.setAdapter(mImagePagerAdapter);
		// Must follow setAdapter, since the pager can only move to a page its adapter reports.
		viewpager.setCurrentItem(mImagePageNumber);
		
		viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int npage) {}
			
			@Override
			public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageSelected(int page) {
				// Email and save read the image at this index, so it must follow every selection.
				mCurrentImagePageNumber = page;
				header.setText(getString(R.string.image) + " " + (mCurrentImagePageNumber+1) + " " + getString(R.string.of) + " " + mIr.getImageCount());
			}
		});
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.image, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Visibility depends on screen size and orientation; onConfigurationChanged invalidates
		// the menu so this runs again after rotation.
		for (int i = 0; i < menu.size(); i++) {
			switch (menu.getItem(i).getItemId()) {
			case R.id.action_image_email:
				menu.getItem(i).setVisible(true);
				break;
			case R.id.action_image_save:
				menu.getItem(i).setVisible(true);
				break;
			case R.id.action_image_overflow:
				menu.getItem(i).setVisible(true);
				break;
			case R.id.action_image_info:
				// Info and next step are hidden on extra-large screens and only offered on smaller
				// ones.
				menu.getItem(i).setVisible(!Common.isXLargeScreen(this.getActivity()));
				break;
			case R.id.action_image_next_step:
				menu.getItem(i).setVisible(!Common.isXLargeScreen(this.getActivity()));
				break;
			case R.id.action_splitview_show_left_pane:
				final MenuItem itemLeftPane = menu.getItem(i);
				// The left pane toggle appears only on extra-large screens held in portrait.
				itemLeftPane.setVisible(Common.isXLargeScreen(this.getActivity()) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_splitview_show_left_pane:
			// In landscape the item is consumed without effect; in portrait the keyboard and
			// drawer are closed before the left pane is toggled.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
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
		case R.id.action_image_info:
			getView().findViewById(R.id.section_ir_image_info).setVisibility(View.VISIBLE);
			return true;
		case R.id.action_image_next_step:
			// The next step screen is only pushed on smaller screens; on extra-large screens the
			// item is still consumed and returns true.
			if (!Common.isXLargeScreen(getActivity())) {
				final WorkflowNextStepFragment fragmentNextStep = new WorkflowNextStepFragment();
				fragmentNextStep.setObjectId(mIr.getIrId());
				fragmentNextStep.setObjectType(Common.ObjectType.INVOICE_REGISTER);
				// Passing this fragment as caller makes didSetNextWorkflowStep run once a step is
				// set.
				fragmentNextStep.setCaller(this);
				
				final FragmentTransaction transaction = getFragmentManager().beginTransaction();
				// The last two animations run when the back stack entry added below is popped.
				transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
				transaction.add(R.id.left_pane, fragmentNextStep, "next_step_fragment");
				transaction.addToBackStack("next_step_fragment");
				transaction.commit();
			}
			return true;
		case R.id.action_image_email:
			// Nothing happens until the selected page's image has been fetched, since the
			// attachment is written from the cached data.
			if (mInvoiceImages[mCurrentImagePageNumber] == null) {
				return true;
			}
			
			SimpleDialog.createWarningDialog(getActivity(), "", getString(R.string.dialog_send_email_with_image),
					getString(R.string.ok), getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
								// Without storage permission this branch only requests it and
								// builds no intent, so the user has to choose email again.
								if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
									ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
								} else {
									// The subject and file name both embed the record id; with id
									// 42 on page 0 the file is invoice_42_image_0.png in the
									// public Pictures folder.
									final String subject = "Invoice Register #" + mIr.getIrId();
									
									final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
									intent.setType("plain/text");
									intent.putExtra(Intent.EXTRA_SUBJECT, subject);
									
									String path = "";
									if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
										final File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
										final String fileName = "invoice_" + mIr.getIrId() + "_image_" + mCurrentImagePageNumber + ".png";
										try {
											root.mkdir();
											final File file = new File(root, fileName);
											final FileOutputStream out = new FileOutputStream(file);
											try {
												// The cached image data is Base64 text and is
												// decoded to raw bytes before writing; the finally
												// block closes the stream even if the write throws.
												out.write(Base64.decode(mInvoiceImages[mCurrentImagePageNumber].getImageData(), Base64.DEFAULT));
											}
											finally {
												out.close();
											}
											path = file.getAbsolutePath();
										}
										catch (Exception e) {
											e.printStackTrace();
											// A failed write logs the error and sends nothing.
											return;
										}
									}
									
									final File attachment = new File(path);
									final ArrayList<Uri> uris = new ArrayList<Uri>();

									// The file is shared through a FileProvider content URI under
									// this authority rather than a raw file path, which the
									// provider must be configured to serve.
									uris.add(FileProvider.getUriForFile(getActivity(), "com.evremex.payscan.provider", attachment));

									intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
									startActivityForResult(intent, 100);
								}
							}
							else {
								Toast.makeText(getActivity(), getString(R.string.dialog_make_external_storage_accessible),
										Toast.LENGTH_SHORT).show();
							}
						}
					},
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}
			);
			return true;
		case R.id.action_image_save:
			if (mInvoiceImages[mCurrentImagePageNumber] == null) {
				return true;
			}
			
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				final File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				// Same name as the email attachment, so saving a page again overwrites the earlier
				// file.
				final String fileName = "invoice_" + mIr.getIrId() + "_image_" + mCurrentImagePageNumber + ".png";
				try {
					root.mkdir();
					final File file = new File(root, fileName);
					final FileOutputStream out = new FileOutputStream(file);
					try {
						out.write(Base64.decode(mInvoiceImages[mCurrentImagePageNumber].getImageData(), Base64.DEFAULT));
					}
					finally {
						out.close();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					return true;
				}
				
				// Scanning the new file makes it visible to gallery apps; the null callback means
				// completion is not awaited.
				MediaScannerConnection.scanFile(getActivity(), 
						new String[] { root.getAbsolutePath() + File.separator + fileName }, 
						new String[] { "image/png" },
						null);
				
				Toast.makeText(getActivity(), getString(R.string.dialog_image_saved), Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(getActivity(), getString(R.string.dialog_make_external_storage_accessible),
						Toast.LENGTH_SHORT).show();
			}
			return true;
		case R.id.action_image_overflow:
			// The overflow item only opens its submenu, so there is nothing to do beyond consuming
			// the click.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the menu so onPrepareOptionsMenu reapplies its orientation rules.
		ActivityCompat.invalidateOptionsMenu(getActivity());
	}
	
	@Override
	public boolean onBackPressed() {
		// On extra-large screens, if this fragment's tag is on top of the back stack, back pops
		// every entry down to and including ir_fragment_phone; returning false leaves handling to
		// the caller.
		if (Common.isXLargeScreen(getActivity())) {
			final FragmentManager.BackStackEntry entry = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1);
			if (entry != null && entry.getName().equals(FRAGMENT_NAME)) {
				getFragmentManager().popBackStack("ir_fragment_phone", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}
	
	/**
	 * The title comes from the error code and the body is the service message when non-empty, else
	 * a generic failure text; Retry starts a new ImageTask for the same page.
	 */
	private void showErrorDialog(final WebServiceUtil.WebServiceErrorCode error, final String errorMessage, final int currentImagePageNumber) {
		// getString and the dialog need an attached activity, so failures while building the
		// dialog are caught and only logged.
		try {
			String msg = getString(R.string.web_service_failed);

			final String errorCodeMessage = WebServiceUtil.getErrorCodeString(getActivity(), error); 
			
			if (errorMessage != null && errorMessage.length() != 0) {
				msg = errorMessage;
			}
			
			SimpleDialog.createWarningDialog(getActivity(), errorCodeMessage, msg, getString(R.string.retry), getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							final ImageTask task = new ImageTask(currentImagePageNumber);
							task.execute();
							dialog.dismiss();
						}
					},
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}
			);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void didSetNextWorkflowStep() {
		// On smaller screens a finished step pops back through ir_fragment_phone and flags the
		// list, if it is still present, to reload.
		if (!Common.isXLargeScreen(getActivity())) {
			getFragmentManager().popBackStack("ir_fragment_phone", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			
			final IrListFragment fragment = (IrListFragment)getFragmentManager().findFragmentByTag("ir_list_fragment");
			if (fragment != null) {
				fragment.setShouldRefreshList(true);
			}
		}
	}
	
	/**
	 * Builds one page view per image, showing a spinner until the image is cached and the decoded
	 * bitmap after.
	 */
	private class InvoiceImagePagerAdapter extends PagerAdapter {
		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes notifyDataSetChanged destroy and rebuild every live
			// page, which is how a newly fetched image replaces its spinner.
			return POSITION_NONE;
		}
		
		@Override
		public View instantiateItem(ViewGroup container, int page) {
			final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View v = inflater.inflate(R.layout.list_item_ir_image, container, false);
			
			final PhotoView image = (PhotoView)v.findViewById(R.id.img_list_item_ir_image);
			final View spinner = v.findViewById(R.id.spinner_list_item_ir_image);
			
			// An empty slot starts a fetch and shows the spinner; a filled slot decodes the bitmap
			// to the display size.
			if (mInvoiceImages[page] == null) {
				final ImageTask task = new ImageTask(page);
				task.execute();
				spinner.setVisibility(View.VISIBLE);
				image.setVisibility(View.GONE);
			}
			else {
				final Display display = getActivity().getWindowManager().getDefaultDisplay();
				final int width = display.getWidth();
				final int height = display.getHeight();
				image.setImageBitmap(Common.decodeBitmap(getActivity(), mInvoiceImages[page].getImageData(), width, height));
				spinner.setVisibility(View.GONE);
				image.setVisibility(View.VISIBLE);
			}
			
			container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return v;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int page, Object object) {
			// The object is the page view returned by instantiateItem, so it can be removed
			// directly.
			container.removeView((View)object);
		}
		
		@Override
		public int getCount() {
			// Page count equals the record's image count, matching the cache array size set in
			// onCreate.
			return mIr.getImageCount();
		}
		
		@Override
		public boolean isViewFromObject(View v, Object object) {
			return v == object;
		}
	}
	
	/**
	 * Fetches one page's image; doInBackground runs off the main thread, and onPostExecute or
	 * onCancelled runs on the main thread to update the cache or report the error.
	 */
	private class ImageTask extends AsyncTask<Void, Void, Void> {
		private final IrImageWs mWebService = new IrImageWs();
		/**
		 * Fixed when the task is created, so the result goes into the slot that was requested even
		 * if the user swipes elsewhere.
		 */
		private final int mImagePageNumber;
		
		public ImageTask(final int imagePageNumber) {
			super();
			mImagePageNumber = imagePageNumber;
		}
		
		@Override
		protected Void doInBackground(final Void... params) {
			try {
				mWebService.setIrId(mIr.getIrId());
				mWebService.setImageIndex(mImagePageNumber);
				mWebService.invoiceRegisterImage(getActivity());
			}
			catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so every
				// exception reaches the error handling there.
				this.cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			try {
				// Only an OK error code fills the cache; any other code shows the retry dialog for
				// this page.
				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					mInvoiceImages[mImagePageNumber] = mWebService.getImage();
					// Triggers the pager rebuild through getItemPosition, so the page now shows
					// its image.
					mImagePagerAdapter.notifyDataSetChanged();
				}
				else {
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mImagePageNumber);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onCancelled() {
			try {
				// This error message gets a certificate alert whose acceptance reruns the fetch
				// for this page; any other cancellation shows the retry dialog.
				if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
					Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
						@Override
						public void accepted() {
							final ImageTask imageTask = new ImageTask(mImagePageNumber);
							imageTask.execute();
						}
					}).show();
				}
				else {
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mImagePageNumber);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
