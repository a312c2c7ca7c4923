/*
 * Requests one invoice register record from a web service by id and builds an Ir, with its detail
 * lines and their extra columns, from the XML reply. The caller sets the id with setIrId and calls
 * invoiceRegister. That method posts the request through WebServiceUtil.HttpPost and, if the reply
 * is not empty, parses it with this same object as the SAX handler. During the parse, characters
 * gathers text into a shared buffer, and endElement takes the trimmed text and routes it by
 * element name to the header Ir, the current IrDetail or the current DetailColumn. startElement
 * only opens new detail and column objects. Results and any reported error are then read through
 * the getters. State builds up across calls, so a second invoiceRegister on the same instance adds
 * more details to the same list and overwrites header fields.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.DetailColumn;
import com.evremex.payscan.classes.Ir;
import com.evremex.payscan.classes.IrDetail;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IrWs extends DefaultHandler {

	/**
	 * Copied from TranCurrency and stamped onto each detail when its IRDetail element closes, so a
	 * detail gets whichever currency was last seen before it closed, or null if none was seen yet.
	 */
	private String mIrCurrencyCode;
	/**
	 * Detail line being filled; it is replaced at each IRDetail start and not cleared at its end,
	 * so detail-level tags must appear inside an IRDetail element.
	 */
	private IrDetail mIrDetail;
	/**
	 * Column being filled; it is set to null when its Column element closes, so DataColumnName,
	 * Code, Description and Value are only expected inside a Column.
	 */
	private DetailColumn mIrDetailColumn;
	/**
	 * Sent as invoiceRegisterId; it stays 0 unless setIrId is called before invoiceRegister.
	 */
	private int mIrId = 0;
	/**
	 * Header object filled in place by the parse; getIr returns this same instance rather than a
	 * new one.
	 */
	private final Ir mIr = new Ir();
	/**
	 * Collects the details in document order; this same list object is handed to mIr when
	 * IRDetails closes, so both refer to one list.
	 */
	private final ArrayList<IrDetail> mIrDetailList = new ArrayList<IrDetail>();
	/**
	 * Holds all character data since the last end tag, including whitespace before a child's start
	 * tag, which is why endElement trims before using it.
	 */
	private StringBuilder mBuilder = new StringBuilder();
	/**
	 * Stays ApplicationError unless an ErrorCode element is parsed, so an empty reply or a reply
	 * without that element still reports ApplicationError.
	 */
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
	/**
	 * Empty until an ErrorMessage element is parsed or setErrorMessage is called; whichever
	 * happens later wins.
	 */
	private String mErrorMessage = "";
	
	public void setIrId(int irId) {
		mIrId = irId;
	}
	
	public Ir getIr() {
		return mIr;
	}

	public WebServiceUtil.WebServiceErrorCode getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		mErrorMessage = errorMessage;
	}
	
	/**
	 * Only two elements create new objects here; this check uses case-sensitive equals while
	 * endElement matches ignoring case, so closing tags and opening tags must use the exact names
	 * IRDetail and Column for a fresh object to exist. localName is filled because the factory is
	 * namespace-aware.
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
		if (localName.equals("IRDetail")) {
			mIrDetail = new IrDetail();
		} else if (localName.equals("Column")) {
			mIrDetailColumn = new DetailColumn();
		}
	}
	
	/**
	 * Reads and then resets the buffer before dispatching, so each element's text is used once and
	 * a parent sees only the text after its last child closed. Names are compared as whole strings
	 * ignoring case, so IRId, IRDetailId and IRDetails each reach their own branch.
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		String property = mBuilder.toString().trim();

		mBuilder = new StringBuilder();
		
		// Numeric fields fall back to 0 when the text is empty or not a number; for example, an
		// empty IRId element trims to "", parseInt throws, and the id becomes 0.
		if (localName.equalsIgnoreCase("IRId")) {
			try {
				mIr.setIRId(Integer.parseInt(property));
			} catch (NumberFormatException e) {
				mIr.setIRId(0);
			}
		} else if (localName.equalsIgnoreCase("ShowCompany")) {
			// Boolean.parseBoolean yields true only for "true" in any letter case; values such as
			// "1" or "yes" become false.
			mIr.setShowCompany(Boolean.parseBoolean(property));
		} else if (localName.equalsIgnoreCase("CompanyId")) {
			try {
				mIr.setCompanyId(Integer.parseInt(property));
			} catch (Exception e) {
				mIr.setCompanyId(0);
			}
		} else if (localName.equalsIgnoreCase("CompanyCode")) {
			mIr.setCompanyCode(property);
		} else if (localName.equalsIgnoreCase("CompanyDescription")) {
			mIr.setCompanyDescription(property);
		} else if (localName.equalsIgnoreCase("ShowFundingEntity")) {
			mIr.setShowFundingEntity(Boolean.parseBoolean(property));
		} else if (localName.equalsIgnoreCase("FundingEntityId")) {
			try {
				mIr.setFundingEntityId(Integer.parseInt(property));
			} catch (Exception e) {
				mIr.setFundingEntityId(0);
			}			
		} else if (localName.equalsIgnoreCase("FundingEntityCode")) {
			mIr.setFundingEntityCode(property);
		} else if (localName.equalsIgnoreCase("FundingEntityDescription")) {
			mIr.setFundingEntityDescription(property);
		} else if (localName.equalsIgnoreCase("PayeeType")) {
			// Payee type is matched ignoring case, and anything unrecognised, including empty
			// text, falls back to VENDOR; for example "Landlord" becomes VENDOR.
			if (property.equalsIgnoreCase("Tenant")) {
				mIr.setPayeeType(Common.PayeeType.TENANT);
			} else if (property.equalsIgnoreCase("PropertyOwner")) {
				mIr.setPayeeType(Common.PayeeType.PROPERTY_OWNER);
			} else if (property.equalsIgnoreCase("Vendor")) {
				mIr.setPayeeType(Common.PayeeType.VENDOR);
			} else if (property.equalsIgnoreCase("Prospect")) {
				mIr.setPayeeType(Common.PayeeType.PROSPECT);
			} else if (property.equalsIgnoreCase("Employee")) {
				mIr.setPayeeType(Common.PayeeType.EMPLOYEE);
			} else if (property.equalsIgnoreCase("Roommate")) {
				mIr.setPayeeType(Common.PayeeType.ROOMMATE);
			} else if (property.equalsIgnoreCase("Customer")) {
				mIr.setPayeeType(Common.PayeeType.CUSTOMER);
			} else {
				mIr.setPayeeType(Common.PayeeType.VENDOR);
			}
		} else if (localName.equalsIgnoreCase("VendorId")) {
			try {
				mIr.setPayeeId(Integer.parseInt(property));
			} catch (NumberFormatException e) {
				mIr.setPayeeId(0);
			}	
		} else if (localName.equalsIgnoreCase("VendorName")) {
			mIr.setPayeeName(property);
		} else if (localName.equalsIgnoreCase("VendorAddress1")) {
			mIr.setPayeeAddress1(property);
		} else if (localName.equalsIgnoreCase("VendorAddress2")) {
			mIr.setPayeeAddress2(property);
		} else if (localName.equalsIgnoreCase("VendorAddress3")) {
			mIr.setPayeeAddress3(property);
		} else if (localName.equalsIgnoreCase("VendorCity")) {
			mIr.setPayeeCity(property);
		} else if (localName.equalsIgnoreCase("VendorState")) {
			mIr.setPayeeState(property);
		} else if (localName.equalsIgnoreCase("VendorZipCode")) {
			mIr.setPayeeZipCode(property);
		} else if (localName.equalsIgnoreCase("VendorOfficePhone")) {
			mIr.setPayeeOfficePhone(property);
		} else if (localName.equalsIgnoreCase("VendorEmail")) {
			mIr.setPayeeEmail(property);
		} else if (localName.equalsIgnoreCase("TotalAmount")) {
			try {
				// Decimal fields fall back to 0.0 on empty or malformed text, for example "12,50"
				// fails Double.parseDouble and gives 0.0.
				mIr.setTotalAmount(Double.parseDouble(property));
			} catch (NumberFormatException e) {
				mIr.setTotalAmount(0.0);
			}
		} else if (localName.equalsIgnoreCase("TranCurrency")) {
			// Also kept for the detail lines, which take their currency from the header rather
			// than from their own elements.
			mIr.setTranCurrency(property);
			mIrCurrencyCode = property;
		} else if (localName.equalsIgnoreCase("InvoiceNumber")) {
			mIr.setInvoiceNumber(property);
		} else if (localName.equalsIgnoreCase("InvoiceDate")) {
			// Conversion of date text, and how it treats empty or unexpected formats, is left to
			// Formatter.fromStringToCalendar.
			mIr.setInvoiceDate(Formatter.fromStringToCalendar(property));
		} else if (localName.equalsIgnoreCase("DueDate")) {
			mIr.setDueDate(Formatter.fromStringToCalendar(property));
		} else if (localName.equalsIgnoreCase("ExpenseType")) {
			mIr.setExpenseType(property);
		} else if (localName.equalsIgnoreCase("IsValid")) {
			// Compared to "True" ignoring case, which gives the same result as parseBoolean for
			// this text.
			mIr.setIsValid(property.equalsIgnoreCase("True"));
		} else if (localName.equalsIgnoreCase("CreatedByUserId")) {
			try {
				mIr.setCreatedByUserId(Integer.parseInt(property));
			} catch (NumberFormatException e) {
				mIr.setCreatedByUserId(0);
			}
		} else if (localName.equalsIgnoreCase("CreatedByUserCode")) {
			mIr.setCreatedByUserCode(property);
		} else if (localName.equalsIgnoreCase("WorkflowId")) {
			try {
				mIr.setWorkflowId(Integer.parseInt(property));
			} catch (NumberFormatException e) {
				mIr.setWorkflowId(0);
			}
		} else if (localName.equalsIgnoreCase("WorkflowName")) {
			mIr.setWorkflowName(property);
		} else if (localName.equalsIgnoreCase("CurrentWorkflowStepId")) {
			try {
				mIr.setCurrentWorkflowStepId(Integer.parseInt(property));
			} catch (NumberFormatException e) {
				mIr.setCurrentWorkflowStepId(0);
			}
		} else if (localName.equalsIgnoreCase("CurrentWorkflowStepName")) {
			mIr.setCurrentWorkflowStepName(property);
		} else if (localName.equalsIgnoreCase("ImageCount")) {
			try {
				mIr.setImageCount(Integer.parseInt(property));
			} catch (NumberFormatException e) {
				mIr.setImageCount(0);
			}
		} else if (localName.equalsIgnoreCase("IsOverbudget")) {
			// Unlike the other flags, IsOverbudget is stored as the raw trimmed string.
			mIr.setIsOverbudget(property);
		} else if (localName.equalsIgnoreCase("IRNotes")) {
			mIr.setIRNotes(property);
		} else if (localName.equalsIgnoreCase("OwnerId")) {
			try {
				mIr.setOwnerId(Integer.parseInt(property));
			} catch (NumberFormatException e) {
				mIr.setOwnerId(0);
			}
		} else if (localName.equalsIgnoreCase("OwnerCode")) {
			mIr.setOwnerCode(property);
		} else if (localName.equalsIgnoreCase("OwnerName")) {
			mIr.setOwnerName(property);
		} else if (localName.equalsIgnoreCase("PostMonth")) {
			mIr.setPostMonth(Formatter.fromStringToCalendar(property));
		} else if (localName.equalsIgnoreCase("Type")) {
			mIr.setType(property);
		} else if (localName.equalsIgnoreCase("PaymentMethod")) {
			mIr.setPaymentMethod(property);
		} else if (localName.equalsIgnoreCase("CashAccountId")) {
			try {
				mIr.setCashAccountId(Integer.parseInt(property));
			} catch (Exception e) {
				mIr.setCashAccountId(0);
			}
		} else if (localName.equalsIgnoreCase("CashAccountCode")) {
			mIr.setCashAccountCode(property);
		} else if (localName.equalsIgnoreCase("CashAccountDescription")) {
			mIr.setCashAccountDescription(property);
		} else if (localName.equalsIgnoreCase("APAccountId")) {
			try {
				mIr.setApAccountId(Integer.parseInt(property));
			} catch (Exception e) {
				mIr.setApAccountId(0);
			}
		} else if (localName.equalsIgnoreCase("APAccountCode")) {
			mIr.setApAccountCode(property);
		} else if (localName.equalsIgnoreCase("APAccountDescription")) {
			mIr.setApAccountDescription(property);
		} else if (localName.equalsIgnoreCase("BatchId")) {
			try {
				mIr.setBatchId(Integer.parseInt(property));
			} catch (NumberFormatException e) {
				mIr.setBatchId(0);
			}
		} else if (localName.equalsIgnoreCase("InvoiceStatus")) {
			mIr.setInvoiceStatus(property);
		} else if (localName.equalsIgnoreCase("WorkflowStatus")) {
			mIr.setWorkflowStatus(property);
		} else if (localName.equalsIgnoreCase("AttachmentCount")) {
			try {
				mIr.setAttachmentCount(Integer.parseInt(property));
			} catch (Exception e) {
				mIr.setAttachmentCount(0);
			}
		} else if (localName.equalsIgnoreCase("DisplayTypeId")) {
			try {
				mIr.setDisplayTypeId(Integer.parseInt(property));
			} catch (Exception e) {
				mIr.setDisplayTypeId(0);
			}
		} else if (localName.equalsIgnoreCase("DisplayTypeDescription")) {
			mIr.setDisplayTypeDescription(property);
		} else if (localName.equalsIgnoreCase("ShowOwner")) {
			mIr.setShowOwner(Boolean.parseBoolean(property));
		} else if (localName.equalsIgnoreCase("ShowFromTo")) {
			mIr.setShowFromTo(Boolean.parseBoolean(property));
		} else if (localName.equalsIgnoreCase("FromDate")) {
			mIr.setFromDate(Formatter.fromStringToCalendar(property));
		} else if (localName.equalsIgnoreCase("ToDate")) {
			mIr.setToDate(Formatter.fromStringToCalendar(property));
		} else if (localName.equalsIgnoreCase("IRDetails")) {
			// IRDetails closes after all its children, so by then the list holds every detail; if
			// no IRDetails element arrives, this parse never attaches the list to mIr.
			mIr.setIrDetails(mIrDetailList);
		} else if (localName.equalsIgnoreCase("IRDetail")) {
			// Stamps the header currency and appends the finished detail, preserving the order the
			// details appear in the reply.
			mIrDetail.setTranCurrency(mIrCurrencyCode);
			mIrDetailList.add(mIrDetail);
		} else if (localName.equalsIgnoreCase("IRDetailId")) {
			try {
				// Detail fields from here on are written into the most recently started IrDetail.
				mIrDetail.setIRDetailId(Integer.parseInt(property));
			} catch (NumberFormatException e) {
				mIrDetail.setIRDetailId(0);
			}
		} else if (localName.equalsIgnoreCase("PropertyId")) {
			try {
				mIrDetail.setPropertyId(Integer.parseInt(property));
			} catch (NumberFormatException e) {
				mIrDetail.setPropertyId(0);
			}
		} else if (localName.equalsIgnoreCase("PropertyCode")) {
			mIrDetail.setPropertyCode(property);
		} else if (localName.equalsIgnoreCase("PropertyName")) {
			mIrDetail.setPropertyName(property);
		} else if (localName.equalsIgnoreCase("IRDetailNotes")) {
			mIrDetail.setNotes(property);
		} else if (localName.equalsIgnoreCase("DetailAmount")) {
			try {
				mIrDetail.setDetailAmount(Double.parseDouble(property));
			} catch (NumberFormatException e) {
				mIrDetail.setDetailAmount(0.0);
			}
		} else if (localName.equalsIgnoreCase("AccountId")) {
			try {
				mIrDetail.setAccountId(Integer.parseInt(property));
			} catch (NumberFormatException e) {
				mIrDetail.setAccountId(0);
			}
		} else if (localName.equalsIgnoreCase("AccountCode")) {
			mIrDetail.setAccountCode(property);
		} else if (localName.equalsIgnoreCase("AccountDescription")) {
			mIrDetail.setAccountDescription(property);
		} else if (localName.equalsIgnoreCase("IRDetailNoteLabel")) {
			mIrDetail.setNotes1Label(property);
		} else if (localName.equalsIgnoreCase("ShowPO")) {
			mIrDetail.setShowPo(Boolean.parseBoolean(property));
		} else if (localName.equalsIgnoreCase("POId")) {
			try {
				mIrDetail.setPoId(Integer.parseInt(property));
			} catch (Exception e) {
				mIrDetail.setPoId(0);
			}
		} else if (localName.equalsIgnoreCase("POCode")) {
			mIrDetail.setPoCode(property);
		} else if (localName.equalsIgnoreCase("ShowJobCost")) {
			mIrDetail.setShowJobCost(Boolean.parseBoolean(property));
		} else if (localName.equalsIgnoreCase("JobId")) {
			try {
				mIrDetail.setJobId(Integer.parseInt(property));
			} catch (Exception e) {
				mIrDetail.setJobId(0);
			}
		} else if (localName.equalsIgnoreCase("JobCode")) {
			mIrDetail.setJobCode(property);
		} else if (localName.equalsIgnoreCase("JobDescription")) {
			mIrDetail.setJobDescription(property);
		} else if (localName.equalsIgnoreCase("CategoryId")) {
			try {
				// CategoryId, CategoryCode and CategoryDescription fill the job category fields of
				// the detail.
				mIrDetail.setJobCategoryId(Integer.parseInt(property));
			} catch (Exception e) {
				mIrDetail.setJobCategoryId(0);
			}
		} else if (localName.equalsIgnoreCase("CategoryCode")) {
			mIrDetail.setJobCategoryCode(property);
		} else if (localName.equalsIgnoreCase("CategoryDescription")) {
			mIrDetail.setJobCategoryDescription(property);
		} else if (localName.equalsIgnoreCase("ShowContract")) {
			mIrDetail.setShowContract(Boolean.parseBoolean(property));
		} else if (localName.equalsIgnoreCase("ContractId")) {
			try {
				mIrDetail.setContractId(Integer.parseInt(property));
			} catch (Exception e) {
				mIrDetail.setContractId(0);
			}
		} else if (localName.equalsIgnoreCase("ContractCode")) {
			mIrDetail.setContractCode(property);
		} else if (localName.equalsIgnoreCase("ContractDescription")) {
			mIrDetail.setContractDescription(property);
		} else if (localName.equalsIgnoreCase("Show2ndVendor")) {
			mIrDetail.setShowVendor2(Boolean.parseBoolean(property));
		} else if (localName.equalsIgnoreCase("Vendor2Id")) {
			try {
				mIrDetail.setVendor2Id(Integer.parseInt(property));
			} catch (Exception e) {
				mIrDetail.setVendor2Id(0);
			}
		} else if (localName.equalsIgnoreCase("Vendor2Code")) {
			mIrDetail.setVendor2Code(property);
		} else if (localName.equalsIgnoreCase("Vendor2Description")) {
			mIrDetail.setVendor2Description(property);
		} else if (localName.equalsIgnoreCase("ShowCostCode")) {
			mIrDetail.setShowCostCode(Boolean.parseBoolean(property));
		} else if (localName.equalsIgnoreCase("CostCodeId")) {
			try {
				mIrDetail.setCostCodeId(Integer.parseInt(property));
			} catch (Exception e) {
				mIrDetail.setCostCodeId(0);
			}
		} else if (localName.equalsIgnoreCase("CostCodeCode")) {
			mIrDetail.setCostCodeCode(property);
		} else if (localName.equalsIgnoreCase("CostCodeDescription")) {
			mIrDetail.setCostCodeDescription(property);
		} else if (localName.equalsIgnoreCase("ShowQuantityAmount")) {
			mIrDetail.setShowQuantityAmount(Boolean.parseBoolean(property));
		} else if (localName.equalsIgnoreCase("QuantityOrdered")) {
			try {
				mIrDetail.setQuantityOrdered(Double.parseDouble(property));
			} catch (Exception e) {
				mIrDetail.setQuantityOrdered(0.0);
			}
		} else if (localName.equalsIgnoreCase("UnitPrice")) {
			try {
				mIrDetail.setUnitPrice(Double.parseDouble(property));
			} catch (Exception e) {
				mIrDetail.setUnitPrice(0.0);
			}
		} else if (localName.equalsIgnoreCase("ShowRetention")) {
			mIrDetail.setShowRetention(Boolean.parseBoolean(property));
		} else if (localName.equalsIgnoreCase("RetentionAccountId")) {
			try {
				mIrDetail.setRetentionAccountId(Integer.parseInt(property));
			} catch (Exception e) {
				mIrDetail.setRetentionAccountId(0);
			}
		} else if (localName.equalsIgnoreCase("RetentionAccountCode")) {
			mIrDetail.setRetentionAccountCode(property);
		} else if (localName.equalsIgnoreCase("RetentionAccountDescription")) {
			mIrDetail.setRetentionAccountDescription(property);
		} else if (localName.equalsIgnoreCase("RetentionAccountAmount")) {
			try {
				// RetentionAccountAmount feeds the detail's retention amount rather than an
				// account field.
				mIrDetail.setRetentionAmount(Double.parseDouble(property));
			} catch (Exception e) {
				mIrDetail.setRetentionAmount(0.0);
			}
		} else if (localName.equalsIgnoreCase("ShowUnits")) {
			mIrDetail.setShowUnits(Boolean.parseBoolean(property));
		} else if (localName.equalsIgnoreCase("Units")) {
			try {
				mIrDetail.setUnits(Double.parseDouble(property));
			} catch (Exception e) {
				mIrDetail.setUnits(0.0);
			}
		} else if (localName.equalsIgnoreCase("ShowTax1")) {
			mIrDetail.setShowTax1(Boolean.parseBoolean(property));
		} else if (localName.equalsIgnoreCase("Tax1Label")) {
			mIrDetail.setTax1Label(property);
		} else if (localName.equalsIgnoreCase("Tax1Amount")) {
			try {
				mIrDetail.setTax1(Double.parseDouble(property));
			} catch (Exception e) {
				mIrDetail.setTax1(0.0);
			}
		} else if (localName.equalsIgnoreCase("ShowTax2")) {
			mIrDetail.setShowTax2(Boolean.parseBoolean(property));
		} else if (localName.equalsIgnoreCase("Tax2Label")) {
			mIrDetail.setTax2Label(property);
		} else if (localName.equalsIgnoreCase("Tax2Amount")) {
			try {
				mIrDetail.setTax2(Double.parseDouble(property));
			} catch (Exception e) {
				mIrDetail.setTax2(0.0);
			}
		} else if (localName.equalsIgnoreCase("ShowNotes2")) {
			mIrDetail.setShowNotes2(Boolean.parseBoolean(property));
		} else if (localName.equalsIgnoreCase("Notes2Label")) {
			mIrDetail.setNotes2Label(property);
		} else if (localName.equalsIgnoreCase("Notes2")) {
			mIrDetail.setNotes2(property);
		} else if (localName.equalsIgnoreCase("Column")) {
			// Appends the finished column to the current detail's column list and drops the
			// reference so later column subfields need a new Column start.
			mIrDetail.getColumns().add(mIrDetailColumn);
			mIrDetailColumn = null;
		} else if (localName.equalsIgnoreCase("DataColumnName")) {
			// These four generic names are only routed to the column; Description here is the
			// exact name, distinct from CompanyDescription and similar.
			mIrDetailColumn.setDataColumnName(property);
		} else if (localName.equalsIgnoreCase("Code")) {
			mIrDetailColumn.setCode(property);
		} else if (localName.equalsIgnoreCase("Description")) {
			mIrDetailColumn.setDescription(property);
		} else if (localName.equalsIgnoreCase("Value")) {
			mIrDetailColumn.setValue(property);
		} else if (localName.equalsIgnoreCase("ErrorCode")) {
			// The text is turned into an error code by WebServiceUtil.getErrorCode.
			mErrorCode = WebServiceUtil.getErrorCode(property);
		} else if (localName.equalsIgnoreCase("ErrorMessage")) {
			mErrorMessage = property;
		}
	}
	
	/**
	 * SAX may deliver one text node across several calls, so characters are appended to the buffer
	 * rather than replacing it; the loop copies ch[start] through ch[start + length - 1].
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		for (int i = start; i < start + length; i++) {
			mBuilder.append(ch[i]);
		}
	}

	// external entities in the response are never loaded
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// Every external entity reference resolves to an empty reader, so it adds no text to the
		// buffer.
		return new InputSource(new StringReader(""));
	}

	/**
	 * Requires setIrId first; if the reply is empty nothing is parsed, getIr returns the untouched
	 * Ir, and the error code stays ApplicationError. Exceptions from the post or the parser reach
	 * the caller.
	 */
	public void invoiceRegister(Activity activity) throws Exception {
		HashMap<String, String> parameters = new HashMap<String, String>();
		
		parameters.put("requestType", WebServiceUtil.WebServiceRequest.InvoiceRegister.name());
		parameters.put("invoiceRegisterId", Integer.toString(mIrId));
		// The device type is always sent as the fixed value "Tablet".
		parameters.put("mobileDeviceType", "Tablet");
		
		String response = WebServiceUtil.HttpPost(activity, parameters);
		
		if (response.length() > 0) {
			// Logs the whole reply body at info level under the tag IrWs.
			Log.i("IrWs", response);

			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser pass the unprefixed element name as localName,
			// which both startElement and endElement match on.
			spf.setNamespaceAware(true);
			// Turning off external general and parameter entities works with resolveEntity so that
			// entity references are not fetched.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = spf.newSAXParser();

			InputSource inputSource = new InputSource(new StringReader(response));
			
			// Passes this object as the handler, so the callbacks above fill this instance's
			// fields and the getters read the results once parse returns.
			sp.parse(inputSource, this);
		}
	}
}
