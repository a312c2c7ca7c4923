/*
 * Shows a grid of invoice image thumbnails for one payable, loads any missing thumbnails from a
 * web service, and opens a tapped image in a two-pane view. The setters must run before
 * onActivityCreated, which reads the image count, sizes the grid and starts refreshAll when any
 * thumbnail slot is empty. refreshAll starts one ThumbnailTask per image number, and each task
 * blanks its slot, fetches the thumbnail in the background, then stores it. The swipe spinner is
 * stopped when no slot is empty or when a task fails. mDisplayingDialog keeps a second failing
 * task from opening another error dialog while one is still up.
 */
package com.evremex.payscan.views;

import android.content.Context;
import android.content.DialogInterface;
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
import com.evremex.payscan.classes.Payable;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.util.SplitViewController;
import com.evremex.payscan.webservices.IrThumbnailWs;
import com.evremex.payscan.webservices.WebServiceUtil;

public class PayableSubviewImageListFragment extends Fragment implements BackKeyListener
{
    private Payable                  mPayable;
    private PayableThumbnailAdapter  mThumbnailAdapter;
    /**
     * One slot per image, where the image number minus 1 gives the index. null means the slot was
     * never loaded, "" means it is loading or its load failed, and any other value is the
     * thumbnail data handed to the adapter.
     */
    private String[]                 mThumbnailStrings;
    private SwipeRefreshLayout       mRefreshView;
    /**
     * Set just before an error dialog is built and cleared by either of its buttons.
     */
    private boolean                  mDisplayingDialog = false;
    private PopupController          mPopupController;
    private DrawerController         mDrawerController;
    private SplitViewController      mSplitViewController;

    /**
     * Sets the payable to display thumbnails for.
     *
     * @param payable
     *            Payable object.
     */
    public void setPayable(Payable payable)
    {
        mPayable = payable;
    }

    /**
     * Sets the popup controller.
     *
     * @param popupController
     *            Object that implements the PopupController interface.
     */
    public void setPopupController(PopupController popupController)
    {
        mPopupController = popupController;
    }

    /**
     * Sets the drawer controller.
     *
     * @param drawerController
     *            Object that implements the DrawerController interface.
     */
    public void setDrawerController(DrawerController drawerController)
    {
        mDrawerController = drawerController;
    }

