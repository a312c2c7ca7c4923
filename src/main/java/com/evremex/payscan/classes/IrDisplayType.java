/*
 * Describes a display type: an id, a description, and boolean switches for which fields to show
 * and which may be edited, plus a default marker. Every switch starts false and changes only
 * through its setter. Nothing in the class relates one switch to another, so an edit flag can be
 * true while the matching show flag is false, and isFromToRequired can be true without showFromTo.
 * The class holds no IrDetail, IrDetail holds none of it, and unlike IrDetail it does not
 * implement Serializable.
 */
package com.evremex.payscan.classes;

public class IrDisplayType {

    /**
     * Id 0 and an empty description are the starting values until setters run; the class neither
     * assigns nor checks ids.
     */
    private int mId = 0;
    private String mDescription = "";
    /**
     * Show and edit flags are stored per field, and a field may have one kind or both. For
     * example, company and funding entity have only show flags, while entity, amount and account
     * have only edit flags.
     */
    private boolean mShowCompany = false;
    private boolean mShowFundingEntity = false;
    private boolean mShowContract = false;
    private boolean mCanEditContract = false;
    private boolean mShowJob = false;
    private boolean mCanEditJob = false;
    private boolean mShowJobCategory = false;
    private boolean mCanEditJobCategory = false;
    private boolean mShowJobCategoryDescription = false;
    private boolean mShowCostCode = false;
    private boolean mCanEditCostCode = false;
    private boolean mShowRetention = false;
    private boolean mCanEditRetention = false;
    private boolean mCanEditEntity = false;
    /**
     * Quantity ordered and unit price each have a show flag but no edit flag.
     */
    private boolean mShowQuantityOrdered = false;
    private boolean mShowUnitPrice = false;
    private boolean mCanEditAmount = false;
    private boolean mCanEditAccount = false;
    private boolean mShowTax1 = false;
    private boolean mShowTax2 = false;
    private boolean mCanEditTax1 = false;
    private boolean mCanEditTax2 = false;
    private boolean mShowGrossAmount = false;
    private boolean mShowNotes2 = false;
    private boolean mShowUnits = false;
    private boolean mShowVendor2 = false;
    private boolean mCanEditVendor2 = false;
    private boolean mShowPrepaid = false;
    /**
     * The required flag is set independently of mShowFromTo; neither setter changes the other.
     */
    private boolean mShowFromTo = false;
    private boolean mIsFromToRequired = false;
    /**
     * Marks this type as the default; nothing here keeps the mark unique, so several instances can
     * return true.
     */
    private boolean mIsDefault = false;

    /**
     * Does nothing itself: the field initializers give the all-false, id-0 starting state, and the
     * setters fill in values afterward.
     */
    public IrDisplayType() {
    }

    public int getId() {
        return mId;
    }

