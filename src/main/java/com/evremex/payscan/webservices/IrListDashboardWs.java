package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.IrList;
import com.evremex.payscan.classes.IrListItem;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler and request sender for the dashboard invoice register list. One instance holds the
 * filters it sends and the results it parses from the reply.
 */
public class IrListDashboardWs extends DefaultHandler {

	/**
	 * Variables
	 */
	// Input Parameters
	private Common.ListType mListType = Common.ListType.APPROVAL_ONLY;
	private final ArrayList<Integer> mPropertyIds = new ArrayList<Integer>();
	private final ArrayList<Integer> mVendorIds = new ArrayList<Integer>();
	private Calendar mDateFrom = null;
	private Calendar mDateTo = null;
	/**
	 * Sent as the displayCount query value. It is 25 unless setDisplayCount is called.
	 */
	private int mDisplayCount = 25;
	private Common.SortBy mSortBy = Common.SortBy.DATE;
	private Common.SortOrder mSortOrder = Common.SortOrder.ASCENDING;

	// Output Parameters
	private final ArrayList<IrListItem> mItemList = new ArrayList<IrListItem>();
	/**
	 * Filled by the parse callbacks and returned by dashboardInvoiceRegisterList. Its items are
	 * set only when the closing InvoiceRegisters tag is seen.
	 */
	private final IrList mIrList = new IrList();
	private IrListItem mCurrentIR;
	/**
	 * Collects the text of the current element. endElement reads it and then replaces it, so each
	 * element's text starts empty.
	 */
	private StringBuilder mBuilder = new StringBuilder();

	// Generic Output Parameters
	private String mErrorMessage = "";
	/**
	 * Stays ApplicationError unless the reply carries an ErrorCode element.
	 */
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;

	/**
	 * Sets the type of list for the web-service to retrieve
	 *
	 * @param listType
	 *            Type Of List
	 */
	public void setListType(Common.ListType listType) {
		mListType = listType;
	}

	/**
	 * Sets property filter
	 *
	 * @param propertyIds
	 *            Property Ids
	 */
	public void setPropertyIds(ArrayList<Integer> propertyIds) {
		// Copies the ids into the held list, so later changes to the caller's list are not sent.
		mPropertyIds.clear();
		mPropertyIds.addAll(propertyIds);
	}

	/**
	 * Sets vendor filter
	 *
	 * @param vendorIds
	 *            Vendor Ids
	 */
	public void setVendorIds(ArrayList<Integer> vendorIds) {
		mVendorIds.clear();
		mVendorIds.addAll(vendorIds);
	}

	/**
	 * Pass NULL for no filter
	 *
	 * @param dateCreatedFrom
	 *            Date Created From (Begin date for time range)
	 */
	public void setDateFrom(Calendar dateCreatedFrom) {
		mDateFrom = dateCreatedFrom;
	}

	/**
	 * Pass NULL for no filter
	 *
	 * @param dateCreatedTo
	 *            Date Created To (End date for time range)
	 */
	public void setDateTo(Calendar dateCreatedTo) {
		mDateTo = dateCreatedTo;
	}

	/**
	 * Defines the max. count of InvoiceRegisters to show
	 *
	 * @param displayCount
	 *            Max. Invoice Registers To Display
	 */
	public void setDisplayCount(int displayCount) {
		mDisplayCount = displayCount;
	}

	/**
	 * Defines the sort type for the list
	 *
	 * @param sortBy
	 *            Column To Sort By
	 */
	public void setSortBy(Common.SortBy sortBy) {
		mSortBy = sortBy;
	}

