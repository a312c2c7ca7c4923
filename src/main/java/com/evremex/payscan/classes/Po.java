/*
 * Holds one purchase order record in memory: header values such as ids, vendor contact data,
 * amount and currency, ship-to and bill-to addresses, workflow state, dates and flags, plus two
 * lists of PoDetail lines. The constructor gives every String field an empty string, every number
 * zero, every date null and every flag false, except the receivable detail count, which starts at
 * 99. The two detail lists are created once and are never replaced, so callers reading them
 * through the getters see and change the same objects this instance holds. Detail lines meant for
 * removal collect in a separate list that is filled one at a time and emptied in one call.
 */
package com.evremex.payscan.classes;

import android.telephony.PhoneNumberUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Java serialization also writes both ArrayList fields element by element, so writing an instance
 * fails with NotSerializableException unless each PoDetail it holds is serializable too.
 */
public class Po implements Serializable
{
	/**
	 * Fixed at 1L, so streams written before a compatible field change still read back; changing
	 * this value makes older streams fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private int mPOId;
	private String mPOCode;
	private int mVendorId;
	private String mVendorName;
	private double mTotalAmount;
	private String mTranCurrency;
	private String mPODescription;
	/**
	 * This date and the other Calendar fields start as null and stay null until a setter is
	 * called, so readers must check for null before using them.
	 */
	private Calendar mPOOrderDate;
	private String mPOExpenseType;
	private String mShipToAttn;
	private String mShipToAddr1;
	private String mShipToAddr2;
	private String mShipToCity;
	private String mShipToState;
	private String mShipToZipCode;
	private String mBillToAttn;
	private String mBillToAddr1;
	private String mBillToAddr2;
	private String mBillToCity;
	private String mBillToState;
	private String mBillToZipCode;
	private String mRequestedByUserCode;
	private int mParentPOId;
	private int mRequestedByUserId;
	private int mWorkflowId;
	private String mWorkflowName;
	private int mCurrentWorkflowStepId;
	private String mCurrentWorkflowStepName;
	private boolean mIsOverbudget;
	private boolean mIsChangeOrder;
	private String mVendorAddress1;
	private String mVendorAddress2;
	private String mVendorAddress3;
	private String mVendorCity;
	private String mVendorState;
	private String mVendorZipCode;
	/**
	 * Kept exactly as given to the setter; formatting happens only in the getter.
	 */
	private String mVendorOfficePhone;
	private String mVendorEmail;
	/**
	 * Each of these Calendar setters stores the caller's object itself, so later changes the
	 * caller makes to that Calendar show up here.
	 */
	private Calendar mPaymentDueDate;
	private Calendar mLastReceivedDate;
	private Calendar mScheduledDeliveryDate;
	private Calendar mRequiredByDate;
	private boolean mClosed;
	private Calendar mCloseDate;
	private String mWorkflowStatus;
	private int mDisplayTypeId;
	private String mDisplayTypeDescription;
	private int mAttachmentCount;
	private String mOverBudgetNarrative;
	private boolean mShouldOverrideDuplicateWarning;
	private boolean mShouldOverrideValidationWarning;
	/**
	 * Defaults to 99 in the constructor rather than zero, so a zero here means a setter or loader
	 * wrote it.
	 */
	private int mReceivableDetailCount;
	
	/**
	 * Final, so this list object is the same one for the life of the instance; setDetails copies
	 * into it instead of swapping in a new list.
	 */
	private final ArrayList<PoDetail> mPoDetails;
	/**
	 * Separate from mPoDetails: a line added here is not taken out of mPoDetails by this class.
	 */
	private final ArrayList<PoDetail> mPoDetailsToBeDeleted;
	
	public String getPOCode() 
	{
		return mPOCode;
	}
	
	public void setPOCode(String poCode)
	{
		mPOCode = poCode;
	}
	
	public int getDisplayTypeId()
	{
		return mDisplayTypeId;
	}
	
	public void setDisplayTypeId(int displayTypeId)
	{
		mDisplayTypeId = displayTypeId;		
	}
	
	public String getDisplayTypeDescription()
	{
		return mDisplayTypeDescription;
	}
	
	public void setDisplayTypeDescription (String displayTypeDescription)
	{
		mDisplayTypeDescription = displayTypeDescription;
	}
	
	public int getAttachmentCount()
	{
		return mAttachmentCount;
	}
	
	public void setAttachmentCount(int attachmentCount)
	{
		mAttachmentCount = attachmentCount;
	}	
		
	public String getVendorEmail()
	{
		return mVendorEmail;
	}
	
	public void setVendorEmail (String vendorEmail)
	{
		mVendorEmail = vendorEmail;
	}
	
