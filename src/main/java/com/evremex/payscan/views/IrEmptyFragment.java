/*
 * A placeholder fragment that only inflates the ir_empty layout.
 */
package com.evremex.payscan.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evremex.payscan.R;
import com.evremex.payscan.util.BackKeyListener;

public class IrEmptyFragment extends Fragment implements BackKeyListener {

    public static final String FRAGMENT_NAME = "ir_empty";

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState){

        return inflater.inflate(
                R.layout.ir_empty,
                container,
                false);
    }

    @Override
    public boolean onBackPressed() {
        // Returns false for every back press, just as IrDetailRoot does.
        return false;
    }
}
