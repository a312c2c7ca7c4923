/*
 * Asks the web service for a purchase order count and reads the number, plus any error code and
 * message, from the XML reply with this object as SAX handler. characters() buffers text that
 * endElement trims and applies when each element closes.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PoCountWs extends DefaultHandler {

	/**
	 * Stays 0 if the reply has no PurchaseOrderCount element or its text is not an integer.
	 */
	private int mPoCount = 0;
	private StringBuilder mBuilder = new StringBuilder();
	private String mErrorMessage = "";
	/**
	 * Reported when the reply contains no ErrorCode element.
	 */
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
	
	public int getPoCount() {
		return mPoCount;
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
		String value = mBuilder.toString().trim();
		// Reset at every closing tag so each element sees only its own trimmed text.
		mBuilder = new StringBuilder();

		if (localName.equals("PurchaseOrderCount")) {
			try {
				mPoCount = Integer.parseInt(value);
			} catch(Exception e) {
				mPoCount = 0;
			}
		} else if (localName.equals("ErrorCode")) {
			mErrorCode = WebServiceUtil.getErrorCode(value);
		} else if (localName.equals("ErrorMessage")) {
			mErrorMessage = value;
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		
		for (int i = start; i < (start + length); i++) {
			mBuilder.append(ch[i]);
		}
	}

	public void purchaseOrderCount(Activity caller, boolean preferredApproverOnly) throws Exception {
		SAXParser parser;
		SAXParserFactory factory;
		
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("requestType", WebServiceUtil.WebServiceRequest.PurchaseOrderCount.name());
		
		// The flag is always sent, as the text true or false.
		if (preferredApproverOnly) {
			parameters.put("preferredApproverOnly", "true");
		} else {
			parameters.put("preferredApproverOnly", "false");
		}
		
		String result = WebServiceUtil.HttpPost(caller, parameters);
		// An empty reply is not parsed, and the values above remain.
		if (result.length() > 0) {
			Log.i("PoCountWs", result);
			factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser = factory.newSAXParser();
			parser.parse(new InputSource(new StringReader(result)), this);
		}
	}
}