	public String getVendorOfficePhone()
	{
		// Formats on every read, so a setVendorOfficePhone followed by this getter can return a
		// string that differs from the one stored, while mVendorOfficePhone itself keeps the raw
		// value.
		return PhoneNumberUtils.formatNumber(mVendorOfficePhone);
	}
	
	public void setVendorOfficePhone(String vendorOfficePhone)
	{
		mVendorOfficePhone = vendorOfficePhone;
	}
	
	public String getVendorAddress1()
	{
		return mVendorAddress1;
	}
	
	public void setVendorAddress1(String vendorAddress1)
	{
		mVendorAddress1 = vendorAddress1;
	}
		
	public String getVendorAddress2()
	{
		return mVendorAddress2;
	}
	
	public void setVendorAddress2(String vendorAddress2)
	{
		mVendorAddress2 = vendorAddress2;
	}
	
	public String getVendorAddress3()
	{
		return mVendorAddress3;
	}
	
	public void setVendorAddress3(String vendorAddress3)
	{
		mVendorAddress3 = vendorAddress3;
	}
	
	public String getVendorCity()
	{
		return mVendorCity;
	}
	
	public void setVendorCity(String vendorCity)
	{
		mVendorCity = vendorCity;
	}
	
	public String getVendorState()
	{
		return mVendorState;
	}
	
	public void setVendorState(String vendorState)
	{
		mVendorState = vendorState;
	}
	
	public String getVendorZipCode()
	{
		return mVendorZipCode;
	}
	
	public void setVendorZipCode(String vendorZipCode)
	{
		mVendorZipCode = vendorZipCode;
	}
	
	public Calendar getPaymentDueDate()
	{
		return mPaymentDueDate;
	}
	
	public void setPaymentDueDate(Calendar paymentDueDate)
	{
		mPaymentDueDate = paymentDueDate;		
	}
	
	public Calendar getLastReceivedDate()
	{
		return mLastReceivedDate;
	}
	
	public void setLastReceivedDate(Calendar lastReceivedDate)
	{
		mLastReceivedDate = lastReceivedDate;
	}
	
	public Calendar getScheduledDeliveryDate()
	{
		return mScheduledDeliveryDate;
	}
	
	public void setScheduledDeliveryDate(Calendar scheduledDeliveryDate)
	{
		mScheduledDeliveryDate = scheduledDeliveryDate;
	}	
	
	public Calendar getRequiredByDate()
	{
		return mRequiredByDate;
	}
	
	public void setRequiredByDate(Calendar requiredByDate)
	{
		mRequiredByDate = requiredByDate;
	}
	
	public boolean isClosed()
	{
		return mClosed;
	}
	
	public void setClosed(boolean closed)
	{
		mClosed = closed;
	}
	
	/**
	 * The getter's name differs from the setter setCloseDate, but both read and write mCloseDate.
	 */
	public Calendar getClosedDate()
	{
		return mCloseDate;
	}
	
	public void setCloseDate(Calendar closeDate)
	{
		mCloseDate = closeDate;
	}
	
	public String getWorkflowStatus()
	{
		return mWorkflowStatus;
	}
	
	public void setWorkflowStatus(String workflowStatus)
	{
		mWorkflowStatus = workflowStatus;
	}
	
	public ArrayList<PoDetail> getDetails()
	{
		// Returns the live list, not a copy; adding or removing items through it changes this PO's
		// lines directly.
		return mPoDetails;
	}
	
	public void setDetails(ArrayList<PoDetail> details)
	{
		// Clearing runs before copying, so passing the list that getDetails returns leaves it
		// empty, and passing null throws NullPointerException after the old lines are already
		// gone.
		mPoDetails.clear();
		// Copies the references, not the PoDetail objects, so the caller's list and this one share
		// the same detail instances but can be resized independently.
		mPoDetails.addAll(details);
	}
	
	public ArrayList<PoDetail> getDetailsToBeDeleted()
	{
		// Also the live list; changes a caller makes to it change what this PO holds for deletion.
		return mPoDetailsToBeDeleted;
	}
	
	public void addDetailToBeDeleted(PoDetail detailToBeDeleted)
	{
		// No check for duplicates or null, so adding the same detail twice stores it twice.
		mPoDetailsToBeDeleted.add(detailToBeDeleted);
	}
	
	public void clearDetailsToBeDeleted()
	{
		// Empties only the pending-deletion list; mPoDetails is left as it is.
		mPoDetailsToBeDeleted.clear();
	}
	
	public int getPoId()
	{
		return mPOId;
	}
	
	public void setPoId(int poId)
	{
		mPOId = poId;
	}
	
	public int getVendorId()
	{
		return mVendorId;
	}
	
