/*
 * Asks the web service for the payable count and reads it from the XML reply. payableCount posts a
 * request that names only the PayableCount request type and, if the reply is non-empty, parses it
 * with this object as the SAX handler. characters buffers text, and endElement stores the
 * PayableCount, ErrorCode and ErrorMessage values that the getters then return.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode;
import com.evremex.payscan.webservices.WebServiceUtil.WebServiceRequest;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PayableCountWs extends DefaultHandler 
{
	/**
	 * Stays 0 when the reply is empty, has no PayableCount element, or holds text that does not
	 * parse, e.g. "n/a".
	 */
	private int mPayableCount = 0;
	private StringBuilder mBuilder;
	private String mErrorMessage = "";
	/**
	 * Stays ApplicationError unless the reply contains an ErrorCode element.
	 */
	private WebServiceErrorCode mErrorCode = WebServiceErrorCode.ApplicationError;
		
	public PayableCountWs() 
	{
		mBuilder = new StringBuilder();
	}
	
	public int getPayableCount()
	{
		return mPayableCount;
	}
	
	public WebServiceErrorCode getErrorCode() 
	{
		return mErrorCode;
	}

	public String getErrorMessage() 
	{
		return mErrorMessage;
	}

	public void setErrorMessage(String errorMessage) 
	{
		mErrorMessage = errorMessage;
	}
		
	@Override
	public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException 
	{
		// Trimming and resetting on every end tag gives each element only the text since the
		// previous tag closed.
		final String text = mBuilder.toString().trim();
		mBuilder = new StringBuilder();
		
		if (localName.equals("PayableCount")) 
		{
			try 
			{
				mPayableCount = Integer.parseInt(text);
			} 
			catch (Exception e) 
			{
				mPayableCount = 0;
			}
		}
		else if (localName.equals("ErrorCode")) 
		{
			mErrorCode = WebServiceUtil.getErrorCode(text);
		}
		else if (localName.equals("ErrorMessage")) 
		{
			mErrorMessage = text;
		}
	}

	/**
	 * Text can arrive in several chunks, so each chunk is appended to the buffer.
	 */
	@Override
	public void characters(final char[] ch, final int start, final int length) throws SAXException 
	{
		for (int i = start; i < start + length; i++)
			mBuilder.append(ch[i]);
	}
	
	/**
	 * Returns nothing; results are read afterwards through the getters, and network and parser
	 * exceptions propagate.
	 */
	public void payableCount(final Activity activity) throws Exception
	{
		final HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("requestType", WebServiceRequest.PayableCount.name());
		final String stringResult = WebServiceUtil.HttpPost(activity, parameters);	
		
		if (stringResult.length() > 0) 
		{
			Log.i("PayableCountWs", stringResult);
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// endElement matches on localName, which is filled in only when the parser is
			// namespace-aware.
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(new InputSource(new StringReader(stringResult)), this);
		}
	}	
}
