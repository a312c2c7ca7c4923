/*
 * Records an audit message against one business object on the server. The caller sets the object
 * id, the object type and the message, then calls addAuditRecord. That method posts them and
 * SAX-parses a non-empty reply with this object as the handler. Only ErrorCode and ErrorMessage
 * are read from the reply; the text of every other element is collected and then dropped.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;

import com.evremex.payscan.util.Common;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AuditRecordAddWs extends DefaultHandler {

	private int                      mObjectId;
	private Common.ObjectType        mObjectType;
	private String                   mMessage;

	/**
	 * Stays ApplicationError unless the reply has an ErrorCode element, so callers see
	 * ApplicationError after an empty reply.
	 */
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
	private String                   mErrorMessage = "";
	
	private StringBuilder            mBuilder = new StringBuilder();
	
	public void setObjectId(int objectId) {
		mObjectId = objectId;
	}
	
	public void setObjectType(Common.ObjectType objectType) {
		mObjectType = objectType;
	}
	
	public void setMessage(String message) {
		mMessage = message;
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
	public void endElement(String uri, String localName, String qName) throws SAXException {
		
		String             data;

		data = mBuilder.toString().trim();
		// Each end tag replaces the builder with one preallocated for 5342880 chars. An
		// OutOfMemoryError from this allocation is not caught here and leaves the parse.
		mBuilder = new StringBuilder(5342880);
		
		// Element text is trimmed, so "<ErrorMessage> Saved </ErrorMessage>" yields "Saved".
		if(localName.equals("ErrorCode"))
			mErrorCode = WebServiceUtil.getErrorCode(data);
		else if(localName.equals("ErrorMessage"))
			mErrorMessage = data;
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		int                  index;
		
		// SAX may split one element's text over several calls, so each chunk is appended.
		for(index=start; index<start+length; index++)
			mBuilder.append(ch[index]);
		
	}

	public void addAuditRecord(Activity activity) throws Exception {
		
		String                        objectType;
		HashMap<String, String>       params;
		String                        xml;
		InputSource                   inputSource;
		SAXParserFactory              parserFactory;
		SAXParser                     saxParser;
		
		// mObjectType must be set, because a null throws NullPointerException in this switch. Any
		// type other than the three listed sends an empty objectType.
		switch(mObjectType)
		{
			case INVOICE_REGISTER:
				objectType = "20003";
				break;
				
			case PAYABLE:
				objectType = "30";
				break;
				
			case PURCHASE_ORDER:
				objectType = "26";
				break;
				
			default:
				objectType = "";
				break;
		}

		params = new HashMap<String, String>();
		params.put("requestType", WebServiceUtil.WebServiceRequest.AuditRecordAdd.name());
		params.put("objectId", Integer.toString(mObjectId));
		params.put("objectType", objectType);
		// mMessage is null if setMessage was never called.
		params.put("message", mMessage);
		
		xml = WebServiceUtil.HttpPost(activity, params);
        // Only a non-empty reply is parsed; otherwise the error fields keep their defaults.
        if(xml.length() > 0) {
    		
    		inputSource = new InputSource(new StringReader(xml));
            parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            // Turns off external general and parameter entities for the reply.
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxParser = parserFactory.newSAXParser();
            saxParser.parse(inputSource, this);

        }

	}

}
