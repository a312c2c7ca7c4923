/*
 * Fetches one payable record from the web service and builds a Payable from the XML reply, acting
 * as its own SAX handler. getPayable(Activity) posts the request using the id given to
 * setPayableId, then parses the reply with this object. As the parser walks the reply,
 * characters() buffers text, startElement opens new detail and column holders, and endElement
 * stores each field and attaches the finished holders when they close. After the call returns,
 * callers read the no-argument getPayable(), getErrorCode() and getErrorMessage().
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.DetailColumn;
import com.evremex.payscan.classes.Payable;
import com.evremex.payscan.classes.PayableDetail;
import com.evremex.payscan.util.Formatter;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PayableWs extends DefaultHandler {

	/**
	 * Sent as the payableId request parameter; it stays 0 unless setPayableId runs before
	 * getPayable(Activity).
	 */
	private int mPayableId = 0;
	/**
	 * Filled in place during parsing and never replaced or cleared by this handler, so each parsed
	 * PayableDetail is appended to its details.
	 */
	private final Payable mPayable = new Payable();
	/**
	 * Non-null only between a PayableDetail start and end tag, so Column elements and detail-level
	 * fields must appear inside one.
	 */
	private PayableDetail mPayableDetail;
	/**
	 * Set only between a Column start and end tag, which is where DataColumnName, Code,
	 * Description and Value must appear.
	 */
	private DetailColumn mPayableDetailColumn;
	/**
	 * Stays ApplicationError unless the reply contains an ErrorCode element, so an empty reply or
	 * one without that element reports this code.
	 */
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
	private String mErrorMessage = "";
	
	private StringBuilder mBuilder = new StringBuilder();
	
	public void setPayableId(int payableId) {
		mPayableId = payableId;
	}
	
	public Payable getPayable() {
		return mPayable;
	}

	public WebServiceUtil.WebServiceErrorCode getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String message) {
		mErrorMessage = message;
	}
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {

		// Only the two container elements need a fresh holder; every other value is written when
		// its element closes.
		if (localName.equals("PayableDetail")) {
			mPayableDetail = new PayableDetail();
		} else if (localName.equals("Column")) {
			mPayableDetailColumn = new DetailColumn();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		// The buffer is not cleared at startElement, so whitespace before a child tag stays in it;
		// a PayableDetail tag followed by a newline, indentation and a PropertyCode holding ABC
		// leaves newline, spaces and ABC in the buffer, and trim yields ABC.
		String value = mBuilder.toString().trim();
		// Resetting at every closing tag, container tags included, keeps one element's text out of
		// the next.
		mBuilder = new StringBuilder();
		
		if (localName.equals("PayableDetail")) {
			// The detail is attached when it closes, after its fields and columns have already
			// been set on it.
			mPayable.getDetails().add(mPayableDetail);
			mPayableDetail = null;
		} else if (localName.equals("Column")) {
			// Needs an enclosing PayableDetail, because mPayableDetail is only set inside one.
			mPayableDetail.getColumns().add(mPayableDetailColumn);
			mPayableDetailColumn = null;
		} else if (localName.equals("DataColumnName")) {
			mPayableDetailColumn.setDataColumnName(value);
		} else if (localName.equals("Code")) {
			mPayableDetailColumn.setCode(value);
		} else if (localName.equals("Description")) {
			mPayableDetailColumn.setDescription(value);
		} else if (localName.equals("Value")) {
			mPayableDetailColumn.setValue(value);
		} else if (localName.equals("PayableId")) {
			try {
				// Text that is not a plain integer, such as empty text or 12.5, stores 0 instead
				// of ending the parse; the other numeric fields below use the same fallback.
				mPayable.setHmy(Integer.parseInt(value));
			} catch (NumberFormatException e) {
				mPayable.setHmy(0);
			}
		} else if (localName.equals("PayeeId")) {
			try {
				mPayable.setPayeeId(Integer.parseInt(value));
			} catch (Exception e) {
				mPayable.setPayeeId(0);
			}
		} else if (localName.equals("PayeeCode")) {
			mPayable.setPayeeCode(value);
		} else if (localName.equals("PayeeName")) {
			mPayable.setPayeeName(value);
		} else if (localName.equals("TotalAmount")) {
			try {
				mPayable.setTotalAmount(Double.parseDouble(value));
			} catch (Exception e) {
				mPayable.setTotalAmount(0);
			}
		} else if (localName.equals("TranCurrency")) {
			mPayable.setTranCurrencyCode(value);
		} else if (localName.equals("InvoiceNumber")) {
			mPayable.setInvoiceNumber(value);
		} else if (localName.equals("InvoiceDate")) {
			mPayable.setInvoiceDate(Formatter.fromStringToCalendar(value));
		} else if (localName.equals("DueDate")) {
			mPayable.setDueDate(Formatter.fromStringToCalendar(value));
		} else if (localName.equals("ExpenseType")) {
			mPayable.setExpenseType(value);
		} else if (localName.equals("ImageCount")) {
			try {
				mPayable.setImageCount(Integer.parseInt(value));
			} catch (Exception e) {
				mPayable.setImageCount(0);
			}
		} else if (localName.equals("CreatedByUserCode")) {
			mPayable.setCreatedByUserCode(value);
		} else if (localName.equals("CreatedByUserId")) {
			try {
				mPayable.setCreatedByUserId(Integer.parseInt(value));
			} catch (Exception e) {
				mPayable.setCreatedByUserId(0);
			}
		} else if (localName.equals("PayableNotes")) {
			mPayable.setNotes(value);
		} else if (localName.equals("PayableDetailId")) {
			try {
				// Detail ids are parsed as long, so values above the int range are kept.
				mPayableDetail.setHmy(Long.parseLong(value));
			} catch (Exception e) {
				mPayableDetail.setHmy(0);
			}
		} else if (localName.equals("PropertyCode")) {
			mPayableDetail.setPropertyCode(value);
		} else if (localName.equals("PropertyName")) {
			mPayableDetail.setPropertyName(value);
		} else if (localName.equals("PayableDetailNotes")) {
			mPayableDetail.setNotes(value);
		} else if (localName.equals("PayableDetailAmount")) {
			try {
				mPayableDetail.setAmount(Double.parseDouble(value));
			} catch (NumberFormatException e) {
				mPayableDetail.setAmount(0);
			}
		} else if (localName.equals("AccountCode")) {
			mPayableDetail.setGLAccountCode(value);
		} else if (localName.equals("AccountDescription")) {
			mPayableDetail.setGLAccountDescription(value);
		} else if (localName.equals("WorkflowId")) {
			try {
				mPayable.setWorkflowId(Integer.parseInt(value));
			} catch (Exception e) {
				mPayable.setWorkflowId(0);
			}
		} else if (localName.equals("WorkflowName")) {
			mPayable.setWorkflowName(value);
		} else if (localName.equals("WorkflowStatus")) {
			mPayable.setWorkflowStatus(value);
		} else if (localName.equals("CurrentWorkflowStepId")) {
			try {
				mPayable.setCurrentWorkflowStepId(Integer.parseInt(value));
			} catch (Exception e) {
				mPayable.setCurrentWorkflowStepId(0);
			}
		} else if (localName.equals("CurrentWorkflowStepName")) {
			mPayable.setCurrentWorkflowStepName(value);
		} else if (localName.equals("PayeeAddress1")) {
			mPayable.setPayeeAddress1(value);
		} else if (localName.equals("PayeeAddress2")) {
			mPayable.setPayeeAddress2(value);
		} else if (localName.equals("PayeeAddress3")) {
			mPayable.setPayeeAddress3(value);
		} else if (localName.equals("PayeeCity")) {
			mPayable.setPayeeCity(value);
		} else if (localName.equals("PayeeState")) {
			mPayable.setPayeeState(value);
		} else if (localName.equals("PayeeZipCode")) {
			mPayable.setPayeeZipCode(value);
		} else if (localName.equals("PayeeOfficePhone")) {
			// ignored
		} else if (localName.equals("PayeeEmail")) {
			// ignored
		} else if (localName.equals("OwnerId")) {
			try {
				mPayable.setOwnerId(Long.parseLong(value));
			} catch (Exception e) {
				mPayable.setOwnerId(0);
			}
		} else if (localName.equals("OwnerCode")) {
			mPayable.setOwnerCode(value);
		} else if (localName.equals("OwnerName")) {
			mPayable.setOwnerName(value);
		} else if (localName.equals("PostMonth")) {
			mPayable.setPostMonth(Formatter.fromStringToCalendar(value));
		} else if (localName.equals("Type")) {
			mPayable.setType(value);
		} else if (localName.equals("PaymentMethod")) {
			mPayable.setPaymentMethod(value);
		} else if (localName.equals("CashAccountCode")) {
			mPayable.setCashAccountCode(value);
		} else if (localName.equals("CashAccountDescription")) {
			mPayable.setCashAccountDescription(value);
		} else if (localName.equals("APAccountCode")) {
			mPayable.setApAccountCode(value);
		} else if (localName.equals("APAccountDescription")) {
			mPayable.setApAccountDescription(value);
		} else if (localName.equals("BatchId")) {
			mPayable.setBatchId(value);
		} else if (localName.equals("AttachmentCount")) {
			try {
				mPayable.setAttachmentCount(Integer.parseInt(value));
			} catch (Exception e) {
				mPayable.setAttachmentCount(0);
			}
		} else if (localName.equals("DisplayTypeDescription")) {
			mPayable.setDisplayType(value);
		} else if (localName.equals("IrId")) {
			try {
				mPayable.setInvoiceRegisterId(Integer.parseInt(value));
			} catch (Exception e) {
				mPayable.setInvoiceRegisterId(0);
			}
		} else if (localName.equals("ErrorCode")) {
			// WebServiceUtil maps the text to a code that replaces the ApplicationError default.
			mErrorCode = WebServiceUtil.getErrorCode(value);
		} else if (localName.equals("ErrorMessage")) {
			mErrorMessage = value;
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		// The parser may split one element's text over several calls, so text is appended here
		// rather than assigned.
		for (int i = start; i < (start + length); i++) {
			mBuilder.append(ch[i]);
		}
	}
	
	public void getPayable(Activity caller) throws Exception {
		SAXParser parser;
		SAXParserFactory factory;
		
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("requestType", WebServiceUtil.WebServiceRequest.Payable.name());
		parameters.put("payableId", Long.toString(mPayableId));
		
		String result = WebServiceUtil.HttpPost(caller, parameters);
		// An empty reply skips parsing, leaving mPayable and the error fields as they were.
		if (result.length() > 0) {
			Log.i("PayableWs", result);
			factory = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser supply the localName values that startElement
			// and endElement compare; without it localName can be empty.
			factory.setNamespaceAware(true);
			// These two features stop the parser from loading entity content referenced from
			// outside the reply.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser = factory.newSAXParser();
			// Parsing runs on the calling thread with this object as handler, so results are ready
			// when the method returns and a parse error is thrown to the caller.
			parser.parse(new InputSource(new StringReader(result)), this);
		}
	}
}
