/*
 * Sends one invoice register, with its header fields and its detail lines, to the web service as a
 * single keyed POST, and parses the XML reply in the same object. Callers set the register with
 * setIr, and optionally a display type, before calling invoiceRegisterEditCreate. Afterwards
 * getIrId, getErrorCode and getErrorMessage hold what the reply carried. The display type decides
 * which optional header fields are sent, and whether detail fields go out with their values or as
 * "0". The class is its own SAX handler: characters fills a shared buffer that endElement
 * consumes.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.Ir;
import com.evremex.payscan.classes.IrDetail;
import com.evremex.payscan.classes.IrDisplayType;
import com.evremex.payscan.util.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IrEditCreateWs extends DefaultHandler
{
	private Ir						mIr;
	private int					mIrId;
	private int					mMaxIrId;
	private IrDisplayType	mDisplayType	= null;
	/**
	 * Collects text across SAX callbacks. It is not cleared when an element starts, so text that
	 * comes before a child element also lands in the next endElement's value; trim removes only
	 * whitespace at the ends.
	 */
	private StringBuilder		mBuilder			= new StringBuilder();
	private String					mErrorMessage	= "";
	/**
	 * Stays ApplicationError unless the reply contains an ErrorCode element, so an empty reply, or
	 * one without that element, reads as an application error.
	 */
	private WebServiceUtil.WebServiceErrorCode	mErrorCode		= WebServiceUtil.WebServiceErrorCode.ApplicationError;

	public IrEditCreateWs()
	{
	}

	public void setIr(Ir ir)
	{
		mIr = ir;
	}

	public int getIrId()
	{
		return mIrId;
	}
	
	public void setMaxIrId(int irId) 
	{
		mMaxIrId = irId;
	}
	
	public void setDisplayType(IrDisplayType displayType) 
	{
		mDisplayType = displayType;
	}

	public WebServiceUtil.WebServiceErrorCode getErrorCode()
	{
		return mErrorCode;
	}

	public String getErrorMessage()
	{
		return mErrorMessage;
	}

	public void setErrorMessage(String msg)
	{
		mErrorMessage = msg;
	}

	@Override
	public void endElement(String uri, String localName, String tagName) throws SAXException
	{
		// Takes the text gathered since the last element ended and starts a fresh buffer, so one
		// element's value does not run into the next.
		String value = mBuilder.toString().trim();
		mBuilder = new StringBuilder();

		// Matching on localName works because the factory below is namespace aware; without that,
		// SAX parsers may pass an empty localName.
		if (localName.equals("InvoiceRegisterId"))
		{
			try
			{
				mIrId = Integer.parseInt(value);
			}
			catch (NumberFormatException ex)
			{
				// A non-numeric or empty id, such as "" or "abc", is stored as 0 instead of ending
				// the parse.
				mIrId = 0;
			}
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
		// SAX may split one text node over several calls, so the chunks are appended and read only
		// at endElement.
		for (int i = start; i < start + length; i++)
		{
			mBuilder.append(ch[i]);
		}
	}

	public void invoiceRegisterEditCreate(Activity activity) throws Exception
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("requestType", WebServiceUtil.WebServiceRequest.InvoiceRegisterEditCreate.name());
		params.put("irId", Integer.toString(mIr.getIrId()));
		params.put("payeeId", Integer.toString(mIr.getPayeeId()));
		// With no display type set, funding entity, company and the from/to dates are left out of
		// the request altogether.
		if (mDisplayType != null) {
			if (mDisplayType.showFundingEntity()) params.put("fundingEntityId", Integer.toString(mIr.getFundingEntityId()));
			if (mDisplayType.showCompany()) params.put("companyId", Integer.toString(mIr.getCompanyId()));
			if (mDisplayType.showFromTo()) {
				// The "M/d/yyyy" pattern gives an unpadded month and day with a four-digit year.
				params.put("fromDate", Formatter.fromCalendarToString(mIr.getFromDate(), "M/d/yyyy"));
				params.put("toDate", Formatter.fromCalendarToString(mIr.getToDate(), "M/d/yyyy"));
			}
		}
		params.put("expenseType", mIr.getExpenseType());
		params.put("payableType", mIr.getType());
		params.put("paymentMethod", Integer.toString(mIr.getPaymentMethodId()));
		params.put("invoiceNumber", mIr.getInvoiceNumber());
		params.put("invoiceDate", Formatter.fromCalendarToString(mIr.getInvoiceDate(), "M/d/yyyy"));
		params.put("dueDate", Formatter.fromCalendarToString(mIr.getDueDate(), "M/d/yyyy"));
		params.put("postMonth", Formatter.fromCalendarToString(mIr.getPostMonth(), "M/d/yyyy"));
		// Double.toString writes 100 as "100.0", and switches to exponent form such as "1.0E7" for
		// values from ten million up.
		params.put("totalAmount", Double.toString(mIr.getTotalAmount()));
		params.put("displayTypeId", Integer.toString(mIr.getDisplayTypeId()));
		params.put("cashAccountId", Integer.toString(mIr.getCashAccountId()));
		params.put("apAccountId", Integer.toString(mIr.getApAccountId()));
		params.put("batchId", Integer.toString(mIr.getBatchId()));
		params.put("notes", mIr.getNotes());
		params.put("workflowId", Integer.toString(mIr.getWorkflowId()));
		// Flags go out as "True" or "False", with a capital first letter.
		params.put("overrideOverBudgetWarning", mIr.shouldOverrideOverbudgetWarning() ? "True" : "False");
		params.put("overrideValidationWarning", mIr.shouldOverrideValidationWarning() ? "True" : "False");
		// Appends the to-be-deleted details to a copy of the list getDetails returns, so they go out
		// in the same loop with IsDeleted set.
		ArrayList<Object> details = new ArrayList<Object>(mIr.getDetails());
		details.addAll(mIr.getDetailsToBeDeleted());
		// The count covers every list entry, including any that the loop below skips.
		params.put("detailCount", Integer.toString(details.size()));
		for (int i = 0; i < details.size(); i++)
		{
			IrDetail detail = (IrDetail) details.get(i);
			// When an entry is skipped, i still advances, so the numbered keys can jump, for
			// example from detail0 to detail2, while detailCount stays 3.
			if (detail.getIrDetailId() == 0 && detail.isToBeDeleted()) continue;
			
			// Each detail's keys carry its list index; index 2 gives "detail2Id",
			// "detail2EntityId" and so on.
			params.put(new StringBuilder().append("detail").append(i).append("Id").toString(), Integer.toString(detail.getIrDetailId()));
			params.put(new StringBuilder().append("detail").append(i).append("EntityId").toString(), Integer.toString(detail.getPropertyId()));
			params.put(new StringBuilder().append("detail").append(i).append("AccountId").toString(), Integer.toString(detail.getAccountId()));
			params.put(new StringBuilder().append("detail").append(i).append("QuantityOrdered").toString(), Double.toString(detail.getQuantityOrdered()));
			params.put(new StringBuilder().append("detail").append(i).append("UnitPrice").toString(), Double.toString(detail.getUnitPrice()));
			params.put(new StringBuilder().append("detail").append(i).append("TotalAmount").toString(), Double.toString(detail.getDetailAmount()));
			// A field the display type hides, or that has no display type set, is sent as "0" rather than left out.
			params.put(new StringBuilder().append("detail").append(i).append("JobId").toString(), mDisplayType != null && mDisplayType.showJobCategory() ? Integer.toString(detail.getJobId()) : "0");
			params.put(new StringBuilder().append("detail").append(i).append("JobCategoryId").toString(), mDisplayType != null && mDisplayType.showJobCategory() ? Integer.toString(detail.getJobCategoryId()) : "0");
			params.put(new StringBuilder().append("detail").append(i).append("ContractId").toString(), mDisplayType != null && mDisplayType.showContract() ? Integer.toString(detail.getContractId()) : "0");
			params.put(new StringBuilder().append("detail").append(i).append("Vendor2Id").toString(), mDisplayType != null && mDisplayType.showVendor2() ? Integer.toString(detail.getVendor2Id()) : "0");
			params.put(new StringBuilder().append("detail").append(i).append("CostCodeId").toString(), mDisplayType != null && mDisplayType.showCostCode() ? Integer.toString(detail.getCostCodeId()) : "0");
			params.put(new StringBuilder().append("detail").append(i).append("Units").toString(), mDisplayType != null && mDisplayType.showUnits() ? Double.toString(detail.getUnits()) : "0");
			params.put(new StringBuilder().append("detail").append(i).append("Notes").toString(), detail.getNotes());
			params.put(new StringBuilder().append("detail").append(i).append("IsDeleted").toString(), detail.isToBeDeleted() ? "True" : "False");
		}
		// Only a non-empty reply is logged and parsed, so an empty one leaves the id and error
		// fields as they were.
		String string = WebServiceUtil.HttpPost(activity, params);
		if (string.length() > 0)
		{
			Log.i("IrEditCreateWs", string);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// These two features stop the parser from loading external general and parameter
			// entities named in the reply.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			InputSource source = new InputSource(new StringReader(string));
			// Parsing with this object as the handler fills mIrId, mErrorCode and mErrorMessage
			// through endElement.
			parser.parse(source, this);
		}
	}
}
