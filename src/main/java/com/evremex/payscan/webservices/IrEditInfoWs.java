/*
 * Fetches the edit rules the server reports for one invoice register id. These cover which header
 * fields can be edited or are required, the list of payment methods, and the available display
 * types with their show and edit flags. The caller sets the id with setIrId, calls
 * invoiceRegisterEditInfo, then reads getIrEditInfo and the error getters. The object is its own
 * SAX handler: startElement creates or resets the holder for a display type or payment method,
 * characters gathers text, and endElement stores each finished value. Values go either into the
 * IrEditInfo or into the display type currently being built.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.IrDisplayType;
import com.evremex.payscan.classes.IrEditInfo;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IrEditInfoWs extends DefaultHandler
{
	private int						mIrId								= 0;
	/**
	 * Created once and never replaced, so repeated requests on the same instance write into the
	 * same object.
	 */
	private final IrEditInfo	mIrEditInfo					= new IrEditInfo();
	/**
	 * Holds the display type being read. A new one is made at each DisplayType start and handed to
	 * mIrEditInfo at its end.
	 */
	private IrDisplayType		mDisplayType;
	/**
	 * Together with mPaymentMethodValue, holds the payment method being read until its closing
	 * PaymentMethod tag adds the pair.
	 */
	private String					mPaymentMethodKey		= "";
	private int						mPaymentMethodValue	= 0;
	/**
	 * Not cleared at element start, so text that comes before a child element joins the next value
	 * read in endElement; trim removes only whitespace at the ends.
	 */
	private StringBuilder		mBuilder						= new StringBuilder();
	private String					mErrorMessage				= "";
	/**
	 * Stays ApplicationError unless the reply carries an ErrorCode element.
	 */
	private WebServiceUtil.WebServiceErrorCode	mErrorCode					= WebServiceUtil.WebServiceErrorCode.ApplicationError;

	public IrEditInfoWs()
	{
	}

	public void setIrId(int irId)
	{
		mIrId = irId;
	}

	public IrEditInfo getIrEditInfo()
	{
		return mIrEditInfo;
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
	public void startElement(String uri, String localName, String tagName, Attributes attrs)
			throws SAXException
	{
		// localName is filled in because the factory below is namespace aware.
		if (localName.equals("DisplayType"))
		{
			// Each DisplayType element gets a new object, so flags from the previous one do not
			// carry over.
			mDisplayType = new IrDisplayType();
		}
		else if (localName.equals("PaymentMethods"))
		{
			// Clear the list in case we are refreshing
			if (mIrEditInfo != null)
			{
				mIrEditInfo.setPaymentMethods(null);
			}
		}
		else if (localName.equals("PaymentMethod"))
		{
			// Clear the variables in case something will not be set
			mPaymentMethodKey = "";
			mPaymentMethodValue = 0;
		}
	}

	@Override
	public void endElement(String uri, String localName, String tagName) throws SAXException
	{
		// Takes the text gathered since the last element ended and resets the buffer for the next
		// one.
		String value = mBuilder.toString().trim();
		mBuilder = new StringBuilder();

		if (localName.equals("canAddMoreDetails"))
		{
			// Boolean.parseBoolean returns true only for "true" in any letter case; anything else,
			// including an empty element or "1", gives false.
			mIrEditInfo.setCanAddMoreDetails(Boolean.parseBoolean(value));
		}
		else if (localName.equals("isCompanyEditable"))
		{
			mIrEditInfo.setIsCompanyEditable(Boolean.parseBoolean(value));
		}
		else if (localName.equals("isPayeeEditable"))
		{
			mIrEditInfo.setIsPayeeEditable(Boolean.parseBoolean(value));
		}
		else if (localName.equals("isInvoiceNumberEditable"))
		{
			mIrEditInfo.setIsInvoiceNumberEditable(Boolean.parseBoolean(value));
		}
		else if (localName.equals("isExpenseTypeEditable"))
		{
			mIrEditInfo.setIsExpenseTypeEditable(Boolean.parseBoolean(value));
		}
		else if (localName.equals("isTotalAmountEditable"))
		{
			mIrEditInfo.setIsTotalAmountEditable(Boolean.parseBoolean(value));
		}
		else if (localName.equals("isInvoiceDateEditable"))
		{
			mIrEditInfo.setIsInvoiceDateEditable(Boolean.parseBoolean(value));
		}
		else if (localName.equals("isPostMonthEditable"))
		{
			mIrEditInfo.setIsPostMonthEditable(Boolean.parseBoolean(value));
		}
		else if (localName.equals("isDueDateEditable"))
		{
			mIrEditInfo.setIsDueDateEditable(Boolean.parseBoolean(value));
		}
		else if (localName.equals("isPayableTypeEditable"))
		{
			mIrEditInfo.setIsPayableTypeEditable(Boolean.parseBoolean(value));
		}
		else if (localName.equals("isPaymentMethodEditable"))
		{
			mIrEditInfo.setIsPaymentMethodEditable(Boolean.parseBoolean(value));
		}
		else if (localName.equals("isCashAccountEditable"))
		{
			mIrEditInfo.setIsCashAccountEditable(Boolean.parseBoolean(value));
		}
		else if (localName.equals("isApAccountEditable"))
		{
			mIrEditInfo.setIsApAccountEditable(Boolean.parseBoolean(value));
		}
		else if (localName.equals("isDisplayTypeEditable"))
		{
			mIrEditInfo.setIsDisplayTypeEditable(Boolean.parseBoolean(value));
		}
		else if (localName.equals("isWorkflowEditable"))
		{
			mIrEditInfo.setIsWorkflowEditable(Boolean.parseBoolean(value));
		}
		else if (localName.equals("isPayeeRequired"))
		{
			mIrEditInfo.setIsPayeeRequired(Boolean.parseBoolean(value));
		}
		else if (localName.equals("isNotesRequired"))
		{
			mIrEditInfo.setIsNotesRequired(Boolean.parseBoolean(value));
		}
		else if (localName.equals("PaymentMethod"))
		{
			// Adds the pair gathered from the child elements. A missing key or value goes in as
			// the "" or 0 set when the element started.
			mIrEditInfo.addPaymentMethod(mPaymentMethodKey, mPaymentMethodValue);
		}
		else if (localName.equals("PaymentMethodKey"))
		{
			mPaymentMethodKey = value;
		}
		else if (localName.equals("PaymentMethodValue"))
		{
			try
			{
				// A value that is not a whole number, such as "2.5" or "", is stored as 0.
				mPaymentMethodValue = Integer.parseInt(value);
			}
			catch (Exception ex)
			{
				mPaymentMethodValue = 0;
			}
		}
		else if (localName.equals("DisplayType"))
		{
			mIrEditInfo.addDisplayType(mDisplayType);
		}
		else if (localName.equals("Id"))
		{
			// This tag and the ones that follow, through IsDefault, write into mDisplayType, so
			// they are expected inside a DisplayType element whose start created it.
			try
			{
				// An unparsable id becomes 0.
				mDisplayType.setId(Integer.parseInt(value));
			}
			catch (Exception ex)
			{
				mDisplayType.setId(0);
			}
		}
		else if (localName.equals("Description"))
		{
			mDisplayType.setDescription(value);
		}
		else if (localName.equals("ShowCompany"))
		{
			// The create request reads this flag to decide whether to send companyId.
			mDisplayType.setShowCompany(Boolean.parseBoolean(value));
		}
		else if (localName.equals("ShowFundingEntity"))
		{
			// The create request reads this flag to decide whether to send fundingEntityId.
			mDisplayType.setShowFundingEntity(Boolean.parseBoolean(value));
		}
		else if (localName.equals("ShowContract"))
		{
			mDisplayType.setShowContract(Boolean.parseBoolean(value));
		}
		else if (localName.equals("CanEditContract"))
		{
			mDisplayType.setCanEditContract(Boolean.parseBoolean(value));
		}
		else if (localName.equals("ShowJob"))
		{
			mDisplayType.setShowJob(Boolean.parseBoolean(value));
		}
		else if (localName.equals("CanEditJob"))
		{
			mDisplayType.setCanEditJob(Boolean.parseBoolean(value));
		}
		else if (localName.equals("ShowCategory"))
		{
			// The reply's ShowCategory and CanEditCategory tags map to the job category setters.
			mDisplayType.setShowJobCategory(Boolean.parseBoolean(value));
		}
		else if (localName.equals("CanEditCategory"))
		{
			mDisplayType.setCanEditJobCategory(Boolean.parseBoolean(value));
		}
		else if (localName.equals("ShowCategoryDescription"))
		{
			// Ignored
		}
		else if (localName.equals("ShowCostCode"))
		{
			mDisplayType.setShowCostCode(Boolean.parseBoolean(value));
		}
		else if (localName.equals("CanEditCostCode"))
		{
			mDisplayType.setCanEditCostCode(Boolean.parseBoolean(value));
		}
		else if (localName.equals("ShowRetention"))
		{
			mDisplayType.setShowRetention(Boolean.parseBoolean(value));
		}
		else if (localName.equals("CanEditRetention"))
		{
			mDisplayType.setCanEditRetention(Boolean.parseBoolean(value));
		}
		else if (localName.equals("CanEditEntity"))
		{
			mDisplayType.setCanEditEntity(Boolean.parseBoolean(value));
		}
		else if (localName.equals("ShowQuantityOrdered"))
		{
			mDisplayType.setShowQuantityOrdered(Boolean.parseBoolean(value));
		}
		else if (localName.equals("ShowUnitPrice"))
		{
			mDisplayType.setShowUnitPrice(Boolean.parseBoolean(value));
		}
		else if (localName.equals("CanEditAmount"))
		{
			mDisplayType.setCanEditAmount(Boolean.parseBoolean(value));
		}
		else if (localName.equals("CanEditAccount"))
		{
			mDisplayType.setCanEditAccount(Boolean.parseBoolean(value));
		}
		else if (localName.equals("ShowTax1"))
		{
			mDisplayType.setShowTax1(Boolean.parseBoolean(value));
		}
		else if (localName.equals("ShowTax2"))
		{
			mDisplayType.setShowTax2(Boolean.parseBoolean(value));
		}
		else if (localName.equals("CanEditTax1"))
		{
			mDisplayType.setCanEditTax1(Boolean.parseBoolean(value));
		}
		else if (localName.equals("CanEditTax2"))
		{
			mDisplayType.setCanEditTax2(Boolean.parseBoolean(value));
		}
		else if (localName.equals("ShowGrossAmount"))
		{
			mDisplayType.setShowGrossAmount(Boolean.parseBoolean(value));
		}
		else if (localName.equals("ShowNotes2"))
		{
			mDisplayType.setShowNotes2(Boolean.parseBoolean(value));
		}
		else if (localName.equals("ShowUnits"))
		{
			mDisplayType.setShowUnits(Boolean.parseBoolean(value));
		}
		else if (localName.equals("Show2ndVendor"))
		{
			// The reply's Show2ndVendor and CanEdit2ndVendor tags map to the Vendor2 setters.
			mDisplayType.setShowVendor2(Boolean.parseBoolean(value));
		}
		else if (localName.equals("CanEdit2ndVendor"))
		{
			mDisplayType.setCanEditVendor2(Boolean.parseBoolean(value));
		}
		else if (localName.equals("ShowPrepaid"))
		{
			mDisplayType.setShowPrepaid(Boolean.parseBoolean(value));
		}
		else if (localName.equals("ShowFromToDate"))
		{
			// The create request checks this flag before sending fromDate and toDate.
			mDisplayType.setShowFromTo(Boolean.parseBoolean(value));
		}
		else if (localName.equals("IsFromToDateRequired"))
		{
			mDisplayType.setIsFromToRequired(Boolean.parseBoolean(value));
		}
		else if (localName.equals("IsDefault"))
		{
			mDisplayType.setIsDefault(Boolean.parseBoolean(value));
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
		// SAX may deliver one text node in several chunks, so they are appended here and read at
		// endElement.
		for (int i = start; i < start + length; i++)
		{
			mBuilder.append(ch[i]);
		}
	}

	public void invoiceRegisterEditInfo(Activity activity) throws Exception
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("requestType", WebServiceUtil.WebServiceRequest.InvoiceRegisterEditInfo.name());
		// The id is sent as set, and stays 0 if setIrId was not called.
		params.put("irId", Integer.toString(mIrId));

		String string = WebServiceUtil.HttpPost(activity, params);
		// An empty reply is not parsed, so the info object and error fields keep their earlier
		// contents.
		if (string.length() > 0)
		{
			Log.i("IrEditInfoWs", string);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// These two features stop the parser from loading external general and parameter
			// entities named in the reply.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			InputSource source = new InputSource(new StringReader(string));
			parser.parse(source, this);
		}
	}
}
