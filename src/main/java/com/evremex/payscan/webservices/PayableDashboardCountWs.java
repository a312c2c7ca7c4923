/*
 * Asks the web service for the three payable counts shown on the dashboard and reads them from the
 * XML reply. A caller sets the property, vendor and date filters and then calls
 * dashboardPayableCounts. That call posts the filters through WebServiceUtil.HttpPost and parses
 * the reply with this same object as the SAX handler. Filters, parsed counts and error fields all
 * live on the instance, so the getters only mean something after that call returns.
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

public class PayableDashboardCountWs extends DefaultHandler {

  /**
   * The setters clear these lists and copy the caller's elements in, so later changes to the
   * caller's list do not alter the request.
   */
  private final ArrayList<Integer> mPropertyIds = new ArrayList<Integer>();
  private final ArrayList<Integer> mVendorIds = new ArrayList<Integer>();
  private Calendar mDateFrom = null;
  private Calendar mDateTo = null;
  /**
   * Each count stays 0 until its element is parsed, so a reply that omits an element reads as 0
   * rather than as an error.
   */
  private int mUnpostedBatchesCount = 0;
  private int mPendingPaymentApprovalCount = 0;
  private int mApprovedUnpaidPartiallyPaidCount = 0;

  private StringBuilder mBuilder = new StringBuilder();

  private String mErrorMessage = "";
  /**
   * Starts as ApplicationError, so an empty reply, or one with no ErrorCode element, leaves this
   * value in place of a success code.
   */
  private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;

  public void setPropertyIds(ArrayList<Integer> propertyIds) {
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

  public int getUnpostedBatchesCount() {
    return mUnpostedBatchesCount;
  }
  public int getPendingPaymentApprovalCountCount() {
    return mPendingPaymentApprovalCount;
  }
  public int getApprovedUnpaidPartiallyPaidCount() {
    return mApprovedUnpaidPartiallyPaidCount;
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
    // The buffer holds text gathered since the last end tag and is replaced at every end tag, so a
    // leaf element sees only its own text.
    String value = mBuilder.toString().trim();
    mBuilder = new StringBuilder();

    if (localName.equals("UnpostedBatchesCount")) {
       try {
         // Text that is not an int, such as an empty element, "3.5" or a value beyond
         // Integer.MAX_VALUE, throws NumberFormatException and is taken as 0.
         mUnpostedBatchesCount = Integer.parseInt(value);
       } catch (NumberFormatException e) {
         mUnpostedBatchesCount = 0;
       }

    } else if (localName.equals("PendingPaymentApprovalCount")) {
       try {
         mPendingPaymentApprovalCount = Integer.parseInt(value);
       } catch (NumberFormatException e) {
         mPendingPaymentApprovalCount = 0;
       }
   
     } else if (localName.equals("ApprovedAndUnpaidOrPartiallyPaidCount")) {
       try {
         mApprovedUnpaidPartiallyPaidCount = Integer.parseInt(value);
       } catch (NumberFormatException e) {
         mApprovedUnpaidPartiallyPaidCount = 0;
       }
   


    } else if (localName.equals("ErrorCode")) {
      mErrorCode = WebServiceUtil.getErrorCode(value);

    } else if (localName.equals("ErrorMessage")) {
      mErrorMessage = value;

    }
}

@Override
public void characters(char ch[], int start, int length) throws SAXException {
    // SAX may split one element's text across several calls, so the pieces are appended rather
    // than assigned.
    for (int i = start; i < (start+length); i++) {
      mBuilder.append(ch[i]);
    }
}

public void dashboardPayableCounts(Activity callingActivity) throws Exception {
    HashMap<String, String> args = new HashMap<String, String>();
    args.put("requestType", WebServiceUtil.WebServiceRequest.DashboardPayableCounts.name());
    args.put("propertyIds", Formatter.fromIntegerArrayListToString(mPropertyIds));
    args.put("vendorIds", Formatter.fromIntegerArrayListToString(mVendorIds));
    args.put("dateFrom", Formatter.fromCalendarToString(mDateFrom, "M/d/yyyy"));
    args.put("dateTo", Formatter.fromCalendarToString(mDateTo, "M/d/yyyy"));

    String xmlResponse = WebServiceUtil.HttpPost(callingActivity, args);
    // An empty reply skips parsing altogether and leaves the counts and error fields as they were.
    if (xmlResponse.length() > 0) {
      Log.i("PayableDashboardCountWs", xmlResponse);

      SAXParserFactory spf = SAXParserFactory.newInstance();
      // Namespace awareness makes the parser fill localName, which endElement matches on; without
      // it localName can be empty and no branch would match.
      spf.setNamespaceAware(true);
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser parser = spf.newSAXParser();

      InputSource is = new InputSource(new StringReader(xmlResponse));
      parser.parse(is, this);
    }
}
}