    /**
     * Sets the split view controller.
     *
     * @param splitViewController
     *            Object that implements the SplitViewController interface.
     */
    public void setSplitViewController(SplitViewController splitViewController)
    {
        mSplitViewController = splitViewController;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.payable_subview_images, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Common.isUserActive(getActivity());

        // mPayable must already be set, because it is dereferenced here without a check.
        int imageCount = mPayable.getImageCount();

        // Show the image count.
        TextView txtViewCurPageNum = (TextView) getView().findViewById(R.id.lbl_payable_subview_images_count);
        txtViewCurPageNum.setText(Integer.toString(imageCount) + " " + getString(R.string.images));

        // The array is created only once, so thumbnails loaded earlier survive a recreated view
        // and are fetched again only when a slot is empty.
        if (mThumbnailStrings == null)
        {
            mThumbnailStrings = new String[imageCount];
        }

        // Determine if any thumbnail images are missing.
        boolean loadNeeded = false;
        for (String thumbnailString : mThumbnailStrings)
        {
            if (thumbnailString == null || thumbnailString.length() == 0)
            {
                loadNeeded = true;
                break;
            }
        }

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        // Outside portrait the width is scaled and truncated back to an int. For example, if the
        // resource gives 3 columns, a 1080 px portrait screen gives 360 px cells, and a 1920 px
        // landscape screen gives 1344 / 3 = 448 px cells.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
        {
            // Outside portrait mode this view only takes up 70% of the horizontal space.
            screenWidth *= 0.70;
        }
        int columnCount = getResources().getInteger(R.integer.thumbnail_column_count);
        int width = screenWidth / columnCount;

        mThumbnailAdapter = new PayableThumbnailAdapter(getActivity(), R.layout.list_item_thumbnail, mThumbnailStrings,
                width);

        GridView gridView = (GridView) getView().findViewById(R.id.grid_payable_subview_images);

        ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
        // The grid is made tall enough for every row plus 20 px. For example, 7 images in 3
        // columns at 360 px gives ceil(2.33) = 3 rows, so the height is 1080 + 20 = 1100 px.
        layoutParams.height = (int) (Math.ceil(mPayable.getImageCount() / (double) columnCount) * width) + 20;
        gridView.setColumnWidth(width);
        gridView.setNumColumns(columnCount);
        gridView.setAdapter(mThumbnailAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Add the payable fragment phone to the left pane.
                PayableFragmentPhone payableFragmentPhone = new PayableFragmentPhone();
                payableFragmentPhone.setPayableId(mPayable.getHmy());
                payableFragmentPhone.setIsInfoPane(true);
                payableFragmentPhone.setPopupController(mPopupController);

                FragmentManager mgr = getFragmentManager();
                FragmentTransaction tran = mgr.beginTransaction();
                tran.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
                        R.anim.slide_out_right);
                // The two panes are changed in separate transactions with separate back stack
                // entries, so one back press restores the right pane and a second restores the
                // left.
                tran.replace(R.id.left_pane, payableFragmentPhone, "payable_fragment_phone");
                tran.addToBackStack("payable_fragment_phone");
                tran.commit();

                // Add the payable image fragment to the right pane.
                PayableImageFragment payableImageFragment = new PayableImageFragment();
                payableImageFragment.setPayable(mPayable);
                // The zero-based grid position is the page to open, while the web service numbers
                // images from 1.
                payableImageFragment.setImagePageNumber(position);
                payableImageFragment.setDrawerController(mDrawerController);
                payableImageFragment.setSplitViewController(mSplitViewController);

                mgr = getFragmentManager();
                tran = mgr.beginTransaction();
                tran.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
                        R.anim.slide_out_right);
                tran.replace(R.id.right_pane, payableImageFragment, "payable_image_fragment");
                tran.addToBackStack("payable_image_fragment");
                tran.commit();
            }
        });

        mRefreshView = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_view);
        mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A swipe reloads every thumbnail, including ones that are already loaded.
                refreshAll();
            }
        });

        if (loadNeeded)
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

        // Rotation can arrive before the view exists, and the resize needs the grid view.
        if (getView() == null)
        {
            return;
        }

        // Screen rotation handling.

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        // Only landscape is scaled here, whereas onActivityCreated scales any orientation that is
        // not portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // In landscape mode this view only takes up 70% of the horizontal space.
            screenWidth *= 0.70;
        }
        int columnCount = getResources().getInteger(R.integer.thumbnail_column_count);
        int width = screenWidth / columnCount;

        GridView gridView = (GridView) getView().findViewById(R.id.grid_payable_subview_images);

        ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
        layoutParams.height = (int) (Math.ceil(mPayable.getImageCount() / (double) columnCount) * width) + 20;
        gridView.setColumnWidth(width);
        // The adapter is given the new width and told to redraw, so existing cells are resized as
        // well as the grid columns.
        mThumbnailAdapter.setColumnWidth(width);
        mThumbnailAdapter.notifyDataSetChanged();
    }

    private void refreshAll()
    {
        int itemCount = mPayable.getImageCount();
        if (itemCount > 0)
        {
            // Image numbers run from 1 to the count, one task each, so 4 images start tasks for
            // images 1, 2, 3 and 4.
            for (int i = 1; i <= mPayable.getImageCount(); ++i)
            {
                ThumbnailTask task = new ThumbnailTask(i);
                task.execute();
            }
        }
        else
        {
            // With no images, no task would ever stop the spinner, so it is stopped here.
            mRefreshView.setRefreshing(false);
        }
    }

    /**
     * Display an error dialog for web service failures. This should only be called from the un-blocking
     * web service's AsyncTasks as the display of the dialog is performed asynchronously.
     *
     * @param errorCode
     *            Web service error code.
     * @param errorMessage
     *            Web service returned error message or null if none was returned.
     */
    private void showErrorDialog(WebServiceUtil.WebServiceErrorCode errorCode, String errorMessage)
    {
        try
        {
            String message = null;
            // An empty server message gives the generic failure text. Any other server message is
            // replaced by fixed thumbnail text, so the server's wording is never shown.
            if (errorMessage == null || errorMessage.length() == 0)
            {
                message = getString(R.string.web_service_failed);
            }
            else
            {
                message = "Invoice image thumbnail could not be loaded.";
            }

            // The flag is set before the dialog is built, so tasks that fail later see it and skip
            // their own dialog.
            mDisplayingDialog = true;

            String title = WebServiceUtil.getErrorCodeString(getActivity(), errorCode);
            String btnPositiveText = getString(R.string.retry);
            String btnNegativeText = getString(R.string.cancel);

            SimpleDialog.createWarningDialog(getActivity(), title, message, btnPositiveText, btnNegativeText,
                    new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    mDisplayingDialog = false;

                                    // Retry reloads every image, not only the one that failed.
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
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onBackPressed()
    {
        return false;
    }

    private class ThumbnailTask extends AsyncTask<Void, Void, Void>
    {
        private final int mIndex;
        private final IrThumbnailWs mWebService = new IrThumbnailWs();

        public ThumbnailTask(int index)
        {
            mIndex = index;
        }

        @Override
        protected void onPreExecute()
        {
            try
            {
                // Blanking the slot marks this image as in flight, so the completion check in
                // onPostExecute keeps the spinner running until this task stores its data.
                mThumbnailStrings[mIndex - 1] = "";
                mThumbnailAdapter.notifyDataSetChanged();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                mWebService.setImageNumber(mIndex);
                mWebService.setIrId(mPayable.getInvoiceRegisterId());
                // This runs on a background thread; onPostExecute reads the result and error
                // fields back from the same service object on the main thread.
                mWebService.invoiceRegisterThumbnail(getActivity());
            }
            catch (Exception e)
            {
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so
                // exceptions are handled there.
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                // A non-OK code without an exception leaves the slot as "" and raises the error dialog.
                if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK)
                {
                    // The spinner is stopped only when no slot is empty. For example, with 3
                    // images, after tasks 1 and 2 finish, slot 2 (image 3) is still "" and the
                    // spinner keeps running.
                    mThumbnailStrings[mIndex - 1] = mWebService.getThumbnailData();

                    mThumbnailAdapter.notifyDataSetChanged();

                    // Check if any of the thumbnail images are missing.
                    boolean loadNeeded = false;
                    for (String thumbnailString : mThumbnailStrings)
                    {
                        if (thumbnailString == null || thumbnailString.length() == 0)
                        {
                            loadNeeded = true;
                            break;
                        }
                    }
                    if (!loadNeeded)
                    {
                        mRefreshView.setRefreshing(false);
                    }
                }
                else
                {
                    // A failed result stops the spinner at once, even while other tasks are still
                    // running.
                    mRefreshView.setRefreshing(false);
                    if (!mDisplayingDialog)
                    {
                        showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

        @Override
        protected void onCancelled()
        {
            try
            {
                // A certificate pin failure shows a certificate alert instead of the retry dialog,
                // and accepting it reruns only this image's task.
                if (mWebService.getErrorMessage().equals("Certificate PIN Error"))
                {
                    Common.getInvalidCertificateAlertDialog(getActivity(),
                            new Common.OnInvalidCertificateAcceptance()
                            {
                                @Override
                                public void accepted()
                                {
                                    ThumbnailTask thumbTask = new ThumbnailTask(mIndex);
                                    thumbTask.execute();
                                }
                            }).show();
                }
                else
                {
                    // Any other failure shows the shared retry dialog unless one is already open.
                    if (!mDisplayingDialog)
                    {
                        showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

}
