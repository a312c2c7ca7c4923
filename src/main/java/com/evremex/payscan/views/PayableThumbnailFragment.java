/*
 * Shows a grid of thumbnails for each image of a payable and opens a tapped image in the left
 * pane. When the activity is created it sizes a string array to the payable's image count, builds
 * the adapter on that array and, if any slot is empty, starts one ThumbnailTask per image. Each
 * task blanks its slot, fetches that image and writes it back, then stops the refresh spinner once
 * no slot is empty. mDisplayingDialog keeps several failing tasks from stacking error dialogs.
 * setPayable must be called before the activity is created.
 */
package com.evremex.payscan.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Payable;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.webservices.IrThumbnailWs;
import com.evremex.payscan.webservices.WebServiceUtil;

public class PayableThumbnailFragment extends Fragment implements BackKeyListener
{
	public static final String FRAGMENT_NAME = "payable_thumbnail_fragment";
	/**
	 * Matched in onActivityResult; an OK result with this code returns to the payable list and
	 * flags it for refresh.
	 */
	public static final int IMAGE_NEXT_STEP_REQUEST_CODE = 100;
	
	private PayableThumbnailAdapter mAdapter;
	private SwipeRefreshLayout mRefreshView;
	/**
	 * Shared with the adapter: slot i holds the data for image number i + 1, and an empty slot
	 * means that image is still loading or failed.
	 */
	private String[] mThumbnailStrings;
	private Payable mPayable;
	private boolean mDisplayingDialog = false;
	
