/*
 * Serializable record of one vendor: code and company, address and contact details, payment
 * settings and flags, currency, memo and notes, and two expiration dates. Members are plain
 * getters and setters. The only processing is that the address, city, state and zip setters trim
 * their input; every other setter stores its value unchanged. Text fields start empty, flags
 * false, the signature threshold zero and both dates null.
 */
package com.evremex.payscan.classes;

import java.io.Serializable;
import java.util.Calendar;

public class Vendor implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized vendors readable after compatible changes to the
	 * fields.
	 */
	private static final long serialVersionUID = 1L;
	
	private String mVendorCode = "";
	private String mVendorCompany = "";
	private String mAddress1 = "";
	private String mAddress2 = "";
	private String mAddress3 = "";
	private String mCity = "";
	private String mState = "";
	private String mZipCode = "";
	private String mOfficePhone = "";
	private String mHomePhone = "";
	private String mEmail = "";
	private String mContact = "";
	private String mURL = "";
	/**
	 * Payment method is free text, and nothing here restricts it to a set of values.
	 */
	private String mPaymentMethod = "";
	private boolean mConsolidate = false;
	private boolean mCheckMemoFromInvoice = false;
	private boolean mHoldPayments = false;
	private boolean mPoRequired = false;
	private boolean mNoSignature = false;
	/**
	 * Held as a double with no checks on sign or scale; how it relates to mNoSignature is left to
	 * the code that reads both.
	 */
	private double mNoSignatureOnChecksOver = 0.00;
	private String mCurrencyCode = "";
	private boolean mNoDuplicateInvoiceOnSameDate = false;
	private String mMemo = "";
	private String mNotes = "";
	/**
	 * Both expiration dates start null, so callers must check for null before reading or
	 * formatting them.
	 */
	private Calendar mLiabilityExpiration = null;
	private Calendar mWorkersCompExpiration = null;
	
	public String getPaymentMethod() { return mPaymentMethod; }
	public void setPaymentMethod(String value) { mPaymentMethod = value; }
	public boolean isConsolidate() { return mConsolidate; }
	public void setConsolidate(boolean value) { mConsolidate = value; }
	public boolean isCheckMemoFromInvoice() { return mCheckMemoFromInvoice; }
	public void setCheckMemoFromInvoice(boolean value) { mCheckMemoFromInvoice = value; }
	public boolean isHoldPayments() { return mHoldPayments; }
	public void setHoldPayments(boolean value) { mHoldPayments = value; }
	public boolean isPoRequired() { return mPoRequired; }
	public void setPoRequired(boolean value) { mPoRequired = value; }
	public boolean isNoSignature() { return mNoSignature; }
	public void setNoSignature(boolean value) { mNoSignature = value; }
	public double getNoSignatureOnChecksOver() { return mNoSignatureOnChecksOver; }
	public void setNoSignatureOnChecksOver(double value) { mNoSignatureOnChecksOver = value; }
	public String getCurrencyCode() { return mCurrencyCode; }
	public void setCurrencyCode(String value) { mCurrencyCode = value; }
	public boolean isNoDuplicateInvoiceOnSameDate() { return mNoDuplicateInvoiceOnSameDate; }
	public void setNoDuplicateInvoiceOnSameDate(boolean value) { mNoDuplicateInvoiceOnSameDate = value; }
	public String getMemo() { return mMemo; }
	public void setMemo(String value) { mMemo = value; }

	public String getVendorCode() { return mVendorCode; }
	public void setVendorCode(String value) { mVendorCode = value; }
	public String getVendorCompany() { return mVendorCompany; }
	public void setVendorCompany(String value) { mVendorCompany = value; }
	public String getAddress1() { return mAddress1; }
	/**
	 * Trimming calls a method on the argument, so a null address, city, state or zip throws
	 * NullPointerException instead of being stored.
	 */
	public void setAddress1(String value) { mAddress1 = value.trim(); }
	public String getAddress2() { return mAddress2; }
	public void setAddress2(String value) { mAddress2 = value.trim(); }
	public String getAddress3() { return mAddress3; }
	public void setAddress3(String value) { mAddress3 = value.trim(); }
	public String getCity() { return mCity; }
	public void setCity(String value) { mCity = value.trim(); }
	public String getState() { return mState; }
	public void setState(String value) { mState = value.trim(); }
	public String getZipCode() { return mZipCode; }
	public void setZipCode(String value) { mZipCode = value.trim(); }
	public String getOfficePhone() { return mOfficePhone; }
	/**
	 * Phone, email, contact and URL are stored exactly as given, surrounding spaces included.
	 */
	public void setOfficePhone(String value) { mOfficePhone = value; }
	public String getHomePhone() { return mHomePhone; }
	public void setHomePhone(String value) { mHomePhone = value; }
	public String getEmail() { return mEmail; }
	public void setEmail(String value) { mEmail = value; }
	public String getContact() { return mContact; }
	public void setContact(String value) { mContact = value; }
	public String getURL() { return mURL; }
	public void setURL(String value) { mURL = value; }
	
	public String getNotes() { return mNotes; }
	public void setNotes(String value) { mNotes = value; }
	/**
	 * The getter names drop "Expiration" while the setters keep it, so the pairs are
	 * getLiability/setLiabilityExpiration and getWorkersComp/setWorkersCompExpiration. Each getter
	 * returns the stored Calendar itself, so changes to it change this vendor.
	 */
	public Calendar getLiability() { return mLiabilityExpiration; }
	public void setLiabilityExpiration(Calendar value) { mLiabilityExpiration = value; }
	public Calendar getWorkersComp() { return mWorkersCompExpiration; }
	public void setWorkersCompExpiration(Calendar value) { mWorkersCompExpiration = value; }

	
}