	/**
	 * Defines the sort order for the list
	 *
	 * @param sortOrder
	 *            Sort Order (ascending or descending)
	 */
	public void setSortOrder(Common.SortOrder sortOrder) {
		mSortOrder = sortOrder;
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
	 * Returns Error Message
	 *
	 * @return Error Message
	 */
	public String getErrorMessage() {
		return mErrorMessage;
	}

	/*
	 * Function - startElement
	 *
	 * Called when XML tag begins Reads the start of elements and instantiates
	 * Invoice Register object
	 */
	public void startElement(String nsURI, String strippedName,
			String tagName, Attributes attributes) throws SAXException {

		// Each InvoiceRegister opening tag starts a fresh item, and the child fields that follow
		// are written into it.
		if (strippedName.equals("InvoiceRegister")) {
			mCurrentIR = new IrListItem();
		}

	}

	/*
	 * Function - endElement
	 *
	 * Called when XML tag ends Named after the current element name
	 */
	public void endElement(String nsURL, String strippedName, String tagName)
			throws SAXException {

		// Trimmed so whitespace and line breaks around the text never reach the number parsers or
		// setters.
		String content = mBuilder.toString().trim();
		mBuilder = new StringBuilder();

		// only populate data for these elements
		if (strippedName.equals("InvoiceRegister")) {
			// The item joins the list only at its closing tag, after all its fields have been set.
			mItemList.add(mCurrentIR);
		} else if (strippedName.equals("InvoiceRegisters")) {
			mIrList.setIrListItems(mItemList);
		} else if (strippedName.equals("TotalResultsCount")) {
			// Any empty or unparsable count is stored as 0 instead of ending the parse.
			try {
				mIrList.setTotalResultsCount(Integer.parseInt(content));
			} catch (Exception e) {
				mIrList.setTotalResultsCount(0);
			}
		} else if (strippedName.equals("IRId")) {
			// An empty or non-numeric id becomes 0 instead of stopping the parse.
			try {
				mCurrentIR.setIrId(Integer.parseInt(content));
			} catch (NumberFormatException e) {
				mCurrentIR.setIrId(0);
			}
		} else if (strippedName.equals("VendorId")) {
			try {
				mCurrentIR.setVendorId(Integer.parseInt(content));
			} catch (NumberFormatException e) {
				mCurrentIR.setVendorId(0);
			}
		} else if (strippedName.equals("VendorCode")) {
			mCurrentIR.setVendorCode(content);
		} else if (strippedName.equals("VendorName")) {
			mCurrentIR.setVendorName(content);
		} else if (strippedName.equals("TotalAmount")) {
			try {
				mCurrentIR.setTotalAmount(Double.parseDouble(content));
			} catch (NumberFormatException e) {
				mCurrentIR.setTotalAmount(0.0);
			}
		} else if (strippedName.equals("TranCurrency")) {
			mCurrentIR.setTranCurrency(content);
		} else if (strippedName.equals("InvoiceNumber")) {
			mCurrentIR.setInvoiceNumber(content);
		} else if (strippedName.equals("InvoiceDate")) {
			mCurrentIR.setInvoiceDate(Formatter.fromStringToCalendar(content));
		} else if (strippedName.equals("DueDate")) {
			mCurrentIR.setDueDate(Formatter.fromStringToCalendar(content));
		} else if (strippedName.equals("ExpenseType")) {
			mCurrentIR.setExpenseType(content);
		} else if (strippedName.equals("IsOverbudget")) {
			mCurrentIR.setIsOverbudget(content);
		} else if (strippedName.equals("PropertyName")) {
			mCurrentIR.setPropertyName(content);
		} else if (strippedName.equals("PropertyCode")) {
			mCurrentIR.setPropertyCode(content);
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

		// SAX may deliver one element's text over several calls, so every chunk is appended until
		// endElement.
		for (int i = start; i < start + length; i++) {
			mBuilder.append(ch[i]);
		}

	}

	/*
	 * Function - dashboardInvoiceRegisterList
	 *
	 * Gets the invoice registers for a given dashboard event type
	 */
	public IrList dashboardInvoiceRegisterList(Activity mainActivity)
			throws Exception {

		// Any list type without a case below, including the default APPROVAL_ONLY, sends an empty
		// eventType.
		String eventType = "";

		switch (mListType) {
			case READY_FOR_ENTRY:
				eventType = "ReadyForEntry";
				break;
			case NO_WORKFLOW_ATTACHED:
				eventType = "NoWorkflowAttached";
				break;
			case WORKFLOW_IN_PROGRESS:
				eventType = "WorkflowInProgress";
				break;
			case APPROVED_NOT_POSTED:
				eventType = "ApprovedNotPosted";
				break;
			case APPROVED_POSTED:
				eventType = "ApprovedPosted";
				break;
			case REJECTED:
				eventType = "Rejected";
				break;
			default:
				break;
		}

		HashMap<String, String> queryValues = new HashMap<String, String>();

		queryValues.put("requestType",
				WebServiceUtil.WebServiceRequest.DashboardInvoiceRegisterList.name());
		queryValues.put("propertyIds",
				Formatter.fromIntegerArrayListToString(mPropertyIds));
		queryValues.put("vendorIds",
				Formatter.fromIntegerArrayListToString(mVendorIds));
		// Dates are sent as month/day/year, with single-digit months and days not padded.
		queryValues.put("dateFrom",
				Formatter.fromCalendarToString(mDateFrom, "M/d/yyyy"));
		queryValues.put("dateTo",
				Formatter.fromCalendarToString(mDateTo, "M/d/yyyy"));
		queryValues.put("eventType", eventType);
		queryValues.put("displayCount", Integer.toString(mDisplayCount));
		queryValues
				.put("sortBy", Formatter.fromSortByToString(mSortBy));
		queryValues
				.put("sortOrder", Formatter.fromSortOrderToString(mSortOrder));

		// Get Xml
		String xml = WebServiceUtil.HttpPost(mainActivity, queryValues);

		IrList irList = new IrList();

		// An empty reply skips parsing and returns a new empty IrList, not mIrList.
		if (xml.length() > 0) {

			Log.i("IrListDashboardWs", xml);

			SAXParserFactory spf = SAXParserFactory.newInstance();
			// With namespace awareness, SAX passes the local name as the second callback argument,
			// and the tag checks compare against that.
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
