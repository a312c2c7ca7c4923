/*
 * Fetches one page of dashboard payables for a chosen list type and builds a PayableList from the
 * XML reply. The setters store the filters, paging and sort on the instance, and
 * dashboardPayableList turns them into request arguments, posts them, and parses the reply with
 * this object as the SAX handler. During the parse, startElement opens a new item at each Payable
 * and endElement fills its fields and appends it at the closing tag. The collected items are
 * handed to mPayableList at the closing Payables tag, and the error code and message are read from
 * the getters afterwards.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.PayableList;
import com.evremex.payscan.classes.PayableListItem;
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

public class PayableListDashboardWs extends DefaultHandler {

  /**
   * The default, APPROVAL_ONLY, matches no case in dashboardPayableList's switch, so it is sent as
   * an empty eventType.
   */
  private Common.ListType mListType = Common.ListType.APPROVAL_ONLY;
  private final ArrayList<Integer> mPropertyIds = new ArrayList<Integer>();
  private final ArrayList<Integer> mVendorIds = new ArrayList<Integer>();
  private Calendar mDateFrom = null;
  private Calendar mDateTo = null;
  private int mDisplayCount = 25;
  private Common.SortBy mSortBy = Common.SortBy.DATE;
  private Common.SortOrder mSortOrder = Common.SortOrder.ASCENDING;

  /**
   * The item that endElement is filling; it is replaced at each opening Payable tag, so field
   * elements land in the item opened most recently.
   */
  private PayableListItem mCurrentPayable;
  /**
   * This list is never cleared, so items accumulate over the instance's lifetime and one instance
   * serves one parse.
   */
  private final ArrayList<PayableListItem> mItemList = new ArrayList<>();
  private final PayableList mPayableList = new PayableList();

  private StringBuilder mBuilder = new StringBuilder();

  private String mErrorMessage = "";
  private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;

  public void setListType(Common.ListType listType) {
    mListType = listType;
  }
  public void setPropertyIds(ArrayList<Integer> propertyIds) {
    mPropertyIds.clear();
    mPropertyIds.addAll(propertyIds);
  }
  public void setVendorIds(ArrayList<Integer> vendorIds) {
    mVendorIds.clear();
    mVendorIds.addAll(vendorIds);
  }
  public void setDateFrom(Calendar dateFrom) {
    mDateFrom = dateFrom;
  }
  public void setDateTo(Calendar dateTo) {
    mDateTo = dateTo;
  }
  public void setDisplayCount(int displayCount) {
    mDisplayCount = displayCount;
  }
  public void setSortBy(Common.SortBy sortBy) {
    mSortBy = sortBy;
  }
  public void setSortOrder(Common.SortOrder sortOrder) {
    mSortOrder = sortOrder;
  }

  public WebServiceUtil.WebServiceErrorCode getErrorCode() {
    return mErrorCode;
  }
  public String getErrorMessage() {
    return mErrorMessage;
  }

  @Override
  public void startElement(String uri, String localName, String name, Attributes attribs) throws SAXException {
    if (localName.equals("Payable")) {
      // A fresh object per Payable keeps each item's fields apart from the previous item, which is
      // already in the list.
      mCurrentPayable = new PayableListItem();
    }
  }

  @Override
  public void endElement(String uri, String localName, String name) throws SAXException {
    String value = mBuilder.toString().trim();
    mBuilder = new StringBuilder();

    if (localName.equals("Payable")) {
      // The item is added only at its closing tag, after all of its child elements have set their
      // fields.
      mItemList.add(mCurrentPayable);

    } else if (localName.equals("Payables")) {
      // Items reach the result only here, so a reply with no closing Payables tag leaves
      // mPayableList without them.
      mPayableList.setPayableListItems(mItemList);

    } else if (localName.equals("TotalResultsCount")) {
      try {
        // Any exception while reading the total, such as empty text, gives 0.
        mPayableList.setTotalResultsCount(Integer.parseInt(value));
      } catch (Exception e) {
        mPayableList.setTotalResultsCount(0);
      }

    } else if (localName.equals("PayableId")) {
      try {
        mCurrentPayable.setPayableId(Integer.parseInt(value));
      } catch (NumberFormatException e) {
        mCurrentPayable.setPayableId(0);
      }

    } else if (localName.equals("PayeeId")) {
      try {
        mCurrentPayable.setPayeeId(Integer.parseInt(value));
      } catch (NumberFormatException e) {
        mCurrentPayable.setPayeeId(0);
      }

    } else if (localName.equals("PayeeCode")) {
        mCurrentPayable.setPayeeCode(value);

    } else if (localName.equals("PayeeName")) {
      mCurrentPayable.setPayeeName(value);

    } else if (localName.equals("TotalAmount")) {
      try {
        // Plain decimal text such as "1234.56" parses, while grouped text such as "1,234.56"
        // throws and becomes 0.0.
        mCurrentPayable.setTotalAmount(Double.parseDouble(value));
      } catch (NumberFormatException e) {
        mCurrentPayable.setTotalAmount(0.0);
      }

    } else if (localName.equals("TranCurrency")) {
      mCurrentPayable.setTranCurrency(value);

    } else if (localName.equals("InvoiceNumber")) {
      mCurrentPayable.setInvoiceNumber(value);

    } else if (localName.equals("InvoiceDate")) {
      mCurrentPayable.setInvoiceDate(Formatter.fromStringToCalendar(value));

    } else if (localName.equals("DueDate")) {
      mCurrentPayable.setDueDate(Formatter.fromStringToCalendar(value));

    } else if (localName.equals("ExpenseType")) {
      mCurrentPayable.setExpenseType(value);

    } else if (localName.equals("IsOverbudget")) {
      mCurrentPayable.setIsOverbudget(value);

    } else if (localName.equals("PropertyName")) {
        // Property name and code are read only by this handler; PayableListWs has no branch for
        // them.
        mCurrentPayable.setPropertyName(value);
    }
    else if (localName.equals("PropertyCode")) {
        mCurrentPayable.setPropertyCode(value);
    }

      else if (localName.equals("ErrorCode")) {
      mErrorCode = WebServiceUtil.getErrorCode(value);

    } else if (localName.equals("ErrorMessage")) {
      mErrorMessage = value;



    }
}

