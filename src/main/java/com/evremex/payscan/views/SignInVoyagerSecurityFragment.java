/*
 * Android fragment that signs a user in to a database chosen from a list kept in
 * SharedPreferences. A spinner stores the picked database as the default, and refreshUi fills the
 * form from per-alias username and password maps held as serialized strings. The sign-in button
 * checks the form, blanks the saved credentials for that alias and starts SignInTask. The task
 * calls SignInWs.login off the UI thread. Depending on the result code it records version and
 * procurement flags plus the credentials and opens MainMenuActivity, asks for confirmation first,
 * or shows an error dialog. Every step reads and writes the same preferences file named by
 * pref_name, committing synchronously so the next read sees the change.
 */
package com.evremex.payscan.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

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

import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLPeerUnverifiedException;

public class SignInVoyagerSecurityFragment extends Fragment
{
	public static final String FRAGMENT_NAME = "sigin_voya_fragment";

	/**
	 * Optional host popup. It must be set before onCreate, which reads it once to decide whether
	 * the fragment contributes an options menu. When it is null the fragment acts as a plain
	 * screen with no close action and no popup resizing.
	 */
	private PopupController mPopupController;

	public void setPopupController(final PopupController popupController)
	{
		mPopupController = popupController;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Only a popup-hosted fragment needs the menu that carries the close action.
		setHasOptionsMenu(mPopupController != null);

		// This sign-in does not use Evremex Cloud
		SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Written as false before any view exists, so this flag is settled for the rest of this
		// sign-in.
		editor.putBoolean(getString(R.string.key_is_using_evremex_cloud), false);
		editor.commit();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.signin_voyager_security, container, false);

