/*
 * Runs a payable search with many optional filters and returns the matching payables.
 * payableSearch turns its parameters into request arguments and posts them through
 * WebServiceUtil.HttpPost. It parses the XML reply with a new PayableListWs as the SAX handler, so
 * search replies share that class's element handling. A parsed reply whose error code is not OK
 * becomes an exception.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.PayableList;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class PayableSearchWs {
    public static PayableList payableSearch(Activity callingActivity,
                                            ArrayList<Integer> propertyIds,
                                            ArrayList<Integer> payeeIds,
                                            String tenantCode,
                                            String controlNumber,
                                            String batchNumber,
                                            String invoiceNumber,
                                            ArrayList<Integer> accountIds,
                                            int postMonthFromMonth,
                                            int postMonthFromYear,
                                            int postMonthToMonth,
                                            int postMonthToYear,
                                            Calendar invoiceDateFrom,
                                            Calendar invoiceDateTo,
                                            String notes,
                                            String docDrawer,
                                            String priority,
                                            Common.SortBy sortBy,
                                            Common.SortOrder sortOrder,
                                            int displayCount) throws Exception {
        // Every key except the post month pairs is always put; string filters go in as given,
        // possibly null or empty, while id lists, dates and sort values pass through Formatter.
        HashMap<String, String> args = new HashMap<>();
        args.put("requestType", WebServiceUtil.WebServiceRequest.PayableSearch.name());
        args.put("propertyIds", Formatter.fromIntegerArrayListToString(propertyIds));
        args.put("payeeIds", Formatter.fromIntegerArrayListToString(payeeIds));
        args.put("accountIds", Formatter.fromIntegerArrayListToString(accountIds));
        args.put("tenantCode", tenantCode);
        args.put("controlNumber", controlNumber);
        args.put("batchNumber", batchNumber);
        args.put("invoiceNumber", invoiceNumber);
        // A post month bound is sent only when its month is 0 or more and its year above 0; the
        // month counts from 0 (Calendar.MONTH), so January is 0. For example, month 4 with year 0
        // omits both keys. The month is not range-checked.
        if (postMonthFromMonth >= 0 && postMonthFromYear > 0) {
            args.put("postMonthFromMonth", Integer.toString(postMonthFromMonth));
            args.put("postMonthFromYear", Integer.toString(postMonthFromYear));
        }
        // The upper bound follows the same rule on its own, so a from month with a positive year
        // and a to year of 0 sends only the two from keys.
        if (postMonthToMonth >= 0 && postMonthToYear > 0) {
            args.put("postMonthToMonth", Integer.toString(postMonthToMonth));
            args.put("postMonthToYear", Integer.toString(postMonthToYear));
        }
        // Dates are written as month/day/four-digit year, with no leading zeros on month or day.
        args.put("invoiceDateFrom", Formatter.fromCalendarToString(invoiceDateFrom, "M/d/yyyy"));
        args.put("invoiceDateTo", Formatter.fromCalendarToString(invoiceDateTo, "M/d/yyyy"));
        args.put("notes", notes);
        args.put("docDrawer", docDrawer);
        args.put("priority", priority);
        args.put("sortBy", Formatter.fromSortByToString(sortBy));
        args.put("sortOrder", Formatter.fromSortOrderToString(sortOrder));
        args.put("displayCount", Integer.toString(displayCount));

        String xmlResponse = WebServiceUtil.HttpPost(callingActivity, args);

        // Returned unchanged when the reply is empty, so an empty reply raises no error.
        PayableList payableList = new PayableList();
        if (xmlResponse.length() > 0) {
            Log.i("PayableSearchWs", xmlResponse);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness fills localName, which PayableListWs matches on.
            spf.setNamespaceAware(true);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = spf.newSAXParser();

            // A new handler per call keeps parsed items and error fields from carrying over
            // between searches.
            PayableListWs ws = new PayableListWs();
            InputSource is = new InputSource(new StringReader(xmlResponse));
            // Property name and code in the reply are ignored because PayableListWs has no branch
            // for them; hasBatchApprovalPermission is parsed but not read here.
            parser.parse(is, ws);

            // A reply with an error throws the server's message, so the caller shows it instead
            // of an empty list.
            if (ws.getErrorCode() != WebServiceUtil.WebServiceErrorCode.OK) {
                // The handler's code starts as ApplicationError, so a reply without an ErrorCode
                // element also throws, with an empty message unless an ErrorMessage element was
                // parsed.
                throw new Exception(ws.getErrorMessage());
            }
            payableList = ws.getPayableList();
        }
        return payableList;
    }
}
