/*
 * Shows one user's name, phone and email in a layout, loading the User from a web service on a
 * background task unless a User was restored from saved state. The setters must run before the
 * fragment is created, because onCreate reads the popup controller to decide whether the fragment
 * has an options menu. A pull-to-refresh gesture, the error dialog's retry button and certificate
 * acceptance each start a new load. Tapping the phone or email row asks for confirmation, then
 * opens the dialer or a mail chooser. When a PopupController is set, the fragment resizes the
 * popup and offers a close action that pops the back stack back to the popup root.
 */
package com.evremex.payscan.views;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.User;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.webservices.UserWs;
import com.evremex.payscan.webservices.WebServiceUtil;

import java.io.Serializable;

public class UserFragment extends Fragment implements BackKeyListener
{
	/**
	 * Compared in onDestroy with mPopupRootFragmentName; when this fragment is itself the popup
	 * root, destroying it hides the popup.
	 */
	public final static String FRAGMENT_NAME = "user_fragment";
	
	/**
	 * Appended after " #" in the email subject built by buildUser.
	 */
	private int mObjectId;
	
	 private PopupController mPopupController;
	/**
	 * Chooses the subject prefix in buildUser; stays PURCHASE_ORDER when setObjectType is never
	 * called.
	 */
	private Common.ObjectType mObjectType = Common.ObjectType.PURCHASE_ORDER;
	
	/**
	 * Assigned only from the saved-state bundle in onCreate and written back in
	 * onSaveInstanceState; when set, onActivityCreated renders it without calling the web service.
	 */
	private User mUser;
	/**
	 * Passed to the web service in doInBackground, so it must be set before the first load.
	 */
	private int mUserId;
	/**
	 * When non-null, the header reads the user label, a colon and this name; null leaves the bare
	 * label.
	 */
	private String mUserName;
	
	/**
	 * Back stack entry name popped inclusively by the close action; also compared with
	 * FRAGMENT_NAME in onDestroy.
	 */
	private String mPopupRootFragmentName = "";
	
	/**
	 * Set on the first menu preparation so the close item is visible at most once, on that first
	 * pass.
	 */
	private boolean mHasShownCloseAction = false;

	private SwipeRefreshLayout mRefreshView;
	
	public void setObjectId(int aObjectId)
	{
		mObjectId = aObjectId;
	}
	
	public void setObjectType(Common.ObjectType aObjectType)
	{
		mObjectType = aObjectType;
	}
	
	public void setUserId(int aUserId)
	{
		mUserId = aUserId;
	}
	
	public void setUserName(String aUserName)
	{
		mUserName = aUserName;
	}
	
	/**
	 * Must be called before onCreate, which turns the options menu on only when this controller is
	 * non-null.
	 */
	public void setPopupController(PopupController aPopupController)
	{
		mPopupController = aPopupController;
	}
	
	public void setPopupRootFragmentName(String aFragmentName)
	{
		mPopupRootFragmentName = aFragmentName;
	}
	
	 @Override
	 public void onCreate(Bundle aSavedInstanceState) 
	 {
		 super.onCreate(aSavedInstanceState);
		 
		 // Without a popup controller the fragment adds no menu items of its own.
		 setHasOptionsMenu(mPopupController != null);

		 if(aSavedInstanceState != null)
		 {
			 Serializable lData = aSavedInstanceState.getSerializable("user");
			 if(lData != null)
			 {
				 mUser = (User) lData;			
				 aSavedInstanceState.remove("user");
			 }
		 }	
	 }
	
