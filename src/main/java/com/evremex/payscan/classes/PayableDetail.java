/*
 * Holds one detail line of a payable: property, general ledger account, amount, notes and a list
 * of DetailColumn entries. Each setter stores its argument unchanged and each getter returns it;
 * there is no explicit constructor, so the default one leaves the initial values shown.
 */
package com.evremex.payscan.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class PayableDetail implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Held as long, while Payable holds its own key as int.
	 */
	private long mHmy = 0;
	private String mPropertyCode = "";
	private String mPropertyName = "";
	private String mGLAccountCode = "";
	private String mGLAccountDescription = "";
	/**
	 * A double, so amounts such as cents are held approximately.
	 */
	private double mAmount = 0;
	private String mNotes = "";
	private ArrayList<DetailColumn> mColumns = new ArrayList<DetailColumn>();

	public long getHmy() {
		return mHmy;
	}

	public void setHmy(long hmy) {
		this.mHmy = hmy;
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

	public String getGLAccountCode() {
		return mGLAccountCode;
	}

	public void setGLAccountCode(String glAccountCode) {
		this.mGLAccountCode = glAccountCode;
	}

	public String getGLAccountDescription() {
		return mGLAccountDescription;
	}

	public void setGLAccountDescription(String glAccountDescription) {
		this.mGLAccountDescription = glAccountDescription;
	}

	public double getAmount() {
		return mAmount;
	}

	public void setAmount(double amount) {
		this.mAmount = amount;
	}

	public String getNotes() {
		return mNotes;
	}

	public void setNotes(String notes) {
		this.mNotes = notes;
	}

	/**
	 * Returns the live list, so changes through it alter this detail; setColumns may replace it
	 * with null.
	 */
	public ArrayList<DetailColumn> getColumns() {
		return mColumns;
	}

	public void setColumns(ArrayList<DetailColumn> columns) {
		this.mColumns = columns;
	}
	
	
}
