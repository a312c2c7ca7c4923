/*
 * Holds the fields of one row in a list of records: vendor, amount, currency, invoice number and
 * dates, expense type, property, an error message and several display flags. Strings start empty
 * and the two dates start null, so readers must handle a missing date, and a missing string only
 * after a setter has stored null. The over-budget flag is set from text, while checked, show-check
 * and selected are separate booleans, each set on its own. The list item state starts as
 * Common.ListItemState.DEFAULT.
 */
package com.evremex.payscan.classes;

import com.evremex.payscan.util.Common;

import java.io.Serializable;
import java.util.Calendar;

public class IrListItem implements Serializable
{
	// ========================================================================
	// Members
	// ========================================================================
	private static final long serialVersionUID = 1L;

	private int mIRId;
	private int mVendorId;
	private String mVendorCode;
	private String mVendorName;
	/**
	 * Kept as a double with no rounding; mTranCurrency is held separately and nothing here
	 * converts between currencies.
	 */
	private double mTotalAmount;
	private String mTranCurrency;
	private String mInvoiceNumber;
	/**
	 * Null until set, because the constructor assigns no date. Calendar is mutable and the getter
	 * returns the stored object, so changes made to the returned value alter this item.
	 */
	private Calendar mInvoiceDate;
	private Calendar mDueDate;
	private String mExpenseType;
	private String mErrorMessage;
	private String mPropertyCode;
	private String mPropertyName;
	private boolean mIsOverbudget;
	/**
	 * Three independent flags; none of the setters below changes either of the other two.
	 */
	private boolean mIsChecked;
	private boolean mShowCheck;
	private boolean mIsSelected;

	/**
	 * Starts as DEFAULT and changes only through setListItemState.
	 */
	private Common.ListItemState mListItemState;

	// ======================================================================== 
	// Constructors
	// ========================================================================
	public IrListItem()
	{
		mIRId = 0;
		mVendorId = 0;
		mVendorCode = "";
		mVendorName = "";
		mTotalAmount = 0;
		mTranCurrency = "";
		mInvoiceNumber = "";
		mInvoiceDate = null;
		mDueDate = null;
		mExpenseType = "";
		mErrorMessage = "";
		mPropertyCode = "";
		mPropertyName = "";
		mIsOverbudget = false;
		mIsChecked = false;
		mShowCheck = false;
		mIsSelected = false;

		mListItemState = Common.ListItemState.DEFAULT;
	}

	// ======================================================================== 
	// Methods
	// ========================================================================
	public String getPropertyCode()
	{
		return mPropertyCode;
	}

	public void setPropertyCode( String propertyCode )
	{
		this.mPropertyCode = propertyCode;
	}

	public String getPropertyName()
	{
		return mPropertyName;
	}

	public void setPropertyName( String propertyName )
	{
		this.mPropertyName = propertyName;
	}

	public boolean isSelected() {
		return mIsSelected;
	}

	public void setSelected( boolean isSelected ) {
		mIsSelected = isSelected;
	}

	public String getErrorMessage()
	{
		return mErrorMessage;
	}

	public void setErrorMessage( String mErrorMessage )
	{
		this.mErrorMessage = mErrorMessage;
	}

	public Common.ListItemState getListItemState()
	{
		return mListItemState;
	}

	public void setListItemState(Common.ListItemState mListItemState)
	{
		this.mListItemState = mListItemState;
	}

	public int getIrId()
	{
		return mIRId;
	}

	public void setIrId( int mIRId )
	{
		this.mIRId = mIRId;
	}

	public int getVendorId()
	{
		return mVendorId;
	}

	public void setVendorId( int mVendorId )
	{
		this.mVendorId = mVendorId;
	}

	public String getVendorCode()
	{
		return mVendorCode;
	}

	public void setVendorCode( String mVendorCode )
	{
		this.mVendorCode = mVendorCode;
	}

	public String getVendorName()
	{
		return mVendorName;
	}

	public void setVendorName( String mVendorName )
	{
		this.mVendorName = mVendorName;
	}

	public double getTotalAmount()
	{
		return mTotalAmount;
	}

	public void setTotalAmount( double mTotalAmount )
	{
		this.mTotalAmount = mTotalAmount;
	}

	public String getTranCurrency()
	{
		return mTranCurrency;
	}

	public void setTranCurrency( String mTranCurrency )
	{
		this.mTranCurrency = mTranCurrency;
	}

	public String getInvoiceNumber()
	{
		return mInvoiceNumber;
	}

	public void setInvoiceNumber( String mInvoiceNumber )
	{
		this.mInvoiceNumber = mInvoiceNumber;
	}

	public Calendar getInvoiceDate()
	{
		return mInvoiceDate;
	}

	public void setInvoiceDate( Calendar mInvoiceDate )
	{
		this.mInvoiceDate = mInvoiceDate;
	}

	public Calendar getDueDate()
	{
		return mDueDate;
	}

	public void setDueDate( Calendar mDueDate )
	{
		this.mDueDate = mDueDate;
	}

	public String getExpenseType()
	{
		return mExpenseType;
	}

	public void setExpenseType( String mExpenseType )
	{
		this.mExpenseType = mExpenseType;
	}

	public boolean isOverbudget()
	{
		// False from the constructor until setIsOverbudget runs.
		return mIsOverbudget;
	}

	// Any value other than "False" (ignoring case) marks the item as over budget
	public void setIsOverbudget( String value )
	{
		// Matched with compareToIgnoreCase, so "false" and "FALSE" give false while "True", "0"
		// and "" all give true. A null value throws NullPointerException before the field changes.
		mIsOverbudget = value.compareToIgnoreCase( "False" ) != 0;
	}

	public boolean isChecked() {
		return mIsChecked;
	}

	public void setChecked( boolean isChecked ) {
		mIsChecked = isChecked;
	}

	public boolean getShowCheck() {
		return mShowCheck;
	}

	public void setShowCheck( boolean showCheck ) {
		mShowCheck = showCheck;
	}
}
