/*
 * Holds one row of a purchase-order list. It stores ids, codes and names for the PO, vendor and
 * property, plus the total, currency, description, order date and expense type. It also keeps
 * UI-side state: error text, selection, a check box and a list-item state from Common. Strings
 * start as "", numbers at zero, the order date as null and the state as DEFAULT. Every setter
 * stores its value as given except setIsOverbudget, which turns text into a boolean.
 */
package com.evremex.payscan.classes;

import com.evremex.payscan.util.Common;

import java.io.Serializable;
import java.util.Calendar;

public class PoListItem implements Serializable
{
	private static final long      serialVersionUID = 1L;

	private int                    mPOId;
	private int                    mVendorId;
	private int                    mPropertyId;
	private String                 mPOCode;
	private String                 mVendorCode;
	private String                 mVendorName;
	private String                 mPropertyCode;
	private String                 mPropertyName;
	private double                 mTotalAmount;
	private String                 mTranCurrency;
	private String                 mPODescription;
	private Calendar               mPoOrderDate;
	private String                 mPOExpenseType;
	
	/**
	 * Starts as "" and is only stored; nothing here sets it from other fields.
	 */
	private String                 mErrorMessage;
    
	private boolean	               mIsOverbudget;
	
	/**
	 * Checked and show-check are independent, so an item can be checked while its check box is
	 * hidden.
	 */
	private boolean	               mIsChecked;
	private boolean	               mShowCheck;
	
	/**
	 * Separate from mIsChecked; setting one never changes the other.
	 */
	private boolean	               mIsSelected;
	
	/**
	 * The field is named Status while its accessors say State; both refer to this one value.
	 */
	private Common.ListItemState mListItemStatus;
    
    public PoListItem()
    {
        super();
        
        mPOId = 0;
        mVendorId = 0;
        mPropertyId = 0;
        mPOCode = "";
        mVendorCode = "";
        mVendorName = "";
        mPropertyCode = "";
        mPropertyName = "";
        mTotalAmount = 0;
        mTranCurrency = "";
        mPODescription = "";
        // Null until setPOOrderDate is called, so getPoOrderDate callers must handle null.
        mPoOrderDate = null;
        mPOExpenseType = "";
        
        mErrorMessage = "";
        
        mIsOverbudget = false;
        mIsChecked = false;
        mShowCheck = false;
        mIsSelected = false;
        
        mListItemStatus = Common.ListItemState.DEFAULT;
        
    }
    
	public boolean isSelected()
	{
		return mIsSelected;
	}

	/**
	 * The parameter shares the field's name, so the this. prefix is what makes the assignment
	 * reach the field.
	 */
	public void setSelected( boolean mIsSelected )
	{
		this.mIsSelected = mIsSelected;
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
		return mListItemStatus;
	}

	public void setListItemState( Common.ListItemState state )
	{
		mListItemStatus = state;
	}
	
	public void setPoId( int id )
	{
		mPOId = id;
	}
	
	public void setVendorId( int vendorId )
	{
		mVendorId = vendorId;
	}

	public void setPropertyId( int propertyId )
	{
		mPropertyId = propertyId;
	}

	public void setPOCode( String code )
	{
		mPOCode = code;
	}

	public void setVendorCode( String vendorCode )
	{
		mVendorCode = vendorCode;
	}

	public void setVendorName( String vendorName )
	{
		mVendorName = vendorName;
	}

	public void setPropertyCode( String propertyCode )
	{
		mPropertyCode = propertyCode;
	}

	public void setPropertyName( String propertyName )
	{
		mPropertyName = propertyName;
	}

	public void setTotalAmount( double amount )
	{
		mTotalAmount = amount;
	}

	public void setTranCurrency( String currency )
	{
		mTranCurrency = currency;
	}

	public void setPODescription( String description )
	{
		mPODescription = description;
	}

	public void setPOOrderDate( Calendar OrderDate )
	{
		mPoOrderDate = OrderDate;
	}

	public void setPOExpenseType( String expenseType )
	{
		mPOExpenseType = expenseType;
	}

	/**
	 * Only text equal to "False" ignoring case yields false: "FALSE" and "false" give false, while
	 * "No", "0", "" and " False" with a leading space all give true. The argument must not be
	 * null, because compareToIgnoreCase is called on it.
	 */
	public void setIsOverbudget( String bool )
	{
		if ( bool.compareToIgnoreCase( "False" ) == 0 )
		{
			mIsOverbudget = false;
		}
		else
		{
			mIsOverbudget = true;
		}
	}

	public void setChecked( boolean isChecked )
	{
		mIsChecked = isChecked;
	}

	public void setShowCheck( boolean showCheck )
	{
		mShowCheck = showCheck;
	}

	public int getPoId()
	{
		return mPOId;
	}

	public int getVendorId()
	{
		return mVendorId;
	}

	public int getPropertyId()
	{
		return mPropertyId;
	}

	public String getPOCode()
	{
		return mPOCode;
	}

	public String getVendorCode()
	{
		return mVendorCode;
	}

	public String getVendorName()
	{
		return mVendorName;
	}

	public String getPropertyCode()
	{
		return mPropertyCode;
	}

	public String getPropertyName()
	{
		return mPropertyName;
	}

	public double getTotalAmount()
	{
		return mTotalAmount;
	}

	public String getTranCurrency()
	{
		return mTranCurrency;
	}

	public String getPODescription()
	{
		return mPODescription;
	}

	/**
	 * Returns the stored Calendar itself or null; changing the returned object changes this item's
	 * order date.
	 */
	public Calendar getPoOrderDate()
	{
		return mPoOrderDate;
	}

	public String getPOExpenseType()
	{
		return mPOExpenseType;
	}

	public boolean isOverbudget()
	{
		return mIsOverbudget;
	}

	public boolean isChecked()
	{
		return mIsChecked;
	}

	/**
	 * Named get rather than is, unlike isChecked, while both return plain booleans.
	 */
	public boolean getShowCheck()
	{
		return mShowCheck;
	}

}
