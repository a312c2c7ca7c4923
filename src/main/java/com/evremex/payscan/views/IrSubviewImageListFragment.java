/*
 * Shows a grid of thumbnails for one Ir record, sized from the screen width and a column-count
 * resource, and loads any missing thumbnails with one background web service task per image. The
 * setters must be called before the activity is created, because onActivityCreated reads mIr at
 * once. mThumbnailStrings is shared by the adapter and the tasks, and a null or empty entry means
 * the thumbnail is not loaded yet. Tapping a thumbnail puts a phone fragment in the left pane and
 * an image fragment, opened at that page, in the right pane.
 */
package com.evremex.payscan.views;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Ir;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.util.SplitViewController;
import com.evremex.payscan.webservices.IrThumbnailWs;
import com.evremex.payscan.webservices.WebServiceUtil;

public class IrSubviewImageListFragment extends Fragment implements BackKeyListener {
	
	private IrThumbnailAdapter mThumbnailAdapter;
	/**
	 * One slot per image, where the slot index is the image number minus one. The adapter is given
	 * this same array, so a write here shows in the grid once notifyDataSetChanged runs.
	 */
	private String[] mThumbnailStrings;
	private Ir mIr;
	private SwipeRefreshLayout mRefreshView;
	private PopupController mPopupController;
	private SplitViewController mSplitViewController;
	private DrawerController mDrawerController;
	
	
	/**
	 * Must be set before onActivityCreated, which uses mIr with no null check.
	 */
	public void setIr(Ir ir) {
		
		mIr = ir;
		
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
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.ir_subview_images, container, false);
		
	}	

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		Common.isUserActive(getActivity());
		
		//set the number of images text
		final int count = mIr.getImageCount();
		((TextView) getView().findViewById(R.id.lbl_ir_subview_images_count)).setText(Integer.toString(count) + " " + getString(R.string.images));
		
		//initialize the thumbnail string array if it hasnt been already initialized
		boolean refresh = false;
		// The array is created only the first time, so thumbnails already loaded are kept when the
		// view is recreated. Its length stays at the first image count.
		if (mThumbnailStrings == null) {
			
			mThumbnailStrings = new String[count];
			
		}
		// If the count is zero, the loop does not run and refresh stays false.
		for (String string : mThumbnailStrings) {
			
			if (string == null || string.length() == 0) {
				
				refresh = true;
				break;
				
			}
			
		} //end for loop
		
		//get the display width to intelligently size the thumbnails based on the number of columns
		final WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		final int width = wm.getDefaultDisplay().getWidth();
		
		int viewWidth = width;
		// A width that is not portrait is scaled by 0.7, so 1280 px becomes 896.
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			
			//we are in landscape mode, the view is only 70%			
			viewWidth = (int) ((double) viewWidth * 0.7d);
			
		}
		
		//set the thumbnail dimensions
		final int columnCount = getResources().getInteger(R.integer.thumbnail_column_count);
		// Integer division: 896 px over 4 columns gives thumbnails of 224 px, and 1000 px over 3
		// columns gives 333 px with 1 px left over.
		final int thumbLength = viewWidth / columnCount;
		
		//set the grid view
		mThumbnailAdapter = new IrThumbnailAdapter(getActivity(), R.layout.list_item_thumbnail, mThumbnailStrings, thumbLength);
		final GridView imageGrid = (GridView) getView().findViewById(R.id.grid_ir_subview_images);
		
		//set the height based on how many rows
		ViewGroup.LayoutParams imageGridParams = imageGrid.getLayoutParams();
		// Rows are rounded up so a partial row still counts. For example, 10 images in 4 columns
		// gives ceil(2.5) = 3 rows, and a height of 3 * 224 + 20 = 692 px.
		final double rowCount = Math.ceil((double) mIr.getImageCount() / (double) columnCount);
		imageGridParams.height = (int) ((double) thumbLength * rowCount + 20);
		imageGrid.setColumnWidth(thumbLength);
		imageGrid.setNumColumns(columnCount);
		imageGrid.setAdapter(mThumbnailAdapter);
		
		//set on click listener
		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// position is zero-based and is passed unchanged as the image page number.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				//first push the iregister phone fragment
				IrFragmentPhone fragmentPhone = new IrFragmentPhone();
				fragmentPhone.setIrId(mIr.getIrId());
				fragmentPhone.setIsInfoPane(true);
				fragmentPhone.setPopupController(mPopupController);
				// Both panes use separate transactions, and each is added to the back stack.
				// Because the image transaction is committed second, back pops the right pane
				// first and the left pane next.
				FragmentManager manager = getFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
				transaction.replace(R.id.left_pane, fragmentPhone, "ir_fragment_phone");
				transaction.addToBackStack("ir_fragment_phone");
				transaction.commit();				
				
				//show the image fragment in the right hand pane
				IrImageFragment irImageFragment = new IrImageFragment();
				irImageFragment.setIr(mIr);
				irImageFragment.setImagePageNumber(position);
				irImageFragment.setDrawerController(mDrawerController);
				irImageFragment.setSplitViewController(mSplitViewController);
				FragmentManager imageManager = getFragmentManager();
				FragmentTransaction imageTransaction = imageManager.beginTransaction();
				imageTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
				imageTransaction.replace(R.id.right_pane, irImageFragment, "image_fragment");
				imageTransaction.addToBackStack("image_fragment");
				imageTransaction.commit();
				
			}
			
		}); 
		
		//pull to refresh
		mRefreshView = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_view);
		// Pull to refresh fetches every thumbnail again, including ones already loaded.
		mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			public void onRefresh() {
				
				refreshAll();
				
			}
			
		});
		
		//if any thumbnail is still missing, then do refresh
		if (refresh) {
			
			refreshAll();
			
		}
		
	} //end onActivityCreated
	
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		Common.isUserActive(getActivity());
		
	}
	
	
	/**
	 * Recomputes the thumbnail size for the new orientation, reusing the existing adapter and
	 * array. It returns early when there is no view, because the grid lookup needs one.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
		if (getView() == null) {
			
			return;
			
		}
		
		//same code as onActivityCreated, see above
		final WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		final int width = wm.getDefaultDisplay().getWidth();
		final int maxColumnCount = getResources().getInteger(R.integer.thumbnail_column_count);
		
		int viewWidth = width;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
			//we are in landscape mode, the view is only 70%			
			viewWidth = (int) ((double) viewWidth * 0.7d);
			
		}
		
		//set the thumbnail dimensions
		final int columnCount = maxColumnCount;
		final int thumbLength = viewWidth / columnCount; //always fill to the edges!
		
		//set the grid view
		final GridView imageGrid = (GridView) getView().findViewById(R.id.grid_ir_subview_images);	
		
		//set the height based on how many rows
		ViewGroup.LayoutParams imageGridParams = imageGrid.getLayoutParams();
		final double rowCount = Math.ceil((double) mIr.getImageCount() / (double) columnCount);
		imageGridParams.height = (int) ((double) thumbLength * rowCount + 20);
		imageGrid.setColumnWidth(thumbLength);
		// The adapter gets the new width so its cells match the grid column width, and
		// notifyDataSetChanged redraws them.
		mThumbnailAdapter.setColumnWidth(thumbLength);			
		mThumbnailAdapter.notifyDataSetChanged();
		
	}
	
	
	/**
	 * Image numbers sent to the service are one-based, from 1 to count, to match slot i - 1. Each
	 * image gets its own task.
	 */
	private void refreshAll() {
		
		// With no images, no task would ever stop the spinner, so it is stopped directly in the
		// else branch.
		if (mIr.getImageCount() > 0) {
			
			for (int i = 1; i <= mIr.getImageCount(); i++) {
				
				new ThumbnailTask(i).execute();
				
			}
			
		}
		else {
		
			//there are no images to refresh!
			mRefreshView.setRefreshing(false);
			
		}
		
	} //end refresh all
	
	
	/**
	 * Uses moreInformation as the message when it is non-empty, or the generic failure text
	 * otherwise. The dialog title comes from the error code. Any exception, such as one raised
	 * while the fragment is detached, is only printed.
	 */
	private void showErrorDialog(final WebServiceUtil.WebServiceErrorCode errorCode, String moreInformation) {
		
		try {
			
			String message;
			if (moreInformation != null && moreInformation.length() != 0) {
				
				message = moreInformation;
				
			}
			else {
				
				message = getString(R.string.web_service_failed);
				
			}
			
			SimpleDialog.createInformationDialog(
					getActivity(),
					WebServiceUtil.getErrorCodeString(getActivity(), errorCode),
					message
			);
			
		}
		catch (Exception e) {
			
			e.printStackTrace();
			
		}
		
	} //end error dialog
	
	
	/**
	 * Fetches one thumbnail. It marks the slot as loading before the work, stores the data after
	 * it, and cancels itself on an exception so that onCancelled reports the error instead of
	 * onPostExecute.
	 */
	private class ThumbnailTask extends AsyncTask<Void, Void, Void> {
		
		private final IrThumbnailWs mWebService;
		private final int mIndex;
		
		public ThumbnailTask(int i) {
			
			mWebService = new IrThumbnailWs();
			mIndex = i;
			
		}
		
		
		@Override
		protected void onPreExecute() {
			
			try {
				
				//mark the thumbnail as loading
				mThumbnailStrings[mIndex - 1] = "";
				mThumbnailAdapter.notifyDataSetChanged();
				
			}
			catch (Exception e) {
				
				e.printStackTrace();
				
			}
			
		}
		
		
		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				
				mWebService.setImageNumber(mIndex);
				mWebService.setIrId(mIr.getIrId());
				mWebService.invoiceRegisterThumbnail(getActivity());
				
			}
			catch (Exception e) {
				// The message is saved for onCancelled to inspect. cancel(true) makes AsyncTask
				// call onCancelled rather than onPostExecute.
				mWebService.setErrorMessage(e.getMessage());
				
				this.cancel(true);
				
			}
			
			return null;
			
		}
		
		
		@Override
		protected void onPostExecute(Void v) {
			
			try {
				
				// When the result is not OK and no exception was thrown, the slot is left empty
				// and no dialog is shown.
				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					
					//set the image data
					mThumbnailStrings[mIndex - 1] = mWebService.getThumbnailData();
					mThumbnailAdapter.notifyDataSetChanged();
					
					// The spinner is stopped only when every slot holds non-empty data, so the
					// last task to succeed stops it.
					boolean donesies = true;
					for (String string : mThumbnailStrings) {
						
						if (string == null || string.length() == 0) {
							donesies = false;
							break;
						}
						
					} //end for loop
					
					if (donesies) {
						
						mRefreshView.setRefreshing(false);
						
					}
					
				} //end if web service return ok
				
			}
			catch (Exception e) {
				
				e.printStackTrace();
				
			}
			
		} //end post execute
		
		
		@Override
		protected void onCancelled() {
			
			try {
				
				// A certificate pin failure is recognised by its exact message text. When the user
				// accepts, a new task retries only this image, because an AsyncTask instance can
				// be executed only once.
				if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
					
					Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
						
						@Override
						public void accepted() {
							
							ThumbnailTask task = new ThumbnailTask(mIndex);
							task.execute();
							
						} 
						
					}).show();
					
				} else {
				
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
					
				}
				
			}
			catch (Exception e) {
				
				e.printStackTrace();
				
			}
			
		}
		
	} //end thumbnail task


	/**
	 * Always returns false; this fragment takes no action of its own on the back key.
	 */
	@Override
	public boolean onBackPressed() {

		return false;
		
	}

}
