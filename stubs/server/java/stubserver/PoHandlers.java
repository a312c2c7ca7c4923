// Part of the stub server: a small stand-in for the app's backend web service, which can't be
// had here. Purchase order request types (object type 26):
//  - PurchaseOrderList: the POs standing at a workflow step the user approves (preferredApproverOnly
//    =true: as the step's preferred approver), with hasBatchApprovalPermission;
//  - PurchaseOrderSearch: every criterion PoSearchWs sends (ids of properties, POs, vendors, stock /
//    item types, accounts and requesters; expense types; batch name; open, approval and receivable
//    only; six date ranges), sorted and cut to displayCount;
//  - PurchaseOrder: one PO with its lines (PODetails), as PoWs reads it;
//  - PurchaseOrderEditInfo: what may be edited in the PO's state, maxPoId, the PO display types;
//  - PurchaseOrderEditCreate: checks and stores a PO (poId 0 = new) and answers its id. Errors
//    (ValidationError 400) can't be overridden; warnings can: ValidationWarning 12000 (dates out of
//    order, expired vendor insurance, account not open to the expense type, ...; resent with
//    overrideValidationWarning=True), DuplicateWarning 14000 (same vendor and amount on the same
//    order date, or created since the form was opened = id above lastMaxPoId; resent with
//    overrideDuplicateWarning=True), OverbudgetWarning 13000 (the PO takes a budgeted property/
//    account over budget; resent with the narrative in overbudgetNarr);
//  - PurchaseOrderGetReceive / PurchaseOrderSetReceive: the open lines of an approved PO, and
//    receiving one (never more than is open; a partial receipt splits off the rest as a new open
//    line or closes the line: the app sends useDefaultPartialReceiveMethod=True for split, False
//    for close, as its receive screen pairs them; the PO closes when all its lines are);
//  - PurchaseOrderProcurementGetSession / PurchaseOrderProcurementCreatePOs: a shopping cart with a
//    session on the marketplace stand-in page this server serves (/marketplace/shop?session=...),
//    and one new PO per vendor in the cart.
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class PoHandlers {

    private PoHandlers() { }

    static void register() {
        StubServer.register("PurchaseOrderList", PoHandlers::list);
        StubServer.register("PurchaseOrderSearch", PoHandlers::search);
        StubServer.register("PurchaseOrder", PoHandlers::purchaseOrder);
        StubServer.register("PurchaseOrderEditInfo", PoHandlers::editInfo);
        StubServer.register("PurchaseOrderEditCreate", PoHandlers::editCreate);
        StubServer.register("PurchaseOrderGetReceive", PoHandlers::getReceive);
        StubServer.register("PurchaseOrderSetReceive", PoHandlers::setReceive);
        StubServer.register("PurchaseOrderProcurementGetSession", PoHandlers::getSession);
        StubServer.register("PurchaseOrderProcurementCreatePOs", PoHandlers::createPos);
    }

    // ---------------------------------------------------------------- lists

    static String list(Request r) {
        List<Data.PurchaseOrder> rows = new ArrayList<>();
        for (Data.Approvable a : r.data.awaiting(Data.PO, r.user.id, r.getBool("preferredApproverOnly"))) {
            rows.add((Data.PurchaseOrder) a);
        }
        Xml x = r.xml().el("hasBatchApprovalPermission", r.user.batchApproval);
        ListItems.poList(x, r, rows);
        return x.ok();
    }

    static String search(Request r) {
        Data d = r.data;
        List<Integer> properties = r.getIds("propertyIds"), ids = r.getIds("purchaseOrderIds"), vendors = r.getIds("vendorIds"),
                stocks = r.getIds("stockIds"), accounts = r.getIds("payAccountIds"), users = r.getIds("requestedByUserIds");
        List<String> expenseTypes = r.getStrings("expenseTypes");
        String batch = r.get("batchName").toLowerCase(Locale.ROOT);
        boolean openOnly = r.getBool("openOnly"), approvalOnly = r.getBool("approvalOnly"), receivableOnly = r.getBool("receivableOnly");
        List<Data.PurchaseOrder> rows = new ArrayList<>();
        for (Data.PurchaseOrder po : d.purchaseOrders) {
            if (!properties.isEmpty() && po.lines.stream().noneMatch(l -> properties.contains(l.propertyId))) continue;
            if (!ids.isEmpty() && !ids.contains(po.id)) continue;
            if (!vendors.isEmpty() && !vendors.contains(po.vendorId)) continue;
            if (!stocks.isEmpty() && po.lines.stream().noneMatch(l -> stocks.contains(l.stockId) || stocks.contains(l.itemTypeId))) continue;
            if (!accounts.isEmpty() && po.lines.stream().noneMatch(l -> accounts.contains(l.accountId))) continue;
            if (!users.isEmpty() && !users.contains(po.createdByUserId)) continue;
            if (!expenseTypes.isEmpty() && expenseTypes.stream().noneMatch(t -> Data.sameExpenseType(po.expenseType, t))) continue;
            if (!batch.isEmpty() && !po.batchName.toLowerCase(Locale.ROOT).contains(batch)) continue;
            if (openOnly && (po.closed || Data.REJECTED.equals(po.workflowStatus))) continue;
            if (approvalOnly && !d.awaits(po, r.user.id, false)) continue;
            if (receivableOnly && receivableCount(po) == 0) continue;
            if (!Request.within(po.orderDate, r.getDate("orderDateFrom"), r.getDate("orderDateTo"))
                    || !Request.within(po.scheduledDeliveryDate, r.getDate("scheduledDeliveryDateFrom"), r.getDate("scheduledDeliveryDateTo"))
                    || !Request.within(po.lastReceivedDate, r.getDate("actualDeliveryDateFrom"), r.getDate("actualDeliveryDateTo"))
                    || !Request.within(po.paymentDueDate, r.getDate("paymentDueDateFrom"), r.getDate("paymentDueDateTo"))
                    || !Request.within(po.requiredByDate, r.getDate("requiredByDateFrom"), r.getDate("requiredByDateTo"))
                    || !Request.within(po.closeDate, r.getDate("closeDateFrom"), r.getDate("closeDateTo"))) continue;
            rows.add(po);
        }
        Xml x = r.xml().el("hasBatchApprovalPermission", r.user.batchApproval);
        ListItems.poList(x, r, rows);
        return x.ok();
    }

    // ---------------------------------------------------------------- one purchase order

    static String purchaseOrder(Request r) {
        Data d = r.data;
        Data.PurchaseOrder po = Data.find(d.purchaseOrders, r.getInt("purchaseOrderId", 0));
        if (po == null) return Xml.error(Xml.INVALID_PARAMETER, "Purchase order " + r.get("purchaseOrderId") + " was not found.");
        Data.Vendor v = d.vendor(po.vendorId);
        Data.User requester = d.user(po.createdByUserId);
        Data.Workflow w = d.workflow(po.workflowId);
        Data.DisplayType dt = Data.find(d.displayTypes, po.displayTypeId);
        boolean approved = Data.APPROVED.equals(po.workflowStatus);
        Xml x = r.xml().open("PurchaseOrder")
                .el("POId", po.id).el("POCode", po.code).el("VendorId", po.vendorId).el("VendorName", Data.name(v))
                .el("TotalAmount", po.total()).el("TranCurrency", po.currency).el("PODescription", po.description)
                .date("POOrderDate", po.orderDate).el("POExpenseType", po.expenseType)
                .el("ShipToAttn", po.shipToAttn).el("ShipToAddr1", po.shipToAddr1).el("ShipToAddr2", po.shipToAddr2)
                .el("ShipToCity", po.shipToCity).el("ShipToState", po.shipToState).el("ShipToZipCode", po.shipToZipCode)
                .el("BillToAttn", po.billToAttn).el("BillToAddr1", po.billToAddr1).el("BillToAddr2", po.billToAddr2)
                .el("BillToCity", po.billToCity).el("BillToState", po.billToState).el("BillToZipCode", po.billToZipCode)
                .el("RequestedByUserCode", Data.code(requester)).el("RequestedByUserId", po.createdByUserId)
                .el("WorkflowId", po.workflowId).el("WorkflowName", Data.name(w))
                .el("CurrentWorkflowStepId", po.currentStepId).el("CurrentWorkflowStepName", Data.name(d.currentStep(po)))
                .el("IsOverbudget", po.overbudget)
                .el("VendorAddress1", v == null ? "" : v.address1).el("VendorAddress2", v == null ? "" : v.address2)
                .el("VendorAddress3", v == null ? "" : v.address3).el("VendorCity", v == null ? "" : v.city)
                .el("VendorState", v == null ? "" : v.state).el("VendorZipCode", v == null ? "" : v.zipCode)
                .el("VendorOfficePhone", v == null ? "" : v.officePhone).el("VendorEmail", v == null ? "" : v.email)
                .date("PaymentDueDate", po.paymentDueDate).date("LastReceivedDate", po.lastReceivedDate)
                .date("ScheduledDeliveryDate", po.scheduledDeliveryDate).date("RequiredByDate", po.requiredByDate)
                .el("Closed", po.closed).date("CloseDate", po.closeDate).el("WorkflowStatus", WorkflowHandlers.statusText(po))
                .el("DisplayTypeId", po.displayTypeId).el("DisplayTypeDescription", Data.name(dt))
                .el("AttachmentCount", AttachmentHandlers.count(d, Data.PO, po.id)).el("ReceivableDetailCount", receivableCount(po))
                .el("isChangeOrder", po.changeOrder).el("ParentPOId", po.parentPoId)
                .open("PODetails");
        for (Data.PoLine l : po.lines) {
            Data.Property p = d.property(l.propertyId);
            Data.Account a = d.account(l.accountId);
            Data.Contract c = Data.find(d.contracts, l.contractId);
            Data.Job j = Data.find(d.jobs, l.jobId);
            Data.Item jc = Data.find(d.jobCategories, l.jobCategoryId), cc = Data.find(d.costCodes, l.costCodeId);
            Data.Stock s = Data.find(d.stocks, l.stockId), it = Data.find(d.stocks, l.itemTypeId);
            Data.InventoryLocation loc = Data.find(d.inventoryLocations, l.inventoryLocationId);
            Data.Unit u = Data.find(d.units, l.unitId);
            double amount = l.quantity * l.unitPrice;
            x.open("PODetail")
                    .el("PODetailId", l.id).el("IsClosed", l.closed)
                    .el("PODetailPropertyId", l.propertyId).el("PODetailPropertyCode", Data.code(p)).el("PODetailPropertyName", Data.name(p))
                    .el("PODetailDescription", l.description).el("Quantity", l.quantity).el("UnitPrice", l.unitPrice)
                    .el("AccountId", l.accountId).el("AccountCode", Data.code(a)).el("AccountDescription", Data.name(a))
                    .el("ShowReceived", approved || l.quantityReceived > 0).el("QuantityReceived", l.quantityReceived)
                    .date("DateReceived", l.dateReceived)
                    .el("ShowContract", flag(dt, "ShowContract")).el("ContractId", l.contractId).el("ContractCode", Data.code(c))
                    .el("ContractDescription", Data.name(c))
                    .el("ShowJobCategory", flag(dt, "ShowJobCategory")).el("JobId", l.jobId).el("JobCode", Data.code(j))
                    .el("JobDescription", Data.name(j)).el("JobCategoryId", l.jobCategoryId).el("JobCategoryCode", Data.code(jc))
                    .el("JobCategoryDescription", Data.name(jc)).el("CostCodeId", l.costCodeId).el("CostCodeCode", Data.code(cc))
                    .el("CostCodeDescription", Data.name(cc))
                    .el("ShowPartNo", !l.partNo.isEmpty()).el("PartNo", l.partNo)
                    .el("ShowPosted", l.amountPosted != 0).el("AmountPosted", l.amountPosted)
                    .el("BalanceRemaining", BudgetHandlers.round(amount - l.amountPosted))
                    .el("ShowStock", flag(dt, "ShowStock")).el("StockId", l.stockId).el("StockCode", Data.code(s))
                    .el("StockDescription", Data.name(s)).el("IsICFA", l.icfa)
                    .el("InventoryLocationId", l.inventoryLocationId).el("InventoryLocationCode", Data.code(loc))
                    .el("InventoryLocationDescription", Data.name(loc))
                    .el("ItemTypeId", l.itemTypeId).el("ItemTypeCode", Data.code(it)).el("ItemTypeDescription", Data.name(it))
                    .el("ShowTax1", flag(dt, "ShowTax1")).el("Tax1", l.tax1).el("TranTypeCode", "").el("TranTypeDescription", "")
                    .el("TranGross", BudgetHandlers.round(amount + l.tax1 + l.tax2)).el("TaxRateCode", "").el("TaxRateDescription", "")
                    .el("ShowTax2", flag(dt, "ShowTax2")).el("Tax2", l.tax2)
                    .el("ShowUnit", flag(dt, "ShowUnit")).el("UnitId", l.unitId).el("UnitCode", Data.code(u)).el("UnitDescription", Data.name(u))
                    .close("PODetail");
        }
        return x.close("PODetails").close("PurchaseOrder").ok();
    }

    // ---------------------------------------------------------------- edit info

    /** What may change on a PO in its state (a new PO: everything). */
    static final class Editable {
        boolean detail = true, orderDate = true, scheduledDelivery = true, close = true, expenseType = true, vendor = true, workflow = true;

        Editable(Data.PurchaseOrder po) {
            if (po == null) return;
            boolean approved = Data.APPROVED.equals(po.workflowStatus), inProgress = Data.IN_PROGRESS.equals(po.workflowStatus);
            boolean received = po.lines.stream().anyMatch(l -> l.quantityReceived > 0 || l.amountPosted > 0);
            detail = !po.closed && !approved;
            orderDate = !po.closed && !approved;
            scheduledDelivery = !po.closed;
            close = !Data.REJECTED.equals(po.workflowStatus);
            expenseType = !po.closed && !approved;
            vendor = !po.closed && !approved && !received;
            workflow = !po.closed && !approved && !inProgress;
        }
    }

    static String editInfo(Request r) {
        int poId = r.getInt("poId", 0);
        Data.PurchaseOrder po = poId == 0 ? null : Data.find(r.data.purchaseOrders, poId);
        if (poId != 0 && po == null) return Xml.error(Xml.INVALID_PARAMETER, "Purchase order " + r.get("poId") + " was not found.");
        Editable e = new Editable(po);
        int maxPoId = 0;
        for (Data.PurchaseOrder p : r.data.purchaseOrders) maxPoId = Math.max(maxPoId, p.id);
        Xml x = r.xml().el("isDetailEditable", e.detail).el("isOrderDateEditable", e.orderDate)
                .el("isScheduledDeliveryDateEditable", e.scheduledDelivery).el("isClosePOEditable", e.close)
                .el("isExpenseTypeEditable", e.expenseType).el("isVendorEditable", e.vendor).el("isWorkflowEditable", e.workflow)
                .el("maxPoId", maxPoId).open("DisplayTypes");
        for (Data.DisplayType t : r.data.displayTypes) {
            if (t.objectType != Data.PO) continue;
            x.open("DisplayType").el("Id", t.id).el("Description", t.name)
                    .el("ShowTax1", flag(t, "ShowTax1")).el("ShowTax2", flag(t, "ShowTax2")).el("ShowJobCategory", flag(t, "ShowJobCategory"))
                    .el("ShowContract", flag(t, "ShowContract")).el("ShowUnit", flag(t, "ShowUnit")).el("ShowStock", flag(t, "ShowStock"))
                    .el("IsICFA", flag(t, "IsICFA")).el("IsDefault", t.isDefault).close("DisplayType");
        }
        return x.close("DisplayTypes").ok();
    }

    // ---------------------------------------------------------------- edit / create

    static String editCreate(Request r) {
        Data d = r.data;
        int poId = r.getInt("poId", 0);
        Data.PurchaseOrder old = poId == 0 ? null : Data.find(d.purchaseOrders, poId);
        if (poId != 0 && old == null) return Xml.error(Xml.INVALID_PARAMETER, "Purchase order " + r.get("poId") + " was not found.");
        Gson gson = new Gson();
        Data.PurchaseOrder po = old == null ? new Data.PurchaseOrder() : gson.fromJson(gson.toJson(old), Data.PurchaseOrder.class);
        if (old == null) po.id = Data.nextId(d.purchaseOrders);
        Editable editable = new Editable(old);
        List<String> errors = new ArrayList<>(), warnings = new ArrayList<>();

        // header
        Data.Vendor vendor = d.vendor(r.getInt("vendorId", 0));
        if (vendor == null) errors.add("Choose a vendor.");
        String expenseType = r.get("expenseType");
        Data.Item et = null;
        for (Data.Item t : d.expenseTypes) {
            if (Data.sameExpenseType(t.name, expenseType)) et = t;
        }
        if (et == null) errors.add(expenseType.isEmpty() ? "Choose an expense type." : "Expense type '" + expenseType + "' is not known.");
        Data.DisplayType dt = Data.find(d.displayTypes, r.getInt("displayTypeId", 0));
        if (dt == null || dt.objectType != Data.PO) errors.add("Choose a display type.");
        int workflowId = r.getInt("workflowId", 0);
        Data.Workflow wf = d.workflow(workflowId);
        if (workflowId != 0 && (wf == null || wf.objectType != Data.PO)) errors.add("Workflow " + workflowId + " is not a purchase order workflow.");
        String orderDate = r.getIsoDate("orderDate");
        if (orderDate.isEmpty()) errors.add("Enter the order date.");

        // lines
        Map<Integer, Data.PoLine> byId = new LinkedHashMap<>();
        for (Data.PoLine l : po.lines) byId.put(l.id, l);
        List<Data.PoLine> added = new ArrayList<>();
        List<Integer> deleted = new ArrayList<>();
        boolean linesChanged = false;
        int count = r.getInt("detailCount", 0);
        for (int i = 0; i < count; i++) {
            String k = "detail" + i;
            if (!r.params.containsKey(k + "Id")) continue;          // skipped rows leave gaps
            int id = r.getInt(k + "Id", 0);
            if (id != 0 && !byId.containsKey(id)) {
                errors.add("Line " + (i + 1) + ": detail " + id + " is not a line of this purchase order.");
                continue;
            }
            if (r.getBool(k + "IsDeleted")) {
                if (id != 0 && !deleted.contains(id)) { deleted.add(id); linesChanged = true; }
                continue;
            }
            Data.PoLine l = new Data.PoLine();
            l.id = id;
            l.propertyId = r.getInt(k + "PropertyId", 0);
            l.accountId = r.getInt(k + "GLAccountId", 0);
            l.description = r.get(k + "Description");
            l.quantity = r.getDouble(k + "Quantity", 0);
            l.unitPrice = r.getDouble(k + "UnitPrice", 0);
            l.stockId = r.getInt(k + "StockId", 0);
            l.jobId = r.getInt(k + "JobId", 0);
            l.jobCategoryId = r.getInt(k + "JobCategoryId", 0);
            l.costCodeId = r.getInt(k + "CostCodeId", 0);
            l.contractId = r.getInt(k + "ContractId", 0);
            l.unitId = r.getInt(k + "UnitId", 0);
            l.inventoryLocationId = r.getInt(k + "InvLocationId", 0);
            l.itemTypeId = r.getInt(k + "ItemTypeId", 0);
            l.icfa = flag(dt, "IsICFA");
            checkLine(d, l.description.isEmpty() ? "Line " + (i + 1) + ": " : "Line '" + l.description + "': ", l, vendor, expenseType,
                    errors, warnings);
            if (id == 0) {
                added.add(l);
                linesChanged = true;
            } else {
                Data.PoLine was = byId.get(id);
                if (changed(was, l)) linesChanged = true;
                was.propertyId = l.propertyId; was.accountId = l.accountId; was.description = l.description;
                was.quantity = l.quantity; was.unitPrice = l.unitPrice; was.stockId = l.stockId; was.jobId = l.jobId;
                was.jobCategoryId = l.jobCategoryId; was.costCodeId = l.costCodeId; was.contractId = l.contractId;
                was.unitId = l.unitId; was.inventoryLocationId = l.inventoryLocationId; was.itemTypeId = l.itemTypeId; was.icfa = l.icfa;
                if (was.quantity < was.quantityReceived) {
                    errors.add("Line '" + was.description + "': " + Xml.num(was.quantityReceived)
                            + " have been received already; the quantity can't be less.");
                }
            }
        }
        for (int id : deleted) {
            Data.PoLine l = byId.get(id);
            if (l.quantityReceived > 0 || l.amountPosted > 0) {
                errors.add("Line '" + l.description + "' has been received or invoiced and can't be deleted.");
            }
        }
        po.lines.removeIf(l -> deleted.contains(l.id));
        int nextLine = nextLineId(d);
        for (Data.PoLine l : added) {
            l.id = nextLine++;
            po.lines.add(l);
        }
        if (po.lines.isEmpty()) errors.add("A purchase order needs at least one line.");

        // what the PO's state allows
        if (old != null) {
            String what = "Purchase order " + old.id + (old.closed ? " is closed" : " is " + WorkflowHandlers.statusText(old).toLowerCase());
            if (!editable.vendor && vendor != null && vendor.id != old.vendorId) errors.add(what + ": its vendor can't be changed.");
            if (!editable.detail && linesChanged) errors.add(what + ": its lines can't be changed.");
            if (!editable.expenseType && et != null && !Data.sameExpenseType(old.expenseType, expenseType)) {
                errors.add(what + ": its expense type can't be changed.");
            }
            if (!editable.orderDate && !orderDate.equals(old.orderDate)) errors.add(what + ": its order date can't be changed.");
            if (!editable.workflow && workflowId != old.workflowId) errors.add(what + ": its workflow can't be changed.");
        }
        if (!errors.isEmpty()) return Xml.error(Xml.VALIDATION_ERROR, String.join(" ", errors));

        // the header values
        po.vendorId = vendor.id;
        po.expenseType = et.name;
        po.displayTypeId = dt.id;
        po.description = r.get("description");
        po.orderDate = orderDate;
        po.paymentDueDate = r.getIsoDate("paymentDueDate");
        po.scheduledDeliveryDate = r.getIsoDate("scheduledDeliveryDate");
        po.requiredByDate = r.getIsoDate("requiredByDate");
        po.shipToAttn = r.get("shipToAttn"); po.shipToAddr1 = r.get("shipToAddr1"); po.shipToAddr2 = r.get("shipToAddr2");
        po.shipToCity = r.get("shipToCity"); po.shipToState = r.get("shipToState"); po.shipToZipCode = r.get("shipToZipCode");
        po.billToAttn = r.get("billToAttn"); po.billToAddr1 = r.get("billToAddr1"); po.billToAddr2 = r.get("billToAddr2");
        po.billToCity = r.get("billToCity"); po.billToState = r.get("billToState"); po.billToZipCode = r.get("billToZipCode");
        boolean closed = r.getBool("closed");
        if (closed && !po.closed) {
            po.closeDate = r.getIsoDate("closedDate").isEmpty() ? LocalDate.now().toString() : r.getIsoDate("closedDate");
        } else if (!closed) {
            po.closeDate = "";
        }
        po.closed = closed;

        // warnings
        if (!r.getBool("overrideValidationWarning")) {
            LocalDate od = LocalDate.parse(orderDate);
            dateNotBefore(warnings, "scheduled delivery date", po.scheduledDeliveryDate, od);
            dateNotBefore(warnings, "required-by date", po.requiredByDate, od);
            dateNotBefore(warnings, "payment due date", po.paymentDueDate, od);
            expired(warnings, vendor, "liability insurance", vendor.liabilityExpiration, od);
            expired(warnings, vendor, "workers' compensation insurance", vendor.workersCompExpiration, od);
            if (po.description.isEmpty()) warnings.add("The purchase order has no description.");
            if (!warnings.isEmpty()) return Xml.error(Xml.VALIDATION_WARNING, String.join(" ", warnings) + " Continue anyway?");
        }
        if (!r.getBool("overrideDuplicateWarning")) {
            int lastMax = r.getInt("lastMaxPoId", 0);
            for (Data.PurchaseOrder other : d.purchaseOrders) {
                if (other.id == po.id || other.vendorId != po.vendorId || Data.REJECTED.equals(other.workflowStatus)
                        || Math.abs(other.total() - po.total()) > 0.005) continue;
                boolean sameDay = other.orderDate.equals(po.orderDate), meanwhile = old == null && lastMax > 0 && other.id > lastMax;
                if (sameDay || meanwhile) {
                    return Xml.error(Xml.DUPLICATE_WARNING, "Purchase order " + other.id + " (" + other.code + ") has the same vendor ("
                            + vendor.name + ") and amount (" + BudgetHandlers.money(po.total()) + ")"
                            + (sameDay ? " on the same order date." : " and was entered since you opened this form.")
                            + " Save this one anyway?");
                }
            }
        }
        List<String> over = BudgetHandlers.overbudget(d, Data.PO, po);
        String narrative = r.get("overbudgetNarr");
        if (narrative.isEmpty() && old != null && !old.overbudgetNarrative.isEmpty() && po.total() <= old.total() + 0.005) {
            narrative = old.overbudgetNarrative;     // the app never reads it back; it still covers an amount not raised
        }
        if (!over.isEmpty() && narrative.isEmpty()) {
            return Xml.error(Xml.OVERBUDGET_WARNING, "This purchase order is over budget: " + String.join("; ", over)
                    + ". Enter an over-budget narrative to save it.");
        }
        po.overbudget = !over.isEmpty();
        po.overbudgetNarrative = over.isEmpty() ? "" : narrative;

        // store
        String now = WorkflowHandlers.now();
        for (Data.PoLine l : po.lines) {
            Data.Stock item = Data.find(d.stocks, l.itemTypeId != 0 ? l.itemTypeId : l.stockId);
            if (l.trackingType.isEmpty() && item != null) l.trackingType = item.trackingType;
            if (l.lastModified.isEmpty() || linesChanged) l.lastModified = now;
        }
        if (old == null) {
            po.code = nextCode(d);
            po.createdByUserId = r.user.id;
            po.currency = vendor.currency.isEmpty() ? "USD" : vendor.currency;
            d.purchaseOrders.add(po);
            if (wf != null) WorkflowHandlers.start(d, po, wf.id, r.user);
        } else {
            d.purchaseOrders.set(d.purchaseOrders.indexOf(old), po);
            boolean restart = workflowId != old.workflowId || (Data.REJECTED.equals(old.workflowStatus) && workflowId != 0);
            if (restart) WorkflowHandlers.start(d, po, workflowId, r.user);
        }
        return r.xml().el("PurchaseOrderId", po.id).ok();
    }

    private static void checkLine(Data d, String at, Data.PoLine l, Data.Vendor vendor, String expenseType, List<String> errors,
            List<String> warnings) {
        Data.Property p = d.property(l.propertyId);
        Data.Account a = d.account(l.accountId);
        if (p == null) errors.add(at + "choose a property.");
        if (a == null) errors.add(at + "choose an account.");
        if (l.description.isEmpty()) errors.add(at + "enter a description.");
        if (!(l.quantity > 0)) errors.add(at + "the quantity must be more than 0.");
        if (l.unitPrice < 0) errors.add(at + "the unit price can't be negative.");
        unknown(errors, at, "stock item", l.stockId, d.stocks);
        unknown(errors, at, "item type", l.itemTypeId, d.stocks);
        unknown(errors, at, "job", l.jobId, d.jobs);
        unknown(errors, at, "job category", l.jobCategoryId, d.jobCategories);
        unknown(errors, at, "cost code", l.costCodeId, d.costCodes);
        unknown(errors, at, "contract", l.contractId, d.contracts);
        unknown(errors, at, "unit", l.unitId, d.units);
        unknown(errors, at, "inventory location", l.inventoryLocationId, d.inventoryLocations);
        if (l.unitPrice == 0) warnings.add(at + "the unit price is 0.");
        if (a != null && !a.expenseTypes.isEmpty() && a.expenseTypes.stream().noneMatch(t -> Data.sameExpenseType(t, expenseType))) {
            warnings.add(at + "account " + a.code + " is not set up for expense type " + expenseType + ".");
        }
        Data.Contract c = Data.find(d.contracts, l.contractId);
        if (c != null && vendor != null && c.vendorId != vendor.id) warnings.add(at + "contract " + c.code + " belongs to another vendor.");
        Data.Job j = Data.find(d.jobs, l.jobId);
        if (j != null && p != null && j.propertyId != 0 && j.propertyId != p.id) warnings.add(at + "job " + j.code + " belongs to another property.");
        Data.Unit u = Data.find(d.units, l.unitId);
        if (u != null && p != null && u.propertyId != p.id) warnings.add(at + "unit " + u.code + " belongs to another property.");
        Data.InventoryLocation loc = Data.find(d.inventoryLocations, l.inventoryLocationId);
        if (loc != null && p != null && loc.propertyId != p.id) warnings.add(at + "inventory location " + loc.code + " belongs to another property.");
    }

    private static <T extends Data.Row> void unknown(List<String> errors, String at, String what, int id, List<T> rows) {
        if (id != 0 && Data.find(rows, id) == null) errors.add(at + what + " " + id + " is not known.");
    }

    private static boolean changed(Data.PoLine a, Data.PoLine b) {
        return a.propertyId != b.propertyId || a.accountId != b.accountId || !a.description.equals(b.description)
                || a.quantity != b.quantity || a.unitPrice != b.unitPrice || a.stockId != b.stockId || a.jobId != b.jobId
                || a.jobCategoryId != b.jobCategoryId || a.costCodeId != b.costCodeId || a.contractId != b.contractId
                || a.unitId != b.unitId || a.inventoryLocationId != b.inventoryLocationId || a.itemTypeId != b.itemTypeId;
    }

    private static void dateNotBefore(List<String> warnings, String what, String iso, LocalDate orderDate) {
        if (!iso.isEmpty() && LocalDate.parse(iso).isBefore(orderDate)) {
            warnings.add("The " + what + " (" + Xml.mdy(iso) + ") is before the order date (" + Xml.mdy(orderDate.toString()) + ").");
        }
    }

    private static void expired(List<String> warnings, Data.Vendor v, String what, String iso, LocalDate orderDate) {
        if (!iso.isEmpty() && LocalDate.parse(iso).isBefore(orderDate)) {
            warnings.add("Vendor " + v.name + "'s " + what + " expired on " + Xml.mdy(iso) + ".");
        }
    }

    static int nextLineId(Data d) {
        int max = 0;
        for (Data.PurchaseOrder po : d.purchaseOrders) {
            for (Data.PoLine l : po.lines) max = Math.max(max, l.id);
        }
        return max + 1;
    }

    /** PO-000105 after the highest numbered code. */
    static String nextCode(Data d) {
        int max = 0;
        for (Data.PurchaseOrder po : d.purchaseOrders) {
            try {
                max = Math.max(max, Integer.parseInt(po.code.replaceAll("\\D", "")));
            } catch (NumberFormatException e) { /* not numbered */ }
        }
        return String.format(Locale.US, "PO-%06d", max + 1);
    }

    static boolean flag(Data.DisplayType t, String name) {
        return t != null && Boolean.TRUE.equals(t.flags.get(name));
    }

    // ---------------------------------------------------------------- receive

    /** A line can be received while its PO is approved and open and something is left on it. */
    static boolean receivable(Data.PurchaseOrder po, Data.PoLine l) {
        return Data.APPROVED.equals(po.workflowStatus) && !po.closed && !l.closed && l.quantity - l.quantityReceived > 1e-9;
    }

    static int receivableCount(Data.PurchaseOrder po) {
        int n = 0;
        for (Data.PoLine l : po.lines) {
            if (receivable(po, l)) n++;
        }
        return n;
    }

    static String getReceive(Request r) {
        Data d = r.data;
        Data.PurchaseOrder po = Data.find(d.purchaseOrders, r.getInt("purchaseOrderId", 0));
        if (po == null) return Xml.error(Xml.INVALID_PARAMETER, "Purchase order " + r.get("purchaseOrderId") + " was not found.");
        if (!Data.APPROVED.equals(po.workflowStatus)) {
            return Xml.error(Xml.VALIDATION_ERROR, "Purchase order " + po.id + " is not approved; only approved purchase orders can be received.");
        }
        Xml x = r.xml().el("IsICFAUser", r.user.icfaUser).open("PurchaseOrderReceivables");
        for (Data.PoLine l : po.lines) {
            if (!receivable(po, l)) continue;
            Data.Property p = d.property(l.propertyId);
            Data.Stock item = Data.find(d.stocks, l.itemTypeId != 0 ? l.itemTypeId : l.stockId);
            Data.InventoryLocation loc = Data.find(d.inventoryLocations, l.inventoryLocationId);
            x.open("PurchaseOrderReceivable")
                    .el("POId", po.id).el("POCode", po.code).el("VendorId", po.vendorId).el("PayAccountId", l.accountId)
                    .el("QuantityOrdered", BudgetHandlers.round(l.quantity - l.quantityReceived))
                    .el("PODetailId", l.id).el("PODetailDescription", l.description)
                    .el("PODetailPropertyId", l.propertyId).el("PODetailPropertyCode", Data.code(p)).el("PODetailPropertyName", Data.name(p))
                    .el("ItemTypeId", item == null ? 0 : item.id).el("ItemTypeCode", Data.code(item)).el("ItemTypeDescription", Data.name(item))
                    .el("TrackingType", !l.trackingType.isEmpty() ? l.trackingType : item == null ? "" : item.trackingType)
                    .el("LastModifiedDate", l.lastModified)
                    .el("PartialReceiveMethod", l.partialReceiveMethod.toLowerCase(Locale.ROOT).contains("split") ? "Split" : "Close")
                    .el("InventoryId", l.inventoryLocationId).el("InventoryCode", Data.code(loc)).el("InventoryDescription", Data.name(loc))
                    .close("PurchaseOrderReceivable");
        }
        return x.close("PurchaseOrderReceivables").ok();
    }

    static String setReceive(Request r) {
        Data d = r.data;
        Data.PurchaseOrder po = Data.find(d.purchaseOrders, r.getInt("purchaseOrderId", 0));
        if (po == null) return Xml.error(Xml.INVALID_PARAMETER, "Purchase order " + r.get("purchaseOrderId") + " was not found.");
        Data.PoLine line = Data.find(po.lines, r.getInt("purchaseOrderDetailId", 0));
        if (line == null) {
            return Xml.error(Xml.INVALID_PARAMETER, "Line " + r.get("purchaseOrderDetailId") + " is not a line of purchase order " + po.id + ".");
        }
        if (!receivable(po, line)) {
            return Xml.error(Xml.VALIDATION_ERROR, "Line '" + line.description + "' of purchase order " + po.id + " is not open for receiving.");
        }
        String sent = r.get("lastModifiedDate");
        if (!sent.isEmpty() && !sent.equals(line.lastModified)) {
            return Xml.error(Xml.VALIDATION_ERROR, "Line '" + line.description + "' was changed since it was loaded; refresh and try again.");
        }
        double open = BudgetHandlers.round(line.quantity - line.quantityReceived);
        double qty = r.getDouble("qtyReceived", 0);
        if (!(qty > 0)) return Xml.error(Xml.VALIDATION_ERROR, "Line '" + line.description + "': enter a quantity received above 0.");
        if (qty > open + 1e-9) {
            return Xml.error(Xml.VALIDATION_ERROR, "Line '" + line.description + "': only " + Xml.num(open) + " are open; "
                    + Xml.num(qty) + " can't be received.");
        }
        LocalDate date = r.getDate("receiveDate");
        if (date == null) return Xml.error(Xml.VALIDATION_ERROR, "Line '" + line.description + "': enter the date received.");
        if (date.isAfter(LocalDate.now())) {
            return Xml.error(Xml.VALIDATION_ERROR, "Line '" + line.description + "': the date received can't be in the future.");
        }
        int locationId = r.getInt("inventoryLocationId", 0);
        boolean inventory = line.icfa || (Data.find(d.stocks, line.itemTypeId) != null && Data.find(d.stocks, line.itemTypeId).icfa);
        if (inventory) {
            if (!r.user.icfaUser) return Xml.error(Xml.PERMISSION_ERROR, r.user.name + " may not receive inventory items.");
            if (locationId == 0) locationId = line.inventoryLocationId;
            if (Data.find(d.inventoryLocations, locationId) == null) {
                return Xml.error(Xml.VALIDATION_ERROR, "Line '" + line.description + "': choose an inventory location.");
            }
        } else if (locationId != 0 && Data.find(d.inventoryLocations, locationId) == null) {
            return Xml.error(Xml.INVALID_PARAMETER, "Inventory location " + locationId + " is not known.");
        }

        String now = WorkflowHandlers.now();
        line.quantityReceived = BudgetHandlers.round(line.quantityReceived + qty);
        line.dateReceived = date.toString();
        if (locationId != 0) line.inventoryLocationId = locationId;
        if (!r.get("trackingType").isEmpty()) line.trackingType = r.get("trackingType");
        line.lastModified = now;
        int openLineId = 0;
        double rest = BudgetHandlers.round(line.quantity - line.quantityReceived);
        if (rest > 0) {
            if (r.getBool("useDefaultPartialReceiveMethod")) {
                Gson gson = new Gson();
                Data.PoLine split = gson.fromJson(gson.toJson(line), Data.PoLine.class);
                split.id = nextLineId(d);
                split.quantity = rest;
                split.quantityReceived = 0;
                split.dateReceived = "";
                split.amountPosted = 0;
                split.closed = false;
                po.lines.add(po.lines.indexOf(line) + 1, split);
                line.quantity = line.quantityReceived;
                openLineId = split.id;
            }
        }
        line.closed = true;
        if (po.lastReceivedDate.isEmpty() || po.lastReceivedDate.compareTo(line.dateReceived) < 0) po.lastReceivedDate = line.dateReceived;
        if (po.lines.stream().allMatch(l -> l.closed)) {
            po.closed = true;
            po.closeDate = date.toString();
        }
        return r.xml().el("PurchaseOrderDetailId", openLineId).ok();
    }

    // ---------------------------------------------------------------- procurement

    static String getSession(Request r) {
        Data d = r.data;
        if (!r.user.procurementAccess) return Xml.error(Xml.PERMISSION_ERROR, r.user.name + " has no access to the marketplace.");
        int cartId = r.getInt("shoppingCartId", 0);
        String expenseType = r.get("expenseType");
        Data.ShoppingCart cart;
        if (cartId <= 0) {
            if (!expenseType.isEmpty() && d.expenseTypes.stream().noneMatch(t -> Data.sameExpenseType(t.name, expenseType))) {
                return Xml.error(Xml.VALIDATION_ERROR, "Expense type '" + expenseType + "' is not known.");
            }
            cart = new Data.ShoppingCart();
            cart.id = Data.nextId(d.carts);
            cart.userId = r.user.id;
            cart.expenseType = expenseType;
            d.carts.add(cart);
        } else {
            cart = Data.find(d.carts, cartId);
            if (cart == null || cart.userId != r.user.id) {
                return Xml.error(Xml.INVALID_PARAMETER, "Shopping cart " + cartId + " was not found; discard it and start a new one.");
            }
            if (!cart.purchaseOrderIds.isEmpty()) {
                return Xml.error(Xml.VALIDATION_ERROR, "Shopping cart " + cartId + " has already been turned into purchase orders "
                        + cart.purchaseOrderIds + "; start a new one.");
            }
        }
        cart.session = UUID.randomUUID().toString().replace("-", "");
        String url = "https://" + System.getProperty("stub.host", "localhost") + ":" + StubServer.port()
                + "/marketplace/shop?session=" + cart.session;
        return r.xml().el("ShoppingCartId", cart.id).el("SiteStuffSessionLoginUrl", url).ok();
    }

    static String createPos(Request r) {
        Data d = r.data;
        if (!r.user.procurementAccess) return Xml.error(Xml.PERMISSION_ERROR, r.user.name + " has no access to the marketplace.");
        Data.ShoppingCart cart = Data.find(d.carts, r.getInt("shoppingCartId", 0));
        if (cart == null || cart.userId != r.user.id) {
            return Xml.error(Xml.INVALID_PARAMETER, "Shopping cart " + r.get("shoppingCartId") + " was not found.");
        }
        if (cart.purchaseOrderIds.isEmpty()) {
            if (cart.lines.isEmpty()) return Xml.error(Xml.VALIDATION_ERROR, "The shopping cart is empty.");
            String expenseType = !cart.expenseType.isEmpty() ? cart.expenseType
                    : !r.get("expenseType").isEmpty() ? r.get("expenseType") : d.expenseTypes.isEmpty() ? "" : d.expenseTypes.get(0).name;
            Map<Integer, List<Data.CartLine>> byVendor = new LinkedHashMap<>();
            for (Data.CartLine cl : cart.lines) {
                Data.CatalogItem item = Data.find(d.catalog, cl.catalogItemId);
                if (item != null) byVendor.computeIfAbsent(item.vendorId, k -> new ArrayList<>()).add(cl);
            }
            Data.DisplayType dt = null;
            for (Data.DisplayType t : d.displayTypes) {
                if (t.objectType == Data.PO && (dt == null || (t.isDefault && !dt.isDefault))) dt = t;
            }
            Data.Workflow wf = null;
            for (Data.Workflow w : d.workflows) {
                if (w.objectType == Data.PO && wf == null) wf = w;
            }
            String today = LocalDate.now().toString(), now = WorkflowHandlers.now();
            for (Map.Entry<Integer, List<Data.CartLine>> e : byVendor.entrySet()) {
                Data.Vendor v = d.vendor(e.getKey());
                Data.PurchaseOrder po = new Data.PurchaseOrder();
                po.id = Data.nextId(d.purchaseOrders);
                po.code = nextCode(d);
                po.vendorId = e.getKey();
                po.displayTypeId = dt == null ? 0 : dt.id;
                po.description = "Marketplace cart " + cart.id + (v == null ? "" : ", " + v.name);
                po.orderDate = today;
                po.expenseType = expenseType;
                po.currency = v == null || v.currency.isEmpty() ? "USD" : v.currency;
                po.createdByUserId = r.user.id;
                po.batchName = "Marketplace cart " + cart.id;
                Data.Property ship = d.property(e.getValue().get(0).propertyId);
                if (ship != null) {
                    po.shipToAttn = r.user.name;
                    po.shipToAddr1 = ship.address;
                    po.shipToCity = ship.city;
                    po.shipToState = ship.state;
                    po.shipToZipCode = ship.zipCode;
                }
                int nextLine = nextLineId(d);
                for (Data.CartLine cl : e.getValue()) {
                    Data.CatalogItem item = Data.find(d.catalog, cl.catalogItemId);
                    Data.PoLine l = new Data.PoLine();
                    l.id = nextLine++;
                    l.propertyId = cl.propertyId;
                    l.accountId = item.accountId;
                    l.description = item.name;
                    l.partNo = item.code;
                    l.quantity = cl.quantity;
                    l.unitPrice = item.unitPrice;
                    l.lastModified = now;
                    po.lines.add(l);
                }
                d.purchaseOrders.add(po);
                po.overbudget = !BudgetHandlers.overbudget(d, Data.PO, po).isEmpty();
                if (wf != null) WorkflowHandlers.start(d, po, wf.id, r.user);
                cart.purchaseOrderIds.add(po.id);
            }
            cart.session = "";
        }
        Xml x = r.xml().open("PurchaseOrders");
        for (int id : cart.purchaseOrderIds) x.el("PurchaseOrderId", id);
        return x.close("PurchaseOrders").ok();
    }

    // ---------------------------------------------------------------- the marketplace stand-in page

    /**
     * GET /marketplace/shop?session=...: the catalog and the cart; POST /marketplace/add (itemId,
     * propertyId, quantity), /marketplace/remove (line), /marketplace/expense (expenseType) change
     * the cart. Every page carries the hidden element id="payscanmobile" the app's WebView looks
     * for, and "Check out" goes to payscanmobile://closeWindow, on which the app creates the POs.
     */
    static void marketplace(HttpExchange ex, Data data) throws IOException {
        Map<String, String> p = StubServer.params(ex);
        String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
        boolean post = ex.getRequestMethod().equalsIgnoreCase("POST");
        String html;
        int status = 200;
        synchronized (data) {
            String session = p.getOrDefault("session", "");
            Data.ShoppingCart cart = null;
            for (Data.ShoppingCart c : data.carts) {
                if (!session.isEmpty() && c.session.equals(session)) cart = c;
            }
            String message = "";
            if (cart == null) {
                status = 404;
                html = page("<p>This marketplace session has ended. Close this page and open the marketplace again.</p>");
            } else {
                if (post && path.endsWith("/add")) {
                    message = add(data, cart, p);
                } else if (post && path.endsWith("/remove")) {
                    int i = parseInt(p.get("line"));
                    if (i >= 0 && i < cart.lines.size()) cart.lines.remove(i);
                    message = "Removed from the cart.";
                } else if (post && path.endsWith("/expense")) {
                    String t = p.getOrDefault("expenseType", "");
                    if (data.expenseTypes.stream().anyMatch(e -> e.name.equals(t))) cart.expenseType = t;
                    message = "Expense type: " + cart.expenseType;
                }
                html = shop(data, cart, message);
            }
        }
        StubServer.send(ex, status, "text/html; charset=utf-8", html);
    }

    private static String add(Data data, Data.ShoppingCart cart, Map<String, String> p) {
        Data.CatalogItem item = Data.find(data.catalog, parseInt(p.get("itemId")));
        Data.Property property = data.property(parseInt(p.get("propertyId")));
        double qty;
        try {
            qty = Double.parseDouble(p.getOrDefault("quantity", ""));
        } catch (NumberFormatException e) {
            qty = 0;
        }
        if (item == null || property == null || !(qty > 0)) return "Choose an item, a property and a quantity above 0.";
        for (Data.CartLine l : cart.lines) {
            if (l.catalogItemId == item.id && l.propertyId == property.id) {
                l.quantity += qty;
                return "Added " + Xml.num(qty) + " x " + item.name + ".";
            }
        }
        Data.CartLine l = new Data.CartLine();
        l.catalogItemId = item.id;
        l.propertyId = property.id;
        l.quantity = qty;
        cart.lines.add(l);
        return "Added " + Xml.num(qty) + " x " + item.name + ".";
    }

    private static String shop(Data data, Data.ShoppingCart cart, String message) {
        String s = Xml.esc(cart.session);
        StringBuilder b = new StringBuilder();
        b.append("<h1>Marketplace</h1><p>Shopping cart ").append(cart.id).append(" &middot; expense type: ")
                .append(Xml.esc(cart.expenseType.isEmpty() ? "(not chosen)" : cart.expenseType)).append("</p>");
        if (!message.isEmpty()) b.append("<p id=\"message\"><b>").append(Xml.esc(message)).append("</b></p>");
        if (!cart.purchaseOrderIds.isEmpty()) {
            b.append("<p>This cart has been turned into purchase orders ").append(cart.purchaseOrderIds).append(".</p>");
            return page(b.toString());
        }
        b.append("<form method=\"post\" action=\"/marketplace/expense\"><input type=\"hidden\" name=\"session\" value=\"").append(s)
                .append("\"><select name=\"expenseType\">");
        for (Data.Item t : data.expenseTypes) {
            b.append("<option").append(t.name.equals(cart.expenseType) ? " selected" : "").append('>').append(Xml.esc(t.name)).append("</option>");
        }
        b.append("</select> <button type=\"submit\">Set expense type</button></form>");
        b.append("<h2>Catalog</h2><table><tr><th>Item</th><th>Vendor</th><th>Price</th><th></th></tr>");
        for (Data.CatalogItem item : data.catalog) {
            b.append("<tr><td>").append(Xml.esc(item.name)).append("</td><td>").append(Xml.esc(Data.name(data.vendor(item.vendorId))))
                    .append("</td><td>").append(BudgetHandlers.money(item.unitPrice)).append("</td><td>")
                    .append("<form method=\"post\" action=\"/marketplace/add\"><input type=\"hidden\" name=\"session\" value=\"").append(s)
                    .append("\"><input type=\"hidden\" name=\"itemId\" value=\"").append(item.id).append("\"><select name=\"propertyId\">");
            for (Data.Property p : data.properties) {
                b.append("<option value=\"").append(p.id).append("\">").append(Xml.esc(p.name)).append("</option>");
            }
            b.append("</select> <input name=\"quantity\" value=\"1\" size=\"4\"> <button type=\"submit\">Add</button></form></td></tr>");
        }
        b.append("</table><h2>Cart</h2>");
        if (cart.lines.isEmpty()) {
            b.append("<p>The cart is empty.</p>");
        } else {
            double total = 0;
            b.append("<table><tr><th>Item</th><th>Property</th><th>Quantity</th><th>Amount</th><th></th></tr>");
            for (int i = 0; i < cart.lines.size(); i++) {
                Data.CartLine l = cart.lines.get(i);
                Data.CatalogItem item = Data.find(data.catalog, l.catalogItemId);
                double amount = item == null ? 0 : l.quantity * item.unitPrice;
                total += amount;
                b.append("<tr><td>").append(Xml.esc(Data.name(item))).append("</td><td>").append(Xml.esc(Data.name(data.property(l.propertyId))))
                        .append("</td><td>").append(Xml.num(l.quantity)).append("</td><td>").append(BudgetHandlers.money(amount))
                        .append("</td><td><form method=\"post\" action=\"/marketplace/remove\"><input type=\"hidden\" name=\"session\" value=\"")
                        .append(s).append("\"><input type=\"hidden\" name=\"line\" value=\"").append(i)
                        .append("\"><button type=\"submit\">Remove</button></form></td></tr>");
            }
            b.append("<tr><td colspan=\"3\"><b>Total</b></td><td><b>").append(BudgetHandlers.money(total)).append("</b></td><td></td></tr></table>");
            b.append("<p><a id=\"checkout\" href=\"payscanmobile://closeWindow\">Check out and create purchase orders</a></p>");
        }
        return page(b.toString());
    }

    private static String page(String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Marketplace (stand-in)</title></head><body>"
                + "<input type=\"hidden\" id=\"payscanmobile\" value=\"loaded\">" + body + "</body></html>";
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
