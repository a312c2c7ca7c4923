/*
 * Collects new image attachments for one object (an id plus an object type) from the camera or an
 * image picker, shows them in a list, and uploads them with one background task per item. The
 * camera and gallery buttons launch external activities, and onActivityResult turns each returned
 * image into an Attachment that is appended to mNewAttachmentList. The upload button starts an
 * AttachmentAddTask for every list position; each task marks its item, calls the web service, and
 * records success or failure. mFragmentState moves from DEFAULT to UPDATE_IN_PROGRESS to
 * UPDATE_COMPLETED, and it decides what list clicks, the close menu item, back presses and the
 * Done button do. The setters must run before the fragment is shown, because onCreate reads
 * mPopupController and onResume dereferences mDrawerController.
 */
package com.evremex.payscan.views;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Attachment;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.webservices.AttachmentAddWs;
import com.evremex.payscan.webservices.WebServiceUtil;

import java.io.File;
import java.util.ArrayList;

public class AttachmentAddListFragment extends ListFragment implements BackKeyListener {

    public static final String FRAGMENT_NAME = "attachment_add_list_fragment";
    /**
     * Request codes that tell onActivityResult which launcher produced a result: the pre-KitKat
     * chooser, the camera, or the KitKat-and-later document picker.
     */
    public static final int PICK_IMAGE_FROM_GALLERY = 0;
    public static final int PICK_IMAGE_FROM_CAMERA = 1;
    public static final int PICK_IMAGE_FROM_GALLERY_API_19 = 2;

    /**
     * The object id and type are passed to every upload task and also form the description prefix,
     * "IR" for INVOICE_REGISTER and "PO" for any other type.
     */
    private int mObjectId;
    private Common.ObjectType mObjectType;
    private DrawerController mDrawerController;
    private PopupController mPopupController;
    private AttachmentAddAdapter mAdapter;
    /**
     * File URI the camera is told to write to; it is reassigned on each launch, read back in
     * onActivityResult, and the file it points to is deleted in onDestroy.
     */
    private Uri mImageUri;
    /**
     * Running counter that goes up only after an attachment is actually added, so a failed pick
     * does not use up a number; deletions never lower it, which keeps generated names distinct.
     */
    private int mIndex = 0;

    /**
     * Backing list for the adapter; its positions are the indexes used by the upload tasks, the
     * detail fragment, saveEditing and deleteAttachment.
     */
    private final ArrayList<Attachment> mNewAttachmentList = new ArrayList<>();
    private Common.FragmentState mFragmentState = Common.FragmentState.DEFAULT;
    /**
     * Back stack entry name that the close and Done actions pop inclusively, removing every
     * fragment pushed since the popup opened.
     */
    private String mPopupRootFragmentName = "";

    public void setObjectId(int objectId) {
        mObjectId = objectId;
    }

    public void setObjectType(Common.ObjectType objectType) {

        mObjectType = objectType;
    }

    public void setDrawerController(DrawerController drawerController) {

        mDrawerController = drawerController;
    }

    public void setPopupController(PopupController popupController) {

        mPopupController = popupController;
    }

    public void setPopupRootFragmentName(String popupRootFragmentName) {

        mPopupRootFragmentName = popupRootFragmentName;
    }

