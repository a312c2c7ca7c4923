/*
 * Holds one summary row for a payable list: payee, amount, currency, invoice and due dates,
 * property and an error message. It also carries separate checked, show-check and selected flags
 * and a Common.ListItemState value. Apart from setIsOverbudget, every setter stores its argument
 * unchanged. Strings start as "" and dates start as null.
 */
package com.evremex.payscan.classes;

import com.evremex.payscan.util.Common;

import java.io.Serializable;
import java.util.Calendar;

public class PayableListItem implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private int mPayableId = 0;
	private int mPayeeId = 0;
	private String mPayeeCode = "";
	private String mPayeeName = "";
	private double mTotalAmount = 0;
	/**
	 * Named TranCurrency here, while Payable names the matching field TranCurrencyCode.
	 */
	private String mTranCurrency = "";
	private String mInvoiceNumber = "";
	private Calendar mInvoiceDate = null;
	private Calendar mDueDate = null;
	private String mExpenseType = "";
	private String mErrorMessage = "";
	private String mPropertyCode = "";
	private String mPropertyName = "";
	private boolean mIsOverbudget = false;
	/**
	 * The checked, show-check and selected flags are independent: no setter changes more than its
	 * own flag, so keeping them consistent is up to the caller.
	 */
	private boolean mIsChecked = false;
	private boolean mShowCheck = false;
	private boolean mIsSelected = false;
	/**
	 * Starts at the DEFAULT constant of Common.ListItemState; setListItemState can replace it,
	 * including with null.
	 */
	private Common.ListItemState mListItemState = Common.ListItemState.DEFAULT;

	public PayableListItem () {
		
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

	public boolean isSelected() {
		return mIsSelected;
	}

	public void setSelected(boolean selected) {
		this.mIsSelected = selected;
	}
	
	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.mErrorMessage = errorMessage;
	}

	public Common.ListItemState getListItemState() {
		return mListItemState;
	}

	public void setListItemState(Common.ListItemState listItemState) {
		this.mListItemState = listItemState;
	}

	public int getPayableId() {
		return mPayableId;
	}

	public void setPayableId(int payableId) {
		this.mPayableId = payableId;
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

	public double getTotalAmount() {
		return mTotalAmount;
	}

	public void setTotalAmount(double totalAmount) {
		this.mTotalAmount = totalAmount;
	}

	public String getTranCurrency() {
		return mTranCurrency;
	}

	public void setTranCurrency(String tranCurrency) {
		this.mTranCurrency = tranCurrency;
	}

	public String getInvoiceNumber() {
		return mInvoiceNumber;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.mInvoiceNumber = invoiceNumber;
	}

	public Calendar getInvoiceDate() {
		return mInvoiceDate;
	}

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
	
	public boolean isOverbudget() {
		return mIsOverbudget;
	}

	/**
	 * Parses text instead of taking a boolean. compareToIgnoreCase returns 0 only for "false" in
	 * any letter case, so "FALSE" gives false, while "true", "0", "no" and "" all give true. A
	 * null argument throws NullPointerException because a method is called on it.
	 */
	public void setIsOverbudget(String isOverbudget) {
		this.mIsOverbudget = isOverbudget.compareToIgnoreCase("False") == 0 ? false
				: true;
	}

	public boolean isChecked() {
		return mIsChecked;
	}

	public void setChecked(boolean isChecked) {
		this.mIsChecked = isChecked;
	}

	/**
	 * Uses a get prefix, unlike isChecked and isSelected, so code that finds accessors by name
	 * must expect getShowCheck.
	 */
	public boolean getShowCheck() {
		return mShowCheck;
	}

	public void setShowCheck(boolean showCheck) {
		this.mShowCheck = showCheck;
	}
}
