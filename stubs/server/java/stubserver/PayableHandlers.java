// Part of the stub server: a small stand-in for the app's backend web service, which can't be
// had here. Payables (object type 30): the approval list (payables awaiting the user), the
// search, and one payable with its lines. A payable's images are its invoice register's pages:
// the app fetches them with InvoiceRegisterImage/InvoiceRegisterThumbnail and invoiceRegisterId =
// the payable's IrId (sent here), so those requests answer by IR id only. PayableImage and
// PayableThumbnail have cloud routes in the app but no sender, so they are not answered.
//
// Post months in the search arrive as the app sends them: month 0-11 (Calendar.MONTH); the app
// leaves a bound out when its year is 0.
package stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class PayableHandlers {

    private PayableHandlers() { }

    static void register() {
        StubServer.register("PayableList", PayableHandlers::list);
        StubServer.register("PayableSearch", PayableHandlers::search);
        StubServer.register("Payable", PayableHandlers::payable);
    }

    /** Payables standing at a workflow step the user approves. */
    static String list(Request r) {
        List<Data.Payable> rows = new ArrayList<>();
        for (Data.Approvable a : r.data.awaiting(Data.PAYABLE, r.user.id, false)) rows.add((Data.Payable) a);
        Xml x = r.xml().el("hasBatchApprovalPermission", r.user.batchApproval);
        ListItems.payableList(x, r, rows);
        return x.ok();
    }

    static String search(Request r) {
        Data d = r.data;
        List<Integer> propertyIds = r.getIds("propertyIds"), payeeIds = r.getIds("payeeIds"), accountIds = r.getIds("accountIds");
        String tenant = r.get("tenantCode");
        String control = lower(r, "controlNumber"), batch = lower(r, "batchNumber"), invoice = lower(r, "invoiceNumber");
        String notes = lower(r, "notes"), drawer = lower(r, "docDrawer"), priority = r.get("priority");
        LocalDate postFrom = IrHandlers.postMonthBound(r, "postMonthFrom", false), postTo = IrHandlers.postMonthBound(r, "postMonthTo", true);
        LocalDate dateFrom = r.getDate("invoiceDateFrom"), dateTo = r.getDate("invoiceDateTo");

        List<Data.Payable> rows = new ArrayList<>();
        for (Data.Payable p : d.payables) {
            Data.Item payee = d.payee(p.payeeType, p.payeeId);
            boolean ok = (propertyIds.isEmpty() || p.lines.stream().anyMatch(l -> propertyIds.contains(l.propertyId)))
                    && (payeeIds.isEmpty() || payeeIds.contains(p.payeeId))
                    && (accountIds.isEmpty() || p.lines.stream().anyMatch(l -> accountIds.contains(l.accountId)))
                    && (tenant.isEmpty() || (p.payeeType.equalsIgnoreCase("Tenant") && Data.code(payee).equalsIgnoreCase(tenant)))
                    && contains(p.controlNumber, control) && contains(p.batchNumber, batch) && contains(p.invoiceNumber, invoice)
                    && (notes.isEmpty() || contains(p.notes, notes) || p.lines.stream().anyMatch(l -> contains(l.notes, notes)))
                    && contains(p.docDrawer, drawer)
                    && (priority.isEmpty() || p.priority.equalsIgnoreCase(priority))
                    && Request.within(p.postMonth, postFrom, postTo)
                    && Request.within(p.invoiceDate, dateFrom, dateTo);
            if (ok) rows.add(p);
        }
        Xml x = r.xml().el("hasBatchApprovalPermission", r.user.batchApproval);
        ListItems.payableList(x, r, rows);
        return x.ok();
    }

    /** One payable with its lines; PropertyCode and the other line fields only inside PayableDetail. */
    static String payable(Request r) {
        Data d = r.data;
        Data.Payable p = Data.find(d.payables, r.getInt("payableId", 0));
        if (p == null) return Xml.error(Xml.INVALID_PARAMETER, "Payable " + r.get("payableId") + " was not found.");
        Data.Item payee = d.payee(p.payeeType, p.payeeId);
        IrHandlers.Address a = IrHandlers.address(payee);
        Data.User creator = d.user(p.createdByUserId);
        Data.Workflow wf = d.workflow(p.workflowId);
        Data.Step step = d.currentStep(p);
        Data.Person owner = Data.find(d.persons, p.ownerId);
        Data.Account cash = d.account(p.cashAccountId), ap = d.account(p.apAccountId);
        Data.DisplayType dt = Data.find(d.displayTypes, p.displayTypeId);
        Data.InvoiceRegister ir = Data.find(d.invoiceRegisters, p.irId);

        Xml x = r.xml();
        x.el("PayableId", p.id).el("PayeeId", p.payeeId).el("PayeeCode", Data.code(payee)).el("PayeeName", Data.name(payee))
                .el("TotalAmount", p.total()).el("TranCurrency", p.currency).el("InvoiceNumber", p.invoiceNumber)
                .date("InvoiceDate", p.invoiceDate).date("DueDate", p.dueDate).el("ExpenseType", p.expenseType)
                .el("ImageCount", IrHandlers.images(d, ir).size())
                .el("CreatedByUserCode", Data.code(creator)).el("CreatedByUserId", p.createdByUserId).el("PayableNotes", p.notes)
                .el("WorkflowId", p.workflowId).el("WorkflowName", Data.name(wf)).el("WorkflowStatus", IrHandlers.workflowStatusText(p.workflowStatus))
                .el("CurrentWorkflowStepId", p.currentStepId).el("CurrentWorkflowStepName", Data.name(step))
                .el("PayeeAddress1", a.line1).el("PayeeAddress2", a.line2).el("PayeeAddress3", a.line3).el("PayeeCity", a.city)
                .el("PayeeState", a.state).el("PayeeZipCode", a.zip).el("PayeeOfficePhone", a.phone).el("PayeeEmail", a.email)
                .el("OwnerId", p.ownerId).el("OwnerCode", Data.code(owner)).el("OwnerName", Data.name(owner))
                .date("PostMonth", p.postMonth).el("Type", p.type).el("PaymentMethod", p.paymentMethod)
                .el("CashAccountCode", Data.code(cash)).el("CashAccountDescription", Data.name(cash))
                .el("APAccountCode", Data.code(ap)).el("APAccountDescription", Data.name(ap))
                .el("BatchId", p.batchNumber).el("AttachmentCount", IrHandlers.attachmentCount(d, Data.PAYABLE, p.id))
                .el("DisplayTypeDescription", Data.name(dt)).el("IrId", ir == null ? 0 : ir.id);
        for (Data.PayableLine l : p.lines) {
            Data.Property prop = d.property(l.propertyId);
            Data.Account acct = d.account(l.accountId);
            x.open("PayableDetail").el("PayableDetailId", l.id).el("PropertyCode", Data.code(prop)).el("PropertyName", Data.name(prop))
                    .el("PayableDetailNotes", l.notes).el("PayableDetailAmount", l.amount)
                    .el("AccountCode", Data.code(acct)).el("AccountDescription", Data.name(acct))
                    .close("PayableDetail");
        }
        return x.ok();
    }

    private static String lower(Request r, String name) { return r.get(name).toLowerCase(Locale.ROOT); }

    /** True when wanted (lower case) is empty or inside text. */
    private static boolean contains(String text, String wanted) {
        return wanted.isEmpty() || (text != null && text.toLowerCase(Locale.ROOT).contains(wanted));
    }
}
