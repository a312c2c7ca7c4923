/*
 * Stand-in for Google Play services Maps, which is not available here. Only the members that
 * PoSubviewAddressFragment and VendorFragment call exist.
 */
package com.google.android.gms.maps.model;

/**
 * A marker's position.
 */
public final class MarkerOptions {
	private LatLng mPosition;

	public MarkerOptions() {
	}

	public MarkerOptions position(LatLng latLng) {
		mPosition = latLng;
		return this;
	}
}
