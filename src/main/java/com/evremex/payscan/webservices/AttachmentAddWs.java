/*
 * Uploads one image attachment for a business object and reads the server's reply. The caller sets
 * the attachment, the object id and the object type, then calls attachmentAdd. That method turns
 * the type into a request code, posts the parameters through WebServiceUtil.HttpPost and, when the
 * reply is non-empty, runs a SAX parse with this object as the handler. During the parse,
 * characters collects text and endElement passes each element's trimmed text to the attachment's
 * file name, the error code or the error message. The caller reads the results afterwards through
 * getErrorCode and getErrorMessage.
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

public class AttachmentAddWs extends DefaultHandler {

	private Attachment               mAttachment = null;
	private int                      mObjectId;
	private Common.ObjectType        mObjectType;
	private String                   mErrorMessage = "";
	/**
	 * Stays ApplicationError unless the reply contains an ErrorCode element, so an empty reply, or
	 * one without that element, reports ApplicationError.
	 */
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
	/**
	 * Holds the text gathered since the last end tag; endElement reads it and replaces it.
	 */
	private StringBuilder            mBuilder = new StringBuilder();
	
	public void setAttachment(Attachment attachment) {
		mAttachment = attachment;
	}
	
	public void setObjectId(int objectId) {
		mObjectId = objectId;
	}
	
	public void setObjectType(Common.ObjectType objectType) {
		mObjectType = objectType;
	}

	public WebServiceUtil.WebServiceErrorCode getErrorCode()
	{
		return mErrorCode;		
	}

	public String getErrorMessage()
	{
		return mErrorMessage;
	}

	public void setErrorMessage(String value)
	{
		mErrorMessage = value;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		// A File element creates an attachment only when none was set, so a caller's attachment is
		// filled in place by the FileName that follows.
		if(localName.equals("File") && mAttachment==null)
			mAttachment = new Attachment();
		
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String            data;
		
		// The builder is reset at every end tag, so data holds only the text since the previous
		// end tag. Trimming removes surrounding whitespace, so "\n  scan.png " becomes "scan.png".
		data = mBuilder.toString().trim();
		mBuilder = new StringBuilder();
		
		if(localName.equals("FileName"))
			mAttachment.setFileName(data);
		else if(localName.equals("ErrorCode"))
			mErrorCode = WebServiceUtil.getErrorCode(data);
		else if(localName.equals("ErrorMessage"))
			mErrorMessage = data;
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		int               index;
		
		// SAX may split one element's text over several calls, so each chunk is appended rather
		// than assigned.
		for(index=start; index<start+length; index++)
			mBuilder.append(ch[index]);
		
	}

	public void attachmentAdd(Activity activity) throws Exception {
		
		String                              objectType;
		InputSource                         inputSource;
		HashMap<String, String>             params;
		String                              xml;
		SAXParserFactory                    parserFactory;
		SAXParser                           saxParser;
		
		// mObjectType must be set first, because switching on a null enum throws
		// NullPointerException. Any type other than the three listed sends an empty objectType.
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
		params.put("requestType", WebServiceUtil.WebServiceRequest.AttachmentAdd.name());
		params.put("objectId", Integer.toString(mObjectId));
		params.put("objectType", objectType);
		// mAttachment must be set before this call because its fields are read here. The extension
		// is always sent as png.
		params.put("fileName", mAttachment.getFileName());
		params.put("fileExtension", "png");
		params.put("fileDescription", mAttachment.getDescription());
		params.put("fileIsSecure", mAttachment.isSecure()?"True":"False");
		// The image is sent as the string that Common.encodeBitmap returns for the attachment's
		// file path.
		params.put("fileString", Common.encodeBitmap(mAttachment.getFilePath(), 0, 0));
		params.put("attachmentType", Integer.toString(mAttachment.getAttachmentTypeId()));

		xml = WebServiceUtil.HttpPost(activity, params);
		// Only a non-empty reply is parsed; otherwise the error fields keep their defaults.
		if(xml.length() > 0) {

			Log.i("AttachmentAddWs", xml);
			
			inputSource = new InputSource(new StringReader(xml));
			parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			// Turns off external general and parameter entities, so the parser does not resolve
			// outside references named in the reply.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParser = parserFactory.newSAXParser();
			saxParser.parse(inputSource, this);

		}
		
	}
	
}
