/*
 * Loads one vendor's details by id and maps the XML reply onto a Vendor. vendor posts the request
 * through WebServiceUtil.HttpPost, then runs a SAX parse with this object as handler. characters
 * collects element text into a buffer, startElement starts a new Vendor, and endElement copies the
 * trimmed text into the matching Vendor property or into the error fields. setVendorId must be
 * called first, and getErrorCode and getErrorMessage are meaningful only after vendor returns.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.Vendor;
import com.evremex.payscan.util.Formatter;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VendorWs extends DefaultHandler
{
	//Global object for storing the parse date of the web service.
	private Vendor mVendor = new Vendor();
	/**
	 * Sent as the vendorId parameter; 0 unless setVendorId is called.
	 */
	private int mVendorId = 0;
    
    //Used when retrieving XML.
    private StringBuilder mBuilder = new StringBuilder();
    private String mErrorMessage = "";
    /**
     * Remains ApplicationError when the reply has no ErrorCode element or no reply is parsed.
     */
    private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
    
	//SETTERS
    public void setVendorId(int vendorId) { mVendorId = vendorId; }
    
    //GETTERS   
    public WebServiceUtil.WebServiceErrorCode getErrorCode() { return mErrorCode; }
    public String getErrorMessage() { return mErrorMessage; }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
    	// Each Vendor element replaces the current object, so if the reply holds several, only the
    	// last one opened is returned.
    	if (localName.equals("Vendor"))
    		mVendor = new Vendor();
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
		// Trimmed once here; the buffer is then reset so the next element's text starts empty,
		// including whitespace gathered between tags.
		String currentValue = mBuilder.toString().trim();
		mBuilder = new StringBuilder();
		
		// The flag elements use Boolean.parseBoolean, which gives true only for "true" in any
		// letter case, so empty or other text becomes false.
		if (localName.equals("VendorCode")) mVendor.setVendorCode(currentValue);
		else if (localName.equals("VendorCompany")) mVendor.setVendorCompany(currentValue);
		else if (localName.equals("Address1")) mVendor.setAddress1(currentValue);
		else if (localName.equals("Address2")) mVendor.setAddress2(currentValue);
		else if (localName.equals("Address3")) mVendor.setAddress3(currentValue);
		else if (localName.equals("City")) mVendor.setCity(currentValue);
		else if (localName.equals("State")) mVendor.setState(currentValue);
		else if (localName.equals("ZipCode")) mVendor.setZipCode(currentValue);
		else if (localName.equals("OfficePhone")) mVendor.setOfficePhone(currentValue);
		else if (localName.equals("HomePhone")) mVendor.setHomePhone(currentValue);
		else if (localName.equals("Email")) mVendor.setEmail(currentValue);
		else if (localName.equals("Contact")) mVendor.setContact(currentValue);
		else if (localName.equals("URL")) mVendor.setURL(currentValue);
		else if (localName.equals("PaymentMethod")) mVendor.setPaymentMethod(currentValue);
		else if (localName.equals("Consolidate")) mVendor.setConsolidate(Boolean.parseBoolean(currentValue));
		else if (localName.equals("CheckMemoFromInvoice")) mVendor.setCheckMemoFromInvoice(Boolean.parseBoolean(currentValue));
		else if (localName.equals("HoldPayments")) mVendor.setHoldPayments(Boolean.parseBoolean(currentValue));
		else if (localName.equals("PORequired")) mVendor.setPoRequired(Boolean.parseBoolean(currentValue));
		else if (localName.equals("NoSignature")) mVendor.setNoSignature(Boolean.parseBoolean(currentValue));
		else if (localName.equals("NoSignatureAmount"))
		{
			// Empty or non-numeric text is stored as 0 instead of failing the parse.
			try { mVendor.setNoSignatureOnChecksOver(Double.parseDouble(currentValue)); }
			catch (NumberFormatException e) { mVendor.setNoSignatureOnChecksOver(0); }
		}
		else if (localName.equals("Currency")) mVendor.setCurrencyCode(currentValue);
		else if (localName.equals("NoDuplicateInvoiceSameDate")) mVendor.setNoDuplicateInvoiceOnSameDate(Boolean.parseBoolean(currentValue));
		else if (localName.equals("CheckMemo")) mVendor.setMemo(currentValue);
		else if (localName.equals("Notes")) mVendor.setNotes(currentValue);
		else if (localName.equals("LiabilityExpiration")) mVendor.setLiabilityExpiration(Formatter.fromStringToCalendar(currentValue));
		else if (localName.equals("WorkersCompExpiration")) mVendor.setWorkersCompExpiration(Formatter.fromStringToCalendar(currentValue));
		else if (localName.equals("ErrorCode")) mErrorCode = WebServiceUtil.getErrorCode(currentValue);
		else if (localName.equals("ErrorMessage")) mErrorMessage = currentValue;
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
		// Called possibly several times per element; appends ch[start] up to but not including
		// ch[start+length].
		for (int i = start; i < start + length; i++) { mBuilder.append(ch[i]); }
    }
    
    public Vendor vendor(Activity a) throws Exception
    {
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("requestType", WebServiceUtil.WebServiceRequest.Vendor.name());
		params.put("vendorId", Integer.toString(mVendorId));
		// A fixed value sent with every vendor request.
		params.put("mobileDeviceType", "Tablet");
		
		String response = WebServiceUtil.HttpPost(a, params);
		Vendor result = new Vendor();
		
		// With an empty reply a new blank Vendor is returned and the error fields keep their
		// defaults.
		if (response.length() > 0)
		{
			Log.i("VendorWs", response);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness is what makes localName available to the handler methods.
			factory.setNamespaceAware(true);
			//Do not resolve external entities from the response.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			InputSource inSource = new InputSource(new StringReader(response));
			// Fills mVendor and the error fields through the callbacks; parse errors propagate to
			// the caller.
			parser.parse(inSource, this);
			result = mVendor;
		}
		
		return result;
    }
}
