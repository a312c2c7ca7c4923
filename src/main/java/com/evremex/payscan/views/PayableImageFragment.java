/*
 * Shows the invoice images of one payable in a swipeable pager and, beside it, an info panel with
 * the invoice number, amount, date and the distinct properties and GL accounts of its details.
 * Each page's image is fetched on demand by a background ImageTask and cached in an array indexed
 * by page. Once cached, the options menu can save the current page as a PNG in the public Pictures
 * folder or email it through a FileProvider URI. The menu can also toggle the split view's left
 * pane or open the next workflow step. A payable must be set, or restored from saved state, before
 * onCreate, because the image cache is sized from its image count.
 */
package com.evremex.payscan.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.evremex.payscan.classes.IrImage;
import com.evremex.payscan.classes.Payable;
import com.evremex.payscan.classes.PayableDetail;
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
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Serves as a WorkflowNextStepCaller, so the next-step fragment it opens can call back into it,
 * and as a BackKeyListener, whose onBackPressed returns true when it has consumed the key.
 */
public class PayableImageFragment extends Fragment implements WorkflowNextStepCaller, BackKeyListener {
	/**
	 * Compared against the name of the top back stack entry in onBackPressed.
	 */
	public static final String FRAGMENT_NAME = "payable_image_fragment";
	
	//********* ATTRIBUTES *********
	
	// Data
	private Payable mPayable = null;
	/**
	 * Page shown first when the pager is built; the header text also starts from it.
	 */
	private int mImagePageNumber = 0;
	/**
	 * Page the user is on now; updated on every swipe and read by save, email and
	 * onSaveInstanceState.
	 */
	private int mCurrentImagePageNumber = 0;
	/**
	 * Holds one slot per image; a null slot means that page has not been loaded yet.
	 */
	private IrImage[] mInvoiceImages;
	
	// Views
	private PayableImagePagerAdapter mImagePagerAdapter;
	private DrawerController mDrawerController;
	private SplitViewController mSplitViewController;
	
	//********* GETTERS AND SETTERS *********
	
	public void setPayable(Payable payable) {
		this.mPayable = payable;
	}
	
	/**
	 * Sets both fields so that saving state before any swipe still keeps the requested page.
	 */
	public void setImagePageNumber(int imagePageNumber) {
		this.mImagePageNumber = imagePageNumber;
		this.mCurrentImagePageNumber = imagePageNumber;
	}
	
	public void setDrawerController(DrawerController drawerController) {
		this.mDrawerController = drawerController;
	}
	
	public void setSplitViewController(SplitViewController splitViewController) {
		this.mSplitViewController = splitViewController;
	}
	
