/*
 * Wraps one batch of purchase-order list items together with a total result count. The count is
 * set separately, and nothing ties it to the size of the list, so it can exceed the number of
 * items held.
 */
package com.evremex.payscan.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class PoList implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int mTotalResultsCount;
    private ArrayList<PoListItem> mPoListItems;
    
    public PoList ()
    {
        super();
        mTotalResultsCount = 0;
        mPoListItems = new ArrayList<PoListItem>();
    }

	public void setTotalResultsCount( int totalResultsCount )
	{
		mTotalResultsCount = totalResultsCount;
	}

	public int getTotalResultsCount()
	{
		return mTotalResultsCount;
	}

	/**
	 * Stores the caller's reference itself, null included, unlike PoEditInfo's copying setter;
	 * afterwards the caller's list and this object's list are the same object.
	 */
	public void setPoListItems( ArrayList<PoListItem> wolist )
	{
		mPoListItems = wolist;
	}

	public ArrayList<PoListItem> getPoListItems()
	{
		return mPoListItems;
	}



}
