/*
 * Holds one purchase-order detail line as a Serializable bean. It carries identifiers, codes and
 * descriptions for property, account, contract, job, cost code, stock, inventory location, item
 * type, tax and unit, along with quantity, price and posting figures. Most field groups are led by
 * a boolean show flag that a caller sets alongside the group's values; no method here reads one
 * field to decide another. The constructor fills every String with "" and every number with 0, so
 * getters return non-null text until a setter stores null, while the received date starts as null.
 * Callers append per-line columns to a list, and getTotal derives quantity times unit price each
 * time it is called.
 */
package com.evremex.payscan.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class PoDetail implements Serializable
{
	/**
	 * Kept at 1 as this class's stream identifier; changing it makes instances serialized under
	 * the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Zero after construction; the class never checks ids for range or uniqueness, it only stores
	 * them.
	 */
	private int mId;
	private int mPropertyId;
	private String mPropertyCode;
	private String mPropertyName;
	private String mDescription;
	/**
	 * Quantity and unit price both feed getTotal; being doubles, a product such as 0.1 times 3
	 * yields 0.30000000000000004, and rounding is left to whoever displays the result.
	 */
	private double mQuantity;
	private double mUnitPrice;
	/**
	 * Stored as given; getTotal does not consult the currency, so totals of lines in different
	 * currencies are not comparable by this class alone.
	 */
	private String mTranCurrency;
	private int mAccountId;
	private String mAccountCode;
	private String mAccountDescription;
	private boolean mIsClosed;
	private boolean mIsSelected;
	/**
	 * Only a marker: nothing in this class removes the line or clears other fields when it is set.
	 */
	private boolean mIsToBeDeleted;
	
	/**
	 * Received group: the flag and the quantity/date values are independent, so setting the values
	 * does not turn the flag on.
	 */
	private boolean mShowReceived;
	private double mQuantityReceived;
	/**
	 * Null until setDateReceived is called, unlike the String fields, which start as "".
	 */
	private Calendar mDateReceived;
	
	/**
	 * Contract group: one id/code/description triple under a single show flag.
	 */
	private boolean mShowContract;
	private int mContractId;
	private String mContractCode;
	private String mContractDescription;
	
	/**
	 * One flag covers three triples here, for job, job category and cost code, so showing or
	 * hiding it affects all nine fields together.
	 */
	private boolean mShowJobCategory;
	private int mJobId;
	private String mJobCode;
	private String mJobDescription;
	private int mJobCategoryId;
	private String mJobCategoryCode;
	private String mJobCategoryDescription;
	private int mCostCodeId;
	private String mCostCodeCode;
	private String mCostCodeDescription;
	
	private boolean mShowPartNo;
	private String mPartNo;
	
	/**
	 * Amount posted and balance remaining are stored separately; neither is computed from the
	 * other or from getTotal, so keeping them consistent is up to the caller.
	 */
	private boolean mShowPosted;
	private double mAmountPosted;
	private double mBalanceRemaining;
	
	private boolean mShowStock;
	private int mStockId;
	private String mStockCode;
	private String mStockDescription;
	
	/**
	 * Unlike the other groups this one is led by mIsICFA rather than a show flag; the inventory
	 * location and item type triples follow it.
	 */
	private boolean mIsICFA;
	private int mInventoryLocationId;
	private String mInventoryLocationCode;
	private String mInventoryLocationDescription;
	private int mItemTypeId;
	private String mItemTypeCode;
	private String mItemTypeDescription;
	
	/**
	 * Tax1 group also holds the transaction type and a gross amount; mTranGross is only stored and
	 * is not added into getTotal.
	 */
	private boolean mShowTax1;
	private double mTax1;
	private String mTranTypeCode;
	private String mTranTypeDescription;
	private double mTranGross;
	
	/**
	 * Tax rate code and description have no show flag of their own.
	 */
	private String mTaxRateCode;
	private String mTaxRateDescription;
	
	private boolean mShowTax2;
	private double mTax2;
	
	private boolean mShowUnit;
	private int mUnitId;
	private String mUnitCode;
	private String mUnitDescription;
	
	/**
	 * Final, so the list object is created once and never replaced; it grows only through
	 * addColumn, and this class has no removal method.
	 */
	private final ArrayList<PoDetailColumn> mColumns;
	
	public PoDetail()
    {
		mId = 0;
		mPropertyId = 0;
		mPropertyCode = "";
		mPropertyName = "";
		mDescription = "";
		mQuantity = 0;
		mUnitPrice = 0;
		mTranCurrency = "";
		mAccountId = 0;
		mAccountCode = "";
		mAccountDescription = "";
		mIsClosed = false;
		mIsSelected = false;
		mIsToBeDeleted = false;
		
		mShowReceived = false;
		mQuantityReceived = 0;
		// Null rather than a Calendar, so callers of getDateReceived must handle null for a line
		// that was never received.
		mDateReceived = null;
		
		mShowContract = false;
		mContractId = 0;
		mContractCode = "";
		mContractDescription = "";
		
		mShowJobCategory = false;
		mJobId = 0;
		mJobCode = "";
		mJobDescription = "";
		mJobCategoryId = 0;
		mJobCategoryCode = "";
		mJobCategoryDescription = "";
		mCostCodeId = 0;
		mCostCodeCode = "";
		mCostCodeDescription = "";
		
		mShowPartNo = false;
		mPartNo = "";
		
		mShowPosted = false;
		mAmountPosted = 0;
		mBalanceRemaining = 0;
		
		mShowStock = false;
		mStockId = 0;
		mStockCode = "";
		mStockDescription = "";
		
		mIsICFA = false;
		mInventoryLocationId = 0;
		mInventoryLocationCode = "";
		mInventoryLocationDescription = "";
		mItemTypeId = 0;
		mItemTypeCode = "";
		mItemTypeDescription = "";
		
		mShowTax1 = false;
		mTax1 = 0;
		mTranTypeCode = "";
		mTranTypeDescription = "";
		mTranGross = 0;
		
		mTaxRateCode = "";
		mTaxRateDescription = "";
		
		mShowTax2 = false;
		mTax2 = 0;
		
		mShowUnit = false;
		mUnitId = 0;
		mUnitCode = "";
		mUnitDescription = "";
		
		// Starts empty; since the field is final, every later addColumn and getColumns call works
		// on this same list.
		mColumns = new ArrayList<PoDetailColumn>();
    }
	
	public int getId()
	{
		return mId;
	}
    
	public void setId( int id )
	{
		mId = id;
	}
	
    public int getPropertyId()
    {
        return mPropertyId;
    }
    
    public void setPropertyId( int propertyId )
    {
        mPropertyId = propertyId;
    }
    
    public String getPropertyCode()
    {
        return mPropertyCode;
    }
    
    public void setPropertyCode( String propertyCode )
    {
        mPropertyCode = propertyCode;
    }
    
    public String getPropertyName()
    {
        return mPropertyName;
    }
    
    public void setPropertyName( String propertyName )
    {
        mPropertyName = propertyName;
    }
    
    public String getDescription()
    {
        return mDescription;
    }
    
    public void setDescription( String description )
    {
        mDescription = description;
    }
    
    public double getQuantity()
    {
        return mQuantity;
    }
    
    public void setQuantity( double quantity )
    {
        mQuantity = quantity;
    }
    
    public double getUnitPrice()
    {
        return mUnitPrice;
    }
    
    public void setUnitPrice( double unitPrice )
    {
        mUnitPrice = unitPrice;
    }
    
    public String getTranCurrency()
    {
        return mTranCurrency;
    }
    
    public void setTranCurrency( String tranCurrency )
    {
        mTranCurrency = tranCurrency;
    }
    
    public int getAccountId()
    {
        return mAccountId;
    }
    
    public void setAccountId( int accountId )
    {
        mAccountId = accountId;
    }
    
    public String getAccountCode()
    {
        return mAccountCode;
    }
    
    public void setAccountCode( String accountCode )
    {
        mAccountCode = accountCode;
    }
    
    public String getAccountDescription()
    {
        return mAccountDescription;
    }
    
    public void setAccountDescription( String accountDescription )
    {
        mAccountDescription = accountDescription;
    }
    
    public boolean isClosed()
    {
        return mIsClosed;
    }
    
    public void setIsClosed( boolean isClosed )
    {
    	mIsClosed = isClosed;
    }
    
    public boolean isSelected()
    {
        return mIsSelected;
    }
    
    public void setIsSelected( boolean isSelected )
    {
    	mIsSelected = isSelected;
    }
    
    public boolean isToBeDeleted()
    {
        return mIsToBeDeleted;
    }
    
    public void setIsToBeDeleted( boolean isToBeDeleted )
    {
    	mIsToBeDeleted = isToBeDeleted;
    }
	
    /**
     * Named show rather than is or get, so JavaBeans introspection does not report this flag as a
     * property; the same holds for the other show accessors.
     */
    public boolean showReceived()
    {
		return mShowReceived;
	}
    
    public void setShowReceived( boolean showReceived )
    {
    	mShowReceived = showReceived;
    }
    
    public double getQuantityReceived()
    {
		return mQuantityReceived;
	}
    
    public void setQuantityReceived( double quantityReceived )
    {
    	mQuantityReceived = quantityReceived;
    }
    
    /**
     * Returns the stored Calendar instance itself, or null if none was set; mutating the returned
     * object changes this line's date.
     */
    public Calendar getDateReceived()
    {
		return mDateReceived;
	}
    
    /**
     * Keeps the caller's reference; later changes to that Calendar show through getDateReceived.
     */
    public void setDateReceived( Calendar dateReceived )
    {
    	mDateReceived = dateReceived;
    }
    
    public boolean showContract()
    {
		return mShowContract;
	}
    
    public void setShowContract( boolean showContract )
    {
    	mShowContract = showContract;
    }
    
    public int getContractId()
    {
		return mContractId;
	}
    
    public void setContractId( int contractId )
    {
    	mContractId = contractId;
    }
    
    public String getContractCode()
    {
		return mContractCode;
	}
    
    public void setContractCode( String contractCode )
    {
    	mContractCode = contractCode;
    }
    
    public String getContractDescription()
    {
		return mContractDescription;
	}
    
    public void setContractDescription( String contractDescription )
    {
    	mContractDescription = contractDescription;
    }
	
    public boolean showJobCategory()
    {
		return mShowJobCategory;
	}
    
    public void setShowJobCategory( boolean showJobCategory )
    {
    	mShowJobCategory = showJobCategory;
    }
    
    public int getJobId()
    {
		return mJobId;
	}
    
    public void setJobId( int jobId )
    {
    	mJobId = jobId;
    }
    
    public String getJobCode()
    {
		return mJobCode;
	}
    
    public void setJobCode( String jobCode )
    {
    	mJobCode = jobCode;
    }
    
    public String getJobDescription()
    {
		return mJobDescription;
	}
    
    public void setJobDescription( String jobDescription )
    {
    	mJobDescription = jobDescription;
    }
    
    public int getJobCategoryId()
    {
		return mJobCategoryId;
	}
    
    public void setJobCategoryId( int jobCategoryId )
    {
    	mJobCategoryId = jobCategoryId;
    }
    
    public String getJobCategoryCode()
    {
		return mJobCategoryCode;
	}
    
    public void setJobCategoryCode( String jobCategoryCode )
    {
    	mJobCategoryCode = jobCategoryCode;
    }
    
    public String getJobCategoryDescription()
    {
		return mJobCategoryDescription;
	}
    
    public void setJobCategoryDescription( String jobCategoryDescription )
    {
    	mJobCategoryDescription = jobCategoryDescription;
    }
    
    public int getCostCodeId()
    {
		return mCostCodeId;
	}
    
    public void setCostCodeId( int costCodeId )
    {
    	mCostCodeId = costCodeId;
    }
    
    public String getCostCodeCode()
    {
		return mCostCodeCode;
	}
    
    public void setCostCodeCode( String costCodeCode )
    {
    	mCostCodeCode = costCodeCode;
    }
    
    public String getCostCodeDescription()
    {
		return mCostCodeDescription;
	}
    
    public void setCostCodeDescription( String costCodeDescription )
    {
    	mCostCodeDescription = costCodeDescription;
    }
    
    public boolean showPartNo()
    {
		return mShowPartNo;
	}
    
    public void setShowPartNo( boolean showPartNo )
    {
    	mShowPartNo = showPartNo;
    }
    
    public String getPartNo()
    {
		return mPartNo;
	}
    
    public void setPartNo( String partNo )
    {
    	mPartNo = partNo;
    }
	
    public void setShowPosted( boolean showPosted )
    {
    	mShowPosted = showPosted;
    }
	
    public boolean showPosted()
    {
		return mShowPosted;
	}
    
    public void setAmountPosted( double amount )
    {
    	mAmountPosted = amount;
    }
	
    public double getAmountPosted()
    {
		return mAmountPosted;
	}
    
    /**
     * Stored as given, with no check against the amount posted or the line total.
     */
    public void setBalanceRemaining( double amount )
    {
    	mBalanceRemaining = amount;
    }
	
    public double getBalanceRemaining()
    {
		return mBalanceRemaining;
	}
	
    public boolean showStock()
    {
		return mShowStock;
	}
    
    public void setShowStock( boolean showStock )
    {
    	mShowStock = showStock;
    }
    
    public int getStockId()
    {
		return mStockId;
	}
    
    public void setStockId( int stockId )
    {
    	mStockId = stockId;
    }
    
    public String getStockCode()
    {
		return mStockCode;
	}
    
    public void setStockCode( String stockCode )
    {
    	mStockCode = stockCode;
    }
    
    public String getStockDescription()
    {
		return mStockDescription;
	}
    
    public void setStockDescription( String stockDescription )
    {
    	mStockDescription = stockDescription;
    }
	
    /**
     * Accessor pair for the flag that leads the inventory location and item type fields.
     */
    public boolean isICFA()
    {
		return mIsICFA;
	}
    
    public void setIsICFA( boolean isICFA )
    {
    	mIsICFA = isICFA;
    }
    
    public int getInventoryLocationId()
    {
		return mInventoryLocationId;
	}
    
    public void setInventoryLocationId( int inventoryLocationId )
    {
    	mInventoryLocationId = inventoryLocationId;
    }
    
    public String getInventoryLocationCode()
    {
		return mInventoryLocationCode;
	}
    
    public void setInventoryLocationCode( String inventoryLocationCode )
    {
    	mInventoryLocationCode = inventoryLocationCode;
    }
    
    public String getInventoryLocationDescription()
    {
		return mInventoryLocationDescription;
	}
    
    public void setInventoryLocationDescription( String inventoryLocationDescription )
    {
    	mInventoryLocationDescription = inventoryLocationDescription;
    }
    
    public int getItemTypeId()
    {
		return mItemTypeId;
	}
    
    public void setItemTypeId( int itemTypeId )
    {
    	mItemTypeId = itemTypeId;
    }
    
    public String getItemTypeCode()
    {
		return mItemTypeCode;
	}
    
    public void setItemTypeCode( String itemTypeCode )
    {
    	mItemTypeCode = itemTypeCode;
    }
    
    public String getItemTypeDescription()
    {
		return mItemTypeDescription;
	}
    
    public void setItemTypeDescription( String itemTypeDescription )
    {
    	mItemTypeDescription = itemTypeDescription;
    }
    
    public boolean showTax1()
    {
		return mShowTax1;
	}
    
    public void setShowTax1( boolean showTax1 )
    {
    	mShowTax1 = showTax1;
    }
    
    public double getTax1()
    {
		return mTax1;
	}
    
    public void setTax1( double tax1 )
    {
    	mTax1 = tax1;
    }
    
    public String getTranTypeCode()
    {
		return mTranTypeCode;
	}
    
    public void setTranTypeCode( String tranTypeCode )
    {
    	mTranTypeCode = tranTypeCode;
    }
    
    public String getTranTypeDescription()
    {
		return mTranTypeDescription;
	}
    
    public void setTranTypeDescription( String tranTypeDescription )
    {
    	mTranTypeDescription = tranTypeDescription;
    }
    
    public double getTranGross()
    {
		return mTranGross;
	}
    
    /**
     * Independent of quantity and unit price; setting it does not change getTotal.
     */
    public void setTranGross( double tranGross )
    {
    	mTranGross = tranGross;
    }
	
    public String getTaxRateCode()
    {
		return mTaxRateCode;
	}
    
    public void setTaxRateCode( String taxRateCode )
    {
    	mTaxRateCode = taxRateCode;
    }
    
    public String getTaxRateDescription()
    {
		return mTaxRateDescription;
	}
    
    public void setTaxRateDescription( String taxRateDescription )
    {
    	mTaxRateDescription = taxRateDescription;
    }
	
    public boolean showTax2()
    {
		return mShowTax2;
	}
    
    public void setShowTax2( boolean showTax2 )
    {
    	mShowTax2 = showTax2;
    }
    
    public double getTax2()
    {
		return mTax2;
	}
    
    public void setTax2( double tax2 )
    {
    	mTax2 = tax2;
    }
	
    public boolean showUnit()
    {
		return mShowUnit;
	}
    
    public void setShowUnit( boolean showUnit )
    {
    	mShowUnit = showUnit;
    }
    
    public int getUnitId()
    {
		return mUnitId;
	}
    
    public void setUnitId( int unitId )
    {
    	mUnitId = unitId;
    }
    
    public String getUnitCode()
    {
		return mUnitCode;
	}
    
    public void setUnitCode( String unitCode )
    {
    	mUnitCode = unitCode;
    }
    
    public String getUnitDescription()
    {
		return mUnitDescription;
	}
    
    public void setUnitDescription( String unitDescription )
    {
    	mUnitDescription = unitDescription;
    }
    
    /**
     * Appends without null or duplicate checks, so the same column can appear twice; list order is
     * call order.
     */
    public void addColumn( PoDetailColumn column )
    {
    	mColumns.add( column );
    }
    
    /**
     * Returns the live list rather than a copy; a caller adding or removing entries changes this
     * line's columns directly.
     */
    public ArrayList<PoDetailColumn> getColumns()
    {
    	return mColumns;
    }
    
    /**
     * Computes quantity times unit price on each call and autoboxes the product into a Double,
     * which is never null: quantity 4 and unit price 2.5 give 10.0, and a zero quantity gives 0.0.
     * Tax1, tax2 and tran gross are not included.
     */
    public Double getTotal()
    {
    	return mQuantity * mUnitPrice;
    }
    
}
