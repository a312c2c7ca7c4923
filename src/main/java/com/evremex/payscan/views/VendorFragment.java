/*
 * Shows one vendor's details. The vendor is fetched by a background web-service task, or reused
 * from saved instance state, and then the name, contact, address, phones, email, website and
 * account flags are written into the layout. Each action button opens a confirm dialog before
 * handing off to an external app. On extra-large screens the address is also geocoded in the
 * background and marked on an embedded map, whose lifecycle calls are forwarded from this
 * fragment's own callbacks. The host must set the ids, controllers and popup flag before the
 * fragment is added, because view creation, the options menu and ledger or spending navigation
 * read them.
 */
package com.evremex.payscan.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evremex.payscan.R;
import com.evremex.payscan.classes.Vendor;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Common.ObjectType;
import com.evremex.payscan.util.Common.OnInvalidCertificateAcceptance;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;
import com.evremex.payscan.util.SplitViewController;
import com.evremex.payscan.webservices.VendorWs;
import com.evremex.payscan.webservices.WebServiceUtil;
import com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode;

import java.util.List;
import java.util.Locale;

public class VendorFragment extends Fragment implements BackKeyListener
{
	/**
	 * Used both as the back-stack name popped by the close action and as the popup root name
	 * handed to child fragments when this fragment is shown in a popup.
	 */
	public final static String FRAGMENT_NAME = "vendor_fragment";
	
	/**
	 * The show-left-pane action calls the drawer and split-view controllers without a null check,
	 * so both must be set whenever that action can be visible: extra-large screen, not in a popup,
	 * portrait orientation.
	 */
	private DrawerController mDrawerController;	
	private PopupController mPopupController;
	private SplitViewController mSplitViewController;
	
	private SwipeRefreshLayout mRefreshView;

	/**
	 * Only inflated on extra-large screens and null otherwise, which is why every forwarded
	 * lifecycle call checks it first.
	 */
	private MapView mMapView;
	
	/**
	 * Last loaded vendor, shared by the load task, refreshVendor and saved state; when restored in
	 * onCreate, the first display needs no network call.
	 */
	private Vendor mVendor = null;
	/**
	 * Sent to the web service and passed on to the ledger and spending fragments; stays 0 unless
	 * the host sets it.
	 */
	private int mVendorId = 0;
	/**
	 * Together with mObjectType, builds the email subject when greater than 0; for example
	 * INVOICE_REGISTER with id 42 gives the invoice register string followed by " #42".
	 */
	private int mObjectId = 0; // PO, INV, AP
	private ObjectType mObjectType = ObjectType.PURCHASE_ORDER;	
	
	/**
	 * Selects which menu resource is inflated, which items are visible, whether the title is
	 * hidden, and which popup root name children receive.
	 */
	private boolean mIsFragmentShownInPopUp = false;
	
	/**
	 * Only stored and returned through the two accessors; nothing else in this class reads it.
	 */
	private int mListIndex = 0;
	
	public void setVendorId(int id)
	{
		mVendorId = id;
	}
	
	public void setObjectId(int id)
	{
		mObjectId = id;
	}

	public void setObjectType(ObjectType type)
	{
		mObjectType = type;
	}
	
	public void setListIndex(int index)
	{
		mListIndex = index;
	}	

	public int getListIndex()
	{
		return mListIndex;
	}		
	
	public void setIsFragmentShownInPopup(boolean isFragmentShownInPopUp)
	{
		mIsFragmentShownInPopUp = isFragmentShownInPopUp;
	}
	
	public void setPopupController(PopupController popupController)
	{
		mPopupController = popupController;
	}
	
	public void setDrawerController(DrawerController drawerController)
	{
		mDrawerController = drawerController;
	}	
	
