/*
 * Requests the purchase order list from the web service and turns the XML reply into a PoList of
 * PoListItem objects. purchaseOrderList builds the request parameters from the display count and
 * the preferred-approver flag and posts them through WebServiceUtil.HttpPost. It then runs a
 * namespace-aware SAX parser with this object as the handler. characters collects element text
 * into a shared buffer, startElement opens a new item at each PurchaseOrder, and endElement copies
 * the trimmed text into the current item, the list or the error fields. Callers set the display
 * count before the call and read the batch permission and error fields after it returns.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.PoList;
import com.evremex.payscan.classes.PoListItem;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode;
import com.evremex.payscan.webservices.WebServiceUtil.WebServiceRequest;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PoListWs extends DefaultHandler {
    /**
     * Sent as the displayCount parameter; it stays 0 unless setDisplayCount is called before
     * purchaseOrderList, so the request then carries "0".
     */
    private int mDisplayCount = 0;
    /**
     * Collects each finished PurchaseOrder in document order; it is handed to mPoList when the
     * PurchaseOrders end tag is reached.
     */
    private final ArrayList<PoListItem> mItemList = new ArrayList<>();
    /**
     * Item being filled between a PurchaseOrder start tag and its end tag; the field setters in
     * endElement write into it.
     */
    private PoListItem mCurrentPO;

    /**
     * purchaseOrderList returns this object only when the reply body is non-empty; getPoList
     * always gives this same object.
     */
    protected final PoList mPoList = new PoList();


    /**
     * Starts true and keeps that value if the reply has no hasBatchApprovalPermission element;
     * once that element is parsed, only the text "true" in any letter case yields true.
     */
    private boolean mBatchApprovalPermission = true;
    /**
     * Holds the text gathered by characters since the last end tag; endElement reads it and
     * replaces it, so each leaf element sees only its own text.
     */
    private StringBuilder mBuilder = new StringBuilder();

    private String mErrorMessage = "";
    /**
     * Stays ApplicationError when no ErrorCode element is parsed, for example when the reply is
     * empty and parsing is skipped.
     */
    private WebServiceErrorCode mErrorCode =WebServiceErrorCode.ApplicationError;

    /**
     * Returns the list of purchase_order items
     * @return the PoList object
     */
    public PoList getPoList() {
        return mPoList;
    }

    public void setDisplayCount(int count) {
        mDisplayCount = count;
    }

    public boolean hasBatchApprovalPermission() {
        return mBatchApprovalPermission;
    }

    /**
     * Returns the error code when request complete
     * @return WebServiceErrorCode
     * @see com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode
     */
    public WebServiceErrorCode getErrorCode() {
        return mErrorCode;
    }

    public void setErrorMessage(String msg) {
        mErrorMessage = msg;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Parsing the xml feeds to a list of purchase_order information
     * <p>Xml feed example:</p>
     * <pre>
     * &lt;::?xml version="1.0" encoding="utf-8"?&gt;
     *   &lt;Response xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns="http://tempuri.org/"&gt;
     *      &lt;ErrorCode i:nil="true" /&gt;
     *      &lt;ErrorMessage i:nil="true" /&gt;
     *      &lt;fromXml&gt;
     *          &lt;root&gt;
     *              &lt;hasBatchApprovalPermission&gt;true&lt;/hasBatchApprovalPermission&gt;
     *              &lt;PurchaseOrders&gt;
     *                  &lt;TotalResultsCount&gt;2&lt;/TotalResultsCount&gt;
     *                  &lt;PurchaseOrder&gt;
     *                      &lt;POId&gt;3018&lt;/POId&gt;
     *                      &lt;VendorCode&gt;1310VEND&lt;/VendorCode&gt;
     *                      &lt;VendorName&gt;1310Vendor&lt;/VendorName&gt;
     *                      &lt;PropertyCode&gt;1310AV&lt;/PropertyCode&gt;
     *                      &lt;PropertyName&gt;1310 Apt Villiage&lt;/PropertyName&gt;
     *                      &lt;POCode&gt;4&lt;/POCode&gt;
     *                      &lt;PODescription&gt;1310vendprop desc&lt;/PODescription&gt;
     *                      &lt;TranCurrency&gt;USD&lt;/TranCurrency&gt;
     *                      &lt;TotalAmount&gt;80&lt;/TotalAmount&gt;
     *                      &lt;POExpenseType&gt;Dr&lt;/POExpenseType&gt;
     *                      &lt;POOrderDate&gt;2009-11-23&lt;/POOrderDate&gt;
     *                      &lt;IsOverbudget&gt;false&lt;/IsOverbudget&gt;
     *                  &lt;/PurchaseOrder&gt;
     *                  &lt;PurchaseOrder&gt;
     *                      &lt;POId&gt;437&lt;/POId&gt;
     *                      &lt;VendorCode&gt;AAA&lt;/VendorCode&gt;
     *                      &lt;VendorName&gt;SAMPLE VENDOR&lt;/VendorName&gt;
     *                      &lt;PropertyCode&gt;prop02&lt;/PropertyCode&gt;
     *                      &lt;PropertyName&gt;Sample Hotel&lt;/PropertyName&gt;
     *                      &lt;POCode&gt;14199&lt;/POCode&gt;
     *                      &lt;PODescription&gt;sample description&lt;/PODescription&gt;
     *                      &lt;TranCurrency&gt;USD&lt;/TranCurrency&gt;
     *                      &lt;TotalAmount&gt;80&lt;/TotalAmount&gt;
     *                      &lt;POExpenseType&gt;Cr&lt;/POExpenseType&gt;
     *                      &lt;POOrderDate&gt;2008-10-10&lt;/POOrderDate&gt;
     *                      &lt;IsOverbudget&gt;false&lt;/IsOverbudget&gt;
     *                  &lt;/PurchaseOrder&gt;
     *              &lt;/PurchaseOrders&gt;                
     *          &lt;/root&gt;   
     *      &lt;/fromXml&gt;
     *   &lt;/Response&gt;
     * </pre>
     * <p>The returned error code will be translated to a WebServiceUtil.WebServiceErrorCode</p>
     * @see com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode
     */
    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
        
        // Only PurchaseOrder is acted on at its start tag; every other element is handled when it
        // ends, once its text is complete.
        if(localName.equals("PurchaseOrder"))
            mCurrentPO = new PoListItem();
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        
        // The parser may deliver one element's text over several characters calls, so the text is
        // read only here at the end tag; trim drops the indentation whitespace between tags.
        String chars = mBuilder.toString().trim();
        mBuilder = new StringBuilder();
        
        // Elements are matched by local name, which the namespace-aware parser supplies without a
        // prefix, so the default namespace declared on Response does not affect matching.
        if(localName.equals("PurchaseOrder"))
            mItemList.add(mCurrentPO);
        else if(localName.equals("hasBatchApprovalPermission"))
            mBatchApprovalPermission = Boolean.parseBoolean(chars);
        else if(localName.equals("PurchaseOrders"))
            mPoList.setPoListItems(mItemList);
        else if(localName.equals("TotalResultsCount")) {
            try{
                // Catches any Exception, so empty or non-numeric text such as "" gives a count of
                // 0 instead of ending the parse.
                mPoList.setTotalResultsCount(Integer.parseInt(chars));
            }catch (Exception e) {
                mPoList.setTotalResultsCount(0);
            }
        }
        else if(localName.equals("POId")) {
            try{
                // "3018" becomes 3018, while empty or non-numeric text gives 0; VendorId and
                // PropertyId below use the same fallback.
                mCurrentPO.setPoId(Integer.parseInt(chars));
            }catch (NumberFormatException e) {
                mCurrentPO.setPoId(0);
            }
        }
        else if(localName.equals("VendorId")) {
            try{
                mCurrentPO.setVendorId(Integer.parseInt(chars));
            }catch (NumberFormatException e) {
                mCurrentPO.setVendorId(0);
            }
        }
        else if(localName.equals("PropertyId")) {
            try{
                mCurrentPO.setPropertyId(Integer.parseInt(chars));
            }catch (NumberFormatException e) {
                mCurrentPO.setPropertyId(0);
            }
        }
        else if(localName.equals("POCode"))
            mCurrentPO.setPOCode(chars);
        else if(localName.equals("VendorCode"))
            mCurrentPO.setVendorCode(chars);
        else if(localName.equals("VendorName"))
            mCurrentPO.setVendorName(chars);
        else if(localName.equals("PropertyCode"))
            mCurrentPO.setPropertyCode(chars);
        else if(localName.equals("PropertyName"))
            mCurrentPO.setPropertyName(chars);
        else if(localName.equals("TotalAmount")) {
            try{
                // Parsed as a double, so "80" becomes 80.0; text that is not a number gives 0.0.
                mCurrentPO.setTotalAmount(Double.parseDouble(chars));
            }catch (NumberFormatException e) {
                mCurrentPO.setTotalAmount(0d);
            }
        }
        else if(localName.equals("TranCurrency"))
            mCurrentPO.setTranCurrency(chars);
        else if(localName.equals("PODescription"))
            mCurrentPO.setPODescription(chars);
        else if(localName.equals("POOrderDate"))
            mCurrentPO.setPOOrderDate(Formatter.fromStringToCalendar(chars));
        else if(localName.equals("POExpenseType"))
            mCurrentPO.setPOExpenseType(chars);
        else if(localName.equals("IsOverbudget")) 
            mCurrentPO.setIsOverbudget(chars);
        else if(localName.equals("ErrorCode"))
            mErrorCode = WebServiceUtil.getErrorCode(chars);
        else if(localName.equals("ErrorMessage"))
            mErrorMessage = chars;    
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        // Copies the slice of ch starting at start for length characters into the buffer, since
        // the parser may reuse the array after this call returns.
        for (int i = start; i < start + length; i++) {
            mBuilder.append(ch[i]);
        }
    }

    /**
     * Get the list of purchase_order information from webservice
     * @param activity the calling Activity
     * @param preferredApproverOnly sent to the service as the preferredApproverOnly flag
     * @return PoList list of purchase_order items
     * @throws Exception
     * @see PoList
     */
    public PoList purchaseOrderList(Activity activity, boolean preferredApproverOnly) 
            throws Exception{
        HashMap <String, String> param = new HashMap<>();      
        String result;        
        
        param.put("requestType", WebServiceRequest.PurchaseOrderList.name());
        param.put("displayCount", Integer.toString(mDisplayCount));
        
        // The flag is always sent, as the literal text "true" or "false".
        if(preferredApproverOnly)
            param.put("preferredApproverOnly", "true");
        else
            param.put("preferredApproverOnly", "false");
        
        // A zero-length reply skips parsing, so the error code stays ApplicationError and the
        // method returns the empty PoList created below.
        result = WebServiceUtil.HttpPost(activity, param);
        PoList poList = new PoList();
        
        if (result.length() > 0) {
            
            // The whole reply body is written to the Android log at info level.
            Log.i("PoListWs", result);
            
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // These two standard SAX features turn off loading of external general and parameter
            // entities named in the reply.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = factory.newSAXParser();
            StringReader sr = new StringReader(result);
    
            // Parsing calls back into startElement, characters and endElement on this instance, so
            // the fields above hold the results when parse returns; a malformed reply throws
            // SAXException out of this method.
            parser.parse(new InputSource(sr), this);
            // The parsed list replaces the empty placeholder; it is the same object getPoList
            // returns.
            poList = mPoList;
        }
               
        return poList;
    }
    
}
