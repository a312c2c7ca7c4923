/*
 * Binds a list of vendor invoices to ledger rows showing the invoice number, total and unpaid
 * amount in the invoice's currency, with the unpaid amount in red when the invoice has an unpaid
 * balance. A date header is shown above a row only when its date differs from the previous row's,
 * so invoices of one date share a header only when they are adjacent. Each row's button mirrors
 * the invoice's selected state.
 */
package com.evremex.payscan.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.VendorInvoice;
import com.evremex.payscan.util.Formatter;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class VendorLedgerListAdapter extends ArrayAdapter<VendorInvoice>
{
	/**
	 * The same list given to the superclass, so position lookups here match the adapter's count.
	 */
	private final ArrayList<VendorInvoice> mInvoiceList;
	
	public VendorLedgerListAdapter(Context aContext, int aResource,	ArrayList<VendorInvoice> aList) 
	{
		super(aContext, aResource, aList);
		
		mInvoiceList = aList;
	}

	@Override
	public View getView(int aPosition, View aView, ViewGroup aParent) 
	{
		    LayoutInflater lInflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    
		    View lRoot = aView;
		    
		    // Recycled rows are reused; a new row is inflated only when none is supplied.
		    if(lRoot == null)
		    	lRoot = lInflater.inflate(R.layout.list_item_vendor_ledger, aParent, false);
		    
		    final VendorInvoice lData = mInvoiceList.get(aPosition);
		    // A null entry leaves the row exactly as inflated or recycled.
		    if(lData != null)
		    {
		    	final NumberFormat lFormatter = Formatter.getCurrencyFormatter(lData.getTranCurrency());
		    	((TextView)lRoot.findViewById(R.id.lbl_vendor_ledger_list_item_invoice_number)).setText(" " + lData.getInvoiceNumber());
		    	((TextView)lRoot.findViewById(R.id.lbl_vendor_ledger_list_item_total)).setText(" " + lFormatter.format(lData.getTotalAmount()));
		    	((TextView)lRoot.findViewById(R.id.lbl_vendor_ledger_list_item_unpaid)).setText(" " + lFormatter.format(lData.getUnpaidAmount()));
		    	((TextView)lRoot.findViewById(R.id.lbl_vendor_ledger_list_item_unpaid)).setTextColor(lData.hasUnpaid()?Color.RED:Color.BLACK);
		    	
		    	// The date header is shown only for the first invoice of each date
		    	final boolean lShowHeader = aPosition>0&&mInvoiceList.get(aPosition-1).getInvoiceDate().equals(lData.getInvoiceDate())?false:true;
		    	// With dates A, A, B at positions 0 to 2, the header shows at 0 and 2 and is
		    	// hidden at 1.
		    	final TextView lHeader = (TextView)lRoot.findViewById(R.id.header_vendor_ledger_list_item);
		    	lHeader.setText(Formatter.fromCalendarToString(lData.getInvoiceDate(),DateFormat.LONG));
		    	// Visibility is set on every bind because a recycled row may still carry the
		    	// previous row's state.
		    	lHeader.setVisibility(lShowHeader?View.VISIBLE:View.GONE);
		    	
		    	// Selection is reapplied on each bind so recycled rows don't keep another
		    	// invoice's state.
		    	lRoot.findViewById(R.id.btn_vendor_ledger_list_item).setSelected(lData.isSelected());
		    }
		    
		    return lRoot;
	}
}
