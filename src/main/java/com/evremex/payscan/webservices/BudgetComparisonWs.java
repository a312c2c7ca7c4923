/*
 * Requests a budget comparison report and turns the reply into a list of BudgetComparisonRow
 * objects. Setters fill the filter fields: properties, books, account tree, a month and year
 * range, and two flags. budgetComparison then posts them and SAX-parses a non-empty reply with
 * this object as the handler. Each Row element starts a new row in mRow, and its child elements
 * set the row's type, name, indent, bold flag, account and amount columns. Each Row end tag
 * appends the row to mRows. ErrorCode and ErrorMessage set the error results, and
 * getBudgetComparisonReport returns the collected rows.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.BudgetComparisonRow;
import com.evremex.payscan.util.Common;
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

public class BudgetComparisonWs extends DefaultHandler {

	/**
	 * Starts as a placeholder, so fields that arrive before the first Row element have a target.
	 * It is replaced at every Row start tag.
	 */
	private BudgetComparisonRow             mRow = new BudgetComparisonRow();
	/**
	 * Filled only by parsing and not cleared by budgetComparison, so a second call on the same
	 * instance appends to the earlier rows.
	 */
	private final ArrayList<BudgetComparisonRow>    mRows = new ArrayList<BudgetComparisonRow>();
	/**
	 * Holds copies of the caller's lists; the setters clear and refill them.
	 */
	private final ArrayList<Integer>                mPropertyIds = new ArrayList<Integer>();
	private final ArrayList<Integer>                mBookIds = new ArrayList<Integer>();
	/**
	 * These ints stay 0 and the flags stay false when not set, and they are still sent in that
	 * form.
	 */
	private int                             mAccountTreeId = 0;
	private int                             mFromMonth = 0;
	private int                             mFromYear = 0;
	private int                             mToMonth = 0;
	private int                             mToYear = 0;
	private boolean                         mSuppressZero = false;
	private boolean                         mShowAccount = false;
	private StringBuilder                   mBuilder = new StringBuilder();
	private String                          mErrorMessage = "";
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;

	public WebServiceUtil.WebServiceErrorCode getErrorCode() {
		return mErrorCode;		
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	public void setPropertyIds(ArrayList<Integer> propertyIds)
	{
		// Clearing first means each call replaces the previous ids. A null argument leaves the
		// list empty instead of throwing.
		mPropertyIds.clear();
		if(propertyIds != null)
			mPropertyIds.addAll(propertyIds);
	}

	public void setBookIds(ArrayList<Integer> bookIds)
	{
		mBookIds.clear();
		if(bookIds != null)
			mBookIds.addAll(bookIds);
	}

	public void setAccountTreeId(int accountTreeId)
	{
		mAccountTreeId = accountTreeId;
	}

	public void setFromMonth(int fromMonth)
	{
		mFromMonth = fromMonth;
	}

	public void setFromYear(int fromYear)
	{
		mFromYear = fromYear;
	}

	public void setToMonth(int toMonth)
	{
		mToMonth = toMonth;
	}

	public void setToYear(int toYear)
	{
		mToYear = toYear;
	}

	public void setSuppressZero(boolean suppressZero)
	{
		mSuppressZero = suppressZero;
	}

	public void setShowAccount(boolean showAccount)
	{
		mShowAccount = showAccount;
	}

	public ArrayList<BudgetComparisonRow> getBudgetComparisonReport() {
		return mRows;
	}

	@Override
	public void startElement(String url, String localName, String qName,
			Attributes attributes) throws SAXException {

        // One new object per Row keeps the list entries distinct.
        if(localName.equals("Row"))
        	mRow = new BudgetComparisonRow();
        
    }
	    
    @Override
    public void endElement(String url, String localName, String qName)
			throws SAXException {

        String                 data;

        // The builder is reset at each end tag, so data is the text since the previous end tag,
        // trimmed. For container elements such as Row that is only whitespace and becomes "". The
        // amount elements below use Double.parseDouble with no fallback, so an empty or
        // non-numeric amount throws NumberFormatException out of the parse and out of
        // budgetComparison.
        data = mBuilder.toString().trim();
        mBuilder = new StringBuilder();
        
        // The row is appended at its end tag, after its children have set its fields. BoldFont
        // uses Boolean.parseBoolean, so only "true" in any case makes the row bold.
        if(localName.equals("Row")) 
        	mRows.add(mRow);
        else if(localName.equals("RowType")) {
			// The comparison ignores case, so "total" and "TOTAL" both give TOTAL. Any other text,
			// including an empty string, falls back to REGULAR.
			if(data.compareToIgnoreCase("Header") == 0)
				mRow.setRowType(Common.BudgetComparisonRowType.HEADER);
			else if(data.compareToIgnoreCase("Total") == 0)
				mRow.setRowType(Common.BudgetComparisonRowType.TOTAL);
			else if(data.compareToIgnoreCase("Regular") == 0)
				mRow.setRowType(Common.BudgetComparisonRowType.REGULAR);
			else
				mRow.setRowType(Common.BudgetComparisonRowType.REGULAR);
        }
        else if(localName.equals("RowName"))
        	mRow.setRowName(data);
        else if(localName.equals("RowIndent")) {
        	// An empty or non-numeric indent becomes 0: "2" gives 2, while "" gives 0.
        	try {
        		mRow.setRowIndent(Integer.parseInt(data));
        	} catch(Exception e) {
        		mRow.setRowIndent(0);
        	}
        }
        else if(localName.equals("BoldFont"))
        	mRow.setBoldFont(Boolean.parseBoolean(data));
        else if(localName.equals("Account")) 
        	mRow.setAccount(data);
        else if(localName.equals("POAmount"))
        	mRow.setPOAmount(Double.parseDouble(data));
        else if(localName.equals("InvoiceAmount"))
        	mRow.setInvoiceAmount(Double.parseDouble(data));
        else if(localName.equals("PayableAmount"))
        	mRow.setPayableAmount(Double.parseDouble(data));
        else if(localName.equals("PTDActual")) 
        	mRow.setPTDActual(Double.parseDouble(data));
        else if(localName.equals("PTDBudget") )
        	mRow.setPTDBudget(Double.parseDouble(data));
        else if(localName.equals("PTDVariance"))
        	mRow.setPTDVariance(Double.parseDouble(data));
        else if(localName.equals("YTDActual"))
        	mRow.setYTDActual(Double.parseDouble(data));
        else if(localName.equals("YTDBudget"))
        	mRow.setYTDBudget(Double.parseDouble(data));
        else if(localName.equals("YTDVariance")) 
        	mRow.setYTDVariance(Double.parseDouble(data));
        else if(localName.equals("AnnualBudget"))
        	mRow.setAnnualBudget(Double.parseDouble(data));
            
        else if(localName.equals("ErrorCode"))
			mErrorCode = WebServiceUtil.getErrorCode(data);
		else if(localName.equals("ErrorMessage"))
			mErrorMessage = data;
        
    }
    
    @Override
    public void characters(char ch[], int start, int length)
    		throws SAXException {

        int                 i;
    	
    	// SAX may deliver one element's text in several chunks, so each chunk is appended.
    	for(i=start; i<start+length; i++)
    		mBuilder.append(ch[i]);
    	
    }
    
    /**
     * Sends every filter field, including any that were never set, and then parses a non-empty
     * reply. Parser errors propagate to the caller as exceptions.
     */
    public void budgetComparison(Activity activity) throws Exception {
    	
		InputSource                inputSource;
    	HashMap<String, String>    params;
    	String                     xml;
    	SAXParserFactory           parserFactory;
    	SAXParser                  saxParser;

    	params = new HashMap<String, String>();
		params.put("requestType", WebServiceUtil.WebServiceRequest.BudgetComparison.name());
    	// Each id list is turned into one string by Formatter.fromIntegerArrayListToString; an
    	// empty list is passed to it as is.
    	params.put("propertyIds", Formatter.fromIntegerArrayListToString(mPropertyIds));
    	params.put("bookIds", Formatter.fromIntegerArrayListToString(mBookIds));
    	params.put("accountTreeId", Integer.toString(mAccountTreeId));
    	// Months and years are sent as decimal strings, so month 3 is sent as "3".
    	params.put("fromMonth", Integer.toString(mFromMonth));
    	params.put("fromYear", Integer.toString(mFromYear));
    	params.put("toMonth", Integer.toString(mToMonth));
    	params.put("toYear", Integer.toString(mToYear));
    	// Both flags are sent as "True" or "False".
    	params.put("suppressZero", mSuppressZero?"True":"False");
    	params.put("showAccount", mShowAccount?"True":"False");
    	
    	xml = WebServiceUtil.HttpPost(activity, params);
    	// On an empty reply mRows is unchanged and the error code stays ApplicationError.
    	if(xml.length() > 0) {
			
			Log.i("BudgetComparisonWs", xml);
			
			inputSource = new InputSource(new StringReader(xml));
	        parserFactory = SAXParserFactory.newInstance();
	        parserFactory.setNamespaceAware(true);
	        // Turns off external general and parameter entity resolution for the reply.
	        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        saxParser = parserFactory.newSAXParser();
	        saxParser.parse(inputSource, this);
            
    	}
        
    }
    
}