    /**
     * Parameters share the field names, so the this. prefix is required; without it each
     * assignment would copy the parameter onto itself and leave the field unchanged.
     */
    public void setId(int mId) {
        this.mId = mId;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public boolean showCompany() {
        return mShowCompany;
    }

    public void setShowCompany(boolean mShowCompany) {
        this.mShowCompany = mShowCompany;
    }

    public boolean showFundingEntity() {
        return mShowFundingEntity;
    }

    public void setShowFundingEntity(boolean mShowFundingEntity) {
        this.mShowFundingEntity = mShowFundingEntity;
    }

    public boolean showContract() {
        return mShowContract;
    }

    public void setShowContract(boolean mShowContract) {
        this.mShowContract = mShowContract;
    }

    public boolean canEditContract() {
        return mCanEditContract;
    }

    public void setCanEditContract(boolean mCanEditContract) {
        this.mCanEditContract = mCanEditContract;
    }

    public boolean showJob() {
        return mShowJob;
    }

    public void setShowJob(boolean mShowJob) {
        this.mShowJob = mShowJob;
    }

    public boolean canEditJob() {
        return mCanEditJob;
    }

    public void setCanEditJob(boolean mCanEditJob) {
        this.mCanEditJob = mCanEditJob;
    }

    public boolean showJobCategory() {
        return mShowJobCategory;
    }

    public void setShowJobCategory(boolean mShowJobCategory) {
        this.mShowJobCategory = mShowJobCategory;
    }

    public boolean canEditJobCategory() {
        return mCanEditJobCategory;
    }

    public void setCanEditJobCategory(boolean mCanEditJobCategory) {
        this.mCanEditJobCategory = mCanEditJobCategory;
    }

    public boolean showJobCategoryDescription() {
        return mShowJobCategoryDescription;
    }

    public void setShowJobCategoryDescription(boolean mShowJobCategoryDescription) {
        this.mShowJobCategoryDescription = mShowJobCategoryDescription;
    }

    public boolean showCostCode() {
        return mShowCostCode;
    }

    public void setShowCostCode(boolean mShowCostCode) {
        this.mShowCostCode = mShowCostCode;
    }

    public boolean canEditCostCode() {
        return mCanEditCostCode;
    }

    public void setCanEditCostCode(boolean mCanEditCostCode) {
        this.mCanEditCostCode = mCanEditCostCode;
    }

    public boolean showRetention() {
        return mShowRetention;
    }

    public void setShowRetention(boolean mShowRetention) {
        this.mShowRetention = mShowRetention;
    }

    public boolean canEditRetention() {
        return mCanEditRetention;
    }

    public void setCanEditRetention(boolean mCanEditRetention) {
        this.mCanEditRetention = mCanEditRetention;
    }

    /**
     * The entity has an edit flag with no show flag of its own, so its visibility is not decided
     * by this class.
     */
    public boolean canEditEntity() {
        return mCanEditEntity;
    }

    public void setCanEditEntity(boolean mCanEditEntity) {
        this.mCanEditEntity = mCanEditEntity;
    }

    public boolean showQuantityOrdered() {
        return mShowQuantityOrdered;
    }

    public void setShowQuantityOrdered(boolean mShowQuantityOrdered) {
        this.mShowQuantityOrdered = mShowQuantityOrdered;
    }

    public boolean showUnitPrice() {
        return mShowUnitPrice;
    }

    public void setShowUnitPrice(boolean mShowUnitPrice) {
        this.mShowUnitPrice = mShowUnitPrice;
    }

    /**
     * Editing of the amount is a separate switch from showGrossAmount; one can be true while the
     * other is false.
     */
    public boolean canEditAmount() {
        return mCanEditAmount;
    }

    public void setCanEditAmount(boolean mCanEditAmount) {
        this.mCanEditAmount = mCanEditAmount;
    }

    public boolean canEditAccount() {
        return mCanEditAccount;
    }

    public void setCanEditAccount(boolean mCanEditAccount) {
        this.mCanEditAccount = mCanEditAccount;
    }

    public boolean showTax1() {
        return mShowTax1;
    }

    public void setShowTax1(boolean mShowTax1) {
        this.mShowTax1 = mShowTax1;
    }

    public boolean showTax2() {
        return mShowTax2;
    }

    public void setShowTax2(boolean mShowTax2) {
        this.mShowTax2 = mShowTax2;
    }

    public boolean canEditTax1() {
        return mCanEditTax1;
    }

    public void setCanEditTax1(boolean mCanEditTax1) {
        this.mCanEditTax1 = mCanEditTax1;
    }

    public boolean canEditTax2() {
        return mCanEditTax2;
    }

    public void setCanEditTax2(boolean mCanEditTax2) {
        this.mCanEditTax2 = mCanEditTax2;
    }

    public boolean showGrossAmount() {
        return mShowGrossAmount;
    }

    public void setShowGrossAmount(boolean mShowGrossAmount) {
        this.mShowGrossAmount = mShowGrossAmount;
    }

    public boolean showNotes2() {
        return mShowNotes2;
    }

    public void setShowNotes2(boolean mShowNotes2) {
        this.mShowNotes2 = mShowNotes2;
    }

    public boolean showUnits() {
        return mShowUnits;
    }

    public void setShowUnits(boolean mShowUnits) {
        this.mShowUnits = mShowUnits;
    }

    public boolean showVendor2() {
        return mShowVendor2;
    }

    public void setShowVendor2(boolean mShowVendor2) {
        this.mShowVendor2 = mShowVendor2;
    }

    public boolean canEditVendor2() {
        return mCanEditVendor2;
    }

    public void setCanEditVendor2(boolean mCanEditVendor2) {
        this.mCanEditVendor2 = mCanEditVendor2;
    }

    public boolean showPrepaid() {
        return mShowPrepaid;
    }

    public void setShowPrepaid(boolean mShowPrepaid) {
        this.mShowPrepaid = mShowPrepaid;
    }

    public boolean showFromTo() {
        return mShowFromTo;
    }

    public void setShowFromTo(boolean mShowFromTo) {
        this.mShowFromTo = mShowFromTo;
    }

    /**
     * Returns the stored flag alone, without consulting showFromTo.
     */
    public boolean isFromToRequired() {
        return mIsFromToRequired;
    }

    public void setIsFromToRequired(boolean mIsFromToRequired) {
        this.mIsFromToRequired = mIsFromToRequired;
    }

    public boolean isDefault() {
        return mIsDefault;
    }

    public void setIsDefault(boolean mIsDefault) {
        this.mIsDefault = mIsDefault;
    }
}
