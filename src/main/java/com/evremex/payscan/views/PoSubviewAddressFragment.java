/*
 * Shows a purchase order's bill-to and ship-to addresses as text and locates one of them on an
 * embedded Google map. setPo keeps the given order and builds a field-by-field working copy, and
 * onResume renders one of the two: the working copy in edit mode, the original otherwise. updateUi
 * fills the labels, rebuilds the two one-line address strings, wires the buttons and starts a
 * background geocode of the bill-to address, whose result moves the map. In edit mode the edit
 * buttons open a popup editor fragment that targets this one, and updateAddresses copies edited
 * address fields into the working copy and redraws. Each lifecycle callback is forwarded to the
 * map view.
 */
package com.evremex.payscan.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evremex.payscan.R;
import com.evremex.payscan.classes.Po;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.PopupController;
import com.evremex.payscan.util.SimpleDialog;

import java.util.List;
import java.util.Locale;

public class PoSubviewAddressFragment extends Fragment implements BackKeyListener {
	/**
	 * Order as given, rendered in view mode; nothing in this class modifies it.
	 */
	private Po mPo;
	/**
	 * Working copy built by setPo: rendered in edit mode, overwritten by updateAddresses, handed
	 * to the editor and returned by getEditedPo.
	 */
	private Po mEditedPo;
	private PopupController mPopupController;
	/**
	 * Only read when updateUi runs, so toEditMode and toViewMode take effect on screen at the next
	 * onResume or updateAddresses.
	 */
	private boolean mIsInEditMode=false;
	private MapView mMapView;
	/**
	 * One-line address built by buildBillToAddress, used both as the geocoder query and inside the
	 * external geo URI; empty when every part is empty.
	 */
	private String mBillToAddress;
	private String mShipToAddress;
	
	public void setIsInEditMode(boolean editMode) {
		mIsInEditMode=editMode;
	}
	
	/**
	 * Calls getters on po at once, so po must be non-null; if setPo is never called, onResume
	 * hands null to updateUi, which draws nothing.
	 */
	public void setPo(Po po) {
		mPo=po;
		
		// Make a copy for editing
		mEditedPo=new Po();
		// Only fields with a setter call below are copied; any other field keeps whatever a new Po
		// starts with.
		mEditedPo.setPoId(mPo.getPoId());
		mEditedPo.setVendorId(mPo.getVendorId());
		mEditedPo.setVendorName(mPo.getVendorName());
		mEditedPo.setTotalAmount(mPo.getTotalAmount());
		mEditedPo.setDescription(mPo.getDescription());
		mEditedPo.setOrderDate(mPo.getOrderDate());
		
		mEditedPo.setExpenseType(mPo.getExpenseType());
		mEditedPo.setShipToAttn(mPo.getShipToAttn());
		mEditedPo.setShipToAddr1(mPo.getShipToAddr1());
		mEditedPo.setShipToAddr2(mPo.getShipToAddr2());
		mEditedPo.setShipToCity(mPo.getShipToCity());
		mEditedPo.setShipToState(mPo.getShipToState());
		mEditedPo.setShipToZipCode(mPo.getShipToZipCode());
		mEditedPo.setBillToAttn(mPo.getBillToAttn());
		mEditedPo.setBillToAddr1(mPo.getBillToAddr1());
		mEditedPo.setBillToAddr2(mPo.getBillToAddr2());
		mEditedPo.setBillToCity(mPo.getBillToCity());
		mEditedPo.setBillToState(mPo.getBillToState());
		mEditedPo.setBillToZipCode(mPo.getBillToZipCode());
		mEditedPo.setWorkflowId(mPo.getWorkflowId());
		mEditedPo.setWorkflowName(mPo.getWorkflowName());
		mEditedPo.setVendorAddress1(mPo.getVendorAddress1());
		mEditedPo.setVendorAddress2(mPo.getVendorAddress2());
		mEditedPo.setVendorAddress3(mPo.getVendorAddress3());
		mEditedPo.setVendorCity(mPo.getVendorCity());
		mEditedPo.setVendorState(mPo.getVendorState());
		mEditedPo.setVendorZipCode(mPo.getVendorZipCode());
		mEditedPo.setVendorOfficePhone(mPo.getVendorOfficePhone());
		mEditedPo.setVendorEmail(mPo.getVendorEmail());
		mEditedPo.setRequestedByUserCode(mPo.getRequestedByUserCode());
		mEditedPo.setRequestedByUserId(mPo.getRequestedByUserId());
		mEditedPo.setCurrentWorkflowStepId(mPo.getCurrentWorkflowStepId());
		mEditedPo.setCurrentWorkflowStepName(mPo.getCurrentWorkflowStepName());
		mEditedPo.setIsOverbudget(mPo.isOverbudget());
		mEditedPo.setPaymentDueDate(mPo.getPaymentDueDate());
		mEditedPo.setLastReceivedDate(mPo.getLastReceivedDate());
		mEditedPo.setScheduledDeliveryDate(mPo.getScheduledDeliveryDate());
		mEditedPo.setRequiredByDate(mPo.getRequiredByDate());
		mEditedPo.setClosed(mPo.isClosed());
		mEditedPo.setCloseDate(mPo.getClosedDate());
	}
	