	//********* FRAGMENT LIFECYCLE *********
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Restores only when a payable was saved; otherwise the payable is expected to have come
		// through setPayable.
		if (savedInstanceState != null && savedInstanceState.getSerializable("payable") != null) {
			this.mPayable = (Payable) savedInstanceState.getSerializable("payable");
			this.mImagePageNumber = savedInstanceState.getInt("image_page_number");
			this.mCurrentImagePageNumber = this.mImagePageNumber;
		}
		// The cache is not written to the bundle, so a recreated fragment starts with every slot
		// null and fetches its images again.
		this.mInvoiceImages = new IrImage[this.mPayable.getImageCount()]; 
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.mPayable != null) outState.putSerializable("payable", this.mPayable);
		// Saves the current page rather than the starting one, so after a rotation the pager
		// reopens where the user left it.
		outState.putInt("image_page_number", this.mCurrentImagePageNumber);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {    	
        final View view = inflater.inflate(R.layout.payable_image, container, false);
        
        // invoice related info
        TextView invoiceHeader = (TextView) view.findViewById(R.id.lbl_payable_image_info_invoice_number);
        invoiceHeader.setText(mPayable.getInvoiceNumber());
        
        TextView totalAmount = (TextView) view.findViewById(R.id.lbl_payable_image_info_total_amount);
        String tranCurrencyCode = mPayable.getTranCurrencyCode();
        // The formatter comes from the transaction currency code, so the total is shown in the
        // payable's own currency.
        NumberFormat currencyFormatter = Formatter.getCurrencyFormatter(tranCurrencyCode);
        totalAmount.setText(currencyFormatter.format(mPayable.getTotalAmount()));
        
        TextView invoiceDate = (TextView) view.findViewById(R.id.lbl_payable_image_info_invoice_date);
        invoiceDate.setText(Formatter.fromCalendarToString(mPayable.getInvoiceDate(), java.text.DateFormat.MEDIUM));
        
        // property and GL accounts
        Set<String> propertyNamesShown = new HashSet<String>();
        Set<String> glAccountCodesShown = new HashSet<String>();
        LinearLayout propertyRoot = (LinearLayout) view.findViewById(R.id.root_payable_image_info_property);
        LinearLayout glAccountRoot = (LinearLayout) view.findViewById(R.id.root_payable_image_info_gl_accounts);
    	for (PayableDetail pd : mPayable.getDetails()) {
    		
    		// The check is keyed on the property name. When two details share a name but have
    		// different codes, only the first code appears.
    		if (!propertyNamesShown.contains(pd.getPropertyName())) {
	    		TextView property = new TextView(getActivity());
	    		property.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
	    		property.setText(pd.getPropertyName());
	    		property.setTextColor(Color.WHITE);
	    		property.setTextSize(14);
	    		property.setLines(1);
	    		
	    		TextView propertyCode = new TextView(getActivity());
	    		propertyCode.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
	    		propertyCode.setText(pd.getPropertyCode());
	    		propertyCode.setTextColor(Color.WHITE);
	    		propertyCode.setTextSize(12);
	    		propertyCode.setLines(1);
	    		
	    		propertyRoot.addView(property);
	    		propertyRoot.addView(propertyCode);
	    		
	    		// Layout params are read only after addView, because LinearLayout gives a child
	    		// default params when it is added without any.
	    		property.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
	    		property.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
	    		
	    		propertyCode.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
	    		propertyCode.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
	    		
	    		propertyNamesShown.add(pd.getPropertyName());
    		}
    		
    		// GL accounts are deduplicated by code, while the visible text is the description.
    		if (!glAccountCodesShown.contains(pd.getGLAccountCode())) {
	    		TextView glAccount = new TextView(getActivity());
	    		glAccount.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
	    		glAccount.setText(pd.getGLAccountDescription());
	    		glAccount.setTextColor(Color.WHITE);
	    		glAccount.setTextSize(14);
	    		glAccount.setLines(1);
	    		
	    		TextView glAccountCode = new TextView(getActivity());
	    		glAccountCode.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
	    		glAccountCode.setText(pd.getGLAccountCode());
	    		glAccountCode.setTextColor(Color.WHITE);
	    		glAccountCode.setTextSize(12);
	    		glAccountCode.setLines(1);
	    		
	    		glAccountRoot.addView(glAccount);
	    		glAccountRoot.addView(glAccountCode);
	    		
	    		glAccount.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
	    		glAccount.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
	    		
	    		glAccountCode.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
	    		glAccountCode.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
	    		
	    		glAccountCodesShown.add(pd.getGLAccountCode());
    		}
    	}    	
        
        // INVISIBLE keeps the section's space in the layout. The info menu item sets it back to
        // VISIBLE.
        view.findViewById(R.id.btn_payable_image_close_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view.findViewById(R.id.section_payable_image_info).setVisibility(View.INVISIBLE);
			}
		});
        
        return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        // Shows a 1-based "Image N of M" header. For example, page index 0 of a payable with 3
        // images reads "Image 1 of 3".
        final TextView header = (TextView) getView().findViewById(R.id.header_payable_image);
        header.setText(
    		getString(R.string.image) + " " + (mImagePageNumber + 1) + " " + getString(R.string.of) + " " + mPayable.getImageCount()
        );
        
        // Keeps an existing adapter when the view is rebuilt.
        if (mImagePagerAdapter == null) {
        	mImagePagerAdapter = new PayableImagePagerAdapter();
        }
        
        ViewPager viewPager = (ViewPager) getView().findViewById(R.id.viewpager_payable_invoice_images);
	    viewPager.setAdapter(mImagePagerAdapter);
        // Runs after setAdapter so the requested page index exists in the pager.
        viewPager.setCurrentItem(mImagePageNumber);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	
			@Override
			public void onPageSelected(int newPage) {
				// Keeps the field in step with the visible page, because save and email act on
				// this index.
				PayableImageFragment.this.mCurrentImagePageNumber = newPage;
				header.setText(
					getString(R.string.image) + " " + 
					(PayableImageFragment.this.mCurrentImagePageNumber + 1) + " " +
					getString(R.string.of) + " " +
					PayableImageFragment.this.mPayable.getImageCount()
			    );
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        });
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.image, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Save, email and overflow are always shown. The left-pane toggle shows only on
		// extra-large screens in portrait, and next step and info only on smaller screens.
		for (int i = 0; i < menu.size(); i++) {
			switch (menu.getItem(i).getItemId()) {
				case R.id.action_image_save:
					menu.getItem(i).setVisible(true);
					break;
				case R.id.action_image_email:
					menu.getItem(i).setVisible(true);
					break;
				case R.id.action_splitview_show_left_pane:
					menu.getItem(i).setVisible(
						Common.isXLargeScreen(getActivity()) && 
						getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
					);
		            break;
				case R.id.action_image_next_step:
					menu.getItem(i).setVisible(!Common.isXLargeScreen(getActivity()));
					break;
				case R.id.action_image_info:
					menu.getItem(i).setVisible(!Common.isXLargeScreen(getActivity()));
					break;
				case R.id.action_image_overflow:
					menu.getItem(i).setVisible(true);
					break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Context context = getActivity();
		switch (item.getItemId()) {
		    // this option ONLY shows on smartphones
			case R.id.action_image_info:
				View view = getView();
				view.findViewById(R.id.section_payable_image_info).setVisibility(View.VISIBLE);
				return true;
			case R.id.action_splitview_show_left_pane:
				// In landscape the item is consumed without any effect.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					Common.hideSoftKeyboard(getView());
					// Closes the drawer before toggling the pane.
					mDrawerController.hideDrawer();
		            if (mSplitViewController.isLeftPaneVisible()) {
		            	mSplitViewController.hideLeftPane();
		            } else {
		            	mSplitViewController.showLeftPane();
		            }
				}
				return true;
			case R.id.action_image_email:
				// Does nothing until the current page's image has loaded, but still reports the
				// item as handled.
				if (mInvoiceImages[mCurrentImagePageNumber] != null) {
					SimpleDialog.createWarningDialog(
						getActivity(), 
						"", 
						getString(R.string.dialog_send_email_with_image), 
						getString(R.string.ok), 
						getString(R.string.cancel), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// make email intent
								Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				 				// The subject carries the payable's id, and the attachment is
				 				// added further down.
				 				intent.setType("plain/text");
				 				intent.putExtra(
				 					Intent.EXTRA_SUBJECT, "Payable #" + mPayable.getHmy()
			 					);
	
				 				// make image file to use as attachment
				 				String imagePath = "";
				 				// Without mounted external storage no file is written, the path
				 				// stays empty and the toast below is shown instead.
				 				if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					 				File imageDirectory = Environment.getExternalStoragePublicDirectory(
								 		Environment.DIRECTORY_PICTURES
							 		);
							    	// Uses the same name pattern as Save, so both write to the
							    	// same file. For example, id 42 on page 0 gives
							    	// payable_42_image_0.png.
							    	String imageFileName = (
						    			"payable" + "_" + 
			    			    		mPayable.getHmy() + "_" + 
			    			    		"image" + "_" + mCurrentImagePageNumber + ".png"
		    			    		);
		
							    	try {
								    	// The result of mkdir is ignored. If the directory cannot
								    	// be created, opening the stream throws and the catch
								    	// below empties the path.
								    	imageDirectory.mkdir();
							    		File file = new File(imageDirectory, imageFileName);
								    	FileOutputStream stream = new FileOutputStream(file);
								    	try {
									    	// The image is held as a base64 string and decoded to
									    	// raw bytes, which are written unchanged under a .png
									    	// name.
									    	byte[] imageData = Base64.decode(
								    			mInvoiceImages[mCurrentImagePageNumber].getImageData(), 
								    			Base64.DEFAULT
								    		);
									    	stream.write(imageData);
								    	} finally {
									    	stream.close();
								    	}
								    	imagePath = file.getAbsolutePath();
							    	} catch (Exception e) {
							    		e.printStackTrace();
							    		// An empty path is the only failure signal checked after
							    		// this block.
							    		imagePath = "";
							    	} 
				 				} 
		
				 				if (imagePath.length() == 0) {
				 					Toast.makeText(
				 						context,
				 						getString(R.string.dialog_make_external_storage_accessible), 
				 						Toast.LENGTH_SHORT
				 					).show();
				 					return;
				 				}
				 				
				 				// add image attachment to email
				 				File imageFile = new File(imagePath);
				 				ArrayList<Uri> uris = new ArrayList<Uri>();
				 				// FileProvider gives the mail app a content URI in place of a file
				 				// path. The authority string has to match the provider declared
				 				// for the app.
				 				uris.add(FileProvider.getUriForFile(context, "com.evremex.payscan.provider", imageFile));
				 				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				 				
				 				// go to phone's email client
				 				startActivityForResult(intent, 100);
							}
						}, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}
					);
				}
			    return true;
			case R.id.action_image_save:
				// Behaves like the email branch, but writes the file and then announces it to the
				// media scanner.
				if (mInvoiceImages[mCurrentImagePageNumber] != null) {
					if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
						File imageDirectory = Environment.getExternalStoragePublicDirectory(
					 		Environment.DIRECTORY_PICTURES
				 		);
				    	String imageFileName = (
			    			"payable" + "_" + 
		    			    mPayable.getHmy() + "_" + 
		    			    "image" + "_" + mCurrentImagePageNumber + ".png"
	    			    );
				    	
				    	try {
					    	imageDirectory.mkdir();
				    		File file = new File(imageDirectory, imageFileName);
					    	FileOutputStream stream = new FileOutputStream(file);
					    	try {
						    	byte[] imageData = Base64.decode(
					    			mInvoiceImages[mCurrentImagePageNumber].getImageData(), 
					    			Base64.DEFAULT
					    		);
						    	stream.write(imageData);
					    	} finally {
						    	stream.close();
					    	}
				    	} catch (Exception e) {
				    		e.printStackTrace();
				    		Toast.makeText(
				    			getActivity(),
				    			getString(R.string.dialog_make_external_storage_accessible), 
				    			Toast.LENGTH_SHORT
				    		).show();
				    		// Returns early so that no scan or success toast follows a failed
				    		// write.
				    		return true;
				    	} 
				    	
				    	// Asks the media scanner to index the new file, so gallery apps can list
				    	// it.
				    	MediaScannerConnection.scanFile(
				    		getActivity(), 
				    		new String[]{ 
				    		    imageDirectory.getAbsolutePath() + File.separator + imageFileName
				    		}, 
				    		new String[] { "image/png" }, 
				    		null
				    	);
				    	
				    	Toast.makeText(
				    	    getActivity(), 
				    	    getString(R.string.dialog_image_saved), 
				    	    Toast.LENGTH_SHORT
				    	).show();
					} else {
						Toast.makeText(
							getActivity(),
							getString(R.string.dialog_make_external_storage_accessible), 
							Toast.LENGTH_SHORT
						).show();
					}
				}
			    return true;
			case R.id.action_image_next_step:
				// Repeats the menu's screen-size rule in case the item is triggered anyway.
				if (!Common.isXLargeScreen(context)) {
					WorkflowNextStepFragment fragment = new WorkflowNextStepFragment();
					fragment.setObjectId(mPayable.getHmy());
					fragment.setObjectType(Common.ObjectType.PAYABLE);
					fragment.setCaller(this);
					FragmentManager manager = getFragmentManager();
					FragmentTransaction transaction = manager.beginTransaction();
					transaction.setCustomAnimations(
						R.anim.slide_in_right, 
						R.anim.slide_out_left, 
						R.anim.slide_in_left, 
						R.anim.slide_out_right
					);
					// Adds the fragment into the left_pane container and pushes it on the back
					// stack, so Back returns to this image view.
					transaction.add(R.id.left_pane, fragment, "next_step_fragment");
					transaction.addToBackStack("next_step_fragment");
					transaction.commit();
				}
				return true;
		    case R.id.action_image_overflow:
		        return true;
		    default:
		    	return super.onOptionsItemSelected(item);
	    }
	}
	
	//********* LIFECYCLE *********
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Asks the menu to be rebuilt, so onPrepareOptionsMenu re-checks the orientation rule for
		// the left-pane toggle.
		ActivityCompat.invalidateOptionsMenu(getActivity());
	}
	
	@Override
	public boolean onBackPressed() {
		// On extra-large screens, when this fragment is the top back stack entry, pops back to and
		// including "payable_fragment_phone" and reports the key as consumed.
		if (Common.isXLargeScreen(getActivity())) {
			FragmentManager manager = getFragmentManager();
			FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(
				manager.getBackStackEntryCount() - 1
			);
			if (entry != null && entry.getName().equals(FRAGMENT_NAME)) {
				getFragmentManager().popBackStack("payable_fragment_phone", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				return true;
			}
		}
		// False lets the host handle Back normally.
		return false;
	}
	
    //********* INNER CLASSES *********
	
	private class PayableImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// One page per image of the payable, matching the length of the cache array.
			return mPayable.getImageCount();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's view is also its key object.
			return view == object;
		}

		@Override
		public View instantiateItem(ViewGroup container, int pageNumber) {
			
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View view = inflater.inflate(R.layout.list_item_ir_image, container, false);
		    final View spinner = view.findViewById(R.id.spinner_list_item_ir_image);
		    final PhotoView imageView = (PhotoView) view.findViewById(R.id.img_list_item_ir_image);
		    
		    // An unloaded page shows a spinner and starts a fetch. When the fetch succeeds, the
		    // task fills the slot and calls notifyDataSetChanged, which rebuilds the page through
		    // this method again.
		    if (mInvoiceImages[pageNumber] == null) {
		    	new ImageTask(pageNumber).execute();
		    	
		    	spinner.setVisibility(View.VISIBLE);
		    	imageView.setVisibility(View.GONE);
		    } else {
		    	// get width and height of screen
		    	Display display = getActivity().getWindowManager().getDefaultDisplay();
		    	// The screen size is passed to decodeBitmap so the bitmap is decoded at a scale
		    	// suited to the display.
		    	int width = display.getWidth();
		    	int height = display.getHeight();
			    imageView.setImageBitmap(
		    		Common.decodeBitmap(
	    			PayableImageFragment.this.getActivity(), 
	    			mInvoiceImages[pageNumber].getImageData(), 
	    			width, height
			    )); // use base64
			    
		    	spinner.setVisibility(View.GONE);
		    	imageView.setVisibility(View.VISIBLE);
		    }

			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return view;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager destroy and re-instantiate every page on
			// notifyDataSetChanged, which is how a finished fetch replaces its spinner.
			return POSITION_NONE; 
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			container.removeView(view);
		}
	}

	/**
	 * Fetches one page's image and stores it in the cache slot for the page index it was built
	 * with.
	 */
	private class ImageTask extends AsyncTask<Void, Void, Void> {
		private final IrImageWs mWebService;
		private final int mImagePageNumber;
		
		public ImageTask(int pageNumber) {
			this.mWebService = new IrImageWs();
			this.mImagePageNumber = pageNumber;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The register id and image index must be set before invoiceRegisterImage runs.
				mWebService.setIrId(mPayable.getInvoiceRegisterId());
				mWebService.setImageIndex(mImagePageNumber);
				mWebService.invoiceRegisterImage(getActivity());
			} catch (Exception e) {
				// Stores the exception message and cancels, so AsyncTask calls onCancelled instead
				// of onPostExecute.
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try { 
				// The image is cached only on an OK code. Any other code opens the retry dialog
				// for the same page.
				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					PayableImageFragment.this.mInvoiceImages[mImagePageNumber] = mWebService.getImage();
					mImagePagerAdapter.notifyDataSetChanged();
				} else {
					showErrorDialog(
						mWebService.getErrorCode(), mWebService.getErrorMessage(), this.mImagePageNumber
					);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onCancelled() {
			try {
				// This one error message opens the certificate dialog. Accepting it starts a fresh
				// task for the same page.
				if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
					Common.getInvalidCertificateAlertDialog(
						PayableImageFragment.this.getActivity(), 
						new Common.OnInvalidCertificateAcceptance() {
							@Override
							public void accepted() {
								new ImageTask(mImagePageNumber).execute();
							}
						}
					).show();
				} else { 
					showErrorDialog(
						mWebService.getErrorCode(), mWebService.getErrorMessage(), this.mImagePageNumber
					);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
    /**
     * Shows a warning dialog titled with the error code's text. Retry starts a new ImageTask for
     * the given page; Cancel only dismisses.
     */
    private void showErrorDialog(WebServiceUtil.WebServiceErrorCode errorCode, String errorMessage, final int pageNumber) {
    	try {
	    	// A null or empty message is replaced by the generic web-service failure text.
	    	if (errorMessage == null || errorMessage.length() == 0) {
	    		 errorMessage = getString(R.string.web_service_failed);
	    	}
	    	
		    String errorCodeString = WebServiceUtil.getErrorCodeString(getActivity(), errorCode);
		    SimpleDialog.createWarningDialog(
		    	getActivity(), 
		    	errorCodeString, 
		    	errorMessage, 
		    	getString(R.string.retry), 
		    	getString(R.string.cancel), 
		    	new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new ImageTask(pageNumber).execute();
					dialog.dismiss();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

	@Override
	public void didSetNextWorkflowStep() {
		// Only on smaller screens, pops back to and including "payable_fragment_phone". It then
		// flags the payable list, when one is found, to refresh itself.
		if (!Common.isXLargeScreen(getActivity())) {
			FragmentManager manager = getFragmentManager();
			manager.popBackStack(
				"payable_fragment_phone", FragmentManager.POP_BACK_STACK_INCLUSIVE
			);
			PayableListFragment listFragment = (PayableListFragment) manager.findFragmentByTag(
				"payable_list_fragment"
			);
			if (listFragment != null) {
				listFragment.setShouldRefreshList(true);
			}
		}
	}

}
