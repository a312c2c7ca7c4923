package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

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
 * Posts PurchaseOrderProcurementCreatePOs for one shopping cart and expense type, then collects
 * the purchase order ids in the reply.
 */
public class PoProcurementCreatePosWS extends DefaultHandler{

    private int mShoppingCartId = 0;    
    private String mExpenseType = "";
    // Ids of the purchase orders returned by the service
    private final ArrayList<Integer> mPoIdList = new ArrayList<>();
    
    private StringBuilder mBuilder = new StringBuilder();
    
    private WebServiceErrorCode mErrorCode = WebServiceErrorCode.ApplicationError;
    private String mErrorMessage = "";  
    
    /**
     * Set the shopping cart id
     * @param shoppingCartId int, a Evremex Procurement shopping cart id
     */
    public void setShoppingCartId(int shoppingCartId) {
        mShoppingCartId  = shoppingCartId;
    }
    
    /**
     * Set the expense type, which is either Dr (Debit) or Cr (Credit)
     * @param expenseType String, either Dr (Debit) or Cr (Credit)
     */
    public void setExpenseType(String expenseType) {
        mExpenseType = expenseType;
    }
    
    /**
     * Get the ids of the created purchase orders
     * @return list of purchase order ids
     */
    public ArrayList<Integer> getPoIdList() {
        return mPoIdList;
    }

    public WebServiceErrorCode getErrorCode() {
        return mErrorCode;
    }
    
    public String getErrorMessage() {
        return mErrorMessage;
    }
    
    public void setErrorMessage(String message) {
        mErrorMessage = message;
    }
    

    /**
     * Parsing the xml feeds to a list of purchase order ids
     * <p>Xml feed example:</p>
     * <pre>
     * &lt;::?xml version="1.0" encoding="utf-8"?&gt;
     *     &lt;Response xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns="http://tempuri.org/"&gt;
     *         &lt;ErrorCode i:nil="true" /&gt;
     *         &lt;ErrorMessage i:nil="true" /&gt;
     *         &lt;fromXml /&gt;
     *         &lt;PurchaseOrders&gt;
     *             &lt;PurchaseOrderId&gt;36162&lt;/PurchaseOrderId&gt;
     *             &lt;PurchaseOrderId&gt;36163&lt;/PurchaseOrderId&gt;
     *         &lt;/PurchaseOrders&gt;
     *     &lt;/Response&gt;
     * </pre>
     * <p>The returned error code will be translated to a WebServiceUtil.WebServiceErrorCode</p>
     * @see com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode
     */
    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        // Clearing at each PurchaseOrders open tag means a repeated parse, or a second
        // PurchaseOrders block, replaces the ids instead of appending to them.
        if(localName.equals("PurchaseOrders"))
            mPoIdList.clear();
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        
        String chars = mBuilder.toString().trim();
        mBuilder = new StringBuilder();
        
        if(localName.equals("PurchaseOrderId")) {
            // There is no fallback here. An empty or non-numeric id throws NumberFormatException
            // out of parse and out of purchaseOrderProcurementCreatePos, and ids added before it
            // stay in the list.
            mPoIdList.add(Integer.parseInt(chars));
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
    
    /**
     * Returns nothing; results are read through the getters. An empty response leaves the id list
     * untouched and the error code at ApplicationError.
     */
    public void purchaseOrderProcurementCreatePos(Activity activity) 
            throws Exception{        
        HashMap <String, String> param = new HashMap<>();        
        String result;        
        
        param.put("requestType", WebServiceRequest. PurchaseOrderProcurementCreatePOs.name());
        param.put("shoppingCartId", Integer.toString(mShoppingCartId));
        // Sent exactly as set, or "" if setExpenseType was never called.
        param.put("expenseType", mExpenseType);
        
        result = WebServiceUtil.HttpPost(activity, param);
        
        if (result.length() > 0) {
            
            Log.i("PoProcurementCreatePosWS", result);
            
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = factory.newSAXParser();
            StringReader sr = new StringReader(result);
    
            parser.parse(new InputSource(sr), this);
        }  
    }    
}
