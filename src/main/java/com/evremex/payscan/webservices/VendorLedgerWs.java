/*
 * Requests a vendor's ledger of invoices and turns the XML reply into a list of VendorInvoice
 * objects plus a total results count. Callers set the vendor id, display type and display count,
 * then call vendorLedger. It posts the request and parses the reply with this object as the SAX
 * handler. startElement creates a VendorInvoice at each Invoice element, and endElement fills its
 * fields from the child elements and appends it to the list when Invoice closes. The list, count
 * and error fields are read through the getters after the call returns.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.VendorInvoice;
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

/**
 * Handles the vendor ledger web service call.
 */
public class VendorLedgerWs extends DefaultHandler {

	// Input variables
	private int mVendorId;
	/**
	 * Has no default, so unless setDisplayType is called the displayType entry in the request map
	 * is null.
	 */
	private String mDisplayType;
	private int mDisplayCount;

	// Output variables
	private int mTotalResultsCount = 0;
	/**
	 * Final and never cleared, so a second vendorLedger call on the same object appends to the
	 * invoices from the first.
	 */
	private final ArrayList<VendorInvoice> mInvoiceList = new ArrayList<VendorInvoice>();
	/**
	 * Set at each Invoice start tag; child elements write into it until the matching end tag adds
	 * it to the list.
	 */
	private VendorInvoice mCurrentInvoice;
	private StringBuilder mBuilder = new StringBuilder();
	private String mErrorMessage = "";
	/**
	 * Stays ApplicationError when the reply is empty or lacks an ErrorCode element.
	 */
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;

	/**
	 *  Methods utilized to set input variables
	 */
	
	// Begin Setters
	public void setVendorId(int aVendorId) {
		mVendorId = aVendorId;
	}
	
	public void setDisplayType(String aDisplayType) {
		mDisplayType = aDisplayType;
	}
	
	public void setDisplayCount(int aDisplayCount) {
		mDisplayCount = aDisplayCount;
	}
	// End Setters
	
	/**
	 * Response Methods used to output values from this class once service call is processed
	 */
	
	// Begin Getters
	public ArrayList<VendorInvoice> getVendorInvoices() {
		return mInvoiceList;
	}

	public int getTotalResultsCount() {
		return mTotalResultsCount;
	}
	
	public WebServiceUtil.WebServiceErrorCode getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
	// End Getters

	@Override
	public void startElement(String aUri, String aLocalName, String aName, Attributes aAttributes) throws SAXException {
		if (aLocalName.equals("Invoice")) {
			mCurrentInvoice = new VendorInvoice();
		}
	}
	
	@Override
	public void endElement(String aUri, String aLocalName, String aName) throws SAXException {
		// Text gathered since the previous end tag, trimmed of indentation and cleared before the
		// next element.
		String lValue = mBuilder.toString().trim();
		mBuilder = new StringBuilder();

		if (aLocalName.equals("Invoice")) {
			// The invoice is added only at its end tag, after all its child fields have been set.
			mInvoiceList.add(mCurrentInvoice);
		} else if (aLocalName.equals("TranNumber")) {
			mCurrentInvoice.setTranNumber(lValue);
		} else if (aLocalName.equals("InvoiceDate")) {
			// InvoiceDate text is turned into a Calendar by Formatter.fromStringToCalendar.
			mCurrentInvoice.setInvoiceDate(Formatter.fromStringToCalendar(lValue));
		} else if (aLocalName.equals("InvoiceNumber")) {
			mCurrentInvoice.setInvoiceNumber(lValue);
		} else if (aLocalName.equals("TotalAmount")) {
			// Amounts are parsed as doubles, so "1250.50" becomes 1250.5.
			mCurrentInvoice.setTotalAmount(Double.parseDouble(lValue));
		} else if (aLocalName.equals("UnpaidAmount")) {
			mCurrentInvoice.setUnpaidAmount(Double.parseDouble(lValue));
		} else if (aLocalName.equals("TranCurrency")) {
			mCurrentInvoice.setTranCurrency(lValue);
		} else if (aLocalName.equals("Description")) {
			mCurrentInvoice.setDescription(lValue);
		} else if (aLocalName.equals("TranId")) {
			mCurrentInvoice.setTranId(lValue);
		} else if (aLocalName.equals("TotalResultsCount")) {
			// Any parse failure, such as an empty element, sets the count to 0. The text is
			// already trimmed, so " 42 " gives 42.
			try {
				mTotalResultsCount = Integer.parseInt(lValue);
			} catch (Exception e) {
				mTotalResultsCount = 0;
			}
		} else if (aLocalName.equals("ErrorCode")) {
			mErrorCode = WebServiceUtil.getErrorCode(lValue);
		} else if (aLocalName.equals("ErrorMessage")) {
			mErrorMessage = lValue;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		for (int i = start; i < (start + length); i++) {
	        // SAX may split one element's text into several calls, so chunks are appended.
	        mBuilder.append(ch[i]);
	    }
	}
	
	/**
	 * vendorLedger
	 * @param  aActivity
	 * @desc   The request parameters are sent through WebServiceUtil.HttpPost and the response is processed 
	 *         using the SAX parser
	 */
	
	public void vendorLedger(Activity aActivity) throws Exception {
		
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("requestType", WebServiceUtil.WebServiceRequest.VendorLedger.name());
		requestParams.put("vendorId", Integer.toString(mVendorId));
		requestParams.put("displayCount", Integer.toString(mDisplayCount));
		requestParams.put("displayType", mDisplayType);

		String result = WebServiceUtil.HttpPost(aActivity, requestParams);
		// An empty reply is not parsed, leaving the list, the count and the ApplicationError code
		// unchanged.
		if (result.length() > 0) {
	    	Log.i("VendorLedgerWs", result);
	    	SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // External entities are not loaded, so the reply is parsed only from its own text.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = factory.newSAXParser();
            InputSource inputSource = new InputSource(new StringReader(result));
            saxParser.parse(inputSource, this);
		}
	}
}
