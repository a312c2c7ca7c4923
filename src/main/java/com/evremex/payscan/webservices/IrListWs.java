package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.IrList;
import com.evremex.payscan.classes.IrListItem;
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
 * SAX handler for the invoice register list reply. IrSearchWs also uses it to parse search
 * replies, which share this format.
 */
public class IrListWs extends DefaultHandler {

	/**
	 * Variables
	 */
	// Output Parameters
	private final ArrayList<IrListItem> mItemList = new ArrayList<IrListItem>();
	private IrListItem mCurrentIr;
	private final IrList mIrList = new IrList();
	/**
	 * Sent as displayCount. It is 0 unless setDisplayCount is called.
	 */
	private int mDisplayCount = 0;
	/**
	 * Stays true unless the reply has a hasBatchApprovalPermission element.
	 */
	private boolean mBatchApprovalPermission = true;
	private StringBuilder mBuilder = new StringBuilder();
	private String mErrorMessage = "";
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;

	/**
	 * Returns the produced IrList object
	 *
	 * @return IrList Object
	 */
	public IrList getIrList() {
		return mIrList;
	}

	/**
	 * Sets the display count of IR's to return
	 *
	 * @param displayCount
	 *            Max. Number Of Invoice Registers To Display
	 */
	public void setDisplayCount(int displayCount) {
		mDisplayCount = displayCount;
	}

	/**
	 * Returns whether the logged in user has batch approval permission
	 *
	 * @return True if has batch approval permission, otherwise false
	 */
	public boolean hasBatchApprovalPermission() {
		return mBatchApprovalPermission;
	}

	/**
	 * Returns Error Code
	 *
	 * @return Error Code
	 */
	public WebServiceUtil.WebServiceErrorCode getErrorCode() {
		return mErrorCode;
	}

	/**
	 * Object - getErrorMessage
	 *
	 * Returns Error Message
	 */
	public String getErrorMessage() {
		return mErrorMessage;
	}

	/**
	 * Sets Error Message
	 *
	 * @param errorMessage
	 *            Error Message
	 */
	public void setErrorMessage(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	/*
	 * Function - startElement
	 *
	 * Called when XML tag begins Reads the start of elements and instantiates
	 * Invoice Register object
	 */
	public void startElement(String nsURI, String strippedName,
			String tagName, Attributes attributes) throws SAXException {

		if (strippedName.equals("InvoiceRegister")) {
			// Each InvoiceRegister opening tag starts a fresh item, and the child fields that
			// follow are written into it.
			mCurrentIr = new IrListItem();
		}

	}

	/*
	 * Function - endElement
	 *
	 * Called when XML tag ends Named after the current element name
	 */
	public void endElement(String nsURL, String strippedName, String tagName)
			throws SAXException {

		// Trimmed so whitespace around the text never reaches the parsers or setters.
		String content = mBuilder.toString().trim();
		mBuilder = new StringBuilder();

		// only populate data for these elements
		if (strippedName.equals("InvoiceRegister")) {
			// The item joins the list only at its closing tag, after its fields are set.
			mItemList.add(mCurrentIr);
		} else if (strippedName.equals("hasBatchApprovalPermission")) {
			// Boolean.parseBoolean gives true only for "true", ignoring case. "yes", "1" or empty
			// text all give false.
			mBatchApprovalPermission = Boolean.parseBoolean(content);
		} else if (strippedName.equals("InvoiceRegisters")) {
			// Items reach mIrList only here, so a reply without an InvoiceRegisters wrapper leaves
			// its items unset.
			mIrList.setIrListItems(mItemList);
		} else if (strippedName.equals("TotalResultsCount")) {
			// Any empty or unparsable count is stored as 0.
			try {
				mIrList.setTotalResultsCount(Integer.parseInt(content));
			} catch (Exception e) {
				mIrList.setTotalResultsCount(0);
			}
		} else if (strippedName.equals("IRId")) {
			try {
				mCurrentIr.setIrId(Integer.parseInt(content));
			} catch (NumberFormatException e) {
				mCurrentIr.setIrId(0);
			}
		} else if (strippedName.equals("VendorId")) {
			try {
				mCurrentIr.setVendorId(Integer.parseInt(content));
			} catch (NumberFormatException e) {
				mCurrentIr.setVendorId(0);
			}
		} else if (strippedName.equals("VendorCode")) {
			mCurrentIr.setVendorCode(content);
		} else if (strippedName.equals("VendorName")) {
			mCurrentIr.setVendorName(content);
		} else if (strippedName.equals("TotalAmount")) {
			try {
				mCurrentIr.setTotalAmount(Double.parseDouble(content));
			} catch (NumberFormatException e) {
				mCurrentIr.setTotalAmount(0.0);
			}
		} else if (strippedName.equals("TranCurrency")) {
			mCurrentIr.setTranCurrency(content);
		} else if (strippedName.equals("InvoiceNumber")) {
			mCurrentIr.setInvoiceNumber(content);
		} else if (strippedName.equals("InvoiceDate")) {
			mCurrentIr.setInvoiceDate(Formatter.fromStringToCalendar(content));
		} else if (strippedName.equals("DueDate")) {
			mCurrentIr.setDueDate(Formatter.fromStringToCalendar(content));
		} else if (strippedName.equals("ExpenseType")) {
			mCurrentIr.setExpenseType(content);
		} else if (strippedName.equals("IsOverbudget")) {
			mCurrentIr.setIsOverbudget(content);
		} else if (strippedName.equals("PropertyCode")) {
			mCurrentIr.setPropertyCode(content);
		} else if (strippedName.equals("PropertyName")) {
			mCurrentIr.setPropertyName(content);
		} else if (strippedName.equals("ErrorCode")) {
			mErrorCode = WebServiceUtil.getErrorCode(content);
		} else if (strippedName.equals("ErrorMessage")) {
			mErrorMessage = content;
		}

	}

	/*
	 * Function - characters
	 *
	 * Used to get string between tags Note: Only use within elements, not
	 * between tags
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		// SAX may split one element's text across several calls, so every chunk is appended until
		// endElement.
		for (int i = start; i < start + length; i++) {
			mBuilder.append(ch[i]);
		}

	}

	/*
	 * Function - invoiceRegisterList
	 *
	 * Gets the list of user's invoice registers
	 */
	public IrList invoiceRegisterList(Activity mainActivity,
			boolean approverView) throws Exception {

		HashMap<String, String> queryValues = new HashMap<String, String>();

		queryValues.put("requestType",
				WebServiceUtil.WebServiceRequest.InvoiceRegisterList.name());
		queryValues.put("displayCount", Integer.toString(mDisplayCount));

		// approverView is sent as the text "true" or "false" under preferredApproverOnly.
		if (approverView) {
			queryValues.put("preferredApproverOnly", "true");
		} else {
			queryValues.put("preferredApproverOnly", "false");
		}

		// Get Xml
		String xml = WebServiceUtil.HttpPost(mainActivity, queryValues);

		IrList irList = new IrList();

		// An empty reply skips parsing and returns a new empty IrList.
		if (xml.length() > 0) {

			Log.i("IrListWs", xml);

			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes SAX pass the local name, which the tag checks compare
			// against.
			spf.setNamespaceAware(true);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = spf.newSAXParser();

			InputSource is = new InputSource(new StringReader(xml));

			// parse the XML file
			sp.parse(is, this);

			// Return the list that the handler callbacks filled.
			irList = mIrList;

		}

		return irList;

	}

}
