/*
 * Holds one purchase-order line for a receiving step: order and line identifiers, ordered and
 * received quantities, item type, inventory location, an error message, the partial-receive choice
 * and two view flags. Every member is a plain getter or setter over its own field, with no
 * validation, conversion or cross-field logic, so values come out exactly as they went in. Fields
 * start at zero, false or empty strings. The exceptions are the received date, which starts null,
 * and the partial-receive settings, which start as "use default" with SPLIT.
 */
package com.evremex.payscan.classes;

import com.evremex.payscan.util.Common;

import java.util.Calendar;

public class PoReceive {

	private int mPoId = 0;
	private String mPoCode = "";
	private int mVendorId = 0;
	private int mPoDetailId = 0;
	private int mPayAccountId = 0;
	/**
	 * Quantities are doubles, so fractional amounts are kept, and no setter checks that the
	 * received quantity stays within the ordered one.
	 */
	private double mQuantityOrdered = 0.00;
	private String mPoDetailDescription = "";
	private int mPoDetailPropertyId = 0;
	private String mPoDetailPropertyCode = "";
	private String mPoDetailPropertyName = "";
	private int mItemTypeId = 0;
	private String mItemTypeCode = "";
	private String mItemTypeDescription = "";
	private String mTrackingType = "";
	/**
	 * Starts null rather than empty, so code that formats or compares the received date must check
	 * for null until setDateReceived has been called.
	 */
	private Calendar mDateReceived = null;
	private double mQuantityRecieved = 0.00;
	/**
	 * Kept as text, not a Calendar, so its format is whatever the setter was given.
	 */
	private String mLastModifiedDate = "";
	private boolean mToBeReceived = false;
	private int mInventoryLocationId = 0;
	private String mInventoryLocationCode = "";
	private String mInventoryLocationDescription = "";
	private String mErrorMessage = "";
	/**
	 * The flag and the method below are stored independently, and setting a method does not clear
	 * the flag, so callers decide which one wins.
	 */
	private boolean mUseDefaultPartialReceiveMethod = true;
	private Common.PartialReceiveMethod mPartialReceiveMethod = Common.PartialReceiveMethod.SPLIT;
	
	// for viewing
	private boolean mIsSelected = false;
	private Common.ListItemState mListItemState = Common.ListItemState.DEFAULT;

	public int getPoId() { return mPoId; }
	public void setPoId(int value) { mPoId = value; }
	public String getPoCode() { return mPoCode; }
	public void setPoCode(String value) { mPoCode = value; }
	public int getVendorId() { return mVendorId; }
	public void setVendorId(int value) { mVendorId = value; }
	public int getPoDetailId() { return mPoDetailId; }
	public void setPoDetailId(int value) { mPoDetailId = value; }
	public int getPayAccountId() { return mPayAccountId; }
	public void setPayAccountId(int value) { mPayAccountId = value; }
	public double getQuantityOrdered() { return mQuantityOrdered; }
	public void setQuantityOrdered(double value) { mQuantityOrdered = value; }
	public String getPoDetailDescription() { return mPoDetailDescription; }
	public void setPoDetailDescription(String value) { mPoDetailDescription = value; }
	public int getPoDetailPropertyId() { return mPoDetailPropertyId; }
	public void setPoDetailPropertyId(int value) { mPoDetailPropertyId = value; }
	public String getPoDetailPropertyCode() { return mPoDetailPropertyCode; }
	public void setPoDetailPropertyCode(String value) { mPoDetailPropertyCode = value; }
	public String getPoDetailPropertyName() { return mPoDetailPropertyName; }
	public void setPoDetailPropertyName(String value) { mPoDetailPropertyName = value; }
	public int getItemTypeId() { return mItemTypeId; }
	public void setItemTypeId(int value) { mItemTypeId = value; }
	public String getItemTypeCode() { return mItemTypeCode; }
	public void setItemTypeCode(String value) { mItemTypeCode = value; }
	public String getItemTypeDescription() { return mItemTypeDescription; }
	public void setItemTypeDescription(String value) { mItemTypeDescription = value; }
	public String getTrackingType() { return mTrackingType; }
	public void setTrackingType(String value) { mTrackingType = value; }
	/**
	 * Returns the stored Calendar itself, so changing the returned object also changes this
	 * record's date.
	 */
	public Calendar getDateReceived() { return mDateReceived; }
	public void setDateReceived(Calendar value) { mDateReceived = value; }
	public double getQuantityRecieved() { return mQuantityRecieved; }
	public void setQuantityRecieved(double value) { mQuantityRecieved = value; }
	public String getLastModifiedDate() { return mLastModifiedDate; }
	public void setLastModifiedDate(String value) { mLastModifiedDate = value; }
	public boolean isToBeReceived() { return mToBeReceived; }
	public void setToBeReceived(boolean value) { mToBeReceived = value; }
	public int getInventoryLocationId() { return mInventoryLocationId; }
	public void setInventoryLocationId(int value) { mInventoryLocationId = value; }
	public String getInventoryLocationCode() { return mInventoryLocationCode; }
	public void setInventoryLocationCode(String value) { mInventoryLocationCode = value; }
	public String getInventoryLocationDescription() { return mInventoryLocationDescription; }
	public void setInventoryLocationDescription(String value) { mInventoryLocationDescription = value; }
	public String getErrorMessage() { return mErrorMessage; }
	public void setErrorMessage(String value) { mErrorMessage = value; }
	
	/**
	 * Named without a get or is prefix, so callers must use this exact name.
	 */
	public boolean useDefaultPartialReceiveMethod() { return mUseDefaultPartialReceiveMethod; }
	public void setUseDefaultPartialReceiveMethod(boolean value) { mUseDefaultPartialReceiveMethod = value; }
	public Common.PartialReceiveMethod getPartialReceiveMethod() { return mPartialReceiveMethod; }
	public void setPartialReceiveMethod(Common.PartialReceiveMethod value) { mPartialReceiveMethod = value; }

	/**
	 * View state is kept beside the data, and nothing in this class links it to the receiving
	 * fields.
	 */
	public void setSelected(boolean value) { mIsSelected = value; }
	public boolean isSelected() { return mIsSelected; }
	public void setListItemState (Common.ListItemState value) { mListItemState = value; }
	public Common.ListItemState getListItemState() { return mListItemState; }
	
	/**
	 * Leaves every field at its declared default.
	 */
	public PoReceive() {
	}
	
}
