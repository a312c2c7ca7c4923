/*
 * Sends a purchase order search to the web service and turns the XML reply into a PoList.
 * purchaseOrderSearch packs each filter into a string map keyed by request parameter name and
 * posts it through WebServiceUtil.HttpPost. A non-empty reply is parsed with this object as the
 * SAX handler, so the callbacks inherited from PoListWs fill mPoList, which is then returned.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.PoList;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Adds only the search request; the parsing callbacks and the mPoList result field come from
 * PoListWs.
 */
public class PoSearchWs extends PoListWs {

    /**
     * Purchase order search
     * @return purchase orders that match the search parameters
     */
    public PoList purchaseOrderSearch(Activity activity, ArrayList<Integer> propertyIds,
            ArrayList<Integer> purchaseOrderIds, ArrayList<Integer> vendorIds,
            ArrayList<Integer> stockIds, ArrayList<Integer> payAccountIds, ArrayList<Integer> requestedByUserIds,
            String batchName, boolean openOnly, boolean approvalOnly, boolean receivableOnly, Common.SortBy sortBy, Common.SortOrder sortOrder,
            ArrayList<String> expenseTypes, Calendar orderDateFrom, Calendar orderDateTo,
            Calendar scheduledDeliveryDateFrom, Calendar scheduledDeliveryDateTo,
            Calendar actualDeliveryDateFrom, Calendar actualDeliveryDateTo,
            Calendar paymentDueDateFrom, Calendar paymentDueDateTo,
            Calendar requiredByDateFrom, Calendar requiredByDateTo,
            Calendar closeDateFrom, Calendar closeDateTo, int displayCount) throws Exception {

        // Assigned in both branches below; an empty reply yields a new, empty PoList instead of
        // whatever parsing would leave.
        PoList poList = null;
        // The service takes the flags as the words True and False, with a capital letter, so each
        // defaults to False and is switched only when its boolean argument is set.
        String openOnlyString = "False";
        String approvalOnlyString = "False";
        String receivableOnlyString = "False";
        if (openOnly == true) {
            openOnlyString = "True";
        }
        if (approvalOnly == true) {
            approvalOnlyString = "True";
        }
        if (receivableOnly == true) {
            receivableOnlyString = "True";
        }
        // Every parameter is put into the map whether it is used as a filter or not; the id lists
        // and expense types are each flattened to one string by Formatter.
        HashMap<String, String> map = new HashMap<>();
        map.put("requestType", WebServiceUtil.WebServiceRequest.PurchaseOrderSearch.name());
        map.put("propertyIds", Formatter.fromIntegerArrayListToString(propertyIds));
        map.put("purchaseOrderIds", Formatter.fromIntegerArrayListToString(purchaseOrderIds));
        map.put("vendorIds", Formatter.fromIntegerArrayListToString(vendorIds));
        map.put("stockIds", Formatter.fromIntegerArrayListToString(stockIds));
        map.put("payAccountIds", Formatter.fromIntegerArrayListToString(payAccountIds));
        map.put("requestedByUserIds", Formatter.fromIntegerArrayListToString(requestedByUserIds));
        map.put("expenseTypes", Formatter.fromArrayListToString(expenseTypes));
        map.put("batchName", batchName);
        map.put("openOnly", openOnlyString);
        map.put("approvalOnly", approvalOnlyString);
        map.put("receivableOnly", receivableOnlyString);
        // All twelve date bounds use the pattern M/d/yyyy, so month and day carry no leading zero:
        // the ninth day of March is written 3/9 followed by the four-digit year.
        map.put("orderDateFrom", Formatter.fromCalendarToString(orderDateFrom, "M/d/yyyy"));
        map.put("orderDateTo", Formatter.fromCalendarToString(orderDateTo, "M/d/yyyy"));
        map.put("scheduledDeliveryDateFrom", Formatter.fromCalendarToString(scheduledDeliveryDateFrom, "M/d/yyyy"));
        map.put("scheduledDeliveryDateTo", Formatter.fromCalendarToString(scheduledDeliveryDateTo, "M/d/yyyy"));
        map.put("actualDeliveryDateFrom", Formatter.fromCalendarToString(actualDeliveryDateFrom, "M/d/yyyy"));
        map.put("actualDeliveryDateTo", Formatter.fromCalendarToString(actualDeliveryDateTo, "M/d/yyyy"));
        map.put("paymentDueDateFrom", Formatter.fromCalendarToString(paymentDueDateFrom, "M/d/yyyy"));
        map.put("paymentDueDateTo", Formatter.fromCalendarToString(paymentDueDateTo, "M/d/yyyy"));
        map.put("requiredByDateFrom", Formatter.fromCalendarToString(requiredByDateFrom, "M/d/yyyy"));
        map.put("requiredByDateTo", Formatter.fromCalendarToString(requiredByDateTo, "M/d/yyyy"));
        map.put("closeDateFrom", Formatter.fromCalendarToString(closeDateFrom, "M/d/yyyy"));
        map.put("closeDateTo", Formatter.fromCalendarToString(closeDateTo, "M/d/yyyy"));
        map.put("sortBy", Formatter.fromSortByToString(sortBy));
        map.put("sortOrder", Formatter.fromSortOrderToString(sortOrder));
        // displayCount goes out as plain decimal text, so 50 is sent as the string 50.
        map.put("displayCount", Integer.toString(displayCount));
        // HttpPost hands back the reply body as text; a zero-length body skips parsing entirely.
        String response = WebServiceUtil.HttpPost(activity, map);
        if (response.length() > 0) {
            Log.i("PoSearchWs", response);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // External general and parameter entities are switched off so entity references in the
            // reply are not resolved against outside resources.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = factory.newSAXParser();
            // Parsing with this as the handler runs the inherited callbacks, which leave the
            // result in mPoList before it is read on the next line.
            parser.parse(new InputSource(new StringReader(response)), this);
            poList = mPoList;
        } else {
            poList = new PoList();
        }
        return poList;
    }
}
