package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.Budget;
import com.evremex.payscan.classes.BudgetDetail;
import com.evremex.payscan.util.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** This class handles budget for invoice register webservice requests */
public class BudgetWs extends DefaultHandler {
    
    
   // internal members
   private int mObjectId;                                   // id of object, ex invoice id
   /**
    * Must be set before budget() is called, because a switch on a null enum throws
    * NullPointerException.
    */
   private Common.ObjectType mObjectType;                   // approvable object type, ex. Invoice
   private final Budget mBudget = new Budget();             // budget
   /**
    * Detail whose fields are being filled; a Column element is only valid after a BudgetDetail
    * start tag has set this.
    */
   private BudgetDetail mCurrentBudgetDetail;               // current budget detail record
   private BudgetDetail.Column mCurrentColumn;              // current budget column
   private ArrayList<BudgetDetail> mBudgetDetailList = new ArrayList<BudgetDetail>();
   private ArrayList<BudgetDetail.Column> mColumnList = new ArrayList<BudgetDetail.Column>();
   /**
    * Stays empty unless the response has an ErrorMessage element or a caller sets it.
    */
   private String mErrorMessage = "";
   /**
    * Stays ApplicationError until an ErrorCode element is parsed, so an empty or unparsed response
    * still reads as an error.
    */
   private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
   
   /**
    * Collects the text of the current element; SAX may deliver one element's text over several
    * characters() calls.
    */
   private StringBuilder mBuilder = new StringBuilder();    // builder for holding string from each xml field

   
   // property getters and setters
   public void setObjectId(int value) { mObjectId = value; }
   public void setObjectType(Common.ObjectType value) { mObjectType = value; }
   /**
    * Returns the same instance that parsing fills in, so read it only after budget() returns.
    */
   public Budget getBudget() { return mBudget; }
   public WebServiceUtil.WebServiceErrorCode getErrorCode() { return mErrorCode; }
   public void setErrorMessage(String value) { mErrorMessage = value; }
   public String getErrorMessage() { return mErrorMessage; }
   
   
   /** Called by SAX when parsing of each new start xml tag begins
    * @param uri - the Namespace URI, or the empty string if the element has no Namespace URI or if Namespace processing is not being performed
    * @param localName - the local name (without prefix), or the empty string if Namespace processing is not being performed
    * @param qName - the qualified name (with prefix), or the empty string if quali fied names are not available
    * @param attributes - the attributes attached to the element. If there are no attributes, it shall be an empty Attributes
    */
   @Override public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

     // BudgetDetails and Columns each start a fresh list, so one detail's columns are never added
     // to the next detail's list.
     if(localName.equals("BudgetDetails")) 
         mBudgetDetailList = new ArrayList<BudgetDetail>();
     
     // start of budget detail
     else if(localName.equals("BudgetDetail")) 
         mCurrentBudgetDetail = new BudgetDetail();
     
     // start of column
     else if(localName.equals("Column"))
         mCurrentColumn = mCurrentBudgetDetail.new Column();
     
