/*
 * Holds one row of a budget comparison table: layout data (row type, indent, name, bold flag) plus
 * an account and a fixed set of amounts for PO, invoice, payable, PTD, YTD and annual budget.
 * Unlike the neighbouring classes it implements neither Parcelable nor Serializable, so it cannot
 * be put into a Bundle or Intent as it stands. Every value is set and read independently; no
 * method computes one amount from another.
 */
package com.evremex.payscan.classes;

import com.evremex.payscan.util.Common;

public class BudgetComparisonRow {

    /**
     * Rows start as REGULAR until a caller sets another Common.BudgetComparisonRowType.
     */
    private Common.BudgetComparisonRowType  mRowType = Common.BudgetComparisonRowType.REGULAR;
    /**
     * Stored as a plain int with no range check, so a negative or very large indent is kept as
     * given.
     */
    private int     mRowIndent = 0;                    
    private String  mRowName = "";
    private boolean mBoldFont = false;    
    private String  mAccount = "";
    private double  mPOAmount = 0;
    private double  mInvoiceAmount = 0;
    private double  mPayableAmount = 0;
    private double  mPTDActual = 0;
    private double  mPTDBudget = 0;
    /**
     * Kept as its own value rather than derived from mPTDActual and mPTDBudget, so the caller must
     * set it consistently; the same holds for mYTDVariance.
     */
    private double  mPTDVariance = 0;
    private double  mYTDActual = 0;
    private double  mYTDBudget = 0;
    private double  mYTDVariance = 0;
    private double  mAnnualBudget = 0;
    
    /**
     * All amounts start at zero, so a row with nothing set shows zeros rather than blanks.
     */
    public BudgetComparisonRow() {
    }

    public Common.BudgetComparisonRowType getRowType() {
        return mRowType;
    }

    public void setRowType(Common.BudgetComparisonRowType rowType) {
        mRowType = rowType;
    }
    
    public int getRowIndent() {
        return mRowIndent;
    }

    public void setRowIndent(int rowIndent) {
        mRowIndent = rowIndent;
    }
    
    public String getRowName() {
        return mRowName;
    }

    public void setRowName(String rowName) {
        mRowName = rowName;
    }
    
    public boolean isBoldFont() {
        return mBoldFont;
    }

    public void setBoldFont(boolean font) {
        mBoldFont = font;
    }
    
    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        mAccount = account;
    }
    
    public double getPOAmount() {
        return mPOAmount;
    }

    public void setPOAmount(double poAmount) {
        mPOAmount = poAmount;
    }
    
    public double getInvoiceAmount() {
        return mInvoiceAmount;
    }

    public void setInvoiceAmount(double invoiceAmount) {
        mInvoiceAmount = invoiceAmount;
    }
    
    public double getPayableAmount() {
        return mPayableAmount;
    }

    public void setPayableAmount(double payableAmount) {
        mPayableAmount = payableAmount;
    }
    
    public double getPTDActual() {
        return mPTDActual;
    }

    public void setPTDActual(double ptdActual) {
        mPTDActual = ptdActual;
    }
    
    public double getPTDBudget() {
        return mPTDBudget;
    }

    public void setPTDBudget(double ptdBudget) {
        mPTDBudget = ptdBudget;
    }
    
    public double getPTDVariance() {
        return mPTDVariance;
    }

    public void setPTDVariance(double ptdVariance) {
        mPTDVariance = ptdVariance;
    }
    
    public double getYTDActual() {
        return mYTDActual;
    }

    public void setYTDActual(double ytdActual) {
        mYTDActual = ytdActual;
    }
    
    public double getYTDBudget() {
        return mYTDBudget;
    }

    public void setYTDBudget(double ytdBudget) {
        mYTDBudget = ytdBudget;
    }
    
    public double getYTDVariance() {
        return mYTDVariance;
    }

    public void setYTDVariance(double ytdVariance) {
        mYTDVariance = ytdVariance;
    }
    
    public double getAnnualBudget() {
        return mAnnualBudget;
    }

    /**
     * Like the other setters, accepts any double, including negative values and NaN.
     */
    public void setAnnualBudget(double annualBudget) {
        mAnnualBudget = annualBudget;
    }
  
}
