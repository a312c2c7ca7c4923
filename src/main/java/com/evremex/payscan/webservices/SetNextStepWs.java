/*
 * Sends a workflow next-step request for one approvable object and reads back the reply's error
 * code and message. Callers set the object id, object type, next step id and notes, then call
 * workflowSetNextStep. That method posts them through WebServiceUtil.HttpPost and parses the XML
 * reply with this same object as the SAX handler. characters gathers element text and endElement
 * stores it, so the results are read afterwards through getErrorCode and getErrorMessage.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.util.Common;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Manages the WorkflowSetNextStep web service call.
 */

public class SetNextStepWs extends DefaultHandler {
	
	// Input variables
	private int mObjectId = 0;
	private Common.ObjectType mObjectType = Common.ObjectType.PURCHASE_ORDER;
	private int mNextStepId = 0;
	private String mNotes = "";

	// Output variables
	private StringBuilder mBuilder = new StringBuilder();
	private String mErrorMessage = "";
	/**
	 * Stays ApplicationError when the reply is empty or has no ErrorCode element, so callers see a
	 * failure unless the server reports otherwise.
	 */
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError; 

	/**
	 *  Methods utilized to set input variables
	 */
	
	// Begin Setters
	public void setObjectId(int aObjectId) {
		mObjectId = aObjectId;
	}
	
	public void setObjectType(Common.ObjectType aObjectType) {
		mObjectType = aObjectType;
	}
	
	public void setNextStepId(int aStepId) {
		mNextStepId = aStepId;
	}
	
	public void setNotes(String aNotes) {
		mNotes = aNotes;
	}
	// End Setters
	
	/**
	 * Response Methods used to output values from this class once service call is processed
	 */

	// Begin Getters
	public WebServiceUtil.WebServiceErrorCode getErrorCode() {
		return mErrorCode;
	}

	public void setErrorMessage(String aErrorMessage) {
		mErrorMessage = aErrorMessage;
	}
	
	public String getErrorMessage() {
		return mErrorMessage;
	}
	// End Getters

	@Override
	public void endElement(String aUri, String aLocalName, String aName) throws SAXException {
		// The builder holds all text since the previous end tag, including indentation before this
		// element, which trim removes. Resetting it here keeps one element's text out of the next
		// one.
		String lValue = mBuilder.toString().trim();
		mBuilder = new StringBuilder();
		if (aLocalName.equals("ErrorCode")) {
			mErrorCode = WebServiceUtil.getErrorCode(lValue);
		} else if (aLocalName.equals("ErrorMessage")){
			mErrorMessage = lValue;
		}

	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		// SAX may deliver one element's text in several chunks, so each chunk is appended rather
		// than assigned.
		for (int i = start; i < (start + length); i++) {
			mBuilder.append(ch[i]);
		}
	}
	
	/**
	 * workflowSetNextStep
	 * @param  aActivity
	 * @desc   The request parameters are sent through WebServiceUtil.HttpPost and the response is processed 
	 *         using the SAX parser
	 */
	public void workflowSetNextStep(Activity aActivity) throws Exception {
		
		// Get the web service object type value
		String lObjectId = "";
		// Turns the enum into the numeric code the service expects in approvableObjectType; a
		// value not listed here leaves the code as an empty string.
		switch (mObjectType) {
			case INVOICE_REGISTER:
				lObjectId = "20003";
				break;
			case PURCHASE_ORDER:
				lObjectId = "26";
				break;
			case PAYABLE:
				lObjectId = "30";
				break;
		}
		
		// Setup the request parameters
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("requestType", WebServiceUtil.WebServiceRequest.WorkflowSetNextStep.name());
		requestParams.put("approvableId", Integer.toString(mObjectId));
		requestParams.put("approvableObjectType", lObjectId);
		requestParams.put("workflowNextStepId", Integer.toString(mNextStepId));
		requestParams.put("notes", mNotes);

		String result = WebServiceUtil.HttpPost(aActivity, requestParams);
		// An empty reply is not parsed, so the error code keeps its initial ApplicationError
		// value.
		if (result.length() > 0) {
	    	Log.i("WorkflowSetNextStepWs", result);
	    	SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // External general and parameter entities are not loaded, so the reply is parsed only
            // from its own text.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = factory.newSAXParser();
            InputSource inputSource = new InputSource(new StringReader(result));
            // Parsing writes straight into mErrorCode and mErrorMessage through this handler.
            saxParser.parse(inputSource, this);
		}
	}
}
