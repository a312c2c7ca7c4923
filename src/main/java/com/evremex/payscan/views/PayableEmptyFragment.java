/*
 * Placeholder fragment that only inflates the payable_empty layout and declines back presses, with
 * a name constant for back-stack use.
 */
package com.evremex.payscan.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evremex.payscan.R;
import com.evremex.payscan.util.BackKeyListener;

public class PayableEmptyFragment extends Fragment implements BackKeyListener {
	// mainly for back stack management
	public static final String FRAGMENT_NAME = "payable_empty";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.payable_empty, container, false);
	}

	@Override
	public boolean onBackPressed() {
		// Always false, so the back press is left unconsumed.
		return false;
	}
}
