/*
 * Fetches the general payable list, parses the XML reply into a PayableList and also reads whether
 * the user may approve batches. payableList sends only the request type and display count, then
 * parses the reply with this object as the SAX handler. startElement opens an item at each
 * Payable, endElement fills it and appends it at the closing tag, and the items join mPayableList
 * at the closing Payables tag. PayableSearchWs reuses this class purely as a handler and reads
 * getPayableList and the error fields after parsing.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.PayableList;
import com.evremex.payscan.classes.PayableListItem;
import com.evremex.payscan.util.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PayableListWs extends DefaultHandler {
  private PayableListItem mCurrentPayable;
  private final ArrayList<PayableListItem> mItemList = new ArrayList<>();
  private final PayableList mPayableList = new PayableList();

  /**
   * Sent as displayCount; it stays 0 unless setDisplayCount is called before payableList.
   */
  private int mDisplayCount = 0;

  /**
   * True until a hasBatchApprovalPermission element is parsed, so a reply without that element
   * reports permission.
   */
  private boolean mBatchApprovalPermission = true;

  private StringBuilder mBuilder = new StringBuilder();

  private String mErrorMessage = "";
  private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;

  public PayableList getPayableList() {
    return mPayableList;
  }
  public void setDisplayCount(int displayCount) {
    mDisplayCount = displayCount;
  }
  public boolean hasBatchApprovalPermission() {
    return mBatchApprovalPermission;
  }

  public WebServiceUtil.WebServiceErrorCode getErrorCode() {
    return mErrorCode;
  }

  public void setErrorMessage(String errorMessage) {
    mErrorMessage = errorMessage;
  }
  public String getErrorMessage() {
    return mErrorMessage;
  }

  @Override
  public void startElement(String uri, String localName, String name, Attributes attribs) throws SAXException {
    if (localName.equals("Payable")) {
      mCurrentPayable = new PayableListItem();
    }
  }

  @Override
  public void endElement(String uri, String localName, String name) throws SAXException {
    // The buffer is swapped at every end tag, so a leaf element's value is only its own trimmed
    // text.
    String value = mBuilder.toString().trim();
    mBuilder = new StringBuilder();

    if (localName.equals("Payable")) {
      mItemList.add(mCurrentPayable);

    } else if (localName.equals("hasBatchApprovalPermission")) {
      // Boolean.parseBoolean gives true only for "true" in any letter case; "1", "yes" or empty
      // text give false.
      mBatchApprovalPermission = Boolean.parseBoolean(value);

    } else if (localName.equals("Payables")) {
      mPayableList.setPayableListItems(mItemList);

    } else if (localName.equals("TotalResultsCount")) {
       try {
          // A missing or unreadable total, such as empty text, becomes 0 through the broad catch.
          mPayableList.setTotalResultsCount(Integer.parseInt(value));
       } catch (Exception e) {
          mPayableList.setTotalResultsCount(0);
       }

    } else if (localName.equals("PayableId")) {
       try {
          // An empty or non-integer id becomes 0, so an id of 0 on an item means the text was
          // absent or unreadable.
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

    } else if (localName.equals("ErrorCode")) {
       mErrorCode = WebServiceUtil.getErrorCode(value);

    } else if (localName.equals("ErrorMessage")) {
       mErrorMessage = value;
    }
  }

  @Override
  public void characters(char ch[], int start, int length) throws SAXException {
    // One element's text may arrive in several chunks, so each chunk is appended.
    for (int i = start; i < (start+length); i++) {
      mBuilder.append(ch[i]);
    }
  }

  public PayableList payableList(Activity callingActivity) throws Exception {
    HashMap<String, String> args = new HashMap<String, String>();
    args.put("requestType", WebServiceUtil.WebServiceRequest.PayableList.name());
    args.put("displayCount", Integer.toString(mDisplayCount));

    String xmlResponse = WebServiceUtil.HttpPost(callingActivity, args);

    // Returned as it is when the reply is empty; otherwise it is replaced by mPayableList, the
    // list this parse filled.
    PayableList payableList = new PayableList();

    if (xmlResponse.length() > 0) {
      Log.i("PayableListWs", xmlResponse);

      SAXParserFactory spf = SAXParserFactory.newInstance();
      // Needed for localName to be filled, since every endElement branch matches on it.
      spf.setNamespaceAware(true);
      // External general and parameter entities named in the reply are not resolved.
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser parser = spf.newSAXParser();

      InputSource is = new InputSource(new StringReader(xmlResponse));
      parser.parse(is, this);

      payableList = mPayableList;
    }
    return payableList;
  }
}
