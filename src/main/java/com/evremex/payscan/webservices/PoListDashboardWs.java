package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.PoList;
import com.evremex.payscan.classes.PoListItem;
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
 * Requests a filtered, sorted page of purchase orders for the dashboard and builds a PoList from
 * the XML reply. mItemList is never cleared, so a second call on the same instance adds to the
 * items from the first.
 */
public class PoListDashboardWs extends DefaultHandler {
	private Common.ListType mListType = Common.ListType.APPROVAL_ONLY;
	private final ArrayList<Integer> mPropertyIds = new ArrayList<Integer>();
	private final ArrayList<Integer> mVendorIds = new ArrayList<Integer>();
	private Calendar mDateFrom = null;
	private Calendar mDateTo = null;
	/**
	 * By default the request asks for 25 rows sorted by date ascending.
	 */
	private int mDisplayCount = 25;
	private Common.SortBy mSortBy = Common.SortBy.DATE;
	private Common.SortOrder mSortOrder = Common.SortOrder.ASCENDING;
	private final ArrayList<PoListItem> mItemList = new ArrayList<PoListItem>();
	private final PoList mPoList = new PoList();
	private StringBuilder mBuilder = new StringBuilder();
	private PoListItem mCurrentPo;
	private String mErrorMessage = "";
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;

	/**
	 * set List Type
	 * @param pListType ListType
	 */
	public void setListType(Common.ListType pListType) {
		mListType = pListType;
	}

	/**
	 * set property ids filter
	 * @param pPropertyIds ArrayList<Integer>
	 */
	public void setPropertyIds(ArrayList<Integer> pPropertyIds) {
		// Copies the ids into this object's own list, so later changes to the caller's list are
		// not sent. A null argument throws.
		mPropertyIds.clear();
		mPropertyIds.addAll(pPropertyIds);
	}

	/**
	 * set vendor ids filter
	 * @param pVendorIds ArrayList<Integer>
	 */
	public void setVendorIds(ArrayList<Integer> pVendorIds) {
		mVendorIds.clear();
		mVendorIds.addAll(pVendorIds);
	}

	/**
	 * set filter start date
	 * @param pDateFrom Calendar
	 */
	public void setDateFrom(Calendar pDateFrom) {
		mDateFrom = pDateFrom;
	}

	/**
	 * set filter end date
	 * @param pDateTo Calendar
	 */
	public void setDateTo(Calendar pDateTo) {
		mDateTo = pDateTo;
	}

	/**
	 * set number of records to display
	 * @param pDisplayCount int
	 */
	public void setDisplayCount(int pDisplayCount) {
		mDisplayCount = pDisplayCount;
	}

	/**
	 * set List sort by
	 * @param pSortBy SortBy
	 */
	public void setSortBy(Common.SortBy pSortBy) {
		mSortBy = pSortBy;
	}

