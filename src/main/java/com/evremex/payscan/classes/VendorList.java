/*
 * Holds one page of vendor search results: a result count kept as text plus a list of
 * VendorListItem rows. Each row carries a vendor's id, code, address, contact fields, two
 * expiration dates and a selection flag. Both classes are plain getters and setters with no
 * validation or trimming. Because VendorListItem is an inner class, every row is tied to the
 * VendorList that created it.
 */
package com.evremex.payscan.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class VendorList implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored as a String starting at "0", so callers must parse it, and nothing keeps it equal to
	 * the size of the list below.
	 */
	private String mTotalResultsCount = "0";
	private ArrayList<VendorListItem> mVendorSearchListItems = new ArrayList<>();
	
	public String getTotalResultsCount() { return mTotalResultsCount; }
	public void setTotalResultsCount(String value) { mTotalResultsCount = value; }
	/**
	 * Returns the live list, so adding or removing through it changes this object; the setter
	 * replaces the list reference and accepts whatever it is given.
	 */
	public ArrayList<VendorListItem> getVendorSearchListItems() { return mVendorSearchListItems; }
	public void setVendorSearchListItems(ArrayList<VendorListItem> value) { mVendorSearchListItems = value; }
	
	/**
	 * Non-static, so a row is created through an existing list, as list.new VendorListItem(), and
	 * serializing a row also serializes its enclosing VendorList.
	 */
	public class VendorListItem implements Serializable {

		private static final long serialVersionUID = 1L;

		private int mId = 0;
		private String mCode = "";
		private String mCompany = "";
		private String mAddress1 = "";
		private String mAddress2 = "";
		private String mAddress3 = "";
		private String mCity = "";
		private String mState = "";
		private String mZipCode = "";
		/**
		 * Both dates start null until set.
		 */
		private Calendar mLiabilityExpiration = null;
		private Calendar mWorkersCompExpiration = null;
		private String mOfficePhone = "";
		private String mEmail = "";
		private String mContact = "";
		
		private boolean mIsSelected = false;
		
		public boolean isSelected() { return mIsSelected; }
		public void setSelected(boolean value) { mIsSelected = value; }
		
		public int getId() { return mId; }
		public void setId(int value) { mId = value; }
		public String getCode() { return mCode; }
		public void setCode(String value) { mCode = value; }
		public String getCompany() { return mCompany; }
		public void setCompany(String value) { mCompany = value; }
		public String getAddress1() { return mAddress1; }
		public void setAddress1(String value) { mAddress1 = value; }
		public String getAddress2() { return mAddress2; }
		public void setAddress2(String value) { mAddress2 = value; }
		public String getAddress3() { return mAddress3; }
		public void setAddress3(String value) { mAddress3 = value; }
		public String getCity() { return mCity; }
		public void setCity(String value) { mCity = value; }
		public String getState() { return mState; }
		public void setState(String value) { mState = value; }
		public String getZipCode() { return mZipCode; }
		public void setZipCode(String value) { mZipCode = value; }
		public Calendar getLiabilityExpiration() { return mLiabilityExpiration; }
		public void setLiabilityExpiration(Calendar value) { mLiabilityExpiration = value; }
		public Calendar getWorkersCompExpiration() { return mWorkersCompExpiration; }
		public void setWorkersCompExpiration(Calendar value) { mWorkersCompExpiration = value; }
		public String getOfficePhone() { return mOfficePhone; }
		public void setOfficePhone(String value) { mOfficePhone = value; }
		public String getEmail() { return mEmail; }
		public void setEmail(String value) { mEmail = value; }
		public String getContact() { return mContact; }
		public void setContact(String value) { mContact = value; }
		
		public VendorListItem() {
		}
		
	}
	
	public VendorList() {
	}
	
}
