/*
 * Pairs a list of IrListItem entries with a separate total result count. Both this class and its
 * items implement Serializable, so the whole list can go through Java serialization.
 */
package com.evremex.payscan.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class IrList implements Serializable
{
	// ========================================================================
	// Members
	// ========================================================================
	private static final long serialVersionUID = 1L;

	/**
	 * Held apart from the list and never checked against its size; it stays 0 until
	 * setTotalResultsCount is called.
	 */
	private int mTotalResultsCount;
	private ArrayList<IrListItem> mIrListItems;

	// ======================================================================== 
	// Constructors
	// ========================================================================
	public IrList()
	{
		mTotalResultsCount = 0;
		mIrListItems = new ArrayList<IrListItem>();
	}

	// ======================================================================== 
	// Methods
	// ========================================================================
	public int getTotalResultsCount()
	{
		return mTotalResultsCount;
	}

	public void setTotalResultsCount( int mTotalResultsCount )
	{
		this.mTotalResultsCount = mTotalResultsCount;
	}

	public ArrayList<IrListItem> getIrListItems()
	{
		return mIrListItems;
	}

	public void setIrListItems( ArrayList<IrListItem> mIrListItems )
	{
		// Stores the caller's list itself, not a copy; passing null makes getIrListItems return
		// null.
		this.mIrListItems = mIrListItems;
	}
}