	public Po getEditedPo() {
		return mEditedPo;
	}
	
	public void setPopupController(PopupController controller) {
		mPopupController=controller;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View view=inflater.inflate(R.layout.po_subview_addresses,  container, false);
		
		// Create the Google map (this "inflates" a placeholder for the map)
		mMapView=(MapView)view.findViewById(R.id.map_po_subview_addresses);
		// The MapView must get its own onCreate with the saved state before any map call; the
		// overrides below forward the remaining lifecycle events the same way.
		mMapView.onCreate(savedInstanceState);
		
		TextView title=(TextView)view.findViewById(R.id.title_po_bill_to);
		title.setText(Common.capitalizeString(title.getText().toString()));
		
		title=(TextView)view.findViewById(R.id.title_po_ship_to);
		title.setText(Common.capitalizeString(title.getText().toString()));
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
		
		Common.isUserActive(getActivity());
		
		// Edit mode shows the working copy so changes made through the editor stay visible after
		// returning.
		updateUi(mIsInEditMode ? mEditedPo : mPo);
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Runs in onAttach, before onCreateView and onResume, so the camera factory used in
		// onPostExecute is initialized before any geocode result arrives.
		MapsInitializer.initialize(getActivity());
	}
	
	private void updateUi(Po po) {
		if(po==null) return;
		buildBillToAddress(po);
		buildShipToAddress(po);
		
		// The map always starts on the bill-to address.
		UpdateMapViewTask task=new UpdateMapViewTask(mBillToAddress);
		task.execute();
		
		// Listeners are replaced on every redraw; they read the address fields at click time, so a
		// later rebuild is picked up.
		getView().findViewById(R.id.btn_po_bill_to).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateMapViewTask task=new UpdateMapViewTask(mBillToAddress);
				task.execute();
			}
		});
		
		getView().findViewById(R.id.btn_po_ship_to).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateMapViewTask task=new UpdateMapViewTask(mShipToAddress);
				task.execute();
			}
		});
		
		getView().findViewById(R.id.btn_po_bill_to_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditAddress();
			}
		});
		
		getView().findViewById(R.id.btn_po_ship_to_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditAddress();
			}
		});
		
		// With an empty address no listener is set here for the external button.
		if(mBillToAddress.length()>0) {
			// Uri.encode keeps spaces and commas unescaped and percent-encodes other reserved
			// characters; for "12 Main St, Austin, TX 78701" the URI becomes "geo:0,0?q=12 Main
			// St, Austin, TX 78701(label)", which asks a map app to search the text and tag it
			// with the label.
			final String geoUriString="geo:0,0?q="+Uri.encode(mBillToAddress, " ,")+"("+getString(R.string.bill_to_info)+")";
			getView().findViewById(R.id.btn_po_bill_to_external).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The intent is only started after the user confirms in the dialog; no
					// listener is passed for the cancel button.
					SimpleDialog.createWarningDialog(getActivity(), "", "Leave PAYscan to view this address?", getString(R.string.continue_label), getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(geoUriString));
							try {
								startActivity(intent);
							}
							catch (ActivityNotFoundException ex) {
								Toast.makeText(getActivity(), "Address not found", Toast.LENGTH_SHORT).show();
							}
						}
					}, null);
				}
			});
		}
		
		if(mShipToAddress.length()>0) {
			final String geoUriString="geo:0,0?q="+Uri.encode(mShipToAddress, " ,")+"("+getString(R.string.ship_to_info)+")";
			getView().findViewById(R.id.btn_po_ship_to_external).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SimpleDialog.createWarningDialog(getActivity(), "", "Leave PAYscan to view this address?", getString(R.string.continue_label), getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(geoUriString));
							try {
								startActivity(intent);
							}
							catch (ActivityNotFoundException ex) {
								Toast.makeText(getActivity(), "Address not found", Toast.LENGTH_SHORT).show();
							}
						}
					}, null);
				}
			});
		}
		
		// Edit mode swaps each external button for its edit button; the two are never shown
		// together.
		getView().findViewById(R.id.btn_po_bill_to_edit).setVisibility(mIsInEditMode ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.btn_po_bill_to_external).setVisibility(mIsInEditMode ? View.GONE : View.VISIBLE);
		
		getView().findViewById(R.id.btn_po_ship_to_edit).setVisibility(mIsInEditMode ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.btn_po_ship_to_external).setVisibility(mIsInEditMode ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Every bill-to getter must return a non-null string, since each result has length() called on
	 * it or seeds a StringBuilder.
	 */
	private void buildBillToAddress(Po po) {
		TextView tv=((TextView)getView().findViewById(R.id.lbl_po_bill_to_attention));
		TextView addr1=((TextView)getView().findViewById(R.id.lbl_po_bill_to_address1));
		TextView addr2=((TextView)getView().findViewById(R.id.lbl_po_bill_to_address2));
		TextView tvCityStZip=((TextView)getView().findViewById(R.id.lbl_po_bill_to_city));
		String cityStateZip;
		
		if(tv!=null) {
			// Attention and the two address lines below are hidden when empty.
			tv.setVisibility(po.getBillToAttn().length()>0 ? View.VISIBLE : View.GONE);
			tv.setText(po.getBillToAttn());
		}
		
		if(addr1!=null) {
			addr1.setVisibility(po.getBillToAddr1().length()>0 ? View.VISIBLE : View.GONE);
			addr1.setText(po.getBillToAddr1());
		}
		
		if(addr2!=null) {
			addr2.setVisibility(po.getBillToAddr2().length()>0 ? View.VISIBLE : View.GONE);
			addr2.setText(po.getBillToAddr2());
		}
		
		// Separators are added only when something precedes them: "Austin","TX","78701" gives
		// "Austin, TX 78701"; an empty city gives "TX 78701"; only a zip gives "78701".
		StringBuilder sb=new StringBuilder(po.getBillToCity());
		
		if(po.getBillToState().length()>0) {
			sb.append((sb.length()>0 ? ", " : "")+po.getBillToState());
		}
		
		if(po.getBillToZipCode().length()>0) {
			sb.append((sb.length()>0 ? " " : "")+po.getBillToZipCode());
		}
		
		cityStateZip=sb.toString();
		
		if(tvCityStZip!=null) {
			if(cityStateZip.length()>0) {
				tvCityStZip.setVisibility(View.VISIBLE);
				tvCityStZip.setText(cityStateZip);
			}
		}
		
		// The attention line is left out of the address; trim only strips the ends, so an empty
		// second line leaves a double space inside, as in "1 Main St  Austin, TX 78701".
		sb=new StringBuilder(po.getBillToAddr1()+" "+
							 po.getBillToAddr2()+" "+
							 cityStateZip);
		
		mBillToAddress=sb.toString().trim();
	}
	
	/**
	 * Same steps as buildBillToAddress applied to the ship-to fields, storing the result in
	 * mShipToAddress.
	 */
	private void buildShipToAddress(Po po) {
		TextView tv=((TextView)getView().findViewById(R.id.lbl_po_ship_to_attention));
		TextView addr1=((TextView)getView().findViewById(R.id.lbl_po_ship_to_address1));
		TextView addr2=((TextView)getView().findViewById(R.id.lbl_po_ship_to_address2));
		TextView tvCityStZip=((TextView)getView().findViewById(R.id.lbl_po_ship_to_city));
		String cityStateZip;
		
		if(tv!=null) {
			tv.setVisibility(po.getShipToAttn().length()>0 ? View.VISIBLE : View.GONE);
			tv.setText(po.getShipToAttn());
		}
		
		if(addr1!=null) {
			addr1.setVisibility(po.getShipToAddr1().length()>0 ? View.VISIBLE : View.GONE);
			addr1.setText(po.getShipToAddr1());
		}
		
		if(addr2!=null) {
			addr2.setVisibility(po.getShipToAddr2().length()>0 ? View.VISIBLE : View.GONE);
			addr2.setText(po.getShipToAddr2());
		}
		
		StringBuilder sb=new StringBuilder(po.getShipToCity());
		
		if(po.getShipToState().length()>0) {
			sb.append((sb.length()>0 ? ", " : "")+po.getShipToState());
		}
		
		if(po.getShipToZipCode().length()>0) {
			sb.append((sb.length()>0 ? " " : "")+po.getShipToZipCode());
		}
		
		cityStateZip=sb.toString();
		
		if(tvCityStZip!=null) {
			tvCityStZip.setVisibility(View.VISIBLE); //TODO Forcing this, is that OK?
			if(cityStateZip.length()>0) {
				tvCityStZip.setVisibility(View.VISIBLE);
				tvCityStZip.setText(cityStateZip);
			}
		}
		
		sb=new StringBuilder(po.getShipToAddr1()+" "+
							 po.getShipToAddr2()+" "+
							 cityStateZip);
		
		mShipToAddress=sb.toString().trim();
	}

	
	public void toEditMode() {
		mIsInEditMode=true;
	}
	
	public void toViewMode() {
		mIsInEditMode=false;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	/**
	 * Both edit buttons open the same editor on the whole working copy; mPopupController must have
	 * been set before a click.
	 */
	private void showEditAddress() {
		mPopupController.showPopup();
		
		PoEditAddressFragment fragment=new PoEditAddressFragment();
		fragment.setPo(mEditedPo);
		// The target fragment gives the editor a reference back to this fragment.
		fragment.setTargetFragment(this, 0);
		fragment.setPopupController(mPopupController);
		FragmentTransaction transaction=getFragmentManager().beginTransaction();
		// Replaces the popup container's content and adds it to the back stack so back removes the
		// editor.
		transaction.replace(R.id.popup_main_menu_root, fragment, "po_edit_address_fragment");
		transaction.addToBackStack("po_edit_address_fragment");
		transaction.commit();
	}
	
	/**
	 * Copies only the twelve bill-to and ship-to fields from po; everything else in the working
	 * copy stays as it was.
	 */
	public void updateAddresses(Po po) {
		mEditedPo.setBillToAttn(po.getBillToAttn());
		mEditedPo.setBillToAddr1(po.getBillToAddr1());
		mEditedPo.setBillToAddr2(po.getBillToAddr2());
		mEditedPo.setBillToCity(po.getBillToCity());
		mEditedPo.setBillToState(po.getBillToState());
		mEditedPo.setBillToZipCode(po.getBillToZipCode());
		mEditedPo.setShipToAttn(po.getShipToAttn());
		mEditedPo.setShipToAddr1(po.getShipToAddr1());
		mEditedPo.setShipToAddr2(po.getShipToAddr2());
		mEditedPo.setShipToCity(po.getShipToCity());
		mEditedPo.setShipToState(po.getShipToState());
		mEditedPo.setShipToZipCode(po.getShipToZipCode());
		
		// Redrawing also re-geocodes, so the map returns to the bill-to address after every edit.
		updateUi(mEditedPo);
	}
	
	/**
	 * Geocodes on a background thread in doInBackground, then updates the map or shows a toast on
	 * the UI thread in onPostExecute.
	 */
	private class UpdateMapViewTask extends AsyncTask<Void, Void, Address> {
		final String mAddress;
		
		public UpdateMapViewTask(String address) {
			mAddress=address;
		}
		
		@Override
		protected Address doInBackground(Void... params) {
			Address loc=null;
			
			try {
				// Up to 10 matches are requested but only the first is used; the Geocoder can
				// throw, for example an IOException when its service is unreachable.
				List<Address> loclist=new Geocoder(getActivity(), Locale.getDefault()).getFromLocationName(mAddress, 10);
				
				if(loclist.size()>0) {
					loc=loclist.get(0);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				// After cancel(true) AsyncTask calls onCancelled instead of onPostExecute, so a
				// failed lookup shows no toast and leaves the map unchanged.
				cancel(true);
			}
			
			// Null here means no match was found and leads to the not-found toast.
			return loc;
		}
		
		@Override
		protected void onPostExecute(Address loc) {
			// Add a marker at the found location and move the camera there
			try {
				if(loc!=null) {
					final LatLng point=new LatLng(loc.getLatitude(), loc.getLongitude());
					// The callback runs once the map is ready; clear() removes the previous marker
					// so only the latest location is marked.
					mMapView.getMapAsync(new OnMapReadyCallback() {
						@Override
						public void onMapReady(GoogleMap googleMap) {
							googleMap.clear();
							// Zoom 15 is about street level; the camera animates over 2000 ms with
							// no completion callback.
							googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 15), 2000, null);
							googleMap.addMarker(new MarkerOptions().position(point));
						}
					});
				}
				else {
					Toast.makeText(getActivity(), getString(R.string.msg_location_not_found), Toast.LENGTH_SHORT).show();
				}
			}
			catch(Exception e) {
				// Catches failures such as getString throwing IllegalStateException when the
				// fragment is no longer attached once the lookup finishes.
				e.printStackTrace();
			}
		}
	}
}
