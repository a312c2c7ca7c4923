/*
 * Holds one serializable, mutable record: company and funding entity, payee contact details,
 * amount and currency, invoice number and dates, workflow position, owner, payment and account
 * references, display flags, and two lists of IrDetail lines. Nearly every member is a plain
 * getter/setter pair with no validation, so a setter can replace a "" or 0 default with null or
 * any value. Only two accessors transform data: the office phone is formatted when read, and the
 * overbudget flag is parsed from text when set. The detail lists are handed out and accepted by
 * reference, so callers edit the object's lines directly.
 */
package com.evremex.payscan.classes;

import android.telephony.PhoneNumberUtils;

import com.evremex.payscan.util.Common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class Ir implements Serializable {

    /**
     * Fixed at 1; changing it makes instances serialized under the old value fail to deserialize
     * with InvalidClassException. Serializing the object also requires every IrDetail in the two
     * lists to be serializable.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Record id, 0 until set; it is read through getIrId and written through setIRId rather than a
     * getId/setId pair.
     */
    private int mId = 0;
    private boolean mShowCompany = false;
    private int mCompanyId = 0;
    private String mCompanyCode = "";
    private String mCompanyDescription = "";
    private boolean mShowFundingEntity = false;
    private int mFundingEntityId = 0;
    private String mFundingEntityCode = "";
    private String mFundingEntityDescription = "";
    /**
     * Defaults to VENDOR, so a record built without setPayeeType still carries a payee type.
     */
    private Common.PayeeType mPayeeType = Common.PayeeType.VENDOR;
    private int mPayeeId = 0;
    private String mPayeeName = "";
    private String mPayeeAddress1 = "";
    private String mPayeeAddress2 = "";
    private String mPayeeAddress3 = "";
    private String mPayeeCity = "";
    private String mPayeeState = "";
    private String mPayeeZipCode = "";
    /**
     * Kept exactly as given; formatting happens only on read in getPayeeOfficePhone.
     */
    private String mPayeeOfficePhone = "";
    private String mPayeeEmail = "";
    /**
     * Stored on its own and never recomputed from the detail lines, so it stays as set even when
     * lines are added or removed.
     */
    private double mTotalAmount = 0;
    private String mTranCurrency = "";
    private String mInvoiceNumber = "";
    /**
     * Each Calendar field starts as null rather than a date, so readers must null-check invoice,
     * due, post-month, from and to dates.
     */
    private Calendar mInvoiceDate = null;
    private String mIRNotes = "";
    private boolean mIsOverbudget = false;
    private Calendar mDueDate = null;
    private String mExpenseType = "";
    /**
     * False until setIsValid is called; nothing in this class derives it from the other fields.
     */
    private boolean mIsValid = false;
    private int mCreatedByUserId = 0;
    private String mCreatedByUserCode = "";
    private int mWorkflowId = 0;
    private String mWorkflowName = "";
    private int mCurrentWorkflowStepId = 0;
    private String mCurrentWorkflowStepName = "";
    private int mImageCount = 0;
    private int mOwnerId = 0;
    private String mOwnerCode = "";
    private String mOwnerName = "";
    private Calendar mPostMonth = null;
    private int mTypeId = 0;
    private String mType = "";
    private String mPaymentMethod = "";
    private int mPaymentMethodId = 0;
    private int mCashAccountId = 0;
    private String mCashAccountCode = "";
    private String mCashAccountDescription = "";
    private int mApAccountId = 0;
    private String mApAccountCode = "";
    private String mApAccountDescription = "";
    private int mBatchId = 0;
    private String mInvoiceStatus = "";
    private String mWorkflowStatus = "";
    private int mAttachmentCount = 0;

    /**
     * Display type id and description are set independently; nothing keeps them matching each
     * other.
     */
    private int mDisplayTypeId = 0;
    private String mDisplayTypeDescription = "";

    private boolean mShowOwner = false;
    private boolean mShowFromTo = false;

    private Calendar mFromDate = null;
    private Calendar mToDate = null;

    /**
     * These override flags are separate from mIsValid and mIsOverbudget; setting one does not
     * change the other.
     */
    private boolean mShouldOverrideValidationWarning = false;
    private boolean mShouldOverrideOverbudgetWarning = false;

    /**
     * Both lists start empty rather than null, but their setters accept any list, including null.
     */
    private ArrayList<IrDetail> mIrDetails = new ArrayList<>();
    private ArrayList<IrDetail> mIrDetailsToBeDeleted = new ArrayList<>();

    public boolean showCompany() {
        return mShowCompany;
    }

    public void setShowCompany(boolean showCompany) {
        mShowCompany = showCompany;
    }

    public int getCompanyId() {
        return mCompanyId;
    }

    public void setCompanyId(int companyId) {
        mCompanyId = companyId;
    }

    public String getCompanyCode() {
        return mCompanyCode;
    }

    public void setCompanyCode(String companyCode) {
        mCompanyCode = companyCode;
    }

    public String getCompanyDescription() {
        return mCompanyDescription;
    }

    public void setCompanyDescription(String companyDescription) {
        mCompanyDescription = companyDescription;
    }

    public boolean showFundingEntity() {
        return mShowFundingEntity;
    }

    public void setShowFundingEntity(boolean showFundingEntity) {
        mShowFundingEntity = showFundingEntity;
    }

    public int getFundingEntityId() {
        return mFundingEntityId;
    }

    public void setFundingEntityId(int fundingEntityId) {
        mFundingEntityId = fundingEntityId;
    }

    public String getFundingEntityCode() {
        return mFundingEntityCode;
    }

    public void setFundingEntityCode(String fundingEntityCode) {
        mFundingEntityCode = fundingEntityCode;
    }

    public String getFundingEntityDescription() {
        return mFundingEntityDescription;
    }

    public void setFundingEntityDescription(String fundingEntityDescription) {
        mFundingEntityDescription = fundingEntityDescription;
    }

    public Common.PayeeType getPayeeType() {
        return mPayeeType;
    }

    public void setPayeeType(Common.PayeeType payeeType) {
        mPayeeType = payeeType;
    }

    public String getPayeeEmail() {
        return mPayeeEmail;
    }

    public void setPayeeEmail(String payeeEmail) {
        mPayeeEmail = payeeEmail;
    }

    public String getPayeeAddress1() {
        return mPayeeAddress1;
    }

    public void setPayeeAddress1(String payeeAddress1) {
        mPayeeAddress1 = payeeAddress1;
    }

    public String getPayeeAddress2() {
        return mPayeeAddress2;
    }

    public void setPayeeAddress2(String payeeAddress2) {
        mPayeeAddress2 = payeeAddress2;
    }

    public String getPayeeAddress3() {
        return mPayeeAddress3;
    }

    public void setPayeeAddress3(String payeeAddress3) {
        mPayeeAddress3 = payeeAddress3;
    }

    public String getPayeeCity() {
        return mPayeeCity;
    }

    public void setPayeeCity(String payeeCity) {
        mPayeeCity = payeeCity;
    }

    public String getPayeeState() {
        return mPayeeState;
    }

    public void setPayeeState(String payeeState) {
        mPayeeState = payeeState;
    }

    public String getPayeeZipCode() {
        return mPayeeZipCode;
    }

    public void setPayeeZipCode(String payeeZipCode) {
        mPayeeZipCode = payeeZipCode;
    }

    public String getPayeeOfficePhone() {
        // Formats the raw stored string through Android's PhoneNumberUtils on every read, so the
        // result depends on the platform's number rules. A caller that reads this value and passes
        // it back to setPayeeOfficePhone stores the formatted form in place of the original text.
        return PhoneNumberUtils.formatNumber(mPayeeOfficePhone);
    }

    public void setPayeeOfficePhone(String payeeOfficePhone) {
        mPayeeOfficePhone = payeeOfficePhone;
    }

    public int getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(int ownerId) {
        mOwnerId = ownerId;
    }

    public String getOwnerCode() {
        return mOwnerCode;
    }

    public void setOwnerCode(String ownerCode) {
        mOwnerCode = ownerCode;
    }

    public String getOwnerName() {
        return mOwnerName;
    }

    public void setOwnerName(String ownerName) {
        mOwnerName = ownerName;
    }

    public Calendar getPostMonth() {
        // Returns the stored Calendar itself, so changing it through the returned reference
        // changes this record's post month; the other Calendar getters behave the same way.
        return mPostMonth;
    }

    public void setPostMonth(Calendar postMonth) {
        mPostMonth = postMonth;
    }

    public int getTypeId() {
        return mTypeId;
    }

    public void setTypeId(int typeId) {
        mTypeId = typeId;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getPaymentMethod() {
        return mPaymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        mPaymentMethod = paymentMethod;
    }

    public int getPaymentMethodId() {
        return mPaymentMethodId;
    }

    public void setPaymentMethodId(int paymentMethodId) {
        mPaymentMethodId = paymentMethodId;
    }

    public int getCashAccountId() {
        return mCashAccountId;
    }

    public void setCashAccountId(int cashAccountId) {
        mCashAccountId = cashAccountId;
    }

    public String getCashAccountCode() {
        return mCashAccountCode;
    }

    public void setCashAccountCode(String cashAccountCode) {
        mCashAccountCode = cashAccountCode;
    }

    public String getCashAccountDescription() {
        return mCashAccountDescription;
    }

    public void setCashAccountDescription(String cashAccountDescription) {
        mCashAccountDescription = cashAccountDescription;
    }

    public int getApAccountId() {
        return mApAccountId;
    }

    public void setApAccountId(int apAccountId) {
        mApAccountId = apAccountId;
    }

    public String getApAccountCode() {
        return mApAccountCode;
    }

    public void setApAccountCode(String apAccountCode) {
        mApAccountCode = apAccountCode;
    }

    public String getApAccountDescription() {
        return mApAccountDescription;
    }

    public void setApAccountDescription(String apAccountDescription) {
        mApAccountDescription = apAccountDescription;
    }

    public int getBatchId() {
        return mBatchId;
    }

    public void setBatchId(int batchId) {
        mBatchId = batchId;
    }

    public String getInvoiceStatus() {
        return mInvoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        mInvoiceStatus = invoiceStatus;
    }

    public String getWorkflowStatus() {
        return mWorkflowStatus;
    }

    public void setWorkflowStatus(String workflowStatus) {
        mWorkflowStatus = workflowStatus;
    }

    /**
     * Reads mId; the matching setter is spelled setIRId.
     */
    public int getIrId() {
        return mId;
    }

    public void setIRId(int id) {
        mId = id;
    }

    public int getPayeeId() {
        return mPayeeId;
    }

    public void setPayeeId(int payeeId) {
        mPayeeId = payeeId;
    }

    public String getPayeeName() {
        return mPayeeName;
    }

    public void setPayeeName(String payeeName) {
        mPayeeName = payeeName;
    }


    public double getTotalAmount() {
        return mTotalAmount;
    }

    /**
     * Takes any double, including negative values or NaN.
     */
    public void setTotalAmount(double totalAmount) {
        mTotalAmount = totalAmount;
    }

    public String getTranCurrency() {
        return mTranCurrency;
    }

    public void setTranCurrency(String tranCurrency) {
        mTranCurrency = tranCurrency;
    }

    public String getInvoiceNumber() {
        return mInvoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        mInvoiceNumber = invoiceNumber;
    }

    /**
     * No ordering is enforced between the invoice date and the due date.
     */
    public Calendar getInvoiceDate() {
        return mInvoiceDate;
    }
    public void setInvoiceDate(Calendar invoiceDate) {
        mInvoiceDate = invoiceDate;
    }
    public Calendar getDueDate() {
        return mDueDate;
    }

    public void setDueDate(Calendar dueDate) {
        mDueDate = dueDate;
    }

    public String getExpenseType() {
        return mExpenseType;
    }

    public void setExpenseType(String value) {
        mExpenseType = value;
    }

    public boolean getIsValid() {
        return mIsValid;
    }

    public void setIsValid(boolean value) {
        mIsValid = value;
    }

    public int getCreatedByUserId() {
        return mCreatedByUserId;
    }

    public void setCreatedByUserId(int createdByUserId) {
        mCreatedByUserId = createdByUserId;
    }

    public String getCreatedByUserCode() {
        return mCreatedByUserCode;
    }

    public void setCreatedByUserCode(String createdByUserCode) {
        mCreatedByUserCode = createdByUserCode;
    }

    public int getWorkflowId() {
        return mWorkflowId;
    }

    public void setWorkflowId(int workflowId) {
        mWorkflowId = workflowId;
    }

    public String getWorkflowName() {
        return mWorkflowName;
    }

    public void setWorkflowName(String workflowName) {
        mWorkflowName = workflowName;
    }

    public int getCurrentWorkflowStepId() {
        return mCurrentWorkflowStepId;
    }

    public void setCurrentWorkflowStepId(int currentWorkflowStepId) {
        mCurrentWorkflowStepId = currentWorkflowStepId;
    }

    public String getCurrentWorkflowStepName() {
        return mCurrentWorkflowStepName;
    }

    public void setCurrentWorkflowStepName(String currentWorkflowStepName) {
        mCurrentWorkflowStepName = currentWorkflowStepName;
    }

    public int getImageCount() {
        return mImageCount;
    }

    public void setImageCount(int imageCount) {
        mImageCount = imageCount;
    }

    /**
     * Returns the live list rather than a copy, so adding or removing lines through it changes
     * this record.
     */
    public ArrayList<IrDetail> getDetails() {
        return mIrDetails;
    }
    /**
     * Replaces the list reference; the caller's list and this record then share the same IrDetail
     * objects.
     */
    public void setIrDetails(ArrayList<IrDetail> details){
        mIrDetails = details;
    }

    /**
     * Separate list of lines queued for removal; moving a line out of getDetails into this list is
     * left to the caller.
     */
    public ArrayList<IrDetail> getDetailsToBeDeleted() {
        return mIrDetailsToBeDeleted;
    }
    public void setIrDetailsToBeDeleted(ArrayList<IrDetail> details){
        // As with setIrDetails, the passed list is stored by reference, not copied.
        mIrDetailsToBeDeleted = details;
    }

    /**
     * Answers only what setIsOverbudget parsed; whether the warning is overridden lives in
     * mShouldOverrideOverbudgetWarning.
     */
    public boolean isOverbudget() {
        return mIsOverbudget;
    }

    /**
     * Only the text "False" in any letter case gives false; every other string gives true. For
     * example, "FALSE" compares equal and yields false, while "" compares as -5 (length 0 minus 5)
     * and yields true. "0" and "no" also yield true. A null argument throws NullPointerException
     * from compareToIgnoreCase.
     */
    public void setIsOverbudget(String value) {
        mIsOverbudget = value.compareToIgnoreCase("False") != 0;
    }

    /**
     * Reads mIRNotes, whose setter is named setIRNotes.
     */
    public String getNotes() {
        return mIRNotes;
    }

    public void setIRNotes(String IRNotes) {
        mIRNotes = IRNotes;
    }

    public int getAttachmentCount() {
        return mAttachmentCount;
    }

    /**
     * Attachment count is stored as given and is tracked separately from mImageCount.
     */
    public void setAttachmentCount(int value) {
        mAttachmentCount = value;
    }

    public int getDisplayTypeId() {
        return mDisplayTypeId;
    }

    public void setDisplayTypeId(int value) {
        mDisplayTypeId = value;
    }

    public String getDisplayTypeDescription() {
        return mDisplayTypeDescription;
    }

    public void setDisplayTypeDescription(String value) {
        mDisplayTypeDescription = value;
    }

    public boolean showOwner() {
        return mShowOwner;
    }

    public void setShowOwner(boolean value) {
        mShowOwner = value;
    }

    public boolean showFromTo() {
        return mShowFromTo;
    }

    /**
     * Controls whether the from/to dates are meant to be shown; the dates themselves remain null
     * until set.
     */
    public void setShowFromTo(boolean value) {
        mShowFromTo = value;
    }

    public Calendar getFromDate() {
        return mFromDate;
    }

    /**
     * No check that the from date precedes the to date, and either may be null.
     */
    public void setFromDate(Calendar value) {
        mFromDate = value;
    }

    public Calendar getToDate() {
        return mToDate;
    }

    public void setToDate(Calendar value) {
        mToDate = value;
    }

    public boolean shouldOverrideValidationWarning() {
        return mShouldOverrideValidationWarning;
    }

    /**
     * Stored only; whether the validation warning is then skipped depends on code that reads this
     * flag.
     */
    public void setShouldOverrideValidationWarning(boolean value) {
        mShouldOverrideValidationWarning = value;
    }

    public boolean shouldOverrideOverbudgetWarning() {
        return mShouldOverrideOverbudgetWarning;
    }

    /**
     * Same pattern as the validation override: a plain flag, false by default, with no link to
     * mIsOverbudget.
     */
    public void setShouldOverrideOverbudgetWarning(boolean value) {
        mShouldOverrideOverbudgetWarning = value;
    }
}
