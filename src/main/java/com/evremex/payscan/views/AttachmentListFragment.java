package com.evremex.payscan.views;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Attachment;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Common.OnInvalidCertificateAcceptance;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.webservices.AttachmentGetWs;
import com.evremex.payscan.webservices.AttachmentListWs;
import com.evremex.payscan.webservices.WebServiceUtil;
import com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AttachmentListFragment extends Fragment implements BackKeyListener {

	public static final String FRAGMENT_NAME = "attachment_list_fragment";
	
	private SwipeRefreshLayout mRefreshView;
	private int mObjectId;
	private Common.ObjectType mObjectType;
	private PopupController mPopupController;
	private DrawerController mDrawerController;
	
	public void setObjectId(int objectId) {
		mObjectId = objectId;
	}
	
	public void setObjectType(Common.ObjectType objectType) {
		mObjectType = objectType;
	}
	
	public void setPopupController(PopupController popupController) {
		mPopupController = popupController;
	}

	public void setDrawerController(DrawerController drawerController) {
		mDrawerController = drawerController;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflate the layout of this fragment.
		View parentView = inflater.inflate(R.layout.attachment_list, container, false);
		
		// Display the header titles capitalized.
		TextView tview = (TextView)parentView.findViewById(R.id.lbl_attachment_list_type);
		tview.setText(Common.capitalizeString(tview.getText().toString()));
		
		tview = (TextView)parentView.findViewById(R.id.lbl_attachment_list_description);
		tview.setText(Common.capitalizeString(tview.getText().toString()));
		
		tview = (TextView)parentView.findViewById(R.id.lbl_attachment_list_date);
		tview.setText(Common.capitalizeString(tview.getText().toString()));
		
		return parentView;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
				
		mRefreshView = (SwipeRefreshLayout)getView().findViewById(R.id.refresh_view);
		mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh() {
				new AttachmentListTask().execute();
			}
		});

		// Get the list of attachments from the web server.
		new AttachmentListTask().execute();
	}

	
	@Override
	public void onResume() {
		super.onResume();
			
		// Check user activity.
		Common.isUserActive(getActivity());
	}
	
	
	@Override
	public boolean onBackPressed() {		
		return false;
	}

	
	/**
	 * Populates the list of attachments.
	 * @param attachmentlist		the list of attachments for this object
	 * @param hasAddPermission		whether or not the user can add attachments to this object
	 */
	private void updateAttachmentList(ArrayList<Attachment> attachmentlist, boolean hasAddPermission) {
		
		LinearLayout attachmentListlayout = (LinearLayout)getView().findViewById(R.id.root_attachment_list);
		// Remove any previous attachments from the display.
		attachmentListlayout.removeAllViews();
			
		LayoutInflater vinflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Loop through each attachment in the list.
		for (int i = 0; i < attachmentlist.size(); i++) {
			
			final Attachment attachment = attachmentlist.get(i);
			
			// Create a list item for this attachment.
			View listItem = vinflater.inflate(R.layout.list_item_attachment, attachmentListlayout, false);

			// Set the type, description, and date fields.
			TextView tview = (TextView)listItem.findViewById(R.id.lbl_attachment_list_item_type);
			tview.setText(attachment.getAttachmentTypeDescription());
			
			tview = (TextView)listItem.findViewById(R.id.lbl_attachment_list_item_description);
			tview.setText(attachment.getDescription());
			
			tview = (TextView)listItem.findViewById(R.id.lbl_attachment_list_item_date);
			tview.setText(Formatter.fromCalendarToString(attachment.getFileDate(), 1));
			
			listItem.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
					{
						// The hosting activity is expected to be a MainMenuActivity.
						MainMenuActivity mainMenuActivity = (MainMenuActivity)getActivity();
						ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainMenuActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL);
					}
					else{
						// Warn the user before downloading a large attachment.
						if (attachment.getFileSize() > 3145728) {
							double filesize = attachment.getFileSize();
							filesize = filesize /1048576;
							SimpleDialog.createWarningDialog(getActivity(),
									getString(R.string.large_attachment),
									getString(R.string.large_attachment_warning) + "  " + Formatter.fromDoubleToString(filesize) + "MB",
									getString(R.string.continue_label), getString(R.string.cancel),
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
									}
							);
						}
						else {
							new AttachmentTask(attachment).execute();
						}
					}

				}
			});
			
			// Add this list item to the list of attachments.
			attachmentListlayout.addView(listItem);
		}

		// If the user has the right permissions for this object, show the add attachment button.
		View footer = getView().findViewById(R.id.btn_footer_attachment_list_add);
		footer.setVisibility((hasAddPermission ? View.VISIBLE : View.GONE));
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// Show the popup.
				if (mPopupController != null) {
					mPopupController.showPopup();
				}
				
				// Create the fragment containing the list of add attachment options.
				AttachmentAddListFragment addAttachmentListFragment = new AttachmentAddListFragment();
				addAttachmentListFragment.setObjectId(mObjectId);
				addAttachmentListFragment.setObjectType(mObjectType);
				addAttachmentListFragment.setPopupController(mPopupController);
				addAttachmentListFragment.setPopupRootFragmentName("attachment_add_list_fragment");
				addAttachmentListFragment.setDrawerController(mDrawerController);
				
				// Add the fragment to the popup layout.
				FragmentTransaction fTransaction = getFragmentManager().beginTransaction();
				fTransaction.replace(R.id.popup_main_menu_root, addAttachmentListFragment, "attachment_add_list_fragment");
				fTransaction.addToBackStack("attachment_add_list_fragment");
				fTransaction.commit();
			}
		});
	}

	

	
	
	/**
	 * Stores a copy of the file in the app's private cache.
	 * @param attachment	the locally stored copy of the attachment that was retrieved from the webservice 
	 * @return				the filename and path of the copy in the cache
	 */
	private String saveAttachmentToStorage(Attachment attachment) {
		
		File sdCard = null;
		String filename = "";
		
		// Make sure we have access to external storage.
		boolean mExternalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (mExternalStorageAvailable) {
			
			File directory = new File (getActivity().getCacheDir(), ".Payscan");
			try {	
				// Create a directory in which to store this file.
				directory.mkdir();		
				File target = new File(directory, attachment.getFileName());
				String directoryPath = directory.getCanonicalPath() + File.separator;
				if (!target.getCanonicalPath().startsWith(directoryPath))
					throw new IOException("Attachment file name resolves outside of " + directoryPath);
				sdCard = target;
				FileOutputStream out = new FileOutputStream(sdCard);	

				// Convert the passed base 64 string file contents to a byte array then write it to the cache.
				try {
					out.write(Base64.decode(attachment.getFileData(), Base64.DEFAULT));
				} finally {
					out.close();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else
			Toast.makeText(getActivity(), getString(R.string.dialog_make_external_storage_accessible), Toast.LENGTH_SHORT).show();
		
		// Return an empty path if no file was created.
		if (sdCard != null)
			filename = sdCard.getAbsolutePath();
			
		return filename;
	}


	/* Error Processing */
	
	private void showErrorDialog(WebServiceErrorCode errorCode, String errorMessage) {
		try {
			// If an error message was returned, use that.  Otherwise, use the generic error message.
			if ((errorMessage == null) || (errorMessage.length() == 0))
				errorMessage = getString(R.string.web_service_failed);
			
			// Display an error dialog to let the user know what happened.
			// If they opt to retry, reload the attachment list.
			SimpleDialog.createWarningDialog(getActivity(),
				WebServiceUtil.getErrorCodeString(getActivity(), errorCode), errorMessage, getString(R.string.retry), getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new AttachmentListTask().execute();
						dialog.dismiss();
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
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	
	/* Attachment List Task */
	
	private class AttachmentListTask extends AsyncTask<Void, Void, Void> {		
		
		private final AttachmentListWs mWebService;
		
		public AttachmentListTask() {
			mWebService = new AttachmentListWs();
		}
		
		@Override
		protected Void doInBackground(Void... v) {
			
			try {
				mWebService.setObjectId(mObjectId);
				mWebService.setObjectType(mObjectType);
				mWebService.attachmentList(getActivity());
			}
			catch (Exception ex) {
				mWebService.setErrorMessage(ex.getMessage());
				cancel(true);
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(final Void v) {
			try {
				mRefreshView.setRefreshing(false);
				
				// If the web service ran without error, update the screen with the list of attachments.
				if (mWebService.getErrorCode() == WebServiceErrorCode.OK)
					updateAttachmentList(mWebService.getAttachmentList(), mWebService.hasAddPermission());
				else
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());

				// Update the number of attachments in the PO or IR fragment tab.
				if(getTargetFragment() instanceof PoFragmentTablet)
					((PoFragmentTablet)getTargetFragment()).updateAttachmentCount(mWebService.getAttachmentList().size());
				else if (getTargetFragment() instanceof  IrFragmentTablet)
					((IrFragmentTablet)getTargetFragment()).updateAttachmentCount(mWebService.getAttachmentList().size());
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			try {
				mRefreshView.setRefreshing(false);
				
				// Certificate PIN is invalid.  Display a warning letting the user know that he is potentially connecting
				// to an untrusted server and ask him if he would like to continue.
				if ( "Certificate PIN Error".equals(mWebService.getErrorMessage())){					
					Common.getInvalidCertificateAlertDialog(getActivity(), new OnInvalidCertificateAcceptance() {
						@Override
						public void accepted() {
							new AttachmentListTask().execute();
						}
					}).show();	
				}
				else {
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());					
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	
	/* Attachment Task */
	
	private class AttachmentTask extends AsyncTask<Void, Void, Void>
	{
		private final AttachmentGetWs mWebService;
		private final Attachment mAttachment;
		private final ProgressDialog mProgressDialog;
		private boolean mHideWarning;
		
		public AttachmentTask(Attachment attachment) {
			mWebService = new AttachmentGetWs();
			mAttachment = attachment;
			mProgressDialog = new ProgressDialog(getActivity());
			mHideWarning = false;
		}
		
		@Override
		protected void onPreExecute() {
			mProgressDialog.setMessage(getString(R.string.loading));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mHideWarning = true;
					cancel(true);
				}
			});
			mProgressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... v) {
			try {
				mWebService.setAttachment(mAttachment);
				mWebService.setObjectType(mObjectType);
				mWebService.attachment(getActivity());
			}
			catch (OutOfMemoryError ex) {
				mWebService.setErrorMessage(ex.getMessage());
				cancel(true);
			}
			catch (Exception ex) {
				mWebService.setErrorMessage(ex.getMessage());
				cancel(true);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(final Void v) {
			try {
				mProgressDialog.dismiss();
				mRefreshView.setRefreshing(false);
				
				// If the web service ran without error, open the retrieved attachment.
				if (mWebService.getErrorCode() == WebServiceErrorCode.OK) {
					
					// Download the attachment to the app's cache then display the file using the OS generated list of applications.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					File attachmentFile = new File(saveAttachmentToStorage(mWebService.getAttachment()));

					// Determine the file extension and MIME type so we can pass it to the intent to display the attachment.
					String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(attachmentFile).toString());
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					String mimeType = mime.getMimeTypeFromExtension(extension);
					
					// If we couldn't determine what type of file this is, simply set it to be text.
					if ((extension.equalsIgnoreCase("")) || (mimeType == null)) {
						intent.setDataAndType(FileProvider.getUriForFile(getActivity(), "com.evremex.payscan.provider", attachmentFile), "text/*");
					}
					// Otherwise, set the file type to the appropriate type.
					else {
						intent.setDataAndType(FileProvider.getUriForFile(getActivity(), "com.evremex.payscan.provider", attachmentFile), mimeType);
					}
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					startActivity(Intent.createChooser(intent, "Choose an Application:"));
					
				}
				else if (!mHideWarning) {
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}			
		}
		
		@Override
		protected void onCancelled() {
			try {
				mProgressDialog.dismiss();
				mRefreshView.setRefreshing(false);
				
				// Certificate PIN is invalid.  Display a warning letting the user know that he is potentially connecting
				// to an untrusted server and ask him if he would like to continue.
				if ( "Certificate PIN Error".equals(mWebService.getErrorMessage())){					
					Common.getInvalidCertificateAlertDialog(getActivity(), new OnInvalidCertificateAcceptance() {
						@Override
						public void accepted() {
							new AttachmentTask(mAttachment).execute();
						}
					}).show();	
				}
				else if (!mHideWarning) {
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	

}
