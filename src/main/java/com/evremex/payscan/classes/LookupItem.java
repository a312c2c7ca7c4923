/*
 * Describes one lookup choice: an id, code and description, plus a tracking type, cost price,
 * address, location type, a linked GL account and a payee type. Value equality covers every field
 * except the checked flag, so two items that differ only in whether they are checked compare equal
 * and hash alike. The constructor fills the strings with empty text and sets the enums to ACCOUNT
 * and VENDOR, so equals and hashCode meet no null fields on a new item.
 */
package com.evremex.payscan.classes;

import com.evremex.payscan.util.Common;

public class LookupItem
{
	// ======================================================================== 
	// Members
	// ========================================================================
	private int mId;
	private String mCode;
	private String mDescription;
	private Common.LookUpType mLookupType;
	private String mTrackingType;
	private double mCostPrice;
	private String mAddress;
	private String mLocationType;
	private int mGLAccountId;
	private String mGLAccountCode;
	private String mGLAccountDescription;
	private Common.PayeeType mPayeeType;
	
	/**
	 * Left out of equals and hashCode, so changing it while the item is in a HashSet or is a
	 * HashMap key does not lose the entry.
	 */
	private boolean mIsChecked;
	
	// ======================================================================== 
	// Constructors
	// ========================================================================
	public LookupItem()
	{
		mId = 0;
		mCode = "";
		mDescription = "";
		mLookupType = Common.LookUpType.ACCOUNT; 
		mTrackingType = "";
		mCostPrice = 0;
		mAddress = "";
		mLocationType = "";
		mGLAccountId = 0;
		mGLAccountCode = "";
		mGLAccountDescription = "";
		mPayeeType = Common.PayeeType.VENDOR;

		mIsChecked = false;
	}

	@Override
	public boolean equals( Object o )
	{
		if ( o instanceof LookupItem )
		{
			final LookupItem value = (LookupItem)o;   
			// Strings are compared by calling equals on the argument's values, so the argument's
			// string fields must be non-null or this throws NullPointerException; enums and ints
			// use ==. The cost price uses == too, so 0.0 and -0.0 match, and a NaN cost never
			// matches, not even on the same item.
			if( value.getId()					      == this.mId &&
					value.getCode().equals(this.mCode) &&
					value.getDescription().equals(this.mDescription) &&
					value.getLookupType()  == this.mLookupType &&
					value.getTrackingType().equals(this.mTrackingType) &&
					value.getCostPrice()   == this.mCostPrice &&
					value.getAddress().equals(this.mAddress) &&
					value.getLocationType().equals(this.mLocationType) &&
					value.getGLAccountId()  == this.mGLAccountId &&
					value.getGLAccountCode().equals(this.mGLAccountCode) &&
					value.getGLAccountDescription().equals(this.mGLAccountDescription) &&
					value.getPayeeType()   == this.mPayeeType)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the same fields as equals, so equal items give the same hash code.
	 */
	@Override
	public int hashCode()
	{
		int result = mId;
		result = 31 * result + hashOf( mCode );
		result = 31 * result + hashOf( mDescription );
		result = 31 * result + hashOf( mLookupType );
		result = 31 * result + hashOf( mTrackingType );
		// Maps -0.0 to 0.0 before taking the bits, because equals treats the two as equal while
		// Double.doubleToLongBits gives them different bit patterns. The next line folds the 64
		// bits into an int by XORing the high and low halves.
		final long bits = Double.doubleToLongBits( mCostPrice == 0 ? 0.0 : mCostPrice );
		result = 31 * result + (int)( bits ^ ( bits >>> 32 ) );
		result = 31 * result + hashOf( mAddress );
		result = 31 * result + hashOf( mLocationType );
		result = 31 * result + mGLAccountId;
		result = 31 * result + hashOf( mGLAccountCode );
		result = 31 * result + hashOf( mGLAccountDescription );
		result = 31 * result + hashOf( mPayeeType );
		return result;
	}

	/**
	 * Returns 0 for null, so hashCode does not throw when a setter has stored null in a string or
	 * enum field.
	 */
	private static int hashOf( Object o )
	{
		return o == null ? 0 : o.hashCode();
	}

	// ======================================================================== 
	// Methods
	// ========================================================================
	public boolean isChecked() {
		return mIsChecked;
	}
	
	public void setChecked( boolean checked ) {
		mIsChecked = checked;
	}

	public int getId()
	{
		return mId;
	}

	public void setId( int mId )
	{
		this.mId = mId;
	}

	public String getCode()
	{
		return mCode;
	}

	public void setCode( String mCode )
	{
		this.mCode = mCode;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public void setDescription( String mDescription )
	{
		this.mDescription = mDescription;
	}

	public void setLookupType( Common.LookUpType type )
	{
		this.mLookupType = type;
	}

	public Common.LookUpType getLookupType()
	{
		return mLookupType;
	}

	public String getTrackingType()
	{
		return mTrackingType;
	}

	public void setTrackingType( String mTrackingType )
	{
		this.mTrackingType = mTrackingType;
	}

	public double getCostPrice() {
		return mCostPrice;
	}

	public void setCostPrice( double mCostPrice ) {
		this.mCostPrice = mCostPrice;
	}

	public String getAddress()
	{
		return mAddress;
	}

	public void setAddress( String mAddress )
	{
		this.mAddress = mAddress;
	}

	public String getLocationType()
	{
		return mLocationType;
	}

	public void setLocationType( String mLocationType )
	{
		this.mLocationType = mLocationType;
	}

	public int getGLAccountId()
	{
		return mGLAccountId;
	}

	public void setGLAccountId( int mGLAccountId )
	{
		this.mGLAccountId = mGLAccountId;
	}

	public String getGLAccountCode()
	{
		return mGLAccountCode;
	}

	public void setGLAccountCode( String mGLAccountCode )
	{
		this.mGLAccountCode = mGLAccountCode;
	}

	public String getGLAccountDescription()
	{
		return mGLAccountDescription;
	}

	public void setGLAccountDescription( String mGLAccountDescription )
	{
		this.mGLAccountDescription = mGLAccountDescription;
	}

	public Common.PayeeType getPayeeType()
	{
		return mPayeeType;
	}

	public void setPayeeType( Common.PayeeType mPayeeType )
	{
		this.mPayeeType = mPayeeType;
	}
}
