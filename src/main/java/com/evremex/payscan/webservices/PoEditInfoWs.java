/*
 * Asks the web service which parts of a purchase order may be edited and which display types
 * apply, and parses the XML reply into one PoEditInfo held by this handler. After setPoId,
 * purchaseOrderEditInfo posts the request and feeds the reply to this object's SAX callbacks.
 * startElement opens a new PoDisplayType at each DisplayType element, and endElement fills it from
 * the child elements, then adds it to the PoEditInfo when the element closes. Callers then read
 * getPoEditInfo and the error code and message.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.PoDisplayType;
import com.evremex.payscan.classes.PoEditInfo;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PoEditInfoWs extends DefaultHandler {
	/**
	 * Created once per instance, so a second purchaseOrderEditInfo call on the same object writes
	 * into the same PoEditInfo.
	 */
	private final PoEditInfo mPoEditInfo = new PoEditInfo();
	/**
	 * Child values such as Id or Description that arrive before any DisplayType element land in
	 * this initial instance, which is never added to the PoEditInfo.
	 */
	private PoDisplayType mDisplayType = new PoDisplayType();
	private StringBuilder mBuilder = new StringBuilder();
	private int mPoId;
	private String mErrorMessage;
	private WebServiceUtil.WebServiceErrorCode mErrorCode;

	public PoEditInfoWs() {
		mPoId = 0;
		mErrorMessage = "";
		// The error code starts as ApplicationError, so a reply without an ErrorCode element reads
		// as a failure.
		mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
	}

	/**
	 * set PO Id
	 * @param pPoId int
	 */
	public void setPoId(int pPoId) {
		mPoId = pPoId;
	}

	/**
	 * get PO Edit Info
	 * @return PoEditInfo
	 */
	public PoEditInfo getPoEditInfo() {
		return mPoEditInfo;
	}

	/**
	 * get error code
	 * @return WebServiceErrorCode
	 */
	public WebServiceUtil.WebServiceErrorCode getErrorCode() {
		return mErrorCode;
	}

	/**
	 * get error message
	 * @return String
	 */
	public String getErrorMessage() {
		return mErrorMessage;
	}

	/**
	 * set error message
	 * @param pErrorMessage String
	 */
	public void setErrorMessage(String pErrorMessage) {
		mErrorMessage = pErrorMessage;
	}

	/*
	 * XML parsing methods
	 */
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if (localName.equals("DisplayType")) {
			// A fresh object per element means each added display type keeps its own values
			// instead of sharing one instance that later elements overwrite.
			mDisplayType = new PoDisplayType();
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// Holds the text gathered since the last end tag, trimmed of the whitespace between
		// elements.
		String tempVal = mBuilder.toString().trim();
		mBuilder = new StringBuilder(); // this also removes unrequired out of
										// order tags

		if (localName.equals("isDetailEditable")) {
			// parseBoolean gives true only for "true" in any letter case; "1", "yes" or an empty
			// value give false.
			mPoEditInfo.setIsDetailEditable(Boolean.parseBoolean(tempVal));
		} else if (localName.equals("isOrderDateEditable")) {
			mPoEditInfo.setIsOrderDateEditable(Boolean.parseBoolean(tempVal));
		} else if (localName.equals("isScheduledDeliveryDateEditable")) {
			mPoEditInfo.setIsScheduledDeliveryDateEditable(Boolean
					.parseBoolean(tempVal));
		} else if (localName.equals("isClosePOEditable")) {
			mPoEditInfo.setIsClosePoEditable(Boolean.parseBoolean(tempVal));
		} else if (localName.equals("isExpenseTypeEditable")) {
			mPoEditInfo.setIsExpenseTypeEditable(Boolean.parseBoolean(tempVal));
		} else if (localName.equals("isVendorEditable")) {
			mPoEditInfo.setIsVendorEditable(Boolean.parseBoolean(tempVal));
		} else if (localName.equals("isWorkflowEditable")) {
			mPoEditInfo.setIsWorkflowEditable(Boolean.parseBoolean(tempVal));
		} else if (localName.equals("maxPoId")) {
			// maximum Po Id
			try {
				mPoEditInfo.setMaxPoId(Integer.parseInt(tempVal));
			} catch (Exception e) {
				// Missing or unparsable text, e.g. "", sets the max PO id to 90.
				mPoEditInfo.setMaxPoId(90);
			}
		} else if (localName.equals("DisplayType")) {
			// display type
			mPoEditInfo.addDisplayType(mDisplayType);
		} else if (localName.equals("Id")) {
			// display type id
			try {
				// A blank or non-numeric Id stores 0 on the current display type.
				mDisplayType.setId(Integer.parseInt(tempVal));
			} catch (Exception e) {
				mDisplayType.setId(0);
			}
		} else if (localName.equals("Description")) {
			// display type description
			mDisplayType.setDescription(tempVal);
		} else if (localName.equals("ShowTax1")) {
			// tax 1 display indicator
			mDisplayType.setShowTax1(Boolean.parseBoolean(tempVal));
		} else if (localName.equals("ShowTax2")) {
			// tax 2 display indicator
			mDisplayType.setShowTax2(Boolean.parseBoolean(tempVal));
		} else if (localName.equals("ShowJobCategory")) {
			// job category display indicator
			mDisplayType.setShowJobCategory(Boolean.parseBoolean(tempVal));
		} else if (localName.equals("ShowContract")) {
			// contract display indicator
			mDisplayType.setShowContract(Boolean.parseBoolean(tempVal));
		} else if (localName.equals("ShowUnit")) {
			// unit display indicator
			mDisplayType.setShowUnit(Boolean.parseBoolean(tempVal));
		} else if (localName.equals("ShowStock")) {
			// stock display indicator
			mDisplayType.setShowStock(Boolean.parseBoolean(tempVal));
		} else if (localName.equals("IsICFA")) {
			// ICFA indicator
			mDisplayType.setIsICFA(Boolean.parseBoolean(tempVal));
		} else if (localName.equals("IsDefault")) {
			// default display type indicator
			mDisplayType.setIsDefault(Boolean.parseBoolean(tempVal));
		} else if (localName.equals("ErrorCode")) {
			// Mapped to the enum by WebServiceUtil.getErrorCode; without this element the
			// constructor default stays.
			mErrorCode = WebServiceUtil.getErrorCode(tempVal);
		} else if (localName.equals("ErrorMessage")) {
			mErrorMessage = tempVal;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text for one element may arrive in several chunks, so each chunk is appended to the
		// buffer.
		for (int i = start; i < (start + length); i++) {
			mBuilder.append(ch[i]);
		}
	}

	public void purchaseOrderEditInfo(Activity pActivity) throws Exception {
		HashMap<String, String> mParamList = new HashMap<String, String>();

		// set request type and PO Id
		mParamList.put("requestType",
				WebServiceUtil.WebServiceRequest.PurchaseOrderEditInfo.name());
		// Sends the id given to setPoId, or 0 if it was never called.
		mParamList.put("poId", Integer.toString(mPoId));

		// call Http post service with parameters
		String lXml = WebServiceUtil.HttpPost(pActivity, mParamList);
		// An empty reply skips parsing, leaving the PoEditInfo unfilled and the error code at
		// ApplicationError.
		if (lXml.length() > 0) {
			Log.i("PoEditInfoWs", lXml);

			// initialize XML parser
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes element names arrive in localName; the next two settings
			// stop external entities from being resolved.
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();

			// parse response
			saxParser.parse(new InputSource(new StringReader(lXml)), this);
		}
	}
}
