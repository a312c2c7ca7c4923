/*
 * Fetches one vendor's spending totals by month for a date range and turns the XML reply into a
 * VendorSpending. The caller sets the vendor id and optional bounds, then calls
 * vendorMonthlySpending, which posts the request through WebServiceUtil.HttpPost and feeds the
 * reply to a SAX parser with this object as handler. characters gathers element text into a shared
 * buffer, startElement opens a new MonthlyTotal, and endElement stores the trimmed text on the
 * current total, the vendor spending or the error fields. Error code and message are read
 * afterwards through the getters.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.VendorSpending;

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

public class VendorSpendingWs extends DefaultHandler
{
	//Global object for storing the parse date of the web service.
	private int mVendorId = 0;
	/**
	 * A null bound is sent as empty month and year strings.
	 */
	private Calendar mFromDate = null;
	private Calendar mToDate = null;
    private final VendorSpending mVendorSpending = new VendorSpending();
    /**
     * Built through the enclosing mVendorSpending because MonthlyTotal is an inner class, and
     * replaced each time a MonthlyTotal element opens.
     */
    private VendorSpending.MonthlyTotal mTotal = mVendorSpending.new MonthlyTotal();
    /**
     * Completed totals in document order; this same list is passed to mVendorSpending when the
     * MonthlyTotals element closes, after all its children.
     */
    private final ArrayList<VendorSpending.MonthlyTotal> mTotals = new ArrayList<VendorSpending.MonthlyTotal>();
    
    //Used when retrieving XML.
    private StringBuilder mBuilder = new StringBuilder();
    private String mErrorMessage = "";
    /**
     * Stays ApplicationError unless the reply carries an ErrorCode element, so an empty or
     * error-free-looking reply without one still reports ApplicationError.
     */
    private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
    
	//SETTERS
    public void setVendorId(int vendorId) { mVendorId = vendorId; }
    public void setFromDate(Calendar fromDate) { mFromDate = fromDate; }
    public void setToDate(Calendar toDate) { mToDate = toDate; }
    
    //GETTERS   
    public WebServiceUtil.WebServiceErrorCode getErrorCode() { return mErrorCode; }
    public String getErrorMessage() { return mErrorMessage; }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
    	// localName is filled in because the factory is made namespace aware before parsing.
    	if (localName.equals("MonthlyTotal"))
    		mTotal = mVendorSpending.new MonthlyTotal();
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
    	String currentValue = mBuilder.toString().trim();
		// Resetting on every end tag keeps one element's text, and the whitespace between tags,
		// from leaking into the next value.
		mBuilder = new StringBuilder();
		
		if (localName.equals("TranCurrency")) mVendorSpending.setCurrencyCode(currentValue);
		else if (localName.equals("MonthlyTotals")) mVendorSpending.setMonthlyTotals(mTotals);
		else if (localName.equals("MonthlyTotal")) mTotals.add(mTotal);
		else if (localName.equals("Year"))
		{
			// Empty or non-numeric text falls back to year 2000, month 1 or value 0, so the total
			// is still added.
			try { mTotal.setYear(Integer.parseInt(currentValue)); }
			catch (NumberFormatException e) { mTotal.setYear(2000); }
		}
		else if (localName.equals("Month"))
		{
			try { mTotal.setMonth(Integer.parseInt(currentValue)); }
			catch (NumberFormatException e) { mTotal.setMonth(1); }
		}
		else if (localName.equals("Value"))
		{
			try { mTotal.setValue(Double.parseDouble(currentValue)); }
			catch (NumberFormatException e) { mTotal.setValue(0); }
		}
		else if (localName.equals("ErrorCode")) mErrorCode = WebServiceUtil.getErrorCode(currentValue);
		else if (localName.equals("ErrorMessage")) mErrorMessage = currentValue;
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
		// Text can arrive in several calls per element; each appends ch[start] to
		// ch[start+length-1], e.g. start 3 and length 4 add ch[3] through ch[6].
		for (int i = start; i < start + length; i++) { mBuilder.append(ch[i]); }
    }
    
    public VendorSpending vendorMonthlySpending(Activity a) throws Exception
    {
    	String month1 = "", year1 = "", month2 = "", year2 = "";
    	if (mFromDate != null)
    	{
    		// Calendar.MONTH counts from zero, so January (0) is sent as "1" and December (11) as
    		// "12".
    		month1 = Integer.toString(mFromDate.get(Calendar.MONTH) + 1);
    		year1 = Integer.toString(mFromDate.get(Calendar.YEAR));
    	}
    	if (mToDate != null)
    	{
    		month2 = Integer.toString(mToDate.get(Calendar.MONTH) + 1);
    		year2 = Integer.toString(mToDate.get(Calendar.YEAR));
    	}
    	
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("requestType", WebServiceUtil.WebServiceRequest.VendorMonthlySpending.name());
		params.put("vendorId", Integer.toString(mVendorId));
		params.put("fromMonth", month1);
		params.put("fromYear", year1);
		params.put("toMonth", month2);
		params.put("toYear", year2);
		
		String response = WebServiceUtil.HttpPost(a, params);
		VendorSpending result = new VendorSpending();
		
		// On an empty reply nothing is parsed, a new empty VendorSpending is returned and the
		// error code remains ApplicationError.
		if (response.length() > 0)
		{
			Log.i("VendorMonthlySpendingWs", response);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			//Do not resolve external entities from the response.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			InputSource inSource = new InputSource(new StringReader(response));
			// Parsing drives the callbacks above; a malformed reply throws out of this method.
			parser.parse(inSource, this);
			// The handler's own instance is returned, so it holds everything the parse set.
			result = mVendorSpending;
		}
		
		return result;
    }
}
