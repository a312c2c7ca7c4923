/*
 * Requests the workflow history of one invoice, purchase order or payable and parses the XML reply
 * into a list of Workflow entries. The caller sets the object id and type, calls workflowHistory,
 * then reads the list and error fields through the getters, since the method returns nothing.
 * During the SAX parse, characters fills a text buffer, startElement begins a new Workflow per
 * WorkflowHistoryDetail, and endElement assigns the trimmed text to it and appends it when that
 * element closes.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.Workflow;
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

/**
 * This web service call will find the workflow history for an object.
 */
public class WorkflowHistoryWs extends DefaultHandler
{
	//Global object for storing the parse date of the web service.
	private int mObjectId = 0;
	/**
	 * Also used when setObjectType is never called; it selects the approvableObjectType code sent
	 * with the request.
	 */
	private Common.ObjectType mObjectType = Common.ObjectType.PURCHASE_ORDER;
    /**
     * The list getWorkflowList hands out; entries are only ever added here, one per closed
     * WorkflowHistoryDetail element.
     */
    private final ArrayList<Workflow> mWhList = new ArrayList<Workflow>();
    /**
     * The entry being filled; replaced whenever a WorkflowHistoryDetail element opens.
     */
    private Workflow mCurrentWH = new Workflow();
    
    //Used when retrieving XML.
    private StringBuilder mBuilder = new StringBuilder();
    private String mErrorMessage = "";
    /**
     * ApplicationError unless an ErrorCode element is parsed.
     */
    private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
    
	//SETTERS
    /**
     * This is the object (invoice, po, or payable) Id.
     */
    public void setObjectId(int objectId) { mObjectId = objectId; }
    
    /**
     * This is the ObjectType of the object (invoice, po, or payable).
     */
    public void setObjectType(Common.ObjectType objectType) { mObjectType = objectType; }
    
    /**
     * This method will return the list of all workflow steps for the specified object.
     * 
     * It is recommended to make sure that there is no error first before checking the list count.
     */
    public ArrayList<Workflow> getWorkflowList() { return mWhList; }
    
    //GETTERS   
    public WebServiceUtil.WebServiceErrorCode getErrorCode() { return mErrorCode; }
    public String getErrorMessage() { return mErrorMessage; }

    /**
     * Lets outside code replace the message that getErrorMessage returns.
     */
    public void setErrorMessage(String value) { mErrorMessage = value; }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
    	// localName is set because the parser factory is namespace aware.
    	if (localName.equals("WorkflowHistoryDetail"))
    		mCurrentWH = new Workflow();
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
		String currentValue = mBuilder.toString().trim();
		// Reset so text from this element, or whitespace between tags, does not carry into the
		// next value.
		mBuilder = new StringBuilder();
		
		// Added at the close tag, after its child elements have set its fields.
		if (localName.equals("WorkflowHistoryDetail")) mWhList.add(mCurrentWH);
		else if (localName.equals("WorkflowName")) mCurrentWH.setWorkflowName(currentValue);
		else if (localName.equals("WorkflowStepName")) mCurrentWH.setWorkflowStepName(currentValue);
		else if (localName.equals("Status")) mCurrentWH.setStatus(currentValue);
		else if (localName.equals("StartedByUserCode")) mCurrentWH.setStartedByUserCode(currentValue);
		else if (localName.equals("StartedByUserId"))
		{
			// A missing or non-numeric id is stored as 0, and the entry is still kept.
			try { mCurrentWH.setStartedByUserId(Integer.parseInt(currentValue)); }
			catch (NumberFormatException e) { mCurrentWH.setStartedByUserId(0); }
		}
		else if (localName.equals("ApprovedByUserCode")) mCurrentWH.setApprovedByUserCode(currentValue);
		else if (localName.equals("ApprovedByUserId"))
		{
			try { mCurrentWH.setApprovedByUserId(Integer.parseInt(currentValue)); }
			catch (NumberFormatException e) { mCurrentWH.setApprovedByUserId(0); }
		}
		else if (localName.equals("Notes")) mCurrentWH.setNotes(currentValue);
		else if (localName.equals("StartDate")) mCurrentWH.setStartDate(Formatter.fromStringToCalendarWithTime(currentValue));
		else if (localName.equals("CompleteDate")) mCurrentWH.setCompleteDate(Formatter.fromStringToCalendarWithTime(currentValue));
		else if (localName.equals("ErrorCode")) mErrorCode = WebServiceUtil.getErrorCode(currentValue);
		else if (localName.equals("ErrorMessage")) mErrorMessage = currentValue;
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
		// Appends ch[start] to ch[start+length-1]; an element's text may come in several pieces.
		for (int i = start; i < start + length; i++) { mBuilder.append(ch[i]); }
    }
    
    public void workflowHistory(Activity a) throws Exception
    {
        String objectType = "";
    	// mObjectType must not be null, as switching on a null enum throws NullPointerException; a
    	// type with no case here sends an empty string.
    	switch (mObjectType)
		{
			case INVOICE_REGISTER: objectType = "20003"; break;
			case PAYABLE: objectType = "30"; break;
			case PURCHASE_ORDER: objectType = "26"; break;
		}
		
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("requestType", WebServiceUtil.WebServiceRequest.WorkflowHistory.name());
		params.put("approvableId", Integer.toString(mObjectId));
		params.put("approvableObjectType", objectType);
		
		String response = WebServiceUtil.HttpPost(a, params);
		// With an empty reply nothing is parsed, so the list and error fields keep their earlier
		// values.
		if (response.length() > 0)
		{
			Log.i("WorkflowHistoryWs", response);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			//Do not resolve external entities from the response.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			InputSource inSource = new InputSource(new StringReader(response));
			// Results reach the caller only through the fields set by the callbacks; parse errors
			// are thrown from this method.
			parser.parse(inSource, this);
		}
    }
}
