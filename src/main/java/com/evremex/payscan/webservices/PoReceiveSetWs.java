/*
 * Sends the receipt of one purchase order detail line to the web service and reads back the detail
 * id it reports. The PoReceive given to setPoReceivable supplies every request parameter. After
 * the post, a SAX parse with this object as handler writes PurchaseOrderDetailId into that same
 * PoReceive and records any error code and message. purchaseOrderSetReceive then returns the
 * updated object.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.PoReceive;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode;
import com.evremex.payscan.webservices.WebServiceUtil.WebServiceRequest;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parsing the xml feed returned after receiving a purchase order detail
 * <p>Xml feed example:</p>
 * <pre>
 * &lt;::?xml version="1.0" encoding="utf-8"?&gt;
 *     &lt;Response xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns="http://tempuri.org/"&gt;
 *         &lt;ErrorCode i:nil="true" /&gt;
 *         &lt;ErrorMessage i:nil="true" /&gt;
 *         &lt;fromXml&gt;
 *             &lt;root&gt;
 *                 &lt;PurchaseOrderDetailId&gt;0&lt;/PurchaseOrderDetailId&gt;
 *             &lt;root/&gt;
 *         &lt;fromXml/&gt;
 *     &lt;Response/&gt;
 * </pre>
 * <p>The returned error code will be translated to a WebServiceUtil.WebServiceErrorCode</p>
 * @see com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode
 * 
 */
public class PoReceiveSetWs extends DefaultHandler{
    /**
     * Must be set through setPoReceivable before purchaseOrderSetReceive, which reads it while
     * building the request and writes the returned detail id into it.
     */
    private PoReceive mPoReceivable = null;
    
    private StringBuilder mBuilder = new StringBuilder();
    
    private String mErrorMessage = "";
    private WebServiceErrorCode mErrorCode = WebServiceErrorCode.ApplicationError;
    
    
    public void setPoReceivable(PoReceive receivable){
        mPoReceivable = receivable;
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

    
    
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        
        String chars = mBuilder.toString().trim();
        mBuilder = new StringBuilder();
 
        if(localName.equals("PurchaseOrderDetailId")) {
            try{
                // The reply's id overwrites the one that was sent; the sample reply's "0" stores
                // 0, and empty or non-numeric text also stores 0.
                mPoReceivable.setPoDetailId(Integer.parseInt(chars));
            }catch (Exception e) {
                mPoReceivable.setPoDetailId(0);
            }        	
        }
        else if(localName.equals("ErrorCode"))
            mErrorCode = WebServiceUtil.getErrorCode(chars);
        else if(localName.equals("ErrorMessage"))
            mErrorMessage = chars;
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        for (int i = start; i < start + length; i++) {
            mBuilder.append(ch[i]);
        }
    }
    
    public PoReceive purchaseOrderSetReceive(Activity activity) 
            throws Exception{
        
        HashMap <String, String> param = new HashMap<>();        
        String result;        
        
        param.put("requestType", WebServiceRequest.PurchaseOrderSetReceive.name());
        param.put("purchaseOrderId", Integer.toString(mPoReceivable.getPoId())); 
        param.put("purchaseOrderDetailId", Integer.toString(mPoReceivable.getPoDetailId()));
        // The pattern "M/d/yyyy" writes month and day without leading zeros, so the fifth day of
        // the third month becomes "3/5/" followed by the four-digit year.
        param.put("receiveDate", Formatter.fromCalendarToString(mPoReceivable.getDateReceived(), "M/d/yyyy"));
        param.put("trackingType", mPoReceivable.getTrackingType());
        // Double.toString writes a whole quantity with a trailing ".0", so 2 becomes "2.0".
        param.put("qtyReceived", Double.toString(mPoReceivable.getQuantityRecieved()));
        // Sends back the text held by the receivable, which PoReceiveGetWs stores unparsed from
        // the LastModifiedDate element.
        param.put("lastModifiedDate", mPoReceivable.getLastModifiedDate());
        param.put("inventoryLocationId", Integer.toString(mPoReceivable.getInventoryLocationId()));
        // The service receives "True" or "False" with a capital first letter.
        param.put("useDefaultPartialReceiveMethod", (mPoReceivable.useDefaultPartialReceiveMethod())?"True":"False");
        
        result = WebServiceUtil.HttpPost(activity, param);
        
        // On an empty reply there is no parse, the error code stays ApplicationError and the
        // receivable is returned with the values it was sent with.
        if (result.length() > 0) {
        	
        	Log.i("PoReceiveSetWs", result);
            
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // Turns off loading of external general and parameter entities for this parse.
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = factory.newSAXParser();
            StringReader sr = new StringReader(result);
    
            parser.parse(new InputSource(sr), this);
        }
        
        // Returns the object passed to setPoReceivable, now carrying the detail id from the reply.
        return mPoReceivable;
    }
    
}
