/*
 * Stand-in for Google Play services Maps, which is not available here. Only the members that
 * PoSubviewAddressFragment and VendorFragment call exist.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera target and zoom level, made by CameraUpdateFactory.
 */
public final class CameraUpdate {
	private final LatLng mTarget;
	private final float mZoom;

	CameraUpdate(LatLng target, float zoom) {
		mTarget = target;
		mZoom = zoom;
	}
}
