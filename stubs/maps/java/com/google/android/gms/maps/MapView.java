/*
 * Stand-in for Google Play services Maps, which is not available here. Only the members that
 * PoSubviewAddressFragment and VendorFragment call exist.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows a plain grey placeholder with the text "Map" instead of a map. The lifecycle calls do
 * nothing; getMapAsync hands the callback this view's GoogleMap at once.
 */
public class MapView extends FrameLayout {
	private final GoogleMap mMap = new GoogleMap();

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
		TextView label = new TextView(context);
		label.setText("Map");
		label.setTextColor(Color.DKGRAY);
		label.setGravity(Gravity.CENTER);
		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		callback.onMapReady(mMap);
	}
}
