/*
 * Fetches one purchase order by id and builds a Po with its detail lines from the XML reply. A
 * caller sets the id with setPoId, calls purchaseOrder, then reads getPo, getErrorCode and
 * getErrorMessage. purchaseOrder posts the request and parses the reply with this object as the
 * SAX handler: characters collects text into mBuilder, startElement creates a PoDetail or
 * PoDetailColumn when one opens, and endElement routes the trimmed text to the Po, the current
 * line or the current column by tag name. mPo and mPoDetailList are created once per instance and
 * never cleared, so one instance serves one lookup.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.util.Log;

import com.evremex.payscan.classes.Po;
import com.evremex.payscan.classes.PoDetail;
import com.evremex.payscan.classes.PoDetailColumn;
import com.evremex.payscan.util.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extends DefaultHandler so the SAX parser can call the overridden callbacks directly; callbacks
 * not overridden keep DefaultHandler's empty behavior.
 */
public class PoWs extends DefaultHandler {

    /**
     * Sent as purchaseOrderId; it is 0 unless setPoId runs before purchaseOrder.
     */
    private int mPoId;
    /**
     * Order currency remembered so each detail line can be stamped with it when its PODetail
     * element ends; null until a TranCurrency element has ended.
     */
    private String mPoCurrencyCode;
    /**
     * Filled in place during parsing and never replaced, so a second parse on the same instance
     * overwrites its fields instead of starting fresh.
     */
    private final Po mPo = new Po();
    /**
     * Detail lines in document order; handed to mPo by reference when PODetails ends and never
     * cleared, so lines from a second parse would be appended to the same list.
     */
    private final ArrayList<PoDetail> mPoDetailList = new ArrayList<>();
    /**
     * Line currently being read; null before the first PODetail starts, so the line-level tags are
     * expected only inside a PODetail element.
     */
    private PoDetail mPoDetail;
    /**
     * Column currently being read, created at each Column start and added to mPoDetail at its end.
     */
    private PoDetailColumn mPoDetailColumn;
    /**
     * Text gathered since the previous element end; endElement reads and replaces it, so each
     * value is the text between the previous end tag and its own.
     */
    private StringBuilder mBuilder = new StringBuilder();
    /**
     * Starts as ApplicationError and changes only when the reply has an ErrorCode element, so an
     * empty reply or one without that element reports ApplicationError.
     */
    private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
    /**
     * Empty until an ErrorMessage element is parsed or setErrorMessage is called.
     */
    private String mErrorMessage = "";

    public void setPoId(int poId) {
        mPoId = poId;
    }

