/*
 * Serializable record of one vendor invoice with its transaction details, amounts, currency and a
 * view selection flag; hasUnpaid is its only derived value.
 */
package com.evremex.payscan.classes;

import java.io.Serializable;
import java.util.Calendar;

public class VendorInvoice implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String mTranNumber = "";
	/**
	 * Starts null until a date is set, unlike the text fields, which start empty.
	 */
	private Calendar mInvoiceDate = null;
	private String mInvoiceNumber = "";
	private double mTotalAmount = 0.00;
	private double mUnpaidAmount = 0.00;
	private String mTranCurrency = "";
	private String mDescription = "";
	private String mTranId = "";
	private boolean isSelected = false; // for view
	
	public boolean isSelected() { return isSelected; }
	public void setSelected(boolean value) { isSelected = value; }

	public String getTranNumber() { return mTranNumber; }
	public void setTranNumber(String value) { mTranNumber = value; }
	public Calendar getInvoiceDate() { return mInvoiceDate; }
	public void setInvoiceDate(Calendar value) { mInvoiceDate = value; }
	public String getInvoiceNumber() { return mInvoiceNumber; }
	public void setInvoiceNumber(String value) { mInvoiceNumber = value; }
	public double getTotalAmount() { return mTotalAmount; }
	public void setTotalAmount(double value) { mTotalAmount = value; }
	public double getUnpaidAmount() { return mUnpaidAmount; }
	public void setUnpaidAmount(double value) { mUnpaidAmount = value; }
	public String getTranCurrency() { return mTranCurrency; }
	public void setTranCurrency(String value) { mTranCurrency = value; }
	public String getDescription() { return mDescription; }
	public void setDescription(String value) { mDescription = value; }
	public String getTranId() { return mTranId; }
	public void setTranId(String value) { mTranId = value; }
	/**
	 * True only for a strictly positive unpaid amount: 0.0 and a credit of -5.0 both give false,
	 * while 0.01 gives true. The comparison is exact, so a tiny rounding remainder such as 1e-9
	 * also counts as unpaid.
	 */
	public boolean hasUnpaid () { return (mUnpaidAmount > 0.0); }
	
}
