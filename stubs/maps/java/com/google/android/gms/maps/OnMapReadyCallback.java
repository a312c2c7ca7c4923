/*
 * Stand-in for Google Play services Maps, which is not available here. Only the members that
 * PoSubviewAddressFragment and VendorFragment call exist.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
