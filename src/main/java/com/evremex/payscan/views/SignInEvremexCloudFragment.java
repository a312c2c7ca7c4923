/*
 * Shows a sign-in screen where the user picks a database (only those flagged advanced security)
 * and an authentication url from lists kept in shared preferences. Each spinner choice is written
 * straight back to preferences, which are the shared state read by the submit handler and both
 * background tasks. On submit, a stored access token whose recorded domain and alias match the
 * current choices is tried with EvremexCloudSignInTask; otherwise getYAuthUrlTask resolves a url
 * and swaps in EvremexCloudFragment. A successful login stores the server's supported versions and
 * procurement flags, then starts MainMenuActivity.
 */
package com.evremex.payscan.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.SettingsDatabase;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.Serializer;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.webservices.SignInWs;
import com.evremex.payscan.webservices.WebServiceUtil;
import com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode;
import com.evremex.payscan.webservices.yAuthUrlWS;

import java.util.ArrayList;
import java.util.HashSet;

import javax.net.ssl.SSLPeerUnverifiedException;

public class SignInEvremexCloudFragment extends Fragment {
	public static final String FRAGMENT_NAME = "sigin_evremex_cloud_fragment";
	
	/**
	 * Null when the fragment is not hosted in a popup; menu setup, popup resizing and the close
	 * action all depend on it being set.
	 */
	private PopupController mPopupController;
	
	/**
	 * Must be called before onCreate, because onCreate reads this field once to decide whether the
	 * fragment contributes an options menu at all.
	 */
	public void setPopupController(PopupController popupController) {
		mPopupController = popupController;
	}
	
	/**
	 * Signs in with whatever database is stored as the default, using the single-argument task
	 * constructor. That leaves the retry flag false, so a failure shows an error dialog instead of
	 * falling back to getYAuthUrlTask.
	 */
	public void signInUsingEvremexCloud() {
		SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean(getString(R.string.key_is_using_evremex_cloud), true);
		editor.commit();
		
		SettingsDatabase database = (SettingsDatabase) Serializer.deserialize(prefs.getString(getString(R.string.default_database_instance), ""));
		
        (new EvremexCloudSignInTask(database)).execute();		
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Only a popup-hosted fragment takes part in the options menu, where it shows nothing but
        // the close action.
        setHasOptionsMenu(mPopupController != null);
		
		SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean(getString(R.string.key_is_using_evremex_cloud), true);
		// commit() writes synchronously, so the flag is on disk before the view is built.
		editor.commit();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.signin_evremex_cloud, container, false);
        
