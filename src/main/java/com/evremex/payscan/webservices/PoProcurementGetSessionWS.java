/*
 * Asks the web service for a procurement session for one shopping cart and expense type, then
 * parses the reply for the cart id, a session login url and any error.
 * purchaseOrderProcurementGetSession posts the stored cart id and expense type and feeds the reply
 * to a SAX parser with this object as handler. endElement writes each recognized element's trimmed
 * text into the fields that the getters read.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode;
import com.evremex.payscan.webservices.WebServiceUtil.WebServiceRequest;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PoProcurementGetSessionWS extends DefaultHandler{

    /**
     * Sent with the request and then replaced by the ShoppingCartId in the reply, so
     * getShoppingCartId after the call returns the service's value.
     */
    private int mShoppingCartId = 0;
    private String mExpenseType = "";
    /**
     * Stays "" unless the reply contains a SiteStuffSessionLoginUrl element.
     */
    private String mSessionLoginUrl = "";
    
    private StringBuilder mBuilder = new StringBuilder();
    
    private WebServiceErrorCode mErrorCode = WebServiceErrorCode.ApplicationError;
    private String mErrorMessage = "";
    

    public void setShoppingCartId(int shoppingCartId) {
        this.mShoppingCartId = shoppingCartId;
    }

    public int getShoppingCartId() {
        return this.mShoppingCartId;
    }

    /**
     * Set the expense type, which is either Dr (Debit) or Cr (Credit)
     * @param expenseType String, either Dr (Debit) or Cr (Credit)
     */
    public void setExpenseType(String expenseType) {
        this.mExpenseType = expenseType;
    }

    public String getSessionLoginUrl() {
        return mSessionLoginUrl;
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

    /**
     * Parsing the xml feed to the shopping cart id and the session login url
     * <p>The returned error code will be translated to a WebServiceUtil.WebServiceErrorCode</p>
     * @see com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        
        // Text may arrive over several characters calls, so it is read only at the end tag and the
        // buffer is reset for the next element.
        String chars = mBuilder.toString().trim();
        mBuilder = new StringBuilder();
        
        if(localName.equals("ShoppingCartId")) {
            // There is no fallback here: text that is not an integer makes parseInt throw
            // NumberFormatException, which ends the parse and leaves
            // purchaseOrderProcurementGetSession by exception.
            mShoppingCartId = Integer.parseInt(chars);
        }else if(localName.equals("SiteStuffSessionLoginUrl")) {
            mSessionLoginUrl = chars;
        }else if(localName.equals("ErrorCode"))
            mErrorCode = WebServiceUtil.getErrorCode(chars);
        else if(localName.equals("ErrorMessage"))
            mErrorMessage = chars;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        for (int i = start; i < start + length; i++) {
            mBuilder.append(ch[i]);
        }
    }
    
    public void purchaseOrderProcurementGetSession(Activity activity) 
        throws Exception{        
    HashMap <String, String> param = new HashMap<>();
    String result;        
    
    param.put("requestType", WebServiceRequest.PurchaseOrderProcurementGetSession.name());
    param.put("shoppingCartId", Integer.toString(mShoppingCartId));
    param.put("expenseType", mExpenseType);
    
    // A zero-length reply skips parsing, so the error code stays ApplicationError and the url
    // stays "".
    result = WebServiceUtil.HttpPost(activity, param);
    
    if (result.length() > 0) {
        
        // The response carries the session login url, so its body is not logged
        Log.i("PoProcurementGetSessionWS", "Response received, length " + result.length());
        
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        // Turns off loading of external general and parameter entities for this parse.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser parser = factory.newSAXParser();
        StringReader sr = new StringReader(result);

        // The handler callbacks above run on this instance during parse, so the getters hold the
        // results once it returns.
        parser.parse(new InputSource(sr), this);
    }  
}
    
}
