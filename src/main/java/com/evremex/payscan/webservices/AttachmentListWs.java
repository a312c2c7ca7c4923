/*
 * Lists the attachments on one business object and reports whether the user may add more. After
 * setObjectId and setObjectType, attachmentList posts the request and SAX-parses a non-empty reply
 * with this object as the handler. Each Attachment element starts a new object in mAttachment. Its
 * child elements fill in the id, description, size, date and type text, and its end tag appends it
 * to mAttachmentList. HasAddPermission, ErrorCode and ErrorMessage set the remaining results,
 * which are read through the getters.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.Attachment;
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

public class AttachmentListWs extends DefaultHandler {

	/**
	 * Sent as "0" if never set.
	 */
	private int                      mObjectId = 0;
	private Common.ObjectType        mObjectType;
	private boolean                  mHasAddPermission;
	/**
	 * attachmentList does not clear this list, so parsing a second reply on the same instance
	 * appends to the entries already held.
	 */
	private final ArrayList<Attachment>  mAttachmentList = new ArrayList<Attachment>();
	private String                   mErrorMessage = "";
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
	/**
	 * The attachment being built at the moment; it is replaced at each Attachment start tag.
	 */
	private Attachment               mAttachment;
	private StringBuilder            mBuilder = new StringBuilder();
	
	public void setObjectId(int objectId) {
		mObjectId = objectId;
	}
	
	public void setObjectType(Common.ObjectType objectType) {
		mObjectType = objectType;
	}
	
	public ArrayList<Attachment> getAttachmentList() {
		return mAttachmentList;
	}
	
	public boolean hasAddPermission() {
		return mHasAddPermission;
	}
	
	public WebServiceUtil.WebServiceErrorCode getErrorCode() {
		return mErrorCode;		
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String value) {
		mErrorMessage = value;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Creating a new object for each Attachment element keeps the list entries separate;
		// reusing one object would make every entry the same instance.
		if(localName.equals("Attachment"))
			mAttachment = new Attachment();
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		String                   data;
		
		// The builder is reset at every end tag, so data is only the text since the previous end
		// tag, trimmed.
		data = mBuilder.toString().trim();
		mBuilder = new StringBuilder();
		
		if(localName.equals("HasAddPermission"))
			mHasAddPermission = Boolean.parseBoolean(data);
		else if(localName.equals("Attachment"))
			mAttachmentList.add(mAttachment);
		else if(localName.equals("AttachmentId")) {
			// A non-numeric id such as "" or "x1" becomes 0 instead of stopping the parse.
			try {
				mAttachment.setId(Integer.parseInt(data));
			} catch(NumberFormatException ex) {
				mAttachment.setId(0);
			}
		} else if(localName.equals("Description"))
			mAttachment.setDescription(data);
		else if(localName.equals("FileSize")) {
			// Same fallback for size: "12.5" gives 12.5, while "" or "abc" gives 0.0.
			try {
				mAttachment.setFileSize(Double.parseDouble(data));
			} catch(Exception ex) {
				mAttachment.setFileSize(0.0);
			}
		} else if(localName.equals("Date"))
			mAttachment.setFileDate(Formatter.fromStringToCalendar(data));
		else if(localName.equals("AttachmentType"))
			mAttachment.setAttachmentTypeDescription(data);
		else if(localName.equals("ErrorCode"))
			mErrorCode = WebServiceUtil.getErrorCode(data);
		else if(localName.equals("ErrorMessage"))
			mErrorMessage = data;
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		int                      index;
		
		for(index=start; index<start+length; index++)
			mBuilder.append(ch[index]);
		
	}

	public void attachmentList(Activity activity) throws Exception {
		
		String                            objectType;
		InputSource                       inputSource;
		HashMap<String, String>           params;
		String                            xml;
		SAXParserFactory                  parserFactory;
		SAXParser                         saxParser;
		
		// mObjectType must be set, because a null throws NullPointerException here. Any other type
		// sends an empty objectType.
		switch(mObjectType)
		{
			case INVOICE_REGISTER:
				objectType = "20003";
				break;
				
			case PAYABLE:
				objectType = "30";
				break;
				
			case PURCHASE_ORDER:
				objectType = "26";
				break;
				
			default:
				objectType = "";
				break;
		}

		params = new HashMap<String, String>();
		params.put("requestType", WebServiceUtil.WebServiceRequest.AttachmentList.name());
		params.put("objectId", Integer.toString(mObjectId));
		params.put("objectType", objectType);

		xml = WebServiceUtil.HttpPost(activity, params);
		// On an empty reply the list is unchanged and the error code stays ApplicationError.
		if(xml.length() > 0) {
			
			Log.i("AttachmentListWs", xml);
			
			inputSource = new InputSource(new StringReader(xml));
			parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParser = parserFactory.newSAXParser();
			saxParser.parse(inputSource, this);
			
		}
		
	}
	
}
