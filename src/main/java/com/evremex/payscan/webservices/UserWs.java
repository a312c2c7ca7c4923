/*
 * Fetches one user's details by id and builds a User from the XML reply. Callers set the user id
 * and call userInfo, which posts the request through WebServiceUtil.HttpPost and parses the reply
 * with this object as the SAX handler. startElement begins a new User at each UserInfo element,
 * and endElement fills its Code, Name, PhoneNumber and Email. The error code and message are read
 * afterwards through the getters.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.User;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles the user related web service calls.
 */
public class UserWs extends DefaultHandler {

	// Input variables
	private int mUserId = 0;

	// Output variables
	private User mUser = new User();
	private StringBuilder mBuilder = new StringBuilder();
	/**
	 * Stays ApplicationError when the reply is empty or has no ErrorCode element.
	 */
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
	private String mErrorMessage = "";

	/**
	 *  Methods utilized to set input variables
	 */
	
	// Begin Setters
	public void setUserId(int aUserId) {
		mUserId = aUserId;
	}
	// End Setters
	
	/**
	 * Response Methods used to output values from this class once service call is processed
	 */
	
	// Begin Getters
	public WebServiceUtil.WebServiceErrorCode getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String value) {
		mErrorMessage = value;
	}
	// End Getters

	@Override
	public void startElement(String aUri, String aLocalName, String aName, Attributes aAttributes) throws SAXException {
		// Each UserInfo element replaces mUser, so with several only the last one's fields are
		// returned. Fields seen before any UserInfo land on the initial User.
		if (aLocalName.equals("UserInfo")) {
			mUser = new User();
		}
	}
	
	@Override
	public void endElement(String aUri, String aLocalName, String aName) throws SAXException {
		// Text gathered since the previous end tag, trimmed of indentation, then cleared so it is
		// not carried into the next element.
		String lValue = mBuilder.toString().trim();
		mBuilder = new StringBuilder();
		if (aLocalName.equals("Code")) {
			mUser.setCode(lValue);
		} else if (aLocalName.equals("Name")) {
			mUser.setName(lValue);
		} else if (aLocalName.equals("PhoneNumber")) {
			mUser.setPhoneNumber(lValue);
		} else if (aLocalName.equals("Email")) {
			mUser.setEmail(lValue);
		} else if (aLocalName.equals("ErrorCode")) {
			mErrorCode = WebServiceUtil.getErrorCode(lValue);
		} else if (aLocalName.equals("ErrorMessage")) {
			mErrorMessage = lValue;
		}

	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		// SAX may split one element's text into several calls, so chunks are appended.
		for (int i = start; i < (start + length); i++) {
			mBuilder.append(ch[i]);
		}
	}
	
	/**
	 * userInfo
	 * @param  aActivity
	 * @desc   The request parameters are sent through WebServiceUtil.HttpPost and the response is processed 
	 *         using the SAX parser
	 */

	public User userInfo(Activity aActivity) throws Exception {

		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("requestType", WebServiceUtil.WebServiceRequest.UserInfo.name());
		requestParams.put("userId", Integer.toString(mUserId));

		String result = WebServiceUtil.HttpPost(aActivity, requestParams);
		User returnUser = new User();
		// An empty reply is not parsed and returns a fresh empty User.
		if (result.length() > 0) {
			Log.i("UserInfoWs", result);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// External entities are not loaded, so the reply is parsed only from its own text.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			InputSource inputSource = new InputSource(new StringReader(result));
			saxParser.parse(inputSource, this);
			// Returns the handler's own User object, the one filled during parsing.
			returnUser = mUser;
		}
		return returnUser;
	}
}
