/*
 * Holds one detail line as a serializable bag of values: ids, codes and descriptions for property,
 * account, purchase order, contract, job, cost code, second vendor and retention, plus amounts,
 * taxes, notes and a list of columns. Most optional groups pair their values with a show flag, and
 * every flag starts false except the purchase order one, which starts true. The only derived value
 * is the line amount: getDetailAmount returns the stored amount unless it is zero, and then falls
 * back to getTotal, which is quantity ordered times unit price. No setter validates or links
 * fields, so callers must keep each id, code and description consistent.
 */
package com.evremex.payscan.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class IrDetail implements Serializable {
    /**
     * Fixed version tag for Java serialization; changing it makes instances serialized under the
     * old value fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Ids default to 0 and strings to empty rather than null, so getters return non-null text
     * until a setter is passed null.
     */
    private int mIrDetailId = 0;
    private int mPropertyId = 0;
    private String mPropertyCode = "";
    private String mPropertyName = "";
    private String mNotes = "";
    /**
     * Zero works as an unset marker here, not as a real amount: getDetailAmount treats 0 as
     * missing and substitutes the quantity-times-price total.
     */
    private double mDetailAmount = 0;
    private String mTranCurrency = "";
    private int mAccountId = 0;
    private String mAccountCode = "";
    private String mAccountDescription = "";
    /**
     * Selection and pending deletion are marks carried on the line; nothing in this class acts on
     * them.
     */
    private boolean mIsSelected = false;
    private boolean mIsToBeDeleted = false;

    //Purchase Order
    private boolean mShowPo = true;
    /**
     * Purchase order values; the flag above is the only show flag that starts true, so a new line
     * shows this group unless it is turned off.
     */
    private int mPoId = 0;
    private String mPoCode = "";

    //Contract
    private boolean mShowContract = false;
    private int mContractId = 0;
    private String mContractCode = "";
    private String mContractDescription = "";

    //Job Cost
    private boolean mShowJobCost = false;
    private int mJobId = 0;
    private String mJobCode = "";
    private String mJobDescription = "";
    private int mJobCategoryId = 0;
    private String mJobCategoryCode = "";
    private String mJobCategoryDescription = "";

    //Tax 1
    private boolean mShowTax1 = false;
    /**
     * Each tax keeps its own label next to its value so the caption travels with the line; getTax1
     * and getTax2 return the value even while the show flag is false.
     */
    private String mTax1Label = "";
    private double mTax1 = 0;

    //Tax 2
    private boolean mShowTax2 = false;
    private String mTax2Label = "";
    private double mTax2 = 0;

    //Units
    private boolean mShowUnits = false;
    private double mUnits = 0;

    //Vendor 2
    private boolean mShowVendor2 = false;
    private int mVendor2Id = 0;
    private String mVendor2Code = "";
    private String mVendor2Description = "";

    //Cost Code
    private boolean mShowCostCode = false;
    private int mCostCodeId = 0;
    private String mCostCodeCode = "";
    private String mCostCodeDescription = "";

    //Quantity Amount
    private boolean mShowQuantityAmount = false;
    /**
     * Quantity and unit price feed getTotal, but they are stored apart from mDetailAmount, so
     * changing them alters the reported amount only while mDetailAmount stays 0.
     */
    private double mQuantityOrdered = 0;
    private double mUnitPrice = 0;

    //Retention
    private boolean mShowRetentionAccount = false;
    private int mRetentionAccountId = 0;
    private String mRetentionAccountCode = "";
    private String mRetentionAccountDescription = "";
    /**
     * With no initializer this still starts at 0.0, the Java default for a double field.
     */
    private double mRetentionAmount;

    //Notes2
    private  boolean mShowNotes2 = false;
    /**
     * The two labels are captions for the notes fields, kept separate from the note texts mNotes
     * and mNotes2.
     */
    private String mNotes1Label = "";
    private String mNotes2Label = "";
    private  String mNotes2 = "";

    /**
     * Starts as an empty list, so getColumns does not return null unless setColumns was given
     * null. Serializing the line also serializes this list, so every element must itself be
     * serializable or writing fails with NotSerializableException.
     */
    private ArrayList<DetailColumn> mColumns = new ArrayList<>();

    public int getIrDetailId() {
        return mIrDetailId;
    }

    /**
     * Writes the value read by getIrDetailId; callers must use this exact capitalization.
     */
    public void setIRDetailId(int irDetailId) {
        this.mIrDetailId = irDetailId;
    }

    public int getPropertyId() {
        return mPropertyId;
    }

    public void setPropertyId(int propertyId) {
        this.mPropertyId = propertyId;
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

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String notes) {
        this.mNotes = notes;
    }

    public double getDetailAmount() {
        // Uses an exact comparison with 0. A stored 0 (the default) falls through to getTotal,
        // e.g. quantity 3 and unit price 2.5 give 7.5. A stored 10 is returned as is, whatever the
        // quantity and price. A stored -0.0 also equals 0 and takes the total.
        if(mDetailAmount == 0)
            return getTotal();
        else
            return mDetailAmount;
    }

    public void setDetailAmount(double detailAmount) {
        this.mDetailAmount = detailAmount;
    }

    public String getTranCurrency() {
        return mTranCurrency;
    }

    public void setTranCurrency(String tranCurrency) {
        this.mTranCurrency = tranCurrency;
    }

    public int getAccountId() {
        return mAccountId;
    }

    public void setAccountId(int accountId) {
        this.mAccountId = accountId;
    }

    public String getAccountCode() {
        return mAccountCode;
    }

    public void setAccountCode(String accountCode) {
        this.mAccountCode = accountCode;
    }

    public String getAccountDescription() {
        return mAccountDescription;
    }

    public void setAccountDescription(String accountDescription) {
        this.mAccountDescription = accountDescription;
    }

    /**
     * Writes the same field as setIsSelected, so either name sets the selection.
     */
    public void setSelected(boolean isSelected) {
        this.mIsSelected = isSelected;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.mIsSelected = isSelected;
    }

    public boolean isToBeDeleted() {
        return mIsToBeDeleted;
    }

    public void setIsToBeDeleted(boolean isToBeDeleted) {
        this.mIsToBeDeleted = isToBeDeleted;
    }

    /**
     * Show-flag getters only read their flag; they neither clear nor guard the group's values,
     * which stay readable and settable while the flag is false.
     */
    public boolean showPo() {
        return mShowPo;
    }

    public void setShowPo(boolean showPo) {
        this.mShowPo = showPo;
    }

    public int getPoId() {
        return mPoId;
    }

    public void setPoId(int poId) {
        this.mPoId = poId;
    }

    public String getPoCode() {
        return mPoCode;
    }

    public void setPoCode(String poCode) {
        this.mPoCode = poCode;
    }

    public boolean showContract() {
        return mShowContract;
    }

    public void setShowContract(boolean showContract) {
        this.mShowContract = showContract;
    }

    public int getContractId() {
        return mContractId;
    }

    public void setContractId(int contractId) {
        this.mContractId = contractId;
    }

    public String getContractCode() {
        return mContractCode;
    }

    public void setContractCode(String contractCode) {
        this.mContractCode = contractCode;
    }

    public String getContractDescription() {
        return mContractDescription;
    }

    public void setContractDescription(String contractDescription) {
        this.mContractDescription = contractDescription;
    }

    public boolean showJobCost() {
        return mShowJobCost;
    }

    public void setShowJobCost(boolean showJobCost) {
        this.mShowJobCost = showJobCost;
    }

    public int getJobId() {
        return mJobId;
    }

    public void setJobId(int jobId) {
        this.mJobId = jobId;
    }

    public String getJobCode() {
        return mJobCode;
    }

    public void setJobCode(String jobCode) {
        this.mJobCode = jobCode;
    }

    public String getJobDescription() {
        return mJobDescription;
    }

    public void setJobDescription(String jobDescription) {
        this.mJobDescription = jobDescription;
    }

    public int getJobCategoryId() {
        return mJobCategoryId;
    }

    public void setJobCategoryId(int jobCategoryId) {
        this.mJobCategoryId = jobCategoryId;
    }

    public String getJobCategoryCode() {
        return mJobCategoryCode;
    }

    public void setJobCategoryCode(String jobCategoryCode) {
        this.mJobCategoryCode = jobCategoryCode;
    }

    public String getJobCategoryDescription() {
        return mJobCategoryDescription;
    }

    public void setJobCategoryDescription(String jobCategoryDescription) {
        this.mJobCategoryDescription = jobCategoryDescription;
    }

    public boolean showTax1() {
        return mShowTax1;
    }

    public void setShowTax1(boolean showTax1) {
        this.mShowTax1 = showTax1;
    }

    public boolean showTax2() {
        return mShowTax2;
    }

    public void setShowTax2(boolean showTax2) {
        this.mShowTax2 = showTax2;
    }

    public String getTax1Label() {
        return mTax1Label;
    }

    public void setTax1Label(String tax1Label) {
        this.mTax1Label = tax1Label;
    }

    public String getTax2Label() {
        return mTax2Label;
    }

    public void setTax2Label(String tax2Label) {
        this.mTax2Label = tax2Label;
    }

    public double getTax1() {
        return mTax1;
    }

    public void setTax1(double tax1) {
        this.mTax1 = tax1;
    }

    public double getTax2() {
        return mTax2;
    }

    public void setTax2(double tax2) {
        this.mTax2 = tax2;
    }

    public boolean showUnits() {
        return mShowUnits;
    }

    public void setShowUnits(boolean showUnits) {
        this.mShowUnits = showUnits;
    }

    public double getUnits() {
        return mUnits;
    }

    public void setUnits(double units) {
        this.mUnits = units;
    }

    public boolean showVendor2() {
        return mShowVendor2;
    }

    public void setShowVendor2(boolean showVendor2) {
        this.mShowVendor2 = showVendor2;
    }

    public int getVendor2Id() {
        return mVendor2Id;
    }

    public void setVendor2Id(int vendor2Id) {
        this.mVendor2Id = vendor2Id;
    }

    public String getVendor2Code() {
        return mVendor2Code;
    }

    public void setVendor2Code(String vendor2Code) {
        this.mVendor2Code = vendor2Code;
    }

    public String getVendor2Description() {
        return mVendor2Description;
    }

    public void setVendor2Description(String vendor2Description) {
        this.mVendor2Description = vendor2Description;
    }

    public boolean showCostCode() {
        return mShowCostCode;
    }

    public void setShowCostCode(boolean showCostCode) {
        this.mShowCostCode = showCostCode;
    }

    public int getCostCodeId() {
        return mCostCodeId;
    }

    public void setCostCodeId(int costCodeId) {
        this.mCostCodeId = costCodeId;
    }

    public String getCostCodeCode() {
        return mCostCodeCode;
    }

    public void setCostCodeCode(String costCodeCode) {
        this.mCostCodeCode = costCodeCode;
    }

    public String getCostCodeDescription() {
        return mCostCodeDescription;
    }

    public void setCostCodeDescription(String costCodeDescription) {
        this.mCostCodeDescription = costCodeDescription;
    }

    public boolean showQuantityAmount() {
        return mShowQuantityAmount;
    }

    public void setShowQuantityAmount(boolean showQuantityAmount) {
        this.mShowQuantityAmount = showQuantityAmount;
    }

    public double getQuantityOrdered() {
        return mQuantityOrdered;
    }

    public void setQuantityOrdered(double quantityOrdered) {
        this.mQuantityOrdered = quantityOrdered;
    }

    public double getUnitPrice() {
        return mUnitPrice;
    }

    public void setUnitPrice(double unitPrice) {
        this.mUnitPrice = unitPrice;
    }

    /**
     * Computed fresh on each call and never cached, returned as a boxed Double that
     * getDetailAmount unboxes. Either factor at 0 gives 0, and double arithmetic can carry
     * rounding, e.g. quantity 3 times price 0.1 gives 0.30000000000000004.
     */
    public Double getTotal() {
        return (mQuantityOrdered * mUnitPrice);
    }

    public boolean showRetentionAccount() {
        return mShowRetentionAccount;
    }

    /**
     * Writes mShowRetentionAccount, the flag read by showRetentionAccount, even though the
     * setter's name is shorter than the getter's.
     */
    public void setShowRetention(boolean showRetentionAccount) {
        this.mShowRetentionAccount = showRetentionAccount;
    }

    public int getRetentionAccountId() {
        return mRetentionAccountId;
    }

    public void setRetentionAccountId(int retentionAccountId) {
        this.mRetentionAccountId = retentionAccountId;
    }

    /**
     * Reads mRetentionAccountCode, the value stored by setRetentionAccountCode; callers must use
     * this spelling.
     */
    public String getRetentionAcocuntCode() {
        return mRetentionAccountCode;
    }

    public void setRetentionAccountCode(String retentionAccountCode) {
        this.mRetentionAccountCode = retentionAccountCode;
    }

    public String getRetentionAccountDescription() {
        return mRetentionAccountDescription;
    }

    public void setRetentionAccountDescription(String retentionAccountDescription) {
        this.mRetentionAccountDescription = retentionAccountDescription;
    }

    public double getRetentionAmount() {
        return mRetentionAmount;
    }

    public void setRetentionAmount(double retentionAmount) {
        this.mRetentionAmount = retentionAmount;
    }

    public boolean showNotes2() {
        return mShowNotes2;
    }

    public void setShowNotes2(boolean showNotes2) {
        this.mShowNotes2 = showNotes2;
    }

    public String getNotes1Label() {
        return mNotes1Label;
    }

    public void setNotes1Label(String value) {
        this.mNotes1Label = value;
    }

    public String getNotes2Label() {
        return mNotes2Label;
    }

    public void setNotes2Label(String value) {
        this.mNotes2Label = value;
    }

    public String getNotes2() {
        return mNotes2;
    }

    public void setNotes2(String value) {
        this.mNotes2 = value;
    }

    /**
     * Returns the held list itself, so adding to or removing from the result changes this line's
     * columns directly.
     */
    public ArrayList<DetailColumn> getColumns() {
        return mColumns;
    }

    /**
     * Stores the given reference and accepts null; later changes made through the caller's
     * reference also show up here.
     */
    public void setColumns(ArrayList<DetailColumn> columns) {
        this.mColumns = columns;
    }
}