    public Common.FragmentState getFragmentState() {

        return mFragmentState;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The options menu is only used in popup mode, where it supplies the close action.
        setHasOptionsMenu(mPopupController != null);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (mPopupController != null) {
            // Resizes the popup to 500 by 600 dp, converted to pixels for the current screen
            // density.
            mPopupController.resizePopup(
                    Formatter.fromDipToPixel(getActivity(), 500),
                    Formatter.fromDipToPixel(getActivity(), 600));
        }

        return inflater.inflate(R.layout.attachment_add_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Setup continues whatever this check returns.
        Common.isUserActive(getActivity());
        doAfterActivecheck();
    }

    /**
     * Wires the header and footer buttons and binds the list; it runs on every view creation, so
     * an adapter kept from an earlier view is only notified again, and the list contents survive
     * returning from the detail fragment.
     */
    private void doAfterActivecheck() {
        getListView().setDividerHeight(0);

        View button_camera = getView().findViewById(R.id.btn_header_attachment_add_list_camera);
        // The camera button is shown only on devices that report a camera feature.
        if (getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            button_camera.setVisibility(View.VISIBLE);
        } else {
            button_camera.setVisibility(View.GONE);
        }

        // Camera button handler
        getView().findViewById(R.id.btn_header_attachment_add_list_camera)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Below Android M hasPermissions always returns true, so the camera
                        // launches directly.
                        if (hasPermissions()) {
                            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                File root = Environment.getExternalStorageDirectory();
                                File directory = new File(root, ".Payscan");
                                // The target is ".Payscan/attachmentN.png" under external storage,
                                // with N taken from mIndex. Because EXTRA_OUTPUT is set, the
                                // camera writes the full image to that file, which is why the
                                // result handler reads mImageUri instead of the returned intent.
                                File image = new File(directory, "attachment" + mIndex + ".png");
                                mImageUri = Uri.fromFile(image);

                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                                startActivityForResult(intent, PICK_IMAGE_FROM_CAMERA);
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.dialog_make_external_storage_accessible),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            String[] permissions = {
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            };
                            // Asks for both permissions with request code 0;
                            // onRequestPermissionsResult repeats the camera launch when the
                            // request is granted.
                            requestPermissions(permissions, 0);
                        }
                    }
                });

        // Button pick from gallery handler
        getView().findViewById(R.id.btn_header_attachment_add_list_file)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Before KitKat, GET_CONTENT through a chooser is used, and its result is
                        // resolved through the MediaStore DATA column. Later versions use
                        // OPEN_DOCUMENT, whose URI is resolved by Common.getPath and given a
                        // persistable permission.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(
                                    Intent.createChooser(intent, getString(R.string.dialog_select_picture)),
                                    PICK_IMAGE_FROM_GALLERY);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("image/*");
                            startActivityForResult(intent, PICK_IMAGE_FROM_GALLERY_API_19);
                        }
                    }
                });

        // Upload button event handler
        getView().findViewById(R.id.btn_attachment_add_upload)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // An empty list makes this a no-op. Hiding the header and the upload
                        // button stops new items from being added and stops a second upload from
                        // starting.
                        if (mNewAttachmentList.size() > 0) {
                            getView().findViewById(R.id.header_attachment_add_list)
                                    .setVisibility(View.GONE);

                            getView().findViewById(R.id.btn_attachment_add_upload)
                                    .setVisibility(View.GONE);

                            // Each constructor runs here on the UI thread and marks its item
                            // UPDATE_IN_PROGRESS. Every item is marked before any onPostExecute
                            // can run, so checkCompleted cannot report completion while later
                            // items are still waiting.
                            for (int index = 0; index < mNewAttachmentList.size(); ++index) {
                                new AttachmentAddTask(index).execute();
                            }
                        }
                    }
                });

        // Done button event handler
        getView().findViewById(R.id.btn_attachment_add_done)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Done acts only after all uploads have finished; it pops back to the
                        // popup root inclusively and hides the popup.
                        if (mFragmentState == Common.FragmentState.UPDATE_COMPLETED) {
                            getFragmentManager()
                                    .popBackStack(mPopupRootFragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                            if (mPopupController != null) {
                                mPopupController.hidePopup();
                            }
                        }
                    }
                });

        // Reusing the adapter keeps the same list object bound when the view is rebuilt.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter = new AttachmentAddAdapter(
                    getActivity(), R.layout.list_item_attachment_add, mNewAttachmentList);
            setListAdapter(mAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.isUserActive(getActivity());
        // Navigation stays disabled while this screen is visible and is enabled again in
        // onDestroyView, so mDrawerController must have been set.
        mDrawerController.disableNavigations();
        // The action bar title is changed only on screens that are not extra-large.
        if (!Common.isXLargeScreen(getActivity())) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setTitle(getString(R.string.add_attachment));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mDrawerController.enableNavigations();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mPopupController != null) {
            inflater.inflate(R.menu.popup, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides every menu item except close, and hides close while an upload is running so the
        // popup cannot be dismissed mid-upload. The tasks call invalidateOptionsMenu so this runs
        // again whenever the state changes.
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getItemId() != R.id.action_popup_close) {
                menu.getItem(i).setVisible(false);
            } else {
                menu.getItem(i).setVisible(mFragmentState != Common.FragmentState.UPDATE_IN_PROGRESS);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_popup_close:
                // On OK the dialog pops back to the popup root inclusively and hides the popup;
                // cancel has no listener and only closes the dialog.
                SimpleDialog.createWarningDialog(
                        getActivity(),
                        "",
                        getString(R.string.dialog_discard_changes),
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getFragmentManager()
                                        .popBackStack(mPopupRootFragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                if (mPopupController != null) {
                                    mPopupController.hidePopup();
                                }
                            }
                        },
                        null);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both preference flags are written as true whatever the user chose, which records that
        // the request has been made.
        SharedPreferences sharedPrefs = getActivity()
                .getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(getString(R.string.key_permisison_camera), true);
        editor.putBoolean(getString(R.string.key_permisison_storage), true);
        editor.commit();

        // Only the first result is checked; in the array built by the camera button that entry is
        // CAMERA. When it is denied, nothing else happens.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Repeats the camera button's launch with the same file naming from mIndex.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File root = Environment.getExternalStorageDirectory();
                File directory = new File(root, ".Payscan");
                File image = new File(directory, "attachment" + mIndex + ".png");
                mImageUri = Uri.fromFile(image);

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                startActivityForResult(intent, PICK_IMAGE_FROM_CAMERA);
            } else {
                Toast.makeText(getActivity(), getString(R.string.dialog_make_external_storage_accessible),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mPopupController != null) {
            mPopupController.hidePopup();
        }

        // Only the file at the most recent camera URI is removed, and only if it exists.
        if (mImageUri != null) {
            File file = new File(mImageUri.getPath());
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press, and an empty list returns false so the host
        // handles it. In DEFAULT the user confirms the discard. In UPDATE_COMPLETED the screen
        // closes and the purchase order fragment is refreshed. In UPDATE_IN_PROGRESS the press is
        // consumed with no action.
        if (mNewAttachmentList.size() > 0) {
            switch (mFragmentState) {
                case DEFAULT:
                    SimpleDialog.createWarningDialog(
                            getActivity(),
                            "",
                            getString(R.string.dialog_discard_changes),
                            getString(R.string.ok),
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Pops only the top back stack entry, not the whole popup
                                    // chain.
                                    getFragmentManager().popBackStack();
                                }
                            },
                            null);
                    break;
                case UPDATE_COMPLETED:
                    getFragmentManager().popBackStack();

                    // On extra-large screens the tablet fragment is refreshed at once; on other
                    // screens the phone fragment is only flagged to refresh later.
                    if (Common.isXLargeScreen(getActivity())) {
                        Object fragment = getFragmentManager()
                                .findFragmentByTag("po_tablet_fragment");
                        if (fragment != null) {
                            ((PoFragmentTablet) fragment).refreshView();
                        }
                    } else {
                        Object fragment = getFragmentManager()
                                .findFragmentByTag("po_phone_fragment");
                        if (fragment != null) {
                            ((PoFragmentPhone) fragment).setShouldRefreshView(true);
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // List positions match the adapter positions, because the adapter wraps this same list.
        Attachment attachment = mNewAttachmentList.get(position);
        if (mFragmentState == Common.FragmentState.DEFAULT) {
            AttachmentAddDetailFragment fragment = new AttachmentAddDetailFragment();
            fragment.setObjectType(mObjectType);
            // The detail fragment receives the position and a reference to this fragment, so it
            // can call saveEditing or deleteAttachment with the same index later.
            fragment.setOriginalIndex(position);
            fragment.setAttachment(mNewAttachmentList.get(position));
            fragment.setAttachmentAddListFragment(this);
            fragment.setPopupController(mPopupController);
            fragment.setPopupRootFragmentName(mPopupRootFragmentName);
            fragment.setDrawerController(mDrawerController);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(
                    R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            // On extra-large screens the detail replaces the popup root, and otherwise it replaces
            // the left pane; the back stack entry lets back return to this list.
            ft.replace(
                    Common.isXLargeScreen(getActivity()) ? R.id.popup_main_menu_root : R.id.left_pane,
                    fragment, "attachment_add_detail_fragment");
            ft.addToBackStack("attachment_add_detail_fragment");
            ft.commit();
        } else if (mFragmentState == Common.FragmentState.UPDATE_COMPLETED) {
            // After uploading, tapping an item shows its error only when it failed and has a
            // non-empty message; every other tap does nothing in this state.
            if (attachment.getErrorMessage().length() > 0
                    && attachment.getListItemState() == Common.ListItemState.UPDATE_FAIL) {
                SimpleDialog.createInformationDialog(
                        getActivity(), "", attachment.getErrorMessage());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed picker returns here without adding anything.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case PICK_IMAGE_FROM_GALLERY: {
                try {
                    Uri selectedImageUri = data.getData();

                    // Asks the content provider for the file path column. A null cursor or an
                    // empty result throws, which is caught below and shown as a toast, and the
                    // finally block closes any cursor that was opened.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver()
                            .query(selectedImageUri, filePathColumn, null, null, null);
                    cursor.moveToFirst();

                    String mImagePath;
                    try {
                        int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                        mImagePath = cursor.getString(columnIndex);
                    } finally {
                        cursor.close();
                    }

                    Attachment attachment = new Attachment();
                    // Example: INVOICE_REGISTER with id 7 and mIndex 3 gives the description
                    // "IR7_3" and the file name "IR7_3_3.png".
                    attachment.setDescription(mObjectType == Common.ObjectType.INVOICE_REGISTER
                            ? "IR" + mObjectId + "_" + mIndex : "PO" + mObjectId + "_" + mIndex);
                    attachment.setFileName(attachment.getDescription() + "_" + mIndex + ".png");
                    attachment.setFilePath(mImagePath);
                    mNewAttachmentList.add(attachment);
                    mAdapter.notifyDataSetChanged();
                    // The counter goes up only after the item is added, so an exception above
                    // leaves it unchanged.
                    ++mIndex;
                } catch (OutOfMemoryError error) {
                    // Out-of-memory errors are only printed, with no message to the user.
                    error.printStackTrace();
                } catch (Exception exception) {
                    Toast.makeText(getActivity(), "Failed to load", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case PICK_IMAGE_FROM_CAMERA:
                try {
                    // The path comes from the URI chosen at launch; the result intent is not read,
                    // because the camera wrote to EXTRA_OUTPUT. Any error in this branch is
                    // swallowed silently.
                    String filePath = mImageUri.getPath();
                    Attachment attachment = new Attachment();
                    attachment.setDescription(mObjectType == Common.ObjectType.INVOICE_REGISTER
                            ? "IR" + mObjectId + "_" + mIndex : "PO" + mObjectId + "_" + mIndex);
                    attachment.setFileName(attachment.getDescription() + "_" + mIndex + ".png");
                    attachment.setFilePath(filePath);
                    mNewAttachmentList.add(attachment);
                    mAdapter.notifyDataSetChanged();
                    ++mIndex;
                } catch (OutOfMemoryError | Exception error) {
                }
                break;
            case PICK_IMAGE_FROM_GALLERY_API_19:
                try {
                    Uri selectedImageUri = data.getData();
                    int takeFlags = data.getFlags();

                    // Keeps only the read and write grant bits from the result flags. Those are
                    // the only flags takePersistableUriPermission accepts, and persisting them
                    // lets the document still be read when the upload runs later.
                    takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getActivity()
                            .getContentResolver()
                            .takePersistableUriPermission(selectedImageUri, takeFlags);

                    String mImagePath = Common.getPath(getActivity(), selectedImageUri);
                    Attachment attachment = new Attachment();
                    attachment.setDescription(mObjectType == Common.ObjectType.INVOICE_REGISTER
                            ? "IR" + mObjectId + "_" + mIndex : "PO" + mObjectId + "_" + mIndex);
                    attachment.setFileName(attachment.getDescription() + "_" + mIndex + ".png");
                    attachment.setFilePath(mImagePath);
                    mNewAttachmentList.add(attachment);
                    mAdapter.notifyDataSetChanged();
                    ++mIndex;
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                } catch (Exception exception) {
                    Toast.makeText(getActivity(), "Failed to load", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Puts the edited attachment back at its original position and clears selection on every item;
     * an index past the end is ignored. The adapter is notified here only on extra-large screens,
     * and otherwise doAfterActivecheck notifies it when the list view is built again.
     */
    public void saveEditing(int originalIndex, Attachment attachment) {

        if (originalIndex < mNewAttachmentList.size()) {
            mNewAttachmentList.remove(originalIndex);
            mNewAttachmentList.add(originalIndex, attachment);

            for (Attachment attm : mNewAttachmentList) {
                attm.setSelected(false);
            }

            if (Common.isXLargeScreen(getActivity())) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Removing an item shifts later positions down by one. This happens only in DEFAULT state,
     * before any task holds an index into the list.
     */
    public void deleteAttachment(int originalIndex) {

        if (originalIndex < mNewAttachmentList.size()) {
            mNewAttachmentList.remove(originalIndex);

            for (Attachment attachment : mNewAttachmentList) {
                attachment.setSelected(false);
            }

            if (Common.isXLargeScreen(getActivity())) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermissions() {
        // Permissions are checked at runtime only on Android M and later, where both camera and
        // storage must be granted; earlier versions return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getActivity().checkSelfPermission(android.Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED &&
                    getActivity().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Uploads the attachment at one list position. Its own mIndex hides the fragment's counter and
     * holds that position, and it stays -1 when the position is invalid.
     */
    private class AttachmentAddTask extends AsyncTask<Void, Void, Void> {

        private int mIndex = -1;
        private final AttachmentAddWs mWebService = new AttachmentAddWs();

        public AttachmentAddTask(int index) {
            // An out-of-range index cancels the task before it is executed, and the web service is
            // left unconfigured.
            if (index < 0 || index >= mNewAttachmentList.size()) {
                cancel(false);
            } else {
                mIndex = index;

                Attachment item = mNewAttachmentList.get(index);
                // The item is marked in progress on the UI thread during construction, before the
                // background work starts, so that the completion check in other tasks counts it.
                item.setListItemState(Common.ListItemState.UPDATE_IN_PROGRESS);
                mAdapter.notifyDataSetChanged();

                mWebService.setAttachment(item);
                mWebService.setObjectId(mObjectId);
                mWebService.setObjectType(mObjectType);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread for every task; refreshing the menu hides the close item for
            // as long as uploads run.
            mFragmentState = Common.FragmentState.UPDATE_IN_PROGRESS;
            ActivityCompat.invalidateOptionsMenu(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Any exception is stored as the service's error message, and the task is
                // cancelled, so onCancelled runs instead of onPostExecute.
                mWebService.attachmentAdd(getActivity());
            } catch (Exception exception) {
                mWebService.setErrorMessage(exception.getMessage());
                cancel(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {

                // An OK error code marks the item as succeeded; anything else marks it failed and
                // copies the service message for later display. Exceptions here, such as those
                // raised when the view is gone, are printed and dropped.
                Attachment item = mNewAttachmentList.get(mIndex);
                if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
                    item.setListItemState(Common.ListItemState.UPDATE_SUCCESS);
                } else {
                    item.setListItemState(Common.ListItemState.UPDATE_FAIL);
                    item.setErrorMessage(mWebService.getErrorMessage());
                }
                mAdapter.notifyDataSetChanged();

                checkCompleted();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Uploading counts as complete once no item is still in progress. The state then becomes
         * UPDATE_COMPLETED, the Done button appears, and the menu is refreshed so close shows
         * again.
         */
        private void checkCompleted() {
            boolean isCompleted = true;
            for (Attachment attm : mNewAttachmentList) {
                if (attm.getListItemState() == Common.ListItemState.UPDATE_IN_PROGRESS) {
                    isCompleted = false;
                    break;
                }
            }

            if (isCompleted) {
                mFragmentState = Common.FragmentState.UPDATE_COMPLETED;
                getView().findViewById(R.id.btn_attachment_add_done).setVisibility(View.VISIBLE);

                ActivityCompat.invalidateOptionsMenu(getActivity());
            }
        }

        @Override
        protected void onCancelled() {

            try {
                // When the stored message equals "Certificate PIN Error", a dialog is shown whose
                // acceptance starts a new task for the same index. That task's constructor and
                // onPreExecute mark the item and the fragment as in progress again.
                if ("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
                    Common.getInvalidCertificateAlertDialog(
                            getActivity(),
                            new Common.OnInvalidCertificateAcceptance() {
                                @Override
                                public void accepted() {
                                    new AttachmentAddTask(mIndex).execute();
                                }
                            })
                            .show();
                }
                // The item is marked failed, without an error message, whatever caused the
                // cancellation, and the completion check runs as it does after a normal finish.
                Attachment item = mNewAttachmentList.get(mIndex);
                item.setListItemState(Common.ListItemState.UPDATE_FAIL);
                mAdapter.notifyDataSetChanged();
                checkCompleted();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renders each attachment with its type, description, thumbnail, a background colour for its
     * upload state, and one status icon.
     */
    private class AttachmentAddAdapter extends ArrayAdapter<Attachment> {

        public AttachmentAddAdapter(Context context, int resource, ArrayList<Attachment> attachmentList) {
            super(context, resource, attachmentList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = convertView;
            // A recycled row is reused and is only inflated when none is supplied.
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_attachment_add, parent, false);
            }

            Attachment item = getItem(position);
            // A null item leaves the row unchanged.
            if (item == null) {
                return view;
            }

            TextView lblType = ((TextView) view.findViewById(R.id.lbl_attachment_add_list_item_type));
            lblType.setText(item.getAttachmentTypeDescription());

            TextView lblDescription = ((TextView) view.findViewById(R.id.lbl_attachment_add_list_item_description));
            lblDescription.setText(item.getDescription());

            ImageView imgThumbnail = ((ImageView) view.findViewById(R.id.img_attachment_add_list_item));
            imgThumbnail.setImageBitmap(item.getThumbnail(150));

            // Every branch sets both the background and the icons, because recycled rows may still
            // show the state of another item. The default branch, for items not yet uploaded,
            // restores the clickable drawable and passes -1, which matches no icon id and so hides
            // all three icons.
            switch (item.getListItemState()) {
                case UPDATE_IN_PROGRESS:
                    view.findViewById(R.id.btn_attachment_add_list_item).setSelected(false);
                    view.findViewById(R.id.btn_attachment_add_list_item)
                            .setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));

                    showItemStatusIcon(view, R.id.attachment_add_list_item_in_progress);
                    break;
                case UPDATE_FAIL:
                    view.findViewById(R.id.btn_attachment_add_list_item).setSelected(false);
                    view.findViewById(R.id.btn_attachment_add_list_item)
                            .setBackgroundColor(getContext().getResources().getColor(R.color.list_item_background_failed));

                    showItemStatusIcon(view, R.id.attachment_add_list_item_failed);
                    break;
                case UPDATE_SUCCESS:
                    view.findViewById(R.id.btn_attachment_add_list_item).setSelected(false);
                    view.findViewById(R.id.btn_attachment_add_list_item)
                            .setBackgroundColor(getContext().getResources().getColor(R.color.list_item_background_succeed));

                    showItemStatusIcon(view, R.id.attachment_add_list_item_succeed);
                    break;
                default:
                    view.findViewById(R.id.btn_attachment_add_list_item)
                            .setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.cell_clickable));

                    showItemStatusIcon(view, -1);
                    break;
            }
            return view;
        }

        /**
         * Shows the single status icon whose id equals focusId and hides the other two.
         */
        private void showItemStatusIcon(View convertView, int focusId) {

            View rootItem = convertView.findViewById(R.id.root_attachment_add_list_item_status_icons);
            View attachmentInProgress = rootItem.findViewById(R.id.attachment_add_list_item_in_progress);
            View attachmentSucceed = rootItem.findViewById(R.id.attachment_add_list_item_succeed);
            View attachmentFailed = rootItem.findViewById(R.id.attachment_add_list_item_failed);


            attachmentInProgress.setVisibility((focusId == R.id.attachment_add_list_item_in_progress) ? View.VISIBLE : View.GONE);
            attachmentSucceed.setVisibility((focusId == R.id.attachment_add_list_item_succeed) ? View.VISIBLE : View.GONE);
            attachmentFailed.setVisibility((focusId == R.id.attachment_add_list_item_failed) ? View.VISIBLE : View.GONE);
        }
    }
}
