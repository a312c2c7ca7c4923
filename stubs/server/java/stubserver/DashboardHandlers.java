// Part of the stub server: a small stand-in for the app's backend web service, which can't be
// had here. The dashboard: per-state counts and lists of invoice registers, purchase orders and
// payables, filtered by propertyIds, vendorIds and dateFrom/dateTo (invoice or order date).
// States: IR ReadyForEntry (no data entered), NoWorkflowAttached, WorkflowInProgress,
// ApprovedNotPosted, ApprovedPosted, Rejected; PO NoWorkflowAttached, WorkflowInProgress,
// Approved, Open (approved, not closed), Rejected, Received (something received); payable
// UnpostedBatches (not posted), PendingPaymentApproval (workflow in progress),
// ApprovedAndUnpaidOrPartiallyPaid.
package stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

final class DashboardHandlers {

    static final String[] IR_EVENTS = {"ReadyForEntry", "NoWorkflowAttached", "WorkflowInProgress", "ApprovedNotPosted", "ApprovedPosted", "Rejected"};
    static final String[] PO_EVENTS = {"NoWorkflowAttached", "WorkflowInProgress", "Approved", "Open", "Rejected", "Received"};
    static final String[] PAYABLE_EVENTS = {"UnpostedBatches", "PendingPaymentApproval", "ApprovedAndUnpaidOrPartiallyPaid"};

    private DashboardHandlers() { }

    static void register() {
        StubServer.register("DashboardInvoiceRegisterCounts", DashboardHandlers::irCounts);
        StubServer.register("DashboardInvoiceRegisterList", DashboardHandlers::irList);
        StubServer.register("DashboardPurchaseOrderCounts", DashboardHandlers::poCounts);
        StubServer.register("DashboardPurchaseOrderList", DashboardHandlers::poList);
        StubServer.register("DashboardPayableCounts", DashboardHandlers::payableCounts);
        StubServer.register("DashboardPayableList", DashboardHandlers::payableList);
    }

    // ---------------------------------------------------------------- states

    static boolean irIs(Data.InvoiceRegister ir, String event) {
        switch (event) {
            case "ReadyForEntry": return !ir.dataEntered;
            case "NoWorkflowAttached": return ir.dataEntered && Data.NONE.equals(ir.workflowStatus);
            case "WorkflowInProgress": return ir.dataEntered && Data.IN_PROGRESS.equals(ir.workflowStatus);
            case "ApprovedNotPosted": return ir.dataEntered && Data.APPROVED.equals(ir.workflowStatus) && !ir.posted;
            case "ApprovedPosted": return ir.dataEntered && Data.APPROVED.equals(ir.workflowStatus) && ir.posted;
            case "Rejected": return ir.dataEntered && Data.REJECTED.equals(ir.workflowStatus);
            default: return true;
        }
    }

    static boolean poIs(Data.PurchaseOrder po, String event) {
        switch (event) {
            case "NoWorkflowAttached": return Data.NONE.equals(po.workflowStatus);
            case "WorkflowInProgress": return Data.IN_PROGRESS.equals(po.workflowStatus);
            case "Approved": return Data.APPROVED.equals(po.workflowStatus);
            case "Open": return Data.APPROVED.equals(po.workflowStatus) && !po.closed;
            case "Rejected": return Data.REJECTED.equals(po.workflowStatus);
            case "Received": return po.lines.stream().anyMatch(l -> l.quantityReceived > 0);
            default: return true;
        }
    }

    static boolean payableIs(Data.Payable p, String event) {
        switch (event) {
            case "UnpostedBatches": return !p.posted;
            case "PendingPaymentApproval": return Data.IN_PROGRESS.equals(p.workflowStatus);
            case "ApprovedAndUnpaidOrPartiallyPaid": return Data.APPROVED.equals(p.workflowStatus) && p.amountPaid < p.total();
            default: return true;
        }
    }

    // ---------------------------------------------------------------- filters

    private static boolean matches(Request r, int vendorId, boolean isVendor, List<Integer> lineProperties, String date) {
        List<Integer> propertyIds = r.getIds("propertyIds");
        List<Integer> vendorIds = r.getIds("vendorIds");
        LocalDate from = r.getDate("dateFrom"), to = r.getDate("dateTo");
        boolean propertyOk = propertyIds.isEmpty() || lineProperties.stream().anyMatch(propertyIds::contains);
        boolean vendorOk = vendorIds.isEmpty() || (isVendor && vendorIds.contains(vendorId));
        return propertyOk && vendorOk && Request.within(date, from, to);
    }

    static List<Data.InvoiceRegister> irs(Request r, String event) {
        List<Data.InvoiceRegister> out = new ArrayList<>();
        for (Data.InvoiceRegister ir : r.data.invoiceRegisters) {
            List<Integer> props = new ArrayList<>();
            ir.lines.forEach(l -> props.add(l.propertyId));
            if (irIs(ir, event) && matches(r, ir.payeeId, isVendor(ir.payeeType), props, ir.invoiceDate)) out.add(ir);
        }
        return out;
    }

    static List<Data.PurchaseOrder> pos(Request r, String event) {
        List<Data.PurchaseOrder> out = new ArrayList<>();
        for (Data.PurchaseOrder po : r.data.purchaseOrders) {
            List<Integer> props = new ArrayList<>();
            po.lines.forEach(l -> props.add(l.propertyId));
            if (poIs(po, event) && matches(r, po.vendorId, true, props, po.orderDate)) out.add(po);
        }
        return out;
    }

    static List<Data.Payable> payables(Request r, String event) {
        List<Data.Payable> out = new ArrayList<>();
        for (Data.Payable p : r.data.payables) {
            List<Integer> props = new ArrayList<>();
            p.lines.forEach(l -> props.add(l.propertyId));
            if (payableIs(p, event) && matches(r, p.payeeId, isVendor(p.payeeType), props, p.invoiceDate)) out.add(p);
        }
        return out;
    }

    private static boolean isVendor(String payeeType) { return payeeType.isEmpty() || payeeType.equalsIgnoreCase("Vendor"); }

    // ---------------------------------------------------------------- handlers

    static String irCounts(Request r) {
        Xml x = r.xml();
        for (String e : IR_EVENTS) x.el(e + "Count", irs(r, e).size());
        return x.ok();
    }

    static String poCounts(Request r) {
        Xml x = r.xml();
        for (String e : PO_EVENTS) x.el(e + "Count", pos(r, e).size());
        return x.ok();
    }

    static String payableCounts(Request r) {
        Xml x = r.xml();
        for (String e : PAYABLE_EVENTS) x.el(e + "Count", payables(r, e).size());
        return x.ok();
    }

    static String irList(Request r) {
        Xml x = r.xml();
        ListItems.irList(x, r, irs(r, r.get("eventType")));
        return x.ok();
    }

    static String poList(Request r) {
        Xml x = r.xml();
        ListItems.poList(x, r, pos(r, r.get("eventType")));
        return x.ok();
    }

    static String payableList(Request r) {
        Xml x = r.xml();
        ListItems.payableList(x, r, payables(r, r.get("eventType")));
        return x.ok();
    }
}