	public void setVendorId(int vendorId)
	{
		mVendorId = vendorId;
	}
	
	public String getVendorName()
	{
		return mVendorName;
	}
	
	public void setVendorName(String vendorName)
	{
		mVendorName = vendorName;
	}
	
	public double getTotalAmount()
	{
		return mTotalAmount;
	}
	
	public void setTotalAmount(double totalAmount)
	{
		mTotalAmount = totalAmount;
	}
	
	public String getTranCurrency()
	{
		return mTranCurrency;
	}
	
	public void setTranCurrency(String tranCurrency)
	{
		mTranCurrency = tranCurrency;
	}
	
	public String getDescription()
	{
		return mPODescription;
	}
	
	public void setDescription(String description)
	{
		mPODescription = description;
	}
	
	public Calendar getOrderDate()
	{
		return mPOOrderDate;
	}
	
	public void setOrderDate(Calendar orderDate)
	{
		mPOOrderDate = orderDate;
	}
	
	public String getExpenseType()
	{
		return mPOExpenseType;
	}
	
	public void setExpenseType(String expenseType)
	{
		mPOExpenseType = expenseType;
	}
	
	public String getShipToAttn()
	{
		return mShipToAttn;
	}
	
	public void setShipToAttn(String shipToAttn)
	{
		mShipToAttn = shipToAttn;
	}
	
	public String getShipToAddr1()
	{
		return mShipToAddr1;
	}
	
	public void setShipToAddr1(String shipToAddr1)
	{
		mShipToAddr1 = shipToAddr1;
	}
	
	public String getShipToAddr2()
	{
		return mShipToAddr2;
	}
	
	public void setShipToAddr2(String shipToAddr2)
	{
		mShipToAddr2 = shipToAddr2;
	}
	
	public String getShipToCity()
	{
		return mShipToCity;
	}
	
	public void setShipToCity(String shipToCity)
	{
		mShipToCity = shipToCity;
	}
	
	public String getShipToState()
	{
		return mShipToState;
	}
	
	public void setShipToState(String shipToState)
	{
		mShipToState = shipToState;
	}
	
	public String getShipToZipCode()
	{
		return mShipToZipCode;
	}
	
	public void setShipToZipCode(String shipToZipCode)
	{
		mShipToZipCode = shipToZipCode;
	}
	
	public String getBillToAttn()
	{
		return mBillToAttn;
	}
	
	public void setBillToAttn(String billToAttn)
	{
		mBillToAttn = billToAttn;
	}
	
	public String getBillToAddr1()
	{
		return mBillToAddr1;
	}
	
	public void setBillToAddr1(String billToAddr1)
	{
		mBillToAddr1 = billToAddr1;
	}
	
	public String getBillToAddr2()
	{
		return mBillToAddr2;
	}
	
	public void setBillToAddr2(String billToAddr2)
	{
		mBillToAddr2 = billToAddr2;
	}
	
	public String getBillToCity()
	{
		return mBillToCity;
	}
	
	public void setBillToCity(String billToCity)
	{
		mBillToCity = billToCity;
	}
	
	public String getBillToState()
	{
		return mBillToState;
	}
	
	public void setBillToState(String billToState)
	{
		mBillToState = billToState;
	}
	
	public String getBillToZipCode()
	{
		return mBillToZipCode;
	}
	
	public void setBillToZipCode(String billToZipCode)
	{
		mBillToZipCode = billToZipCode;
	}
	
	public int getWorkflowId()
	{
		return mWorkflowId;
	}
	
	public void setWorkflowId(int workflowId)
	{
		mWorkflowId = workflowId;
	}
	
	public String getWorkflowName()
	{
		return mWorkflowName;
	}
	
	public void setWorkflowName(String workflowName)
	{
		mWorkflowName = workflowName;
	}
	
	public String getRequestedByUserCode()
	{
		return mRequestedByUserCode;
	}
	
	public void setRequestedByUserCode(String requestedByUserCode)
	{
		mRequestedByUserCode = requestedByUserCode;
	}
	
	public int getRequestedByUserId()
	{
		return mRequestedByUserId;
	}
	
	public void setRequestedByUserId(int requestedByUserId)
	{
		mRequestedByUserId = requestedByUserId;
	}
	
	public int getCurrentWorkflowStepId()
	{
		return mCurrentWorkflowStepId;
	}
	
	public void setCurrentWorkflowStepId(int currentWorkflowStepId)
	{
		mCurrentWorkflowStepId = currentWorkflowStepId;
	}
	
	
	public String getCurrentWorkflowStepName()
	{
		return mCurrentWorkflowStepName;
	}
		
	public void setCurrentWorkflowStepName(String currentWorkflowStepName)
	{
		mCurrentWorkflowStepName = currentWorkflowStepName;
	}
	
