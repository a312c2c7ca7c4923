/*
 * Builds the main settings screen, which shows the stored default database, website,
 * authentication URL and results per page, all read from the app's private shared preferences.
 * Each option row opens a sub-screen by replacing the popup_activity_signin container and adding a
 * back-stack entry. Each sub-screen gets this fragment as its target and the same popup
 * controller. On devices with a camera, a QR code button asks for camera permission once and then
 * starts CaptureActivity; a returned scan URI goes to SignInActivity.automaticSetup, after which
 * the labels are refreshed. setPopupController must be called before onCreate, since onCreate, the
 * menu callbacks and onActivityCreated read it.
 */
package com.evremex.payscan.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.SettingsDatabase;
import com.evremex.payscan.classes.SettingsWebsite;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.Serializer;
import com.evremex.payscan.widget.zxing.CaptureActivity;

public class SettingsFragment extends Fragment implements DisplayCountFragment.DisplayCountFragmentCaller, BackKeyListener 
{
	public final static String FRAGMENT_NAME = "settings_fragment";
	
	private PopupController mPopupController;
	
	public void setPopupController(PopupController popupController)
	{
		mPopupController = popupController;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        setHasOptionsMenu(mPopupController != null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.settings, container, false);
		
		// The listeners below also read this preferences object.
		final SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Activity.MODE_PRIVATE);
		
