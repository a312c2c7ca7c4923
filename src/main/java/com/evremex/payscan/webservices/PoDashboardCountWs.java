/*
 * Requests purchase order status counts for a dashboard, filtered by property ids, vendor ids and
 * a date range, and reads six counters plus an error code and message from the XML reply. The
 * setters must run before dashboardPurchaseOrderCounts, which turns the filters into request
 * parameters, posts them and parses the reply with this object as SAX handler. characters()
 * buffers text that endElement trims and stores when each element closes.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.util.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PoDashboardCountWs extends DefaultHandler {

	/**
	 * These final lists are refilled by the setters, so they hold copies of the caller's elements
	 * and later changes to the caller's lists do not reach the request.
	 */
	private final ArrayList<Integer> mPropertyIds = new ArrayList<Integer>();
	private final ArrayList<Integer> mVendorIds = new ArrayList<Integer>();
	/**
	 * Null until set, and passed as-is to the formatter when the request is built.
	 */
	private Calendar mDateFrom = null;
	private Calendar mDateTo = null;

	/**
	 * Each counter keeps its previous value if its element is absent from the reply, and becomes 0
	 * if the element text is not an integer.
	 */
	private int mNoWorkflowAttachedCount = 0;
	private int mWorkflowInProgressCount = 0;
	private int mApprovedCount = 0;
	private int mOpenCount = 0;
	private int mRejectedCount = 0;
	private int mReceivedCount = 0;

	private StringBuilder mBuilder = new StringBuilder();
	private String mErrorMessage = "";
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;

	public void setPropertyIds(ArrayList<Integer> propertyIds) {
		// Clearing first replaces any earlier filter instead of adding to it; addAll throws
		// NullPointerException if given a null list.
		mPropertyIds.clear();
		mPropertyIds.addAll(propertyIds);
	}

	public void setVendorIds(ArrayList<Integer> vendorIds) {
		mVendorIds.clear();
		mVendorIds.addAll(vendorIds);
	}

	public void setDateFrom(Calendar dateFrom) {
		mDateFrom = dateFrom;
	}

	public void setDateTo(Calendar dateTo) {
		mDateTo = dateTo;
	}

	public int getNoWorkflowAttachedCount() {
		return mNoWorkflowAttachedCount;
	}

	public int getWorkflowInProgressCount() {
		return mWorkflowInProgressCount;
	}

	public int getApprovedCount() {
		return mApprovedCount;
	}

	public int getOpenCount() {
		return mOpenCount;
	}

	public int getRejectedCount() {
		return mRejectedCount;
	}

	public int getReceivedCount() {
		return mReceivedCount;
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

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		String value = mBuilder.toString().trim();
		// Resetting at every closing tag keeps one count element's text out of the next.
		mBuilder = new StringBuilder();

		if (localName.equals("NoWorkflowAttachedCount")) {
			try {
				// Empty text or a value such as 3.0 fails Integer.parseInt and stores 0; the
				// counters below follow the same rule.
				mNoWorkflowAttachedCount = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				mNoWorkflowAttachedCount = 0;
			}

		} else if (localName.equals("WorkflowInProgressCount")) {
			try {
				mWorkflowInProgressCount = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				mWorkflowInProgressCount = 0;
			}

		} else if (localName.equals("ApprovedCount")) {
			try {
				mApprovedCount = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				mApprovedCount = 0;
			}

		} else if (localName.equals("OpenCount")) {
			try {
				mOpenCount = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				mOpenCount = 0;
			}

		} else if (localName.equals("RejectedCount")) {
			try {
				mRejectedCount = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				mRejectedCount = 0;
			}

		} else if (localName.equals("ReceivedCount")) {
			try {
				mReceivedCount = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				mReceivedCount = 0;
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

		for (int i = start; i < (start + length); i++) {
			mBuilder.append(ch[i]);
		}
	}

	public void dashboardPurchaseOrderCounts(Activity caller) throws Exception {
		SAXParser parser;
		SAXParserFactory factory;

		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("requestType", WebServiceUtil.WebServiceRequest.DashboardPurchaseOrderCounts.name());
		// Each id list is sent as a single string built by Formatter.
		parameters.put("propertyIds", Formatter.fromIntegerArrayListToString(mPropertyIds));
		parameters.put("vendorIds", Formatter.fromIntegerArrayListToString(mVendorIds));
		// In this pattern M and d are not zero-padded, so month 3, day 5 is written as 3/5
		// followed by the four-digit year.
		parameters.put("dateFrom", Formatter.fromCalendarToString(mDateFrom, "M/d/yyyy"));
		parameters.put("dateTo", Formatter.fromCalendarToString(mDateTo, "M/d/yyyy"));

		String result = WebServiceUtil.HttpPost(caller, parameters);
		// An empty reply is not parsed, and the counters and error fields keep their current
		// values.
		if (result.length() > 0) {
			Log.i("PoDashboardCountWs", result);
			factory = SAXParserFactory.newInstance();
			// Namespace awareness supplies the localName values that endElement compares, and the
			// two disabled features keep the parser from loading external entities.
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser = factory.newSAXParser();
			parser.parse(new InputSource(new StringReader(result)), this);
		}
	}
}