	public void setSplitViewController(SplitViewController splitViewController)
	{
		mSplitViewController = splitViewController;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Required so the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are called at
		// all.
		setHasOptionsMenu(true);

		if (savedInstanceState != null && savedInstanceState.getSerializable("vendor") != null) {
			mVendor = (Vendor) savedInstanceState.getSerializable("vendor");		
			// The entry is removed from the bundle after being copied into mVendor.
			savedInstanceState.remove("vendor");
		}		
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (mPopupController != null) {
			// The popup is resized to 900 by 700 dip, converted to pixels for the current display,
			// before the layout is inflated.
			mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(), 900), Formatter.fromDipToPixel(getActivity(), 700));
		}		
		View view = inflater.inflate(R.layout.vendor, container, false);
		
		if (Common.isXLargeScreen(getActivity())) {
			if (!mIsFragmentShownInPopUp) {
				// On extra-large screens the in-layout title is shown only when the fragment sits
				// in a popup.
				view.findViewById(R.id.title_vendor).setVisibility(View.GONE);
			}
			
			mMapView = (MapView) view.findViewById(R.id.map_vendor_address);
			// MapView requires its onCreate to receive the same bundle before any other use;
			// onResume, onPause, onDestroy, onLowMemory and onSaveInstanceState are forwarded
			// later in this class.
			mMapView.onCreate(savedInstanceState);
		}
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Common.isUserActive(getActivity());
		
		// On smaller screens the action bar title is used instead of the in-layout title.
		if (!Common.isXLargeScreen(getActivity())) {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.vendor));
		}		

		mRefreshView = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_view);
		// Pull-to-refresh always starts a new fetch, even when a vendor is already cached.
		mRefreshView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				new VendorTask().execute();
			}
		});
		
		// A restored vendor is displayed immediately without a network round trip; otherwise the
		// first load starts here, after the view exists, because refreshVendor calls getView.
		if (mVendor != null) {
			refreshVendor(mVendor);
		} else {
			new VendorTask().execute();
		}		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (mMapView != null) {
			mMapView.onResume();
		}
		
		Common.isUserActive(getActivity());
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Forces onPrepareOptionsMenu to run again, since the show-left-pane item depends on
		// orientation.
		ActivityCompat.invalidateOptionsMenu(getActivity());
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		if (mMapView != null) {
			mMapView.onPause();
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (mMapView != null) {
			mMapView.onDestroy();
		}
        
        // Leaving the vendor screen also hides any popup this fragment was using.
        if (mPopupController != null) {
        	mPopupController.hidePopup();
        }		
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		
		if (mMapView != null) {
			mMapView.onLowMemory();
		}	
	}	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Nothing is inflated on smaller screens, or on extra-large screens when the popup flag is
		// set but no popup controller was supplied.
		if (Common.isXLargeScreen(getActivity())) {
			if (mPopupController != null && mIsFragmentShownInPopUp) {
				inflater.inflate(R.menu.popup, menu);
			} else if (!mIsFragmentShownInPopUp) {
				inflater.inflate(R.menu.splitview, menu);
			}
		} 
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		boolean isXLarge = Common.isXLargeScreen(getActivity());
		
		for (int i = 0; i < menu.size(); i++) {
			switch (menu.getItem(i).getItemId()) {
				case R.id.action_main_signout:
					// The expression reduces to "not both extra-large and in a popup", so sign-out
					// is hidden only inside a popup on extra-large screens.
					menu.getItem(i).setVisible((isXLarge && !mIsFragmentShownInPopUp) || !isXLarge);
					break;
					
				case R.id.action_splitview_show_left_pane:
					// The left-pane toggle exists only in portrait split view, where the left pane
					// is not permanently shown.
					menu.getItem(i).setVisible(isXLarge && !mIsFragmentShownInPopUp && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
					break;
					
				case R.id.action_popup_close:
					menu.getItem(i).setVisible(isXLarge && mIsFragmentShownInPopUp);
					break;
	
				default:
					// Any other item, including items other fragments added to the shared menu, is
					// hidden while this fragment prepares the menu.
					menu.getItem(i).setVisible(false);
					break;
			}
		}		
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.action_popup_close:
				if (mIsFragmentShownInPopUp) {
					// Pops back through this fragment's own back-stack entry, inclusive, and then
					// hides the popup; when not in a popup, the close item falls through to the
					// superclass.
					getFragmentManager().popBackStack(FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	        		if (mPopupController != null) {
	        			mPopupController.hidePopup();
	        		}
					return true;
				}				
				break;
				
			case R.id.action_splitview_show_left_pane:
				// In landscape the item is still consumed, returning true, but nothing changes.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					Common.hideSoftKeyboard(getView());
					mDrawerController.hideDrawer();
					if (mSplitViewController.isLeftPaneVisible()) {
						mSplitViewController.hideLeftPane();
					} else {
						mSplitViewController.showLeftPane();
					}
				}
				return true;
				
			default:
				break;	
		}
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			// Map state goes into the same bundle as the vendor so the MapView can restore itself
			// in onCreateView.
			mMapView.onSaveInstanceState(outState);
		}
		if (mVendor != null) {
			outState.putSerializable("vendor", mVendor);
		}
	}	
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Maps must be initialised before the MapView in onCreateView is used; getActivity is
		// valid here because super.onAttach has already run.
		MapsInitializer.initialize(getActivity());
	}
	
    /**
     * Titles the dialog from the error code and uses the server message, or a generic failure
     * string when it is null or empty. Retry starts a fresh VendorTask. A failure while building
     * the dialog, for example getString throwing once the fragment is detached, is only logged.
     */
    private void showErrorDialog(WebServiceErrorCode errorCode, final String message) {
    	try {
			String reason;
			if (message == null || message.length() == 0) {
				reason = getString(R.string.web_service_failed);
			} else {
				reason = message;
			}
			SimpleDialog.createWarningDialog(getActivity(), 
				WebServiceUtil.getErrorCodeString(getActivity(), errorCode), reason,
				getString(R.string.retry), getString(R.string.cancel), 						 
				new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							new VendorTask().execute();
							dialog.dismiss();
						}
					},
				    new DialogInterface.OnClickListener()
				    {
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
						}
				    }
			);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
	}	

	/**
	 * Builds the street block, the city line and a single search query from the vendor's address.
	 * The query labels the address button for the external map app and, on extra-large screens, is
	 * geocoded for the embedded map.
	 */
	private void buildAddress(final Vendor vendor)
	{
		StringBuilder street = new StringBuilder(vendor.getAddress1());
		if (vendor.getAddress2().length() > 0) {
			street.append(((street.length() > 0) ? "\n" : "") + vendor.getAddress2().trim());
		}
		if (vendor.getAddress3().length() > 0) {
			street.append(((street.length() > 0) ? "\n" : "") + vendor.getAddress3().trim());
		}
		
		String address1 = street.toString();
		String address2 = Formatter.buildAddressCityLine(vendor.getCity(), vendor.getState(), vendor.getZipCode());
		
		TextView lblAddress1 = (TextView) getView().findViewById(R.id.lbl_vendor_address_street);
		// Each label collapses when its text is empty so no blank row is left.
		lblAddress1.setVisibility(address1.length() == 0 ? View.GONE : View.VISIBLE);
		lblAddress1.setText(address1);
		LinearLayout.LayoutParams params1 = ((LinearLayout.LayoutParams) lblAddress1.getLayoutParams());
		// These margins are raw pixels and are not converted from dip.
		params1.topMargin = 5;
		
		TextView lblAddress2 = (TextView) getView().findViewById(R.id.lbl_vendor_address_city);
		lblAddress2.setVisibility(address2.length() == 0 ? View.GONE : View.VISIBLE);		
		lblAddress2.setText(address2);
		LinearLayout.LayoutParams params2 = ((LinearLayout.LayoutParams) lblAddress2.getLayoutParams());
		params2.bottomMargin = 5;
		
		final StringBuilder str = new StringBuilder(address1);
		if (str.length() > 0) {
			str.append("+");
		}
		// The street block and city line are joined with "+", trimmed, and every space becomes
		// "+"; for example "12 Main St" and "Austin TX" would become "12+Main+St+Austin+TX".
		final String address = str.append(address2).toString().trim().replace(' ', '+');
		
		LinearLayout btnAddress = (LinearLayout) getView().findViewById(R.id.btn_vendor_address);
		// The button may be missing from some layouts, and a click handler is attached only when
		// there is something to search for.
		if (btnAddress != null && address.length() > 0) {
			final String msg = "Leave PAYscan to view this address?";
			// Uri.encode leaves "+", newline and comma unescaped in the query and keeps spaces in
			// the company name. The name goes in parentheses after the query, the geo-URI form for
			// a marker label.
			final String geoUriString = "geo:0,0?q=" + Uri.encode(address, "+\n,") + "(" + Uri.encode(vendor.getVendorCompany(), " ") + ")";
			
			btnAddress.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					SimpleDialog.createWarningDialog(getActivity(),
		            		"", msg,
		            		getString(R.string.continue_label), getString(R.string.cancel), 						 
		            		new DialogInterface.OnClickListener()
		            		{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								Uri geoUri = Uri.parse(geoUriString);
			                	Intent mapCall = new Intent(Intent.ACTION_VIEW, geoUri);
			                	try {
			                		startActivity(mapCall);
			                	} catch (ActivityNotFoundException e) {
			                		Toast.makeText(getActivity(), "Address not found", Toast.LENGTH_SHORT).show();
			                	}								
							}
		            		}, 
		            		null
					);
				}
			});
		}
		
		if (Common.isXLargeScreen(getActivity())) {
			// Geocoding runs off the main thread in UpdateMapViewTask, using the same query string
			// as the external map link.
			UpdateMapViewTask task = new UpdateMapViewTask(address);
			task.execute();
		}
	}

	/**
	 * Public entry point that fills the whole screen from a vendor. It needs the fragment's view
	 * to exist, and is called by the load task on success or with the restored vendor. Sections
	 * whose source field is empty are skipped, so their labels and buttons keep whatever the
	 * layout or an earlier call set.
	 */
	public void refreshVendor(final Vendor vendor)
	{
		// Change title and information
		if (Common.isXLargeScreen(getActivity())) {			
			((TextView) getView().findViewById(R.id.lbl_vendor_name)).setText(vendor.getVendorCompany() + " (" + vendor.getVendorCode() + ")");
		} else {
			((TextView) getView().findViewById(R.id.lbl_vendor_name)).setText(vendor.getVendorCompany());
		}
		
		((TextView) getView().findViewById(R.id.lbl_vendor_contact)).setText(vendor.getContact());
		
		// The address is built first, and on extra-large screens it also starts the geocoding
		// task.
		buildAddress(vendor);
		
		buildAdditionalInfo(vendor);
		
		if (vendor.getHomePhone().length() > 0) {
			final String msg = "Call $number ?";
			// The formatted number is used both for display and in the tel: URI.
			final String phoneNumberFormatted = PhoneNumberUtils.formatNumber(vendor.getHomePhone());
			TextView phone = (TextView) getView().findViewById(R.id.lbl_vendor_home_phone);
			phone.setText(phoneNumberFormatted);
			View imgPhone = getView().findViewById(R.id.btn_vendor_home_phone);
			imgPhone.setVisibility(View.VISIBLE);
			imgPhone.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					SimpleDialog.createWarningDialog(getActivity(),
		            		"", msg.replace("$number", phoneNumberFormatted),
		            		getString(R.string.continue_label), getString(R.string.cancel), 						 
		            		new DialogInterface.OnClickListener()
		            		{
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// ACTION_DIAL only opens the dialer with the number filled in
									// and places no call, so no call permission is involved.
									Intent intent = new Intent(Intent.ACTION_DIAL);
									intent.setData(Uri.parse("tel:" + phoneNumberFormatted));
									getActivity().startActivity(intent);
								}
		            		}, 
		            		new DialogInterface.OnClickListener()
		            		{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									dialog.dismiss();
								}
		            		}
					);
				}
			});			
		}
		
		if (vendor.getOfficePhone().length() > 0) {
			final String msg = "Call $number ?";
			// Same flow as the home phone, using the office number and its own label and button.
			final String phoneNumberFormatted = PhoneNumberUtils.formatNumber(vendor.getOfficePhone());
			TextView phone = (TextView) getView().findViewById(R.id.lbl_vendor_office_phone);
			phone.setText(phoneNumberFormatted);
			View imgPhone = getView().findViewById(R.id.btn_vendor_office_phone);
			imgPhone.setVisibility(View.VISIBLE);
			imgPhone.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					SimpleDialog.createWarningDialog(getActivity(),
		            		"", msg.replace("$number", phoneNumberFormatted),
		            		getString(R.string.continue_label), getString(R.string.cancel), 						 
		            		new DialogInterface.OnClickListener()
		            		{
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(Intent.ACTION_DIAL);
									intent.setData(Uri.parse("tel:" + phoneNumberFormatted));
									getActivity().startActivity(intent);
								}
		            		}, 
		            		new DialogInterface.OnClickListener()
		            		{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									dialog.dismiss();
								}
		            		}
					);
				}
			});				
		}
		
		if (vendor.getEmail().length() > 0) {
			((TextView) getView().findViewById(R.id.lbl_vendor_email)).setText(vendor.getEmail());
			final String msg = "Compose an email to: $email?";
			View btnEmail = getView().findViewById(R.id.btn_vendor_email);
			btnEmail.setVisibility(View.VISIBLE);
			
			String subject = "";
			// The subject is added only when an object id was set; a type outside the three cases
			// leaves just " #" plus the id.
			if (mObjectId > 0) {
				switch (mObjectType) {
					case PURCHASE_ORDER:
						subject = getString(R.string.purchase_order);
						break;
	
					case INVOICE_REGISTER:
						subject = getString(R.string.invoice_register);
						break;
						
					case PAYABLE:
						subject = getString(R.string.payable);
						break;

					default:
						break;
				}
				subject += " #" + mObjectId;
			}			
			// A final copy is needed because the anonymous click handler captures it.
			final String finalSubject = subject;
			btnEmail.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					SimpleDialog.createWarningDialog(getActivity(),
		            		"", msg.replace("$email", vendor.getEmail()),
		            		getString(R.string.continue_label), getString(R.string.cancel), 						 
		            		new DialogInterface.OnClickListener()
		            		{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									Intent intent = new Intent(Intent.ACTION_SEND);
					            	String[] recipients = new String[] {vendor.getEmail()};
					            	intent.setType("plain/text");
					            	// EXTRA_EMAIL expects an array of addresses, hence the
					            	// one-element array.
					            	intent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
					            	if (finalSubject.length() > 0) {
					            		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, finalSubject);
					            	}
					            	// The chooser lets the user pick which app composes the mail.
					            	getActivity().startActivity(Intent.createChooser(intent, "Send mail..."));							
								}
		            		}, 
		            		new DialogInterface.OnClickListener()
		            		{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									dialog.dismiss();
								}
		            		}
					);
				}
			});
		}
		
		if (vendor.getURL().length() > 0) {
            if (!vendor.getURL().startsWith("http://") && !vendor.getURL().startsWith("https://")) {
                vendor.setURL("http://" + vendor.getURL());
            }			
			((TextView) getView().findViewById(R.id.lbl_vendor_url)).setText(vendor.getURL());
			final String msg = "Leave PAYscan to view this website?";
			View btnVisit = getView().findViewById(R.id.btn_vendor_url);
			btnVisit.setVisibility(View.VISIBLE);
			btnVisit.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					SimpleDialog.createWarningDialog(getActivity(),
		            		"", msg,
		            		getString(R.string.continue_label), getString(R.string.cancel), 						 
		            		new DialogInterface.OnClickListener()
		            		{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									// The broad catch covers both a missing browser and a URL the
									// system cannot open.
									try {
						            	
				                    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(vendor.getURL())));
						            	
									} catch (Exception e) {
										Toast.makeText(getActivity(), "Unable to load website", Toast.LENGTH_SHORT).show();
									}									
								}
		            		}, 
		            		new DialogInterface.OnClickListener()
		            		{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									dialog.dismiss();
								}
		            		}
					);
				}
			});
		}
		
		// The ledger and spending buttons are always wired, whatever the vendor's optional fields
		// contain.
		View btnLedger = getView().findViewById(R.id.btn_vendor_ledger);
		btnLedger.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showLedger(vendor.getVendorCode());
			}
		});

		View btnSpending = getView().findViewById(R.id.btn_vendor_spending);
		btnSpending.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showSpending(vendor.getVendorCode());
			}
		});
	}

	/**
	 * Fills payment, memo, notes, date fields and yes/no flags. When Common.supportVersion2
	 * returns false, none of these are filled and some views are greyed out instead.
	 */
	private void buildAdditionalInfo(final Vendor vendor)
	{
		if (!Common.supportVersion2(getActivity())) {
			disableUnsupportedFeatures();
			return;
		}
		
		((TextView) getView().findViewById(R.id.lbl_vendor_payment_method)).setText(vendor.getPaymentMethod());
		((TextView) getView().findViewById(R.id.lbl_vendor_memo)).setText(vendor.getMemo());
		((TextView) getView().findViewById(R.id.lbl_vendor_notes)).setText(vendor.getNotes());
		((TextView) getView().findViewById(R.id.lbl_vendor_liability)).setText(Formatter.fromCalendarToString(vendor.getLiability(), 1));
		((TextView) getView().findViewById(R.id.lbl_vendor_workers_comp)).setText(Formatter.fromCalendarToString(vendor.getWorkersComp(), 1));
		
		// Each flag has a paired "false" and "true" view, and exactly one of the pair is visible.
		getView().findViewById(R.id.img_vendor_consolidate_false).setVisibility(vendor.isConsolidate() ? View.GONE : View.VISIBLE);
		getView().findViewById(R.id.img_vendor_consolidate_true).setVisibility(vendor.isConsolidate() ? View.VISIBLE : View.GONE);

		getView().findViewById(R.id.img_vendor_check_memo_from_invoice_false).setVisibility(vendor.isCheckMemoFromInvoice() ? View.GONE : View.VISIBLE);
		getView().findViewById(R.id.img_vendor_check_memo_from_invoice_true).setVisibility(vendor.isCheckMemoFromInvoice() ? View.VISIBLE : View.GONE);
		
		getView().findViewById(R.id.img_vendor_hold_payment_false).setVisibility(vendor.isHoldPayments() ? View.GONE : View.VISIBLE);
		getView().findViewById(R.id.img_vendor_hold_payment_true).setVisibility(vendor.isHoldPayments() ? View.VISIBLE : View.GONE);		

		getView().findViewById(R.id.img_vendor_po_required_false).setVisibility(vendor.isPoRequired() ? View.GONE : View.VISIBLE);
		getView().findViewById(R.id.img_vendor_po_required_true).setVisibility(vendor.isPoRequired() ? View.VISIBLE : View.GONE);				
		
		// The no-signature flag pairs its "false" image with the amount label rather than a "true"
		// image.
		getView().findViewById(R.id.img_vendor_no_signature_false).setVisibility(vendor.isNoSignature() ? View.GONE : View.VISIBLE);
		getView().findViewById(R.id.lbl_vendor_no_signature_on_check_over).setVisibility(vendor.isNoSignature() ? View.VISIBLE : View.GONE);

		getView().findViewById(R.id.img_vendor_no_duplicate_invoice_false).setVisibility(vendor.isNoDuplicateInvoiceOnSameDate() ? View.GONE : View.VISIBLE);
		getView().findViewById(R.id.img_vendor_no_duplicate_invoice_true).setVisibility(vendor.isNoDuplicateInvoiceOnSameDate() ? View.VISIBLE : View.GONE);		
		
		TextView amount = (TextView) getView().findViewById(R.id.lbl_vendor_no_signature_on_check_over);
		amount.setVisibility(vendor.isNoSignature() ? View.VISIBLE : View.GONE);
		if (vendor.isNoSignature()) {
			// The threshold is formatted with a currency formatter chosen by the vendor's currency
			// code.
			amount.setText(" over  " + Formatter.getCurrencyFormatter(vendor.getCurrencyCode()).format(vendor.getNoSignatureOnChecksOver()));
		}
	}
	
	/**
	 * Greys the backgrounds of four fields; the null checks let layouts that lack any of them pass
	 * through.
	 */
	private void disableUnsupportedFeatures() 
	{
		View v = getView().findViewById(R.id.img_vendor_no_signature_false);
		if (v != null) {
			v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_dark));
		}
		
		v = getView().findViewById(R.id.lbl_vendor_workers_comp);
		if (v != null) {
			v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_dark));
		}
		
		v = getView().findViewById(R.id.lbl_vendor_liability);
		if (v != null) {
			v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_dark));
		}
		
		v = getView().findViewById(R.id.lbl_vendor_notes);
		if (v != null) {
			v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_dark));
		}		
	}	
	
	/**
	 * Opens the vendor ledger list on top of this screen, inside the popup on extra-large screens
	 * and in the left pane otherwise.
	 */
	private void showLedger(String vendorCode)
	{
		if (mPopupController != null) {
			mPopupController.showPopup();
		}
		VendorLedgerListFragment frg = new VendorLedgerListFragment();
		frg.setVendorId(mVendorId);
		frg.setVendorCode(vendorCode);
		// When this screen is itself in a popup, the child gets this fragment's name as its popup
		// root, otherwise its own tag; closing the popup from the child pops back to that name.
		frg.setPopupRootFragmentName((mIsFragmentShownInPopUp) ? FRAGMENT_NAME : "vendor_ledger_list");
		// A popup controller is handed on only on extra-large screens, where the popup container
		// is used.
		frg.setPopupController(Common.isXLargeScreen(getActivity()) ? mPopupController : null);
		
    	FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The four animations cover entering, exiting, and the reverse pair played when the back
		// stack pops.
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.replace(Common.isXLargeScreen(getActivity()) ? R.id.popup_main_menu_root : R.id.left_pane, frg, "vendor_ledger_list");
		// Adding to the back stack lets back navigation return to this vendor screen.
		transaction.addToBackStack("vendor_ledger_list");
		transaction.commit();		
	}

	/**
	 * Same navigation as showLedger, but for the spending fragment under the "vendor_spending"
	 * tag.
	 */
	private void showSpending(String vendorCode)
	{
		if (mPopupController != null) {
			mPopupController.showPopup();
		}
		VendorSpendingFragment frg = new VendorSpendingFragment();
		frg.setVendorId(mVendorId);
		frg.setVendorCode(vendorCode);
		frg.setPopupController(Common.isXLargeScreen(getActivity()) ? mPopupController : null);
		frg.setPopupRootFragmentName((mIsFragmentShownInPopUp) ? FRAGMENT_NAME : "vendor_spending");
		
    	FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.replace(Common.isXLargeScreen(getActivity()) ? R.id.popup_main_menu_root : R.id.left_pane, frg, "vendor_spending");
		transaction.addToBackStack("vendor_spending");
		transaction.commit();		
	}
	
	@Override
	public boolean onBackPressed()
	{
		// Always returns false, so this fragment claims no back presses for itself.
		return false;
	}
	
    /**
     * One-shot vendor load. Each retry or refresh creates a new instance because an AsyncTask can
     * execute only once. It must be built while the fragment is attached, since the constructor
     * creates a progress dialog from getActivity.
     */
    private class VendorTask extends AsyncTask<Void, Void, Vendor> {

        private final VendorWs mWebService;
        private final ProgressDialog mProgressDialog;
        /**
         * Set when the user cancels the progress dialog, so the error paths that follow show
         * nothing.
         */
        private boolean mHideWarning;

        VendorTask() {
            mWebService = new VendorWs();
            mProgressDialog = new ProgressDialog(getActivity());
            mHideWarning = false;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mHideWarning = true;
                    // Cancelling makes AsyncTask call onCancelled instead of onPostExecute.
                    cancel(true);
                }
            });
            mProgressDialog.show();
        }

        @Override
        protected Vendor doInBackground(Void... params) {
            Vendor result = null;
            try {
                mWebService.setVendorId(mVendorId);
                result = mWebService.vendor(getActivity());
            } catch (final Exception e) {
                // Any exception cancels the task, so the error is reported from onCancelled using
                // the web service's stored error code and message.
                cancel(true);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Vendor result) {
            try {
                mProgressDialog.dismiss();
                mRefreshView.setRefreshing(false);
                // Success is decided by the web service's error code, not by whether the result is
                // non-null.
                if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
                    mVendor = result;
                    refreshVendor(result);
                } else if (!mHideWarning) {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            } catch (Exception e) {
                // An exception while displaying, such as the view being gone, is reported like a
                // service error unless the user already cancelled.
                if (!mHideWarning) {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                mProgressDialog.dismiss();
                mRefreshView.setRefreshing(false);
                // A failure whose message is exactly "Certificate PIN Error" gets the certificate
                // alert; accepting it retries with a fresh task. Other failures show the normal
                // error dialog unless the user cancelled.
                if (mWebService.getErrorMessage().equals("Certificate PIN Error")) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), new OnInvalidCertificateAcceptance()
                    {
						@Override
						public void accepted() 
						{
			    			new VendorTask().execute();
						}
                    }).show();
                } else if (!mHideWarning) {
                    showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage());
                }
            } catch (Exception e) {
                // Any failure while handling the cancellation is only logged.
                e.printStackTrace();
            }
        }
    }	
	
    /**
     * Geocodes the address query and centres the embedded map on the first match. An empty match
     * list or an exception leaves the map unchanged.
     */
    private class UpdateMapViewTask extends AsyncTask<Void, Void, Address> {

        private final String mAddress;

        public UpdateMapViewTask(String address) {
            mAddress = address;
        }

        @Override
        protected Address doInBackground(Void... params) {
            Address result = null;
            try {
                Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
                // Asks for at most one match; the lookup runs on the background thread because
                // Geocoder may block on I/O.
                List<Address> addresses = geocoder.getFromLocationName(mAddress, 1);
                if(addresses.size()>0) {
                    result = addresses.get(0);
                }
            } catch (Exception e) {
                // On any geocoding error the task is cancelled, so onPostExecute does not run and
                // the empty onCancelled leaves the map as it was.
                cancel(true);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Address result) 
        {
    		if (result != null) {
    			try {
	                final LatLng point = new LatLng(result.getLatitude(), result.getLongitude());
					// The map is fetched asynchronously; the camera move and marker happen only
					// once it is ready.
					mMapView.getMapAsync(new OnMapReadyCallback()
					{
						@Override
						public void onMapReady(GoogleMap googleMap) 
						{
		                    // Animates to zoom level 15 over 2000 milliseconds with no completion
		                    // callback, then marks the point.
		                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 15), 2000, null);
		                    googleMap.addMarker(new MarkerOptions().position(point));
						}
					});
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
        }

        @Override
        protected void onCancelled() 
        {
        }
    }	
}
