/*
 * Groups monthly spending totals under one currency code; it does not implement Serializable.
 */
package com.evremex.payscan.classes;

import java.util.ArrayList;

public class VendorSpending {

	private String mCurrencyCode = "";
	private ArrayList<MonthlyTotal> mMonthlyTotals = new ArrayList<>();

	public ArrayList<MonthlyTotal> getMonthlyTotals() { return mMonthlyTotals; }
	public void setMonthlyTotals(ArrayList<MonthlyTotal> value) { mMonthlyTotals = value; }
	public String getCurrencyCode() { return mCurrencyCode; }
	public void setCurrencyCode(String value) { mCurrencyCode = value; }
	
	/**
	 * Non-static inner class, so each total needs an enclosing VendorSpending. Month and year are
	 * unchecked ints, so their range and base come from whoever fills them.
	 */
	public class MonthlyTotal {
		private int mMonth = 0;
		private int mYear = 0;
		private double mValue = 0.00;
		
		public int getMonth() { return mMonth; }
		public void setMonth(int value) { mMonth = value; }
		public int getYear() { return mYear; }
		public void setYear(int value) { mYear = value; }
		public double getValue() { return mValue; }
		public void setValue(double value) { mValue = value; }
		
	}
	
	public VendorSpending() {
	}
	
}