	/**
	 * Read through isOverbudget and written through setIsOverbudget; both use mIsOverbudget.
	 */
	public boolean isOverbudget()
	{
		return mIsOverbudget;
	}
	
	public void setIsOverbudget(boolean isOverbudget)
	{
		mIsOverbudget = isOverbudget;
	}
	
	public boolean isChangeOrder()
	{
		return mIsChangeOrder;
	}
	
	public void setIsChangeOrder(boolean isChangeOrder)
	{
		mIsChangeOrder = isChangeOrder;
	}
	
	public void setOverBudgetNarrative(String overBudgetNarrative)
	{
		mOverBudgetNarrative = overBudgetNarrative;
	}
	
	public String getOverBudgetNarrative()
	{
		return mOverBudgetNarrative;
	}
	
	public void setShouldOverrideDuplicateWarning(boolean shouldOverrideDuplicateWarning)
	{
		mShouldOverrideDuplicateWarning = shouldOverrideDuplicateWarning;
	}
	
	/**
	 * The flag set by setShouldOverrideDuplicateWarning; it starts false until that setter is
	 * called.
	 */
	public boolean shouldOverrideDuplicateWarning()
	{
		return mShouldOverrideDuplicateWarning;
	}
	
	public void setShouldOverrideValidationWarning(boolean shouldOverrideValidationWarning)
	{
		mShouldOverrideValidationWarning = shouldOverrideValidationWarning;
	}
	
	/**
	 * The flag set by setShouldOverrideValidationWarning; it starts false until that setter is
	 * called.
	 */
	public boolean shouldOverrideValidationWarning()
	{
		return mShouldOverrideValidationWarning;
	}
	
	public void setReceivableDetailCount(int receivableDetailCount)
	{
		mReceivableDetailCount = receivableDetailCount;
	}
	
	public int getReceivableDetailCount()
	{
		return mReceivableDetailCount;
	}
	
	
	public int getParentPOId()
	{
		return mParentPOId;
	}
	
	public void setParentPOId(int parentPOId)
	{
		mParentPOId = parentPOId;
	}
	
	/**
	 * Every field is given a value here, including the nulls and zeros Java would give anyway, and
	 * the two final lists must be created in this constructor because they cannot be assigned
	 * anywhere else.
	 */
	public Po()
	{
		mPOId = 0;
		mPOCode = "";
		mVendorId = 0;
		mVendorName = "";
		mTotalAmount = 0.0;
		mTranCurrency = "";
		mPODescription = "";
		// The order date starts as null rather than the current time; the other date fields below
		// follow the same rule.
		mPOOrderDate = null;
		mPOExpenseType = "";
		mShipToAttn = "";
		mShipToAddr1 = "";
		mShipToAddr2 = "";
		mShipToCity = "";
		mShipToState = "";
		mShipToZipCode = "";
		mBillToAttn = "";
		mBillToAddr1 = "";
		mBillToAddr2 = "";
		mBillToCity = "";
		mBillToState = "";
		mBillToZipCode = "";
		mRequestedByUserCode = "";
		mParentPOId = 0;
		mRequestedByUserId = 0;
		mWorkflowId = 0;
		mWorkflowName = "";
		mCurrentWorkflowStepId = 0;
		mCurrentWorkflowStepName = "";
		mIsOverbudget = false;
		mIsChangeOrder = false;
		mVendorAddress1 = "";
		mVendorAddress2 = "";
		mVendorAddress3 = "";
		mVendorCity = "";
		mVendorState = "";
		mVendorZipCode = "";
		// An empty string here is what getVendorOfficePhone passes to the formatter when no phone
		// has been set.
		mVendorOfficePhone = "";
		mVendorEmail = "";
		mPaymentDueDate = null;
		mLastReceivedDate = null;
		mScheduledDeliveryDate = null;
		mRequiredByDate = null;
		mClosed = false;
		mCloseDate = null;
		mWorkflowStatus = "";
		mDisplayTypeId = 0;
		mDisplayTypeDescription = "";
		mAttachmentCount = 0;
		mOverBudgetNarrative = "";
		mShouldOverrideDuplicateWarning = false;
		mShouldOverrideValidationWarning = false;
		// Unlike the other counts, this starts at 99: a new Po reports getReceivableDetailCount()
		// == 99 until setReceivableDetailCount is called, for example with 3 after loading three
		// receivable lines.
		mReceivableDetailCount = 99;
		
		// Both lists start empty, so getDetails and getDetailsToBeDeleted never return null, even
		// on a freshly built Po.
		mPoDetails = new ArrayList<PoDetail>();
		mPoDetailsToBeDeleted = new ArrayList<PoDetail>();
	}
}
