/*
 * Holds one payable as mutable fields with plain getters and setters: payee identity and address,
 * amount and currency, invoice and due dates, workflow position, owner, accounts, property, and a
 * list of PayableDetail lines. No method derives, checks or converts anything. Each setter stores
 * its argument as given, and each getter returns the stored value or the stored object reference.
 * Because the class is Serializable, a whole Payable, including its detail list, is written as one
 * object graph. Writing it fails with NotSerializableException if any object reached through that
 * graph is not serializable.
 */
package com.evremex.payscan.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class Payable implements Serializable {

	/**
	 * Kept fixed so that a stream written before fields were added or removed still reads back
	 * instead of failing the version check. On reading, a field that is absent from the stream
	 * gets the Java default (0, false or null), not the initializer shown below. Such a String
	 * field therefore comes back as null rather than "".
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Integer key of this record, held as int here while PayableDetail holds its own as long; it
	 * stays 0 until setHmy is called.
	 */
	private int mHmy = 0;
	private int mPayeeId = 0;
	/**
	 * String fields start as "" so getters on a fresh instance return non-null values, but no
	 * setter checks its argument, so passing null stores null.
	 */
	private String mPayeeCode = "";
	private String mPayeeName = "";
	private String mPayeeAddress1 = "";
	private String mPayeeAddress2 = "";
	private String mPayeeAddress3 = "";
	private String mPayeeCity = "";
	private String mPayeeState = "";
	private String mPayeeZipCode = "";
	private String mPayeeOfficePhone = "";
	/**
	 * A double holds decimal amounts only approximately (0.10 + 0.20 gives 0.30000000000000004),
	 * so exact comparison or summing needs rounding. Nothing here keeps this total equal to the
	 * sum of the detail amounts; it is only what setTotalAmount last received.
	 */
	private double mTotalAmount = 0;
	private boolean mIsOverbudget = false;
	private String mTranCurrencyCode = "";
	private String mInvoiceNumber = "";
	/**
	 * Date fields start as null, unlike the string fields, so callers must check for null before
	 * reading or formatting them.
	 */
	private Calendar mInvoiceDate = null;
	private Calendar mDueDate = null;
	private String mExpenseType = "";
	private String mCreatedByUserCode = "";
	private int mCreatedByUserId = 0;
	/**
	 * Starts as an empty list, so getDetails returns a usable list until setDetails replaces it.
	 */
	private ArrayList<PayableDetail> mDetails = new ArrayList<PayableDetail>();
	private int mWorkflowId = 0;
	private String mWorkflowName = "";
	private int mCurrentWorkflowStepId = 0;
	private String mCurrentWorkflowStepName = "";
	private int mImageCount = 0;
	private int mAttachmentCount = 0;
	private String mNotes = "";
	/**
	 * The only identifier here held as long; the others are int.
	 */
	private long mOwnerId = 0;
	private String mOwnerCode = "";
	private String mOwnerName = "";
	/**
	 * Null until set, like the other Calendar fields.
	 */
	private Calendar mPostMonth = null;
	private String mType = "";
	private String mPaymentMethod = "";
	private String mCashAccountCode = "";
	private String mCashAccountDescription = "";
	private String mApAccountCode = "";
	private String mApAccountDescription = "";
	private String mBatchId = "";
	private String mWorkflowStatus = "";
	private String mPropertyCode = "";
	private String mPropertyName = "";
	private String mDisplayType = "";
	private int mInvoiceRegisterId = 0;

	
	public Payable() {
		
	}

	public int getHmy() {
		return mHmy;
	}

	public void setHmy(int hmy) {
		this.mHmy = hmy;
	}
	
	public int getPayeeId() {
		return mPayeeId;
	}

	public void setPayeeId(int payeeId) {
		this.mPayeeId = payeeId;
	}

	public String getPayeeCode() {
		return mPayeeCode;
	}

	public void setPayeeCode(String payeeCode) {
		this.mPayeeCode = payeeCode;
	}

	public String getPayeeName() {
		return mPayeeName;
	}

	public void setPayeeName(String payeeName) {
		this.mPayeeName = payeeName;
	}

	public String getPayeeAddress1() {
		return mPayeeAddress1;
	}

	public void setPayeeAddress1(String payeeAddress1) {
		this.mPayeeAddress1 = payeeAddress1;
	}

	public String getPayeeAddress2() {
		return mPayeeAddress2;
	}

	public void setPayeeAddress2(String payeeAddress2) {
		this.mPayeeAddress2 = payeeAddress2;
	}

	public String getPayeeAddress3() {
		return mPayeeAddress3;
	}

	public void setPayeeAddress3(String payeeAddress3) {
		this.mPayeeAddress3 = payeeAddress3;
	}

	public String getPayeeCity() {
		return mPayeeCity;
	}

	public void setPayeeCity(String payeeCity) {
		this.mPayeeCity = payeeCity;
	}

	public String getPayeeState() {
		return mPayeeState;
	}

	public void setPayeeState(String payeeState) {
		this.mPayeeState = payeeState;
	}

	public String getPayeeZipCode() {
		return mPayeeZipCode;
	}

	public void setPayeeZipCode(String payeeZipCode) {
		this.mPayeeZipCode = payeeZipCode;
	}

	public String getPayeeOfficePhone() {
		return mPayeeOfficePhone;
	}

	public void setPayeeOfficePhone(String payeeOfficePhone) {
		this.mPayeeOfficePhone = payeeOfficePhone;
	}

	public double getTotalAmount() {
		return mTotalAmount;
	}

	public void setTotalAmount(double totalAmount) {
		this.mTotalAmount = totalAmount;
	}

	public boolean isOverbudget() {
		return mIsOverbudget;
	}

	/**
	 * Takes a boolean, whereas PayableListItem.setIsOverbudget parses a String.
	 */
	public void setIsOverbudget(boolean isOverbudget) {
		this.mIsOverbudget = isOverbudget;
	}

	public String getTranCurrencyCode() {
		return mTranCurrencyCode;
	}

	public void setTranCurrencyCode(String tranCurrencyCode) {
		this.mTranCurrencyCode = tranCurrencyCode;
	}

	public String getInvoiceNumber() {
		return mInvoiceNumber;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.mInvoiceNumber = invoiceNumber;
	}

	/**
	 * Returns the stored Calendar itself, so changing the returned object changes this payable's
	 * invoice date as well.
	 */
	public Calendar getInvoiceDate() {
		return mInvoiceDate;
	}

	/**
	 * Keeps the caller's Calendar reference without copying it; later changes the caller makes to
	 * that object show up here.
	 */
	public void setInvoiceDate(Calendar invoiceDate) {
		this.mInvoiceDate = invoiceDate;
	}

	public Calendar getDueDate() {
		return mDueDate;
	}

	public void setDueDate(Calendar dueDate) {
		this.mDueDate = dueDate;
	}

	public String getExpenseType() {
		return mExpenseType;
	}

	public void setExpenseType(String expenseType) {
		this.mExpenseType = expenseType;
	}

	public String getCreatedByUserCode() {
		return mCreatedByUserCode;
	}

	public void setCreatedByUserCode(String createdByUserCode) {
		this.mCreatedByUserCode = createdByUserCode;
	}

	public int getCreatedByUserId() {
		return mCreatedByUserId;
	}

	public void setCreatedByUserId(int createdByUserId) {
		this.mCreatedByUserId = createdByUserId;
	}

	/**
	 * Returns the live list rather than a copy; adding or removing lines through it changes this
	 * payable directly.
	 */
	public ArrayList<PayableDetail> getDetails() {
		return mDetails;
	}

	/**
	 * Replaces the list reference outright; passing null makes getDetails return null afterwards.
	 */
	public void setDetails(ArrayList<PayableDetail> details) {
		this.mDetails = details;
	}

	public int getWorkflowId() {
		return mWorkflowId;
	}

	public void setWorkflowId(int workflowId) {
		this.mWorkflowId = workflowId;
	}

	public String getWorkflowName() {
		return mWorkflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.mWorkflowName = workflowName;
	}

	public int getCurrentWorkflowStepId() {
		return mCurrentWorkflowStepId;
	}

	public void setCurrentWorkflowStepId(int currentWorkflowStepId) {
		this.mCurrentWorkflowStepId = currentWorkflowStepId;
	}

	public String getCurrentWorkflowStepName() {
		return mCurrentWorkflowStepName;
	}

	public void setCurrentWorkflowStepName(String currentWorkflowStepName) {
		this.mCurrentWorkflowStepName = currentWorkflowStepName;
	}

	public int getImageCount() {
		return mImageCount;
	}

	public void setImageCount(int imageCount) {
		this.mImageCount = imageCount;
	}

	public int getAttachmentCount() {
		return mAttachmentCount;
	}

	public void setAttachmentCount(int attachmentCount) {
		this.mAttachmentCount = attachmentCount;
	}

	public String getNotes() {
		return mNotes;
	}

	public void setNotes(String notes) {
		this.mNotes = notes;
	}

	public long getOwnerId() {
		return mOwnerId;
	}

	/**
	 * Accepts a long to match the long owner id field.
	 */
	public void setOwnerId(long ownerId) {
		this.mOwnerId = ownerId;
	}

	public String getOwnerCode() {
		return mOwnerCode;
	}

	public void setOwnerCode(String ownerCode) {
		this.mOwnerCode = ownerCode;
	}

	public String getOwnerName() {
		return mOwnerName;
	}

	public void setOwnerName(String ownerName) {
		this.mOwnerName = ownerName;
	}

	public Calendar getPostMonth() {
		return mPostMonth;
	}

	public void setPostMonth(Calendar postMonth) {
		this.mPostMonth = postMonth;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		this.mType = type;
	}

	public String getPaymentMethod() {
		return mPaymentMethod;
	}

	public void setPaymentMethod(String paymentMethod) {
		this.mPaymentMethod = paymentMethod;
	}

	public String getCashAccountCode() {
		return mCashAccountCode;
	}

	public void setCashAccountCode(String cashAccountCode) {
		this.mCashAccountCode = cashAccountCode;
	}

	public String getCashAccountDescription() {
		return mCashAccountDescription;
	}

	public void setCashAccountDescription(String cashAccountDescription) {
		this.mCashAccountDescription = cashAccountDescription;
	}

	public String getApAccountCode() {
		return mApAccountCode;
	}

	public void setApAccountCode(String apAccountCode) {
		this.mApAccountCode = apAccountCode;
	}

	public String getApAccountDescription() {
		return mApAccountDescription;
	}

	public void setApAccountDescription(String apAccountDescription) {
		this.mApAccountDescription = apAccountDescription;
	}

	public String getBatchId() {
		return mBatchId;
	}

	public void setBatchId(String batchId) {
		this.mBatchId = batchId;
	}

	public String getWorkflowStatus() {
		return mWorkflowStatus;
	}

	public void setWorkflowStatus(String workflowStatus) {
		this.mWorkflowStatus = workflowStatus;
	}

	public String getPropertyCode() {
		return mPropertyCode;
	}

	public void setPropertyCode(String propertyCode) {
		this.mPropertyCode = propertyCode;
	}

	public String getPropertyName() {
		return mPropertyName;
	}

	public void setPropertyName(String propertyName) {
		this.mPropertyName = propertyName;
	}
	
	public String getDisplayType() {
		return mDisplayType;
	}

	public void setDisplayType(String displayType) {
		this.mDisplayType = displayType;
	}

	public int getInvoiceRegisterId() {
		return mInvoiceRegisterId;
	}

	public void setInvoiceRegisterId(int invoiceRegisterId) {
		this.mInvoiceRegisterId = invoiceRegisterId;
	}
	
}
