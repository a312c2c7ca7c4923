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
 * Requests a PNG thumbnail of one image of an invoice register. The reply's ThumbnailData text is
 * kept as received.
 */
public class IrThumbnailWs extends DefaultHandler {

	/**
	 * Variables
	 */
	// Input Parameters
	private int mIrId;
	private int mImageNumber;

	// Output Parameters
	private String mThumbnailData = "";
	/**
	 * Collects element text. endElement reads it and then replaces it.
	 */
	private StringBuilder mBuilder = new StringBuilder();
	/**
	 * Stays ApplicationError unless the reply carries an ErrorCode element.
	 */
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
	private String mErrorMessage = "";

	/**
	 * Sets Invoice Register Id
	 *
	 * @param irId
	 *            Invoice Register Id
	 */
	public void setIrId(int irId) {
		mIrId = irId;
	}

	/**
	 * Sets the number of the image to ready thumbnail for
	 *
	 * @param imageNumber
	 *            Image Number
	 */
	public void setImageNumber(int imageNumber) {
		mImageNumber = imageNumber;
	}

	/**
	 * Returns the thumbnail data as received from the web-service
	 *
	 * @return Thumbnail Data
	 */
	public String getThumbnailData() {
		return mThumbnailData;
	}

	/**
	 * Returns Error Code
	 *
	 * @return Error Code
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

		// Trimmed so whitespace around the thumbnail text is not stored.
		String content = mBuilder.toString().trim();
		mBuilder = new StringBuilder();

		// only populate data for these elements
		if (strippedName.equals("ThumbnailData")) {
			mThumbnailData = content;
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

		// A long thumbnail string may arrive in several chunks, so all are appended until
		// endElement.
		for (int i = start; i < start + length; i++) {
			mBuilder.append(ch[i]);
		}

	}

	/*
	 * Function - invoiceRegisterThumbnail
	 *
	 * Gets a PNG thumbnail of the given image of the invoice register
	 */
	public void invoiceRegisterThumbnail(Activity mainActivity)
			throws Exception {

		// Determine image size depending on device
		String imageSize;
		// Extra-large screens ask for 150 and others for 80. The same value goes as width and
		// height, so the request is square.
		if (Common.isXLargeScreen(mainActivity))
			imageSize = "150";
		else
			imageSize = "80";

		HashMap<String, String> queryValues = new HashMap<String, String>();

		queryValues.put("requestType",
				WebServiceUtil.WebServiceRequest.InvoiceRegisterThumbnail.name());
		queryValues.put("invoiceRegisterId", Integer.toString(mIrId));
		queryValues.put("imageNumber", Integer.toString(mImageNumber));
		queryValues.put("imageFormat", "PNG");
		queryValues.put("imageWidth", imageSize);
		queryValues.put("imageHeight", imageSize);

		// Get Xml
		String xml = WebServiceUtil.HttpPost(mainActivity, queryValues);

		// An empty reply is not parsed, so the getters keep the values they held before the call.
		if (xml.length() > 0) {

			Log.i("InvoiceRegisterThumbnailWs", xml);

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
