/*
 * Fetches invoice register counts per status for a dashboard, filtered by property ids, vendor ids
 * and a date range. The caller sets the filters, calls dashboardInvoiceRegisterCounts, and then
 * reads the six counts and the error fields through the getters. The request is posted through
 * WebServiceUtil and the XML reply is parsed by SAX with this instance as handler: characters
 * gathers each element's text and endElement parses it into the matching count. Values live in
 * fields and are not reset between calls, so a count missing from a later reply keeps the earlier
 * value.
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

/** This is invoice register dashboard count ws, which provides
 * list of statuses along with invoice count
 */
public class IrDashboardCountWs extends DefaultHandler {

    
    // internal private members
    private final ArrayList<Integer> mPropertyIds = new ArrayList<Integer>();
    /**
     * Like mPropertyIds, this is the object's own list, so later edits to the caller's list do not
     * change the request.
     */
    private final ArrayList<Integer> mVendorIds = new ArrayList<Integer>();
    /**
     * Both dates are null until their setters are called; the same objects are handed to Formatter
     * when the request is built.
     */
    private Calendar mDateFrom = null;
    private Calendar mDateTo = null;
    /**
     * Each count starts at 0 and is only overwritten when its element appears in a reply.
     */
    private int mReadyForEntryCount = 0;
    private int mNoWorkflowAttachedCount = 0;
    private int mWorkflowInProgressCount = 0;
    private int mApprovedNotPostedCount = 0;
    private int mApprovedPostedCount = 0;
    private int mRejectedCount = 0;
    private StringBuilder mBuilder = new StringBuilder();
    private String mErrorMessage = "";
    /**
     * Remains ApplicationError until a reply supplies an ErrorCode element.
     */
    private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
    
    
    // setters
    public void setPropertyIds(ArrayList<Integer> value) {
        // Clearing before copying replaces rather than appends, so calling the setter twice keeps
        // only the second list.
        mPropertyIds.clear();
        mPropertyIds.addAll(value);
    }
    
    
    public void setVendorIds(ArrayList<Integer> value) {
        mVendorIds.clear();
        mVendorIds.addAll(value);
    }
    
    
    public void setDateFrom(Calendar value) {
        mDateFrom = value;
    }
    
    
    public void setDateTo(Calendar value) {
        mDateTo = value;
    }
    
    
    // getters 
    public int getReadyForEntryCount() { return mReadyForEntryCount; }
    public int getNoWorkflowAttachedCount() { return mNoWorkflowAttachedCount; }
    public int getWorkflowInProgressCount() { return mWorkflowInProgressCount; }
    public int getApprovedNotPostedCount() { return mApprovedNotPostedCount; }
    public int getApprovedPostedCount() { return mApprovedPostedCount; }
    public int getRejectedCount() { return mRejectedCount; }
    public WebServiceUtil.WebServiceErrorCode getErrorCode() { return mErrorCode; }
    public String getErrorMessage() { return mErrorMessage; }
    public void setErrorMessage(String value) { mErrorMessage = value; }
    
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        // reset mBuilder for future use, convert to string and trim leading and trailing spaces
        final String buffer = mBuilder.toString().trim();
        // Resetting at every closing tag keeps one element's text from running into the next; the
        // trim removes the whitespace before the element's text.
        mBuilder = new StringBuilder();

        // Each count element is parsed on its own; for example " 42 " trims to "42" and stores 42.
        if (localName.equals("ReadyForEntryCount")) {
            try {
                mReadyForEntryCount = Integer.parseInt(buffer);
            } catch (NumberFormatException e) {
                // A blank value, non-digits, or a number past int range such as 2147483648 throws
                // NumberFormatException and stores 0 instead.
                mReadyForEntryCount = 0;
            }
        }
        
        else if (localName.equals("NoWorkflowAttachedCount")) {
            try {
                mNoWorkflowAttachedCount = Integer.parseInt(buffer);
            } catch (NumberFormatException e) {
                mNoWorkflowAttachedCount = 0;
            }
        }
        
        else if (localName.equals("WorkflowInProgressCount")) {
            try {
                mWorkflowInProgressCount = Integer.parseInt(buffer);
            } catch (NumberFormatException e) {
                mWorkflowInProgressCount = 0;
            }
        }
        
        else if (localName.equals("ApprovedNotPostedCount")) {
            try {
                mApprovedNotPostedCount = Integer.parseInt(buffer);
            } catch (NumberFormatException e) {
                mApprovedNotPostedCount = 0;
            }
        }
        
        else if (localName.equals("ApprovedPostedCount")) {
            try {
                mApprovedPostedCount = Integer.parseInt(buffer);
            } catch (NumberFormatException e) {
                mApprovedPostedCount = 0;
            }
        }
        
        else if (localName.equals("RejectedCount")) {
            try {
                mRejectedCount = Integer.parseInt(buffer);
            } catch (NumberFormatException e) {
                mRejectedCount = 0;
            }
        }
        

        // error message and error code
        else if (localName.equals("ErrorCode")) {
            // getErrorCode turns the trimmed text into the enum value that callers read through
            // getErrorCode.
            mErrorCode = WebServiceUtil.getErrorCode(buffer);
        } 
        
        else if (localName.equals("ErrorMessage")) {
            mErrorMessage = buffer;
        }

    }

    /** Called by SAX to retrieve xml element value
     * @param ch - char array
     * @param start - starting position where each array value is placed
     * @param length - length of each field value
     */
    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        for (int i = start; i < (start + length); i++) {
            mBuilder.append(ch[i]);
        }
    }

    /** This method sends dashboard invoice register counts web service request
     * @param activity - activity used for context
     * @throws Exception
     */
    public void dashboardInvoiceRegisterCounts(Activity activity) throws Exception {

        // web service http part variables
        HashMap<String, String> parameters = null;
        String response = null;

        // create parameter list
        parameters = new HashMap<String, String>();
        parameters.put("requestType", WebServiceUtil.WebServiceRequest.DashboardInvoiceRegisterCounts.name());
        // Both id lists are sent as strings that Formatter builds from the copies held here.
        parameters.put("propertyIds", Formatter.fromIntegerArrayListToString(mPropertyIds));
        parameters.put("vendorIds", Formatter.fromIntegerArrayListToString(mVendorIds));
        // The pattern writes month and day without leading zeros and a four-digit year.
        parameters.put("dateFrom", Formatter.fromCalendarToString(mDateFrom, "M/d/yyyy"));
        parameters.put("dateTo", Formatter.fromCalendarToString(mDateTo, "M/d/yyyy"));

        response = WebServiceUtil.HttpPost(activity, parameters);

        // log and parse response
        if (response.length() > 0) {

            Log.i("IrDashboardCountWs", response);

            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // Namespace awareness makes SAX pass the element name in localName, which endElement
            // compares against.
            saxParserFactory.setNamespaceAware(true);
            // These two features keep the parser from loading external entities declared in the
            // reply.
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = saxParserFactory.newSAXParser();
            InputSource inputSource = new InputSource(new StringReader(response));
            // Parsing fills the count and error fields through endElement; they are read through
            // the getters after this method returns.
            saxParser.parse(inputSource, this);

        }

    }
    
}
