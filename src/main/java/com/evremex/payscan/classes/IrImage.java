/*
 * Carries one page image as three strings: the image data, a page number and a page side. All
 * three start as empty strings rather than null, and the setters store whatever they are given,
 * including null. It implements Serializable with a fixed serialVersionUID, so instances can be
 * written out and read back through Java serialization.
 */
package com.evremex.payscan.classes;

import java.io.Serializable;

public class IrImage implements Serializable
{
	// ========================================================================
	// Members
	// ========================================================================
	private static final long serialVersionUID = 1L;
	
	private String mImageData;
	private String mPageNumber;
	private String mPageSide;

	// ======================================================================== 
	// Constructors
	// ========================================================================
	public IrImage()
	{
		mImageData = "";
		mPageNumber = "";
		mPageSide = "";
	}

	// ======================================================================== 
	// Methods
	// ========================================================================
	public String getImageData()
	{
		return mImageData;
	}

	public void setImageData(String mImageData)
	{
		this.mImageData = mImageData;
	}

	public String getPageNumber()
	{
		return mPageNumber;
	}

	public void setPageNumber(String mPageNumber)
	{
		this.mPageNumber = mPageNumber;
	}

	public String getPageSide()
	{
		return mPageSide;
	}

	public void setPageSide(String mPageSide)
	{
		this.mPageSide = mPageSide;
	}
}