     // start of column collection
     else if(localName.equals("Columns"))
         mColumnList = new ArrayList<BudgetDetail.Column>();
     
   }
   
   
   /** Called by SAX when parsing of each new end xml tag begins
    * @param uri - the Namespace URI, or the empty string if the element has no Namespace URI or if Namespace processing is not being performed
    * @param localName - the local name (without prefix), or the empty string if Namespace processing is not being performed
    * @param qName - the qualified name (with prefix), or the empty string if quali fied names are not available
    */
   @Override public void endElement(String uri, String localName, String qName) throws SAXException {
		
	   // reset mBuilder for future use, convert to string and trim leading and trailing spaces
	   final String buffer = mBuilder.toString().trim();
	   // Resetting on every end tag keeps one element's text from leaking into the next.
	   // IsOverbudget is true only for "True" in any case; any other text, including empty, gives
	   // false.
	   mBuilder = new StringBuilder();
		
	   // budget header data
       // ================================================================
       if(localName.equals("IsOverbudget"))
           mBudget.setIsOverbudget(buffer.equalsIgnoreCase("True"));
       
       else if(localName.equals("OverbudgetNarrative")) 
           mBudget.setOverbudgetNarrative(buffer);

       // budget detail list
       // ================================================================
       else if(localName.equals("BudgetDetails")) 
           mBudget.setBudgetDetails(mBudgetDetailList);
       
       // budget detail object
       else if(localName.equals("BudgetDetail")) 
           mBudgetDetailList.add(mCurrentBudgetDetail);
       
       // budget detail object fields
       else if(localName.equals("EntityName")) 
           mCurrentBudgetDetail.setEntityName(buffer);
       
       else if(localName.equals("EntityCode")) 
           mCurrentBudgetDetail.setEntityCode(buffer);
       
       else if(localName.equals("AccountDescription")) 
           mCurrentBudgetDetail.setAccountDescription(buffer);
       
       else if(localName.equals("AccountCode")) 
           mCurrentBudgetDetail.setAccountCode(buffer);
       
       // column list
       else if(localName.equals("Columns")) 
           mCurrentBudgetDetail.setColumns(mColumnList);
       
       // column object, add to column list
       else if(localName.equals("Column")) 
          mColumnList.add(mCurrentColumn);
       
       // column object fields
       else if(localName.equals("DataColumnName")) 
           mCurrentColumn.setDataColumnName(buffer);
       
       else if(localName.equals("Caption")) 
           mCurrentColumn.setCaption(buffer);
       
       else if(localName.equals("Value")) 
           mCurrentColumn.setValue(buffer);
       
       
       // error message and error code
       // ================================================================
       else if(localName.equals("ErrorCode")) 
           mErrorCode = WebServiceUtil.getErrorCode(buffer);
       
       else if(localName.equals("ErrorMessage")) 
          mErrorMessage = buffer;
       
   }
   
   
   /** Called by SAX to retrieve xml element value
    * @param ch - char array
    * @param start - starting position where each array value is placed
    * @param length - length of each field value
    */
   @Override public void characters(final char[] ch, final int start, final int length) throws SAXException {
      // Append only the slice start to start + length - 1, since the array may hold other data
      // outside that range.
      for(int i = start; i < (start + length); i++) {
         mBuilder.append(ch[i]);
      }
   }
   
   
   /** This method sends invoice register budget web service request
    * @param activity - reference to activity used for context
    * @throws Exception
    */
   public void budget(Activity activity) throws Exception { 

        // web service http part variables
        HashMap<String, String> parameters = null;
        String response = null;

        // used to hold object type
        String objectType = "";

        // Types not listed here leave objectType empty, and the empty value is still sent.
        switch (mObjectType) {
            case INVOICE_REGISTER:
                objectType = "20003";
                break;
            case PURCHASE_ORDER:
                objectType = "26";
                break;
            case PAYABLE:
                objectType = "30";
                break;
            default:
                break;
        }

        // create parameter list
        parameters = new HashMap<String, String>();
        // The request type is sent as the enum constant's name.
        parameters.put("requestType", WebServiceUtil.WebServiceRequest.Budget.name());
        parameters.put("approvableId", Integer.toString(mObjectId));
        parameters.put("approvableObjectType", objectType);

        // response from http
        response = WebServiceUtil.HttpPost(activity, parameters);

        // log and parse response
        if (null != response && response.length() > 0) {
            
            // Only a non-empty response is logged and parsed; otherwise mBudget keeps its defaults
            // and the error code stays ApplicationError.
            Log.i("BudgetWs", response);

            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // Namespace awareness is needed because the handlers match on localName, which is
            // otherwise the empty string.
            saxParserFactory.setNamespaceAware(true);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = saxParserFactory.newSAXParser();
            InputSource inputSource = new InputSource(new StringReader(response));
            // This object is the handler, so parsing writes the results into its own fields; parse
            // errors propagate to the caller.
            saxParser.parse(inputSource, this);
        }
   }
    
}
