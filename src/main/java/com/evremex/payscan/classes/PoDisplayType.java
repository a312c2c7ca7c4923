/*
 * Describes one display configuration, made up of an id, a description, flags named like the show
 * flags on PoDetail, and a default marker. It is plain mutable data: every flag starts false and
 * the description starts as "". Nothing here enforces that only one type is marked default. Unlike
 * PoDetail, it does not implement Serializable, and PoEditInfo collects instances of it in a list.
 */
package com.evremex.payscan.classes;

public class PoDisplayType
{
	private int mId;
	private String mDescription;
	private boolean mShowTax1;
	private boolean mShowTax2;
	private boolean mShowJobCategory;
	private boolean mShowContract;
	private boolean mShowStock;
	private boolean mShowUnit;
	/**
	 * Shares its name with PoDetail's mIsICFA, but no code here copies one into the other; a
	 * caller applying a display type to detail lines must set each flag itself.
	 */
	private boolean mIsICFA;
	/**
	 * Only stored; picking the default among several types is left to whoever reads the list.
	 */
	private boolean mIsDefault;
	
	public PoDisplayType()
    {
		mId = 0;
		mDescription = "";
		mShowTax1 = false;
		mShowTax2 = false;
		mShowJobCategory = false;
		mShowContract = false;
		mShowStock = false;
		mShowUnit = false;
		mIsICFA = false;
		mIsDefault = false;
    }
	
	public int getId()
	{
		return mId;
	}
    
	public void setId( int id )
	{
		mId = id;
	}
	
    public String getDescription()
    {
		return mDescription;
	}
    
    public void setDescription( String description )
    {
    	mDescription = description;
    }
    
    public boolean showTax1()
    {
		return mShowTax1;
	}
    
    public void setShowTax1( boolean showTax1 )
    {
    	mShowTax1 = showTax1;
    }
    
    public boolean showTax2()
    {
		return mShowTax2;
	}
    
    public void setShowTax2( boolean showTax2 )
    {
    	mShowTax2 = showTax2;
    }
    
    public boolean showJobCategory()
    {
		return mShowJobCategory;
	}
    
    public void setShowJobCategory( boolean showJobCategory )
    {
    	mShowJobCategory = showJobCategory;
    }
    
    public boolean showContract()
    {
		return mShowContract;
	}
    
    public void setShowContract( boolean showContract )
    {
    	mShowContract = showContract;
    }
    
    public boolean showStock()
    {
		return mShowStock;
	}
    
    public void setShowStock( boolean showStock )
    {
    	mShowStock = showStock;
    }
    
    public boolean showUnit()
    {
		return mShowUnit;
	}
    
    public void setShowUnit( boolean showUnit )
    {
    	mShowUnit = showUnit;
    }
    
    public boolean isICFA()
    {
		return mIsICFA;
	}
    
    public void setIsICFA( boolean isICFA )
    {
    	mIsICFA = isICFA;
    }
    
    public boolean isDefault()
    {
		return mIsDefault;
	}
    
    public void setIsDefault( boolean isDefault )
    {
    	mIsDefault = isDefault;
    }
    
}
