/*
 * Shows one detail line of a payable: property, GL account, the amount formatted in the payable's
 * transaction currency, then one inflated row per detail column. The payable and index must be set
 * before onCreate, because onCreate resolves the detail once and caches it in mPayableDetail. If
 * the index does not fit the list, onCreate stores an empty PayableDetail instead, and
 * onCreateView reads only that cached detail. When a popup controller is set, the view first
 * resizes the popup to 500 by 600 dp.
 */
package com.evremex.payscan.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.DetailColumn;
import com.evremex.payscan.classes.Payable;
import com.evremex.payscan.classes.PayableDetail;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;

import java.text.NumberFormat;

public class PayableDetailFragment extends Fragment implements BackKeyListener {
	// mainly for back stack management
	public static final String FRAGMENT_NAME = "payable_detail_fragment";
	
	private Payable mPayable = null;
	private PayableDetail mPayableDetail = null;
	/**
	 * -1 means no index chosen; both getPayableDetail and onCreate treat any negative or
	 * past-the-end index as having no detail.
	 */
	private int mPayableDetailIndex = -1; 
	
	public void setPayable(Payable payable) {
		this.mPayable = payable;
	}
	
	public void setPayableDetailIndex(int index) {
		this.mPayableDetailIndex = index;
	}
	
	/**
	 * Reads the list again on each call and returns null for a bad index, unlike onCreate, which
	 * substitutes an empty detail.
	 */
	public PayableDetail getPayableDetail() {
		if (mPayableDetailIndex < 0 || mPayable == null || mPayable.getDetails() == null || mPayableDetailIndex >= mPayable.getDetails().size()) {
			return null;
		} else {
			return mPayable.getDetails().get(mPayableDetailIndex); 
		}
	}
	
	// references from parent, for resizing popups on large screens
	private PopupController mPopupController;
	
	public void setPopupController(PopupController popupController) {
		this.mPopupController = popupController;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		// Same bounds check as getPayableDetail; e.g. index 3 with three details fails the size
		// test, so a blank PayableDetail is stored and onCreateView never meets a null detail.
		if (mPayableDetailIndex < 0 || mPayable == null || mPayable.getDetails() == null || mPayableDetailIndex >= mPayable.getDetails().size()) {
			mPayableDetail = new PayableDetail();
		} else {
			mPayableDetail = mPayable.getDetails().get(mPayableDetailIndex); 
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// if there's a parent, this is running in a popup, hence, resize
		if (this.mPopupController != null) 
		{
			this.mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(), 500), Formatter.fromDipToPixel(getActivity(), 600));
		}

		View rootView = inflater.inflate(R.layout.payable_detail, container, false);
		
		// Without a payable there is no currency code for the formatter, so the layout is returned
		// with its default labels and no column rows.
		if (mPayable == null) {
			return rootView;
		}
		
		NumberFormat baseCurrencyFormatter = Formatter.getCurrencyFormatter(mPayable.getTranCurrencyCode());
		
		((TextView)rootView.findViewById(R.id.lbl_payable_detail_property)).setText(mPayableDetail.getPropertyName());
		((TextView)rootView.findViewById(R.id.lbl_payable_detail_property_code)).setText(mPayableDetail.getPropertyCode());
		((TextView)rootView.findViewById(R.id.lbl_payable_detail_account)).setText(mPayableDetail.getGLAccountDescription());
		((TextView)rootView.findViewById(R.id.lbl_payable_detail_account_code)).setText(mPayableDetail.getGLAccountCode());
		((TextView)rootView.findViewById(R.id.lbl_payable_detail_amount)).setText(baseCurrencyFormatter.format(mPayableDetail.getAmount()));
		
		
		LinearLayout columnRootLayout = rootView.findViewById(R.id.section_payable_detail_column_root);
		
		// for each column of this detail..
		for (DetailColumn column : mPayableDetail.getColumns())
		{	
			// inflate it, set width		
			View columnView = inflater.inflate(R.layout.list_item_payable_detail_column, columnRootLayout, false);
			// Each column row gets a fixed 49 dp height, replacing the layout params produced by
			// inflate.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, Formatter.fromDipToPixel(getActivity(), 49));
			// The description label then shows the column value when it is non-empty and falls
			// back to the column description otherwise, so getValue must not return null here.
			columnView.setLayoutParams(layoutParams);
			
			((TextView)columnView.findViewById(R.id.lbl_list_item_payable_detail_column_name)).setText(column.getDataColumnName());		
			((TextView)columnView.findViewById(R.id.lbl_list_item_payable_detail_column_description)).setText((column.getValue().length() > 0) ? column.getValue() : column.getDescription());
			((TextView)columnView.findViewById(R.id.lbl_list_item_payable_detail_column_code)).setText(column.getCode());
			
			columnRootLayout.addView(columnView);
		}
		
		return rootView;
	}
	
	@Override
	public void onResume() 
    {
        super.onResume();
        // Runs on every resume, so the activity check repeats each time the page becomes visible
        // again.
        Common.isUserActive(getActivity());
    }
	
	@Override
	public boolean onBackPressed() {
		// Always false, so this fragment never consumes the back press.
		return false;
	}
}
