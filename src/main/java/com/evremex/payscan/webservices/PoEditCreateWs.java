/*
 * Sends a purchase-order create or edit request built from a Po to the web service, then reads the
 * XML reply back into this same object, which acts as its own SAX handler. Callers set the PO,
 * display type and max PO id, and then call purchaseOrderEditCreate. It flattens the header and
 * each detail line into a string map, posts it and parses the reply. endElement then stores the
 * returned PO id and the error code and message, which callers read through the getters. The text
 * buffer is shared between characters and endElement for the length of one parse.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.Po;
import com.evremex.payscan.classes.PoDetail;
import com.evremex.payscan.classes.PoDisplayType;
import com.evremex.payscan.util.Formatter;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PoEditCreateWs extends DefaultHandler {
	/**
	 * Stays null until setDisplayType is called; purchaseOrderEditCreate reads it for every detail
	 * line it sends, so it must be set before calling with a PO that has details.
	 */
	private PoDisplayType mDisplayType = null;
	private Po mPo;
	private StringBuilder mBuilder = new StringBuilder();
	private int mPoId;
	private int mMaxPoId;
	private String mErrorMessage = "";
	/**
	 * Stays ApplicationError when the reply is empty or has no ErrorCode element, so a missing
	 * reply reads as a failure.
	 */
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;

	/**
	 * set Po
	 * @param pPo Po
	 */
	public void setPo(Po pPo) {
		mPo = pPo;
	}

	/**
	 * get PO Id
	 * @return int
	 */
	public int getPoId() {
		return mPoId;
	}

	/**
	 * set Maximum Po Id
	 * @param pMaxPoId int
	 */
	public void setMaxPoId(int pMaxPoId) {
		mMaxPoId = pMaxPoId;
	}

	/**
	 * set Display Type
	 * @param pDisplayType PoDisplayType
	 */
	public void setDisplayType(PoDisplayType pDisplayType) {
		mDisplayType = pDisplayType;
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

	public void setErrorMessage(String pErrorMessage) {
		mErrorMessage = pErrorMessage;
	}

	/*
	 * XML parsing methods
	 */
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// Holds the text gathered by characters since the last end tag; trimming drops the
		// whitespace and line breaks between elements.
		String tempVal = mBuilder.toString().trim();
		mBuilder = new StringBuilder(); // this also removes unrequired out of
										// order tags

		if (localName.equals("PurchaseOrderId")) {
			// purchase order id
			try {
				// A blank or non-numeric id, e.g. "" or "abc", throws NumberFormatException, and 0
				// is stored.
				mPoId = Integer.parseInt(tempVal);
			} catch (NumberFormatException e) {
				mPoId = 0;
			}
		} else if (localName.equals("ErrorCode")) {
			mErrorCode = WebServiceUtil.getErrorCode(tempVal);
		} else if (localName.equals("ErrorMessage")) {
			mErrorMessage = tempVal;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one element's text over several calls, e.g. "1234" as "12" then "34", so
		// each chunk is appended rather than assigned.
		for (int i = start; i < (start + length); i++) {
			mBuilder.append(ch[i]);
		}
	}

	/**
	 * setPo must be called first, because mPo is read on the first parameter line.
	 */
	public void purchaseOrderEditCreate(Activity pActivity) throws Exception {
		HashMap<String, String> mParamList = new HashMap<String, String>();

		// set request type
		mParamList.put("requestType",
				WebServiceUtil.WebServiceRequest.PurchaseOrderEditCreate.name());

		// set parameters
		mParamList.put("poId", Integer.toString(mPo.getPoId()));
		mParamList.put("vendorId", Integer.toString(mPo.getVendorId()));
		mParamList.put("expenseType", mPo.getExpenseType());
		// Dates go out with the pattern M/d/yyyy, so single-digit months and days are not zero
		// padded.
		mParamList.put("paymentDueDate", Formatter.fromCalendarToString(
				mPo.getPaymentDueDate(), "M/d/yyyy"));
		mParamList.put("description", mPo.getDescription());
		mParamList.put("displayTypeId",
				Integer.toString(mPo.getDisplayTypeId()));
		mParamList.put(
				"scheduledDeliveryDate",
				Formatter.fromCalendarToString(mPo.getScheduledDeliveryDate(),
						"M/d/yyyy"));
		mParamList.put("orderDate", Formatter.fromCalendarToString(
				mPo.getOrderDate(), "M/d/yyyy"));
		mParamList.put("requiredByDate", Formatter.fromCalendarToString(
				mPo.getRequiredByDate(), "M/d/yyyy"));
		// Flags are sent as the capitalized strings "True" and "False", and so are the override
		// flags and each detail's IsDeleted.
		mParamList.put("closed", mPo.isClosed() ? "True" : "False");
		mParamList.put("closedDate", Formatter.fromCalendarToString(
				mPo.getClosedDate(), "M/d/yyyy"));
		mParamList.put("workflowId", Integer.toString(mPo.getWorkflowId()));
		mParamList.put("overbudgetNarr", mPo.getOverBudgetNarrative());
		mParamList.put("shipToAttn", mPo.getShipToAttn());
		mParamList.put("shipToAddr1", mPo.getShipToAddr1());
		mParamList.put("shipToAddr2", mPo.getShipToAddr2());
		mParamList.put("shipToCity", mPo.getShipToCity());
		mParamList.put("shipToState", mPo.getShipToState());
		mParamList.put("shipToZipCode", mPo.getShipToZipCode());
		mParamList.put("billToAttn", mPo.getBillToAttn());
		mParamList.put("billToAddr1", mPo.getBillToAddr1());
		mParamList.put("billToAddr2", mPo.getBillToAddr2());
		mParamList.put("billToCity", mPo.getBillToCity());
		mParamList.put("billToState", mPo.getBillToState());
		mParamList.put("billToZipCode", mPo.getBillToZipCode());
		// The value given to setMaxPoId, or 0 if it was never set.
		mParamList.put("lastMaxPoId", Integer.toString(mMaxPoId));
		mParamList.put("overrideDuplicateWarning",
				mPo.shouldOverrideDuplicateWarning() ? "True" : "False");
		mParamList.put("overrideValidationWarning",
				mPo.shouldOverrideValidationWarning() ? "True" : "False");

		// set detail parameters
		mPo.getDetails().addAll(mPo.getDetailsToBeDeleted());
		// The count includes lines skipped below, so for three lines with index 1 skipped, keys
		// exist for detail0 and detail2 while detailCount is "3".
		mParamList.put("detailCount", Integer.toString(mPo.getDetails().size()));
		for (int i = 0; i < mPo.getDetails().size(); i++) {
			PoDetail lDetail = (PoDetail) mPo.getDetails().get(i);

			// A line with id 0 has no server id, so a deleted one is left out of the request.
			if (lDetail.getId() == 0 && lDetail.isToBeDeleted())
				continue;

			mParamList.put("detail" + i + "Id",
					Integer.toString(lDetail.getId()));
			mParamList.put("detail" + i + "PropertyId",
					Integer.toString(lDetail.getPropertyId()));
			mParamList.put("detail" + i + "GLAccountId",
					Integer.toString(lDetail.getAccountId()));
			mParamList.put("detail" + i + "Description",
					lDetail.getDescription());
			mParamList.put("detail" + i + "IsDeleted",
					lDetail.isToBeDeleted() ? "True" : "False");
			mParamList.put("detail" + i + "Quantity",
					Double.toString(lDetail.getQuantity()));
			mParamList.put("detail" + i + "UnitPrice",
					Double.toString(lDetail.getUnitPrice()));
			mParamList.put("detail" + i + "TranTotal",
					Double.toString(lDetail.getTotal().doubleValue()));
			// Fields the display type hides are sent as "0" instead of the line's value; job, job
			// category and cost code all depend on showJobCategory.
			mParamList
					.put("detail" + i + "StockId",
							mDisplayType.showStock() ? Integer
									.toString(lDetail.getStockId()) : "0");
			mParamList
					.put("detail" + i + "JobId",
							mDisplayType.showJobCategory() ? Integer
									.toString(lDetail.getJobId()) : "0");
			mParamList
					.put("detail" + i + "JobCategoryId",
							mDisplayType.showJobCategory() ? Integer
									.toString(lDetail.getJobCategoryId()) : "0");
			mParamList
					.put("detail" + i + "CostCodeId",
							mDisplayType.showJobCategory() ? Integer
									.toString(lDetail.getCostCodeId()) : "0");
			mParamList
					.put("detail" + i + "ContractId",
							mDisplayType.showContract() ? Integer
									.toString(lDetail.getContractId()) : "0");
			mParamList
					.put("detail" + i + "UnitId",
							mDisplayType.showUnit() ? Integer
									.toString(lDetail.getUnitId()) : "0");
			// Inventory location and item type are sent only when the display type is ICFA.
			mParamList.put("detail" + i + "InvLocationId",
					mDisplayType.isICFA() ? Integer.toString(lDetail
							.getInventoryLocationId()) : "0");
			mParamList.put("detail" + i + "ItemTypeId",
					mDisplayType.isICFA() ? Integer.toString(lDetail
							.getItemTypeId()) : "0");
		}

		// call Http post service with parameters
		String lXml = WebServiceUtil.HttpPost(pActivity, mParamList);
		// On an empty reply nothing is parsed, so getPoId keeps its prior value (0 on a new
		// object) and the error code keeps its prior value.
		if (lXml.length() > 0) {
			Log.i("PoEditCreateWs", lXml);

			// initialize XML parser
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// With namespace awareness on, element names arrive in localName, which endElement
			// compares against.
			factory.setNamespaceAware(true);
			// External general and parameter entities are not resolved, so the reply cannot make
			// the parser load outside resources.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();

			// parse response
			saxParser.parse(new InputSource(new StringReader(lXml)), this);
		}
	}
}
