/*
 * Fetches the receivable detail lines of one purchase order and parses them into PoReceive
 * objects. purchaseOrderGetReceive posts the id given to setPoId, then runs a SAX parse with this
 * object as handler. startElement opens a PoReceive at each PurchaseOrderReceivable, and
 * endElement fills it from the trimmed element text and adds it to the list at the closing tag. A
 * partial-receive method and an ICFA-user flag read from the reply are kept on the handler, and
 * the method is also stamped on each receivable as it closes.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.PoReceive;
import com.evremex.payscan.util.Common;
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

/**
 * Parsing the xml feeds to a list of purchase order receivables
 * <p>Xml feed example:</p>
 * <pre>
 * &lt;::?xml version="1.0" encoding="utf-8"?&gt;
 *     &lt;Response xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns="http://tempuri.org/"&gt;
 *         &lt;ErrorCode i:nil="true" /&gt;
 *         &lt;ErrorMessage i:nil="true" /&gt;
 *         &lt;fromXml&gt;
 *             &lt;PurchaseOrderReceivables&gt;
 *                 &lt;IsICFAUser&gt;false&lt;/IsICFAUser&gt;
 *                 &lt;PurchaseOrderReceivable&gt;
 *                     &lt;POId&gt;3023&lt;/POId&gt;
 *                     &lt;VendorId&gt;22&lt;/VendorId&gt;
 *                     &lt;PayAccountId&gt;5&lt;/PayAccountId&gt;
 *                     &lt;QuantityOrdered&gt;10.00&lt;/QuantityOrdered&gt;
 *                     &lt;PODetailId&gt;3041&lt;/PODetailId&gt;
 *                     &lt;PODetailDescription&gt;Non-add  ons&lt;/PODetailDescription&gt;
 *                     &lt;PODetailPropertyId&gt;73&lt;/PODetailPropertyId&gt;
 *                     &lt;PODetailPropertyCode&gt;sp&lt;/PODetailPropertyCode&gt;
 *                     &lt;PODetailPropertyName&gt;Sample Property&lt;/PODetailPropertyName&gt;
 *                     &lt;ItemTypeId&gt;2&lt;/ItemTypeId&gt;
 *                     &lt;ItemTypeCode&gt;MAT&lt;/ItemTypeCode&gt;
 *                     &lt;ItemTypeDescription&gt;Material&lt;/ItemTypeDescription&gt;
 *                     &lt;TrackingType&gt;NonTracked&lt;/TrackingType&gt;
 *                     &lt;LastModifiedDate&gt;2012-01-30T16:00:00-08:00&lt;/LastModifiedDate&gt;
 *                     &lt;PartialReceiveMethod&gt;CLOSE&lt;/PartialReceiveMethod&gt;
 *                     &lt;InventoryId /&gt;
 *                     &lt;InventoryCode /&gt;
 *                     &lt;InventoryDescription /&gt;
 *                 &lt;/PurchaseOrderReceivable&gt;
 *                 &lt;PurchaseOrderReceivable&gt;
 *                 &lt;/PurchaseOrderReceivable&gt;
 *             &lt;/PurchaseOrderReceivables&gt;
 *         &lt;/fromXml&gt;
 *     &lt;/Response&gt;
 * </pre>
 * <p>The returned error code will be translated to a WebServiceUtil.WebServiceErrorCode</p>
 * @see com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode
 * 
 */

public class PoReceiveGetWs extends DefaultHandler{
    /**
     * Sent as purchaseOrderId; it has no initializer, so it is 0 unless setPoId is called first.
     */
    private int mPoId;
    private boolean mIsICFAUser = false;
    /**
     * Receivable being filled between a PurchaseOrderReceivable start tag and its end tag.
     */
    private PoReceive mPoReceive; // Temporary variable
    /**
     * purchaseOrderGetReceive returns this list instance; it is empty if the reply was empty or
     * held no receivables.
     */
    private final ArrayList<PoReceive> mList = new ArrayList<>();
    
    /**
     * Not reset for each receivable: each closing PurchaseOrderReceivable takes the value last
     * parsed, so a receivable without its own PartialReceiveMethod gets the previous one, or SPLIT
     * if none has been seen.
     */
    private Common.PartialReceiveMethod mPartialReceiveMethod = Common.PartialReceiveMethod.SPLIT;
    
    private StringBuilder mBuilder = new StringBuilder();
    
    private String mErrorMessage = "";
    private WebServiceErrorCode mErrorCode = WebServiceErrorCode.ApplicationError;
    
    public void setPoId(int poId){
        mPoId = poId;
    }
    
