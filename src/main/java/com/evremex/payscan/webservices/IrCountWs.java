package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** This is invoice register count ws */
public class IrCountWs extends DefaultHandler {

    /**
     * Stays 0 when InvoiceRegisterCount is missing or unparsable, so a zero count cannot be told
     * apart from a bad value.
     */
    private int mIrCount = 0;
    private StringBuilder mBuilder = new StringBuilder();
    private String mErrorMessage = "";
    /**
     * Stays ApplicationError until an ErrorCode element is parsed.
     */
    private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;

    public int getIrCount() {
        return mIrCount;
    }

    public WebServiceUtil.WebServiceErrorCode getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        // reset mBuilder for future use, convert to string and trim leading and trailing spaces
        final String buffer = mBuilder.toString().trim();
        mBuilder = new StringBuilder();

        if (localName.equals("InvoiceRegisterCount")) {
            try {
                mIrCount = Integer.parseInt(buffer);
            } catch (Exception e) {
                // Empty, non-numeric or out-of-range text gives 0.
                mIrCount = 0;
            }
        }

        // error message and error code
        else if (localName.equals("ErrorCode")) {
            mErrorCode = WebServiceUtil.getErrorCode(buffer);
        } 
        
        else if (localName.equals("ErrorMessage")) {
            mErrorMessage = buffer;
        }

    }

    /** Called by SAX to retrieve xml element value
     * @param ch - char array
     * @param start - starting position where each array value is placed
     * @param length - length of each field value
     */
    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        // Text is accumulated because SAX may deliver one value over several calls.
        for (int i = start; i < (start + length); i++) {
            mBuilder.append(ch[i]);
        }
    }

    /** This method sends invoice register count web service request
     * @param activity - activity used for context
     * @param preferredApproverOnly - defines if we should obtain only user pending invoice registers
     * @throws Exception
     */
    public void invoiceRegisterCount(Activity activity, boolean preferredApproverOnly) throws Exception {

        // web service http part variables
        HashMap<String, String> parameters = null;
        String response = null;

        // create parameter list
        parameters = new HashMap<String, String>();
        // preferredApproverOnly is always sent, as the literal "true" or "false".
        parameters.put("requestType", WebServiceUtil.WebServiceRequest.InvoiceRegisterCount.name());

        // if true then user pending invoice registers only
        if(preferredApproverOnly)
            parameters.put("preferredApproverOnly", "true");
        else
            parameters.put("preferredApproverOnly", "false");
        
        response = WebServiceUtil.HttpPost(activity, parameters);

        // log and parse response
        if (response.length() > 0) {

            Log.i("IrCountWs", response);

            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // Required because the handlers compare localName.
            saxParserFactory.setNamespaceAware(true);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = saxParserFactory.newSAXParser();
            InputSource inputSource = new InputSource(new StringReader(response));
            saxParser.parse(inputSource, this);

        }

    }

}
