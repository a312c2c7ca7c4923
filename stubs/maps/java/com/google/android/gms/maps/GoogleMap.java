/*
 * Stand-in for Google Play services Maps, which is not available here. Only the members that
 * PoSubviewAddressFragment and VendorFragment call exist.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the markers and the camera it is given; nothing is drawn.
 */
public final class GoogleMap {
	private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
	private CameraUpdate mCamera;

	GoogleMap() {
	}

	/**
	 * Takes the camera at once and then reports the animation finished.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		mCamera = update;
		if (callback != null) {
			callback.onFinish();
		}
	}

	public void addMarker(MarkerOptions options) {
		mMarkers.add(options);
	}

	public void clear() {
		mMarkers.clear();
	}

	public interface CancelableCallback {
		void onFinish();
		void onCancel();
	}
}