        if(!Common.isXLargeScreen(getActivity()))
        	rootView.setBackgroundResource(R.drawable.bg_login);
        else
        	rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.actionbar_background));
        
		final SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
		
		// A null deserialization result is treated as an empty list, so the filter loop and the
		// spinner below still work when nothing has been stored yet.
		final ArrayList<SettingsDatabase> databases = Serializer.deserialize(prefs.getString(getString(R.string.database_list), "")) == null ? 
				new ArrayList<SettingsDatabase>() : (ArrayList<SettingsDatabase>)Serializer.deserialize(prefs.getString(getString(R.string.database_list), ""));
				
		// Spinner positions map one to one onto this filtered list, which is why the selection
		// listener indexes it directly.
		final ArrayList<SettingsDatabase> advancedSecurityDatabaseList = new ArrayList<>();
		for(SettingsDatabase db : databases) {
			if(db.isAdvancedSecurity())
				advancedSecurityDatabaseList.add(db);
		}
		
		Spinner databaseSpinner = (Spinner) rootView.findViewById(R.id.spinner_signin_evremex_cloud_database);
		SettingsDatabaseAdapter dbTypeAdapter = new SettingsDatabaseAdapter(getActivity(), android.R.layout.simple_spinner_item, advancedSecurityDatabaseList);
		dbTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		databaseSpinner.setAdapter(dbTypeAdapter);
		
		// Each user selection is persisted immediately as the serialized default database. The
		// submit handler later reads it back from preferences, not from the spinner.
		databaseSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			// The first call comes from setting up the spinner, not from the user
			boolean mInitialization = true;
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Hides the url row of the item view when the layout has one, so only the database
				// name shows in the closed spinner.
				if(view != null && view.findViewById(R.id.database_selection_item_url) != null)
					view.findViewById(R.id.database_selection_item_url).setVisibility(View.GONE);

				if(mInitialization) {
					mInitialization = false;
					return;
				}

				// Positions beyond the list are ignored, leaving the stored default unchanged.
				SettingsDatabase db = null;
				if(position < advancedSecurityDatabaseList.size())
					db = advancedSecurityDatabaseList.get(position);

				if(db == null)
					return;

				Editor editor = prefs.edit();
				editor.putString(getString(R.string.default_database_instance), Serializer.serialize(db));
				editor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		SettingsDatabase defaultDb = (SettingsDatabase) Serializer.deserialize(prefs.getString(getString(R.string.default_database_instance), ""));
		// A stored default that is not advanced security cannot appear in this spinner, so it is
		// replaced by the first offered database. Example: default is non-advanced and the list is
		// [A, B], so A becomes the default and index 0 is selected. With an empty list, the old
		// default stays.
		if(defaultDb != null && !defaultDb.isAdvancedSecurity() && advancedSecurityDatabaseList.size() > 0) {
			Editor editor = prefs.edit();
			editor.putString(getString(R.string.default_database_instance), Serializer.serialize(advancedSecurityDatabaseList.get(0)));
			editor.commit();
		}
		
		// Read again because the block above may have just overwritten it.
		defaultDb = (SettingsDatabase) Serializer.deserialize(prefs.getString(getString(R.string.default_database_instance), ""));

		if(defaultDb != null) {
			int index = -1;
			// Only an index inside the adapter moves the selection; otherwise the spinner stays on
			// its first item, and because the initial callback is skipped, nothing is written.
			if((index = dbTypeAdapter.indexOf(defaultDb.getAlias())) >= 0 && index < dbTypeAdapter.getCount()) {
				databaseSpinner.setSelection(index);
			}
		}		
		
		// The list order follows the stored set's iteration order, and the spinner shows the
		// entries in that order.
		final ArrayList<String> companyIDList = new ArrayList<>(prefs.getStringSet(getString(R.string.authentication_url_list), new HashSet<String>()));
		
		Spinner authUrlSpinner = (Spinner) rootView.findViewById(R.id.spinner_signin_evremex_cloud_company_id);
		ArrayAdapter<String> authUrlAdapter = new ArrayAdapter<>(getActivity(), R.layout.list_item_signin_authentication_url_spinner, companyIDList);
		authUrlAdapter.setDropDownViewResource(R.layout.list_item_signin_authentication_url_spinner_drop_down);
		authUrlSpinner.setAdapter(authUrlAdapter);
		
		// Same pattern as the database spinner, but this one persists the chosen string as the
		// default authentication url.
		authUrlSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			boolean mInitialization = true;
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(view != null && view.findViewById(R.id.database_selection_item_url) != null)
					view.findViewById(R.id.database_selection_item_url).setVisibility(View.GONE);

				if(mInitialization) {
					mInitialization = false;
					return;
				}

				String authUrl = null;
				if(position < companyIDList.size())
					authUrl = companyIDList.get(position);

				if(authUrl == null)
					return;

				Editor editor = prefs.edit();
				editor.putString(getString(R.string.default_authentication_url), authUrl);
				editor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		String defaultAuthUrl = prefs.getString(getString(R.string.default_authentication_url), "");
		
		if(defaultAuthUrl != null) {
			int index = -1;
			// The saved url is preselected only if it is still one of the stored entries.
			if((index = companyIDList.indexOf(defaultAuthUrl)) >= 0 && index < authUrlAdapter.getCount()) {
				authUrlSpinner.setSelection(index);
			}
		}
		
		rootView.findViewById(R.id.btn_signin_evremex_cloud_submit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // Everything is re-read from preferences, so the values used are the last ones
                // persisted by the spinner listeners or by the default correction above.
                SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
				
                SettingsDatabase database = (SettingsDatabase) Serializer.deserialize(prefs.getString(getString(R.string.default_database_instance), ""));
                  
                String companyUrl = prefs.getString(getString(R.string.default_authentication_url), "");

                // Both a deserialized database and a non-empty url are required; otherwise a toast
                // asks for them and no task starts.
                if (database != null && companyUrl.length() > 0) {
                    String authwsURL = prefs.getString(getString(R.string.default_authentication_url), "");

                    // This is the serialized default database, the same form onPostExecute stores
                    // under PREFS_ACCESS_ALIAS, so equality below means the same serialized
                    // database.
                    String aliasCode = prefs.getString(getString(R.string.default_database_instance), "");
			        
			        String accessToken = prefs.getString(getString(R.string.key_evremex_cloud_access_token), "");
			        // A stored token is reused through EvremexCloudSignInTask with the retry flag
			        // set. Without a token, the authentication url is always fetched first.
			        if(accessToken != null && accessToken.length() > 0) {
		        		String domain = prefs.getString(getString(R.string.PREFS_ACCESS_DOMAIN), "");
		        		String alias = prefs.getString(getString(R.string.PREFS_ACCESS_ALIAS), "");
		        		
		        		// The stored token is reused only for the same authentication url and database
		        		if(domain == null || domain.length() == 0 || alias == null || alias.length() == 0 ||
		        				!domain.equals(authwsURL) || !alias.equals(aliasCode)) {
		        			new getYAuthUrlTask().execute();
		        		}
		        		else {
					        (new EvremexCloudSignInTask(database, true)).execute();	
		        		}
			        }
			        else {
	        			new getYAuthUrlTask().execute();
			        }
                }
                else {
                    Toast.makeText(SignInEvremexCloudFragment.this.getActivity(), getString(R.string.signin_evremex_cloud_missing_authentication_url_database), Toast.LENGTH_LONG).show();
                }
			}
		});
		
        return rootView;
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

	    // Sizes the popup to 500 by 600 dip, converted to pixels, but only on extra-large screens
	    // and only when hosted in a popup.
	    if(Common.isXLargeScreen(getActivity())) {
			if(mPopupController != null)
				mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(), 500), Formatter.fromDipToPixel(getActivity(), 600));
        }
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    
		// Reapplies the login background each time the fragment returns to the foreground, not
		// only on real configuration changes.
		onConfigurationChanged(getResources().getConfiguration());
	}
	
	@Override
    public void onDestroy() {
	    super.onDestroy();
	    
	    // Clears the action bar title when the fragment is destroyed, as long as the host is an
	    // AppCompatActivity.
	    if (getActivity() instanceof AppCompatActivity) {
	      ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("");
	    }
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    // The background is replaced only when the activity's content view has a child.
	    ViewGroup parent = (ViewGroup) getActivity().findViewById(android.R.id.content);

        if(parent != null && parent.getChildAt(0) != null)
            parent.getChildAt(0).setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_login));
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {		
        // The close menu is inflated only for a popup on an extra-large screen.
        if(mPopupController != null && Common.isXLargeScreen(getActivity())) {
        	inflater.inflate(R.menu.popup, menu);
        }
	}	
	
	@Override
    public void onPrepareOptionsMenu(Menu menu) {
		// Hides every item except close, including items the host activity added to the same menu.
		if(mPopupController != null) {
	    	for(int index = 0; index < menu.size(); index++) {
	    		if(menu.getItem(index).getItemId() != R.id.action_popup_close)
	    			menu.getItem(index).setVisible(false);
	    	}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
        // The close action hides the keyboard and the popup, then pops every back stack entry; a
        // null name with the inclusive flag empties the stack.
        case R.id.action_popup_close:
			Common.hideSoftKeyboard(getView());
        	mPopupController.hidePopup();
        	getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * A null or empty message falls back to the generic web service failure text, and the title
	 * comes from the error code. Exceptions are printed and swallowed, for example when the
	 * fragment has lost its activity.
	 */
	private void showErrorDialog(WebServiceErrorCode code, String message) {
        try {
            String errorMessage;
            if(message == null || message.length() == 0)
                errorMessage = getString(R.string.web_service_failed);
            else
                errorMessage = message;

            SimpleDialog.createInformationDialog(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), code), errorMessage);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Runs one login call against the given database. When the retry flag is set, failures that
	 * are not the two warning codes clear the recorded domain and alias and fall back to
	 * getYAuthUrlTask instead of showing an error.
	 */
	private class EvremexCloudSignInTask extends AsyncTask<Void, Void, Boolean> {
		private final SignInWs mWebService = new SignInWs();
        private final SettingsDatabase mDatabase;
        /**
         * Built when the task object is created, so the task must be constructed while the
         * fragment is attached to an activity.
         */
        ProgressDialog mProgressDialog = new ProgressDialog(getActivity());

		/**
		 * Set when the user cancels the progress dialog, so the resulting cancellation does not
		 * also pop up an error dialog.
		 */
		private boolean mHideWarning = false;
		private boolean mRetryWithYAuth = false;
        public EvremexCloudSignInTask(SettingsDatabase db) {
            super();
            mDatabase = db;
        }
        public EvremexCloudSignInTask(SettingsDatabase db, boolean retryWithYAuth) {
            super();
            mDatabase = db;
            mRetryWithYAuth = retryWithYAuth;
        }

		@Override
	    protected void onPreExecute() {
			mProgressDialog.setMessage(getString(R.string.msg_authenticating));   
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
	    protected Boolean doInBackground(Void... params) {
			// Any exception records a message and cancels the task, so onCancelled runs instead of
			// onPostExecute and the false return value is never examined.
			try {
		        mWebService.setDatabase(mDatabase);
		        return mWebService.login(getActivity());
			} catch(SSLPeerUnverifiedException e) {
				e.printStackTrace();
				mWebService.setErrorMessage(getString(R.string.msg_ssl_issue));
				cancel(true);
			} catch (Exception e) {
				e.printStackTrace();
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}
			
			return false;
		}
		
		@Override
	    protected void onPostExecute(final Boolean success) {
			try {
				mProgressDialog.dismiss();
				
				// Success is judged by the web service's error code, not by the Boolean returned
				// from login.
				if(mWebService.getErrorCode() == WebServiceErrorCode.OK) {
					SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
					Editor editor = prefs.edit();
					// Each flag is true only when the supported list contains that exact string.
					// Example: ["3.1.0", "4.0.0"] sets the 3.1.0 and 4.0.0 flags and clears the
					// rest.
					editor.putBoolean(getString(R.string.support_version_1_0_0), mWebService.getSupportedWebServiceVerisons().contains("1.0.0"));
					editor.putBoolean(getString(R.string.support_version_2_0_0), mWebService.getSupportedWebServiceVerisons().contains("2.0.0"));
					editor.putBoolean(getString(R.string.support_version_3_0_0), mWebService.getSupportedWebServiceVerisons().contains("3.0.0"));
					editor.putBoolean(getString(R.string.support_version_3_1_0), mWebService.getSupportedWebServiceVerisons().contains("3.1.0"));
					editor.putBoolean(getString(R.string.support_version_4_0_0), mWebService.getSupportedWebServiceVerisons().contains("4.0.0"));
					editor.putBoolean(getString(R.string.support_version_5_0_0), mWebService.getSupportedWebServiceVerisons().contains("5.0.0"));
					editor.putBoolean(getString(R.string.support_version_5_1_0), mWebService.getSupportedWebServiceVerisons().contains("5.1.0"));
					editor.putBoolean(getString(R.string.sign_in_save_info), false);
					
					editor.putBoolean(getString(R.string.po_procurement_has_access), mWebService.hasProcurementAccess());
					editor.putBoolean(getString(R.string.po_procurement_use_marketplace_po), mWebService.useMarketplacePOs());
					
					// Records the url and serialized database this login used; the submit handler
					// compares them to decide whether the stored token may be reused.
					editor.putString(getString(R.string.PREFS_ACCESS_DOMAIN), prefs.getString(getString(R.string.default_authentication_url), ""));
					editor.putString(getString(R.string.PREFS_ACCESS_ALIAS), prefs.getString(getString(R.string.default_database_instance), ""));
					
		            editor.commit();
					
					Intent i = new Intent(getActivity(), MainMenuActivity.class);
			        // CLEAR_TOP brings an existing MainMenuActivity to the front and closes
			        // activities above it instead of stacking a new copy.
			        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        startActivity(i);
				}
				else { 
					// Both warnings let the user continue. Only the password-expiring warning gets
					// a title; the licence warning shows an empty title.
					if(mWebService.getErrorCode() == WebServiceErrorCode.MiscLicenceWarning || mWebService.getErrorCode() == WebServiceErrorCode.PasswordExpiringWarning) {
						String title = "";
						if(mWebService.getErrorCode() == WebServiceErrorCode.PasswordExpiringWarning)
							title = WebServiceUtil.getErrorCodeString(getActivity(), mWebService.getErrorCode());
						
						SimpleDialog.createWarningDialog(getActivity(), title, mWebService.getErrorMessage(), getString(R.string.continue_label), getString(R.string.cancel), 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Continuing stores the same flags as a plain success but not
									// PREFS_ACCESS_DOMAIN or PREFS_ACCESS_ALIAS, so the next
									// submit with a token goes through getYAuthUrlTask.
									SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
									Editor editor = prefs.edit();
									editor.putBoolean(getString(R.string.support_version_1_0_0), mWebService.getSupportedWebServiceVerisons().contains("1.0.0"));
									editor.putBoolean(getString(R.string.support_version_2_0_0), mWebService.getSupportedWebServiceVerisons().contains("2.0.0"));
									editor.putBoolean(getString(R.string.support_version_3_0_0), mWebService.getSupportedWebServiceVerisons().contains("3.0.0"));
									editor.putBoolean(getString(R.string.support_version_3_1_0), mWebService.getSupportedWebServiceVerisons().contains("3.1.0"));
									editor.putBoolean(getString(R.string.support_version_4_0_0), mWebService.getSupportedWebServiceVerisons().contains("4.0.0"));
									editor.putBoolean(getString(R.string.support_version_5_0_0), mWebService.getSupportedWebServiceVerisons().contains("5.0.0"));
									editor.putBoolean(getString(R.string.support_version_5_1_0), mWebService.getSupportedWebServiceVerisons().contains("5.1.0"));
									editor.putBoolean(getString(R.string.sign_in_save_info), false);
									
									editor.putBoolean(getString(R.string.po_procurement_has_access), mWebService.hasProcurementAccess());
									editor.putBoolean(getString(R.string.po_procurement_use_marketplace_po), mWebService.useMarketplacePOs());
									
									editor.commit();
									
									Intent i = new Intent(getActivity(), MainMenuActivity.class);
							        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							        startActivity(i);
								}
							}, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					} else if (mRetryWithYAuth) {
                        // Clearing domain and alias makes the submit handler's match fail next
                        // time, so the stored token is not retried until a full sign-in records
                        // them again.
                        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
                        Editor editor = prefs.edit();
                        editor.remove(getString(R.string.PREFS_ACCESS_DOMAIN));
                        editor.remove(getString(R.string.PREFS_ACCESS_ALIAS));
                        editor.commit();

                        new getYAuthUrlTask().execute();
                    } else {
			        
						if(!mHideWarning) {
							showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
						}
					}
				}
			} catch (Exception e) {
				// Errors while handling the result are reported through the same dialog, unless
				// the user cancelled.
				mWebService.setErrorMessage(e.getMessage());
				
				if(!mHideWarning) {
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
				}
				
				e.printStackTrace();
			}
		}
		
		@Override
	    protected void onCancelled() {
			try {
				mProgressDialog.dismiss();
				
				// A certificate pin failure is identified only by this exact message. Accepting
				// the certificate alert restarts the task with the same database and retry flag.
				if("Certificate PIN Error".equals(mWebService.getErrorMessage())) {
					Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
						@Override
						public void accepted() {
							(new EvremexCloudSignInTask(mDatabase, mRetryWithYAuth)).execute();
						}
					}).show();
				}
				else {
				 	// With the retry flag set, the fallback runs even after a user cancel, because
				 	// mHideWarning is checked only on the non-retry branch.
				 	if (mRetryWithYAuth) {
	                    SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
	                    Editor editor = prefs.edit();
	                    editor.remove(getString(R.string.PREFS_ACCESS_DOMAIN));
	                    editor.remove(getString(R.string.PREFS_ACCESS_ALIAS));
	                    editor.commit();

	                    new getYAuthUrlTask().execute();
	                } else if(!mHideWarning) {
						showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
					}		
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Resolves the sign-in url for the stored authentication url and opens EvremexCloudFragment in
	 * the popup container. Exceptions cancel the task, which sends completion to onCancelled
	 * rather than onPostExecute.
	 */
	private class getYAuthUrlTask extends AsyncTask<String, String, String> {
        private yAuthUrlWS yauthUrl;
        private String _clientID;
        private String _finalURL;

        private boolean mHideWarning = false;

        @Override
        protected String doInBackground(String... params) {
            String errorResult = null;

            try {
                SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

				// The stored default authentication url is used both as the query for yAuthUrlWS
				// and as the client id handed to EvremexCloudFragment.
				_clientID = prefs.getString(getString(R.string.default_authentication_url), "");
                yauthUrl = new yAuthUrlWS(getActivity(), _clientID);
                yauthUrl.sendWebServiceQuery();
                // A non-OK code turns the error message into the task result. onPostExecute
                // ignores that string and checks the web service's error code instead.
                if(yauthUrl.getErrorCode() != WebServiceErrorCode.OK)
                    errorResult = yauthUrl.getErrorMessage();
                else {
                    _finalURL = yauthUrl.getUrl();
                }
            } catch (Exception e) {
                errorResult = e.getMessage();
                if(yauthUrl != null)
                    yauthUrl.setErrorMessage(e.getMessage());
                cancel(true);
            }

            return errorResult;
        }

        @Override
        protected void onPostExecute(String result) {
            if(yauthUrl.getErrorCode() == WebServiceErrorCode.OK) {
				// The new fragment receives the popup controller and this fragment as its target,
				// and it replaces the popup container's content.
				EvremexCloudFragment evremexCloudFragment = EvremexCloudFragment.newInstance(_finalURL, _clientID);
				evremexCloudFragment.setPopupController(mPopupController);
				evremexCloudFragment.setTargetFragment(SignInEvremexCloudFragment.this, 0);

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.replace(R.id.popup_activity_signin, evremexCloudFragment, "evremex_cloud_fragment");
				// Adding to the back stack lets back navigation return to this sign-in screen.
				ft.addToBackStack("evremex_cloud_fragment");
				ft.commit();
            }else {
                showErrorDialog(yauthUrl.getErrorCode(), yauthUrl.getErrorMessage());
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // As in the sign-in task, accepting the certificate alert starts a fresh url
                // lookup rather than reusing this cancelled task.
                if("Certificate PIN Error".equals(yauthUrl.getErrorMessage())) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
                        @Override
                        public void accepted() {
                            new getYAuthUrlTask().execute();
                        }
                    }).show();
                }
                else {
                    if(!mHideWarning) {
                        showErrorDialog(yauthUrl.getErrorCode(), yauthUrl.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
	
}
