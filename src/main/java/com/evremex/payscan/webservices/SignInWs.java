/*
 * Posts a login request and reads the reply's error code, error message, supported service
 * versions and two account flags. Callers set the user name, password and an optional
 * SettingsDatabase, then call login. login reads a cloud flag from shared preferences to decide
 * whether the credentials go into the request. It parses the XML reply with this object as the SAX
 * handler, where characters gathers element text and endElement files it into the output fields
 * read later through the getters. login returns true only when the parsed error code is OK.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.SettingsDatabase;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Prepares the Login request and sends it through the Http Post method.
 */
public class SignInWs extends DefaultHandler {
	
	// Input variables
	private String mUserName = "";
	private String mPassword = "";
	/**
	 * May stay null, in which case login sends an empty serverAlias and no CredentialName.
	 */
	private SettingsDatabase mDatabase = null;

	// Output variables
	private final HashSet<String> mSupportedWebServiceVerisons = new HashSet<String>();
	private boolean mHasProcurementAccess = false;
	private boolean mUseMarketplacePOs = false;
	private StringBuilder mBuilder = new StringBuilder();
	private String mErrorMessage = "";
	/**
	 * Stays ApplicationError unless the reply carries an ErrorCode element, which makes login
	 * return false.
	 */
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;

	/**
	 *  Methods used to populate the input variables
	 */
	
	// Begin Setters
	public void setUserName(String aUserName) {
		mUserName = aUserName;
	}

	public void setPassword(String aPassword) {
		mPassword = aPassword;
	}

	public void setDatabase(SettingsDatabase aDatabase) {
		mDatabase = aDatabase;
	}
	// End Setters

	/**
	 * Response Methods used to output values from SignInWs class once service call is processed
	 */

	// Begin Getters
	public HashSet<String> getSupportedWebServiceVerisons() {
		return mSupportedWebServiceVerisons;
	}

	public boolean hasProcurementAccess() {
		return mHasProcurementAccess;
	}

	public boolean useMarketplacePOs() {
		return mUseMarketplacePOs;
	}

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
		// Text gathered since the previous end tag, trimmed so indentation and line breaks drop
		// out, then cleared for the next element.
		String lValue = mBuilder.toString().trim();
		mBuilder = new StringBuilder();
		if (aLocalName.equals("ErrorCode")) {
			mErrorCode = WebServiceUtil.getErrorCode(lValue);
		} else if (aLocalName.equals("ErrorMessage")) {
			mErrorMessage = lValue;
		} else if (aLocalName.equals("Version")) {
			mSupportedWebServiceVerisons.add(lValue);
		} else if (aLocalName.equals("HasProcurementAccess")) {
			// Boolean.parseBoolean gives true only for "true" in any letter case, so "1" or "yes"
			// give false.
			mHasProcurementAccess = Boolean.parseBoolean(lValue);
		} else if (aLocalName.equals("UseMarketplacePOs")) {
			mUseMarketplacePOs = Boolean.parseBoolean(lValue);
		}
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		for (int i = start; i < (start + length); i++) {
			mBuilder.append(ch[i]);
		}
	}
	
	/**
	 * LogIn
	 * @param  aActivity
	 * @desc   The request parameters are sent through WebServiceUtil.HttpPost and the response is processed 
	 *         using the SAX parser
	 */

	public boolean login(Activity aActivity) throws Exception {
		
		// Setup the request parameters
		SharedPreferences sharedPref = aActivity.getSharedPreferences(aActivity.getString(R.string.pref_name), Context.MODE_PRIVATE);
        // Read with a default of false, so when the preference was never stored the user name and
        // password are sent.
        boolean isUsingEvremexCloud = sharedPref.getBoolean(aActivity.getString(R.string.key_is_using_evremex_cloud), false);
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("requestType", WebServiceUtil.WebServiceRequest.Login.name());
		// For Evremex cloud, you do not need to send user name & password.
		if (!isUsingEvremexCloud) {
			requestParams.put("username", mUserName);
			requestParams.put("password", mPassword);
		}
		
		// Always present in the request, as an empty string when no database was set.
		requestParams.put("serverAlias", (mDatabase != null) ? mDatabase.getAlias() : "");
		// CredentialName is added only when the database has a non-empty name.
		if (mDatabase != null && mDatabase.getCredentialName().length() > 0) {
			requestParams.put("CredentialName", mDatabase.getCredentialName());
		}

		String result = WebServiceUtil.HttpPost(aActivity, requestParams);
		boolean bFlag = false;
		// An empty reply is not parsed, so bFlag stays false and the error code stays
		// ApplicationError.
		if (result.length() > 0) {
	    	Log.i("SignInWs", result);
	    	SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // External entities are not loaded, so the reply is parsed only from its own text.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = factory.newSAXParser();
            InputSource inputSource = new InputSource(new StringReader(result));
            saxParser.parse(inputSource, this);
            // Success depends only on the parsed error code; the version set and flags are filled
            // either way.
            if (mErrorCode == WebServiceUtil.WebServiceErrorCode.OK) {
            	bFlag = true;
            }
		}
		return bFlag;
	}
}