@Override
public void characters(char ch[], int start, int length) throws SAXException {
  for (int i = start; i < (start+length); i++) {
    mBuilder.append(ch[i]);
  }
}

public PayableList dashboardPayableList(Activity callingActivity) throws Exception {
  String pListType = "";
    // Maps the list type to its eventType text; any other value leaves pListType empty.
    switch (mListType) {
      case UNPOSTED_BATCHES:
        pListType = "UnpostedBatches";
        break;
      case PENDING_PAYMENT_APPROVAL:
        pListType = "PendingPaymentApproval";
        break;
      case APPROVED_UNPAID_PARTIALLY_PAID:
        pListType = "ApprovedAndUnpaidOrPartiallyPaid";
        break;
    }

    HashMap<String, String> args = new HashMap<String, String>();
    args.put("requestType", WebServiceUtil.WebServiceRequest.DashboardPayableList.name());
    args.put("propertyIds", Formatter.fromIntegerArrayListToString(mPropertyIds));
    args.put("vendorIds", Formatter.fromIntegerArrayListToString(mVendorIds));
    args.put("dateFrom", Formatter.fromCalendarToString(mDateFrom, "M/d/yyyy"));
    args.put("dateTo", Formatter.fromCalendarToString(mDateTo, "M/d/yyyy"));
    args.put("eventType", pListType);
    args.put("displayCount", Integer.toString(mDisplayCount));
    args.put("sortBy", Formatter.fromSortByToString(mSortBy));
    args.put("sortOrder", Formatter.fromSortOrderToString(mSortOrder));

    String xmlResponse = WebServiceUtil.HttpPost(callingActivity, args);

    // When the reply is empty this fresh, empty list is returned, so the caller always gets a list
    // object and must check getErrorCode to tell the cases apart.
    PayableList payableList = new PayableList();

    if (xmlResponse.length() > 0) {
      Log.i("PayableListDashboardWs", xmlResponse);

      SAXParserFactory spf = SAXParserFactory.newInstance();
      // localName is filled only with namespace awareness, and every endElement branch matches on
      // it.
      spf.setNamespaceAware(true);
      // These two features stop the parser from resolving external entities named in the reply.
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser parser = spf.newSAXParser();

      InputSource is = new InputSource(new StringReader(xmlResponse));
      parser.parse(is, this);

      // The instance's own list is returned, so a later parse on this object changes what the
      // caller holds.
      payableList = mPayableList;
    }
    return payableList;
  }
}
