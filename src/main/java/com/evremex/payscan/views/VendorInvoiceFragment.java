/*
 * Renders one VendorInvoice into the invoice layout: description, long-form date, invoice and
 * transaction numbers, and total and unpaid amounts formatted in the invoice's transaction
 * currency. The invoice is read only in onCreateView, so setInvoice must be called before the view
 * is created; with no invoice the layout keeps its own defaults.
 */
package com.evremex.payscan.views;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.VendorInvoice;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;

import java.text.DateFormat;
import java.text.NumberFormat;

public class VendorInvoiceFragment extends Fragment implements BackKeyListener
{
	/**
	 * Also read by the pager adapter in VendorInvoiceRoot to build page titles.
	 */
	private VendorInvoice mInvoice = null;
	
	public void setInvoice(VendorInvoice aInvoice){mInvoice = aInvoice;}
	public VendorInvoice getInvoice(){return mInvoice;}
	
	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer,Bundle aSavedInstanceState) 
	{
		View lView = aInflater.inflate(R.layout.invoice, aContainer, false);
		
		TextView lDescription = (TextView)lView.findViewById(R.id.invoice_description);
		
		// The white description background is applied only on screens that aren't extra large.
		if(!Common.isXLargeScreen(getActivity()))
			lDescription.setBackgroundColor(Color.WHITE);
		
		if(mInvoice != null)
		{
			// One formatter serves both amounts; the unpaid amount turns red when above zero and
			// stays black at zero or below.
			final NumberFormat lFormat = Formatter.getCurrencyFormatter(mInvoice.getTranCurrency());
			
			lDescription.setText(mInvoice.getDescription());
			((TextView)lView.findViewById(R.id.invoice_date)).setText(Formatter.fromCalendarToString(mInvoice.getInvoiceDate(),DateFormat.LONG));
			((TextView)lView.findViewById(R.id.invoice_number)).setText(mInvoice.getInvoiceNumber());
			((TextView)lView.findViewById(R.id.invoice_total_amount)).setText(lFormat.format(mInvoice.getTotalAmount()));
			((TextView)lView.findViewById(R.id.invoice_tran_number)).setText(mInvoice.getTranNumber());
			((TextView)lView.findViewById(R.id.invoice_unpaid_amount)).setText(lFormat.format(mInvoice.getUnpaidAmount()));
			((TextView)lView.findViewById(R.id.invoice_unpaid_amount)).setTextColor(ContextCompat.getColor(getActivity(),mInvoice.getUnpaidAmount()>0?R.color.red:android.R.color.black));
		}
		
		return lView;
	}
	
	@Override
	public boolean onBackPressed() 
	{		
		return false;
	}
}
