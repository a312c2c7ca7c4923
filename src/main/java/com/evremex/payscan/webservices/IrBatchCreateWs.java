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

/** This class handles invoice register batch create request */
public class IrBatchCreateWs extends DefaultHandler {

    /**
     * Defaults to "" so that trim() works when the setter is never called.
     */
    private String mDescription = "";
    private String mNotes = "";
    /**
     * Stays 0 unless a BatchId parses; any parse failure also gives 0, so 0 means no usable batch
     * id.
     */
    private int mBatchId = 0;
    private StringBuilder mBuilder = new StringBuilder();
    private String mErrorMessage = "";
    /**
     * Stays ApplicationError until an ErrorCode element is parsed.
     */
    private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;

    public void setDescription(String value) {
        mDescription = value;
    }

    public void setNotes(String value) {
        mNotes = value;
    }

    public int getBatchId() {
        return mBatchId;
    }

    public WebServiceUtil.WebServiceErrorCode getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        // reset mBuilder for future use, convert to string and trim leading and trailing spaces
        final String buffer = mBuilder.toString().trim();
        mBuilder = new StringBuilder();

        if (localName.equals("BatchId")) {
            try {
                mBatchId = Integer.parseInt(buffer);
            } catch (Exception e) {
                // Any exception maps to 0. For example, "12a", empty text and "99999999999"
                // (beyond the int range) all give 0.
                mBatchId = 0;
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
        // SAX may split one value across calls, so text is accumulated until the end tag.
        for (int i = start; i < (start + length); i++) {
            mBuilder.append(ch[i]);
        }
    }

    /** This method sends invoice register batch create web service request
     * @param activity - reference to activity used for context
     * @throws Exception
     */
    public void invoiceRegisterBatchCreate(Activity activity) throws Exception {

        // web service http part variables
        HashMap<String, String> parameters = null;
        String response = null;

        // create parameter list
        parameters = new HashMap<String, String>();
        parameters.put("requestType", WebServiceUtil.WebServiceRequest.InvoiceRegisterBatchCreate.name());
        // Both description and notes are trimmed before they are sent.
        parameters.put("description", mDescription.trim());
        parameters.put("notes", mNotes.trim());

        response = WebServiceUtil.HttpPost(activity, parameters);

        // log and parse response
        if (response.length() > 0) {

            Log.i("IrBatchCreateWs", response);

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
