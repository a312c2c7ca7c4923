/*
 * Runs one lookup request against the web service and turns its XML reply into a LookupList.
 * Callers set the search options through the setters, then call lookup, which builds a
 * request-parameter map from the chosen lookup type, posts it through WebServiceUtil.HttpPost and,
 * when the reply is non-empty, parses it with this object as the SAX handler. During parsing,
 * startElement opens a LookupItem for each singular record element, characters buffers text, and
 * endElement writes that text into the current item, appends the item to mItemList when the record
 * closes, and hands the list to mLookupList when the plural wrapper closes. The reply's error code
 * and message are kept for getErrorCode and getErrorMessage.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.LookupItem;
import com.evremex.payscan.classes.LookupList;
import com.evremex.payscan.util.Common.LookUpType;
import com.evremex.payscan.util.Common.ObjectType;
import com.evremex.payscan.util.Common.PayeeType;
import com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode;
import com.evremex.payscan.webservices.WebServiceUtil.WebServiceRequest;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LookUpWs extends DefaultHandler 
{
	/**
	 * Record being filled between its start and end tags; every field element writes into
	 * whichever item was opened last.
	 */
	private LookupItem mCurrentItem;
	private LookUpType mLookupType;
	/**
	 * Sent as displayCount with every lookup type.
	 */
	private int mDisplayCount;
	private String mSearchText;
	private boolean mShowPropertyList;
	private boolean mShowExpenseOnly;
	/**
	 * Sent as propertyId only for UNIT, INVENTORY_LOCATION and PO_ITEM_TYPE lookups.
	 */
	private int mPropertyId;
	private PayeeType mPayeeType;
	/**
	 * Sent only with ACCOUNT lookups, and sent even when it is null.
	 */
	private String mExpenseType;
	/**
	 * Turned into a numeric string in lookup; only JOB, WORKFLOW, DISPLAY_TYPE and ATTACHMENT_TYPE
	 * lookups send it.
	 */
	private ObjectType mObjectType;
	/**
	 * Text gathered by characters since the last end tag; endElement reads it and replaces it with
	 * a new builder.
	 */
	private StringBuilder mBuilder;
	private String mErrorMessage = "";
	/**
	 * Stays ApplicationError unless the reply contains an ErrorCode element, so an empty reply
	 * leaves it at this value.
	 */
	private WebServiceErrorCode mErrorCode = WebServiceErrorCode.ApplicationError;
	private boolean mHonorExpenseTypeAccountAccess;
	/**
	 * Every closed record element is appended here; nothing in this class clears it, so a second
	 * parse on the same instance adds to the first call's items.
	 */
	private final ArrayList<LookupItem>	mItemList = new ArrayList<LookupItem>();
	/**
	 * Returned by lookup after a non-empty reply; it receives mItemList only when a plural wrapper
	 * element such as Accounts closes.
	 */
	private final LookupList mLookupList = new LookupList();
	
	public LookUpWs() 
	{
		mBuilder = new StringBuilder();
	}
	
	public void setLookupType(final LookUpType lookupType)
	{
		mLookupType = lookupType;
	}
	
	public void setDisplayCount(final int displayCount)
	{
		mDisplayCount = displayCount;
	}

	public void setPropertyId(final int propertyId)
	{
		mPropertyId = propertyId;
	}
	
	public void setObjectType(final ObjectType objectType)
	{
		mObjectType = objectType;
	}
	
	public void setShowPropertyList(final boolean showPropertyList)
	{
		mShowPropertyList = showPropertyList;
	}
	
	public void setShowExpenseAccountOnly(final boolean showExpenseOnly)
	{
		mShowExpenseOnly = showExpenseOnly;
	}
	
	public void setSearchText(final String searchText)
	{
		mSearchText = searchText;
	}

	public void setPayeeType(final PayeeType payeeType)
	{
		mPayeeType = payeeType;
	}
	
	public void setExpenseType(final String expenseType)
	{
		mExpenseType = expenseType;
	}
	
	public void setHonorExpenseTypeAccountAccess(final boolean honorExpenseTypeAccountAccess)
	{
		mHonorExpenseTypeAccountAccess=honorExpenseTypeAccountAccess;
	}
	
	public WebServiceErrorCode getErrorCode() 
	{
		return mErrorCode;
	}

	public void setErrorMessage(final String errorMessage) 
	{
		mErrorMessage = errorMessage;
	}

	public String getErrorMessage() 
	{
		return mErrorMessage;
	}
	
	/**
	 * Only singular record names start a new item, each tagged with its matching LookUpType;
	 * Person and Payee both map to PAYEE, and Stock maps to ITEM_TYPE. Field and wrapper elements
	 * fall through with no action, and the text buffer is not reset here.
	 */
	@Override
	public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes attributes) throws SAXException 
	{
		if (localName.equals("Property")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.PROPERTY);
		}
		else if (localName.equals("Account")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.ACCOUNT);
		}
		else if (localName.equals("PurchaseOrder")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.PO);
		}
		else if (localName.equals("Vendor")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.VENDOR);
		}
		else if (localName.equals("User")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.USER);
		}
		else if (localName.equals("Job")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.JOB);
		}
		else if (localName.equals("Stock")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.ITEM_TYPE);
		}
		else if (localName.equals("InvoiceRegisterBatch")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.INVOICE_REGISTER_BATCH);
		}
		else if (localName.equals("Contract")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.CONTRACT);
		}
		else if (localName.equals("ExpenseType")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.EXPENSE_TYPE);
		}
		else if (localName.equals("Book")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.BOOK);
		}
		else if (localName.equals("AccountTree")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.ACCOUNT_TREE);
		}
		else if (localName.equals("JobCategory")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.JOB_CATEGORY);
		}
		else if (localName.equals("CostCode")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.COST_CODE);
		}
		else if (localName.equals("Workflow")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.WORKFLOW);
		}
		else if (localName.equals("DisplayType")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.DISPLAY_TYPE);
		}
		else if (localName.equals("Unit")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.UNIT);
		}
		else if (localName.equals("AttachmentType")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.ATTACHMENT_TYPE);
		}
		else if (localName.equals("InventoryLocation")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.INVENTORY_LOCATION);
		}
		else if (localName.equals("Person")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.PAYEE);
		}
		else if (localName.equals("Payee")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.PAYEE);
		}
		else if (localName.equals("Tenant")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.TENANT);
		}
		else if (localName.equals("Company")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.COMPANY);
		}
		else if (localName.equals("FundingEntity")) 
		{
			mCurrentItem = new LookupItem();
			mCurrentItem.setLookupType(LookUpType.FUNDING_ENTITY);
		}
	}
		
	@Override
	public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException 
	{
		// The buffer is read, trimmed and reset before branching, so each element sees only text
		// since the previous end tag; for a wrapper like Accounts that is just the whitespace
		// after its last child.
		final String text = mBuilder.toString().trim();
		mBuilder = new StringBuilder();
		
		// Branch order matters: wrapper names publish the list, record names add the current item,
		// and any other known name sets one field on mCurrentItem.
		if (localName.equals("Properties") || localName.equals("Accounts") || localName.equals("PurchaseOrders") ||
			localName.equals("Vendors") || localName.equals("Users") || localName.equals("Jobs") || localName.equals("Stocks") ||
			localName.equals("InvoiceRegisterBatches") || localName.equals("Contracts") || localName.equals("ExpenseTypes") ||
			localName.equals("Books") || localName.equals("AccountTrees") || localName.equals("JobCategories") || localName.equals("CostCodes") ||
			localName.equals("Workflows") || localName.equals("DisplayTypes") || localName.equals("Units") || localName.equals("AttachmentTypes") ||
			localName.equals("InventoryLocations") || localName.equals("Payees") || localName.equals("Tenants") || localName.equals("Persons") ||
			localName.equals("Companies") || localName.equals("FundingEntities")) 
		{
			mLookupList.setList(mItemList);
		}
		else if (localName.equals("Property") || localName.equals("Vendor") || localName.equals("PurchaseOrder") ||
				 localName.equals("ExpenseType") || localName.equals("Account") || localName.equals("User") ||
				 localName.equals("InvoiceRegisterBatch") || localName.equals("CostCode") || localName.equals("Stock") ||
				 localName.equals("Job") || localName.equals("Contract") || localName.equals("Unit") || localName.equals("Workflow") ||
				 localName.equals("AccountTree") || localName.equals("JobCategory") || localName.equals("AttachmentType") || localName.equals("DisplayType") ||
				 localName.equals("Book") || localName.equals("InventoryLocation") || localName.equals("Person") || localName.equals("Payee") || localName.equals("Tenant") ||
				 localName.equals("Company") || localName.equals("FundingEntity")) 
		{
			// The item is added at its closing tag, after all of its field elements have been
			// applied.
			mItemList.add(mCurrentItem);
		}
		else if (localName.equals("TotalResultsCount")) 
		{
			// Stored as the raw trimmed string, without parsing here.
			mLookupList.setTotalResultsCount(text);
		}
		else if (localName.equals("Id")) 
		{
			// Empty or non-numeric text, e.g. "" or "A12", gives id 0, while " 42 " parses to 42
			// because the text was trimmed.
			try 
			{
				mCurrentItem.setId(Integer.parseInt(text));
			} 
			catch (NumberFormatException e) 
			{
				mCurrentItem.setId(0);
			}
		}
		else if (localName.equals("Code")) 
		{
			mCurrentItem.setCode(text);
		}
		else if (localName.equals("Description")) 
		{
			mCurrentItem.setDescription(text);
		}
		else if (localName.equals("CostPrice")) 
		{
			// Unparsable cost text prints a stack trace and falls back to 0.
			try 
			{
				mCurrentItem.setCostPrice(Double.parseDouble(text));
			} 
			catch (NumberFormatException e) 
			{
				e.printStackTrace();
				mCurrentItem.setCostPrice(0);
			}
		}
		else if (localName.equals("TrackingType")) 
		{
			mCurrentItem.setTrackingType(text);
		}
		else if (localName.equals("Address")) 
		{
			mCurrentItem.setAddress(text);
		}
		else if (localName.equals("LocationType")) 
		{
			mCurrentItem.setLocationType(text);
		}
		else if (localName.equals("GLAccountId")) 
		{
			// As with Id, text that does not parse as an integer gives 0.
			try 
			{
				mCurrentItem.setGLAccountId(Integer.parseInt(text));
			} 
			catch (NumberFormatException e) 
			{
				mCurrentItem.setGLAccountId(0);
			}
		}
		else if (localName.equals("GLAccountCode")) 
		{
			mCurrentItem.setGLAccountCode(text);
		}
		else if (localName.equals("GLAccountDescription")) 
		{
			mCurrentItem.setGLAccountDescription(text);
		}
		else if (localName.equals("PersonType")) 
		{
			// Matching ignores case, so "tenant" gives TENANT; any unrecognised value, including
			// an empty string, falls back to VENDOR.
			if (text.equalsIgnoreCase("Tenant")) 
			{
				mCurrentItem.setPayeeType(PayeeType.TENANT);
			}
			else if (text.equalsIgnoreCase("PropertyOwner")) 
			{
				mCurrentItem.setPayeeType(PayeeType.PROPERTY_OWNER);
			}
			else if (text.equalsIgnoreCase("Vendor")) 
			{
				mCurrentItem.setPayeeType(PayeeType.VENDOR);
			}
			else if (text.equalsIgnoreCase("Prospect")) 
			{
				mCurrentItem.setPayeeType(PayeeType.PROSPECT);
			}
			else if (text.equalsIgnoreCase("Employee")) 
			{
				mCurrentItem.setPayeeType(PayeeType.EMPLOYEE);
			}
			else if (text.equalsIgnoreCase("Roommate")) 
			{
				mCurrentItem.setPayeeType(PayeeType.ROOMMATE);
			}
			else if (text.equalsIgnoreCase("Customer")) 
			{
				mCurrentItem.setPayeeType(PayeeType.CUSTOMER);
			}
			else 
			{
				mCurrentItem.setPayeeType(PayeeType.VENDOR);
			}
		}
		else if (localName.equals("ErrorCode")) 
		{
			// WebServiceUtil.getErrorCode turns the text into the enum value.
			mErrorCode = WebServiceUtil.getErrorCode(text);
		}
		else if (localName.equals("ErrorMessage")) 
		{
			mErrorMessage = text;
		}
	}

	/**
	 * SAX may deliver one element's text in several chunks, so each chunk is appended rather than
	 * assigned; only ch[start] to ch[start + length - 1] belong to this call.
	 */
	@Override
	public void characters(final char[] ch, final int start, final int length) throws SAXException 
	{
		for (int i = start; i < start + length; i++)
		{
			mBuilder.append(ch[i]);
		}
	}
	
	/**
	 * Builds and posts one request, then parses the reply into this handler's state. setLookupType
	 * must be called first, because switching on a null enum throws NullPointerException; a PAYEE
	 * lookup needs setPayeeType for the same reason. Returns mLookupList after a non-empty reply,
	 * or a fresh empty LookupList when the reply is empty; error details are read afterwards
	 * through getErrorCode and getErrorMessage. Network and parser exceptions propagate to the
	 * caller.
	 */
	public LookupList lookup(final Activity activity) throws Exception
	{
		String stringResult;
		// Stays empty unless the object type is one of the three handled below.
		String objectTypeString = "";
		final HashMap<String, String> parameters = new HashMap<String, String>();
		
		// Each handled object type maps to a fixed numeric string; any other type, or no type at
		// all, leaves the string empty.
		if (mObjectType != null) 
		{
			switch (mObjectType) 
			{
				case INVOICE_REGISTER:
					objectTypeString = "20003";
					break;

				case PAYABLE:
					objectTypeString="30";
					break;
					
				case PURCHASE_ORDER:
					objectTypeString="26";
					break;
					
				default:
					break;
			}
		}
		
		// Sent with every lookup type; searchText is null if setSearchText was never called, and
		// HashMap accepts null values.
		parameters.put("displayCount", Integer.toString(mDisplayCount));
		parameters.put("searchText", mSearchText);
		
		// Each case chooses the request name and adds only the extra parameters that lookup uses;
		// booleans go out as the strings True or False.
		switch (mLookupType) 
		{
			case PROPERTY:
				parameters.put("requestType", WebServiceRequest.PropertyLookup.name());
				parameters.put("showPropertyList", mShowPropertyList ? "True" : "False");
				break;

			case ACCOUNT:
				parameters.put("requestType", WebServiceRequest.AccountLookup.name());
				parameters.put("expenseOnly", mShowExpenseOnly ? "True" : "False");
				parameters.put("accountType","Regular");
				parameters.put("expenseType",mExpenseType);
				parameters.put("honorExpenseTypeAccountAccess",mHonorExpenseTypeAccountAccess ? "True" : "False");
				break;
				
			case PO:
				parameters.put("requestType", WebServiceRequest.PurchaseOrderLookup.name());
				break;

			case VENDOR:
				parameters.put("requestType", WebServiceRequest.VendorLookup.name());
				break;
				
			case USER:
				parameters.put("requestType", WebServiceRequest.UserLookup.name());
				break;
			
			case JOB:
				parameters.put("requestType", WebServiceRequest.JobLookup.name());
				parameters.put("objectType", objectTypeString);
				break;
				
			case ITEM_TYPE:
				parameters.put("requestType", WebServiceRequest.StockLookup.name());
				break;

			case INVOICE_REGISTER_BATCH:
				parameters.put("requestType", WebServiceRequest.InvoiceRegisterBatchLookup.name());
				break;
				
			case CONTRACT:
				parameters.put("requestType", WebServiceRequest.ContractLookup.name());
				break;
				
			case EXPENSE_TYPE:
				parameters.put("requestType", WebServiceRequest.ExpenseTypeLookup.name());
				break;
				
			case BOOK:
				parameters.put("requestType", WebServiceRequest.BookLookup.name());
				break;

			case ACCOUNT_TREE:
				parameters.put("requestType", WebServiceRequest.AccountTreeLookup.name());
				break;
				
			case JOB_CATEGORY:
				parameters.put("requestType", WebServiceRequest.JobCategoryLookup.name());
				break;
				
			case COST_CODE:
				parameters.put("requestType", WebServiceRequest.CostCodeLookup.name());
				break;
			
			case WORKFLOW:
				parameters.put("requestType", WebServiceRequest.WorkflowLookup.name());
				parameters.put("objectType", objectTypeString);
				break;
				
			case DISPLAY_TYPE:
				parameters.put("requestType", WebServiceRequest.DisplayTypeLookup.name());
				parameters.put("objectType", objectTypeString);
				break;
				
			case UNIT:
				parameters.put("requestType", WebServiceRequest.UnitLookup.name());
				parameters.put("propertyId", Integer.toString(mPropertyId));
				break;
				
			case ATTACHMENT_TYPE:
				parameters.put("requestType", WebServiceRequest.AttachmentTypeLookup.name());
				parameters.put("objectType", objectTypeString);
				break;
				
			case INVENTORY_LOCATION:
				parameters.put("requestType", WebServiceRequest.InventoryLocationLookup.name());
				parameters.put("propertyId", Integer.toString(mPropertyId));
				break;
				
			// The payee type is sent as a mixed-case name, the same spellings endElement accepts
			// back from PersonType.
			case PAYEE:
				String PayeeTypeString = "";
				switch (mPayeeType) 
				{
					case CUSTOMER:
						PayeeTypeString = "Customer";
						break;
						
					case EMPLOYEE:
						PayeeTypeString = "Employee";
						break;
					
					case PROPERTY_OWNER:
						PayeeTypeString = "PropertyOwner";
						break;
					
					case PROSPECT:
						PayeeTypeString = "Prospect";
						break;
					
					case ROOMMATE:
						PayeeTypeString = "Roommate";
						break;
						
					case TENANT:
						PayeeTypeString = "Tenant";
						break;
					
					case VENDOR:
						PayeeTypeString = "Vendor";
						break;
				}
				parameters.put("requestType", WebServiceRequest.PersonLookup.name());
				parameters.put("personType", PayeeTypeString);
				break;
				
			case TENANT:
				parameters.put("requestType", WebServiceRequest.TenantLookup.name());
				break;
				
			case COMPANY:
				parameters.put("requestType", WebServiceRequest.CompanyLookup.name());
				break;
				
			case FUNDING_ENTITY:
				parameters.put("requestType", WebServiceRequest.FundingEntityLookup.name());
				break;
				
			case IR_AP_ACCOUNT:
				parameters.put("requestType", WebServiceRequest.ApAccountLookup.name());
				break;
				
			case IR_CASH_ACCOUNT:
				parameters.put("requestType", WebServiceRequest.CashAccountLookup.name());
				break;
				
			// Shares the ExpenseTypeLookup request with EXPENSE_TYPE and adds no further
			// parameters.
			case PO_PROCUREMENT_EXPENSE_TYPE:
				parameters.put("requestType",  WebServiceRequest.ExpenseTypeLookup.name());
				break;
				
			// Same request as ITEM_TYPE, but scoped to mPropertyId and with the isICFA flag set to
			// True.
			case PO_ITEM_TYPE:
				
				parameters.put("requestType", WebServiceRequest.StockLookup.name());
				parameters.put("propertyId", Integer.toString(mPropertyId));
				parameters.put("isICFA", "True");
				break;
		
			// Unlisted types post only displayCount and searchText, with no requestType.
			default:
				break;
		}
		
		stringResult = WebServiceUtil.HttpPost(activity, parameters);
		
		LookupList lookup = new LookupList();
		
		// An empty reply skips parsing and returns a new empty LookupList, leaving the error code
		// at ApplicationError.
		if (stringResult.length() > 0) 
		{
			// Logs the full reply text.
			Log.i("LookUpWs", stringResult);
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness is needed because the handler matches on localName, which SAX
			// leaves empty when namespace processing is off.
			factory.setNamespaceAware(true);
			// Turns off loading of external general and parameter entities, so the reply is parsed
			// from the string alone.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final SAXParser saxParser = factory.newSAXParser();
			// The parser calls this object's callbacks before parse returns, so mLookupList is
			// complete by the next line.
			saxParser.parse(new InputSource(new StringReader(stringResult)), this);
			lookup = mLookupList;
		}
		return lookup;
	}	
}