    /**
     * Get the error code
     * @return WebServiceErrorCode
     * @see com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode
     */
    public WebServiceErrorCode getErrorCode() {
        return mErrorCode;
    }
    
    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String message) {
        mErrorMessage = message;
    }
    
    public Common.PartialReceiveMethod getPartialReceiveMethod(){
        return mPartialReceiveMethod;
    }
    
    public boolean isICFAUser(){
        return mIsICFAUser;
    }
    

    
    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
        
        // Only PurchaseOrderReceivable is acted on at its start tag; all field values are taken at
        // end tags, once their text is complete.
        if(localName.equals("PurchaseOrderReceivable"))
            mPoReceive = new PoReceive();

    }
    
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        
        // The buffer is read and replaced at every end tag, so a leaf element's text holds only
        // that element's characters; trim removes the whitespace between tags.
        String chars = mBuilder.toString().trim();
        mBuilder = new StringBuilder();
        
        if(localName.equals("PurchaseOrderReceivable")){
            // The method is applied when the receivable closes, so a PartialReceiveMethod element
            // inside it, as in the sample, has already been read.
            mPoReceive.setPartialReceiveMethod(mPartialReceiveMethod);
            // SPLIT marks the receivable as using the default method; PoReceiveSetWs sends this
            // flag back as useDefaultPartialReceiveMethod.
            mPoReceive.setUseDefaultPartialReceiveMethod(mPartialReceiveMethod == Common.PartialReceiveMethod.SPLIT);
            mList.add(mPoReceive);
        }
        else if(localName.equals("PartialReceiveMethod")) {
        	// Case-sensitive substring test: "Split" gives SPLIT, while the sample's "CLOSE",
        	// upper-case "SPLIT" and empty text all give CLOSE.
        	if(chars.contains("Split")) {
        		mPartialReceiveMethod = Common.PartialReceiveMethod.SPLIT;
        	} else {
        		mPartialReceiveMethod = Common.PartialReceiveMethod.CLOSE;
        	}
        }
        else if(localName.equals("POId")) {
            try{
                // Each integer field here catches any Exception and stores 0, so "3023" gives 3023
                // while an empty element gives 0.
                mPoReceive.setPoId(Integer.parseInt(chars));
            }catch (Exception e) {
                mPoReceive.setPoId(0);
            }
        }else if(localName.equals("POCode")){
        	mPoReceive.setPoCode(chars);
        }
        else if(localName.equals("VendorId")){
            try{
                mPoReceive.setVendorId(Integer.parseInt(chars));
            }catch (Exception e) {
                mPoReceive.setVendorId(0);
            }
        }
        else if(localName.equals("PayAccountId")) {
            try{
                mPoReceive.setPayAccountId(Integer.parseInt(chars));
            }catch (Exception e) {
                mPoReceive.setPayAccountId(0);
            }
        }
        else if(localName.equals("QuantityOrdered")) {
            try{
                // "10.00" parses to 10.0; unparseable text stores 0.
                mPoReceive.setQuantityOrdered(Double.parseDouble(chars));
            }catch (Exception e) {
                mPoReceive.setQuantityOrdered(0);
            }
        }
        else if(localName.equals("PODetailId")) {
            try{
                mPoReceive.setPoDetailId(Integer.parseInt(chars));
            }catch (Exception e) {
                mPoReceive.setPoDetailId(0);
            }        	
        }
        else if(localName.equals("PODetailDescription"))
            mPoReceive.setPoDetailDescription(chars);
        else if(localName.equals("PODetailPropertyId")) {
            try{
                mPoReceive.setPoDetailPropertyId(Integer.parseInt(chars));
            }catch (Exception e) {
                mPoReceive.setPoDetailPropertyId(0);
            } 
        }
        else if(localName.equals("PODetailPropertyCode"))
            mPoReceive.setPoDetailPropertyCode(chars);
        else if(localName.equals("PODetailPropertyName"))
            mPoReceive.setPoDetailPropertyName(chars);
        else if(localName.equals("ItemTypeId")) {
            try {
                mPoReceive.setItemTypeId(Integer.parseInt(chars));
            } catch (Exception e) {
                mPoReceive.setItemTypeId(0);
            }
        }
        else if(localName.equals("ItemTypeCode")) {
            mPoReceive.setItemTypeCode(chars);
        }
        else if(localName.equals("ItemTypeDescription")) {
            mPoReceive.setItemTypeDescription(chars);
        }
        else if(localName.equals("TrackingType"))
            mPoReceive.setTrackingType(chars);
        else if(localName.equals("LastModifiedDate"))
            mPoReceive.setLastModifiedDate(chars);
        else if(localName.equals("InventoryId")) {
            try {
                // The reply's InventoryId, InventoryCode and InventoryDescription fill the
                // inventory location fields; the sample's empty InventoryId makes parseInt("")
                // throw, so the location id becomes 0.
                mPoReceive.setInventoryLocationId(Integer.parseInt(chars));
            } catch (Exception e) {
                mPoReceive.setInventoryLocationId(0);
            }
        }
        else if(localName.equals("InventoryCode"))
            mPoReceive.setInventoryLocationCode(chars);
        else if(localName.equals("InventoryDescription"))
            mPoReceive.setInventoryLocationDescription(chars);
        else if(localName.equals("IsICFAUser"))
            mIsICFAUser = Boolean.parseBoolean(chars);
        else if(localName.equals("ErrorCode"))
            mErrorCode = WebServiceUtil.getErrorCode(chars);
        else if(localName.equals("ErrorMessage"))
            mErrorMessage = chars;
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        // Copies the slice into the buffer because the parser may split one element's text across
        // several calls and reuse the array.
        for (int i = start; i < start + length; i++) {
            mBuilder.append(ch[i]);
        }
    }
    
    public ArrayList<PoReceive> purchaseOrderGetReceive(Activity activity) 
            throws Exception{
        
        HashMap <String, String> param = new HashMap<>();        
        String result;        
        
        param.put("requestType", WebServiceRequest. PurchaseOrderGetReceive.name());
        param.put("purchaseOrderId", Integer.toString(mPoId));      
        
        // A zero-length reply skips parsing, so the returned list is empty and the error code
        // stays ApplicationError.
        result = WebServiceUtil.HttpPost(activity, param);
        
        if (result.length() > 0) {
            
            // The whole reply body is written to the Android log at info level.
            Log.i("PoReceiveGetWs", result);
            
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // Turns off loading of external general and parameter entities for this parse.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = factory.newSAXParser();
            StringReader sr = new StringReader(result);
    
            // The callbacks above fill mList on this instance during parse; a malformed reply
            // throws SAXException out of this method.
            parser.parse(new InputSource(sr), this);
        }
        
        return mList;
    }
}
