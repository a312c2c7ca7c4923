/*
 * Builds an invoice register search request from the caller's criteria, posts it through
 * WebServiceUtil, and parses the XML reply with an IrListWs handler, so search results are read by
 * the same element mapping as the plain list. List filters are flattened to strings by Formatter,
 * dates to the M/d/yyyy pattern and booleans through fromBooleanToString. The method is static and
 * keeps no state between calls, since each call builds its own parser and handler.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.IrList;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class IrSearchWs {

	/**
	 * Functions
	 */
	/*
	 * Function - invoiceRegisterSearch
	 *
	 * Gets the user's invoice registers based on specified search criteria
	 */
	public static IrList invoiceRegisterSearch(Activity mainActivity,
			ArrayList<Integer> batchIds, ArrayList<Integer> propertyIds,
			ArrayList<Integer> vendorIds, ArrayList<Integer> purchaseOrderIds,
			ArrayList<String> expenseTypes, String invoiceNumber,
			String controlNumbers, ArrayList<Integer> accountIds,
			ArrayList<Integer> jobIds, ArrayList<Integer> contractIds,
			int postMonthFromMonth, int postMonthFromYear, int postMonthToMonth,
			int postMonthToYear, Calendar invoiceDateFrom,
			Calendar invoiceDateTo, String batchDescription,
			ArrayList<Integer> createdByUserIds, String invoiceStatus,
			boolean openBatches, boolean approved, boolean noDataEntered,
			boolean rejected, boolean approver, Common.SortBy sortBy,
			Common.SortOrder sortOrder, int displayCount) throws Exception {

		// Every criterion is put under its own key whatever its value, so a HashMap entry exists
		// for each key even when a filter is empty or null.
		HashMap<String, String> queryValues = new HashMap<String, String>();
		queryValues.put("requestType",
				WebServiceUtil.WebServiceRequest.InvoiceRegisterSearch.name());
		queryValues.put("batchIds",
				Formatter.fromIntegerArrayListToString(batchIds));
		queryValues.put("propertyIds",
				Formatter.fromIntegerArrayListToString(propertyIds));
		queryValues.put("vendorIds",
				Formatter.fromIntegerArrayListToString(vendorIds));
		queryValues.put("purchaseOrderIds",
				Formatter.fromIntegerArrayListToString(purchaseOrderIds));
		queryValues.put("expenseTypes",
				Formatter.fromArrayListToString(expenseTypes));
		queryValues.put("invoiceNumber", invoiceNumber);
		queryValues.put("controlNumbers", controlNumbers);
		queryValues.put("accountIds",
				Formatter.fromIntegerArrayListToString(accountIds));
		queryValues.put("jobIds",
				Formatter.fromIntegerArrayListToString(jobIds));
		queryValues.put("contractIds",
				Formatter.fromIntegerArrayListToString(contractIds));
		queryValues.put("postMonthFromMonth",
				Integer.toString(postMonthFromMonth));
		queryValues.put("postMonthFromYear",
				Integer.toString(postMonthFromYear));
		queryValues.put("postMonthToMonth", Integer.toString(postMonthToMonth));
		queryValues.put("postMonthToYear", Integer.toString(postMonthToYear));
		queryValues.put("invoiceDateFrom",
				Formatter.fromCalendarToString(invoiceDateFrom, "M/d/yyyy"));
		queryValues.put("invoiceDateTo",
				Formatter.fromCalendarToString(invoiceDateTo, "M/d/yyyy"));
		queryValues.put("batchDescription", batchDescription);
		queryValues.put("createdByUserIds",
				Formatter.fromIntegerArrayListToString(createdByUserIds));
		queryValues.put("invoiceStatus", invoiceStatus);
		queryValues.put("openBatches", Formatter.fromBooleanToString(openBatches));
		queryValues.put("approved", Formatter.fromBooleanToString(approved));
		queryValues.put("noDataEntered",
				Formatter.fromBooleanToString(noDataEntered));
		queryValues.put("rejected", Formatter.fromBooleanToString(rejected));
		// The approver flag travels under the key "approvalOnly", not under its parameter name.
		queryValues.put("approvalOnly", Formatter.fromBooleanToString(approver));
		queryValues.put("sortBy", Formatter.fromSortByToString(sortBy));
		queryValues.put("sortOrder", Formatter.fromSortOrderToString(sortOrder));
		queryValues.put("displayCount", Integer.toString(displayCount));

		// Get Xml
		String xml = WebServiceUtil.HttpPost(mainActivity, queryValues);

		// Returned untouched when the reply is empty, so an empty response gives an empty IrList
		// instead of an exception.
		IrList irList = new IrList();

		if (xml.length() > 0) {

			Log.i("IrSearchWs", xml);

			// Namespace awareness makes the parser hand local element names to IrListWs as
			// strippedName, which is what its endElement compares against.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			// External general and parameter entities are switched off, so entities declared
			// outside the reply are not fetched or expanded.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = spf.newSAXParser();

			// A new handler is needed per call because IrListWs only ever appends to its item list
			// and starts its error code at ApplicationError; a reply lacking an ErrorCode element
			// therefore keeps that code and reaches the throw below.
			IrListWs handler = new IrListWs();

			InputSource is = new InputSource(new StringReader(xml));

			// parse the XML file
			sp.parse(is, handler);

			// A reply with an error throws the server's message, so the caller shows it instead
			// of an empty list.
			if (handler.getErrorCode() != WebServiceUtil.WebServiceErrorCode.OK) {
				throw new Exception(handler.getErrorMessage());
			}

			// Items are attached to this list only when an InvoiceRegisters element closes in the
			// reply.
			irList = handler.getIrList();

		}

		return irList;

	}

}