    /**
     * Returns the same object the parse filled, not a copy.
     */
    public Po getPo() {
        return this.mPo;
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

    /**
     * Only PODetail and Column need an object created when they open; every other value is stored
     * at its end tag, once its text is complete.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals("PODetail")) {
            mPoDetail = new PoDetail();
        } else if (localName.equals("Column")) {
            mPoDetailColumn = new PoDetailColumn();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Trimming drops the indentation and line breaks collected between tags, so text such as a
        // space, 12 and a space inside POId yields 12.
        String value = mBuilder.toString().trim();
        // Resetting here means a parent element's end sees only the text after its last child,
        // which trims to empty and matches no stored field.
        mBuilder = new StringBuilder();
        // Integer fields fall back to 0 when the text is empty or not a whole number, so an empty
        // POId or one reading 12.0 stores 0.
        if (localName.equals("POId")) {
            try {
                mPo.setPoId(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                mPo.setPoId(0);
            }
        } else if (localName.equals("VendorId")) {
            try {
                mPo.setVendorId(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                mPo.setVendorId(0);
            }
        } else if (localName.equals("VendorName")) {
            mPo.setVendorName(value);
        } else if (localName.equals("TotalAmount")) {
            // Decimal text such as 1250.75 parses to 1250.75; empty or non-numeric text stores 0.
            try {
                mPo.setTotalAmount(Double.parseDouble(value));
            } catch (NumberFormatException e) {
                mPo.setTotalAmount(0);
            }
        } else if (localName.equals("TranCurrency")) {
            // Also kept in mPoCurrencyCode, because detail lines do not carry their own currency
            // tag and receive this value when each PODetail ends.
            mPo.setTranCurrency(value);
            mPoCurrencyCode = value;
        } else if (localName.equals("PODescription")) {
            mPo.setDescription(value);
        } else if (localName.equals("POOrderDate")) {
            // Date text is turned into a Calendar by Formatter.fromStringToCalendar, as for every
            // other date tag in this handler.
            mPo.setOrderDate(Formatter.fromStringToCalendar(value));
        } else if (localName.equals("POExpenseType")) {
            mPo.setExpenseType(value);
        } else if (localName.equals("ShipToAttn")) {
            mPo.setShipToAttn(value);
        } else if (localName.equals("ShipToAddr1")) {
            mPo.setShipToAddr1(value);
        } else if (localName.equals("ShipToAddr2")) {
            mPo.setShipToAddr2(value);
        } else if (localName.equals("ShipToCity")) {
            mPo.setShipToCity(value);
        } else if (localName.equals("ShipToState")) {
            mPo.setShipToState(value);
        } else if (localName.equals("ShipToZipCode")) {
            mPo.setShipToZipCode(value);
        } else if (localName.equals("BillToAttn")) {
            mPo.setBillToAttn(value);
        } else if (localName.equals("BillToAddr1")) {
            mPo.setBillToAddr1(value);
        } else if (localName.equals("BillToAddr2")) {
            mPo.setBillToAddr2(value);
        } else if (localName.equals("BillToCity")) {
            mPo.setBillToCity(value);
        } else if (localName.equals("BillToState")) {
            mPo.setBillToState(value);
        } else if (localName.equals("BillToZipCode")) {
            mPo.setBillToZipCode(value);
        } else if (localName.equals("RequestedByUserCode")) {
            mPo.setRequestedByUserCode(value);
        } else if (localName.equals("RequestedByUserId")) {
            try {
                mPo.setRequestedByUserId(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                mPo.setRequestedByUserId(0);
            }
        } else if (localName.equals("WorkflowId")) {
            try {
                mPo.setWorkflowId(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                mPo.setWorkflowId(0);
            }
        } else if (localName.equals("WorkflowName")) {
            mPo.setWorkflowName(value);
        } else if (localName.equals("CurrentWorkflowStepId")) {
            try {
                mPo.setCurrentWorkflowStepId(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                mPo.setCurrentWorkflowStepId(0);
            }
        } else if (localName.equals("CurrentWorkflowStepName")) {
            mPo.setCurrentWorkflowStepName(value);
        } else if (localName.equals("IsOverbudget")) {
            // Boolean.parseBoolean is true only for the word true in any letter case, so 1, yes or
            // empty text all become false; every Show and Is flag below follows the same rule.
            mPo.setIsOverbudget(Boolean.parseBoolean(value));
        } else if (localName.equals("VendorAddress1")) {
            mPo.setVendorAddress1(value);
        } else if (localName.equals("VendorAddress2")) {
            mPo.setVendorAddress2(value);
        } else if (localName.equals("VendorAddress3")) {
            mPo.setVendorAddress3(value);
        } else if (localName.equals("VendorCity")) {
            mPo.setVendorCity(value);
        } else if (localName.equals("VendorState")) {
            mPo.setVendorState(value);
        } else if (localName.equals("VendorZipCode")) {
            mPo.setVendorZipCode(value);
        } else if (localName.equals("VendorOfficePhone")) {
            mPo.setVendorOfficePhone(value);
        } else if (localName.equals("VendorEmail")) {
            mPo.setVendorEmail(value);
        } else if (localName.equals("PaymentDueDate")) {
            mPo.setPaymentDueDate(Formatter.fromStringToCalendar(value));
        } else if (localName.equals("LastReceivedDate")) {
            mPo.setLastReceivedDate(Formatter.fromStringToCalendar(value));
        } else if (localName.equals("ScheduledDeliveryDate")) {
            mPo.setScheduledDeliveryDate(Formatter.fromStringToCalendar(value));
        } else if (localName.equals("RequiredByDate")) {
            mPo.setRequiredByDate(Formatter.fromStringToCalendar(value));
        } else if (localName.equals("Closed")) {
            mPo.setClosed(Boolean.parseBoolean(value));
        } else if (localName.equals("CloseDate")) {
            mPo.setCloseDate(Formatter.fromStringToCalendar(value));
        } else if (localName.equals("WorkflowStatus")) {
            mPo.setWorkflowStatus(value);
        } else if (localName.equals("DisplayTypeId")) {
            // This and several fields below catch Exception instead of NumberFormatException; for
            // parseInt and parseDouble on text the outcome is the same fallback to 0.
            try {
                mPo.setDisplayTypeId(Integer.parseInt(value));
            } catch (Exception e) {
                mPo.setDisplayTypeId(0);
            }
        } else if (localName.equals("DisplayTypeDescription")) {
            mPo.setDisplayTypeDescription(value);
        } else if (localName.equals("AttachmentCount")) {
            try {
                mPo.setAttachmentCount(Integer.parseInt(value));
            } catch (Exception e) {
                mPo.setAttachmentCount(0);
            }
        } else if (localName.equals("ReceivableDetailCount")) {
            try {
                mPo.setReceivableDetailCount(Integer.parseInt(value));
            } catch (Exception e) {
                mPo.setReceivableDetailCount(0);
            }
        } else if (localName.equals("isChangeOrder")) {
            mPo.setIsChangeOrder(Boolean.parseBoolean(value));
        } else if (localName.equals("ParentPOId")) {
            try {
                mPo.setParentPOId(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                mPo.setParentPOId(0);
            }
        } else if (localName.equals("PODetails")) {
            // PODetails ends after all its PODetail children, so the list is complete when
            // attached; a reply with no PODetails element leaves the Po without the list.
            mPo.setDetails(mPoDetailList);
        } else if (localName.equals("PODetail")) {
            // The line takes the order currency read earlier in the reply; if TranCurrency came
            // after the details, the line would get null instead.
            mPoDetail.setTranCurrency(mPoCurrencyCode);
            mPoDetailList.add(mPoDetail);
        } else if (localName.equals("PODetailId")) {
            try {
                mPoDetail.setId(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                mPoDetail.setId(0);
            }
        } else if (localName.equals("IsClosed")) {
            mPoDetail.setIsClosed(Boolean.parseBoolean(value));
        } else if (localName.equals("PODetailPropertyId")) {
            try {
                mPoDetail.setPropertyId(Integer.parseInt(value));
            } catch (Exception e) {
                mPoDetail.setPropertyId(0);
            }
        } else if (localName.equals("PODetailPropertyCode")) {
            mPoDetail.setPropertyCode(value);
        } else if (localName.equals("PODetailPropertyName")) {
            mPoDetail.setPropertyName(value);
        } else if (localName.equals("PODetailDescription")) {
            mPoDetail.setDescription(value);
        } else if (localName.equals("Quantity")) {
            // Quantity, UnitPrice and the other decimal line fields fall back to 0 on empty or
            // non-numeric text.
            try {
                mPoDetail.setQuantity(Double.parseDouble(value));
            } catch (NumberFormatException e) {
                mPoDetail.setQuantity(0);
            }
        } else if (localName.equals("UnitPrice")) {
            try {
                mPoDetail.setUnitPrice(Double.parseDouble(value));
            } catch (NumberFormatException e) {
                mPoDetail.setUnitPrice(0);
            }
        } else if (localName.equals("AccountId")) {
            try {
                mPoDetail.setAccountId(Integer.parseInt(value));
            } catch (Exception e) {
                mPoDetail.setAccountId(0);
            }
        } else if (localName.equals("AccountCode")) {
            mPoDetail.setAccountCode(value);
        } else if (localName.equals("AccountDescription")) {
            mPoDetail.setAccountDescription(value);
        } else if (localName.equals("ShowReceived")) {
            mPoDetail.setShowReceived(Boolean.parseBoolean(value));
        } else if (localName.equals("QuantityReceived")) {
            try {
                mPoDetail.setQuantityReceived(Double.parseDouble(value));
            } catch (Exception e) {
                mPoDetail.setQuantityReceived(0);
            }
        } else if (localName.equals("DateReceived")) {
            mPoDetail.setDateReceived(Formatter.fromStringToCalendar(value));
        } else if (localName.equals("ShowContract")) {
            mPoDetail.setShowContract(Boolean.parseBoolean(value));
        } else if (localName.equals("ContractId")) {
            try {
                mPoDetail.setContractId(Integer.parseInt(value));
            } catch (Exception e) {
                mPoDetail.setContractId(0);
            }
        } else if (localName.equals("ContractCode")) {
            mPoDetail.setContractCode(value);
        } else if (localName.equals("ContractDescription")) {
            mPoDetail.setContractDescription(value);
        } else if (localName.equals("ShowJobCategory")) {
            mPoDetail.setShowJobCategory(Boolean.parseBoolean(value));
        } else if (localName.equals("JobId")) {
            try {
                mPoDetail.setJobId(Integer.parseInt(value));
            } catch (Exception e) {
                mPoDetail.setJobId(0);
            }
        } else if (localName.equals("JobCode")) {
            mPoDetail.setJobCode(value);
        } else if (localName.equals("JobDescription")) {
            mPoDetail.setJobDescription(value);
        } else if (localName.equals("JobCategoryId")) {
            try {
                mPoDetail.setJobCategoryId(Integer.parseInt(value));
            } catch (Exception e) {
                mPoDetail.setJobCategoryId(0);
            }
        } else if (localName.equals("JobCategoryCode")) {
            mPoDetail.setJobCategoryCode(value);
        } else if (localName.equals("JobCategoryDescription")) {
            mPoDetail.setJobCategoryDescription(value);
        } else if (localName.equals("CostCodeId")) {
            try {
                mPoDetail.setCostCodeId(Integer.parseInt(value));
            } catch (Exception e) {
                mPoDetail.setCostCodeId(0);
            }
        } else if (localName.equals("CostCodeCode")) {
            mPoDetail.setCostCodeCode(value);
        } else if (localName.equals("CostCodeDescription")) {
            mPoDetail.setCostCodeDescription(value);
        } else if (localName.equals("ShowPartNo")) {
            mPoDetail.setShowPartNo(Boolean.parseBoolean(value));
        } else if (localName.equals("PartNo")) {
            mPoDetail.setPartNo(value);
        } else if (localName.equals("ShowPosted")) {
            mPoDetail.setShowPosted(Boolean.parseBoolean(value));
        } else if (localName.equals("AmountPosted")) {
            try {
                mPoDetail.setAmountPosted(Double.parseDouble(value));
            } catch (Exception e) {
                mPoDetail.setAmountPosted(0);
            }
        } else if (localName.equals("BalanceRemaining")) {
            try {
                mPoDetail.setBalanceRemaining(Double.parseDouble(value));
            } catch (Exception e) {
                mPoDetail.setBalanceRemaining(0);
            }
        } else if (localName.equals("ShowStock")) {
            mPoDetail.setShowStock(Boolean.parseBoolean(value));
        } else if (localName.equals("StockId")) {
            try {
                mPoDetail.setStockId(Integer.parseInt(value));
            } catch (Exception e) {
                mPoDetail.setStockId(0);
            }
        } else if (localName.equals("StockCode")) {
            mPoDetail.setStockCode(value);
        } else if (localName.equals("StockDescription")) {
            mPoDetail.setStockDescription(value);
        } else if (localName.equals("IsICFA")) {
            mPoDetail.setIsICFA(Boolean.parseBoolean(value));
        } else if (localName.equals("InventoryLocationId")) {
            try {
                mPoDetail.setInventoryLocationId(Integer.parseInt(value));
            } catch (Exception e) {
                mPoDetail.setInventoryLocationId(0);
            }
        } else if (localName.equals("InventoryLocationCode")) {
            mPoDetail.setInventoryLocationCode(value);
        } else if (localName.equals("InventoryLocationDescription")) {
            mPoDetail.setInventoryLocationDescription(value);
        } else if (localName.equals("ItemTypeId")) {
            try {
                mPoDetail.setItemTypeId(Integer.parseInt(value));
            } catch (Exception e) {
                mPoDetail.setItemTypeId(0);
            }
        } else if (localName.equals("ItemTypeCode")) {
            mPoDetail.setItemTypeCode(value);
        } else if (localName.equals("ItemTypeDescription")) {
            mPoDetail.setItemTypeDescription(value);
        } else if (localName.equals("ShowTax1")) {
            mPoDetail.setShowTax1(Boolean.parseBoolean(value));
        } else if (localName.equals("Tax1")) {
            try {
                mPoDetail.setTax1(Double.parseDouble(value));
            } catch (Exception e) {
                mPoDetail.setTax1(0);
            }
        } else if (localName.equals("TranTypeCode")) {
            mPoDetail.setTranTypeCode(value);
        } else if (localName.equals("TranTypeDescription")) {
            mPoDetail.setTranTypeDescription(value);
        } else if (localName.equals("TranGross")) {
            try {
                mPoDetail.setTranGross(Double.parseDouble(value));
            } catch (Exception e) {
                mPoDetail.setTranGross(0);
            }
        } else if (localName.equals("TaxRateCode")) {
            mPoDetail.setTaxRateCode(value);
        } else if (localName.equals("TaxRateDescription")) {
            mPoDetail.setTaxRateDescription(value);
        } else if (localName.equals("ShowTax2")) {
            mPoDetail.setShowTax2(Boolean.parseBoolean(value));
        } else if (localName.equals("Tax2")) {
            try {
                mPoDetail.setTax2(Double.parseDouble(value));
            } catch (Exception e) {
                mPoDetail.setTax2(0);
            }
        } else if (localName.equals("ShowUnit")) {
            mPoDetail.setShowUnit(Boolean.parseBoolean(value));
        } else if (localName.equals("UnitId")) {
            try {
                mPoDetail.setUnitId(Integer.parseInt(value));
            } catch (Exception e) {
                mPoDetail.setUnitId(0);
            }
        } else if (localName.equals("UnitCode")) {
            mPoDetail.setUnitCode(value);
        } else if (localName.equals("UnitDescription")) {
            mPoDetail.setUnitDescription(value);
        } else if (localName.equals("Column")) {
            // A Column ends after its DataColumnName and Value children, so it is added to the
            // current line already filled.
            mPoDetail.addColumn(mPoDetailColumn);
        } else if (localName.equals("DataColumnName")) {
            // DataColumnName and Value are matched by tag name alone, so they go to the most
            // recently started column wherever they appear.
            mPoDetailColumn.setDataColumnName(value);
        } else if (localName.equals("Value")) {
            mPoDetailColumn.setValue(value);
        } else if (localName.equals("ErrorCode")) {
            // The error text is mapped to an enum value by WebServiceUtil.getErrorCode; the
            // default ApplicationError stays if this tag is absent.
            mErrorCode = WebServiceUtil.getErrorCode(value);
        } else if (localName.equals("ErrorMessage")) {
            mErrorMessage = value;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one element's text in several chunks, so each slice from start up to
        // start plus length is appended instead of replacing mBuilder.
        for (int i = start; i < start + length; i++) {
            mBuilder.append(ch[i]);
        }
    }

    /**
     * Purchase order lookup
     */
    public void purchaseOrder(Activity activity) throws Exception {
        HashMap<String, String> map = new HashMap<>();
        // The request carries the id from setPoId and a fixed mobileDeviceType of Tablet.
        map.put("requestType", WebServiceUtil.WebServiceRequest.PurchaseOrder.name());
        map.put("purchaseOrderId", Integer.toString(mPoId));
        map.put("mobileDeviceType", "Tablet");
        String response = WebServiceUtil.HttpPost(activity, map);
        // A zero-length reply skips parsing, leaving mPo unfilled and mErrorCode at
        // ApplicationError.
        if (response.length() > 0) {
            Log.i("PoWs", response);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes SAX fill the localName argument that startElement and
            // endElement match on; without it localName can be empty and no field would be set.
            factory.setNamespaceAware(true);
            // External general and parameter entities are switched off so references in the reply
            // are not resolved against outside resources.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = factory.newSAXParser();
            // Results stay in mPo and the error fields of this instance for the getters; nothing
            // is returned.
            parser.parse(new InputSource(new StringReader(response)), this);
        }
    }
}