	 @Override
     public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) 
	 {
		 // The popup is set to 500 by 600 density-independent pixels, converted to device pixels
		 // for the current screen.
		 if(mPopupController != null)
			 mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(),500), Formatter.fromDipToPixel(getActivity(),600));	
		 
		 return aInflater.inflate(R.layout.user, aContainer, false);
	 }
	 
	 @Override
     public void onActivityCreated(Bundle aSavedInstanceState) 
	 {
        super.onActivityCreated(aSavedInstanceState);
		
		Common.isUserActive(getActivity());
		
		// A swipe starts a fresh UserTask; onPostExecute and onCancelled both stop the spinner
		// again.
		mRefreshView = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_view);
		mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
		{
            @Override
            public void onRefresh() 
            {
				final UserTask lTask = new UserTask();
				lTask.execute();
            }
        });
		
		// A User restored in onCreate is shown straight away; otherwise the first load starts
		// here.
		if(mUser != null)
			buildUser(mUser);
		else
		{
			final UserTask lTask = new UserTask();
			lTask.execute();
		}
    }
	 
	@Override
	public void onResume() 
	{
		super.onResume();
		
		Common.isUserActive(getActivity());
	}
	
	@Override
	public void onCreateOptionsMenu(Menu aMenu, MenuInflater aInflater) 
	{
		if(mPopupController != null)
			aInflater.inflate(R.menu.popup, aMenu);
	}
	
	@Override
	 public void onPrepareOptionsMenu(Menu aMenu) 
	 {
		final boolean isXLargeScreen = Common.isXLargeScreen(getActivity());
		 
		for (int i = 0; i < aMenu.size(); i++) 
		{
		    final int id = aMenu.getItem(i).getItemId();
		    switch(id)
		    {
		    // Sign-out is shown only on screens that aren't extra large.
		    case R.id.action_main_signout:
		    	aMenu.getItem(i).setVisible(!isXLargeScreen);
		    	break;
		    // Visible only on extra-large screens and only on the first preparation; the flag is
		    // set on every pass regardless of screen size, so later preparations hide the item.
		    case R.id.action_popup_close:
		    	aMenu.getItem(i).setVisible(isXLargeScreen && !mHasShownCloseAction);
		    	mHasShownCloseAction = true;
		    	break;
		    default:	    	
		    	// Any other menu item is hidden.
		    	aMenu.getItem(i).setVisible(false);
		    	break;
		    }
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aMenuItem) 
	{
		switch(aMenuItem.getItemId()) 
		{
		case R.id.action_popup_close:
			
			// Pops every entry down to and including the one named by the popup root, then hides
			// the popup itself.
			getFragmentManager().popBackStack(mPopupRootFragmentName,FragmentManager.POP_BACK_STACK_INCLUSIVE);
			
			if(mPopupController != null)
				mPopupController.hidePopup();
			
			return true;		
		default:
			return super.onOptionsItemSelected(aMenuItem);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle aBundle)
	{
		super.onSaveInstanceState(aBundle);
		
		// Nothing is saved when no User was restored, so a recreated fragment loads again from the
		// web service.
		if(mUser != null)
			aBundle.putSerializable("user", mUser);
	}
	
	@Override
	 public void onDestroy()
	 {
		 super.onDestroy();
		 
		 // The names are compared ignoring case; a fragment opened inside someone else's popup
		 // leaves the popup showing.
		 if(mPopupController != null && mPopupRootFragmentName.compareToIgnoreCase(FRAGMENT_NAME) == 0)
			 mPopupController.hidePopup();
	 }
	
	/**
	 * A null or empty message falls back to the generic web-service failure text; Retry starts a
	 * new UserTask and Cancel only dismisses. Any exception while building the dialog is printed
	 * and swallowed.
	 */
	private void showErrorDialog(WebServiceUtil.WebServiceErrorCode aErrorCode, String aErrorMessage) 
	{
		try 
		{
			String lErrorMessage = aErrorMessage;
			if(lErrorMessage == null || lErrorMessage.length() == 0)
				lErrorMessage =  getString(R.string.web_service_failed);
			
			SimpleDialog.createWarningDialog(
					getActivity(),
					WebServiceUtil.getErrorCodeString(getActivity(),aErrorCode),
					lErrorMessage,
					getString(R.string.retry),
					getString(R.string.cancel),
					new OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
								final UserTask lTask = new UserTask();
								lTask.execute();	
							dialog.dismiss();
						}
					}, new OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}
					);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return;
	}
	
	/**
	 * Loads the User on a background thread behind a cancelable progress dialog; each load needs a
	 * new instance because an AsyncTask can execute only once.
	 */
	private class UserTask extends AsyncTask<Void, Void, User> 
    {
		/**
		 * Each task has its own web-service object, whose error code and message are read back in
		 * onPostExecute and onCancelled.
		 */
		private final UserWs mWebService;
        private final ProgressDialog mProgressDialog;
		/**
		 * True only after the user cancels the progress dialog; it suppresses the error dialog in
		 * both result callbacks.
		 */
		private boolean mHideWarning;
        
        UserTask() 
        {
			mWebService = new UserWs();	
            // Built from getActivity() in the constructor, so a task can only be created while the
            // fragment is attached.
            mProgressDialog = new ProgressDialog(getActivity());
			mHideWarning = false;
        }
        
        @Override
        protected void onPreExecute() 
        {          
        	mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
            	@Override
            	public void onCancel(DialogInterface dialog) 
            	{
            		// Marks the cancel as the user's own so onCancelled skips the generic error
            		// dialog.
            		mHideWarning = true;
            	    cancel(true);
            	}
            });
            mProgressDialog.show();   
        }

        @Override
        protected User doInBackground(Void... params) 
        {
			User lResult = null;
			
			try 
            {
				mWebService.setUserId(mUserId);
				lResult = mWebService.userInfo(getActivity());		
            } 
			catch(Exception e)
            {            	
                // The exception text becomes the error message, and cancel(true) makes onCancelled
                // run instead of onPostExecute, which then returns a null User.
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            }
			return lResult;
        }

        @Override
        protected void onPostExecute(User aResult) 
        {      
        	try 
            {
				mProgressDialog.dismiss();
				// Stops the swipe indicator as well, in case the load came from a refresh gesture.
				mRefreshView.setRefreshing(false);
				
				// Only an OK code renders the result; any other code shows the error dialog unless
				// the user cancelled.
				if(mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK)
					buildUser(aResult);
				else
				{
					if(!mHideWarning)
						showErrorDialog(mWebService.getErrorCode(),mWebService.getErrorMessage());
				}
            } 
			catch(Exception e)
            {            	
            	// A failure while rendering also ends in the error dialog, reusing the task's last
            	// code and message.
            	if(!mHideWarning)
            		showErrorDialog(mWebService.getErrorCode(),mWebService.getErrorMessage());
            }
        }
   
        @Override
        protected void onCancelled() 
        {
        	try 
            {      		
        		// Clears both progress indicators before choosing between the certificate prompt
        		// and the error dialog.
        		mProgressDialog.dismiss();
        		mRefreshView.setRefreshing(false);
        		
        		// A certificate PIN failure asks for acceptance even after a user cancel, and on
        		// acceptance it retries with a new task.
        		if("Certificate PIN Error".equals(mWebService.getErrorMessage()) == true)
				{
					Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance()
					{
						public void accepted()
						{
							final UserTask lTask = new UserTask();
							lTask.execute();	
						}
					}).show();
				} 
				else if(!mHideWarning)
				{
					showErrorDialog(mWebService.getErrorCode(),mWebService.getErrorMessage());
				}
            } catch (Exception e) 
            {
				e.printStackTrace();
            }
        }   
    }
	
	/**
	 * Fills the header, name, phone and email views, and makes the phone and email rows clickable
	 * only when the user has a value for them.
	 */
	private void buildUser(final User aUser)
	{
		String lHeaderUser = mUserName != null ? getString(R.string.user) + ": " + mUserName : getString(R.string.user);
		((TextView)getView().findViewById(R.id.header_user)).setText(lHeaderUser);
		
		((TextView)getView().findViewById(R.id.user_name)).setText(aUser.getName());

		// The formatted number is used for the text, the confirmation message and the tel: URI
		// alike.
		final String lPhoneString = PhoneNumberUtils.formatNumber(aUser.getPhoneNumber());
		((TextView)getView().findViewById(R.id.user_phone)).setText(lPhoneString);
		// An empty raw number gets no click listener, so the row does nothing when tapped.
		if(aUser.getPhoneNumber().length() > 0 )
		{
			final View.OnClickListener lOnClickListener = new View.OnClickListener() {
			    @Override
			    public void onClick(View v) 
			    {
						  SimpleDialog.createWarningDialog(
								  getActivity(),
								  "", 
								  "Call " + lPhoneString + " ?",
								  getString(R.string.continue_label),
								  getString(R.string.cancel),
								  new OnClickListener() {
									    @SuppressWarnings("deprecation")
										@Override
									    public void onClick(DialogInterface dialog,int which) {
									    		// ACTION_DIAL opens the dialer with the number
									    		// filled in and places no call by itself.
									    		Intent callIntent = new Intent(Intent.ACTION_DIAL);
									    		callIntent.setData(Uri.parse("tel:" + lPhoneString));
									    		getActivity().startActivity(callIntent);
									    }
									  },
								  new OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											dialog.dismiss();
										}
									  }
								  );		    
			    }
			};
			
			getView().findViewById(R.id.user_phone_box).setOnClickListener(lOnClickListener);
		}
		
		((TextView)getView().findViewById(R.id.user_email)).setText(aUser.getEmail());
		
		
		// Unlisted object types get an empty prefix, so the subject becomes just " #" and the id.
		final String lPrefix;
	    switch(mObjectType)
	    {
	    case PURCHASE_ORDER:
	    	lPrefix = getString(R.string.purchase_order);
	    	break;
	    case INVOICE_REGISTER:
	    	lPrefix = getString(R.string.invoice_register);
	    	break;
	    case PAYABLE:
	    	lPrefix = getString(R.string.payable);
	    	break;
	    default:
	    	lPrefix = "";
	    	break;
	    }
	    
	    // For INVOICE_REGISTER and id 42 the subject is the invoice-register label followed by "
	    // #42".
	    final String lSubject = lPrefix + " #" + mObjectId;
		
		// An empty email gets no click listener, so the row does nothing when tapped.
		if(aUser.getEmail().length() > 0)
		{
			final View.OnClickListener lOnClickListener = new View.OnClickListener() 
			{
			    @Override
			    public void onClick(View v) 
			    {
						  SimpleDialog.createWarningDialog(
								  getActivity(),
								  "", 
								  "Compose an email to: " + aUser.getEmail() + "?",
								  getString(R.string.continue_label),
								  getString(R.string.cancel),
								  new OnClickListener() {
									    @Override
									    public void onClick(DialogInterface dialog,int which) {
										   	// Sends the address as a one-element recipient array
										   	// with the subject, through a chooser so the user
										   	// picks the mail app.
										   	Intent intent = new Intent(Intent.ACTION_SEND);
										   	final String[] receipientList = { aUser.getEmail() };
										   	intent.setType("plain/text");
										   	intent.putExtra(Intent.EXTRA_EMAIL, receipientList);
										   	if(lSubject.length()>0)
										   		intent.putExtra(Intent.EXTRA_SUBJECT,lSubject);
										   	getActivity().startActivity(Intent.createChooser(
										   			intent, "Send mail..."));
									    }
									  },
								  new OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											dialog.dismiss();
										}
									  }
								  );	
			    }
			};
			
			getView().findViewById(R.id.user_email_box).setOnClickListener(lOnClickListener);
		}

	}

	@Override
	public boolean onBackPressed() 
	{		
		return false;
	}
}
