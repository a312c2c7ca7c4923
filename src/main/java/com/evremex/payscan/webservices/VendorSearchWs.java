/*
 * Runs a vendor search with many optional filters and builds a VendorList from the XML reply.
 * Callers set the filter, sort and display-count fields, then call vendorSearch. It turns each
 * field into a request parameter, posts them through WebServiceUtil.HttpPost and parses the reply
 * with this object as the SAX handler. During parsing the Vendors start tag hands mVendorList to
 * mVendorContainer, and each Vendor start tag begins a new item. endElement fills that item and
 * adds it to mVendorList at the Vendor end tag, while TotalResultsCount goes straight into the
 * container. vendorSearch returns that container, or an empty VendorList when the reply is empty.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.VendorList;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Prepares the vendor search web service call and exposes the success/error message
 * from the response.
 */
public class VendorSearchWs extends DefaultHandler {

	// Input variables
	private String mCode = "";
	private String mCompany = "";
	private String mAddress = "";
	private String mPhone = "";
	private String mTaxId = "";
	private String mFedName = "";
	/**
	 * Date filters left null here are passed as null to Formatter.fromCalendarToString when the
	 * request is built.
	 */
	private Calendar mLiabilityExpirationFrom = null;
	private Calendar mLiabilityExpirationTo = null;
	private Calendar mWorkersCompExpirationFrom = null;
	private Calendar mWorkersCompExpirationTo = null;
	/**
	 * Sent as text through Double.toString, so the default 0 goes out as "0.0".
	 */
	private double mMinTaxPercent = 0;
	private String mNotes = "";
	private Common.SortBy mSortBy = Common.SortBy.CODE;
	private Common.SortOrder mSortOrder = Common.SortOrder.ASCENDING;
	/**
	 * Sent through Integer.toString; the default 0 goes out as "0".
	 */
	private int mDisplayCount = 0;

	// Output variables
	private final ArrayList<VendorList.VendorListItem> mVendorList = new ArrayList<VendorList.VendorListItem>();
	private final VendorList mVendorContainer = new VendorList();
	/**
	 * Items are created through the container instance because VendorListItem is an inner class of
	 * VendorList. This first item gives endElement a target even for fields that appear before any
	 * Vendor tag.
	 */
	private VendorList.VendorListItem mCurrentVendor = mVendorContainer.new VendorListItem();
	private StringBuilder mBuilder = new StringBuilder();
	private String mErrorMessage = "";
	/**
	 * Stays ApplicationError when the reply is empty or lacks an ErrorCode element.
	 */
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;

	/**
	 *  Methods utilized to set input variables
	 */
	
	// Begin Setters
	public void setCode(String aCode) {
		mCode = aCode;
	}
	
	public void setCompany(String aCompany) {
		mCompany = aCompany;
	}

	public void setAddress(String aAddress) {
		mAddress = aAddress;
	}
	
	public void setPhone(String aPhone) {
		mPhone = aPhone;
	}
	
	public void setTaxId(String aTaxId) {
		mTaxId = aTaxId;
	}

	public void setFedName(String aFedName) {
		mFedName = aFedName;
	}
	
	public void setLiabilityExpirationFrom(Calendar aLiabilityExpirationFrom) {
		mLiabilityExpirationFrom = aLiabilityExpirationFrom;
	}

	public void setLiabilityExpirationTo(Calendar aLiabilityExpirationTo) {
		mLiabilityExpirationTo = aLiabilityExpirationTo;
	}

	public void setWorkersCompExpirationFrom(Calendar aWorkersCompExpirationFrom) {
		mWorkersCompExpirationFrom = aWorkersCompExpirationFrom;
	}

	public void setWorkersCompExpirationTo(Calendar aWorkersCompExpirationTo) {
		mWorkersCompExpirationTo = aWorkersCompExpirationTo;
	}

	public void setMinTaxPercent(double aMinTaxPercent) {
		mMinTaxPercent = aMinTaxPercent;
	}

	public void setNotes(String aNotes) {
		mNotes = aNotes;
	}

	public void setSortBy(Common.SortBy aSortBy) {
		mSortBy = aSortBy;
	}
	
	public void setSortOrder(Common.SortOrder aSortOrder) {
		mSortOrder = aSortOrder;
	}
	
