/*
 * Pairs a list of LookupItem entries with a total result count that is kept as a string, not a
 * number. The count starts as an empty string and is never derived from or checked against the
 * list. setList stores the caller's list itself rather than a copy.
 */
package com.evremex.payscan.classes;

import java.util.ArrayList;

public class LookupList
{
	// ======================================================================== 
	// Members
	// ========================================================================
	private ArrayList<LookupItem> mList;
	private String mTotalResultsCount;
	
	// ======================================================================== 
	// Constructors
	// ========================================================================
	public LookupList()
	{
		mTotalResultsCount = "";
		mList = new ArrayList<LookupItem>();
	}

	// ======================================================================== 
	// Methods
	// ========================================================================
	public ArrayList<LookupItem> getList()
	{
		return mList;
	}

	public void setList( ArrayList<LookupItem> mList )
	{
		this.mList = mList;
	}

	public String getTotalResultsCount()
	{
		return mTotalResultsCount;
	}

	public void setTotalResultsCount( String mTotalResultsCount )
	{
		this.mTotalResultsCount = mTotalResultsCount;
	}
}
