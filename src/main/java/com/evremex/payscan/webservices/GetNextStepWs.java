/*
 * Requests the workflow steps that can follow for one approvable object and turns the XML reply
 * into a list of WorkflowNextStep records. The caller sets the object id and type, then calls
 * workflowNextSteps, which posts the request through WebServiceUtil and hands the reply to a SAX
 * parser with this instance as handler. characters collects each element's text into a shared
 * builder, startElement opens a new step at each WorkflowStep tag, and endElement copies the text
 * into that step or into the error fields, which the getters expose after the call.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.WorkflowNextStep;
import com.evremex.payscan.util.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GetNextStepWs extends DefaultHandler {

    private int mObjectId;
    private Common.ObjectType mObjectType;
    /**
     * Filled by endElement during a parse; cleared at the start of each request so steps from an
     * earlier reply are not carried over.
     */
    private final ArrayList<WorkflowNextStep> mNextStepList = new ArrayList<WorkflowNextStep>();
    /**
     * The step whose child elements are being read; it is replaced at each WorkflowStep start tag,
     * so field tags set values on the most recently opened step.
     */
    private WorkflowNextStep mCurrentStep;
    private StringBuilder mBuilder = new StringBuilder();
    private String mErrorMessage = "";
    /**
     * Stays ApplicationError unless the reply contains an ErrorCode element, which includes the
     * case where the reply is empty and nothing is parsed.
     */
    private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;

    public void setObjectId(int value) {
        mObjectId = value;
    }

    public void setObjectType(Common.ObjectType value) {
        mObjectType = value;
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
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
            throws SAXException {

        // starting of next steps
        if (localName.equals("WorkflowStep")) {
            mCurrentStep = new WorkflowNextStep();
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {

        // reset mBuilder for future use, convert to string and trim leading and trailing spaces
        final String buffer = mBuilder.toString().trim();
        // A fresh builder per closing tag keeps one element's text from running into the next; the
        // trim removes the whitespace between the previous closing tag and this element's text.
        mBuilder = new StringBuilder();

        // workflow status
        if (localName.equals("WorkflowStep")) {
            // The step is added only at its closing tag, after all of its fields have been set.
            mNextStepList.add(mCurrentStep);
        }
        
        else if (localName.equals("Name")) {
            mCurrentStep.setName(buffer);
        } 
        
        else if (localName.equals("Id")) {
            try {
                // Text that is empty, not a whole number such as "abc" or "3.5", or beyond int
                // range throws NumberFormatException and leaves the id at 0.
                mCurrentStep.setId(Integer.parseInt(buffer));
            } catch (NumberFormatException e) {
                mCurrentStep.setId(0);
            }
        } 
        
        else if (localName.equals("NotesRequired")) {
            mCurrentStep.setNotesRequired(buffer);
        } 
        
        else if (localName.equals("IsCompletionStep")) {
            mCurrentStep.setIsCompletionStep(buffer);
        } 
        
        else if (localName.equals("IsRejectionStep")) {
            mCurrentStep.setIsRejectionStepp(buffer);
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
        for (int i = start; i < (start + length); i++) {
            mBuilder.append(ch[i]);
        }
    }

    public ArrayList<WorkflowNextStep> workflowNextSteps(Activity activity) throws Exception {

        // web service http part variables
        HashMap<String, String> parameters = null;
        String response = null;
        mNextStepList.clear();

        // used to hold object type
        String objectType = "";

        // Types other than these three send the object type parameter as an empty string.
        switch (mObjectType) {
            case INVOICE_REGISTER:
                objectType = "20003";
                break;
            case PURCHASE_ORDER:
                objectType = "26";
                break;
            case PAYABLE:
                objectType = "30";
                break;
            default:
                break;
        }

        // create parameter list
        parameters = new HashMap<String, String>();
        parameters.put("requestType", WebServiceUtil.WebServiceRequest.WorkflowNextSteps.name());
        parameters.put("approvableId", Integer.toString(mObjectId));
        parameters.put("approvableObjectType", objectType);

        response = WebServiceUtil.HttpPost(activity, parameters);
        // Returning a new list means a later call, which clears mNextStepList, does not empty a
        // list already handed out; an empty reply returns an empty list.
        ArrayList<WorkflowNextStep> workflowSteps = new ArrayList<WorkflowNextStep>();

        // log and parse response
        if (response.length() > 0) {

            Log.i("WorkflowNextStepsWs", response);

            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // Namespace awareness makes SAX pass the element name in localName, which every
            // comparison in startElement and endElement relies on.
            saxParserFactory.setNamespaceAware(true);
            // These two features stop the parser from loading external entities that the reply may
            // declare.
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = saxParserFactory.newSAXParser();
            InputSource inputSource = new InputSource(new StringReader(response));
            saxParser.parse(inputSource, this);
            workflowSteps.clear();
            workflowSteps.addAll(mNextStepList);

        }

        return workflowSteps;
    }

}