	public void setPayable(Payable payable)
	{
		mPayable = payable;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.payable_thumbnail, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		Common.isUserActive(getActivity());
		
		mRefreshView = (SwipeRefreshLayout)getView().findViewById(R.id.refresh_view);
		mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				refreshAll();
			}
		});
		
		int imgCount = mPayable.getImageCount();

		TextView tv = (TextView)getView().findViewById(R.id.header_payable_thumbnail);
		tv.setText(getString(R.string.header_payable_thumbnail) + " (" + imgCount + ")");
		
		boolean refresh = false;

		// Allocated only when null, so thumbnails this instance already holds are kept and not
		// fetched again.
		if (mThumbnailStrings == null)
		{
			mThumbnailStrings = new String[imgCount];
		}

		// A new array holds only nulls, so the first display fetches every image; with an image
		// count of 0 nothing is fetched.
		for (String thumbnail : mThumbnailStrings)
		{
			if (thumbnail == null || thumbnail.length() == 0)
			{
				refresh = true;
				break;
			}
		}
		
		final int columnWidth = (int)getResources().getDimension(R.dimen.thumbnail_width);
		
		mAdapter = new PayableThumbnailAdapter(getActivity(), R.layout.list_item_thumbnail, mThumbnailStrings,
		columnWidth);
		
		GridView gridView = (GridView)getView().findViewById(R.id.grid_payable_thumbnail);
		gridView.setColumnWidth(columnWidth);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
		    	showImage(position);
			}
		});
		
		updateColumnSize(getResources().getConfiguration());
		
		if (refresh)
		{
			refreshAll();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		Common.isUserActive(getActivity());
	}
		
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// check if landscape here and set spacing and num columns
		updateColumnSize(newConfig);
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK && requestCode == IMAGE_NEXT_STEP_REQUEST_CODE)
		{
			// With flags 0 the back stack is popped down to the payable list entry, which itself
			// stays.
			getFragmentManager().popBackStack("payable_list_fragment", 0);
			PayableListFragment list = (PayableListFragment)getFragmentManager()
			                                                .findFragmentByTag("payable_list_fragment");
			
			if (list != null)
			{
				list.setShouldRefreshList(true);
			}
		}
	}
	
	/**
	 * Fits as many thumbnail-width columns as the usable width allows and spreads the leftover
	 * space as spacing. On an extra-large screen in landscape, by the current resources
	 * configuration, only 70% of the display width is used. For example, a width of 1000 and a
	 * thumbnail width of 150 give 6 columns, 100 left over and spacing 100 / 8 = 12. A tablet in
	 * landscape at 2000 gives 1400, 9 columns, 50 left over and spacing 50 / 11 = 4.
	 */
	private void updateColumnSize(Configuration newConfig)
	{
		GridView gridView = (GridView)getView().findViewById(R.id.grid_payable_thumbnail);
		
		boolean isTabletLandscape = false;
				
		if (Common.isXLargeScreen(getActivity()) && getResources().getConfiguration().orientation == 
				Configuration.ORIENTATION_LANDSCAPE)
		{
			isTabletLandscape = true;
		}
		else
		{
			isTabletLandscape = false;
		}

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int displayWidth = display.getWidth();
		
		float columnWidth = getResources().getDimension(R.dimen.thumbnail_width);
		double multiplier = 1.0f;
		
		if (isTabletLandscape)
		{
			multiplier = 0.7d;
		}		
				
		int calcDisplay = (int)((double)displayWidth * multiplier);
		int columns = (int)(calcDisplay / columnWidth);
		float calcWidth = columns * columnWidth;
	
		int leftOverSpace = (int)(calcDisplay - calcWidth);
		
		int spacing = leftOverSpace / (columns + 2);

		gridView.setNumColumns(columns);
		gridView.setVerticalSpacing(spacing);
		gridView.setHorizontalSpacing(spacing);
	}
	
	private void refreshAll()
	{
		// Image numbers are 1-based, so the loop runs from 1 to the image count inclusive,
		// starting one task per image in parallel.
		for (int i = 1; i <= mPayable.getImageCount(); i++)
		{
			new PayableThumbnailFragment.ThumbnailTask(i).execute();
		}
	}
	
	private class ThumbnailTask extends AsyncTask<Void, Void, Void>
	{
		private final IrThumbnailWs mWebService = new IrThumbnailWs();
		private final int mIndex;
		
		public ThumbnailTask(int index)
		{
			mIndex = index;
		}
	
		@Override
		protected void onPreExecute()
		{
			try
			{	
				// Blanking the slot makes the cell show progress and keeps the completion check
				// treating this image as pending.
				mThumbnailStrings[mIndex - 1] = "";
				mAdapter.notifyDataSetChanged();
			}
			catch (Exception e) { e.printStackTrace(); }
		}
	
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				mWebService.setImageNumber(mIndex);
				mWebService.setIrId(mPayable.getInvoiceRegisterId());
				// An exception here cancels the task without storing a message, so onCancelled
				// sees whatever message the web service object holds.
				mWebService.invoiceRegisterThumbnail(getActivity());
			}
			catch (Exception e) { cancel(true); }
		
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result)
		{
			try
			{	
				// On failure the slot stays empty, so the cell keeps its progress indicator and
				// the spinner keeps running.
				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK)
				{
					mThumbnailStrings[mIndex - 1] = mWebService.getThumbnailData();
					mAdapter.notifyDataSetChanged();	
				}
				else if (!mDisplayingDialog)
				{
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
				}
				
				// The spinner stops only once every slot has data, which makes the last task to
				// finish successfully the one that turns it off.
				boolean refresh = false;

				for (String thumbnail : mThumbnailStrings)
				{
					if (thumbnail == null || thumbnail.length() == 0)
					{
						refresh = true;
						break;
					}
				}
				
				if (!refresh)
				{
					mRefreshView.setRefreshing(false);
				}
			}
			catch (Exception e) { e.printStackTrace(); }
		}

		@Override
		protected void onCancelled()
		{	
			try
			{
				String error = mWebService.getErrorMessage();
				// For a certificate pin error the user is asked to accept, and acceptance retries
				// only this image's task.
				if (error.equals("Certificate PIN Error"))
				{
					Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance()
					{
						@Override
						public void accepted()
						{
							new ThumbnailTask(mIndex).execute();
						}
						
					}).show();
				}
				else if (!mDisplayingDialog)
				{
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
				}
			}
			catch (Exception e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * Passes the 0-based grid position as the page number, unlike the 1-based image numbers used
	 * when fetching.
	 */
	private void showImage(int index)
	{
		PayableImageFragment image = new PayableImageFragment();
		image.setPayable(mPayable);
		image.setImagePageNumber(index);
		
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
		R.anim.slide_out_right);
		// Added to the back stack with slide animations in both directions, so Back returns to
		// this grid.
		transaction.replace(R.id.left_pane, image, "payable_image_fragment");
		transaction.addToBackStack("payable_image_fragment");
		transaction.commit();
	}
	
	private void showErrorDialog(WebServiceUtil.WebServiceErrorCode code, String errorMessage)
	{
		try
		{
			if (errorMessage == null || errorMessage.length() == 0)
			{
				errorMessage = getString(R.string.web_service_failed);
			}
			
			// Set before the dialog is created so tasks finishing while it is open skip their own
			// dialog. Both buttons clear the flag, and Retry refetches every image, not just the
			// failed ones.
			mDisplayingDialog = true;
			SimpleDialog.createWarningDialog(getActivity(),
			WebServiceUtil.getErrorCodeString(getActivity(), code), errorMessage, getString(R.string.retry),
			getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					mDisplayingDialog = false;
					refreshAll();
					dialog.dismiss();
				}
			},

			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					mDisplayingDialog = false;
					dialog.dismiss();
				}
			});
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	public boolean onBackPressed()
	{
		return false;
	}
}