	/**
	 * set List sort order
	 * @param pSortOrder SortOrder
	 */
	public void setSortOrder(Common.SortOrder pSortOrder) {
		mSortOrder = pSortOrder;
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

	/*
	 * XML parsing methods
	 */
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// One PoListItem is created per PurchaseOrder element. PO fields that arrive before the
		// first one find mCurrentPo null.
		if (localName.equals("PurchaseOrder")) {
			// reset fields
			mCurrentPo = new PoListItem();
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		String tempVal = mBuilder.toString().trim();
		mBuilder = new StringBuilder(); // this also removes unrequired out of
										// order tags

		if (localName.equals("PurchaseOrder")) {
			// end of PO in list
			// add PO to list
			mItemList.add(mCurrentPo);
		} else if (localName.equals("PurchaseOrders")) {
			// end of all POs in list
			// add final list to return object
			mPoList.setPoListItems(mItemList);
		} else if (localName.equals("TotalResultsCount")) {
			// total PO count
			try {
				mPoList.setTotalResultsCount(Integer.parseInt(tempVal));
			} catch (Exception e) {
				// An empty or unparsable count reads as 0.
				mPoList.setTotalResultsCount(0);
			}
		} else if (localName.equals("POId")) {
			// purchase order id
			try {
				mCurrentPo.setPoId(Integer.parseInt(tempVal));
			} catch (NumberFormatException e) {
				mCurrentPo.setPoId(0);
			}
		} else if (localName.equals("VendorId")) {
			// purchase order vendor id
			try {
				mCurrentPo.setVendorId(Integer.parseInt(tempVal));
			} catch (NumberFormatException e) {
				mCurrentPo.setVendorId(0);
			}
		} else if (localName.equals("PropertyId")) {
			// purchase order property id
			try {
				mCurrentPo.setPropertyId(Integer.parseInt(tempVal));
			} catch (NumberFormatException e) {
				mCurrentPo.setPropertyId(0);
			}
		} else if (localName.equals("POCode")) {
			// purchase order code
			mCurrentPo.setPOCode(tempVal);
		} else if (localName.equals("VendorCode")) {
			// purchase order vendor code
			mCurrentPo.setVendorCode(tempVal);
		} else if (localName.equals("VendorName")) {
			// purchase order vendor name
			mCurrentPo.setVendorName(tempVal);
		} else if (localName.equals("PropertyCode")) {
			// purchase order property code
			mCurrentPo.setPropertyCode(tempVal);
		} else if (localName.equals("PropertyName")) {
			// purchase order property name
			mCurrentPo.setPropertyName(tempVal);
		} else if (localName.equals("TotalAmount")) {
			// purchase order total amount
			try {
				mCurrentPo.setTotalAmount(Double.parseDouble(tempVal));
			} catch (NumberFormatException e) {
				// An empty or unparsable amount reads as 0.
				mCurrentPo.setTotalAmount(0);
			}
		} else if (localName.equals("TranCurrency")) {
			// purchase order transaction currency
			mCurrentPo.setTranCurrency(tempVal);
		} else if (localName.equals("PODescription")) {
			// purchase order description
			mCurrentPo.setPODescription(tempVal);
		} else if (localName.equals("POOrderDate")) {
			// purchase order date
			mCurrentPo.setPOOrderDate(Formatter.fromStringToCalendar(tempVal));
		} else if (localName.equals("POExpenseType")) {
			// purchase order expense type
			mCurrentPo.setPOExpenseType(tempVal);
		} else if (localName
				.equals("IsOverbudget")) {
			// purchase order is overbudget indicator
			mCurrentPo.setIsOverbudget(tempVal);
		} else if (localName.equals("ErrorCode")) {
			mErrorCode = WebServiceUtil.getErrorCode(tempVal);
		} else if (localName.equals("ErrorMessage")) {
			mErrorMessage = tempVal;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// The parser may deliver one element's text in several chunks, so chunks are appended.
		for (int i = start; i < (start + length); i++) {
			mBuilder.append(ch[i]);
		}
	}

	public PoList dashboardPurchaseOrderList(Activity pActivity)
			throws Exception {
		// calculate Event Type string from List Type
		String lEventType = "";
		// List types without a case here, including the default APPROVAL_ONLY, send an empty
		// eventType.
		switch (mListType) {
		case WORKFLOW_IN_PROGRESS:
			lEventType = "WorkflowInProgress";
			break;
		case NO_WORKFLOW_ATTACHED:
			lEventType = "NoWorkflowAttached";
			break;
		case APPROVED:
			lEventType = "Approved";
			break;
		case OPEN:
			lEventType = "Open";
			break;
		case REJECTED:
			lEventType = "Rejected";
			break;
		case RECEIVED:
			lEventType = "Received";
			break;
		}

		HashMap<String, String> mParamList = new HashMap<String, String>();

		// set request type
		mParamList.put("requestType",
				WebServiceUtil.WebServiceRequest.DashboardPurchaseOrderList.name());

		// set parameters
		mParamList.put("propertyIds",
				Formatter.fromIntegerArrayListToString(mPropertyIds));
		mParamList.put("vendorIds",
				Formatter.fromIntegerArrayListToString(mVendorIds));
		mParamList.put("dateFrom", Formatter.fromCalendarToString(mDateFrom,
				"M/d/yyyy"));
		mParamList.put("dateTo", Formatter.fromCalendarToString(mDateTo,
				"M/d/yyyy"));
		mParamList.put("eventType", lEventType);
		// The display count is sent as given, with no range check.
		mParamList.put("displayCount", Integer.toString(mDisplayCount));
		mParamList.put("sortBy", Formatter.fromSortByToString(mSortBy));
		mParamList
				.put("sortOrder", Formatter.fromSortOrderToString(mSortOrder));

		// call Http post service with parameters
		String lXml = WebServiceUtil.HttpPost(pActivity, mParamList);
		// An empty reply returns a new empty PoList rather than this handler's own one, and the
		// error code stays ApplicationError.
		PoList lPoList = new PoList();
		if (lXml.length() > 0) {
			Log.i("PoListDashboardWs", lXml);

			// initialize XML parser
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Without namespace awareness SAX may pass an empty localName, and no element would
			// match.
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();

			// call parse and return output list
			saxParser.parse(new InputSource(new StringReader(lXml)), this);
			// Returns this handler's own PoList object, built during the parse.
			lPoList = mPoList;
		}
		return lPoList;
	}
}
