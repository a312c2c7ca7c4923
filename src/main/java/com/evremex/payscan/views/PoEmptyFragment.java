/*
 * Placeholder fragment that only inflates the po_empty layout, with no state, menu or popup
 * handling; onBackPressed always returns false, and FRAGMENT_NAME gives callers a fixed name for
 * it.
 */
package com.evremex.payscan.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evremex.payscan.R;
import com.evremex.payscan.util.BackKeyListener;

public class PoEmptyFragment extends Fragment implements BackKeyListener {
    
    public final static String FRAGMENT_NAME = "po_empty_fragment";
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.po_empty, container, false);
    }
    
    @Override
    public boolean onBackPressed() { return false; }

}