	public void setDisplayCount(int aDisplayCount) {
		mDisplayCount = aDisplayCount;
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
	public void startElement(String aUri, String aLocalName, String aName, Attributes aAttributes) throws SAXException {
		if (aLocalName.equals("Vendor")) {
			// Every Vendor start tag replaces the current item, so fields from the previous vendor
			// are not carried over.
			mCurrentVendor = mVendorContainer.new VendorListItem();
		} else if (aLocalName.equals("Vendors")) {
			// Links the list into the container when the Vendors element opens; the items are
			// added to this list afterwards.
			mVendorContainer.setVendorSearchListItems(mVendorList);
		}
	}
	
	@Override
	public void endElement(String aUri, String aLocalName, String aName) throws SAXException {
		// Text gathered since the previous end tag, trimmed of indentation and cleared before the
		// next element.
		String lValue = mBuilder.toString().trim();
		mBuilder = new StringBuilder();
		if (aLocalName.equals("TotalResultsCount")) {
			// Stored as the raw trimmed text; any conversion is left to VendorList.
			mVendorContainer.setTotalResultsCount(lValue);
		} else if (aLocalName.equals("Vendor")) {
			// The vendor is added only at its end tag, after all its child fields have been set.
			mVendorList.add(mCurrentVendor);
		} else if (aLocalName.equals("Id")) {
			// A non-numeric or empty Id becomes 0 instead of stopping the parse.
			try {
				mCurrentVendor.setId(Integer.parseInt(lValue));
			} catch (NumberFormatException nfe) {
				mCurrentVendor.setId(0);
			}
		} else if (aLocalName.equals("Code")) {
			mCurrentVendor.setCode(lValue);
		} else if (aLocalName.equals("Company")) {
			mCurrentVendor.setCompany(lValue);
		} else if (aLocalName.equals("Address1")) {
			mCurrentVendor.setAddress1(lValue);
		} else if (aLocalName.equals("Address2")) {
			mCurrentVendor.setAddress2(lValue);
		} else if (aLocalName.equals("Address3")) {
			mCurrentVendor.setAddress3(lValue);
		} else if (aLocalName.equals("City")) {
			mCurrentVendor.setCity(lValue);
		} else if (aLocalName.equals("State")) {
			mCurrentVendor.setState(lValue);
		} else if (aLocalName.equals("ZipCode")) {
			mCurrentVendor.setZipCode(lValue);
		} else if (aLocalName.equals("LiabilityExpiration")) {
			// Expiration dates are turned into Calendar values by Formatter.fromStringToCalendar.
			mCurrentVendor.setLiabilityExpiration(Formatter.fromStringToCalendar(lValue));
		} else if (aLocalName.equals("WorkersCompExpiration")) {
			mCurrentVendor.setWorkersCompExpiration(Formatter.fromStringToCalendar(lValue));
		} else if (aLocalName.equals("OfficePhone")) {
			mCurrentVendor.setOfficePhone(lValue);
		} else if (aLocalName.equals("Email")) {
			mCurrentVendor.setEmail(lValue);
		} else if (aLocalName.equals("Contact")) {
			mCurrentVendor.setContact(lValue);
		} else if (aLocalName.equals("ErrorCode")) {
			mErrorCode = WebServiceUtil.getErrorCode(lValue);
		} else if (aLocalName.equals("ErrorMessage")) {
			mErrorMessage = lValue;
		}

	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		for (int i = start; i < (start + length); i++) {
			// SAX may split one element's text into several calls, so chunks are appended.
			mBuilder.append(ch[i]);
		}
	}
	
	/**
	 * vendorSearch
	 * @param  aActivity
	 * @desc   The request parameters are sent through WebServiceUtil.HttpPost and the response is processed 
	 *         using the SAX parser
	 */
	public VendorList vendorSearch(Activity aActivity) throws Exception {
		
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("requestType", WebServiceUtil.WebServiceRequest.VendorSearch.name());
		requestParams.put("code", mCode);
		requestParams.put("company", mCompany);
		requestParams.put("address", mAddress);
		requestParams.put("phone", mPhone);
		requestParams.put("taxId", mTaxId);
		requestParams.put("fedName", mFedName);
		// Dates go out as M/d/yyyy with month and day unpadded: month 3 and day 5 give "3/5/"
		// followed by the four-digit year.
		requestParams.put("liabilityExpirationFrom", Formatter.fromCalendarToString(mLiabilityExpirationFrom, "M/d/yyyy"));
		requestParams.put("liabilityExpirationTo", Formatter.fromCalendarToString(mLiabilityExpirationTo, "M/d/yyyy"));
		requestParams.put("workersCompExpirationFrom", Formatter.fromCalendarToString(mWorkersCompExpirationFrom, "M/d/yyyy"));
		requestParams.put("workersCompExpirationTo", Formatter.fromCalendarToString(mWorkersCompExpirationTo, "M/d/yyyy"));
		requestParams.put("notes", mNotes);
		requestParams.put("minTaxPercent", Double.toString(mMinTaxPercent));
		// Sort enums are turned into request text by the Formatter helpers.
		requestParams.put("sortBy", Formatter.fromSortByToString(mSortBy));
		requestParams.put("sortOrder", Formatter.fromSortOrderToString(mSortOrder));
		requestParams.put("displayCount", Integer.toString(mDisplayCount));

		String result = WebServiceUtil.HttpPost(aActivity, requestParams);
		VendorList returnVendorList = new VendorList();
		// An empty reply is not parsed, and the method returns a fresh empty VendorList.
		if (result.length() > 0) {
			Log.i("VendorSearchWs", result);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// External entities are not loaded, so the reply is parsed only from its own text.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			InputSource inputSource = new InputSource(new StringReader(result));
			saxParser.parse(inputSource, this);
			// Returns the container filled during parsing, holding the total count and the item
			// list linked at the Vendors tag.
			returnVendorList = mVendorContainer;
		}
		return returnVendorList;
	}
}
