/*
 * Requests one page image of an invoice register from the web service and parses the XML reply
 * into an IrImage. Callers set the register id and a zero-based image index, then call
 * invoiceRegisterImage with an activity whose display size sets the requested dimensions.
 * Afterwards they read getImage and the error getters. The same object is the SAX handler that
 * fills the image and error fields.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;
import android.view.Display;

import com.evremex.payscan.classes.IrImage;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IrImageWs extends DefaultHandler
{
	private int						mIrId				= 0;
	private int						mImageIndex		= 0;
	/**
	 * Created once, so a second request on the same instance writes into the same image.
	 */
	private final IrImage		mImage			= new IrImage();
	private String					mErrorMessage	= "";
	private WebServiceUtil.WebServiceErrorCode	mErrorCode		= WebServiceUtil.WebServiceErrorCode.ApplicationError;
	private StringBuilder		mBuilder			= new StringBuilder();

	public IrImageWs()
	{

	}

	public void setIrId(int irId)
	{
		mIrId = irId;
	}

	public void setImageIndex(int imageIndex)
	{
		mImageIndex = imageIndex;
	}

	public IrImage getImage()
	{
		return mImage;
	}

	public WebServiceUtil.WebServiceErrorCode getErrorCode()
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
	public void endElement(String uri, String localName, String tagName) throws SAXException
	{
		// Takes the text gathered since the last element ended and resets the buffer.
		String value = mBuilder.toString().trim();
		mBuilder = new StringBuilder();

		if (localName.equals("PageSide"))
		{
			mImage.setPageSide(value);
		}
		else if (localName.equals("PageNumber"))
		{
			mImage.setPageNumber(value);
		}
		else if (localName.equals("ImageData"))
		{
			// The image data is stored as the element's trimmed text, with no decoding here.
			mImage.setImageData(value);
		}
		else if (localName.equals("ErrorCode"))
		{
			mErrorCode = WebServiceUtil.getErrorCode(value);
		}
		else if (localName.equals("ErrorMessage"))
		{
			mErrorMessage = value;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException
	{
		for (int i = start; i < start + length; i++)
		{
			mBuilder.append(ch[i]);
		}
	}

	public void invoiceRegisterImage(Activity activity) throws Exception
	{
		Display display = activity.getWindowManager().getDefaultDisplay();
		// The request asks for 1.5 times the screen size, so a 720 by 1280 display asks for 1080
		// by 1920. The int cast below drops any fraction, so a width of 721 becomes 1081.
		double width = display.getWidth() * 1.5;
		double height = display.getHeight() * 1.5;

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("requestType", WebServiceUtil.WebServiceRequest.InvoiceRegisterImage.name());
		params.put("invoiceRegisterId", Integer.toString(mIrId));
		// Converts the zero-based index to one-based, so index 0 is sent as "1".
		params.put("imageNumber", Integer.toString(mImageIndex + 1));
		params.put("imageFormat", "PNG");
		params.put("desireWidth", Integer.toString((int) width));
		params.put("desireHeight", Integer.toString((int) height));
		String string = WebServiceUtil.HttpPost(activity, params);
		// An empty reply is not parsed, so the image stays as it was and the error code stays
		// ApplicationError.
		if (string.length() > 0)
		{
			Log.i("IrImageWs", string);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			InputSource source = new InputSource(new StringReader(string));
			parser.parse(source, this);
		}
	}
}
