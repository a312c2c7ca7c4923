/*
 * Shows an invoice's image thumbnails in a grid. Each thumbnail is loaded by its own background
 * web-service task, and a pull-down refresh reloads them all. setIr must be called before the
 * fragment's activity is created, because onActivityCreated reads the image count from it to build
 * the header and the thumbnail array. mThumbnailStrings is shared by the adapter and every
 * ThumbnailTask: a null or empty entry marks a page not yet loaded, and each task writes only its
 * own slot. Tapping a cell pushes an image fragment, and mDisplayingDialog keeps failing tasks
 * from stacking retry dialogs.
 */
package com.evremex.payscan.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.evremex.payscan.classes.Ir;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.webservices.IrThumbnailWs;
import com.evremex.payscan.webservices.WebServiceUtil;

/**
 * IrThumbnailFragment.java
 * A fragment to display the image thumbnails of an invoice
 */
public class IrThumbnailFragment extends Fragment implements BackKeyListener
{

    /**
     * Must be non-null before onActivityCreated runs, which calls getImageCount on it; refreshAll
     * and every ThumbnailTask read it too.
     */
    private Ir mIr;
    private IrThumbnailAdapter mAdapter;
    private SwipeRefreshLayout mRefreshView;
    /**
     * Holds one entry per image page, counted from 0. It is allocated only when null, so loaded
     * entries survive if this same instance rebuilds its view.
     */
    private String[] mThumbnailStrings;
    /**
     * True while a retry dialog from showErrorDialog is open; tasks that fail meanwhile skip
     * showing another one.
     */
    private boolean mDisplayingDialog = false;

    public static final String FRAGMENT_NAME = "thumbnail_fragment";
    /**
     * onActivityResult acts on this code only when the result is RESULT_OK.
     */
    public static final int IMAGE_NEXT_STEP_REQUEST_CODE = 100;

    /**
     * Sets the invoice object this fragment should represent
     * @param ir - Set the invoice object we are going to display
     */
    public void setIr(Ir ir)
    {
        this.mIr = ir;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.ir_thumbnail, container, false);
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

        int thumbnailCount = mIr.getImageCount();
        TextView headerTextview = (TextView)getView().findViewById(R.id.header_ir_thumbnail);
        // For an invoice with 3 images the header reads as the string resource followed by " (3)".
        String headerText = getString(R.string.header_ir_thumbnail) + " (" + thumbnailCount + ")";
        headerTextview.setText(headerText);

        if (mThumbnailStrings == null)
        {
            mThumbnailStrings = new String[thumbnailCount];
        }
        
        // A single null or empty entry is enough to reload every page once the grid is set up.
        boolean needsRefresh = false;
        for (String thumbnailString : mThumbnailStrings)
        {
            if (thumbnailString == null || thumbnailString.length() == 0)
            {
                needsRefresh = true;
                break;
            }
        }

        int thumbnailWidth = (int)getResources().getDimension(R.dimen.thumbnail_width);
        // The adapter is given the same array reference, so tasks that write into
        // mThumbnailStrings and call notifyDataSetChanged update the grid directly.
        mAdapter = new IrThumbnailAdapter(getActivity(), R.layout.list_item_thumbnail, mThumbnailStrings, thumbnailWidth);

