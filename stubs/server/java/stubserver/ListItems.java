// Part of the stub server: a small stand-in for the app's backend web service, which can't be
// had here. The list replies shared by several request types (approval lists, searches,
// dashboard lists): invoice register, purchase order and payable rows, sorted by the app's
// sortBy/sortOrder and cut to displayCount, with TotalResultsCount = all matching rows.
package stubserver;

import java.util.Comparator;
import java.util.List;

final class ListItems {

    private ListItems() { }

    // ---------------------------------------------------------------- invoice registers

    /** InvoiceRegisters { TotalResultsCount, InvoiceRegister* } of the matching rows. */
    static void irList(Xml x, Request r, List<Data.InvoiceRegister> rows) {
        x.open("InvoiceRegisters").el("TotalResultsCount", rows.size());
        for (Data.InvoiceRegister ir : r.page(rows, irOrder(r))) {
            Data.Item payee = r.data.payee(ir.payeeType, ir.payeeId);
            Data.Property property = r.data.firstProperty(ir);
            x.open("InvoiceRegister")
                    .el("IRId", ir.id).el("VendorId", ir.payeeId).el("VendorCode", Data.code(payee)).el("VendorName", Data.name(payee))
                    .el("TotalAmount", ir.totalAmount).el("TranCurrency", ir.currency).el("InvoiceNumber", ir.invoiceNumber)
                    .date("InvoiceDate", ir.invoiceDate).date("DueDate", ir.dueDate).el("ExpenseType", ir.expenseType)
                    .el("IsOverbudget", ir.overbudget).el("PropertyCode", Data.code(property)).el("PropertyName", Data.name(property))
                    .close("InvoiceRegister");
        }
        x.close("InvoiceRegisters");
    }

    static Comparator<Data.InvoiceRegister> irOrder(Request r) {
        Data d = r.data;
        Comparator<Data.InvoiceRegister> c;
        switch (r.get("sortBy")) {
            case "Vendor": case "Payee": case "Company": c = text(ir -> Data.name(d.payee(ir.payeeType, ir.payeeId))); break;
            case "ExpenseType": c = text(ir -> ir.expenseType); break;
            case "TotalAmount": case "InvoiceAmount": case "Amount": c = Comparator.comparingDouble(ir -> ir.totalAmount); break;
            case "Property": c = text(ir -> Data.code(d.firstProperty(ir))); break;
            case "Batch": c = Comparator.comparingInt(ir -> ir.batchId); break;
            case "ControlNumber": c = text(ir -> ir.controlNumber); break;
            case "InvoiceNumber": c = text(ir -> ir.invoiceNumber); break;
            case "DueDate": c = text(ir -> ir.dueDate); break;
            case "Id": c = Comparator.comparingInt(ir -> ir.id); break;
            default: c = text(ir -> ir.invoiceDate); break;          // Date, InvoiceDate
        }
        return c.thenComparingInt(ir -> ir.id);
    }

    // ---------------------------------------------------------------- purchase orders

    /** PurchaseOrders { TotalResultsCount, PurchaseOrder* } of the matching rows. */
    static void poList(Xml x, Request r, List<Data.PurchaseOrder> rows) {
        x.open("PurchaseOrders").el("TotalResultsCount", rows.size());
        for (Data.PurchaseOrder po : r.page(rows, poOrder(r))) {
            Data.Vendor vendor = r.data.vendor(po.vendorId);
            Data.Property property = r.data.firstProperty(po);
            x.open("PurchaseOrder")
                    .el("POId", po.id).el("VendorId", po.vendorId).el("PropertyId", property == null ? 0 : property.id)
                    .el("POCode", po.code).el("VendorCode", Data.code(vendor)).el("VendorName", Data.name(vendor))
                    .el("PropertyCode", Data.code(property)).el("PropertyName", Data.name(property))
                    .el("TotalAmount", po.total()).el("TranCurrency", po.currency).el("PODescription", po.description)
                    .date("POOrderDate", po.orderDate).el("POExpenseType", po.expenseType).el("IsOverbudget", po.overbudget)
                    .close("PurchaseOrder");
        }
        x.close("PurchaseOrders");
    }

    static Comparator<Data.PurchaseOrder> poOrder(Request r) {
        Data d = r.data;
        Comparator<Data.PurchaseOrder> c;
        switch (r.get("sortBy")) {
            case "Code": case "PONumber": c = text(po -> po.code); break;
            case "Vendor": case "Company": case "Payee": c = text(po -> Data.name(d.vendor(po.vendorId))); break;
            case "ExpenseType": c = text(po -> po.expenseType); break;
            case "TotalAmount": case "Amount": c = Comparator.comparingDouble(Data.PurchaseOrder::total); break;
            case "Property": c = text(po -> Data.code(d.firstProperty(po))); break;
            case "Id": c = Comparator.comparingInt(po -> po.id); break;
            default: c = text(po -> po.orderDate); break;              // Date, OrderDate
        }
        return c.thenComparingInt(po -> po.id);
    }

    // ---------------------------------------------------------------- payables

    /** Payables { TotalResultsCount, Payable* } of the matching rows. */
    static void payableList(Xml x, Request r, List<Data.Payable> rows) {
        x.open("Payables").el("TotalResultsCount", rows.size());
        for (Data.Payable p : r.page(rows, payableOrder(r))) {
            Data.Item payee = r.data.payee(p.payeeType, p.payeeId);
            Data.Property property = r.data.firstProperty(p);
            x.open("Payable")
                    .el("PayableId", p.id).el("PayeeId", p.payeeId).el("PayeeCode", Data.code(payee)).el("PayeeName", Data.name(payee))
                    .el("TotalAmount", p.total()).el("TranCurrency", p.currency).el("InvoiceNumber", p.invoiceNumber)
                    .date("InvoiceDate", p.invoiceDate).date("DueDate", p.dueDate).el("ExpenseType", p.expenseType)
                    .el("IsOverbudget", p.overbudget).el("PropertyName", Data.name(property)).el("PropertyCode", Data.code(property))
                    .close("Payable");
        }
        x.close("Payables");
    }

    static Comparator<Data.Payable> payableOrder(Request r) {
        Data d = r.data;
        Comparator<Data.Payable> c;
        switch (r.get("sortBy")) {
            case "Payee": case "Vendor": case "Company": c = text(p -> Data.name(d.payee(p.payeeType, p.payeeId))); break;
            case "ExpenseType": c = text(p -> p.expenseType); break;
            case "TotalAmount": case "InvoiceAmount": case "Amount": c = Comparator.comparingDouble(Data.Payable::total); break;
            case "Property": c = text(p -> Data.code(d.firstProperty(p))); break;
            case "Batch": c = text(p -> p.batchNumber); break;
            case "ControlNumber": c = text(p -> p.controlNumber); break;
            case "InvoiceNumber": c = text(p -> p.invoiceNumber); break;
            case "DueDate": c = text(p -> p.dueDate); break;
            case "Id": c = Comparator.comparingInt(p -> p.id); break;
            default: c = text(p -> p.invoiceDate); break;               // Date, InvoiceDate
        }
        return c.thenComparingInt(p -> p.id);
    }

    private static <T> Comparator<T> text(java.util.function.Function<T, String> key) {
        return Comparator.comparing(key, String.CASE_INSENSITIVE_ORDER);
    }
}