		// The QR code row stays in its layout-defined state unless the device reports a camera.
		if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) 
		{
			View button = view.findViewById(R.id.btn_settings_option_qr_code);
			
			button.setVisibility(View.VISIBLE);
			
			button.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					if (!hasCameraPermission())
					{
						// The flag is written in onRequestPermissionsResult. The first tap
						// requests the permission; later taps without it only show a toast
						// pointing to the system settings.
						if (prefs.getBoolean(getString(R.string.key_permisison_camera), false) == false)
						{
							@SuppressLint("InlinedApi")
							final String[] permissions = new String[] { Manifest.permission.CAMERA };
							
							// Request code 0; the answer arrives in onRequestPermissionsResult.
							requestPermissions(permissions, 0);
						}
						else
						{
							Toast.makeText(getActivity(), "Please enable Camera for this app in settings", Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Intent intent = new Intent(getActivity(), CaptureActivity.class);
						
						// Request code 0; the scan comes back through onActivityResult.
						startActivityForResult(intent, 0);
					}
				}
			});
		}
		
		final ImageView offButton = (ImageView)view.findViewById(R.id.img_settings_option_auto_load_dashboard_check_off);
		final ImageView onButton = (ImageView)view.findViewById(R.id.img_settings_option_auto_load_dashboard_check_on);
		
		// Defaults to on when the key is absent; exactly one of the two check images is visible at
		// a time.
		if (prefs.getBoolean(getString(R.string.load_dashboard_on_start), true))
		{
			offButton.setVisibility(View.GONE);
			onButton.setVisibility(View.VISIBLE);
		}
		else
		{
			offButton.setVisibility(View.VISIBLE);
			onButton.setVisibility(View.GONE);
		}
		
		view.findViewById(R.id.btn_settings_option_website).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				SettingsWebsiteListFragment fragment = new SettingsWebsiteListFragment();
				fragment.setPopupController(mPopupController);
				fragment.setTargetFragment(SettingsFragment.this, 0);
				
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// The tag and the back-stack name are the same, so Back returns to this screen.
				fragmentTransaction.replace(R.id.popup_activity_signin, fragment, "website_list_fragment");
				fragmentTransaction.addToBackStack("website_list_fragment");
				fragmentTransaction.commit();
			}
		});
		
		view.findViewById(R.id.btn_settings_option_database).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				SettingsDatabaseListFragment fragment = new SettingsDatabaseListFragment();
				fragment.setPopupController(mPopupController);
				fragment.setTargetFragment(SettingsFragment.this, 0);
				
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				fragmentTransaction.replace(R.id.popup_activity_signin, fragment, "database_list_fragment");
				fragmentTransaction.addToBackStack("database_list_fragment");
				fragmentTransaction.commit();
			}
		});	
		
		view.findViewById(R.id.btn_settings_authentication_urls).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				SettingsAuthenticationUrlListFragment fragment = new SettingsAuthenticationUrlListFragment();
				fragment.setPopupController(mPopupController);
				fragment.setTargetFragment(SettingsFragment.this, 0);
				
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				fragmentTransaction.replace(R.id.popup_activity_signin, fragment, "authentication_url_list_fragment");
				fragmentTransaction.addToBackStack("authentication_url_list_fragment");
				fragmentTransaction.commit();
			}
		});	
		
		view.findViewById(R.id.btn_settings_option_results_per_page).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_name), Activity.MODE_PRIVATE);

				SettingsDisplayCountFragment fragment = new SettingsDisplayCountFragment();
				fragment.setPopupController(mPopupController);
				fragment.setTargetFragment(SettingsFragment.this, 0);
				// Passes the stored count (25 if absent), so the sub-screen can check the current
				// choice.
				fragment.setDisplayCount(preferences.getInt(getString(R.string.results_per_page), 25));
				
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				fragmentTransaction.replace(R.id.popup_activity_signin, fragment, SettingsDisplayCountFragment.FRAGMENT_NAME);
				fragmentTransaction.addToBackStack(SettingsDisplayCountFragment.FRAGMENT_NAME);
				fragmentTransaction.commit();
			}
		});
		
		if (Common.isXLargeScreen(getActivity()))
		{
			view.findViewById(R.id.btn_settings_option_auto_load_dashboard).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					SharedPreferences.Editor editor = getActivity().getSharedPreferences(getString(R.string.pref_name), Activity.MODE_PRIVATE).edit();

					// The visible image holds the current state. Off becomes on and anything else
					// becomes off, and commit writes the new value synchronously.
					if (offButton.getVisibility() == View.VISIBLE && onButton.getVisibility() == View.GONE)
					{
						offButton.setVisibility(View.GONE);
						onButton.setVisibility(View.VISIBLE);
						
						editor.putBoolean(getString(R.string.load_dashboard_on_start), true);
						editor.commit();
					}
					else
					{
						offButton.setVisibility(View.VISIBLE);
						onButton.setVisibility(View.GONE);
						
						editor.putBoolean(getString(R.string.load_dashboard_on_start), false);
						editor.commit();
					}
				}
			});	
		}
		else
		{
			// On smaller screens the row is hidden and the preference is forced to true each time
			// this view is built.
			view.findViewById(R.id.btn_settings_option_auto_load_dashboard).setVisibility(View.GONE);
			
			SharedPreferences.Editor editor = getActivity().getSharedPreferences(getString(R.string.pref_name), Activity.MODE_PRIVATE).edit();
			
			editor.putBoolean(getString(R.string.load_dashboard_on_start), true);
			editor.commit();
		}
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// Sizes the popup to 500 by 600 dip converted to pixels, only on extra-large screens; this
		// needs a non-null popup controller there.
		if (Common.isXLargeScreen(getActivity()))
		{
			mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(), 500), Formatter.fromDipToPixel(getActivity(), 600));
		}
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// Refreshing on resume shows values changed by sub-screens when the user returns here.
		updateUi();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		// Lets the sensor drive screen orientation for every result, even one with no scan.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		// The request code is not checked. A result without a SCAN_RESULT extra, such as a
		// cancelled scan with a null intent, is ignored.
		if (intent != null && intent.hasExtra("SCAN_RESULT"))
		{
			Uri uri = Uri.parse(intent.getExtras().getString("SCAN_RESULT")); 
			
			SignInActivity.automaticSetup(uri, getActivity());
			
			updateUi();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) 
	{
		if (mPopupController != null)
		{
			if (Common.isXLargeScreen(getActivity()))
			{
				menuInflater.inflate(R.menu.popup, menu);
			}
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		if (mPopupController != null)
		{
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
	public boolean onOptionsItemSelected(MenuItem menuItem) 
	{
		switch (menuItem.getItemId()) 
		{
        case R.id.action_popup_close:
        	Common.hideSoftKeyboard(getView());
        	mPopupController.hidePopup();
        	getFragmentManager().popBackStack((String)null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			return true;
			
		 default:
			return super.onOptionsItemSelected(menuItem);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		// Remember that the camera permission has been asked for once
		final SharedPreferences.Editor editor = getActivity().getSharedPreferences(getString(R.string.pref_name), Activity.MODE_PRIVATE).edit();
		// The flag is set whether or not access was granted, so the next tap without permission
		// shows the toast instead of asking again.
		editor.putBoolean(getString(R.string.key_permisison_camera), true);
		editor.commit();
		
		// An empty grantResults array, as from an interrupted request, is treated as a denial.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
		{
			Intent intent = new Intent(getActivity(), CaptureActivity.class);
			
			startActivityForResult(intent, 0);
		} 
	}
	
	private void updateUi()
	{
		SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Activity.MODE_PRIVATE);
		
		// The database and website are stored as serialized strings, with an empty string when
		// absent. The update methods show an empty label when the cast result is null.
		SettingsDatabase database = (SettingsDatabase)Serializer.deserialize(prefs.getString(getString(R.string.default_database_instance), ""));
		SettingsWebsite website = (SettingsWebsite)Serializer.deserialize(prefs.getString(getString(R.string.default_website_instance), ""));
		String defaultUrl = prefs.getString(getString(R.string.default_authentication_url), "");
		
		updateDatabase(database);
		updateWebsite(website);
		// Reuses the selection callback, which rewrites the stored value and updates its label.
		onDisplayCountSelected(prefs.getInt(getString(R.string.results_per_page), 25));
		updateUrl(defaultUrl);
	}
	
	public void updateDatabase(SettingsDatabase database)
	{
		// Does nothing when called before the view exists or after it is destroyed.
		if (getView() != null)
		{
			((TextView)getView().findViewById(R.id.lbl_settings_option_database_selection)).setText(database != null ? database.getAlias() : "");
		}
	}
	public void updateWebsite(SettingsWebsite website)
	{
		if (getView() != null)
		{
			((TextView)getView().findViewById(R.id.lbl_settings_option_website_selection)).setText(website != null ? website.getAlias() : "");
		}
	}
	public void updateUrl(String url)
	{
		if (getView() != null)
		{
			((TextView)getView().findViewById(R.id.lbl_settings_authentication_urls_default)).setText(url == null ? "" : url);
		}
	}
	
	@Override
	public void onDisplayCountSelected(int displayCount)
	{
		SharedPreferences.Editor editor = getActivity().getSharedPreferences(getString(R.string.pref_name), Activity.MODE_PRIVATE).edit();
		
		// A non-positive count is replaced by 25 both in storage and in the label, e.g. 0 stores
		// 25 and shows "25", while 40 stays 40.
		editor.putInt(getString(R.string.results_per_page), displayCount > 0 ? displayCount : 25);
		editor.commit();
		
		if (getView() != null)
		{
			((TextView)getView().findViewById(R.id.lbl_settings_option_results_per_page)).setText(displayCount > 0 ? Integer.toString(displayCount) : "25");
		}
	}
	
	private boolean hasCameraPermission()
	{
		// Below API 23 (M) permissions are granted at install time, so they count as held.
		return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
	}
	@Override
	public boolean onBackPressed() 
	{
		// Returns false on every back press and does nothing else.
		return false;
	}
}
