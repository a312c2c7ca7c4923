package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Asks whether one invoice register is valid. Read the answer from isValidIR and getInvalidReasons
 * after the call.
 */
public class IrValidateWs extends DefaultHandler {

	/**
	 * Variables
	 */
	// Input Parameters
	private int mIrId = 0;

	// Output Parameters
	private boolean mIsValidIR = false;
	/**
	 * Gets one entry per InvalidReason element, in reply order, duplicates included.
	 */
	private final ArrayList<String> mInvalidReasons = new ArrayList<String>();
	private String mErrorMessage = "";
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
	private StringBuilder mBuilder = new StringBuilder();

	/**
	 * Object - setIrId
	 *
	 * Sets Invoice Register Id
	 */
	public void setIrId(int irId) {
		mIrId = irId;
	}

	/**
	 * Object - isValidIR
	 *
	 * Returns Whether IR is Valid
	 */
	public boolean isValidIR() {
		return mIsValidIR;
	}

	/**
	 * Object - getInvalidReasons
	 *
	 * Invalid Reasons Array List
	 */
	public ArrayList<String> getInvalidReasons() {
		return mInvalidReasons;
	}

	/**
	 * Object - getErrorCode
	 *
	 * Returns Error Code
	 */
	public WebServiceUtil.WebServiceErrorCode getErrorCode() {
		return mErrorCode;
	}

	/**
	 * Object - getErrorMessage
	 *
	 * Returns Error Message
	 */
	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	/*
	 * Function - endElement
	 *
	 * Called when XML tag ends Named after the current element name
	 */
	public void endElement(String nsURL, String strippedName, String tagName)
			throws SAXException {

		// Trimmed so surrounding whitespace does not change the parsed flag or the reason text.
		String content = mBuilder.toString().trim();
		mBuilder = new StringBuilder();

		// only populate data for these elements
		if (strippedName.equals("IsValidIR")) {
			// Only "true", ignoring case, gives true. If the element is missing, the flag stays
			// false.
			mIsValidIR = Boolean.parseBoolean(content);
		} else if (strippedName.equals("InvalidReason")) {
			mInvalidReasons.add(content);
		} else if (strippedName.equals("ErrorCode")) {
			mErrorCode = WebServiceUtil.getErrorCode(content);
		} else if (strippedName.equals("ErrorMessage")) {
			mErrorMessage = content;
		}

	}

	/*
	 * Function - characters
	 *
	 * Used to get string between tags Note: Only use within elements, not
	 * between tags
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		// SAX may split text across calls, so every chunk is appended until endElement.
		for (int i = start; i < start + length; i++) {
			mBuilder.append(ch[i]);
		}

	}

	/*
	 * Function - invoiceRegisterValidate
	 *
	 * Asks the web-service whether the Invoice Register is valid and collects
	 * the reasons it is not
	 */
	public void invoiceRegisterValidate(Activity mainActivity) throws Exception {

		HashMap<String, String> queryValues = new HashMap<String, String>();

		queryValues.put("requestType",
				WebServiceUtil.WebServiceRequest.InvoiceRegisterValidate.name());
		queryValues.put("invoiceRegisterId", Integer.toString(mIrId));

		String xml = WebServiceUtil.HttpPost(mainActivity, queryValues);

		// An empty reply is not parsed, leaving the validity flag and reasons unchanged.
		if (xml.length() > 0) {

			Log.i("IrValidateWs", xml);

			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes SAX pass the local name, which the tag checks compare
			// against.
			spf.setNamespaceAware(true);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = spf.newSAXParser();

			InputSource is = new InputSource(new StringReader(xml));

			// parse the XML file
			sp.parse(is, this);

		}

	}

}
