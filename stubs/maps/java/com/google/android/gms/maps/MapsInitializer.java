/*
 * Stand-in for Google Play services Maps, which is not available here. Only the members that
 * PoSubviewAddressFragment and VendorFragment call exist.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	private MapsInitializer() {
	}

	/**
	 * Nothing to initialise in the stand-in.
	 */
	public static void initialize(Context context) {
	}
}