		// Small and normal screens get the login drawable. Extra-large screens, where the fragment
		// may sit in a popup, get the flat action bar colour instead.
		if (!Common.isXLargeScreen(getActivity()))
		{
			rootView.setBackgroundResource(R.drawable.bg_login);
		}
		else
		{
			rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.actionbar_background));
		}

		final SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
		// A missing key yields the "" default. A null result is replaced by an empty list, so the
		// adapter never receives null.
		ArrayList<SettingsDatabase> databaseList = (ArrayList<SettingsDatabase>) Serializer.deserialize(preferences.getString(getString(R.string.database_list), ""));

		if (databaseList == null)
		{
			databaseList = new ArrayList<SettingsDatabase>();
		}

		// Final copy so the anonymous listener below can capture the list.
		final ArrayList<SettingsDatabase> databases = databaseList;
		final Spinner spinner = (Spinner) rootView.findViewById(R.id.spinner_signin_database);
		final SettingsDatabaseAdapter adapter = new SettingsDatabaseAdapter(getActivity(), R.layout.list_item_signin_database_spinner, databaseList);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(
			new AdapterView.OnItemSelectedListener()
			{
				// The spinner reports a selection once when it is first laid out. That first
				// callback is ignored, so the initial selection does not overwrite the stored
				// default database or trigger an extra refresh.
				boolean mInitialization = true;

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// Hides the URL line in the view shown for the current selection, leaving only
					// the database entry visible in the closed spinner.
					if (view != null && view.findViewById(R.id.database_selection_item_url) != null)
					{
						view.findViewById(R.id.database_selection_item_url).setVisibility(View.GONE);
					}

					if (mInitialization)
					{
						mInitialization = false;
					}
					else
					{
						// Bounds check so a position past the captured list gives null instead of
						// throwing. The UI is still refreshed in that case.
						SettingsDatabase database = (position < databases.size() ? databases.get(position) : null);

						if (database != null)
						{
							SharedPreferences.Editor editor = preferences.edit();

							editor.putString(getString(R.string.default_database_instance), Serializer.serialize(database));
							editor.commit();
						}
						// Reloads the form for the new default, so switching between SSO and
						// non-SSO databases shows or hides the password field.
						refreshUi();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0)
				{
				}
			});

		SettingsDatabase defaultDatabase = (SettingsDatabase) Serializer.deserialize(preferences.getString(getString(R.string.default_database_instance), ""));

		if (defaultDatabase != null)
		{
			// Matches by alias, not object identity. Example: aliases [A, B, C] with stored
			// default B give index 1, which is selected. If the stored alias is no longer in the
			// list, indexOf gives a value below zero and the spinner keeps its initial position.
			int index = adapter.indexOf(defaultDatabase.getAlias());

			if (index >= 0 && index < adapter.getCount())
			{
				spinner.setSelection(index);
			}
		}

		View btnSignIn = rootView.findViewById(R.id.btn_signin_voyager_security_signin);

		btnSignIn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The database comes from preferences at click time, not from the spinner. It is
				// the last stored default, written by the selection listener or left from an
				// earlier session.
				SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
				SettingsDatabase instance = (SettingsDatabase) Serializer.deserialize(preferences.getString(getString(R.string.default_database_instance), ""));

				final EditText txtUsername = (EditText) rootView.findViewById(R.id.txt_signin_username);
				final EditText txtPassword = (EditText) rootView.findViewById(R.id.txt_signin_password);
				String username = txtUsername.getText().toString().trim();
				String password = null;

				HashMap<String, String> passwordList = (HashMap<String, String>) Serializer.deserialize(preferences.getString(getString(R.string.password_list), ""));

				if (passwordList == null)
				{
					passwordList = new HashMap<String, String>();
				}

				// For an SSO database the password field is hidden by refreshUi, so the password
				// is taken from the saved map under the database alias. With no saved entry the
				// attempt fails validation below.
				if (instance != null && instance.isSSO())
				{
					password = passwordList.get(instance.getAlias());
				}
				else
				{
					password = txtPassword.getText().toString().trim();
				}

				// Focus goes to the password first and then to the username. When both are empty
				// the username ends up focused. A null database only shows the toast.
				if (instance == null || username.length() == 0 || password == null || password.length() == 0)
				{
					if (password == null || password.length() == 0)
					{
						txtPassword.requestFocus();
					}

					if (username.length() == 0)
					{
						txtUsername.requestFocus();
					}

					Toast.makeText(getActivity(), getString(R.string.required_fields), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Common.hideSoftKeyboard(v);

					// Clear the saved sign-in info for this database
					SharedPreferences.Editor editor = preferences.edit();
					HashMap<String, String> usernameList = (HashMap<String, String>) Serializer.deserialize(preferences.getString(getString(R.string.username_list), ""));

					if (usernameList == null)
					{
						usernameList = new HashMap<String, String>();
					}

					usernameList.put(instance.getAlias(), "");

					editor.putString(getString(R.string.username_list), Serializer.serialize(usernameList));

					// SSO passwords are kept, because the saved map is their only source.
					if (!instance.isSSO())
					{
						passwordList.put(instance.getAlias(), "");

						editor.putString(getString(R.string.password_list), Serializer.serialize(passwordList));
					}

					editor.putBoolean(getString(R.string.sign_in_save_info), false);
					editor.commit();

					// A new task is needed for each click, since an AsyncTask instance can run
					// only once.
					SignInTask signInTask = new SignInTask(username, password, instance);

					signInTask.execute();
				}
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (Common.isXLargeScreen(getActivity()) && mPopupController != null)
		{
			// Sizes the popup to 500 by 600 dp, converted to pixels for the current display
			// density.
			mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(), 500), Formatter.fromDipToPixel(getActivity(), 600));
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Reapply the login background
		onConfigurationChanged(getResources().getConfiguration());

		// Runs here rather than in onCreateView because refreshUi looks up views through getView,
		// which is set once onCreateView has returned.
		refreshUi();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Clears the support action bar title when the fragment is destroyed, if the host is an
		// AppCompatActivity.
		if (getActivity() instanceof AppCompatActivity)
		{
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		ViewGroup contentView = (ViewGroup) getActivity().findViewById(android.R.id.content);

		// Replaces the background of the activity's root content child, not this fragment's view,
		// so the drawable covers the whole window.
		if (contentView != null && contentView.getChildAt(0) != null)
		{
			// Override the background drawable
			contentView.getChildAt(0).setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_login));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The popup menu resource is inflated only on extra-large screens with a popup controller.
		if (mPopupController != null && Common.isXLargeScreen(getActivity()))
		{
			inflater.inflate(R.menu.popup, menu);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		if (mPopupController != null)
		{
			// Hides every menu item except the close action, including items added by the host
			// activity, while the fragment sits in a popup.
			for (int i = 0; i < menu.size(); i++)
			{
				if (menu.getItem(i).getItemId() != R.id.action_popup_close)
				{
					menu.getItem(i).setVisible(false);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The close action requires a popup controller, which is guaranteed only because this menu
		// is inflated when the controller is set. Popping with a null name and INCLUSIVE removes
		// every back stack entry.
		if (item.getItemId() == R.id.action_popup_close)
		{
			Common.hideSoftKeyboard(getView());
			mPopupController.hidePopup();
			getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs the login request on a background thread. The outcome is decided by the web service's
	 * error code, not by the Boolean result. Cancellation, either by the user or by an exception
	 * in doInBackground, routes to onCancelled instead of onPostExecute.
	 */
	private class SignInTask extends AsyncTask<Void, Void, Boolean>
	{
		private final SignInWs mWebService = new SignInWs();
		private final String mUsername;
		private final String mPassword;
		private final SettingsDatabase mDatabase;

		/**
		 * Built from the current activity when the task is constructed, so the task has to be
		 * created while the fragment is attached.
		 */
		ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
		/**
		 * Set when the user cancels the progress dialog. It suppresses the error dialogs that
		 * would otherwise follow.
		 */
		private boolean mHideWarning = false;

		SignInTask(String username, String password, SettingsDatabase database)
		{
			// Null input becomes an empty string, so later map writes never store null.
			mUsername = (username != null ? username.trim() : "");
			mPassword = (password != null ? password.trim() : "");
			mDatabase = database;
		}

		@Override
		protected void onPreExecute()
		{
			mProgressDialog.setMessage(getString(R.string.msg_authenticating));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					mHideWarning = true;
					// Interrupts the background login. AsyncTask then calls onCancelled rather
					// than onPostExecute.
					cancel(true);
				}
			});
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean success = false;
			
			try
			{
				mWebService.setUserName(mUsername);
				mWebService.setPassword(mPassword);
				mWebService.setDatabase(mDatabase);
				// Blocking network call with the activity as context. Setters above must come
				// first, since login reads them from the service object.
				success = mWebService.login(getActivity());
			}
			catch (SSLPeerUnverifiedException e)
			{
				e.printStackTrace();
				mWebService.setErrorMessage(getString(R.string.msg_ssl_issue));
				// The message is stored on the service before cancelling, so onCancelled can read
				// it, for example to detect the certificate pin case.
				cancel(true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}
			
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			try
			{
				mProgressDialog.dismiss();

				// Three outcomes: OK saves state and navigates; a licence or expiring-password
				// warning asks the user first; anything else shows an error unless the user
				// cancelled.
				if (mWebService.getErrorCode() == WebServiceErrorCode.OK)
				{
					SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();

					// One boolean per known service version. Example: a supported list of
					// ["3.0.0", "3.1.0"] stores true for the 3.0.0 and 3.1.0 keys and false for
					// the other five.
					editor.putBoolean(getString(R.string.support_version_1_0_0), mWebService.getSupportedWebServiceVerisons().contains("1.0.0"));
					editor.putBoolean(getString(R.string.support_version_2_0_0), mWebService.getSupportedWebServiceVerisons().contains("2.0.0"));
					editor.putBoolean(getString(R.string.support_version_3_0_0), mWebService.getSupportedWebServiceVerisons().contains("3.0.0"));
					editor.putBoolean(getString(R.string.support_version_3_1_0), mWebService.getSupportedWebServiceVerisons().contains("3.1.0"));
					editor.putBoolean(getString(R.string.support_version_4_0_0), mWebService.getSupportedWebServiceVerisons().contains("4.0.0"));
					editor.putBoolean(getString(R.string.support_version_5_0_0), mWebService.getSupportedWebServiceVerisons().contains("5.0.0"));
					editor.putBoolean(getString(R.string.support_version_5_1_0), mWebService.getSupportedWebServiceVerisons().contains("5.1.0"));
					// The save-info switch is read from the live view at completion time.
					editor.putBoolean(getString(R.string.sign_in_save_info), ((SwitchCompat)getView().findViewById(R.id.switch_signin_save_info)).isChecked());
					editor.putBoolean(getString(R.string.po_procurement_has_access), mWebService.hasProcurementAccess());
					editor.putBoolean(getString(R.string.po_procurement_use_marketplace_po), mWebService.useMarketplacePOs());

					HashMap<String, String> usernameList = (HashMap<String, String>) Serializer.deserialize(preferences.getString(getString(R.string.username_list), ""));

					if (usernameList == null)
					{
						usernameList = new HashMap<String, String>();
					}

					HashMap<String, String> passwordList = (HashMap<String, String>) Serializer.deserialize(preferences.getString(getString(R.string.password_list), ""));

					if (passwordList == null)
					{
						passwordList = new HashMap<String, String>();
					}

					// Restores the entries blanked before the request. They are written even when
					// the switch is off, but refreshUi only fills them back into the form while
					// the save-info flag is true.
					if (mDatabase != null)
					{
						usernameList.put(mDatabase.getAlias(), mUsername);
						passwordList.put(mDatabase.getAlias(), mPassword);
					}

					editor.putString(getString(R.string.username_list), Serializer.serialize(usernameList));
					editor.putString(getString(R.string.password_list), Serializer.serialize(passwordList));

					editor.remove(getString(R.string.PREFS_ACCESS_DOMAIN));
					editor.remove(getString(R.string.PREFS_ACCESS_ALIAS));

					editor.commit();

					Intent intent = new Intent(getActivity(), MainMenuActivity.class);
					// If MainMenuActivity is already in the task, the activities above it are
					// finished and that instance receives the intent.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				else if (mWebService.getErrorCode() == WebServiceErrorCode.MiscLicenceWarning || mWebService.getErrorCode() == WebServiceErrorCode.PasswordExpiringWarning)
				{
					// A licence warning gets an empty title. An expiring-password warning is
					// titled with the localized text for its error code.
					String title = "";

					if (mWebService.getErrorCode() == WebServiceErrorCode.PasswordExpiringWarning)
					{
						title = WebServiceUtil.getErrorCodeString(getActivity(), mWebService.getErrorCode());
					}

					SimpleDialog.createWarningDialog(
							getActivity(),
							title,
							mWebService.getErrorMessage(),
							getString(R.string.continue_label),
							getString(R.string.cancel),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Continue performs the same writes and navigation as the OK
									// branch, except that the two access keys are left in place.
									SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = preferences.edit();

									editor.putBoolean(getString(R.string.support_version_1_0_0), mWebService.getSupportedWebServiceVerisons().contains("1.0.0"));
									editor.putBoolean(getString(R.string.support_version_2_0_0), mWebService.getSupportedWebServiceVerisons().contains("2.0.0"));
									editor.putBoolean(getString(R.string.support_version_3_0_0), mWebService.getSupportedWebServiceVerisons().contains("3.0.0"));
									editor.putBoolean(getString(R.string.support_version_3_1_0), mWebService.getSupportedWebServiceVerisons().contains("3.1.0"));
									editor.putBoolean(getString(R.string.support_version_4_0_0), mWebService.getSupportedWebServiceVerisons().contains("4.0.0"));
									editor.putBoolean(getString(R.string.support_version_5_0_0), mWebService.getSupportedWebServiceVerisons().contains("5.0.0"));
									editor.putBoolean(getString(R.string.support_version_5_1_0), mWebService.getSupportedWebServiceVerisons().contains("5.1.0"));
									editor.putBoolean(getString(R.string.sign_in_save_info), ((SwitchCompat)getView().findViewById(R.id.switch_signin_save_info)).isChecked());
									editor.putBoolean(getString(R.string.po_procurement_has_access), mWebService.hasProcurementAccess());
									editor.putBoolean(getString(R.string.po_procurement_use_marketplace_po), mWebService.useMarketplacePOs());

									HashMap<String, String> usernameList = (HashMap<String, String>) Serializer.deserialize(preferences.getString(getString(R.string.username_list), ""));

									if (usernameList == null)
									{
										usernameList = new HashMap<String, String>();
									}

									HashMap<String, String> passwordList = (HashMap<String, String>) Serializer.deserialize(preferences.getString(getString(R.string.password_list), ""));

									if (passwordList == null)
									{
										passwordList = new HashMap<String, String>();
									}

									if (mDatabase != null)
									{
										usernameList.put(mDatabase.getAlias(), mUsername);
										passwordList.put(mDatabase.getAlias(), mPassword);
									}

									editor.putString(getString(R.string.username_list), Serializer.serialize(usernameList));
									editor.putString(getString(R.string.password_list), Serializer.serialize(passwordList));

									// Commit the chages to the preferences
									editor.commit();

									Intent intent = new Intent(getActivity(), MainMenuActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
							},
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Cancel only closes the dialog. The credentials blanked in
									// the click handler stay blank.
									dialog.dismiss();
								}
							});
				}
				else if (!mHideWarning)
				{
					// Any other code is shown to the user unless the progress dialog was
					// cancelled.
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
				}
			}
			catch (Exception e)
			{
				// An exception while saving or navigating replaces the service's message, so the
				// dialog shows the exception text together with the last error code.
				mWebService.setErrorMessage(e.getMessage());
				
				if (!mHideWarning)
				{
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
				}
				
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled()
		{
			try
			{
				mProgressDialog.dismiss();
				// When the web service reports this exact message, the user is offered the
				// invalid-certificate alert. Accepting it retries with a fresh task built from the
				// same credentials and database.
				if ("Certificate PIN Error".equals(mWebService.getErrorMessage()))
				{
					Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance()
					{
						@Override
						public void accepted()
						{
							SignInTask signInTask = new SignInTask(mUsername, mPassword, mDatabase);
							signInTask.execute();
						}
					}).show();
				}
				else if (!mHideWarning)
				{
					// Cancels triggered by the user set mHideWarning and show nothing. Cancels
					// from exceptions in doInBackground show the stored message.
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds the form from preferences for the current default database. SSO databases hide the
	 * password field and the save section and clear both fields. Other databases show them and
	 * refill the saved values only when the save-info flag is on.
	 */
	private void refreshUi()
	{
		SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
		EditText username = (EditText) getView().findViewById(R.id.txt_signin_username);
		View saveSignInInfoSection = getView().findViewById(R.id.section_signin_save_info);
		EditText password = (EditText) getView().findViewById(R.id.txt_signin_password);

		// Resets the typeface to the default and masks the input with the password transformation.
		password.setTypeface(Typeface.DEFAULT);
		password.setTransformationMethod(new PasswordTransformationMethod());

		SettingsDatabase database = (SettingsDatabase) Serializer.deserialize(preferences.getString(getString(R.string.default_database_instance), ""));
		HashMap<String, String> usernameList = (HashMap<String, String>) Serializer.deserialize(preferences.getString(getString(R.string.username_list), ""));
		HashMap<String, String> passwordList = (HashMap<String, String>) Serializer.deserialize(preferences.getString(getString(R.string.password_list), ""));
		// A missing map or database gives "". An alias absent from the map gives null, which is
		// turned into "" when the text is set.
		String usernameSaved = (usernameList != null && database != null ? usernameList.get(database.getAlias()) : "");
		String passwordSaved = (passwordList != null && database != null ? passwordList.get(database.getAlias()) : "");

		if (database != null && database.isSSO())
		{
			password.setVisibility(View.GONE);
			saveSignInInfoSection.setVisibility(View.GONE);
			username.setText("");
			password.setText("");
		}
		else
		{
			password.setVisibility(View.VISIBLE);
			saveSignInInfoSection.setVisibility(View.VISIBLE);

			boolean saveInfo = preferences.getBoolean(getString(R.string.sign_in_save_info), false);

			if (saveInfo)
			{
				username.setText(usernameSaved != null ? usernameSaved : "");
				password.setText(passwordSaved != null ? passwordSaved : "");
			}

			((SwitchCompat)getView().findViewById(R.id.switch_signin_save_info)).setChecked(saveInfo);
		}
	}

	/**
	 * Shows an information dialog titled with the localized text for the error code. Exceptions
	 * while building it are printed and not rethrown.
	 */
	private void showErrorDialog(WebServiceErrorCode errorCode, String errorMessage)
	{
		try
		{
			if (errorMessage == null || errorMessage.length() == 0)
			{
				// A null or empty message falls back to the generic web-service failure text, so
				// the dialog never has an empty body.
				errorMessage = getString(R.string.web_service_failed);
			}
			
			SimpleDialog.createInformationDialog(
				getActivity(),
				WebServiceUtil.getErrorCodeString(getActivity(), errorCode),
				errorMessage
			);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
