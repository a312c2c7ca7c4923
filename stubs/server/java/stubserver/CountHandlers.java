// Part of the stub server: a small stand-in for the app's backend web service, which can't be
// had here. The main menu's approval badges: how many invoice registers, purchase orders and
// payables stand at a workflow step the signed-in user approves (or, with
// preferredApproverOnly=true, where the user is the step's preferred approver).
package stubserver;

final class CountHandlers {

    private CountHandlers() { }

    static void register() {
        StubServer.register("InvoiceRegisterCount", r -> count(r, Data.IR, "InvoiceRegisterCount"));
        StubServer.register("PurchaseOrderCount", r -> count(r, Data.PO, "PurchaseOrderCount"));
        StubServer.register("PayableCount", r -> count(r, Data.PAYABLE, "PayableCount"));
    }

    static String count(Request r, int objectType, String tag) {
        int n = r.data.awaiting(objectType, r.user.id, r.getBool("preferredApproverOnly")).size();
        return r.xml().el(tag, n).ok();
    }
}
