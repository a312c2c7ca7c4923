/*
 * Fetches one attachment's content by id and fills it into an Attachment. The caller sets the
 * attachment, whose id is sent, and the object type, calls attachment, and then reads
 * getAttachment and the error fields. The reply is SAX-parsed with this object as the handler.
 * characters accumulates text, and endElement sends each element's trimmed text to the file data,
 * the file name, the error code or the error message.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.Attachment;
import com.evremex.payscan.util.Common;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AttachmentGetWs extends DefaultHandler {

	private Attachment               mAttachment = null;
	private Common.ObjectType        mObjectType;
	private String                   mErrorMessage = "";
	/**
	 * Remains ApplicationError if no ErrorCode element is parsed.
	 */
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
	private StringBuilder            mBuilder = new StringBuilder();
	
	public void setAttachment(Attachment attachment) {
		mAttachment = attachment;
	}
	
	public Attachment getAttachment() {
		return mAttachment;
	}
	
	public void setObjectType(Common.ObjectType objectType) {
		mObjectType = objectType;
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

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		
		// When the caller has set an attachment it is reused, so FileData and FileName land on the
		// same object whose id was requested.
		if(localName.equals("File") && mAttachment==null)
			mAttachment = new Attachment();
		
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException {

		String                   data;
		
		data = mBuilder.toString().trim();
		// The next element's text goes into a fresh builder preallocated for 5342880 chars. If
		// that allocation throws OutOfMemoryError, the current builder is emptied and reused
		// instead, and the parse goes on.
		try {
			mBuilder = new StringBuilder(5342880);
		}
		catch(OutOfMemoryError ex) {
			ex.printStackTrace();
			mBuilder.setLength(0);
		}
		
		// FileData carries the attachment body as text and is stored after trimming, like every
		// other field.
		if(localName.equals("FileData"))
			mAttachment.setFileData(data);
		else if(localName.equals("FileName"))
			mAttachment.setFileName(data);
		else if(localName.equals("ErrorCode"))
			mErrorCode = WebServiceUtil.getErrorCode(data);
		else if(localName.equals("ErrorMessage"))
			mErrorMessage = data;
		
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException {

		int                      index;
		
		for(index=start; index<start+length; index++)
			mBuilder.append(ch[index]);
		
	}

	/**
	 * mObjectType and mAttachment must both be set. If either is null, a NullPointerException is
	 * thrown before any request is sent.
	 */
	public void attachment(Activity activity) throws Exception, OutOfMemoryError {
		
		String                         objectType;
		InputSource                    inputSource;
		HashMap<String, String>        params;
		String                         xml;
		SAXParserFactory               parserFactory;
		SAXParser                      saxParser;
		
		// Any type other than the three listed sends an empty objectType.
		switch(mObjectType) {
		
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
		params.put("requestType", WebServiceUtil.WebServiceRequest.Attachment.name());
		// The file is identified only by the attachment id and the object type; no object id is
		// sent.
		params.put("attachmentId", Integer.toString(mAttachment.getId()));
		params.put("objectType", objectType);
		
		xml = WebServiceUtil.HttpPost(activity, params);
		// On an empty reply nothing is parsed, the attachment is left unchanged and the error code
		// stays ApplicationError.
		if(xml.length() > 0) {
			
			Log.i("AttachmentGetWs", xml);
			
			inputSource = new InputSource(new StringReader(xml));
			parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			// Turns off external entity resolution for the reply.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParser = parserFactory.newSAXParser();
			saxParser.parse(inputSource, this);
			
		}
		
	}
	
}