        GridView gridView = (GridView)getView().findViewById(R.id.grid_ir_thumbnail);
        gridView.setColumnWidth(thumbnailWidth);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                showImage(position);
            }
        });
        
        // The column layout is applied here for the first display; onConfigurationChanged
        // reapplies it later.
        updateColumnSize(getResources().getConfiguration());
        
        if (needsRefresh)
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
        updateColumnSize(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == IMAGE_NEXT_STEP_REQUEST_CODE)
            {
                // Flag 0 pops every entry above the one named "ir_list_fragment" but keeps that
                // entry, returning to the list. The list is then told to reload.
                getFragmentManager().popBackStack("ir_list_fragment", 0);
                IrListFragment fragment = (IrListFragment)getFragmentManager().findFragmentByTag("ir_list_fragment");
                if (fragment != null)
                {
                    fragment.setShouldRefreshList(true);
                }
            }
        }
    }
    
    private void updateColumnSize(Configuration config)
    {
        GridView gridView = (GridView)getView().findViewById(R.id.grid_ir_thumbnail);
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Only extra-large screens in landscape shrink the usable width, to 70% of the display
        // width.
        boolean shouldResize = Common.isXLargeScreen(getActivity()) && isLandscape;
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        float thumbnailWidth = getResources().getDimension(R.dimen.thumbnail_width);
        if (shouldResize)
        {
            width = (int)(0.7 * width);
        }
        // Example: width 1000 and thumbnail width 150 give 6 columns, 100 pixels left over, and
        // spacing 100 / 8 = 12. If the width is below one thumbnail, numColumns is 0 and the
        // spacing is half the width.
        int numColumns = (int)(width / thumbnailWidth);
        int spacing = ((int)(width - (numColumns * thumbnailWidth))) / (numColumns + 2);
        gridView.setNumColumns(numColumns);
        gridView.setVerticalSpacing(spacing);
        gridView.setHorizontalSpacing(spacing);
    }

    private void refreshAll()
    {
        // Pages are numbered from 1 to the image count, matching ThumbnailTask's 1-based index;
        // one task is started per page.
        for (int i = 1; i <= mIr.getImageCount(); i++)
        {
            ThumbnailTask task = new ThumbnailTask(i);
            task.execute();
        }
    }

    private void showImage(int pageNumber)
    {
        // The image fragment replaces the left pane and is added to the back stack under
        // "image_fragment", so Back returns to this grid.
        IrImageFragment fragment = new IrImageFragment();
        fragment.setIr(mIr);
        fragment.setImagePageNumber(pageNumber);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.left_pane, fragment, "image_fragment");
        fragmentTransaction.addToBackStack("image_fragment");
        fragmentTransaction.commit();
    }

    /**
     * Displays an error dialog for the user to re-try the query or cancel
     * @param code - error code returned from the web service
     * @param message - any additional message details returned from the web service
     */
    private void showErrorDialog(WebServiceUtil.WebServiceErrorCode code, String message)
    {
        try 
        {
            // A null or empty service message is replaced by the generic failure string.
            String extraDetail = message;
            boolean hasExtraDetail = message != null && message.length() != 0;
            if (!hasExtraDetail)
            {
                extraDetail = getString(R.string.web_service_failed);
            }
            // The flag is set before the dialog is built, so any task finishing while it is open
            // does not open a second one.
            mDisplayingDialog = true;
            SimpleDialog.createWarningDialog
            (
                getActivity(), 
                WebServiceUtil.getErrorCodeString(getActivity(), code),
                extraDetail , 
                getString(R.string.retry),
                getString(R.string.cancel), 
                new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        mDisplayingDialog = false;
                        // Retry clears the flag and reloads every page, not only the one that
                        // failed.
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
                }
            );
        }
        catch (Exception ex)
        {
            // Any exception while building the dialog, for example with no attached activity, is
            // printed and otherwise ignored.
            ex.printStackTrace();
        }
    }

    /**
     * The async task that will call the web service to get an invoice image thumbnail
     */
    private class ThumbnailTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Each task owns its own web-service object, so error codes and messages stay per page.
         */
        private final IrThumbnailWs mWebService = new IrThumbnailWs();
        private final int mIndex;

        /**
         * Main constructor
         * 
         * @param index - the 1-based number of the image to load
         */
        public ThumbnailTask(int index)
        {
            this.mIndex = index;
        }

        @Override
        protected void onPreExecute() 
        {
            try
            {
                // Emptying the slot marks the page as pending. If the task then fails, the slot
                // stays empty, which keeps the refresh spinner running in onPostExecute.
                mThumbnailStrings[mIndex - 1] = "";
                mAdapter.notifyDataSetChanged();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        
        @Override
        protected Void doInBackground(Void... arg0) 
        {
            try
            {
                mWebService.setImageNumber(mIndex);
                mWebService.setIrId(mIr.getIrId());
                // Results are not returned here; onPostExecute reads them back through the web
                // service's getters.
                mWebService.invoiceRegisterThumbnail(getActivity());
            }
            catch (Exception ex)
            {
                // The exception message is stored before cancel(true), so onCancelled can inspect
                // it; a cancelled task runs onCancelled instead of onPostExecute.
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                // A non-OK code leaves the slot empty and opens the retry dialog unless one is
                // already showing.
                if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK)
                {
                    mThumbnailStrings[mIndex - 1] = mWebService.getThumbnailData();
                    mAdapter.notifyDataSetChanged();
                }
                else if (!mDisplayingDialog)
                {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
                
                // The spinner is stopped only once every slot holds data. A page that failed keeps
                // its slot empty, so the spinner keeps running until a later load fills it.
                boolean shouldStopRefreshing = true;
                for (String thumbnailString : mThumbnailStrings)
                {
                    if (thumbnailString == null || thumbnailString.length() == 0)
                    {
                        shouldStopRefreshing = false;
                        break;
                    }
                }
                if (shouldStopRefreshing)
                {
                    mRefreshView.setRefreshing(false);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        
        @Override
        protected void onCancelled()
        {
            try
            {
                // A pinning failure gets its own certificate dialog, shown regardless of
                // mDisplayingDialog.
                if ("Certificate PIN Error".equals(mWebService.getErrorMessage()))
                {
                    Common.getInvalidCertificateAlertDialog
                    (
                        getActivity(),
                        new Common.OnInvalidCertificateAcceptance() 
                        {
                            @Override
                            public void accepted() 
                            {
                                // A fresh task is needed because an AsyncTask can execute only
                                // once; only this page is retried.
                                ThumbnailTask newTask = new ThumbnailTask(mIndex);
                                newTask.execute();
                            }
                        }
                    )
                    .show();
                }
                else if (!mDisplayingDialog)
                {
                    // Any other cancellation falls through to the usual retry dialog.
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean onBackPressed() 
    {
        return false;
    }
    
}
