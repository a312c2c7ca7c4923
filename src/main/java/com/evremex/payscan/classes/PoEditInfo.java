/*
 * Carries the editability flags for one purchase order and the display types a caller can choose
 * from. Every flag starts false, so a freshly built instance permits no edits until each flag is
 * set. The display-type list belongs to this object: setDisplayTypes copies entries into it, and
 * getDisplayTypes returns that same list.
 */
package com.evremex.payscan.classes;

import java.util.ArrayList;

public class PoEditInfo
{
	private int mPoId;
	/**
	 * Stored and returned only; no code here compares it with mPoId.
	 */
	private int mMaxPoId;
	private boolean mIsExpenseTypeEditable;
	private boolean mIsVendorEditable;
	private boolean mIsOrderDateEditable;
	private boolean mIsScheduledDeliveryDateEditable;
	private boolean mIsClosePoEditable;
	private boolean mIsDetailEditable;
	private boolean mIsWorkflowEditable;
	
	/**
	 * Final, so the list object never changes; its contents are changed by addDisplayType
	 * appending and setDisplayTypes replacing.
	 */
	private final ArrayList<PoDisplayType> mDisplayTypes;
	
	public PoEditInfo()
    {
		mPoId = 0;
		mMaxPoId = 0;
		mIsExpenseTypeEditable = false;
		mIsVendorEditable = false;
		mIsOrderDateEditable = false;
		mIsScheduledDeliveryDateEditable = false;
		mIsClosePoEditable = false;
		mIsDetailEditable = false;
		mIsWorkflowEditable = false;
		
		mDisplayTypes = new ArrayList<PoDisplayType>();
    }

	public void setPoId( int val )
	{
		mPoId = val;
	}

	public int getPoId()
	{
		return mPoId;
	}

	public void setMaxPoId( int val )
	{
		mMaxPoId = val;
	}

	public int getMaxPoId()
	{
		return mMaxPoId;
	}

	public void setIsClosePoEditable( boolean val )
	{
		mIsClosePoEditable = val;
	}

	public boolean isClosePoEditable()
	{
		return mIsClosePoEditable;
	}

	public void setIsDetailEditable( boolean val )
	{
		mIsDetailEditable = val;
	}

	public boolean isDetailEditable()
	{
		return mIsDetailEditable;
	}

	public void setIsExpenseTypeEditable( boolean val )
	{
		mIsExpenseTypeEditable = val;
	}

	public boolean isExpenseTypeEditable()
	{
		return mIsExpenseTypeEditable;
	}

	public void setIsOrderDateEditable( boolean val )
	{
		mIsOrderDateEditable = val;
	}

	public boolean isOrderDateEditable()
	{
		return mIsOrderDateEditable;
	}

	public void setIsScheduledDeliveryDateEditable( boolean val )
	{
		mIsScheduledDeliveryDateEditable = val;
	}

	public boolean isScheduledDeliveryDateEditable()
	{
		return mIsScheduledDeliveryDateEditable;
	}

	public void setIsVendorEditable( boolean val )
	{
		mIsVendorEditable = val;
	}

	public boolean isVendorEditable()
	{
		return mIsVendorEditable;
	}

	public void setIsWorkflowEditable( boolean val )
	{
		mIsWorkflowEditable = val;
	}

	public boolean isWorkflowEditable()
	{
		return mIsWorkflowEditable;
	}

	public void addDisplayType( PoDisplayType val )
	{
    	mDisplayTypes.add( val );
	}

	/**
	 * Clearing first leaves exactly val's entries, in val's order, and null leaves the list empty.
	 * The elements are shared but the list is not, so adding to val later has no effect here.
	 * Passing getDisplayTypes() itself empties the list, because it is cleared before addAll reads
	 * it.
	 */
	public void setDisplayTypes( ArrayList<PoDisplayType> val )
	{
		mDisplayTypes.clear();
		if ( val != null )
		{
			mDisplayTypes.addAll( val );
		}
	}

	/**
	 * Returns the live list; changes made through it alter this object's display types.
	 */
	public ArrayList<PoDisplayType> getDisplayTypes()
	{
		return mDisplayTypes;
	}
	
}
